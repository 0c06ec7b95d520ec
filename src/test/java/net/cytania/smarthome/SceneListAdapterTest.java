package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rooms page of the hub's scene category, from the main screen: the gateway's rooms (113), devices (117) and zones (202). */
@RunWith(RobolectricTestRunner.class)
public class SceneListAdapterTest extends SmartDeviceTestBase {

	@Test
	public void aRoomShowsThePagesOfItsDevices() throws Exception {
		ActivityLiveView_v3.currentToken = -1;
		ActivityLiveView_v3 hub = openHub();
		CameraConnection gateway = ActivityLiveView_v3.cameraConnection;
		answerRooms();
		camera.reply(117, deviceList(entry(5, "Light switch", 3, 6, 0, 0, 0, 3), entry(12, "Aircon", 3, 1, 0, 0, 0, 3),
				entry(11, "TV", 3, 0, 0, 0, 0, 3), entry(13, "DVD", 0, 2, 0, 0, 0, 3)));
		camera.reply(202, IPCSettingDefenseSceneEditTest.zones(IPCSettingDefenseSceneEditTest.zone(4, "Door", 1, 0, 0, 0, 3)));
		waitFor(() -> gateway.dvdItems.size() == 1 && gateway.alarmZones.size() == 1);
		DevicePagesTest.page(hub, 0).findViewById(R.id.ll_lv_scene).performClick();
		ListView list = DevicePagesTest.pageList(hub, 502);
		int[][] pages = hub.getObjectTable();
		assertEquals("Default room", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		assertEquals("Room", ((TextView) list.getChildAt(0).findViewById(R.id.item_icon)).getText().toString());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.item_icon_time).getVisibility());

		list.getChildAt(1).findViewById(R.id.item_name).performClick();
		waitFor(() -> true);
		assertEquals(3, hub.getSelectedToken());
		assertEquals(5, hub.getSubPageCount());
		assertArrayEquals(new int[] { 7, 0 }, pages[1]);
		assertArrayEquals(new int[] { 1, 12 }, pages[2]);
		assertArrayEquals(new int[] { 0, 11 }, pages[3]);
		assertArrayEquals(new int[] { 1000, 4 }, pages[4]);
		assertEquals(1, hub.getSubPager().getCurrentItem());

		list.getChildAt(0).findViewById(R.id.item_icon).performClick();
		waitFor(() -> true);
		assertEquals(0, hub.getSelectedToken());
		assertEquals(2, hub.getSubPageCount());
		assertArrayEquals(new int[] { 2, 13 }, pages[1]);
	}
}
