/*
 * Lets the user add an alarm zone to the currently selected camera device by scanning a
 * 28-character QR code and giving it a name. A scan from CaptureActivity comes back through
 * onActivityResult, which checks the code's length, compares a numeric field against known alarm
 * zone addresses, may refuse it by a three-character type, and then sends a lookup command with
 * that type to the device. Replies enter through onResponse, pass to the handler, and are shown
 * there: a type reply fills in a default name and adds a list row, an add reply shows the device's
 * result. Saving sends the stored code and the entered name to the device. Replies can only arrive
 * while this activity is registered as IO control listener on the device at
 * ActivityMain.selectedDeviceIndex, and the qrCode, itemTitles and itemValues fields carry state
 * from one step to the next.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.p2p.protocol.Credentials;
import com.p2p.protocol.DeviceInfo2;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.StringPadder;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zxinglibrary.android.CaptureActivity;

/**
 * Acts as the list row click listener for the scan row and as the device response listener, so one
 * instance is passed both to the ListView and to addIOCtrlListener.
 */
public class CreateAlarmQrcode extends Activity implements OnItemClickListener, ResponseListener{

    public Dialog dialog;
    private Integer zoneId;

    /**
     * Becomes -1 in onActivityResult once a scanned code gets past the type and duplicate check,
     * and nothing in this class sets it back while the activity lives.
     */
    private int loopState = 0;
    
    private Button closeButton = null;
    private Button saveButton = null;
    private TextView backView = null;
    
    private EditText devNameInput = null;
    private List<String> itemTitles = null;
    private List<String> itemValues = null;    
    private ListView addItemList = null;

    private LinearLayout container = null;
    public Button sentButton;
	private TextView openScopeMsg;
	private TextView openScope;
	
    /**
     * Holds the last scanned code. It is set before the checks in onActivityResult and cleared to
     * empty when an error dialog's button is pressed, so Save only proceeds once a 28-character
     * code is held here.
     */
    private String qrCode = "";
    /**
     * Filled from the device's reply to the type lookup, not from the scanned code directly.
     */
    private String devType = "";
    private int deviceType = 0;

    /**
     * Back and Close share one branch: vibrate, drop the device listener, finish. Save checks its
     * inputs first and then sends the add request.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btn_back:
                case R.id.id_btn_close:
                    ActivityMain.vibrator.vibrate(150);
                    // Removes the listener before finishing so the device no longer calls back
                    // into a closing activity.
                    unregisterCallback();
                    finish();
                    break;
                    
                case R.id.id_btn_save:
                    ActivityMain.vibrator.vibrate(150);
                    
                    // An empty name stops the save at a dialog whose OK button only closes it,
                    // leaving the user on this screen.
                    if (devNameInput.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmQrcode.this);
                        builder.setMessage(getText(R.string.fsk_name_tip));
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        });
                        builder.show();
                        
                        return;
                    }
                    
                    // A held code that is not exactly 28 characters, including the empty string
                    // left after a rejected scan, is refused here before any bytes are built.
                    if (qrCode.length() != 28) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmQrcode.this);
                        builder.setMessage(R.string.not_Correct_QRcodr);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        });
                        builder.show();
                        
                        return;
                    } else {
                        System.out.println("--alarm, m_strQrCode="+qrCode);
                    }
                    
                    // The code and name are packed by DeviceInfo2 into the byte payload; the whole
                    // array length is passed as the size argument of sendCommand.
                    DeviceInfo2 stParam = new DeviceInfo2(qrCode, 0);
                    stParam.setDeviceName(devNameInput.getText().toString());
                    byte[] data = stParam.toBytes();

                    int result = -1;
                    // A negative selected index means there is no device to send to, so only a
                    // message is shown and nothing is sent.
                    int selectedIndex = ActivityMain.selectedDeviceIndex;
                    if (selectedIndex < 0) {
                        DialogHelper.showMessage(CreateAlarmQrcode.this, getResources().getString(R.string.err_invalid_index));
                    } else {
                    // add alarm zone request
                    result = ActivityMain.devices.get(selectedIndex).sendCommand(212, data, data.length);
                    // A negative result from sendCommand opens IOS_Dialog and drops the listener;
                    // a non-negative result leaves the screen open for the 213 reply in the
                    // handler.
                    if (result < 0) {
                        startActivity(new Intent(CreateAlarmQrcode.this, IOS_Dialog.class));
                        unregisterCallback();
                    }                      
                }
                    break;
            }
        }
    };
    
    /**
     * Must run after setContentView, because every findViewById here looks up views from the
     * setting_alarm_qrcode layout.
     */
    protected void initViews() {
        backView = (TextView)findViewById(R.id.btn_back);
        backView.setTypeface(ActivityMain.cytaniaTypeface);
        backView.setOnClickListener(clickListener);
        
        closeButton = (Button)findViewById(R.id.id_btn_close);
        saveButton = (Button)findViewById(R.id.id_btn_save);
        closeButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        
        devNameInput = (EditText)findViewById(R.id.yc_alarm_dev_name);
        
        // itemTitles and itemValues stay parallel: index 0 is always the scan row, and index 1,
        // when present, is the row added by the type reply. The adapter reads both lists.
        itemTitles = new ArrayList<String>();
        itemTitles.add(getResources().getString(R.string.txt_qrcode_scan));

        addItemList = (ListView)findViewById(R.id.alarm_add_item);
        
        itemValues = new ArrayList<String>();
        itemValues.add("");
        
        ZoneListAdapter adapter = new ZoneListAdapter(CreateAlarmQrcode.this, itemTitles, itemValues);
        addItemList.setAdapter(adapter);
        addItemList.setOnItemClickListener(CreateAlarmQrcode.this);
        
        // On the keyboard's Done action this drops focus from the name field and hides the soft
        // keyboard.
        devNameInput.setOnEditorActionListener(new OnEditorActionListener() {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                if(actionId == EditorInfo.IME_ACTION_DONE) {  
                    devNameInput.clearFocus();
                    IBinder binder = devNameInput.getWindowToken();
                    InputMethodManager inputManager =  (InputMethodManager)CreateAlarmQrcode.this.getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(binder,InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false lets the default editor action handling still run after the
                // keyboard is hidden.
                return false;  
            }  
        });  
    }

    /**
     * Packs the reply code into what, the sender into obj and any body under the key "data", then
     * posts it to the handler so the reply is handled on the handler's looper thread, where views
     * may be touched.
     */
    @Override
    public void onResponse(int what, Object from, byte[] body) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = from;
        if(null != body) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", body);
            msg.setData(bundle);   
        }
        handler.sendMessage(msg);
    }
    
    /**
     * Created as a field with the no-argument Handler constructor, so it binds to the looper of
     * the thread that builds the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle data = msg.getData();
            byte[] resp = null;
            // The data bundle is only set when onResponse received a body, so resp stays null when
            // there is no "data" entry.
            if(null != data) {
                resp = data.getByteArray("data");
            }
            
            switch(msg.what) {
                
                // Reacts the same way as a failed send: opens IOS_Dialog and stops listening.
                case 101:
                    startActivity(new Intent(CreateAlarmQrcode.this, IOS_Dialog.class));
                    unregisterCallback();
                    break;
                
                // add alarm zone response
                case 213:
                    // The reply needs at least five bytes: an int result read from offset 0 and a
                    // zone id byte at offset 4. Shorter or missing bodies are ignored without a
                    // dialog.
                    if ((null != resp) && (resp.length >= 5)) {
                        int result = ByteUtils.readIntAt(resp, 0);
                        byte zoneIdResp = resp[4];
                        
                    	AlertDialog.Builder builder=new AlertDialog.Builder(CreateAlarmQrcode.this);
                        // Results 0, -1, -2, -3 and -4 each pick a message. -3 and -4 share the
                        // invalid parameter text, and any other value shows no dialog.
                        switch (result) {
                        	case 0:
                        		builder.setMessage(R.string.Store_Success);
                				break;
                			case -1:
                				builder.setMessage(R.string.add_fsk_ret_no_idle_error);    
                				break;
                			case -2:
                				builder.setMessage(R.string.add_fsk_ret_sn_duplicated);
                				break;
                			case -3:
                			case -4:
                				builder.setMessage(R.string.add_fsk_ret_param_invalid);
                				break;
                			default:
                				// Returns early so that super.handleMessage, also called after the
                				// switch, is not run a second time for this message.
                				super.handleMessage(msg);
                				return;
                		}
                    	
                		// Pressing OK finishes the activity whatever the result was, including the
                		// error results.
                		builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                		
                		builder.show();
                		
                        System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP="+result+",zoneIdResp="+zoneIdResp);
                    }
                    break;
                    
                // response to the device type lookup by scanned code
                case 217:
                {
                    // Credentials is only built from replies of at least 16 bytes; shorter bodies
                    // leave the name field and list unchanged.
                    if ((null != resp) && (resp.length >= 16)) {
                        Credentials stResp = new Credentials(resp);
                        // This reply overwrites the devType field, which is separate from the
                        // local devType taken from the scanned code in onActivityResult.
                        devType = stResp.getDevType();
                        System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,stResp.getDevType()="+devType);
                        // MessageTable maps the reported type to a display name, and the block
                        // below runs only when that comparison finds a name.
                        String strName = MessageTable.getMessage(devType);
                        if (strName != "") {
                            // nextInt(1000) draws 0 to 999, which is appended to the name. For
                            // example, name N and a draw of 57 give the default text N57, which
                            // the user can still edit before saving.
                            Random ran = new Random();
                            int nRandom = ran.nextInt(1000);
                            devNameInput.setText(strName+nRandom); 

                            // Adds the type name as a second row; onItemClick removes this row
                            // before the next scan so that rows do not pile up.
                            itemTitles.add(strName);
                            itemValues.add("");                        
                            ((ZoneListAdapter) addItemList.getAdapter()).notifyDataSetChanged();             
                        }
                    }         
                } 
                    break;
            }
            // Reached by every case that breaks, and by unknown codes.
            super.handleMessage(msg);        	
        };
        
    };
    
    protected void readDeviceType() {
    	// Reads the intent extra "intent_alarm_device_type" and falls back to 0 when the extra is
    	// absent.
    	deviceType = getIntent().getIntExtra("intent_alarm_device_type", 0);
    }
    
    /**
     * Subscribes this activity to replies from the selected device; with a negative index it only
     * shows an error message and subscribes nothing.
     */
    protected void registerCallback() {
        int selectedIndex = ActivityMain.selectedDeviceIndex;
        if (selectedIndex < 0) {
            DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
        } else {
            ActivityMain.devices.get(selectedIndex).addIOCtrlListener(this);
        }
    }
    
    /**
     * Mirrors registerCallback and also shows the error message on a negative index, unlike
     * onDestroy, which skips removal silently.
     */
    protected void unregisterCallback() {
        int selectedIndex = ActivityMain.selectedDeviceIndex;
        if (selectedIndex < 0) {
            DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
        } else {
            ActivityMain.devices.get(selectedIndex).removeIOCtrlListener(this);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used by every startActivityForResult call to CaptureActivity
        // in this class; other codes and cancelled scans are ignored.
        if(requestCode==0){
            if(resultCode==RESULT_OK){
                boolean deviceIsExtended = false;
                // The scanner returns the decoded text under the extra "codedContent".
                String strQrCode = data.getStringExtra("codedContent");

                // Every later substring reaches index 28, so this length check must come before
                // them; a wrong length shows a dialog whose OK button clears qrCode and starts a
                // new scan.
                if (strQrCode.length() != 28) {
                    dialog = new Dialog(CreateAlarmQrcode.this, R.style.other_verify_diaog);
                    dialog.setContentView(R.layout.other_dialog);
                    sentButton = (Button)dialog.findViewById(R.id.btn_sent);
                    sentButton.setText(getResources().getString(R.string.ok));
                    openScope = (TextView)dialog.findViewById(R.id.other_open_scope);
                    openScope.setVisibility(View.GONE);
                    openScopeMsg = (TextView)dialog.findViewById(R.id.other_open_scope_msg);
                    openScopeMsg.setText(getResources().getString(R.string.err_qrcode_scan));
		            sentButton.setOnClickListener(new OnClickListener() {
		            
						  @Override
				          public void onClick(View v) {
							 dialog.dismiss();
							 qrCode ="";

							 // Asks for the camera and storage permissions. If granted, the
							 // scanner opens again with request code 0, so the result returns to
							 // this method. If refused, the app's system settings page opens and a
							 // toast explains why scanning cannot go on.
							 AndPermission.with(CreateAlarmQrcode.this).permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
								.onGranted(new Action() {
									@Override
						            public void onAction(List<String> permissions) {
											Intent intent = new Intent(CreateAlarmQrcode.this, CaptureActivity.class);
											startActivityForResult(intent, 0);
									}
								})
								.onDenied(new Action() {
									@Override
									public void onAction(List<String> permissions) {
										// 当有权限没有被允许时回调。
										Uri packageURI = Uri
											.parse("package:" + getPackageName());
										Intent intent2 = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											packageURI);
										intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent2);
										
										Toast.makeText(CreateAlarmQrcode.this, getString(R.string.txt_qrcode_not_permit), Toast.LENGTH_LONG).show();
										
									}
								})
								.start();
						  }
					 });
                    dialog.show();

                    return;
                }

                // Checked before any device lookup, since both the duplicate check and the send
                // below depend on a selected device.
                int selectedIndex = ActivityMain.selectedDeviceIndex;
                if (selectedIndex < 0) {
                    DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
                    return;
                }	

                // a code whose number matches the low three bytes of a known entry is already added
                String strFlag = strQrCode.substring(20, 28);
                // Characters 20 to 27 must parse as a decimal int; a non-numeric field shows the
                // scan error and stops.
                int qrFlag;
                try {
                    qrFlag = Integer.parseInt(strFlag);
                } catch (NumberFormatException e) {
                    DialogHelper.showMessage(this, getResources().getString(R.string.err_qrcode_scan));
                    return;
                }
                // Each known zone's first three address bytes are read as a little-endian number.
                // For example, the field "00012345" parses to 12345, and address bytes 0x39, 0x30,
                // 0x00 give 57 + (48 << 8) = 12345, a match, so the code counts as already added.
                int nFlag = 0;
                // When cameraConnection is null no zones are compared, and deviceIsExtended stays
                // false.
                if (ActivityLiveView_v3.cameraConnection != null) {               	
                	for (DeviceSettings value : ActivityLiveView_v3.cameraConnection.alarmZones){
                        byte[] address = value.getAddress();   
                        nFlag = (address[0] & 0xff) + ((address[1] & 0xff) << 8)
                                    + ((address[2] & 0xff) << 16);
                		
                		  if (qrFlag == nFlag) {
                            deviceIsExtended = true;
                            break;
                		  }
                	}
                }

                int result = -1;
                // Stored before the checks, so a refused code stays in qrCode until an error
                // dialog button clears it or the activity finishes.
                qrCode = strQrCode;
                // Characters 7 to 9 of the code form the three-character type that decides refusal
                // below and is sent in the lookup request.
                String devType = strQrCode.substring(7, 10);
                // types 121, 134 and 135 and already added codes are refused;
                // the check only runs until a code has passed it once
                while (loopState != -1) {
                    // A code that is none of the three listed types and not a duplicate sets
                    // loopState to -1, and continue then leaves the loop so the lookup is sent.
                    if (!devType.equals("121")
                        && !devType.equals("134") && !devType.equals("135") && deviceIsExtended != true) {
                        loopState = -1;
                        continue;
                    }
                    // A duplicate shows the address-duplicated message, and its OK button finishes
                    // the activity rather than offering a new scan.
                    if (deviceIsExtended == true) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmQrcode.this);
				         builder.setMessage(R.string.add_fsk_ret_addr_duplicated);
					     builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					            
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
					                finish();
					            }
					        });
					     builder.show();
                    } else {
                        // A listed type that is not a duplicate gets the alarm QR error dialog,
                        // whose button clears qrCode and asks for permissions to scan again, as in
                        // the length error case.
                        dialog = new Dialog(CreateAlarmQrcode.this, R.style.other_verify_diaog);
                        dialog.setContentView(R.layout.other_dialog);
                        sentButton = (Button)dialog.findViewById(R.id.btn_sent);
                        sentButton.setText(getResources().getString(R.string.ok));
                        openScope = (TextView)dialog.findViewById(R.id.other_open_scope);
                        openScope.setVisibility(View.GONE);
                        openScopeMsg = (TextView)dialog.findViewById(R.id.other_open_scope_msg);
                        openScopeMsg.setText(getResources().getString(R.string.qr_code_error_alarm));
				            sentButton.setOnClickListener(new OnClickListener() {
				            
								  @Override
						          public void onClick(View v) {
									 dialog.dismiss();
									 qrCode ="";

									 AndPermission.with(CreateAlarmQrcode.this).permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
										.onGranted(new Action() {
											@Override
								            public void onAction(List<String> permissions) {
													Intent intent = new Intent(CreateAlarmQrcode.this, CaptureActivity.class);
													startActivityForResult(intent, 0);
											}
										})
										.onDenied(new Action() {
											@Override
											public void onAction(List<String> permissions) {
												// 当有权限没有被允许时回调。
												Uri packageURI = Uri
													.parse("package:" + getPackageName());
												Intent intent2 = new Intent(
													Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
													packageURI);
												intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent2);
												
												Toast.makeText(CreateAlarmQrcode.this, getString(R.string.txt_qrcode_not_permit), Toast.LENGTH_LONG).show();
												
											}
										})
										.start();
								  }
							 });
                          dialog.show();
                    }
                    return;
                }

                // Adds the listener again right before sending, so the 217 reply has a receiver.
                CameraConnection stDevice = ActivityMain.devices.get(selectedIndex);                    
                stDevice.addIOCtrlListener(this);
                // The type string is padded to bytes by StringPadder, and the full array length is
                // passed as the size argument of sendCommand.
                byte[] getYCDevtypeByQrcodeReq = StringPadder.toPaddedBytes(devType);
                // device type lookup by scanned code
                result = stDevice.sendCommand(216, getYCDevtypeByQrcodeReq, getYCDevtypeByQrcodeReq.length);

                // A failed send opens IOS_Dialog and drops the listener; otherwise the reply
                // arrives as 217 in the handler.
                if (result < 0) {
                    startActivity(new Intent(CreateAlarmQrcode.this, IOS_Dialog.class));                        
                    unregisterCallback(); 
                    System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,nRetSendIO="+result);
                }                                         
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        // Keeps the screen on while this activity is shown, so the display does not sleep while
        // waiting for a scan or a device reply.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                 
        
        setContentView(R.layout.setting_alarm_qrcode); 
        
        // Runs before initViews and registerCallback; this step only reads the intent.
        readDeviceType();
        
        initViews();    
        // Registration comes last, after initViews has built the lists and views that the handler
        // updates.
        registerCallback();
    }
    
    @Override
    protected void onDestroy() {
        // Removes the listener whenever a device is selected, which also covers leaving by the
        // system back key, since that path skips clickListener.
        int selectedIndex = ActivityMain.selectedDeviceIndex;
        if (selectedIndex >= 0) {
            ActivityMain.devices.get(selectedIndex).removeIOCtrlListener(this);          
        }           
        
        super.onDestroy();
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only position 0, the scan row, reacts to clicks; the type row added by a lookup does
        // nothing when tapped.
        switch (position) {
            case 0:
            {
            	// Drops the earlier type row before rescanning, so the lists never grow beyond two
            	// rows.
            	if(itemTitles.size() > 1) {
	                itemTitles.remove(1);
	                itemValues.remove(1);
            	}

                // Scanning is pointless without a selected device, because onActivityResult would
                // stop at the same check.
                if (ActivityMain.selectedDeviceIndex < 0) {
                    DialogHelper.showMessage(CreateAlarmQrcode.this, getResources().getString(R.string.err_invalid_index));
                    return;
                }
        
		        // Same permission flow as in onActivityResult: granted opens the scanner with
		        // request code 0; refused opens the app's settings and shows a toast.
		        AndPermission.with(CreateAlarmQrcode.this).permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
					.onGranted(new Action() {
						@Override
			            public void onAction(List<String> permissions) {
								Intent intent = new Intent(CreateAlarmQrcode.this, CaptureActivity.class);
								startActivityForResult(intent, 0);
						}
					})
					.onDenied(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							// 当有权限没有被允许时回调。
							Uri packageURI = Uri
								.parse("package:" + getPackageName());
							Intent intent = new Intent(
								Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								packageURI);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							
							Toast.makeText(CreateAlarmQrcode.this, getString(R.string.txt_qrcode_not_permit),
							        Toast.LENGTH_LONG).show();
							
						}
					})
					.start();                   
            }
            break;
                                
            default:
                break;
        }
    }
    
}
