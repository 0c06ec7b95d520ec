/*
 * Builds the air-conditioner remote panel: the constructor fills the temperature labels from the
 * device's data bytes, tags each button with the device id and attaches the shared click and
 * long-click listeners. On a click, the listener looks the device up again by that id in the
 * connection's list, checks the user's privilege and builds a command. Devices in mode 2 replay or
 * train learned buttons through SettingSender and ParamSender; other devices get a 20-byte state
 * frame, sent as command 154, with the pressed button's change applied. The threshold stored on
 * the device carries the set temperature from one click to the next.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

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

public class AirconPanel {

	/**
	 * Used to show dialogs and load string resources.
	 */
	private Context context;

	/**
	 * Holds the list of air-conditioner devices and sends every command; if null, the click
	 * listener returns before doing anything.
	 */
	private CameraConnection connection;

	private ActivityLiveView_v3 liveView;

	/**
	 * The device the panel was built for; the listeners do not use it and look devices up by the
	 * tag id instead.
	 */
	private CommandFrame device;

	/**
	 * Updated by the temperature buttons so the label matches the value just sent.
	 */
	private TextView tempText;

	/**
	 * Shared by every button on the panel; the pressed view's id decides the action and its tag
	 * gives the device id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer devid = (Integer) v.getTag();

			if (connection == null) {
				return;
			}

			// A plain click needs privilege level 2, while the long-click paths below ask for
			// level 1.
			if (!liveView.hasPrivilege(connection, 2)) {
				DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit),
						context.getText(R.string.btn_ok));
				return;
			}
			CommandFrame dev = null;
			// The loop has no break, so if two items share the id, the last one is used.
			for (CommandFrame item : connection.airConditionerItems) {
				if (item.getId() == devid) {
					dev = item;
				}
			}

			if (dev == null) {
				return;
			}

			// Sound and vibration run only after the connection, privilege and device checks have
			// passed.
			v.playSoundEffect(SoundEffectConstants.CLICK);
			ActivityMain.vibrator.vibrate(150);

			Log.i("ActivityLiveView", "btnListener_ac devid=" + devid);

			AuthInfo sch = null;

			// Mode 2 devices are driven by learned buttons: each button index is matched to a
			// schedule entry whose timestamp field holds that index.
			if (dev.getMode() == 2) {
				if (v.getId() == R.id.btn_ac_name) {
					// Payload is just the 4-byte device id, and the same command 181 is sent for
					// the name button in the other path as well.
					ByteArrayBuffer data = new ByteArrayBuffer(8);
					data.append(ByteUtils.intToBytes(devid), 0, 4);

					connection.sendCommand(181, data.toByteArray(), data.toByteArray().length);
					return;
				}

				final int buttonIndex = indexForButton(v.getId());
				if (buttonIndex == -1) {
					return;
				}

				if (dev.schedules != null) {
					for (AuthInfo s : dev.schedules) {
						if (s.timestamp == buttonIndex) {
							sch = s;
							break;
						}
					}
				}

				// Buttons with no matching schedule entry do nothing; for example, the sway button
				// maps to -1 and returns earlier.
				if (sch == null) {
					return;
				}

				if (sch.kind == 1) { // is trained
					SettingSender settingSender = new SettingSender(liveView, connection);
					settingSender.sendSetting(devid, buttonIndex);
				} else {
					// Copied into a final local so the dialog's inner listener can read it.
					final int tag = buttonIndex;

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button_not_trained);
					// The negative button is labelled OK and starts training; the positive one is
					// labelled cancel and does nothing.
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The device and its schedule entry are looked up again when OK is
							// pressed rather than reusing the ones found at click time; if either
							// is gone, nothing is sent.
							CommandFrame deviceItem = null;
							for (CommandFrame item : connection.airConditionerItems) {
								if (item.getId() == devid) {
									deviceItem = item;
									break;
								}
							}

							if (deviceItem == null || deviceItem.schedules == null) {
								return;
							}

							AuthInfo sch = null;
							for (AuthInfo s : deviceItem.schedules) {
								if (s.timestamp == tag) {
									sch = s;
									break;
								}
							}

							if (sch == null) {
								return;
							}

							// The live view is told which device is being trained before the
							// training parameters go out.
							liveView.setTrainingDevice(deviceItem);

							ParamSender paramSender = new ParamSender(liveView, connection);
							paramSender.sendParams(devid, tag);
						}
					});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					builder.create().show();
				}

				return;
			}

			// Starts from the threshold the constructor clamped to 16..30, or from the value a
			// previous temperature click stored.
			int temp = dev.getThreshold();
			// Frame layout: 4-byte device id, bytes 0, 7, 0, 0, then 7 bytes of data_C and 5 zero
			// bytes, 20 bytes in total.
			ByteArrayBuffer data = new ByteArrayBuffer(20);
			byte[] byte_0 = { (byte) 0x0 };
			byte[] byte_7 = { (byte) 0x7 };

			data.append(ByteUtils.intToBytes(devid), 0, 4);
			data.append(byte_0, 0, 1);
			data.append(byte_7, 0, 1);
			data.append(byte_0, 0, 1);
			data.append(byte_0, 0, 1);

			// The button cases below write directly into the array getDataC returns before its
			// first 7 bytes are copied into the frame.
			byte data_C[] = dev.getDataC();

			int buttonId = v.getId();
			switch (buttonId) {
			case R.id.btn_ac_name: {
				ByteArrayBuffer nameData = new ByteArrayBuffer(8);
				nameData.append(ByteUtils.intToBytes(devid), 0, 4);

				connection.sendCommand(181, nameData.toByteArray(), nameData.toByteArray().length);
			}
				return;

			case R.id.btn_power_on: {
				// Power buttons put the on/off value in byte 4 and 1 in byte 5; every case sets
				// byte 5 to a value of its own.
				data_C[4] = (byte) 0x1;
				Log.i("ActivityLiveView", "btnListener_ac EBAC_POWER_ON");
				data_C[5] = (byte) 0x1;
			}
				break;

			case R.id.btn_power_off: {
				data_C[4] = (byte) 0x0;
				Log.i("ActivityLiveView", "btnListener_ac EBAC_POWER_OFF");
				data_C[5] = (byte) 0x1;
			}
				break;

			case R.id.btn_sway: {
				Log.i("ActivityLiveView", "btnListener_ac EBAC_AIR_DIRECT_MANUAL");
				// Byte 2 cycles 1 → 2 → 3 → 1; any other value restarts at 2.
				if (data_C[2] == (byte) 0x01) {
					data_C[2] = (byte) 0x02;
				} else if (data_C[2] == (byte) 0x02) {
					data_C[2] = (byte) 0x03;
				} else if (data_C[2] == (byte) 0x03) {
					data_C[2] = (byte) 0x01;
				} else {
					data_C[2] = (byte) 0x02;
				}

				data_C[5] = (byte) 0x4;
			}
				break;

			case R.id.img_auto: {
				Log.i("AC", "Mode Auto");
				// Each mode button writes 2 into byte 5 and its own code into byte 6, as the log
				// lines name them.
				data_C[5] = (byte) 0x2;
				data_C[6] = (byte) 0x1;
			}
				break;
			case R.id.img_coldair: {
				Log.i("AC", "Mode Cool");
				data_C[5] = (byte) 0x2;
				data_C[6] = (byte) 0x2;
			}
				break;
			case R.id.img_deh: {
				Log.i("AC", "Mode Dehumid");
				data_C[5] = (byte) 0x2;
				data_C[6] = (byte) 0x3;
			}
				break;
			case R.id.img_hotair: {
				Log.i("AC", "Mode Heat");
				data_C[5] = (byte) 0x2;
				data_C[6] = (byte) 0x5;
			}
				break;
			case R.id.img_blast: {
				Log.i("AC", "Mode Blast");
				data_C[5] = (byte) 0x2;
				data_C[6] = (byte) 0x4;
			}
				break;
			case R.id.id_img_temp_inc: {
				// The set temperature stays within 16..30: from 25, a press gives 26, byte 0 = 26
				// and byte 5 = 6, while at 30 the branch is skipped and the frame is sent with
				// data_C as it stood.
				if (temp < 30) {
					temp += 1;
					tempText.setText(temp + "\u02DAc");
					Log.i("AC", "temp up, set temp to " + temp);
					data_C[0] = (byte) temp;
					data_C[5] = (byte) 0x6;

					dev.setThreshold(temp);
				}
			}
				break;
			case R.id.id_img_temp_dec: {
				if (temp > 16) {
					temp -= 1;
					tempText.setText(temp + "\u02DAc");
					Log.i("AC", "temp down, set temp to " + temp);
					data_C[0] = (byte) temp;
					data_C[5] = (byte) 0x7;

					dev.setThreshold(temp);
				}
			}
				break;
			case R.id.id_img_air_speed: {
				Log.i("AC", "Air speed");
				data_C[5] = (byte) 0x3;
				// Byte 1 cycles 1 → 2 → 3 → 4 → 1; any other value resets to 1.
				if (data_C[1] == (byte) 0x1) {
					data_C[1] = (byte) 0x2;
				} else if (data_C[1] == (byte) 0x2) {
					data_C[1] = (byte) 0x3;
				} else if (data_C[1] == (byte) 0x3) {
					data_C[1] = (byte) 0x4;
				} else if (data_C[1] == (byte) 0x4) {
					data_C[1] = (byte) 0x1;
				} else {
					data_C[1] = (byte) 0x1;
				}
			}
				break;
			default:
				break;
			}

			// Only the first 7 bytes of data_C go into the frame, so data_C must hold at least 7
			// bytes.
			data.append(data_C, 0, 7);
			for (int i = 0; i < 5; i++) {
				data.append(byte_0, 0, 1);
			}

			int cmdType = 154;
			connection.sendCommand(cmdType, data.toByteArray(), data.toByteArray().length);

			// The send animation runs only on the state-frame path; the mode 2 and name-button
			// paths return before it.
			liveView.playSendAnimation();
		};
	};

	/**
	 * Always returns true, so the long press is consumed and no click follows it.
	 */
	private View.OnLongClickListener buttonLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				System.out.println("long click");

				int buttonId = v.getId();

				switch (buttonId) {

				case R.id.btn_ac_name: {
					if (connection == null) {
						return true;
					}

					// Only privilege level 1 is required here, unlike the level 2 needed for a
					// normal click.
					if (!liveView.hasPrivilege(connection, 1)) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit),
								context.getText(R.string.btn_ok));
						return true;
					}

					final int devid = (Integer) v.getTag();
					CommandFrame dev = null;
					for (CommandFrame item : connection.airConditionerItems) {
						if (item.getId() == devid) {
							dev = item;
						}
					}

					if (dev == null) {
						return true;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getText(R.string.txt_ptz_preset));
					builder.setMessage(context.getText(R.string.txt_set_sh_preset));
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// 12-byte payload for command 180: device id in bytes 0..3, 1 in byte
							// 4, and zeros after it.
							byte[] data = new byte[12];
							Arrays.fill(data, (byte) 0);

							byte[] deviceIdBytes = ByteUtils.intToBytes(devid);
							System.arraycopy(deviceIdBytes, 0, data, 0, deviceIdBytes.length);

							data[4] = 1;

							connection.sendCommand(180, data, data.length);
						}
					});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// do nothing
						}
					});
					builder.create().show();

					return true;
				}

				// For other buttons this offers training of the pressed button on a mode 2 device,
				// re-checking the device and schedule entry when OK is pressed, just as the click
				// path does for untrained buttons.
				default: {
					int devid = (Integer) v.getTag();

					CommandFrame dev = null;
					for (CommandFrame item : connection.airConditionerItems) {
						if (item.getId() == devid) {
							dev = item;
						}
					}

					if (dev == null) {
						return true;
					}

					if (!liveView.hasPrivilege(connection, 1)) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit),
								context.getText(R.string.btn_ok));
						return true;
					}

					final int buttonIndex = indexForButton(v.getId());
					if (buttonIndex == -1) {
						return true;
					}

					if (dev.getMode() != 2) {
						return true;
					}

					AuthInfo sch = null;
					if (dev.schedules != null) {
						for (AuthInfo s : dev.schedules) {
							if (s.timestamp == buttonIndex) {
								sch = s;
								break;
							}
						}
					}

					if (sch == null) {
						return true;
					}

					final int tag = buttonIndex;

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button);
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							CommandFrame deviceItem = null;
							for (CommandFrame item : connection.airConditionerItems) {
								if (item.getId() == devid) {
									deviceItem = item;
									break;
								}
							}

							if (deviceItem == null || deviceItem.schedules == null) {
								return;
							}

							AuthInfo sch = null;
							for (AuthInfo s : deviceItem.schedules) {
								if (s.timestamp == tag) {
									sch = s;
									break;
								}
							}

							if (sch == null) {
								return;
							}

							liveView.setTrainingDevice(deviceItem);

							ParamSender paramSender = new ParamSender(liveView, connection);
							paramSender.sendParams(devid, tag);
						}
					});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// do nothing
						}
					});
					builder.create().show();
				}
					break;
				}
			} catch (Exception e) {
				// Any exception thrown here, such as a cast failure on the tag, is printed and the
				// method still returns true.
				System.out.println(e);
			}

			return true;
		}
	};

	/**
	 * Views are looked up in the given layout; if device is null, the constructor returns before
	 * any label, tag or listener is set.
	 */
	public AirconPanel(Context context, ActivityLiveView_v3 liveView, CameraConnection connection, View view, CommandFrame device) {
		this.context = context;
		this.connection = connection;
		this.liveView = liveView;
		this.device = device;

		ImageButton btn_coldair, btn_hotair, btn_blast, btn_deh, btn_auto, btn_inc, btn_dec, btn_on, btn_off, btn_sway, btn_airspeed;

		btn_coldair = (ImageButton) view.findViewById(R.id.img_coldair);
		btn_hotair = (ImageButton) view.findViewById(R.id.img_hotair);
		btn_blast = (ImageButton) view.findViewById(R.id.img_blast);
		btn_deh = (ImageButton) view.findViewById(R.id.img_deh);
		btn_auto = (ImageButton) view.findViewById(R.id.img_auto);
		btn_inc = (ImageButton) view.findViewById(R.id.id_img_temp_inc);
		btn_dec = (ImageButton) view.findViewById(R.id.id_img_temp_dec);
		btn_on = (ImageButton) view.findViewById(R.id.btn_power_on);
		btn_off = (ImageButton) view.findViewById(R.id.btn_power_off);
		btn_sway = (ImageButton) view.findViewById(R.id.btn_sway);
		btn_airspeed = (ImageButton) view.findViewById(R.id.id_img_air_speed);

		tempText = (TextView) view.findViewById(R.id.id_tv_set_temp);

		// Same view id as tempText, so both names refer to one label.
		TextView tvesetTmp = (TextView) view.findViewById(R.id.id_tv_set_temp);
		TextView tvTmpRel = (TextView) view.findViewById(R.id.id_tv_temp_real);
		Button btn_ac_name = (Button) view.findViewById(R.id.btn_ac_name);

		if (this.device == null) {
			return;
		}

		byte data_C[] = this.device.getDataC();
		// Byte 0 of the device data holds the set temperature; a value outside 16..30, for example
		// 0, is shown and stored as 25.
		int temp = data_C[0];

		if (temp < 16 || temp > 30)
			temp = 25;
		this.device.setThreshold(temp);

		tvesetTmp.setText(temp + "\u02DAc");

		// The actual-temperature label uses the connection's schedule info when present, and
		// otherwise repeats the set temperature.
		if (this.connection.scheduleInfo != null)
			temp = this.connection.scheduleInfo.temperature;

		tvTmpRel.setText(temp + "\u02DAc");

		// Each tag holds the device id that the listeners use to find the device in the
		// connection's list at click time.
		btn_sway.setTag(this.device.getId());
		btn_coldair.setTag(this.device.getId());
		btn_hotair.setTag(this.device.getId());
		btn_blast.setTag(this.device.getId());
		btn_deh.setTag(this.device.getId());
		btn_auto.setTag(this.device.getId());
		btn_inc.setTag(this.device.getId());
		btn_dec.setTag(this.device.getId());
		btn_airspeed.setTag(this.device.getId());
		btn_on.setTag(this.device.getId());
		btn_off.setTag(this.device.getId());
		btn_ac_name.setTag(this.device.getId());

		btn_sway.setOnClickListener(buttonClickListener);
		btn_coldair.setOnClickListener(buttonClickListener);
		btn_hotair.setOnClickListener(buttonClickListener);
		btn_blast.setOnClickListener(buttonClickListener);
		btn_deh.setOnClickListener(buttonClickListener);
		btn_auto.setOnClickListener(buttonClickListener);
		btn_inc.setOnClickListener(buttonClickListener);
		btn_dec.setOnClickListener(buttonClickListener);
		btn_airspeed.setOnClickListener(buttonClickListener);
		btn_on.setOnClickListener(buttonClickListener);
		btn_off.setOnClickListener(buttonClickListener);
		btn_ac_name.setText(this.device.getName());
		btn_ac_name.setOnClickListener(buttonClickListener);
		// Only the name button gets the long-click listener.
		btn_ac_name.setOnLongClickListener(buttonLongClickListener);
	}

	// Maps a button's view id to the index of its learned command, or -1 if it has none.
	private int indexForButton(int resourceId) {
		// Of the buttons the constructor wires, only power on/off and the cool, dehumidify, blast
		// and heat modes return an index; auto, sway, air speed and the temperature arrows return
		// -1.
		switch (resourceId) {
		case R.id.btn_power_on:
			return 0;
		case R.id.btn_power_off:
			return 1;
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
		case R.id.img_coldair:
			return 3;
		case R.id.img_deh:
			return 4;
		case R.id.img_blast:
			return 5;
		case R.id.img_hotair:
			return 6;
		default:
			return -1;
		}
	}
}
