package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventListTest extends CameraTestBase {
	private ActivityEventList open(int listType) {
		Intent intent = new Intent(wiflyhome.getAppContext(), ActivityEventList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("P2PDev_index", 0);
		intent.putExtra("LIST_TYPE", listType);
		return Robolectric.buildActivity(ActivityEventList.class, intent).setup().get();
	}

	/** The rows' time texts (the loading footer left out). */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.time) != null)
				rows.add(((TextView) row.findViewById(R.id.time)).getText().toString());
		}
		return rows;
	}

	/** A time of a device list reply (UTC: year, month from 1, day, weekday, hour, minute, second). */
	static byte[] dayTime(Calendar utc) {
		byte[] t = new byte[8];
		t[0] = (byte) utc.get(Calendar.YEAR);
		t[1] = (byte) (utc.get(Calendar.YEAR) >> 8);
		t[2] = (byte) (utc.get(Calendar.MONTH) + 1);
		t[3] = (byte) utc.get(Calendar.DAY_OF_MONTH);
		t[5] = (byte) utc.get(Calendar.HOUR_OF_DAY);
		t[6] = (byte) utc.get(Calendar.MINUTE);
		t[7] = (byte) utc.get(Calendar.SECOND);
		return t;
	}

	/** Reply 11 or 71: channel, page count, page, count, last page flag, then 12 bytes a row (time, event, status, area). */
	static byte[] listReply(int finish, byte[]... rows) {
		byte[] reply = new byte[12 + rows.length * 12];
		reply[8] = 1;
		reply[10] = (byte) rows.length;
		reply[11] = (byte) finish;
		for (int i = 0; i < rows.length; i++)
			System.arraycopy(rows[i], 0, reply, 12 + i * 12, rows[i].length);
		return reply;
	}

	static Calendar utcHoursAgo(int hours) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.add(Calendar.HOUR_OF_DAY, -hours);
		return c;
	}

	static String local(Calendar utc) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(utc.getTime());
	}

	@Test
	public void alarmHistoryFromTheServerForTheChosenPeriod() throws Exception {
		install();
		long now = System.currentTimeMillis() / 1000;
		server.addAlarm(DID, now - 1800, 0, "Motion", "http://localhost/alarm/1", "motion");
		server.addAlarm(DID, now - 3 * 3600, 3, "Smoke", "http://localhost/alarm/2", "smoke");
		server.addAlarm("WFLY000999ZZZZZ", now - 600, 0, "Other", "http://localhost/alarm/3", "motion");
		// the hub's menu opens the alarm list (no LIST_TYPE) for the hub's camera
		ActivityController<ActivityLiveView_v3> hub = Robolectric.buildActivity(ActivityLiveView_v3.class,
				new Intent(wiflyhome.getAppContext(), ActivityLiveView_v3.class).putExtra("index", ActivityMain.selectedDeviceIndex)).setup();
		shadowOf(hub.get()).clickMenuItem(R.id.menu_alarm_list);
		assertFalse(shadowOf(hub.get()).peekNextStartedActivity().hasExtra("LIST_TYPE"));
		ActivityEventList screen = waitForStart(hub.get(), ActivityEventList.class);
		ListView list = (ListView) screen.findViewById(R.id.lstEventList);
		assertEquals("Garage(" + DID + ")", ((TextView) screen.findViewById(R.id.txt_system_name)).getText().toString());

		screen.findViewById(R.id.btn_query).performClick();
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String motionTime = local.format((now - 1800) * 1000);
		waitFor(() -> rows(list).size() == 1);
		assertEquals("Motion " + motionTime, rows(list).get(0));

		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.YEAR, -1);
		pickBegin(screen, begin);
		screen.findViewById(R.id.btn_query).performClick();
		assertEquals(screen.getString(R.string.txt_time_range_warning1), dialogTitle());

		begin = Calendar.getInstance();
		begin.add(Calendar.HOUR_OF_DAY, -5);
		pickBegin(screen, begin);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(begin.getTime()),
				((TextView) screen.findViewById(R.id.tv_event_begin_time)).getText().toString());
		screen.findViewById(R.id.btn_query).performClick();
		waitFor(() -> rows(list).size() == 2);
		assertEquals("Smoke " + local.format((now - 3 * 3600) * 1000), rows(list).get(1));

		shadowOf(list).performItemClick(0);
		Intent browse = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://localhost/alarm/1", browse.getDataString());
		hub.pause().stop().destroy();
	}

	/** The begin time dialog: the picker's wheels set, then OK. */
	private static void pickBegin(ActivityEventList screen, Calendar time) {
		screen.findViewById(R.id.ll_criteri_begin).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<NumberPicker> wheels = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), wheels);
		int[] values = { time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE) };
		for (int i = 0; i < 5; i++)
			wheels.get(i).setValue(values[i]);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void collect(View view, List<NumberPicker> wheels) {
		if (view instanceof NumberPicker)
			wheels.add((NumberPicker) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), wheels);
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void deviceRecordingsOfThePeriodPlayBackInTheLiveView() throws Exception {
		ActivityEventList screen = open(ActivityEventList.TYPE_RECORD);
		ListView list = (ListView) screen.findViewById(R.id.lstEventList);
		byte[] request = sent(70).data;
		assertEquals(24, request.length);
		assertEquals(0, ByteUtils.readIntAt(request, 0));
		Calendar first = utcHoursAgo(0), second = utcHoursAgo(0);
		first.add(Calendar.MINUTE, -50);
		second.add(Calendar.MINUTE, -20);
		camera.reply(71, listReply(0, dayTime(first), dayTime(second)));

		waitFor(() -> rows(list).size() == 2);
		assertEquals(local(first), rows(list).get(0));
		assertEquals(local(second), rows(list).get(1));
		shadowOf(list).performItemClick(1);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals("net.cytania.smarthome.ActivityLiveView", play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("index", -1));
		assertEquals(2, play.getIntExtra("LiveViewType", -1));
		assertEquals(0, play.getIntExtra("CamIndex", -1));
		assertEquals(second.getTimeInMillis() / 1000, play.getLongExtra("PlaybackTime", 0) / 1000);
	}

	@Test
	public void deviceAlarmEventsOfAPeriodShowTheirTimeAndPlayBack() throws Exception {
		ActivityEventList screen = open(ActivityEventList.TYPE_ALARM);
		ListView list = (ListView) screen.findViewById(R.id.lstEventList);
		camera.newTypes();
		screen.findViewById(R.id.search_btn).performClick();
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(filter).clickOnItem(3);
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ArrayList<Integer>(), camera.newTypes());
		screen.findViewById(R.id.search_btn).performClick();
		filter = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(filter).clickOnItem(3);
		filter.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		byte[] request = sent(10).data;
		Calendar from = utcHoursAgo(24);
		assertEquals(from.get(Calendar.DAY_OF_MONTH), request[11]);
		assertEquals(from.get(Calendar.HOUR_OF_DAY), request[13]);
		Calendar event = utcHoursAgo(2);
		byte[] row = TestCamera.concat(dayTime(event), new byte[] {0, 0, 1, 0});
		camera.reply(11, listReply(1, row));
		waitFor(() -> rows(list).size() == 1);
		assertEquals(local(event), rows(list).get(0));
		shadowOf(list).performItemClick(0);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals("net.cytania.smarthome.ActivityLiveView", play.getComponent().getClassName());
		assertEquals(event.getTimeInMillis() / 1000, play.getLongExtra("PlaybackTime", 0) / 1000);
	}
}
