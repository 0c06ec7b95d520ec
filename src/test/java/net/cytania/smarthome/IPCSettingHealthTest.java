package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.IntEncoder;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The health sensors of the settings menu (started with no extras) and their edit screen. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingHealthTest extends SmartDeviceTestBase {
	private IPCSettingHealth health;
	private ActivityController<IPCSettingHealth> host;

	/** The hub opened from the main screen with the gateway's rooms (113), and the health list with a cot sensor, a door and a cry sensor. */
	@Before
	public void openHealth() throws Exception {
		openHub();
		answerRooms();
		CameraConnection gateway = ActivityLiveView_v3.cameraConnection;
		host = Robolectric.buildActivity(IPCSettingHealth.class, new Intent(main, IPCSettingHealth.class)).setup();
		health = host.get();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, waitForCommand(201).data);
		camera.reply(202, IPCSettingDefenseSceneEditTest.zones(
				IPCSettingDefenseSceneEditTest.zone(3, "Crib", 122, 0, 0, 0, 3),
				IPCSettingDefenseSceneEditTest.zone(4, "Door", 1, 0, 0, 0, 3),
				IPCSettingDefenseSceneEditTest.zone(6, "Baby", 124, 0, 0, 0, 9)));
		waitFor(() -> gateway.healthZones.size() == 2);
	}

	private String zoneRow(int row) {
		ListView list = listOf(health, R.id.alarm_items);
		return ((TextView) list.getChildAt(row).findViewById(R.id.item_name)).getText().toString();
	}

	private IPCSettingHealthEdit openZone(int row) {
		ListView list = listOf(health, R.id.alarm_items);
		list.performItemClick(list.getChildAt(row), row, row);
		ShadowActivity.IntentForResult next = shadowOf(health).getNextStartedActivityForResult();
		assertEquals(IPCSettingHealthEdit.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(2, next.requestCode);
		assertEquals(row, next.intent.getIntExtra("intent_alarmzone_index", -1));
		return Robolectric.buildActivity(IPCSettingHealthEdit.class, next.intent).setup().get();
	}

	private static String value(IPCSettingHealthEdit edit, int row) {
		ListView list = listOf(edit, R.id.setting_item);
		return ((TextView) list.getChildAt(row).findViewById(R.id.item_subtitle)).getText().toString();
	}

	private static void clickRow(IPCSettingHealthEdit edit, int row) {
		ListView list = listOf(edit, R.id.setting_item);
		list.performItemClick(list.getChildAt(row), row, row);
	}

	@Test
	public void listsAddsEditsAndDeletesHealthSensors() throws Exception {
		assertEquals("Crib [Zone 3]", zoneRow(0));
		assertEquals("Baby [Zone 6]", zoneRow(1));
		assertEquals(2, listOf(health, R.id.alarm_items).getCount());
		assertEquals(4, ActivityLiveView_v3.cameraConnection.alarmZones.get(0).getZoneId());

		ListView add = listOf(health, R.id.alarm_add_item);
		add.performItemClick(add.getChildAt(0), 0, 0);
		Intent byQr = nextStarted(health);
		assertEquals(CreateAlarmQrcode.class.getName(), byQr.getComponent().getClassName());
		assertEquals(1, byQr.getIntExtra("intent_alarm_device_type", -1));
		add.performItemClick(add.getChildAt(1), 1, 1);
		Intent bySearch = nextStarted(health);
		assertEquals(CreateAlarmManual.class.getName(), bySearch.getComponent().getClassName());
		assertEquals(1, bySearch.getIntExtra("intent_alarm_device_type", -1));

		IPCSettingHealthEdit edit = openZone(0);
		assertEquals("Crib", ((EditText) edit.findViewById(R.id.et_alarm_name)).getText().toString());
		assertEquals("Kitchen", value(edit, 0));
		assertEquals("Off", value(edit, 1));
		clickRow(edit, 1);
		clickNegative();
		assertEquals("Off", value(edit, 1));
		((EditText) edit.findViewById(R.id.et_alarm_name)).setText("Cot");
		listOf(edit, R.id.setting_item).getChildAt(2).findViewById(R.id.item_chk).performClick();
		edit.findViewById(R.id.id_btn_save).performClick();
		DeviceSettings saved = new DeviceSettings(waitForCommand(205).data, 0);
		assertEquals(108, camera.last(205).data.length);
		assertEquals("Cot", saved.getDeviceName());
		assertEquals(3, saved.getZoneId());
		assertEquals(3, saved.getSensorType());
		assertTrue(saved.isEnabled());
		assertEquals(0, saved.getQuality());
		assertEquals("Off", value(openZone(0), 1));

		IPCSettingHealthEdit delete = openZone(1);
		host.pause().stop();
		delete.findViewById(R.id.id_btn_del).performClick();
		assertEquals("Delete 'Baby' ?", dialogMessage());
		clickNegative();
		assertArrayEquals(IntEncoder.encodeInt(6), waitForCommand(214).data);
		assertEquals(99, shadowOf(delete).getResultCode());
		Intent result = shadowOf(delete).getResultIntent();
		assertEquals(1, result.getIntExtra("intent_alarmzone_index", -1));
		// the host restarts the list (which asks for the zones again) before it hands over the result
		camera.newTypes();
		host.restart();
		shadowOf(health).receiveResult(new Intent(health, IPCSettingHealthEdit.class), 99, result);
		host.resume();
		assertEquals(Arrays.asList(201), sent());
		camera.reply(202, IPCSettingDefenseSceneEditTest.zones(
				IPCSettingDefenseSceneEditTest.zone(3, "Crib", 122, 0, 0, 0, 3),
				IPCSettingDefenseSceneEditTest.zone(4, "Door", 1, 0, 0, 0, 3)));
		waitFor(() -> listOf(health, R.id.alarm_items).getCount() == 1);
		assertEquals("Crib [Zone 3]", zoneRow(0));
	}

	@Test
	public void aSensorInAnUnknownRoomGetsItsRoomAndDurationFromTheirOwnRows() throws Exception {
		IPCSettingHealthEdit edit = openZone(1);
		assertEquals("", value(edit, 0));
		assertEquals("Off", value(edit, 1));

		clickRow(edit, 0);
		ShadowActivity.IntentForResult room = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(ActivityRoom.class.getName(), room.intent.getComponent().getClassName());
		assertEquals(11, room.requestCode);
		assertEquals(9, room.intent.getIntExtra("room_id", -1));
		shadowOf(edit).receiveResult(room.intent, Activity.RESULT_OK, new Intent().putExtra("current_room_id", 3));
		assertEquals("Kitchen", value(edit, 0));

		clickRow(edit, 1);
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		clickNegative();
		assertEquals("1 minute", value(edit, 1));
		assertEquals("Kitchen", value(edit, 0));

		edit.findViewById(R.id.id_btn_save).performClick();
		DeviceSettings saved = new DeviceSettings(waitForCommand(205).data, 0);
		assertEquals(3, saved.getSensorType());
		assertEquals(3, saved.getQuality());
		assertEquals("Baby", saved.getDeviceName());
	}
}
