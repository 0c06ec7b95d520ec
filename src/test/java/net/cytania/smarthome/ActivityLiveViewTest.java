package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.PPPP_APIs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLiveViewTest extends AppTestBase {
	static final String DID = ActivityMainTest.DID;
	private TestCamera camera;
	private ActivityMain main;

	@Before
	public void connectCamera() throws Exception {
		PPPP_APIs.reset();
		ActivityMain.devices.clear();
		ActivityMain.liveViewFlag = 1;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityMainTest.addCameraRow(DID, "Garage", "1234", 0);
		camera = new TestCamera(DID, "1234", 1);
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityMainTest.authenticate(camera);
		waitFor(() -> camera.types().size() >= 7);
		camera.newTypes();
	}

	/** The live view as the room screen's event notification opens it. */
	private ActivityLiveView openFromNotification() {
		Intent intent = new Intent(main, ActivityLiveView.class).putExtra("index", 0).putExtra("FromEventNotify", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(ActivityLiveView.class, intent).setup().get();
	}

	private static String text(ActivityLiveView view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	private static void choose(int item, int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, item, item);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] frame() {
		return new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
	}

	@Test
	public void liveVideoWithStatusChannelListenAndTalk() throws Exception {
		ActivityLiveView live = openFromNotification();
		assertEquals("Garage", text(live, R.id.text_cam_name));
		assertEquals(live.getString(R.string.info_connected), text(live, R.id.text_status));
		waitFor(() -> camera.last(1) != null);
		assertEquals(0, camera.last(1).data[0]);

		camera.sendVideo(1, true, frame());
		waitFor(() -> text(live, R.id.text_reso).equals("640X480"));
		assertTrue(text(live, R.id.text_session_info).startsWith("R, N=2"));

		camera.newTypes();
		((Spinner) live.findViewById(R.id.spinnerCamIndex)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> camera.types().contains(1) && camera.last(1).data[0] == 1);
		assertEquals(Arrays.asList(2, 1), camera.newTypes());

		live.findViewById(R.id.lv_listen).performClick();
		live.findViewById(R.id.lv_listen).performClick();
		assertEquals(Arrays.asList(3, 4), camera.newTypes());

		View speak = live.findViewById(R.id.lv_speak);
		touch(speak, MotionEvent.ACTION_DOWN);
		waitFor(() -> camera.audio().size() > 0);
		touch(speak, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList(19, 20), camera.newTypes());
		assertEquals(0x4FF, camera.audio().get(0).type);
	}

	@Test
	public void panTiltQualityAndArming() throws Exception {
		ActivityLiveView live = openFromNotification();
		waitFor(() -> camera.last(1) != null);
		camera.newTypes();

		View up = live.findViewById(R.id.lv1_pt_up);
		touch(up, MotionEvent.ACTION_DOWN);
		assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0, 0}, camera.last(9).data);
		touch(up, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 0}, camera.last(9).data);

		live.findViewById(R.id.lv_resolution).performClick();
		choose(2, DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new byte[] {0, 1, 4, 0, 0, 0, 0, 0}, camera.last(23).data);

		live.findViewById(R.id.lv_defense).performClick();
		choose(1, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, camera.last(66));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(1, camera.last(66).data[0]);
		assertTrue(Collections.frequency(camera.newTypes(), 68) >= 5);

		live.findViewById(R.id.lv_defense).performClick();
		assertEquals(0, camera.last(66).data[0]);
		camera.reply(69, new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
		waitFor(() -> (byte) ReflectionHelpers.getField(live, "defenseState") == 1);
		live.findViewById(R.id.lv_defense).performClick();
		assertEquals(Arrays.asList(66, 66), camera.newTypes());
		assertEquals(0, camera.last(66).data[0]);
	}

	@Test
	public void snapshotRecordingAndPlayback() throws Exception {
		ActivityLiveView live = openFromNotification();
		waitFor(() -> camera.last(1) != null);
		camera.sendVideo(1, true, frame());
		waitFor(() -> text(live, R.id.text_reso).equals("640X480"));

		live.findViewById(R.id.lv_snapshot).performClick();
		assertEquals(live.getString(R.string.tips_snapshot1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		File[] shots = new File(ActivityMain.storagePath, "SmartHome").listFiles();
		assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);

		live.findViewById(R.id.lv_record).performClick();
		assertEquals(live.getString(R.string.tips_record_succ), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (int i = 0; i < 30; i++)
			camera.sendVideo(1, i == 0, frame());
		File folder = new File(ActivityMain.storagePath, "Smart Home");
		waitFor(() -> folder.listFiles()[0].length() >= 5 * frame().length);
		live.findViewById(R.id.lv_record).performClick();
		assertEquals(live.getString(R.string.tips_record_stop), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(folder.listFiles()[0].getName().endsWith(".avi"));

		live.findViewById(R.id.lv_back).performClick();
		assertTrue(live.isFinishing());
		assertNotNull(ActivityMain.devices.get(0).snapshot);

		Intent list = new Intent(live, ActivityEventList.class).putExtra("P2PDev_index", 0)
				.putExtra("LIST_TYPE", ActivityEventList.TYPE_RECORD);
		ActivityEventList recordings = Robolectric.buildActivity(ActivityEventList.class, list).setup().get();
		Calendar recorded = ActivityEventListTest.utcHoursAgo(1);
		camera.reply(71, ActivityEventListTest.listReply(1, ActivityEventListTest.dayTime(recorded)));
		ListView rows = (ListView) recordings.findViewById(R.id.lstEventList);
		waitFor(() -> ActivityEventListTest.rows(rows).size() == 1);
		shadowOf(rows).performItemClick(0);
		Intent intent = nextStarted(recordings);
		long time = intent.getLongExtra("PlaybackTime", 0);
		ActivityLiveView playback = Robolectric.buildActivity(ActivityLiveView.class, intent).setup().get();
		waitFor(() -> camera.last(7) != null);
		assertEquals(0, ByteUtils.readIntAt(camera.last(7).data, 4));
		camera.newTypes();
		playback.findViewById(R.id.btn_pause).performClick();
		assertEquals(1, ByteUtils.readIntAt(camera.last(7).data, 4));
		playback.findViewById(R.id.btn_play).performClick();
		playback.findViewById(R.id.btn_ffast).performClick();
		playback.findViewById(R.id.btn_bfast).performClick();
		assertEquals(6, ByteUtils.readIntAt(camera.last(7).data, 4));
		assertEquals(Arrays.asList(7, 7, 7, 7), camera.newTypes());

		camera.reply(8, new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		String at = ActivityEventList.formatTime(time);
		waitFor(() -> text(playback, R.id.text_status).equals(live.getString(R.string.playback_paused) + ", " + at));
		camera.reply(8, new byte[] {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		waitFor(() -> text(playback, R.id.text_status).equals(live.getString(R.string.playback_play_end) + ", " + at));
		assertEquals(live.getString(R.string.playback_play_end), ShadowToast.getTextOfLatestToast());
	}
}
