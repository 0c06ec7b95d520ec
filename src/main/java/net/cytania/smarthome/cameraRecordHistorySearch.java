/*
 * Shows a list of a camera's stored events or recorded files for a chosen channel and time window,
 * and opens playback of an entry when it is tapped. A time range picked from a dialog, or a
 * channel picked from the spinner, goes into queryRecords, which clears the shared list and sends
 * an event-list or record-file request through the CameraConnection. Replies arrive through
 * onResponse or onImageResult and are posted to messageHandler. The handler parses the byte
 * payload into EventRecord entries and refreshes EventListAdapter, so the list and the UI change
 * on the handler's thread. The activity must be registered as a listener on the device before any
 * reply can reach it, and it removes itself again on back or destroy.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.Ex_DayTime_t;
import com.p2p.pppp_api.Ex_IOCTRLListEventReq;
import com.p2p.pppp_api.Ex_IOCTRLListRecordFilesReq;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class cameraRecordHistorySearch extends Activity implements
		ImageLoadCallback, ResponseListener {
	
	private ListView eventList = null;
	
	private Spinner camSpinner;
	private TextView systemNameText;
	private TextView filterText;
	private Button searchButton;
	private ArrayAdapter<String> camAdapter;
	/**
	 * Shared between the adapter, the click listener and the handler; it is cleared at the start
	 * of every query and filled only by handler messages 11 and 71.
	 */
	private List<EventRecord> events = Collections
			.synchronizedList(new ArrayList<EventRecord>());
	/**
	 * Stays false until the spinner's first selection callback, so that callback does not send a
	 * second query right after the one onCreate already sent.
	 */
	private boolean spinnerReady = false;
	private int camIndex = 0;


	/**
	 * Holds the choice highlighted in the filter dialog until the dialog is confirmed; if the user
	 * confirms without touching a choice, the previous value (3 at start) is applied.
	 */
	private int pendingFilter = 3;
	TextView criteriaLabel;
	String criteriaName;
	LinearLayout criteriaLayout;
	Dialog criteriaDialog;
	public Dialog dialog;
	private Button sentButton;
	private TextView openScopeText;
	private TextView openScopeMsgText;
	


	/**
	 * Set from the "P2PDev_index" extra; -1 means no device, and then device stays null and
	 * queryRecords returns at once.
	 */
	private int devIndex = -1;
	private CameraConnection device = null;
	/**
	 * Set in onCreate and used as the context for the filter AlertDialog.
	 */
	public static cameraRecordHistorySearch instance = null;
	/**
	 * Chooses both the request queryRecords sends and which row fields getView fills; read from
	 * the "LIST_TYPE" extra.
	 */
	private int listType = cameraRecordHistorySearch.TYPE_EVENT;
	private int reserved = 0;

	public static int TYPE_EVENT = 1;
	public static int TYPE_RECORD_FILE = 2;

	/**
	 * Spinner-style row shown below the list while a request is pending; queryRecords adds it and
	 * the handler removes it on any accepted message.
	 */
	private View loadingFooter = null;
	
	/**
	 * Opens a title-less dialog listing the time windows; picking one updates the labels and runs
	 * a new query over that window for the current channel.
	 */
	private View.OnClickListener criteriaClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			criteriaDialog = new Dialog(cameraRecordHistorySearch.this);
			criteriaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			criteriaDialog
					.setContentView(R.layout.search_criteria_dialog);
			ListView criteriaList = (ListView) criteriaDialog
					.findViewById(R.id.listView5);
			// The first six entries are in the same order as hourOffsets, so a list position
			// doubles as an index into it; the seventh entry is the cancel row.
			String[] criteriaItems = { getResources().getString(R.string.one_hour),
					getResources().getString(R.string.six_hour),
					getResources().getString(R.string.search12_hour),
					getResources().getString(R.string.search24_hour),
					getResources().getString(R.string.search_week),
					getResources().getString(R.string.search_mounth),
					getResources().getString(R.string.cancel) };
			
			criteriaList.setAdapter(new ArrayAdapter(cameraRecordHistorySearch.this,
					R.layout.simple_list_item, R.id.textView13, criteriaItems));
			criteriaList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Each case stores the label and the matching filterIndex and shows
							// the range "now minus N hours -- now", e.g. position 4 gives
							// formatTime(-168), seven days back.
							switch (position) {
							case 0:
								criteriaName = getResources().getText(R.string.one_hour).toString();
								filterText.setText(formatTime(-1)
										+ " -- " + formatTime(0));
								filterIndex = 0;
								break;
							case 1:
								criteriaName = getResources().getText(R.string.six_hour).toString();
								filterText.setText(formatTime(-6)
										+ " -- " + formatTime(0));
								filterIndex = 1;
								break;
							case 2:
								criteriaName = getResources().getText(R.string.search12_hour).toString();
								filterText.setText(formatTime(-12)
										+ " -- " + formatTime(0));
								filterIndex = 2;
								break;

							case 3:
								criteriaName = getResources().getText(R.string.search24_hour).toString();
								filterText.setText(formatTime(-24)
										+ " -- " + formatTime(0));
								filterIndex = 3;
								break;
							case 4:
								criteriaName = getResources().getText(R.string.search_week).toString();
								filterText.setText(formatTime(-168)
										+ " -- " + formatTime(0));
								filterIndex = 4;
								break;

							case 5:
								criteriaName = getResources().getText(R.string.search_mounth).toString();
								filterText.setText(formatTime(-720)
										+ " -- " + formatTime(0));
								filterIndex = 5;
								break;
							// Position 6, the cancel row, closes the dialog and returns before any
							// query is sent.
							default:
								criteriaDialog.dismiss();
								return;
							}
							criteriaLabel.setText(criteriaName);
							criteriaDialog.dismiss();
							// Both calendars start at the current time; only the start is moved
							// back, by hourOffsets[filterIndex] hours, giving the window [now +
							// offset, now].
							Calendar startCal = Calendar.getInstance();
							startCal.getTime();
							Calendar endCal = Calendar.getInstance();
							endCal.getTime();
							if (hourOffsets[filterIndex] != 0) {
								startCal.add(Calendar.HOUR,
										hourOffsets[filterIndex]);
							}
							queryRecords(startCal.getTimeInMillis(),
									endCal.getTimeInMillis(), 0, camIndex);
						}
						
					});
			criteriaDialog.show();

		}
	};

	/**
	 * Hours to subtract for each filter choice: 1, 6, 12, 24, 168 (7 x 24) and 720 (30 x 24); no
	 * entry is 0, so the start is always moved.
	 */
	private int[] hourOffsets = { -1, -6, -12, -24, -168, -720 };
	private int filterIndex = 0;
	
	/**
	 * Opens ActivityLiveView in mode 2 with the device index, channel and the tapped entry's
	 * playbackTime.
	 */
	private AdapterView.OnItemClickListener eventClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("listViewOnItemClickListener");
			// A tap on the loading footer reports a position equal to events.size(), so positions
			// at or past the end are ignored here.
			if(events.size() == 0 ||events.size()<= position){
				return;
			}
			EventRecord event = events.get(position);
			Intent data = new Intent();
			data.putExtra("index", devIndex);
			data.putExtra("LiveViewType", 2);
			data.putExtra("CamIndex", camIndex);
			data.putExtra("PlaybackTime", event.playbackTime);
			data.setClass(cameraRecordHistorySearch.this,
					ActivityLiveView.class);
			startActivity(data);
			
		}
		
	};
	
	/**
	 * Shows the filter choices from the event_fiter array with the current filterIndex
	 * preselected; a choice only takes effect when FilterDialogListener receives the negative
	 * button.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {


		@Override
		public void onClick(View v) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(instance);
			dlg.setTitle(getText(R.string.tips_select_filter));
			dlg.setSingleChoiceItems(R.array.event_fiter
								, filterIndex
								, new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only remembers the choice; filterIndex changes only on
										// confirmation.
										pendingFilter = which;
									}
			
								}
			);
			FilterDialogListener filterDialogListener = new FilterDialogListener();
			// The negative button, labelled with btn_yes, is the one FilterDialogListener acts on;
			// the positive button just closes the dialog.
			dlg.setNegativeButton(getText(R.string.btn_yes), filterDialogListener);
			dlg.setPositiveButton(getText(R.string.btn_no), filterDialogListener);
			
			
			AlertDialog dialog = dlg.create();
			dialog.show();
			
		}
		
		
		
	};


	/**
	 * On the negative button, commits pendingFilter to filterIndex, updates the range label and
	 * queries the window ending now for the current channel.
	 */
	private class FilterDialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int id) {
			if(id == AlertDialog.BUTTON_NEGATIVE){
				filterIndex = pendingFilter;
				System.out.println("m_nFilter=" + filterIndex);
				switch(filterIndex){
					case 0:
						filterText.setText(formatTime(-1) + " -- " + formatTime(0));
						break;
					case 1:
						filterText.setText(formatTime(-6) + " -- " + formatTime(0));
						break;
					case 2:
						filterText.setText(formatTime(-12) + " -- " + formatTime(0));
						break;
					case 3:
						filterText.setText(formatTime(-24) + " -- " + formatTime(0));
						break;
					case 4:
						filterText.setText(formatTime(-168) + " -- " + formatTime(0));
						break;
					case 5:
						filterText.setText(formatTime(-720) + " -- " + formatTime(0));
						break;
				}
				// The time zone of these calendars does not change the epoch milliseconds
				// getTimeInMillis returns, so the window has the same length as in the other
				// callers.
				Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
				Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
				if(hourOffsets[filterIndex] != 0)
					startCal.add(Calendar.HOUR, hourOffsets[filterIndex]);
				queryRecords(startCal.getTimeInMillis(), endCal.getTimeInMillis(), 0, camIndex);
			}
		}
		
	};
	
	/**
	 * Starts a new search for [sTime, eTime] on channel camIndex and shows the loading footer;
	 * results come back later as handler messages 11 or 71.
	 */
	private void queryRecords(long sTime, long eTime, int type, int camIndex) {
		if (device == null)
			return;
		// The old results are dropped before the request goes out, so the list shows only the
		// footer until the reply arrives.
		events.clear();
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		
		startCal.setTimeInMillis(sTime);
		endCal.setTimeInMillis(eTime);
		// The footer is added only once, and the adapter is set again afterwards so the ListView
		// shows it even on platform versions that honour only footers added before setAdapter.
		if (eventList.getFooterViewsCount() == 0) {
			eventList.addFooterView(loadingFooter);
		}
		eventList.setAdapter(adapter);
		// For connection states 2101 to 2109 no request is sent; message 2105 goes to the handler,
		// which only removes the footer because it has no case for 2105.
		if (device.connState >= 2101 && device.connState < 2110) {
			Message message = messageHandler.obtainMessage();
			message.what = 2105;
			message.obj = device;
			messageHandler.sendMessage(message);
		} else {
			// Event list request: time zone byte 0 and the event type taken from type, which every
			// caller in this class passes as 0.
			if (this.listType == TYPE_EVENT) {
				int nIndex = camIndex;
				long startTime = sTime;
				long endTime = eTime;
				byte nTimeZone = 0;

				byte nEventType = (byte) type;
				byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(nIndex,
						startTime, endTime, nTimeZone, nEventType);
				this.device.sendCommand(10, pIOData, 24);
			} else {
				byte[] pIOData = Ex_IOCTRLListRecordFilesReq.parseConent(
						camIndex, sTime, eTime);
				this.device.sendCommand(70, pIOData, 24);
			}

			// The button stays disabled until a reply with code 11 or 71 enables it again, which
			// keeps a second search from starting while one is pending.
			searchButton.setEnabled(false);
		}
	}

	/**
	 * Formats the current local time shifted by hour hours as "yyyy-MM-dd HH:mm:ss"; e.g. -6 at
	 * 2020-01-02 03:00:00 gives 2020-01-01 21:00:00, and 0 gives now.
	 */
	private static String formatTime(int hour) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		Calendar calendar = Calendar.getInstance();
		Date dt = new Date();
		calendar.setTime(dt);
		if (hour != 0) {
			calendar.add(Calendar.HOUR_OF_DAY, hour);
		}
		return sdf.format(calendar.getTime());
	}


	/**
	 * Adds this activity as an IO control listener on the device at
	 * ActivityMain.selectedDeviceIndex, which is not necessarily devIndex from the intent; a
	 * negative index shows an error message instead.
	 */
	protected void registerListener() {
		int index = ActivityMain.selectedDeviceIndex;
		if (index < 0) {
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
		} else
		ActivityMain.devices.get(index).addIOCtrlListener(this);
	}

	@Override
	public void onImageResult(int what, Object camera, int arg1, int arg2) {
		Message message = messageHandler.obtainMessage();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = camera;
		messageHandler.sendMessage(message);
	}

	@Override
	public void onResponse(int what, Object camera, byte[] data) {
		Message message = messageHandler.obtainMessage();
		message.what = what;
		message.obj = camera;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		messageHandler.sendMessage(message);
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the activity; it parses replies and updates views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			CameraConnection camera = (CameraConnection) message.obj;
			// Replies from any camera other than the one this screen was opened for are dropped.
			if(camera.cameraId != device.cameraId)	//check if the camera is current camera
				return;
			byte[] data = null;
			Bundle bundle = message.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			// Every accepted message ends the loading state, whatever its code.
			eventList.removeFooterView(loadingFooter);
			switch (message.what) {
			// Opens IOS_Dialog and stops listening for IO replies.
			case 101:
				startActivity(new Intent(cameraRecordHistorySearch.this,
						IOS_Dialog.class));
				unregisterListener();
				break;
			// Event list reply: bytes 0-3 give the value stored as channel in each record, byte 8
			// a channel, byte 9 an hour value, byte 10 the entry count, and entries start at byte
			// 12.
			case 11:
				searchButton.setEnabled(true);
				// Payloads shorter than the 12-byte header are ignored, but the search button is
				// enabled again either way.
				if (data != null && data.length >= 12) {
					int index = ByteUtils.readIntAt(data, 0);
					byte channel = data[8];
					byte startHour = data[9];
					byte total = data[10];
					if (total > 0) {
						events.clear();
						int offset = 0;
						for (int i = 0; i < total; i++) {
							// Each entry is 12 bytes: an 8-byte time, then event type, status and
							// area; e.g. i = 2 gives offset 36, and that entry is read only if the
							// data has at least 47 bytes.
							offset = i * 12 + 4 + 8;
							if (offset + 11 > data.length) {
								break;
							}
							byte[] startTime = new byte[8];
							System.arraycopy(data, offset, startTime, 0, 8);
							Ex_DayTime_t startDayTime = new Ex_DayTime_t(
									startTime);
							// The decoded month is lowered by one before getTimeInMillis builds
							// the playback time, and the log line prints the lowered value.
							startDayTime.month = (byte) (startDayTime.month - 1);
							byte eventType = data[(offset + 8)];
							byte status = data[(offset + 9)];
							int screen = data[(offset + 10)] & 0xff;
							System.out.println((int) channel + " area:" + screen
									+ ", Event:" + eventType + ", Status: "
									+ status + " -> "
									+ (int) startDayTime.year + "/"
									+ (int) startDayTime.month + "/"
									+ (int) startDayTime.day + " "
									+ (int) startDayTime.hour + ":"
									+ (int) startDayTime.minute + ":"
									+ (int) startDayTime.second + ") ");
							EventRecord event = new EventRecord(index,
									eventType, startDayTime.getTimeInMillis(),
									status, screen);
							events.add(event);
						}
						adapter.notifyDataSetChanged();

					}
					// An empty result after parsing, including a count of 0, shows the no-records
					// dialog.
					if(events.size() == 0){
						AlertDialog.Builder dlg = new AlertDialog.Builder(cameraRecordHistorySearch.this);
						dlg.setMessage(R.string.not_video_log);
						dlg.setNeutralButton(
								cameraRecordHistorySearch.this.getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						AlertDialog alertDialog = dlg.create();
						alertDialog.show();
					}
				}
				break;
			// Record file reply: same header, but byte 10 is masked with 0xFF so counts up to 255
			// are read, and byte 11 carries a finish flag.
			case 71:
				searchButton.setEnabled(true);
				if (data != null && data.length >= 12) {
					int index = ByteUtils.readIntAt(data, 0);
					byte channel = data[8];
					byte startHour = data[9];
					int total = data[10] & 0xFF;
					byte finish = data[11];
					// Entries are appended without clearing, so several 71 replies after one query
					// add up in the list.
					if (total > 0) {
						int offset = 0;
						for (int i = 0; i < total; i++) {
							// Same 12-byte entry stride as message 11, but only the 8 time bytes
							// are needed: entry i = 0 at offset 12 needs at least 20 bytes.
							offset = i * 12 + 4 + 8;
							if (offset + 8 > data.length) {
								break;
							}
							byte[] startTime = new byte[8];
							System.arraycopy(data, offset, startTime, 0, 8);
							Ex_DayTime_t startDayTime = new Ex_DayTime_t(
									startTime);
							startDayTime.month = (byte) (startDayTime.month - 1);
							System.out.println((int) channel + ", RecordFiles:-> "
									+ (int) startDayTime.year + "/"
									+ (int) startDayTime.month + "/"
									+ (int) startDayTime.day + " "
									+ (int) startDayTime.hour + ":"
									+ (int) startDayTime.minute + ":"
									+ (int) startDayTime.second + ") ");
							// Record files carry no event type, status or area, so those fields
							// are stored as 0.
							EventRecord event = new EventRecord(index, 0,
									startDayTime.getTimeInMillis(), 0, 0);
							events.add(event);
						}
						adapter.notifyDataSetChanged();
					}
					// Finish flag 1 shows a notice with the no_sd_card text; each dialog is stored
					// in the dialog field so its button can dismiss it.
					if (finish == 1) {
						dialog = new Dialog(cameraRecordHistorySearch.this,
								R.style.other_verify_diaog);
						dialog.setContentView(R.layout.other_dialog);
						sentButton = (Button) dialog.findViewById(R.id.btn_sent);
						sentButton.setText(getResources().getString(
								R.string.qr_ok));
						openScopeText = (TextView) dialog
								.findViewById(R.id.other_open_scope);
						openScopeText
								.setText(getResources().getString((R.string.please_note)));
						openScopeMsgText = (TextView) dialog
								.findViewById(R.id.other_open_scope_msg);
						openScopeMsgText
								.setText(getResources().getString((R.string.no_sd_card)));

						sentButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

						dialog.show();
					} else if (finish == 2) {
						dialog = new Dialog(cameraRecordHistorySearch.this,
								R.style.other_verify_diaog);
						dialog.setContentView(R.layout.other_dialog);
						sentButton = (Button) dialog.findViewById(R.id.btn_sent);
						sentButton.setText(getResources().getString(
								R.string.qr_ok));
						openScopeText = (TextView) dialog
								.findViewById(R.id.other_open_scope);
						openScopeText
								.setText(getResources().getString((R.string.please_note)));
						openScopeMsgText = (TextView) dialog
								.findViewById(R.id.other_open_scope_msg);
						openScopeMsgText
								.setText(getResources().getString((R.string.change_sd_card)));
						sentButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

						dialog.show();
					}

				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.video_record_list);
		instance = this;
		adapter = new EventListAdapter(this);
		eventList = (ListView) findViewById(R.id.lstEventList);
		eventList.setOnItemClickListener(eventClickListener);
		eventList.setAdapter(adapter);
		
		criteriaName = getResources().getText(R.string.one_hour).toString();
		criteriaLabel = (TextView)findViewById(R.id.search_criteria);
		criteriaLabel.setText(criteriaName);
		criteriaLayout = (LinearLayout) findViewById(R.id.search_criteri_layout);
		criteriaLayout.setOnClickListener(criteriaClickListener);
		searchButton = (Button)findViewById(R.id.search_btn);
		searchButton.setOnClickListener(searchClickListener);
		loadingFooter = getLayoutInflater().inflate(R.layout.loading_grid,
				null);
		systemNameText=(TextView)findViewById(R.id.txt_system_name);
		filterText=(TextView)findViewById(R.id.txt_filter);
		camSpinner=(Spinner)findViewById(R.id.spinner_cam_index);
			
		filterText.setText(formatTime(-1) + " -- " + formatTime(0));

		Intent intent = getIntent();
		// Without this extra devIndex stays -1, so no device is resolved and later queries do
		// nothing.
		devIndex = intent.getIntExtra("P2PDev_index", -1);
		this.listType = intent.getIntExtra("LIST_TYPE", TYPE_EVENT);
		if (devIndex >= 0) {
			device = ActivityMain.devices.get(devIndex);
			StringBuffer sb = new StringBuffer(device.username).append('(')
					.append(device.uid).append(')');
			systemNameText.setText(sb.toString());
			device.addFrameListener((ImageLoadCallback) this);
			device.addIOCtrlListener(this);
			// filterIndex is 0 here, so the first window is the last hour, matching the label set
			// just above.
			Calendar startCal = Calendar.getInstance();
			startCal.getTime();
			Calendar endCal = Calendar.getInstance();
			startCal.getTime();
			startCal.add(Calendar.HOUR, hourOffsets[filterIndex]);
			queryRecords(startCal.getTimeInMillis(), endCal.getTimeInMillis(),
					0, camIndex);
			registerListener();
		}
		// After the first callback, each channel choice stores camIndex and queries the current
		// filter window for that channel.
		camSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int pos, long id) {
				if(spinnerReady){
					camIndex = pos;
					System.out.println("m_camIndex=" + camIndex);
					Calendar startCal = Calendar.getInstance();
					Calendar endCal = Calendar.getInstance();
					startCal.add(Calendar.HOUR, hourOffsets[filterIndex]);
					
					queryRecords(startCal.getTimeInMillis(), endCal.getTimeInMillis(), 0, camIndex);
				}
				if(!spinnerReady){
					spinnerReady = true;
				}
				System.out.println((new StringBuilder())
										.append("onItemSelected(..),m_camIndex=")
										.append(camIndex).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		// Fixed names for four channels; the spinner position is used directly as the channel
		// index sent to the device.
		String[] pCameras = { "Camera 1", "Camera 2", "Camera 3", "Camera 4" };

		if (camAdapter == null)
			camAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, pCameras);
		camAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		camSpinner.setAdapter(camAdapter);
		camSpinner.setSelection(camIndex);

		((Button) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						unregisterListener();
						cameraRecordHistorySearch.this.finish();
					}
				});

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBitmapReady(Bitmap bitmap) {
	}

	/**
	 * Counterpart of registerListener: removes this activity from the device at
	 * selectedDeviceIndex, or shows the same error for a negative index.
	 */
	protected void unregisterListener() {
		int index = ActivityMain.selectedDeviceIndex;
		if (index < 0) {
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
		} else
		ActivityMain.devices.get(index)
				.removeIOCtrlListener(this);
	}

	@Override
	protected void onDestroy() {

		if (this.device != null) {
			this.device.removeFrameListener(this);
			this.device.removeIOCtrlListener(this);
		}
		super.onDestroy();
	}

	/**
	 * One list row: the value read from the reply header, the event type, the playback time in
	 * milliseconds passed to live view, the status and the area.
	 */
	public class EventRecord {
		private int channel = 0;
		private int eventType = 0;
		private long playbackTime = 0L;
		private int status = 0;
		private int area = 0;

		public EventRecord(int channel, int eventType, long playbackTime,
				int status, int area) {
			this.channel = channel;
			this.eventType = eventType;
			this.playbackTime = playbackTime;
			this.status = status;
			this.area = area;
		}
	}

	private EventListAdapter adapter;

	/**
	 * Serves rows straight from events, so any change to that list must be followed by
	 * notifyDataSetChanged, as the handler does.
	 */
	public class EventListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public EventListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		

		/**
		 * With no entries every row is disabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			if(events.size() == 0)
				return false;
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled via the ViewHolder stored in the view's tag, so findViewById runs
			// only when a new row is inflated.
			EventRecord event = (EventRecord) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.event_list, null);
				holder = new ViewHolder();

				holder.eventText = ((TextView) convertView
						.findViewById(R.id.event));
				holder.timeText = ((TextView) convertView.findViewById(R.id.time));
				holder.qualityText = ((TextView) convertView
						.findViewById(R.id.quality));
				holder.eventLayout = ((FrameLayout) convertView.findViewById(R.id.eventLayout));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			StringBuffer sb = new StringBuffer();
			if (listType == TYPE_EVENT) {
				sb.append(ActivityEventList.formatTime(event.playbackTime));
				holder.eventText.setText(ActivityMain.getEventTypeText(cameraRecordHistorySearch.this, event.eventType));
				holder.timeText.setText(sb.toString());
				// Status 0 shows the event text in black; any other status shows it in grey
				// (0xff999999).
				if(event.status == 0){
					holder.eventText.setTypeface(null, Typeface.NORMAL);
					holder.eventText.setTextColor(Color.BLACK);
				}else{
					holder.eventText.setTypeface(null, Typeface.NORMAL);
					holder.eventText.setTextColor(0xff999999);
				}
			} else if (listType == TYPE_RECORD_FILE) {
				sb.append(ActivityEventList.formatTime(event.playbackTime));
				holder.timeText.setText(sb.toString());
				holder.qualityText.setText("VGA");
			}

			return convertView;

		}

		/**
		 * Caches a row's child views so recycled rows skip the lookups.
		 */
		private final class ViewHolder {
			public TextView eventText;
			public TextView timeText;
			public TextView qualityText;
			public android.widget.FrameLayout eventLayout;
		}
	}
}
