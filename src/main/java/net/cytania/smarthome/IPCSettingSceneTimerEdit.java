/*
 * An Android screen that edits the timer of one scene on the selected camera device. onCreate
 * looks up the scene by the intent's index in the live-view connection's scene list, decodes its
 * type, subtype, sequence and channel fields into one of three modes (none, one time, weekly
 * loop), and fills in the segment buttons, weekday checkboxes and time text. The user changes the
 * mode and picks a time in a picker dialog. Save writes the choices back into the same Scene
 * object and sends it as command 164 inside a 48-byte buffer. Device responses arrive through
 * onResponse and are handled on the UI thread.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.p2p.protocol.Scene;
import com.widget.time.TimePicker2;
import com.widget.time.TimePickerConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import my.android.control.segment.SegmentedGroup;

public class IPCSettingSceneTimerEdit extends Activity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, ResponseListener
{
	/**
	 * Set to -1, 0 or 1 by onCheckedChanged for the none, one-time and loop modes; nothing else in
	 * this class reads it.
	 */
	private int lastSelection;

	/**
	 * Scene id from the intent, matched against Scene.getDevId(); -1 means no scene was passed, so
	 * no name or timer is loaded.
	 */
	private int sceneIndex = -1;
	private boolean timerEnabled = false;

	private TextView sceneNameView = null;

	private LinearLayout weekDayMaskLayout = null;
	private LinearLayout timeCtrlLayout = null;
	private View weekDayMaskLine = null;
	private View timeCtrlLine = null;
	private TextView timeTextView = null;

	private TextView saveButton = null;

	private CheckBox weekDayBox0 = null;
	private CheckBox weekDayBox1 = null;
	private CheckBox weekDayBox2 = null;
	private CheckBox weekDayBox3 = null;
	private CheckBox weekDayBox4 = null;
	private CheckBox weekDayBox5 = null;
	private CheckBox weekDayBox6 = null;


	private RadioButton scheduleRadio1 = null;
	private RadioButton scheduleRadio2 = null;
	private RadioButton scheduleRadio3 = null;

	/**
	 * Refers to the Scene object held in the connection's scene list, not a copy, so the setters
	 * in sendSceneSettings change that shared object; while null, saving sends nothing.
	 */
	private Scene scheduleItem = null;
	private int scheduleType = 0;	//0 - none, 1 - one time, 2 - loop time

	private TextView backButton = null;

	private String sceneName = "";
	
	private TimePicker2 timePicker;
	private String[] dateTimeStrings = null;
	/**
	 * One-time trigger moment in epoch milliseconds, set from the stored scene in onCreate or from
	 * the picker; sendSceneSettings divides it by 1000.
	 */
	private long timestampMillis = 0;
	private int selectedIndex = -1;
	
	private ProgressDialog savingDialog = null;

	/**
	 * Registers this activity as the I/O-control listener of the currently selected device, so its
	 * replies reach onResponse; detachSession undoes this.
	 */
	protected void attachSession()
	{
		int index = ActivityMain.selectedDeviceIndex;

		if (index < 0)
		{
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
		}
		else
		{
			CameraConnection session = ActivityMain.devices.get(index);
			session.addIOCtrlListener(this);
		}
	}

	protected void detachSession()
	{
		int index = ActivityMain.selectedDeviceIndex;

		if (index < 0)
		{
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
		}
		else
		{
			CameraConnection session = ActivityMain.devices.get(index);
			session.removeIOCtrlListener(this);
		}
	}

	/**
	 * Called by the connection, possibly off the UI thread, so it only packs the code, status and
	 * payload into a Message and lets messageHandler do the work on the thread that created it.
	 */
	@Override
	public void onResponse(int what, Object status, byte[] data)
	{
		Message msg = messageHandler.obtainMessage();

		msg.what = what;
		msg.obj = status;

		if (data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}

		messageHandler.sendMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(parent.getId() != R.id.setting_item)
		{
			parent.getId();
		}
	}

	/**
	 * Reads fixed positions of "yyyy-MM-dd HH:mm" into parts as year, 1-based month, day, hour and
	 * minute; parts needs at least five slots. It returns false on null or on non-digit fields,
	 * but a string shorter than 16 characters makes substring throw instead.
	 */
	private boolean parseDateParts(String dateString, int[] parts)
	{
		if (dateString == null)
			return false;

		//yyyy-MM-dd HH:mm
		
		//年
		int year = 0;
        String y_str1 = dateString.substring(0, 1);
        String y_str2 = dateString.substring(1, 2);
        String y_str3 = dateString.substring(2, 3);
        String y_str4 = dateString.substring(3, 4);
        String y = y_str1 + y_str2 + y_str3 + y_str4;
        
        //月
        String M_str1 = dateString.substring(5, 6);
        String M_str2 = dateString.substring(6, 7);
        String M = M_str1 + M_str2 + "";
        
        //日
        String d_str1 = dateString.substring(8, 9);
        String d_str2 = dateString.substring(9, 10);
        String d = d_str1 + d_str2 + "";
        
        //时
        String h_str1 = dateString.substring(11, 12);
        String h_str2 = dateString.substring(12, 13);
        String h = h_str1 + h_str2 + "";
        
        //分
        String m_str1 = dateString.substring(14, 15);
        String m_str2 = dateString.substring(15, 16);
        String m = m_str1 + m_str2 + "";
        
        try
        {
            year = Integer.parseInt(y);
            parts[0] = year;

            int month = Integer.parseInt(M);
            parts[1] = month;

            int day = Integer.parseInt(d);
            parts[2] = day;

            int hour = Integer.parseInt(h);
            parts[3] = hour;

            int minute = Integer.parseInt(m);
            parts[4] = minute;
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
	}

	//HH:mm to seconds of the day, 0 if not parsable
	protected int parseTimeOfDay(String timeString)
	{
		boolean isAvail = false;
		int totalSeconds = 0;
		//hh:mm
		int hour = -1;
        String h_str1 = timeString.substring(0, 1);
        String h_str2 = timeString.substring(1, 2);
        String h = h_str1 + h_str2 + "";
        
        //分
        String m_str1 = timeString.substring(3, 4);
        String m_str2 = timeString.substring(4, 5);
        String m = m_str1 + m_str2 + "";
        try
        {
            hour = Integer.parseInt(h);
            int minute = Integer.parseInt(m);
            isAvail = true;
            totalSeconds = hour * 3600 + minute * 60;
        } catch (NumberFormatException e) { isAvail = false;
          e.printStackTrace();
          return totalSeconds;
        }


		return totalSeconds;
	}

	/**
	 * Only looks up the display name; the Scene object itself is looked up again in onCreate after
	 * the views exist.
	 */
	protected void loadSceneIndex()
	{
		sceneIndex = getIntent().getIntExtra("intent_scene_index", -1);

		if (sceneIndex >= 0)
		{
			if (ActivityLiveView_v3.cameraConnection != null)
			{
				for (Scene scene : ActivityLiveView_v3.cameraConnection.scenes)
				{
					if (scene.getDevId() == sceneIndex)
					{
						sceneName = scene.getName();
						break;
					}
				}
			}
		}
	}

	/**
	 * The buffer holds the int 2 from intToBytes at offset 0, then the serialized scene right
	 * after it, and the rest stays zero. The weekday mask and subType (mode minus one: 0 for one
	 * time, 1 for loop) are set first. Mode 0 then clears every field. Mode 1 sets type 1 and the
	 * trigger as epoch seconds. Mode 2 stores seconds of the day parsed from the shown text. These
	 * values decode back to the same mode in onCreate.
	 */
	protected void sendSceneSettings()
	{
		int index = ActivityMain.selectedDeviceIndex;

		if (index < 0)
		{
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
			return;
		}

		//no data of schedule item
		if(scheduleItem == null)
			return;

		int skip = 0;	//write offset

		byte[] data = new byte[48];

		byte[] skips = ByteUtils.intToBytes(2);
		System.arraycopy(skips, 0, data, skip, skips.length);
		skip += skips.length;

		scheduleItem.setSubType((byte)(scheduleType - 1));
		byte weekDayMask = buildWeekDayMask();
		scheduleItem.setChannel(weekDayMask);

		if (scheduleType == 0) //no need to set time and week
		{
			scheduleItem.setType((byte)0);
			scheduleItem.setSubType((byte)0);
			scheduleItem.setSequence(0);
			scheduleItem.setSubType((byte)0);
			scheduleItem.setChannel((byte)0);
			scheduleItem.setIndex(0);
		}
		else if (scheduleType == 1) //one time
		{
			// Integer division drops the milliseconds; the int cast keeps epoch seconds only while
			// they fit in 32 bits.
			int timestamp = (int)(timestampMillis / 1000);
			scheduleItem.setType((byte)1);
			scheduleItem.setSequence(timestamp);
		}
		else if (scheduleType == 2) //loop time
		{
			int offset = parseTimeOfDay(timeTextView.getText().toString());
			scheduleItem.setSequence(offset);
		}

		byte[] timerData = scheduleItem.toBytes();

		System.arraycopy(timerData, 0, data, skip, timerData.length);
		skip += timerData.length;

		CameraConnection dev = ActivityMain.devices.get(index);
		if (dev == null)
			return;

		// A negative result from sendCommand is treated as a send failure: an alert activity is
		// shown and this screen stops listening to the device.
		if (dev.sendCommand(164, data, data.length) < 0)
		{
			Intent intent = new Intent(this,IOS_Dialog.class);
			startActivity(intent);

			detachSession();
		}
	}

	/**
	 * Bit n of the mask checks weekDayBox n for bits 0 through 6, so 0x05 checks boxes 0 and 2;
	 * bit 7 is ignored.
	 */
	protected void setWeekDayMask(byte mask)
	{
		int changeFlag = (int)(mask & 0xFF);

		if ((changeFlag & 0x01) == 0x01)
			weekDayBox0.setChecked(true);
		else
			weekDayBox0.setChecked(false);

		if ((changeFlag & 0x02) == 0x02)
			weekDayBox1.setChecked(true);
		else
			weekDayBox1.setChecked(false);

		if ((changeFlag & 0x04) == 0x04)
			weekDayBox2.setChecked(true);
		else
			weekDayBox2.setChecked(false);

		if ((changeFlag & 0x08) == 0x08)
			weekDayBox3.setChecked(true);
		else
			weekDayBox3.setChecked(false);

		if ((changeFlag & 0x10) == 0x10)
			weekDayBox4.setChecked(true);
		else
			weekDayBox4.setChecked(false);

		if ((changeFlag & 0x20) == 0x20)
			weekDayBox5.setChecked(true);
		else
			weekDayBox5.setChecked(false);

		if ((changeFlag & 0x40) == 0x40)
			weekDayBox6.setChecked(true);
		else
			weekDayBox6.setChecked(false);
	}

	/**
	 * Inverse of setWeekDayMask: boxes 0 and 2 checked give 0x01 | 0x04 = 0x05.
	 */
	protected byte buildWeekDayMask()
	{
		int changeFlag = 0x00;

		if (weekDayBox0.isChecked())
			changeFlag |= 0x01;

		if (weekDayBox1.isChecked())
			changeFlag |= 0x02;

		if (weekDayBox2.isChecked())
			changeFlag |= 0x04;

		if (weekDayBox3.isChecked())
			changeFlag |= 0x08;

		if (weekDayBox4.isChecked())
			changeFlag |= 0x10;

		if (weekDayBox5.isChecked())
			changeFlag |= 0x20;

		if (weekDayBox6.isChecked())
			changeFlag |= 0x40;


		return (byte)changeFlag;
	}

	protected void initViews()
	{
		backButton = (TextView)findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(clickListener);

		//----------------------------------------------------//
		sceneNameView = (TextView)findViewById(R.id.scene_name);

		saveButton = (TextView)findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.cytaniaTypeface);
		saveButton.setOnClickListener(clickListener);

		//----------------------------------------------------//
		weekDayMaskLayout = (LinearLayout)findViewById(R.id.linear_weekDayMask);
		timeCtrlLayout = (LinearLayout)findViewById(R.id.linear_timectrl);
		weekDayMaskLine = findViewById(R.id.linear_weekDayMask_line);
		timeCtrlLine = findViewById(R.id.linear_timectrl_line);

		weekDayBox0 = (CheckBox)findViewById(R.id.chkbox0);
		weekDayBox1 = (CheckBox)findViewById(R.id.chkbox1);
		weekDayBox2 = (CheckBox)findViewById(R.id.chkbox2);
		weekDayBox3 = (CheckBox)findViewById(R.id.chkbox3);
		weekDayBox4 = (CheckBox)findViewById(R.id.chkbox4);
		weekDayBox5 = (CheckBox)findViewById(R.id.chkbox5);
		weekDayBox6 = (CheckBox)findViewById(R.id.chkbox6);

		timeTextView = (TextView)findViewById(R.id.txt_timectrl);
		timeTextView.setOnClickListener(clickListener);

		//----------------------------------------------------//
		SegmentedGroup scheduleSegment = (SegmentedGroup)findViewById(R.id.segment_ctrl);
		scheduleSegment.setOnCheckedChangeListener(this);

		scheduleRadio1 = (RadioButton)findViewById(R.id.btn_sch1);
		scheduleRadio2 = (RadioButton)findViewById(R.id.btn_sch2);
		scheduleRadio3 = (RadioButton)findViewById(R.id.btn_sch3);

		// Checking this button fires onCheckedChanged (when it changes the checked button), which
		// hides the weekday and time rows until another mode is picked.
		scheduleRadio1.setChecked(true);	//default select no schedule
		scheduleType = 0;
		
		sceneNameView.setText(sceneName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.ipc_setting_scene_timer_edit);

        // Must run before initViews, which shows sceneName in sceneNameView.
        loadSceneIndex();

        initViews();

        String[] strArray = getResources().getStringArray(R.array.DATE_TIME_STR);
        dateTimeStrings = strArray;

        //load the timer information of the scene
        if(sceneIndex >= 0 && ActivityLiveView_v3.cameraConnection != null)
    	{
        	for (Scene scene : ActivityLiveView_v3.cameraConnection.scenes)
    			if (scene.getDevId() == sceneIndex)
    			{
    				scheduleItem = scene;
    				break;
    			}
    	}

        if (scheduleItem != null) {
			setWeekDayMask(scheduleItem.getChannel());

			scheduleItem.getSubType();
			int offset = scheduleItem.getSequence();
			int type = 1;		//0 - none, 1 - one time, 2 - loop time

			// Decodes the mode: type and subType both 0 means no schedule, subType 0 with a
			// non-zero type means one time, and any non-zero subType means a weekly loop.
			if (scheduleItem.getSubType() == 0x00 && scheduleItem.getType() == 0x00)
				type = 0;		//no schedule
			else if (scheduleItem.getSubType() == 0x00 && scheduleItem.getType() != 0x00)
				type = 1;		//one time
			else
				type = 2;		//loop time

			String timeString;

	        if (type == 1) { //time
	        	// Checking the radio first matters: onCheckedChanged overwrites the time text with
	        	// the placeholder tip, so the stored time must be written after it.
	        	scheduleRadio2.setChecked(true);

	        	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

	        	// Widening to long before multiplying by 1000 keeps epoch seconds from overflowing
	        	// int arithmetic; a stored 0 shows the placeholder tip instead of a date.
	        	timestampMillis = offset;
				timestampMillis *= 1000;

				if (timestampMillis == 0) {
					String txt_scene_tip6 = getResources().getString(R.string.txt_scene_tip6);
					timeTextView.setText(txt_scene_tip6);
				} else {
					formatter.format(new Date(offset * 1000));

					Calendar cal = Calendar.getInstance();
			        cal.setTimeInMillis(timestampMillis);

			        int year = cal.get(java.util.Calendar.YEAR);
			        int month = cal.get(java.util.Calendar.MONTH) + 1;
			        int day = cal.get(java.util.Calendar.DATE);
			        int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
			        int minute = cal.get(java.util.Calendar.MINUTE);

			        //yyyy-MM-dd HH:mm
					timeString = String.format("%04d-%02d-%02d %02d:%02d", 
							new Object[] {year, month, day, hour, minute });
					timeTextView.setText(timeString);
				}
	        }
	        else if(type == 2)
	        {
	        	scheduleRadio3.setChecked(true);

	        	// Sequence is seconds since midnight here, so 27000 gives hour 27000/3600 = 7 and
	        	// minute 27000%3600/60 = 30, shown as "07:30".
	        	int minute   = (int) ((offset % 3600 / 60));
	        	int hour = (int) (offset / 3600);

	        	timeString = String.format("%02d:%02d", new Object[] { hour, minute });

	        	timeTextView.setText(timeString);
	        }
        }

        // Listening starts only after the views are filled, so responses handled in messageHandler
        // see initialized fields.
        attachSession();
	}

	@Override
	protected void onDestroy()
	{
		// Same removal as detachSession, run on every destroy so the device does not keep calling
		// this activity after it is gone.
		int index = ActivityMain.selectedDeviceIndex;

		if(index < 0)
		{
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
		}
		else
		{
			CameraConnection session = ActivityMain.devices.get(index);
			session.removeIOCtrlListener(this);
		}

		super.onDestroy();
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btn_back:
				detachSession();
				finish();
				break;
			case R.id.tv_btn_save:
				
				// The worker thread dismisses the dialog and finishes the activity about one
				// second later, while sendSceneSettings runs right away on the UI thread.
				savingDialog = ProgressDialog.show(IPCSettingSceneTimerEdit.this, null, getString(R.string.settings_saving));
				new Thread() {
					public void run() {
						try {
							sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							savingDialog.dismiss();
							finish();
						}
					};
				}.start();

				sendSceneSettings();
				Intent backdata = new Intent();
				// The caller always receives RESULT_CANCELED with an empty intent, whether or not
				// the send succeeded.
				IPCSettingSceneTimerEdit.this.setResult(RESULT_CANCELED,backdata);
				break;
			case R.id.txt_timectrl:
				// The picker is seeded from the current text when it holds a valid time, otherwise
				// from the current clock; a first character that is not a digit marks the
				// placeholder tip.
				final int[] outVals = new int[5];

				Calendar cal = Calendar.getInstance();
		        int year = -1;
		        int M = -1;
		        int d = -1;
		        int hour = -1;
		        int minute = -1;

				String dateString = timeTextView.getText().toString();

				if (scheduleType == 1) {
					boolean isLegal = false;

					char ch = dateString.charAt(0);
					boolean isDigital = ch >= '0' && ch <= '9';

					if (isDigital) {
						isLegal = parseDateParts(dateString, outVals);
					}

					if (isLegal) {
						year = outVals[0];
				        // Converts the parsed 1-based month to Calendar's 0-based month, so both
				        // branches hand setDateTime the same convention.
				        M = outVals[1] - 1;
				        d = outVals[2];
				        hour = outVals[3];
				        minute = outVals[4];
					} else {
				        year = cal.get(java.util.Calendar.YEAR);
				        M = cal.get(java.util.Calendar.MONTH);
				        d = cal.get(java.util.Calendar.DATE);
				        hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
				        minute = cal.get(java.util.Calendar.MINUTE);
					}
				} else if (scheduleType == 2)
				{
					char ch = dateString.charAt(0);
					boolean isDigital = ch >= '0' && ch <= '9';

					boolean isLegal = false;

					if (isDigital)
					{
						// Loop mode text is "HH:mm", so characters 0-1 are the hour and 3-4 the
						// minute.
						String hour_str1 = dateString.substring(0, 2);
						String minute_str2 = dateString.substring(3, 5);
					    String hour_str = hour_str1 + "";
					    String minute_str = minute_str2 + "";

						hour = -1;
						minute = -1;
				        try
				        {
				            hour = Integer.parseInt(hour_str);
				            minute = Integer.parseInt(minute_str);
				            isLegal = true;
				        } catch (NumberFormatException e) {
				        	isLegal = false;
				        e.printStackTrace(); }
					}
					if (!isLegal)
					{
						hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
						minute = cal.get(java.util.Calendar.MINUTE);
					}
				}

				LayoutInflater inflater = LayoutInflater.from(IPCSettingSceneTimerEdit.this);
		        View timepickerview = inflater.inflate(R.layout.timepicker, null);
		        TimePickerConfig config = new TimePickerConfig(IPCSettingSceneTimerEdit.this);

				// Picker mode 0 is used for the one-time schedule and mode 3 for any other mode.
				int dialogType = scheduleType == 1 ? 0 : 3;

				timePicker = new TimePicker2(timepickerview, dialogType, dateTimeStrings);
		        timePicker.screenHeight = config.getScreenHeight();
				timePicker.setDateTime(year, M, d, hour, minute);

				// The negative button carries the OK label and applies the choice; the positive
				// button carries the cancel label and only closes the dialog.
				new AlertDialog.Builder(IPCSettingSceneTimerEdit.this)
				.setTitle(getResources().getString(R.string.txt_scene_time_select))
				.setView(timepickerview).setNegativeButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The text is always replaced, but timestampMillis changes only when the
						// picked text parses as "yyyy-MM-dd HH:mm"; otherwise the exception is
						// ignored and the previous value stays.
						timeTextView.setText(timePicker.getTime());

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try
                        {
                            Date d1 = formatter.parse(timePicker.getTime());
                            timestampMillis = d1.getTime();
                            formatter.format(new Date(timestampMillis));

                            timestampMillis = d1.getTime();
                        }
                        catch (Exception e)
                        {}
					}
				}).setPositiveButton(getResources().getString(R.string.btn_cancel),null).show();
				break;
			}

		}
	};

	/**
	 * Created with the activity, so the messages posted by onResponse are handled on the UI
	 * thread.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			byte[] data = null;

			Bundle bundle = msg.getData();

			if (bundle != null)
				data = bundle.getByteArray("data");

			switch (msg.what)
			{
				// Reads three ints at offsets 0, 4 and 8 of the payload and uses none of them.
				case 165:
				{
					ByteUtils.readIntAt(data, 0);
					ByteUtils.readIntAt(data, 4);
					ByteUtils.readIntAt(data, 8);
				}
				break;

			// Code 101 shows the alert activity and stops listening to the device, as a failed
			// send does.
			case 101:
			{
				Intent intent = new Intent(
						IPCSettingSceneTimerEdit.this,
						IOS_Dialog.class);
				startActivity(intent);

				detachSession();
			}
			break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed here so the listener is removed before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			detachSession();
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps scheduleType and row visibility in step with the segment buttons. None hides both
	 * rows. One time shows only the time row and resets it to the placeholder tip. Loop shows the
	 * weekday and time rows and resets the time to "00:00". Each switch discards the previously
	 * shown time, which onCreate relies on by setting its text after checking the button.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch (checkedId)
		{
		case R.id.btn_sch1:
			scheduleType = 0;

			weekDayMaskLayout.setVisibility(View.GONE);
			weekDayMaskLine.setVisibility(View.GONE);
			timeCtrlLayout.setVisibility(View.GONE);
			timeCtrlLine.setVisibility(View.GONE);

			lastSelection = -1;
			break;
		case R.id.btn_sch2:
			scheduleType = 1;

			weekDayMaskLayout.setVisibility(View.GONE);
			weekDayMaskLine.setVisibility(View.GONE);
			timeCtrlLayout.setVisibility(View.VISIBLE);
			timeCtrlLine.setVisibility(View.VISIBLE);

		    String txt_scene_tip6 = getResources().getString(R.string.txt_scene_tip6);
		    timeTextView.setText(txt_scene_tip6);

		    System.out.println("get_weekDayMask()="+buildWeekDayMask());
		    lastSelection = 0;
			break;
		case R.id.btn_sch3:
			scheduleType = 2;

			weekDayMaskLayout.setVisibility(View.VISIBLE);
			weekDayMaskLine.setVisibility(View.VISIBLE);
			timeCtrlLayout.setVisibility(View.VISIBLE);
			timeCtrlLine.setVisibility(View.VISIBLE);
		    timeTextView.setText("00:00");
			lastSelection = 1;
			break;
		}
	}
}
