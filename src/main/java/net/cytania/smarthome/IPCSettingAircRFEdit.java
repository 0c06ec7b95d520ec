/*
 * Lets the user rename a smart device received through the intent, move it to another room, or
 * delete it, and hands the outcome back to the calling screen. onCreate must call loadDevice
 * before bindViews, because bindViews reads device and deviceTypeName. Save and delete each show a
 * progress dialog and start a worker thread. The thread waits one second, sends a command through
 * the connection at ActivityMain.selectedDeviceIndex, sets result code 1 if the send returned
 * non-negative and 0 otherwise, then finishes. Room selection goes through ActivityRoom with
 * request code 11, which updates roomId and the second list row.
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
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.Room;
import com.p2p.protocol.CommandFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPCSettingAircRFEdit extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Loaded lazily in loadDevice and indexed by the device kind; it stays cached for the life of
	 * the activity.
	 */
	private String[] deviceTypeNames = null;
	private String deviceTypeName = null;
	private List<String> settingItems = null;
	/**
	 * Parallel to settingItems: index 0 holds the type text and index 1 the room text, and
	 * bindViews keeps exactly two entries.
	 */
	private List<String> itemValues = null;
	private ListView settingListView = null;
	private TextView backView = null;
	private Button closeButton = null;
	private Button deleteButton = null;
	private Button saveButton = null;
	private CommandFrame device = null;
	private TextView nameLabel = null;
	private EditText nameEdit = null;
	/**
	 * Room the user has currently chosen; it starts as the device token and reaches the device
	 * only when Save is pressed.
	 */
	private int roomId = 0;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Builds a title-only alert whose OK button does nothing beyond closing the dialog.
	 */
	private void showMessage(String info) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(info.toString());
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	private View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Names longer than 32 characters are rejected and left in the field so the user can
			// shorten them.
			if (nameEdit.length() > 32) {

				showMessage(getResources().getString(R.string.dev_name_too_long));				
				return;
			}

			// An empty field is refilled with the device's current name, so the user does not lose
			// the old value.
			if (nameEdit.length() == 0) {

				showMessage(getResources().getString(R.string.dev_name_cannot_be_null));
				nameEdit.setText(device.getName());
				return;
			}
			
			// The room is written into the token before serializing, so the saved frame carries
			// the newly picked room.
			device.setToken(roomId);
			
			progressDialog = ProgressDialog.show(IPCSettingAircRFEdit.this, null, getString(R.string.settings_saving));
			Thread thread = new Thread() {

				@Override
				public void run() {
					
					int res = 0;
					
					try {
						
						sleep(1000);
				   		
					} catch (Exception e) {
						
				   		e.printStackTrace();
				   		
					} finally {
						
								
								// Runs in finally, so the save still happens if the sleep is
								// interrupted; the caller gets 1 or 0 as the result code (not
								// RESULT_OK), plus the device and action "save".
								res = saveDevice()? 1:0;
								Intent intent = new Intent();           		
								intent.putExtra("intent_smartdevice_object", device);  
								intent.putExtra("action", "save");  
								setResult(res, intent);
						
								// Dismiss and finish run whether or not the save succeeded.
								progressDialog.dismiss();
								finish();
					}	
										
				}
					
			};
					
			thread.start();			
			
		}//end onClick()		
		
	};
	
	/**
	 * Returns false without sending when there is no device or no selected connection; otherwise
	 * success means sendCommand returned a value of zero or more.
	 */
	private boolean saveDevice() {
		
		if (device == null) return false;
		
		// A name that is blank after trimming keeps the old name; any other text is stored
		// untrimmed, so " Lamp " keeps its spaces.
		device.setName("".equals(nameEdit.getText().toString().trim())?
				device.getName() : nameEdit.getText().toString());
		
		// A negative index means no connection is selected, so nothing can be sent.
		int index = ActivityMain.selectedDeviceIndex;
		
		if(index<0){
			
			DialogHelper.showMessage(IPCSettingAircRFEdit.this,getResources().getString(R.string.err_invalid_index));  
			return false;					
		}
		
		CameraConnection session = ActivityMain.devices.get(index);			
		
		// The whole device frame, including the new name and token, is sent as the payload of
		// command 136.
		byte[] data = device.toBytes();

		return (session.sendCommand(136, data, data.length)>=0);		
		
	}
	
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
									
			// Without a device there is nothing to name or delete, so no confirmation is shown.
			if (device == null)
				return;	
			
			StringBuffer sb = new StringBuffer();
			// Produces a message like the tips_del2 text followed by " 'Kitchen' ?".
			sb.append(getText(R.string.tips_del2)).append(" '")
				.append(device.getName()).append("' ?");
			
	 		// "Yes" sits in the negative-button slot and "No" in the positive one, so the deletion
	 		// is wired to setNegativeButton.
	 		new AlertDialog.Builder(IPCSettingAircRFEdit.this)
			.setTitle(getText(R.string.tips_del1))
			.setMessage(sb.toString())
			
			.setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog, int whichButton) {
										
						progressDialog = ProgressDialog.show(IPCSettingAircRFEdit.this, null, getString(R.string.device_deleting));
						Thread thread = new Thread() {

							@Override
							public void run() {
								
								int res = 0;
								
								try {
									
									sleep(1000);						   		
								} catch (Exception e) {						   		
						   		e.printStackTrace();						   		
								} finally {
									
									int index = ActivityMain.selectedDeviceIndex;
				 					
				 					if(index<0){
				 						
				 						DialogHelper.showMessage(IPCSettingAircRFEdit.this,getResources().getString(R.string.err_invalid_index));  

				 					}else{
				 						
				 						CameraConnection session = ActivityMain.devices.get(index);			
				 					
				 						// The payload is eight bytes, all zero; the device id
				 						// bytes are copied to the start and the bytes after them
				 						// stay zero.
				 						byte[] data = new byte[8];
				 						Arrays.fill(data, (byte)0);
				 						byte[] idBytes = ByteUtils.intToBytes(device.getId());
				 						System.arraycopy(idBytes, 0, data, 0, idBytes.length);
				 						 
				 						// IOCTRL_TYPE_DEL_SMART_DEVICE_REQ
				 						int flag = 134;
				 						
				 						Log.i("IPCSettingSwitchEdit", "IOCTRL_TYPE_DEL_SMART_DEVICE_REQ");
				 						// res becomes 1 only if the send returned zero or more;
				 						// with a negative index it stays 0.
				 						res = (session.sendCommand(flag, data, data.length)>=0)? 1:0;
				 					}
									
									// The result is set even when nothing was sent, so the caller
									// always gets the device and action "delete".
									Intent intent = new Intent();
	   								intent.putExtra("intent_smartdevice_object", device);  
	   								intent.putExtra("action", "delete");  
	   								setResult(res, intent);							
								
									progressDialog.dismiss();
									finish();
								}	
										
							}
								
						};
								
						thread.start();		
												
					}
				})
			
			.setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
		
					public void onClick(DialogInterface dialog, int whichButton) {
						
						/* User clicked cancel */
					}
		
				})
		
			.show();
						
		}//end onClick
		
	};

	protected void loadDevice() {

		// The device comes from the launching intent as a serialized CommandFrame; later methods
		// assume it is present.
		device = (CommandFrame)getIntent().getSerializableExtra("intent_smartdevice_object");
		
		if(deviceTypeNames == null)
			deviceTypeNames = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);

		// Empty extra data falls back to the type list: kind 23 reads entry 18, and any other kind
		// is used directly as the index, so kind 5 reads entry 5. Non-empty text is looked up in
		// MessageTable.
		String typeName = new String(device.getExtData()).trim();
		
		if(typeName.equals("")) {
			if (device.getKind() == 23) {
				deviceTypeName = deviceTypeNames[18];
			}
			else {
				deviceTypeName = deviceTypeNames[device.getKind()];
			}
		} else {			 
			deviceTypeName = MessageTable.getMessage(typeName);
		}

	}

	protected void bindViews() {
		
		backView = (TextView) findViewById(R.id.btn_back);    	
		backView.setTypeface(ActivityMain.cytaniaTypeface);    			
		backView.setOnClickListener(closeClickListener);
		
		closeButton = (Button) findViewById(R.id.id_btn_close);
		deleteButton = (Button) findViewById(R.id.id_btn_del);
		saveButton = (Button) findViewById(R.id.id_btn_save);
		
		settingListView = (ListView) this.findViewById(R.id.setting_item);
		
		nameEdit = (EditText) findViewById(R.id.sw_text);
		nameLabel = (TextView) findViewById(R.id.sw_name);

		closeButton.setOnClickListener(closeClickListener);
		deleteButton.setOnClickListener(deleteClickListener);
		saveButton.setOnClickListener(saveClickListener);
		
		// Pre-fills the field with the current name, which the save handler also restores when the
		// field is emptied.
		nameEdit.setText(device.getName());
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() { 				
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {

				// On Done the keyboard is hidden; returning false lets the default editor handling
				// continue.
				if (actionId == EditorInfo.IME_ACTION_DONE) { 
					
					nameEdit.clearFocus(); 

					IBinder ibinder = nameEdit.getWindowToken();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ibinder,InputMethodManager.HIDE_NOT_ALWAYS);
 				}
                return false;
			}
          
		});
          
		// Only the first two labels are used: row 0 for the device type and row 1 for the room.
		String[] itemDivs = getResources().getStringArray(R.array.setting_item_switch_set);
				
		settingItems = new ArrayList<String>(); 
		itemValues = new ArrayList<String>();

		settingItems.add(itemDivs[0]);
		settingItems.add(itemDivs[1]);
				
		if(device != null) {
			itemValues.add(deviceTypeName);
			roomId = device.getToken();
			
			if(ActivityLiveView_v3.cameraConnection!=null){
    		
				// The room name is found by matching the device token against the live
				// connection's rooms; a room of kind 1 shows the default-room string instead of
				// its own name.
				for(Room data : ActivityLiveView_v3.cameraConnection.rooms){
														
					if(data.getId() == device.getToken())
					{
						if(data.getKind() == 1) {
							itemValues.add(getString(R.string.fsk_room_default));
						} else {
							itemValues.add(data.getName());
						}
						break;
					}										
				}						
			}
		}				
		
		// Padding keeps row 1 present, so onActivityResult can replace it with itemValues.set(1,
		// ...).
		if (itemValues.size() < 2)	// the device's room is not in the room list
			itemValues.add("");
		AlarmEditAdapter adapter = new AlarmEditAdapter(this, settingItems, itemValues);
		settingListView.setAdapter(adapter);
		settingListView.setOnItemClickListener(this);	
				
	}
	
	private View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The close button and the back text both finish with result 0 and an empty intent, so
			// nothing is saved.
			Intent intent = null;
			int res = 0;
			
			switch (v.getId()) {
				case R.id.id_btn_close :
					
					intent = new Intent();           		
					setResult(res, intent);							 
					finish();
					break;
					
				case R.id.btn_back:
													
					intent = new Intent();           		
					setResult(res, intent);							 
					finish();
					break; 
					
				default :
					
					break;
			}

		}
		
	};

	@Override
	public void onActivityResult(int     requestCode, 
                                 int     resultCode, 
                                 Intent  data) {
    
		Log.i("IPCSettingAircRFEdit", "** onActivityResult **" + ", requestCode " +requestCode + " resultCode " +resultCode);
		
		switch (requestCode) {
			// Request 11 is the room picker started from row 1 of the list.
			case 11:{

				if (resultCode == RESULT_OK ) {
						
					// roomId takes the picked id even if no matching room is found below; a
					// missing extra gives -1.
					roomId = data.getIntExtra("current_room_id", -1);
					
					if(ActivityLiveView_v3.cameraConnection != null){

						for(Room room : ActivityLiveView_v3.cameraConnection.rooms){
							
							// Only a room found in the live connection updates row 1; otherwise
							// the old room text stays.
							if(room.getId() == roomId) {
								if(room.getKind() == 1) {
									itemValues.set(1, getString(R.string.fsk_room_default));
								} else {
									itemValues.set(1, room.getName());
								}
								AlarmEditAdapter adapter = (AlarmEditAdapter)settingListView.getAdapter();                	
								adapter.notifyDataSetChanged();
								break;								
							}
						}
					}
				}
				
			}
				
		}
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
    	// Keeps the screen on while this screen is open.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    	
    	
		setContentView(R.layout.setting_airc_rf_edit);		
		loadDevice();
		bindViews();
		
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	
		Intent intent = null;

		switch(position) {
		
			// Row 0 shows the device type, which cannot be changed here.
			case 0: 
				
				  break;
				 		
			case 1: 
				
					// Opens the room picker with the current choice; the reply arrives in
					// onActivityResult under request code 11.
					intent = new Intent(this, ActivityRoom.class);
					intent.putExtra("room_id", roomId);
					startActivityForResult(intent, 11);
					break;				
				
			default:
			
			    break;
		}		
		
	}
	
}
