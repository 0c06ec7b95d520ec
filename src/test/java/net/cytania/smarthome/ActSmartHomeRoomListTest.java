package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActSmartHomeRoomListTest extends GatewayTestBase {
	static final String ROOMS = "0c1d20&&0##Living##1F&&1##Kitchen##1F&&2##Bedroom##2F";

	static ActivityController<ActivityLiveView_v3> hubController;

	/** The room list, opened from the hub's menu (the hub from the main screen), with the gateway's rooms arrived. */
	static ActSmartHomeRoomList openRoomList(GatewayTestBase test) throws Exception {
		shadowOf((ListView) test.main.findViewById(R.id.lv_cameras)).performItemClick(0);
		hubController = Robolectric.buildActivity(ActivityLiveView_v3.class, nextStarted(test.main)).setup();
		ActivityLiveView_v3 hub = hubController.get();
		shadowOf(hub).clickMenuItem(R.id.menu_room_list);
		ActSmartHomeRoomList list = waitForStart(hub, ActSmartHomeRoomList.class);
		waitFor(() -> test.camera.types().stream().filter(t -> t == 4113).count() == 2);
		assertArrayEquals(new byte[1], test.camera.last(4113).data);
		test.camera.reply(4113, ROOMS.getBytes());
		waitFor(() -> grid(list).getCount() == 3);
		return list;
	}

	@After
	public void closeHub() {
		closeHubOf();
	}

	static void closeHubOf() {
		if (hubController != null)
			hubController.pause().stop().destroy();
		hubController = null;
	}

	static GridView grid(ActSmartHomeRoomList list) {
		GridView grid = (GridView) list.findViewById(R.id.gridview);
		layout(grid);
		return grid;
	}

	private static String text(GridView grid, int row, int id) {
		return ((TextView) grid.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void listsRoomsAndRenamesOne() throws Exception {
		ActSmartHomeRoomList list = openRoomList(this);
		assertEquals("0c1d20", ActivityMain.devices.get(0).userId);
		GridView grid = grid(list);
		assertEquals("Kitchen", text(grid, 1, R.id.roomName));
		assertEquals("2F", text(grid, 2, R.id.roomLocation));

		grid.getChildAt(1).findViewById(R.id.btnHomeListMod).performClick();
		assertEquals("Kitchen", ((EditText) latestDialog().findViewById(R.id.roomname)).getText().toString());
		((EditText) latestDialog().findViewById(R.id.roomname)).setText("Dining");
		((EditText) latestDialog().findViewById(R.id.roomlocation)).setText("GF");
		clickNegative();
		byte[] set = waitForCommand(4369).data;
		assertEquals(129, set.length);
		assertEquals(1, set[0]);
		assertEquals("Dining", ByteUtils.readCString(set, 1, 64));
		assertEquals("GF", ByteUtils.readCString(set, 65, 64));
		assertEquals("1##Dining##GF", list.rooms.get(1));
		assertEquals("Dining", text(grid(list), 1, R.id.roomName));
		assertEquals("GF", text(grid(list), 1, R.id.roomLocation));
	}

	@Test
	public void opensTheRoomScreenAndTheSituationsOfARoom() throws Exception {
		ActSmartHomeRoomList list = openRoomList(this);
		grid(list).getChildAt(2).findViewById(R.id.btnIntoRoom).performClick();
		Intent room = nextStarted(list);
		assertEquals(ActivitySmartHome_v3.class.getName(), room.getComponent().getClassName());
		assertEquals(2, room.getIntExtra("section_id", -1));
		assertEquals("Bedroom", room.getStringExtra("roomName"));

		grid(list).getChildAt(1).findViewById(R.id.btnSituation).performClick();
		Intent situations = nextStarted(list);
		assertEquals(ActSmartHomeSituationList.class.getName(), situations.getComponent().getClassName());
		assertEquals(1, situations.getIntExtra("section_id", -1));
		assertEquals(0, situations.getIntExtra("index", -1));
	}
}
