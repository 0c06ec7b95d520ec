/*
 * Lets the user rename, delete and train the buttons of one remote-control device, picked from
 * IPCSettingRemoteCtrl.devices by an index passed in the intent. onCreate loads that device, wires
 * the views, registers this activity as a listener on the shared
 * ActivityLiveView_v3.cameraConnection, and sends command 118 with the device id. Replies come in
 * through onResponse and are posted to messageHandler: type 119 rebuilds device.schedules and type
 * 153 marks a trained entry. Button presses look up the schedules entry whose timestamp equals the
 * button's code, then send a train request (152) or a play request (155). Save sends 136 and
 * delete sends 0x86; each closes the screen after one second, and any negative send result opens
 * IOS_Dialog and unregisters the listener.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
 * Edits a single device record, held in the device field. loadDevice must set that field before
 * initViews runs, because initViews fills the name box from it.
 */
public class IPCSettingEditTrainDVD extends Activity implements ResponseListener
{
	ImageButton powerButton;
	ImageButton homeButton;
	ImageButton menuButton;
	ImageButton muteButton;
	ImageButton ejectButton;
	ImageButton prevButton;
	ImageButton backwardButton;
	ImageButton playButton;
	ImageButton forwardButton;
	ImageButton nextButton;
	
	/**
	 * Code of the last remote button pressed. The dialog callbacks read this field at the moment
	 * they are tapped; they do not capture the value at click time.
	 */
	private int commandCode;
	
	private Button tvUpButton;
	private Button tvDownButton;
	private Button tvLeftButton;
	private Button tvRightButton;
	private Button tvOkButton;
	
	
	private Button closeButton;
	
	private Button saveButton;
	
	private TextView backButton;
	
	private Button deleteButton;
	
	private EditText remoteText;
	
	/**
	 * Array element picked in loadDevice. The 119 handler replaces its schedules list, and the
	 * train listener searches that list.
	 */
	private CommandFrame device;
	
	/**
	 * Schedules entry whose timestamp equals commandCode. It is reset on each train click and
	 * stays null when no entry matches.
	 */
	private AuthInfo selectedEntry;
	
	/**
	 * Shown while saving, but only when a name was typed, and while deleting. The one-second
	 * background thread dismisses it.
	 */
	private ProgressDialog progressDialog;
	
	public IPCSettingEditTrainDVD(){
		progressDialog = null;
		closeButton = null;
		deleteButton = null;
		saveButton = null;
		backButton = null;
		remoteText = null;
		device = null;
		selectedEntry = null;
	}
	
	/**
	 * Maps a button view id to the code that is compared with AuthInfo.timestamp and sent in train
	 * and play requests. For example, btn_dvd_play gives 8 and btn_tv_left gives 0; any other id
	 * gives -1.
	 */
	private int toCommandCode(int id){
		int code = -1;
		switch(id){
		case R.id.btn_tv_up:
			code = 1;
			break;
		case R.id.btn_tv_down:
			code = 3;
			break;
		case R.id.btn_tv_left:
			code = 0;
			break;
		case R.id.btn_tv_right:
			code = 4;
			break;
		case R.id.btn_tv_ok:
			code = 2;
			break;
		case R.id.btn_dvd_power:
			code = 5;
			break;
		case R.id.btn_dvd_home:
			code = 29;
			break;
		case R.id.btn_dvd_menu:
			code = 17;
			break;
		case R.id.btn_dvd_mute:
			code = 6;
			break;
		case R.id.btn_dvd_eject:
			code = 16;
			break;
		case R.id.btn_dvd_prev:
			code = 10;
			break;
		case R.id.btn_dvd_backward:
			code = 7;
			break;
		case R.id.btn_dvd_play:
			code = 8;
			break;
		case R.id.btn_dvd_forward:
			code = 9;
			break;
		case R.id.btn_dvd_next:
			code = 12;
			break;
		default:
			break;
		}
		return code;
	}
	
	/**
	 * Shared by all fifteen TV and DVD buttons. It returns quietly when there is no device, no
	 * connection, or no schedules list. The list is null until a 119 reply has been accepted, so
	 * early presses do nothing.
	 */
	private View.OnClickListener trainClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if((device = IPCSettingEditTrainDVD.this.device) == null){
				return;
			}
			if(ActivityLiveView_v3.cameraConnection == null){
				return;
			}
			if(device.schedules == null){
				return;
			}
			Integer value = (Integer)v.getTag();
			// Plays the click sound and a 150 ms vibration before the lookup, so the user gets
			// feedback even when no entry matches.
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(150);
			selectedEntry = null;
			
			commandCode = toCommandCode(v.getId());
			// The first entry whose timestamp equals the code wins. If none matches, the click
			// ends after the feedback.
			for(AuthInfo entry: device.schedules){
				if(entry.timestamp == commandCode){
					selectedEntry = entry;
					break;
				}
			}
			if(selectedEntry == null){
				return;
			}
			AlertDialog.Builder builder;
			// kind 1 means the 153 handler recorded a successful training for this entry. Such
			// entries offer play, train again or cancel; any other entry offers only train or
			// cancel.
			if (selectedEntry.kind == 1) {
				builder = new AlertDialog.Builder(IPCSettingEditTrainDVD.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				builder.setNegativeButton(
						getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sendPlayRequest(commandCode);
							}
						});
				builder.setNeutralButton(
						getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sendTrainRequest(commandCode);
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				builder.create().show();
			} else {
				builder = new AlertDialog.Builder(IPCSettingEditTrainDVD.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sendTrainRequest(commandCode);
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

				builder.create().show();
			}
		}
	};
	
	/**
	 * Handles back, close, save and delete. Back and close detach from the connection before
	 * finishing, so no further replies reach this activity.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder builder;
			switch (v.getId())
			{
			case R.id.btn_back:
			case R.id.id_btn_close:
				IPCSettingEditTrainDVD.this.unregisterListener();
				IPCSettingEditTrainDVD.this.finish();
				break;
			case R.id.id_btn_save:
				CommandFrame remote = null;
				// A blank or whitespace-only name keeps the device's current name. Only a
				// non-blank name shows the saving progress dialog.
				if (("".equals(remoteText.getText().toString().trim()))) {
					remote = IPCSettingEditTrainDVD.this.device;
					remote.setName(remote.getName());
				} else {
					progressDialog = ProgressDialog.show(IPCSettingEditTrainDVD.this, null,
							getString(R.string.settings_saving));
				}
				remote = IPCSettingEditTrainDVD.this.device;
				// Closes the screen one second after the tap, whatever the send result, and
				// dismisses the progress dialog if one was shown.
				new Thread() {
					public void run() {
						try {
							sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							IPCSettingEditTrainDVD.this.finish();
						}
					}
				}.start();

				// The typed name is stored untrimmed; trimming is used only for the blank test.
				if (!"".equals(remoteText.getText().toString().trim())) {
					remote.setName(remoteText.getText().toString());
				}
				if (remote != null) {
					if (ActivityLiveView_v3.cameraConnection != null) {
						// Sends the whole device record, with any new name, as command 136.
						byte[] data = remote.toBytes();
						int ret = ActivityLiveView_v3.cameraConnection
								.sendCommand(136, data, data.length);
						if (ret < 0) {
							Intent intent = new Intent(
									IPCSettingEditTrainDVD.this,
									IOS_Dialog.class);
							startActivity(intent);
							unregisterListener();
						}
					}
				}
				break;
			// Asks for confirmation before deleting. The message is the tips_del2 text followed by
			// the name in quotes, for example "... 'Hall DVD' ?".
			case R.id.id_btn_del:
				if ((remote = IPCSettingEditTrainDVD.this.device) == null) {
					break;
				}
				// Final copy, so the confirmation callback can read the device's id.
				final CommandFrame target = remote;

				builder = new AlertDialog.Builder(IPCSettingEditTrainDVD.this);
				StringBuffer sb = new StringBuffer();
				sb.append(getText(R.string.tips_del2));
				sb.append(" ");
				sb.append("'");
				sb.append(remote.getName());
				sb.append("'");
				sb.append(" ?");
				builder.setTitle(getText(R.string.tips_del1));
				builder.setMessage(sb.toString());
				builder.setNegativeButton(getText(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								progressDialog = ProgressDialog.show(IPCSettingEditTrainDVD.this, null,
										getString(R.string.del_remote_tip));
								new Thread() {
									public void run() {
										try {
											sleep(1000);
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											progressDialog.dismiss();
											IPCSettingEditTrainDVD.this.finish();
										}
									}
								}.start();
								if (ActivityLiveView_v3.cameraConnection != null) {
									// Builds an 8-byte payload: the device id bytes are copied to
									// the front, and any bytes after them stay zero from the fill.
									byte[] content = new byte[8];
									byte split = (byte)0;
									Arrays.fill(content, split);
									byte[] devId = ByteUtils.intToBytes(target
											.getId());
									System.arraycopy(devId, 0, content, 0,
											devId.length);
									if (ActivityLiveView_v3.cameraConnection.sendCommand(0x86, content, content.length) < 0) {
										Intent intent = new Intent(
										IPCSettingEditTrainDVD.this,
										IOS_Dialog.class);
										startActivity(intent);
										unregisterListener();
									}
									// Reports RESULT_OK to the caller whenever a connection
									// existed to send on.
									Intent intent = new Intent();
									setResult(RESULT_OK, intent);
								}
							}
						});
				builder.setPositiveButton(getText(R.string.btn_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				builder.show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Sends command 152 with a SessionHeader that carries the device id as sessionId and the
	 * button code as ackNumber. The 153 handler later matches a reply on those same two fields. A
	 * negative send result opens IOS_Dialog, detaches the listener and closes the screen.
	 */
	private void sendTrainRequest(int code){
		if (device == null) {
			return;
		}
		SessionHeader packet = new SessionHeader();
		packet.sessionId = device.getId();
		packet.ackNumber = code;
		byte[] header = packet.toBytes();
		int ret = ActivityLiveView_v3.cameraConnection.sendCommand(152, header, header.length);
		if (ret < 0) {
			Intent intent = new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
		
	}
	
	private void sendPlayRequest(int code){
		if (device == null) {
			return;
		}
		// Builds a 24-byte payload: the device id, then the button code twice, each taken as 4
		// bytes from ByteUtils.intToBytes, then 12 zero bytes. For code 8, bytes 4 to 11 hold 8
		// twice and bytes 12 to 23 are zero.
		ByteArrayBuffer bab = new ByteArrayBuffer(24);
		byte[] zero = new byte[] { 0x0 };
		bab.append(ByteUtils.intToBytes(device.getId()), 0, 4);
		bab.append(ByteUtils.intToBytes(code), 0, 4);
		bab.append(ByteUtils.intToBytes(code), 0, 4);
		for (int i = 0; i < 12; ++i) {
			bab.append(zero, 0, 1);
		}
		int ret = ActivityLiveView_v3.cameraConnection.sendCommand(155, bab.toByteArray(),
				bab.toByteArray().length);
		if (ret < 0) {
			Intent intent = new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
		
	}
	
	/**
	 * Leaves device null when the intent carries no non-negative index. An index past the end of
	 * the array throws ArrayIndexOutOfBoundsException.
	 */
	protected void loadDevice()
	{
		CommandFrame[] devices = IPCSettingRemoteCtrl.devices;
		Intent intent = getIntent();
		int index = -1;
		if ((index = intent.getIntExtra("intent_smartdevice_index", -1)) >= 0) {
			device = devices[index];
		}
	}
	
	
	/**
	 * Copies the reply type, the object and any raw bytes into a Message and posts it to
	 * messageHandler. The dialogs and list updates therefore run on the thread that created this
	 * activity.
	 */
	@Override
	public void onResponse(int type, Object object, byte[] resp)
	{
		Message message = messageHandler.obtainMessage();
		message.what = type;
		message.obj = object;
		if (resp != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", resp);
			message.setData(bundle);
		}
		messageHandler.sendMessage(message);
	}
	
	/**
	 * Dispatches on the reply type: 119 rebuilds the entry list, 153 reports a training result,
	 * and 101 opens IOS_Dialog and detaches the listener.
	 */
	private Handler messageHandler = new Handler()
	{	
		@Override
		public void handleMessage(android.os.Message msg)
		{
			byte[] pkt = null;
			Bundle b = msg.getData();
			if (b != null) {
				pkt = b.getByteArray("data");
			}
			switch (msg.what) {
			case 119:
				// reply with the device's button entries
				if (device != null) {
					if (device.schedules != null) {
						for (AuthInfo entry: device.schedules) {
								entry = null;
						}
						// The old list is dropped before the packet is parsed. A rejected reply
						// therefore leaves schedules null, and button presses do nothing until a
						// valid reply arrives.
						device.schedules.clear();
						device.schedules = null;
					}
					try {
						ReplyHeader resp = new ReplyHeader(pkt);
						int count = resp.getTimestamp();
						// Counts of 0 or above 100 are rejected. For count 3, entries are read at
						// offsets 12, 52 and 92.
						if (count == 0 || count > 100) {
							return;
						}
						device.schedules = new ArrayList<AuthInfo>();
						for (int i = 0; i < count; ++i) {
							// 40-byte entries after a 12-byte header
							AuthInfo entry = new AuthInfo(pkt, i * 40 + 12);
							device.schedules.add(entry);
						}
					} catch (Exception e) {
						System.out.println("Exception: " + e);
					}
				}
				break;
			case 153: {
				// result of a training request
				SessionHeader resp = new SessionHeader(pkt, 0);
				AlertDialog.Builder builder;
				// timeout 0 means success, and the entry is marked only when the reply's sessionId
				// equals this device's id. Any other timeout shows the failure text with the
				// number appended, for example "... ret 3".
				if (resp.timeout == 0) {
					if (resp.sessionId == IPCSettingEditTrainDVD.this.device.getId()) {
						for (AuthInfo entry : device.schedules) {
							if (entry.timestamp == resp.ackNumber) {
								// Setting kind 1 makes the next press of this button offer play
								// and train again.
								entry.kind = 1;
								break;
							}
						}
						builder = new AlertDialog.Builder(IPCSettingEditTrainDVD.this);
						builder.setMessage(R.string.txt_train_button_ok);
						builder.setNeutralButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});
						builder.show();
					}
				} else {
					builder = new AlertDialog.Builder(
							IPCSettingEditTrainDVD.this);
					builder.setMessage(getString(R.string.txt_train_button_failed) 
							+ " ret " + resp.timeout);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					builder.show();
				}
				break;
			}
			case 101: {
				Intent intent = new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Must run after loadDevice, because it reads the device's name. Back, close, save and delete
	 * go to actionClickListener; the fifteen remote buttons go to trainClickListener.
	 */
	protected void initViews()
	{
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(actionClickListener);
		closeButton = (Button)findViewById(R.id.id_btn_close);
		saveButton = (Button)findViewById(R.id.id_btn_save);
		closeButton.setOnClickListener(actionClickListener);
		saveButton.setOnClickListener(actionClickListener);
		remoteText = (EditText)findViewById(R.id.remote_text);
		deleteButton = (Button)findViewById(R.id.id_btn_del);
		deleteButton.setOnClickListener(actionClickListener);
		remoteText.setText(device.getName());
		
		tvUpButton = (Button)findViewById(R.id.btn_tv_up);
		tvDownButton = (Button)findViewById(R.id.btn_tv_down);
		tvLeftButton = (Button)findViewById(R.id.btn_tv_left);
		tvRightButton = (Button)findViewById(R.id.btn_tv_right);
		tvOkButton = (Button)findViewById(R.id.btn_tv_ok);
		
		powerButton = (ImageButton) findViewById(R.id.btn_dvd_power);
	    homeButton = (ImageButton) findViewById(R.id.btn_dvd_home);
	    menuButton = (ImageButton) findViewById(R.id.btn_dvd_menu);
	    muteButton = (ImageButton) findViewById(R.id.btn_dvd_mute);
	    ejectButton = (ImageButton) findViewById(R.id.btn_dvd_eject);
	    prevButton = (ImageButton) findViewById(R.id.btn_dvd_prev);	    
	    backwardButton = (ImageButton) findViewById(R.id.btn_dvd_backward);
	    playButton = (ImageButton) findViewById(R.id.btn_dvd_play);
	    forwardButton = (ImageButton) findViewById(R.id.btn_dvd_forward);
	    nextButton = (ImageButton) findViewById(R.id.btn_dvd_next);
		
		remoteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On the keyboard's Done action, it drops focus and hides the soft keyboard.
				// Returning false still lets the default editor handling run.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					remoteText.clearFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					IBinder windowToken = remoteText.getWindowToken();
					imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});	
	
        powerButton.setOnClickListener(trainClickListener);        
        tvUpButton.setOnClickListener(trainClickListener);        
        tvDownButton.setOnClickListener(trainClickListener);
        tvLeftButton.setOnClickListener(trainClickListener);
        tvRightButton.setOnClickListener(trainClickListener);
        tvOkButton.setOnClickListener(trainClickListener);
    	homeButton.setOnClickListener(trainClickListener);
    	menuButton.setOnClickListener(trainClickListener);
    	muteButton.setOnClickListener(trainClickListener);
    	ejectButton.setOnClickListener(trainClickListener);
    	prevButton.setOnClickListener(trainClickListener);
    	backwardButton.setOnClickListener(trainClickListener);
    	playButton.setOnClickListener(trainClickListener);
    	forwardButton.setOnClickListener(trainClickListener);
    	nextButton.setOnClickListener(trainClickListener);
	}
	
	/**
	 * Does nothing when there is no connection; replies then never reach this activity.
	 */
	protected void registerListener()
	{
		if (ActivityLiveView_v3.cameraConnection == null) {
			return;
		}
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}
	
	/**
	 * Called from several exit paths and from onDestroy. Does nothing when there is no connection.
	 */
	protected void unregisterListener()
	{
		if (ActivityLiveView_v3.cameraConnection == null) {
			return;
		}
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout must be set before initViews looks up its buttons by id.
		setContentView(R.layout.ipc_setting_edit_dvd);
		device = null;
		loadDevice();
		initViews();
		// Registration comes before the 118 send, so a reply that arrives right after the send
		// reaches onResponse.
		registerListener();
		if (device != null) {
			// Sends the device id, encoded by IntEncoder, as command 118. It is skipped when no
			// device was loaded or there is no connection.
			byte[] data = IntEncoder.encodeInt(device.getId());
			if ((ActivityLiveView_v3.cameraConnection != null)
					&& (ActivityLiveView_v3.cameraConnection.sendCommand(118,
							data, data.length) < 0)) {
				Intent intent = new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Detaches so the connection stops calling into this destroyed activity.
		unregisterListener();
		super.onDestroy();
	}
}
