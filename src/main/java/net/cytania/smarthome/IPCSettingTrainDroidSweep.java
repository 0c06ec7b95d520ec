/*
 * Lets the user rename a robot vacuum and train or replay its remote buttons over the shared
 * camera connection held in ActivityLiveView_v3.cameraConnection. onCreate looks up the device by
 * id in the connection's robotVacuumItems, builds the views, registers this activity as an IO
 * control listener and sends command 118 with the device id. Replies come in through onResponse,
 * which queues them on messageHandler. There, 119 rebuilds the button list, 153 reports a training
 * result and 101 opens the disconnect dialog. Button clicks offer to train (152) or play (155) the
 * matching entry, and every exit path removes the listener.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.util.ByteArrayBuffer;

public class IPCSettingTrainDroidSweep extends Activity implements ResponseListener {

	/**
	 * Both text views act as buttons and share navClickListener, which tells them apart by view
	 * id.
	 */
	private TextView backButton = null, saveButton = null;
	ImageButton startButton, heavyCleanButton, chargeButton, thirtyMinButton, sixtyMinButton, twoHourButton, autoButton, upButton, downButton, leftButton, rightButton;
	private EditText remoteText;
	
	private int deviceId = -1;
	/**
	 * Matched in onCreate against the connection's robotVacuumItems by getId; it stays null when
	 * there is no connection or no match, and most handlers then return early.
	 */
	private CommandFrame device = null;
	private AuthInfo selectedCommand = null;
	/**
	 * Set on each command click; the dialog callbacks read this field when their button is pressed
	 * rather than keeping their own copy.
	 */
	private int selectedCommandId;
	
	private OnClickListener navClickListener = new OnClickListener() {
        public void onClick(View v) {
        	switch (v.getId()) {
        		case R.id.btn_back:
                    unregisterListener();
    				IPCSettingTrainDroidSweep.this.finish();
        			break;
        		case R.id.tv_btn_save:
        			// Without a connection the save button does nothing at all, not even the
        			// empty-name warning.
        			if (ActivityLiveView_v3.cameraConnection != null) {
	        			String name = IPCSettingTrainDroidSweep.this.remoteText.getText().toString();
	        	        
	        	        // An empty name only shows a notice; nothing is sent and the activity
	        	        // stays open.
	        	        if (name.length() == 0) {
		   					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
							dialogBuilder.setMessage(R.string.txt_name_empty);
							dialogBuilder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        			}
			        		});
							dialogBuilder.show();
		    			}
	        	        else {
		    				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
		    				dialogBuilder.setTitle(getText(R.string.txt_save_appliance_title));
		    				dialogBuilder.setMessage(R.string.txt_save_appliance);
		    				// The OK label sits on the negative button and Cancel on the positive
		    				// one. OK sends the new name, stops listening and closes the screen
		    				// whether or not the send succeeded.
		    				dialogBuilder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
		    		            public void onClick(DialogInterface dialog, int whichButton) {
		    		            	sendRemoteText();
		                            unregisterListener();
		                    		IPCSettingTrainDroidSweep.this.finish();
		    		            }
		    		        });
		    				dialogBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
		    		            public void onClick(DialogInterface dialog, int whichButton) {
		    		            }
		    		        });
		    				
		    			    final AlertDialog alert = dialogBuilder.create();
		    			    alert.show();
		    			}
        			}
        			break;
        	}
        }
	};
	
	private OnClickListener commandClickListener = new OnClickListener() {
        public void onClick(View v) {
        	// schedules exists only after a 119 reply has been parsed, so clicks before then, or
        	// after a rejected reply, are ignored without sound or vibration.
        	if ((device == null) || (ActivityLiveView_v3.cameraConnection == null) || (device.schedules == null)) return;
        		Integer commandId = (Integer)v.getTag();
        		v.playSoundEffect(SoundEffectConstants.CLICK);
        		final Vibrator vibra = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        		vibra.vibrate(150);
        		selectedCommand = null;
        		// The button becomes an index from 0 to 10 that is compared with each entry's
        		// timestamp field; for example btn_charge gives 2 and selects the entry whose
        		// timestamp is 2. If no entry matches, the click ends after the sound and
        		// vibration.
        		selectedCommandId = mapButtonToCommand(v.getId());
        		for (AuthInfo schedule : device.schedules) {
        			if (schedule.timestamp == selectedCommandId) {
        				selectedCommand = schedule;
        				break;
        			}
        		}
        		if (selectedCommand == null) return;
        		
        		// kind 1 means the button is already trained. It can come from the parsed reply or
        		// be set by the 153 handler, so the next click offers play.
        		if (selectedCommand.kind == 1) {
        			// ask to play/train again
        			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
    				dialogBuilder.setTitle(getText(R.string.txt_train_button_title));
    				dialogBuilder.setMessage(R.string.txt_train_button_trained);
    				dialogBuilder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
    		            public void onClick(DialogInterface dialog, int whichButton) {
    		            	sendPlayCommand(selectedCommandId);
    		            }
    		        });
    				dialogBuilder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
    		            public void onClick(DialogInterface dialog, int whichButton) {
    		            	sendTrainCommand(selectedCommandId);
    		            }
    		        });
    				dialogBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
    		            public void onClick(DialogInterface dialog, int whichButton) {
    		            }
    		        });
    				final AlertDialog alert = dialogBuilder.create();
    			    alert.show();
        		}
        		else {
	        		// not trained yet, offer to train it
	        		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
					dialogBuilder.setTitle(getText(R.string.txt_train_button_title));
					dialogBuilder.setMessage(R.string.txt_train_button);
					dialogBuilder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	sendTrainCommand(selectedCommandId);
			            }
			        });
					dialogBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			        });
					final AlertDialog alert = dialogBuilder.create();
				    alert.show();
        		}
        	}
	};
	
	/**
	 * The device id travels as sessionId and the button index as ackNumber. The 153 handler reads
	 * those same two fields to find which entry to mark as trained.
	 */
	private void sendTrainCommand(int timeStamp) {
		SessionHeader header = new SessionHeader();
		header.sessionId = deviceId;
		header.ackNumber = timeStamp;
		byte[] buffer = header.toBytes();
		// A negative return from sendCommand is treated as a lost connection: show IOS_Dialog,
		// stop listening and close.
		if (ActivityLiveView_v3.cameraConnection.sendCommand(152, buffer, buffer.length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
            unregisterListener();
            finish();
		}
	}
	
	/**
	 * Builds a 24-byte payload: the device id, the button index twice, then 12 zero bytes (4 + 4 +
	 * 4 + 12 = 24), sent as command 155.
	 */
	private void sendPlayCommand(int timeStamp) {
		ByteArrayBuffer byteBuff = new ByteArrayBuffer(24);
		byte[] zero = {0};
		byteBuff.append(ByteUtils.intToBytes(deviceId), 0, 4);
		byteBuff.append(ByteUtils.intToBytes(timeStamp), 0, 4);
		byteBuff.append(ByteUtils.intToBytes(timeStamp), 0, 4);
		for (int i=0; i<12; i++) {
			byteBuff.append(zero, 0, 1);
		}
		
		// toByteArray is called twice and gives the same 24 bytes each time, so the length matches
		// the array sent.
		if (ActivityLiveView_v3.cameraConnection.sendCommand(155, byteBuff.toByteArray(), byteBuff.toByteArray().length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
            unregisterListener();
            finish();
		}
	}
	
	/**
	 * The direction indexes follow the order left 7, right 8, up 9, down 10, not the order the
	 * views are looked up in initViews.
	 */
	private int mapButtonToCommand(int buttonId) {
		switch (buttonId) {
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
	
	/**
	 * Must run after setContentView, since every findViewById here depends on the loaded layout.
	 */
	protected void initViews() {
		backButton = (TextView)findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(navClickListener);		
		
		saveButton = (TextView)findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.cytaniaTypeface);
		saveButton.setOnClickListener(navClickListener);		
		
		startButton = (ImageButton)findViewById(R.id.btn_start);
		heavyCleanButton = (ImageButton)findViewById(R.id.btn_heavy_clean);
		chargeButton = (ImageButton)findViewById(R.id.btn_charge);
		thirtyMinButton = (ImageButton)findViewById(R.id.btn_30_min);
		sixtyMinButton = (ImageButton)findViewById(R.id.btn_60_min);
		twoHourButton = (ImageButton)findViewById(R.id.btn_120_min);
		autoButton = (ImageButton)findViewById(R.id.btn_auto);
		upButton = (ImageButton)findViewById(R.id.btn_up);
		downButton = (ImageButton)findViewById(R.id.btn_down);
		leftButton = (ImageButton)findViewById(R.id.btn_left);
		rightButton = (ImageButton)findViewById(R.id.btn_right);
		// All eleven command buttons share one listener, which picks the command from the view id
		// through mapButtonToCommand.
		startButton.setOnClickListener(commandClickListener);		
		heavyCleanButton.setOnClickListener(commandClickListener);		
		chargeButton.setOnClickListener(commandClickListener);		
		thirtyMinButton.setOnClickListener(commandClickListener);		
		sixtyMinButton.setOnClickListener(commandClickListener);		
		twoHourButton.setOnClickListener(commandClickListener);		
		autoButton.setOnClickListener(commandClickListener);		
		upButton.setOnClickListener(commandClickListener);		
		downButton.setOnClickListener(commandClickListener);		
		leftButton.setOnClickListener(commandClickListener);		
		rightButton.setOnClickListener(commandClickListener);	
		
        remoteText = (EditText) findViewById(R.id.remote_text);
        // The name field is prefilled only when the device was found; otherwise it starts with
        // whatever the layout holds.
        if (device != null) {
        	remoteText.setText(device.getName());
        }
	}

	private void sendRemoteText() {
        if ((device == null) || (ActivityLiveView_v3.cameraConnection == null)) return;
        
        String name = remoteText.getText().toString();
		// The name changes on the in-memory device before sending, so it stays changed locally
		// even if the send fails.
		device.setName(name);
        // The whole device record, including the new name, is serialised and sent as command 136.
        byte[] buffer = device.toBytes();
        
        if (ActivityLiveView_v3.cameraConnection.sendCommand(136, buffer, buffer.length) < 0) {
			DialogHelper.showMessage(IPCSettingTrainDroidSweep.this, getResources().getString(R.string.err_send_io));
		}
	}

	private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// onResponse attaches the bundle only for a non-null buffer, so buffer can still be
        	// null here.
        	Bundle data = msg.getData();
        	byte[] buffer = null;
    		if (data != null) {
    			buffer = data.getByteArray("data");
    		}
    		
        	switch (msg.what) {
	        	case 119:
	        		if (device == null) break;
	        		
	        		// The old list is dropped before parsing, so a rejected or failed reply leaves
	        		// schedules null and disables the command buttons.
	        		if (device.schedules != null) {
	        			for (AuthInfo schedule : device.schedules) {
	        				
	        			}
	        			device.schedules.clear();
	        			device.schedules = null;
	        		}
	        		
	        		ReplyHeader reply = null;
	        		
	        		try {
	        			reply = new ReplyHeader(buffer);
	        			int timeStamp = reply.getTimestamp();
	        			// The reply's timestamp field holds the entry count; 0 or more than 100 is
	        			// rejected. This return also skips super.handleMessage.
	        			if ((timeStamp == 0) || (timeStamp > 100)) return;
	        			
	        			device.schedules = new ArrayList<AuthInfo>();
	        			
	        			// each entry is 40 bytes, after a 12-byte header
	        			for (int i=0; i<timeStamp; i++) {
	        				// Entry i starts at byte 12 + i*40; with 3 entries they span bytes 12
	        				// to 131, so the buffer needs at least 132 bytes.
	        				AuthInfo schedule = new AuthInfo(buffer, 12 + i*40);
	        				device.schedules.add(schedule);
	        			}
	        			
	        		} 
	        		catch (Exception e) {
	        			// A parse error is only printed, and any entries added before it stay in
	        			// the list.
	        			System.out.println("Exception: " + e);
	        		}
	        		break;
	        	case 153:
	        		SessionHeader sHeader = new SessionHeader(buffer, 0);
	        		// The timeout field carries the result code, and 0 means success.
	        		if (sHeader.timeout == 0) {
	        			// successful
	        			if (sHeader.sessionId == deviceId) {
	        				for (AuthInfo schedule : device.schedules) {
		        				if (schedule.timestamp == sHeader.ackNumber) {
		        					schedule.kind = 1;
		        					break;
		        				}
		        			}
		        			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
		        			dialogBuilder.setMessage(R.string.txt_train_button_ok);
							dialogBuilder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        			}
			        		});
							dialogBuilder.show();
	        			}
	        		}
	        		else {
	        			// some failure, display error message
	        			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
	        			// The failure text ends with the raw result code, for example " ret 3".
	        			dialogBuilder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + sHeader.timeout);
	        			dialogBuilder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int whichButton) {
	        				}
	        			});
	        			dialogBuilder.show();
	        		}
	        		break;
	    		// Unlike the send-failure paths, this shows the dialog and stops listening but
	    		// leaves the activity open.
	    		case 101:
	    			startActivity(new Intent(IPCSettingTrainDroidSweep.this, IOS_Dialog.class));
					unregisterListener();
	        		break;
        	}
            // Reached for every case except the early return in the 119 branch.
            super.handleMessage(msg);
        }
    };
    
	@Override
	public void onResponse(int cmd, Object param, byte[] buffer) {
		Message msg = messageHandler.obtainMessage();
        msg.what = cmd;
        msg.obj = param;
        
        if (buffer != null) {
	        Bundle data = new Bundle();
	        data.putByteArray("data", buffer);
	        msg.setData(data);        
        }
        messageHandler.sendMessage(msg);
	}
	
	/**
	 * Has no effect without a connection; onCreate calls it only after the device lookup and
	 * initViews.
	 */
	protected void registerListener() {
		if (ActivityLiveView_v3.cameraConnection == null) return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}
	
	protected void unregisterListener() {
		if (ActivityLiveView_v3.cameraConnection == null) return;
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Keeps the screen on while this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		setContentView(R.layout.ipc_setting_train_droid_sweep);

		// A missing extra gives 0, not the field's initial -1.
		deviceId = getIntent().getIntExtra("intent_device_id", 0);
		
		device = null;
		selectedCommand = null;
		
		// The do/while(false) lets break skip the lookup when there is no connection.
		do {
			if (ActivityLiveView_v3.cameraConnection == null) break;
			
			Iterator<CommandFrame> iter = ActivityLiveView_v3.cameraConnection.robotVacuumItems.iterator();  
			CommandFrame eq = null;
				
			while (iter.hasNext()) {  
				eq = iter.next();  
				if (eq.getId() == deviceId) {
					device = eq;
					break;
				}
			}  
		} while (false);	
		
        initViews();
		registerListener();

		// The request is sent only when a connection exists; without one the screen stays open
		// with no device and ignores command clicks.
		byte[] buffer = IntEncoder.encodeInt(deviceId);
		if ((ActivityLiveView_v3.cameraConnection != null) && (ActivityLiveView_v3.cameraConnection.sendCommand(118, buffer, buffer.length) < 0)) {
			startActivity(new Intent(this, IOS_Dialog.class));
            unregisterListener();
            finish();
		}
	}
	
	@Override
    protected void onDestroy() {
		// Removes the listener again for exits that skip the back and save handlers, such as the
		// system back key.
		if (ActivityLiveView_v3.cameraConnection != null) ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		super.onDestroy();
	}	
}
