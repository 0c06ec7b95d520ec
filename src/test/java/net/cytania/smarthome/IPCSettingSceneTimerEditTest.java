package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.p2p.protocol.Scene;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.cytania.smarthome.adapter.SceneListAdapter2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The hub's scene page (SceneListAdapter2, built as the device page builds it) and the scene timer it opens. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingSceneTimerEditTest extends GatewayTestBase {
	private ActivityController<ActivityLiveView_v3> hubController;
	private ActivityLiveView_v3 hub;

	/** The hub, opened from the main screen's row, with the gateway's scenes "Dinner" (1) and home (0). */
	@Before
	public void openHubWithScenes() throws Exception {
		hubController = Robolectric.buildActivity(ActivityLiveView_v3.class,
				new Intent(main, ActivityLiveView_v3.class).putExtra("index", 0)).setup();
		hub = hubController.get();
		camera.reply(157, IPCSettingSceneTest.sceneList(IPCSettingSceneTest.scene(1, "Dinner"),
				IPCSettingSceneTest.scene(0, "Home")));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.scenes.size() == 2);
	}

	@After
	public void closeHub() {
		hubController.pause().stop().destroy();
	}

	private ListView scenePage() {
		ListView list = new ListView(hub);
		list.setAdapter(new SceneListAdapter2(hub, hub, ActivityLiveView_v3.cameraConnection));
		layout(list);
		return list;
	}

	/** Taps the timer of a scene row and opens the timer screen the hub starts. */
	private IPCSettingSceneTimerEdit openTimer(int row) {
		scenePage().getChildAt(row).findViewById(R.id.item_icon_time).performClick();
		ShadowActivity.IntentForResult next = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(IPCSettingSceneTimerEdit.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(12, next.requestCode);
		return Robolectric.buildActivity(IPCSettingSceneTimerEdit.class, next.intent).setup().get();
	}

	private static List<NumberPicker> wheels() {
		List<NumberPicker> found = new ArrayList<>();
		collect(latestDialog().getWindow().getDecorView(), found);
		return found;
	}

	private static void collect(View view, List<NumberPicker> found) {
		if (view instanceof NumberPicker)
			found.add((NumberPicker) view);
		else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), found);
		}
	}

	private static Scene sentSchedule(byte[] data) {
		assertEquals(48, data.length);
		assertEquals(2, ByteUtils.readIntAt(data, 0));
		return new Scene(data, 4);
	}

	@Test
	public void schedulesASceneWeekly() throws Exception {
		ListView page = scenePage();
		assertEquals("Dinner", ((TextView) page.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		assertEquals("C1", ((TextView) page.getChildAt(0).findViewById(R.id.item_icon)).getText().toString());
		IPCSettingSceneTimerEdit timer = openTimer(0);
		assertEquals("Dinner", ((TextView) timer.findViewById(R.id.scene_name)).getText().toString());
		assertTrue(((RadioButton) timer.findViewById(R.id.btn_sch1)).isChecked());

		timer.findViewById(R.id.btn_sch3).performClick();
		assertEquals(View.VISIBLE, timer.findViewById(R.id.linear_weekDayMask).getVisibility());
		timer.findViewById(R.id.chkbox1).performClick();
		timer.findViewById(R.id.chkbox5).performClick();
		timer.findViewById(R.id.txt_timectrl).performClick();
		List<NumberPicker> wheels = wheels();
		assertEquals(2, wheels.size());
		wheels.get(0).setValue(7);
		wheels.get(1).setValue(30);
		clickNegative();
		assertEquals("07:30", ((TextView) timer.findViewById(R.id.txt_timectrl)).getText().toString());

		timer.findViewById(R.id.tv_btn_save).performClick();
		Scene weekly = sentSchedule(waitForCommand(164).data);
		assertEquals(1, weekly.getDevId());
		assertEquals("Dinner", weekly.getName());
		assertEquals(1, weekly.getSubType());
		assertEquals(0x22, weekly.getChannel());
		assertEquals(7 * 3600 + 30 * 60, weekly.getSequence());
	}

	@Test
	public void aOneTimeScheduleIsKeptAndNoneClearsIt() throws Exception {
		IPCSettingSceneTimerEdit timer = openTimer(1);
		timer.findViewById(R.id.btn_sch2).performClick();
		assertEquals("Select the date and time", ((TextView) timer.findViewById(R.id.txt_timectrl)).getText().toString());
		timer.findViewById(R.id.txt_timectrl).performClick();
		List<NumberPicker> wheels = wheels();
		assertEquals(5, wheels.size());
		int[] when = { 2031, 6, 15, 20, 45 };
		for (int i = 0; i < 5; i++)
			wheels.get(i).setValue(when[i]);
		clickNegative();
		assertEquals("2031-06-15 20:45", ((TextView) timer.findViewById(R.id.txt_timectrl)).getText().toString());
		timer.findViewById(R.id.tv_btn_save).performClick();
		Scene once = sentSchedule(waitForCommand(164).data);
		Calendar at = Calendar.getInstance();
		at.clear();
		at.set(2031, Calendar.JUNE, 15, 20, 45);
		assertEquals((int) (at.getTimeInMillis() / 1000), once.getSequence());
		assertEquals(0, once.getSubType());
		assertTrue(once.getType() != 0);

		IPCSettingSceneTimerEdit again = openTimer(1);
		assertTrue(((RadioButton) again.findViewById(R.id.btn_sch2)).isChecked());
		assertEquals("2031-06-15 20:45", ((TextView) again.findViewById(R.id.txt_timectrl)).getText().toString());
		again.findViewById(R.id.btn_sch1).performClick();
		again.findViewById(R.id.tv_btn_save).performClick();
		waitFor(() -> camera.commands().stream().filter(c -> c.type == 164).count() == 2);
		Scene none = sentSchedule(camera.last(164).data);
		assertEquals(0, none.getType());
		assertEquals(0, none.getSubType());
		assertEquals(0, none.getSequence());
		assertEquals(0, none.getChannel());
	}

	@Test
	public void aUserWithoutTheSettingsPrivilegeCannotOpenTheTimer() throws Exception {
		ActivityLiveView_v3.cameraConnection.authStatus = 2;
		scenePage().getChildAt(0).findViewById(R.id.item_icon_time).performClick();
		assertEquals(hub.getString(R.string.txt_auth_user_privilege_limit), dialogMessage());
		assertNull(shadowOf(hub).getNextStartedActivityForResult());
	}
}
