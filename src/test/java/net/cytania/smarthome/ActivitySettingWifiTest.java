package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingWifiTest extends CameraTestBase {
	/** One access point of reply 28: SSID (32 bytes), mode, encryption, signal, status. */
	static byte[] accessPoint(String ssid, int enctype, int signal, int status) {
		byte[] ap = new byte[36];
		System.arraycopy(ssid.getBytes(), 0, ap, 0, ssid.length());
		ap[32] = 1;
		ap[33] = (byte) enctype;
		ap[34] = (byte) signal;
		ap[35] = (byte) status;
		return ap;
	}

	/** Reply 28: flag 0 (the whole list), the count, then the access points. */
	static byte[] accessPointList(byte[]... aps) {
		byte[] list = {0, 0, (byte) aps.length, 0};
		for (byte[] ap : aps)
			list = TestCamera.concat(list, ap);
		return list;
	}

	@Test
	public void listsTheAccessPointsJoinsOneAndShowsTheQrCode() throws Exception {
		ActivitySettingWifi screen = Robolectric.buildActivity(ActivitySettingWifi.class).setup().get();
		TextView ssid = (TextView) screen.findViewById(R.id.txtWiFiSSID);
		TextView status = (TextView) screen.findViewById(R.id.txtWiFiStatus);
		assertArrayEquals(new byte[8], sent(27).data);
		camera.reply(28, accessPointList(accessPoint("HomeNet", 6, 80, 1), accessPoint("Office", 4, 40, 0)));
		waitFor(() -> ssid.getText().toString().equals("HomeNet"));
		assertEquals("Connected", status.getText().toString());

		screen.findViewById(R.id.btnManageWiFiNetworks).performClick();
		AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
		Spinner aps = (Spinner) manage.findViewById(R.id.spinWiFiSSID);
		assertEquals(2, aps.getCount());
		aps.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Office", ((EditText) manage.findViewById(R.id.edtWiFiSSID)).getText().toString());
		assertEquals("WPA AES", ((TextView) manage.findViewById(R.id.txtWiFiSecurity)).getText().toString());
		((EditText) manage.findViewById(R.id.edtWiFiPassword)).setText("office123");
		manage.findViewById(R.id.btn_ok).performClick();

		byte[] request = sent(29).data;
		assertEquals("Office", ByteUtils.readCString(request, 0, 32));
		assertEquals(4, request[33]);
		assertEquals("office123", ByteUtils.readCString(request, 36, 32));
		assertEquals("Office", ssid.getText().toString());
		assertEquals("Connecting…", status.getText().toString());
		camera.reply(30, new byte[4]);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return camera.last(27).data[0] == 1;
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(screen.getString(R.string.dialogWifiSetSuccess), dialogMessage());

		screen.findViewById(R.id.btnWiFiQRCode).performClick();
		ActWIFIQRGenerate qr = waitForStart(screen, ActWIFIQRGenerate.class);
		((EditText) qr.findViewById(R.id.et_wifi_ssid)).setText("HomeNet");
		((EditText) qr.findViewById(R.id.et_wifi_pass)).setText("short");
		qr.findViewById(R.id.tv_generate).performClick();
		assertEquals(qr.getString(R.string.qr_pass_invalid), dialogMessage());
		assertNull(((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable());
		((EditText) qr.findViewById(R.id.et_wifi_pass)).setText("secret12");
		qr.findViewById(R.id.tv_generate).performClick();
		int checksum = 0;
		for (byte b : "HomeNetsecret12".getBytes())
			checksum += b;
		assertEquals("HomeNet::secret12::" + (checksum & 0xff), decode((ImageView) qr.findViewById(R.id.iv_qrcode)));
	}

	private static String decode(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}
