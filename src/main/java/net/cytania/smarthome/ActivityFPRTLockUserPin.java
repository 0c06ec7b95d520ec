/*
 * Manages the PIN entries (ScheduleRule objects) of one zone over the shared
 * ActivityLiveView_v3.cameraConnection. onCreate registers this activity as an IO control listener
 * and sends a zone query. Replies reach onResponse and are posted to messageHandler, which either
 * rebuilds pinList or applies an add, set or delete result to it. PinAdapter renders pinList.
 * Tapping a row makes it selectedPin and fills the form. The Add, Set and Delete buttons each
 * serialize a ScheduleRule with a mode value and send it with command 303. Times are held as epoch
 * seconds in beginTime and endTime and shown as "yyyy-MM-dd HH:mm" text through formatTime and
 * parseTime.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.ScheduleRule;
import com.p2p.protocol.SessionInfo2;
import com.widget.time.TimePicker2;
import com.widget.time.TimePickerConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityFPRTLockUserPin extends Activity implements ResponseListener {
	private TextView deleteButton = null;
	private TextView addButton = null;
	private TextView setButton = null;
	private TextView beginTimeView = null;
	private TextView endTimeView = null;
	private EditText pinInput = null;
	private TextView backButton = null;
	private ListView pinListView = null;
	private CheckBox shortCheck = null;
	private CheckBox permanentCheck = null;
	private TimePicker2 timePicker;
	private PinAdapter pinAdapter;
	
	/**
	 * Backing list read by PinAdapter and changed only by messageHandler and onCreate. It is
	 * cleared and refilled whenever a 306 reply for this zone arrives.
	 */
	public List<ScheduleRule> pinList = new ArrayList<ScheduleRule>();
	
	private DeviceSettings zoneInfo = null;
	/**
	 * Points at an element of pinList chosen by a row tap. Delete and Set both refuse to proceed
	 * while it is null.
	 */
	private ScheduleRule selectedPin = null;
	private int spare = 0;
    /**
     * Read from the "zone_id" intent extra, defaulting to 0. It becomes the query payload, the
     * filter for 306 replies, and the zoneId of newly added rules.
     */
    private int zoneId = 0;
    
    /**
     * Labels from the DATE_TIME_STR resource array, handed to every TimePicker2 this screen
     * builds.
     */
    private String dateTimeStrings[] = null;
    /**
     * Both times are epoch seconds, derived from millisecond values divided by 1000. They are cast
     * to int when written into a ScheduleRule.
     */
    private long beginTime = 0;    //auto lock begin time
    private long endTime = 0;      //auto lock end time
    
    /**
     * Holds the begin and end time fields. It is shown for time-limited entries and hidden for
     * permanent ones.
     */
    private LinearLayout timeControlLayout = null;
    
	/**
	 * Copies the tapped rule into the form so Set can edit it. The bounds check keeps a stale
	 * position from reading past the list.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			System.out.println("ActivityRoom listViewOnItemClickListener");
			
			if ((pinList != null) && (pinList.size() > position)) {
				selectedPin = pinList.get(position);
			
				String str = selectedPin.getPin();
				pinInput.setText(str);
				
				// An endTime of -1 marks a permanent entry, the same value Add and Set write when
				// the permanent box is checked. In that case beginTime and endTime keep their
				// previous values.
				if (selectedPin.endTime == -1) {
					shortCheck.setChecked(false);
					permanentCheck.setChecked(true);
					timeControlLayout.setVisibility(View.INVISIBLE);
				} else {
					shortCheck.setChecked(true);
					permanentCheck.setChecked(false);
					timeControlLayout.setVisibility(View.VISIBLE);
					
					beginTime = selectedPin.beginTime;
					str = formatTime((int)beginTime);
					beginTimeView.setText(str);
					
					endTime = selectedPin.endTime;
					str = formatTime((int)endTime);
					endTimeView.setText(str);
				}
			}
			
			// Runs even when the bounds check failed. getView compares each row's position with
			// this index to pick the highlight colour.
			pinAdapter.setSelectedIndex(position);
            pinAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Single listener for every clickable view on this screen, dispatched on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v_)
		{
			AlertDialog.Builder builder;
			
			switch (v_.getId()) {
			case R.id.btn_back:
				unregisterListener();
				finish();
				break;
				
			// Opens a date-time picker seeded from the text currently shown in the begin field.
			case R.id.txt_timectrl_begin:
				ActivityMain.vibrator.vibrate(150);
                
				int arr[];
				arr = new int[5];
                
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                
                String timeStr = beginTimeView.getText().toString();
                char firstChar = timeStr.charAt(0);
                
                // Text that does not start with a digit is not parsed, so the picker opens at the
                // current local time. Otherwise parseTime fills arr as {year, month, day, hour,
                // minute}.
                if((firstChar >= '0') && (firstChar <= '9')) {
                	if(parseTime(timeStr, arr)) {
                		year = arr[0];
                		// parseTime returns the month as written (1 to 12), while Calendar and the
                		// picker use 0 to 11. A parsed 3 therefore becomes 2.
                		month = arr[1] - 1;
                		day = arr[2];
                		hour = arr[3];
                		min = arr[4];
                	}
                }

                View timePickerView = LayoutInflater.from(ActivityFPRTLockUserPin.this).inflate(R.layout.timepicker, null);
                TimePickerConfig config = new TimePickerConfig(ActivityFPRTLockUserPin.this);
                // A fresh picker replaces the timePicker field each time. The OK listener reads
                // the field when clicked, so it sees the picker of the dialog that is open.
                timePicker = new TimePicker2(timePickerView, 0, dateTimeStrings);
                timePicker.screenHeight = config.getScreenHeight();
                timePicker.setDateTime(year, month, day, hour, min);
		        
				String message = getResources().getString(R.string.txt_scene_time_select);
				String ok = getResources().getString(R.string.btn_ok);
				String cancel = getResources().getString(R.string.btn_cancel);
				
				builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this)
		        .setTitle(message)
		        .setView(timePickerView)
		        .setNegativeButton(ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog_, int which_) {
		            	beginTimeView.setText(timePicker.getTime());
		            	
		            	// The picker text is parsed in the device's default time zone, matching
		            	// formatTime. If parsing fails, the exception is swallowed, so the view
		            	// shows the new text while beginTime keeps its old value.
		            	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");//字串轉Date
		    	        try {
		    	        	Date date = sDateFormat.parse(timePicker.getTime());
		    	        	beginTime = date.getTime() / 1000;
		    	        } catch(Exception ex) {}
		            }
		        })
		        .setPositiveButton(cancel, null);
		        
		        builder.show();
				break;
				
			// Same flow as the begin field, but the result goes to endTime.
			case R.id.txt_timectrl_end:
				ActivityMain.vibrator.vibrate(150);
                
				arr = new int[5];
                
                cal = Calendar.getInstance();
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
                hour = cal.get(Calendar.HOUR_OF_DAY);
                min = cal.get(Calendar.MINUTE);
                
                timeStr = endTimeView.getText().toString();
                firstChar = timeStr.charAt(0);
                
                if((firstChar >= '0') && (firstChar <= '9')) {
                	if(parseTime(timeStr, arr)) {
                		year = arr[0];
                		month = arr[1] - 1;
                		day = arr[2];
                		hour = arr[3];
                		min = arr[4];
                	}
                }

                View timePickerView2 = LayoutInflater.from(ActivityFPRTLockUserPin.this).inflate(R.layout.timepicker, null);
                TimePickerConfig config2 = new TimePickerConfig(ActivityFPRTLockUserPin.this);
                timePicker = new TimePicker2(timePickerView2, 0, dateTimeStrings);
                timePicker.screenHeight = config2.getScreenHeight();
                timePicker.setDateTime(year, month, day, hour, min);
		        
				message = getResources().getString(R.string.txt_scene_time_select);
				ok = getResources().getString(R.string.btn_ok);
				cancel = getResources().getString(R.string.btn_cancel);
				
				builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this)
		        .setTitle(message)
		        .setView(timePickerView2)
		        .setNegativeButton(ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog_, int which_) {
		            	// The view is updated before parsing. A parse failure therefore leaves
		            	// endTime out of step with the shown text, as in the begin case.
		            	endTimeView.setText(timePicker.getTime());
		            	
		            	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");//字串轉Date
		    	        try {
		    	        	Date date = sDateFormat.parse(timePicker.getTime());
		    	        	// the end minute counts in full, so add 59 seconds
		    	        	endTime = date.getTime() / 1000 + 59;
		    	        } catch(Exception ex) {}
		            }
		        })
		        .setPositiveButton(cancel, null);
		        
		        builder.show();
				break;
				
			// The two boxes act as an exclusive pair. Clicking either forces both states and the
			// visibility of the time fields, even if the clicked box was already checked.
			case R.id.chk_short:
				ActivityMain.vibrator.vibrate(150);
				
				shortCheck.setChecked(true);
				permanentCheck.setChecked(false);
				timeControlLayout.setVisibility(View.VISIBLE);
				break;
				
			case R.id.chk_permanent:
				ActivityMain.vibrator.vibrate(150);
				shortCheck.setChecked(false);
				permanentCheck.setChecked(true);
				timeControlLayout.setVisibility(View.INVISIBLE);
				break;
				
			// Delete passes three guards in order: no list, empty list, no selection. Each guard
			// shows a message and sends nothing.
			case R.id.tv_del:
				ActivityMain.vibrator.vibrate(150);
				
				if (pinList == null) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setMessage(R.string.txt_no_pin);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
							new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) { }
	           				}
	           		);
					builder.show();
					break;
				}
					
				if (pinList.size() == 0) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setMessage(R.string.txt_no_pin);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
							new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) { }
	           				}
	           		);
					builder.show();
					break;
				}
				
				if (selectedPin == null) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setMessage(R.string.txt_pin_not_selected);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
							new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) { }
	           				}
	           		);
					builder.show();
					break;
				}
				
				builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
				builder.setTitle(ActivityFPRTLockUserPin.this.getText(R.string.txt_lock_pin_erase_title));
				builder.setMessage(ActivityFPRTLockUserPin.this.getText(R.string.txt_lock_pin_delete_confirm));
				builder.setNegativeButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
						new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                				// toBytes serializes the current mode, so mode is set to 2 only
                				// for the send. It is reset afterwards so the list entry keeps
                				// mode 0.
                				selectedPin.mode = 2;

       				        	byte[] bytes = selectedPin.toBytes();
                 		        
                 		        // A negative return from sendCommand is treated as a lost
                 		        // connection. The screen opens IOS_Dialog and stops listening, so
                 		        // no later reply is handled here.
                 		        if (ActivityLiveView_v3.cameraConnection.sendCommand(303, bytes, bytes.length) < 0) {
                 		        	Intent intent = new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class);
                 		        	startActivity(intent);
                 		        	unregisterListener();
                 		        }
                 		        
                 		        selectedPin.mode = 0;
                			}
           				}
           		);
				builder.setPositiveButton(R.string.btn_cancel, 
						new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) { }
           				}
				);
				AlertDialog alert = builder.create();
				alert.show();
				
				break;
				
			// Add requires a connection, a non-empty PIN and an empty list before asking for
			// confirmation.
			case R.id.tv_add:				
				ActivityMain.vibrator.vibrate(150);
				
				// With no connection, the button does nothing and shows no message.
				if (ActivityLiveView_v3.cameraConnection == null) {
					break;
				}
				
				if (pinInput.getText().toString().length() == 0 ) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setTitle(R.string.txt_lock_pin_add_title);
					builder.setMessage(R.string.txt_pin_empty);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
							new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) { }
	           				}
	           		);
					builder.show();
					break;
				}
				
				// Adding is refused once the list holds any entry, so this screen adds a PIN only
				// while the zone has none.
				if (pinList.size() >= 1) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setTitle(R.string.txt_lock_pin_add_title);
					builder.setMessage(R.string.txt_pin_number_warning);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
							new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) { }
	           				}
	           		);
					builder.show();
					break;
				}
				
				String pinString = pinInput.getText().toString();
				boolean pinDup = false;

				for(ScheduleRule i : pinList) {
					if(pinString.equals(i.getPin())) {
						pinDup = true;
						break;
					}
				}
				
				if (pinDup == true) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setTitle(R.string.txt_lock_pin_add_title);
					builder.setMessage(R.string.txt_pin_duplicated);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
						new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) { }
       				}
       				);
					builder.show();
					break;
				}
				
				builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
				builder.setTitle(R.string.txt_lock_pin_add_title);
				builder.setMessage(R.string.txt_lock_pin_add_confirm);
				builder.setNegativeButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
						new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                 		        // The new rule takes this screen's zoneId with mode 1 and weekday
                 		        // 1. No index is set, so the device's reply supplies the rule that
                 		        // later enters pinList.
                 		        ScheduleRule pin = new ScheduleRule();                            	
                            	pin.setPin(pinInput.getText().toString().getBytes());
                            	pin.zoneId = zoneId;
        				        pin.mode = 1;
        				        pin.weekday = 1;

        				        // A permanent entry is encoded as begin 0 and end -1, which
        				        // itemClickListener later reads back as permanent.
        				        if (permanentCheck.isChecked()) {
        				        	pin.beginTime = 0;
        				        	pin.endTime = -1;
        				        } else {
        				        	// The end must be strictly after the begin. With the 59-second
        				        	// end offset, picking 10:05 for both gives end = begin + 59,
        				        	// which passes. An end of 10:04 gives begin - 1, which is
        				        	// rejected.
        				        	if (beginTime >= endTime) {
        				        		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
        				        		builder.setMessage(R.string.txt_time_range_warning);
        				        		builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
        				        			new DialogInterface.OnClickListener() {
        				        				public void onClick(DialogInterface dialog, int which) { }
        				        			}
        				        		);
        				        		builder.show();
        				        		// Returning here skips the send, and the confirmation
        				        		// dialog has already closed. The user must press Add
        				        		// again.
        				        		return;
        				        	}
        				        	
            				        // Epoch seconds fit in an int only up to 2147483647, so larger
            				        // values would wrap when cast.
            				        pin.beginTime = (int)beginTime;
            				        pin.endTime = (int)endTime;
        				        }
        				        
        				        byte[] bytes = pin.toBytes();
        		                
        		                // The outcome arrives later through messageHandler's 304 branch,
        		                // which adds the returned rule to the list.
        		                if (ActivityLiveView_v3.cameraConnection.sendCommand(303, bytes, bytes.length) < 0) {
        		                	Intent intent = new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class);
        		                	startActivity(intent);
        		                	unregisterListener();
        		                }
                			}
           				}
           		);
				
				builder.setPositiveButton(R.string.btn_cancel, 
						new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) { }
           				}
				);
				alert = builder.create();
				alert.show();
			break;
			
			// Set edits the selected entry and needs a connection, a non-empty PIN and a
			// selection.
			case R.id.tv_set:				
				ActivityMain.vibrator.vibrate(150);

				if (ActivityLiveView_v3.cameraConnection == null) {
					break;
				}
				
				if (pinInput.getText().toString().length() == 0 ) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setTitle(R.string.txt_lock_pin_set_title);
					builder.setMessage(R.string.txt_pin_empty);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
							new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) { }
	           				}
	           		);
					builder.show();
					break;
				}
				
				if (selectedPin == null) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setMessage(R.string.txt_pin_not_selected);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
							new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) { }
	           				}
	           		);
					builder.show();
					break;
				}
				
				final String setPinString = pinInput.getText().toString();
				
				builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
				builder.setTitle(R.string.txt_lock_pin_set_title);
				builder.setMessage(R.string.txt_lock_pin_set_confirm);
				builder.setNegativeButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
						new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
        				        
        				        // zoneId and index are copied from the selected entry, so the 304
        				        // reply can be matched back to it by index. Mode 0 is the value
        				        // the 304 branch treats as an update.
        				        ScheduleRule pin = new ScheduleRule(); 
        				        // The PIN is read from the input when OK is clicked, not when Set
        				        // was pressed. Edits made while the dialog is open are therefore
        				        // included.
        				        pin.setPin(pinInput.getText().toString().getBytes());
        				        pin.zoneId = selectedPin.zoneId;
        				        pin.mode = 0;
        				        pin.index = selectedPin.index;
        				        pin.weekday = 1;

        				        if (permanentCheck.isChecked()) {
        				        	pin.beginTime = 0;
        				        	pin.endTime = -1;
        				        } else {
        				        	if (beginTime >= endTime) {
        				        		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
        				        		builder.setMessage(R.string.txt_time_range_warning);
        				        		builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), 
        				        			new DialogInterface.OnClickListener() {
        				        				public void onClick(DialogInterface dialog, int which) { }
        				        			}
        				        		);
        				        		builder.show();
        				        		return;
        				        	}
        				        	
            				        pin.beginTime = (int)beginTime;
            				        pin.endTime = (int)endTime;
        				        }
        				        
        				        byte[] bytes = pin.toBytes();
        		                
        		                if (ActivityLiveView_v3.cameraConnection.sendCommand(303, bytes, bytes.length) < 0) {
        		                	Intent intent = new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class);
        		                	startActivity(intent);
        		                	unregisterListener();
        		                }
                			}
           				}
           		);
				
				builder.setPositiveButton(R.string.btn_cancel, 
						new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) { }
           				}
				);
				alert = builder.create();
				alert.show();
			break;
			
			}
		}
	};

	/**
	 * Must run after setContentView, since every findViewById here needs the inflated layout.
	 */
	protected void initViews()
	{
		backButton = (TextView)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		
		deleteButton = (TextView)findViewById(R.id.tv_del);
		deleteButton.setTypeface(ActivityMain.cytaniaTypeface);
		
		addButton = (TextView)findViewById(R.id.tv_add);
		addButton.setTypeface(ActivityMain.cytaniaTypeface);
		setButton = (TextView)findViewById(R.id.tv_set);
		setButton.setTypeface(ActivityMain.cytaniaTypeface);
		
		shortCheck = (CheckBox) findViewById(R.id.chk_short);
		shortCheck.setOnClickListener(clickListener);
		permanentCheck = (CheckBox) findViewById(R.id.chk_permanent);
		permanentCheck.setOnClickListener(clickListener);

		Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
		
		timeControlLayout = (LinearLayout) findViewById(R.id.linear_timectrl);
		// The form starts in time-limited mode with the time fields visible.
		shortCheck.setChecked(true);
		permanentCheck.setChecked(false);
		timeControlLayout.setVisibility(View.VISIBLE);
		
		beginTimeView = (TextView) findViewById(R.id.txt_timectrl_begin);
		endTimeView = (TextView) findViewById(R.id.txt_timectrl_end);
		
		beginTimeView.setOnClickListener(clickListener);
		endTimeView.setOnClickListener(clickListener);
		
		beginTime = System.currentTimeMillis() / 1000;
		String str = formatTime(beginTime);
		beginTimeView.setText(str);
		
		// 86400 seconds is one day, so the default range runs from now to the same time tomorrow.
		endTime = beginTime + 86400;
		str = formatTime(endTime);
		endTimeView.setText(str);
		
		pinInput = (EditText)findViewById(R.id.et_pin);

		deleteButton.setOnClickListener(clickListener);
		addButton.setOnClickListener(clickListener);
		setButton.setOnClickListener(clickListener);
		    			
		pinAdapter = new PinAdapter(this);
		pinListView = (ListView) findViewById(R.id.pin_list);
		pinListView.setOnItemClickListener(itemClickListener);
		pinListView.setAdapter(pinAdapter);
	}

	/**
	 * Renders pinList directly, so changes to the list show only after notifyDataSetChanged.
	 */
	public class PinAdapter extends BaseAdapter {
        private LayoutInflater inflater;  
        /**
         * -1 means no row is highlighted, because list positions start at 0.
         */
        private int selectedIndex = -1;
        
        public PinAdapter(Context c) {
                inflater = LayoutInflater.from(c);
        }
        
        public void setSelectedIndex(int index_)
        {
        	selectedIndex = index_;
        }
 
        public int getCount() {
                if (pinList == null) {
                        return 0;
                }
                else return pinList.size();
        }
 
        public Object getItem(int position) {
                if (pinList == null) return null;
                else return pinList.get(position);
        }
 
        public long getItemId(int position) {
                return position;
        }
 
        /**
         * Reuses convertView when the ListView supplies one, and caches its child views in a
         * ViewHolder tag to avoid repeated lookups.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                ScheduleRule schedule = (ScheduleRule) getItem(position);
                if(convertView == null)
                {
                        convertView = inflater.inflate(R.layout.fprtlock_item, null);
                        holder = new ViewHolder();
                        holder.pinText = (TextView) convertView.findViewById(R.id.item_pin);
                        holder.beginText = (TextView) convertView.findViewById(R.id.item_time_begin);
                        holder.endText = (TextView) convertView.findViewById(R.id.item_time_end);
                        holder.indexText = (TextView) convertView.findViewById(R.id.item_index);
                        
                        convertView.setTag(holder);
                }
                else
                {
                        holder = (ViewHolder) convertView.getTag();
                }
 
                // Every row shows its PIN, its device index and both times. A permanent entry's
                // endTime of -1 is still passed through formatTime.
                holder.pinText.setText(schedule.getPin());
                String str = Integer.toString(schedule.index);
                holder.indexText.setText(str);
                
                long time = schedule.beginTime;
                str = formatTime((int)time);
                holder.beginText.setText(str);
                
                time = schedule.endTime;
                str = formatTime((int)time);
                holder.endText.setText(str);
                
    			// The background is set on both branches, so a recycled view never keeps another
    			// row's highlight.
    			if (position != selectedIndex) {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
    			} else {
                    convertView.setBackgroundColor(Color.rgb(240, 240, 240));
    			}        

                return convertView;
        }
         
        @Override
        public boolean isEnabled(int arg0_) {
        	if (pinList == null) return false;
        	if(pinList.size() == 0) return false;
        	
        	return super.isEnabled(arg0_);
        }        
        
        /**
         * Holds the four row views found once at inflation, stored as the row's tag.
         */
        private final class ViewHolder {
                public TextView pinText;
                public TextView beginText;
                public TextView endText;
                public TextView indexText;
        }
	}
	
	/**
	 * Takes epoch seconds and multiplies by 1000 for Calendar, in the default time zone. Calendar
	 * months are 0-based, hence the +1, and the result has the same layout parseTime reads.
	 */
	private String formatTime(long time_) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time_*1000);
		
		return String.format(
				"%04d-%02d-%02d %02d:%02d", 
				c.get(Calendar.YEAR), 
				c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE)
			);
		
	}
	
    /**
     * Reads fixed positions of "yyyy-MM-dd HH:mm": characters 0-4 year, 5-7 month, 8-10 day, 11-13
     * hour and 14-16 minute. Input shorter than 16 characters makes substring throw, which is not
     * caught.
     */
    private boolean parseTime(String str, int arr_[]) {
    	if(str == null) return false;
    	
    	String yearStr, monthStr, dayStr, hourStr, minStr;
    	     	    	
    	yearStr = str.substring(0,4);
    	monthStr = str.substring(5,7);
    	dayStr = str.substring(8,10);
    	
    	hourStr = str.substring(11,13);
    	minStr = str.substring(14,16);

    	try {
    		arr_[0] = Integer.parseInt(yearStr);
    		arr_[1] = Integer.parseInt(monthStr);
    		arr_[2] = Integer.parseInt(dayStr);
    		arr_[3] = Integer.parseInt(hourStr);
    		arr_[4] = Integer.parseInt(minStr);
    		
    	} catch(NumberFormatException e) {
    		// Only non-numeric fields return false. arr_ may already hold values parsed before the
    		// failing field.
    		return false;
    	}
    	
    	return true;
    }
   
   	/**
   	 * Sends command 305 with an 8-byte payload whose leading bytes hold zoneId and whose rest
   	 * stays zero. The answer is handled in messageHandler's 306 branch.
   	 */
   	private void sendZoneQuery() {
   		byte[] bytes = new byte[8];
    	Arrays.fill(bytes, (byte) 0);
    	byte[] zone = ByteUtils.intToBytes(zoneId);
    	System.arraycopy(zone, 0, bytes, 0, zone.length);
    	
        if (ActivityLiveView_v3.cameraConnection == null) {
        	return;
        }
        
        // On a failed send, the screen switches to IOS_Dialog and stops listening, as the button
        // handlers do.
        if (ActivityLiveView_v3.cameraConnection.sendCommand(305, bytes, bytes.length) < 0) {
        	Intent intent = new Intent(this, IOS_Dialog.class);
        	startActivity(intent);
        	unregisterListener();
        }
    }
   	
	/**
	 * Created on the thread that builds the activity, the main thread, so every reply posted by
	 * onResponse updates pinList and the views on the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			byte[] data = null;
			
			// getData never returns null, but data stays null when onResponse attached no bundle.
			Bundle b = msg.getData();
			if (b != null) {
				data = b.getByteArray("data");
			}
			
			switch (msg.what) {
			// Zone query reply. It carries the zone in its sequence field and the entry count in
			// its id field.
			case 306:
				SessionInfo2 session = new SessionInfo2(data);
				// Replies for other zones are ignored, so only this screen's zone replaces the
				// list.
				if (session.getSequence() == zoneId) {
					int count = session.getId();
					
					for (ScheduleRule rule : pinList) {
						rule = null;
					}
					
					// The list is cleared before the connection check. If the connection is gone,
					// the list stays empty and the adapter is not notified.
					pinList.clear();
					
					if (ActivityLiveView_v3.cameraConnection != null) {
						// each entry is 44 bytes, following a 16-byte header
						int available = (data == null || data.length < 16) ? 0 : (data.length - 16) / 44;
						// Caps the count at what the payload really holds. For example, 104 bytes
						// allows (104 - 16) / 44 = 2 entries even if the count says more.
						if (count > available) {
							count = available;
						}
						for(int i = 0; i < count; i++) {
							// Entry i starts at byte 16 + 44 * i, so the entries for i = 0 and 1
							// start at 16 and 60.
							ScheduleRule pin = new ScheduleRule(data, i * 44 + 16);
							pinList.add(pin);
						}
					
						pinAdapter.notifyDataSetChanged();
					}					
				}
				
				break;
				
			// Result of an add, set or delete. The mode in the returned rule tells which one: 2 is
			// delete, 1 is add, anything else is set.
			case 304:
				AlertDialog.Builder builder;
				
				// The reply payload is parsed as a single rule starting at offset 0.
				ScheduleRule pin = new ScheduleRule(data, 0);
				
				// A negative result leaves pinList unchanged and only reports the failure, chosen
				// by mode.
				if (pin.result < 0) {
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					if (pin.mode == 2) {
						builder.setMessage(R.string.txt_del_user_pin_fail);
					} else if (pin.mode == 1) {
						builder.setMessage(R.string.txt_add_user_pin_fail);
					} else {
						builder.setMessage(R.string.txt_set_user_pin_fail);
					}
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) { }}
		    		);
					builder.show();					
					break;
				}
				
				if (pin.mode == 2) {
					// Removes the first entry with the returned index. The loop breaks right after
					// removal because continuing to iterate the modified list would throw.
					for(ScheduleRule rule : pinList) {
						if (pin.index == rule.index) {
							pinList.remove(rule);
							
							pinAdapter.notifyDataSetChanged();
							break;
						}
					}
					
					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					builder.setTitle(R.string.txt_lock_pin_erase_title);
					builder.setMessage(R.string.txt_del_user_pin_ok);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) { }}
		    		);
					builder.show();
							    			
				} else if (pin.mode == 1) {
					// The returned rule, carrying the index assigned in the reply, is added as a
					// new entry.
					pinList.add(pin);
					pinAdapter.notifyDataSetChanged();

					builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
					
					builder.setTitle(R.string.txt_lock_pin_add_title);
					builder.setMessage(R.string.txt_add_user_pin_ok);
					builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) { }}
		    		);
					builder.show();
					
				} else if (pin.mode == 0) {					
					boolean chkFlag = false;
					
					// The update is applied to the existing entry with the same index, copying its
					// times and PIN.
					for(ScheduleRule rule : pinList) {
						if(rule.index == pin.index) {
							chkFlag = true;
							rule.beginTime = pin.beginTime;
							rule.endTime = pin.endTime;
							rule.setPin(pin.getPin().getBytes());
							break;
						}
			        }
					
					// If no entry matches the index, nothing is refreshed and no confirmation is
					// shown.
					if (chkFlag == true) {
						pinAdapter.notifyDataSetChanged();
						builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);

						builder.setTitle(R.string.txt_lock_pin_set_title);
						builder.setMessage(R.string.txt_set_user_pin_ok);
						builder.setNeutralButton(ActivityFPRTLockUserPin.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) { }}
		    		);
						builder.show();						
					}
				}
				break;

			// Code 101 is handled like a failed send: the screen switches to IOS_Dialog and stops
			// listening.
			case 101:
				startActivity(new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class));
	        	unregisterListener();
	        	break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onResponse(int iCmd, Object arg, byte[] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = iCmd;
		msg.obj = arg;
		
		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}
		
		messageHandler.sendMessage(msg);
	}

	/**
	 * Does nothing when no connection exists. In that case no reply reaches this screen.
	 */
	protected void registerListener() {
        if (ActivityLiveView_v3.cameraConnection == null) {
        	return;
        }
		
        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}
	
	/**
	 * Called on every exit path and error path. It stops further replies reaching this activity.
	 */
	protected void unregisterListener() {
        if (ActivityLiveView_v3.cameraConnection == null) {
        	return;
        }
        
        ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setting_lock_user);
		
		zoneInfo = null;
		for (ScheduleRule rule : pinList) {
			rule = null;
		}
		
		// Clears any entries left in the list so the screen starts empty until the 306 reply
		// arrives.
		pinList.clear();
		
		dateTimeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);
				
		initViews();
		
	    zoneId = getIntent().getIntExtra("zone_id", 0);
	    
	    if (ActivityLiveView_v3.cameraConnection != null) {
	    	// Looks up the alarm zone with this zoneId. zoneInfo stays null if no zone matches or
	    	// no connection exists.
	    	for (DeviceSettings zone : ActivityLiveView_v3.cameraConnection.alarmZones) {
	    		if (zone.getZoneId() == zoneId) {
	    			zoneInfo = zone;
	    			break;
	    		}
	    	}
	    }
	    
		// The listener is registered before the query is sent, so the 306 reply cannot arrive
		// before this screen is listening.
		registerListener();
		sendZoneQuery();
	}

	@Override
	protected void onDestroy() {
		unregisterListener();
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode_, KeyEvent event_)
	{
		switch(keyCode_) {
			case KeyEvent.KEYCODE_BACK:
				unregisterListener();
				finish();
				return true;
			default:
				break;
		}
		
		return super.onKeyDown(keyCode_, event_);
	}
}
