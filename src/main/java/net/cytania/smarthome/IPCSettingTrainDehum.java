/*
 * Lets the user rename one dehumidifier appliance and train or replay its eight remote buttons,
 * using the CommandFrame whose id matches the intent extra in the camera connection's
 * dehumidifierItems. onCreate finds that frame, wires the views, registers this activity as a
 * listener and sends command 118 with the device id. Responses reach onResponse, are posted to
 * handler, and case 119 rebuilds device.schedules from the reply bytes. A button tap maps the view
 * to a code from 0 to 7 and finds the AuthInfo whose timestamp equals that code; its kind decides
 * whether training (152) or play (155) is offered, and reply 153 marks the entry trained. A failed
 * send of 118, 152 or 155 opens IOS_Dialog and ends the activity.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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

import org.apache.http.util.ByteArrayBuffer;

public class IPCSettingTrainDehum extends Activity implements ResponseListener {
	 private TextView backButton = null;
	 private TextView saveButton = null;
	 
	    /**
	     * Stays -1 until onCreate reads the intent extra, which falls back to 0 when the extra is
	     * absent.
	     */
	    private int deviceId = -1 ;	    
	    /**
	     * The object from the shared dehumidifierItems list, not a copy, so renaming it in
	     * saveApplianceName changes the entry other screens see. It stays null when no item
	     * matches deviceId, and the button and save paths then return early.
	     */
	    private CommandFrame device = null ;
	    /**
	     * Set on each tap to the schedule entry whose timestamp equals the tapped button's code,
	     * or null when none matches.
	     */
	    private AuthInfo selectedButton=null;
	    private EditText nameText;
	   ImageButton autoButton, modeButton, timerButton, powerButton,speedDecButton,speedIncButton,dehumDecButton,dehumIncButton;
	    
	    protected void initViews() {
			backButton = (TextView) findViewById(R.id.btn_back);
			backButton.setTypeface(ActivityMain.cytaniaTypeface);
			backButton.setOnClickListener(backSaveListener);
	        saveButton = (TextView) findViewById(R.id.tv_btn_save);
	        saveButton.setTypeface(ActivityMain.cytaniaTypeface);
	        saveButton.setOnClickListener(backSaveListener);
	        autoButton= (ImageButton)findViewById(R.id.img_auto);
	        modeButton= (ImageButton)findViewById(R.id.img_mode);
	        timerButton= (ImageButton)findViewById(R.id.img_timer);
	        powerButton= (ImageButton)findViewById(R.id.img_power);
	        speedDecButton =(ImageButton)findViewById(R.id.img_speed_dec);
	        speedIncButton =(ImageButton)findViewById(R.id.img_speed_inc);
	        dehumDecButton =(ImageButton)findViewById(R.id.img_dehum_dec);
	        dehumIncButton =(ImageButton)findViewById(R.id.img_dehum_inc);
	        autoButton.setOnClickListener(buttonListener);
	        modeButton.setOnClickListener(buttonListener);
	        timerButton.setOnClickListener(buttonListener);
	        powerButton.setOnClickListener(buttonListener);
	        speedDecButton.setOnClickListener(buttonListener);
	        speedIncButton.setOnClickListener(buttonListener);
	        dehumDecButton.setOnClickListener(buttonListener);
	        dehumIncButton.setOnClickListener(buttonListener);
	        nameText = (EditText)findViewById(R.id.remote_text);
	        // The name field is only prefilled when a matching device was found. Otherwise it
	        // stays as the layout defines it.
	        if(device!=null){
	        nameText.setText(device.getName());
	        }
		}
	    
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps the screen on while this screen is shown, without needing any extra
			// permission.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.ipc_setting_train_dehum);
		    deviceId = getIntent().getIntExtra("intent_device_id", 0);
		    device = null;
		    selectedButton=null;
		    // Linear search by id. The first match wins, and with no connection the device stays
		    // null.
		    if(ActivityLiveView_v3.cameraConnection!=null){
		    for (CommandFrame cmdFrame : ActivityLiveView_v3.cameraConnection.dehumidifierItems){
		        if (cmdFrame.getId() == deviceId){
		            device = cmdFrame;
		            break ;
		        }
		    }
		    }
			initViews();
			// The listener is registered before command 118 goes out, so a response dispatched
			// after the send can reach onResponse.
			registerListener();
			// The command payload is just the device id, encoded by IntEncoder.
			byte[] cmd = IntEncoder.encodeInt(deviceId);
			if(ActivityLiveView_v3.cameraConnection!=null){
				if (ActivityLiveView_v3.cameraConnection.sendCommand(118,cmd,cmd.length) < 0){
					startActivity(new Intent(this, IOS_Dialog.class));
		            unregisterListener();
		            finish();
		        }
			}
		}

	    @Override
	    protected void onDestroy(){
			if(ActivityLiveView_v3.cameraConnection!=null)ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
			super.onDestroy();			
		}
	    
	    private OnClickListener backSaveListener = new OnClickListener(){

			public void onClick(View v) {
				int id =v.getId();
				// Back leaves without sending anything. Save first rejects an empty name, then
				// asks for confirmation.
				if(id==R.id.btn_back){
					unregisterListener();
					finish();
				}else if(id==R.id.tv_btn_save){
					// save
					if (ActivityLiveView_v3.cameraConnection==null) return ;
					if (nameText.getText().toString().length()==0){
						// alert empty device name
						Builder builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
			            builder.setMessage(R.string.txt_name_empty);
			            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                }
			            });
			            builder.show();
					}else{
						Builder builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
			            builder.setTitle(getText(R.string.txt_save_appliance_title));
			            builder.setMessage(R.string.txt_save_appliance);
			            // The confirm action sits on the negative button and cancel on the
			            // positive one. The name is sent, and the screen then closes whether or
			            // not that send succeeded.
			            builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	saveApplianceName();//send the appliance name to the device
			                	unregisterListener();
								finish();
			                }
			            });
			            builder.setPositiveButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                    /* User clicked Cancel */
			                }
			            });
			            AlertDialog alert = builder.create();
			            alert.show();
					}
				}
				
			}
	    	
	    };
	    
	    	    
	    private OnClickListener buttonListener = new OnClickListener(){
	    	// Kept as a field so the dialog callbacks, which run after onClick returns, still see
	    	// the code of the tap that opened them. A later tap overwrites it.
	    	private int selectedCode;
	    	public void onClick(View v) {
	    		
	    		if(device==null)return;
	    		if(ActivityLiveView_v3.cameraConnection==null)return;
	    		// Taps do nothing until a 119 reply has filled device.schedules.
	    		if(device.schedules==null)return;
	    		Integer tag =(Integer) v.getTag();
	    		
	    		v.playSoundEffect(SoundEffectConstants.CLICK);
		 		Vibrator myVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		 		myVibrator.vibrate(150);
		 		selectedButton=null;
		 		// For example, tapping img_speed_inc gives code 4, and the loop then looks for the
		 		// entry with timestamp 4.
		 		selectedCode = mapButtonToCode(v.getId());
		 		for(AuthInfo schedule : device.schedules){
		 			if(schedule.timestamp == selectedCode) {
		 				selectedButton=schedule;
		 				break;
		 			}
		 		}
		 		if(selectedButton==null)return; // no entry for this button
		 		
		 		// A kind of 1 is what case 153 writes after a successful training. Such an entry
		 		// offers play, train again or cancel, while any other kind offers only training.
		 		if(selectedButton.kind==1){
		 			// already trained
		 			Builder builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
			        builder.setTitle(getText(R.string.txt_train_button_title));
			        builder.setMessage(R.string.txt_train_button_trained);
			        builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	//send play signal
			            	sendPlayRequest(selectedCode);
			            }
			        });
			        builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// train again 
			            	sendTrainStart(selectedCode);
			            }
			        });
			        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			                
			            }
			        });
		 			AlertDialog alert = builder.create();
		 			alert.show();
		 		}else{
			 		//alert dialog for configure
				 	Builder builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
			        builder.setTitle(getText(R.string.txt_train_button_title));
			        builder.setMessage(R.string.txt_train_button);
			        builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// send start train to device
			            	sendTrainStart(selectedCode);
			            }
			        });
			        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	//User clicked Cancel
			               
			            }
			        });
			        AlertDialog alert = builder.create();
			        alert.show();
		 		}
		 		
	    	}
	    	
	    };
	    /**
	     * Fixed mapping from the eight button views to the codes matched against
	     * AuthInfo.timestamp. Power, mode, auto and timer give 0 to 3, speed up and down give 4
	     * and 5, and dehumidify up and down give 6 and 7. Any other view gives -1, which matches
	     * no entry unless the device reports -1.
	     */
	    private int mapButtonToCode(int buttonId){

	    	if(buttonId==R.id.img_power) return 0;
	    	if(buttonId==R.id.img_mode) return 1;
	    	if(buttonId==R.id.img_auto) return 2;
	    	if(buttonId==R.id.img_timer) return 3;
	    	
	    	
	    	if(buttonId==R.id.img_speed_inc) return 4;
	    	if(buttonId==R.id.img_speed_dec) return 5;
	    	if(buttonId==R.id.img_dehum_inc) return 6;
	    	if(buttonId==R.id.img_dehum_dec) return 7;	
	    	
	        return -1;
	        
		}
	    
	    /**
	     * Callers reach this only from buttonListener dialogs, after cameraConnection was checked
	     * non-null. sessionId carries the device and ackNumber the button code; case 153 reads
	     * these same two fields back to find which entry to mark.
	     */
	    private void sendTrainStart(int id){
	    	SessionHeader p = new SessionHeader();        
	        p.sessionId = deviceId;
	        p.ackNumber = id;
	        byte[] cmd = p.toBytes();

	        if (ActivityLiveView_v3.cameraConnection.sendCommand(152, cmd, cmd.length) < 0){
	            startActivity(new Intent(IPCSettingTrainDehum.this, IOS_Dialog.class));
	            unregisterListener();
	            finish();
	        }
		}
	    private void sendPlayRequest(int id){
	    	
			// Builds a 24-byte payload. It holds 4 bytes of deviceId and the button code twice,
			// taking the first 4 bytes of each ByteUtils.intToBytes result, followed by 12 single
			// zero bytes, so 4+4+4+12 = 24.
			ByteArrayBuffer payload = new ByteArrayBuffer(24);
			byte[] zero ={0};			
			payload.append(ByteUtils.intToBytes(deviceId), 0, 4);
			payload.append(ByteUtils.intToBytes(id), 0, 4);
			payload.append(ByteUtils.intToBytes(id), 0, 4);
			for(int i=0;i<12; i++){
				payload.append(zero,0,1);
			}
			
			if (ActivityLiveView_v3.cameraConnection.sendCommand(155, payload.toByteArray(),
					payload.toByteArray().length) < 0) {
				startActivity(new Intent(IPCSettingTrainDehum.this, IOS_Dialog.class));
				unregisterListener();
				finish();
			}
		}
	    
	    /**
	     * Renames the shared frame before sending, so the new name stays in memory even if command
	     * 136 fails. A failure only shows err_send_io through DialogHelper.
	     */
	    private void saveApplianceName(){
			if (device==null) return;
			if (ActivityLiveView_v3.cameraConnection==null) return;
			String cmd = nameText.getText().toString();
			device.setName(cmd);
	        byte[] b = device.toBytes();
	        if(ActivityLiveView_v3.cameraConnection.sendCommand(136, b, b.length) < 0){
	            DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io));
	            return ;
	        }

		}
	    
	    /**
	     * Runs the responses forwarded by onResponse, touching device.schedules and showing
	     * dialogs. msg.what is the response type, and the payload comes from the "data" bundle
	     * key, which stays null when no bytes were sent.
	     */
	    private Handler handler = new Handler(){
	        @Override
	        public void handleMessage(Message msg){
	            Bundle b = msg.getData();
	            byte[] data = null;
	            if (b!=null)data = b.getByteArray("data");           
	            switch (msg.what){        
                case 119:
                	if(device==null)break;
                	
                	if(device.schedules!=null){
                		for(AuthInfo schedule : device.schedules){
                		}
                		// The old list is dropped first, so if the new reply is rejected or fails
                		// to parse, schedules stays null and taps are ignored.
                		device.schedules.clear();
                		device.schedules=null;
                	}
                	try{
                		ReplyHeader rlrp = new ReplyHeader(data);
                		// The entry count comes from the reply header's timestamp field. Counts of
                		// 0 or above 100 leave the schedules null.
                		int count = rlrp.getTimestamp();
                		if(count == 0 || count >100)break;
                		device.schedules = new ArrayList<AuthInfo>();
		        		for(int i=0;i<count; i++){
		        			// Entries are 40 bytes each and start after a 12-byte header, so entry
		        			// 2 begins at offset 12+2*40 = 92. If parsing throws partway, the
		        			// entries read so far stay in the list.
		        			AuthInfo slr = new AuthInfo(data, 12+i*40);
		        			device.schedules.add(slr);
		        		}
                	}catch (Exception e){
                		System.out.println("Exception: " + e); 
                	}
                	break;
	            case 101:
	                // Opens IOS_Dialog and stops listening, but unlike a failed send it does not
	                // finish this activity.
	                startActivity(new Intent(IPCSettingTrainDehum.this, IOS_Dialog.class));
	                unregisterListener();
                    break;
	            case 153:
	            	SessionHeader resp= new SessionHeader(data, 0);
	            	// A timeout of 0 counts as success. Success is only acted on when the reply's
	            	// sessionId matches this device, while any non-zero value shows the failure
	            	// text with that value appended after " ret ".
	            	if(resp.timeout ==0){
	            		if(resp.sessionId==deviceId){
	            			for(AuthInfo ai: device.schedules){
	            				if(ai.timestamp==resp.ackNumber){
	            					ai.kind =1;
	            					break;
	            				}
	            			}
	            		
	            			Builder builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
	            			builder.setMessage(R.string.txt_train_button_ok);
	            			builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            				public void onClick(DialogInterface dialog, int whichButton) {
	            					
	            				}
	            			});
	            			builder.show();
	            		}
            	}else{
            		Builder builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
        			builder.setMessage(getString(R.string.txt_train_button_failed)+ " ret "+resp.timeout);
        			builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
        					
        				}
        			});
        			builder.show();
            	}
	            	
            break;	             
	            }
	            super.handleMessage(msg);
	        }
	    };
	        

	    @Override
	    public void onResponse(int type,Object session, byte[] data) {
	    	// Everything the handler needs is copied into the Message, with type as what, session
	    	// as obj and data in the bundle, so processing happens in handleMessage rather than in
	    	// the caller of onResponse.
	    	Message msg = handler.obtainMessage();
	    	msg.what = type;
	    	msg.obj = session;
	    	if (data!=null){
	    	 Bundle b = new Bundle();
	         b.putByteArray("data", data);
	         msg.setData(b);
	    	}
	        handler.sendMessage(msg);
		}
	    
	    /**
	     * Both helpers do nothing without a camera connection. Each of the exit paths in this
	     * class calls unregisterListener before finishing.
	     */
	    protected void registerListener(){
			if(ActivityLiveView_v3.cameraConnection==null)return;
			ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
		}
		
	    protected void unregisterListener(){
			if(ActivityLiveView_v3.cameraConnection==null)return;
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		}
	
}
