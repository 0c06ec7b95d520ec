/*
 * Lets the user scan a 28-character device or alarm-zone QR code and add it to the camera
 * connection at ActivityMain.selectedDeviceIndex. Tapping the scan row starts CaptureActivity once
 * permissions are granted. onActivityResult then checks the code's length and whether its address
 * is already stored, keeps it in qrCode, and sends its type field with command 0xd8. Replies
 * passed to onResponse are forwarded into messageHandler, whose 217 case sets devType, devKind, a
 * default name and the unit boxes. Save sends a DeviceInfo2 (zone codes, command 0xd4) or, after a
 * confirmation, a DeviceConfig2 (command 0x84). The activity listens on the selected device from
 * onCreate until close, back, a failed send or onDestroy.
 */
package net.cytania.smarthome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.Credentials;
import com.p2p.protocol.DeviceConfig2;
import com.p2p.protocol.DeviceInfo2;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.StringPadder;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zxinglibrary.android.CaptureActivity;

public class CreateAnyQrcode extends Activity implements
	AdapterView.OnItemClickListener,
	ResponseListener {

	private Button closeButton = null;
	private Button saveButton = null;
    private TextView backButton = null;
	private List<String> itemNames = null;
	private List<String> itemDescs = null;
	private ListView itemList = null;
	
	private EditText devNameEdit = null;
	/**
	 * Last accepted scan result. It is set only after the length and duplicate-address checks
	 * pass, and cleared when the failure dialog's button starts a rescan. The save paths slice it
	 * at fixed positions, so it is expected to hold 28 characters.
	 */
	private String qrCode = "";
	/**
	 * Type string from the 217 reply. "B001" gives single-choice unit boxes and "B019"
	 * multi-choice ones; the unit listener compares against it.
	 */
	private String devType = "";
	/**
	 * Set in onActivityResult from characters 3-4 of the scanned code.
	 */
	private int scanMode = 0; //1: zone mode, 0: other devices, default value is 0
	/**
	 * Reset to 0 on each 217 reply, then set to 3 for B001 or 4 for B019. Save uses it to decide
	 * whether and how the unit boxes become a mode byte.
	 */
	private int devKind = 0;

    /**
     * Built anew each time a scan returns a code of the wrong length. sendButton, scopeView and
     * scopeMsgView point into that dialog's layout.
     */
    public Dialog scanFailDialog;
    public Button sendButton;
    private TextView scopeView;
    private TextView scopeMsgView;
    
    private CheckBox unit1Box = null;
    private CheckBox unit2Box = null;
    private CheckBox unit3Box = null;
    private CheckBox unitNoneBox = null;
    private LinearLayout unitLayout = null;
    private int pendingCount = 0;
	
	/**
	 * Looks up and wires every view of setting_any_qrcode, so it must run after setContentView.
	 * The unit boxes start with only the first checked, and the unit row stays hidden until a type
	 * reply shows it. The list starts with the single scan row at position 0; a 217 reply may
	 * append a type row.
	 */
	protected void initViews()
	{
	    
        backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        backButton.setOnClickListener(buttonListener);
	    
        closeButton = (Button) findViewById(R.id.btn_close);
        saveButton = (Button) findViewById(R.id.btn_save);
    
        closeButton.setOnClickListener(buttonListener);
        saveButton.setOnClickListener(buttonListener);
        
        devNameEdit = (EditText)findViewById(R.id.dev_name);
        
        unit1Box = (CheckBox)findViewById(R.id.cb_unit1);
        unit1Box.setOnClickListener(unitListener);
        unit2Box = (CheckBox)findViewById(R.id.cb_unit2);
        unit2Box.setOnClickListener(unitListener);
        unit3Box = (CheckBox)findViewById(R.id.cb_unit3);
        unit3Box.setOnClickListener(unitListener);
        unitNoneBox = (CheckBox)findViewById(R.id.cb_unit_none);
        unitNoneBox.setOnClickListener(unitListener);
        unitLayout = (LinearLayout)findViewById(R.id.rl_unit_set);
        
        unit1Box.setChecked(true);
        unit2Box.setChecked(false);
        unit3Box.setChecked(false);
        unitNoneBox.setChecked(false);
        unitLayout.setVisibility(View.INVISIBLE);
        
    	itemNames = new ArrayList<String>();
    	itemNames.add(getResources().getString(R.string.txt_qrcode_scan));
    	itemList = (ListView)findViewById(R.id.alarm_add_item);
    	itemDescs = new ArrayList<String>();
    	itemDescs.add("");
    	
    	ZoneListAdapter itemAdapter = new ZoneListAdapter(this, itemNames, itemDescs);
    	itemList.setAdapter(itemAdapter);
    	itemList.setOnItemClickListener(this);
        
    	// Pressing done clears focus and hides the soft keyboard. Returning false still lets the
    	// editor run its default action.
    	devNameEdit.setOnEditorActionListener(new EditText.OnEditorActionListener(){
    		@Override
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    			if(actionId==EditorInfo.IME_ACTION_DONE){
    				
    		    	devNameEdit.clearFocus();
    				// Hide the soft keyboard
    				IBinder mBinder = devNameEdit.getWindowToken();
    				InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    				mInputMethodManager.hideSoftInputFromWindow(mBinder, InputMethodManager.HIDE_NOT_ALWAYS);
    			}
    			return false;
    		}
        });
    	
	}
	
    /**
     * A CheckBox has already toggled itself when this runs. For B001 the clicked box is forced on
     * and the other three off, so they act as one choice, and clicking a checked box leaves it
     * checked. For B019 and other types nothing is changed, so each box toggles freely, and the
     * save path turns them into a bit mask.
     */
    private View.OnClickListener unitListener = new View.OnClickListener(){
     	@Override
		public void onClick(View v)
		{
			CheckBox cb=(CheckBox)v;
			
			switch(cb.getId())
			{
			    case R.id.cb_unit1:
			        if(devType.compareTo("B001") == 0)
			        {
			        	unit1Box.setChecked(true);
			        	unit2Box.setChecked(false);
			        	unit3Box.setChecked(false);
			        	unitNoneBox.setChecked(false);
			        }
			        else if(devType.compareTo("B019") == 0)
			        {
			        }
			        break;
			    case R.id.cb_unit2:
			        if(devType.compareTo("B001") == 0)
			        {
			            unit1Box.setChecked(false);
		                unit2Box.setChecked(true);
		                unit3Box.setChecked(false);
		                unitNoneBox.setChecked(false);
			        }
			        else if(devType.compareTo("B019") == 0)
			        {
			        }
			        break;
			    case R.id.cb_unit3:
			        if(devType.compareTo("B001") == 0)
			        {
			        	unit1Box.setChecked(false);
			            unit2Box.setChecked(false);
			            unit3Box.setChecked(true);
		                unitNoneBox.setChecked(false);
			        }
			        else if(devType.compareTo("B019") == 0)
			        {
			        }
			        break;
			    case R.id.cb_unit_none:
			    	if(devType.compareTo("B001") == 0)
			        {
			        	unit1Box.setChecked(false);
			            unit2Box.setChecked(false);
			            unit3Box.setChecked(false);
		                unitNoneBox.setChecked(true);
			        }
			        else if(devType.compareTo("B019") == 0)
			        {
			            //voice remote set default no effect
			        }
			        break;
			    default:
			        break;
			}
		}
    };
    
	/**
	 * Close and back vibrate for 150 ms, stop listening on the selected device and finish. Save
	 * takes one of two paths chosen by scanMode, each ending in a command to the selected device.
	 * The screen stays open until a reply reaches messageHandler.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			int id=v.getId();
			switch(id)
			{
			case R.id.btn_close:
			case R.id.btn_back:
				ActivityMain.vibrator.vibrate(150);
				unregisterDevice();
				finish();
				break;
			case R.id.btn_save:
				ActivityMain.vibrator.vibrate(150);
				//save
				if(scanMode == 1) //zone
				{
					// Built from the full code string; an early return after a failed check
					// discards it.
					DeviceInfo2 stDevice = new DeviceInfo2(qrCode,0);
					if(devNameEdit.getText().toString().length()!=0){
						stDevice.setDeviceName(devNameEdit.getText().toString());
						if(qrCode.length()!=28)
						{
	    					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAnyQrcode.this);
	    					builder.setMessage(R.string.not_Correct_QRcodr);
	    					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
	    						public void onClick(DialogInterface v, int buttonId)
	    						{
	    							
	    						}
	    					});
	    					builder.show();
	    					return;
						}
						System.out.println("--alarm, m_strQrCode=" + qrCode);
					}else{
						AlertDialog.Builder builderNotSet = new AlertDialog.Builder(CreateAnyQrcode.this);
						builderNotSet.setMessage(getText(R.string.fsk_name_tip));
						builderNotSet.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface v, int buttonId)
							{}
						});
						builderNotSet.show();
						return;
					}
					
					// For B001 the checked box gives level 1, 2 or 3, tested in that order so the
					// first match wins. With only the none box checked the level stays 0.
					if(devKind==3)
					{
			            byte mode = 0;
		                if(unit1Box.isChecked())
		                {
		                	mode = 1;
		                }
		                else if(unit2Box.isChecked())
		                {
		                	mode = 2;
		                }
		                else if(unit3Box.isChecked())
		                {
		                	mode = 3;
		                }
		                stDevice.setLevel(mode);
		            }
                    
                    byte[] strInfo = stDevice.toBytes();
    
                    // A negative index means no device is selected, and nothing is sent.
                    int i = ActivityMain.selectedDeviceIndex;
    				if (i < 0) {
    					DialogHelper.showMessage(CreateAnyQrcode.this, CreateAnyQrcode.this.getResources().getString(R.string.err_invalid_index));
    					return;
    				}
    				// A negative return from sendCommand opens IOS_Dialog and stops listening.
    				// Otherwise the screen waits for a reply in messageHandler.
    				int nRet = ActivityMain.devices.get(i).sendCommand(0xd4, strInfo, strInfo.length);
    				if (nRet < 0) {
    					Intent it = new Intent(CreateAnyQrcode.this, IOS_Dialog.class);
    					startActivity(it);
    					unregisterDevice();
    				}
    				return;
				}
				
				// Non-zone path: an empty name shows a dialog, and break leaves the switch without
				// sending.
				if(devNameEdit.getText().toString().length()==0)
				{
    				AlertDialog.Builder builder = new AlertDialog.Builder(CreateAnyQrcode.this);
    				builder.setMessage(R.string.dev_name_empty);
    				builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
    					public void onClick(DialogInterface v, int buttonId)
    					{
    						
    					}
    				});
    				builder.show();
    				
    				break;
				}
				
				// For B019 each checked box sets its own bit: unit1 1, unit2 2, unit3 4, none 8.
				// All four checked gives 15; unit1 with unit3 gives 5. A mask of 0 is refused with
				// a warning dialog.
				if(devKind == 4)
                {
                    byte mode = 0;
                    if(unit1Box.isChecked())
                    {
                    	mode = 1;
                    }
                    if(unit2Box.isChecked())
                    {
                    	mode |= 2;
                    }
                    if(unit3Box.isChecked())
                    {
                    	mode |= 4;
                    }
                    if(unitNoneBox.isChecked())
                    {
                    	mode |= 8;
                    }
                    
                    if(mode == 0)
                    {
        				AlertDialog.Builder builder = new AlertDialog.Builder(CreateAnyQrcode.this);
        				builder.setMessage(R.string.txt_voice_remote_grp_warning);
        				builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
        					public void onClick(DialogInterface v, int buttonId)
        					{
        						
        					}
        				});
        				builder.show();
        				
        				break;
                    }
                }
				
				// The config is sent only when the continue button of this confirmation is
				// pressed; the cancel button only logs.
				AlertDialog.Builder builderNotSet = new AlertDialog.Builder(CreateAnyQrcode.this);
				builderNotSet.setMessage(getText(R.string.txt_start_to_add_qr_dev));
				builderNotSet .setNegativeButton(getText(R.string.txt_continue), new DialogInterface.OnClickListener()
				{
	
					@Override
					public void onClick(DialogInterface v, int buttonId)
					{
						// Fields come from fixed positions of the 28-character code. Character 1
						// is the type digit and character 2 the third digit. Characters 7-9 are
						// the type code bytes, 10-17 the code id, 18-19 the code value and 20-27
						// the address. Characters 5-6 are not read.
						DeviceConfig2 stConfig = new DeviceConfig2();
						//设置参数
						stConfig.setDeviceName(devNameEdit.getText().toString());
						// The numeric fields of the code must parse
                        Integer.parseInt(qrCode.substring(0, 1));
                        Integer.parseInt(qrCode.substring(1, 2));
                        stConfig.setTypeDigit(qrCode.substring(1, 2));
                        Integer.parseInt(qrCode.substring(2, 3));
                        stConfig.setThirdDigit(qrCode.substring(2, 3));
                        Integer.parseInt(qrCode.substring(3, 5));
                        stConfig.setTypeCode(qrCode.substring(7, 10).getBytes());
                        stConfig.setCodeId(qrCode.substring(10, 18));
                        stConfig.setCodeValue(qrCode.substring(18, 20));
                        stConfig.setAddress(qrCode.substring(20, 28));
                        stConfig.setMode2((byte) 2);
                        stConfig.setFlags((byte) 2);
                        // The B019 mask is recomputed from the boxes as they are when continue is
                        // pressed, using the same bits as the check above.
                        if(devKind == 4)
                        {
                            byte mode = 0;
                            if(unit1Box.isChecked())
                            {
                            	mode = 1;
                            }
                            if(unit2Box.isChecked())
                            {
                            	mode |= 2;
                            }
                            if(unit3Box.isChecked())
                            {
                            	mode |= 4;
                            }
                            if(unitNoneBox.isChecked())
                            {
                            	mode |= 8;
                            }
                            stConfig.setMode(mode);
                        }
						
		                byte[] strInfo = stConfig.toBytes();
						int i = ActivityMain.selectedDeviceIndex;
						if (i < 0) {
							DialogHelper.showMessage(CreateAnyQrcode.this, CreateAnyQrcode.this.getResources().getString(R.string.err_invalid_index));
							return;
						}
						// Failure handling matches the zone path; on success the result comes
						// later through messageHandler.
						int nRet = ActivityMain.devices.get(i).sendCommand(0x84, strInfo, strInfo.length);
						if (nRet < 0) {
							Intent it = new Intent(CreateAnyQrcode.this, IOS_Dialog.class);
							startActivity(it);
							unregisterDevice();
						}
					}
				});
		        builderNotSet.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
		        {
		
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		                // DO NOT PROCESS
		                Log.i("ActivityLiveView_v3", "NotConnectedAlert cancel");
		            }
		        });
		        builderNotSet.create().show();
				break;
			}
		}
	};		
	
	/**
	 * Created on the activity's main thread, so it runs on the main Looper and every case may
	 * update views. data holds the "data" bytes that onResponse bundled, or stays null when none
	 * were given. super.handleMessage runs after every case.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle dev_msg = msg.getData();
			byte[] data = null;
			if(dev_msg != null) {
				data = dev_msg.getByteArray("data");
			}
			
			switch (msg.what) {
			
			case 217: // device type of the scanned code
			{
    			// Replies shorter than 16 bytes are ignored and leave devType unchanged.
    			if(data == null || data.length < 16)
    				break;
    			
    			Credentials stResp = new Credentials(data);
    			String typeName = stResp.getDevType();
    			devType = typeName;
    			devKind = 0;
    			
    			System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,stResp.getDevType()="+typeName);
    			
				// An empty prefix from MessageTable still changes devType and resets devKind to 0.
				// In that case no name, list row or unit boxes are set.
				String strDevPre = MessageTable.getMessage(devType);
				if (strDevPre.length() != 0)
				{
					// The default name is the prefix followed by a number from 0 to 999, for
					// example the prefix plus 42.
					Random random = new Random();
				    int intRandom = random.nextInt(1000);
				    
				    if(devType.compareTo("B001") == 0)
				    {
				    	// B001 shows the unit row and labels the last box as none; the boxes keep
				    	// their current choice.
				    	devKind = 3;
				    	unitLayout.setVisibility(View.VISIBLE);
				    	unitNoneBox.setText(R.string.txt_sch_none);
				    }
				    else if(devType.compareTo("B019") == 0)
				    {
				    	// B019 starts with all four boxes checked, which is mask 15, and labels
				    	// the last box 4.
				    	devKind = 4;
				    	unitLayout.setVisibility(View.VISIBLE);
				    	unitNoneBox.setText("4");
				    	unit1Box.setChecked(true);
				    	unit2Box.setChecked(true);
				    	unit3Box.setChecked(true);
				    	unitNoneBox.setChecked(true);
				    }
				    else
				    {
				    	unitLayout.setVisibility(View.INVISIBLE);
				    }
					
					devNameEdit.setText(strDevPre + intRandom);
					
					// The prefix is added as a second list row; onItemClick removes it again
					// before the next scan.
					itemNames.add(strDevPre);
					itemDescs.add("");
    				final ZoneListAdapter zoneAdapter = (ZoneListAdapter)itemList.getAdapter();
    				zoneAdapter.notifyDataSetChanged();
				}
			}
				break;

			case 213: // add alarm zone response
				// The status is a 4-byte int at offset 0 read by ByteUtils, and the zone id is the
				// signed byte at offset 4. A reply under 5 bytes is ignored.
				if(data!=null&&data.length>=5)
				{
					int status =  ByteUtils.readIntAt(data, 0);
					int zoneIdResp = data[4];

					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAnyQrcode.this);
					
					if (status == 0) {
						builder.setMessage(R.string.Store_Success);
					} else if (status == -1) {
						builder.setMessage(R.string.add_fsk_ret_no_idle_error);
					} else if (status == -2) {
						builder.setMessage(R.string.add_fsk_ret_sn_duplicated);
					} else if (status == -3 || status == -4) {
						builder.setMessage(R.string.add_fsk_ret_param_invalid);
					} else {
						break;
					}
					// Dismissing the result dialog closes this screen.
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface v, int buttonId)
						{
							finish();
						}
					});
					builder.show();
					
					System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP="+status+",zoneIdResp="+zoneIdResp);
				}
				
                break;
			case 133: // add device config response
			{
			    // The whole reply goes to DeviceConfig2 to read the result. Status 0, -1 or -2
			    // picks a message; any other value shows the dialog with no message, and OK still
			    // finishes the screen.
			    int status =  (new DeviceConfig2(data,0)).getResult();
			    
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateAnyQrcode.this);
                
                if (status == 0) {
                    builder.setMessage(R.string.Store_Success);
                }
                if (status == -1) {
                    builder.setMessage(R.string.QRcode_add_failed);
                }
                if (status == -2) {
                    builder.setMessage(R.string.QRcode_add_exist);
                }
               
                builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface v, int buttonId)
                    {
                        finish();
                    }
                });
                builder.show();
			}
	
				break;
				
			case 101: // shows the same dialog as a failed send
			{
				Intent it = new Intent(CreateAnyQrcode.this, IOS_Dialog.class);
				startActivity(it);
				unregisterDevice();	
			}
				break;
			}
			super.handleMessage(msg);
		}
	};
		

	/**
	 * Wraps the reply in a Message on messageHandler, so the handling runs on the main thread
	 * whichever thread calls this. requestType becomes msg.what, and the bytes are stored under
	 * "data" only when non-null.
	 */
	@Override
	public void onResponse(int requestType, Object object, byte[] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = requestType;
		msg.obj = object;
		
		if(data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Adds this activity as a listener on the selected device so onResponse gets called. With no
	 * selection it only shows an error.
	 */
	protected void registerDevice()
	{
		int i = ActivityMain.selectedDeviceIndex;
		if (i < 0) {
			DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
			return;
		}
		ActivityMain.devices.get(i).addIOCtrlListener(this);
	}
	
	/**
	 * Counterpart of registerDevice, used on close, back and failed sends. With no selection it
	 * shows the error instead of removing.
	 */
	protected void unregisterDevice()
	{
		int i = ActivityMain.selectedDeviceIndex;
		if (i < 0) {
			DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
			return;
		}
		ActivityMain.devices.get(i).removeIOCtrlListener(this);
	}
	
    /**
     * Handles the result of CaptureActivity started with request code 0; the scanned text is read
     * from the "codedContent" extra. A 28-character code goes through the zone decision, the
     * duplicate-address check and the type request. Any other length shows the scan failure
     * dialog.
     */
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {  
        //processing scan result 
        if (requestCode == 0 && resultCode == RESULT_OK)  
        {  
            String strResult = data.getStringExtra("codedContent");
            if(strResult.length() == 28)
            {
                
                int nSelectedIndex = ActivityMain.selectedDeviceIndex;
                
                // scanMode is reset before the early returns, so a rejected code leaves save on
                // the non-zone path.
                scanMode = 0;
                // Without the live view instance there are no stored zones to compare against, and
                // the code is dropped without a message.
                if(ActivityLiveView_v3.instance == null)
                {
                	return;
                }
                if (nSelectedIndex < 0) {
                    DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
                    return;
                }
                
                //zone
                if(Integer.parseInt(strResult.substring(3, 5)) != 0)
                {
                	scanMode = 1;
                }

                //true: addr duplicated
                boolean addrExist = false;
                int addrSN = 0;
                int addrOfQR;
                try {
                    // The last eight characters are read as a decimal number, so "00012345" gives
                    // 12345.
                    addrOfQR = Integer.parseInt(strResult.substring(20, 28));
                } catch (NumberFormatException e) {
                    DialogHelper.showMessage(this, getResources().getString(R.string.err_qrcode_scan));
                    return;
                }
                // An address is compared by the low three bytes of the stored info
                if(scanMode == 1) //zone
                {
                    for(DeviceSettings obj : ActivityLiveView_v3.cameraConnection.alarmZones)
                    {
                        byte[] strDeviceInfo = obj.getAddress();
                        addrSN = 0;
                        for(int i = 0; i < 3; i++)
                        {
                            // Bytes 0-2 are read unsigned and little-endian. {0x39, 0x30, 0x00}
                            // gives 57 + (48 << 8) = 57 + 12288 = 12345, which matches the address
                            // parsed from "00012345".
                            addrSN = addrSN + (((int)(strDeviceInfo[i]) & 0xFF) << (i * 8));
                        }
                        if(addrOfQR == addrSN)
                        {
                            addrExist = true;
                            break;
                        }
                    }

                    // Health zones are searched only when no alarm zone matched.
                    if(!addrExist)
                    {
                        for(DeviceSettings obj : ActivityLiveView_v3.cameraConnection.healthZones)
                        {
                            byte[] strDeviceInfo = obj.getAddress();
                            addrSN = 0;
                            for(int i = 0; i < 3; i++)
                            {
                                addrSN = addrSN + (((int)(strDeviceInfo[i]) & 0xFF) << (i * 8));
                            }
                            if(addrOfQR == addrSN)
                            {
                                addrExist = true;
                                break;
                            }
                        }
                    }
                }
                else //other
                {
                    for(CommandFrame tmpcf : ActivityMain.channelList)
                    {
                        // Non-zone codes are compared only with channel entries of mode 0 or 1.
                        if(tmpcf.getMode() == 0 || tmpcf.getMode() == 1)
                        {
                            byte[] strDeviceInfo = tmpcf.getAddress();
                            addrSN = 0;
                            for(int i = 0; i < 3; i++)
                            {
                                addrSN = addrSN + (((int)(strDeviceInfo[i]) & 0xFF) << (i * 8));
                            }
                            if(addrOfQR == addrSN)
                            {
                                addrExist = true;
                                break;
                            }
                        }
                    }
                }

                // A duplicate address shows a dialog whose OK closes the screen; qrCode keeps its
                // earlier value.
                if(addrExist)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateAnyQrcode.this);
                    builder.setMessage(R.string.add_fsk_ret_addr_duplicated);
                    builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface v, int buttonId)
                        {
                            finish();
                        }
                    });
                    builder.show();
                    return;
                }
                else
                {
                    qrCode = strResult;
                }

                // Characters 7-9, the same type code later stored in the config, are padded by
                // StringPadder and sent with command 0xd8. This activity is added as a listener on
                // the same device object again just before sending.
                String strAddr = strResult.substring(7, 10);
                
                CameraConnection camera = ActivityMain.devices.get(nSelectedIndex);
                camera.addIOCtrlListener(this);
                byte[] addrBytes = StringPadder.toPaddedBytes(strAddr);
                int nRet = camera.sendCommand(0xd8, addrBytes, addrBytes.length);
                
                if(nRet < 0)
                {
                	Intent it = new Intent(CreateAnyQrcode.this, IOS_Dialog.class);
                    startActivity(it);
                    unregisterDevice();
                    System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,nRetSendIO="+nRet);
    			}
                
            }
            else
            {
                // The failure dialog reuses the other_dialog layout with the scope title hidden.
                // Its button clears qrCode and starts a new scan once CAMERA and
                // READ_EXTERNAL_STORAGE are granted.
                scanFailDialog = new Dialog(this, R.style.other_verify_diaog);
                scanFailDialog.setContentView(R.layout.other_dialog);
                sendButton=(Button) scanFailDialog.findViewById(R.id.btn_sent);
                sendButton.setText(getResources().getString(R.string.ok));
                scopeView=(TextView) scanFailDialog.findViewById(R.id.other_open_scope);
                scopeView.setVisibility(View.GONE);
                scopeMsgView=(TextView) scanFailDialog.findViewById(R.id.other_open_scope_msg);
                scopeMsgView.setText(getResources().getString(R.string.err_qrcode_scan));
                sendButton.setOnClickListener(new View.OnClickListener ()
                {

                    @Override
                    public void onClick(View v)
                    {
                        scanFailDialog.dismiss();
                        qrCode = "";
                        AndPermission.with(CreateAnyQrcode.this)
                        .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent(CreateAnyQrcode.this, CaptureActivity.class);
                                startActivityForResult(intent, 0);
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // If permission is denied, the app's system settings page opens
                                // and a toast explains why scanning cannot start.
                                Uri packageURI = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                Toast.makeText(CreateAnyQrcode.this, getString(R.string.txt_qrcode_not_permit), Toast.LENGTH_LONG).show();
                            }
                        })
                        .start();
                    }
                     
                });
                scanFailDialog.show();
            }
        }  
    }  
    
    /**
     * Keeps the screen on while this activity is shown. The layout is set before initViews looks
     * up its views, and the listener is registered last, so replies only arrive once the views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_any_qrcode);
        devKind = 0; //not voice remote
        scanMode = 0;
        initViews();
		registerDevice();
    }
    
	/**
	 * Removes the listener when a device is selected. Unlike unregisterDevice, it shows nothing
	 * when none is selected.
	 */
	@Override
	protected void onDestroy()
	{
		int i = ActivityMain.selectedDeviceIndex;
		if (i >= 0) {
			ActivityMain.devices.get(i).removeIOCtrlListener(this);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Only row 0, the scan row, does anything. Removing row 1 first drops the type row added by an
	 * earlier 217 reply, so at most one such row exists.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		switch(position)
		{
		case 0:
			if(itemNames.size() > 1)
        	{
				itemNames.remove(1);
				itemDescs.remove(1);
        	}
            if(ActivityMain.selectedDeviceIndex < 0) {
                DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
                return;
            }
            else
            {
            	// The scanner starts only once CAMERA and READ_EXTERNAL_STORAGE are granted. Its
            	// result returns to onActivityResult with request code 0.
            	AndPermission.with(this)
                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Intent intent = new Intent(CreateAnyQrcode.this, CaptureActivity.class);
                        startActivityForResult(intent, 0);
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        Toast.makeText(CreateAnyQrcode.this, getString(R.string.txt_qrcode_not_permit), Toast.LENGTH_LONG).show();
                    }
                })
                .start();
            } 
			return;
		}
	}

}
