package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySmartHome_v3Test extends GatewayTestBase {
	static final String PORCH = "WFLY000888PORCH";
	private ActivitySmartHome_v3 room;

	/** The bedroom's screen, opened from the room list; it asks for the rooms (4113) before the devices (116), and gets them. */
	static ActivitySmartHome_v3 openRoom(GatewayTestBase test) throws Exception {
		ActSmartHomeRoomList rooms = ActSmartHomeRoomListTest.openRoomList(test);
		test.camera.newTypes();
		ActSmartHomeRoomListTest.grid(rooms).getChildAt(2).findViewById(R.id.btnIntoRoom).performClick();
		ActivitySmartHome_v3 room = Robolectric.buildActivity(ActivitySmartHome_v3.class, nextStarted(rooms)).setup().get();
		assertArrayEquals(new byte[4], test.waitForCommand(116).data);
		List<Integer> sent = test.camera.newTypes();
		assertTrue(sent.contains(4113) && sent.indexOf(4113) < sent.indexOf(116));
		assertArrayEquals(new byte[1], test.camera.last(4113).data);
		test.camera.reply(4113, ActSmartHomeRoomListTest.ROOMS.getBytes());
		waitFor(() -> !room.sectionRfid.isEmpty());
		return room;
	}

	static TabHost tabs(ActivitySmartHome_v3 room) {
		return (TabHost) room.findViewById(android.R.id.tabhost);
	}

	/** A tab's screen, started as the tab host starts it. */
	static <T extends android.app.Activity> T openTab(ActivitySmartHome_v3 room, String name, Class<T> screen) {
		Intent intent = shadowOf(shadowOf(tabs(room)).getSpecByTag(name)).getContentAsIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("section_id", -1));
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private String text(int id) {
		return ((TextView) room.findViewById(id)).getText().toString();
	}

	@After
	public void closeHub() {
		ActSmartHomeRoomListTest.closeHubOf();
	}

	@Test
	public void showsTheRoomsCameraAndItsControls() throws Exception {
		ActivityMainTest.addCameraRow(PORCH, "Porch", "1234", 0);
		mainController.pause().resume();
		room = openRoom(this);
		assertEquals(room.getString(R.string.info_connected), text(R.id.text_status));
		assertEquals("Gateway", text(R.id.text_cam_name));
		waitForCommand(1);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		camera.sendVideo(1, true, new byte[] { 0, 0, 0, 1, 0x67 });
		waitFor(() -> ((net.cytania.liveview.TouchedView) room.findViewById(R.id.view_live_smarthome)).getLastFrame() != null);
		room.findViewById(R.id.img_snapshot).performClick();
		assertEquals(room.getString(R.string.tips_snapshot1), dialogMessage());
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "SmartHome").list().length);

		int soundBefore = camera.types().size();
		room.findViewById(R.id.img_sound).performClick();
		room.findViewById(R.id.img_sound).performClick();
		waitFor(() -> camera.types().size() >= soundBefore + 2);
		assertEquals(Arrays.asList(4, 3), camera.types().subList(soundBefore, soundBefore + 2));

		int sentBefore = camera.types().size();
		((Spinner) room.findViewById(R.id.spinnerCamIndex)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> camera.types().size() >= sentBefore + 4);
		assertEquals(Arrays.asList(2, 4, 1, 3), camera.types().subList(sentBefore, sentBefore + 4));
		assertEquals(1, ActivityMain.devices.get(0).camIndex);

		((Spinner) room.findViewById(R.id.cam_list_smarthome)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		byte[] bind = waitForCommand(4370).data;
		assertEquals(169, bind.length);
		assertEquals(2, bind[0]);
		assertEquals(PORCH, ByteUtils.readCString(bind, 129, 32));
		assertEquals("Porch", text(R.id.text_cam_name));
	}

	@Test
	public void buildsTheControlTabsFromTheDeviceList() throws Exception {
		room = openRoom(this);
		assertEquals(1, room.tabCount);
		camera.reply(117, new DeviceList().add(12, "TV", 0, null, 0).add(9, "Aircon", 1, new byte[7], 0)
				.add(21, "Lamp", 6, null, 1).bytes());
		waitFor(() -> room.tabCount == 5);
		assertEquals(3, ActivityMain.channelList.size());
		assertNotNull(shadowOf(tabs(room)).getSpecByTag(room.getString(R.string.func_sw)));
		assertEquals(9, shadowOf(shadowOf(tabs(room)).getSpecByTag(room.getString(R.string.func_ac))).getContentAsIntent().getIntExtra("devID", 0));
		assertEquals(ActSmartHomeSetting.class.getName(), shadowOf(shadowOf(tabs(room)).getSpecByTag(
				room.getString(R.string.func_room_setting))).getContentAsIntent().getComponent().getClassName());

		openTab(room, room.getString(R.string.func_tv), ActTVControl_v3.class).findViewById(R.id.power).performClick();
		assertArrayEquals(concat(ints(12, 5, 5), new byte[12]), waitForCommand(155).data);
	}

	@Test
	public void cameraTabArmsRecordsListsRecordingsAndSetsTheQuality() throws Exception {
		room = openRoom(this);
		ActCamControl_v3 cam = openTab(room, room.getString(R.string.func_cam), ActCamControl_v3.class);
		assertArrayEquals(new byte[8], waitForCommand(68).data);

		cam.findViewById(R.id.btn_defense).performClick();
		ListView delays = latestDialog().getListView();
		assertEquals(5, delays.getCount());
		delays.performItemClick(null, 0, 0);
		clickNegative();
		assertTrue(latestDialog().isShowing());
		assertEquals(null, camera.last(66));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertArrayEquals(concat(new byte[] { 1 }, new byte[7]), waitForCommand(66).data);
		assertFalse(latestDialog().isShowing());

		camera.newTypes();
		cam.findViewById(R.id.btn_defense).performClick();
		waitFor(() -> camera.newTypes().contains(66));
		assertArrayEquals(new byte[8], camera.last(66).data);

		cam.findViewById(R.id.btn_record).performClick();
		assertEquals(cam.getString(R.string.tips_record_succ), dialogMessage());
		File folder = new File(ActivityMain.storagePath, cam.getString(R.string.app_name));
		assertTrue(folder.listFiles()[0].getName().endsWith(".avi"));
		cam.findViewById(R.id.btn_record).performClick();
		assertEquals(cam.getString(R.string.tips_record_stop), dialogMessage());

		cam.findViewById(R.id.btn_record_list).performClick();
		latestDialog().getListView().performItemClick(null, 0, 0);
		clickNegative();
		assertEquals(ThumbnailVideoList.class.getName(), nextStarted(cam).getComponent().getClassName());

		cam.findViewById(R.id.btn_video_quality).performClick();
		latestDialog().getListView().performItemClick(null, 1, 1);
		clickNegative();
		assertArrayEquals(new byte[] { 0, 1, 3, 0, 0, 0, 0, 0 }, waitForCommand(23).data);
		assertFalse(stillCalledAfterDestroy(cam));
	}

	/** Reply 12: an alarm of a type (3: smoke) at a time. */
	static byte[] alarmEvent(int type) {
		byte[] event = new byte[24];
		event[4] = (byte) type;
		System.arraycopy(new byte[] { (byte) 0xe8, 7, 5, 17, 5, 10, 30, 0 }, 0, event, 8, 8);
		return event;
	}

	@Test
	public void anAlarmShowsItsLineAndItsNotificationOpensTheLiveViewWithTheAlarmLine() throws Exception {
		room = openRoom(this);
		String smoke = "[ Gateway ]  [ " + room.getResources().getStringArray(R.array.alarm_type)[3] + " ]";
		camera.reply(12, alarmEvent(3));
		waitFor(() -> text(R.id.textView).endsWith(smoke));

		NotificationManager notifications = (NotificationManager) room.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		ActivityLiveView live = Robolectric.buildActivity(ActivityLiveView.class, open).setup().get();
		assertTrue(ActivityMain.sessionActive);
		camera.reply(12, alarmEvent(3));
		waitFor(() -> ((TextView) live.findViewById(R.id.textView)).getText().toString().endsWith(smoke));
	}
}
