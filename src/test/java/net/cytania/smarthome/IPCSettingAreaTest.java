package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPCSettingAreaTest extends AlarmTestBase {
	private IPCSettingArea areas;

	/** The room settings (opened from the camera settings), with the gateway's rooms and devices read. */
	@Before
	public void openRooms() throws Exception {
		answerZones(zone(5, 101, "Door"));
		areas = Robolectric.buildActivity(IPCSettingArea.class).setup().get();
		assertArrayEquals(new byte[4], waitForCommand(112).data);
		assertArrayEquals(new byte[4], waitForCommand(116).data);
		camera.reply(113, concat(ints(2, 0), roomRecord(0, "", 1), roomRecord(3, "Kitchen", 0)));
		camera.reply(117, concat(ints(2, 1), device(11, "Lamp", 3), device(12, "Fan", 0)));
		waitFor(() -> IPCSettingArea.areas.size() == 2 && listOf(areas, R.id.area_item).getCount() == 2);
	}

	/** A 92-byte record of the gateway's device list: id, name, room. */
	private static byte[] device(int id, String name, int room) {
		byte[] record = concat(ints(id), cstring(name, 32), ints(room), new byte[52]);
		record[44] = 6;
		return record;
	}

	private IPCSettingAreaEdit editRoom(int position) throws Exception {
		clickRow(listOf(areas, R.id.area_item), position);
		return waitForStart(areas, IPCSettingAreaEdit.class);
	}

	private static CheckBox member(Activity edit, int list, int position) {
		return (CheckBox) row(listOf(edit, list), position).findViewById(R.id.item_check_disarm);
	}

	private static void rename(Activity edit, String name) {
		((EditText) edit.findViewById(R.id.id_area_name)).setText(name);
		edit.findViewById(R.id.tv_btn_save).performClick();
	}

	@Test
	public void listsAddsRenamesAndDeletesRoomsAndMovesDevicesAndZones() throws Exception {
		ListView rooms = listOf(areas, R.id.area_item);
		assertEquals("Default room", text(row(rooms, 0), R.id.item_name));
		assertEquals("Kitchen", text(row(rooms, 1), R.id.item_name));

		clickRow(listOf(areas, R.id.area_add_item), 0);
		IPCSettingAreaAdd add = waitForStart(areas, IPCSettingAreaAdd.class);
		((EditText) add.findViewById(R.id.room_name)).setText("Garage");
		add.findViewById(R.id.btn_add_confirm).performClick();
		clickNegative();
		assertEquals("Garage", ByteUtils.readCString(waitForCommand(120).data, 4, 24));
		camera.reply(121, concat(ints(7), cstring("Garage", 24), ints(0, 0, 0)));
		waitFor(() -> add.isFinishing());
		assertEquals(7, shadowOf(add).getResultIntent().getIntExtra("intent_room_id", -1));
		assertEquals("Garage", gateway.rooms.get(2).getName());

		IPCSettingAreaEdit edit = editRoom(1);
		assertEquals("Kitchen", text(edit, R.id.id_area_name));
		assertTrue(member(edit, R.id.device_item, 0).isChecked());
		assertFalse(member(edit, R.id.device_item, 1).isChecked());
		member(edit, R.id.device_item, 1).performClick();
		clickNegative();
		assertArrayEquals(concat(new byte[] { 0, 0, 0, 0 }, ints(12, 3)), Arrays.copyOf(waitForCommand(270).data, 12));
		member(edit, R.id.alarm_item, 0).performClick();
		clickNegative();
		waitFor(() -> camera.last(270).data[0] == 1);
		assertArrayEquals(ints(5, 3), Arrays.copyOfRange(camera.last(270).data, 4, 12));
		assertEquals(3, gateway.alarmZones.get(0).getSensorType());

		rename(edit, "Pantry");
		clickNegative();
		byte[] renamed = waitForCommand(124).data;
		assertEquals(3, renamed[0]);
		assertEquals("Pantry", ByteUtils.readCString(renamed, 4, 24));
		assertEquals("Pantry", gateway.rooms.get(1).getName());

		edit.findViewById(R.id.tv_btn_del).performClick();
		clickNegative();
		assertArrayEquals(ints(3, 0), waitForCommand(122).data);
		Intent deleted = shadowOf(edit).getResultIntent();
		shadowOf(areas).receiveResult(new Intent(areas, IPCSettingAreaEdit.class), Activity.RESULT_OK, deleted);
		assertEquals(2, gateway.rooms.size());
		assertEquals("Garage", gateway.rooms.get(1).getName());
	}

	@Test
	public void aNewRoomNeedsANameNotTakenAndARenameLeftUnconfirmedChangesNothing() throws Exception {
		clickRow(listOf(areas, R.id.area_add_item), 0);
		IPCSettingAreaAdd add = waitForStart(areas, IPCSettingAreaAdd.class);
		add.findViewById(R.id.btn_add_confirm).performClick();
		assertEquals("Please enter the room name.", dialogMessage());
		((EditText) add.findViewById(R.id.room_name)).setText("Kitchen");
		add.findViewById(R.id.btn_add_confirm).performClick();
		assertEquals("A room with this name exists already.", dialogMessage());

		IPCSettingAreaEdit edit = editRoom(1);
		rename(edit, "Pantry");
		clickPositive();
		assertEquals("Kitchen", gateway.rooms.get(1).getName());

		edit = editRoom(0);
		edit.findViewById(R.id.tv_btn_del).performClick();
		assertEquals("The default room cannot be deleted.", dialogMessage());
		assertNull(camera.last(120));
		assertNull(camera.last(122));
		assertNull(camera.last(124));

		ActivityLiveView_v3.cameraConnection = null;
		((EditText) add.findViewById(R.id.room_name)).setText("Garage");
		add.findViewById(R.id.btn_add_confirm).performClick();
		clickNegative();
		assertEquals("Garage", ByteUtils.readCString(waitForCommand(120).data, 4, 24));
		ActivityLiveView_v3.cameraConnection = gateway;
	}
}
