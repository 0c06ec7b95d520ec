/*
 * Lets the user rename, delete and train the eight control buttons of one stored remote over the
 * shared camera connection. onCreate takes the remote from IPCSettingRemoteCtrl.devices by intent
 * index and registers as a listener. It then sends command 118 to ask for the remote's button
 * list. Replies reach onResponse, which passes them to messageHandler: reply 119 rebuilds
 * remoteDevice.schedules, and reply 153 marks a button as trained. Tapping a control finds its
 * entry in that list and offers to train it (command 152) or to play it (command 155). Save (136)
 * and delete (134) send the change and close the screen about a second later.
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

public class IPCSettingEditTrainDehum extends Activity implements ResponseListener {
	private Button closeButton = null;
	private Button saveButton = null;
	private TextView backButton = null;

	private Button deleteButton = null;
	private EditText nameEditText = null;

	private CommandFrame remoteDevice = null;
	private AuthInfo selectedItem = null;
	
	private ProgressDialog progressDialog = null;

	ImageButton powerButton;
	ImageButton autoButton;
	ImageButton modeButton;
	ImageButton timerButton;
	ImageButton speedIncButton;
	ImageButton speedDecButton;
	ImageButton dehumDecButton;
	ImageButton dehumIncButton;
	
	/**
	 * Maps each control view id to a button code from 0 to 7. The code is matched against
	 * AuthInfo.timestamp and sent as the position in train and play requests. Any other id gives
	 * -1.
	 */
	private int buttonToCommand(int buttonId) {
	    switch(buttonId)
	    {
	    case R.id.img_power:
	    	return 0;
	    case R.id.img_mode:
	    	return 1;
	    case R.id.img_auto:
	    	return 2;
	    case R.id.img_timer:
	    	return 3;
	    case R.id.img_speed_inc:
	    	return 4;
	    case R.id.img_speed_dec:
	    	return 5;
	    case R.id.img_dehum_inc:
	    	return 6;
	    case R.id.img_dehum_dec:
	    	return 7;
	    default:
	    	return -1;   	
	    }    	
	}
	
	/**
	 * Button code of the most recent control tap. The dialog callbacks read this field when they
	 * are clicked; they do not keep their own copy of the value.
	 */
	private int selectedCode;
	/**
	 * Taps are ignored until the remote, the connection and the button list from reply 119 all
	 * exist.
	 */
	private View.OnClickListener controlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (remoteDevice == null)
				return;

			if (ActivityLiveView_v3.cameraConnection == null)
				return;

			if (remoteDevice.schedules == null)
				return;

			// ButtonIndex
			Integer idx = (Integer) v.getTag();

			v.playSoundEffect(SoundEffectConstants.CLICK);

			Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE); 
			vibrator.vibrate(150);

			// Reset so a match from an earlier tap is not reused. A code that has no entry in the
			// list returns without showing any dialog.
			selectedItem = null;
			selectedCode = buttonToCommand(v.getId());
			// Takes the first entry whose timestamp equals the code. For example, the timer button
			// gives code 3 and picks the entry with timestamp 3.
			for (AuthInfo authInfo : remoteDevice.schedules) {
				if (authInfo.timestamp == selectedCode) {
					selectedItem = authInfo;
					break;
				}
			}
			
			if (selectedItem == null) {
				return;
			}
			
			AlertDialog.Builder selectDialog;
			// kind 1 means the button is already trained, either from the device list or from a
			// successful reply 153. A trained button gets play, train again and cancel; any other
			// button gets only train and cancel.
			if (selectedItem.kind == 1) {
				selectDialog = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
				selectDialog.setTitle(getText(R.string.txt_train_button_title));
				selectDialog.setMessage(R.string.txt_train_button_trained);

				selectDialog.setNegativeButton(getText(R.string.txt_train_button_play),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							sendPlayRequest(selectedCode);
						}
					});
				
				selectDialog.setNeutralButton(getText(R.string.txt_train_button_again),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							sendTrainRequest(selectedCode);
						}
					});				

				selectDialog.setPositiveButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
						}
					});
				
			} else {
				selectDialog = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
				selectDialog.setTitle(getText(R.string.txt_train_button_title));
				selectDialog.setMessage(R.string.txt_train_button);
				selectDialog.setNegativeButton(getText(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							sendTrainRequest(selectedCode);
						}
					});

				selectDialog.setPositiveButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
						}
					});
			}
			selectDialog.create().show();
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
			case R.id.id_btn_close:
				// Removing the listener first stops replies from being dispatched to a screen that
				// is closing.
				unregisterListener();
				finish();
				break;
			case R.id.id_btn_del:
				if (remoteDevice == null)
					break;

				// Copied to a final local so the inner dialog listener can reach the remote.
				final CommandFrame tmpRemote = remoteDevice;
				StringBuffer sb = new StringBuffer();
				sb.append(IPCSettingEditTrainDehum.this.getText(R.string.tips_del2)).append(" '")
						.append(tmpRemote.getName()).append("' ?");

				AlertDialog.Builder selectDialog = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
				selectDialog.setTitle(IPCSettingEditTrainDehum.this.getText(R.string.tips_del1));
				selectDialog.setMessage(sb.toString());
				selectDialog.setNegativeButton(IPCSettingEditTrainDehum.this.getText(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								progressDialog = ProgressDialog
								.show(IPCSettingEditTrainDehum.this,
										null, getString(R.string.del_remote_tip));
								
								// This thread closes the screen about one second later whether or
								// not the send succeeded. The command itself is sent on the UI
								// thread meanwhile.
								new Thread(){
									public void run() {
										try{
											sleep(1000);
										}catch(Exception e){
											e.printStackTrace();
										} finally {
											progressDialog.dismiss();
											finish();
										}
									}
								}.start();

								if(null!=ActivityLiveView_v3.cameraConnection){
									// The payload is 8 bytes: the bytes from ByteUtils.intToBytes
									// for the remote id go at the start, and the rest stay zero.
									byte[] tipBytes = new byte[8];
									Arrays.fill(tipBytes, (byte)0);
									byte[] data = ByteUtils.intToBytes(tmpRemote.getId());
									System.arraycopy(data, 0, tipBytes, 0, data.length);
									// delete remote
									int ret = ActivityLiveView_v3.cameraConnection.sendCommand(134, tipBytes,
									tipBytes.length);
									// A negative return from sendCommand is handled as a
									// connection failure: IOS_Dialog opens and the listener is
									// removed. The timer thread still finishes this screen.
									if(ret < 0){
										startActivity(new Intent(IPCSettingEditTrainDehum.this,IOS_Dialog.class));
										unregisterListener();
									}
									// RESULT_OK is set whenever a connection exists, even if the
									// send failed.
									Intent data2 = new Intent();
									IPCSettingEditTrainDehum.this.setResult(RESULT_OK, data2);		
								}
							}
						});
				selectDialog.setPositiveButton(IPCSettingEditTrainDehum.this.getText(R.string.btn_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				selectDialog.show();
				break;
			case R.id.id_btn_save:
				// A name that is not blank after trimming shows the saving dialog. A blank name is
				// replaced by the stored name, so the save resends the old name.
				if (!"".equals(nameEditText.getText().toString().trim())) {
					progressDialog = ProgressDialog.show(IPCSettingEditTrainDehum.this, null, getString(R.string.settings_saving));
				} else {
					nameEditText.setText(remoteDevice.getName());
				}
				new Thread() {
					public void run() {
						try {
							sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// no dialog is shown when the name is empty
							if (progressDialog != null)
								progressDialog.dismiss();
							finish();
						}
					}
				}.start();
				// The text as typed, untrimmed, becomes the name that toBytes serializes for
				// command 136.
				remoteDevice.setName(nameEditText.getText().toString());
				if (null != remoteDevice && null != ActivityLiveView_v3.cameraConnection) {
					byte[] data = remoteDevice.toBytes();
					// save remote settings
					int ret = ActivityLiveView_v3.cameraConnection.sendCommand(136,
							data, data.length);
					if (ret < 0) {
						startActivity(new Intent(IPCSettingEditTrainDehum.this,	IOS_Dialog.class));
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
	 * The request holds the remote id as sessionId and the button code as ackNumber. The result
	 * comes later as reply 153, whose ackNumber names the button. If the send fails, the screen
	 * closes after opening IOS_Dialog.
	 */
	private void sendTrainRequest(int position) {
		if(remoteDevice==null){
			return;
		}	
				
		SessionHeader sh = new SessionHeader();
		sh.sessionId = remoteDevice.getId();
		sh.ackNumber = position;
		byte[] data = sh.toBytes();
		// start training the button
		int ret = ActivityLiveView_v3.cameraConnection.sendCommand(152, data, data.length);
		if (ret<0) {
			startActivity(new Intent(IPCSettingEditTrainDehum.this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}	
	}

	private void sendPlayRequest(int position) {
		if(remoteDevice==null){
			return;
		}	
		
		// Payload layout: remote id, then the button code twice, each 4 bytes from
		// ByteUtils.intToBytes, then 12 zero bytes. That is 24 bytes in total, the same as the 6 *
		// 4 initial capacity.
		ByteArrayBuffer ba = new ByteArrayBuffer(6 * 4);
		byte[] da = new byte[1];
		da[0] = 0;
		
		ba.append(ByteUtils.intToBytes(remoteDevice.getId()), 0, 4);
		ba.append(ByteUtils.intToBytes(position), 0, 4);
		ba.append(ByteUtils.intToBytes(position), 0, 4);
		// zero padding
		for(int i = 0; i < 6 * 2; i++)
			ba.append(da, 0, 1);
		// play the trained button
		int ret = ActivityLiveView_v3.cameraConnection.sendCommand(155, ba.toByteArray(), ba.toByteArray().length);
		if (ret<0) {
			startActivity(new Intent(IPCSettingEditTrainDehum.this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}	
	}
	
	/**
	 * msg.what carries the reply code and the bundle key "data" carries the raw reply bytes. The
	 * handler is created with the activity, so replies and their dialogs are handled on the main
	 * thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			byte[] data = null;

			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			switch (msg.what) {
			// Code 101 gets the same handling as a failed send, but the screen stays open.
			case 101:
				startActivity(new Intent(IPCSettingEditTrainDehum.this, IOS_Dialog.class));
				unregisterListener();
				break;
			// list of the remote's buttons
			case 119:
				if (remoteDevice == null) {
					break;
				}

				if (remoteDevice.schedules != null) {
					for (AuthInfo info : remoteDevice.schedules) {
						info = null;
					}
					remoteDevice.schedules.clear();
					remoteDevice.schedules = null;
				}

				// The reply is a ReplyHeader whose timestamp holds the entry count, followed by
				// 40-byte entries starting at offset 12. For example, a count of 3 reads entries
				// at offsets 12, 52 and 92. A count of 0 or more than 100 returns early and leaves
				// schedules null, so control taps do nothing. A parse exception is printed and
				// keeps whatever entries were already added.
				try {
					ReplyHeader rh = new ReplyHeader(data);
					int seg = rh.getTimestamp();
					if (0 == seg || seg > 100) {
						return;
					}

					remoteDevice.schedules = new ArrayList<AuthInfo>();
					for (int i = 0; i < seg; i++) {
						AuthInfo info = new AuthInfo(data, 12 + i * 40);
						remoteDevice.schedules.add(info);
					}
				} catch(Exception e) {
					System.out.println("Exception: " + e);
				}
				break;
			// training result
			case 153:
			{
				SessionHeader respHeader = new SessionHeader(data, 0);
				AlertDialog.Builder selectDialog;
				if (respHeader.timeout == 0) {
					if (respHeader.sessionId == remoteDevice.getId()) {
						for (AuthInfo authInfo : remoteDevice.schedules) {
							if (authInfo.timestamp == respHeader.ackNumber) {
								authInfo.kind = 1;
								break;
							}
						}
						selectDialog = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
						selectDialog.setMessage(R.string.txt_train_button_ok);
						selectDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
							}
						});
						selectDialog.show();
					}
				} else {
					selectDialog = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
					selectDialog.setMessage(getString(R.string.txt_train_button_failed) + " ret " + respHeader.timeout);
					selectDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
						}
					});
					selectDialog.show();
				}
				
				break;
			}
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Wraps each reply from the connection in a message for messageHandler. The payload goes under
	 * key "data" and is left out when the bytes are null.
	 */
	@Override
	public void onResponse(int arg0, Object arg1, byte[] arg2) {
		Message msg = messageHandler.obtainMessage();
		msg.what = arg0;
		msg.obj = arg1;
		if (arg2 != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", arg2);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

	/**
	 * remoteDevice must already be loaded because the name field is filled from it. The eight
	 * control buttons share controlClickListener, while back, close, save and delete share
	 * clickListener.
	 */
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(clickListener);
		closeButton = (Button) findViewById(R.id.id_btn_close);
		saveButton = (Button) findViewById(R.id.id_btn_save);
		closeButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		nameEditText = (EditText) findViewById(R.id.remote_text);
		deleteButton = (Button) findViewById(R.id.id_btn_del);

		deleteButton.setOnClickListener(clickListener);
		nameEditText.setText(remoteDevice.getName());
		// On Done, clears focus and hides the keyboard. It returns false so the default editor
		// action still runs.
		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							nameEditText.clearFocus();
							IBinder binder = nameEditText.getWindowToken();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(binder,InputMethodManager.HIDE_NOT_ALWAYS);
						}
						return false;
					}
				});
			autoButton = (ImageButton) findViewById(R.id.img_auto);
			modeButton = (ImageButton) findViewById(R.id.img_mode);
			timerButton = (ImageButton) findViewById(R.id.img_timer);
			powerButton = (ImageButton) findViewById(R.id.img_power);
			
			speedIncButton = (ImageButton) findViewById(R.id.img_speed_inc);
			speedDecButton = (ImageButton) findViewById(R.id.img_speed_dec);
			
			dehumDecButton = (ImageButton) findViewById(R.id.img_dehum_dec);
			dehumIncButton = (ImageButton) findViewById(R.id.img_dehum_inc);
		
		autoButton.setOnClickListener(controlClickListener);
		modeButton.setOnClickListener(controlClickListener);
		timerButton.setOnClickListener(controlClickListener);
		powerButton.setOnClickListener(controlClickListener);
		
		speedIncButton.setOnClickListener(controlClickListener);
		speedDecButton.setOnClickListener(controlClickListener);
		
		dehumIncButton.setOnClickListener(controlClickListener);
		dehumDecButton.setOnClickListener(controlClickListener);
		
	}

	/**
	 * A missing extra gives -1 and leaves remoteDevice as it was, which is null when called from
	 * onCreate. The index is used without a range check.
	 */
	protected void loadDevice() {
		int idx = this.getIntent().getIntExtra("intent_smartdevice_index", -1);
		if (idx >= 0) {
			remoteDevice = IPCSettingRemoteCtrl.devices[idx];
		}
	}

	/**
	 * Does nothing when there is no connection; unregisterListener behaves the same way.
	 */
	protected void registerListener() {
		if (null == ActivityLiveView_v3.cameraConnection)
			return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		if (null == ActivityLiveView_v3.cameraConnection)
			return;
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	/**
	 * The order matters: the remote is loaded before initViews reads its name, and the listener is
	 * registered before command 118 so that reply 119 is not missed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ipc_setting_edit_dehum);

		remoteDevice = null;
		loadDevice();
		initViews();

		registerListener();

		if (null != remoteDevice) {
			// The payload is only the remote id, encoded by IntEncoder.
			byte[] data = IntEncoder.encodeInt(remoteDevice.getId());
			if (null != ActivityLiveView_v3.cameraConnection) {
				// request the remote's button list
				int ret = ActivityLiveView_v3.cameraConnection.sendCommand(118,
						data, data.length);
				if (ret < 0) {
					startActivity(new Intent(IPCSettingEditTrainDehum.this,
							IOS_Dialog.class));
					unregisterListener();
					finish();
				}
			}
		}
	}

	/**
	 * Removes the listener on every exit path, including ones that never went through close or
	 * failure handling.
	 */
	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}
}
