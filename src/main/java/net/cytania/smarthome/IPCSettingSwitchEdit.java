/*
 * Lets the user edit one smart device received through the intent and save or delete it on the
 * camera connection selected in ActivityMain. onCreate first reads the device, then picks a layout
 * by its kind, then binds the views with initViews, and last copies the device's weekday mask and
 * flags into them with refreshViews. Kind 36 uses the bed layout: its schedule is stored as hours
 * and minutes, and it has temperature and humidity alarms. Every other kind stores its schedule as
 * seconds and has on and off checks. Save and delete each wait on a worker thread, send one
 * command, put the device and an action string in the result intent, and finish.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.p2p.protocol.Room;
import com.p2p.protocol.CommandFrame;
import com.widget.time.TimePicker2;
import com.widget.time.TimePickerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class IPCSettingSwitchEdit extends Activity implements OnItemClickListener {

	/**
	 * Filled on the first call of getDeviceTypeName or loadIntentDevice and kept in a static
	 * field, so every instance reads the same array.
	 */
	private static String[] deviceTypeNames						= null;
	
	/**
	 * Maps a device kind, plus a sub-type for some kinds, to an index in the
	 * ENUM_SMART_DEVICE_LIST resource array. For example, kind 7 with cmdType 23 gives entry 38
	 * instead of entry 7, and kind 11 with any non-zero cmdType gives entry 20.
	 */
	public static final String getDeviceTypeName(Context ctx, int kind, int cmdType) {
		if(deviceTypeNames == null) {
			deviceTypeNames = ctx.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
		}
		
		String txt = "";
		
		// The array index does not always equal the kind. For example, kind 18 reads entry 23 and
		// kind 180 reads entry 24, so a new kind needs its own case with the right index.
		switch(kind) {
		case 6:
			txt = deviceTypeNames[7];
			break;
		case 7:
			txt = deviceTypeNames[7];
			if(cmdType == 23 || cmdType == 24) {
				txt = deviceTypeNames[38];
			}
			break;
		case 8:
			txt = deviceTypeNames[8];
			break;
		case 11:
			txt = deviceTypeNames[11];
			if(cmdType != 0) {
				txt = deviceTypeNames[20];
			}
			break;
		case 12:
			txt = deviceTypeNames[12];
			if(cmdType == 8) {
				txt = ctx.getResources().getString(R.string.txt_switch_valve_water_pro);
			}
			break;
		case 16:
			txt = deviceTypeNames[16];
			break;
		case 18:
			txt = deviceTypeNames[23];
			break;
		case 19:
			txt = deviceTypeNames[25];
			break;
		case 20:
			txt = deviceTypeNames[26];
			break;
		case 21:
			txt = deviceTypeNames[27];
			break;
		case 22:
			txt = deviceTypeNames[28];
			break;
		case 23:
			txt = deviceTypeNames[18];
			break;
		case 27:
			txt = deviceTypeNames[31];
			break;
		case 28:
			txt = deviceTypeNames[32];
			break;
		case 31:
			txt = deviceTypeNames[35];
			break;
		case 33:
			txt = deviceTypeNames[37];
			break;
		case 35:
			txt = deviceTypeNames[39];
			break;
		case 36:
			txt = deviceTypeNames[40];
			break;
		case 180:
			txt = deviceTypeNames[24];
			break;
		default:
			// Any kind without a case gets the fsk_type_unknown string rather than an empty
			// string.
			txt = ctx.getText(R.string.fsk_type_unknown).toString();
			break;
		}
		
		return txt;
	}
	
	/**
	 * Shows the message as the dialog title, with an OK button that only closes the dialog.
	 */
	private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(msg.toString());
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	/**
	 * The label shown in the first row of the settings list: a text looked up through
	 * MessageTable, or the device type name.
	 */
	private String deviceName										= null;
	private List<String> settingLabels								= null;
	private List<String> settingValues								= null;
	private ListView settingList									= null;
	private TextView backButton										= null;
	private Button closeButton										= null;
	private Button deleteButton										= null;
	private Button saveButton										= null;
	private CommandFrame device										= null;
	private CheckedTextView timeCtrlCheck							= null;
	private CheckedTextView onCheck									= null;
	private CheckedTextView offCheck								= null;
	private CheckedTextView tempAlarmCheck							= null;
	private CheckedTextView humidAlarmCheck							= null;
	private EditText tempAlarmEdit									= null;
	private EditText humidAlarmEdit									= null;
	private LinearLayout weekDayMaskLayout							= null;
	private LinearLayout timeCtrlLayout								= null;
	private View timeCtrlLine										= null;
	private TextView startTimeText									= null;
	private TextView endTimeText									= null;
	private TextView switchNameText									= null;
	private EditText nameEdit										= null;
	private ProgressDialog progressDialog							= null;
	
	/**
	 * Expects a fixed "YYYY-MM-DD HH:MM" layout and reads fields by position only, without
	 * checking the separators. It fills time[0..4] and returns false on null input or on a field
	 * that is not a number.
	 */
	private boolean parseDateTime (String dateTime, int []time) {
		if(dateTime == null)return false;
		
		// Each substring needs the string to be at least 16 characters long.
		String year = dateTime.substring(0, 4);
		String month= dateTime.substring(5, 7);
		String day = dateTime.substring(8, 10);
		String hour = dateTime.substring(11, 13);
		String minute = dateTime.substring(14, 16);
	
		boolean result = true;
		try {
			time[0] = Integer.parseInt(year);
			time[1] = Integer.parseInt(month);
			time[2] = Integer.parseInt(day);
			time[3] = Integer.parseInt(hour);
			time[4] = Integer.parseInt(minute);
		}
		catch(NumberFormatException e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Must run before setContentView, because onCreate chooses the layout from the kind of the
	 * device loaded here.
	 */
	protected void loadIntentDevice() {
		device = (CommandFrame) getIntent().getSerializableExtra("intent_smartdevice_object");
		
		if(deviceTypeNames == null) {
			deviceTypeNames = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
		}
		
		// Kind 36 keeps its schedule as separate hour and minute bytes. Other kinds keep it as
		// seconds since midnight, so only one of the two sets of fields is loaded.
		if(device.getKind() != 36) {
			startSeconds = device.getStartSeconds();
			endSeconds = device.getEndSeconds();
		}
		else {
			startHour = device.getStartHour();
			startMinute = device.getStartMinute();
			endHour = device.getEndHour();
			endMinute = device.getEndMinute();
		}
		
		// The extra data bytes are turned into a message key. When the trimmed key is empty, the
		// type name is used instead. The kind is masked with 0xff so that a negative byte value
		// still matches the positive cases in getDeviceTypeName.
		String msgkey = (new String(device.getExtData())).trim();
		if(msgkey.equals("")) {
			deviceName = getDeviceTypeName(this, device.getKind() & 0xff, device.getMainType());
		}
		else {
			deviceName = MessageTable.getMessage(msgkey);
		}
	}
	
	/**
	 * The room the device is assigned to. It starts as the device token, can change through the
	 * room picker, and is written back to the device token only when the user saves.
	 */
	private int roomId =0;
	
	/**
	 * Binds the views and listeners and fills them from the device and the start and end fields
	 * that loadIntentDevice set. The weekday boxes and check states are applied later, in
	 * refreshViews.
	 */
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(navClickListener);
		
		closeButton = (Button) findViewById(R.id.id_btn_close);
		deleteButton = (Button) findViewById(R.id.id_btn_del);
		// Kind 7 devices with main types 101, 102, 104, 105, 107, 108, 110 or 111 get no delete
		// button, and neither do kinds 21 and 22. INVISIBLE keeps the button's space in the
		// layout.
		if(device.getKind() == 7) {
			switch(device.getMainType()) {
			case 101:
			case 102:
			case 104:
			case 105:
			case 107:
			case 108:
			case 110:
			case 111:
				deleteButton.setVisibility(View.INVISIBLE);
				break;
			default:
				deleteButton.setVisibility(View.VISIBLE);
				break;
			}
		}
		else if(device.getKind() == 21 || device.getKind() == 22) {
			deleteButton.setVisibility(View.INVISIBLE);
		}
		else {
			deleteButton.setVisibility(View.VISIBLE);
		}
		
		saveButton = (Button) findViewById(R.id.id_btn_save);
		
		weekDayMaskLayout = (LinearLayout) findViewById(R.id.linear_weekDayMask);
		
		timeCtrlLayout = (LinearLayout) findViewById(R.id.linear_timectrl);
		timeCtrlLine = findViewById(R.id.linear_timectrl_line);
		settingList = (ListView) findViewById(R.id.setting_item);
		

		nameEdit = (EditText) findViewById(R.id.sw_text);
		switchNameText = (TextView) findViewById(R.id.sw_name);
		
		closeButton.setOnClickListener(navClickListener);
		deleteButton.setOnClickListener(deleteClickListener);
		saveButton.setOnClickListener(saveClickListener);
		
		// This text is what the save listener checks for length and what saveDevice writes back as
		// the name.
		nameEdit.setText(device.getName());
		
		startTimeText = (TextView) findViewById(R.id.txt_start_timectrl);
		startTimeText.setOnClickListener(navClickListener);
		endTimeText = (TextView) findViewById(R.id.txt_end_timectrl);
		endTimeText.setOnClickListener(navClickListener);
		
		String t1, t2;
		
		// For example, startSeconds 30600 is shown as "08:30" by formatSeconds, while kind 36
		// formats its stored hour and minute bytes directly.
		if(device.getKind() != 36) {
			t1 = formatSeconds(startSeconds);
			startTimeText.setText(t1);
			t2 = formatSeconds(endSeconds);
		}
		else {
			t1 = String.format("%02d:%02d", startHour, startMinute);
			startTimeText.setText(t1);
			t2 = String.format("%02d:%02d", endHour, endMinute);
		}
		
		endTimeText.setText(t2);
		
		// Hides the soft keyboard when Done is pressed. Returning false still lets the system run
		// its default handling of the action.
		nameEdit.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					nameEdit.clearFocus();

					IBinder binder = nameEdit.getWindowToken();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(binder,
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		
		timeCtrlCheck = (CheckedTextView) findViewById(R.id.checkedTextView1);
		// Toggles the schedule section: the weekday row, the start and end times and the divider
		// are shown or hidden together.
		timeCtrlCheck.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(timeCtrlCheck.isChecked()) {
					timeCtrlCheck.setChecked(false);
					weekDayMaskLayout.setVisibility(View.GONE);
					timeCtrlLayout.setVisibility(View.GONE);
					timeCtrlLine.setVisibility(View.GONE);
				}
				else {
					timeCtrlCheck.setChecked(true);
					weekDayMaskLayout.setVisibility(View.VISIBLE);
					timeCtrlLayout.setVisibility(View.VISIBLE);
					timeCtrlLine.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Only the bed layout has the alarm views. The null checks skip an alarm if its views are
		// missing from the layout.
		if(device.getKind() == 36) {
			tempAlarmCheck = (CheckedTextView) findViewById(R.id.chkAlmTemp);
			humidAlarmCheck = (CheckedTextView) findViewById(R.id.chkAlmHumid);
			tempAlarmEdit = (EditText) findViewById(R.id.et_alm_temp);
			humidAlarmEdit = (EditText) findViewById(R.id.et_alm_humid);
			
			// The stored bytes are masked with 0xff to give 0 to 255. A value of 0 means the alarm
			// is off, so the check is cleared and the box shows "0".
			int temp = device.getAlarmTemperature() & 0xff;
			int humid = device.getAlarmHumidity() & 0xff;
			
			if(tempAlarmCheck != null) {
				if(temp == 0) {
					tempAlarmCheck.setChecked(false);
					tempAlarmEdit.setText("0");
				}
				else {
					tempAlarmCheck.setChecked(true);
					tempAlarmEdit.setText(Integer.toString(temp));
				}
				
				// Turning the alarm off writes "0" to the box. Turning it on restores the device's
				// stored threshold, or 40 if none is stored. The value stored on the device, not
				// the last typed text, is what comes back.
				tempAlarmCheck.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int temp = 0;
						
						if(tempAlarmCheck.isChecked()) {
							tempAlarmCheck.setChecked(false);
						}
						else {
							tempAlarmCheck.setChecked(true);
							temp = device.getAlarmTemperature() & 0xff;
							if(temp == 0) {
								temp = 40;
							}
						}
						
						tempAlarmEdit.setText(Integer.toString(temp));
					}
				});
			}
			
			if(humidAlarmCheck != null) {
				if(humid == 0) {
					humidAlarmCheck.setChecked(false);
					humidAlarmEdit.setText("0");
				}
				else {
					humidAlarmCheck.setChecked(true);
					humidAlarmEdit.setText(Integer.toString(humid));
				}
				
				// Works like the temperature toggle, but falls back to 70 when the device has no
				// stored humidity threshold.
				humidAlarmCheck.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int humid = 0;
						
						if(humidAlarmCheck.isChecked()) {
							humidAlarmCheck.setChecked(false);
						}
						else {
							humidAlarmCheck.setChecked(true);
							humid = device.getAlarmHumidity() & 0xff;
							if(humid == 0) {
								humid = 70;
							}
						}
						
						humidAlarmEdit.setText(Integer.toString(humid));
					}
				});
			}
		}
		else {
			// The on and off checks toggle on their own. saveDevice writes them to bit 2 and bit 3
			// of the device.
			onCheck = (CheckedTextView) findViewById(R.id.checkedOn);
			onCheck.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onCheck.setChecked(onCheck.isChecked() ? false : true);
				}
			});
			
			offCheck = (CheckedTextView) findViewById(R.id.checkedOff);
			offCheck.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					offCheck.setChecked(offCheck.isChecked() ? false : true);
				}
			});
		}
		
		// The list always has two rows: row 0 shows the device type or message name, and row 1
		// shows the room. onItemClick opens the room picker only for row 1.
		String list_item[] = getResources().getStringArray(
				R.array.setting_item_switch_set);
		settingLabels = new ArrayList<String>();
		settingValues = new ArrayList<String>();
		settingLabels.add(list_item[0]);
		settingLabels.add(list_item[1]);
		if (device != null) {
			settingValues.add(deviceName);
			// Rooms are looked up in the live-view connection's room list. A room whose kind is 1
			// shows the fsk_room_default string instead of its own name.
			roomId = device.getToken();

			if (ActivityLiveView_v3.cameraConnection != null) {
				for (Room room : ActivityLiveView_v3.cameraConnection.rooms) {
					if (room.getId() == device.getToken()) {
						if (room.getKind() == 1) {
							settingValues
									.add(getString(R.string.fsk_room_default));
						} else {
							settingValues.add(room.getName());
						}
						break;
					}
				}
			}
		}

		if (settingValues.size() < 2)	// the device's room is not in the room list
			settingValues.add("");
		// settingValues now has one entry per label, so onActivityResult can safely replace index
		// 1.
		AlarmEditAdapter adapter = new AlarmEditAdapter(this, settingLabels,
				settingValues);
		settingList.setAdapter(adapter);
		settingList.setOnItemClickListener(this);
	}

	private int timePickerMode = 0;					//different usage with the same widget
	private String[] dateTimeStrings = null;
	private TimePicker2 timePicker = null;
	private String timeText;						//for timectrl: endTime start from start+1
	
	/**
	 * Must run after initViews, because it uses the check views bound there. It also sets
	 * timePickerMode to 2 and loads the DATE_TIME_STR labels that createTimePickerView passes to
	 * the picker.
	 */
	protected void refreshViews() {
		if(device == null)return;
		
		byte code1;
		boolean on = false, off = false;
		
		timePickerMode = 2;
		
		// For kind 36, one flag, isBit2Alt, decides whether the schedule is shown, and the weekday
		// mask comes from getBedWeekdays.
		if(device.getKind() == 36) {
			boolean flag = device.isBit2Alt();
			code1 = device.getBedWeekdays();
			
			if(flag) {
				timeCtrlCheck.setChecked(true);
				weekDayMaskLayout.setVisibility(View.VISIBLE);
				timeCtrlLayout.setVisibility(View.VISIBLE);
				timeCtrlLine.setVisibility(View.VISIBLE);
			}
			else {
				timeCtrlCheck.setChecked(false);
				weekDayMaskLayout.setVisibility(View.GONE);
				timeCtrlLayout.setVisibility(View.GONE);
				timeCtrlLine.setVisibility(View.GONE);
			}
		}
		else {
			on = device.isBit2();
			off = device.isBit3();
			code1 = device.getWeekdays();
			
			// For other kinds there is no separate enabled flag: the schedule counts as on when
			// either the on bit or the off bit is set.
			if(on == false && off == false) {
				timeCtrlCheck.setChecked(false);
				onCheck.setChecked(false);
				offCheck.setChecked(false);
				
				weekDayMaskLayout.setVisibility(View.GONE);
				timeCtrlLayout.setVisibility(View.GONE);
				timeCtrlLine.setVisibility(View.GONE);
			}
			else {
				timeCtrlCheck.setChecked(true);
				weekDayMaskLayout.setVisibility(View.VISIBLE);
				timeCtrlLayout.setVisibility(View.VISIBLE);
				timeCtrlLine.setVisibility(View.VISIBLE);
				
				if(on) {
					onCheck.setChecked(true);
				}
				else {
					onCheck.setChecked(false);
				}
				
				if(off) {
					offCheck.setChecked(true);
				}
				else {
					offCheck.setChecked(false);
				}
			}
		}
		
		// Bit 0x01 maps to chkbox0, and each higher bit up to 0x40 maps to the next box up to
		// chkbox6. saveDevice rebuilds the mask with the same mapping.
		if((code1&0x01) == 0x01)
			((CheckBox) findViewById(R.id.chkbox0)).setChecked(true);
		else ((CheckBox) findViewById(R.id.chkbox0)).setChecked(false);
	
		if((code1&0x02) == 0x02)
			((CheckBox) findViewById(R.id.chkbox1)).setChecked(true);
		else ((CheckBox) findViewById(R.id.chkbox1)).setChecked(false);
		
		if((code1&0x04) == 0x04)
			((CheckBox) findViewById(R.id.chkbox2)).setChecked(true);
		else ((CheckBox) findViewById(R.id.chkbox2)).setChecked(false);
		
		if((code1&0x08) == 0x08)
			((CheckBox) findViewById(R.id.chkbox3)).setChecked(true);
		else ((CheckBox) findViewById(R.id.chkbox3)).setChecked(false);
		
		if((code1&0x10) == 0x10)
			((CheckBox) findViewById(R.id.chkbox4)).setChecked(true);
		else ((CheckBox) findViewById(R.id.chkbox4)).setChecked(false);
		
		if((code1&0x20) == 0x20)
			((CheckBox) findViewById(R.id.chkbox5)).setChecked(true);
		else ((CheckBox) findViewById(R.id.chkbox5)).setChecked(false);

		if((code1&0x40) == 0x40)
			((CheckBox) findViewById(R.id.chkbox6)).setChecked(true);
		else ((CheckBox) findViewById(R.id.chkbox6)).setChecked(false);
		
		dateTimeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);
	}
	
	/**
	 * Reads a fixed "HH:MM" string by position into time[0] (hour) and time[1] (minute). It
	 * returns false on null or on non-numeric fields.
	 */
	public boolean parseTime (String dateTime, int []time) {
		if(dateTime == null)
			return false;
		
		String hour = dateTime.substring(0, 2);
		String minute = dateTime.substring(3, 5);
	
		boolean result = true;
		try {
			time[0] = Integer.parseInt(hour);
			time[1] = Integer.parseInt(minute);
		}
		catch(NumberFormatException e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Hold the edited schedule for kind 36. The picker dialogs update them along with the seconds
	 * fields, and saveDevice writes them to the device.
	 */
	private byte startHour = 0;
	private byte startMinute = 0;
	private byte endHour = 0;
	private byte endMinute = 0;
	/**
	 * Seconds since midnight for non-36 kinds. For example, 07:45 becomes 7*3600 + 45*60 = 27900.
	 */
	private int startSeconds;
	private int endSeconds;
	
	/**
	 * A snapshot of the seven weekday boxes, taken by hasCheckedDay. saveDevice reads these
	 * fields, not the boxes, so hasCheckedDay must run first, as the save listener does.
	 */
	private boolean dayChecked1, dayChecked2, dayChecked3, dayChecked4, dayChecked5, dayChecked6, dayChecked0;
	
	/**
	 * Copies each box's state into its dayChecked field as a side effect, then reports whether any
	 * day is selected.
	 */
	private boolean hasCheckedDay() {
		CheckBox dayCheckBox = (CheckBox) findViewById(R.id.chkbox0);
		IPCSettingSwitchEdit.this.dayChecked0 = dayCheckBox.isChecked();
		
		dayCheckBox = (CheckBox) findViewById(R.id.chkbox1);
		IPCSettingSwitchEdit.this.dayChecked1 = dayCheckBox.isChecked();
		
		dayCheckBox = (CheckBox) findViewById(R.id.chkbox2);
		IPCSettingSwitchEdit.this.dayChecked2 = dayCheckBox.isChecked();
		
		dayCheckBox = (CheckBox) findViewById(R.id.chkbox3);
		IPCSettingSwitchEdit.this.dayChecked3 = dayCheckBox.isChecked();
		
		dayCheckBox = (CheckBox) findViewById(R.id.chkbox4);
		IPCSettingSwitchEdit.this.dayChecked4 = dayCheckBox.isChecked();
		
		dayCheckBox = (CheckBox) findViewById(R.id.chkbox5);
		IPCSettingSwitchEdit.this.dayChecked5 = dayCheckBox.isChecked();
		
		dayCheckBox = (CheckBox) findViewById(R.id.chkbox6);
		IPCSettingSwitchEdit.this.dayChecked6 = dayCheckBox.isChecked();
		
		if(IPCSettingSwitchEdit.this.dayChecked0 || IPCSettingSwitchEdit.this.dayChecked1 || 
				IPCSettingSwitchEdit.this.dayChecked2 || IPCSettingSwitchEdit.this.dayChecked3 ||
				IPCSettingSwitchEdit.this.dayChecked4 || IPCSettingSwitchEdit.this.dayChecked5 ||
				IPCSettingSwitchEdit.this.dayChecked6) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Writes the edited fields into the device, serialises it with toBytes, and sends it as
	 * command 136 on the selected camera. Success means sendCommand returned zero or more.
	 */
	private boolean saveDevice() {
		if(device == null) {
			return false;
		}
		
		// A name that is blank after trimming keeps the old name. Any other text is stored as
		// typed, spaces included.
		device.setName("".equals(nameEdit.getText().toString().trim()) ? device.getName() : nameEdit.getText().toString());
		
		// Each day adds a different bit once, so adding them gives the same result as OR. For
		// example, days 0 and 2 give 0x01 + 0x04 = 0x05, and all seven days give 0x7F, which still
		// fits in a signed byte.
		byte code1 = 0;
		
		if(IPCSettingSwitchEdit.this.dayChecked0) {
			code1 += 0x01;
		}
		
		if(dayChecked1) {
			code1 += 0x02;
		}
		if(dayChecked2) {
			code1 += 0x04;
		}
		if(dayChecked3) {
			code1 += 0x08;
		}
		if(dayChecked4) {
			code1 += 0x10;
		}
		if(dayChecked5) {
			code1 += 0x20;
		}
		if(dayChecked6) {
			code1 += 0x40;
		}
		
		// Kind 36 stores the schedule check in bit2Alt and hour and minute fields. Other kinds
		// store the on and off checks and seconds, and also copy the weekday mask into code2.
		if(device.getKind() == 36) {
			if(timeCtrlCheck.isChecked()) {
				device.setBit2Alt(true);
			}
			else {
				device.setBit2Alt(false);
			}
			
			//for airbed timectrl
			device.setBedWeekdays(code1);
			device.setStartHour(startHour);
			device.setStartMinute(startMinute);
			device.setEndHour(endHour);
			device.setEndMinute(endMinute);
		}
		else {
			device.setBit2(onCheck.isChecked());
			device.setBit3(offCheck.isChecked());
			
			device.setWeekdays(code1);
			device.setCode2(code1);
			
			device.setStartSeconds(startSeconds);  //start
			device.setEndSeconds(endSeconds);  //end
		}
		
		int result = 0;
		int cameraIndex = ActivityMain.selectedDeviceIndex;
		// A negative selectedDeviceIndex means no camera is selected. The method shows an error
		// and reports failure without sending anything.
		if (cameraIndex < 0) {
			DialogHelper.showMessage(this, getResources().getString(
					R.string.err_invalid_index));
			return false;
		}

		CameraConnection camera = ActivityMain.devices.get(cameraIndex);
		byte[] cmd_data = device.toBytes();

		result = camera.sendCommand(136, cmd_data, cmd_data.length);
		return result >= 0;
	}
	
    /**
     * Drops leftover seconds. For example, 30659 gives hour 8 and (30659 - 28800) / 60 = 30
     * minutes, so "08:30".
     */
    protected String formatSeconds(int seconds) {
    	return String.format("%02d:%02d", seconds/3600, (seconds-seconds/3600*3600)/60);
    }
	
	/**
	 * Builds the picker view and keeps the picker in the timePicker field, which the dialog's OK
	 * handler then reads. In mode 1 it seeds year to minute from the text or from now; in mode 2
	 * it seeds only hour and minute. Values that are not set stay -1.
	 */
	protected View createTimePickerView(String text, int which) {
		int trueValues[] = {-1,-1,-1,-1,-1};
		int oldValues[] = {-1,-1,-1,-1,-1};
		
		boolean parseOk = false;
		
		Calendar calendar = Calendar.getInstance();
		
		if(timePickerMode == 1) { 
			if(text.charAt(0) >= '0' && text.charAt(0) <= '9') {
				parseOk = parseDateTime(text, oldValues);
			}
			
			if(parseOk) {
				trueValues[0] = oldValues[0]; //year
				// The parsed month is 1 to 12, while Calendar and the picker's month are 0-based,
				// so 1 is subtracted to match the Calendar.MONTH fallback.
				trueValues[1] = oldValues[1] - 1; //month
				trueValues[2] = oldValues[2];
				trueValues[3] = oldValues[3];
				trueValues[4] = oldValues[4];
			}
			else {
				trueValues[0] = calendar.get(Calendar.YEAR);
				trueValues[1] = calendar.get(Calendar.MONTH);
				trueValues[2] = calendar.get(Calendar.DAY_OF_MONTH);
				trueValues[3] = calendar.get(Calendar.HOUR_OF_DAY);
				trueValues[4] = calendar.get(Calendar.MINUTE);
			}
		}
		else if(timePickerMode == 2) { 
			// Text that does not start with a digit, such as a placeholder, leaves the hour and
			// minute at -1.
			if(text.charAt(0) >= '0' && text.charAt(0) <= '9') {
				try {
					trueValues[3] = Integer.parseInt(text.substring(0, 2));
					trueValues[4] = Integer.parseInt(text.substring(3, 5));
				}
				catch(NumberFormatException e) {
					e.printStackTrace();
					trueValues[4] = -1;
				}
			}
			
			// the end time picker starts one minute after the start time
			if(which == 2) {
				// The value is always read from the start time label, so the end picker is seeded
				// from the start time and not from the current end text.
				trueValues[3] = Integer.parseInt(startTimeText.getText().toString().substring(0, 2));
				trueValues[4] = Integer.parseInt(startTimeText.getText().toString().substring(3, 5)) + 1;
				
				// Carries a full minute into the hour. For example, a start of 08:59 gives 09:00.
				if(trueValues[4] == 60) {
					trueValues[3] = trueValues[3] + 1;
					trueValues[4] = 0;
				}
				
				timeText = String.format("%02d:%02d", trueValues[3], trueValues[4]);
			}
		}
		
		View contentView = LayoutInflater.from(this).inflate(R.layout.timepicker, null);
		TimePickerConfig config = new TimePickerConfig(this);
		
		// Picker mode 0 is used for date and time, and mode 3 for hour and minute only.
		timePicker = new TimePicker2(contentView, timePickerMode == 1 ? 0 : 3, dateTimeStrings);
		timePicker.screenHeight = config.getScreenHeight();
		timePicker.setDateTime(trueValues[0], trueValues[1], trueValues[2], trueValues[3], trueValues[4]);
		
		String title = getResources().getString(R.string.txt_scene_time_select);
		String YES = getResources().getString(R.string.btn_ok);
		String NO = getResources().getString(R.string.btn_cancel);
		
		return contentView;
	}
	
    /**
     * Handles back, close and both time labels. The time dialogs put the OK text on the negative
     * button slot, and that slot holds the handler that applies the chosen time.
     */
    private OnClickListener navClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent result = null;
			
			String YES = null;
			String NO = null;
			AlertDialog.Builder builder = null;
			
			switch(v.getId()) {
			// Back has no break and falls through into the close case. The check in that case
			// makes sure the device vibrates only once for either button.
			case R.id.btn_back:
				ActivityMain.vibrator.vibrate(150);

			case R.id.id_btn_close:
				if (v.getId() == R.id.id_btn_close)
					ActivityMain.vibrator.vibrate(150);
				
				result = new Intent();
				setResult(RESULT_CANCELED, result);
				finish();
				break;
				
			case R.id.txt_start_timectrl:
				ActivityMain.vibrator.vibrate(150);
				
				View contentView = createTimePickerView(startTimeText.getText().toString(), 1);
				
				YES = getResources().getString(R.string.btn_ok);
				NO = getResources().getString(R.string.btn_cancel);
				new AlertDialog.Builder(IPCSettingSwitchEdit.this)
					.setTitle(getResources().getString(R.string.txt_scene_time_select))
					.setView(contentView)
					.setNegativeButton(YES,	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String str = timePicker.getTime();
							startTimeText.setText(str);
							
							// The chosen "HH:MM" is stored two ways: as bytes for kind 36 and as
							// seconds for other kinds. saveDevice then uses whichever fits the
							// device.
							int[] time = new int[5];
							String t = timePicker.getTime();
							parseTime(t, time);
							startTimeText.setText(t);
							startHour = (byte) time[0];
							startMinute = (byte) time[1];
							
							startSeconds = time[0]*60*60 + time[1]*60;
						}
					})
					.setPositiveButton(NO, null)
					.show();
				
				break;
				
			case R.id.txt_end_timectrl:
				ActivityMain.vibrator.vibrate(150);
				
				// Passing which = 2 makes the end picker start one minute after the current start
				// time.
				View contentView1 = createTimePickerView(endTimeText.getText().toString(), 2);
				
				YES = getResources().getString(R.string.btn_ok);
				NO = getResources().getString(R.string.btn_cancel);
				new AlertDialog.Builder(IPCSettingSwitchEdit.this)
					.setTitle(getResources().getString(R.string.txt_scene_time_select))
					.setView(contentView1)
					.setNegativeButton(YES,	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int[] time = new int[5];
							String t = timePicker.getTime();
							parseTime(t, time);
							endTimeText.setText(t);
							endHour = (byte) time[0];
							endMinute = (byte) time[1];
							
							endSeconds = time[0]*60*60 + time[1]*60;
						}
					})
					.setPositiveButton(NO, null)
					.show();
				
				break;
			}
		}
	};
	
    /**
     * After the user confirms, a worker thread waits one second, removes matching entries from
     * ActivityMain.channelList, and sends command 134 with an 8-byte payload that starts with the
     * device id. It then finishes with action "delete".
     */
    private OnClickListener deleteClickListener = new OnClickListener() {
		public void onClick(View v) {
			ActivityMain.vibrator.vibrate(150);
			
			if(device == null) {
				return;
			}
			
			StringBuffer originalString = new StringBuffer();
			originalString.append(getText(R.string.tips_del4)).append(" '")
				.append(device.getName()).append("' ?");
			
			new AlertDialog.Builder(IPCSettingSwitchEdit.this)
				.setTitle(getText(R.string.tips_del1))
				.setMessage(originalString.toString())
				.setNegativeButton(getText(R.string.btn_yes),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								progressDialog = ProgressDialog.show(IPCSettingSwitchEdit.this, null, getString(R.string.device_deleting));
								new Thread() {
									@Override
									public void run() {
										boolean finished = false;
										
										try {
											sleep(1000);
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											int result = 0;
											int cameraIndex = ActivityMain.selectedDeviceIndex;
											if (cameraIndex < 0) {
												DialogHelper.showMessage(
														IPCSettingSwitchEdit.this, 
														getResources().getString(R.string.err_invalid_index));
											}
											else {
												CameraConnection camera = ActivityMain.devices.get(cameraIndex);
												// The payload is zero-filled, so any bytes after the
												// copied id stay 0.
												byte[] data = new byte[8];
												Arrays.fill(data, (byte) 0);
												byte[] devId = ByteUtils.intToBytes(device.getId());
												byte[] devData = device.getAddress();
												
												// A device whose first three address bytes are all
												// zero is matched by id, and only the first match is
												// removed. The break ends the loop right after the
												// remove. Otherwise every frame with the same first
												// three address bytes is removed, through the
												// iterator.
												if(devData[0] == 0 && devData[1] == 0 && devData[2] == 0) {
													for(CommandFrame frame : ActivityMain.channelList) {
														if(frame.getId() == device.getId()) {
															ActivityMain.channelList.remove(frame);
															break;
														}
													}
												}
												else {
													for (Iterator<CommandFrame> iter = ActivityMain.channelList.iterator(); iter.hasNext();) {
														CommandFrame frame = iter.next();
														byte[] data_frame = frame.getAddress();

														if((devData[0] == data_frame[0])&&(devData[1] == data_frame[1])&&(devData[2] == data_frame[2])) {
															iter.remove();
														}
													}
												}
												
												System.arraycopy(devId, 0, data, 0, devId.length);
													
												android.util.Log.i("IPCSettingSwitchEdit", "IOCTRL_TYPE_DEL_SMART_DEVICE_REQ");
												// The local list has already been changed at this
												// point, whatever the command returns.
												result = camera.sendCommand(134, data, data.length);
												
												if (result >= 0) {
													finished = true;
												}
											}
											
											Intent intent = new Intent();
											intent.putExtra("intent_smartdevice_object", device);
											intent.putExtra("action", "delete");
											// Result code 1 (Activity.RESULT_FIRST_USER) means the
											// command was sent, and 0 (RESULT_CANCELED) means it
											// failed or no camera was selected.
											setResult(finished ? 1 : 0, intent);
											progressDialog.dismiss();
											finish();
										}
									}
								}.start();

							}
						})
				.setPositiveButton(getText(R.string.btn_no),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
		}
	};
	/**
	 * Checks the input in this order: name length, empty name, a day picked when the schedule is
	 * on, and the bed alarm ranges. Only if all pass does it save on a worker thread and finish
	 * with action "save".
	 */
	private OnClickListener saveClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Called before any other check, so the dayChecked fields are current when saveDevice
			// runs later.
			boolean b = hasCheckedDay();
			
			ActivityMain.vibrator.vibrate(150);
			
			if (IPCSettingSwitchEdit.this.nameEdit.length() > 32) {
				showAlert(getResources().getString(
						R.string.dev_name_too_long));
				return;
			}

			if (IPCSettingSwitchEdit.this.nameEdit.length() == 0) {
				showAlert(getResources().getString(
						R.string.dev_name_cannot_be_null));
				// An empty name is restored to the device's current name, so the user can try
				// again.
				IPCSettingSwitchEdit.this.nameEdit.setText(device.getName());
				return;
			}
			
			// The room id is stored even if a later check returns early. The device object is
			// changed, but nothing is sent.
			device.setToken(roomId);
			
			if(timeCtrlCheck.isChecked() && !b) {
				showAlert(getResources().getString(
						R.string.at_least_one_week_day));
				return;
			}
			else {
				if(device.getKind() == 36) {
					if(tempAlarmCheck != null && tempAlarmCheck.isChecked()) {
						int temp;
						try {
							temp = Integer.parseInt(tempAlarmEdit.getText().toString());
						}
						catch(NumberFormatException e) {
							temp = -1;
						}
						
						// The accepted temperature is 10 to 50. Text that is not a number becomes
						// -1, which falls outside the range and shows the warning.
						if(temp < 10 || temp > 50) {
							showAlert(getResources().getString(
									R.string.txt_bed_alm_temp_set_warning));
							return;
						}
						else {
							device.setAlarmTemperature((byte) temp);
						}
					}
					else {
						// An alarm that is off is stored as 0. refreshViews and initViews read 0
						// as off.
						device.setAlarmTemperature((byte) 0);
					}
					
					if(humidAlarmCheck != null && humidAlarmCheck.isChecked()) {
						int humid;
						try {
							humid = Integer.parseInt(humidAlarmEdit.getText().toString());
						}
						catch(NumberFormatException e) {
							humid = -1;
						}
						
						// The accepted humidity is 30 to 90, checked the same way as the
						// temperature.
						if(humid < 30 || humid > 90) {
							showAlert(getResources().getString(
									R.string.txt_bed_alm_humid_set_warning));
							return;
						}
						else {
							device.setAlarmHumidity((byte) humid);
						}
					}
					else {
						device.setAlarmHumidity((byte) 0);
					}
				}
			}
			
			progressDialog = ProgressDialog.show(IPCSettingSwitchEdit.this, null, getString(R.string.settings_saving));
			new Thread() {
				@Override
				public void run() {
					boolean finished = false;
					
					try {
						sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs in finally, so the save is still attempted if the one-second sleep
						// is interrupted.
						finished = saveDevice();
						
						Intent intent = new Intent();
						intent.putExtra("intent_smartdevice_object", device);
						intent.putExtra("action", "save");
						
						// The caller gets the same 1 or 0 result code as for delete, told apart by
						// the "action" extra.
						setResult(finished ? 1 : 0, intent);
						progressDialog.dismiss();
						finish();
					}
				}
			}.start();
		}
	};
	
	/**
	 * Row 1, the room row, opens ActivityRoom with the current room id, using request code 11. Row
	 * 0 does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 1:
			Intent intent = new Intent(this, ActivityRoom.class);
			intent.putExtra("room_id", roomId);
			startActivityForResult(intent, 11);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("IPCSettingSwitchEdit", "** onActivityResult **, requestCode " + requestCode
				+ " resultCode " + resultCode);
		if (requestCode == 11 && resultCode == RESULT_OK) {

			// Falls back to -1 when the picker returns no room id. If no room matches the id, the
			// row keeps its old text, while roomId still changes.
			roomId = data.getIntExtra("current_room_id", -1);
			if (ActivityLiveView_v3.cameraConnection != null) {
				for (Room room : ActivityLiveView_v3.cameraConnection.rooms) {
					if (room.getId() == roomId) {
						if (room.getKind() == 1) {
							settingValues.set(1,
									getString(R.string.fsk_room_default));
						} else {
							settingValues.set(1, room.getName());
						}
						((AlarmEditAdapter) settingList.getAdapter())
								.notifyDataSetChanged();
						break;
					}
				}
			}

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this editor is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		loadIntentDevice();
		
		int layoutId = R.layout.setting_switch_edit;
		// Kind 36 devices get the bed layout, with alarm views and no on or off checks. initViews
		// and refreshViews branch on the same kind test to match.
		if(device.getKind() == 36) {
			layoutId = R.layout.setting_switch_edit_bed;
		}
		
		setContentView(layoutId);
		initViews();
		refreshViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
