/*
 * Shows which Wi-Fi network a camera is on and lets the user pick or type a network for it to
 * join, over the shared ActivityLiveView_v3.cameraConnection. onCreate registers the activity as
 * an IO-control listener, then sends request 27 for the access-point list. onResponse turns each
 * reply into a Message for messageHandler. Reply 28 fills the static wifiApList, updates the SSID
 * and status views and re-enables the manage button. The manage dialog reads wifiApList and sends
 * request 29; reply 30 schedules a refreshed request 27, and onDestroy drops pending callbacks and
 * the listener.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.Ex_IOCTRLSetWifiReq;
import com.p2p.pppp_api.Ex_SWifiAp;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class ActivitySettingWifi extends Activity implements ResponseListener {
	
	private TextView backButton = null;
	private Button manageButton;

	/**
	 * Static, so it outlives any one activity instance. A multi-entry reply 28 clears and refills
	 * it; a single-entry reply only updates a matching entry in place.
	 */
	static ArrayList<Ex_SWifiAp> wifiApList = new ArrayList<Ex_SWifiAp>();

	TextView ssidView;
	TextView statusView;
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		finish();
    	}
    };
	
	/**
	 * A new dialog and new widget references are built on every click, so the inner listeners
	 * always capture this dialog's own views.
	 */
	private View.OnClickListener manageClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		final AlertDialog scanDialog = new AlertDialog.Builder(ActivitySettingWifi.this).create();
    		scanDialog.setTitle(ActivitySettingWifi.this.getText(R.string.dialog_ManagWiFiNetworks));
    		scanDialog.setIcon(android.R.drawable.ic_menu_more);
    		
    		LayoutInflater inflater = scanDialog.getLayoutInflater();
    		View view = inflater.inflate(R.layout.manage_device_wifi, null);
    		scanDialog.setView(view);
     
    		final Spinner spinner = (Spinner)view.findViewById(R.id.spinWiFiSSID);
    		final TextView signalText = (TextView)view.findViewById(R.id.txtWiFiSignal);
    		final TextView securityText = (TextView)view.findViewById(R.id.txtWiFiSecurity);
    		final EditText wifiNameEdit = (EditText)view.findViewById(R.id.edtWiFiSSID);
    		final EditText wifiPasswordEdit = (EditText)view.findViewById(R.id.edtWiFiPassword);
    		
    		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.chbShowHiddenPassword);
    		
    		final Button btnOk = (Button)view.findViewById(R.id.btn_ok);
    		final Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
    		
    		// Spinner labels decode the raw SSID bytes and trim them; trim strips the trailing
    		// zero chars, so a 32-byte buffer holding "Home" plus 28 zero bytes becomes "Home".
    		String[] wifies = new String[wifiApList.size()];
			for (int i = 0; i < wifiApList.size(); i++) {
				wifies[i] = new String(wifiApList.get(i).ssid).toString().trim();
			}
			
			// With no known APs the spinner stays empty and the SSID field blank, so the user must
			// type a network name.
			if (wifiApList.size() == 0) { // Disable spinner
				spinner.setEnabled(false);
			} else { // Initialize SSID edit control
				Ex_SWifiAp ap = wifiApList.get(0);
				wifiNameEdit.setText(ByteUtils.readCString(ap.ssid, 0, ap.ssid.length));
			}
    		
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				ActivitySettingWifi.this, android.R.layout.simple_spinner_item, wifies);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Spinner positions line up with wifiApList because the adapter was built from
					// the list in the same order.
					Ex_SWifiAp ap = wifiApList.get(position);
					String security = "Unknown";
					// Enctype codes 0 to 6 get a label; any other value keeps "Unknown".
					if (ap.enctype == 0) {
						security = "Invalid";
					} else if (ap.enctype == 1) {
						security = "None";
					} else if (ap.enctype == 2) {
						security = "WEP";
					} else if (ap.enctype == 3) {
						security = "WPA TKIP";
					} else if (ap.enctype == 4) {
						security = "WPA AES";
					} else if (ap.enctype == 5) {
						security = "WPA2 TKIP";
					} else if (ap.enctype == 6) {
						security = "WPA2 AES";
					}
					
					securityText.setText(security);
					// The signal byte is widened to int, so a byte of 75 shows as "75 %".
					signalText.setText((int)ap.signal + " %");
					
					// Choosing an entry overwrites whatever the user typed in the SSID field.
					wifiNameEdit.setText(ByteUtils.readCString(ap.ssid, 0, ap.ssid.length));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
    			
    		});
    		
			// Shift the checkbox content 5dp to the right
			float scale = getResources().getDisplayMetrics().density;
			// Converts 5dp to pixels with truncation: density 2.0 gives 10 px, density 1.5 gives 7
			// px.
			int dpAsPixels = (int) (scale * 5.0f);

			checkBox.setPadding(checkBox.getPaddingLeft() + dpAsPixels,
					checkBox.getPaddingTop(),
					checkBox.getPaddingRight(),
					checkBox.getPaddingBottom());


			checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					wifiPasswordEdit.setTransformationMethod(isChecked ? 
							HideReturnsTransformationMethod.getInstance() : 
							PasswordTransformationMethod.getInstance());
				}

			});
    		

    		btnOk.setOnClickListener(new View.OnClickListener() {
    			private ProgressDialog progDialog = null;
    			@Override
    			public void onClick(View v) {
    				final String ssidStr = wifiNameEdit.getText().toString();
    				String pwdStr = wifiPasswordEdit.getText().toString();
    				
    				// No item is selected when the AP list is empty
    				int position = spinner.getSelectedItemPosition();
    				// An empty adapter reports no selection (a negative position), so the range
    				// check yields a null ap instead of an index error.
    				final Ex_SWifiAp ap = (position >= 0 && position < wifiApList.size())
    						? wifiApList.get(position) : null;
    				boolean existSSID = false;
    				if (ap != null) {
    					// The entry counts as existing only if the typed text matches the selected
    					// entry's decoded SSID exactly; changing one character makes it a new
    					// SSID.
    					if(ssidStr.compareTo(ByteUtils.readCString(ap.ssid, 0, ap.ssid.length)) == 0) {
    						existSSID = true;  						
    					}
    				}
    				
    				// The empty-SSID check returns before anything is built or sent and leaves the
    				// dialog open.
    				if (ssidStr.length() == 0) {
    					DialogHelper.showMessage(ActivitySettingWifi.this, 
    						ActivitySettingWifi.this.getText(R.string.tips_ssip_field_can_not_empty).toString());
    					return;
    				}
    				
    				// Without a live connection nothing is sent, but the dialog is still dismissed
    				// below.
    				if(ActivityLiveView_v3.cameraConnection != null) { 
    					final byte[] data;
  
    					// For a listed network its raw SSID bytes, mode and enctype are reused. An
    					// empty password forces enctype 1, which the label table above calls
    					// "None".
    					if (existSSID) { // Exist SSID in AP list
    						if (pwdStr.length() != 0){
    							data = Ex_IOCTRLSetWifiReq.toBytes(ap.ssid, ap.mode, ap.enctype, pwdStr.getBytes());
    						}
    						else {
    							data = Ex_IOCTRLSetWifiReq.toBytes(ap.ssid, ap.mode, (byte)1, pwdStr.getBytes());
    						}
    					} else { // New SSID
                            // A typed network is sent with mode 1, and with enctype 5 ("WPA2 TKIP"
                            // in the label table) when a password is given, otherwise enctype 1.
                            if (pwdStr.length() != 0) {
                                data = Ex_IOCTRLSetWifiReq.toBytes(ssidStr.getBytes(), (byte) 1, (byte) 5, pwdStr.getBytes());
                            } else {
                                data = Ex_IOCTRLSetWifiReq.toBytes(ssidStr.getBytes(), (byte) 1, (byte) 1, pwdStr.getBytes());
                            }
    					}
    					// Uses the selected entry's SSID whenever one exists, otherwise the typed
    					// text.
    					final String shownSsid = (ap != null) ? new String(ap.ssid).trim() : ssidStr;
    					// With no password the request goes out only after confirmation. The OK
    					// text sits on the negative button, and the positive Cancel button does
    					// nothing.
    					if (pwdStr.length() == 0) { // Password field is empty
    						AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivitySettingWifi.this);
    						alertDialog.setMessage(R.string.tips_pass_field_is_empty);
    						alertDialog.setNegativeButton(ActivitySettingWifi.this.getText(R.string.btn_ok),
    								new DialogInterface.OnClickListener() {
        							public void onClick(DialogInterface dialog, int whichButton) {
        								// 29: set Wi-Fi request
        								ActivityLiveView_v3.cameraConnection.sendCommand(29, data, data.length);
        								ssidView.setText(shownSsid);
        								ssidView.setTypeface(null, Typeface.BOLD);
        								statusView.setText(ActivitySettingWifi.this.getText(R.string.tips_wifi_connecting));
        						   }});
    						alertDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        							public void onClick(DialogInterface dialog, int whichButton) {
        						   }});
    						alertDialog.show();
    						
    					} else {
    						// With a password the request goes out at once. The success dialog
    						// appears after a fixed 10 seconds and does not wait on reply 30.
    						ActivityLiveView_v3.cameraConnection.sendCommand(29, data, data.length);
    						
    						progDialog = new ProgressDialog(ActivitySettingWifi.this);
				        	progDialog.setTitle(R.string.dialogSettingStatus);
				        	progDialog.setIndeterminate(true);
				        	progDialog.show();
    						
				        	// A final local lets the delayed Runnable dismiss this exact dialog
				        	// even if a later click reassigns progDialog.
				        	final ProgressDialog senProgDialog = progDialog;
    						messageHandler.postDelayed(new Runnable() {
    							@Override
    							public void run() {
    								senProgDialog.dismiss();
    								
    								final AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingWifi.this);
    								builder.setMessage(R.string.dialogWifiSetSuccess)
    								           .setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
    								               public void onClick(DialogInterface dialog, int id) {
    								               }
    								           });
    								builder.show();
    							}
    						}, 10000);
    						
    						// The views switch to the connecting state right away; a later reply
    						// 28 replaces this text.
    						ssidView.setText(shownSsid);
    						ssidView.setTypeface(null, Typeface.BOLD);
    						statusView.setText(ActivitySettingWifi.this.getText(R.string.tips_wifi_connecting));
    					}
                     }
    				
    				// Reached on every path past the empty-SSID check, including while the
    				// confirmation dialog is still showing, which is a separate window.
    				scanDialog.dismiss();	
    			}
    		});
    		
    		btnCancel.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				scanDialog.dismiss();
    			}
    		});
     
    		scanDialog.show();		
    	}
    };

	/**
	 * Must run before bindListeners and initData, since both use the fields assigned here.
	 */
	private void bindViews() {
		backButton = (TextView)findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		
		manageButton = (Button) findViewById(R.id.btnManageWiFiNetworks);
		
		ssidView = (TextView)findViewById(R.id.txtWiFiSSID);
		statusView = (TextView)findViewById(R.id.txtWiFiStatus);
		
		ArrayAdapter.createFromResource(this, 
                R.array.screendirectarray, android.R.layout.simple_spinner_item);
	}
	
	private void initData() {
		requestWifiList();
	}
	
	private void bindListeners() {
		backButton.setOnClickListener(backClickListener);
		manageButton.setOnClickListener(manageClickListener);
		findViewById(R.id.btnWiFiQRCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivitySettingWifi.this, ActWIFIQRGenerate.class));
			}
		});
	}
	
	/**
	 * The manage button stays disabled until a reply 28 passes its length checks. If there is no
	 * connection, no request is sent and the button stays disabled.
	 */
	private void requestWifiList() {
		ssidView.setText(getText(R.string.tips_wifi_retrieving));
		ssidView.setTypeface(null, Typeface.ITALIC);
		manageButton.setEnabled(false);
		if(ActivityLiveView_v3.cameraConnection != null) { 
			byte[] data = new byte[8];
			Arrays.fill(data, (byte)0);
			// 27: list Wi-Fi APs request
			ActivityLiveView_v3.cameraConnection.sendCommand(27, data, data.length);
		}
	}
	
	//init message handler
	private Handler messageHandler = new Handler(){
		@Override
    	public void handleMessage(Message msg){
    		// what holds the response id from onResponse; the payload travels under the key "data"
    		// and is null when the callback carried none.
    		Bundle data = msg.getData();
    		byte[] param = (data != null) ? data.getByteArray("data") : null;
    		boolean has_ap = false;
    		switch (msg.what) {
    		case 2106: // device disconnected
    			DialogHelper.showMessage(ActivitySettingWifi.this, 
    				ActivitySettingWifi.this.getText(R.string.tips_disconnected_dev).toString());
    			break;
    		case 28: // list Wi-Fi APs response
    			// Reply layout: flag at byte 0, a short count at byte 2, then entries of
    			// Ex_SWifiAp.getTotalSize() bytes from byte 4. Entry i has its SSID at i*total+4
    			// and mode, enctype, signal and status at i*total+36 to +39.
    			if (param == null || param.length < 4) {
    				break;
    			}
    			byte flag = param[0];
    			short cnt = ByteUtils.readShortAt(param, 2);
    			int total = Ex_SWifiAp.getTotalSize();
				
				System.out.println("IOCTRL_TYPE_LISTWIFIAP_RESP, cnt=" + cnt);
    			
    			// Flag 1 is a single-entry update. It returns rather than breaks on a short
    			// buffer, so the manage button is not re-enabled in that case.
    			if (flag == 1) {
					if (param.length < total || param.length < 40) {
						return;
					}

					byte[] ssid = new byte[32];
					Arrays.fill(ssid,(byte)0);
					// Only 31 bytes are copied, so the last byte of the zero-filled buffer stays 0
					// and readSsid always finds a terminator.
					System.arraycopy(param, 4, ssid, 0, ssid.length - 1);

					byte mode = param[36];
					byte enctype = param[37];
					byte signal = param[38];
					byte status = param[39];

					System.out.println("flag=" + flag + ", ssid="
							+ readSsid(ssid, 0) + ", status=" + status);

					for (int i = 0; i < wifiApList.size(); i++) {
						byte[] ap_ssid = wifiApList.get(i).ssid;
						// Arrays.equals compares all 32 bytes, which matches entries built the
						// same way below. An update whose SSID matches no entry is dropped.
						if (Arrays.equals(ssid, ap_ssid)) {
							wifiApList.get(i).mode = mode;
							wifiApList.get(i).enctype = enctype;
							wifiApList.get(i).signal = signal;
							wifiApList.get(i).status = status;

							// Only status 1 to 5 update the views and set has_ap; other values
							// leave the views unchanged.
							if (status == 1) {
								ssidView.setText(readSsid(ap_ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView.setText(ActivitySettingWifi.this
										.getText(R.string.tips_wifi_connected));
								has_ap = true;
							} else if (status == 2) {
								ssidView.setText(readSsid(ap_ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView
										.setText(ActivitySettingWifi.this
												.getText(R.string.tips_wifi_wrongpassword));
								has_ap = true;
							} else if (status == 3) {
								ssidView.setText(readSsid(ap_ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView
										.setText(ActivitySettingWifi.this
												.getText(R.string.tips_wifi_weak_signal));
								has_ap = true;
							} else if (status == 4) {
								ssidView.setText(readSsid(ap_ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView.setText(ActivitySettingWifi.this
										.getText(R.string.tips_wifi_connecting));
								has_ap = true;
							} else if (status == 5) {
								ssidView.setText(readSsid(ap_ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView
										.setText(ActivitySettingWifi.this
												.getText(R.string.tips_wifi_invalid_ssid));
								has_ap = true;
							}
							break;
						}
					}
				} else {
					// The list is cleared even when cnt is 0, so an empty reply empties the
					// spinner.
					wifiApList.clear();
					if (cnt > 0 && param.length >= 40) {
						// Stops at cnt entries or when entry i's byte at offset 39 would pass the
						// end. The long cast keeps i*total from overflowing int.
						for (int i = 0; i < cnt && (long) i * total + 40 <= param.length; i++) {
							byte[] ssid = new byte[32];
							Arrays.fill(ssid, (byte) 0);
							System.arraycopy(param, i * total + 4, ssid, 0,
									ssid.length - 1);
							byte mode = param[i * total + 36];
							byte enctype = param[i * total + 37];
							byte signal = param[i * total + 38];
							byte status = param[i * total + 39];
							wifiApList.add(new Ex_SWifiAp(ssid, mode, enctype,
									signal, status));

							System.out.println("flag=" + flag + ", ssid="
									+ readSsid(ssid, 0) + ", status=" + status);

							// If several entries carry a recognised status, the last one decides
							// what the views show.
							if (status == 1) {
								ssidView.setText(readSsid(ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView.setText(ActivitySettingWifi.this
										.getText(R.string.tips_wifi_connected));
								has_ap = true;
							} else if (status == 2) {
								ssidView.setText(readSsid(ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView
										.setText(ActivitySettingWifi.this
												.getText(R.string.tips_wifi_wrongpassword));
								has_ap = true;
							} else if (status == 3) {
								ssidView.setText(readSsid(ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView
										.setText(ActivitySettingWifi.this
												.getText(R.string.tips_wifi_weak_signal));
								has_ap = true;
							} else if (status == 4) {
								ssidView.setText(readSsid(ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView.setText(ActivitySettingWifi.this
										.getText(R.string.tips_wifi_connecting));
								has_ap = true;
							} else if (status == 5) {
								ssidView.setText(readSsid(ssid, 0));
								ssidView.setTypeface(null, Typeface.BOLD);
								statusView
										.setText(ActivitySettingWifi.this
												.getText(R.string.tips_wifi_invalid_ssid));
								has_ap = true;
							}
						}
					}
				}
				// No entry with a recognised status leads to the "none" text and an empty status
				// line.
				if (!has_ap) {
					ssidView.setText(ActivitySettingWifi.this.getText(R.string.tips_wifi_none));
					ssidView.setTypeface(null, Typeface.BOLD);
					
					statusView.setText("");
				}
				// Reached by both branches except through the early exits for short buffers.
				manageButton.setEnabled(true);
				break;
            case 30: // set Wi-Fi response
            	if (param != null) {
	            	// The result is only logged; the refresh below is scheduled whatever its
	            	// value.
	            	int result = param[0] & 0xFF;
	            	System.out.println(" IOCTRL_TYPE_SETWIFI_RESP, result=" + result);
					ActivitySettingWifi.this.messageHandler.postDelayed(new Runnable(){		
						@Override
						public void run() {
							byte[] data = new byte[8];
							Arrays.fill(data,(byte)0);
							// The refresh request differs from the first request 27 only in byte 0
							// being 1.
							data[0] = 1;
							ActivityLiveView_v3.cameraConnection.sendCommand(27, data, data.length);
						}
					}, 2000);
            	}
				break;
    		}
    	}
    };
	
	/**
	 * Collects bytes until a zero byte or the end of the buffer, widening each byte to a char, so
	 * 0x48 0x69 0x00 gives "Hi". A negative start returns an empty string.
	 */
	private static String readSsid(byte[] buf, int start) {
		if (start < 0)
			return "";

		StringBuilder sb = new StringBuilder("");
		for (int i = start; i < buf.length; i++) {
			if (buf[i] == (byte) 0)
				break;
			sb.append((char) buf[i]);
		}
		return sb.toString();
	}
	
	//realize ResponseListener interface
	@Override
	public void onResponse(int resultId, Object obj, byte[] data){
		// obtainMessage draws from the handler's pool. A bundle is attached only for non-null
		// data, which is why replies 28 and 30 check param for null.
		Message msg = messageHandler.obtainMessage();	
		msg.what = resultId;
		msg.obj = obj;
		if(data != null){
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi);	
		getIntent();	
		// cameraConnection must be non-null here. Registering before initData sends request 27
		// ensures the reply has a listener.
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
		
		bindViews();
		bindListeners();
		initData();
	}

	@Override
	protected void onDestroy() {
		// Removes pending refresh requests and the 10-second success dialog so none of them run
		// after the activity is gone, then removes the listener.
		messageHandler.removeCallbacksAndMessages(null);
		if(ActivityLiveView_v3.cameraConnection != null) {
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		}
		super.onDestroy();
	}
}
