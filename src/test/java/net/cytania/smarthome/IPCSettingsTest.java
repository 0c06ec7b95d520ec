package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.protocol.ConnectionConfig;

import java.util.concurrent.ThreadPoolExecutor;

import net.cytania.signin.model.User;
import net.cytania.signin.util.AppConfig;
import net.cytania.signin.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The camera settings menus as the hub opens them. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingsTest extends AppTestBase {
	static int didCount = 0;
	TestCamera camera;
	ActivityLiveView_v3 hub;

	@Before
	public void openHub() throws Exception {
		PPPP_APIs.reset();
		ActivityMain.devices.clear();
		AppConfig.enabled = true;
		wiflyhome.buildType = 0;
		install();
		didCount++;
		String mobile = "+86" + (13900000000L + didCount);
		server.addAccount(mobile, "secret");
		AppUtils.saveUser(new User(AppUtils.getInstallId(), mobile, "secret"));
		AppUtils.saveCookie(server.signIn(mobile));
		camera = new TestCamera(String.format("WFLY%06dSETTG", 789000 + didCount), "1234", 0);
		hub = ActivityLiveView_v3Test.openHub(camera);
	}

	@After
	public void closeHub() {
		if (ActivityLiveView_v3Test.hubController != null)
			ActivityLiveView_v3Test.hubController.pause().stop().destroy();
		ActivityLiveView_v3Test.hubController = null;
	}

	/** The settings menu, from the hub's options menu. */
	private <T extends Activity> T openMenu(Class<T> menu) throws Exception {
		shadowOf(hub).clickMenuItem(R.id.menu_settings);
		return waitForStart(hub, menu);
	}

	private static void clickRow(Activity screen, int list, int position) {
		ListView view = (ListView) screen.findViewById(list);
		shadowOf(view).performItemClick(position);
	}

	@Test
	public void eachEntryOfTheSettingsMenuOpensItsScreen() throws Exception {
		IPCSettings menu = openMenu(IPCSettings.class);
		Object[][] rows = { { R.id.smt_setting_item, 0, IPCSettingSwitch.class },
				{ R.id.smt_setting_item, 1, IPCSettingRemoteCtrl.class },
				{ R.id.smt_setting_item, 2, IPCSettingHealth.class },
				{ R.id.scene_setting_item, 0, IPCSettingScene.class },
				{ R.id.scene_setting_item, 1, IPCSettingSceneDefense.class },
				{ R.id.area_setting_item, 0, IPCSettingArea.class },
				{ R.id.ipc_setting_item, 0, IPCSettingDevPass.class },
				{ R.id.ipc_setting_item, 2, ActivitySettingVideo.class },
				{ R.id.ipc_setting_item, 3, ActivitySettingWifi.class },
				{ R.id.ipc_setting_item, 4, ActivitySettingAdvanced.class } };
		for (Object[] row : rows) {
			clickRow(menu, (Integer) row[0], (Integer) row[1]);
			waitForStart(menu, (Class<? extends Activity>) row[2]);
		}
		menu.findViewById(R.id.alarm_setup_layout).performClick();
		waitForStart(menu, IPCSettingAlarm.class);
		menu.findViewById(R.id.rl_add_by_qr_layout).performClick();
		waitForStart(menu, CreateAnyQrcode.class);
		menu.findViewById(R.id.ll_area_item).performClick();
		waitForStart(menu, IPCSettingArea.class);

		clickRow(menu, R.id.ipc_setting_item, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SnapPositionDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		camera.newTypes();
		ShadowDialog.getLatestDialog().onBackPressed();
		waitFor(() -> camera.newTypes().contains(4));
	}

	@Test
	public void theBedControllersMenuOpensItsScreens() throws Exception {
		byte[] info = new byte[70];
		System.arraycopy("BED-1".getBytes(), 0, info, 0, 5);
		camera.reply(6, info);
		waitFor(() -> ActivityLiveView_v3.cameraConnection.deviceInfo != null);

		IPCSettingsBed menu = openMenu(IPCSettingsBed.class);
		Object[][] rows = { { R.id.smt_setting_item, 0, IPCSettingSwitch.class },
				{ R.id.smt_setting_item, 1, IPCSettingRemoteCtrl.class },
				{ R.id.smt_setting_item, 2, IPCSettingHealth.class },
				{ R.id.ipc_setting_item, 0, IPCSettingDevPass.class },
				{ R.id.ipc_setting_item, 1, ActivitySettingWifi.class },
				{ R.id.ipc_setting_item, 2, ActivitySettingAdvanced.class } };
		for (Object[] row : rows) {
			clickRow(menu, (Integer) row[0], (Integer) row[1]);
			waitForStart(menu, (Class<? extends Activity>) row[2]);
		}
		menu.findViewById(R.id.rl_add_by_qr_layout).performClick();
		waitForStart(menu, CreateAnyQrcode.class);
	}

	@Test
	public void aSharedUserMayNotChangeTheDevicePassword() throws Exception {
		IPCSettings menu = openMenu(IPCSettings.class);
		ActivityLiveView_v3.cameraConnection.authStatus = 2;
		clickRow(menu, R.id.ipc_setting_item, 0);
		assertEquals(menu.getString(R.string.txt_auth_not_owner), dialogMessage());
		assertNull(nextStarted(menu));
	}

	private byte[] sentCommand(int type) throws InterruptedException {
		waitFor(() -> camera.last(type) != null);
		return camera.last(type).data;
	}

	/** Waits until the alarm push calls that the menu started have reached the server. */
	private static void waitForPushCalls(long before) throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getCompletedTaskCount() > before);
	}

	private Switch pushSwitch(Activity menu, boolean expected) throws InterruptedException {
		Switch push = (Switch) menu.findViewById(R.id.id_alarm_push);
		waitFor(() -> push.isChecked() == expected);
		return push;
	}

	@Test
	public void idleTimeIsReadAndSetAndThePushSwitchIsKeptByTheServer() throws Exception {
		IPCSettings menu = openMenu(IPCSettings.class);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }, sentCommand(188));
		ConnectionConfig idle = new ConnectionConfig();
		idle.timeout = 15 * 60;
		camera.reply(189, idle.toBytes());
		waitFor(() -> ((TextView) menu.findViewById(R.id.other_idle)).getText().toString()
				.equals(menu.getString(R.string.other_15m)));

		menu.findViewById(R.id.idle_back_layout).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		shadowOf((ListView) choice.findViewById(R.id.listView5)).performItemClick(3);
		ConnectionConfig sent = new ConnectionConfig(sentCommand(190), 0);
		assertEquals(30 * 60, sent.getTimeout());
		assertEquals(menu.getString(R.string.other_30m), ((TextView) menu.findViewById(R.id.other_idle)).getText().toString());
		assertFalse(choice.isShowing());

		long calls = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
		pushSwitch(menu, false).performClick();
		waitForPushCalls(calls);
		menu.finish();
		IPCSettings again = openMenu(IPCSettings.class);
		calls = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
		pushSwitch(again, true).performClick();
		waitForPushCalls(calls);
		shadowOf(hub).clickMenuItem(R.id.menu_settings);
		ActivityController<IPCSettings> third = Robolectric.buildActivity(IPCSettings.class, nextStarted(hub)).create();
		((Switch) third.get().findViewById(R.id.id_alarm_push)).setChecked(true); // cleared when the server answers
		third.start().resume().visible();
		pushSwitch(third.get(), false);
	}
}
