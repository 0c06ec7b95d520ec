/*
 * Lets the user rename a fan appliance and teach or replay its remote buttons over the shared
 * camera connection in ActivityLiveView_v3. onCreate finds the device in cameraConnection.fanItems
 * by the id from the intent, registers this activity as a listener and sends command 118 with that
 * id. onResponse wraps each reply into a Message, and handleMessage builds the dialogs: reply 119
 * fills device.schedules and reply 153 marks a button as trained. The button listener looks up the
 * clicked button's entry in device.schedules and offers training (command 152) or replay (command
 * 155). Save sends the renamed device as command 136.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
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

public class IPCSettingTrainFAN extends Activity implements ResponseListener {
	private TextView backButton = null;
	private TextView saveButton = null;
	private Typeface typeface = null;
	/**
	 * Stays -1 until onCreate reads the intent extra; a missing extra gives 0.
	 */
	private int deviceId = -1;
	/**
	 * The fanItems entry whose id equals deviceId, or null when there is no connection or no
	 * match; while null, button clicks and sendName do nothing.
	 */
	private CommandFrame device = null;
	private EditText nameEdit;

	ImageButton btnPower;
	ImageButton btnMode;
	ImageButton btnOscillate;
	ImageButton btnTimer;
	ImageButton btnSpeed1;
	ImageButton btnSpeed2;
	ImageButton btnSpeed3;

	/**
	 * Kept in a field because the dialog callbacks run after onClick has returned; each click
	 * overwrites it.
	 */
	private int selectedCode;
	/**
	 * The schedule entry whose timestamp equals selectedCode, or null when none matched.
	 */
	private AuthInfo selectedButton = null;

	private View.OnClickListener actionListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Back vibrates, stops listening and closes the screen without saving.
			case R.id.btn_back:
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(
						Service.VIBRATOR_SERVICE);
				vibrator.vibrate(150);

				unregisterListener();
				finish();
				break;
			case R.id.tv_btn_save:
				Vibrator vx = (Vibrator) getApplication().getSystemService(
						Service.VIBRATOR_SERVICE);
				vx.vibrate(150);
				// With no connection, a save click only vibrates.
				if (ActivityLiveView_v3.cameraConnection == null) {

				} else {
					// An empty name shows a notice and breaks out of the switch, so no
					// confirmation dialog appears.
					if (nameEdit.getText().toString().length() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								IPCSettingTrainFAN.this);
						builder.setMessage(R.string.txt_name_empty);
						builder.setNeutralButton(
								getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						builder.show();
						break;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							IPCSettingTrainFAN.this);
					builder.setTitle(getText(R.string.txt_save_appliance_title));
					builder.setMessage(R.string.txt_save_appliance);
					// OK sits in the negative slot and Cancel in the positive slot. OK sends the
					// name, stops listening and closes the screen.
					builder.setNegativeButton(
							getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									sendName();
									unregisterListener();
									finish();
								}
							});
					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.create().show();
				}
				break;
			}
		}
	};

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (device == null || ActivityLiveView_v3.cameraConnection == null)
				return;

			// schedules stays null until a 119 reply with a count from 1 to 100 arrives, so clicks
			// before then do nothing.
			if (device.schedules == null)
				return;

			Integer tag = (Integer) v.getTag();
			v.playSoundEffect(SoundEffectConstants.CLICK);

			Vibrator vx = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			vx.vibrate(150);

			selectedButton = null;

			// For example, img_speed2 maps to 20, and the loop takes the first schedule entry
			// whose timestamp is 20.
			selectedCode = mapButtonCode(v.getId());
			for (AuthInfo info : device.schedules) {
				if (info.timestamp == selectedCode) {
					selectedButton = info;
					break;
				}
			}

			// A button with no matching entry shows no dialog. This includes an unmapped view,
			// which gives code -1.
			if (selectedButton == null) {
				return;
			}
			AlertDialog.Builder builder;
			// kind 1 means trained: the dialog offers replay, training again or cancel. Any other
			// kind offers only training.
			if (selectedButton.kind == 1) {
				builder = new AlertDialog.Builder(IPCSettingTrainFAN.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				builder.setNegativeButton(getText(R.string.txt_train_button_play),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								playTraining(selectedCode);
							}
						});
				builder.setNeutralButton(
						getText(R.string.txt_train_button_again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startTraining(selectedCode);
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
			} else {
				builder = new AlertDialog.Builder(IPCSettingTrainFAN.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startTraining(selectedCode);
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
			}
			builder.create().show();
		}
	};

	/**
	 * Packs deviceId as sessionId and the button code as ackNumber into a SessionHeader and sends
	 * it as command 152. The outcome arrives later as reply 153 in the handler. A negative send
	 * result opens IOS_Dialog, stops listening and closes the screen.
	 */
	private void startTraining(int selectedCode) {
		SessionHeader header = new SessionHeader();
		header.sessionId = deviceId;
		header.ackNumber = selectedCode;
		byte[] data = header.toBytes();
		if (ActivityLiveView_v3.cameraConnection.sendCommand(152,
				data, data.length) < 0) {
			startActivity(new Intent(IPCSettingTrainFAN.this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}
	
	/**
	 * The payload is 24 bytes: deviceId, then the button code twice, each as four bytes from
	 * ByteUtils.intToBytes, then 12 zero bytes. That is 3×4+12 = 24, the buffer's initial capacity
	 * of 6*4.
	 */
	private void playTraining(int selectedCode) {
		ByteArrayBuffer buff = new ByteArrayBuffer(6 * 4);

		byte[] zero = new byte[1];
		zero[0] = 0x0;

		buff.append(ByteUtils.intToBytes(deviceId), 0, 4);
		buff.append(ByteUtils.intToBytes(selectedCode), 0, 4);
		buff.append(ByteUtils.intToBytes(selectedCode), 0, 4);

		for (int i = 0; i < 12; i++)
			buff.append(zero, 0, 1);

		
		if (ActivityLiveView_v3.cameraConnection.sendCommand(155,
				buff.toByteArray(), buff.toByteArray().length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}

	/**
	 * Turns a view id into the code compared against AuthInfo.timestamp. Any other id returns -1,
	 * which finds an entry only if one has timestamp -1.
	 */
	private int mapButtonCode(int id) {
		int ret = -1;
		switch (id) {
		case R.id.img_power:
			ret = 0;
			break;
		case R.id.img_mode:
			ret = 3;
			break;
		case R.id.img_oscillate:
			ret = 2;
			break;
		case R.id.img_timer:
			ret = 4;
			break;
		case R.id.img_speed1:
			ret = 19;
			break;
		case R.id.img_speed2:
			ret = 20;
			break;
		case R.id.img_speed3:
			ret = 21;
			break;
		}
		return ret;
	}

	/**
	 * Writes the edited text into device, serializes the whole device and sends it as command 136.
	 * A failed send only shows err_send_io. The caller on the save path then finishes the screen
	 * anyway.
	 */
	private void sendName() {
		if (device == null || ActivityLiveView_v3.cameraConnection == null)
			return;
		String name_update = nameEdit.getText().toString();
		device.setName(name_update);
		byte[] buff = device.toBytes();
		if (ActivityLiveView_v3.cameraConnection.sendCommand(136, buff,
				buff.length) < 0) {
			DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io));
		}
	}

	/**
	 * Must run after setContentView and after device is looked up, because it fills the name field
	 * from device. The save button uses the asset font, so onCreate loads typeface before calling
	 * this. The back button uses ActivityMain.cytaniaTypeface instead.
	 */
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(actionListener);

		saveButton = (TextView) findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(typeface);
		saveButton.setOnClickListener(actionListener);

		btnOscillate = (ImageButton) findViewById(R.id.img_oscillate);
		btnMode = (ImageButton) findViewById(R.id.img_mode);
		btnTimer = (ImageButton) findViewById(R.id.img_timer);
		btnPower = (ImageButton) findViewById(R.id.img_power);
		btnSpeed1 = (ImageButton) findViewById(R.id.img_speed1);
		btnSpeed2 = (ImageButton) findViewById(R.id.img_speed2);
		btnSpeed3 = (ImageButton) findViewById(R.id.img_speed3);

		btnOscillate.setOnClickListener(buttonListener);
		btnMode.setOnClickListener(buttonListener);
		btnTimer.setOnClickListener(buttonListener);
		btnPower.setOnClickListener(buttonListener);
		btnSpeed1.setOnClickListener(buttonListener);
		btnSpeed2.setOnClickListener(buttonListener);
		btnSpeed3.setOnClickListener(buttonListener);

		nameEdit = (EditText) findViewById(R.id.remote_text);

		// Without a device, the name field is left empty.
		if (device != null)
			nameEdit.setText(device.getName());
	}

	/**
	 * Created during activity construction, so it runs on the main thread, where the dialogs below
	 * can be shown.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();

			byte[] recvData = null;
			// A reply with a null value carries no bundle, so recvData stays null.
			if (data != null)
				recvData = data.getByteArray("data");

			int what = msg.what;
			switch (what) {
			// Reply 119 drops the old list, then reads the count from the header's timestamp.
			// Entries are 40 bytes each, starting at offset 12; for example, entry 2 starts at
			// 12+2*40 = 92. A count of 0 or above 100 returns early and leaves schedules null, so
			// button clicks stay inert.
			case 119:
				if (device != null) {
					
					if (device.schedules != null) {
						for (AuthInfo button : device.schedules) {
						}
						device.schedules.clear();
						device.schedules = null;
					}

					// A parsing exception is only printed. Entries added before the failure stay
					// in the list.
					try {
						ReplyHeader header = new ReplyHeader(recvData);
						int count = header.getTimestamp();
						if (count == 0 || count > 100)
							return;

						device.schedules = new ArrayList<AuthInfo>();
						for (int x = 0; x < count; x++) {
							AuthInfo button = new AuthInfo(recvData, 12 + x * 40);
							device.schedules.add(button);
						}

					} catch (Exception e) {
						System.out.println("Exception: " + e);
					}
				}
				break;
			// timeout carries the result, with 0 meaning success. On success for this deviceId,
			// the entry whose timestamp equals ackNumber gets kind 1, so its next click offers
			// replay. A success for another device shows nothing. A nonzero result shows the
			// failure text with that value, whatever the sessionId.
			case 153: {
				SessionHeader sh = new SessionHeader(recvData, 0);
				AlertDialog.Builder builder;
				if (sh.timeout == 0) {
					if (sh.sessionId == deviceId) {
						for(AuthInfo button:device.schedules){
							if(button.timestamp==sh.ackNumber){
								button.kind=1;
								break;
							}
						}
						builder = new AlertDialog.Builder(
								IPCSettingTrainFAN.this);
						builder.setMessage(R.string.txt_train_button_ok);
						builder.setNeutralButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				} else {
					builder = new AlertDialog.Builder(
							IPCSettingTrainFAN.this);
					builder.setMessage(getString(R.string.txt_train_button_failed) +" ret "+ sh.timeout);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				}
			}
				break;
			// Opens IOS_Dialog and stops listening, but unlike the send-failure paths it does not
			// finish this screen.
			case 101: {
				Intent intent = new Intent(IPCSettingTrainFAN.this,
						IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Hands the response over to the handler
	@Override
	public void onResponse(int cmd, Object flag, byte[] value) {
		// flag goes into obj, but handleMessage reads only what and the data bundle.
		Message message = handler.obtainMessage();
		message.what = cmd;
		message.obj = flag;
		if (value != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", value);
			message.setData(bundle);
		}
		handler.sendMessage(message);
	}

	/**
	 * Does nothing without a connection, so replies can only arrive if cameraConnection existed at
	 * this point.
	 */
	protected void registerListener() {
		if (ActivityLiveView_v3.cameraConnection == null)
			return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		if (ActivityLiveView_v3.cameraConnection == null)
			return;
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while buttons are being trained.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_train_fan_v2);
        deviceId = getIntent().getIntExtra("intent_device_id", 0);
        
        device = null; 
        selectedButton = null;
        
        if( ActivityLiveView_v3.cameraConnection  != null ) {
			// Linear search; the first entry with a matching id wins.
			for (CommandFrame cmd : ActivityLiveView_v3.cameraConnection.fanItems) {
				if (cmd.getId() == deviceId) {
					device = cmd;
					break;
				}
			}
		}
		typeface = Typeface.createFromAsset(getAssets(), "fonts/cytania.ttf");     
        initViews();
        registerListener();
        // Requests this device's data with command 118. schedules is filled only by a later 119
        // reply. Without a connection the send is skipped and the screen stays open with inert
        // buttons.
        byte[] buff = IntEncoder.encodeInt(deviceId);
        if (ActivityLiveView_v3.cameraConnection != null && ActivityLiveView_v3.cameraConnection.sendCommand(
				118, buff, buff.length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}

    }
    
    @Override
    protected void onDestroy() {
    	// Removes the listener again, so paths that close the screen without unregisterListener,
    	// such as the system back key, stop receiving replies.
    	if(ActivityLiveView_v3.cameraConnection != null )
    		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    	super.onDestroy();
    }
    
}
