/*
 * Activity screen that shows and changes the state of one air-conditioning device. onCreate reads
 * the "index" and "devID" extras, finds the connection in ActivityMain.devices and the device
 * entry in ActivityMain.channelList, then registers itself as a response listener. It also fills
 * the temperature, mode, speed and direction views from the device's data bytes. Each button tap
 * edits those data bytes, packs them with the device id into a 20-byte payload and sends it as
 * command 154. Responses go through onResponse into a Handler, and type 117 rebuilds the shared
 * channel list.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.Status;

import org.apache.http.util.ByteArrayBuffer;
import java.util.Arrays;

public class ActACControl_v3 extends Activity implements ResponseListener {

	protected ImageButton modeButton1;
	protected ImageButton modeButton2;
	protected ImageButton modeButton3;
	protected ImageButton modeButton4;
	protected ImageButton tempUpButton;
	protected ImageButton tempDownButton;
	protected ImageButton powerOnButton;
	protected ImageButton powerOffButton;
	protected ImageButton speedButton;
	protected ImageButton directionButton;
	protected ImageButton modeIconButton;
	
	TextView tempText;
	
	private GridView gridView;
	private int selectedIndex = -1;
	private CameraConnection section = null;
	private CommandFrame device = null;
	private int devId = -1;
	private String sectionRfid = ""; // section rfid
	private int statusFlag = 0;
	int speedIndex = 0;
	/**
	 * Indexed by the speed byte minus one, so stored values 1 to 4 map to the four icons.
	 */
	private Integer[] speedIcons = { R.drawable.ac_speed_1,
			R.drawable.ac_speed_2, R.drawable.ac_speed_3, R.drawable.ac_speed_4 };
	int directionIndex = 0; // not used
	private Integer[] directionIcons = { R.drawable.ac_dir_auto,
			R.drawable.ac_dir_manu };

	int modeIndex = 0;
	/**
	 * Indexed by the mode byte minus one; the mode buttons write 2 to 5, which select icons 1 to
	 * 4.
	 */
	private Integer[] modeIcons = { R.drawable.ac_mode_1, R.drawable.ac_mode_2,
			R.drawable.ac_mode_3, R.drawable.ac_mode_4, R.drawable.ac_mode_5 };
	/**
	 * onCreate always overwrites this with a value from 16 to 30, and the up and down buttons keep
	 * it inside that range.
	 */
	int temperature = 4;

	boolean isOn = false;

	// initialize & layout
	private void bindViews() {
		gridView = (GridView) findViewById(R.id.gridview);

		tempUpButton = (ImageButton) findViewById(R.id.btn_up);
		tempDownButton = (ImageButton) findViewById(R.id.btn_down);
		powerOnButton = (ImageButton) findViewById(R.id.btn_power_on);
		powerOffButton = (ImageButton) findViewById(R.id.btn_power_off);
		modeButton1 = (ImageButton) findViewById(R.id.img_coldair);
		modeButton2 = (ImageButton) findViewById(R.id.img_hotair);
		modeButton3 = (ImageButton) findViewById(R.id.img_blast);
		modeButton4 = (ImageButton) findViewById(R.id.img_deh);
		modeIconButton = (ImageButton) findViewById(R.id.img_mode);
		speedButton = (ImageButton) findViewById(R.id.img_speed);
		directionButton = (ImageButton) findViewById(R.id.img_dir);
		
		tempText = (TextView) findViewById(R.id.txt_temp);

		powerOnButton.setOnClickListener(clickListener);
		powerOffButton.setOnClickListener(clickListener);
		modeButton1.setOnClickListener(clickListener);
		modeButton2.setOnClickListener(clickListener);
		modeButton3.setOnClickListener(clickListener);
		modeButton4.setOnClickListener(clickListener);
		tempUpButton.setOnClickListener(clickListener);
		tempDownButton.setOnClickListener(clickListener);
	}

	// setTemp, set mode, power on/off
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			view.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			vibrator.vibrate(250);

			Log.i("devid", "devid=" + devId);

			// prepare param
			ByteArrayBuffer buffer = new ByteArrayBuffer(20);
			byte[] params = new byte[] { (byte) 0x00 };
			byte[] lengthB = new byte[] { (byte) 0x07 };
			buffer.append(ByteUtils.intToBytes(devId), 0, 4);
			buffer.append(params, 0, 1);
			buffer.append(lengthB, 0, 1);
			buffer.append(params, 0, 1);
			buffer.append(params, 0, 1);

			// The bytes changed below belong to the array that getDataC returns, and all 7 of them
			// are sent.
			byte[] dataC = device.getDataC();

			switch (view.getId()) {

			// Byte 4 holds the power state, and byte 5 the action code: 1 for power, 6 for
			// temperature up, 7 for temperature down.
			case R.id.btn_power_off:
				dataC[4] = 0x00;
				dataC[5] = 0x01;
				break;
			case R.id.btn_power_on:
				dataC[4] = 0x01;
				Log.i("EBAC_POWER_ON", "EBAC_POWER_ON");
				dataC[5] = 0x01;
				break;
				
			case R.id.btn_up:
				// At 30 nothing changes, but the unchanged data is still sent.
				if (temperature < 30) {
					temperature++;
					tempText.setText(temperature+"˚c");
					Log.i("AC", "temp up, set temp to " + temperature);

					dataC[0] = (byte) temperature;
					dataC[5] = (byte) 0x06;
				}
				break;
				
			case R.id.btn_down:
				if (temperature > 16) {
					temperature--;
					tempText.setText(temperature+"˚c");
					Log.i("AC", "temp down, set temp to " + temperature);

					dataC[0] = (byte) temperature;
					dataC[5] = (byte) 0x07;
				}
				break;

			// Mode taps set only byte 6, so byte 5 keeps whatever action code it held before.
			case R.id.img_deh:

				Log.i("AC", "Mode");
				dataC[6] = 0x03;
				break;
				
			case R.id.img_coldair:

				Log.i("AC", "Mode");
				dataC[6] = 0x02;
				break;
				
			case R.id.img_hotair:

				Log.i("AC", "Mode");
				dataC[6] = 0x05;
				break;
				
			case R.id.img_blast:

				Log.i("AC", "Mode");
				dataC[6] = 0x04;
				break;
				
			}
			buffer.append(dataC, 0, 7);
			// These five zero bytes fill the payload to 20 bytes.
			for (int index_zero = 0; index_zero < 5; index_zero++) {
				buffer.append(params, 0, 1);
			}

			section.sendCommand(154, buffer
					.toByteArray(), buffer.toByteArray().length);
		}
	};

	/**
	 * Created on the UI thread as a field of the Activity, so handleMessage runs there even when
	 * responses arrive on another thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			CameraConnection conn = (CameraConnection) msg.obj;
			if (msg.what == 117) {
				Log.i("ActSwitchControl_v3:", msg.what
						+ "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				parseDeviceList(data);
			}
		}

	};

	/**
	 * Counts of 0 or above 1024 return early and leave the list unchanged. Records start at byte 8
	 * and are 76 bytes each, or 92 for version 1. For example, version 1 with i=1 gives offset
	 * 100, covering bytes 100 to 191. The list is cleared before parsing, so an exception partway
	 * through leaves only the entries already added. The method returns 0 in every case.
	 */
	private int parseDeviceList(byte[] data) {
		try {
			Status status = new Status(data);
			int dev_count = status.getCount();
			System.out.println("******** devCount=" + dev_count);

			if (dev_count == 0 || dev_count > 1024) {
				return 0;
			}

			if (!ActivityMain.channelList.isEmpty()) {
				for (CommandFrame obj : ActivityMain.channelList) {
				}
				ActivityMain.channelList.clear();
			}

			int EACH_ID_LENGTH = 76;
			int offset = 0;
			if (status.getVersion() == 1) {
				EACH_ID_LENGTH = 92;
			}

			for (int i = 0; i < status.getCount(); i++) {

				offset = i * EACH_ID_LENGTH + 8;
				CommandFrame entry = new CommandFrame(Arrays.copyOfRange(data, offset, offset + EACH_ID_LENGTH), 0, false);

				ActivityMain.channelList.add(entry);
				System.out.println(" ** id:" + entry.getId() + ", :"
						+ entry.getName() + ", devType:" + entry.getKind());
			}
			return 0;
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
		return 0;
	}

	/**
	 * Passes the response to messageHandler, with the sender as obj and the data, when present, in
	 * a bundle under "data".
	 */
	@Override
	public void onResponse(int type, Object sender, byte[] data) {

		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = sender;

		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);

			String str = new String(data);

			msg.setData(bundle);
		}

		messageHandler.sendMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_v3);
		bindViews();
		Log.i("AC Control", "Oncreate!");

		Intent intent = getIntent();
		selectedIndex = intent.getIntExtra("index", -1);
		devId = intent.getIntExtra("devID", -1);
		for (CommandFrame entry : ActivityMain.channelList) {
			if (entry.getId() == devId) {
				device = entry;
			}
		}
		if (selectedIndex >= 0) {
			section = ActivityMain.devices.get(selectedIndex);
		}
		if (section == null || device == null) {
			finish();
			return;
		} else {
			section.addIOCtrlListener(this);
		}
		byte[] dataC = device.getDataC();

		// Byte 0 holds the set temperature; values outside 16 to 30 fall back to 25.
		if (dataC[0] >= 16 && dataC[0] <= 30) {
			temperature = dataC[0];
		} else {
			temperature = 25;
		}
		tempText.setText(temperature+"˚c");
		Log.i("smartdevice.extra[6]", "smartdevice.extra[6]="+ dataC[6]);

		// A stored 0 maps to index 0, the same as 1. For example, a byte 6 of 3 gives index 2,
		// which selects ac_mode_3.
		modeIndex = dataC[6] == 0 ? 0 : dataC[6] - 1;
		modeIconButton.setImageResource(modeIcons[modeIndex]);
		speedIndex = dataC[1] == 0 ? 0 : dataC[1] - 1;
		speedButton.setImageResource(speedIcons[speedIndex]);
		// Byte 3 equal to 1 selects the first direction icon; any other value selects the second.
		directionButton
				.setImageResource(dataC[3] == 1 ? directionIcons[0]
						: directionIcons[1]);

	}

	@Override
	protected void onDestroy() {
		if (section != null)
			section.removeIOCtrlListener(this);
		super.onDestroy();
	}

}
