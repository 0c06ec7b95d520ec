/*
 * Lets the user train, replay and name the button codes of one air conditioner remote over the
 * shared connection in ActivityLiveView_v3.cameraConnection. onCreate finds the CommandFrame whose
 * id matches the intent's device id, wires the views, registers this activity as an IO-control
 * listener and sends command 118 with that id. onResponse wraps each callback in a Message for
 * handler, so replies are processed on the UI thread. There, type 119 rebuilds device.schedules,
 * type 153 reports a training result and type 101 opens IOS_Dialog. Button presses look up the
 * matching AuthInfo in device.schedules and offer training (command 152) or playback (command
 * 155), and saving sends the renamed frame with command 136.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.util.ByteArrayBuffer;

public class IPCSettingTrainAC extends Activity implements
		ResponseListener {

	private TextView btnBack = null;
	private RelativeLayout rootLayout = null;
	private TextView btnSave = null;
	/**
	 * Stays -1 until onCreate reads the intent extra, which defaults to 0; it is sent in every
	 * command and compared with sessionId in type 153 replies.
	 */
	private int deviceId = -1;
	/**
	 * The dialog callbacks read this field when their button is pressed, not when the dialog was
	 * built.
	 */
	private int selectedCode;
	private EditText etRemoteName;
	private TextView tvTemp21 = null;
	private TextView tvTemp22 = null;
	private TextView tvTemp23 = null;
	private TextView tvTemp24 = null;
	private TextView tvTemp25 = null;
	private TextView tvTemp26 = null;
	private TextView tvTemp27 = null;
	private TextView tvTemp28 = null;
	ImageButton btnPowerOn;
	ImageButton btnPowerOff;
	ImageButton btnColdAir;
	ImageButton btnHotAir;
	ImageButton btnDehumidify;
	ImageButton btnBlast;
	/**
	 * The entry from cameraConnection.airConditionerItems with the matching id; it stays null if
	 * none matches or there is no connection, and then button presses and saves do nothing.
	 */
	private CommandFrame device = null;
	private AuthInfo selectedButton = null;
	
	private View.OnClickListener headerClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
				{
					unregisterListener();
					finish();
					break;
				}
				case R.id.tv_btn_save:
					// Without a connection the save button does nothing at all.
					if (ActivityLiveView_v3.cameraConnection != null) {
						String name = etRemoteName.getText().toString();
						// An empty name only raises a notice; nothing is sent and the activity
						// stays open.
						if (name.length() == 0) {			
							AlertDialog.Builder builder = new AlertDialog.Builder(
								IPCSettingTrainAC.this);
							builder.setMessage(R.string.txt_name_empty);
							builder.setNeutralButton(
								IPCSettingTrainAC.this.getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
							builder.show();
							return;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
							IPCSettingTrainAC.this);
						builder
							.setTitle(IPCSettingTrainAC.this.getText(R.string.txt_save_appliance_title));
						builder.setMessage(R.string.txt_save_appliance);
						// OK sits on the negative button and Cancel on the positive one; saveName
						// runs before the listener is removed and the activity finishes.
						builder.setNegativeButton(
							IPCSettingTrainAC.this.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									IPCSettingTrainAC.this.saveName();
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
			}
		}
	};
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A press is ignored until a list has been received, because a type 119 reply is the
			// only place schedules is filled.
			if ((device == null) || (ActivityLiveView_v3.cameraConnection == null) || (device.schedules == null))
				return;
			
			Integer tag = (Integer)v.getTag();
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(150L); // Vibrate...
			
			// Finding the item for the pressed button
			selectedButton = null;
			// Pressing tv_temp_23, for example, gives code 15, so the AuthInfo whose timestamp is
			// 15 is selected.
			selectedCode = codeForView(v.getId());
			for (AuthInfo button :device.schedules){
				if(selectedCode == button.timestamp) {
					selectedButton = button;
					break;
				}
			}
			// If the list has no entry for this code, no dialog is shown.
			if(selectedButton == null)
				return;

			AlertDialog.Builder builder;			
			// kind 1 is set by the success branch of the type 153 handler, so a button trained in
			// this session offers play or retrain on its next press.
			if(selectedButton.kind == 1){ // Already trained
				builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				builder.setNegativeButton(getText(R.string.txt_train_button_play),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							playCode(selectedCode);
						}
				});
				builder.setNeutralButton( getText(R.string.txt_train_button_again),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int which) {
						startTraining(selectedCode);
				}
				});
			}
			else{ // Train new						
				builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				builder.setNegativeButton( getText(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int which) {
						startTraining(selectedCode);
					}
				});
			}
			
			builder.setPositiveButton(R.string.btn_cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			});
			builder.create().show();
			
		}
	};
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle bundle = msg.getData();
			// data stays null when onResponse got no payload, since it attaches a bundle only for
			// non-null data.
			if (bundle != null)
				data = bundle.getByteArray("data");
				switch (msg.what) {
				case 153:
				{
					AlertDialog.Builder builder;
					SessionHeader header = new SessionHeader(data,0);
					// A timeout of 0 counts as success; any other value is shown after the failure
					// text.
					if (header.timeout == 0) {
						// On success, a reply for another device id is ignored; the failure branch
						// shows its dialog whatever the id.
						if (header.sessionId == deviceId) {
							Iterator iter = device.schedules.iterator();
							while (iter.hasNext()){
								AuthInfo button = (AuthInfo)iter.next();
								// Marks the entry whose timestamp equals ackNumber, the same field
								// startTraining filled with the code.
								if (button.timestamp == header.ackNumber) {
									button.kind = 1;
									break;
								}
							}
							builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
							builder.setMessage(R.string.txt_train_button_ok);
							builder.setNeutralButton(IPCSettingTrainAC.this.getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
							});
							builder.show();
						}
					} else {
						builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
						builder.setMessage(IPCSettingTrainAC.this.getString(R.string.txt_train_button_failed) + " ret " + header.timeout);
						builder.setNeutralButton(IPCSettingTrainAC.this.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
						builder.show();
						}
					}
					break;
					// The old list is dropped before parsing, so if the count is rejected or
					// parsing fails, schedules is null or partly filled and button presses are
					// ignored or may find nothing.
					case 119:
						if (device == null) break;
						if (device.schedules != null) {
							Iterator iter = device.schedules.iterator();
							while (iter.hasNext()){
								iter.next();
							}
							device.schedules.clear();
							device.schedules = null;
						}
						try {
							ReplyHeader rh = new ReplyHeader(data);
							int count = rh.getTimestamp();
							// A count of 0 or above 100 leaves schedules null; returning here also
							// skips super.handleMessage.
							if ((count == 0) || (count > 100)) {
								return;
							} else {
								device.schedules = new ArrayList<AuthInfo>();
								// 40-byte entries after a 12-byte header
								for (int i = 0; i < count; i++) {
									// With a count of 3, entries are read at offsets 12, 52 and
									// 92.
									AuthInfo ai = new AuthInfo(data, i * 40 + 12);
									device.schedules.add(ai);
								}
							}
						}
						catch (Exception e) {
							System.out.println("Exception: " + e);
						}
						break;
					// Opens IOS_Dialog and stops listening, but this activity is not finished.
					case 101:
						startActivity(new Intent(IPCSettingTrainAC.this, IOS_Dialog.class));
						unregisterListener();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The type 153 handler reads back the same sessionId and ackNumber fields.
	 */
	private void startTraining(int code){
		// Train a new code for the button
		SessionHeader sh = new SessionHeader();
		sh.sessionId = deviceId;
		sh.ackNumber = code;
		byte[] data = sh.toBytes();
		// A negative return from sendCommand is treated as a lost connection: IOS_Dialog is shown
		// and this activity closes.
		if (ActivityLiveView_v3.cameraConnection.sendCommand(152, data, data.length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}

	private void playCode(int code){
		// Device id, then the code twice, then 12 zero bytes
		ByteArrayBuffer buffer = new ByteArrayBuffer(24);
		byte[] dev =  ByteUtils.intToBytes(this.deviceId);
		buffer.append(dev, 0, 4);
		dev = ByteUtils.intToBytes(code);
		buffer.append(dev, 0, 4);
		dev = ByteUtils.intToBytes(code);
		buffer.append(dev, 0, 4);
		dev = new byte[1];
		dev[0] = 0;
		for (int i = 0; i < 12; i++) {
			buffer.append(dev, 0, 1);;
		}
		// Each toByteArray call yields the same 24 bytes, so the length passed is 24.
		int returnval = ActivityLiveView_v3.cameraConnection.sendCommand(155, buffer.toByteArray(), buffer.toByteArray().length);
		if(returnval < 0)
		{
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}
	
	// Maps a button view to its code in the remote's list
	private int codeForView(int viewId) {
		// The codes are not contiguous: 2 and 7 to 12 are not assigned here, and any other view id
		// gives -1.
		switch (viewId) {
		case R.id.btn_power_on:
			return 0;
		case R.id.btn_power_off:
			return 1;
		case R.id.img_coldair:
			return 3;
		case R.id.img_hotair:
			return 6;
		case R.id.img_blast:
			return 5;
		case R.id.img_deh:
			return 4;
		case R.id.tv_temp_21:
			return 13;
		case R.id.tv_temp_22:
			return 14;
		case R.id.tv_temp_23:
			return 15;
		case R.id.tv_temp_24:
			return 16;
		case R.id.tv_temp_25:
			return 17;
		case R.id.tv_temp_26:
			return 18;
		case R.id.tv_temp_27:
			return 19;
		case R.id.tv_temp_28:
			return 20;
		}
		return -1;
	}
	
	/**
	 * The whole frame is re-serialized with its new name and sent as command 136. A send failure
	 * only shows a message, and the caller still finishes the activity.
	 */
	private void saveName() {
		if ((device == null) || (ActivityLiveView_v3.cameraConnection == null)) {
			return;
		}
		String name = etRemoteName.getText().toString();
		device.setName(name);

		byte[] data = device.toBytes();
		if (ActivityLiveView_v3.cameraConnection.sendCommand(136, data, data.length) < 0) {
			DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io));
		}
	}

	/**
	 * Must run after setContentView, because it looks up views in that layout. All fourteen code
	 * buttons share buttonClickListener, which tells them apart by view id.
	 */
	protected void findViews() {
		//Top Header
		this.btnBack = ((TextView) findViewById(R.id.btn_back));
		this.btnBack.setTypeface(ActivityMain.cytaniaTypeface);
		this.btnBack.setOnClickListener(this.headerClickListener);
		this.btnSave = ((TextView) findViewById(R.id.tv_btn_save));
		this.btnSave.setTypeface(ActivityMain.cytaniaTypeface);
		this.btnSave.setOnClickListener(this.headerClickListener);
		//List of images to be selected
		this.btnColdAir = ((ImageButton) findViewById(R.id.img_coldair));
		this.btnHotAir = ((ImageButton) findViewById(R.id.img_hotair));
		this.btnBlast = ((ImageButton) findViewById(R.id.img_blast));
		this.btnDehumidify = ((ImageButton) findViewById(R.id.img_deh));
		this.btnPowerOn = ((ImageButton) findViewById(R.id.btn_power_on));
		this.btnPowerOff = ((ImageButton) findViewById(R.id.btn_power_off));
		this.tvTemp21 = ((TextView) findViewById(R.id.tv_temp_21));
		this.tvTemp22 = ((TextView) findViewById(R.id.tv_temp_22));
		this.tvTemp23 = ((TextView) findViewById(R.id.tv_temp_23));
		this.tvTemp24 = ((TextView) findViewById(R.id.tv_temp_24));
		this.tvTemp25 = ((TextView) findViewById(R.id.tv_temp_25));
		this.tvTemp26 = ((TextView) findViewById(R.id.tv_temp_26));
		this.tvTemp27 = ((TextView) findViewById(R.id.tv_temp_27));
		this.tvTemp28 = ((TextView) findViewById(R.id.tv_temp_28));
		this.btnPowerOn.setOnClickListener(this.buttonClickListener);
		this.btnPowerOff.setOnClickListener(this.buttonClickListener);
		this.btnColdAir.setOnClickListener(this.buttonClickListener);
		this.btnHotAir.setOnClickListener(this.buttonClickListener);
		this.btnBlast.setOnClickListener(this.buttonClickListener);
		this.btnDehumidify.setOnClickListener(this.buttonClickListener);
		this.tvTemp21.setOnClickListener(this.buttonClickListener);
		this.tvTemp22.setOnClickListener(this.buttonClickListener);
		this.tvTemp23.setOnClickListener(this.buttonClickListener);
		this.tvTemp24.setOnClickListener(this.buttonClickListener);
		this.tvTemp25.setOnClickListener(this.buttonClickListener);
		this.tvTemp26.setOnClickListener(this.buttonClickListener);
		this.tvTemp27.setOnClickListener(this.buttonClickListener);
		this.tvTemp28.setOnClickListener(this.buttonClickListener);
		//Remote name
		this.etRemoteName = ((EditText) findViewById(R.id.remote_text));
		// The name field is pre-filled only when onCreate found the device, so findViews must run
		// after that lookup.
		if (this.device != null)
			this.etRemoteName.setText(this.device.getName());
	}

	@Override
	public void onResponse(int type, Object session, byte[] data) {
		// obtainMessage binds the message to handler, and the payload goes in a bundle under
		// "data", where handleMessage looks for it.
		Message msg = this.handler.obtainMessage();
		msg.what = type;
		msg.obj = session;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		this.handler.sendMessage(msg);
	}

	protected void registerListener() {
		// Both listener helpers do nothing when there is no connection.
		if (ActivityLiveView_v3.cameraConnection == null)
			return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		if (ActivityLiveView_v3.cameraConnection == null) {
			return;
		}
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ipc_setting_train_ac);
		this.deviceId = getIntent().getIntExtra("intent_device_id", 0);
		this.device = null;
		this.selectedButton = null;
		// A device id missing from airConditionerItems leaves device null.
		if(ActivityLiveView_v3.cameraConnection != null){
				Iterator iterator = ActivityLiveView_v3.cameraConnection.airConditionerItems.iterator();
				while (iterator.hasNext()) {
					CommandFrame dev = (CommandFrame)iterator.next();
					if (dev.getId() == this.deviceId) {
						this.device = dev;
						break;
					}
				}
			}
		findViews();
		// Registering before sending command 118 means a reply that arrives right after the send
		// still reaches this activity.
		registerListener();
		byte[] data = IntEncoder.encodeInt(this.deviceId);
		if (ActivityLiveView_v3.cameraConnection != null) {
			// Command 118 carries only the device id, encoded by IntEncoder.
			if (ActivityLiveView_v3.cameraConnection.sendCommand(118, data, data.length) < 0) {
				startActivity(new Intent(this, IOS_Dialog.class));
				unregisterListener();
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes the listener again when the activity is destroyed, covering exits that did not
		// call unregisterListener.
		if (ActivityLiveView_v3.cameraConnection != null)
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		super.onDestroy();
	}
}
