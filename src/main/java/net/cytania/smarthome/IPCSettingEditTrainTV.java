/*
 * Screen for one stored TV remote, opened by an index into IPCSettingRemoteCtrl.devices, that asks
 * the camera connection for the remote's buttons and lets the user train, replay, rename, save or
 * delete them. Each on-screen TV button goes through keyCodeFor to a key code, which picks a
 * sample from remote.schedules and opens a dialog whose choices send a training command (152) or a
 * playback command (155). Replies come from the connection through onResponse on any thread, are
 * repackaged as Messages, and are handled on the main thread by responseHandler, which fills
 * schedules and marks samples as trained. The listener has to be registered before the first
 * request is sent, and it is removed on close, on a failed send, on reply type 101 and in
 * onDestroy.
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

public class IPCSettingEditTrainTV extends Activity implements ResponseListener
{
	/**
	 * Remote-button views are kept only so bindViews can attach buttonClickListener to each of
	 * them.
	 */
	ImageButton changeButton;
	Button channelUpButton;
	Button channelDownButton;
	Button volumeUpButton;
	Button volumeDownButton;
	Button leftButton;
	Button rightButton;
	Button upButton;
	Button downButton;
	Button okButton;
	ImageButton powerButton;
	ImageButton avButton;
	ImageButton menuButton;
	ImageButton homeButton;
	ImageButton returnButton;
	ImageButton muteButton;
	ImageButton digit0Button;
	ImageButton digit1Button;
	ImageButton digit2Button;
	ImageButton digit3Button;
	ImageButton digit4Button;
	ImageButton digit5Button;
	ImageButton digit6Button;
	ImageButton digit7Button;
	ImageButton digit8Button;
	ImageButton digit9Button;
	ImageButton backspaceButton;
	private Button closeButton = null;
	private Button saveButton = null;
	private TextView backLabel = null;
	private Button deleteButton = null;
	private EditText remoteText = null;
	/**
	 * Remote being edited; it comes from the shared devices array, so changes to its name and
	 * schedules are made on that shared object. It stays null when the intent carries no valid
	 * index.
	 */
	private CommandFrame remote = null;
	/**
	 * Key code of the last tapped button. The dialog callbacks read this field when the user
	 * chooses an action, not when the dialog was built.
	 */
	private int selectedKeyCode;
	private AuthInfo selectedSample = null;

	// Maps a remote button view to the key code used by the device.
	private int keyCodeFor(int viewId) {
		switch(viewId){
			case R.id.btn_tv_vol_dec: return 0;
			case R.id.btn_tv_ch_inc: return 1;
			case R.id.btn_tv_menu: return 2;
			case R.id.btn_tv_ch_dec: return 3;
			case R.id.btn_tv_vol_inc: return 4;
			case R.id.btn_tv_power: return 5;
			case R.id.btn_tv_mute: return 6;
			case R.id.btn_tv_1: return 7;
			case R.id.btn_tv_2: return 8;
			case R.id.btn_tv_3: return 9;
			case R.id.btn_tv_4: return 10;
			case R.id.btn_tv_5: return 11;
			case R.id.btn_tv_6: return 12;
			case R.id.btn_tv_7: return 13;
			case R.id.btn_tv_8: return 14;
			case R.id.btn_tv_9: return 15;
			case R.id.btn_tv_0: return 17;
			case R.id.btn_tv_change: return 16;
			case R.id.btn_tv_av: return 18;
			case R.id.btn_tv_back: return 19;
			case R.id.btn_tv_ok: return 20;
			case R.id.btn_tv_up: return 21;
			case R.id.btn_tv_left: return 22;
			case R.id.btn_tv_right: return 23;
			case R.id.btn_tv_down: return 24;
			case R.id.btn_tv_home: return 25;
			case R.id.btn_tv_backspace: return 37;
		}
		return -1;
	}

	/**
	 * Asks the device to record the given key: the remote id and key code go into a SessionHeader
	 * as sessionId and ackNumber and are sent as command 152. The outcome arrives later as reply
	 * type 153 in responseHandler. A negative send result opens IOS_Dialog, detaches the listener
	 * and closes the screen.
	 */
	private void startTraining(int keyCode){
		if(remote == null) return;

		SessionHeader header = new SessionHeader();
		header.sessionId = remote.getId();
		header.ackNumber = keyCode;

		byte[] buffer = header.toBytes();

		if (ActivityLiveView_v3.cameraConnection.sendCommand(152, buffer, buffer.length) < 0){
			startActivity(new Intent(IPCSettingEditTrainTV.this, IOS_Dialog.class));
			unregisterCallback();
			finish();
		}
	};

	/**
	 * Asks the device to replay a trained key with command 155.
	 */
	private void playSample(int keyCode){
		if(remote == null) return;

		// Payload is 24 bytes: remote id (4), key code (4), the key code again (4), then 12 zero
		// bytes, giving 4+4+4+12 = 24.
		ByteArrayBuffer buffer = new ByteArrayBuffer(24);
		byte[] zero = { 0 };
		buffer.append(ByteUtils.intToBytes(remote.getId()), 0, 4);
		buffer.append(ByteUtils.intToBytes(keyCode), 0, 4);
		buffer.append(ByteUtils.intToBytes(keyCode), 0, 4);
		for(int i=0;i<12;i++)
			buffer.append(zero, 0, 1);

		if (ActivityLiveView_v3.cameraConnection.sendCommand(155, buffer.toByteArray(), buffer.toByteArray().length) < 0){
			startActivity(new Intent(IPCSettingEditTrainTV.this, IOS_Dialog.class));
			unregisterCallback();
			finish();
		}
	};

	/**
	 * Shared by every TV button. It does nothing until the remote and the connection exist and the
	 * button list has been received, because schedules stays null until reply type 119 fills it.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	if(remote==null || ActivityLiveView_v3.cameraConnection==null) return;
	        if(remote.schedules == null) return;

	        Integer tag = (Integer)v.getTag();
	        // Click sound and a 150 ms vibration give feedback before any lookup, so they happen
	        // even when no sample matches.
	        v.playSoundEffect(SoundEffectConstants.CLICK);
	        Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
	        vibrator.vibrate(150);
	        selectedSample = null;
	        selectedKeyCode = keyCodeFor(v.getId());
	        // Sample timestamps hold key codes, so this finds the entry for the tapped button. A
	        // button with no entry, including an id that maps to -1, ends silently at the null
	        // check below.
	        for(AuthInfo sample: remote.schedules){
	        	if(sample.timestamp == selectedKeyCode) { selectedSample = sample; break; }
	        }
	        if(selectedSample == null) return;
	        AlertDialog.Builder dialog = null;
	        // kind 1 is the value responseHandler sets after a successful training reply, so this
	        // branch offers play, train again or cancel. Any other kind only offers training.
	        if(selectedSample.kind == 1){
	        	dialog = new AlertDialog.Builder(IPCSettingEditTrainTV.this);
	        	dialog.setTitle(getText(R.string.txt_train_button_title));
	        	dialog.setMessage(R.string.txt_train_button_trained);
	        	dialog.setNegativeButton(getText(R.string.txt_train_button_play),new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	playSample(selectedKeyCode);
	                }
	            });
	        	dialog.setNeutralButton(getText(R.string.txt_train_button_again),new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	startTraining(selectedKeyCode);
	                }
	            });
	        	dialog.setPositiveButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            }).show();
	        }else{
	        	dialog = new AlertDialog.Builder(IPCSettingEditTrainTV.this);
	        	dialog.setTitle(getText(R.string.txt_train_button_title));
	        	dialog.setMessage(R.string.txt_train_button);
	        	dialog.setNegativeButton(getText(R.string.btn_ok),new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	startTraining(selectedKeyCode);
	                }
	            });
	        	dialog.setPositiveButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            }).show();
	        }
	    }
	};

	/**
	 * Handles back, close, save and delete. Back and close both detach the listener before
	 * finishing, so no replies reach the closing screen.
	 */
	private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
				case R.id.btn_back:
	            case R.id.id_btn_close:
	            	unregisterCallback();
	                finish();
	                break ;
	            case R.id.id_btn_save:
	            	// With an empty or blank name field the stored name is kept and no progress
	            	// dialog is shown. The screen still closes after the delay below.
	            	if("".equals(remoteText.getText().toString().trim())){
	                    remote.setName(remote.getName());
	                }else{
	                    progressDialog = ProgressDialog.show(IPCSettingEditTrainTV.this, null, getString(R.string.settings_saving));
	                }
	            	// Worker closes the screen about one second later; the finally block dismisses
	            	// any progress dialog and finishes even if the sleep is interrupted. The save
	            	// command below is sent on the UI thread while this wait runs.
	            	new Thread() {
	                    @Override
	                    public void run() {
	                        try {
	                            sleep(1000);
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        } finally {
	                            if (progressDialog != null) progressDialog.dismiss();
	                            finish();
	                        }

	                    }
	                }.start();
	                // Trimming is used only for the emptiness test; a non-blank name is stored as
	                // typed, with surrounding spaces kept.
	                if(!"".equals(remoteText.getText().toString().trim()))
	                	remote.setName(remoteText.getText().toString());
	                if(remote!=null && ActivityLiveView_v3.cameraConnection!=null) {
	        			// Whole remote, including the name just set, is serialized and sent as
	        			// command 136. A failed send shows IOS_Dialog and detaches the listener,
	        			// while the worker thread still finishes the screen.
	        			byte[] buffer = remote.toBytes();
	        			if (ActivityLiveView_v3.cameraConnection.sendCommand(136, buffer, buffer.length) < 0){
	        				startActivity(new Intent(IPCSettingEditTrainTV.this, IOS_Dialog.class));
	        				unregisterCallback();
	        			}
	        		}
	                break;
	            case R.id.id_btn_del:
	            	if(remote == null) return;
	                // Final copy of the remote so the dialog callback can use it after this method
	                // returns.
	                final CommandFrame frame = remote;
	                StringBuffer stringBuffer = new StringBuffer()
	                        .append(getText(R.string.tips_del2))
	                        .append(" '")
	                        .append(frame.getName())
	                        .append("' ?");
	                new AlertDialog.Builder(IPCSettingEditTrainTV.this) .setTitle(getText(R.string.tips_del1))
	                        .setMessage(stringBuffer.toString())
	                        .setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {

	                                progressDialog = ProgressDialog.show(IPCSettingEditTrainTV.this, null, getString(R.string.del_remote_tip));
	                                new Thread() {
	                                    @Override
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
	                                if(ActivityLiveView_v3.cameraConnection!=null){
	                					// Delete payload is 8 bytes: the remote id's bytes at the
	                					// start and zeros after them, sent as command 134.
	                					byte[] buffer = new byte[8];
	                					Arrays.fill(buffer, (byte) 0);
	                					byte[] id = ByteUtils.intToBytes(frame.getId());
	                					System.arraycopy(id, 0, buffer, 0, id.length);
	                					if (ActivityLiveView_v3.cameraConnection.sendCommand(134, buffer, buffer.length) < 0){
	                						startActivity(new Intent(IPCSettingEditTrainTV.this, IOS_Dialog.class));
	                						unregisterCallback();
	                					}
	                					Intent intent = new Intent();
	                					// RESULT_OK is set whenever a connection exists, whether
	                					// or not the send succeeded, so the caller sees a delete
	                					// result in both cases.
	                					setResult(Activity.RESULT_OK, intent);
	                				}

	                            }
	                        }).setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {

	                            }
	                        }).show();
					break;

	            default:
	            	break;
            }
        }
    };

	/**
	 * Shared by the save and delete paths and read from their worker threads, which dismiss it
	 * before finishing.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Created as a field on the main thread, so it runs replies on the main thread, where dialogs
	 * and views may be touched. Payload bytes are read back from the "data" key that onResponse
	 * stores.
	 */
	private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle data = msg.getData();
            byte[] b = null;
            if(data != null) b = data.getByteArray("data");
        	int type = msg.what;
    		switch(type) {
    			// list of the remote's buttons
    			case 119:
    				if(remote != null) {
    			        if(remote.schedules != null){
    			        	for(AuthInfo it : remote.schedules){
    			        	}
    			        	// Previous button list is dropped first, so if the new reply is
    			        	// rejected, schedules stays null and button taps are ignored.
    			        	remote.schedules.clear();
    			        	remote.schedules = null;
    			        }
						try {
							ReplyHeader reply = new ReplyHeader(b);
	                        int count = reply.getTimestamp();
	                        // Counts of 0 or above 100 are rejected. This return also skips
	                        // super.handleMessage at the end.
	                        if (count == 0 || count > 100) return ;
							remote.schedules = new ArrayList<AuthInfo>();
							for (int i = 0; i < count; i++) {
							    // Entries are 40 bytes each and start after a 12-byte header. For
							    // example, entry 0 is at offset 12 and entry 2 at 12 + 2*40 = 92.
							    // If parsing throws, the exception is printed and the entries read
							    // so far stay in the list.
							    AuthInfo authentication = new AuthInfo(b, 12 + i * 40);
							    remote.schedules.add(authentication);
							}
						} catch (Exception e) {
							System.out.println("Exception: " + e);
						}
    				}
    				break;

    			// result of a training request
    			case 153:
    				SessionHeader si = new SessionHeader(b, 0);
    				DialogInterface.OnClickListener listener = null;
		        	AlertDialog.Builder dialog = null;
    				// timeout 0 means success. The sample is marked only when the reply's
    				// sessionId matches this remote, and then the entry whose timestamp equals
    				// ackNumber gets kind 1. Any other timeout shows the failure text with the
    				// value appended; for example, timeout 3 gives "... ret 3".
    				if(si.timeout == 0){
    					if(si.sessionId == remote.getId()){
    						for(AuthInfo it: remote.schedules){
    							if(it.timestamp == si.ackNumber){ it.kind = 1; break; }
    						}
    			        	dialog = new AlertDialog.Builder(IPCSettingEditTrainTV.this);
    			        	dialog.setMessage(R.string.txt_train_button_ok);
    			        	listener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {} };
    			        	dialog.setNeutralButton(getText(R.string.btn_ok), listener).show();
    					}
    				}else{
    		        	dialog = new AlertDialog.Builder(IPCSettingEditTrainTV.this);
    		        	dialog.setMessage(getString(R.string.txt_train_button_failed) + " ret " + si.timeout);
    		        	listener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {} };
    		        	dialog.setNeutralButton(getText(R.string.btn_ok), listener).show();
    		        }
    		        break;
    			// Type 101 opens IOS_Dialog and detaches the listener but leaves the screen open.
    			case 101:
    				startActivity(new Intent(IPCSettingEditTrainTV.this, IOS_Dialog.class));
    				unregisterCallback();
    				break;
    		}
            super.handleMessage(msg);
        }
    };



    /**
     * Reads the device index from the intent. The default of -1, or any negative value, leaves
     * remote null.
     */
    protected void loadRemote() {
        int deviceIndex = getIntent().getIntExtra("intent_smartdevice_index", -1);
        if(deviceIndex >= 0){
            remote = IPCSettingRemoteCtrl.devices[deviceIndex];
        }
    }

    /**
     * Called by the camera connection, possibly on another thread. The type becomes msg.what, and
     * the bytes, when present, go into a Bundle so responseHandler can handle them on the main
     * thread.
     */
    @Override
    public void onResponse(int type, Object arg1, byte[] data) {
        Message message = responseHandler.obtainMessage();
        message.what = type;
        message.obj = arg1;
        if(data != null) {
        	Bundle bundle = new Bundle();
    		bundle.putByteArray("data", data);
        	message.setData(bundle);
        }
        responseHandler.sendMessage(message);
    }

    /**
     * Reads remote's name into the text field, so it needs loadRemote to have found a remote
     * first.
     */
    protected void bindViews() {
    	backLabel = (TextView)findViewById(R.id.btn_back);
        backLabel.setTypeface(ActivityMain.cytaniaTypeface);
        backLabel.setOnClickListener(controlClickListener);

        closeButton = (Button)findViewById(R.id.id_btn_close);
        saveButton = (Button)findViewById(R.id.id_btn_save);
        closeButton.setOnClickListener(controlClickListener);
        saveButton.setOnClickListener(controlClickListener);

        remoteText = (EditText)findViewById(R.id.remote_text);

        deleteButton = (Button)findViewById(R.id.id_btn_del);
        deleteButton.setOnClickListener(controlClickListener);
        
        remoteText.setText(remote.getName());

        remoteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard drops focus and hides the soft keyboard. Returning false
                // lets the default editor handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    remoteText.clearFocus();
                    IBinder binder = remoteText.getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });
        this.channelUpButton = (Button)this.findViewById(R.id.btn_tv_ch_inc);
        this.channelDownButton = (Button)this.findViewById(R.id.btn_tv_ch_dec);
        this.volumeUpButton = (Button)this.findViewById(R.id.btn_tv_vol_inc);
        this.volumeDownButton = (Button)this.findViewById(R.id.btn_tv_vol_dec);
        this.powerButton = (ImageButton)this.findViewById(R.id.btn_tv_power);
        this.leftButton = (Button)this.findViewById(R.id.btn_tv_left);
        this.rightButton = (Button)this.findViewById(R.id.btn_tv_right);
        this.upButton = (Button)this.findViewById(R.id.btn_tv_up);
        this.downButton = (Button)this.findViewById(R.id.btn_tv_down);
        this.okButton = (Button)this.findViewById(R.id.btn_tv_ok);
        this.avButton = (ImageButton)this.findViewById(R.id.btn_tv_av);
        this.menuButton = (ImageButton)this.findViewById(R.id.btn_tv_menu);
        this.homeButton = (ImageButton)this.findViewById(R.id.btn_tv_home);
        this.returnButton = (ImageButton)this.findViewById(R.id.btn_tv_back);
        this.muteButton = (ImageButton)this.findViewById(R.id.btn_tv_mute);
        this.digit0Button = (ImageButton)this.findViewById(R.id.btn_tv_0);
        this.digit1Button = (ImageButton)this.findViewById(R.id.btn_tv_1);
        this.digit2Button = (ImageButton)this.findViewById(R.id.btn_tv_2);
        this.digit3Button = (ImageButton)this.findViewById(R.id.btn_tv_3);
        this.digit4Button = (ImageButton)this.findViewById(R.id.btn_tv_4);
        this.digit5Button = (ImageButton)this.findViewById(R.id.btn_tv_5);
        this.digit6Button = (ImageButton)this.findViewById(R.id.btn_tv_6);
        this.digit7Button = (ImageButton)this.findViewById(R.id.btn_tv_7);
        this.digit8Button = (ImageButton)this.findViewById(R.id.btn_tv_8);
        this.digit9Button = (ImageButton)this.findViewById(R.id.btn_tv_9);
        this.backspaceButton = (ImageButton)this.findViewById(R.id.btn_tv_backspace);
        this.changeButton = (ImageButton)this.findViewById(R.id.btn_tv_change);
        this.powerButton.setOnClickListener(buttonClickListener);
        this.channelUpButton.setOnClickListener(buttonClickListener);
        this.channelDownButton.setOnClickListener(buttonClickListener);
        this.volumeUpButton.setOnClickListener(buttonClickListener);
        this.volumeDownButton.setOnClickListener(buttonClickListener);
        this.leftButton.setOnClickListener(buttonClickListener);
        this.rightButton.setOnClickListener(buttonClickListener);
        this.upButton.setOnClickListener(buttonClickListener);
        this.downButton.setOnClickListener(buttonClickListener);
        this.okButton.setOnClickListener(buttonClickListener);
        this.avButton.setOnClickListener(buttonClickListener);
        this.menuButton.setOnClickListener(buttonClickListener);
        this.homeButton.setOnClickListener(buttonClickListener);
        this.returnButton.setOnClickListener(buttonClickListener);
        this.muteButton.setOnClickListener(buttonClickListener);
    	// Every digit button, 0 to 9, uses the same listener; keyCodeFor tells them apart by view
    	// id.
    	this.digit1Button.setOnClickListener(buttonClickListener);
    	this.digit2Button.setOnClickListener(buttonClickListener);
    	this.digit3Button.setOnClickListener(buttonClickListener);
    	this.digit4Button.setOnClickListener(buttonClickListener);
    	this.digit5Button.setOnClickListener(buttonClickListener);
    	this.digit6Button.setOnClickListener(buttonClickListener);
    	this.digit7Button.setOnClickListener(buttonClickListener);
    	this.digit8Button.setOnClickListener(buttonClickListener);
    	this.digit9Button.setOnClickListener(buttonClickListener);
        this.digit0Button.setOnClickListener(buttonClickListener);
        this.backspaceButton.setOnClickListener(buttonClickListener);
        this.changeButton.setOnClickListener(buttonClickListener);

    }

    /**
     * Both this method and unregisterCallback do nothing when there is no shared connection.
     */
    protected void registerCallback() {
    	if(ActivityLiveView_v3.cameraConnection==null) return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }

    protected void unregisterCallback() {
    	if(ActivityLiveView_v3.cameraConnection==null) return;
    	ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is shown.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setFlags(flags, flags);
        setContentView(R.layout.ipc_setting_edit_tv);

        // Order matters here. loadRemote must run before bindViews, which reads the remote's name,
        // and the listener is registered before command 118 is sent so its reply is not missed.
        remote = null;
        loadRemote();
        bindViews();
        registerCallback();
        if(this.remote != null) {
            // Requests this remote's data by id with command 118. The button list is filled when
            // reply type 119 arrives. With no connection the request is skipped and the buttons
            // stay inactive.
            byte[] buffer = IntEncoder.encodeInt(remote.getId());
            if (ActivityLiveView_v3.cameraConnection!=null && ActivityLiveView_v3.cameraConnection.sendCommand(118, buffer, buffer.length) < 0){
            	startActivity(new Intent(IPCSettingEditTrainTV.this, IOS_Dialog.class));
            	unregisterCallback();
            	finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so the connection stops delivering replies to a destroyed
        // activity.
        unregisterCallback();
        super.onDestroy();
    }
	
}
