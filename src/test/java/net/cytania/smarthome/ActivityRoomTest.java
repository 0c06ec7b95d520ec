package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityRoomTest extends SmartDeviceTestBase {
	private ActivityRoom screen;

	/** The hub opened from the main screen, the gateway's rooms (113) answered: the default room and the kitchen. */
	@Before
	public void openRooms() throws Exception {
		openHub();
		answerRooms();
		Intent intent = new Intent(main, ActivityRoom.class).putExtra("room_id", 3);
		screen = Robolectric.buildActivity(ActivityRoom.class, intent).setup().get();
	}

	private void clickRoom(int position) {
		ListView list = listOf(screen, R.id.room_item);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private String roomName(int position) {
		ListView list = listOf(screen, R.id.room_item);
		return ((TextView) list.getChildAt(position).findViewById(R.id.item_name)).getText().toString();
	}

	private void addRoom(String name) {
		screen.findViewById(R.id.tv_room_add).performClick();
		((EditText) screen.findViewById(R.id.room_name)).setText(name);
		screen.findViewById(R.id.btn_add_confirm).performClick();
	}

	@Test
	public void picksAddsAndDeletesRooms() throws Exception {
		assertEquals("Default room", roomName(0));
		assertEquals("Kitchen", roomName(1));

		addRoom("Garage");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_new_room).getVisibility());
		clickNegative();
		byte[] add = waitForCommand(120).data;
		assertEquals(40, add.length);
		assertEquals("Garage", ByteUtils.readCString(add, 4, 24));
		camera.reply(121, concat(ints(7), cstring("Garage", 24), ints(0, 0, 0)));
		waitFor(() -> listOf(screen, R.id.room_item).getCount() == 3);
		assertEquals("Garage", roomName(2));

		clickRoom(2);
		screen.findViewById(R.id.tv_room_del).performClick();
		clickNegative();
		assertArrayEquals(ints(7, 0), waitForCommand(122).data);
		camera.reply(123, ints(7, 0));
		waitFor(() -> listOf(screen, R.id.room_item).getCount() == 2);
		screen.findViewById(R.id.tv_room_confirm).performClick();
		assertEquals(screen.getString(R.string.fsk_room_not_selected), dialogMessage());

		clickRoom(1);
		screen.findViewById(R.id.tv_room_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("current_room_id", -1));
	}

	@Test
	public void refusesAnEmptyOrTakenNameAndTheDefaultRoom() throws Exception {
		addRoom("");
		assertEquals("Please enter the room name.", dialogMessage());
		addRoom("Kitchen");
		assertEquals("A room with this name exists already.", dialogMessage());

		clickRoom(0);
		screen.findViewById(R.id.tv_room_del).performClick();
		assertEquals("The default room cannot be deleted.", dialogMessage());
		assertTrue(sent().isEmpty());
	}

	@Test
	public void gatewayRefusalsShowTheirMessage() throws Exception {
		addRoom("Attic");
		clickNegative();
		waitForCommand(120);
		camera.reply(121, concat(ints(0), cstring("Attic", 24), ints(0, 0, -1)));
		waitFor(() -> "The room could not be added.".equals(dialogMessage()));
		assertEquals(2, listOf(screen, R.id.room_item).getCount());

		clickRoom(1);
		screen.findViewById(R.id.tv_room_del).performClick();
		clickNegative();
		waitForCommand(122);
		camera.reply(123, ints(3, -1));
		waitFor(() -> "Devices are still in this room.".equals(dialogMessage()));
		assertEquals(2, listOf(screen, R.id.room_item).getCount());
	}
}
