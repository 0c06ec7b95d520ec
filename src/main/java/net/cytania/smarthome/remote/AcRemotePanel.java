/*
 * Drives an air-conditioner remote panel for one device. bindViews fills in the name, set
 * temperature, measured temperature and signal icon from the CommandFrame given to the
 * constructor. It tags the ten control buttons and the name button with the device id, and
 * attaches one shared listener to the ten control buttons. On a click, the listener finds the
 * matching frame in the connection's airConditionerItems and builds a 20-byte payload from the id
 * and a subtype/value pair chosen by the button. It sends that payload as command 154. The set
 * temperature lives in the frame's threshold, which both binding and the temperature buttons
 * write.
 */
package net.cytania.smarthome.remote;

import android.content.Context;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class AcRemotePanel {
	private Context context;
	private TextView tempText;
	private CameraConnection connection;
	private CommandFrame device;
	private ActivityLiveView_v3 liveView;

	/**
	 * Shared by every control button; the view id picks the subtype/value pair, and the tag gives
	 * the device id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer devid = (Integer)v.getTag();
			if (connection == null)
				return;
			CommandFrame commandFrame = null;
			// Searches the connection's list instead of using the bound device, and keeps the last
			// match; with no connection or no match the click is silently ignored, with no sound
			// or vibration.
			for (CommandFrame item : connection.airConditionerItems) {
				if(item.getId() == devid)
					commandFrame = item;
			}
			if(null == commandFrame)
				return;
			v.playSoundEffect(SoundEffectConstants.CLICK);
			int vibrator_time = 150;
			ActivityMain.vibrator.vibrate(vibrator_time);
			Log.i("ActivityLiveView", "btnListener_ac_rf devid=" + devid);
			// Starts from the threshold that bindViews seeded, so the first step moves from the
			// displayed value.
			int temp = commandFrame.getThreshold();
			int subtype = 0;
			int data_flag = 1;
			int data_num = 0;
			byte[] zero = {0};
			byte[] subtype_b = {(byte) subtype};
			byte[] data_flag_b = {(byte) data_flag};
			byte[] data_num_b = {(byte) data_num};
			// Capacity matches the final size: 4 id bytes, 5 header/value bytes and 11 padding
			// bytes.
			ByteArrayBuffer dataContent = new ByteArrayBuffer(20);
			byte[] dev_id = ByteUtils.intToBytes(devid);
			dataContent.append(dev_id, 0, 4);
			switch (v.getId()) {
				case R.id.btn_power_on: {
					subtype_b[0] = (byte) 3;
					data_num_b[0] = (byte) 1;
					Log.i("ActivityLiveView", "btnListener_ac_rf EBAC_POWER_ON ");
				}
				break;
				case R.id.btn_power_off:
				{
					subtype_b[0] = (byte) 3;
					data_num_b[0] = (byte) 0;
					Log.i("ActivityLiveView", "btnListener_ac_rf EBAC_POWER_OFF ");
				}
				break;
				case R.id.img_coldair: {
					subtype_b[0] = (byte) 4;
					data_num_b[0] = (byte) 1;
					Log.i("AC RF", "Mode Cool ");
				}
				break;
				case R.id.img_hotair: {
					subtype_b[0] = (byte) 4;
					data_num_b[0] = (byte) 0;
					Log.i("AC RF", "Mode Heat ");
				}
				break;
				case R.id.img_speed_auto: {
					subtype_b[0] = (byte) 5;
					data_num_b[0] = (byte) 4;
					Log.i("AC RF", "Air speed auto");
				}
				break;
				case R.id.img_speed_low: {
					subtype_b[0] = (byte) 5;
					data_num_b[0] = (byte) 1;
					Log.i("AC RF", "Air speed low");
				}
				break;
				case R.id.img_speed_medium: {
					subtype_b[0] = (byte) 5;
					data_num_b[0] = (byte) 2;
					Log.i("AC RF", "Air speed medium");
				}
				break;
				case R.id.img_speed_high: {
					subtype_b[0] = (byte) 5;
					data_num_b[0] = (byte) 3;
					Log.i("AC RF", "Air speed high");
				}
				break;
				case R.id.id_img_temp_inc: {
					// Caps the set point at 40, for example 25 becomes 26 and 26 is sent as the
					// value byte; at 40 the branch is skipped, so subtype and value keep their
					// initial zeros and the frame is still sent.
					if(temp < 40) {
						temp++;
						tempText.setText(temp + "\u02dac");
						subtype_b[0] = (byte) 6;
						data_num_b[0] = (byte) temp;
						Log.i("AC RF", "temp up, set temp to " + temp);
						commandFrame.setThreshold(temp);
					}
				}
				break;
				case R.id.id_img_temp_dec:
					// Lower limit is 5, mirroring the range bindViews accepts from the device
					// data.
					if(temp > 5) {
						temp--;
						tempText.setText(temp + "\u02dac");
						subtype_b[0] = (byte) 6;
						data_num_b[0] = (byte) temp;
						Log.i("AC RF", "temp down, set temp to " + temp);
						commandFrame.setThreshold(temp);
					}
					break;
				// Views not listed here send nothing and skip the animation.
				default:
					return;
			}

			// frame: device id, subtype, flag, two zero bytes, value, 11 bytes of padding
			dataContent.append(subtype_b, 0, 1);
			dataContent.append(data_flag_b, 0, 1);
			dataContent.append(zero, 0, 1);
			dataContent.append(zero, 0, 1);
			dataContent.append(data_num_b, 0, 1);
			for (int i = 0; i < 11; i++) {
				dataContent.append(zero, 0, 1);
			}
			// The length argument is the full 20-byte array length.
			connection.sendCommand(154,
					dataContent.toByteArray(),
					dataContent.toByteArray().length);

			liveView.playSendAnimation();
		}
	};

	/**
	 * Binds immediately, so d must be non-null with a name and data, and root must hold every view
	 * looked up in bindViews.
	 */
	public AcRemotePanel(Context ctx, ActivityLiveView_v3 _liveView, CameraConnection con, View root, CommandFrame d) {
		context = ctx;
		connection = con;
		liveView = _liveView;
		device = d;
		bindViews(root);
	}


	private void bindViews(View root) {
		ImageButton cAir = (ImageButton) root.findViewById(R.id.img_coldair);
		ImageButton hAir = (ImageButton) root.findViewById(R.id.img_hotair);
		ImageButton tempInc = (ImageButton) root.findViewById(R.id.id_img_temp_inc);
		ImageButton tempDec = (ImageButton) root.findViewById(R.id.id_img_temp_dec);
		ImageButton powerOn = (ImageButton) root.findViewById(R.id.btn_power_on);
		ImageButton powerOff = (ImageButton) root.findViewById(R.id.btn_power_off);
		ImageButton speedLow = (ImageButton) root.findViewById(R.id.img_speed_low);
		ImageButton speedMid = (ImageButton) root.findViewById(R.id.img_speed_medium);
		ImageButton speedHigh = (ImageButton) root.findViewById(R.id.img_speed_high);
		ImageButton speedAuto = (ImageButton) root.findViewById(R.id.img_speed_auto);
		ImageView signal = (ImageView) root.findViewById(R.id.id_img_signal);
		tempText = (TextView) root.findViewById(R.id.id_tv_set_temp);
		TextView tempReal = (TextView) root.findViewById(R.id.id_tv_temp_real);
		Button btnName = (Button) root.findViewById(R.id.btn_ac_name);

		btnName.setText(device.getName());
		byte[] data = device.getDataC();
		// Accepts only 5 to 40 as a stored set point, else shows 25; for example 0 gives 25 and 30
		// stays 30. getDataC must return at least five bytes, because index 4 is read too.
		byte aset = (data[1] >= 5 && data[1] <= 40) ? data[1] : 25;
		tempText.setText(aset+"\u02dac");
		device.setThreshold(aset);
		// The byte is signed, so a stored 0xFD shows as -3.
		tempReal.setText((int)data[4] +"\u02dac");

		int res = 0;
		// Values 0 to 3 pick increasing signal icons; any other value, negative included, shows
		// full strength.
		switch (device.getExtA()) {
			case 0:
				res = R.drawable.wifi_00;
				break;
			case 1:
				res = R.drawable.wifi_20;
				break;
			case 2:
				res = R.drawable.wifi_40;
				break;
			case 3:
				res = R.drawable.wifi_80;
				break;
			default:
				res = R.drawable.wifi_full;
		}
		signal.setImageResource(res);
		powerOn.setTag(device.getId());
		powerOff.setTag(device.getId());
		cAir.setTag(device.getId());
		hAir.setTag(device.getId());
		tempInc.setTag(device.getId());
		tempDec.setTag(device.getId());
		speedLow.setTag(device.getId());
		speedMid.setTag(device.getId());
		speedHigh.setTag(device.getId());
		speedAuto.setTag(device.getId());
		btnName.setTag(device.getId());
		// The name button is tagged but gets no listener, so tapping it sends nothing.
		powerOn.setOnClickListener(clickListener);
		powerOff.setOnClickListener(clickListener);
		cAir.setOnClickListener(clickListener);
		hAir.setOnClickListener(clickListener);
		tempInc.setOnClickListener(clickListener);
		tempDec.setOnClickListener(clickListener);
		speedLow.setOnClickListener(clickListener);
		speedMid.setOnClickListener(clickListener);
		speedHigh.setOnClickListener(clickListener);
		speedAuto.setOnClickListener(clickListener);
	}
}
