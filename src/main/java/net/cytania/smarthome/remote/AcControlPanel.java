/*
 * Turns taps and long presses on an air-conditioner control view into command frames sent over a
 * CameraConnection. A short tap either builds a 20-byte state frame from the device's seven-byte
 * data array, or, when the device's mode is 2, replays a stored per-button entry or offers to
 * learn it. A long press on the name button asks before sending a 0xb4 frame, and a long press on
 * a mode or temperature button asks before starting learning through ParamSender. Each listener
 * finds the device again by the integer id stored in the view's tag, so it always works on the
 * connection's current airConditionerItems list.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.AuthInfo;

import java.util.Arrays;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class AcControlPanel {

	/**
	 * Source of the live airConditionerItems list and the channel for every sendCommand call; both
	 * listeners give up when it is null.
	 */
	private CameraConnection connection;
	private ActivityLiveView_v3 activity;
	private Context context;

	/**
	 * Rewritten with the new setpoint and a "˚c" suffix whenever a temperature step is accepted.
	 */
	private TextView tempLabel;
	/**
	 * Used only while binding, to supply the tag id and the name-button label; clicks look the
	 * device up again by that id instead of using this object.
	 */
	private CommandFrame acDevice;

	/**
	 * Binds the views at once, so parent must already hold every view ID that bindButtons looks
	 * up.
	 */
	public AcControlPanel(Context context, ActivityLiveView_v3 activity, CameraConnection connection, View parent, CommandFrame acDevice) {
		this.context = context;
		this.connection = connection;
		this.activity = activity;
		this.acDevice = acDevice;

		bindButtons(parent);
	}

	/**
	 * Maps a view ID to the slot number used to match a stored entry by its timestamp field, and
	 * returns -1 for any other view; no view maps to 2 or to 7–12.
	 */
	private int indexOfButton(int btnId) {
		int buttonIndex = -1;
		switch (btnId) {
		case R.id.btn_power_on:
			buttonIndex = 0;
			break;
		case R.id.btn_power_off:
			buttonIndex = 1;
			break;
		case R.id.img_coldair:
			buttonIndex = 3;
			break;
		case R.id.img_deh:
			buttonIndex = 4;
			break;
		case R.id.img_blast:
			buttonIndex = 5;
			break;
		case R.id.img_hotair:
			buttonIndex = 6;
			break;
		// The eight temperature labels run from 21 to 28 and take slots 13 to 20, so each slot is
		// the temperature minus 8; for example, tv_temp_24 gives 16.
		case R.id.tv_temp_21:
			buttonIndex = 13;
			break;
		case R.id.tv_temp_22:
			buttonIndex = 14;
			break;
		case R.id.tv_temp_23:
			buttonIndex = 15;
			break;
		case R.id.tv_temp_24:
			buttonIndex = 16;
			break;
		case R.id.tv_temp_25:
			buttonIndex = 17;
			break;
		case R.id.tv_temp_26:
			buttonIndex = 18;
			break;
		case R.id.tv_temp_27:
			buttonIndex = 19;
			break;
		case R.id.tv_temp_28:
			buttonIndex = 20;
			break;
		}
		return buttonIndex;
	}

	/**
	 * Shared by every bound view, and it depends on each view's tag holding the device id as an
	 * Integer.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			final Integer devid = (Integer) v.getTag();
			if (connection == null)
				return;

			// A tap needs privilege level 2. A long press only checks level 1.
			boolean hasControlPermission = activity.hasPrivilege(connection, 2);
			if (!hasControlPermission) {
				// just tell user the permission is not enough
				DialogHelper.showMessage(context, context.getText(R.string.tips),
						context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
				return;
			}

			CommandFrame tmpCheckDev = null;
			// No break here, so if several items share the id, the last one wins.
			for (CommandFrame dev : connection.airConditionerItems) {
				if (dev.getId() == devid)
					tmpCheckDev = dev;
			}

			// check if the device still exists
			if (tmpCheckDev == null) {
				return;
			}

			v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			ActivityMain.vibrator.vibrate(150L);
			Log.i("ActivityLiveView", "btnListener_ac devid=" + devid);

			// Any mode other than 2 sends the device's state directly. Mode 2 works from stored
			// per-button entries instead.
			if (tmpCheckDev.getMode() != 2) {
				
				int AcTemp=tmpCheckDev.getThreshold();
				int ACCmd=154;
				// Frame layout: 4 id bytes, then 0, 7, 0, 0, then 7 bytes of dataC, then 5 zero
				// bytes, which comes to 20 bytes in all and fills the buffer's starting capacity.
				ByteArrayBuffer tempsend=new ByteArrayBuffer(20);
				byte[] DataTempB={0};
				byte[] DataTemp={7};
				tempsend.append(ByteUtils.intToBytes(devid), 0, 4);
				tempsend.append(DataTempB, 0, 1);
				tempsend.append(DataTemp, 0, 1);
				tempsend.append(DataTempB, 0, 1);
				tempsend.append(DataTempB, 0, 1);

				// Each case edits this array in place before it is copied into the frame. Index 0
				// holds the setpoint, 1 the fan step, 2 the swing step, 4 power, 5 a per-action
				// code, and 6 the mode.
				byte[] dataC = tmpCheckDev.getDataC();
				switch (v.getId()) {
				case R.id.btn_sway:
					Log.i("ActivityLiveView", "btnListener_ac EBAC_AIR_DIRECT_MANUAL");
					// Swing steps 1→2→3→1, and any other value restarts it at 2.
					if (dataC[2] == 1) {
						dataC[2] = 2;
					} else if (dataC[2] == 2) {
						dataC[2] = 3;
					} else if (dataC[2] == 3) {
						dataC[2] = 1;
					} else {
						dataC[2] = 2;
					}

					// The action code in index 5 is 1 for power, 2 for mode, 3 for fan, 4 for
					// swing, 6 for temperature up and 7 for temperature down.
					dataC[5] = (3+1);
					break;
				// Sends only the 4-byte id as command 0xb5 and returns, so no state frame is sent
				// and no animation plays.
				case R.id.btn_ac_name:
					//按下操作列表按鈕
					ByteArrayBuffer to = new ByteArrayBuffer(8);
					to.append(ByteUtils.intToBytes(devid), 0, 4);
					connection.sendCommand(0xb5, to.toByteArray(), to.toByteArray().length);
					return;
				case R.id.btn_power_on:
					dataC[4] = 1;
					Log.i("ActivityLiveView", "btnListener_ac EBAC_POWER_ON");
					dataC[5] = 1;
					break;
				case R.id.btn_power_off:
					dataC[4] = 0;
					Log.i("ActivityLiveView", "btnListener_ac EBAC_POWER_OFF");
					dataC[5] = 1;
					break;
				case R.id.id_img_air_speed:
					Log.i("AC", "Air speed");
					// Fan speed steps 1→2→3→4→1, and any unknown value falls back to 1.
					if (dataC[1] == 1) {
						dataC[1] = 2;
					} else if (dataC[1] == 2) {
						dataC[1] = 3;
					} else if (dataC[1] == 3) {
						dataC[1] = 4;
					} else if (dataC[1] == 4) {
						dataC[1] = 1;
					} else {
						dataC[1] = 1;
					}
					dataC[5] = (2+1);
					break;

				// mode
				case R.id.img_auto:
					// The five mode buttons set index 6 to 1 to 5, in the order auto, cool,
					// dehumidify, blast and heat.
					Log.i("AC", "Mode Auto");
					dataC[5] = (1+1);
					dataC[6] = 1;
					break;
				case R.id.img_coldair:
					Log.i("AC", "Mode Cool");
					dataC[5] = (1+1);
					dataC[6] = 2;
					break;
				case R.id.img_deh:
					Log.i("AC", "Mode Dehumid");
					dataC[5] = (1+1);
					dataC[6] = 3;
					break;
				case R.id.img_blast:
					Log.i("AC", "Mode Blast");
					dataC[5] = (1+1);
					dataC[6] = 4;
					break;
				case R.id.img_hotair:
					Log.i("AC", "Mode Heat");
					dataC[5] = (1+1);
					dataC[6] = 5;
					break;
				case R.id.id_img_temp_inc:
					// The setpoint is kept between 16 and 30. For example, 29 goes up to 30, and
					// another tap leaves it at 30 but still sends a frame with the data unchanged.
					if (AcTemp < 30) {
						AcTemp++;
						tempLabel.setText(AcTemp + "\u02dac");
						Log.i("AC", "temp up, set temp to " + AcTemp);
						dataC[0] = (byte) AcTemp;
						dataC[5] = (0+6);
						tmpCheckDev.setThreshold(AcTemp);
					}
					break;
				case R.id.id_img_temp_dec:
					if (AcTemp > 16) {
						AcTemp--;
						tempLabel.setText(AcTemp + "\u02dac");
						Log.i("AC", "temp down, set temp to " + AcTemp);
						dataC[0] = (byte) AcTemp;
						dataC[5] = (0+7);
						tmpCheckDev.setThreshold(AcTemp);
					}
					break;
				// Views with no case here, such as the temperature labels, still send a frame
				// built from the unchanged dataC.
				default:
					break;
				}
				// dataC must hold at least 7 bytes, or ByteArrayBuffer.append throws
				// IndexOutOfBoundsException.
				tempsend.append(dataC, 0, 7);
				// pad with five zero bytes
				for (int i = 0; i < 5; i++) {
					tempsend.append(DataTempB, 0, 1);
				}
				// Command 154 is 0x9A, and the animation plays only after the frame has been
				// handed to the connection.
				connection.sendCommand(ACCmd, tempsend.toByteArray(), tempsend.toByteArray().length);
				// 發送指令時播放相關動畫
				activity.playSendAnimation();
			} else {
				// 下載執行學習結果

				if (v.getId() == R.id.btn_ac_name) {
					ByteArrayBuffer to = new ByteArrayBuffer(8);
					to.append(ByteUtils.intToBytes(devid), 0, 4);
					connection.sendCommand(0xb5, to.toByteArray(), to.toByteArray().length);
					return;
				}

				// In mode 2 only views with a slot can act, so a tap on anything else does
				// nothing.
				int idx = indexOfButton(v.getId());
				if (idx == -1)
					return;

				AuthInfo tmpCheckSched = null;
				// search if the schedule exists
				if (tmpCheckDev.schedules != null) {
					for (AuthInfo tmpSched : tmpCheckDev.schedules) {
						// Entries are matched by their timestamp field against the slot number,
						// and the first match is used.
						if (tmpSched.timestamp == idx) {
							tmpCheckSched = tmpSched;
							break;
						}
					}
				}

				// check if the schedule exists
				if (tmpCheckSched == null) {
					return;
				}

				// An entry whose kind is 0x01 is replayed at once. Any other kind leads to a
				// prompt to learn it first.
				if (tmpCheckSched.kind == (byte) 0x01) {
					SettingSender settingSender = new SettingSender(activity, connection);
					settingSender.sendSetting(devid, idx);
				} else {

					// popup dialog to warn the user
					AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
					builder2.setTitle(context.getText(R.string.txt_train_button_title));
					builder2.setMessage(R.string.txt_train_button_not_trained);
					builder2.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The device and entry are looked up again because the list may have
							// changed while the dialog was open, and the action is dropped if
							// either has gone.
							CommandFrame tmpCheckDev = null;
							for (CommandFrame dev : connection.airConditionerItems) {
								if (dev.getId() == devid) {
									tmpCheckDev = dev;
									break;
								}
							}

							// check if the device still exists
							if (tmpCheckDev == null) {
								return;
							}

							AuthInfo tmpCheckSched = null;
							// search if the schedule exists
							if (tmpCheckDev.schedules != null) {
								for (AuthInfo tmpSched : tmpCheckDev.schedules) {
									if (tmpSched.timestamp == idx) {
										tmpCheckSched = tmpSched;
										break;
									}
								}
							}

							// check if the schedule exists
							if (tmpCheckSched == null) {
								return;
							}

							// The device is marked as the one being trained before the parameters
							// are sent.
							activity.setTrainingDevice(tmpCheckDev);

							ParamSender paramSender = new ParamSender(activity, connection);
							paramSender.sendParams(devid, idx);
						}
					});
					builder2.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog dialog = builder2.create();
					dialog.show();
				}
			}
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		// Every path returns true, which consumes the press so Android does not also deliver a
		// normal click. Any exception is printed and swallowed.
		public boolean onLongClick(View v) {
			try {
				System.out.println("long click");

				if (v.getId() == R.id.btn_ac_name) {
					if (connection == null)
						return true;

					// Only privilege level 1 is needed for long-press actions.
					boolean hasControlPermission = activity.hasPrivilege(connection, 1);
					if (!hasControlPermission) {
						// just tell user the permission is not enough
						DialogHelper.showMessage(context, context.getText(R.string.tips),
								context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return true;
					}

					final Integer devid = (Integer) v.getTag();
					CommandFrame tmpCheckDev = null;
					for (CommandFrame dev : connection.airConditionerItems) {
						if (dev.getId() == devid)
							tmpCheckDev = dev;
					}

					// check if the device still exists
					if (tmpCheckDev == null) {
						return true;
					}

					// This dialog is built on the activity's static instance rather than on
					// context.
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ActivityLiveView_v3.instance);
					builder.setTitle(context.getText(R.string.txt_ptz_preset));
					builder.setMessage(context.getText(R.string.txt_set_sh_preset));
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The 12-byte payload for 0xb4 holds the id in bytes 0–3, 1 in byte 4,
							// and zeros in the rest.
							byte[] command = new byte[12];
							Arrays.fill(command, (byte) 0);
							byte[] idxArray = ByteUtils.intToBytes(devid);
							System.arraycopy(idxArray, 0, command, 0, idxArray.length);
							command[4] = 1;
							connection.sendCommand(0xb4, command, command.length);
						}
					});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					android.app.AlertDialog dialog = builder.create();
					dialog.show();

				} else {
					// Here the device is found before the privilege check, and the connection is
					// used without a null check.
					final Integer devid = (Integer) v.getTag();
					CommandFrame tmpCheckDev = null;
					for (CommandFrame dev : connection.airConditionerItems) {
						if (dev.getId() == devid)
							tmpCheckDev = dev;
					}

					// check if the device still exists
					if (tmpCheckDev == null) {
						return true;
					}

					// check if privillage is available
					boolean hasControlPermission = activity.hasPrivilege(connection, 1);
					if (!hasControlPermission) {
						// just tell user the permission is not enough
						DialogHelper.showMessage(context, context.getText(R.string.tips),
								context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return true;
					}

					// get selected button index
					int idx = indexOfButton(v.getId());
					if (idx == -1) {
						return true;
					}

					// Learning is offered only in mode 2 and only when there are stored entries;
					// otherwise the long press is consumed and does nothing.
					if (tmpCheckDev.getMode() == 2 && tmpCheckDev.schedules != null) {

						AuthInfo tmpCheckSched = null;
						for (AuthInfo tmpSched : tmpCheckDev.schedules) {
							if (tmpSched.timestamp == idx) {
								tmpCheckSched = tmpSched;
								break;
							}
						}

						// check if the schedule exists
						if (tmpCheckSched == null) {
							return true;
						}

						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
						builder.setTitle(context.getText(R.string.txt_train_button_title));
						builder.setMessage(R.string.txt_train_button);
						builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								CommandFrame tmpCheckDev = null;
								for (CommandFrame dev : connection.airConditionerItems) {
									if (dev.getId() == devid) {
										tmpCheckDev = dev;
										break;
									}
								}

								// check if the device still exists
								if (tmpCheckDev == null) {
									return;
								}

								AuthInfo tmpCheckSched = null;
								// search if the schedule exists
								if (tmpCheckDev.schedules != null) {
									for (AuthInfo tmpSched : tmpCheckDev.schedules) {
										if (tmpSched.timestamp == idx) {
											tmpCheckSched = tmpSched;
											break;
										}
									}
								}

								// check if the schedule exists
								if (tmpCheckSched == null) {
									return;
								}
								// The device is recorded as being trained before ParamSender runs,
								// as in the tap path.
								activity.setTrainingDevice(tmpCheckDev);

								ParamSender paramSender = new ParamSender(activity, connection);
								paramSender.sendParams(devid, idx);
							}
						});
						builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						android.app.AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			}
			
			return true;
		}
	};

	/**
	 * Attaches both listeners to fifteen views: six image buttons, eight temperature labels and
	 * the name button. findViewById returns null for an ID that is not in parent, which makes the
	 * setTag call below throw.
	 */
	private void bindButtons(View parent) {
		ImageButton coldAirModeButton = (ImageButton) parent.findViewById(R.id.img_coldair);
		ImageButton hotAirModeButton = (ImageButton) parent.findViewById(R.id.img_hotair);
		ImageButton blastModeButton = (ImageButton) parent.findViewById(R.id.img_blast);
		ImageButton dahModeButton = (ImageButton) parent.findViewById(R.id.img_deh);
		ImageButton powerOnButton = (ImageButton) parent.findViewById(R.id.btn_power_on);
		ImageButton powerOffButton = (ImageButton) parent.findViewById(R.id.btn_power_off);
		Button btnAcName = (Button) parent.findViewById(R.id.btn_ac_name);

		TextView temp1Tv = (TextView) parent.findViewById(R.id.tv_temp_21);
		TextView temp2Tv = (TextView) parent.findViewById(R.id.tv_temp_22);
		TextView temp3Tv = (TextView) parent.findViewById(R.id.tv_temp_23);
		TextView temp4Tv = (TextView) parent.findViewById(R.id.tv_temp_24);
		TextView temp5Tv = (TextView) parent.findViewById(R.id.tv_temp_25);
		TextView temp6Tv = (TextView) parent.findViewById(R.id.tv_temp_26);
		TextView temp7Tv = (TextView) parent.findViewById(R.id.tv_temp_27);
		TextView temp8Tv = (TextView) parent.findViewById(R.id.tv_temp_28);

		// Every view gets the same device id, which is the only way the listeners learn which
		// device a press is for.
		powerOnButton.setTag(acDevice.getId());
		powerOffButton.setTag(acDevice.getId());
		coldAirModeButton.setTag(acDevice.getId());
		hotAirModeButton.setTag(acDevice.getId());
		blastModeButton.setTag(acDevice.getId());
		dahModeButton.setTag(acDevice.getId());
		temp1Tv.setTag(acDevice.getId());
		temp2Tv.setTag(acDevice.getId());
		temp3Tv.setTag(acDevice.getId());
		temp4Tv.setTag(acDevice.getId());
		temp5Tv.setTag(acDevice.getId());
		temp6Tv.setTag(acDevice.getId());
		temp7Tv.setTag(acDevice.getId());
		temp8Tv.setTag(acDevice.getId());
		btnAcName.setTag(acDevice.getId());

		powerOnButton.setOnClickListener(clickListener);
		powerOnButton.setOnLongClickListener(longClickListener);
		powerOffButton.setOnClickListener(clickListener);
		powerOffButton.setOnLongClickListener(longClickListener);
		coldAirModeButton.setOnClickListener(clickListener);
		coldAirModeButton.setOnLongClickListener(longClickListener);
		hotAirModeButton.setOnClickListener(clickListener);
		hotAirModeButton.setOnLongClickListener(longClickListener);
		blastModeButton.setOnClickListener(clickListener);
		blastModeButton.setOnLongClickListener(longClickListener);
		dahModeButton.setOnClickListener(clickListener);
		dahModeButton.setOnLongClickListener(longClickListener);
		temp1Tv.setOnClickListener(clickListener);
		temp1Tv.setOnLongClickListener(longClickListener);
		temp2Tv.setOnClickListener(clickListener);
		temp2Tv.setOnLongClickListener(longClickListener);
		temp3Tv.setOnClickListener(clickListener);
		temp3Tv.setOnLongClickListener(longClickListener);
		temp4Tv.setOnClickListener(clickListener);
		temp4Tv.setOnLongClickListener(longClickListener);
		temp5Tv.setOnClickListener(clickListener);
		temp5Tv.setOnLongClickListener(longClickListener);
		temp6Tv.setOnClickListener(clickListener);
		temp6Tv.setOnLongClickListener(longClickListener);
		temp7Tv.setOnClickListener(clickListener);
		temp7Tv.setOnLongClickListener(longClickListener);
		temp8Tv.setOnClickListener(clickListener);
		temp8Tv.setOnLongClickListener(longClickListener);
		// The name button shows the device name. A tap on it sends 0xb5, and a long press asks
		// before sending 0xb4.
		btnAcName.setText(acDevice.getName());
		btnAcName.setOnClickListener(clickListener);
		btnAcName.setOnLongClickListener(longClickListener);

	}
}
