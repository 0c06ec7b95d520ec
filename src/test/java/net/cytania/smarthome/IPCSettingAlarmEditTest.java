package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.p2p.protocol.DeviceSettings;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IPCSettingAlarmEditTest extends AlarmTestBase {
	private IPCSettingAlarm list;

	/** A zone of the alarm settings list, tapped: its edit screen. */
	private IPCSettingAlarmEdit openZone(int position, byte[]... zones) throws Exception {
		list = openAlarmList(zones);
		clickRow(listOf(list, R.id.alarm_items), position);
		return waitForStart(list, IPCSettingAlarmEdit.class);
	}

	private static ListView settings(Activity edit) {
		return listOf(edit, R.id.setting_item);
	}

	private static void touch(View button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void editsAZoneWithItsRoomDurationOptionsAndSnapshotPositionAndSavesIt() throws Exception {
		byte[] record = zone(6, 120, "Attic", 1, 2, 3);
		record[107] = 3;
		IPCSettingAlarmEdit edit = openZone(0, record);
		assertEquals("Attic", text(edit, R.id.et_alarm_name));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.et_threshold_value).getVisibility());
		assertEquals("Kitchen", text(row(settings(edit), 0), R.id.item_subtitle));
		assertEquals("Off", text(row(settings(edit), 1), R.id.item_subtitle));

		((EditText) edit.findViewById(R.id.et_alarm_name)).setText("Loft");
		((EditText) edit.findViewById(R.id.et_threshold_value)).setText("35");

		clickRow(settings(edit), 0);
		Intent roomPick = nextStarted(edit);
		assertEquals(3, roomPick.getIntExtra("room_id", -1));
		ActivityRoom rooms = org.robolectric.Robolectric.buildActivity(ActivityRoom.class, roomPick).setup().get();
		clickRow(listOf(rooms, R.id.room_item), 0);
		rooms.findViewById(R.id.tv_room_confirm).performClick();
		shadowOf(edit).receiveResult(roomPick, shadowOf(rooms).getResultCode(), shadowOf(rooms).getResultIntent());
		assertEquals("Default room", text(row(settings(edit), 0), R.id.item_subtitle));

		clickRow(settings(edit), 1);
		shadowOf(latestDialog()).clickOnItem(3);
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("1 minute", text(row(settings(edit), 1), R.id.item_subtitle));

		row(settings(edit), 4).findViewById(R.id.item_chk).performClick();

		clickRow(settings(edit), 7);
		AlertDialog snap = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(snap instanceof AlarmZoneSnapDialog);
		touch(snap.findViewById(R.id.btn_lv_pt_left), MotionEvent.ACTION_DOWN);
		assertArrayEquals(new byte[] { 3, 1, 0, 0, 0, 0, 0, 0 }, waitForCommand(9).data);
		touch(snap.findViewById(R.id.btn_lv_pt_left), MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0 }, waitForCommand(9).data);
		snap.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		byte[] position = waitForCommand(199).data;
		assertEquals(6, position[0]);
		assertEquals(1, position[2]);
		assertEquals("Attic", ByteUtils.readCString(position, 3, 24));

		edit.findViewById(R.id.tv_btn_save).performClick();
		DeviceSettings saved = new DeviceSettings(waitForCommand(205).data, 0);
		assertEquals("Loft", saved.getDeviceName());
		assertEquals(35, saved.getSessionId());
		assertEquals(0, saved.getSensorType());
		assertEquals(3, saved.getQuality());
		assertTrue(saved.isOptionFlagB8());
		assertTrue(saved.isEnabled() && saved.isStatusFlagA() && saved.isOptionFlagB4() && saved.isOptionFlagB20());
		assertEquals(6, waitForCommand(205).data[39]);
	}

	@Test
	public void deletingAZoneTellsTheGatewayAndDropsItFromTheList() throws Exception {
		IPCSettingAlarmEdit edit = openZone(1, zone(2, 101, "Door"), zone(7, 102, "Hall"));
		edit.findViewById(R.id.tv_btn_del).performClick();
		assertEquals("Delete 'Hall' ?", dialogMessage());
		clickNegative();
		assertArrayEquals(new byte[] { 7, 0, 0, 0, 0, 0, 0, 0 }, waitForCommand(214).data);
		assertEquals(1, gateway.alarmZones.size());
		assertEquals(2, gateway.alarmZones.get(0).getZoneId());
		assertEquals(99, shadowOf(edit).getResultCode());
		assertEquals(1, shadowOf(edit).getResultIntent().getIntExtra("intent_alarmzone_index", -1));
	}

	@Test
	public void aVibrationSensorsSensitivityIsSetOnceTheSensorHasReported() throws Exception {
		IPCSettingAlarmEdit edit = openZone(0, zone(9, 132, "Safe"));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.rl_sensibility).getVisibility());
		assertFalse(edit.findViewById(R.id.btn_set).isEnabled());

		byte[] report = new byte[16];
		report[4] = (byte) 0x84;
		report[8] = 9;
		camera.reply(334, report);
		waitFor(() -> edit.findViewById(R.id.btn_set).isEnabled());

		edit.findViewById(R.id.btn_set).performClick();
		byte[] ask = waitForCommand(313).data;
		assertEquals(40, ask.length);
		assertArrayEquals(new byte[] { 9, 0, 0, 0, (byte) 132, 0, 0, 0, 1, 0 }, Arrays.copyOf(ask, 10));
		ListView levels = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView5);
		clickRow(levels, 5);
		waitFor(() -> camera.last(313).data[8] == 0);
		byte[] set = camera.last(313).data;
		assertEquals(1, set[9]);
		assertEquals(60, set[10]);
		assertEquals("60", text(edit, R.id.tv_adj_value));
	}

	@Test
	public void aZoneInARoomTheGatewayNoLongerListsStillOpensWithItsDuration() throws Exception {
		byte[] record = zone(4, 101, "Shed");
		record[107] = 12;
		IPCSettingAlarmEdit edit = openZone(0, record);
		assertEquals("", text(row(settings(edit), 0), R.id.item_subtitle));
		assertEquals("Off", text(row(settings(edit), 1), R.id.item_subtitle));
	}

}
