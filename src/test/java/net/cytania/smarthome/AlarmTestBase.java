package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.DeviceSettings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The gateway on line and the hub opened from the main screen, its rooms (113) answered, for the alarm and room screens. */
abstract class AlarmTestBase extends GatewayTestBase {
	protected CameraConnection gateway;
	protected ActivityLiveView_v3 liveView;
	private ActivityController<ActivityLiveView_v3> hub;

	@Before
	public void knownRooms() throws InterruptedException {
		liveView = openHub();
		gateway = ActivityLiveView_v3.cameraConnection;
		answerRooms();
	}

	@After
	public void closeHub() {
		if (hub != null)
			hub.pause().stop().destroy();
		hub = null;
	}

	/** Opens the hub from the main screen's camera row. */
	protected ActivityLiveView_v3 openHub() throws InterruptedException {
		ListView cameras = (ListView) main.findViewById(R.id.lv_cameras);
		layout(cameras);
		cameras.performItemClick(cameras.getChildAt(0), 0, 0);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(main)) != null);
		hub = Robolectric.buildActivity(ActivityLiveView_v3.class, next[0]).setup();
		camera.newTypes();
		return hub.get();
	}

	/** The alarm settings screen (opened from the camera settings without extras), its zones read from the gateway. */
	protected IPCSettingAlarm openAlarmList(byte[]... zones) throws InterruptedException {
		IPCSettingAlarm screen = Robolectric.buildActivity(IPCSettingAlarm.class).setup().get();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, waitForCommand(201).data);
		camera.reply(202, zoneList(zones));
		waitFor(() -> gateway.alarmZones.size() > 0);
		return screen;
	}

	/** A 108-byte zone record as the gateway sends it: zone id, model, name, RF address; both arm flags off. */
	static byte[] zone(int id, int model, String name, int... address) {
		DeviceSettings settings = new DeviceSettings(model, 1, 1, 1, 0, 1, 0);
		settings.setDeviceName(name);
		byte[] record = settings.toBytes();
		record[32] = (byte) id;
		record[33] = 0;
		record[34] = 0;
		for (int i = 0; i < address.length; i++)
			record[44 + i] = (byte) address[i];
		return record;
	}

	/** The zone as the app keeps it after reading the gateway's list. */
	static DeviceSettings zoneSettings(byte[] record) {
		return new DeviceSettings(record, 0);
	}

	/** Reply 258 (and its result code at the end of the 128-byte record). */
	static byte[] enrolResult(int code) {
		byte[] reply = new byte[128];
		System.arraycopy(ByteUtils.intToBytes(code), 0, reply, 124, 4);
		return reply;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		layout(list);
		return list.getChildAt(position);
	}

	static void clickRow(ListView list, int position) {
		layout(list);
		list.performItemClick(list.getChildAt(position), position, position);
	}
}
