package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.p2p.protocol.CommandFrame;
import com.util.view.ColorPickerView;

import java.util.Arrays;

import net.cytania.smarthome.adapter.ColorLampListAdapter;
import net.cytania.smarthome.adapter.CurtainAdapter;
import net.cytania.smarthome.adapter.DeviceListAdapter;
import net.cytania.smarthome.adapter.FeederAdapter;
import net.cytania.smarthome.adapter.FingerprintLockAdapter;
import net.cytania.smarthome.adapter.IrLightAdapter;
import net.cytania.smarthome.adapter.IrRelayAdapter;
import net.cytania.smarthome.adapter.LampAdapter;
import net.cytania.smarthome.adapter.LampListAdapter;
import net.cytania.smarthome.adapter.SwitchListAdapter;
import net.cytania.smarthome.adapter.WlChargerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The hub's device lists, each adapter built as the hub's device page (remote/DeviceFragment)
 * builds it, from the session's list of its kind; a control sends its command.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListsTest extends SmartDeviceTestBase {
	private static final byte[] ONES = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private ActivityLiveView_v3 hub;
	private CameraConnection gateway;

	@Before
	public void openTheHub() throws Exception {
		hub = openHub();
		gateway = ActivityLiveView_v3.cameraConnection;
	}

	/** A 154 command: id, four head bytes, then the parameters padded to 12 bytes. */
	private static byte[] control(int id, int a, int b, int c, int d, byte... params) {
		return concat(ints(id), new byte[] { (byte) a, (byte) b, (byte) c, (byte) d }, Arrays.copyOf(params, 12));
	}

	@Test
	public void switchesSwitchAGroupSwitchesAllAndAScenesIsLinked() throws Exception {
		gateway.switchItems.add(device(21, "Hall light", 7, 0, 1, 3));
		gateway.switchItems.add(device(90, "All switches", 190, 0, 0, 3));
		ListView switches = list(hub, new SwitchListAdapter(hub, hub, gateway, 0));
		View light = row(switches, 0);
		assertEquals("Hall light", text(light, R.id.item_name));
		assertEquals("All switches", text(row(switches, 1), R.id.item_name1));

		click(light, R.id.item_icon);
		assertSent(control(21, 2, 0, 0, 0), waitForCommand(154).data);
		click(row(switches, 1), R.id.item_power_on);
		assertSent(control(90, 1, 0, 0, 0), next(154, 1));

		click(light, R.id.item_icon_scene_on);
		shadowOf(latestDialog()).clickOnItem(5);
		clickNegative();
		assertSent(concat(ints(21), new byte[] { 1, 1, 0 }, new byte[9]), waitForCommand(264).data);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ifont_lv_sce_home), text(row(switches, 0), R.id.item_icon_scene_on));
		click(row(switches, 0), R.id.item_icon_scene_on);
		clickNegative();
		assertEquals(1, count(264));
	}

	@Test
	public void lampsDimAndSwitchAndColourLampsTakeTheirColour() throws Exception {
		gateway.lampItems.add(device(31, "Desk lamp", 16, 0, 100, 3));
		ListView lamps = list(hub, new LampListAdapter(hub, hub, gateway));
		click(row(lamps, 0), R.id.item_icon);
		assertSent(control(31, 0, 0, 0, 0), waitForCommand(154).data);
		SeekBar slider = (SeekBar) row(lamps, 0).findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(slider);
		drag.onProgressChanged(slider, 200, true);
		assertSent(control(31, 200, 0, 0x80, 0), next(154, 1));
		drag.onStopTrackingTouch(slider);
		assertSent(control(31, 200, 0, 0, 0), next(154, 2));

		gateway.windowItems.add(device(32, "Porch window", 6, 0, 2, 3));
		click(row(list(hub, new LampAdapter(hub, hub, gateway)), 0), R.id.item_icon);
		assertSent(control(32, 1, 0, 0, 0), next(154, 3));

		gateway.colorLampItems.add(device(33, "Colour lamp", 20, 0, 0, 3));
		ListView colourLamps = list(hub, new ColorLampListAdapter(hub, hub, gateway));
		click(row(colourLamps, 0), R.id.item_on);
		assertSent(control(33, 0, 4, 5, 0, (byte) 0xff), next(154, 4));
		click(row(colourLamps, 0), R.id.tv_auto_start);
		assertSent(control(33, 0, 0, 0x11, 0), waitForCommand(319).data);

		click(row(colourLamps, 0), R.id.item_adjust_clr);
		ColorPickerView wheel = (ColorPickerView) ((LinearLayout) shadowOf(latestDialog()).getView()).getChildAt(0);
		wheel.measure(0, 0);
		int size = wheel.getMeasuredWidth();
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, size, size / 2f, 0));
		assertSent(control(33, 0, 2, 0, 0, (byte) 0xff, (byte) 0, (byte) 0), next(154, 5));
		CommandFrame lamp = gateway.colorLampItems.get(0);
		assertEquals((byte) 0xff, lamp.protoC);
	}

	/** The 154 commands sent since a count of them. */
	private java.util.List<String> sentSince(long before) {
		return camera.commands().stream().filter(c -> c.type == 154).skip(before).map(c -> Arrays.toString(c.data))
				.collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void withTheSyncBoxALevelGoesToEveryLampOfTheList() throws Exception {
		gateway.lampItems.add(device(71, "Lamp one", 16, 0, 0, 3));
		gateway.lampItems.add(device(72, "Lamp two", 22, 0, 0, 3));
		gateway.colorLampItems.add(device(73, "Colour one", 20, 0, 0, 3));
		gateway.colorLampItems.add(device(74, "Colour two", 20, 0, 0, 3));
		hub.setLightSync(true);
		SeekBar slider = (SeekBar) row(list(hub, new LampListAdapter(hub, hub, gateway)), 0).findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
		drag.onProgressChanged(slider, 150, true);
		drag.onStopTrackingTouch(slider);
		waitFor(() -> count(154) == 4);
		assertEquals(Arrays.asList(Arrays.toString(control(71, 150, 0, 0x80, 0)), Arrays.toString(control(72, 150, 0, 0x80, 0)),
				Arrays.toString(control(71, 150, 0, 0, 0)), Arrays.toString(control(72, 150, 0, 0, 0))), sentSince(0));

		SeekBar colourSlider = (SeekBar) row(list(hub, new ColorLampListAdapter(hub, hub, gateway)), 0).findViewById(R.id.seekbar);
		shadowOf(colourSlider).getOnSeekBarChangeListener().onProgressChanged(colourSlider, 90, true);
		waitFor(() -> count(154) == 6);
		assertEquals(Arrays.asList(Arrays.toString(control(73, 0, 0, 0, 0, (byte) 90)),
				Arrays.toString(control(74, 0, 0, 0, 0, (byte) 90))), sentSince(4));
	}

	@Test
	public void curtainsRunAndTakeTheirRunTimeAutoBedsAndChargersSwitch() throws Exception {
		gateway.curtainItems.add(device(41, "Living curtain", 8, 0, 0, 3));
		CurtainAdapter curtainAdapter = new CurtainAdapter(hub, hub, gateway, 8);
		curtainAdapter.deviceType = 8;
		ListView curtains = list(hub, curtainAdapter);
		assertEquals("15s", text(row(curtains, 0), R.id.tv_curt_duration1));
		click(row(curtains, 0), R.id.tv_curtain_open1);
		assertSent(concat(ints(41), new byte[] { 1, 0, 0, 0 }, ONES), waitForCommand(154).data);
		click(row(curtains, 0), R.id.tv_curt_duration1);
		ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView5);
		clickRow(times, 2);
		assertSent(concat(ints(41), new byte[] { 0, 15, 0, 0 }, ints(0)), waitForCommand(245).data);
		assertEquals(15, gateway.curtainItems.get(0).getPairA0());

		gateway.autoBedItems.add(device(42, "Auto bed", 28, 0, 0, 3));
		ListView beds = list(hub, new DeviceListAdapter(hub, hub, gateway));
		click(row(beds, 0), R.id.tv_close);
		assertSent(concat(ints(42), new byte[] { 2, 0, 0, 0 }, ONES), next(154, 1));
		click(row(beds, 0), R.id.item_icon_time);
		started(hub, IPCSettingSwitchEdit.class);
		assertEquals(2, count(154));

		CommandFrame charger = device(43, "Phone pad", 31, 0, 0, 3);
		charger.shortA = 5000;
		charger.shortB = 800;
		charger.protoF = 'A';
		charger.protoG = 'B';
		gateway.wirelessChargerItems.add(charger);
		ListView chargers = list(hub, new WlChargerAdapter(hub, hub, gateway));
		assertEquals("PTU-A PRU-B Voltage-5.00V Current-800mA", text(row(chargers, 0), R.id.tv_info));
		click(row(chargers, 0), R.id.item_icon_off);
		assertSent(concat(ints(43), new byte[] { 2, 0, 0, 0 }, ONES), next(154, 2));
	}

	@Test
	public void feederFeedsSoundsPlayAndIrLightsTakeTheirKeys() throws Exception {
		CommandFrame feeder = device(51, "Cat feeder", 19, 0, 0, 3);
		feeder.protoA = 2;
		gateway.feederItems.add(feeder);
		ListView feeders = list(hub, new FeederAdapter(hub, hub, gateway));
		assertEquals("3", text(row(feeders, 0), R.id.tv_food_quantity));
		click(row(feeders, 0), R.id.tv_feed);
		clickNegative();
		assertSent(concat(ints(51), new byte[] { 1, 1, 0, 0, 2 }, new byte[15]), waitForCommand(272).data);

		answerZones(zone(7, "Chime", 34, 0, 3));
		ListView sounds = DevicePagesTest.pageList(hub, 34);
		assertEquals("Chime [Zone 7]", text(row(sounds, 0), R.id.item_name));
		click(row(sounds, 0), R.id.item_play);
		shadowOf(latestDialog()).clickOnItem(2);
		clickNegative();
		assertSent(concat(ints(7), new byte[] { 0, 1, 1, 0, 3 }, new byte[11]), waitForCommand(154).data);

		gateway.irLightItems.add(device(52, "Ceiling IR", 40, 0, 0, 3));
		click(row(list(hub, new IrLightAdapter(hub, hub, gateway)), 0), R.id.btn_read);
		assertSent(concat(ints(52, 3, 3), new byte[12]), waitForCommand(155).data);

		gateway.irRelayItems.add(device(53, "IR relay", 39, 0, 0, 3));
		assertEquals("IR relay", text(row(list(hub, new IrRelayAdapter(hub, hub, gateway)), 0), R.id.item_name));
	}

	@Test
	public void locksLockAndUnlockAndHotelLocksUnlockArmLinkASceneAndASound() throws Exception {
		answerZones(zone(3, "Back door", 33, 0, 3));
		ListView doorLocks = list(hub, new FingerprintLockAdapter(hub, hub, gateway));
		click(row(doorLocks, 0), R.id.item_lock);
		assertSent(concat(ints(3), new byte[] { 1, 0, 1, 0 }, new byte[12]), waitForCommand(154).data);
		click(row(doorLocks, 0), R.id.item_unlock);
		assertSent(concat(ints(3), new byte[] { 2, 0, 1, 0 }, new byte[12]), next(154, 1));

		answerZones(zone(4, "Room 12", 33, 10, 3), zone(7, "Chime", 34, 0, 3));
		ListView hotelLocks = DevicePagesTest.pageList(hub, 33);
		click(row(hotelLocks, 0), R.id.item_unlock);
		clickNegative();
		assertSent(concat(ints(4), new byte[48]), waitForCommand(332).data);
		click(row(hotelLocks, 0), R.id.item_check_arm);
		assertSent(concat(ints(4), new byte[] { 1, 0 }, new byte[14]), waitForCommand(268).data);
		click(row(hotelLocks, 0), R.id.item_icon_scene);
		shadowOf(latestDialog()).clickOnItem(9);
		clickNegative();
		byte[] scene = waitForCommand(205).data;
		assertEquals(4, scene[32]);
		assertEquals(1, scene[40]);
		click(row(hotelLocks, 0), R.id.item_icon_ext_sound);
		shadowOf(latestDialog()).clickOnItem(3);
		clickNegative();
		assertSent(concat(ints(4, 7), new byte[] { 3, 0, 0, 0 }), waitForCommand(301).data);
	}

	@Test
	public void aUserWithoutControlIsRefusedAndAnOffLineDeviceGoesToTheHub() throws Exception {
		gateway.curtainItems.add(device(61, "Curtain", 8, 0, 0, 3));
		gateway.curtainItems.add(device(62, "Curtain off line", 8, 0, 0, 100));
		gateway.lampItems.add(device(63, "Lamp off line", 16, 0, 0, 101));
		gateway.feederItems.add(device(64, "Feeder", 19, 0, 0, 3));
		ListView curtains = list(hub, new CurtainAdapter(hub, hub, gateway, 8));

		gateway.authStatus = 1;
		click(row(curtains, 0), R.id.tv_curtain_open1);
		assertEquals(hub.getString(R.string.txt_auth_user_privilege_limit), dialogMessage());
		click(row(list(hub, new FeederAdapter(hub, hub, gateway)), 0), R.id.tv_feed);
		assertEquals(hub.getString(R.string.txt_auth_user_privilege_limit), dialogMessage());

		gateway.authStatus = 3;
		click(row(curtains, 1), R.id.tv_curtain_open1);
		assertEquals("The device is off line.", dialogMessage());
		click(row(list(hub, new LampListAdapter(hub, hub, gateway)), 0), R.id.item_icon);
		assertEquals("The device is off line.", dialogMessage());
		waitFor(() -> true);
		assertEquals(0, count(154));
		assertEquals(0, count(272));
	}
}
