/*
 * Screen for adding, renaming or deleting a trainable switch, curtain or smart device on the
 * currently selected camera connection. onCreate resets the per-screen state, loads the name lists
 * and registers the activity as a listener on the selected device. Type, model, room, group boxes
 * and name are edited locally. Save, start-train and back then turn that state into numbered
 * commands through ActivityLiveView_v3.cameraConnection. Replies come in through onResponse and
 * are handled on the handler's thread, where they set devId, trainResponse, the trained address
 * and the follow-up commands. devId is -1 until a reply of type 133 gives the device an id, and
 * update and delete do nothing while it is -1.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.protocol.Room;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.DataBlock;
import com.p2p.protocol.DeviceConfig4;
import com.p2p.protocol.ExtendedMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

public class CreateSwTrain extends Activity implements ResponseListener{


	private Button closeButton = null;
	private Button saveButton = null;
	private EditText devNameInput = null;
	/**
	 * Frame parsed from the last type-133 reply; sendUpdateDevice edits and resends this same
	 * object, so an update is only possible after such a reply.
	 */
	private CommandFrame trainResponse = null;


	private TextView backView = null;

	private TextView addressView = null;

	private TextView roomView = null;
	private TextView roomSetView = null;
	private TextView startTrainView = null;
	private TextView typeView = null;
	private TextView modelView = null;

	private TextView groupTipView = null;
	private LinearLayout groupLayout = null;
	private CheckBox grpAllBox = null;
	private CheckBox grp1Box = null;
	private CheckBox grp2Box = null;
	private CheckBox grp3Box = null;
	private CheckBox grp4Box = null;



	/**
	 * Kind byte sent with the device: 7 for the switch type, 8 for the curtain type and 37 for the
	 * smart-device type, which a type-208 report with flags 0x25 (37) also sets.
	 */
	private int deviceKind = 7;
	/**
	 * Block type taken from the last type-208 report; for kind 37 it becomes the main type, and
	 * the value 2 enables the group selection.
	 */
	private int trainSubType = 0;
	/**
	 * Three address bytes from the last type-208 report; all zero means nothing has been trained
	 * yet, which blocks saving a kind-37 device.
	 */
	private byte[] address = new byte[3];


	/**
	 * Static lists are shared by all instances; deviceTypes and smartDeviceNames are loaded only
	 * once, while modelNames is reloaded in onCreate and whenever the type changes.
	 */
	public static String[] deviceTypes = null;
	public static String[] modelNames = null;

	public static String[] smartDeviceNames = null;
	/**
	 * The pending indexes hold the radio choice inside an open dialog and are copied to the live
	 * index only when OK is pressed, so Cancel leaves the selection unchanged.
	 */
	private int typeIndex = 0, pendingTypeIndex=0;
	private int modelIndex = 0, pendingModelIndex=0;
	private int roomId = 0;
	/**
	 * Id assigned by the device in a type-133 reply; -1 means not yet created, so save sends an
	 * add instead of an update.
	 */
	private int devId = -1;

	private int trainMode = 0;	// 0 : save    1 : start training after the add reply
    /**
     * Set to 1 once the save dialog's OK is pressed; while it is 0, leaving with the back button
     * deletes any device already created here.
     */
    private int saveConfirmed = 0;

	/**
	 * Builds a DeviceConfig4 from the current kind, model, address and groups and sends it as
	 * command 132; the reply arrives as type 133 in the handler. If no connection exists, nothing
	 * is sent and no message is shown.
	 */
	private void sendAddDevice()
	{

		String devName = devNameInput.getText().toString();

		DeviceConfig4 devEntry = new DeviceConfig4();

		devEntry.setConfigName(devName);


		// Only the low byte of the kind is kept, so 7, 8 and 37 go out unchanged.
		devEntry.setKind((byte)(deviceKind & 0xff));

		// Defaults used for kinds 7 and 8; kind 37 overrides status and mode flag below.
		int status = 4;
		int opMode = 100;
		int modeFlag = 1;

		// Model index n gives main type 100+n and units (n mod 3)+1; for example index 4 gives
		// main type 104 with 2 units. An index above 11 keeps main type 100 with units unset.
		if(deviceKind==7){
			switch(modelIndex){
			case 0:
				devEntry.setUnits((byte)1);
				break;
			case 1:
				opMode = 101;
				devEntry.setUnits((byte)2);
				break;
			case 2:
				opMode = 102;
				devEntry.setUnits((byte)3);
				break;
			case 3:
				opMode = 103;
				devEntry.setUnits((byte)1);
				break;
			case 4:
				opMode = 104;
				devEntry.setUnits((byte)2);
				break;
			case 5:
				opMode = 105;
				devEntry.setUnits((byte)3);
				break;
			case 6:
				opMode = 106;
				devEntry.setUnits((byte)1);
				break;
			case 7:
				opMode = 107;
				devEntry.setUnits((byte)2);
				break;
			case 8:
				opMode = 108;
				devEntry.setUnits((byte)3);
				break;
			case 9:
				opMode = 109;
				devEntry.setUnits((byte)1);
				break;
			case 10:
				opMode = 110;
				devEntry.setUnits((byte)2);
				break;
			case 11:
				opMode = 111;
				devEntry.setUnits((byte)3);
				break;
			}
		}
		else if(deviceKind==8){

			// Only curtain model 0 is mapped, to main type 0 with 1 unit; any other index keeps
			// main type 100 with units unset.
			if(modelIndex==0){
				devEntry.setUnits((byte)1);
				opMode = 0;
			}
		}
		else if(deviceKind==37){

			// For smart devices the trained block type is sent as the main type, together with the
			// trained address.
			opMode = trainSubType;
			devEntry.setAddress(address);
			devEntry.setUnits((byte)1);
			devEntry.configNumber = 14;

			if(trainSubType==2){

				// Group bits are 1, 2, 4 and 8 for groups 1 to 4, and "all" forces 0xf; for
				// example, groups 1 and 3 give 0x1|0x4 = 0x5.
				byte subMode = 0;
				if( grpAllBox.isChecked() ){
					subMode = 0xf;
				}
				else{
					if(grp1Box.isChecked()) subMode |= 0x1; 
					if(grp2Box.isChecked()) subMode |= 0x2; 
					if(grp3Box.isChecked()) subMode |= 0x4; 
					if(grp4Box.isChecked()) subMode |= 0x8; 
				}
				// With no group chosen the add is cancelled before anything is sent, and only a
				// warning is shown.
				if(subMode==0){
					AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwTrain.this);
					builder.setMessage(R.string.txt_voice_remote_grp_warning);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
						}
					});
					builder.show();
					return;
				}

				devEntry.setSubMode(subMode);
			}

			status = 2;
			modeFlag = 0;
		}

		devEntry.setMainType((byte)(opMode & 0xff));
		devEntry.setStatus((byte)(status & 0xff)); 		
		devEntry.setModeFlag((byte)modeFlag);


		// Serialises the whole entry; its length is passed along so the connection knows how many
		// bytes to send.
		byte msgData[] = devEntry.toBytes();

		if (ActivityLiveView_v3.cameraConnection != null)
		{
			int ret = ActivityLiveView_v3.cameraConnection.sendCommand(132, msgData, msgData.length );
			if (ret < 0)
			{
				DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io)); 
			}
		}
	}


	/**
	 * Rewrites name, units, main type, level and mode on the stored reply frame and sends it as
	 * command 136. It returns quietly when no device id or reply frame exists yet.
	 */
	private void sendUpdateDevice()
	{
		if(devId==-1) return;
		if( trainResponse==null ) return;

		String devName = devNameInput.getText().toString();
		trainResponse.setName(devName);

		int opMode = 100;
		int status = 4;
		int modeFlag = 1;

		if(deviceKind==7){
			switch(modelIndex){
			case 0:
				trainResponse.setUnits((byte)1);
				break;
			case 1:
				opMode = 101;
				trainResponse.setUnits((byte)2);
				break;
			case 2:
				opMode = 102;
				trainResponse.setUnits((byte)3);
				break;
			case 3:
				opMode = 103;
				trainResponse.setUnits((byte)1);
				break;
			case 4:
				opMode = 104;
				trainResponse.setUnits((byte)2);
				break;
			case 5:
				opMode = 105;
				trainResponse.setUnits((byte)3);
				break;
			case 6:
				opMode = 106;
				trainResponse.setUnits((byte)1);
				break;
			case 7:
				opMode = 107;
				trainResponse.setUnits((byte)2);
				break;
			case 8:
				opMode = 108;
				trainResponse.setUnits((byte)3);
				break;
			case 9:
				opMode = 109;
				trainResponse.setUnits((byte)1);
				break;
			case 10:
				opMode = 110;
				trainResponse.setUnits((byte)2);
				break;
			case 11:
				opMode = 111;
				trainResponse.setUnits((byte)3);
				break;
			}
		}
		else if(deviceKind==8){

			if(modelIndex==0){
				trainResponse.setUnits((byte)1);
				opMode = 0;
			}
		}
		else if(deviceKind==37){

			// Same kind-37 values as in sendAddDevice, but the group bits and config number are
			// not written here.
			opMode = trainSubType;
			trainResponse.setAddress(address);
			trainResponse.setUnits((byte)1);
			status = 2;
			modeFlag = 0;
		}

		trainResponse.setMainType((byte)(opMode & 0xff));
		// Status and mode flag go through setLevel and setMode on this frame type, with the same
		// numbers as in the add path.
		trainResponse.setLevel((byte)(status & 0xff));
		trainResponse.setMode((byte)modeFlag);

		byte msgData[] = trainResponse.toBytes();

		if (ActivityLiveView_v3.cameraConnection != null)
		{
			int ret = ActivityLiveView_v3.cameraConnection.sendCommand(136, msgData, msgData.length );
			if (ret < 0)
			{
				DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io)); 
			}
		}
	}



	/**
	 * Sends command 134 carrying devId so the device created during this visit is removed again.
	 */
	private void sendDeleteDevice()
	{
		if(devId==-1) return;
		if (ActivityLiveView_v3.cameraConnection != null)
		{
			// Eight zeroed bytes: the id occupies the leading bytes and the rest stays zero.
			byte[] msgData = new byte[8];
			Arrays.fill(msgData, (byte)0); 
			// id
			byte[] trainIdBuf = ByteUtils.intToBytes(devId);
			System.arraycopy( trainIdBuf, 0,msgData , 0, trainIdBuf.length);

			int ret = ActivityLiveView_v3.cameraConnection.sendCommand(134, msgData, msgData.length );
			if (ret < 0)
			{
				DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io)); 
			}
		}
	}



	/**
	 * One listener serves the back, close, save, type, model, room, training and group-box views,
	 * branching on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			switch(v.getId())
			{
			case R.id.btn_back: 
			{
				ActivityMain.vibrator.vibrate(150);  

                // Back undoes an unsaved add by deleting the device; close further down finishes
                // without deleting.
                if(saveConfirmed==0){
                    if(devId!=-1) sendDeleteDevice();
                }

				unregisterCallback();
				CreateSwTrain.this.finish();

				break;
			}
			case R.id.id_btn_close:{
				ActivityMain.vibrator.vibrate(150);  
				unregisterCallback();
				CreateSwTrain.this.finish();
			}
			break;
			case R.id.id_btn_save:{
				ActivityMain.vibrator.vibrate(150);

				String name = devNameInput.getText().toString().trim();
				// The check uses the untrimmed text, so a name of only spaces passes.
				if(devNameInput.getText().toString().length()==0){
					AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwTrain.this);
					builder.setMessage(R.string.dev_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
						}
					});
					builder.show();
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwTrain.this);
				builder.setTitle(getText(R.string.txt_save_device_title));
				builder.setMessage(getText(R.string.txt_save_device));
				// OK sits on the negative button and Cancel on the positive one; only the negative
				// handler acts.
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{  

                        saveConfirmed = 1;

                        // A smart device cannot be saved until training has reported a non-zero
                        // address, so the user is only told to train first.
                        if(deviceKind==37&&address[0]==0&&address[1]==0&&address[2]==0) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(CreateSwTrain.this);
                            builder1.setMessage(R.string.txt_train_request);
                            builder1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            builder1.show();

                        }
                        else {
                            // A negative id means no add reply has arrived yet, so a new device is
                            // added with trainMode 0; after the reply the handler shows the result
                            // or closes the screen.
                            if(devId<0) {
                                trainMode = 0;
                                sendAddDevice();
                            }
                            else{
                                sendUpdateDevice();
                            }
                        }
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int whichButton) 
					{ 


					} 
				}); 
				builder.create().show();

			}break;
			// Type dialog: on OK with a changed choice, the kind, model list, model index and
			// default name are reset to match the new type.
			case R.id.dev_type:{
				ActivityMain.vibrator.vibrate(150);

				AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwTrain.this);
				builder.setTitle(getText(R.string.switch_model));

				builder.setSingleChoiceItems(deviceTypes, typeIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pendingTypeIndex = which;	     
					}
				});
				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if(pendingTypeIndex>=0&&typeIndex!=pendingTypeIndex){
							typeIndex = pendingTypeIndex;
							// A new type drops the old id, so the next save adds a new device
							// instead of updating the earlier one.
							devId = -1;
							String devName = null;
							if(typeIndex==0) {
								deviceKind = 7;
								modelNames = null;
								modelNames = getResources().getStringArray(R.array.ENUM_LIGHT_SWITCH_TRAIN_MODEL_LIST);
								modelIndex = 0;
								devName = getString(R.string.switch_name_prefix) + " " +  modelNames[modelIndex];
							}
							else if(typeIndex==1) {
								deviceKind = 8;
								modelNames = null;
								modelNames = getResources().getStringArray(R.array.ENUM_CURTAIN_TRAIN_MODEL_LIST);
								modelIndex = 0;
								devName = getString(R.string.curtain_name_prefix) + " " +  modelNames[modelIndex];
							}
							else if(typeIndex==2) {
								deviceKind = 37;
								smartDeviceNames = null;
								smartDeviceNames = getResources().getStringArray( R.array.ENUM_SMART_DEVICE_LIST);
								modelIndex = 0;
								// Smart devices use fixed entry 41 of the smart-device list as
								// their default name, and their model label is left blank.
								devName = smartDeviceNames[41];
							}
							else return;

							typeView.setText( deviceTypes[ typeIndex ] );
							if( deviceKind==37 ) modelView.setText("");
							else modelView.setText(modelNames[modelIndex]);

							devNameInput.setText(devName);
						}

					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
					} 
				});
				builder.create().show(); 

			}break;
			case R.id.dev_model:{
				ActivityMain.vibrator.vibrate(150);
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwTrain.this);
				builder.setTitle(getText(R.string.switch_model));

				builder.setSingleChoiceItems(modelNames, modelIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pendingModelIndex = which;	     
					}
				});
				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Changing the model replaces the name with prefix plus model name, so a
						// name typed by hand is overwritten; kind 37 keeps its name.
						if(pendingModelIndex>=0&&modelIndex!=pendingModelIndex){
							modelIndex = pendingModelIndex;
							modelView.setText(modelNames[modelIndex]);

							if(deviceKind==7){
								devNameInput.setText(getString(R.string.switch_name_prefix) + " " +  modelNames[modelIndex]);
							}
							else if(deviceKind==8){
								devNameInput.setText(getString(R.string.curtain_name_prefix) + " " + modelNames[modelIndex]);
							}
						}

					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
					} 
				});
				builder.create().show(); 
			}
			break;
			// Opens the room picker with request code 11; onActivityResult handles the chosen
			// room.
			case R.id.tv_room_set:{
				ActivityMain.vibrator.vibrate(150);
				Intent intent = new Intent(CreateSwTrain.this, ActivityRoom.class);
				intent.putExtra("room_id", roomId);
				startActivityForResult(intent, 11);
			}
			break;
			case R.id.tv_start_train:
			{
				
				ActivityMain.vibrator.vibrate(150);
				
				String name = devNameInput.getText().toString().trim();
				if(devNameInput.getText().toString().length()==0){
					AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwTrain.this);
					builder.setMessage(R.string.dev_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
						}
					});
					builder.show();
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwTrain.this);
				builder.setTitle(getText(R.string.txt_train_device_title));
				builder.setMessage(getText(R.string.txt_train_device));
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{  
						
						
						// Smart devices start address learning: id is cleared, the address label
						// is emptied, and command 207 is sent with the value 2 in its leading
						// bytes. The answer comes back as type 208.
						if(CreateSwTrain.this.deviceKind == 37){
							devId = -1;
							
							byte[] msgData = new byte[8];
							Arrays.fill(msgData, (byte)0);
							
							typeView.setText( deviceTypes[ typeIndex ] );
							addressView.setText("");

							byte[] trainIdBuf = ByteUtils.intToBytes(2);
							System.arraycopy( trainIdBuf, 0,msgData , 0, trainIdBuf.length);
							int mCmdSize = trainIdBuf.length;
							
							if (ActivityLiveView_v3.cameraConnection != null)
							{
								int ret = ActivityLiveView_v3.cameraConnection.sendCommand(207, msgData, msgData.length );
								if (ret < 0)
								{
									Intent intent = new Intent(CreateSwTrain.this, IOS_Dialog.class);
									startActivity(intent);
									unregisterCallback();
								}
							}
						}
						else{
							// Other kinds need an id first: with none, the add is sent with
							// trainMode 1 and the handler sends command 146 when the id arrives.
							// Otherwise command 146 is sent at once with the known id.
							if(devId==-1){
								trainMode = 1;
								sendAddDevice();
							}
							else{
								ExtendedMessage devConfigMessage = new ExtendedMessage();
								devConfigMessage.id = devId;
								byte[] msgData = devConfigMessage.toBytes();

								if (ActivityLiveView_v3.cameraConnection != null)
								{
									int ret = ActivityLiveView_v3.cameraConnection.sendCommand(146, msgData, msgData.length );
									if (ret < 0)
									{
										Intent intent = new Intent(CreateSwTrain.this, IOS_Dialog.class);
										startActivity(intent);
										unregisterCallback();
									}
								}
							}
						}


						
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int whichButton) 
					{ 


					} 
				}); 
				builder.create().show();

			}break;
		
			// "All" and the single group boxes exclude each other: checking all clears groups 1 to
			// 4, and checking any single group clears all.
			case R.id.cb_grp_all:{
				if(grpAllBox.isChecked()){
					grp1Box.setChecked(false);
					grp2Box.setChecked(false);
					grp3Box.setChecked(false);
					grp4Box.setChecked(false);
				}
				else return;
			}break;
			
			case R.id.cb_grp1:{
				if(grp1Box.isChecked()) grpAllBox.setChecked(false);
				else return;
			}break;
			
			case R.id.cb_grp2:{
				if(grp2Box.isChecked()) grpAllBox.setChecked(false);
				else return;
			}break;
			
			case R.id.cb_grp3:{
				if(grp3Box.isChecked()) grpAllBox.setChecked(false);
				else return;
			}break;
			case R.id.cb_grp4:{
				if(grp4Box.isChecked()) grpAllBox.setChecked(false);
				else return;
			}break;
			}

			return;
		}
	};

	/**
	 * Opens the same room picker as the room-set view.
	 */
	private View.OnClickListener roomClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CreateSwTrain.this, ActivityRoom.class);
			intent.putExtra("room_id", roomId);
			startActivityForResult(intent, 11);
		}
	};


	/**
	 * Finds and wires every view. The initial name and model label come from the kind and model
	 * index that onCreate has just reset.
	 */
	protected void initViews(){

		backView = (TextView) findViewById(R.id.btn_back);
		backView.setOnClickListener(clickListener);
		backView.setTypeface(ActivityMain.cytaniaTypeface);

		closeButton = (Button) findViewById(R.id.id_btn_close);
		saveButton = (Button) findViewById(R.id.id_btn_save);
		closeButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);

		devNameInput = (EditText) findViewById(R.id.fsk_dev_name);

		addressView = (TextView) findViewById(R.id.fsk_dev_address);
		roomView = (TextView) findViewById(R.id.fsk_dev_room);
		// The room label is null-checked here and in onActivityResult; the other views are used
		// directly.
		if(roomView!=null) roomView.setText(getString(R.string.fsk_room_default));

		roomSetView =  (TextView) findViewById(R.id.tv_room_set);
		roomSetView.setOnClickListener(clickListener);
		roomSetView.setTypeface(ActivityMain.cytaniaTypeface);

		startTrainView = (TextView) findViewById(R.id.tv_start_train);
		startTrainView.setOnClickListener(clickListener);

		typeView = (TextView) findViewById(R.id.dev_type);
		typeView.setText(deviceTypes[typeIndex]);
		typeView.setOnClickListener(clickListener);

		modelView = (TextView)findViewById(R.id.dev_model);
		modelView.setOnClickListener(clickListener);

		groupTipView = (TextView)findViewById(R.id.tv_group_tip);
		groupLayout = (LinearLayout)findViewById(R.id.ll_group_set);
		grpAllBox = (CheckBox)findViewById(R.id.cb_grp_all);
		grpAllBox.setOnClickListener(clickListener);
		grp1Box = (CheckBox)findViewById(R.id.cb_grp1);
		grp1Box.setOnClickListener(clickListener);
		grp2Box = (CheckBox)findViewById(R.id.cb_grp2);
		grp2Box.setOnClickListener(clickListener);
		grp3Box = (CheckBox)findViewById(R.id.cb_grp3);
		grp3Box.setOnClickListener(clickListener);
		grp4Box = (CheckBox)findViewById(R.id.cb_grp4);
		grp4Box.setOnClickListener(clickListener);

		// Group controls stay hidden until a trained report with block type 2 reveals them.
		groupTipView.setVisibility(View.GONE);
		groupLayout.setVisibility(View.GONE);
		
		String devName = null;

		if(deviceKind==7){
			devName = getString(R.string.switch_name_prefix) + " " +  modelNames[modelIndex];
			modelView.setText(modelNames[modelIndex]);
		}
		else if(deviceKind==8){
			devName = getString(R.string.curtain_name_prefix) + " " +  modelNames[modelIndex];
			modelView.setText(modelNames[modelIndex]);
		}
		else if(deviceKind==37){
			devName = smartDeviceNames[41];
		}
		
		if(devName!=null){
			devNameInput.setText(devName);
		}

		// Giving focus to the tip view at start keeps it off the name field.
		TextView newTipView = (TextView) findViewById(R.id.tv_new_input_tip);
		newTipView.setFocusable(true); 
		newTipView.setFocusableInTouchMode(true); 
		newTipView.requestFocus(); 
		newTipView.requestFocusFromTouch();
	}


	/**
	 * May be called off the UI thread; the reply type, caller and payload are packed into a
	 * Message so that all handling runs on the handler's thread.
	 */
	@Override
	public void onResponse(int type, Object caller, byte[] data) {
		Message message = handler.obtainMessage();
		message.what = type;
		message.obj = caller;
		if (data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		handler.sendMessage(message);
	}

	/**
	 * Handler created with the activity, so its messages run on the thread that built the
	 * activity; it updates views and sends follow-up commands.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte data[] = null;
			Bundle bundle = msg.getData();
			if (bundle != null)
			{
				data = bundle.getByteArray("data");
			}

			switch (msg.what)
			{

			// Type 101 opens the IOS_Dialog screen and stops listening, but leaves this screen
			// open.
			case 101:
			{
				Intent intent = new Intent(CreateSwTrain.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterCallback();
			} break;

			// Parses the add reply, adopts its id and name, then either sends command 146
			// (trainMode 1) or reports the result code held in value2.
			case 133:{
				trainResponse = new CommandFrame(data, 0, true);
				devId = trainResponse.getId();
				String devName = trainResponse.getName();
				devNameInput.setText(devName);

				if(trainMode==1){
					ExtendedMessage devConfigMessage = new ExtendedMessage();
					devConfigMessage.id = devId;
					byte[] msgData = devConfigMessage.toBytes();

					if (ActivityLiveView_v3.cameraConnection != null)
					{
						int ret = ActivityLiveView_v3.cameraConnection.sendCommand(146, msgData, msgData.length );
						if (ret < 0)
						{
							Intent intent = new Intent(CreateSwTrain.this, IOS_Dialog.class);
							startActivity(intent);
							unregisterCallback();
						}
					}
				}
				else{
					AlertDialog.Builder tipBuilder = new AlertDialog.Builder(CreateSwTrain.this);
					// Non-zero value2 shows a dialog and keeps the screen open; -1, -2 and -3 each
					// have their own text.
					if(trainResponse.value2!=0){
						if( trainResponse.value2==-1 ) tipBuilder.setMessage(R.string.add_fsk_ret_internal);
						else if( trainResponse.value2==-2 ) tipBuilder.setMessage(R.string.add_fsk_ret_exist);
						else if( trainResponse.value2==-3 ) tipBuilder.setMessage(R.string.add_fsk_ret_password);
						tipBuilder.show();
					}
					else{
						// A result of zero stops listening and closes the screen.
						tipBuilder.setMessage(R.string.Store_Success);
						unregisterCallback();
						CreateSwTrain.this.finish();
					}
				}
			} break;

			// Type 137 stops listening and closes the screen.
			case 137:{
		
				unregisterCallback();
				CreateSwTrain.this.finish();
			}break;
			

			// trained RF address reported by the device
			case 208:{
			
				// The payload is read as a DataBlock; its flags give the kind, its type gives the
				// subtype, and its first three data bytes give the address.
				DataBlock blockIn = new DataBlock(data,0);
				
				Log.i("CreateSwTrain", "IOCTRL_TYPE_RF_TRAINED_DATA addr: 0x" +
					+ (blockIn.blockData[0]& 0xff) +	" 0x" +
					+ (blockIn.blockData[1]& 0xff) +	" 0x" +
					+ (blockIn.blockData[2]& 0xff) );
					

				// Only reports with flags 0x25 (37, the smart-device kind) are taken; any other
				// report is just logged.
				if(blockIn.blockFlags==0x25){
					// Integer.toHexString does not pad, so bytes 0x0A, 0xFF, 0x03 show as
					// 0xa-0xff-0x3.
					String addr = "0x" + Integer.toHexString(blockIn.blockData[0]& 0xff) + "-0x" + Integer.toHexString(blockIn.blockData[1]& 0xff) + "-0x" + Integer.toHexString(blockIn.blockData[2]& 0xff);
					addressView.setText(addr);

					deviceKind = blockIn.blockFlags;
					trainSubType = blockIn.blockType;
					address[0] = blockIn.blockData[0];
					address[1] = blockIn.blockData[1];
					address[2] = blockIn.blockData[2];
					// The suggested name is the type name plus a number from 0 to 999, for example
					// the type name followed by 427.
					int rand = new Random().nextInt(1000);          
					String details = deviceTypes[typeIndex] + rand;
					devNameInput.setText(details);

					// Subtype 2 shows the group controls with "all" checked by default, which
					// sendAddDevice turns into mask 0xf.
					if(CreateSwTrain.this.trainSubType==2){
						groupTipView.setVisibility(View.VISIBLE);
						groupLayout.setVisibility(View.VISIBLE);
						grpAllBox.setChecked(true);
						grp1Box.setChecked(false);
						grp2Box.setChecked(false);
						grp3Box.setChecked(false);
						grp4Box.setChecked(false);
					}
				}

			} break;
			

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};


	/**
	 * Attaches this activity to the device at ActivityMain.selectedDeviceIndex; a negative index
	 * shows an error and registers nothing.
	 */
	protected void registerCallback()
	{
		int selDevIndex = ActivityMain.selectedDeviceIndex;
		if (selDevIndex < 0)
		{
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
			return;
		}
		ActivityMain.devices.get(selDevIndex).addIOCtrlListener(this);
	}

	/**
	 * Detaches the listener from the selected device; it is called before each finish, and also
	 * after the error screen opens.
	 */
	protected void unregisterCallback()
	{
		int selDevIndex = ActivityMain.selectedDeviceIndex;
		if (selDevIndex < 0)
		{
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
			return;
		}
		ActivityMain.devices.get(selDevIndex).removeIOCtrlListener(this);
	}

	/**
	 * Takes the room chosen in the picker; room id 0 restores the default label, and any other id
	 * is looked up in the connection's room list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("CreateSwManual", "** onActivityResult **, requestCode " + requestCode + " resultCode " + resultCode);
		if(requestCode == 11 && resultCode == RESULT_OK)
		{
			// A missing extra yields -1, which matches no room, so the label stays unchanged.
			roomId = data.getIntExtra("current_room_id",-1);
			if(roomId==0){
				if(roomView!=null) roomView.setText(getString(R.string.fsk_room_default));
				return;
			}

			if(ActivityLiveView_v3.cameraConnection != null){
				Iterator itr = ActivityLiveView_v3.cameraConnection.rooms.iterator();
				while (itr.hasNext())
				{
					Room roomEntry = (Room)itr.next();
					if(roomEntry.getId()==roomId){
						if(roomView!=null) roomView.setText(roomEntry.getName());
						break;
					}
				}
			}
		}
	}



	/**
	 * Resets all per-screen state before building views, so each visit starts with no id, type 0,
	 * model 0 and a zero address.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		setContentView(R.layout.setting_sw_train2);

		// Static handle to the most recently created instance.
		instance = this;
		devId = -1;
		
		// Both the live and the pending indexes are reset, so the dialogs open on the first entry.
		pendingTypeIndex = typeIndex = 0;
		pendingModelIndex = modelIndex = 0;
        trainMode = 0;
        saveConfirmed = 0;
		trainResponse = null;
		trainSubType = 0;
		Arrays.fill( address, (byte)0 );

		// modelNames is always reloaded to the switch list because type 0 is the starting
		// selection.
		if(deviceTypes==null) deviceTypes = getResources().getStringArray(R.array.ENUM_TRAIN_DEVICE_TYPE_LIST);
		modelNames = getResources().getStringArray(R.array.ENUM_LIGHT_SWITCH_TRAIN_MODEL_LIST);
		if(smartDeviceNames==null) smartDeviceNames = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);


		initViews();
		registerCallback();
	}


	/**
	 * Removes the listener without an error message; an invalid index just skips it.
	 */
	@Override
	protected void onDestroy()
	{
		int selDevIndex = ActivityMain.selectedDeviceIndex;
		if (selDevIndex >= 0)
		{
			ActivityMain.devices.get(selDevIndex).removeIOCtrlListener(this);
		}
		super.onDestroy();
	}

	public static CreateSwTrain instance = null;
}
