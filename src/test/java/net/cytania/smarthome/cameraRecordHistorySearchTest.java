package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class cameraRecordHistorySearchTest extends CameraTestBase {
	/** An off-line camera first, so that the selected camera is not the first one. */
	@Override
	protected void addCameraRows() throws Exception {
		ActivityMainTest.addCameraRow("WFLY000999ZZZZZ", "Porch", "1234", 0);
		super.addCameraRows();
	}

	/** The camera screens' recordings list starts it with the camera's index (and the list type for files). */
	private cameraRecordHistorySearch open(Integer listType) {
		Intent intent = new Intent(wiflyhome.getAppContext(), cameraRecordHistorySearch.class);
		intent.putExtra("P2PDev_index", ActivityMain.selectedDeviceIndex);
		if (listType != null)
			intent.putExtra("LIST_TYPE", listType);
		return Robolectric.buildActivity(cameraRecordHistorySearch.class, intent).setup().get();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void cameraEventsOfAPeriodShowReadAndUnreadAndPlayBack() throws Exception {
		assertEquals(1, ActivityMain.selectedDeviceIndex);
		cameraRecordHistorySearch screen = open(null);
		ListView list = (ListView) screen.findViewById(R.id.lstEventList);
		assertEquals("Garage(" + DID + ")", ((TextView) screen.findViewById(R.id.txt_system_name)).getText().toString());
		sent(10);
		for (TestCamera.Command query : camera.commands())
			if (query.type == 10)
				assertEquals(0, ByteUtils.readIntAt(query.data, 0));
		camera.reply(11, ActivityEventListTest.listReply(1));
		waitFor(() -> screen.getString(R.string.not_video_log).equals(dialogMessage()));

		camera.newTypes();
		screen.findViewById(R.id.search_btn).performClick();
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(filter).clickOnItem(4);
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ArrayList<Integer>(), camera.newTypes());
		screen.findViewById(R.id.search_btn).performClick();
		filter = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(filter).clickOnItem(4);
		filter.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> camera.newTypes().contains(10));
		Calendar weekAgo = ActivityEventListTest.utcHoursAgo(168);
		assertEquals(weekAgo.get(Calendar.DAY_OF_MONTH), camera.last(10).data[11]);

		Calendar motion = ActivityEventListTest.utcHoursAgo(30), smoke = ActivityEventListTest.utcHoursAgo(5);
		camera.reply(11, ActivityEventListTest.listReply(1,
				TestCamera.concat(ActivityEventListTest.dayTime(motion), new byte[] {0, 0, 1, 0}),
				TestCamera.concat(ActivityEventListTest.dayTime(smoke), new byte[] {3, 1, 2, 0})));
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Motion", text(row(list, 0), R.id.event));
		assertEquals(ActivityEventListTest.local(motion), text(row(list, 0), R.id.time));
		assertEquals(Color.BLACK, ((TextView) row(list, 0).findViewById(R.id.event)).getCurrentTextColor());
		assertEquals("Smoke", text(row(list, 1), R.id.event));
		assertEquals(0xff999999, ((TextView) row(list, 1).findViewById(R.id.event)).getCurrentTextColor());

		shadowOf(list).performItemClick(1);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals("net.cytania.smarthome.ActivityLiveView", play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("index", -1));
		assertEquals(2, play.getIntExtra("LiveViewType", -1));
		assertEquals(0, play.getIntExtra("CamIndex", -1));
		assertEquals(smoke.getTimeInMillis() / 1000, play.getLongExtra("PlaybackTime", 0) / 1000);
	}

	@Test
	public void recordingsListTellsWhenTheSdCardIsMissingOrMustBeChanged() throws Exception {
		cameraRecordHistorySearch screen = open(cameraRecordHistorySearch.TYPE_RECORD_FILE);
		ListView list = (ListView) screen.findViewById(R.id.lstEventList);
		sent(70);
		camera.reply(71, ActivityEventListTest.listReply(1));
		waitFor(() -> screen.getString(R.string.no_sd_card).equals(notice()));

		camera.newTypes();
		screen.findViewById(R.id.search_criteri_layout).performClick();
		ListView periods = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView5);
		shadowOf(periods).performItemClick(2);
		assertEquals(screen.getString(R.string.search12_hour),
				((TextView) screen.findViewById(R.id.search_criteria)).getText().toString());
		waitFor(() -> camera.newTypes().contains(70));
		Calendar recorded = ActivityEventListTest.utcHoursAgo(3);
		camera.reply(71, ActivityEventListTest.listReply(2, ActivityEventListTest.dayTime(recorded)));
		waitFor(() -> screen.getString(R.string.change_sd_card).equals(notice()));
		assertEquals(ActivityEventListTest.local(recorded), text(row(list, 0), R.id.time));
		assertEquals("VGA", text(row(list, 0), R.id.quality));
	}

	private static String notice() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.other_open_scope_msg);
		return message == null ? null : message.getText().toString();
	}
}
