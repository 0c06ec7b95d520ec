package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.p2p.protocol.DeviceConfig;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;

import java.util.Arrays;

import net.cytania.smarthome.adapter.AlarmZoneAdapter3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hub's zone pages (remote/DeviceFragment), from the zones the gateway answers to the hub (201/202); the defense category's controls show them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmZoneListsTest extends AlarmTestBase {
	private ActivityLiveView_v3 hub;

	@Before
	public void openTheHub() throws Exception {
		hub = liveView;
		Scene dinner = new Scene();
		dinner.setDevId(1);
		dinner.setName("Dinner");
		gateway.scenes.add(dinner);
	}

	private ListView list(BaseAdapter adapter) {
		ListView list = new ListView(hub);
		list.setAdapter(adapter);
		layout(list);
		return list;
	}

	/** The gateway answers the hub's zone request (201) with these zones (202). */
	private void zones(byte[]... records) throws Exception {
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, waitForCommand(201).data);
		answerZones(records);
	}

	/** The list of the hub's page of a type. */
	private ListView page(int type) throws Exception {
		return DevicePagesTest.pageList(hub, type);
	}

	/** The arm/sound/ECO command 268: zone id, value, kind (0 arm, 1 sound, 2 ECO). */
	private static byte[] zoneSwitch(int zoneId, int value, int kind) {
		return concat(ints(zoneId), new byte[] { (byte) value, (byte) kind }, new byte[14]);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The number wheel of the picker dialog shown last. */
	private static NumberPicker wheel() {
		ViewGroup picker = (ViewGroup) shadowOf(dialog()).getView();
		return (NumberPicker) picker.getChildAt(0);
	}

	private static void click(ListView list, int position, int id) {
		row(list, position).findViewById(id).performClick();
	}

	@Test
	public void armsMutesSetsSirenSceneAndTemperatureOfTheZones() throws Exception {
		byte[] door = zone(3, 101, "Door");
		door[42] = 1;
		byte[] attic = zone(6, 120, "Attic");
		attic[28] = 25;
		zones(door, zone(8, 34, "Siren"), attic);

		ListView doors = page(101);
		assertEquals(1, doors.getCount());
		assertEquals("Open", text(row(doors, 0), R.id.item_icon));
		click(doors, 0, R.id.item_check_arm);
		assertArrayEquals(zoneSwitch(3, 1, 0), waitForCommand(268).data);
		click(doors, 0, R.id.item_check_audio);
		waitFor(() -> Arrays.equals(zoneSwitch(3, 0, 1), camera.last(268).data));

		click(doors, 0, R.id.item_icon_ext_sound);
		shadowOf(dialog()).clickOnItem(2);
		clickNegative();
		assertArrayEquals(concat(ints(3, 8), new byte[] { 2, 0, 0, 0 }), waitForCommand(301).data);

		click(doors, 0, R.id.item_icon_scene);
		assertEquals("Dinner", shadowOf(dialog()).getItems()[9]);
		shadowOf(dialog()).clickOnItem(9);
		clickNegative();
		assertEquals(1, new DeviceSettings(waitForCommand(205).data, 0).getPresetIndex());
		assertEquals("C1", text(row(doors, 0), R.id.item_icon_scene));

		ListView temperatures = page(120);
		assertEquals("25", text(row(temperatures, 0), R.id.item_digital));
		click(temperatures, 0, R.id.item_digital);
		wheel().setValue(30);
		clickNegative();
		waitFor(() -> new DeviceSettings(camera.last(205).data, 0).getZoneId() == 6);
		assertEquals(30, new DeviceSettings(camera.last(205).data, 0).getSessionId());
		assertEquals("Attic [30˚c Zone 6]", text(row(temperatures, 0), R.id.item_name));
	}

	@Test
	public void refreshesASoilSensorAndSetsItsUpperThreshold() throws Exception {
		byte[] garden = zone(10, 128, "Garden");
		garden[50] = 40;
		zones(garden);
		ListView soil = page(128);
		assertEquals("40", text(row(soil, 0), R.id.tv_current_value));
		assertEquals("No scene", text(row(soil, 0), R.id.item_icon_upper_scene));

		click(soil, 0, R.id.item_icon_refresh);
		assertArrayEquals(new byte[] { 10, 0, 0, 0, (byte) 128, 0, 0, 0, 0, 0 },
				Arrays.copyOf(waitForCommand(295).data, 10));

		click(soil, 0, R.id.item_icon_upper_scene);
		AlertDialog form = dialog();
		form.findViewById(R.id.cb_enable).performClick();
		((EditText) form.findViewById(R.id.et_threshold_value)).setText("70");
		((EditText) form.findViewById(R.id.et_msg_thre_content)).setText("Water me");
		((RadioGroup) form.findViewById(R.id.radio_scene_group)).getChildAt(3).performClick();
		clickNegative();
		DeviceConfig threshold = new DeviceConfig(waitForCommand(297).data, 0);
		assertEquals(10, threshold.deviceId);
		assertEquals(128, threshold.zoneType & 0xffff);
		assertEquals(2, threshold.flags);
		assertEquals(1, threshold.state);
		assertEquals(70, threshold.threshold);
		assertEquals(0, threshold.sceneMode);
		assertEquals("Water me", threshold.getName());
		assertEquals("Home", text(row(soil, 0), R.id.item_icon_upper_scene));
	}

	@Test
	public void theAlarmDeviceListAndTheBedWettingListArmAndMuteTheirZones() throws Exception {
		zones(zone(2, 102, "Hall"), zone(12, 122, "Cot"));
		ListView devices = page(1000);
		assertEquals("Hall", text(row(devices, 0), R.id.item_name));
		click(devices, 0, R.id.item_check_arm);
		assertArrayEquals(zoneSwitch(2, 1, 0), waitForCommand(268).data);

		// the control bar has no health button: the bed-wetting list as its page builds it
		ListView beds = list(new AlarmZoneAdapter3(hub, hub, gateway, 122));
		assertEquals("Cot [Zone 12]", text(row(beds, 0), R.id.item_name));
		click(beds, 0, R.id.item_check_audio);
		waitFor(() -> Arrays.equals(zoneSwitch(12, 0, 1), camera.last(268).data));
	}

	@Test
	public void ecoZoneIsEnabledAndGetsItsIdleSceneAndIdleTime() throws Exception {
		byte[] hall = zone(14, 102, "Hall");
		hall[25] = 2;
		zones(hall);
		DevicePagesTest.page(hub, 0).findViewById(R.id.ll_lv_custom).performClick();
		ListView eco = page(1100);
		assertEquals("10 min", text(row(eco, 0), R.id.item_digital));
		click(eco, 0, R.id.item_check_enable);
		assertArrayEquals(zoneSwitch(14, 1, 2), waitForCommand(268).data);

		click(eco, 0, R.id.item_icon_idle_scene);
		shadowOf(dialog()).clickOnItem(7);
		clickNegative();
		assertEquals(8, new DeviceSettings(waitForCommand(205).data, 0).getPort());

		click(eco, 0, R.id.item_digital);
		wheel().setValue(4);
		clickNegative();
		waitFor(() -> new DeviceSettings(camera.last(205).data, 0).getChannel() == 4);
		assertEquals("20 min", text(row(eco, 0), R.id.item_digital));
	}

	@Test
	public void humidityThresholdIsSentOnlyWhenThePickedValueDiffers() throws Exception {
		byte[] cellar = zone(7, 121, "Cellar");
		cellar[28] = 60;
		zones(cellar);
		ListView humidity = page(121);
		click(humidity, 0, R.id.item_digital);
		assertEquals(50, wheel().getValue());
		clickNegative();
		assertNull(camera.last(205));

		click(humidity, 0, R.id.item_digital);
		wheel().setValue(55);
		clickNegative();
		assertEquals(65, new DeviceSettings(waitForCommand(205).data, 0).getSessionId());
		assertEquals("65", text(row(humidity, 0), R.id.item_digital));
	}

	@Test
	public void aSharedUserWithoutTheControlRightCannotArm() throws Exception {
		gateway.authStatus = 1;
		zones(zone(3, 101, "Door"));
		ListView doors = page(101);
		click(doors, 0, R.id.item_check_arm);
		assertEquals("You are not allowed to do this on this camera.", dialogMessage());
		assertNull(camera.last(268));
	}

	@Test
	public void aBedWettingZonesSnapshotPositionIsSavedForThatZone() throws Exception {
		zones(zone(3, 101, "Door"), zone(12, 122, "Cot"));
		ListView beds = list(new AlarmZoneAdapter3(hub, hub, gateway, 122));
		click(beds, 0, R.id.item_icon);
		IPCSettingHealthEdit edit = waitForStart(hub, IPCSettingHealthEdit.class);
		listOf(edit, R.id.setting_item).performItemClick(null, 7, 7);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		byte[] position = waitForCommand(199).data;
		assertEquals(12, position[0]);
		assertEquals("Cot", ByteUtils.readCString(position, 3, 24));
	}
}
