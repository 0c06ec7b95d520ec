package net.cytania.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * The switch settings of the settings menu: the gateway's smart devices (the
 * device list, 116/117, without the IR appliances that IPCSettingRemoteCtrl
 * lists), each opening its edit screen, and the three ways to add one.
 */
public class IPCSettingSwitch extends Activity implements AdapterView.OnItemClickListener, ResponseListener {

	private List<String> addItems = null;
	private ListView addItemListView = null;

	private List<String> deviceItems = null;
	private List<CommandFrame> devices = new ArrayList<CommandFrame>();
	private ListView deviceListView = null;

	private TextView backView = null;

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_back) {
				ActivityMain.vibrator.vibrate(150);
				unregisterListener();
				finish();
			}
		}
	};

	protected void bindViews() {
		backView = (TextView) findViewById(R.id.btn_back);
		backView.setTypeface(ActivityMain.cytaniaTypeface);
		backView.setOnClickListener(backClickListener);

		addItemListView = (ListView) findViewById(R.id.sw_add_item);
		addItems = new ArrayList<String>();
		addItems.add(getString(R.string.txt_sw_add_manual));
		addItems.add(getString(R.string.txt_sw_add_qrcode));
		addItems.add(getString(R.string.txt_sw_add_train));
		addItemListView.setAdapter(new SettingItemAdapter(this, addItems));
		addItemListView.setOnItemClickListener(this);

		deviceListView = (ListView) findViewById(R.id.sw_items);
		deviceItems = new ArrayList<String>();
		deviceListView.setAdapter(new SettingItemAdapter(this, deviceItems));
		deviceListView.setOnItemClickListener(this);
	}

	/** The IR appliances, which the remote control settings list. */
	private static boolean isAppliance(CommandFrame frame) {
		int kind = frame.getKind();
		return kind == 0 || kind == 1 || kind == 2 || kind == 3 || (kind == 4 && frame.getMainType() != 1)
				|| kind == 5 || kind == 13 || kind == 14 || kind == 17 || kind == 25 || kind == 40;
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle b = msg.getData();
			if (b != null)
				data = b.getByteArray("data");

			switch (msg.what) {
			case 117: // the gateway's device list: an 8-byte head, then 76- or 92-byte entries
				if (data == null || data.length < 8)
					break;
				ActivityMain.channelList.clear();
				devices.clear();
				deviceItems.clear();
				for (CommandFrame frame : CommandFrame.parseList(data)) {
					ActivityMain.channelList.add(frame);
					if (isAppliance(frame))
						continue;
					devices.add(frame);
					deviceItems.add(frame.getName() + " ["
							+ IPCSettingSwitchEdit.getDeviceTypeName(IPCSettingSwitch.this, frame.getKind(), frame.getMainType()) + "]");
				}
				((SettingItemAdapter) deviceListView.getAdapter()).notifyDataSetChanged();
				break;
			case 101:
				startActivity(new Intent(IPCSettingSwitch.this, IOS_Dialog.class));
				unregisterListener();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onResponse(int type, Object session, byte[] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = session;
		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}
		messageHandler.sendMessage(msg);
	}

	/** Asks the gateway for its device list (reply 117). */
	protected void requestDevices() {
		if (ActivityLiveView_v3.cameraConnection == null)
			return;
		registerListener();
		byte[] request = new byte[4];
		if (ActivityLiveView_v3.cameraConnection.sendCommand(116, request, request.length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
		}
	}

	protected void registerListener() {
		if (ActivityLiveView_v3.cameraConnection != null)
			ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		if (ActivityLiveView_v3.cameraConnection != null)
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_switch);
		bindViews();
	}

	/** The list is asked for again each time the screen shows: after adding, editing or deleting a device. */
	@Override
	protected void onStart() {
		super.onStart();
		requestDevices();
	}

	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent;
		if (parent.getId() == R.id.sw_add_item) {
			switch (position) {
			case 0:
				intent = new Intent(this, CreateSwManual.class);
				break;
			case 1:
				intent = new Intent(this, CreateSwQrcode.class);
				break;
			case 2:
				intent = new Intent(this, CreateSwTrain.class);
				break;
			default:
				return;
			}
			startActivity(intent);
		} else if (parent.getId() == R.id.sw_items && position < devices.size()) {
			// an RF air conditioner (kind 23) has its own edit screen, a twin of the switch edit
			intent = new Intent(this, devices.get(position).getKind() == 23 ? IPCSettingAircRFEdit.class
					: IPCSettingSwitchEdit.class);
			intent.putExtra("intent_smartdevice_object", devices.get(position));
			startActivityForResult(intent, 1);
		}
	}
}
