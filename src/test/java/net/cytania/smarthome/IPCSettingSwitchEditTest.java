package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;


import net.cytania.smarthome.adapter.SwitchListAdapter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Edit a smart device (name, room, weekly timer, air-bed alarms), save it (136) or delete it (134). */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingSwitchEditTest extends SmartDeviceTestBase {

	private ActivityLiveView_v3 hub;

	/** The hub opened from the main screen, the gateway's rooms (113) answered: the default room and the kitchen. */
	@Before
	public void rooms() throws Exception {
		hub = openHub();
		answerRooms();
	}

	/** A device of the switch settings list, opened for editing from its row. */
	private IPCSettingSwitchEdit edit(byte[] entry) throws Exception {
		IPCSettingSwitch settings = Robolectric.buildActivity(IPCSettingSwitch.class,
				new Intent(main, IPCSettingSwitch.class)).setup().get();
		waitForCommand(116);
		camera.reply(117, deviceList(entry));
		waitFor(() -> listOf(settings, R.id.sw_items).getCount() == 1);
		clickRow(listOf(settings, R.id.sw_items), 0);
		return started(settings, IPCSettingSwitchEdit.class);
	}

	/** A switch whose entry carries its address block (flag 2), so its fields sit at fixed places. */
	private static byte[] lamp() {
		byte[] e = entry(21, "Hall light", 0, 7, 0, 0, 1, 3);
		e[66] = 2;
		return e;
	}

	private static String setting(IPCSettingSwitchEdit edit, int position) {
		return text(row(listOf(edit, R.id.setting_item), position), R.id.item_subtitle);
	}

	@Test
	public void renamesMovesToARoomSetsAWeeklyTimerAndSaves() throws Exception {
		IPCSettingSwitchEdit edit = edit(lamp());
		assertEquals("Switch", setting(edit, 0));
		assertEquals("Default room", setting(edit, 1));

		clickRow(listOf(edit, R.id.setting_item), 1);
		Intent roomIntent = nextStarted(edit);
		ActivityRoom rooms = Robolectric.buildActivity(ActivityRoom.class, roomIntent).setup().get();
		clickRow(listOf(rooms, R.id.room_item), 1);
		rooms.findViewById(R.id.tv_room_confirm).performClick();
		shadowOf(edit).receiveResult(roomIntent, shadowOf(rooms).getResultCode(), shadowOf(rooms).getResultIntent());
		assertEquals("Switch", setting(edit, 0));
		assertEquals("Kitchen", setting(edit, 1));

		((EditText) edit.findViewById(R.id.sw_text)).setText("Desk lamp");
		edit.findViewById(R.id.checkedTextView1).performClick();
		((CheckBox) edit.findViewById(R.id.chkbox1)).setChecked(true);
		((CheckBox) edit.findViewById(R.id.chkbox3)).setChecked(true);
		edit.findViewById(R.id.checkedOn).performClick();
		edit.findViewById(R.id.id_btn_save).performClick();

		byte[] saved = waitForCommand(136).data;
		assertEquals("Desk lamp", ByteUtils.readCString(saved, 4, 32));
		assertEquals(3, ByteUtils.readIntAt(saved, 36));
		assertEquals(0x0a, saved[64]);
		assertEquals(0x06, saved[66]);
		waitFor(edit::isFinishing);
		assertEquals(1, shadowOf(edit).getResultCode());
		assertEquals("save", shadowOf(edit).getResultIntent().getStringExtra("action"));
	}

	@Test
	public void deletesTheDevice() throws Exception {
		IPCSettingSwitchEdit edit = edit(lamp());
		edit.findViewById(R.id.id_btn_del).performClick();
		clickNegative();
		assertSent(Arrays.copyOf(ByteUtils.intToBytes(21), 8), waitForCommand(134).data);
		waitFor(edit::isFinishing);
		assertEquals("delete", shadowOf(edit).getResultIntent().getStringExtra("action"));
		assertFalse(ActivityMain.channelList.stream().anyMatch(f -> f.getId() == 21));
	}

	@Test
	public void airBedAlarmsShowTheirThresholdsAndRefuseOneOutOfRange() throws Exception {
		byte[] bed = entry(30, "Bed", 0, 36, 2, 0, 0, 3);
		bed[43] = 80; // humidity now
		bed[60] = 35; // temperature alarm
		bed[61] = 60; // humidity alarm
		IPCSettingSwitchEdit edit = edit(bed);
		assertEquals("35", text(edit.getWindow().getDecorView(), R.id.et_alm_temp));
		assertEquals("60", text(edit.getWindow().getDecorView(), R.id.et_alm_humid));

		((EditText) edit.findViewById(R.id.et_alm_temp)).setText("55");
		edit.findViewById(R.id.id_btn_save).performClick();
		assertEquals("The temperature alarm must be between 10 and 50 degrees.",
				shadowOf(latestDialog()).getTitle().toString());

		((EditText) edit.findViewById(R.id.et_alm_temp)).setText("45");
		edit.findViewById(R.id.id_btn_save).performClick();
		byte[] saved = waitForCommand(136).data;
		assertEquals(45, saved[60]);
		assertEquals(60, saved[61]);
	}

	/** Opens a switch's edit screen from the hub's switch list (its timer icon), as the list does. */
	private IPCSettingSwitchEdit editFromHub(ActivityLiveView_v3 hub) throws Exception {
		ListView switches = list(hub, new SwitchListAdapter(hub, hub, ActivityLiveView_v3.cameraConnection, 0));
		click(row(switches, 0), R.id.item_icon_time);
		return started(hub, IPCSettingSwitchEdit.class);
	}

	@Test
	public void hubTakesTheSavedDeviceIntoItsListAndDropsADeletedOne() throws Exception {
		camera.reply(117, deviceList(lamp()));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.switchItems.size() == 1);
		IPCSettingSwitchEdit edit = editFromHub(hub);
		((EditText) edit.findViewById(R.id.sw_text)).setText("Desk lamp");
		edit.findViewById(R.id.id_btn_save).performClick();
		waitFor(edit::isFinishing);
		shadowOf(hub).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(),
				shadowOf(edit).getResultIntent());
		assertEquals("Desk lamp", ActivityLiveView_v3.cameraConnection.switchItems.get(0).getName());

		IPCSettingSwitchEdit again = editFromHub(hub);
		again.findViewById(R.id.id_btn_del).performClick();
		clickNegative();
		waitFor(again::isFinishing);
		shadowOf(hub).receiveResult(again.getIntent(), shadowOf(again).getResultCode(),
				shadowOf(again).getResultIntent());
		assertEquals(0, ActivityLiveView_v3.cameraConnection.switchItems.size());
	}
}
