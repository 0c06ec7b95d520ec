/*
 * Lets the user edit or delete one health zone entry from the live-view connection's healthZones
 * list, picked by the index passed in the intent. onCreate reads that index and the duration
 * labels, fills the list and name field from the stored entry, then registers this activity as an
 * IO-control listener on the device selected in ActivityMain. The listener is removed on close, on
 * destroy and whenever a send fails. Save writes the edited values into the stored entry and sends
 * it to the device. Delete asks for confirmation, sends the zone id and hands the index back to
 * the caller. The room and duration rows open a picker activity or a single-choice dialog, and
 * their results update settingValues and redraw the list.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import com.p2p.protocol.Room;

import java.util.ArrayList;
import java.util.List;

public class IPCSettingHealthEdit extends Activity implements
		AdapterView.OnItemClickListener, ResponseListener {
	/**
	 * Row labels, copied in order from the setting_item_alarm_set string array.
	 */
	private List<String> settingItems = null;
	/**
	 * Row values shown beside the labels: index 0 is the room name and index 1 the duration label,
	 * both written by onActivityResult and the duration dialog.
	 */
	private List<String> settingValues = null;
	private List<EditText> alarmTexts = null;
	private ListView settingList = null; 
	
	private TextView backButton = null;
    private Button closeButton = null;
    private Button deleteButton = null;
    private Button saveButton = null;
    private TextView nameLabel = null;
    private EditText nameEdit = null;
    
    /**
     * Stays -1 when the intent carries no index; save and delete then return at once and initViews
     * loads no stored values.
     */
    private int alarmIndex = -1;
    /**
     * Room id taken from the entry's sensor type and written back with setSensorType on save.
     */
    private int roomId = 0;
    
    private String[] durationNames = null;
    /**
     * Index into durationNames; it is loaded from getQuality and saved as a byte with setQuality.
     */
    private int durationIndex = 1;
    /**
     * Item last tapped in the duration dialog, -1 until a tap; it is not reset when the dialog is
     * opened again.
     */
    private int pendingDuration = -1;
    /**
     * A one-element array so AlarmZoneSnapDialog, which receives the array itself, can leave a
     * value in it that save reads; onCreate sets it to -1.
     */
    private int[] selectionState = new int[1];
    
    private ProgressDialog progressDialog = null;
    public boolean modified = false;

	/**
	 * Must run before initViews, which indexes healthZones with alarmIndex and durationNames with
	 * the stored quality.
	 */
	protected void loadArguments() {
		alarmIndex = getIntent().getIntExtra("intent_alarmzone_index", -1);
		
		ArrayAdapter<CharSequence> durationAdapter = 
				ArrayAdapter.createFromResource(this, R.array.DURATION_TIME, android.R.layout.simple_spinner_item);
 		int nDuration = durationAdapter.getCount();
 		// With an empty DURATION_TIME array, durationNames stays null and the copy loop runs zero
 		// times.
 		if (nDuration > 0)
 		{
 			durationNames = new String [nDuration];
 		}
		
		for (int i = 0; i != nDuration; ++i)
		{
			durationNames[i] = durationAdapter.getItem(i).toString();
		}
		
	}

	/**
	 * Message code 101 opens IOS_Dialog and drops the device listener; other codes are ignored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 101:
				startActivity(new Intent(IPCSettingHealthEdit.this, IOS_Dialog.class));
				unregisterListener();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onResponse(int devId, Object response, byte[] data)  {
        Message msg = messageHandler.obtainMessage();
        // The device id argument becomes the message code, so the handler's 101 case is chosen by
        // this value.
        msg.what = devId;
        msg.obj = response;
        
        if (data != null) {
            Bundle d = new Bundle();
            d.putByteArray("data", data);
            msg.setData(d);
        }
        messageHandler.sendMessage(msg);
    }

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			switch(v.getId()) {
			case R.id.id_btn_save:
				{
					if (alarmIndex < 0) {
						return;
					}
					if (ActivityLiveView_v3.cameraConnection == null) {
						return;
					}	
					
					AlarmEditAdapter adapter = (AlarmEditAdapter) settingList.getAdapter();
					
					com.p2p.protocol.DeviceSettings setting = ActivityLiveView_v3.cameraConnection.healthZones.get(alarmIndex);
					// The progress dialog is shown only when the name is not blank, which is why
					// the thread below checks it for null.
					if ("".equals(nameEdit.getText().toString().trim()) == false) {
						progressDialog = ProgressDialog.show(
								IPCSettingHealthEdit.this,
								null,
								getString(R.string.settings_saving));
					}
					// This thread sleeps one second, then dismisses the dialog and finishes,
					// whatever the send below returns. The code after it runs at once, so the
					// entry is updated and sent before the screen closes.
					new Thread() {
						public void run() {
							try {
								sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								finish();
							}
						}
					}.start();
					
					// Writes into the shared entry object, so the list held by the connection
					// changes even if the send fails.
					setting.setDeviceName(nameEdit.getText().toString());
					setting.setSensorType(roomId);
					setting.setQuality((byte)durationIndex);
			
            		// Adapter options map to entry flags the same way initViews loaded them:
            		// option2 enabled, option3 status flag A, option4 B8, option5 B20, option6 B4.
            		setting.setEnabled(adapter.isOption2()); 
            		setting.setStatusFlagA(adapter.isOption3()); 
            		setting.setOptionFlagB4(adapter.isOption6());
            		setting.setOptionFlagB8(adapter.isOption4());
            		setting.setOptionFlagB20(adapter.isOption5());
            		
            		// Only when the snap dialog has left a value of 0 or more in selectionState is
            		// the alarm level set to the entry's zone id.
            		if (selectionState[0] >= 0) {
            			setting.setAlarmLevel(setting.getZoneId());
            		}
            		
            		int nIndex = ActivityMain.selectedDeviceIndex;
					if (nIndex < 0) {
						DialogHelper.showMessage(IPCSettingHealthEdit.this,
		        				getResources().getString(R.string.err_invalid_index));
					} else {
						CameraConnection device = ActivityMain.devices.get(nIndex);
						byte[] cmd = setting.toBytes();
						// Command 205 carries the serialized entry; a negative result opens
						// IOS_Dialog and drops the listener.
						int result = device.sendCommand(205, cmd, cmd.length);
						if (result < 0) {
							startActivity(new Intent(IPCSettingHealthEdit.this, IOS_Dialog.class));
							unregisterListener();
						}
					}
				}
				break;
			case R.id.id_btn_close:
			case R.id.btn_back: 
				unregisterListener();
				finish();
				break;
			case R.id.id_btn_del:
				{
					if (alarmIndex < 0) {
						return;
					}
					if (ActivityLiveView_v3.cameraConnection == null) {
						return;
					}
					com.p2p.protocol.DeviceSettings alarmSet =
							ActivityLiveView_v3.cameraConnection.healthZones.get(alarmIndex);
					
					StringBuffer buffer = new StringBuffer();
					buffer.append(getText(R.string.tips_del2)).append(" '")
							.append(alarmSet.getDeviceName()).append("' ?");
					// The yes label sits on the negative button and no on the positive, so only
					// the negative button deletes.
					new AlertDialog.Builder(IPCSettingHealthEdit.this)
							.setTitle(getText(R.string.tips_del1))
							.setMessage(buffer.toString())
							.setNegativeButton(getText(R.string.btn_yes),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											progressDialog = ProgressDialog.show(
													IPCSettingHealthEdit.this,
													null,
													"Deleting...");
											
											new Thread() {
												public void run() {
													try {
														sleep(1000);
													} catch (Exception e) {
														e.printStackTrace();
													} finally {
														progressDialog.dismiss();
														finish();
													}
												}
											}.start();

											int nIndex = ActivityMain.selectedDeviceIndex;
											if (nIndex < 0) {
												DialogHelper.showMessage(IPCSettingHealthEdit.this,
						        				getResources().getString(R.string.err_invalid_index));
											} else {
												CameraConnection device = ActivityMain.devices.get(nIndex);
										        // The zone id is encoded with IntEncoder and sent as
										        // command 214.
										        int level = alarmSet.getZoneId();
										        byte[] cmd = com.p2p.protocol.IntEncoder.encodeInt(level);
												int result = device.sendCommand(214, cmd, cmd.length);
										        if (result < 0) {
										        	startActivity(new Intent(IPCSettingHealthEdit.this, IOS_Dialog.class));
													unregisterListener();
												}
											}
											
											Intent intent = new Intent();
											intent.putExtra("intent_alarmzone_index", alarmIndex);
											// Result code 99 with the index tells the calling
											// activity which entry was removed.
											setResult(99, intent);
										}

									})
							.setPositiveButton(getText(R.string.btn_no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}

									}).show();
				}
				break;
			}
		}
	};
	
	protected void initViews() {
        backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        backButton.setOnClickListener(buttonClickListener);
		settingList = (ListView) findViewById(R.id.setting_item); 
		nameEdit =  (EditText)findViewById(R.id.et_alarm_name);
		nameLabel =  (TextView)findViewById(R.id.tv_name_label);
		closeButton = (Button)findViewById(R.id.id_btn_close);
		deleteButton = (Button)findViewById(R.id.id_btn_del);
		saveButton = (Button)findViewById(R.id.id_btn_save);
		closeButton.setOnClickListener(buttonClickListener);
		deleteButton.setOnClickListener(buttonClickListener);
		saveButton.setOnClickListener(buttonClickListener);
		
		// On the Done action, focus is cleared and the soft keyboard hidden; returning false
		// leaves the event to default handling.
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				  switch (actionId) {
				  case EditorInfo.IME_ACTION_DONE: 
					  //隐藏软件盘 
					   nameEdit.clearFocus(); 
					    IBinder ibinder = nameEdit.getWindowToken();
					 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					 imm.hideSoftInputFromWindow(ibinder, InputMethodManager.HIDE_NOT_ALWAYS);						   
					   break;
					  
				  }
				return false;
			}});

		String[] names = getResources().getStringArray(R.array.setting_item_alarm_set);
		settingItems = new ArrayList<String>();
		settingValues = new ArrayList<String>();
		for (int i = 0; i < names.length; i++) {
			settingItems.add(names[i]);
		}
		
		// settingValues is filled only here, when an entry exists and a connection is present;
		// otherwise the rows have no values.
		if (alarmIndex >= 0 && ActivityLiveView_v3.cameraConnection != null) {
			com.p2p.protocol.DeviceSettings alarmSet =
					ActivityLiveView_v3.cameraConnection.healthZones.get(alarmIndex);
			nameEdit.setText(alarmSet.getDeviceName());

			roomId = alarmSet.getSensorType();
			String roomName = "";

			// Finds the room whose id equals the entry's sensor type. Kind 1 shows the default
			// room string, and no match leaves an empty name.
			for (Room room : ActivityLiveView_v3.cameraConnection.rooms) {
				if (room.getId() != roomId) continue;
				if (room.getKind() == 1) {
					roomName = getString(R.string.fsk_room_default);
				} else {
					roomName = room.getName();
				}
				break;
			}
			settingValues.add(roomName);
			durationIndex = alarmSet.getQuality();
			// The stored quality is used directly as an index; for example, quality 2 shows
			// durationNames[2].
			settingValues.add(durationNames[durationIndex]);
		}
		
		AlarmEditAdapter adapter = new AlarmEditAdapter(this, settingItems, settingValues);
		// Copies the entry's flags into the adapter's option switches that save reads back.
		if (alarmIndex >= 0 && ActivityLiveView_v3.cameraConnection != null) {
			com.p2p.protocol.DeviceSettings setting =
					ActivityLiveView_v3.cameraConnection.healthZones.get(alarmIndex);
			adapter.setOption6(setting.isOptionFlagB4());
			adapter.setOption2(setting.isEnabled());  
			adapter.setOption3(setting.isStatusFlagA());
			adapter.setOption4(setting.isOptionFlagB8());
			adapter.setOption5(setting.isOptionFlagB20());
		}
		settingList.setAdapter(adapter);
		settingList.setOnItemClickListener(this);			
	}

	/**
	 * Listener registration depends on ActivityMain.selectedDeviceIndex; a negative index only
	 * shows an error.
	 */
	protected void registerListener() {
		int nIndex = ActivityMain.selectedDeviceIndex;
		if (nIndex < 0) {
			DialogHelper.showMessage(IPCSettingHealthEdit.this,
    				getResources().getString(R.string.err_invalid_index));
		} else {
			CameraConnection device = ActivityMain.devices.get(nIndex);
			device.addIOCtrlListener(this);
		}
	}
	
	protected void unregisterListener() {
		int nIndex = ActivityMain.selectedDeviceIndex;
		if (nIndex < 0) {
			DialogHelper.showMessage(IPCSettingHealthEdit.this,
    				getResources().getString(R.string.err_invalid_index));
		} else {
			CameraConnection device = ActivityMain.devices.get(nIndex);
			device.removeIOCtrlListener(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intentResult) {
		Log.i("IPCSettingAlarmEdit",
				"** onActivityResult **, requestCode "
						+ requestCode + " resultCode " + resultCode);
		String roomName = "";
		
		// Request code 11 matches the room picker started from row 0.
		if (requestCode == 11 && resultCode == RESULT_OK) {
			int rmId = intentResult.getIntExtra("current_room_id", -1);
			// roomId is updated before the connection check, so a later save sends the new id even
			// if the label cannot be refreshed.
			roomId = rmId;
			if (ActivityLiveView_v3.cameraConnection == null) {
				return;
			}
			for (Room room : ActivityLiveView_v3.cameraConnection.rooms) {
				if (room.getId() != rmId) continue;
				if (room.getKind() == 1) {
					roomName = getString(R.string.fsk_room_default);;
				} else {
					roomName = room.getName();
				}
			
				// Row 0 holds the room name; the adapter is told to redraw.
				settingValues.set(0, roomName);
				AlarmEditAdapter adapter = (AlarmEditAdapter) settingList.getAdapter();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_alarm_edit);
		// Reset before initViews and any snap dialog, so save skips the alarm level until the
		// dialog sets a value.
		selectionState[0] = -1;

		// Order matters: arguments and labels first, then views that read them, then the listener
		// that may trigger handler messages.
		loadArguments();
		initViews();
		registerListener();
	}

    @Override
    protected void onDestroy() {
    	// Removes the listener before the activity goes away so the device stops calling
    	// onResponse on it.
    	unregisterListener();
    	super.onDestroy();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int pos,
			long arg3) {
		switch (pos) {
		case 0: {
			Intent intent = new Intent(this, ActivityRoom.class);
			intent.putExtra("room_id", roomId);
			startActivityForResult(intent, 11);
		}
			break;
		case 1:
			AlertDialog.Builder builderDuration = new AlertDialog.Builder(this);
			builderDuration.setTitle(getText(R.string.txt_alarm_add_tip5));
			// durationIndex preselects the current duration; a tap only records pendingDuration
			// until OK is pressed.
			builderDuration.setSingleChoiceItems(durationNames, durationIndex, new DialogInterface.OnClickListener()
			{
				 @Override
				 public void onClick(DialogInterface dialog, int item)
				 {
				     pendingDuration = item;
				 }
			});
			 
			builderDuration.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.out.println("AlertDialog m_arrDurationCurSelTmp=" + pendingDuration);
					// If nothing was tapped, pendingDuration is -1 and the value stays unchanged.
					// For example, current 1 and a tap on 3 sets durationIndex to 3 and row 1 to
					// durationNames[3].
					if (durationIndex != pendingDuration) {
						if (pendingDuration == -1)
						{
							return;
						}
						durationIndex = pendingDuration;
						settingValues.set(1, durationNames[durationIndex]);
						AlarmEditAdapter adapter = (AlarmEditAdapter) settingList.getAdapter();
						adapter.notifyDataSetChanged();
					}
					}
				});
			
			builderDuration.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					}
				});
			builderDuration.create().show();
			break;
			
		// Row 7 opens the snap dialog with the current name text and the shared selectionState
		// array.
		case 7:
			{
			String alarmName = nameEdit.getText().toString();
			AlarmZoneSnapDialog snapDialog = new AlarmZoneSnapDialog(this, alarmIndex, selectionState,
					0, alarmName);
			snapDialog.show();
			break;
			}
		}
	}
}
