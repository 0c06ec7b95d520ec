package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.StringPadder;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import zxinglibrary.android.CaptureActivity;

/** Adding a device or an alarm zone by its QR code, from the settings menu (started with no extras) while the hub is open. */
@RunWith(RobolectricTestRunner.class)
public class CreateAnyQrcodeTest extends SmartDeviceTestBase {
	/** A voice remote's label: not a zone (characters 3-5 "00"), type B19, address 12345678. */
	static final String REMOTE = "123" + "00" + "00" + "B19" + "0000ABCD" + "01" + "12345678";
	/** A door sensor's label: a zone (characters 3-5 "01"), address 00004711. */
	static final String SENSOR = "123" + "01" + "00" + "A01" + "0000ABCD" + "01" + "00004711";

	private CreateAnyQrcode qr;

	@Before
	public void openHubAndQrScreen() throws Exception {
		openHub();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		qr = Robolectric.buildActivity(CreateAnyQrcode.class, new Intent(main, CreateAnyQrcode.class)).setup().get();
	}

	/** Taps "Scan", and hands the code the scanner reads back to the screen. */
	private void scan(String code) {
		ListView items = listOf(qr, R.id.alarm_add_item);
		items.performItemClick(items.getChildAt(0), 0, 0);
		scanned(code);
	}

	private void scanned(String code) {
		ShadowActivity.IntentForResult scanner = shadowOf(qr).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
		assertEquals(0, scanner.requestCode);
		shadowOf(qr).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", code));
	}

	/** The gateway's answer to 0xD8: the type code of the scanned device. */
	private void deviceType(String type) throws Exception {
		waitForCommand(0xD8);
		camera.reply(0xD9, concat(new byte[8], cstring(type, 8)));
	}

	private String name() {
		return ((EditText) qr.findViewById(R.id.dev_name)).getText().toString();
	}

	@Test
	public void addsAVoiceRemoteWithItsGroups() throws Exception {
		scan(REMOTE);
		assertArrayEquals(StringPadder.toPaddedBytes("B19"), waitForCommand(0xD8).data);
		deviceType("B019");
		waitFor(() -> name().startsWith("Voice remote"));
		assertEquals(View.VISIBLE, qr.findViewById(R.id.rl_unit_set).getVisibility());
		assertTrue(((CheckBox) qr.findViewById(R.id.cb_unit_none)).isChecked());
		qr.findViewById(R.id.cb_unit_none).performClick();

		qr.findViewById(R.id.btn_save).performClick();
		assertEquals("Add the device now?", dialogMessage());
		clickNegative();
		byte[] added = waitForCommand(0x84).data;
		assertEquals(84, added.length);
		assertEquals(name(), ByteUtils.readCString(added, 4, 32));
		assertEquals(7, added[37]);
		assertEquals(2, added[41]);
		assertArrayEquals(new byte[] { 'B', '1', '9', 0x4E, 0x61, (byte) 0xBC, 1, 2 }, Arrays.copyOfRange(added, 48, 56));
		camera.reply(0x85, new byte[84]);
		waitFor(() -> "Saved.".equals(dialogMessage()));
	}

	@Test
	public void aCodeOfTheWrongLengthAsksToScanAgain() throws Exception {
		scan("12345");
		Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals("The code could not be read. Please scan it again.",
				((TextView) failed.findViewById(R.id.other_open_scope_msg)).getText().toString());
		failed.findViewById(R.id.btn_sent).performClick();
		scanned(REMOTE);
		waitForCommand(0xD8);
	}

	@Test
	public void aKnownAddressIsRefused() throws Exception {
		CommandFrame known = new CommandFrame(IPCSettingSceneTest.device(5, "Hall switch", 6), 0, false);
		known.setAddress(new byte[] { 0x4E, 0x61, (byte) 0xBC });
		ActivityMain.channelList.add(known);
		scan(REMOTE);
		assertEquals("A sensor with this address is enrolled already.", dialogMessage());

		answerZones(AlarmTestBase.zone(7, 122, "Cot", 0x67, 0x12, 0));
		scan(SENSOR);
		assertEquals("A sensor with this address is enrolled already.", dialogMessage());
		assertNull(camera.last(0xD8));
	}

	@Test
	public void aZoneNeedsANameAndTheGatewaySaysWhetherItHadRoom() throws Exception {
		scan(SENSOR);
		deviceType("A001");
		waitFor(() -> name().startsWith("Door sensor"));
		((EditText) qr.findViewById(R.id.dev_name)).setText("");
		qr.findViewById(R.id.btn_save).performClick();
		assertEquals("Please enter the name of the device.", dialogMessage());
		assertNull(camera.last(0xD4));

		((EditText) qr.findViewById(R.id.dev_name)).setText("Front door");
		qr.findViewById(R.id.btn_save).performClick();
		byte[] zone = waitForCommand(0xD4).data;
		assertEquals(108, zone.length);
		camera.reply(213, concat(ints(-1), new byte[] { 0, 0, 0, 0 }));
		waitFor(() -> "No free zone is left.".equals(dialogMessage()));
	}
}
