/*
 * Binds a TV remote layout to one set-top device of a camera connection: every button is tagged
 * with the device id and shares one click listener and one long-click listener. A short press
 * finds the device again by that id in connection.setTopBoxItems, checks privilege level 2, then
 * either sends command 181 with the id (name button) or turns the button into a key code through
 * keyCodeForButton and sends it with SettingSender. For mode 2 devices a key is sent only if a
 * schedule entry with that key has kind 1; otherwise the user is offered training, which hands the
 * device to the live view and calls ParamSender. A long press on the name button asks to send
 * command 180, and on other buttons of a mode 2 device offers training. The selectedDevice field
 * carries the device from a long press to its confirmation dialog.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;

import java.util.Arrays;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The constructor only binds views; all later work happens in the two listener fields, which read
 * the shared context, connection and liveView set here.
 */
public class TvRemotePanel2 {
	private Context context;
	private CameraConnection connection;
	private ActivityLiveView_v3 liveView;
	/**
	 * Starts as the constructor's device, then each long press overwrites it with the last device
	 * matching the tag, or null if none matches. The command 180 dialog reads it when OK is
	 * pressed, not when the dialog opened.
	 */
	private CommandFrame selectedDevice;

	/**
	 * Expects linear to contain every id looked up below, with the widget types the casts name.
	 * Both listener fields are already assigned when this body runs, because Java runs field
	 * initializers before the constructor body.
	 */
	public TvRemotePanel2(Context ctx, ActivityLiveView_v3 lv,
			CameraConnection conn, View linear, CommandFrame remote) {
		context = ctx;
		connection = conn;
		liveView = lv;
		selectedDevice = remote;

		ImageButton powerBtn = (ImageButton) linear.findViewById(R.id.power);
		Button tvNameBtn = (Button) linear.findViewById(R.id.btn_tv_name);
		Button channelIncBtn = (Button) linear.findViewById(R.id.btn_tv_ch_inc);
		Button channelDecBtn = (Button) linear.findViewById(R.id.btn_tv_ch_dec);
		Button volIncBtn = (Button) linear.findViewById(R.id.btn_tv_vol_inc);
		Button volDecBtn = (Button) linear.findViewById(R.id.btn_tv_vol_dec);
		Button leftBtn = (Button) linear.findViewById(R.id.btn_tv_left);
		Button rightBtn = (Button) linear.findViewById(R.id.btn_tv_right);
		Button upBtn = (Button) linear.findViewById(R.id.btn_tv_up);
		Button downBtn = (Button) linear.findViewById(R.id.btn_tv_down);
		Button okBtn = (Button) linear.findViewById(R.id.btn_tv_ok);

		ImageButton avBtn = (ImageButton) linear.findViewById(R.id.btn_tv_av);
		ImageButton menuBtn = (ImageButton) linear
				.findViewById(R.id.btn_tv_menu);
		ImageButton homeBtn = (ImageButton) linear
				.findViewById(R.id.btn_tv_home);
		ImageButton muteBtn = (ImageButton) linear
				.findViewById(R.id.btn_tv_mute);
		ImageButton backBtn = (ImageButton) linear
				.findViewById(R.id.btn_tv_back);

		ImageButton keyboard1Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_1);
		ImageButton keyboard2Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_2);
		ImageButton keyboard3Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_3);
		ImageButton keyboard4Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_4);
		ImageButton keyboard5Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_5);
		ImageButton keyboard6Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_6);
		ImageButton keyboard7Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_7);
		ImageButton keyboard8Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_8);
		ImageButton keyboard9Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_9);
		ImageButton keyboard0Btn = (ImageButton) linear
				.findViewById(R.id.btn_tv_0);
		ImageButton keyboardBackspaceBtn = (ImageButton) linear
				.findViewById(R.id.btn_tv_backspace);
		ImageButton keyboardEnterBtn = (ImageButton) linear
				.findViewById(R.id.btn_tv_change);

		// Each button carries only the device id. The handlers look the CommandFrame up in
		// connection.setTopBoxItems on every event, so they act on whatever entry holds that id at
		// that moment rather than on the object passed in here.
		tvNameBtn.setTag(new Integer(remote.getId()));
		powerBtn.setTag(new Integer(remote.getId()));
		channelIncBtn.setTag(new Integer(remote.getId()));
		channelDecBtn.setTag(new Integer(remote.getId()));
		volIncBtn.setTag(new Integer(remote.getId()));
		volDecBtn.setTag(new Integer(remote.getId()));
		leftBtn.setTag(new Integer(remote.getId()));
		upBtn.setTag(new Integer(remote.getId()));
		rightBtn.setTag(new Integer(remote.getId()));
		downBtn.setTag(new Integer(remote.getId()));
		okBtn.setTag(new Integer(remote.getId()));

		avBtn.setTag(new Integer(remote.getId()));
		menuBtn.setTag(new Integer(remote.getId()));
		homeBtn.setTag(new Integer(remote.getId()));
		backBtn.setTag(new Integer(remote.getId()));
		muteBtn.setTag(new Integer(remote.getId()));

		keyboard1Btn.setTag(new Integer(remote.getId()));
		keyboard2Btn.setTag(new Integer(remote.getId()));
		keyboard3Btn.setTag(new Integer(remote.getId()));
		keyboard4Btn.setTag(new Integer(remote.getId()));
		keyboard5Btn.setTag(new Integer(remote.getId()));
		keyboard6Btn.setTag(new Integer(remote.getId()));
		keyboard7Btn.setTag(new Integer(remote.getId()));
		keyboard8Btn.setTag(new Integer(remote.getId()));
		keyboard9Btn.setTag(new Integer(remote.getId()));
		keyboard0Btn.setTag(new Integer(remote.getId()));

		keyboardBackspaceBtn.setTag(new Integer(remote.getId()));
		keyboardEnterBtn.setTag(new Integer(remote.getId()));

		// The name button shows the device name. Both listeners tell it apart from the key buttons
		// by comparing v.getId() with R.id.btn_tv_name before mapping any key code.
		tvNameBtn.setText(remote.getName());
		tvNameBtn.setOnClickListener(clickListener);
		tvNameBtn.setOnLongClickListener(longClickListener);

		powerBtn.setOnClickListener(clickListener);
		powerBtn.setOnLongClickListener(longClickListener);

		channelIncBtn.setOnClickListener(clickListener);
		channelIncBtn.setOnLongClickListener(longClickListener);

		channelDecBtn.setOnClickListener(clickListener);
		channelDecBtn.setOnLongClickListener(longClickListener);

		volIncBtn.setOnClickListener(clickListener);
		volIncBtn.setOnLongClickListener(longClickListener);

		volDecBtn.setOnClickListener(clickListener);
		volDecBtn.setOnLongClickListener(longClickListener);

		leftBtn.setOnClickListener(clickListener);
		leftBtn.setOnLongClickListener(longClickListener);

		rightBtn.setOnClickListener(clickListener);
		rightBtn.setOnLongClickListener(longClickListener);

		upBtn.setOnClickListener(clickListener);
		upBtn.setOnLongClickListener(longClickListener);

		downBtn.setOnClickListener(clickListener);
		downBtn.setOnLongClickListener(longClickListener);

		okBtn.setOnClickListener(clickListener);
		okBtn.setOnLongClickListener(longClickListener);

		avBtn.setOnClickListener(clickListener);
		avBtn.setOnLongClickListener(longClickListener);

		menuBtn.setOnClickListener(clickListener);
		menuBtn.setOnLongClickListener(longClickListener);

		homeBtn.setOnClickListener(clickListener);
		homeBtn.setOnLongClickListener(longClickListener);

		backBtn.setOnClickListener(clickListener);
		backBtn.setOnLongClickListener(longClickListener);

		muteBtn.setOnClickListener(clickListener);
		muteBtn.setOnLongClickListener(longClickListener);

		keyboard1Btn.setOnClickListener(clickListener);
		keyboard1Btn.setOnLongClickListener(longClickListener);

		keyboard2Btn.setOnClickListener(clickListener);
		keyboard2Btn.setOnLongClickListener(longClickListener);

		keyboard3Btn.setOnClickListener(clickListener);
		keyboard3Btn.setOnLongClickListener(longClickListener);

		keyboard4Btn.setOnClickListener(clickListener);
		keyboard4Btn.setOnLongClickListener(longClickListener);

		keyboard5Btn.setOnClickListener(clickListener);
		keyboard5Btn.setOnLongClickListener(longClickListener);

		keyboard6Btn.setOnClickListener(clickListener);
		keyboard6Btn.setOnLongClickListener(longClickListener);

		keyboard7Btn.setOnClickListener(clickListener);
		keyboard7Btn.setOnLongClickListener(longClickListener);

		keyboard8Btn.setOnClickListener(clickListener);
		keyboard8Btn.setOnLongClickListener(longClickListener);

		keyboard9Btn.setOnClickListener(clickListener);
		keyboard9Btn.setOnLongClickListener(longClickListener);

		keyboard0Btn.setOnClickListener(clickListener);
		keyboard0Btn.setOnLongClickListener(longClickListener);

		keyboardBackspaceBtn.setOnClickListener(clickListener);
		keyboardBackspaceBtn.setOnLongClickListener(longClickListener);

		keyboardEnterBtn.setOnClickListener(clickListener);
		keyboardEnterBtn.setOnLongClickListener(longClickListener);
	}

	/**
	 * Handles a short press. It gives feedback, looks up the device and checks privilege, then
	 * takes one of three paths: command 181 for the name button, a direct key send, or the
	 * training prompt for a mode 2 key whose entry is not kind 1.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CommandFrame remote = null;

			Integer id = (Integer) v.getTag();
			// Sound and a 150 ms vibration come before any check, so the user feels the press even
			// when it ends up doing nothing.
			v.playSoundEffect(SoundEffectConstants.CLICK);
			ActivityMain.vibrator.vibrate(150);

			// Stops at the first device whose id equals the tag. The Integer tag is unboxed for
			// ==, so values compare numerically rather than by reference.
			for (CommandFrame r : connection.setTopBoxItems) {
				if (r.getId() == id) {
					remote = r;
					break;
				}
			}

			if (remote == null) {
				return;
			}

			// Level 2 is required for every short press, the name button included.
			if (!liveView.hasPrivilege(connection, 2)) {
				DialogHelper
						.showMessage(context,
								context.getText(R.string.tips),
								context.getText(R.string.txt_auth_user_privilege_limit),
								context.getText(R.string.btn_ok));
				return;
			}

			if (v.getId() == R.id.btn_tv_name) {
				// The buffer has room for 8 bytes but only the 4 id bytes are appended, so
				// toByteArray gives a 4-byte payload and the length passed is 4.
				ByteArrayBuffer ba = new ByteArrayBuffer(8);
				byte[] buffer = ByteUtils.intToBytes(id);
				ba.append(buffer, 0, 4);
				connection.sendCommand(181,
						ba.toByteArray(), ba.toByteArray().length);
				return;
			}

			// A result of -1 covers backspace, change and any id not in the switch. Those presses
			// return without sending anything or showing a message.
			int keyCode = keyCodeForButton(v.getId());

			if (keyCode == -1) {
				return;
			}

			// A mode 2 device needs a schedule entry whose timestamp equals the key code. A null
			// schedule list or a missing entry ends the press silently. Any other mode sends the
			// key without these checks.
			if (remote.getMode() == 2) {
				if (remote.schedules != null) {
					AuthInfo findSchedule = null;
					for (AuthInfo sc : remote.schedules) {
						if (sc.timestamp == keyCode) {
							findSchedule = sc;
							break;
						}
					}

					if (findSchedule == null) {
						return;
					}

					// Kind 1 sends at once. Every other kind falls through to the training prompt.
					if (findSchedule.kind == 1) {
						new SettingSender(liveView, connection)
								.sendSetting(id, keyCode);
						return;
					}

					// The button has not been trained yet: offer to train it.
					final int tag = id;
					final int key = keyCode;
					// The action sits on the negative slot labelled OK, and the positive slot
					// labelled Cancel does nothing. Swapping these two setters would swap which
					// side starts training.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(context
							.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button_not_trained);
					builder.setNegativeButton(
							context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The device and schedule entry are looked up again when OK is
									// pressed, because the list may have changed while the dialog
									// was open. If either has gone, the dialog just closes.
									CommandFrame remote = null;

									for (CommandFrame r : connection.setTopBoxItems) {
										if (r.getId() == tag) {
											remote = r;
											break;
										}
									}

									if (remote == null) {
										return;
									}

									if (remote.schedules != null) {
										AuthInfo findSchedule = null;
										for (AuthInfo sc : remote.schedules) {
											if (sc.timestamp == key) {
												findSchedule = sc;
												break;
											}
										}

										if (findSchedule == null) {
											return;
										}

										// The device is given to the live view before sending, and
										// ParamSender receives that same live view together with
										// the device id and key.
										liveView.setTrainingDevice(remote);

										new ParamSender(liveView, connection)
												.sendParams(tag, key);
									}

								}
							});

					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.create().show();
				}
			} else {
				// No schedule check here. For example, volume up on a mode 1 device calls
				// sendSetting(id, 18).
				new SettingSender(liveView, connection).sendSetting(id,
						keyCode);
			}
		}
	};

	/**
	 * Every path returns true, errors included. Android then treats the long press as consumed, so
	 * the short-click listener does not also run for the same touch.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				System.out.println("long click");
				// With no connection there is no device list to search, so the press ends before
				// any lookup.
				if (connection == null) {
					return true;
				}

				if (v.getId() == R.id.btn_tv_name) {
					final int tag = (Integer) v.getTag();

					// The last matching device wins.
					selectedDevice = null;
					for (CommandFrame r : connection.setTopBoxItems) {
						if (r.getId() == tag) {
							selectedDevice = r;
						}
					}

					if (selectedDevice == null) {
						return true;
					}

					// The name button needs only level 1 for a long press, one below the level a
					// short press needs.
					if (!liveView.hasPrivilege(connection, 1)) {
						DialogHelper
								.showMessage(context,
										context.getText(R.string.tips),
										context.getText(R.string.txt_auth_user_privilege_limit),
										context.getText(R.string.btn_ok));
						return true;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(context
							.getText(R.string.txt_ptz_preset));
					builder.setMessage(context
							.getText(R.string.txt_set_sh_preset));
					builder.setNegativeButton(
							context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Payload for command 180: bytes 0 to 3 hold intToBytes of the
									// device id, byte 4 is 1, and bytes 5 to 11 stay zero, 12
									// bytes in all.
									byte[] sendBytes = new byte[12];
									Arrays.fill(sendBytes, (byte) 0);
									// Reads selectedDevice at the moment OK is pressed, so a later
									// long press on another panel item before confirming changes
									// which id is sent.
									byte[] data = ByteUtils
											.intToBytes(selectedDevice.getId());

									System.arraycopy(data, 0, sendBytes, 0,
											data.length);

									sendBytes[4] = 1;
									connection
											.sendCommand(
													180,
													sendBytes,
													sendBytes.length);

								}
							});

					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					builder.create().show();
					return true;
				} else {
					final int tag = (Integer) v.getTag();

					// The last matching device wins.
					selectedDevice = null;
					for (CommandFrame r : connection.setTopBoxItems) {
						if (r.getId() == tag) {
							selectedDevice = r;
						}
					}

					if (selectedDevice == null) {
						return true;
					}

					// Uses the same mapping as the short press, so buttons that map to -1 have no
					// long-press action.
					int keyCode = keyCodeForButton(v.getId());

					if (keyCode == -1) {
						return true;
					}

					// Only a mode 2 device with a matching schedule entry gets a dialog. Unlike
					// the short press, it is shown whatever the entry's kind, so a button that
					// already sends can be trained again. Other modes do nothing on a long press.
					if (selectedDevice.getMode() == 2) {
						if (selectedDevice.schedules != null) {
							AuthInfo findSchedule = null;
							for (AuthInfo sc : selectedDevice.schedules) {
								if (sc.timestamp == keyCode) {
									findSchedule = sc;
									break;
								}
							}

							if (findSchedule == null) {
								return true;
							}

							final int tag2 = tag;
							final int key = keyCode;
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(context
									.getText(R.string.txt_train_button_title));
							builder.setMessage(R.string.txt_train_button);
							builder.setNegativeButton(
									context.getText(R.string.btn_ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											CommandFrame remote = null;
											// Local copies of the captured finals. The lookup
											// mirrors the short-press dialog and quietly stops if
											// the device or its schedule entry has gone by the
											// time OK is pressed.
											int tag = tag2;
											int key2 = key;
											for (CommandFrame r : connection.setTopBoxItems) {
												if (r.getId() == tag) {
													remote = r;
													break;
												}
											}

											if (remote == null) {
												return;
											}

											if (remote.schedules != null) {
												AuthInfo findSchedule = null;
												for (AuthInfo sc : remote.schedules) {
													if (sc.timestamp == key2) {
														findSchedule = sc;
														break;
													}
												}

												if (findSchedule == null) {
													return;
												}

												liveView.setTrainingDevice(remote);

												new ParamSender(liveView,
														connection).sendParams(
														tag, key2);
											}

										}
									});

							builder.setPositiveButton(R.string.btn_cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {

										}
									});
							builder.create().show();
						}
					}

					return true;
				}
			} catch (Exception e) {
				// The exception is only printed. Control then reaches the final return true, so
				// the long press still counts as consumed.
				System.out.println(e);
			}

			return true;
		}
	};

	// Maps a remote button to its key code, or -1 if it sends none.
	private int keyCodeForButton(int btnId) {
		// Digits 1 to 9 map to themselves, but 0 maps to 11 because power takes 0; for example
		// R.id.btn_tv_0 returns 11. These numbers are matched against schedule timestamps and
		// passed to SettingSender and ParamSender. If a code changes, any stored schedule entry
		// that uses the old number no longer matches.
		int code = -1;
		switch (btnId) {
		case R.id.power:
			code = 0;
			break;
		case R.id.btn_tv_ch_inc:
			code = 20;
			break;
		case R.id.btn_tv_ch_dec:
			code = 21;
			break;
		case R.id.btn_tv_vol_inc:
			code = 18;
			break;
		case R.id.btn_tv_vol_dec:
			code = 19;
			break;
		case R.id.btn_tv_left:
			code = 14;
			break;
		case R.id.btn_tv_right:
			code = 16;
			break;
		case R.id.btn_tv_up:
			code = 13;
			break;
		case R.id.btn_tv_down:
			code = 17;
			break;
		case R.id.btn_tv_ok:
			code = 15;
			break;
		case R.id.btn_tv_av:
			code = 32;
			break;
		case R.id.btn_tv_menu:
			code = 22;
			break;
		case R.id.btn_tv_home:
			code = 23;
			break;
		case R.id.btn_tv_mute:
			code = 26;
			break;
		case R.id.btn_tv_back:
			code = 12;
			break;
		case R.id.btn_tv_1:
			code = 1;
			break;
		case R.id.btn_tv_2:
			code = 2;
			break;
		case R.id.btn_tv_3:
			code = 3;
			break;
		case R.id.btn_tv_4:
			code = 4;
			break;
		case R.id.btn_tv_5:
			code = 5;
			break;
		case R.id.btn_tv_6:
			code = 6;
			break;
		case R.id.btn_tv_7:
			code = 7;
			break;
		case R.id.btn_tv_8:
			code = 8;
			break;
		case R.id.btn_tv_9:
			code = 9;
			break;
		case R.id.btn_tv_0:
			code = 11;
			break;
		// Backspace and change are listed, but they return the same -1 as an id the switch does
		// not know.
		case R.id.btn_tv_backspace:
			code = -1;
			break;
		case R.id.btn_tv_change:
			code = -1;
			break;
		}
		return code;
	}

}
