package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.DeviceSettings;

import java.util.Arrays;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The gateway on line; the hub opened from the main screen when a test needs it; the gateway's device entries. */
public abstract class SmartDeviceTestBase extends GatewayTestBase {
	private ActivityController<ActivityLiveView_v3> hubController;

	@After
	public void closeHub() {
		if (hubController != null)
			hubController.pause().stop().destroy();
		hubController = null;
	}

	/** The hub, opened from the gateway's row of the main screen. */
	protected ActivityLiveView_v3 openHub() throws Exception {
		ListView cameras = (ListView) main.findViewById(R.id.lv_cameras);
		layout(cameras);
		shadowOf(cameras).performItemClick(0);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(main)) != null);
		hubController = Robolectric.buildActivity(ActivityLiveView_v3.class, next[0]).setup();
		camera.newTypes();
		return hubController.get();
	}

	/** A list as the hub's device page shows it: the adapter in a laid-out ListView. */
	protected static ListView list(Activity host, BaseAdapter adapter) {
		ListView list = new ListView(host);
		list.setAdapter(adapter);
		layout(list);
		return list;
	}

	protected static View row(ListView list, int position) {
		layout(list);
		return list.getChildAt(position);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	protected static void clickRow(ListView list, int position) {
		layout(list);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The Activity that a screen started, built with the Intent it was given. */
	protected static <T extends Activity> T started(Activity from, Class<T> screen) throws InterruptedException {
		return waitForStart(from, screen);
	}

	/** How many commands of a type the app has sent. */
	protected long count(int type) {
		return camera.commands().stream().filter(c -> c.type == type).count();
	}

	/** Waits for the next command of a type after the ones counted before. */
	protected byte[] next(int type, long before) throws InterruptedException {
		waitFor(() -> count(type) > before);
		return camera.last(type).data;
	}

	/**
	 * A smart device entry of the gateway's device list (reply 117, 92 bytes): id, name, room,
	 * kind, channel byte 0, level, type (main type), state (sub mode) and signal (extA).
	 */
	static byte[] entry(int id, String name, int room, int kind, int level, int type, int state, int signal) {
		byte[] e = new byte[92];
		System.arraycopy(ByteUtils.intToBytes(id), 0, e, 0, 4);
		System.arraycopy(name.getBytes(), 0, e, 4, name.length());
		System.arraycopy(ByteUtils.intToBytes(room), 0, e, 36, 4);
		e[44] = (byte) kind;
		e[46] = (byte) level;
		e[70] = (byte) type;
		e[71] = (byte) state;
		e[84] = (byte) signal;
		return e;
	}

	static CommandFrame device(int id, String name, int kind, int type, int state, int signal) {
		return new CommandFrame(entry(id, name, 0, kind, 0, type, state, signal), 0, false);
	}

	/** Reply 117: the count, the 92-byte flag, then the entries. */
	static byte[] deviceList(byte[]... entries) {
		byte[] head = Arrays.copyOf(ByteUtils.intToBytes(entries.length), 8);
		head[4] = 1;
		return concat(head, concat(entries));
	}

	/** A zone entry of the alarm zone list (108 bytes): name, signal, zone id, model and record mode. */
	static DeviceSettings zone(int zoneId, String name, int model, int recordMode, int signal) {
		byte[] z = new byte[108];
		System.arraycopy(name.getBytes(), 0, z, 0, name.length());
		z[30] = (byte) signal;
		z[32] = (byte) zoneId;
		z[88] = (byte) recordMode;
		z[106] = (byte) model;
		return new DeviceSettings(z, 0);
	}

	/** The gateway answers the hub's zone request (201) with these zones (202). */
	protected void answerZones(DeviceSettings... zones) throws InterruptedException {
		answerZones(Arrays.stream(zones).map(DeviceSettings::toBytes).toArray(byte[][]::new));
	}

	static void assertSent(byte[] expected, byte[] sent) {
		assertEquals(Arrays.toString(expected), Arrays.toString(sent));
	}
}
