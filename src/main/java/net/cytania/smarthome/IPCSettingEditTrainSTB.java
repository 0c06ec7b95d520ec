/*
 * Lets the user rename or delete a remote-control device and teach it the buttons of a set-top box
 * remote, over the shared ActivityLiveView_v3.cameraConnection. onCreate picks the device by an
 * intent index, binds the views, registers this activity as a response listener and sends command
 * 118 with the device id. The 119 reply fills device.schedules with one AuthInfo entry per key.
 * Tapping a remote button maps its view id to a key code, finds the entry whose timestamp equals
 * that code and offers a learn (152) or play (155) request. A 153 reply marks that entry as
 * learned. Every reply goes through onResponse into the handler, which makes all the dialog and
 * list changes.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class IPCSettingEditTrainSTB extends Activity implements ResponseListener {

	private Button closeButton = null;
	private Button saveButton = null;
	private TextView backButton = null;
	private Button deleteButton = null;
	private EditText remoteText = null;
	
	/**
	 * The device being edited, taken from IPCSettingRemoteCtrl.devices by loadDevice. It stays
	 * null when the intent carries no index, and most actions then return early.
	 */
	private CommandFrame device = null;
	/**
	 * The entry found for the last tapped key. It is reset to null on every tap, so a key with no
	 * matching entry shows no dialog.
	 */
	private AuthInfo selectedEntry = null;
	/**
	 * Shared with the dialog callbacks, which read it when pressed rather than when created, so
	 * they send the code of the most recent tap.
	 */
	private int selectedKeyCode;
	
	/**
	 * Shared by the delete and save paths. The worker thread started by each path reads it to
	 * dismiss the dialog.
	 */
	private ProgressDialog progressDialog = null; 
	
	/**
	 * Remote keys, each wired to trainButtonListener in bindViews.
	 */
	Button chIncButton;
	Button chDecButton;
	Button volIncButton;
	Button volDecButton;
	ImageButton powerButton;
	
	Button leftButton;
	Button rightButton;
	Button upButton;
	Button downButton;
	Button okButton;
	
	ImageButton avButton;
	ImageButton menuButton;
	ImageButton homeButton;
	ImageButton tvBackButton;
	ImageButton muteButton;
	
	ImageButton numberButton0;
	ImageButton numberButton1;
	ImageButton numberButton2;
	ImageButton numberButton3;
	ImageButton numberButton4;
	ImageButton numberButton5;
	ImageButton numberButton6;
	ImageButton numberButton7;
	ImageButton numberButton8;
	ImageButton numberButton9;
	
	ImageButton backspaceButton;
	ImageButton changeButton;
	
	/**
	 * Turns a button's view id into the key code that is stored in an entry's timestamp and sent
	 * in the learn and play requests. For example, btn_tv_0 gives 11, and btn_tv_1 to btn_tv_9
	 * give 1 to 9. btn_tv_change and any unknown id both give -1, so they only find an entry whose
	 * timestamp is -1.
	 */
	private int mapKeyCode(int id)
	{
		switch(id)
		{
		case R.id.btn_tv_ch_inc:
			return 20;
		case R.id.btn_tv_ch_dec:
			return 21;
		case R.id.btn_tv_vol_inc:
			return 18;
		case R.id.btn_tv_vol_dec:
			return 19;
		case R.id.btn_tv_power:
			return 0;
		case R.id.btn_tv_left:
			return 14;
		case R.id.btn_tv_right:
			return 16;
		case R.id.btn_tv_up:
			return 13;
		case R.id.btn_tv_down:
			return 17;
		case R.id.btn_tv_ok:
			return 15;
		case R.id.btn_tv_av:
			return 32;
		case R.id.btn_tv_menu:
			return 22;
		case R.id.btn_tv_home:
			return 23;
		case R.id.btn_tv_back:
			return 12;
		case R.id.btn_tv_mute:
			return 26;
		case R.id.btn_tv_0:
			return 11;
		case R.id.btn_tv_1:
			return 1;
		case R.id.btn_tv_2:
			return 2;
		case R.id.btn_tv_3:
			return 3;
		case R.id.btn_tv_4:
			return 4;
		case R.id.btn_tv_5:
			return 5;
		case R.id.btn_tv_6:
			return 6;
		case R.id.btn_tv_7:
			return 7;
		case R.id.btn_tv_8:
			return 8;
		case R.id.btn_tv_9:
			return 9;
		case R.id.btn_tv_backspace:
			return 37;
		case R.id.btn_tv_change:
			return -1;
		default:
			return -1;
		}
	}
	
	/**
	 * Sends command 152 with a SessionHeader carrying the device id in sessionId and the key code
	 * in ackNumber. The result arrives later as a 153 message in the handler.
	 */
	private void sendRetrainRequest(int keyCode)
	{
		if(device == null)return;
		SessionHeader sessionHeader = new SessionHeader();
		sessionHeader.sessionId = device.getId();
		sessionHeader.ackNumber = keyCode;
		byte [] data = sessionHeader.toBytes();
		
		// A negative result from sendCommand is the failure signal used throughout this class. The
		// activity then opens IOS_Dialog, stops listening and closes.
		if(ActivityLiveView_v3.cameraConnection.sendCommand(152, data, data.length) < 0)
		{
			Intent intent = new Intent(IPCSettingEditTrainSTB.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();					
			finish();
    	}
	}
	
	/**
	 * Builds a 24-byte play request: 4 bytes of device id, the key code written twice as 4 bytes
	 * each, then 12 zero bytes padding. That gives 4 + 4 + 4 + 12 = 24, which matches the buffer
	 * capacity.
	 */
	private void sendPlayRequest(int keyCode)
	{
		if(device == null)return;
		ByteArrayBuffer byteBuffer = new ByteArrayBuffer(24);
		byte [] data = new byte[1];
		data[0] = 0;
		byteBuffer.append(ByteUtils.intToBytes(device.getId()), 0, 4);
		byteBuffer.append(ByteUtils.intToBytes(keyCode), 0, 4);
		byteBuffer.append(ByteUtils.intToBytes(keyCode), 0, 4);
		for(int i = 0; i < 12; i++)byteBuffer.append(data, 0, 1);
		
    	// toByteArray is called once for the data and once more for its length. Both calls read
    	// the same 24 bytes.
    	if(ActivityLiveView_v3.cameraConnection.sendCommand(155, 
    			byteBuffer.toByteArray(), byteBuffer.toByteArray().length) < 0)
    	{
    		Intent intent = new Intent(IPCSettingEditTrainSTB.this, IOS_Dialog.class);
    		startActivity(intent);
    		unregisterListener();
    		finish();
    	}
	}
	
	// 进入按钮学习模式事件...
	private OnClickListener trainButtonListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if(device == null || ActivityLiveView_v3.cameraConnection == null)return;
			
			if(device.schedules == null)return;
			
			Integer index = (Integer)v.getTag();
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);    
	        //震动150毫秒...
	        vibrator.vibrate(150);
	        
			selectedEntry = null;
			
			// The key code is stored in the field so that the dialog buttons created below send
			// the code for this tap.
			selectedKeyCode = mapKeyCode(v.getId());
			
			// find entry via key code...
			for(AuthInfo timeSchedule : device.schedules)
			{
				if(timeSchedule.timestamp == selectedKeyCode)
				{
					selectedEntry = timeSchedule;
					break;
				}
			}
			
			if(selectedEntry == null)return;
			
			// 确认是否需要重新学习...
			AlertDialog.Builder builder = null;
			DialogInterface.OnClickListener listener = null;
			
			// kind 1 marks a key that has already been learned, and the 153 handler sets it. Such
			// a key gets a dialog with play, learn-again and cancel. Any other kind gets a dialog
			// where OK starts learning and the positive button cancels.
			if(selectedEntry.kind == 1)
			{
				builder = new AlertDialog.Builder(IPCSettingEditTrainSTB.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				
				builder.setNegativeButton(getText(R.string.txt_train_button_play), 
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						sendPlayRequest(selectedKeyCode);
					}
				});
				
				builder.setNeutralButton(getText(R.string.txt_train_button_again), 
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						sendRetrainRequest(selectedKeyCode);
					}
				});
				
				listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
					}
				};
			}
			else
			{
				builder = new AlertDialog.Builder(IPCSettingEditTrainSTB.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				
				builder.setNegativeButton(getText(R.string.btn_ok), 
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						sendRetrainRequest(selectedKeyCode);
					}
				});
				
				listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
					}
				};
			}
	    	
	    	// Both branches end in a do-nothing cancel listener placed on the positive button. The
	    	// action buttons are set as negative and neutral.
	    	builder.setPositiveButton(R.string.btn_cancel, listener);
	    	AlertDialog alertDialog = builder.create();
	    	alertDialog.show();
		}
    };

	// for item actions...
	private OnClickListener actionListener = new OnClickListener(){

		@Override
		public void onClick(View v) {	
			switch(v.getId())
			{
			case R.id.btn_back:
			case R.id.id_btn_close:
				unregisterListener();
				finish();
				break;
			case R.id.id_btn_del:
				if(device == null)break;
				
				// Captured as a final local so the anonymous dialog callback can use it.
				final CommandFrame entry = device;
	            StringBuffer sb = new StringBuffer();
	            sb.append(getText(R.string.tips_del2));
	            sb.append(" '");
	            sb.append(entry.getName());
	            sb.append("' ?");
	            
	            new AlertDialog.Builder(IPCSettingEditTrainSTB.this)
	                    .setTitle(getText(R.string.tips_del1))
	                    .setMessage(sb.toString())
	                    .setNegativeButton(getText(R.string.btn_yes), 
	                    		new DialogInterface.OnClickListener() {
	                    	@Override
	                        public void onClick(DialogInterface dialog, int which) {
	                    		progressDialog = ProgressDialog.show(IPCSettingEditTrainSTB.this, 
	                    				null , getString(R.string.del_remote_tip));
	                    		// The worker sleeps about one second and then dismisses the
	                    		// progress dialog and finishes, whether or not the send below
	                    		// succeeded. The send itself runs right away on the calling
	                    		// thread.
	                    		new Thread(){
									public void run() {
										try {
											sleep(1000);
				                        } catch (Exception e) {
				                            e.printStackTrace();
				                        }  
				                        finally{
				                        	progressDialog.dismiss();        
				                        	finish();
				                        }
									};
								}.start();
	                    		
	                    		if(ActivityLiveView_v3.cameraConnection != null)
	                            {
	                    			// The delete payload is 8 zeroed bytes. The device id is
	                    			// copied into its first id.length bytes, and the rest stays
	                    			// zero.
	                    			byte[] buffer = new byte[8];
	                    			Arrays.fill(buffer, (byte)0);
	                                byte[] id = ByteUtils.intToBytes(entry.getId());
	                                System.arraycopy(id, 0, buffer, 0, id.length);
	                                
		                            if(ActivityLiveView_v3.cameraConnection.sendCommand(
		                            		134, buffer, buffer.length) < 0)
		                            {
		                            	Intent intent = new Intent(IPCSettingEditTrainSTB.this, 
		                            			IOS_Dialog.class);
		                        		startActivity(intent);
		                            	unregisterListener();
		                            }	
		                            
		                            Intent intent = new Intent();
		                            // The caller gets RESULT_OK once a delete was attempted with a
		                            // live connection.
		                            setResult(RESULT_OK, intent);
	                            }
	                        }
	                    })
	                    .setPositiveButton(getText(R.string.btn_no),new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        }
	                    }).show();
				break;
			// Save shows a progress dialog only for a non-empty name. An empty or blank name keeps
			// the old name but still sends the device record.
			case R.id.id_btn_save:
				
				if("".equals(remoteText.getText().toString().trim()))
            	{
					device.setName(device.getName());
            	}
	            else
	            {
	            	progressDialog = ProgressDialog.show(IPCSettingEditTrainSTB.this, 
		    				null , getString(R.string.settings_saving));
	            }

				// As with delete, the one-second worker finishes the activity on its own schedule,
				// separate from the send result.
				new Thread(){
					public void run() {
						try {
							sleep(1000);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }  
	                    finally{
	                    	// no dialog is shown when the name is empty
	                    	if(progressDialog != null)
	                    	{
	                    		progressDialog.dismiss();
	                    	}
	                    	finish();
	                    }
					};
				}.start();
				
				// The new name is set before device.toBytes(), so the packet sent as command 136
				// carries it. The name is stored untrimmed even though the emptiness check trims.
				if(!"".equals(remoteText.getText().toString().trim()))device.setName(remoteText.getText().toString());
				
				if(device != null && ActivityLiveView_v3.cameraConnection != null)
	            {
					byte [] packet = device.toBytes();
					
	                if(ActivityLiveView_v3.cameraConnection.sendCommand(
	                		136, packet, packet.length) < 0)
	                {
	                	Intent intent = new Intent(IPCSettingEditTrainSTB.this, 
	                			IOS_Dialog.class);
	            		startActivity(intent);
	                	unregisterListener();
	                }
	            }

				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Receives the messages posted by onResponse. The reply bytes come back from the bundle key
	 * "data" and stay null when the reply had none.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message arg0) {
			Bundle bundle = arg0.getData();
			byte [] data = null;
			if(bundle != null)
			{
				data = bundle.getByteArray("data");
			}
			
			switch(arg0.what)
			{
			// Learn result. A timeout of 0 with a matching device id marks the key named by
			// ackNumber as learned and confirms it, so the next tap on that key offers play. A
			// nonzero timeout shows the failure text followed by the value, e.g. "... ret 3" for a
			// value of 3.
			case 153:
				{
					AlertDialog.Builder builder = null;
					CharSequence text = null;
					DialogInterface.OnClickListener listener = null;
					SessionHeader sessionHeader = new SessionHeader(data, 0);
					
					if(sessionHeader.timeout == 0)
					{
						if(sessionHeader.sessionId == device.getId())
						{
							for(AuthInfo timeSchedule : device.schedules)
							{
								if(timeSchedule.timestamp == sessionHeader.ackNumber)
								{
									timeSchedule.kind = 1;
									break;
								}
							}
							
							builder = new AlertDialog.Builder(IPCSettingEditTrainSTB.this);
					    	
					    	builder.setMessage(R.string.txt_train_button_ok);
					    	
					    	text = getText(R.string.btn_ok);
					    	listener = 
					    		new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
								}
							};
					    	
					    	builder.setNeutralButton(text, listener);
					    	builder.show();
						}
					}
					else
					{
						builder = new AlertDialog.Builder(IPCSettingEditTrainSTB.this);
				    	
				    	builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + sessionHeader.timeout);
				    	
				    	text = getText(R.string.btn_ok);
				    	listener = 
				    		new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
							}
						};
				    	
				    	builder.setNeutralButton(text, listener);
				    	builder.show();
					}
				}
				break;
			// Key list reply. The previous list is dropped first, so a rejected reply leaves
			// schedules null and taps do nothing.
			case 119:
				if(device == null)break;
				
				if(device.schedules != null)
				{
					for(AuthInfo timeSchedule : device.schedules)
					{
					}
					
					device.schedules.clear();
					device.schedules = null;
				}
				
				try
				{
					ReplyHeader replyHeader = new ReplyHeader(data);
					int timestamp = replyHeader.getTimestamp();
					// The timestamp read from the reply header is used as the entry count. A count
					// of 0 or above 100 returns without parsing and also skips
					// super.handleMessage.
					if(timestamp == 0 || timestamp > 100)return;
					device.schedules = new ArrayList<AuthInfo>();
					for(int i = 0; i < timestamp; i++)
					{
						// Entries are parsed at a fixed 40-byte stride after a 12-byte header. For
						// example, i = 2 starts at 12 + 2 * 40 = 92. A reply shorter than the
						// count implies throws, which the catch below prints, and the entries
						// parsed so far stay in the list.
						AuthInfo timeSchedule = new AuthInfo(data, 
								12 + i * 40);
						device.schedules.add(timeSchedule);
					}
				}
				catch (Exception e) {
					System.out.println("Exception: " + e);
				}
				break;
			// Opens IOS_Dialog and stops listening, but leaves this activity open.
			case 101:
				startActivity(new Intent(IPCSettingEditTrainSTB.this, IOS_Dialog.class));
				unregisterListener();
				break;
			default:
				break;
			}
			
			super.handleMessage(arg0);
		}
	};
	
	/**
	 * Reads "intent_smartdevice_index", which defaults to -1. Only a non-negative index loads a
	 * device, and the value is used as an array index as given.
	 */
	protected void loadDevice()
	{
		int deviceIndex = getIntent().getIntExtra("intent_smartdevice_index", -1);  
        if(deviceIndex >= 0) {  
        	device = IPCSettingRemoteCtrl.devices[deviceIndex];  
        }  
	}
	
	/**
	 * Called by the connection for each reply. It copies the type, the object and any data into a
	 * Message, so all handling happens in the handler rather than in the caller.
	 */
	@Override
	public void onResponse(int type, Object arg1, byte[] data) {
		Message message = handler.obtainMessage();
		message.what = type;
		message.obj = arg1;
		if(data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}	
		
		handler.sendMessage(message);
	}
	
	/**
	 * Needs device to be loaded, since the name field is filled from device.getName(). The action
	 * buttons go to actionListener and every remote key to trainButtonListener.
	 */
	protected void bindViews()
	{
		backButton = (TextView) findViewById(R.id.btn_back);
    	backButton.setTypeface(ActivityMain.cytaniaTypeface);
    	backButton.setOnClickListener(actionListener);
		closeButton = (Button)findViewById(R.id.id_btn_close);
    	saveButton = (Button)findViewById(R.id.id_btn_save);
    	closeButton.setOnClickListener(actionListener);
    	saveButton.setOnClickListener(actionListener);
    	
    	remoteText = (EditText)findViewById(R.id.remote_text);
		
		deleteButton = (Button)findViewById(R.id.id_btn_del);
		deleteButton.setOnClickListener(actionListener);
		
		remoteText.setText(device.getName());
		remoteText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// On the keyboard's Done action, the field loses focus and the soft keyboard is
				// hidden. Returning false lets the system's default handling of the action run as
				// well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					remoteText.clearFocus();
					IBinder token = v.getWindowToken();
					InputMethodManager ime = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					ime.hideSoftInputFromWindow(token,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		
		chIncButton = (Button)findViewById(R.id.btn_tv_ch_inc);
		chDecButton = (Button)findViewById(R.id.btn_tv_ch_dec);
		volIncButton = (Button)findViewById(R.id.btn_tv_vol_inc);
		volDecButton = (Button)findViewById(R.id.btn_tv_vol_dec);
		powerButton = (ImageButton)findViewById(R.id.btn_tv_power);
		
		leftButton = (Button)findViewById(R.id.btn_tv_left);
		rightButton = (Button)findViewById(R.id.btn_tv_right);
		upButton = (Button)findViewById(R.id.btn_tv_up);
		downButton = (Button)findViewById(R.id.btn_tv_down);
		okButton = (Button)findViewById(R.id.btn_tv_ok);
		
		avButton = (ImageButton)findViewById(R.id.btn_tv_av);
		menuButton = (ImageButton)findViewById(R.id.btn_tv_menu);
		homeButton = (ImageButton)findViewById(R.id.btn_tv_home);
		tvBackButton = (ImageButton)findViewById(R.id.btn_tv_back);
		muteButton = (ImageButton)findViewById(R.id.btn_tv_mute);
		
		numberButton0 = (ImageButton)findViewById(R.id.btn_tv_0);
		numberButton1 = (ImageButton)findViewById(R.id.btn_tv_1);
		numberButton2 = (ImageButton)findViewById(R.id.btn_tv_2);
		numberButton3 = (ImageButton)findViewById(R.id.btn_tv_3);
		numberButton4 = (ImageButton)findViewById(R.id.btn_tv_4);
		numberButton5 = (ImageButton)findViewById(R.id.btn_tv_5);
		numberButton6 = (ImageButton)findViewById(R.id.btn_tv_6);
		numberButton7 = (ImageButton)findViewById(R.id.btn_tv_7);
		numberButton8 = (ImageButton)findViewById(R.id.btn_tv_8);
		numberButton9 = (ImageButton)findViewById(R.id.btn_tv_9);
		
		backspaceButton = (ImageButton)findViewById(R.id.btn_tv_backspace);
		changeButton = (ImageButton)findViewById(R.id.btn_tv_change);
		
		powerButton.setOnClickListener(trainButtonListener);
		chIncButton.setOnClickListener(trainButtonListener);
		chDecButton.setOnClickListener(trainButtonListener);
		volIncButton.setOnClickListener(trainButtonListener);
		volDecButton.setOnClickListener(trainButtonListener);
		leftButton.setOnClickListener(trainButtonListener);
		rightButton.setOnClickListener(trainButtonListener);
		upButton.setOnClickListener(trainButtonListener);
		downButton.setOnClickListener(trainButtonListener);
		okButton.setOnClickListener(trainButtonListener);
		avButton.setOnClickListener(trainButtonListener);
		menuButton.setOnClickListener(trainButtonListener);
		homeButton.setOnClickListener(trainButtonListener);
		tvBackButton.setOnClickListener(trainButtonListener);
		muteButton.setOnClickListener(trainButtonListener);
		numberButton1.setOnClickListener(trainButtonListener);
		numberButton2.setOnClickListener(trainButtonListener);
		numberButton3.setOnClickListener(trainButtonListener);
		numberButton4.setOnClickListener(trainButtonListener);
		numberButton5.setOnClickListener(trainButtonListener);
		numberButton6.setOnClickListener(trainButtonListener);
		numberButton7.setOnClickListener(trainButtonListener);
		numberButton8.setOnClickListener(trainButtonListener);
		numberButton9.setOnClickListener(trainButtonListener);
		numberButton0.setOnClickListener(trainButtonListener);
		backspaceButton.setOnClickListener(trainButtonListener);
		changeButton.setOnClickListener(trainButtonListener);
	}
	
	/**
	 * Both register and unregister do nothing when no connection exists. Unregister is called from
	 * several exit paths as well as onDestroy.
	 */
	protected void registerListener() 
	{
		if(ActivityLiveView_v3.cameraConnection == null)return;
		
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}
	
	protected void unregisterListener() 
	{
		if(ActivityLiveView_v3.cameraConnection == null)return;
		
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // Keeps the screen on while this activity is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_edit_tv);  
        // Cleared before loading, so a missing index leaves device null instead of keeping an
        // earlier value.
        device = null;
		loadDevice();
		bindViews();
		// The listener is added before command 118 is sent, so the 119 reply with the key list
		// reaches onResponse.
		registerListener();
		
		if(device != null)
		{
			// The key list request carries only the device id, encoded by IntEncoder. With no
			// connection, nothing is sent and the screen stays open without a key list.
			byte[] byteArray = IntEncoder.encodeInt(device.getId());
            if(ActivityLiveView_v3.cameraConnection != null && 
               ActivityLiveView_v3.cameraConnection.sendCommand(118, 
                                                 byteArray, byteArray.length) < 0)
            {
            	Intent intent = new Intent(IPCSettingEditTrainSTB.this, 
            			IOS_Dialog.class);
        		startActivity(intent);
            	unregisterListener();
            	finish();
            }
		}
    }
	
	@Override
	protected void onDestroy() 
	{
		// Removes this activity from the connection's listeners, so replies no longer arrive after
		// it is destroyed.
		unregisterListener();
		super.onDestroy();
	}

}
