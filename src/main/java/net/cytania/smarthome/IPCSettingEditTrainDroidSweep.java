/*
 * Lets the user rename, delete and train the buttons of one remote-control device over the shared
 * camera connection. On creation the device is taken from a static device array by the index in
 * the intent, the activity registers as a response listener, and command 118 asks for the device's
 * entry list, which the 119 reply stores in remoteDevice.schedules. Tapping a train button maps it
 * to a code, finds the entry whose timestamp equals that code, and sends either a retrain request
 * (152) or a play request (155); a 153 reply marks the entry as trained. Save sends 136 with the
 * renamed device and delete sends 134, and every failed send opens the not-connected dialog.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Replies arrive through onResponse only between registerListener in onCreate and
 * unregisterListener, which runs on close, on failed sends, on a 101 message and in onDestroy.
 */
public class IPCSettingEditTrainDroidSweep extends Activity implements ResponseListener {
	private Button closeButton = null;
	private Button saveButton = null;
	private TextView backView = null;
	private Button deleteButton = null;

	/*train button for this remote control*/
	ImageButton startButton, heavyCleanButton, chargeButton,
				min30Button,min60Button,min120Button,autoButton,
				upButton,downButton,leftButton,rightButton;
	
	 /**
	  * Shared by all eleven train buttons. It does nothing until the device, the connection and
	  * the entry list from the 119 reply all exist, so taps made before the list arrives are
	  * ignored.
	  */
	 private View.OnClickListener trainClickListener = new View.OnClickListener() {
		@Override
		public void onClick(android.view.View arg0) {
			if (remoteDevice == null || null == ActivityLiveView_v3.cameraConnection || remoteDevice.schedules == null) {
				return;
			}
			
			Integer tag = (Integer) arg0.getTag();
			arg0.playSoundEffect(SoundEffectConstants.CLICK);
			// Gives 150 ms of vibration along with the click sound as tap feedback.
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			vibrator.vibrate(150);

			//find the train entry of the pressed button
			selectedTrain = null;
    		// The dialog callbacks below read this field only when they are clicked, so they
    		// always send the code of the most recent tap.
    		commandCode = mapButtonToCode(arg0.getId());
			// Entries are matched by a timestamp equal to the button code. For example, the
			// 60-minute button maps to 4 and selects the entry whose timestamp is 4, and a button
			// with no matching entry does nothing.
			for(AuthInfo info : remoteDevice.schedules) {
				if (info.timestamp == commandCode) {
					selectedTrain = info;
					break;
				}
			}
			if (selectedTrain == null) {
				return;
			}

			// A successful 153 reply sets kind to 1, so once a button has been trained this branch
			// offers play as well as retraining.
			if (selectedTrain.kind == 1) {//trained before
				AlertDialog.Builder aDialog = new AlertDialog.Builder(
						IPCSettingEditTrainDroidSweep.this);
				aDialog.setTitle(getText(R.string.txt_train_button_title));
				aDialog.setMessage(R.string.txt_train_button_trained);
				// The negative button plays the learned signal through sendPlay, and the neutral
				// button starts a new training through sendRetrain.
				aDialog.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						sendPlay(commandCode);
					}
				});
				aDialog.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						sendRetrain(commandCode);
					}
				});
				aDialog.setPositiveButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				aDialog.create().show();
			} else {//never trained, show ask dialog
				AlertDialog.Builder aDialog = new AlertDialog.Builder(
						IPCSettingEditTrainDroidSweep.this);
				aDialog.setTitle(getText(R.string.txt_train_button_title));
				aDialog.setMessage(R.string.txt_train_button);
				aDialog.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						sendRetrain(commandCode);
					}
				});
				aDialog.setPositiveButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				aDialog.create().show();
			}
		}
	};

	/**
	 * Turns a train button's view id into the code used both as the entry key in schedules and as
	 * the command sent to the device. Any other id yields -1, and then only an entry whose
	 * timestamp is -1 could be selected.
	 */
	private int mapButtonToCode(int id) {
		switch(id) {
			case R.id.btn_start: return 0;
			case R.id.btn_heavy_clean: return 1;
			case R.id.btn_charge: return 2;
			case R.id.btn_30_min: return 3;
			case R.id.btn_60_min: return 4;
			case R.id.btn_120_min: return 5;
			case R.id.btn_auto: return 6;
			case R.id.btn_left: return 7;
			case R.id.btn_right: return 8;
			case R.id.btn_up: return 9;
			case R.id.btn_down: return 10;
		}
		return -1;
	}


	 /*training state*/
	 private ProgressDialog progressDialog = null;
	 /**
	  * Code of the last tapped train button, which the dialog callbacks read.
	  */
	 private int commandCode;
	 /**
	  * Device being edited. It stays null when the intent carries no index, and the train and
	  * delete actions then do nothing.
	  */
	 private CommandFrame remoteDevice = null;
	 /**
	  * Entry chosen by the last tap. It is reset to null on each tap before the lookup.
	  */
	 private AuthInfo selectedTrain = null;

	 /**
	  * Asks the device to learn the signal for one button with command 152, packing the device id
	  * as sessionId and the button code as ackNumber. The outcome arrives later as a 153 message
	  * handled in messageHandler.
	  */
	 private void sendRetrain(int command) {
			if (remoteDevice == null) {
				return;
			}
		
			SessionHeader header = new SessionHeader();
			header.sessionId = remoteDevice.getId();
			header.ackNumber = command;
			byte[] b = header.toBytes();

			// A negative result from sendCommand means the send failed, so the not-connected
			// dialog is shown, listening stops and this screen closes.
			if(ActivityLiveView_v3.cameraConnection.sendCommand(152, b, b.length) < 0) {
				//show not connect dialog
				Intent intent = new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				finish();
			}
		}

		/**
		 * Builds a fixed 24-byte request for command 155: the device id, then the button code
		 * twice, 4 bytes each, followed by 12 zero bytes. For example, code 3 on device 7 gives
		 * the words 7, 3, 3 and then the padding.
		 */
		private void sendPlay(int command) {
			if (remoteDevice == null) {
				return;
			}
			ByteArrayBuffer buf = new ByteArrayBuffer(24);
			byte[] dummy = {0};

			buf.append(ByteUtils.intToBytes(remoteDevice.getId()), 0, 4);
			buf.append(ByteUtils.intToBytes(command), 0, 4);
			buf.append(ByteUtils.intToBytes(command), 0, 4);
			for(int i = 0; i < 12; i++) {
				buf.append(dummy, 0, 1);
			}

			if(ActivityLiveView_v3.cameraConnection.sendCommand(155, buf.toByteArray(), buf.toByteArray().length) < 0) {
				//show not conn dialog
				Intent intent = new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				finish();
			}
		}

	/**
	 * Reads the device index from the intent extra and takes the device from the static array. A
	 * missing extra yields -1 and leaves remoteDevice null.
	 */
	@SuppressWarnings("deprecation")
	protected void loadDeviceFromIntent() {
		int deviceIndex = -1;
		deviceIndex = getIntent().getIntExtra("intent_smartdevice_index", -1);
		if (deviceIndex >= 0) {
			this.remoteDevice = IPCSettingRemoteCtrl.devices[deviceIndex];
		}
	}

    /**
     * Editable name of the device, prefilled in initViews and read by save.
     */
    private EditText remoteText=null;

	/**
	 * Copies a reply into a Message: what holds the reply type, obj holds the sender, and the
	 * payload, when present, goes into the bundle under the key data for handleMessage to read
	 * back.
	 */
	@Override
	public void onResponse(int what, Object sender, byte [] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = what;
		msg.obj = sender;

		if (null != data) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}

		messageHandler.sendMessage(msg);
	}

	// Use an Android handler to process the messages. This avoids that
	// the messages are processed on the connection listener thread.
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {				
			// Stays null when the reply had no payload.
			byte [] data = null;
			Bundle bundle = msg.getData();
			if (null != bundle) {
				data = bundle.getByteArray("data");
			}

			switch (msg.what) {
			// Reply to the 118 request. The old list is dropped before parsing, so a reply with 0
			// or more than 100 entries leaves schedules null and the train buttons inert.
			case 119:
				if (remoteDevice == null) {
					break;
				}

				if (remoteDevice.schedules != null) {
					@SuppressWarnings("unused")
					int index = 0;
					for(AuthInfo info : remoteDevice.schedules) {
						index++;
					}

					remoteDevice.schedules.clear();
					remoteDevice.schedules = null;
				}

				try {
					ReplyHeader replyHeader = new ReplyHeader(data);
					// Here the header's timestamp field carries the entry count. Entry i starts at
					// byte 12 + i*40, so with 3 entries they begin at 12, 52 and 92, and the
					// payload must hold at least 132 bytes.
					int nlength = replyHeader.getTimestamp();
					if (nlength == 0 || nlength > 100) {
						return;
					}

					remoteDevice.schedules = new ArrayList<AuthInfo>();

					for(int i = 0; i < nlength; i++) {
						AuthInfo info = new AuthInfo(data, 12 + i*40);
						remoteDevice.schedules.add(info);
					}
				}catch (Exception e) {
					System.out.println("Exception: " + e);
				}

				break;

			// Result of a sendRetrain request. The timeout field holds the status, where 0 means
			// success and any other value is shown as the ret number in the failure dialog. On
			// success, the entry whose timestamp equals ackNumber gets kind 1, so its next tap
			// offers play. A success for another device id shows nothing.
			case 153:
				SessionHeader header = new SessionHeader(data, 0);
				if (header.timeout == 0) {//ok
					if (header.sessionId == remoteDevice.getId()) {//entry found
						for(AuthInfo info : remoteDevice.schedules) {
							if (info.timestamp == header.ackNumber) {
								info.kind = 1;
								break;
							}
						}
						AlertDialog.Builder aDialog = new AlertDialog.Builder(IPCSettingEditTrainDroidSweep.this);
						aDialog.setMessage(R.string.txt_train_button_ok);
						aDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
						aDialog.show();
					}
				} else {//show failure
					AlertDialog.Builder aDialog = new AlertDialog.Builder(IPCSettingEditTrainDroidSweep.this);
					aDialog.setMessage(getString(R.string.txt_train_button_failed) + " ret " + header.timeout);
					aDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
					aDialog.show();
				}
				break;

			// Opens the same dialog used for failed sends and stops listening, without finishing
			// this screen.
			case 101:
				Intent intent = new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				break;

			default:
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Looks up the views of the layout set in onCreate and wires them to the two shared listeners.
	 * It must run after setContentView and loadDeviceFromIntent so the name field can be
	 * prefilled.
	 */
	protected void initViews() {
		backView = (TextView) findViewById(R.id.btn_back);
		backView.setTypeface(ActivityMain.cytaniaTypeface);
		backView.setOnClickListener(actionClickListener);
        closeButton = (Button) findViewById(R.id.id_btn_close);
        saveButton = (Button) findViewById(R.id.id_btn_save);
        closeButton.setOnClickListener(actionClickListener);
        saveButton.setOnClickListener(actionClickListener);

        remoteText = (EditText) findViewById(R.id.remote_text);
        deleteButton = (Button)findViewById(R.id.id_btn_del);
        deleteButton.setOnClickListener(actionClickListener);
        if (remoteDevice != null) {
        	remoteText.setText(remoteDevice.getName());
        }
        
        remoteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
	            // Pressing done drops focus and hides the keyboard. Returning false lets the
	            // default handling of the action still run.
	            if(actionId == EditorInfo.IME_ACTION_DONE){  
	            	remoteText.clearFocus();
	            	IBinder iBinder = remoteText.getWindowToken();
	            	InputMethodManager imm = (InputMethodManager) IPCSettingEditTrainDroidSweep.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
	            }  
	            return false;  
			}
		});
        
		/*train button define*/
		startButton = (ImageButton) findViewById(R.id.btn_start);
		heavyCleanButton = (ImageButton) findViewById(R.id.btn_heavy_clean);
		chargeButton = (ImageButton) findViewById(R.id.btn_charge);
		min30Button = (ImageButton) findViewById(R.id.btn_30_min);
		min60Button = (ImageButton) findViewById(R.id.btn_60_min);
		min120Button = (ImageButton) findViewById(R.id.btn_120_min);
		autoButton = (ImageButton) findViewById(R.id.btn_auto);
		upButton = (ImageButton) findViewById(R.id.btn_up);
		downButton = (ImageButton) findViewById(R.id.btn_down);
		leftButton = (ImageButton) findViewById(R.id.btn_left);
		rightButton = (ImageButton) findViewById(R.id.btn_right);

		// All train buttons share one listener, which tells them apart by view id.
		startButton.setOnClickListener(trainClickListener);
		heavyCleanButton.setOnClickListener(trainClickListener);
		chargeButton.setOnClickListener(trainClickListener);
		min30Button.setOnClickListener(trainClickListener);
		min60Button.setOnClickListener(trainClickListener);
		min120Button.setOnClickListener(trainClickListener);
		autoButton.setOnClickListener(trainClickListener);
		upButton.setOnClickListener(trainClickListener);
		downButton.setOnClickListener(trainClickListener);
		leftButton.setOnClickListener(trainClickListener);
		rightButton.setOnClickListener(trainClickListener);
 }
 
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(android.view.View v) {
			switch (v.getId()) {
				// Back and close both stop listening and finish without sending anything.
				case R.id.btn_back:
                case R.id.id_btn_close:
					unregisterListener();
                    finish();
                    break;
                case R.id.id_btn_del:{
                	if(remoteDevice == null)
    					break;
					// The device is captured in a final local so the dialog callback can use it.
					final  CommandFrame curdevice = remoteDevice;
					StringBuffer strBuff = new StringBuffer();
					strBuff.append(getText(R.string.tips_del2)).append(" '").append(curdevice.getName()).append("' ?");
	                	
    				AlertDialog.Builder aDialog = new AlertDialog.Builder(IPCSettingEditTrainDroidSweep.this);
    				aDialog.setTitle(getText(R.string.tips_del1));
    				aDialog.setMessage(strBuff.toString());
				aDialog.setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which)
	                	{
							// The progress dialog appears at once, and a background thread closes
							// it after one second and then finishes the screen. The delete command
							// below is sent right away and does not wait for that delay.
							progressDialog = ProgressDialog.show(IPCSettingEditTrainDroidSweep.this, null, getString(R.string.del_remote_tip));
							
	                		// Parallel thread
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

					        if(null != ActivityLiveView_v3.cameraConnection) {
								//delete
								byte[] payload = new byte[8];
								Arrays.fill(payload, (byte)0);

								byte[] temp = ByteUtils.intToBytes(curdevice.getId());
								System.arraycopy(temp, 0, payload, 0, temp.length);
    
	        					if(ActivityLiveView_v3.cameraConnection.sendCommand(134, payload, payload.length) < 0) {
	        						//show not connected dialog
	        						Intent intent = new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class);
	        						startActivity(intent);
	        						unregisterListener();       						
	        					}
	        					
	        					// RESULT_OK is set whenever a connection exists, so the calling
	        					// screen receives it when this one finishes.
	        					Intent intent = new Intent();
	        					IPCSettingEditTrainDroidSweep.this.setResult(RESULT_OK, intent);
	        				}
	                	}
	        		});
					aDialog.setPositiveButton(getText(R.string.btn_no),
        		new DialogInterface.OnClickListener() {    			
				@Override
					public void onClick(DialogInterface dialog, int which) { }
    		});
					aDialog.show();
	                	
	                	break;
                	}
				case R.id.id_btn_save: {
					// A blank name is not saved. The old name is put back into the field, so the
					// send below repeats the unchanged name, and no progress dialog is shown.
					if("".equals(remoteText.getText().toString().trim())) {
						remoteText.setText(remoteDevice.getName());//save old
					}
					else {
						progressDialog = ProgressDialog.show(IPCSettingEditTrainDroidSweep.this,
								null, getString(R.string.settings_saving));
					}
					// Parallel thread
					new Thread() {
						public void run() {
							try {
								sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// no dialog is shown when the name is empty
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								finish();
							}
						}
					}.start();

					// The name is read from the field after the blank check, and the whole device
					// record is then serialized and sent with command 136.
					remoteDevice.setName(remoteText.getText().toString());
					if (remoteDevice != null && null != ActivityLiveView_v3.cameraConnection) {
						byte[] rcmd = remoteDevice.toBytes();
					    if(ActivityLiveView_v3.cameraConnection.sendCommand(136, rcmd, rcmd.length) < 0) {
					    	//show not connected dialog
					    	Intent intent = new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class);
					    	startActivity(intent);
					    	unregisterListener();
					    }
					}
					break;
				}
				default:
                    break;
            }
        }
    };

	/**
	 * Without a connection nothing is registered, so no replies reach this screen.
	 */
	protected void registerListener() {
		if(null == ActivityLiveView_v3.cameraConnection) {
			return;
		}
   		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this); 
	}

	/**
	 * Called from close, failed sends, the 101 reply and onDestroy, so it can run more than once
	 * for one screen.
	 */
	protected void unregisterListener() {
		if(null == ActivityLiveView_v3.cameraConnection) {
			return;
		}
		
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	@Override
	public void onCreate(Bundle saveInstanceState) {
	  super.onCreate(saveInstanceState);
	  // Keeps the screen on while training or editing.
	  this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  setContentView(R.layout.ipc_setting_edit_droid_sweep);
	  // Cleared before loading, so a missing intent extra leaves it null.
	  remoteDevice = null;
	  loadDeviceFromIntent();
	  
	  initViews();
	  registerListener();

		if (remoteDevice == null) {
			return;
		}

	   //learning schedules
	   byte[] request = IntEncoder.encodeInt(remoteDevice.getId());	
	   // Asks for the device's entry list with command 118 and the encoded device id, and the 119
	   // reply fills schedules. With no connection nothing is sent and the screen stays open.
	   if(null != ActivityLiveView_v3.cameraConnection 
	    		&& ActivityLiveView_v3.cameraConnection.sendCommand(118, request, request.length) < 0) {
	    	//show not connected dialog
	    	Intent intent = new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class);
	    	startActivity(intent);
	    	unregisterListener();
    		finish();
	   }
 	}

	@Override
	protected void onDestroy(){
		// Stops listening before the activity goes away, so the connection no longer delivers
		// replies to it.
		unregisterListener();
		super.onDestroy();
	}
}
