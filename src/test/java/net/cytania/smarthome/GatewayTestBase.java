package net.cytania.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.p2p.pppp_api.PPPP_APIs;

import java.util.Arrays;

import net.cytania.signin.util.AppConfig;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Opens the main screen with one gateway camera on line, selected as the hub's session. */
public abstract class GatewayTestBase extends AppTestBase {
	static final String DID = "WFLY000777GATEW";

	protected TestCamera camera;
	protected ActivityMain main;
	protected ActivityController<ActivityMain> mainController;

	@Before
	public void connectGateway() throws Exception {
		PPPP_APIs.reset();
		ActivityMain.devices.clear();
		ActivityMain.channelList.clear();
		AppConfig.enabled = true;
		ActivityMainTest.addCameraRow(DID, "Gateway", "1234", 0);
		camera = new TestCamera(DID, "1234", 0);
		mainController = Robolectric.buildActivity(ActivityMain.class).setup();
		main = mainController.get();
		ActivityMainTest.authenticate(camera);
		waitFor(() -> ActivityMain.devices.get(0).isSessionOpen() && camera.types().size() >= 7);
		camera.newTypes();
		ActivityMain.selectedDeviceIndex = 0;
		ActivityLiveView_v3.cameraConnection = ActivityMain.devices.get(0);
	}

	/** Closes a screen as the system does, and tells whether the gateway's session still calls it back. */
	static boolean stillCalledAfterDestroy(android.app.Activity screen) {
		ReflectionHelpers.callInstanceMethod(screen, "performDestroy");
		return ((java.util.List<?>) ReflectionHelpers.getField(ActivityMain.devices.get(0), "ioCtrlListeners")).contains(screen);
	}

	/** Reply 202: a 12-byte head with the zone count, then the zone records. */
	static byte[] zoneList(byte[]... zones) {
		return concat(ints(0, zones.length, 0), concat(zones));
	}

	/** The gateway answers the zone request (201) with these zone records (202), and the session holds them. */
	protected void answerZones(byte[]... zones) throws InterruptedException {
		camera.reply(202, zoneList(zones));
		CameraConnection gateway = ActivityLiveView_v3.cameraConnection;
		waitFor(() -> gateway.alarmZones.size() + gateway.healthZones.size() == zones.length);
	}

	/** The gateway answers the hub's room request (112) with its rooms (113): the default room and the kitchen. */
	protected void answerRooms() throws InterruptedException {
		waitForCommand(112);
		camera.reply(113, concat(ints(2, 0), roomRecord(0, "", 1), roomRecord(3, "Kitchen", 0)));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.rooms.size() == 2);
	}

	/** A 36-byte room of reply 113: id, name, kind. */
	static byte[] roomRecord(int id, String name, int kind) {
		byte[] record = concat(ints(id), cstring(name, 24), new byte[8]);
		record[28] = (byte) kind;
		return record;
	}

	/** Waits until the app has sent a command of the type, and returns the last one. */
	protected TestCamera.Command waitForCommand(int type) throws InterruptedException {
		waitFor(() -> camera.last(type) != null);
		return camera.last(type);
	}

	/** The types the app has sent since the last call, once at least one has come. */
	protected java.util.List<Integer> sent() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		return camera.newTypes();
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static void clickDialogButton(int which) {
		latestDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void clickPositive() {
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	protected static void clickNegative() {
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
	}

	/** Lays a list out so that its rows exist. */
	protected static void layout(android.view.View list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
	}

	/** A C string padded with zeros to a fixed size. */
	static byte[] cstring(String s, int size) {
		return Arrays.copyOf(s.getBytes(), size);
	}

	static byte[] ints(int... values) {
		byte[] out = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			System.arraycopy(ByteUtils.intToBytes(values[i]), 0, out, i * 4, 4);
		return out;
	}

	static byte[] concat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts)
			out = TestCamera.concat(out, p);
		return out;
	}

	static ListView listOf(android.app.Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		layout(list);
		return list;
	}
}
