/*
 * Edits one smart-home fan remote that is picked by an index passed in the launching intent, and
 * talks to the device over the shared static connection held by ActivityLiveView_v3. onCreate
 * loads the device, builds the views, registers this activity as a response listener and sends
 * command 118 with the device id. Replies arrive through onResponse and are handed to
 * messageHandler: reply 119 rebuilds device.schedules, and reply 153 marks one entry as trained.
 * The seven fan buttons look up their entry in that list to offer training or playback, while the
 * save and delete actions send the changed or removed device and close after a one-second delay.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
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

public class IPCSettingEditTrainFan extends Activity implements ResponseListener {
	private Button btnClose = null;
	private Button btnSave = null;
	private TextView btnBack = null;
	private Button btnDelete = null;
	private EditText remoteText = null;
	private CommandFrame device = null;
	private AuthInfo selectedButton = null;
	private ProgressDialog progressDialog = null;
	ImageButton btnOscillate, btnMode, btnTimer, btnPower;
	ImageButton btnSpeed1, btnSpeed2, btnSpeed3;
	private int selectedCommand;
	
	/**
	 * Maps the id of a clicked fan image button to its command code, which is matched against
	 * AuthInfo.timestamp and sent in requests; for example img_speed2 gives 20, and any id not
	 * listed gives -1, which matches no entry.
	 */
	private int mapIdToCommand(int i){
		int n = -1;
		switch(i){
		case R.id.img_power:
			n = 0;
			break;
		case R.id.img_oscillate:
			n = 2;
			break;
		case R.id.img_mode:
			n = 3;
			break;
		case R.id.img_timer:
			n = 4;
			break;
		case R.id.img_speed1:
			n = 19;
			break;
		case R.id.img_speed2:
			n = 20;
			break;
		case R.id.img_speed3:
			n = 21;
			break;
		}
		return n;
	}
	
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
    	public void onClick(View v) {
    		// Clicks do nothing until a device, a connection and a schedule list from reply 119
    		// all exist.
    		if(device == null) return;
    		if(ActivityLiveView_v3.cameraConnection == null) return;
    		if(device.schedules == null) return;
    		
    		Integer tag = (Integer) v.getTag();
    		v.playSoundEffect(SoundEffectConstants.CLICK);
    		Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
    		vibrator.vibrate(150);
    		selectedButton = null;
    		selectedCommand = mapIdToCommand(v.getId());
    		// The first schedule entry whose timestamp equals the command code becomes
    		// selectedButton; if there is none, no dialog is shown.
    		for(AuthInfo info : device.schedules){
    			if(info.timestamp == selectedCommand){
    				selectedButton = info;
    				break;    				
    			}
    		}
    		if(selectedButton == null) return;
    		
    		AlertDialog.Builder builder = null; 		
    		// kind 1 is the value the 153 handler sets after a successful training, so trained
    		// buttons get play and retrain choices and other buttons get only a train choice.
    		if(selectedButton.kind == 1) {
    			builder = new AlertDialog.Builder(IPCSettingEditTrainFan.this);   
    			builder.setTitle(getText(R.string.txt_train_button_title));
    			builder.setMessage(R.string.txt_train_button_trained);
    			
    			builder.setNegativeButton(
    				getText(R.string.txt_train_button_play),
    			    new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog, 	int which) {
							// The dialog callbacks read the selectedCommand field when a dialog
							// button is pressed, not when the dialog was built.
							sendPlayRequest(selectedCommand);
			    		}
			    	});
    			builder.setNeutralButton(
    				getText(R.string.txt_train_button_again),
    				new DialogInterface.OnClickListener() {				
    					public void onClick(DialogInterface dialog, int which) {
    						sendTrainRequest(selectedCommand);
    					}    			
    			});    			
    		} else {
    			builder = new AlertDialog.Builder(IPCSettingEditTrainFan.this);   
    			builder.setTitle(getText(R.string.txt_train_button_title));
    			builder.setMessage(R.string.txt_train_button);   			
    			builder.setNegativeButton(
    				 		getText(R.string.btn_ok),
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,	int which) {
    							sendTrainRequest(selectedCommand);	
    						}
    			});    			
    		}
    		
    		builder.setPositiveButton(
    			R.string.btn_cancel,
    			new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int which) {
					}
			});
    		
    		AlertDialog alert = builder.create(); 		    		
    		alert.show();    		
    		
		};
	
	};
	
	private OnClickListener actionClickListener = new OnClickListener() {
		@Override
    	public void onClick(View v) {
    		switch (v.getId()) {
			case R.id.btn_back:
			// Back and close behave the same: the listener is removed before finish so no later
			// reply reaches this activity.
			case R.id.id_btn_close:{
				Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(150);	
				unregisterCallback();
				finish();
				break;
			}
			case R.id.id_btn_save:{				
				Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(150);		
				// A blank name keeps the current name and shows no progress dialog, so the delayed
				// thread checks for null before dismissing it.
				if("".equals(remoteText.getText().toString().trim())){
					device.setName(device.getName());
				} else {					
					progressDialog = ProgressDialog.show(	
						IPCSettingEditTrainFan.this,
					    null,
					    getString(R.string.settings_saving));		
				}
				
				// The thread only waits one second and then closes the screen; the rename and the
				// send below run at once on the calling thread, within that delay.
				new Thread()
				{	
					public void run()
					{
						try
						{
							sleep(1000);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							// no dialog is shown when the name is left empty
							if (progressDialog != null)
								progressDialog.dismiss();	
							finish();			
						}
					}
				}.start();
				
				if (!"".equals(remoteText.getText().toString().trim()))
					device.setName(remoteText.getText().toString());				

				// send the updated device
				if (device != null && ActivityLiveView_v3.cameraConnection != null) {
					byte[] r = device.toBytes();	

					// Command 136 carries the whole serialized device; a negative return opens
					// IOS_Dialog and removes the listener, but the screen still closes when the
					// delay ends.
					if (ActivityLiveView_v3.cameraConnection.sendCommand(136, r, r.length) < 0) {
						Intent it = new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class);
						startActivity(it);
						unregisterCallback();
					}				
				}
				break;
			}
		
			case R.id.id_btn_del:				{
				Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(150);		
				if(device == null) break;
				
				// The device is copied into a final local so the anonymous confirm handler can
				// read it.
				final CommandFrame d = device;
				
				StringBuffer tipSb = new StringBuffer();
				tipSb.append(getText(R.string.tips_del2));
				tipSb.append(" '");
				tipSb.append(d.getName());
				tipSb.append("' ?");
								
				new AlertDialog.Builder(IPCSettingEditTrainFan.this)
					.setTitle(getText(R.string.tips_del1))
					.setMessage(tipSb.toString())
					.setNegativeButton(
							getText(R.string.btn_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progressDialog = ProgressDialog.show(	IPCSettingEditTrainFan.this,
									    null,
									    getString(R.string.del_remote_tip));		
									
									new Thread()
									{	
										public void run()
										{
											try
											{
												sleep(1000);
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
											finally
											{
												progressDialog.dismiss();		
												finish();				
											}
										}
									}.start();
									
									if (ActivityLiveView_v3.cameraConnection != null) {
										// The 8-byte payload holds the bytes from
										// ByteUtils.intToBytes for the device id at the start,
										// with the remaining bytes zero.
										byte[] r = new byte[8];
										Arrays.fill(r, (byte)0);

										byte [] id = ByteUtils.intToBytes(d.getId()); 			
										System.arraycopy(id, 0, r, 0, id.length);						

										if (ActivityLiveView_v3.cameraConnection.sendCommand(134, r, r.length) < 0) {						
											Intent it = new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class);
											startActivity(it);
											unregisterCallback();
										}
										
										// RESULT_OK is set whether or not the delete command was
										// accepted, as long as a connection existed.
										Intent it = new Intent();
										IPCSettingEditTrainFan.this.setResult(RESULT_OK, it);
									}
								}
							})
					.setPositiveButton(
							getText(R.string.btn_no),
							new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
				
				break;
			}	
			}
		};
	};
	
	private android.os.Handler messageHandler = new android.os.Handler(){
		@Override
		public void handleMessage(Message msg) {
			// data stays null when the message has no bundle; onResponse attaches one only when
			// the reply had a payload.
			byte[] data = null;
			Bundle b = msg.getData();			
			if (b != null)
				data = b.getByteArray("data");	
			
			switch (msg.what) {
			case 119:
				// Any existing schedule list is dropped first, so if parsing fails or the count is
				// rejected, the buttons see no list and ignore clicks.
				if (device != null) {
					if (device.schedules != null) {
						for (AuthInfo sd : device.schedules) {
							sd = null;
						}
						device.schedules.clear();
						device.schedules = null;
					}
					
					try	{
						ReplyHeader reply = new ReplyHeader(data);
						int count = reply.getTimestamp();
						// A count of 0 or above 100 leaves schedules null; the return also skips
						// super.handleMessage.
						if (count == 0 || count > 100)						
							return;
						
						device.schedules = new ArrayList<AuthInfo>();
						for (int i=0; i<count; i++) {
							// Entries are 40 bytes long and start after a 12-byte header: with
							// count 3 they are read at offsets 12, 52 and 92. An exception keeps
							// the entries added before it.
							AuthInfo sd = new AuthInfo(data, 12 + i*40);
							
							device.schedules.add(sd);
						}
					} catch (Exception e) {						
						System.out.println("Exception: " + e);
					}
				}
				break;
				
			// Reply 101 sends the user to IOS_Dialog and stops listening, but leaves this screen
			// open.
			case 101:{
				Intent it = new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class);			
				startActivity(it);
				unregisterCallback();
				break;
			}	

			case 153:{
				SessionHeader resp = new SessionHeader(data,0);
				// A timeout of 0 counts as success. It is applied only when sessionId matches this
				// device, and then the entry whose timestamp equals ackNumber is marked trained.
				// Any other value is shown to the user next to the failure text.
				if (resp.timeout == 0) {
					if (resp.sessionId == device.getId())  {
						for (AuthInfo info : device.schedules) {
							if (info.timestamp == resp.ackNumber) {
								info.kind = 1; // trained 
								break;
							}
						}
						AlertDialog.Builder dialog = new AlertDialog.Builder(IPCSettingEditTrainFan.this);
						dialog.setMessage(R.string.txt_train_button_ok);
						dialog.setNeutralButton(
							getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, 	int which) {		}
						});
						dialog.show();
					}	
				} else {					
					AlertDialog.Builder dialog = new AlertDialog.Builder(IPCSettingEditTrainFan.this);
					dialog.setMessage(getString(R.string.txt_train_button_failed) + " ret " + resp.timeout);
					dialog.setNeutralButton(
						getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, 	int which) {		}
					});
					dialog.show();
				}
				break;
			}

			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Sends command 152 with sessionId set to the device id and ackNumber set to the command code,
	 * the same fields the 153 handler compares. On a negative return the screen closes.
	 */
	private void sendTrainRequest(int j){
		if(device == null) return;
		SessionHeader req = new SessionHeader();
		req.sessionId = device.getId();
		req.ackNumber = j;
		byte[] data = req.toBytes();			
		if (ActivityLiveView_v3.cameraConnection.sendCommand(152, data, data.length) < 0) {									
			Intent it = new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class);
			startActivity(it);
			unregisterCallback();
			finish();
		}
	}
	private void sendPlayRequest(int j){
		if(device == null) return;
		// Builds a 24-byte play request: 4 bytes of device id, the command code twice in 4 bytes
		// each, then 12 zero bytes. It is sent as command 155.
		ByteArrayBuffer buf = new ByteArrayBuffer(24);
		byte[] payload = new byte[1]; payload[0] = 0;
		buf.append(ByteUtils.intToBytes(device.getId()), 0, 4);
		buf.append(ByteUtils.intToBytes(j), 0, 4);
		buf.append(ByteUtils.intToBytes(j), 0, 4);
		for (int i=0; i<12; i++) buf.append(payload, 0, payload.length);
		if (ActivityLiveView_v3.cameraConnection.sendCommand(155, buf.toByteArray(), buf.toByteArray().length) < 0) {
			Intent it = new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class);
			startActivity(it);
			unregisterCallback();
			finish();
		}
		
	}
	/**
	 * Without the intent extra the index defaults to -1 and device stays null. Otherwise the
	 * device is read from the static IPCSettingRemoteCtrl.devices array.
	 */
	protected void loadDevice() {
		int pos = getIntent().getIntExtra("intent_smartdevice_index", -1);
		
		if (pos >= 0) {
			device = IPCSettingRemoteCtrl.devices[pos];
		}
	}
	
	/**
	 * Can be called from outside the UI thread, so the command id, result and payload are packed
	 * into a Message. The payload goes under the "data" key that handleMessage reads, and the
	 * handler then does the UI work.
	 */
	@Override
	public void onResponse(int cmdId, Object result, byte[] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = cmdId;
		msg.obj = result;
		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);	
			msg.setData(b);
		}
		
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Reads device.getName(), so loadDevice must run first.
	 */
	protected void initViews() {
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setTypeface(ActivityMain.cytaniaTypeface);
		btnBack.setOnClickListener(actionClickListener);
		
		btnClose = (Button) findViewById(R.id.id_btn_close);
		btnSave = (Button) findViewById(R.id.id_btn_save);
		btnClose.setOnClickListener(actionClickListener);
		btnSave.setOnClickListener(actionClickListener);
		
		remoteText = (EditText) findViewById(R.id.remote_text);
		btnDelete = (Button) findViewById(R.id.id_btn_del);
		
		btnDelete.setOnClickListener(actionClickListener);
		remoteText.setText(device.getName());
		remoteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				// On editor action 6 the field loses focus and the soft keyboard is hidden.
				// Returning false still lets the default editor handling run.
				if (6 == actionId) {
					remoteText.clearFocus();
					
					IBinder token = remoteText.getWindowToken();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);	
				}
				return false;
			}
		});
		
    	btnOscillate = (ImageButton) findViewById(R.id.img_oscillate);
    	btnMode = (ImageButton) findViewById(R.id.img_mode);
    	btnTimer = (ImageButton) findViewById(R.id.img_timer);
    	btnPower = (ImageButton) findViewById(R.id.img_power);
    	btnSpeed1 = (ImageButton) findViewById(R.id.img_speed1);
    	btnSpeed2 = (ImageButton) findViewById(R.id.img_speed2);
    	btnSpeed3 = (ImageButton) findViewById(R.id.img_speed3);
    	
    	btnOscillate.setOnClickListener(buttonClickListener);
    	btnMode.setOnClickListener(buttonClickListener);
    	btnTimer.setOnClickListener(buttonClickListener);
    	btnPower.setOnClickListener(buttonClickListener);
    	btnSpeed1.setOnClickListener(buttonClickListener);
    	btnSpeed2.setOnClickListener(buttonClickListener);
    	btnSpeed3.setOnClickListener(buttonClickListener);

	}
	
	/**
	 * Does nothing when no connection exists; after that, this activity receives no replies.
	 */
	protected void registerCallback() {
		if (ActivityLiveView_v3.cameraConnection == null) return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}
	
	protected void unregisterCallback() {
		if (ActivityLiveView_v3.cameraConnection == null) return;
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		setContentView(R.layout.ipc_setting_edit_fan);
		
		// device is cleared before loading so that a missing index leaves it null, and the 118
		// request below is then skipped.
		device = null;
		loadDevice();
		initViews();
		registerCallback();
		
	if (device != null) {
		// Registration happens before this send so the reply can reach onResponse. A negative
		// return closes the screen right away.
		byte[] r = IntEncoder.encodeInt(device.getId());		
		if (ActivityLiveView_v3.cameraConnection != null) {
		if (ActivityLiveView_v3.cameraConnection.sendCommand(118, r, r.length) < 0) {
			Intent it = new Intent(IPCSettingEditTrainFan.this,	IOS_Dialog.class);
			startActivity(it);
			unregisterCallback();
			finish();
		}	
		}
	}

	}
    
    
	@Override
	protected void onDestroy() {
		// Removes the listener so the shared connection no longer calls into a destroyed activity.
		unregisterCallback();
		super.onDestroy();
	}
}
