package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.p2p.pppp_api.PPPP_APIs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cytania.smarthome.remote.DeviceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The hub's device pages (remote/DeviceFragment) from the main screen: a category of the control
 * bar shows the pages of the gateway's device list (116/117), a list page a kind or a remote page a
 * device, and a control on a page sends its command; the sort page orders
 * the category's quick controls (LiveSceneAdapter).
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest extends SmartDeviceTestBase {
	private ActivityLiveView_v3 hub;

	@Before
	public void openTheHub() throws Exception {
		hub = openHub();
	}

	/** A device-list entry with its mode (45: 2 a learned remote, 3 a code-library one). */
	static byte[] entry(int id, String name, int kind, int type, int mode, int signal) {
		byte[] e = entry(id, name, 0, kind, 0, type, 1, signal);
		e[45] = (byte) mode;
		return e;
	}

	private View page(int position) throws Exception {
		return page(hub, position);
	}

	/** The device page at a position of the hub's pager, once its view is there. */
	static View page(ActivityLiveView_v3 hub, int position) throws Exception {
		hub.getSubPager().setCurrentItem(position, false);
		DeviceFragment[] found = new DeviceFragment[1];
		waitFor(() -> (found[0] = fragment(hub, position)) != null && found[0].getView() != null);
		return found[0].getView();
	}

	/** The list of the hub's page of a type, once the hub shows that page, laid out. */
	static ListView pageList(ActivityLiveView_v3 hub, int type) throws Exception {
		int[] position = { -1 };
		waitFor(() -> (position[0] = pagePosition(hub, type)) > 0);
		ListView list = (ListView) page(hub, position[0]).findViewById(R.id.list_view);
		layout(list);
		return list;
	}

	/** The last position of the hub's device pages that shows a page of a type; -1 if none does. */
	static int pagePosition(ActivityLiveView_v3 hub, int type) {
		int position = -1;
		for (int i = 1; i < hub.getSubPageCount(); i++) {
			if (hub.getObjectTable()[i][0] == type)
				position = i;
		}
		return position;
	}

	private static DeviceFragment fragment(ActivityLiveView_v3 hub, int position) {
		for (Fragment f : hub.getFragmentManager().getFragments()) {
			if (f instanceof DeviceFragment && f.getArguments().getInt("object1") == position && f.isAdded())
				return (DeviceFragment) f;
		}
		return null;
	}

	/** The first row of a list page, laid out. */
	private static View firstRow(View page) {
		ListView list = (ListView) page.findViewById(R.id.list_view);
		layout(list);
		return list.getChildAt(0);
	}

	/** The device name a row shows (the list rows name it under one of three ids). */
	private static String rowName(View row) {
		for (int id : new int[] { R.id.item_name, R.id.tv_name, R.id.name }) {
			if (row.findViewById(id) != null)
				return text(row, id);
		}
		return null;
	}

	private List<Integer> pageTypes() {
		List<Integer> types = new ArrayList<>();
		for (int i = 1; i < hub.getSubPageCount(); i++)
			types.add(hub.getObjectTable()[i][0]);
		return types;
	}

	@Test
	public void eachCategoryShowsAPageForEachKindOfItsDevicesAndTheirControlsSendTheirCommands() throws Exception {
		camera.reply(117, deviceList(
				entry(11, "Desk lamp", 16, 0, 0, 3), entry(12, "Socket", 9, 0, 0, 3), entry(13, "Hall switch", 7, 0, 0, 3),
				entry(14, "Colour lamp", 20, 0, 0, 3), entry(15, "Curtain", 8, 0, 0, 3), entry(16, "Garden valve", 12, 0, 0, 3),
				entry(17, "Window", 21, 0, 0, 3), entry(18, "Cat feeder", 19, 0, 0, 3), entry(19, "Bath vent", 4, 1, 0, 3),
				entry(20, "Gate", 27, 0, 0, 3), entry(21, "Auto bed", 28, 0, 0, 3), entry(22, "Phone pad", 31, 0, 0, 3),
				entry(23, "Voice remote", 35, 0, 0, 3), entry(24, "Heated bed", 36, 0, 0, 3),
				entry(25, "Lobby panel", 38, 0, 0, 3), entry(26, "Ceiling IR", 40, 0, 0, 3), entry(27, "IR relay", 39, 0, 0, 3),
				entry(31, "Aircon", 1, 0, 3, 0), entry(32, "TV", 0, 0, 2, 0), entry(33, "DVD", 2, 0, 3, 0),
				entry(34, "IPTV", 13, 0, 3, 0), entry(35, "Fan", 4, 0, 3, 0), entry(36, "Stereo", 14, 0, 3, 0),
				entry(37, "Projector", 5, 0, 3, 0), entry(38, "Dryer", 17, 0, 3, 0), entry(39, "Vacuum", 25, 0, 3, 0),
				entry(40, "Set-top box", 3, 0, 3, 0), entry(41, "Second TV", 0, 0, 3, 0)));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.irLightItems.size() == 1);
		byte[] info = new byte[72]; // the device info (6): the type code at 64
		info[64] = 2;
		camera.reply(6, info);
		waitFor(() -> ActivityLiveView_v3.cameraConnection.deviceInfo != null);

		// switches: a list page a kind, in the order of the category's controls
		page(0).findViewById(R.id.ll_lv_switch).performClick();
		waitFor(() -> true);
		assertEquals(Arrays.asList(16, 9, 7, 20, 8, 12, 505, 19, 506, 27, 28, 31, 35, 36, 38, 40), pageTypes());
		Object[][] lists = { // page title, row's name, control, command (0: a screen opens); the bed has a page, no list
				{ R.string.fsk_light_list, "Desk lamp", R.id.item_icon, 154 },
				{ R.string.fsk_outlet_list, "Socket", R.id.item_icon, 154 },
				{ R.string.fsk_switch_list, "Hall switch", R.id.item_icon, 154 },
				{ R.string.fsk_light_list, "Colour lamp", R.id.item_on, 154 },
				{ R.string.fsk_curtain_list, "Curtain", R.id.tv_curtain_open1, 154 },
				{ R.string.fsk_valve_list, "Garden valve", R.id.tv_open, 154 },
				{ R.string.fsk_door_window_list, "Window", R.id.item_icon, 154 },
				{ R.string.fsk_valve_feed_list, "Cat feeder", R.id.tv_feed, 272 },
				{ R.string.fsk_fan_list, "Bath vent", R.id.item_icon, 154 },
				{ R.string.fsk_roll_door_list, "Gate", R.id.tv_curtain_open1, 154 },
				{ R.string.fsk_autobed_list, "Auto bed", R.id.tv_close, 154 },
				{ R.string.fsk_wlcharger_list, "Phone pad", R.id.item_icon_off, 154 },
				{ R.string.fsk_vocreg_list, "Voice remote", R.id.item_name, 0 },
				{ 0, null, R.id.btn_power, 154 },
				{ R.string.fsk_ctrlpanel_list, "Lobby panel", R.id.item_onoff, 154 },
				{ R.string.fsk_ir_light_list, "Ceiling IR", R.id.btn_read, 155 } };
		for (int i = 0; i < lists.length; i++) {
			View page = page(i + 1);
			String at = "page " + (i + 1);
			View row = page;
			if (lists[i][1] != null) {
				assertEquals(at, hub.getString((Integer) lists[i][0]), text(page, R.id.tv_list_name));
				row = firstRow(page);
				assertTrue(at, rowName(row).startsWith((String) lists[i][1]));
			}
			int command = (Integer) lists[i][3];
			long before = count(command);
			click(row, (Integer) lists[i][2]);
			if (command == 272)
				clickNegative();
			if (command != 0)
				assertEquals(at, 11 + i, ByteUtils.readIntAt(next(command, before), 0));
		}
		assertEquals(23, started(hub, IPCSettingVoiceEdit.class).getIntent().getIntExtra("intent_device_id", -1));

		// appliances: a remote page each, the learned TV's keys from its key list (118/119)
		page(0).findViewById(R.id.ll_lv_appliance).performClick();
		waitFor(() -> true);
		assertEquals(Arrays.asList(1, 0, 0, 2, 13, 4, 14, 5, 17, 25, 3), pageTypes());
		assertEquals(31, hub.getObjectTable()[1][1]);
		assertEquals(41, hub.getObjectTable()[3][1]);
		View acPage = page(1);
		acPage.findViewById(R.id.btn_power_on).performClick();
		assertEquals(31, ByteUtils.readIntAt(waitForCommand(154).data, 0));

		View tvPage = page(2);
		assertEquals(32, ByteUtils.readIntAt(waitForCommand(118).data, 0));
		camera.reply(119, RemoteTestBase.keyList(32, new int[] { 5 }, 5));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.televisionItems.get(0).schedules != null);
		tvPage.findViewById(R.id.power).performClick();
		assertSent(ints(32, 5, 5, 0, 0, 0), waitForCommand(155).data);

		Object[][] remotes = { // page, its device, a key and its code
				{ 4, 33, R.id.btn_dvd_play, 8 }, { 5, 34, R.id.tv_ch_up, 1 }, { 6, 35, R.id.img_speed2, 20 },
				{ 7, 36, R.id.img_ste_mute, 2 }, { 8, 37, R.id.btn_pjt_menu, 9 }, { 9, 38, R.id.img_timer, 3 },
				{ 10, 39, R.id.btn_charge, 2 }, { 11, 40, R.id.power, 0 } };
		for (Object[] r : remotes) {
			long before = count(155);
			page((Integer) r[0]).findViewById((Integer) r[2]).performClick();
			int id = (Integer) r[1], key = (Integer) r[3];
			assertSent(ints(id, key, key, 0, 0, 0), next(155, before));
		}
	}

	@Test
	public void anOfflineDeviceGoesToTheHubsOfflineHandlingAndAUserWithoutControlIsToldAndNothingIsSent() throws Exception {
		camera.reply(117, deviceList(entry(51, "Porch light", 7, 0, 0, 100), entry(52, "Desk socket", 9, 0, 0, 3),
				entry(53, "TV", 0, 0, 3, 0)));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.televisionItems.size() == 1);
		CameraConnection gateway = ActivityLiveView_v3.cameraConnection;
		String noPrivilege = hub.getString(R.string.txt_auth_user_privilege_limit);

		gateway.authStatus = 1; // a shared camera: settings, no control
		page(0).findViewById(R.id.ll_lv_switch).performClick();
		waitFor(() -> true);
		click(firstRow(page(1)), R.id.item_icon);
		assertEquals(noPrivilege, dialogMessage());
		ShadowAlertDialog.reset();
		page(0).findViewById(R.id.ll_lv_appliance).performClick();
		waitFor(() -> true);
		page(1).findViewById(R.id.power).performClick();
		assertEquals(noPrivilege, dialogMessage());

		gateway.authStatus = 3;
		ShadowAlertDialog.reset();
		page(0).findViewById(R.id.ll_lv_switch).performClick();
		waitFor(() -> true);
		click(firstRow(page(2)), R.id.item_icon);
		assertEquals(hub.getString(R.string.tips_disconnected_dev), dialogMessage());
		waitFor(() -> true);
		assertEquals(0, count(154) + count(155));

		click(firstRow(page(1)), R.id.item_icon);
		assertEquals(52, ByteUtils.readIntAt(waitForCommand(154).data, 0));
		assertEquals(1, count(154));
	}

	/** The names the sort page lists, in its order. */
	private static List<String> sortRows(View sortPage) {
		ListView list = (ListView) sortPage.findViewById(R.id.list_view);
		layout(list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			names.add(text(list.getChildAt(i), R.id.item_name));
		return names;
	}

	private static void select(View sortPage, int position) {
		ListView list = (ListView) sortPage.findViewById(R.id.list_view);
		layout(list);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The app started again: a new session to the gateway, and the hub opened on it. */
	private void restartAndOpenHub() throws Exception {
		closeHub();
		mainController.pause().stop().destroy();
		for (CameraConnection c : ActivityMain.devices)
			c.closeSession();
		ActivityMain.devices.clear();
		PPPP_APIs.reset();
		camera = new TestCamera(DID, "1234", 0);
		mainController = Robolectric.buildActivity(ActivityMain.class).setup();
		main = mainController.get();
		ActivityMainTest.authenticate(camera);
		waitFor(() -> ActivityMain.devices.get(0).isSessionOpen());
		hub = openHub();
	}

	@Test
	public void theSortPageMovesAControlWithDevicesUpAndTheControlPagerAndTheNextSessionKeepTheOrder() throws Exception {
		camera.reply(117, deviceList(entry(61, "Desk lamp", 16, 0, 0, 3), entry(62, "Socket", 9, 0, 0, 3)));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.outletItems.size() == 1);
		page(0).findViewById(R.id.ll_lv_switch).performClick();
		waitFor(() -> true);
		String dimmer = hub.getString(R.string.txt_switch_adjlight), outlet = hub.getString(R.string.txt_switch_outlet),
				switches = hub.getString(R.string.txt_switch_switch);

		shadowOf(hub).clickMenuItem(R.id.menu_ctrl_sort);
		View sortPage = page(1);
		assertEquals(hub.getString(R.string.txt_ctrl_btn_sort), text(sortPage, R.id.tv_list_name));
		assertEquals(Arrays.asList(dimmer, outlet, switches), sortRows(sortPage));
		select(sortPage, 1);
		click(sortPage, R.id.tv_scene_on);
		assertEquals(Arrays.asList(outlet, dimmer, switches), sortRows(sortPage));
		// the dimmer can't go below the switches: the gateway has none
		select(sortPage, 1);
		click(sortPage, R.id.tv_scene_off);
		assertEquals(Arrays.asList(outlet, dimmer, switches), sortRows(sortPage));
		String[] controls = hub.getResources().getStringArray(R.array.lv_ctrl_items_1);
		waitFor(() -> ActivityLiveView_v3Test.ctrlPagerTexts(hub).subList(0, 3)
				.equals(Arrays.asList(controls[1], controls[0], controls[2])));

		restartAndOpenHub();
		camera.reply(117, deviceList(entry(61, "Desk lamp", 16, 0, 0, 3), entry(62, "Socket", 9, 0, 0, 3)));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.outletItems.size() == 1);
		page(0).findViewById(R.id.ll_lv_switch).performClick();
		waitFor(() -> true);
		assertEquals(Arrays.asList(9, 16), pageTypes());
		assertEquals(controls[1], ActivityLiveView_v3Test.ctrlPagerTexts(hub).get(0));
	}
}
