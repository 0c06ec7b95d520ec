/*
 * An Android screen that edits one alarm zone kept in the live camera connection's alarmZones
 * list, picked by the index passed in the starting intent. On create it loads the zone and
 * duration labels, fills the name, threshold and sensitivity controls and the option list, then
 * registers for device responses. Responses are posted to a handler, which can enable the
 * sensitivity button. Save writes the edited fields into that same DeviceSettings object and sends
 * it; delete removes the zone from the in-memory lists and sends its id. Both actions close the
 * screen about a second later.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.Room;
import com.p2p.protocol.CommandMessage;
import com.p2p.protocol.DeviceDescriptor;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.IntEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IPCSettingAlarmEdit extends Activity implements AdapterView.OnItemClickListener ,ResponseListener{

	private List<String> settingItems = null;
	/**
	 * Row texts for the option list: index 0 holds the room name and index 1 the duration label,
	 * because initViews adds them in that order and later code overwrites these exact slots.
	 */
	private List<String> valueItems = null;	
	private List<EditText> editTexts = null;
	ListView settingList = null;
	private TextView backButton = null;
	private TextView thresholdLabel = null;	

	private TextView deleteButton = null;
	private TextView saveButton = null;
	
	EditText alarmNameInput = null;
	EditText thresholdInput = null;
	
	/**
	 * Index into ActivityLiveView_v3.cameraConnection.alarmZones, or -1 when the intent had none;
	 * delete and save do nothing while it is negative.
	 */
	int alarmZoneIndex = -1;

	private RelativeLayout sensibilityLayout = null;
	TextView             adjustValueView  = null;
	private Button				 setButton			 		= null;
	/**
	 * Room id saved into the zone through setSensorType; it starts from the zone and changes when
	 * the room picker returns.
	 */
	int roomId = 0;
	private String[] durationOptions = null;
	/**
	 * Index into durationOptions, stored in the zone as its quality byte on save.
	 */
	int durationIndex = 1;
	/**
	 * Choice made in the duration dialog but not yet confirmed; -1 means no row was tapped.
	 */
	private int pendingDurationIndex = -1;
	/**
	 * One-element array passed by reference to AlarmZoneSnapDialog; onCreate sets it to -1, and
	 * save only calls setAlarmLevel once the value has become non-negative.
	 */
	int[] flagHolder = new int[1];
	ProgressDialog progressDialog = null;

	/**
	 * The zone being edited, or null when there is no valid index or connection, in which case
	 * initViews leaves the option list empty.
	 */
	DeviceSettings alarmSetting = null;

	/**
	 * Handles back, sensitivity, delete and save taps. Branches that are finished return; the
	 * delete branch and the two save validation branches instead break so the single
	 * builder.show() after the switch displays the dialog they built.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			AlertDialog.Builder builder = null;
			
			switch(view.getId()){
			case R.id.btn_back:
				ActivityMain.vibrator.vibrate(150);
				unregisterListener();
				IPCSettingAlarmEdit.this.finish();
				return;
			case R.id.btn_set:
				
			{
				// The zone id is sent as the command id and the zone model as its major field;
				// flag 1 with pad 0 distinguishes this request from the value-setting command sent
				// from the list below.
				int model = alarmSetting.getZoneId();
				CommandMessage sndCmdHead = new CommandMessage();
	
				sndCmdHead.id 			= model;
				sndCmdHead.major 		= (short)alarmSetting.getModel();
				sndCmdHead.flag 		= 1;
				sndCmdHead.pad 	= 0;
				
				byte[] sndCmd = sndCmdHead.toBytes();
	
				ActivityLiveView_v3.cameraConnection.sendCommand( 313,  sndCmd, sndCmd.length);
				
				// Pop up a list of sensibility levels.
				final Dialog sensibilityDialog = new Dialog(IPCSettingAlarmEdit.this);
				sensibilityDialog.setTitle(IPCSettingAlarmEdit.this.getResources().getString(R.string.fsk_set_vibrate_sensibility));
				sensibilityDialog.setContentView(R.layout.search_criteria_dialog);
				ListView itemList = (ListView)sensibilityDialog.findViewById(R.id.listView5);

				String[] keys = IPCSettingAlarmEdit.this.getResources().getStringArray(R.array.SENSIBILITY_ARRAY);
				
				ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<CharSequence>(IPCSettingAlarmEdit.this, R.layout.simple_list_item, R.id.textView13, keys);
				itemList.setAdapter(mAdapter);
				

				itemList.setOnItemClickListener(new 
                        AdapterView.OnItemClickListener(){ 
                            @Override
                            public void onItemClick(AdapterView<?> parent, 
                                    View view, int position, long id) {
    
                            	// Only the first ten rows are accepted; each row maps to a
                            	// sensitivity in steps of ten.
                            	if( position >= 10 )
                            		return;	
                            	
                    			int model = alarmSetting.getZoneId();
                    			CommandMessage sndCmdHead = new CommandMessage();
                    	
                    			sndCmdHead.id 			= model;
                    			sndCmdHead.major 		= (short)alarmSetting.getModel();
                    			sndCmdHead.flag 		= 0;
                    			sndCmdHead.pad 	= 1;
                    			
                    	        // Row position p gives (p+1)*10, so the first row sends 10 and the
                    	        // tenth row sends 100, which fits in the single body byte and is
                    	        // also shown in adjustValueView.
                    	        int sensibility = ((position+1)*10);
                    			sndCmdHead.body[ 0 ] = (byte) sensibility;  
                    			byte[] sndCmd = sndCmdHead.toBytes();
                    			adjustValueView.setText(Integer.toString(sensibility));

                    			ActivityLiveView_v3.cameraConnection.sendCommand( 313,  sndCmd, sndCmd.length);

                            	sensibilityDialog.dismiss();
                            }
                        });	        
		        		
				sensibilityDialog.show();       
			}
				return;
				
			case R.id.tv_btn_del:				
				
				ActivityMain.vibrator.vibrate(150);
				
				// Both the zone index and the live connection are required, because the zone is
				// read by index from that connection's list.
				if( alarmZoneIndex < 0 )
					return;
				if( ActivityLiveView_v3.cameraConnection == null )
					return;
				
				final DeviceSettings alarmZone = ActivityLiveView_v3.cameraConnection.alarmZones.get( alarmZoneIndex );						
				
				StringBuffer msg = new StringBuffer();
				msg.append(getText(R.string.tips_del2)).append(" '").append(alarmZone.getDeviceName()).append("' ?");
				
			    builder = new AlertDialog.Builder(IPCSettingAlarmEdit.this) 
			    .setTitle(getText(R.string.tips_del1))
			    .setMessage(msg.toString())
			    .setNegativeButton(getText(R.string.btn_yes), new AlertDialog.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// The progress dialog and the thread only close the screen after
								// about one second; the list removal and delete command below run
								// immediately on the UI thread.
								progressDialog = ProgressDialog.show(IPCSettingAlarmEdit.this, null, "Deleting...");
								new Thread(){
									@Override
									public void run() {
										try{
											sleep(1000);
										}catch (Exception e) {
											e.printStackTrace();
										}finally{
											progressDialog.dismiss();									
											IPCSettingAlarmEdit.this.finish();
										}								
									}
								}.start();				
								
								
								// The delete command goes to the device chosen by
								// ActivityMain.selectedDeviceIndex, not through
								// ActivityLiveView_v3.cameraConnection.
								CameraConnection mCameraConnection = null;
								int index = ActivityMain.selectedDeviceIndex;
								if (index < 0) {
									DialogHelper.showMessage(IPCSettingAlarmEdit.this, IPCSettingAlarmEdit.this.getResources().getString(R.string.err_invalid_index));
									
								} else {
									
									mCameraConnection = ActivityMain.devices.get(index);
									int zoneId = alarmZone.getZoneId();
									byte[] buf = IntEncoder.encodeInt( zoneId );		
									
									// Remove it from the alarm zones or the health zones
									if( ActivityLiveView_v3.cameraConnection != null ){
										boolean alarmZoneDeleted = false;
										Iterator<DeviceSettings> iter = ActivityLiveView_v3.cameraConnection.alarmZones.iterator();
										while( iter.hasNext() ){
											DeviceSettings alarmZoneItem = iter.next();
											if( alarmZoneItem.getZoneId() == alarmZone.getZoneId()){
												ActivityLiveView_v3.cameraConnection.alarmZones.remove(alarmZoneItem);
												alarmZoneDeleted = true;												
												break;
											}
										}
										
										if( !alarmZoneDeleted ){
											iter = ActivityLiveView_v3.cameraConnection.healthZones.iterator();
											while( iter.hasNext() ){
												DeviceSettings healthZoneItem = iter.next();
												if( healthZoneItem.getZoneId() == alarmZone.getZoneId() ){
													ActivityLiveView_v3.cameraConnection.healthZones.remove( healthZoneItem );
													break;
												}
											}
											
										}
									}
									
									
									// A negative result opens the IOS_Dialog screen and stops
									// listening for responses.
									int result = mCameraConnection.sendCommand( 214, buf, buf.length);
									if( result < 0 ){
										Intent intent = new Intent(IPCSettingAlarmEdit.this, IOS_Dialog.class);
										startActivity( intent );					
										unregisterListener();									
									}							

								}	
								
								// The result carries the deleted zone's index and code 99. It is
								// set here, before the delayed finish, so the caller receives it.
								Intent resultIntent = new Intent();
								resultIntent.putExtra("intent_alarmzone_index", alarmZoneIndex );
								setResult( 99, resultIntent);
							
							}
			    })
			    
			    .setPositiveButton(getText(R.string.btn_no), new AlertDialog.OnClickListener() {
					
			    			@Override
			    			public void onClick(DialogInterface dialog, int which) {
						
			    	}
			    });
				break;
				
		    // Save validates first: a blank name (after trimming) or an empty threshold for models
		    // 120, 121 and 123 builds a message dialog and breaks to show it. Otherwise it edits
		    // the zone, sends it and returns.
		    case R.id.tv_btn_save:
		    	
				ActivityMain.vibrator.vibrate(150);
				
				if( alarmZoneIndex < 0 )
					return;
				if( ActivityLiveView_v3.cameraConnection == null )
					return;

				AlarmEditAdapter adapter = (AlarmEditAdapter)settingList.getAdapter(); 
		    					
				final DeviceSettings alarmZone34 = ActivityLiveView_v3.cameraConnection.alarmZones.get( alarmZoneIndex );
				
				if( "".equals(alarmNameInput.getText().toString().trim()))
				{
					builder = new AlertDialog.Builder(IPCSettingAlarmEdit.this);
					builder.setMessage(R.string.dev_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new AlertDialog.OnClickListener() { 
			            @Override
			            public void onClick(DialogInterface dialog, int which) { 
			            } 
			        }); 							
				}
				else if( (alarmZone34.getModel() == 120 || alarmZone34.getModel() == 121 || alarmZone34.getModel() == 123) 
						   && (thresholdInput.getText().toString().length() == 0) )
				{
					builder = new AlertDialog.Builder(IPCSettingAlarmEdit.this);
					builder.setMessage(R.string.threshold_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new AlertDialog.OnClickListener() { 
			            @Override
			            public void onClick(DialogInterface dialog, int which) { 
			            } 
			        }); 
					
				}
				else{
					// As with delete, the screen closes after about one second while the update
					// below is sent immediately.
					progressDialog = ProgressDialog.show(IPCSettingAlarmEdit.this, null, getString(R.string.settings_saving));
					new Thread(){
						@Override
						public void run() {
							try{
								sleep(1000);
							}catch (Exception e) {
								e.printStackTrace();
							}finally{
								progressDialog.dismiss();									
								IPCSettingAlarmEdit.this.finish();
							}						
						}
					}.start();				
					
					// These setters change the DeviceSettings object inside the shared alarmZones
					// list directly, so the edit is visible in memory even if sending fails.
					alarmZone34.setDeviceName(alarmNameInput.getText().toString());						
					alarmZone34.setSensorType(roomId);      // Set room index
										
					if( alarmZone34.getModel() == 120 || alarmZone34.getModel() == 121  || alarmZone34.getModel() == 123){
						try {
							// A threshold that is not a valid integer, for example "12a", is
							// ignored and the zone keeps its previous session id.
							alarmZone34.setSessionId( Integer.parseInt(thresholdInput.getText().toString()) ); // Set the threshold level as the session ID.
						} catch (NumberFormatException e) {
						}
					}						
					
					alarmZone34.setQuality((byte) durationIndex);

					// Alarm condition flags.
					alarmZone34.setEnabled(adapter.isOption2());
					// Adapter options map to zone flags as option2→enabled, option3→statusFlagA,
					// option6→B4, option4→B8 and option5→B20; initViews loads them with the same
					// mapping, so the two must change together.
					alarmZone34.setStatusFlagA(adapter.isOption3());
					alarmZone34.setOptionFlagB4(adapter.isOption6());
					alarmZone34.setOptionFlagB8(adapter.isOption4());
					alarmZone34.setOptionFlagB20(adapter.isOption5());
						
					// flagHolder stays -1 unless AlarmZoneSnapDialog changed it since onCreate.
					if( flagHolder[0] >= 0 ){
						alarmZone34.setAlarmLevel(alarmZone34.getZoneId());
					}
					
					CameraConnection mCameraConnection = null;
					int index = ActivityMain.selectedDeviceIndex;
					if (index < 0) {
						DialogHelper.showMessage(IPCSettingAlarmEdit.this, IPCSettingAlarmEdit.this.getResources().getString(R.string.err_invalid_index));
					} else {
						
						// The whole zone is serialized with toBytes and sent as command 205; a
						// negative result shows IOS_Dialog and unregisters.
						mCameraConnection = ActivityMain.devices.get(index);
						byte[] buf = alarmZone34.toBytes();
						int result = mCameraConnection.sendCommand( 205, buf, buf.length);
						if( result < 0 ){
							Intent intent = new Intent(IPCSettingAlarmEdit.this, IOS_Dialog.class);
							startActivity( intent );					
							unregisterListener();									
						}					
					}
					return;
				}
				break;

			default:
				return;
			}
			
			// Only reached after a break, where builder has been set by the delete or validation
			// branches.
			builder.show();
		
		}
	};	

	/**
	 * Runs on the looper of the thread that built the activity, so replies queued by onResponse
	 * can touch views. Payload bytes arrive in the "data" bundle entry and the connection in
	 * msg.obj.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			byte[] resp = null;
			Bundle bundle = msg.getData();			
			if (bundle != null) {
				resp = bundle.getByteArray("data");
			}			
			
			CameraConnection cc = (CameraConnection) msg.obj;

			switch(msg.what){
			case 101:
				
				Intent intent = new Intent(IPCSettingAlarmEdit.this, IOS_Dialog.class);
				startActivity( intent );
				unregisterListener();
				break;

			// Reply 334 is decoded as a DeviceDescriptor starting at offset 0 and is only used
			// while a zone is being edited.
			case 334:
				if( resp != null && alarmSetting != null ){	
					DeviceDescriptor descriptor = new DeviceDescriptor( resp, 0 );
					// Only the low byte of kind and vendor is compared, so a kind of 0x183 counts
					// as 0x83.
					short devModel = (short)(descriptor.kind&0xFF);
					short majorVer = (short)(descriptor.vendor&0xFF);
					
					// The set button is enabled for kind 0x84, or kind 0x83 with vendor 0x03, and
					// only when the descriptor serial equals this zone's id.
					if(( ( devModel == 0x83 && majorVer == 0x03) || devModel == 0x84 )
							&& descriptor.serial == alarmSetting.getZoneId()){
						
						if( setButton != null )
							setButton.setEnabled(true);
											
					}
				}
				
				break;				
			}	
			
			super.handleMessage(msg);
		}
	};	

	
	/**
	 * Must run before initViews, which reads alarmSetting and indexes durationOptions.
	 */
	protected void initData()
	{
		alarmZoneIndex = getIntent().getIntExtra("intent_alarmzone_index", -1);
		if( alarmZoneIndex >= 0 && ActivityLiveView_v3.cameraConnection != null)
			alarmSetting = ActivityLiveView_v3.cameraConnection.alarmZones.get( alarmZoneIndex );

		// Labels are copied from the DURATION_TIME array resource; the array stays null when the
		// resource has no items.
		ArrayAdapter<CharSequence> arrAdapter = ArrayAdapter.createFromResource(this, R.array.DURATION_TIME, android.R.layout.simple_spinner_item);
		int durationOptionCount = arrAdapter.getCount();
		if( durationOptionCount > 0 ){
			durationOptions = new String[ durationOptionCount ];
		}
		
		for(int i=0; i<durationOptionCount; i++){
			durationOptions[i] = arrAdapter.getItem(i).toString();
		}		
	}
	
	/**
	 * Copies the response into a handler Message (id as what, object as obj, bytes under "data")
	 * so that handleMessage processes it.
	 */
	@Override
	public void onResponse(int resultID, Object resultObject, byte[] resultData) {
		Message msg = handler.obtainMessage();
		
		msg.what = resultID;
		msg.obj = resultObject;
		
		if (resultData != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", resultData);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
		
	}

	/**
	 * Binds views and click handlers, then fills the controls from alarmSetting. The option list
	 * gets an adapter only when a zone was loaded.
	 */
	protected void initViews()
	{
		// Title
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface( ActivityMain.cytaniaTypeface );
		backButton.setOnClickListener(clickListener);

		settingList = (ListView) findViewById(R.id.setting_item);
		alarmNameInput = (EditText)findViewById(R.id.et_alarm_name); 		
		thresholdLabel = (TextView) findViewById(R.id.tv_threshold_label);	
		thresholdInput = (EditText)findViewById(R.id.et_threshold_value); 		
		sensibilityLayout = (RelativeLayout)findViewById(R.id.rl_sensibility);
		adjustValueView = (TextView)findViewById(R.id.tv_adj_value);
		setButton = (Button)findViewById(R.id.btn_set);
		setButton.setOnClickListener(clickListener);

		sensibilityLayout.setVisibility(View.GONE);
		// Buttons
		deleteButton = (TextView) findViewById(R.id.tv_btn_del);
		deleteButton.setTypeface(ActivityMain.cytaniaTypeface);		
		saveButton = (TextView) findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.cytaniaTypeface);		
		deleteButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		
		// On Done the field loses focus and the keyboard hides; returning false leaves the default
		// editor handling in place.
		alarmNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {

					alarmNameInput.clearFocus();
					IBinder binder = alarmNameInput.getWindowToken();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);				
					imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);	
				}

				return false;
			}
		});

		String[] menuStr = getResources().getStringArray(R.array.setting_item_alarm_set);
		settingItems = new ArrayList<String>();
		valueItems = new ArrayList<String>();
		
		for (int i = 0; i < menuStr.length; i++)
		{
			settingItems.add(menuStr[i]);
		}
		
		// The label rows come from the setting_item_alarm_set resource, while the value rows are
		// built from the zone.
		if( alarmSetting != null ){
			alarmNameInput.setText(alarmSetting.getDeviceName());
			
			
			// Models 120, 121 and 123 show the threshold field holding the session id; save reads
			// it back the same way.
			if( alarmSetting.getModel() == 120 || alarmSetting.getModel() == 121  || alarmSetting.getModel() == 123){
				thresholdLabel.setVisibility(View.VISIBLE);
				thresholdInput.setVisibility(View.VISIBLE);
				thresholdInput.setText( Integer.toString( alarmSetting.getSessionId() ) );
			}else if( (alarmSetting.getModel() == 131 && alarmSetting.getRecordMode() == 3) || alarmSetting.getModel() == 132 ){
				
				// Models 131 in record mode 3, and model 132, show the sensitivity row with the
				// current volume, and the set button stays disabled until a matching 334 reply
				// arrives.
				thresholdLabel.setVisibility(View.INVISIBLE);
				thresholdInput.setVisibility(View.INVISIBLE);
				sensibilityLayout.setVisibility(View.VISIBLE);
				setButton.setEnabled(false);
				
				adjustValueView.setText(Integer.toString(alarmSetting.volume));
			}else{
				thresholdLabel.setVisibility(View.INVISIBLE);
				thresholdInput.setVisibility(View.INVISIBLE);
			}
			
			// Room kind 1 shows the default-room label instead of its name; if no room matches, an
			// empty string keeps slot 0 for the room.
			roomId = alarmSetting.getSensorType(); 
			for(Room room: ActivityLiveView_v3.cameraConnection.rooms ){
				if( room.getId() == roomId ){
					if( room.getKind() == 1 ){
						valueItems.add(getString(R.string.fsk_room_default));
					}else
						valueItems.add(room.getName());
					break;
				}
			}
			if( valueItems.isEmpty() )	// the zone's room is not in the room list
				valueItems.add("");
			
			// The zone's quality is used directly as an index, so it must lie within
			// DURATION_TIME; for example quality 2 shows the third label.
			durationIndex = alarmSetting.getQuality();
			valueItems.add( durationOptions[ durationIndex ] );

			// The adapter receives the same valueItems list, so later set() calls followed by
			// notifyDataSetChanged refresh its rows.
			AlarmEditAdapter adapter = new AlarmEditAdapter(this, settingItems, valueItems);
			adapter.setOption6( alarmSetting.isOptionFlagB4() );
			adapter.setOption2( alarmSetting.isEnabled() );
			adapter.setOption3( alarmSetting.isStatusFlagA() );
			adapter.setOption4(alarmSetting.isOptionFlagB8());
			adapter.setOption5(alarmSetting.isOptionFlagB20());
			
			settingList.setAdapter(adapter);
			settingList.setOnItemClickListener(this);
		}
	}
	
	/**
	 * Adds this activity as a response listener on the currently selected device, or shows an
	 * error when no device is selected.
	 */
	protected void registerListener() {
		int index = ActivityMain.selectedDeviceIndex;
		if (index < 0) {
			DialogHelper.showMessage(IPCSettingAlarmEdit.this, IPCSettingAlarmEdit.this.getResources().getString(R.string.err_invalid_index));
		} else {
			ActivityMain.devices.get(index).addIOCtrlListener(this);
		}
	}

	
	/**
	 * Counterpart of registerListener on the same selected device; it is called on back, on send
	 * errors, on reply 101 and in onDestroy.
	 */
	protected void unregisterListener() {
		int index = ActivityMain.selectedDeviceIndex;
		if (index < 0) {
			DialogHelper.showMessage(IPCSettingAlarmEdit.this, IPCSettingAlarmEdit.this.getResources().getString(R.string.err_invalid_index));
		} else {
			ActivityMain.devices.get(index).removeIOCtrlListener(this);
		}
	}	
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("IPCSettingAlarmEdit", "** onActivityResult **, requestCode "+requestCode + " resultCode "+resultCode);
		// Request 11 is the room picker started from row 0. roomId changes even if no room
		// matches, but row 0 text only changes when a match is found.
		if( requestCode == 11 && resultCode == RESULT_OK ){   // Chosen room selection has been completed
			roomId = data.getIntExtra("current_room_id", -1);
			
			if( ActivityLiveView_v3.cameraConnection != null ){
				for(Room room: ActivityLiveView_v3.cameraConnection.rooms ){
					if( room.getId() == roomId ){
						if( room.getKind() == 1 ){
							valueItems.set(0, getString(R.string.fsk_room_default) );
						}else
							valueItems.set(0, room.getName() );
						
						AlarmEditAdapter alarmEditAdapter = (AlarmEditAdapter)settingList.getAdapter();
						alarmEditAdapter.notifyDataSetChanged();
						
						break;
					}
				}
			}

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		setContentView(R.layout.setting_alarm_edit3);
		
		// Resets the shared flag and zone before initData, so the snapshot check on save starts
		// from -1.
		flagHolder[ 0 ] = -1;
		alarmSetting = null;

		// Order matters: data first, then views that read it, then the response listener.
		initData();
		initViews();
		registerListener();
	}

	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}

	/**
	 * Row 0 opens the room picker, row 1 the duration chooser and row 7 the snapshot dialog; other
	 * rows do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		switch (position) {
		case 0:
		{
			// Room Choice
			Intent intent = new Intent(IPCSettingAlarmEdit.this, ActivityRoom.class);
			intent.putExtra("room_id", roomId);
			startActivityForResult(intent, 11);
		}
			break;
		case 1:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getText(R.string.txt_alarm_add_tip5));
			// The dialog opens with durationIndex checked. A tap only records
			// pendingDurationIndex, and the change is applied when the OK button is pressed.
			builder.setSingleChoiceItems(durationOptions, durationIndex, new
					DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							pendingDurationIndex = which;
						}
					});
			
			builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.out.println("AlertDialog m_arrDurationCurSelTmp="+pendingDurationIndex);	
							
							// An unchanged choice, or -1 when nothing was tapped, leaves the
							// duration and row 1 as they are.
							if( durationIndex != pendingDurationIndex ){
								// Nothing was picked, keep the current duration
								if( pendingDurationIndex == -1 )
									return;
								durationIndex = pendingDurationIndex;
								
								// Modify the text in the list
								valueItems.set( 1, durationOptions[ durationIndex ] );
								AlarmEditAdapter alarmEditAdapter = (AlarmEditAdapter)settingList.getAdapter();
								alarmEditAdapter.notifyDataSetChanged();
							}
						}
			});
			
			builder.setPositiveButton(R.string.btn_cancel, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}

			});
			builder.create().show();
		}
			break;
			
		// The current, unsaved name from the input is passed along with the zone index and
		// flagHolder.
		case 7:
		{	
			String devName = alarmNameInput.getText().toString();
			AlarmZoneSnapDialog dialog = new AlarmZoneSnapDialog(this,
					alarmZoneIndex, flagHolder, 0, devName);
			dialog.show();
		}
			break;		
		}
	}

	
}
