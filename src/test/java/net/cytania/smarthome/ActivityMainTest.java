package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.pppp_api.PPPP_APIs;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import net.cytania.mqtt.InstallIdStore;
import net.cytania.signin.util.AppConfig;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.view.AuthIpcamVerifyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest extends AppTestBase {
	static final String DID = "WFLY000123ABCDE";

	@Before
	public void resetCameras() {
		PPPP_APIs.reset();
		ActivityMain.devices.clear();
		AppConfig.enabled = true;
	}

	/** A camera row as the account sync writes it. */
	static void addCameraRow(String did, String name, String password, int reserv4) throws Exception {
		ContentValues values = new ContentValues();
		values.put("cam_name", name);
		values.put("dev_id1", CameraDatabase.encodeDevId(did));
		values.put("view_pwd", CameraDatabase.encodeDevId(password));
		values.put("reserv4", reserv4);
		CameraDatabase.insertCameraIfNotExists(wiflyhome.getAppContext(), did, values);
	}

	/** The device side of connecting: challenge, check of the app's answer, then accept or refuse. */
	static void authenticate(TestCamera camera) throws Exception {
		waitFor(camera::connected);
		camera.sendChallenge();
		waitFor(() -> camera.last(2) != null);
		if (camera.answerIsRight(camera.last(2).data))
			camera.acceptAuth();
		else
			camera.refuseAuth();
	}

	static String rowText(ActivityMain main, int position, int id) {
		ListView list = (ListView) main.findViewById(R.id.lv_cameras);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void connectsAnsweringTheChallengeAndShowsTheCameraOnline() throws Exception {
		addCameraRow(DID, "Garage", "1234", 0);
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals("Garage", rowText(main, 0, android.R.id.text1));

		waitFor(camera::connected);
		camera.sendChallenge();
		waitFor(() -> camera.last(2) != null);
		assertEquals(Arrays.asList(5, 7, 2), camera.newTypes());
		assertEquals(AppUtils.getInstallId(), new String(camera.last(5).data));
		assertEquals(AppUtils.getCookie(), ByteUtils.readCString(camera.last(7).data, 0, 24));
		assertTrue(camera.answerIsRight(camera.last(2).data));
		camera.acceptAuth();
		waitFor(() -> camera.types().size() >= 7);
		assertEquals(Arrays.asList(17, 299, 218, 5), camera.newTypes());
		waitFor(() -> rowText(main, 0, android.R.id.text2).equals("Online"));

		byte[] info = new byte[70];
		System.arraycopy("IPCAM-C1".getBytes(), 0, info, 0, 8);
		camera.reply(6, info);
		waitFor(() -> camera.last(327) != null);
		assertEquals("IPCAM-C1", ActivityMain.devices.get(0).deviceInfo.getName());
	}

	@Test
	public void wrongDidOrPasswordShowsItsStatus() throws Exception {
		addCameraRow(DID, "Garage", "wrong", 0);
		addCameraRow("WFLY000999ZZZZZ", "Porch", "1234", 0);
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

		waitFor(() -> rowText(main, 1, android.R.id.text2).equals("Wrong camera ID"));
		authenticate(camera);
		waitFor(() -> rowText(main, 0, android.R.id.text2).equals("Wrong password"));
		assertEquals(Arrays.asList(5, 7, 2), camera.types());
	}

	@Test
	public void cameraDroppingTheSessionShowsDisconnected() throws Exception {
		addCameraRow(DID, "Garage", "1234", 0);
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		authenticate(camera);
		waitFor(() -> rowText(controller.get(), 0, android.R.id.text2).equals("Online"));

		controller.recreate();
		assertEquals("Online", rowText(controller.get(), 0, android.R.id.text2));
		PPPP_APIs.closeRemote(camera.handle);
		waitFor(() -> rowText(controller.get(), 0, android.R.id.text2).equals("Disconnected"));
	}

	@Test
	public void addedCameraIsBoundToTheAccountOnceTheDeviceAcceptsItsPassword() throws Exception {
		String cookie = signUp("0912345678", "secret");
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain main = controller.get();
		TestCamera camera = new TestCamera(DID, "1234", 1);

		shadowOf(main).clickMenuItem(R.id.menu_add_camera);
		AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.et_cam_did)).setText(DID);
		((EditText) form.findViewById(R.id.et_cam_name)).setText("Door");
		((EditText) form.findViewById(R.id.et_cam_password)).setText("1234");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent verify = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AuthIpcamVerifyActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals(DID, verify.getStringExtra(main.getString(R.string.key_did)));
		controller.pause().stop();
		Activity verifier = Robolectric.buildActivity(AuthIpcamVerifyActivity.class, verify).setup().get();
		verifier.findViewById(R.id.btn_ok).performClick();
		waitFor(verifier::isFinishing);
		shadowOf(main).receiveResult(verify, shadowOf(verifier).getResultCode(),
				shadowOf(verifier).getResultIntent());
		controller.restart().start().resume();
		assertEquals("Door", rowText(main, 0, android.R.id.text1));

		authenticate(camera);
		waitFor(() -> reserv4(DID) == 0);
		JSONObject hosts = post("/auth/getHost", new JSONObject().put("InstID", AppUtils.getInstallId())
				.put("cookie", cookie));
		assertEquals(DID, hosts.getJSONArray("ipcams").getJSONObject(0).getString("hostID"));
		assertEquals("1234", hosts.getJSONArray("ipcams").getJSONObject(0).getString("hostPassword"));
	}

	@Test
	public void cancelledVerificationDropsTheCamera() throws Exception {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain main = controller.get();
		shadowOf(main).clickMenuItem(R.id.menu_add_camera);
		AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.et_cam_did)).setText(DID);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent verify = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(verify, Activity.RESULT_CANCELED, null);
		controller.pause().resume();

		assertEquals(-1, reserv4(DID));
		assertTrue(ActivityMain.devices.isEmpty());
	}

	static int reserv4(String did) {
		CameraDatabase db = new CameraDatabase(wiflyhome.getAppContext());
		try {
			Cursor cursor = db.queryCameraReserv4(did);
			int value = cursor == null ? -1 : cursor.getInt(1);
			if (cursor != null)
				cursor.close();
			return value;
		} catch (Exception e) {
			return -1;
		} finally {
			db.close();
		}
	}

	/** An account of the app server, signed in on this install: its cookie. */
	static String signUp(String mobile, String password) throws Exception {
		String inst = post("/app/install", new JSONObject()).getString("InstID");
		InstallIdStore.saveInstallId(wiflyhome.getAppContext(), inst);
		post("/auth/register", new JSONObject().put("InstID", inst).put("mobile", mobile).put("password", password));
		String code = server.lastSms(mobile).replaceAll("\\D", "");
		String cookie = post("/auth/registerVerify", new JSONObject().put("InstID", inst).put("mobile", mobile)
				.put("code", code)).getString("cookie");
		AppUtils.saveCookie(cookie);
		return cookie;
	}

	static JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}
}
