/*
 * Lets the user teach a connected device the keys of one television entry, replay trained keys,
 * and rename that entry, all over the shared ActivityLiveView_v3.cameraConnection. onCreate finds
 * the CommandFrame whose id matches the intent's device id, registers for replies, and requests
 * that entry's key list with command 0x76. The 0x77 reply rebuilds device.schedules. A key press
 * looks up the matching AuthInfo and offers to train it (0x98) or play it (0x9b), and a 0x99 reply
 * marks it trained. Replies reach onResponse and are passed to messageHandler, which does every
 * dialog and list update on the main thread.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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

import org.apache.http.util.ByteArrayBuffer;

public class IPCSettingTrainTV extends Activity implements ResponseListener {
	
	private TextView backButton = null;
	private RelativeLayout rootLayout = null;
	private TextView saveButton = null;
	
	/**
	 * Taken from the intent, defaulting to 0. It is sent as the session id in train and play
	 * payloads, and 0x99 replies are matched against it.
	 */
	private int deviceId = -1;
	/**
	 * Entry from televisionItems with the same id, or null if none matched or there was no
	 * connection; with null, key presses and saving do nothing. Its schedules list is replaced on
	 * every 0x77 reply.
	 */
	private CommandFrame device = null;
	private AuthInfo selectedKey = null;
	/**
	 * Kept in a field because the dialog buttons read it only when pressed, not at the moment of
	 * the click.
	 */
	private int keyCode;
	private EditText remoteText;
	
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
	ImageButton backKeyButton;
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
	ImageButton changeButton;

	/**
	 * Back stops listening and closes the screen. Save works only while a connection exists and
	 * rejects an empty name before asking for confirmation.
	 */
	private View.OnClickListener backSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				unregisterListener();
				finish();
				break;
			case R.id.tv_btn_save: {
				if (ActivityLiveView_v3.cameraConnection != null) {
					String str = remoteText.getText().toString();
					if (str.length() == 0) {
						AlertDialog.Builder wifiDialog = new AlertDialog.Builder(IPCSettingTrainTV.this);
						wifiDialog.setMessage(R.string.txt_name_empty);
						wifiDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						wifiDialog.show();
					} else {
						AlertDialog.Builder wifiDialog = new AlertDialog.Builder(IPCSettingTrainTV.this);
						wifiDialog.setTitle(getText(R.string.txt_save_appliance_title));
						wifiDialog.setMessage(R.string.txt_save_appliance);
						// The negative slot carries the OK label and performs the save, then
						// closes the screen. The positive slot is Cancel and only dismisses.
						wifiDialog.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								saveRemoteName();
								unregisterListener();
								finish();
							}
						});
						wifiDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						wifiDialog.create().show();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Does nothing until both the device entry and its key list exist, so clicks made before the
	 * 0x77 reply arrives are ignored.
	 */
	private View.OnClickListener keyClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (device == null || ActivityLiveView_v3.cameraConnection == null) {
				return;
			}

			if (device.schedules == null) {
				return;
			}

			Integer tag = (Integer) v.getTag();
			v.playSoundEffect(AudioManager.FX_KEY_CLICK);
			
			// Gives a 150 ms vibration as tactile feedback alongside the click sound.
			Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);  
			vibrator.vibrate(150);

			selectedKey = null;
			// Example: the "5" button maps to 11, so the entry whose timestamp is 11 is selected.
			// Buttons getKeyCode does not know map to -1.
			keyCode = getKeyCode(v.getId());

			// Linear search in which the first matching entry wins. If no entry matches, the click
			// ends silently.
			for (AuthInfo ai : device.schedules) {
				if (ai.timestamp == keyCode) {
					selectedKey = ai;
					break;
				}
			}

			if (selectedKey == null) {
				return;
			}

			AlertDialog.Builder wifiDialog;
			// kind 1 marks a key as already trained; the 0x99 success path sets it. Trained keys
			// offer play, train again or cancel; untrained keys offer only training.
			if (selectedKey.kind == 1) {
				wifiDialog = new AlertDialog.Builder(IPCSettingTrainTV.this);
				wifiDialog.setTitle(getText(R.string.txt_train_button_title));
				wifiDialog.setMessage(R.string.txt_train_button_trained);
				wifiDialog.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						playKey(keyCode);
					}
				});
				wifiDialog.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						trainKey(keyCode);
					}
				});
				wifiDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				wifiDialog.create().show();
			} else {
				wifiDialog = new AlertDialog.Builder(IPCSettingTrainTV.this);
				wifiDialog.setTitle(getText(R.string.txt_train_button_title));
				wifiDialog.setMessage(R.string.txt_train_button);
				wifiDialog.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						trainKey(keyCode);
					}
				});
				wifiDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				wifiDialog.create().show();
			}
		}
	};

	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so its
	 * callbacks run on the UI thread and may show dialogs.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] data = null;

			Bundle bl = msg.getData();
			if (bl != null) {
				data = bl.getByteArray("data");
			}

			switch (msg.what) {
			// Training result. A timeout field of zero means success; any other value is shown as
			// the failure code.
			case 0x99:
				AlertDialog.Builder wifiDialog;
				SessionHeader sh = new SessionHeader(data, 0);
				if (sh.timeout == 0) {
					// A success only counts when it carries this screen's device id. Example:
					// deviceId 7 and a reply with sessionId 7 and ackNumber 11 set kind to 1 on
					// the entry with timestamp 11. A success for a different id shows nothing.
					if (sh.sessionId == deviceId) {
						for (AuthInfo ai : device.schedules) {
							if (ai.timestamp == sh.ackNumber) {
								ai.kind = 1;
								break;
							}
						}

						wifiDialog = new AlertDialog.Builder(IPCSettingTrainTV.this);
						wifiDialog.setMessage(R.string.txt_train_button_ok);
						wifiDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					
						wifiDialog.show();
					}
				} else {
					// Failures are reported whatever session id they carry, with the raw status
					// appended after "ret".
					wifiDialog = new AlertDialog.Builder(IPCSettingTrainTV.this);
					wifiDialog.setMessage(getString(R.string.txt_train_button_failed) + " ret " + sh.timeout);
					wifiDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					wifiDialog.show();
				}

				break;

			// Key list reply. The old list is dropped first, so a count of 0 or one above 100
			// leaves schedules null, and key presses then return early.
			case 0x77:
				if (device == null) {
					break;
				}

				if (device.schedules != null) {
					for (AuthInfo ai : device.schedules) {
					}

					device.schedules.clear();
					device.schedules = null;
				}

				try {
					int count = 0;
					ReplyHeader rh = new ReplyHeader(data);
					// The header's timestamp field holds the number of entries that follow.
					count = rh.getTimestamp();
					if (count == 0) {
						return;
					}

					if (count > 100) {
						return;
					}

					device.schedules = new ArrayList<AuthInfo>();

					// Entries follow a 12-byte header at 40 bytes each, so entry i starts at 12 +
					// 40*i; for example, the third entry (i = 2) starts at byte 92. If parsing
					// throws, the exception is printed and the entries added so far stay in the
					// list.
					for (int i = 0; i < count; i++) {
						AuthInfo ai = new AuthInfo(data, 12 + i * 40);
						device.schedules.add(ai);
					}

				} catch (Exception e) {
					System.out.println("Exception: " + e);
				}

				break;

			// Opens IOS_Dialog and stops listening, but leaves this screen open.
			case 0x65:
				startActivity(new Intent(IPCSettingTrainTV.this, IOS_Dialog.class));
				unregisterListener();
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Asks the device to learn the key with this code for this entry. The outcome arrives later as
	 * a 0x99 reply. If sendCommand returns a negative value, IOS_Dialog is shown and the screen
	 * closes.
	 */
	private void trainKey(int timestamp) {
		SessionHeader sh = new SessionHeader();
		sh.sessionId = deviceId;
		sh.ackNumber = timestamp;

		byte[] bytes = sh.toBytes();
		if (ActivityLiveView_v3.cameraConnection.sendCommand(0x98, bytes, bytes.length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}

	/**
	 * Builds a 24-byte payload: device id, then the key code twice (4 bytes each), then 12 zero
	 * bytes (4 + 4 + 4 + 12 = 24). The byte order comes from ByteUtils.intToBytes.
	 */
	private void playKey(int timestamp) {
		ByteArrayBuffer ba = new ByteArrayBuffer(24);
		byte[] zero = { (byte) 0x00 };

		ba.append(ByteUtils.intToBytes(deviceId), 0, 4);
		ba.append(ByteUtils.intToBytes(timestamp), 0, 4);
		ba.append(ByteUtils.intToBytes(timestamp), 0, 4);
		for (int i = 0; i < 12; i++) {
			ba.append(zero, 0, 1);
		}

		if (ActivityLiveView_v3.cameraConnection.sendCommand(0x9b, ba.toByteArray(), ba.toByteArray().length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}

	/**
	 * Codes do not follow layout order. Digits 1 to 9 map to 7 to 15 and digit 0 maps to 17; any
	 * unlisted view id returns -1.
	 */
	private int getKeyCode(int viewsID) {
		  switch (viewsID) {
			case R.id.btn_tv_power:
				 return 5;
			case R.id.btn_tv_vol_inc:
				 return 4;
					
			case R.id.btn_tv_vol_dec:
				 return 0;
					
			case R.id.btn_tv_menu:
				 return 2;
		
			case R.id.btn_tv_ch_inc:
				 return 1;
					
			case R.id.btn_tv_ch_dec:
				 return 3;

			case R.id.btn_tv_0:
				return 17;
				
			case R.id.btn_tv_1:
				return 7;
	
			case R.id.btn_tv_2:
				return 8;

			case R.id.btn_tv_3:
				return 9;

			case R.id.btn_tv_4:
				return 10;

			case R.id.btn_tv_5:
				return 11;

			case R.id.btn_tv_6:
				return 12;

			case R.id.btn_tv_7:
				return 13;

			case R.id.btn_tv_8:
				return 14;

			case R.id.btn_tv_9:
				return 15;

			case R.id.btn_tv_change:
				return 16;

			case R.id.btn_tv_backspace:
				return 37;
			case R.id.btn_tv_mute:
				return 6;
			case R.id.btn_tv_home:
				return 25;
			case R.id.btn_tv_back:
				return 19;
			case R.id.btn_tv_av:
				return 18;
				
			case R.id.btn_tv_left:
				return 22;
			case R.id.btn_tv_right:
				return 23;
			case R.id.btn_tv_up:
				return 21;
				
			case R.id.btn_tv_down:
				return 24;
			case R.id.btn_tv_ok:
				return 20;
	
		  }
		
		return -1;
	}
	
	
	/**
	 * Writes the edited name into the entry and sends the whole frame with 0x88. A send failure
	 * only shows a message, and the caller closes the screen anyway. The empty-name check happens
	 * in the save listener, not here.
	 */
	private void saveRemoteName() {
		if (device == null || ActivityLiveView_v3.cameraConnection == null) {
			return;
		}

		String str = remoteText.getText().toString();
		device.setName(str);

		byte[] bytes = device.toBytes();
		if (ActivityLiveView_v3.cameraConnection.sendCommand(0x88, bytes, bytes.length) < 0) {
			DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io));
		}
	}

	/**
	 * Must run after setContentView, because every lookup depends on the inflated layout. Only the
	 * buttons wired below react to key presses.
	 */
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(backSaveListener);

		saveButton = (TextView) findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.cytaniaTypeface);
		saveButton.setOnClickListener(backSaveListener);

		// for tv remote control

		channelUpButton = (Button) findViewById(R.id.btn_tv_ch_inc);
		channelDownButton = (Button) findViewById(R.id.btn_tv_ch_dec);
		volumeUpButton = (Button) findViewById(R.id.btn_tv_vol_inc);
		volumeDownButton = (Button) findViewById(R.id.btn_tv_vol_dec);
		powerButton = (ImageButton) findViewById(R.id.btn_tv_power);
		leftButton = (Button) findViewById(R.id.btn_tv_left);
		rightButton = (Button) findViewById(R.id.btn_tv_right);
		upButton = (Button) findViewById(R.id.btn_tv_up);
		downButton = (Button) findViewById(R.id.btn_tv_down);
		okButton = (Button) findViewById(R.id.btn_tv_ok);
		avButton = (ImageButton) findViewById(R.id.btn_tv_av);
		menuButton = (ImageButton) findViewById(R.id.btn_tv_menu);
		homeButton = (ImageButton) findViewById(R.id.btn_tv_home);
		backKeyButton = (ImageButton) findViewById(R.id.btn_tv_back);
		muteButton = (ImageButton) findViewById(R.id.btn_tv_mute);

		digit0Button = (ImageButton) findViewById(R.id.btn_tv_0);
		digit1Button = (ImageButton) findViewById(R.id.btn_tv_1);
		digit2Button = (ImageButton) findViewById(R.id.btn_tv_2);
		digit3Button = (ImageButton) findViewById(R.id.btn_tv_3);
		digit4Button = (ImageButton) findViewById(R.id.btn_tv_4);
		digit5Button = (ImageButton) findViewById(R.id.btn_tv_5);
		digit6Button = (ImageButton) findViewById(R.id.btn_tv_6);
		digit7Button = (ImageButton) findViewById(R.id.btn_tv_7);
		digit8Button = (ImageButton) findViewById(R.id.btn_tv_8);
		digit9Button = (ImageButton) findViewById(R.id.btn_tv_9);
		backspaceButton = (ImageButton) findViewById(R.id.btn_tv_backspace);
		changeButton = (ImageButton) findViewById(R.id.btn_tv_change);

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
		backKeyButton.setOnClickListener(keyClickListener);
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

		remoteText = (EditText) findViewById(R.id.remote_text);

		// The name field is prefilled only when a matching entry was found.
		if (device != null) {
			remoteText.setText(device.getName());
		}

	}

	/**
	 * May be called off the UI thread, so the reply is posted to messageHandler. The bytes travel
	 * under the "data" key; when value is null, the handler parses a null array.
	 */
	@Override
	public void onResponse(int request, Object context, byte[] value) {
		Message msg = messageHandler.obtainMessage();
		msg.what = request;
		msg.obj = context;

		if (value != null) {
			Bundle bl = new Bundle();
			bl.putByteArray("data", value);
			msg.setData(bl);
		}

		messageHandler.sendMessage(msg);
	}

	/**
	 * Without a connection nothing is registered, and no replies will arrive.
	 */
	protected void registerListener() {
		if (ActivityLiveView_v3.cameraConnection == null) {
			return;
		}

		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		if (ActivityLiveView_v3.cameraConnection == null) {
			return;
		}

		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	/**
	 * The entry is looked up before initViews so the name field can be filled. The listener is
	 * registered before 0x76 is sent so the key-list reply is not missed.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ipc_setting_train_tv_v2);
		deviceId = getIntent().getIntExtra("intent_device_id", 0);

		device = null;
		selectedKey = null;
		if (ActivityLiveView_v3.cameraConnection != null) {
			for (CommandFrame d : ActivityLiveView_v3.cameraConnection.televisionItems) {
				if (d.getId() == deviceId) {
					device = d;
					break;
				}
			}
		}

		initViews();
		registerListener();

		// The request payload is just the encoded device id; the answer comes back as 0x77.
		byte[] bytes = IntEncoder.encodeInt(deviceId);
		if (ActivityLiveView_v3.cameraConnection != null) {
			if (ActivityLiveView_v3.cameraConnection.sendCommand(0x76, bytes, bytes.length) < 0) {
				startActivity(new Intent(this, IOS_Dialog.class));
				unregisterListener();
				finish();
			}
		}
	}

	/**
	 * Removes the listener directly here as well, so the connection stops calling this activity
	 * however the screen is closed.
	 */
	protected void onDestroy() {
		if (ActivityLiveView_v3.cameraConnection != null) {
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		}

		super.onDestroy();
	}

}
