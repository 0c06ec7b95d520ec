package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.protocol.CommandFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cytania.signin.util.AppConfig;
import net.cytania.smarthome.adapter.ControlPanelAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLiveView_v3Test extends AppTestBase {
	static int didCount = 0;
	/** A new camera ID for each test: a connection of an earlier test may still try to reach its own. */
	String DID;
	static ActivityController<ActivityLiveView_v3> hubController;

	@Before
	public void resetCameras() {
		PPPP_APIs.reset();
		ActivityMain.devices.clear();
		AppConfig.enabled = true;
		ActivityLiveView_v3.cameraConnection = null;
		ActivityLiveView_v3.currentToken = -1;
		DID = String.format("WFLY%06dGATEW", 456000 + ++didCount);
	}

	@After
	public void closeHub() {
		if (hubController != null)
			hubController.pause().stop().destroy();
		hubController = null;
	}

	/** The main screen with the gateway camera on line, and the hub opened from its row. */
	static ActivityLiveView_v3 openHub(TestCamera camera) throws Exception {
		ActivityMainTest.addCameraRow(camera.did, "Gateway", camera.password, 0);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityMainTest.authenticate(camera);
		waitFor(() -> ActivityMainTest.rowText(main, 0, android.R.id.text2).equals("Online"));
		ListView cameras = (ListView) main.findViewById(R.id.lv_cameras);
		shadowOf(cameras).performItemClick(0);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(main)) != null);
		assertEquals(ActivityLiveView_v3.class.getName(), next[0].getComponent().getClassName());
		hubController = Robolectric.buildActivity(ActivityLiveView_v3.class, next[0]).setup();
		return hubController.get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The texts the control pager's pages show. */
	static List<String> ctrlPagerTexts(ActivityLiveView_v3 hub) {
		List<String> texts = new ArrayList<>();
		collectTexts(hub.getCtrlPager(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	static void click(ActivityLiveView_v3 hub, int id) throws Exception {
		hub.findViewById(id).performClick();
		waitFor(() -> true);
	}

	@Test
	public void mainScreenOpensTheHubWithLiveStatusAndACategoryButtonChangesTheControlPager() throws Exception {
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityLiveView_v3 hub = openHub(camera);
		assertEquals(ActivityMain.devices.get(0), ActivityLiveView_v3.cameraConnection);
		assertEquals("Gateway", text(hub, R.id.text_cam_name));
		assertEquals("Online", text(hub, R.id.text_status));
		waitFor(() -> camera.last(1) != null);

		assertEquals("[Disarmed]", text(hub, R.id.tv_lv_defense));
		assertEquals("Switches", text(hub, R.id.tv_lv_switch));
		ViewPager ctrlPager = hub.getCtrlPager();
		assertEquals(5, ctrlPager.getAdapter().getCount());
		assertTrue(ctrlPagerTexts(hub).containsAll(Arrays.asList("Doorbell", "Remote", "Motion sensor")));

		click(hub, R.id.ll_lv_appliance);
		assertEquals("[Appliances]", text(hub, R.id.tv_lv_appliance));
		assertEquals("Disarmed", text(hub, R.id.tv_lv_defense));
		assertEquals(3, ctrlPager.getAdapter().getCount());
		assertTrue(ctrlPagerTexts(hub).containsAll(Arrays.asList("AC", "TV", "DVD", "IPTV")));
		assertFalse(ctrlPagerTexts(hub).contains("Doorbell"));
	}

	@Test
	public void everyCategoryGetsThePagesItsControlsNeed() throws Exception {
		ActivityLiveView_v3 hub = openHub(new TestCamera(DID, "1234", 0));
		int[] buttons = { R.id.ll_lv_custom, R.id.ll_lv_switch, R.id.ll_lv_defense, R.id.ll_lv_scene,
				R.id.ll_lv_multimedia };
		int[] pages = { 2, 5, 5, 4, 2 };
		for (int i = 0; i < buttons.length; i++) {
			click(hub, buttons[i]);
			assertEquals(pages[i], hub.getCtrlPager().getAdapter().getCount());
		}
		hub.getCtrlPager().setCurrentItem(4);
		waitFor(() -> true);
		click(hub, R.id.ll_lv_defense);
		hub.getCtrlPager().setCurrentItem(4);
		waitFor(() -> ctrlPagerTexts(hub).contains("Vibration"));
	}

	@Test
	public void sceneCardShowsTheGatewaysCustomSceneNames() throws Exception {
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityLiveView_v3 hub = openHub(camera);
		click(hub, R.id.ll_lv_scene);
		waitFor(() -> camera.last(156) != null);
		assertArrayEquals(ByteUtils.intToBytes(2), camera.last(156).data);

		byte[] scenes = new byte[12 + 44];
		scenes[4] = 1;
		scenes[12] = 1;
		System.arraycopy("Dinner".getBytes(), 0, scenes, 12 + 12, 6);
		camera.reply(157, scenes);
		hub.getCtrlPager().setCurrentItem(2);
		waitFor(() -> ctrlPagerTexts(hub).contains("Dinner"));
		assertTrue(ctrlPagerTexts(hub).contains("Custom 2"));
	}

	/** A device-list entry of the gateway (as in reply 117) for a hotel control panel. */
	static CommandFrame controlPanel(int id, String name, int signal) {
		byte[] entry = new byte[92];
		System.arraycopy(ByteUtils.intToBytes(id), 0, entry, 0, 4);
		System.arraycopy(name.getBytes(), 0, entry, 4, name.length());
		entry[44] = 38;
		CommandFrame frame = new CommandFrame(entry, 0, false);
		frame.setExtA((byte) signal);
		return frame;
	}

	/** The control panel list as the device page builds it: the hub as context and host. */
	static ListView panelList(ActivityLiveView_v3 hub) {
		ListView list = new ListView(hub);
		list.setAdapter(new ControlPanelAdapter(hub, hub, ActivityLiveView_v3.cameraConnection));
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	@Test
	public void hotelControlPanelKeysSendTheirCommand() throws Exception {
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityLiveView_v3 hub = openHub(camera);
		ActivityLiveView_v3.cameraConnection.controlPanelItems.add(controlPanel(0x1234, "Room 101", 3));
		ListView list = panelList(hub);
		assertEquals("Room 101", text(list.getChildAt(0), R.id.item_name));

		int[] keys = { R.id.item_romantic, R.id.item_onoff, R.id.item_rightlight };
		int[] codes = { -74, -72, -75 };
		for (int i = 0; i < keys.length; i++) {
			list.getChildAt(0).findViewById(keys[i]).performClick();
			byte[] expected = new byte[20];
			System.arraycopy(ByteUtils.intToBytes(0x1234), 0, expected, 0, 4);
			expected[4] = (byte) codes[i];
			final int sent = i + 1;
			waitFor(() -> camera.commands().stream().filter(c -> c.type == 154).count() == sent);
			assertArrayEquals(expected, camera.last(154).data);
		}
	}

	@Test
	public void controlPanelRefusesAUserWithoutControlAndAPanelOffLine() throws Exception {
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityLiveView_v3 hub = openHub(camera);
		CameraConnection gateway = ActivityLiveView_v3.cameraConnection;
		gateway.controlPanelItems.add(controlPanel(7, "Lobby", 100));
		gateway.controlPanelItems.add(controlPanel(8, "Room 2", 2));

		gateway.authStatus = 1;
		ListView list = panelList(hub);
		list.getChildAt(1).findViewById(R.id.item_read).performClick();
		assertEquals(hub.getString(R.string.txt_auth_user_privilege_limit), dialogMessage());

		gateway.authStatus = 3;
		list.getChildAt(0).findViewById(R.id.item_read).performClick();
		assertEquals(hub.getString(R.string.tips_disconnected_dev), dialogMessage());
		list.getChildAt(1).findViewById(R.id.item_read).performClick();
		waitFor(() -> camera.last(154) != null);
		assertEquals(8, ByteUtils.readIntAt(camera.last(154).data, 0));
		assertEquals(1, camera.commands().stream().filter(c -> c.type == 154).count());
	}

	@Test
	public void securityPasswordIsSetAndDisabledFromTheHub() throws Exception {
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityLiveView_v3 hub = openHub(camera);
		camera.reply(8277, "4321##1".getBytes());
		waitFor(() -> ActivityLiveView_v3.cameraConnection.camType == 1);

		shadowOf(hub).clickMenuItem(R.id.menu_sec_password);
		ActSecSetting sec = waitForStart(hub, ActSecSetting.class);
		assertTrue(((android.widget.CheckBox) sec.findViewById(R.id.checkBox)).isChecked());
		assertEquals("4321", text(sec, R.id.newPwd1));

		((TextView) sec.findViewById(R.id.newPwd1)).setText("secret");
		((TextView) sec.findViewById(R.id.newPwd2)).setText("secret");
		sec.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> camera.last(8534) != null);
		assertEquals("secret\1", new String(camera.last(8534).data));

		sec.findViewById(R.id.checkBox).performClick();
		android.app.AlertDialog check = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog
				.getLatestDialog();
		((TextView) check.findViewById(R.id.pwd)).setText("secret");
		check.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> new String(camera.last(8534).data).equals("secret\0"));
		assertEquals(0, ActivityLiveView_v3.cameraConnection.camType);
		assertFalse(sec.findViewById(R.id.BtnSave).isEnabled());
	}

	@Test
	public void wrongPasswordDoesNotDisableTheSecurityPassword() throws Exception {
		TestCamera camera = new TestCamera(DID, "1234", 0);
		ActivityLiveView_v3 hub = openHub(camera);
		camera.reply(8277, "4321##1".getBytes());
		waitFor(() -> ActivityLiveView_v3.cameraConnection.camType == 1);
		shadowOf(hub).clickMenuItem(R.id.menu_sec_password);
		ActSecSetting sec = waitForStart(hub, ActSecSetting.class);

		sec.findViewById(R.id.checkBox).performClick();
		android.app.AlertDialog check = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog
				.getLatestDialog();
		((TextView) check.findViewById(R.id.pwd)).setText("9999");
		check.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertEquals("Wrong Password!", dialogMessage());
		assertTrue(((android.widget.CheckBox) sec.findViewById(R.id.checkBox)).isChecked());
		assertEquals(1, ActivityLiveView_v3.cameraConnection.camType);
		assertNull(camera.last(8534));
	}
}
