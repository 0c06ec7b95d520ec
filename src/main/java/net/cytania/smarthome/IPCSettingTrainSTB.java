/*
 * Shows a remote-control keypad for one device and lets the user train, replay and rename its keys
 * over the shared camera connection. onCreate picks the CommandFrame whose id matches the intent's
 * device id, binds the views, registers for replies and sends command 118; reply 119 fills the
 * device's schedules list with AuthInfo entries. A key tap maps the button to a key code, finds
 * the entry whose timestamp equals it, and offers training (command 152) or playing (command 155);
 * reply 153 marks a trained entry. Replies reach onResponse and are handled in messageHandler, and
 * the listener must be removed on every exit path.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements ResponseListener so that, while registered, the connection delivers its replies
 * through onResponse.
 */
public class IPCSettingTrainSTB extends Activity implements ResponseListener
{
	private TextView backView = null;
	private RelativeLayout rootLayout = null;
	private TextView saveView = null;

	/**
	 * Read from the intent in onCreate. It is the id sent in every request and the one reply 153
	 * must carry to be accepted.
	 */
	private int deviceId = -1;
	/**
	 * Stays null when there is no connection or no item has the id, and then the key and save
	 * handlers return at once.
	 */
	private CommandFrame device = null;
	/**
	 * Kept in a field because the dialog callbacks read it only when a button is pressed, so they
	 * send the code of the most recent tap.
	 */
	private int keyCode;
	private AuthInfo selectedKey = null;

	/**
	 * Puts the device id in sessionId and the key code in ackNumber, then sends command 152; the
	 * outcome arrives later as reply 153. If sending returns a negative value, the screen shows
	 * IOS_Dialog, detaches its listener and closes.
	 */
	private void sendTrainRequest(int keyCode)
	{
		SessionHeader sh = new SessionHeader();
		sh.sessionId = deviceId;
		sh.ackNumber = keyCode;
		byte[] data = sh.toBytes();

		if (ActivityLiveView_v3.cameraConnection.sendCommand(152, data, data.length) < 0)
		{
			Intent ipc_dialog_intent = new Intent(IPCSettingTrainSTB.this, IOS_Dialog.class);
			startActivity(ipc_dialog_intent);
			unregisterListener();

			finish();
		}
	}

	private void sendPlayRequest(int keyCode)
	{
		// 4 + 4 * 2 + 12 = 24 bytes: the device id, the key code written twice, then twelve zero
		// bytes.
		int command_length = 4 + 4 * 2 + 12;

		ByteArrayBuffer authInfoBuf = new ByteArrayBuffer(command_length);
		byte[] nullByte = new byte[1];
		nullByte[0] = 0;

		authInfoBuf.append(ByteUtils.intToBytes(deviceId), 0, 4);

		authInfoBuf.append(ByteUtils.intToBytes(keyCode), 0, 4);

		authInfoBuf.append(ByteUtils.intToBytes(keyCode), 0, 4);

		// Zero padding fills the buffer to the 24 bytes given by command_length.
		for (int i = 0; i < 12; i++)
		{
			authInfoBuf.append(nullByte, 0, 1);
		}

		byte[] data = authInfoBuf.toByteArray();

		if (ActivityLiveView_v3.cameraConnection.sendCommand(155, data, data.length) < 0)
		{
			Intent ipc_dialog_intent = new Intent(IPCSettingTrainSTB.this, IOS_Dialog.class);
			startActivity(ipc_dialog_intent);
			unregisterListener();
			finish();
		}
	}

	/**
	 * Maps a view id to its key code; ids not listed and btn_tv_change both give -1. For example,
	 * btn_tv_5 gives 5, but btn_tv_0 gives 11 because power already uses 0.
	 */
	private int keyCodeForId(int button)
	{
		int keyCode = -1;

		switch (button)
		{
			case R.id.btn_tv_ch_inc:
				keyCode = 20;
				break;
			case R.id.btn_tv_ch_dec:
				keyCode = 21;
				break;
			case R.id.btn_tv_vol_inc:
				keyCode = 18;
				break;
			case R.id.btn_tv_vol_dec:
				keyCode = 19;
				break;
			case R.id.btn_tv_power:
				keyCode = 0;
				break;
			case R.id.btn_tv_mute:
				keyCode = 26;
				break;
			case R.id.btn_tv_menu:
				keyCode = 22;
				break;
			case R.id.btn_tv_up:
				keyCode = 13;
				break;
			case R.id.btn_tv_right:
				keyCode = 16;
				break;
			case R.id.btn_tv_down:
				keyCode = 17;
				break;
			case R.id.btn_tv_left:
				keyCode = 14;
				break;
			case R.id.btn_tv_ok:
				keyCode = 15;
				break;
			case R.id.btn_tv_home:
				keyCode = 23;
				break;
			case R.id.btn_tv_av:
				keyCode = 32;
				break;
			case R.id.btn_tv_back:
				keyCode = 12;
				break;
			case R.id.btn_tv_0:
				keyCode = 11;
				break;
			case R.id.btn_tv_1:
				keyCode = 1;
				break;
			case R.id.btn_tv_2:
				keyCode = 2;
				break;
			case R.id.btn_tv_3:
				keyCode = 3;
				break;
			case R.id.btn_tv_4:
				keyCode = 4;
				break;
			case R.id.btn_tv_5:
				keyCode = 5;
				break;
			case R.id.btn_tv_6:
				keyCode = 6;
				break;
			case R.id.btn_tv_7:
				keyCode = 7;
				break;
			case R.id.btn_tv_8:
				keyCode = 8;
				break;
			case R.id.btn_tv_9:
				keyCode = 9;
				break;
			case R.id.btn_tv_backspace:
				keyCode = 37;
				break;
			case R.id.btn_tv_change:
				keyCode = -1;
				break;

		}

		return keyCode;
	}

	/**
	 * Writes the edited name into the device frame and sends the whole serialized frame with
	 * command 136. A failed send only shows a message; the caller still closes the screen.
	 */
	private void saveRemoteName()
	{
		if (device == null || ActivityLiveView_v3.cameraConnection == null)
			return;

		String remoteName = remoteText.getText().toString();
		device.setName(remoteName);

		byte[] bRefresh = device.toBytes();
		if (ActivityLiveView_v3.cameraConnection.sendCommand(136, bRefresh, bRefresh.length) < 0)
		{
			DialogHelper.showMessage(IPCSettingTrainSTB.this, this.getResources().getString(R.string.err_send_io));
		}
	}

	private View.OnClickListener actionClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btn_back:
					unregisterListener();
					finish();
					break;

				// Saving needs a connection; without one the tap does nothing.
				case R.id.tv_btn_save:
					if (ActivityLiveView_v3.cameraConnection == null)
						break;

					// An empty name only shows a notice, and the screen stays open.
					if (remoteText.getText().toString().length() == 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainSTB.this);
						builder.setMessage(R.string.txt_name_empty);
						builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int i)
							{
							}
						});
						builder.show();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainSTB.this);
						builder.setTitle(getText(R.string.txt_save_appliance_title));
						builder.setMessage(R.string.txt_save_appliance);
						// The button in the negative slot carries the OK label and performs the
						// save and exit; the Cancel label sits in the positive slot and only
						// dismisses.
						builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int i)
							{
								saveRemoteName();
								unregisterListener();
								finish();
							}
						});
						builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
						builder.create().show();
					}
					break;
			}
		}
	};

	/**
	 * Shared by every keypad button; it works out which key was hit from the view id.
	 */
	private View.OnClickListener keyClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (device == null || ActivityLiveView_v3.cameraConnection == null)
				return;

			// The list exists only after reply 119 has been parsed, so taps made before it arrives
			// are ignored.
			if (device.schedules == null)
				return;

			Integer keyCodeInt = (Integer)v.getTag();

			v.playSoundEffect(SoundEffectConstants.CLICK);

			Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			// 150 ms of vibration as feedback for the tap.
			vibrator.vibrate(150);

			// figure key code for this button
			selectedKey = null;

			// For example, volume up gives 18, and the entry whose timestamp is 18 becomes
			// selectedKey; if no entry matches, no dialog is shown.
			keyCode = keyCodeForId(v.getId());
			for (AuthInfo authInfo : device.schedules)
			{
				if (authInfo.timestamp == keyCode)
				{
					selectedKey = authInfo;
					break;
				}
			}

			if (selectedKey == null)
			{
				return;
			}

			// kind 1 is the value that reply 153 sets on success, so an already-trained key offers
			// play, train again or cancel, and an untrained key offers only training.
			if (selectedKey.kind == 1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainSTB.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int i)
					{
						sendPlayRequest(keyCode);
					}
				});

				builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int i)
					{
						sendTrainRequest(keyCode);
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.create().show();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainSTB.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int i)
					{
						sendTrainRequest(keyCode);
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.create().show();
			}
		}
	};

	/**
	 * Built in a field initializer on the activity's thread, so handleMessage runs there and can
	 * show dialogs. The payload is read from the bundle key "data" and stays null if no bytes came
	 * with the reply.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte[] values = null;
			Bundle data = msg.getData();
			if (data != null)
			{
				values = data.getByteArray("data");
			}

			switch (msg.what)
			{
				case 153:
				{
					// timeout 0 means success. The reply is accepted only when sessionId equals
					// this device's id, and ackNumber identifies the key to mark as trained, which
					// makes the next tap on that key offer play.
					SessionHeader sh = new SessionHeader(values, 0);

					if (sh.timeout == 0)
					{
						// success
						if (sh.sessionId == deviceId)
						{
							for (AuthInfo authInfo : device.schedules)
							{
								if (authInfo.timestamp == sh.ackNumber)
								{
									authInfo.kind = 1;
									break;
								}
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainSTB.this);
							builder.setMessage(R.string.txt_train_button_ok);
							builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int i)
								{
								}
							});
							builder.show();
						}

					}
					else
					{
						// failed

						AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainSTB.this);
						// On failure the raw timeout value is shown after the message text.
						builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + sh.timeout);
						builder.setNeutralButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int i)
									{
									}
								});
						builder.show();
					}
				}
				break;

				case 119:
				{
					if (device == null)
						break;

					// The old list is dropped before parsing, so a bad reply leaves the device
					// with no schedules.
					if (device.schedules != null)
					{
						for (AuthInfo authInfo : device.schedules)
						{
						}

						device.schedules.clear();
						device.schedules = null;
					}

					try
					{
						ReplyHeader replyHeader = new ReplyHeader(values);

						int schedCount = replyHeader.getTimestamp();
						// A count of 0 or more than 100 returns here, leaving schedules null so
						// that every key tap is ignored; this return also skips
						// super.handleMessage.
						if (schedCount == 0 || schedCount > 100)
							return;

						device.schedules = new ArrayList<AuthInfo>();

						for (int idx = 0; idx < schedCount; idx++)
						{
							// entries are 40 bytes each, after a 12-byte header
							AuthInfo schedule = new AuthInfo(values, idx * 40 + 12);
							device.schedules.add(schedule);
						}
					}
					catch (Exception ex)
					{
						System.out.println("Exception: " + ex);
					}
				}
				break;
				// Shows IOS_Dialog and stops listening, but, unlike the send failures, leaves this
				// screen open.
				case 101:
				{
					Intent ipc_dialog_intent = new Intent(IPCSettingTrainSTB.this, IOS_Dialog.class);
					startActivity(ipc_dialog_intent);
					unregisterListener();
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	ImageButton changeButton;
	ImageButton backspaceButton;
	ImageButton digit9Button;
	ImageButton digit8Button;
	ImageButton digit7Button;
	ImageButton digit6Button;
	ImageButton digit5Button;
	ImageButton digit4Button;
	ImageButton digit3Button;
	ImageButton digit2Button;
	ImageButton digit1Button;
	ImageButton digit0Button;
	ImageButton muteButton;
	ImageButton backButton;
	ImageButton homeButton;
	ImageButton menuButton;
	ImageButton avButton;
	Button okButton;
	Button downButton;
	Button upButton;
	Button rightButton;
	Button leftButton;
	ImageButton powerButton;
	Button volumeDownButton;
	Button volumeUpButton;
	Button channelDownButton;
	Button channelUpButton;
	private EditText remoteText;

	/**
	 * Needs setContentView to have run, and device to be resolved first so the name field can be
	 * prefilled.
	 */
	protected void bindViews()
	{
		backView = (TextView)findViewById(R.id.btn_back);
		backView.setTypeface(ActivityMain.cytaniaTypeface);

		backView.setOnClickListener(actionClickListener);

		saveView = (TextView)findViewById(R.id.tv_btn_save);
		saveView.setTypeface(ActivityMain.cytaniaTypeface);
		saveView.setOnClickListener(actionClickListener);

		channelUpButton = (Button)findViewById(R.id.btn_tv_ch_inc);
		channelDownButton = (Button)findViewById(R.id.btn_tv_ch_dec);
		volumeUpButton = (Button)findViewById(R.id.btn_tv_vol_inc);
		volumeDownButton = (Button)findViewById(R.id.btn_tv_vol_dec);
		powerButton = (ImageButton)findViewById(R.id.btn_tv_power);
		leftButton = (Button)findViewById(R.id.btn_tv_left);
		rightButton = (Button)findViewById(R.id.btn_tv_right);
		upButton = (Button)findViewById(R.id.btn_tv_up);
		downButton = (Button)findViewById(R.id.btn_tv_down);
		okButton = (Button)findViewById(R.id.btn_tv_ok);
		avButton = (ImageButton)findViewById(R.id.btn_tv_av);
		menuButton = (ImageButton)findViewById(R.id.btn_tv_menu);
		homeButton = (ImageButton)findViewById(R.id.btn_tv_home);
		backButton = (ImageButton)findViewById(R.id.btn_tv_back);
		muteButton = (ImageButton)findViewById(R.id.btn_tv_mute);
		digit0Button = (ImageButton)findViewById(R.id.btn_tv_0);
		digit1Button = (ImageButton)findViewById(R.id.btn_tv_1);
		digit2Button = (ImageButton)findViewById(R.id.btn_tv_2);
		digit3Button = (ImageButton)findViewById(R.id.btn_tv_3);
		digit4Button = (ImageButton)findViewById(R.id.btn_tv_4);
		digit5Button = (ImageButton)findViewById(R.id.btn_tv_5);
		digit6Button = (ImageButton)findViewById(R.id.btn_tv_6);
		digit7Button = (ImageButton)findViewById(R.id.btn_tv_7);
		digit8Button = (ImageButton)findViewById(R.id.btn_tv_8);
		digit9Button = (ImageButton)findViewById(R.id.btn_tv_9);
		backspaceButton = (ImageButton)findViewById(R.id.btn_tv_backspace);
		changeButton = (ImageButton)findViewById(R.id.btn_tv_change);

		// Every keypad button, btn_tv_change included, gets the same listener, which branches on
		// the view id.
		powerButton.setOnClickListener(keyClickListener);
		channelUpButton.setOnClickListener(keyClickListener);
		channelDownButton.setOnClickListener(keyClickListener);
		volumeUpButton.setOnClickListener(keyClickListener);
		volumeDownButton.setOnClickListener(keyClickListener);
		leftButton.setOnClickListener(keyClickListener);
		rightButton.setOnClickListener(keyClickListener);
		upButton.setOnClickListener(keyClickListener);
		downButton.setOnClickListener(keyClickListener);
		okButton.setOnClickListener(keyClickListener);
		avButton.setOnClickListener(keyClickListener);
		menuButton.setOnClickListener(keyClickListener);
		homeButton.setOnClickListener(keyClickListener);
		backButton.setOnClickListener(keyClickListener);
		muteButton.setOnClickListener(keyClickListener);
		digit1Button.setOnClickListener(keyClickListener);
		digit2Button.setOnClickListener(keyClickListener);
		digit3Button.setOnClickListener(keyClickListener);
		digit4Button.setOnClickListener(keyClickListener);
		digit5Button.setOnClickListener(keyClickListener);
		digit6Button.setOnClickListener(keyClickListener);
		digit7Button.setOnClickListener(keyClickListener);
		digit8Button.setOnClickListener(keyClickListener);
		digit9Button.setOnClickListener(keyClickListener);
		digit0Button.setOnClickListener(keyClickListener);
		backspaceButton.setOnClickListener(keyClickListener);
		changeButton.setOnClickListener(keyClickListener);

		remoteText = (EditText)findViewById(R.id.remote_text);
		if (device != null)
		{
			remoteText.setText(device.getName());
		}
	}

	/**
	 * Hands each reply to messageHandler: the reply type becomes msg.what and the bytes go into a
	 * bundle under "data", the key handleMessage reads.
	 */
	@Override
	public void onResponse(int iotype, Object source, byte[] data)
	{
		Message msg = messageHandler.obtainMessage();
		msg.what = iotype;
		msg.obj = source;

		if (data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}

		messageHandler.sendMessage(msg);
	}

	/**
	 * Without a connection nothing is registered, so this screen gets no replies.
	 */
	protected void registerListener()
	{
		if (ActivityLiveView_v3.cameraConnection == null)
			return;

		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	protected void unregisterListener()
	{
		if (ActivityLiveView_v3.cameraConnection == null)
		{
			return;
		}
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ipc_setting_train_tv_v2);

		// A missing extra gives id 0.
		deviceId = getIntent().getIntExtra("intent_device_id", 0);

		device = null;
		selectedKey = null;

		if (ActivityLiveView_v3.cameraConnection != null)
		{
			for (CommandFrame cf : ActivityLiveView_v3.cameraConnection.setTopBoxItems)
			{
				if (cf.getId() == deviceId)
				{
					device = cf;
					break;
				}
			}
		}

		// The device is looked up before binding so the name field can be filled, and the listener
		// is added before command 118 is sent so that the reply to it can be received.
		bindViews();
		registerListener();

		byte[] data = IntEncoder.encodeInt(deviceId);
		// With no connection, no request is sent and the screen stays open with an inactive
		// keypad.
		if (ActivityLiveView_v3.cameraConnection != null
				&& ActivityLiveView_v3.cameraConnection.sendCommand(118, data, data.length) < 0)
		{
			Intent ipc_dialog_intent = new Intent(IPCSettingTrainSTB.this, IOS_Dialog.class);
			startActivity(ipc_dialog_intent);
			unregisterListener();

			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes the listener on every way out, including exits that never called
		// unregisterListener.
		if (ActivityLiveView_v3.cameraConnection != null)
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);

		super.onDestroy();
	}
}
