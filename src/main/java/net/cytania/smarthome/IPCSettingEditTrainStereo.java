/*
 * Lets the user teach and replay the buttons of a stereo remote for one device, taken from
 * IPCSettingRemoteCtrl.devices by the index in the launching intent. onCreate loads that device,
 * wires the views, registers this activity as a listener on the shared camera connection and sends
 * command 118 with the device id to ask for its entry list. Replies reach onResponse, which wraps
 * them in Messages for messageHandler: reply 119 rebuilds device.schedules, and reply 153 marks a
 * slot as trained. A tap on a remote button finds the entry whose timestamp equals that button's
 * slot and offers to train it (command 152) or play it (command 155). Save sends the renamed
 * device with command 136, delete sends command 134, and the listener is removed whenever the
 * screen gives up or is destroyed.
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
import android.view.Window;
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

//stereo remote action
public class IPCSettingEditTrainStereo extends Activity implements ResponseListener {

	private Button closeButton = null, saveButton = null;
	private TextView backButton = null;
	private Button deleteButton = null;
	private EditText nameEditText = null;
	
	ImageButton powerButton;
	ImageButton effectButton;
	ImageButton surroundButton;
	ImageButton muteButton;
	
	ImageButton playButton;
	ImageButton prevButton;
	ImageButton nextButton;
	
	
	ImageButton volumeUpButton;
	ImageButton volumeDownButton;
	
	ImageButton bassUpButton;
	ImageButton bassDownButton;
	
	ImageButton trainButton1;
	ImageButton trainButton2;
	ImageButton trainButton3;
	
	/**
	 * The same CommandFrame object held in IPCSettingRemoteCtrl.devices, so setName and changes to
	 * its schedules act on that array element; it stays null when the intent carries no index.
	 */
	private CommandFrame device = null;
	/**
	 * Set by the most recent button tap and read later by the dialog callbacks, so a dialog always
	 * acts on the slot of the last tap.
	 */
	private AuthInfo selectedTrain = null;
	private int selectedCommand;

	private ProgressDialog progressDialog = null;
	
	/**
	 * Maps each remote button's view id to the fixed slot number that is matched against
	 * AuthInfo.timestamp, e.g. img_ste_1 gives 12. Any other id gives -1.
	 */
	private int commandForId(int id) {
	switch (id) {
		case R.id.img_ste_power:
			return 0;
		case R.id.img_ste_effect:
			return 1;
		case R.id.img_ste_mute:
			return 2;
		case R.id.img_ste_vol_inc:
			return 3;
		case R.id.img_ste_vol_dec:
			return 4;
		case R.id.img_ste_bass_inc:
			return 5;
		case R.id.img_ste_bass_dec:
			return 6;
		case R.id.img_ste_play:
			return 7;
		case R.id.img_ste_1:
			return 12;
		case R.id.img_ste_2:
			return 13;
		case R.id.img_ste_3:
			return 14;
		case R.id.img_ste_surround:
			return 15;
		case R.id.img_ste_prev:
			return 16;
		case R.id.img_ste_next:
			return 17;
		}
		return -1;		
	}
	
	private View.OnClickListener trainButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps are ignored until a device and a connection exist, and until the reply to the
			// list request has filled schedules.
			if (device == null || ActivityLiveView_v3.cameraConnection == null)
				return;

            if (device.schedules == null)
            {
                return;
            }
			
			Integer tag = (Integer) v.getTag();
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator) IPCSettingEditTrainStereo.this
					.getApplication().getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(150);

			// Cleared first, so a slot with no matching entry leaves it null and the tap ends
			// after the click sound and vibration.
			selectedTrain = null;
			selectedCommand = commandForId(v.getId());
			for (AuthInfo authInfo : device.schedules) {
				if (authInfo.timestamp == selectedCommand) {
					selectedTrain = authInfo;
					break;
				}
			}
			
			if (selectedTrain == null) {
				return;
			}
			
			// Kind 1 marks a trained slot, which offers play, train again or cancel; every other
			// kind only offers train or cancel.
			if (selectedTrain.kind == 1) {
				// Trained
				AlertDialog.Builder builder = new AlertDialog.Builder(
						IPCSettingEditTrainStereo.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				builder.setNegativeButton(
						getText(R.string.txt_train_button_play),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendPlay(selectedCommand);
							}
						});
				builder.setNeutralButton(
						getText(R.string.txt_train_button_again),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendTrain(selectedCommand);
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// Untrained
				AlertDialog.Builder builder = new AlertDialog.Builder(
						IPCSettingEditTrainStereo.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendTrain(selectedCommand);
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

	};

	/**
	 * Packs the device id as sessionId and the slot as ackNumber into a SessionHeader and sends it
	 * as command 152. The result comes back later as message 153. A negative return from
	 * sendCommand counts as failure: it opens IOS_Dialog, drops the listener and closes this
	 * screen.
	 */
	private void sendTrain(int command) {
		if (device == null)
			return;

		SessionHeader sh = new SessionHeader();
		sh.sessionId = device.getId();
		sh.ackNumber = command;

		final byte[] buffer = sh.toBytes();
		if (ActivityLiveView_v3.cameraConnection.sendCommand(152,
				buffer, buffer.length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class)); 
			unregisterListener();
			finish();
		}
	}

	/**
	 * Builds a 24-byte payload: the device id, the slot twice, then 12 zero bytes (4 + 4 + 4 + 12
	 * = 24, matching the buffer's initial capacity). It is sent as command 155 and uses the same
	 * failure path as sendTrain.
	 */
	private void sendPlay(int command) {
		if (device == null)
			return;

		ByteArrayBuffer arrayBuffer = new ByteArrayBuffer(24);
		byte[] zero = { 0x0 };

		arrayBuffer.append(ByteUtils.intToBytes(device.getId()), 0, 4);
		arrayBuffer.append(ByteUtils.intToBytes(command), 0, 4);
		arrayBuffer.append(ByteUtils.intToBytes(command), 0, 4);

		// zero padding
		for (int i = 0; i < 12; i++) {
			arrayBuffer.append(zero, 0, 1);
		}
		
		if (ActivityLiveView_v3.cameraConnection.sendCommand(
				155,
				arrayBuffer.toByteArray(), arrayBuffer.toByteArray().length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class)); 
			unregisterListener();
			finish();
		}
	}

	/**
	 * Back and close leave at once. Save renames the device and closes after a delay. Delete asks
	 * for confirmation before sending.
	 */
	private View.OnClickListener actionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
			case R.id.id_btn_close:
				unregisterListener();
				finish();
				break;
			case R.id.id_btn_save:
				// A blank name puts the device's current name back into the field instead of
				// showing the progress dialog. The delayed close and the send below still run in
				// both cases.
				if ("".equals(nameEditText.getText().toString().trim())) {
					nameEditText.setText(device.getName());
				} else {
					progressDialog = ProgressDialog
							.show(IPCSettingEditTrainStereo.this, null,
									getString(R.string.settings_saving));
				}
							
				// Closes the screen one second later whether or not the camera has answered. No
				// reply to command 136 is handled in this activity.
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							finish();
						}
					}
				};

				thread.start();

				// The name is stored on the shared CommandFrame before it is serialised, so
				// toBytes carries the new name.
				device.setName(nameEditText.getText().toString());

				if (device != null && ActivityLiveView_v3.cameraConnection != null) {
					final byte[] buffer = device.toBytes();
					if (ActivityLiveView_v3.cameraConnection.sendCommand(136, 
							buffer, buffer.length) < 0) {
						startActivity(new Intent(IPCSettingEditTrainStereo.this, IOS_Dialog.class)); 
						unregisterListener();
					}
				}
				
				break;
			case R.id.id_btn_del:
				if (device == null)
					return;

				// Captured in a final local so the anonymous dialog listener can read it.
				final CommandFrame current = device;

				StringBuffer buffer = new StringBuffer()
						.append(getText(R.string.tips_del2)).append(" '")
						.append(current.getName()).append("' ?");

				new AlertDialog.Builder(IPCSettingEditTrainStereo.this)
						.setTitle(getText(R.string.tips_del1))
						.setMessage(buffer.toString())
						.setNegativeButton(getText(R.string.btn_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										progressDialog = ProgressDialog
												.show(IPCSettingEditTrainStereo.this,
														null,
														getString(R.string.del_remote_tip));
										// close dialog after 1 second
										Thread thread = new Thread() {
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
										};
										thread.start();

										if (ActivityLiveView_v3.cameraConnection != null) {
											// The payload is eight bytes. The id bytes are copied
											// into the front and the remaining bytes stay zero.
											byte[] buffer = new byte[8];
											Arrays.fill(buffer, (byte) 0);
											byte[] idbuffer = ByteUtils
													.intToBytes(current
															.getId());
											System.arraycopy(idbuffer, 0,
													buffer, 0, idbuffer.length);
											if (ActivityLiveView_v3.cameraConnection
													.sendCommand(134,
															buffer,
															buffer.length) < 0) {
												startActivity(new Intent(
														IPCSettingEditTrainStereo.this,
														IOS_Dialog.class));
												unregisterListener();
											}
											// RESULT_OK tells the calling activity that a delete
											// was sent. It is set only when a connection exists.
											Intent apIntent = new Intent();
											setResult(RESULT_OK, apIntent);
										}
									}
								})
						.setPositiveButton(getText(R.string.btn_no),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;
			}
		}
	};

	/**
	 * Runs the reply handling on the handler's thread. Each case reads the raw reply bytes from
	 * the "data" entry that onResponse put into the bundle.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			switch (msg.what) {
			// Reply 119 carries the entry list. The old list is dropped first, so a reply that is
			// rejected or fails to parse leaves schedules null, and button taps then do nothing.
			case 119: {
				if (device == null) {
					break;
				}
				
				if (device.schedules != null) {
				    for (AuthInfo authInfo : device.schedules)
				    {
				    }
					
					device.schedules.clear();
					device.schedules = null;
				}

				try {
					ReplyHeader reply = new ReplyHeader(data);
					int total = reply.getTimestamp();
					// The entry count comes from the reply header's timestamp field. Zero or more
					// than 100 is rejected. Entry i starts at 12 + i*40, e.g. the third entry (i =
					// 2) starts at offset 92. A short buffer throws, which is caught and printed,
					// and the entries added so far stay in the list.
					if (total == 0 || total > 100) {
						break;
					}
					
					device.schedules = new ArrayList<AuthInfo>();
					for (int i = 0; i < total; i++) {
						// 12-byte header, then 40 bytes per entry
						AuthInfo authInfo = new AuthInfo(data, 12 + i*40);
						device.schedules.add(authInfo);
					}
				} catch (Exception e) {
					System.out.println("Exception: " + e);
				}
			}
				break;
			// Reply 153 reports a training result. A timeout of zero means success, and it is
			// applied only when the sessionId matches this device. The entry whose timestamp
			// equals ackNumber gets kind 1, so the next tap on that button offers play. A nonzero
			// value is shown to the user as the failure code.
			case 153: {
				SessionHeader session = new SessionHeader(data, 0);
				if (session.timeout == 0) {
					if (session.sessionId == device.getId()) {
						// Update
						for (AuthInfo authInfo : device.schedules) {
							if (authInfo.timestamp == session.ackNumber) {
								authInfo.kind = 1;
								break;
							}
						}
						
						// Show dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(
								IPCSettingEditTrainStereo.this);
						builder.setMessage(R.string.txt_train_button_ok);
						builder.setNeutralButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						builder.show();
					}
				} else {
					// Show dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(
							IPCSettingEditTrainStereo.this);
					builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + session.timeout);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
							});
					builder.show();
				}
			}
				break;
			
			// Opens IOS_Dialog and stops listening, but leaves this activity open.
			case 101:
				{
				startActivity(new Intent(IPCSettingEditTrainStereo.this, IOS_Dialog.class));
				unregisterListener();
			}

				break;
			}

			super.handleMessage(msg);
		}
		
	};

	/**
	 * A missing extra gives -1 and leaves device null.
	 */
	protected void loadDevice() {
		int index = getIntent().getIntExtra("intent_smartdevice_index", -1);
		if (index >= 0) {
			device = IPCSettingRemoteCtrl.devices[index];
		}
	}

	/**
	 * May be called by the connection outside the handler's thread. Posting a Message moves the
	 * work onto messageHandler. When data is null no bundle is attached, and handleMessage then
	 * reads null data.
	 */
	@Override
	public void onResponse(int msgType, Object obj, byte[] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = msgType;
		msg.obj = obj;

		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}

		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Reads device.getName(), so it needs loadDevice to have found a device.
	 */
	protected void initViews() {
		backButton = (TextView) this.findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(actionListener);

		// close and save button
		closeButton = (Button) this.findViewById(R.id.id_btn_close);
		saveButton = (Button) this.findViewById(R.id.id_btn_save);
		closeButton.setOnClickListener(actionListener);
		saveButton.setOnClickListener(actionListener);

		nameEditText = (EditText) this.findViewById(R.id.remote_text);
		deleteButton = (Button) this.findViewById(R.id.id_btn_del);
		deleteButton.setOnClickListener(actionListener);
		
		nameEditText.setText(device.getName());
		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returns false so that the editor's default handling of the action still runs
				// after the keyboard is hidden.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// done editing: drop focus and hide the keyboard
					nameEditText.clearFocus();
					IBinder binder = nameEditText.getWindowToken();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}});
		
		powerButton = (ImageButton) findViewById(R.id.img_ste_power);
		effectButton = (ImageButton) findViewById(R.id.img_ste_effect);
		surroundButton = (ImageButton) findViewById(R.id.img_ste_surround);
		muteButton = (ImageButton) findViewById(R.id.img_ste_mute);
		
		prevButton = (ImageButton) findViewById(R.id.img_ste_prev);
		playButton = (ImageButton) findViewById(R.id.img_ste_play);
		nextButton = (ImageButton) findViewById(R.id.img_ste_next);
		
		volumeUpButton = (ImageButton) findViewById(R.id.img_ste_vol_inc); 
		volumeDownButton = (ImageButton) findViewById(R.id.img_ste_vol_dec);
		
		bassUpButton = (ImageButton) findViewById(R.id.img_ste_bass_inc);
		bassDownButton = (ImageButton) findViewById(R.id.img_ste_bass_dec);
		
		trainButton1 = (ImageButton) findViewById(R.id.img_ste_1);
		trainButton2 = (ImageButton) findViewById(R.id.img_ste_2);
		trainButton3 = (ImageButton) findViewById(R.id.img_ste_3);
		
		// All fourteen image buttons share one listener. commandForId tells them apart by view id.
		powerButton.setOnClickListener(trainButtonListener);
		effectButton.setOnClickListener(trainButtonListener);
		surroundButton.setOnClickListener(trainButtonListener);
		muteButton.setOnClickListener(trainButtonListener);
		
		playButton.setOnClickListener(trainButtonListener);
		prevButton.setOnClickListener(trainButtonListener);
		nextButton.setOnClickListener(trainButtonListener);
		
		volumeUpButton.setOnClickListener(trainButtonListener);
		volumeDownButton.setOnClickListener(trainButtonListener);
		
		bassUpButton.setOnClickListener(trainButtonListener);
		bassDownButton.setOnClickListener(trainButtonListener);
		
		trainButton1.setOnClickListener(trainButtonListener);
		trainButton2.setOnClickListener(trainButtonListener);
		trainButton3.setOnClickListener(trainButtonListener);
}
	
	/**
	 * Both this method and unregisterListener do nothing while the shared connection is null.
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ipc_setting_edit_stereo);
		
		device = null;

		loadDevice();

		initViews();

		// Registered before the list request below is sent, so that the 119 reply can reach
		// onResponse.
		registerListener();		
		
		// query schedules
		if (device != null) {
			// The device id goes out as command 118, which requests the entry list. The request is
			// skipped when there is no device or connection, and a negative send result closes the
			// screen.
			final byte[] buffer = IntEncoder.encodeInt(device.getId());
			if (ActivityLiveView_v3.cameraConnection != null
					&& ActivityLiveView_v3.cameraConnection.sendCommand(
							118, buffer,
							buffer.length) < 0) {
				startActivity(new Intent(this, IOS_Dialog.class)); 
				unregisterListener();
				finish();
			}
		}		
	}

	@Override
	protected void onDestroy() {
		// Removes this activity from the connection's listeners so replies are not delivered to it
		// after it is gone.
		unregisterListener();
		super.onDestroy();
	}
	
}
