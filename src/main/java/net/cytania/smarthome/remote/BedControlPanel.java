/*
 * Controls one bed entry of the connection's bedItems list through a panel view whose controls it
 * looks up by id. The constructor finds the bed by id, tags every control with that id, and binds
 * a power listener and a shared mode/temperature listener. Each click looks the frame up again,
 * checks privilege, online state and power, then applies throttling and limits. It updates the
 * local frame, sends a SecurityInfo payload as command 154, and redraws through updateBed.
 * updateBed fills in temperature, humidity, set point, the last log entry and the mode icons, and
 * also copies the schedule state into the live view.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.SecurityInfo;

import java.util.Arrays;
import java.util.Calendar;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;

/**
 * 床位设备的控制面板，封装其操作指令
 *
 */
public class BedControlPanel {

	private CameraConnection		connection		= null;
	private ActivityLiveView_v3	liveView	= null;
	private Context				context		= null;
	/**
	 * Set only if the constructor finds a frame with the given id; otherwise it stays null and no
	 * view is bound.
	 */
	private CommandFrame			bed			= null;

	private Vibrator vibrator;

	private ImageButton powerButton;

	private ImageView normalModeButton;

	private ImageView sterilizeModeButton;

	private ImageView steamModeButton;

	private ImageView tempIncButton;

	private ImageView tempDecButton;

	private TextView tempText;

	private TextView humidText;

	private TextView setTempText;

	private TextView logText;

	private TextView logTimeText;

	/**
	 * If no bed has the given id, this returns before any view lookup, so no listener is attached.
	 * The view must contain every control id used below.
	 */
	public BedControlPanel(Context c, ActivityLiveView_v3 lv, CameraConnection cam, View view, final int did) {
		
		this.connection = cam;
		this.liveView = lv;
		this.context = c;
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		for(int i = 0; i < this.connection.bedItems.size(); i++) {

			CommandFrame dFrame = this.connection.bedItems.get(i);

			if(dFrame.getId() == did) {
				this.bed = dFrame;
				break;
			}
		}

		if(this.bed == null)
			return;

		View v = view;

		this.powerButton = (ImageButton) v.findViewById(R.id.btn_power);

		// Each control carries the bed id, and the listeners use it to find the frame again at
		// click time, not the cached bed field.
		this.powerButton.setTag(did);

		// Bit 5 of the frame is read as power state for the icon; the listeners use the same bit.
		if(this.bed.isBit5()) {
			this.powerButton.setImageResource(R.drawable.ac_poweron);
		}
		else {
			this.powerButton.setImageResource(R.drawable.ac_poweroff);
		}

		Button title = (Button) v.findViewById(R.id.btn_name);
		title.setText(bed.getName());

		this.tempIncButton = (ImageButton) v.findViewById(R.id.img_temp_inc);
		this.tempDecButton = (ImageButton) v.findViewById(R.id.img_temp_dec);

		this.normalModeButton = (ImageButton) v.findViewById(R.id.img_mode_normal);
		this.sterilizeModeButton = (ImageButton) v.findViewById(R.id.img_mode_sterilize);
		this.steamModeButton = (ImageButton) v.findViewById(R.id.img_mode_steam);

		this.tempText = (TextView) v.findViewById(R.id.tv_temp);
		this.humidText = (TextView) v.findViewById(R.id.tv_humid);
		this.setTempText = (TextView) v.findViewById(R.id.tv_set_temp);
		this.logText = (TextView) v.findViewById(R.id.tv_log);
		this.logTimeText = (TextView) v.findViewById(R.id.tv_log_time);

		TextView descr = (TextView) v.findViewById(R.id.tv_temp_label);
		descr.setText(R.string.txt_bed_temp);

		descr = (TextView) v.findViewById(R.id.tv_humid_label);
		descr.setText(R.string.txt_bed_humid);

		// 设置当前状态的按钮和文本控件的事件监听器
		tempDecButton.setOnClickListener(modeClickListener);
		tempIncButton.setOnClickListener(modeClickListener);
		normalModeButton.setOnClickListener(modeClickListener);
		sterilizeModeButton.setOnClickListener(modeClickListener);
		steamModeButton.setOnClickListener(modeClickListener);

		title.setTag(did);
		tempDecButton.setTag(did);
		tempIncButton.setTag(did);
		normalModeButton.setTag(did);
		sterilizeModeButton.setTag(did);
		steamModeButton.setTag(did);

		// 绑定电源开关
		this.bindPowerButton();

		// 初始化界面显示
		this.updateBed(bed, true);
	}

	// 电源开关的监听器
	private void bindPowerButton() {

		this.powerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// The tag is the id set in the constructor; any exception from the cast or the
					// steps below is caught by the surrounding try.
					final int deviceID = (Integer) v.getTag();

					ActivityMain.vibrator.vibrate(150);

					CommandFrame cFrame = null;

					for(int i = 0; i < connection.bedItems.size(); i++) {
						CommandFrame dFrame = connection.bedItems.get(i);
						if(dFrame.getId() == deviceID) {
							cFrame = dFrame;
							break;
						}
					}

					if(cFrame == null)
						return;

					// 判断当前用户的权限是否足够操作前端设备
					if(liveView.hasPrivilege(connection, 2) == false) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
						return;
					}

					// extA 0 is treated as offline; the user gets a message and nothing is sent.
					if(cFrame.getExtA() == 0) {
						DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_bed_offline_not_work), context.getText(R.string.btn_ok));
						return;
					}

					byte[] payload = null;

					byte[] param = new byte[4];
					Arrays.fill(param, (byte) 0);

					// 命令结构体
					SecurityInfo secObj = new SecurityInfo();
					secObj.id = cFrame.getId();
					secObj.arg1 = 0;
					secObj.arg2 = 0;

					// Type 5 is sent when bit 5 is clear and type 6 when it is set. The local bit
					// and icon flip before the command goes out.
					if(cFrame.isBit5() == false) {
						secObj.type = 5;
						cFrame.setBit5(true);
						powerButton.setImageResource(R.drawable.ac_poweron);
					}
					else {
						secObj.type = 6;
						cFrame.setBit5(false);
						powerButton.setImageResource(R.drawable.ac_poweroff);
					}

					payload = secObj.toBytes();

					// 发送命令
					connection.sendCommand(154, payload, payload.length);

				} catch(Exception ex) {

				}
			}
		});
	}

	private View.OnClickListener modeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The sound and vibration play before any check, so even a rejected click gives
			// feedback.
			final Integer deviceID = ( Integer ) v.getTag();

			v.playSoundEffect(SoundEffectConstants.CLICK);

			vibrator.vibrate(150);

			CommandFrame cFrame = null;

			for(int i = 0; i < connection.bedItems.size(); i++) {
				CommandFrame dFrame = connection.bedItems.get(i);
				if(dFrame.getId() == deviceID) {
					cFrame = dFrame;
					break;
				}
			}

			if(cFrame == null)
				return;

			// 判断当前用户的权限是否足够操作前端设备
			if (liveView.hasPrivilege(connection, 2) == false) {
				DialogHelper.showMessage(liveView, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
				return;
			}

			// Timestamp for the one-second throttles. Temperature presses use createdAt and mode
			// presses use updatedAt, so the two are throttled separately.
			long now = System.currentTimeMillis();

			byte[] param = new byte[4];
			Arrays.fill(param, (byte) 0);

			// 命令结构体
			SecurityInfo secObj = new SecurityInfo();
			secObj.id = cFrame.getId();
			secObj.arg1 = 0;
			secObj.arg2 = 0;

			// This offline check runs after the command object is built but before anything is
			// sent.
			if (cFrame.getExtA() == 0) {
				DialogHelper.showMessage(liveView, context.getText(R.string.tips), context.getText(R.string.txt_bed_offline_not_work), context.getText(R.string.btn_ok));
				return;
			}

			switch ( v.getId() ) {
				case R.id.img_temp_inc:

					if (cFrame.isBit5() == false) {
						showPowerOffAlert();
						return;
					}

					// A non-zero auxH means a mode other than 0 is active, and then temperature
					// changes are refused.
					if (cFrame.getAuxH() != 0) {
						showTempAdjustAlert();
						return;
					}

					if (now - cFrame.createdAt < 1000) {
						showIntervalAlert();
						return;
					}

					// The upper limit is maxLen when it is positive, otherwise 38. For example, a
					// set point of 37 becomes 38 and is sent, while a set point of 38 returns
					// without sending.
					byte maxTemp = cFrame.maxLen > 0 ? cFrame.maxLen : 38; // 默认最大38度
					// The timestamp is stored before the limit check, so a press at the limit
					// still starts a new one-second window.
					cFrame.createdAt = now;
					byte srcTemp = cFrame.getParamB();
					if (srcTemp >= maxTemp) {
						return;
					}

					srcTemp++;
					cFrame.setParamB(srcTemp);
					param[0] = srcTemp;
					secObj.type = 2;

					break;

				case R.id.img_temp_dec:

					if (cFrame.isBit5() == false) {
						showPowerOffAlert();
						return;
					}

					if (cFrame.getAuxH() != 0) {
						showTempAdjustAlert();
						return;
					}

					if (now - cFrame.createdAt < 1000) {
						showIntervalAlert();
						return;
					}

					// The lower limit is minLen when it is positive, otherwise 10; a set point of
					// 11 goes to 10, and one at 10 stops here.
					byte minTemp = cFrame.minLen > 0 ? cFrame.minLen : 10; // 默认10度最小
					cFrame.createdAt = now;
					srcTemp = cFrame.getParamB();
					if (srcTemp <= minTemp) {
						return;
					}

					srcTemp--;
					cFrame.setParamB(srcTemp);
					param[0] = srcTemp;
					secObj.type = 2;

					break;

				case R.id.img_mode_normal:

					if (cFrame.isBit5() == false) {
						showPowerOffAlert();
						return;
					}

					// Choosing the mode that is already active returns quietly, with no alert and
					// no command.
					byte mj_mode = cFrame.getAuxH();
					if (mj_mode == 0) {
						return;
					}

					if (now - cFrame.updatedAt < 1000) {
						showIntervalAlert();
						return;
					}

					cFrame.updatedAt = now;
					cFrame.setAuxH((byte) 0);
					param[0] = 0;
					secObj.type = 0;

					break;

				case R.id.img_mode_steam:

					if (cFrame.isBit5() == false) {
						showPowerOffAlert();
						return;
					}

					mj_mode = cFrame.getAuxH();
					if (mj_mode == 1) {
						return;
					}

					if (now - cFrame.updatedAt < 1000) {
						showIntervalAlert();
						return;
					}

					cFrame.updatedAt = now;
					cFrame.setAuxH((byte) 1);
					param[0] = 1;
					secObj.type = 0;

					break;

				case R.id.img_mode_sterilize:

					if (cFrame.isBit5() == false) {
						showPowerOffAlert();
						return;
					}

					mj_mode = cFrame.getAuxH();
					if (mj_mode == 2) {
						return;
					}

					if (now - cFrame.updatedAt < 1000) {
						showIntervalAlert();
						return;
					}

					cFrame.updatedAt = now;
					cFrame.setAuxH((byte) 2);
					param[0] = 2;
					secObj.type = 0;

					break;

				default:
					return;
			}

			// param[0] carries the new value: the set point for type 2, or the mode number 0, 1 or
			// 2 for type 0.
			secObj.setData(param);

			// 发送命令
			byte[] secPayload = secObj.toBytes();
			connection.sendCommand(154, secPayload, secPayload.length);

			// Redraws from the locally changed frame right after sending.
			updateBed(cFrame, true);
		}
	};

	// 刷新床位状态显示
	private void updateBed(CommandFrame frame, boolean reset) {

		// Frames for any other id are ignored, so this panel only ever shows its own bed.
		if(frame.getId() != bed.getId())
			return;

		// 同步主机参数到liveView
		syncLiveView(connection);

		if(tempText != null) {
			// paramC is shown in the temperature field, paramD as a humidity percentage, and
			// paramB as the set point.
			this.tempText.setText(Integer.toString(frame.getParamC()) + "\u02dac");
		}

		if(humidText != null) {
			this.humidText.setText(Integer.toString(frame.getParamD()) + "%");
		}

		if(setTempText != null) {
			this.setTempText.setText(Integer.toString(frame.getParamB()) + "\u02dac");
		}

		if(logText != null) {

			if(frame.profile != null) {

				// The profile time is in seconds and is multiplied by 1000 for Calendar; 60
				// becomes 60000 ms.
				long utc = frame.profile.time;
				utc *= 1000;

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(utc);

				// Calendar.MONTH counts from zero, hence the +1 to print the month as 1 to 12.
				String value = String.format("%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

				String msg = null;
				// Action 0 maps values 0 to 2 to mode names. An action-0 value outside that range,
				// or an action not listed, leaves msg null and the log text unchanged.
				switch(frame.profile.action) {
				case 0:

					if(frame.profile.value == 0)
						msg = new String(context.getString(R.string.txt_bed_set_mode) + " " + context.getString(R.string.txt_bed_mode_0));
					else if(frame.profile.value == 1)
						msg = new String(context.getString(R.string.txt_bed_set_mode) + " " + context.getString(R.string.txt_bed_mode_1));
					else if(frame.profile.value == 2)
						msg = new String(context.getString(R.string.txt_bed_set_mode) + " " + context.getString(R.string.txt_bed_mode_2));

					break;

				case 1:

					msg = new String(context.getString(R.string.txt_bed_set_temp) + " " + frame.profile.value + "\u02dac");

					break;

				case 2:

					msg = new String(context.getString(R.string.txt_scene_action1));

					break;

				case 3:

					msg = new String(context.getString(R.string.txt_scene_action2));

					break;

				case 4:
					msg = new String(context.getString(R.string.txt_bed_bugkill_mode_done));
					break;

				}

				if(msg != null)
					logText.setText(value + " " + msg + " " + frame.profile.getDetail());
			}
			else
				logText.setText("");
		}

		if ( normalModeButton != null && sterilizeModeButton != null && steamModeButton != null ) {
			// Highlights the icon of the active mode; an auxH other than 0, 1 or 2 leaves all
			// three icons as they were.
			switch (frame.getAuxH()) {
				case 0:
					normalModeButton.setImageResource(R.drawable.bed_mode_normal_on);
					sterilizeModeButton.setImageResource(R.drawable.bed_mode_sterilize);
					steamModeButton.setImageResource(R.drawable.bed_mode_steam);
					break;
				case 1:
					normalModeButton.setImageResource(R.drawable.bed_mode_normal);
					sterilizeModeButton.setImageResource(R.drawable.bed_mode_sterilize);
					steamModeButton.setImageResource(R.drawable.bed_mode_steam_on);
					break;
				case 2:
					normalModeButton.setImageResource(R.drawable.bed_mode_normal);
					sterilizeModeButton.setImageResource(R.drawable.bed_mode_sterilize_on);
					steamModeButton.setImageResource(R.drawable.bed_mode_steam);
					break;
			}
		}
	}

	private void syncLiveView(CameraConnection cam) {

		// Acts only for this panel's own connection, and only when its device type is 0.
		if(cam == connection) {

			if(cam.deviceInfo.getDeviceType() == 0) {

				// Status -1 and status 0 both reset the live view's schedule type and status to 0;
				// any other status copies both values across.
				if( (cam.scheduleInfo.status == -1) || (cam.scheduleInfo.status == 0) ) {

					liveView.setScheduleType((byte) 0);
					liveView.setScheduleStatus((byte) 0);
				}
				else
				{
					liveView.setScheduleType((byte) cam.scheduleInfo.type);
					liveView.setScheduleStatus((byte) cam.scheduleInfo.status);
				}
			}
		}
	}

	private void showPowerOffAlert() {

		// The dialog is built on the live view activity, not on the stored context. The three
		// alert helpers differ only in their message string.
		AlertDialog.Builder alert = new AlertDialog.Builder(liveView);

		alert.setMessage(context.getString(R.string.txt_bed_off_alert));

		alert.setPositiveButton(context.getResources().getText(R.string.qr_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.setCancelable(true);
		alert.show();
	}

	private void showTempAdjustAlert() {

		AlertDialog.Builder alert = new AlertDialog.Builder(liveView);

		alert.setMessage(context.getString(R.string.txt_bed_mode_temp_adjust_alert));

		alert.setPositiveButton(context.getResources().getText(R.string.qr_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.setCancelable(true);
		alert.show();
	}

	private void showIntervalAlert() {

		AlertDialog.Builder alert = new AlertDialog.Builder(liveView);

		alert.setMessage(context.getString(R.string.txt_bed_interval_too_short_alert));

		alert.setPositiveButton(context.getResources().getText(R.string.qr_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.setCancelable(true);
		alert.show();
	}
}
