package net.cytania.smarthome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.Scene;
import com.p2p.protocol.SlotTable;
import com.p2p.protocol.Window;
import com.widget.time.TimePickerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The scene editor: what one scene of the gateway does to each device (on,
 * off or left alone, brightness, delay and work time). Opened from
 * IPCSettingScene with "intent_scene_index", the row of the scene list.
 * It reads the gateway's devices (116/117) and the scene's slots (170/171),
 * one slot per device of the scene: slot 0 the delay, slot 1 the end of the
 * work time, the device's state at each in its cells. Save sends the scene
 * and its slots: 172 for a scene not set yet, 174 for one that is.
 */
public class IPCSettingSceneEdit extends Activity implements ResponseListener {
	public static List<CommandFrame> sceneItems = new ArrayList<CommandFrame>();
	public static List<SlotTable> sceneSlots = new ArrayList<SlotTable>();

	private int sceneIndex = -1;
	private int sceneMode = -1;
	private ListView itemList = null;
	private EditText nameEdit = null;
	private SceneEditAdapterV1 adapter = null;
	private List<String> itemNames = new ArrayList<String>();
	private List<String> itemTypes = new ArrayList<String>();
	private List<Boolean> itemFlags = new ArrayList<Boolean>();
	private ProgressDialog progressDialog = null;

	public static int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				unregisterListener();
				finish();
				break;
			case R.id.tv_btn_save:
				progressDialog = ProgressDialog.show(IPCSettingSceneEdit.this, null, getString(R.string.settings_saving));
				new Thread() {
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
				}.start();
				saveScene();
				setResult(RESULT_OK, new Intent());
				break;
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle b = msg.getData();
			if (b != null)
				data = b.getByteArray("data");
			switch (msg.what) {
			case 117: // the gateway's devices
				if (data != null && data.length >= 8) {
					sceneItems.clear();
					itemNames.clear();
					itemTypes.clear();
					itemFlags.clear();
					String[] typeNames = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
					for (CommandFrame frm : CommandFrame.parseList(data)) {
						frm.delay = -1;
						sceneItems.add(frm);
						itemNames.add(frm.getName());
						itemTypes.add(frm.getKind() < typeNames.length ? typeNames[frm.getKind()] : "");
						itemFlags.add(false);
					}
					adapter.notifyDataSetChanged();
					requestSlots();
				}
				break;
			case 171: // the scene's slots
				if (data != null && data.length >= 12) {
					int count = new Window(data).getStart();
					if (count > (data.length - 12) / 76)
						count = (data.length - 12) / 76;
					sceneSlots.clear();
					for (int i = 0; i < count; i++) {
						SlotTable slot = new SlotTable(data, 12 + i * 76);
						sceneSlots.add(slot);
						for (int j = 0; j < sceneItems.size(); j++) {
							if (sceneItems.get(j).getId() == slot.getId()) {
								sceneItems.get(j).onOffScene = slot.getCell(0, 0) & 0xFF;
								// read again from the slot, as SceneEditAdapterV1 reads a row it draws
								sceneItems.get(j).delay = slot.getMode() > 0 ? slot.getSlot(0) : 0;
								sceneItems.get(j).workTime = slot.getMode() > 1 ? slot.getSlot(1) - slot.getSlot(0) : 0;
								itemFlags.set(j, true);
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
				break;
			case 101:
				startActivity(new Intent(IPCSettingSceneEdit.this, IOS_Dialog.class));
				unregisterListener();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onResponse(int what, Object obj, byte[] data) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}
		handler.sendMessage(msg);
	}

	protected void registerListener() {
		if (ActivityMain.selectedDeviceIndex < 0) {
			DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
			return;
		}
		ActivityMain.devices.get(ActivityMain.selectedDeviceIndex).addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		if (ActivityMain.selectedDeviceIndex < 0)
			return;
		ActivityMain.devices.get(ActivityMain.selectedDeviceIndex).removeIOCtrlListener(this);
	}

	private void send(int cmd, byte[] data) {
		if (ActivityMain.selectedDeviceIndex < 0)
			return;
		CameraConnection device = ActivityMain.devices.get(ActivityMain.selectedDeviceIndex);
		if (device.sendCommand(cmd, data, data.length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
		}
	}

	protected void requestDevices() {
		send(116, new byte[4]);
	}

	protected void requestSlots() {
		byte[] request = new byte[8];
		System.arraycopy(ByteUtils.intToBytes(2), 0, request, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(sceneMode), 0, request, 4, 4);
		send(170, request);
	}

	/** The scene (its name kept in the gateway's scene list) and one slot per device that it switches. */
	protected void saveScene() {
		Scene scene = null;
		for (Scene s : IPCSettingScene.subGroups) {
			if (s.getDevId() == sceneMode)
				scene = s;
		}
		if (scene == null) {
			scene = new Scene();
			scene.setDevId(sceneMode);
		}
		if (nameEdit.getText().toString().trim().length() > 0)
			scene.setName(nameEdit.getText().toString().trim());

		sceneSlots.clear();
		for (CommandFrame frm : sceneItems) {
			if (frm.onOffScene == -1)
				continue;
			SlotTable slot = new SlotTable();
			slot.setId(frm.getId());
			slot.setMode((byte) (frm.workTime > 0 ? 2 : 1));
			slot.setSlot(0, frm.delay < 0 ? 0 : frm.delay);
			slot.setCell(0, 0, (byte) frm.onOffScene);
			if (frm.workTime > 0)
				slot.setSlot(1, slot.getSlot(0) + frm.workTime);
			sceneSlots.add(slot);
		}

		byte[] data = new byte[4 + 44 + 4 + sceneSlots.size() * 76];
		System.arraycopy(ByteUtils.intToBytes(2), 0, data, 0, 4);
		System.arraycopy(scene.toBytes(), 0, data, 4, 44);
		System.arraycopy(ByteUtils.intToBytes(sceneSlots.size()), 0, data, 48, 4);
		for (int i = 0; i < sceneSlots.size(); i++)
			System.arraycopy(sceneSlots.get(i).toBytes(), 0, data, 52 + i * 76, 76);
		send(IPCSettingScene.modeStatus[sceneIndex] == 0 ? 172 : 174, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ipc_setting_scene_edit);

		sceneIndex = getIntent().getIntExtra("intent_scene_index", -1);
		sceneMode = ActivityLiveView_v3.indexToSceneMode(sceneIndex + 1);

		TextView backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(clickListener);
		TextView saveButton = (TextView) findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.cytaniaTypeface);
		saveButton.setOnClickListener(clickListener);
		nameEdit = (EditText) findViewById(R.id.et_scene_name);
		if (IPCSettingScene.modeNames != null && sceneIndex >= 0 && sceneIndex < IPCSettingScene.modeNames.length)
			nameEdit.setText(IPCSettingScene.modeNames[sceneIndex]);
		// only the custom scenes (1, 2, 5, 6) take a name of the user's
		nameEdit.setEnabled(sceneMode == 1 || sceneMode == 2 || sceneMode == 5 || sceneMode == 6);

		sceneItems.clear();
		sceneSlots.clear();
		itemList = (ListView) findViewById(R.id.scene_edit_items);
		adapter = new SceneEditAdapterV1(this, itemNames, itemTypes, itemFlags, getString(R.string.txt_sec_label),
				new TimePickerConfig(this).getScreenHeight());
		itemList.setAdapter(adapter);

		registerListener();
		requestDevices();
	}

	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}
}
