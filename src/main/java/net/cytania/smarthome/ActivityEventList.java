/*
 * Lists either alarm events or recorded video files for one camera device, chosen by the LIST_TYPE
 * intent extra, and shows them through EventAdapter over the shared eventList. Recording searches
 * (and the filter and criteria dialogs) call queryEvents, which sends a binary request through the
 * device; replies come back through onResponse, are posted to the handler, and are unpacked into
 * EventItem rows. Alarm searches run from the query button: AlarmQueryTask posts a JSON request to
 * a web API and posts each returned alarm object to the same handler, which builds the rows.
 * Clicking a row opens live-view playback for recordings or the alarm's view URL in a browser.
 * Device listeners are registered in onCreate and removed in onDestroy.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.p2p.pppp_api.Ex_DayTime_t;
import com.p2p.pppp_api.Ex_IOCTRLListEventReq;
import com.p2p.pppp_api.Ex_IOCTRLListRecordFilesReq;
import com.widget.time.TimePicker2;
import com.widget.time.TimePickerConfig;

import net.cytania.mqtt.Constants;
import net.cytania.signin.util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every change to eventList is made on the main thread, either directly in click listeners or
 * through handler messages, and is followed by notifyDataSetChanged so EventAdapter sees it.
 */
public class ActivityEventList extends Activity implements ImageLoadCallback, ResponseListener{

	/**
	 * Set to the latest created instance in onCreate; filterClickListener and queryClickListener
	 * use it as the dialog and task context.
	 */
	public static ActivityEventList instance = null;

	/**
	 * One list row in one of two shapes: a device reply (camera index, event type, timestamp,
	 * flag, area) that keeps listType 0, or a server alarm (local time text, code, name, URL,
	 * reason) with listType 1. The adapter and item click test only for TYPE_ALARM, so rows with
	 * listType 0 take the recording path.
	 */
	public class EventItem{

		/**
		 * The handler passes the int read from the reply header as camIndex, not the activity's
		 * camIndex field.
		 */
		public EventItem(int camIndex, int eventType, long timeMillis, int flag, int area) {
			this.camIndex = camIndex;
			this.eventType = eventType;
			this.timeMillis = timeMillis;
			this.flag = flag;
			this.area = area;
		}

		/**
		 * listType 1 equals TYPE_ALARM, so the adapter shows name plus time text and a click opens
		 * viewUrl.
		 */
		public EventItem(String timeText, int eventCode, String name, String viewUrl, String reason) {
			this.listType = 1;
			this.timeText = timeText;
			this.eventCode = eventCode;
			this.name = name;
			this.viewUrl = viewUrl;
			this.reason = reason;
		}

		private int listType = 0;

		private int camIndex = 0;

		private int eventType = 0;

		/**
		 * Epoch milliseconds; formatTime renders it in the device's default zone.
		 */
		private long timeMillis = 0;

		private int flag = 0;

		private int area = 0;


		/**
		 * Already converted from UTC to local time by utcToLocalString before the row is built.
		 */
		private String timeText = "";
		private int eventCode = 0;
		private String name = "";
		private String reason = "";
		private String viewUrl = "";
	}

	/**
	 * Compared both with the LIST_TYPE intent extra and with EventItem.listType.
	 */
	public static int TYPE_ALARM = 1;
	public static int TYPE_RECORD = 2;
	/**
	 * Keys of the JSON body built by fillRequestJson; KEY_ALARMS is the array key read back from
	 * the response.
	 */
	public static String KEY_INST_ID = "InstID";
	public static String KEY_DID = "DID";
	public static String KEY_DUR_START = "durStart";
	public static String KEY_DUR_END = "durEnd";
	public static String KEY_ALARMS = "alarms";
	/**
	 * Reads eventList directly, so any code that changes the list must call notifyDataSetChanged
	 * afterwards.
	 */
	public class EventAdapter extends BaseAdapter{

		private LayoutInflater inflater;

		public EventAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {

			return eventList.size();
		}


		public Object getItem(int position) {
			return eventList.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		/**
		 * Reuses recycled rows through ViewHolder stored in the view tag. Alarm rows show "name
		 * time" and hide the quality label with INVISIBLE, which keeps its space; other rows show
		 * the formatted timestamp and a fixed "VGA" label.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			EventItem event = (EventItem)getItem(position);
			ViewHolder holder;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.event_list, null);
				holder=new ViewHolder();
				holder.eventText = (TextView)convertView.findViewById(R.id.event);
				holder.timeText = (TextView)convertView.findViewById(R.id.time);
				holder.qualityText = (TextView)convertView.findViewById(R.id.quality);
				holder.eventLayout = (FrameLayout)convertView.findViewById(R.id.eventLayout);
				convertView.setTag(holder);
			}
			else{
				holder=(ViewHolder)convertView.getTag();
			}
			StringBuffer st = new StringBuffer();
			if (event.listType == TYPE_ALARM) {
				String str = event.name + " " + event.timeText;
				holder.timeText.setText(str);
				holder.qualityText.setVisibility(View.INVISIBLE);
			}
			else {
				st.append(formatTime(event.timeMillis));
				holder.timeText.setText(st.toString());
				holder.qualityText.setVisibility(View.VISIBLE);
				holder.qualityText.setText("VGA");
			}

			return convertView;
		}

		private final class ViewHolder{
			public TextView eventText;
			public TextView timeText;
			public TextView qualityText;
			public FrameLayout eventLayout;
		}

		/**
		 * While eventList is empty every position reports disabled; otherwise BaseAdapter's
		 * default applies.
		 */
		public boolean isEnabled(int position) {
			if(eventList.size()==0)
				return false;
			return super.isEnabled(position);
		}
	}

	/**
	 * Converts epoch milliseconds to "yyyy-MM-dd HH:mm:ss" in the default zone; for example, 0 in
	 * a UTC default zone gives "1970-01-01 00:00:00".
	 */
	public static String formatTime(long utcMil) {
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTimeInMillis(utcMil);

		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDate.setTimeZone(TimeZone.getDefault());
		return simpleDate.format(rightNow.getTime());
	}

	/**
	 * Parses the text as UTC and reformats it in the default zone; in a zone two hours ahead of
	 * UTC, 10:00:00 becomes 12:00:00 on the same day. Text that does not parse is returned
	 * unchanged.
	 */
	public static String utcToLocalString(String utcString) {
		SimpleDateFormat simpleDate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDate1.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = null;
		try {
			date = simpleDate1.parse(utcString);
		} catch (ParseException e) {
			e.printStackTrace();
			return utcString;
		}
		SimpleDateFormat simpleDate2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDate2.setTimeZone(TimeZone.getDefault());

		return simpleDate2.format(date.getTime());
	}

	/**
	 * Does nothing without a device. Otherwise it clears the list and adds the loading footer only
	 * if none is present, so repeated queries never stack footers. Callers pass epoch milliseconds
	 * for both bounds.
	 */
	private void queryEvents(long startTimeMils, long endTimeMils,int filter,int camIndex) {
		if(device == null) return;
		eventList.clear();
		if(listView.getFooterViewsCount() == 0)
			listView.addFooterView(loadingView);
		listView.setAdapter(adapter);

		// device not ready: report it as offline through the handler
		if(device.connState >= 2101 && device.connState < 2110){
			// Instead of sending, posts 2105 with the device as obj so the handler's camera check
			// passes, removes the footer and shows the offline toast.
			Message msg1 = handler.obtainMessage();
			msg1.what = 2105;
			msg1.obj = device;
			handler.sendMessage(msg1);
			return;
		}
		// Command 10 asks for the alarm event list and 70 for record files; the handler unpacks
		// replies with what 11 and 71.
		int cmd = 10;
		byte []req;
		if(listType == TYPE_ALARM)
			req= Ex_IOCTRLListEventReq.parseConent(camIndex, startTimeMils, endTimeMils, (byte)0, (byte)filter);
		else {
			cmd = 70;
			req= Ex_IOCTRLListRecordFilesReq.parseConent(camIndex, startTimeMils, endTimeMils);
		}
		device.sendCommand(cmd, req, 24);
		// Only a reply of type 11 or 71 re-enables the button; if neither arrives it stays
		// disabled.
		searchButton.setEnabled(false);
	}

	/**
	 * Returns the current time shifted by offset hours in local "yyyy-MM-dd HH:mm:ss"; at
	 * 15:30:00, offset -6 gives 09:30:00 the same day. Used to build the "begin -- end" labels.
	 */
	private  static String formatOffsetTime(int offset){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getDefault());

		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		if (offset != 0) {
			ca.add(Calendar.HOUR, offset);
		}
		String endString = format.format(ca.getTime());

		return endString;
	}

	private ListView listView = null;
	private EventAdapter adapter;
	/**
	 * Single list shared by the adapter, the handler, the item click and the query listener.
	 */
	private List<EventItem> eventList = Collections.synchronizedList(new ArrayList<EventItem>());

	private Spinner camSpinner;
	/**
	 * The first onItemSelected callback only sets this flag, so the selection made during setup
	 * does not start a query.
	 */
	private boolean spinnerReady = false;
	private ArrayAdapter<String> camAdapter;

	private int camIndex = 0;
	/**
	 * Hours back from now, indexed by filterIndex; the order matches the criteria list rows 0 to 5
	 * and the filter switch cases. For example, index 4 gives -168 hours, one week.
	 */
	private int offsets[] = new int[]{-1,-6,-12,-24,-24*7,-24*30};
	private int filterIndex = 0;
	/**
	 * Holds the radio choice until the filter dialog's yes button copies it into filterIndex; it
	 * keeps its value across dialogs, so confirming without tapping commits the last tapped
	 * choice.
	 */
	private int m_tempFilter = 0;
	/**
	 * Index into ActivityMain.devices; -1 leaves device null, which makes queryEvents return at
	 * once.
	 */
	private int devIndex = -1;
	private CameraConnection device = null;
	private int listType = TYPE_ALARM;
	private View loadingView = null;
	private TextView btnBack;
	TextView searchCriteriaView = null;
	LinearLayout criteriaLayout = null;
	String filterText;
	TextView beginTimeView = null;
	TextView endTimeView = null;
	Dialog filterDialog;
	/**
	 * beginTime and endTime are created only in alarm mode; they seed the pickers, feed query
	 * validation and are sent by fillRequestJson.
	 */
	Calendar beginTime;
	Calendar endTime;
	private Button searchButton;
	private TextView systemNameView;
	private TextView filterView;
	LinearLayout beginTimeLayout = null;
	LinearLayout endTimeLayout = null;
	private TextView btnQuery;
	protected DateTimePickerDialog.OnDateTimeSetListener dateSetListener = new DateTimePickerDialog.OnDateTimeSetListener() {
		@Override
		public void onDateTimeSet(DatePicker view, TimePicker picker,
				int year, int month, int dayOfMonth,
				int hour, int minute) {
			// DatePicker months are 0-based, so the month is incremented for the log text.
			month++;
			Log.v("got date", "" + year + "-" + month + "-" + dayOfMonth);
			String yearStr = year+"";
			String monthStr = String.format("%02d", month) ;
			String dayStr = String.format("%02d", dayOfMonth) ;
			String hourStr = String.format("%02d", hour);
			String minuteStr = String.format("%02d", minute);

		}
	};

	/**
	 * Holds the picker of the most recently opened time dialog; its confirm callback reads the
	 * values from here.
	 */
	TimePicker2 timePicker;

	/**
	 * Opens a picker seeded from beginTime. Calendar's 0-based month is passed in as is, and on
	 * confirm getMonth() is reduced by 1 before Calendar.set, which takes 0-based months. The OK
	 * label sits on the negative button and cancel on the positive one, which has no listener.
	 */
	private View.OnClickListener beginTimeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			View timepickerview = LayoutInflater.from(ActivityEventList.this)
					.inflate(R.layout.timepicker, null);
			TimePickerConfig config = new TimePickerConfig(
					ActivityEventList.this);
			int year = beginTime.get(Calendar.YEAR);
			int month = beginTime.get(Calendar.MONTH);
			int day = beginTime.get(Calendar.DAY_OF_MONTH);
			int hour = beginTime.get(Calendar.HOUR_OF_DAY);
			int minute = beginTime.get(Calendar.MINUTE);
			String[] dateTimeString = getResources().getStringArray(
					R.array.DATE_TIME_STR);

			timePicker = new TimePicker2(timepickerview,
					0, dateTimeString);
			timePicker.screenHeight = config.getScreenHeight();

			timePicker.setDateTime(year, month, day, hour, minute);

			String title = getResources().getString(
					R.string.txt_scene_time_select);
			String btnText = getResources().getString(R.string.btn_ok);
			String btn2Text = getResources().getString(R.string.btn_cancel);
			AlertDialog dlg = new AlertDialog.Builder(ActivityEventList.this)
			.setTitle(title)
			.setView(timepickerview)
			.setNegativeButton(btnText,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Calendar.set with five fields leaves seconds and milliseconds as they were,
					// so beginTime keeps the seconds it had when it was created.
					String time = timePicker.getTime();

					beginTimeView.setText(time);
					timePicker.getYear();
					timePicker.getMonth();
					timePicker.getDay();

					beginTime.set(timePicker.getYear(),
							timePicker.getMonth() - 1,
							timePicker.getDay(), timePicker.getHour(),
							timePicker.getMinute());
				}
			}).setPositiveButton(btn2Text, null).show();

		}

	};

	/**
	 * Mirrors the begin picker for endTime, with the same month adjustment and button layout.
	 */
	private View.OnClickListener endTimeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			View timepickerview = LayoutInflater.from(ActivityEventList.this)
					.inflate(R.layout.timepicker, null);
			TimePickerConfig config = new TimePickerConfig(
					ActivityEventList.this);
			int year = endTime.get(Calendar.YEAR);
			int month = endTime.get(Calendar.MONTH);
			int day = endTime.get(Calendar.DAY_OF_MONTH);
			int hour = endTime.get(Calendar.HOUR_OF_DAY);
			int minute = endTime.get(Calendar.MINUTE);
			String[] dateTimeString = getResources().getStringArray(
					R.array.DATE_TIME_STR);

			timePicker = new TimePicker2(timepickerview,
					0, dateTimeString);
			timePicker.screenHeight = config.getScreenHeight();

			timePicker.setDateTime(year, month, day, hour, minute);

			String title = getResources().getString(
					R.string.txt_scene_time_select);
			String btnText = getResources().getString(R.string.btn_ok);
			String btn2Text = getResources().getString(R.string.btn_cancel);
			AlertDialog dlg = new AlertDialog.Builder(ActivityEventList.this)
			.setTitle(title)
			.setView(timepickerview)
			.setNegativeButton(btnText,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					String time = timePicker.getTime();

					endTimeView.setText(time);
					endTime.set(timePicker.getYear(), timePicker.getMonth() - 1,
							timePicker.getDay(), timePicker.getHour(),
							timePicker.getMinute());
				}
			}).setPositiveButton(btn2Text, null).show();
		}
	};

	/**
	 * Reachable only in record mode, where criteriaLayout is wired. Rows 0 to 5 match offsets; row
	 * 6 (cancel) only dismisses. A chosen row sets both labels, stores filterIndex and queries
	 * from now plus the offset up to now.
	 */
	private View.OnClickListener criteriaClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			filterDialog = new Dialog(ActivityEventList.this);

			filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			filterDialog.setContentView(R.layout.search_criteria_dialog);
			ListView lvCriteria = (ListView) filterDialog
					.findViewById(R.id.listView5);
			String[] criteria = new String[] {
					getResources().getString(R.string.one_hour),
					getResources().getString(R.string.six_hour),
					getResources().getString(R.string.search12_hour),
					getResources().getString(R.string.search24_hour),
					getResources().getString(R.string.search_week),
					getResources().getString(R.string.search_mounth),
					getResources().getString(R.string.cancel), };

			lvCriteria.setAdapter(new ArrayAdapter<String>(
					ActivityEventList.this,
					R.layout.simple_list_item, R.id.textView13,
					criteria));
			lvCriteria
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					switch (position) {
					case 0:
						filterText = getResources()
								.getText(R.string.one_hour)
								.toString();
						filterView
						.setText(formatOffsetTime(-1)
								+ " -- "
								+ formatOffsetTime(0));
						break;
					case 1:
						filterText = getResources()
								.getText(R.string.six_hour)
								.toString();
						filterView
						.setText(formatOffsetTime(-6)
								+ " -- "
								+ formatOffsetTime(0));
						break;
					case 2:
						filterText = getResources()
								.getText(R.string.search12_hour)
								.toString();
						filterView
						.setText(formatOffsetTime(-12)
								+ " -- "
								+ formatOffsetTime(0));
						break;
					case 3:
						filterText = getResources()
								.getText(R.string.search24_hour)
								.toString();
						filterView
						.setText(formatOffsetTime(-24)
								+ " -- "
								+ formatOffsetTime(0));
						break;
					case 4:
						filterText = getResources()
								.getText(R.string.search_week)
								.toString();
						filterView
						.setText(formatOffsetTime(-24 * 7)
								+ " -- "
								+ formatOffsetTime(0));
						break;
					case 5:
						filterText = getResources()
								.getText(
										R.string.search_mounth)
										.toString();
						filterView
						.setText(formatOffsetTime(-24 * 30)
								+ " -- "
								+ formatOffsetTime(0));
						break;
					default:
						filterDialog.dismiss();
						return;
					}
					filterIndex = position;

					searchCriteriaView.setText(filterText);
					filterDialog.dismiss();
					// The GMT zone does not affect getTimeInMillis, so the window is only the hour
					// offset; for row 3, start is 86,400,000 ms before end.
					Calendar ca = Calendar.getInstance(TimeZone
							.getTimeZone("gmt"));
					Calendar ca2 = Calendar.getInstance(TimeZone
							.getTimeZone("gmt"));
					// Every entry of offsets is nonzero, so the add always runs.
					if (offsets[filterIndex] != 0) {
						ca.add(Calendar.HOUR, offsets[filterIndex]);
					}
					queryEvents(ca.getTimeInMillis(),
							ca2.getTimeInMillis(), 0, camIndex);
				}
			});
			filterDialog.show();
		}
	};
	/**
	 * Recording rows start ActivityLiveView with LiveViewType 2 and the row's timestamp as
	 * PlaybackTime; alarm rows open viewUrl with ACTION_VIEW in the browsable category.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("listViewOnItemClickListener");
			// Positions at or past the list size, such as the loading footer, are ignored.
			if(eventList.size() == 0 ||eventList.size() <= position) return;
			Intent intent;
			EventItem event = eventList.get(position);
			if (event.listType != TYPE_ALARM) {
				intent = new Intent();
				intent.putExtra("index", devIndex);
				intent.putExtra("LiveViewType", 2);
				intent.putExtra("CamIndex", camIndex);
				intent.putExtra("PlaybackTime",event.timeMillis);
				intent.setClass(ActivityEventList.this,
						ActivityLiveView.class);
			}
			else {
				Uri uri = Uri.parse(event.viewUrl);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
			}
			startActivity(intent);
		}
	};
	/**
	 * Wired to searchButton in both modes. The single-choice list preselects filterIndex; taps
	 * only update m_tempFilter, and FilterDialogListener receives both buttons.
	 */
	private View.OnClickListener filterClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEventList.instance);
			builder.setTitle(getText(R.string.tips_select_filter));
			builder.setSingleChoiceItems(R.array.event_fiter, filterIndex, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					m_tempFilter = which;
				}});
			FilterDialogListener listener = new FilterDialogListener();
			builder.setNegativeButton(getText(R.string.btn_yes), listener);
			builder.setPositiveButton(getText(R.string.btn_no), listener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	/**
	 * Alarm-mode search. Bounds are compared in seconds, with 59 seconds added to the end so a
	 * range ending in the same minute it starts still passes; begin and end both at 10:00 give end
	 * = start + 59. Ranges over 2,678,400 seconds (31 days) are rejected. The task reads beginTime
	 * and endTime itself, so the +59 affects only this check.
	 */
	private View.OnClickListener queryClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			eventList.clear();
			adapter.notifyDataSetChanged();
			Vibrator vibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(150);
			long start = beginTime.getTimeInMillis()/1000;
			long end = endTime.getTimeInMillis()/1000 +59;
			if (end <= start) {
				showMessage(getString(R.string.txt_time_range_warning));
				return;
			}
			if (end-59 - start > 24*3600*31) {
				showMessage(getString(R.string.txt_time_range_warning1));
				return;
			}

			// Passing a String[] as the raw varargs array makes params that same String[], which
			// is why the cast in doInBackground succeeds.
			new AlarmQueryTask(ActivityEventList.instance).execute(new String[0]);

		}
	};
	/**
	 * Handles two message sources: alarm JSON objects from AlarmQueryTask under 39322, and device
	 * replies from onResponse or onImageResult whose obj is a CameraConnection.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// alarm record posted by AlarmQueryTask
			if(msg.what == 39322){
				// A JSON error drops just that item; the finally block still refreshes the list.
				try{
					JSONObject json = (JSONObject) msg.obj;
					String s = json.getString("time");
					String ts = utcToLocalString(s);
					int type = json.getInt("type");
					EventItem e = new EventItem(ts,type,json.getString("name"),json.getString("viewURL"),json.getString("reason"));
					eventList.add(e);
				}catch (JSONException e1) {
					e1.printStackTrace();
				} finally {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Replies from any camera other than the current device are ignored.
			CameraConnection dev = (CameraConnection)msg.obj;
			if(dev.cameraId != device.cameraId)
				return;
			Bundle data = msg.getData();
			byte[] src = null;
			if (data != null) {
				src = data.getByteArray("data");
			}

			// The loading footer is removed for every device message that passes the camera check,
			// before its type is known.
			listView.removeFooterView(loadingView);
			switch (msg.what) {
			// Reply layout: an int at offset 0, then page count, page index and entry count at
			// bytes 8 to 10, then 12-byte entries from offset 12, each holding 8 time bytes,
			// event, status and area. For entry 1 the time is bytes 24 to 31 and the area is byte
			// 34, so the loop stops if the length is below 35. Pages append without clearing the
			// list.
			case 11:
			{
				searchButton.setEnabled(true);
				if(src==null||src.length<(8+4)) return;
				int devIndex = ByteUtils.readIntAt(src,0);
				byte pageCount = src[8];
				byte pageIndex = src[9];
				// The count is a signed byte, so values above 127 are negative and no entries are
				// read.
				byte EventNum = src[10];

				if(EventNum > 0){
					for(int i=0;i<EventNum; ++i){
						if (src.length < i*12+12+8+1+1+1) break;
						byte []timeByte = new byte[8];
						System.arraycopy(src, i*12+12, timeByte, 0, 8);
						Ex_DayTime_t time = new Ex_DayTime_t(timeByte);
						time.month--;
						byte AlarmEvent = src[i*12+12+8];
						byte AlarmStatus= src[i*12+12+8+1];
						int area  = src[i*12+12+8+1+1] & 0xFF;
						System.out.println((int)pageCount+" area:"+area+", Event:" + AlarmEvent + ", Status: " + AlarmStatus + " -> " + (int)time.year + "/" + (int)time.month + "/" + (int)time.day + " "
								+ (int)time.hour + ":" + (int)time.minute + ":" + (int)time.second + ") ");

						EventItem e = new EventItem(devIndex, AlarmEvent, time.getTimeInMillis(),AlarmStatus,area);
						eventList.add(e);
					}
					adapter.notifyDataSetChanged();
				}
				// The toast shows whenever the list is still empty after this reply, including a
				// page with zero entries.
				if (eventList.size() == 0)
					Toast.makeText(ActivityEventList.this, getText(R.string.toast_search_no_event),Toast.LENGTH_SHORT).show();
			}
			break;
			// Same header as case 11, but the count is masked to 0 to 255 and each entry needs
			// only its 8 time bytes; entry 2 requires a length of at least 44. Rows get type, flag
			// and area 0.
			case 71:
			{
				searchButton.setEnabled(true);
				if(src==null||src.length<(8+4)) return;
				int devIndex = ByteUtils.readIntAt(src,0);
				byte pageCount = src[8];
				byte pageIndex = src[9];
				int total = src[10] & 0xFF;

				if(total > 0){
					for(int i=0;i<total; ++i){
						if (src.length < i*12+12+8) break;
						byte []timeByte = new byte[8];
						System.arraycopy(src, i*12+12, timeByte, 0, 8);
						Ex_DayTime_t time = new Ex_DayTime_t(timeByte);
						time.month--;

						System.out.println((int)pageCount+", RecordFiles:-> " + (int)time.year + "/" + (int)time.month + "/" + (int)time.day + " "
								+ (int)time.hour + ":" + (int)time.minute + ":" + (int)time.second + ") ");

						EventItem e = new  EventItem(devIndex, 0, time.getTimeInMillis(),0,0);
						eventList.add(e);
					}
					adapter.notifyDataSetChanged();
				}
				if (eventList.size() == 0)
					Toast.makeText(ActivityEventList.this, getText(R.string.toast_search_no_event),Toast.LENGTH_SHORT).show();
			}
			break;
			// Offline states only toast; the search button is not re-enabled here.
			case 2102:
			case 2103:
			case 2104:
			case 2105:
			case 2106:
				Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_SHORT)
				.show();
				break;
			}
		}
	};

	/**
	 * Forwards to the handler with type as what; camera must be a CameraConnection because
	 * handleMessage casts it.
	 */
	@Override
	public void onImageResult(int type, Object camera,int channelId, int timeStamp) {
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.arg1 = channelId;
		msg.arg2 = timeStamp;
		msg.obj = camera;

		handler.sendMessage(msg);

	}

	@Override
	public void onBitmapReady(Bitmap img) {


	}

	/**
	 * Marshals a device reply onto the handler; the payload travels in a Bundle under "data",
	 * where handleMessage reads it.
	 */
	@Override
	public void onResponse(int type, Object obj,byte[] src) {
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = obj;
		if (src != null) {
			Bundle data = new Bundle();
			data.putByteArray("data", src);

			msg.setData(data);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Reads the device index and list type, picks the layout, and wires controls for the chosen
	 * mode before registering with the device.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		devIndex = intent.getIntExtra("P2PDev_index",-1);
		listType = intent.getIntExtra("LIST_TYPE", TYPE_ALARM);

		int layout = (listType == TYPE_ALARM) ? R.layout.alarm_event_list : R.layout.video_record_list;
		setContentView(layout);
		instance = this;

		adapter = new EventAdapter(this);
		listView = (ListView)findViewById(R.id.lstEventList);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);

		// Alarm mode: the default range is the last hour (offsets[0] is -1), shown to the minute;
		// at 14:20 the labels read 13:20 and 14:20.
		if (listType == TYPE_ALARM) {
			beginTimeView = (TextView) findViewById(R.id.tv_event_begin_time);
			endTimeView = (TextView) findViewById(R.id.tv_event_end_time);
			beginTimeLayout = (LinearLayout)findViewById(R.id.ll_criteri_begin);
			beginTimeLayout.setOnClickListener(beginTimeClickListener);
			endTimeLayout = (LinearLayout)findViewById(R.id.ll_criteri_end);
			endTimeLayout.setOnClickListener(endTimeClickListener);
			btnQuery = (TextView)findViewById(R.id.btn_query);
			btnQuery.setTypeface(ActivityMain.cytaniaTypeface);
			btnQuery.setOnClickListener(queryClickListener);

			beginTime = Calendar.getInstance(TimeZone.getDefault());
			endTime = Calendar.getInstance(TimeZone.getDefault());

			beginTime.add(Calendar.HOUR, offsets[0]);

			Date beginDate = beginTime.getTime();
			SimpleDateFormat timeFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			timeFormat.setTimeZone(TimeZone.getDefault());
			String beginTimeString = timeFormat.format(beginDate.getTime());
			Date endDate = endTime.getTime();
			String endTimeString = timeFormat.format(endDate.getTime());

			beginTimeView.setText(beginTimeString);
			endTimeView.setText(endTimeString);
		}
		else {
			filterText = getResources().getText(R.string.one_hour).toString();
			searchCriteriaView = (TextView) findViewById(R.id.search_criteria);
			searchCriteriaView.setText(filterText);
			criteriaLayout = (LinearLayout)findViewById(R.id.search_criteri_layout);
			criteriaLayout.setOnClickListener(criteriaClickListener);
		}
		searchButton = (Button) findViewById(R.id.search_btn);

		searchButton.setOnClickListener(filterClickListener);
		loadingView = getLayoutInflater().inflate(R.layout.loading_grid, null);
		systemNameView = (TextView)this.findViewById(R.id.txt_system_name);

		filterView = (TextView) findViewById(R.id.txt_filter);

		camSpinner=(Spinner) findViewById(R.id.spinner_cam_index);

		// The initial label matches filterIndex 0, the last hour.
		filterView.setText(formatOffsetTime(-1) + " -- " + formatOffsetTime(0));

		// Registers this activity for frames and I/O replies; record mode queries the last hour at
		// once, while alarm mode waits for the query button.
		if(devIndex >=0){
			device = ActivityMain.devices.get(devIndex);
			StringBuffer sb = new StringBuffer(device.username).append('(').append(device.uid).append(')');
			systemNameView.setText(sb.toString());
			device.addFrameListener(this);
			device.addIOCtrlListener(this);

			if(listType == TYPE_RECORD){
				Calendar ca2 = Calendar.getInstance();
				Calendar ca = Calendar.getInstance();

				ca.add(Calendar.HOUR, offsets[filterIndex]);
				queryEvents(ca.getTimeInMillis(), ca2.getTimeInMillis(), 0,camIndex);
			}
		}
		// After the first callback, each selection sets camIndex and queries again over the
		// current filterIndex window.
		camSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(spinnerReady){
					camIndex=position;
					System.out.println("m_camIndex="+camIndex);
					Calendar ca2 = Calendar.getInstance();
					Calendar ca = Calendar.getInstance();
					ca.add(Calendar.HOUR, offsets[filterIndex]);
					queryEvents(ca.getTimeInMillis(), ca2.getTimeInMillis(), 0,camIndex);
				}
				if(spinnerReady == false) spinnerReady=true;
				System.out.println("onItemSelected(..),m_camIndex="+camIndex);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Spinner position maps directly to camIndex 0 to 3.
		final String[] cameraNames={"Camera 1", "Camera 2", "Camera 3","Camera 4"};
		if(camAdapter==null)
			camAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,cameraNames);
		camAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		camSpinner.setAdapter(camAdapter);
		camSpinner.setSelection(camIndex);

		btnBack = (TextView)findViewById(R.id.btn_back);
		btnBack.setTypeface(ActivityMain.cytaniaTypeface);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		super.onCreate(savedInstanceState);
	}

	/**
	 * Unregisters both listeners so the device stops calling this activity after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if(device != null){
			device.removeFrameListener(this);
			device.removeIOCtrlListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Raw AsyncTask whose background step performs the alarm HTTP request; results reach the UI
	 * only through handler messages.
	 */
	public class AlarmQueryTask extends AsyncTask {
		private Context context;
		public AlarmQueryTask(Context context) {
			this.context = context;
		}

		/**
		 * Chooses the API base by country code ("CN" selects apiUrlCn), POSTs the JSON body, reads
		 * the whole reply and posts each alarm item to the handler. It returns the parsed reply,
		 * an empty object after an exception, or null for a missing or empty body.
		 */
		protected JSONObject doRequest(String... params) {

			JSONObject result = new JSONObject();
			String urlStr = "";
			String countryCode = wiflyhome.countryCode;
			if (countryCode.equals("CN")) {
				urlStr = Constants.apiUrlCn + "/app/getAlarm";
			} else {
				urlStr = Constants.apiUrl + "/app/getAlarm";
			}
			StringBuffer sb = new StringBuffer();
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			try {
				URL url = new URL(urlStr);
				urlConnection = (HttpURLConnection) url.openConnection();

				// setDoOutput is needed before writing the request body.
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("Accept", "application/json");

				JSONObject json = new JSONObject();
				fillRequestJson(json);
				Log.d(getClass().getCanonicalName(), "doInBackground: json.prop=" + json);

				Writer out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
				out.write(json.toString());
				out.close();

				// The status is only logged; for error statuses getInputStream throws an
				// IOException, which the catch below logs.
				int statusCode = urlConnection.getResponseCode();
				Log.d(getClass().getCanonicalName(), "doInBackground: status=" + statusCode);

				InputStream inputStream = urlConnection.getInputStream();
				if (inputStream == null) {
					// Nothing to do.
					return null;
				}
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				if (sb.length() == 0) {
					// Stream was empty. No point in parsing.
					return null;
				}
				String data = sb.toString();
				result = new JSONObject(data);
				Log.i(getClass().getCanonicalName(), result.toString());
				// getString returns the array's JSON text, which is parsed again into a JSONArray.
				JSONArray alarms = new JSONArray(result.getString(KEY_ALARMS));
				if(alarms.length() > 0){
					for(int i=0;i< alarms.length();i++)  {
						JSONObject itemObject = alarms.getJSONObject(i);
						String s = itemObject.getString("time");
						String ts = utcToLocalString(s);
						int type = itemObject.getInt("type");
						System.out.println(itemObject.getString("name") + ts);
						// Each item is sent on the handler so the row is built and added on the
						// main thread; the handler repeats the time conversion from the raw item.
						Message msg = handler.obtainMessage();
						msg.what = 39322;
						msg.obj = itemObject;
						handler.sendMessage(msg);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				// Disconnects and closes the reader whatever happened above; a close failure is
				// only logged.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
						Log.e(getClass().getCanonicalName(), "Error closing stream", e);
					}
				}
			}
			return result;
		}

		/**
		 * Sends the install id, the device's pendingUid and both bounds as epoch-second strings;
		 * 90,500 ms becomes "90". A JSON error leaves the object partly filled.
		 */
		private void fillRequestJson(JSONObject json){
			try {
				json.put(KEY_INST_ID, AppUtils.getInstallId());
				json.put(KEY_DID,device.pendingUid);
				String endTimeString = ""+endTime.getTimeInMillis()/1000;
				String beginString = ""+beginTime.getTimeInMillis()/1000;

				json.put(KEY_DUR_START, beginString);
				json.put(KEY_DUR_END, endTimeString);

				Log.d(getClass().getCanonicalName(), "readProp: json =" + json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Delegates to doRequest; see the note on execute about why the cast holds.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doRequest((String[])params);
		}

	}

	/**
	 * Shows the message as a dialog title with an OK button that only dismisses it.
	 */
	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg.toString());
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	/**
	 * Receives both buttons of the filter dialog; only the negative one, labeled yes, commits
	 * m_tempFilter, updates the range label and queries from now plus offsets[filterIndex] up to
	 * now.
	 */
	private class FilterDialogListener implements DialogInterface.OnClickListener{

		public void onClick(DialogInterface dialog, int which) {
			// the "yes" button is set as the negative button
			if(which == DialogInterface.BUTTON_NEGATIVE){
				filterIndex = m_tempFilter;
				System.out.println("m_nFilter=" + filterIndex);
				Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
				Calendar ca2 = Calendar.getInstance(TimeZone.getTimeZone("gmt"));

				switch (filterIndex) {
				case 0:
					filterView.setText(formatOffsetTime(-1) + " -- " + formatOffsetTime(0));
					break;
				case 1:
					filterView.setText(formatOffsetTime(-6) + " -- " + formatOffsetTime(0));
					break;
				case 2:
					filterView.setText(formatOffsetTime(-12) + " -- " + formatOffsetTime(0));
					break;
				case 3:
					filterView.setText(formatOffsetTime(-24) + " -- " + formatOffsetTime(0));
					break;
				case 4:
					filterView.setText(formatOffsetTime(-24*7) + " -- " + formatOffsetTime(0));
					break;
				case 5:
					filterView.setText(formatOffsetTime(-24*30) + " -- " + formatOffsetTime(0));
					break;
				default:
					break;
				}
				if (offsets[filterIndex] != 0) {
					ca.add(Calendar.HOUR, offsets[filterIndex]);
				}

				queryEvents(ca.getTimeInMillis(), ca2.getTimeInMillis(), 0,camIndex);
			}

		}

	}


}
