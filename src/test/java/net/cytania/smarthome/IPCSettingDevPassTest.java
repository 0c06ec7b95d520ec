package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import net.cytania.signin.util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IPCSettingDevPassTest extends CameraTestBase {
	/** The settings menu starts the screen without extras. */
	private IPCSettingDevPass open() {
		return Robolectric.buildActivity(IPCSettingDevPass.class).setup().get();
	}

	private static void fill(IPCSettingDevPass screen, String old, String now, String confirm) {
		((EditText) screen.findViewById(R.id.edtOldPassword)).setText(old);
		((EditText) screen.findViewById(R.id.edtNewPassword)).setText(now);
		((EditText) screen.findViewById(R.id.edtConfirmPassword)).setText(confirm);
		screen.findViewById(R.id.yc_btnOK).performClick();
	}

	@Test
	public void changedPasswordIsSavedAndReportedToTheServer() throws Exception {
		String cookie = ActivityMainTest.signUp("0922222222", "secret");
		server.addHost("0922222222", DID, "Garage", "1234", 0);
		IPCSettingDevPass screen = open();
		fill(screen, "1234", "5678", "5678");

		byte[] request = sent(21).data;
		assertEquals(64, request.length);
		assertEquals("1234", ByteUtils.readCString(request, 0, 32));
		assertEquals("5678", ByteUtils.readCString(request, 32, 32));
		camera.reply(22, new byte[8]);

		waitFor(() -> screen.getString(R.string.tips_new_passwords_ok).equals(dialogMessage()));
		assertEquals("5678", connection.accessKey);
		assertEquals("5678", viewPassword());
		waitFor(() -> hostPassword(cookie).equals("5678"));
	}

	@Test
	public void wrongOldPasswordShowsItsMessageAndKeepsThePassword() throws Exception {
		IPCSettingDevPass screen = open();
		fill(screen, "0000", "5678", "5678");
		sent(21);
		camera.reply(22, new byte[] {1, 0, 0, 0, 0, 0, 0, 0});

		waitFor(() -> screen.getString(R.string.tips_old_password_is_wrong).equals(dialogMessage()));
		assertEquals("1234", connection.accessKey);
		assertEquals("1234", viewPassword());
	}

	@Test
	public void tooShortOrUnconfirmedPasswordIsRefusedBeforeSending() throws Exception {
		IPCSettingDevPass screen = open();
		fill(screen, "1234", "567", "567");
		assertEquals(screen.getString(R.string.change_device_passowrd_note), notice());
		fill(screen, "1234", "123456789", "123456789");
		assertEquals(screen.getString(R.string.change_device_passowrd_note), notice());
		fill(screen, "1234", "5678", "5679");
		assertEquals(screen.getString(R.string.tips_new_passwords_do_not_match), notice());
		Thread.sleep(200);
		assertNull(camera.last(21));
	}

	private static String notice() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.other_open_scope_msg)).getText().toString();
	}

	private static String viewPassword() throws Exception {
		CameraDatabase db = new CameraDatabase(wiflyhome.getAppContext());
		try {
			Cursor cursor = db.queryCameraViewPwd(DID);
			String value = CameraDatabase.decodeDevId(cursor.getString(1));
			cursor.close();
			return value;
		} finally {
			db.close();
		}
	}

	private static String hostPassword(String cookie) {
		try {
			JSONObject hosts = ActivityMainTest.post("/auth/getHost",
					new JSONObject().put("InstID", AppUtils.getInstallId()).put("cookie", cookie));
			return hosts.getJSONArray("ipcams").getJSONObject(0).getString("hostPassword");
		} catch (Exception e) {
			return "";
		}
	}
}
