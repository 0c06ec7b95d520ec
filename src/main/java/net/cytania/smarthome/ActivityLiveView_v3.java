package net.cytania.smarthome;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.ScheduleRule;
import com.p2p.protocol.SessionHeader;
import com.p2p.protocol.Window;
import com.util.view.ColorPickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cytania.liveview.TouchedView;
import net.cytania.smarthome.remote.DeviceFragment;
import net.cytania.smarthome.remote.PagerHost;
import net.cytania.smarthome.remote.SubPager;

/**
 * The smart-home hub of one gateway camera: its live video, the control bar
 * with its control pager, and the device pages.
 */
public class ActivityLiveView_v3 extends Activity
		implements PagerHost, ImageLoadCallback, ResponseListener, RepeatingTask.TickListener,
		ColorPickerView.OnColorChangedListener {
	/** The session of the camera the hub shows. */
	public static CameraConnection cameraConnection;
	public static ActivityLiveView_v3 instance;
	/** The area (room) whose devices the lists show in the scene card; -1 for all. */
	public static int currentToken = -1;

	/** Scene mode codes in the order of R.array.scene_mode_item_2 (custom scenes 1, 2, 5, 6 last). */
	private static final int[] sceneModes = { -1, 3, 4, 10, 11, 0, 7, 8, 9, 1, 2, 5, 6 };
	/** Controls of each category (control button 0 defense .. 6 eco), in R.array.lv_ctrl_items_n. */
	private static final int[] ctrlItemArrays = { R.array.lv_ctrl_items_0, R.array.lv_ctrl_items_1,
			R.array.lv_ctrl_items_2, R.array.lv_ctrl_items_3, R.array.lv_ctrl_items_4, R.array.lv_ctrl_items_5,
			R.array.lv_ctrl_items_6 };
	/** Controls on one page of the control pager. */
	private static final int CTRL_PAGE_SIZE = 4;

	/** Selected control button: 0 defense, 1 switch, 2 appliance, 3 multimedia, 4 health, 5 scene, 6 eco. */
	private int ctrlBtn = 0;
	/** Page count of the control pager. */
	private int ctrlTab = 0;
	private int selectedItem = -1;
	private int subPageMode = 0;
	/** The device pages: {object type, device id} each; subPageCount of them in use. */
	private int[][] objectTable = new int[32][2];
	private int subPageCount = 0;
	private ViewPager ctrlPager;
	private SubPager subPager;
	private DevicePagerAdapter subPagerAdapter;

	private TouchedView videoView;
	private TextView camNameText;
	private TextView statusText;
	private TextView resoText;
	private TextView sessionInfoText;
	private Button soundButton;
	private Button recButton;
	private RepeatingTask repeatingTask = new RepeatingTask(this);
	private int frameCount = 0;
	private int streamType = -1;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int bitmapCount = 0;
	private String fpsText = "0.00";
	private boolean soundOn = false;
	private boolean recording = false;
	private boolean reconnecting = false;

	/** The position of a scene mode in R.array.scene_mode_item_2, or -1. */
	public static int sceneModeToIndex(int mode) {
		for (int i = 0; i < sceneModes.length; i++) {
			if (sceneModes[i] == mode)
				return i;
		}
		return -1;
	}

	/** The scene mode at a position of R.array.scene_mode_item_2, or -1. */
	public static int indexToSceneMode(int index) {
		if (index < 0 || index >= sceneModes.length)
			return -1;
		return sceneModes[index];
	}

	/** Asks the gateway for its rooms (reply 113). */
	public static void requestRoomList(CameraConnection connection) {
		byte[] request = new byte[4];
		connection.sendCommand(112, request, request.length);
	}

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			CameraConnection conn = (CameraConnection) msg.obj;
			switch (msg.what) {
			case 69: // defense state
				if (data != null && data.length >= 8)
					conn.frameIndex = data[0];
				break;
			case 157: // the gateway's scenes: custom scene names
				if (data != null && data.length >= 12) {
					int count = new Window(data).getStart();
					if (count > (data.length - 12) / 44)
						count = (data.length - 12) / 44;
					conn.scenes.clear();
					for (int i = 0; i < count; i++) {
						Scene scene = new Scene(data, 12 + i * 44);
						if (scene.getDevId() <= 11)
							conn.scenes.add(scene);
					}
					if (ctrlPager != null && ctrlPager.getAdapter() != null)
						ctrlPager.getAdapter().notifyDataSetChanged();
				}
				break;
			case 310: { // the lock's PIN check (309): a right master PIN opens the lock's user PINs
				if (data != null && data.length >= 44) {
					ScheduleRule check = new ScheduleRule(data, 0);
					if (check.result < 0)
						DialogHelper.showMessage(ActivityLiveView_v3.this, getText(R.string.txt_pin_wrong));
					else if (pinVerifyMode == 0)
						startActivity(new Intent(ActivityLiveView_v3.this, ActivityFPRTLockUserPin.class)
								.putExtra("zone_id", check.zoneId));
				}
				break;
			}
			case 8277: { // security password: "pwd##flag"
				String[] pwdFlag = new String(data).trim().split("##");
				if (pwdFlag[0].trim().length() > 2)
					conn.deviceName = pwdFlag[0].trim();
				if (pwdFlag.length > 1)
					conn.camType = Integer.valueOf(pwdFlag[1].trim());
				break;
			}
			case 117: // the gateway's device list: the session's device lists, then the category's pages again
				if (data != null && data.length >= 8) {
					fillDeviceLists(conn, data);
					refreshDevicePages();
				}
				break;
			case 113: // the gateway's rooms (IPCSettingArea's parser) or (202) its zones (IPCSettingAlarm's), then the pages again
			case 202:
				if (msg.what == 113)
					IPCSettingArea.loadAreas(data);
				else if (data != null && data.length >= 12)
					IPCSettingAlarm.loadZones(conn, data);
				refreshDevicePages();
				break;
			case 119: // the key list of a learned remote (asked by its device page with 118)
				if (data != null && data.length >= 12) {
					ReplyHeader head = new ReplyHeader(data);
					CommandFrame remote = findRemote(conn, head.getDeviceId());
					int count = head.getTimestamp();
					if (remote == null || count == 0 || count > 100)
						break;
					remote.schedules = new ArrayList<AuthInfo>();
					for (int i = 0; i < count && 12 + (i + 1) * 40 <= data.length; i++)
						remote.schedules.add(new AuthInfo(data, 12 + i * 40));
				}
				break;
			case 153: // a key of the remote being learned (setTrainingDevice) was learned: timeout 0
				if (data != null && data.length >= 20 && trainingDevice != null && trainingDevice.schedules != null) {
					SessionHeader header = new SessionHeader(data, 0);
					if (header.timeout == 0 && header.sessionId == trainingDevice.getId()) {
						for (AuthInfo key : trainingDevice.schedules) {
							if (key.timestamp == header.ackNumber)
								key.kind = 1;
						}
					}
				}
				break;
			case 2106:
				statusText.setText(ActivityMain.getConnectStatusText(ActivityLiveView_v3.this, msg.what));
				reconnecting = true;
				conn.startConnect(5);
				break;
			case 2110:
				statusText.setText(ActivityMain.getConnectStatusText(ActivityLiveView_v3.this, msg.what));
				if (reconnecting) {
					reconnecting = false;
					conn.startAV(1, 0, 0);
				}
				break;
			case 65536: // frames and network mode
				frameCount = msg.arg1;
				streamType = msg.arg2;
				showSessionInfo();
				break;
			case 65537: // resolution
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;
				showSessionInfo();
				break;
			default:
				if (msg.what >= 2100 && msg.what < 2200)
					statusText.setText(ActivityMain.getConnectStatusText(ActivityLiveView_v3.this, msg.what));
				break;
			}
		}
	};

	private void showSessionInfo() {
		if (videoWidth != 0 && videoHeight != 0)
			resoText.setText(String.format(Locale.US, "%dX%d", videoWidth, videoHeight));
		String netType = streamType == 0 ? "P2P" : streamType == 1 ? "RLY" : "";
		sessionInfoText.setText(String.format(Locale.US, "%s, N=%d, %sFPS", netType, frameCount, fpsText));
	}

	private View.OnClickListener snapshotListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				DialogHelper.showMessage(ActivityLiveView_v3.this, getText(R.string.tips_save1));
				return;
			}
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartHome");
			if (!dir.exists())
				dir.mkdir();
			Bitmap bitmap = videoView.getLastFrame();
			boolean saved = false;
			if (bitmap != null) {
				String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".jpg";
				try {
					FileOutputStream out = new FileOutputStream(new File(dir, name));
					saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.close();
				} catch (Exception e) {
					saved = false;
				}
			}
			DialogHelper.showMessage(ActivityLiveView_v3.this,
					getText(saved ? R.string.tips_snapshot1 : R.string.tips_snapshot0));
		}
	};

	private View.OnClickListener soundListener = new View.OnClickListener() {
		public void onClick(View v) {
			soundOn = !soundOn;
			if (soundOn) {
				soundButton.setBackgroundResource(R.drawable.btn_selor_sound_on);
				cameraConnection.startAudio();
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_selor_sound_off);
				cameraConnection.stopAudio();
			}
		}
	};

	/** Manual recording on the device. */
	private View.OnClickListener recListener = new View.OnClickListener() {
		public void onClick(View v) {
			recording = !recording;
			if (recording) {
				recButton.setBackgroundResource(R.drawable.btn_selor_rec_start);
				cameraConnection.enableSound();
			} else {
				recButton.setBackgroundResource(R.drawable.btn_selor_rec_stop);
				cameraConnection.disableSound();
			}
		}
	};

	/** Talk while the button is held. */
	private View.OnTouchListener talkListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				cameraConnection.startIntercom();
			else if (event.getAction() == MotionEvent.ACTION_UP)
				cameraConnection.stopIntercom();
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int index = getIntent().getIntExtra("index", -1);
		if (index < 0 || index >= ActivityMain.devices.size()) {
			finish();
			return;
		}
		instance = this;
		cameraConnection = ActivityMain.devices.get(index);
		setContentView(R.layout.liveview_v3);

		camNameText = (TextView) findViewById(R.id.text_cam_name);
		statusText = (TextView) findViewById(R.id.text_status);
		resoText = (TextView) findViewById(R.id.text_reso);
		sessionInfoText = (TextView) findViewById(R.id.text_session_info);
		videoView = (TouchedView) findViewById(R.id.view_live);
		soundButton = (Button) findViewById(R.id.img_sound);
		recButton = (Button) findViewById(R.id.img_manu_rec);
		findViewById(R.id.img_snapshot).setOnClickListener(snapshotListener);
		soundButton.setOnClickListener(soundListener);
		recButton.setOnClickListener(recListener);
		findViewById(R.id.img_intercomm).setOnTouchListener(talkListener);
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		camNameText.setText(cameraConnection.username);
		statusText.setText(ActivityMain.getConnectStatusText(this, cameraConnection.connState));
		resoText.setText("Unknown");
		sessionInfoText.setText("Unknown, N=0, 0.00FPS");

		cameraConnection.addIOCtrlListener(this);
		cameraConnection.addFrameListener(this);
		videoView.attachCamera(cameraConnection, 0);
		cameraConnection.startAV(1, 0, 0);
		repeatingTask.start(2000);
		byte[] request = new byte[8];
		cameraConnection.sendCommand(68, request, request.length);
		byte[] listRequest = new byte[4];
		cameraConnection.sendCommand(116, listRequest, listRequest.length);
		requestRoomList(cameraConnection);
		byte[] zoneRequest = { 1, 0, 0, 0 };
		cameraConnection.sendCommand(201, zoneRequest, zoneRequest.length);
		loadSortOrders();

		subPager = (SubPager) findViewById(R.id.sub_pager);
		subPagerAdapter = new DevicePagerAdapter(getFragmentManager());
		objectTable[0][0] = 999;
		setSubPageMode(1);
		subPager.setAdapter(subPagerAdapter);
	}

	@Override
	protected void onDestroy() {
		repeatingTask.stop();
		if (cameraConnection != null && videoView != null) {
			videoView.detachCamera();
			cameraConnection.removeIOCtrlListener(this);
			cameraConnection.removeFrameListener(this);
			cameraConnection.stopAV();
		}
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.liveview_v3, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings: // the bed controller (device type 0, as BedControlPanel reads it) has its own menu
			if (cameraConnection.deviceInfo != null && cameraConnection.deviceInfo.getDeviceType() == 0)
				startActivity(new Intent(this, IPCSettingsBed.class));
			else
				startActivity(new Intent(this, IPCSettings.class));
			return true;
		case R.id.menu_sec_password: {
			Intent intent = new Intent(this, ActSecSetting.class);
			intent.putExtra("index", ActivityMain.devices.indexOf(cameraConnection));
			startActivity(intent);
			return true;
		}
		case R.id.menu_alarm_list: // the camera's alarm history from the app server
			startActivity(new Intent(this, ActivityEventList.class).putExtra("P2PDev_index", ActivityMain.devices.indexOf(cameraConnection)));
			return true;
		case R.id.menu_ctrl_sort: // the page that orders the selected category's controls
			objectTable[1][0] = 1004;
			objectTable[1][1] = 0;
			subPageCount = 2;
			subPageMode = 2;
			subPagerAdapter.notifyDataSetChanged();
			subPager.setCurrentItem(1);
			return true;
		case R.id.menu_room_list:
			startActivity(new Intent(this, ActSmartHomeRoomList.class).putExtra("index", ActivityMain.selectedDeviceIndex));
			return true;
		case R.id.menu_power_meter:
			startActivity(new Intent(this, ActZePwr.class).putExtra("index", ActivityMain.devices.indexOf(cameraConnection)));
			return true;
		case R.id.menu_valve: // the first valve of the gateway's device list
			for (CommandFrame frame : cameraConnection.valveItems) {
				if (frame.getKind() == 12) {
					startActivity(new Intent(this, ActValveControl_v3.class)
							.putExtra("index", ActivityMain.devices.indexOf(cameraConnection)).putExtra("devID", frame.getId()));
					break;
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onImageResult(int status, Object camera, int arg1, int arg2) {
		Message msg = uiHandler.obtainMessage(status, arg1, arg2, camera);
		uiHandler.sendMessage(msg);
	}

	@Override
	public void onBitmapReady(Bitmap bitmap) {
		synchronized (this) {
			bitmapCount++;
		}
	}

	@Override
	public void onResponse(int type, Object connection, byte[] data) {
		Message msg = uiHandler.obtainMessage(type, connection);
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}

	/** Frames per second over the last two seconds. */
	@Override
	public void onTick2() {
		long fpsX100;
		synchronized (this) {
			fpsX100 = bitmapCount * 100 / 2;
			bitmapCount = 0;
		}
		fpsText = String.format(Locale.US, "%d.%02d", fpsX100 / 100, fpsX100 % 100);
	}

	public int getCtrlBtn() {
		return ctrlBtn;
	}

	public void setCtrlBtn(int ctrlBtn) {
		this.ctrlBtn = ctrlBtn;
	}

	public void setCtrlTab(int ctrlTab) {
		this.ctrlTab = ctrlTab;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	public ViewPager getCtrlPager() {
		return ctrlPager;
	}

	public void setCtrlPager(ViewPager ctrlPager) {
		this.ctrlPager = ctrlPager;
	}

	public SubPager getSubPager() {
		return subPager;
	}

	public DevicePagerAdapter getSubPagerAdapter() {
		return subPagerAdapter;
	}

	/**
	 * Mode 1: the pages of the selected category follow the control bar (page 0), in the order of
	 * the category's controls; a remote (or bed) has a page of its own, other devices a list page.
	 */
	public void setSubPageMode(int mode) {
		subPageMode = mode;
		if (mode != 1)
			return;
		subPageCount = 1;
		if (ctrlBtn == 0 && !cameraConnection.alarmZones.isEmpty())
			addPage(1000, 0);
		for (byte code : sortOrder(cameraConnection, ctrlBtn)) {
			if (code >= ctrlPageTypes[ctrlBtn].length)
				continue;
			int type = ctrlPageTypes[ctrlBtn][code];
			List<CommandFrame> devices = pageDevices(cameraConnection, type);
			if (Arrays.binarySearch(devicePageTypes, type) >= 0) {
				for (CommandFrame device : devices)
					addPage(type, device.getId());
			} else if (devices != null ? !devices.isEmpty() : hasZonePage(type)) {
				addPage(type, 0);
			}
			if (type == 121 && hasZonePage(128)) // the soil humidity control has the soil sensors' page too
				addPage(128, 0);
		}
	}

	/** The page types with a page for each device: the remotes, the air conditioners and the heated bed. */
	private static final int[] devicePageTypes = { 0, 1, 2, 3, 4, 5, 13, 14, 17, 25, 36 };

	private void addPage(int type, int deviceId) {
		if (subPageCount >= objectTable.length)
			return;
		objectTable[subPageCount][0] = type;
		objectTable[subPageCount][1] = deviceId;
		subPageCount++;
	}

	/** The page types of each category's controls, by control code (-1: the control has no page). */
	private static final int[][] ctrlPageTypes = {
			{ 18, 100, 102, 101, 109, -1, -1, 33, 104, 103, 107, 106, 105, 120, 121, 34, 112, 132 }, // after the alarm devices' page (1000)
			{ 16, 9, 7, 20, 8, 12, 505, 19, 506, 27, 28, 31, 35, 36, 38, 40, -1 },
			{ 1, 0, 2, 13, 4, 14, 5, 17, 25, 3 },
			{},
			{ 122, 124, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 501, 502 },
			{ -1, 1101, 1102, 1103, 1100 } };

	/** The session list of a page type's devices, as its device page reads it; null for the pages of zones and scenes. */
	private static List<CommandFrame> pageDevices(CameraConnection c, int type) {
		switch (type) {
		case 0: return c.televisionItems;
		case 1: {
			List<CommandFrame> acs = new ArrayList<CommandFrame>(c.airConditionerItems);
			acs.addAll(c.dimmerItems);
			return acs;
		}
		case 2: return c.dvdItems;
		case 3: return c.setTopBoxItems;
		case 4: return c.fanItems;
		case 5: return c.projectorItems;
		case 7: return c.switchItems;
		case 8: return c.curtainItems;
		case 9: return c.outletItems;
		case 12: return c.valveItems;
		case 13: return c.iptvItems;
		case 14: return c.stereoItems;
		case 16: return c.lampItems;
		case 17: return c.dehumidifierItems;
		case 19: return c.feederItems;
		case 20: return c.colorLampItems;
		case 25: return c.robotVacuumItems;
		case 27: return c.rollGateItems;
		case 28: return c.autoBedItems;
		case 31: return c.wirelessChargerItems;
		case 35: return c.voiceControlItems;
		case 36: return c.bedItems;
		case 38: return c.controlPanelItems;
		case 40: return c.irLightItems;
		case 505: return c.windowItems;
		case 506: return c.ventItems;
		default: return null;
		}
	}

	/** Scene and room pages always show; defense and health pages when a zone of their model is there, eco pages when zones are. */
	private static boolean hasZonePage(int type) {
		if (type == 501 || type == 502)
			return true;
		if (type < 1100) {
			for (DeviceSettings zone : type == 122 || type == 124 ? cameraConnection.healthZones : cameraConnection.alarmZones) {
				if (zone.getModel() == type)
					return true;
			}
			return false;
		}
		return type >= 1100 && !cameraConnection.alarmZones.isEmpty();
	}

	/** The session list of a device of the gateway's device list (117), by its kind. */
	private static List<CommandFrame> deviceList(CameraConnection c, CommandFrame device) {
		switch (device.getKind()) {
		case 0: return c.televisionItems;
		case 1: case 23: return c.airConditionerItems;
		case 2: return c.dvdItems;
		case 3: return c.setTopBoxItems;
		case 4: return device.getMainType() == 1 ? c.ventItems : c.fanItems;
		case 5: return c.projectorItems;
		case 6: case 7: case 190: case 191: return c.switchItems;
		case 8: return c.curtainItems;
		case 9: return c.outletItems;
		case 12: return c.valveItems;
		case 13: return c.iptvItems;
		case 14: return c.stereoItems;
		case 16: case 22: case 192: return c.lampItems;
		case 17: return c.dehumidifierItems;
		case 19: return c.feederItems;
		case 20: return c.colorLampItems;
		case 21: return c.windowItems;
		case 25: return c.robotVacuumItems;
		case 27: return c.rollGateItems;
		case 28: return c.autoBedItems;
		case 31: return c.wirelessChargerItems;
		case 35: case 37: return c.voiceControlItems;
		case 36: return c.bedItems;
		case 38: return c.controlPanelItems;
		case 39: return c.irRelayItems;
		case 40: return c.irLightItems;
		default: return null;
		}
	}

	/**
	 * The gateway's device list (117: count and version, then 76- or 92-byte entries): each device
	 * into the list of its kind; the switch and appliance controls that have devices are marked.
	 */
	private static void fillDeviceLists(CameraConnection c, byte[] data) {
		for (List<CommandFrame> list : Arrays.asList(c.televisionItems, c.airConditionerItems, c.dvdItems, c.setTopBoxItems,
				c.fanItems, c.ventItems, c.projectorItems, c.switchItems, c.curtainItems, c.outletItems, c.valveItems,
				c.iptvItems, c.stereoItems, c.lampItems, c.dehumidifierItems, c.feederItems, c.colorLampItems, c.windowItems,
				c.robotVacuumItems, c.rollGateItems, c.autoBedItems, c.wirelessChargerItems, c.voiceControlItems, c.bedItems, c.controlPanelItems,
				c.irRelayItems, c.irLightItems))
			list.clear();
		for (CommandFrame device : CommandFrame.parseList(data)) {
			List<CommandFrame> list = deviceList(c, device);
			if (list != null)
				list.add(device);
		}
		markControls(c.statusMap, c, ctrlPageTypes[1]);
		markControls(c.stateMap, c, ctrlPageTypes[2]);
	}

	/** A control code with devices maps to their count. */
	private static void markControls(Map<Integer, Integer> controls, CameraConnection c, int[] pageTypes) {
		controls.clear();
		for (int code = 0; code < pageTypes.length; code++) {
			List<CommandFrame> devices = pageDevices(c, pageTypes[code]);
			if (devices != null && !devices.isEmpty())
				controls.put(code, devices.size());
		}
	}

	/** A learned remote of the device pages by its id. */
	private static CommandFrame findRemote(CameraConnection c, int id) {
		for (int type : ctrlPageTypes[2]) {
			for (CommandFrame remote : pageDevices(c, type)) {
				if (remote.getId() == id)
					return remote;
			}
		}
		return null;
	}

	public int getSubPageCount() {
		return subPageCount;
	}

	/** The scene card shows the gateway's scenes: ask for their names. */
	public void prepareScenePanel() {
		byte[] request = ByteUtils.intToBytes(2);
		if (cameraConnection.sendCommand(156, request, request.length) < 0)
			onCommandFailed();
	}

	public int getSelectedToken() {
		return currentToken;
	}

	/**
	 * Whether the user may use a camera at a level (1 settings, 2 control):
	 * a camera shared with this user (reserv4 1 to 3) holds the granted levels
	 * as bits; its owner may do everything.
	 */
	public boolean hasPrivilege(CameraConnection session, int level) {
		if (session.authStatus < 1 || session.authStatus > 3)
			return true;
		return (session.authStatus & level) != 0;
	}

	/** A device that is switched off or out of reach (signal 100/101) was pressed. */
	public void handleOfflineDevice(int deviceId) {
		DialogHelper.showMessage(this, getText(R.string.tips), getText(R.string.tips_disconnected_dev),
				getText(R.string.btn_ok));
	}

	@Override
	public int getPageCount() {
		return ctrlTab;
	}

	/** A command could not be sent: the session is gone. */
	@Override
	public void onCommandFailed() {
		startActivity(new Intent(this, IOS_Dialog.class));
	}

	/** The pager of device pages, one per entry of objectTable in use. */
	public class DevicePagerAdapter extends FragmentStatePagerAdapter {
		DevicePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			return -2;
		}

		/** The device page of objectTable[position] (DeviceFragment, argument "object1"). */
		@Override
		public Fragment getItem(int position) {
			DeviceFragment page = new DeviceFragment(cameraConnection, ActivityLiveView_v3.this, objectTable);
			Bundle args = new Bundle();
			args.putInt(page.objectKey, position);
			page.setArguments(args);
			return page;
		}

		@Override
		public int getCount() {
			return subPageCount;
		}
	}

	/** A page of the control pager (argument "index": its position): the selected category's controls. */
	public static class ControlFragment extends Fragment {
		public ControlFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ActivityLiveView_v3 hub = (ActivityLiveView_v3) getActivity();
			int page = getArguments().getInt("index");
			String[] items = getResources().getStringArray(ctrlItemArrays[hub.getCtrlBtn()]);
			byte[] order = sortOrder(cameraConnection, hub.getCtrlBtn());
			LinearLayout root = new LinearLayout(getActivity());
			for (int i = page * CTRL_PAGE_SIZE; i < (page + 1) * CTRL_PAGE_SIZE && i < items.length; i++) {
				TextView item = new TextView(getActivity());
				item.setGravity(Gravity.CENTER);
				int code = order[i];
				item.setText(hub.getCtrlBtn() == 5 ? sceneName(code, items[code]) : items[code]);
				root.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			return root;
		}

		/** Scene controls 8 to 11 are the custom scenes 1, 2, 5 and 6, under the names the gateway gave them. */
		private static String sceneName(int item, String name) {
			int[] customScenes = { 1, 2, 5, 6 };
			if (item < 8 || item > 11)
				return name;
			for (Scene scene : cameraConnection.scenes) {
				if (scene.getDevId() == customScenes[item - 8])
					return scene.getName();
			}
			return name;
		}
	}

	/** The lamp lists' sync box: a level set on one lamp goes to every lamp of the list. */
	private boolean lightSync = false;
	/** A list row is being edited in a dialog. */
	private int editState = 0;
	/** The PIN check (309) that waits for its reply: 1 the master PIN, 0 before the user PINs open. */
	private int pinVerifyMode = 0;

	public void setLightSync(boolean lightSync) {
		this.lightSync = lightSync;
	}

	public boolean isTestMode() {
		return lightSync;
	}

	public void setEditState(int editState) {
		this.editState = editState;
	}

	public void setPinVerifyMode(int pinVerifyMode) {
		this.pinVerifyMode = pinVerifyMode;
	}

	/** A group row (kind 190 to 192): switches every device of the group, 154 with the value. */
	public void showGroupControl(int id, byte value) {
		byte[] data = new byte[20];
		System.arraycopy(ByteUtils.intToBytes(id), 0, data, 0, 4);
		data[4] = value;
		if (cameraConnection.sendCommand(154, data, data.length) < 0)
			onCommandFailed();
	}

	/** Sync box: the level to every lamp of a kind, 0x80 marking a level still being dragged. */
	public void setLampLevel(byte kind, byte level, byte done, byte reserved) {
		for (CommandFrame lamp : cameraConnection.lampItems) {
			if (lamp.getKind() != (kind & 0xff))
				continue;
			lamp.applyFlagWord((short) (level & 0xff));
			byte[] data = new byte[20];
			System.arraycopy(ByteUtils.intToBytes(lamp.getId()), 0, data, 0, 4);
			data[4] = level;
			data[6] = done == 0 ? (byte) 0x80 : 0;
			data[7] = reserved;
			cameraConnection.sendCommand(154, data, data.length);
		}
	}

	/** A colour lamp command (154: id, four head bytes, parameters) to one lamp, or to every one for id -1. */
	public void sendTestCommand(byte type, byte function, byte flag, byte reserved, int deviceId, byte[] params) {
		for (CommandFrame lamp : cameraConnection.colorLampItems) {
			if (deviceId != -1 && lamp.getId() != deviceId)
				continue;
			byte[] data = new byte[20];
			System.arraycopy(ByteUtils.intToBytes(lamp.getId()), 0, data, 0, 4);
			data[4] = type;
			data[5] = function;
			data[6] = flag;
			data[7] = reserved;
			System.arraycopy(params, 0, data, 8, Math.min(params.length, 12));
			cameraConnection.sendCommand(154, data, data.length);
		}
	}

	/** A device edited from a list (IPCSettingSwitchEdit, result 1): saved, it replaces its entry; deleted, it leaves its list. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != 1 || data == null || !data.hasExtra("intent_smartdevice_object"))
			return;
		CommandFrame edited = (CommandFrame) data.getSerializableExtra("intent_smartdevice_object");
		for (List<CommandFrame> items : Arrays.asList(cameraConnection.switchItems, cameraConnection.outletItems,
				cameraConnection.lampItems, cameraConnection.colorLampItems, cameraConnection.curtainItems,
				cameraConnection.rollGateItems, cameraConnection.foldingDoorItems, cameraConnection.autoBedItems,
				cameraConnection.voiceControlItems)) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getId() != edited.getId())
					continue;
				if ("delete".equals(data.getStringExtra("action")))
					items.remove(i);
				else
					items.set(i, edited);
				break;
			}
		}
		refreshDevicePages();
	}

	/** The category's device pages show the session's lists again. */
	private void refreshDevicePages() {
		if (subPageMode == 1) {
			setSubPageMode(1);
			subPagerAdapter.notifyDataSetChanged();
		}
	}

	/** The colour wheel of a colour lamp: the picked colour is the lamp's, sent as R, G, B (function 2). */
	@Override
	public void onColorChanged(int deviceId, int color) {
		for (CommandFrame lamp : cameraConnection.colorLampItems) {
			if (lamp.getId() == deviceId) {
				lamp.protoC = (byte) (color >> 16);
				lamp.protoD = (byte) (color >> 8);
				lamp.protoE = (byte) color;
			}
		}
		sendTestCommand((byte) 0, (byte) 2, (byte) 0, (byte) 0, deviceId,
				new byte[] { (byte) (color >> 16), (byte) (color >> 8), (byte) color });
	}

	/** The video channel the hub shows: the alarm device list holds the zones of that channel. */
	public int getCurrentChannel() {
		return cameraConnection.camIndex;
	}

	/** The number of device pages in use (the rooms page is the first). */
	public void setSubPageCount(int count) {
		subPageCount = count;
	}

	/** The area (room) whose devices the lists show; -1 for all. */
	public void setSelectedToken(int token) {
		currentToken = token;
	}

	/** The learned remote whose key a device page asks the device to learn (152); its key is marked on reply 153. */
	private CommandFrame trainingDevice;
	/** The gateway's schedule type and status, as a device page last reported them. */
	private byte scheduleType = 0;
	private byte scheduleStatus = 0;

	public void setTrainingDevice(CommandFrame device) {
		trainingDevice = device;
	}

	/** A command went out to a device (154): its page fades in again. */
	public void playSendAnimation() {
		if (subPager != null)
			subPager.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
	}

	public void setScheduleType(byte type) {
		scheduleType = type;
	}

	public void setScheduleStatus(byte status) {
		scheduleStatus = status;
	}

	/** The device pages: {page type, device id} each, subPageCount of them in use. */
	public int[][] getObjectTable() {
		return objectTable;
	}

	/** The control pager's pages, which show the selected category's controls in their order. */
	public PagerAdapter getControlButtonView() {
		return ctrlPager != null ? ctrlPager.getAdapter() : null;
	}

	/** The control order of a category (0 defense .. 6 eco), a control code a position. */
	private static byte[] sortOrder(CameraConnection session, int type) {
		switch (type) {
		case 0: return session.alarmData;
		case 1: return session.zoneData;
		case 2: return session.ruleData;
		case 3: return session.timerData;
		case 4: return session.sceneData;
		case 5: return session.linkData;
		default: return session.keyData;
		}
	}

	/** A category's control order, as the sort page changed it, is kept for the camera (TabSettingSort: dev_id, set_id, data). */
	public void updateSortOrder(CameraConnection session, int type) {
		ContentValues values = new ContentValues();
		values.put("dev_id", session.pendingUid);
		values.put("set_id", type);
		values.put("data", sortOrder(session, type));
		int rowId = -1;
		CameraDatabase db = new CameraDatabase(this);
		try {
			Cursor cursor = db.querySettingSort();
			while (cursor.moveToNext()) {
				if (session.pendingUid.equals(cursor.getString(1)) && cursor.getInt(2) == type)
					rowId = cursor.getInt(0);
			}
			cursor.close();
			if (rowId < 0)
				CameraDatabase.insertSettingSort(this, values);
			else
				CameraDatabase.updateSettingSort(this, values, rowId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/** The control orders kept for this camera. */
	private void loadSortOrders() {
		CameraDatabase db = new CameraDatabase(this);
		try {
			Cursor cursor = db.querySettingSort();
			while (cursor.moveToNext()) {
				if (!cameraConnection.pendingUid.equals(cursor.getString(1)))
					continue;
				byte[] saved = cursor.getBlob(3);
				byte[] order = sortOrder(cameraConnection, cursor.getInt(2));
				if (saved != null && saved.length == order.length)
					System.arraycopy(saved, 0, order, 0, order.length);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}
}
