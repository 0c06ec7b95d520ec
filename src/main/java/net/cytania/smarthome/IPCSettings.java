/*
 * Runs the device settings screen: four setting lists and several shortcut rows open further
 * settings activities, while the alarm-push switch and the idle-time picker change device or
 * server state directly. Device replies reach onResponse and are reposted to messageHandler, which
 * decodes alarm zones, the idle timeout and failure codes on the activity's thread. The activity
 * registers as IO control listener in onCreate and again in loadAlarmSettings on each onStart, and
 * detaches on the back button or in onDestroy. idleMinutes is shared state written by the picker
 * and by device replies and read by updateIdleTimeText.
 */
package net.cytania.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.protocol.Window;
import com.p2p.protocol.ConnectionConfig;
import com.p2p.protocol.DeviceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cytania.mqtt.NetworkUtils;
import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.model.Result;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.view.AuthView;

public class IPCSettings extends Activity implements OnItemClickListener, AuthView,ResponseListener{

	/**
	 * Labels loaded from string-array resources in initViews; their order defines the row
	 * positions that onItemClick switches on.
	 */
	private List<String> smartSettingItems = null;
	private List<String> ipcSettingItems   = null;
	private List<String> sceneSettingItems = null;
	private List<String> areaSettingItems  = null;
	
	private ListView smtListView = null;
	private ListView ipcListView = null;
	private ListView sceneListView = null;
	private ListView areaListView = null;
	private TextView backButton  = null;
	private RelativeLayout alarmSetupLayout = null;
	private RelativeLayout addByQrLayout = null;
	private RelativeLayout idleBackLayout = null;
	private LinearLayout areaItemLayout = null;
	private LinearLayout newByQrcodeLayout = null;


	/**
	 * Idle timeout in minutes, expected to be 5, 10, 15 or 30; updateIdleTimeText turns any other
	 * value, including this initial 0, into 10.
	 */
	int idleMinutes = 0;

	private Switch alarmPushSwitch = null;
	Dialog dialog;
	AuthPresenter2 signinRequest;
	private TextView idleTimeText;
	private View.OnClickListener alarmClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettings.this, IPCSettingAlarm.class);
			startActivity(intent);
		}
	};
	private View.OnClickListener qrClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettings.this, CreateAnyQrcode.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener areaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettings.this, IPCSettingArea.class);
			startActivity(intent);
		}
	};
	private View.OnClickListener sceneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettings.this, IPCSettingScene.class);
			startActivity(intent);
		}
	};

    /**
     * Shared by the back button and the alarm-push switch, told apart by view id. A Switch toggles
     * before its click listener runs, so the switch branch sends the new state, 1 or 0, for
     * pendingUid, then sets pendingIndex to -1 so the next onCreate asks the server rather than
     * trusting a cached value.
     */
    private View.OnClickListener backClickListener  = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
            case R.id.btn_back:
                ActivityMain.vibrator.vibrate(150L);
                // Detaches before leaving so later device replies are no longer posted to this
                // finishing activity.
                unregisterCallback();
                Intent intent = new Intent();
                intent.setClass(IPCSettings.this, ActivityLiveView_v3.class);
                startActivity(intent);
                finish();
            break;
			case R.id.id_alarm_push:
				final boolean alarmPushStatus = alarmPushSwitch.isChecked();
				int alarmPushValue = (alarmPushStatus ? 1:0 );
				NetworkUtils.startAsyncTask(getBaseContext(), ActivityLiveView_v3.cameraConnection.pendingUid, alarmPushValue);
				ActivityLiveView_v3.cameraConnection.pendingIndex = -1;
				break;
            default:
                break;
        }
		}
	};


	/**
	 * Builds a fresh dialog on each click; the chosen row updates the label and sends the new
	 * timeout to the device before the dialog closes.
	 */
	private View.OnClickListener idleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog = new Dialog(IPCSettings.this);

			dialog.setTitle(getResources().getString(R.string.other_idle_time));
			dialog.setContentView(R.layout.search_criteria_dialog);
			ListView lv=(ListView) dialog.findViewById(R.id.listView5);
			String[] strings={getResources().getString(R.string.other_5m),
					getResources().getString(R.string.other_10m),
					getResources().getString(R.string.other_15m),
					getResources().getString(R.string.other_30m)};
			ArrayAdapter<String> criteriaAdapter=new ArrayAdapter<String>(IPCSettings.this,
					R.layout.simple_list_item, R.id.textView13,strings);
			lv.setAdapter(criteriaAdapter);
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Positions follow the strings array above: 0 gives 5, 1 gives 10, 2 gives 15
					// and 3 gives 30 minutes.
					switch (position){
						case 0:
							idleMinutes = 5;
							idleTimeText.setText(getResources().getString(R.string.other_5m));
							sendIdleTime(idleMinutes);
							break;
						case 1:
							idleMinutes = 10;
							idleTimeText.setText(getResources().getString(R.string.other_10m));
							sendIdleTime(idleMinutes);
							break;
						case 2:
							idleMinutes = 15;
							idleTimeText.setText(getResources().getString(R.string.other_15m));
							sendIdleTime(idleMinutes);
							break;
						case 3:
							idleMinutes = 30;
							idleTimeText.setText(getResources().getString(R.string.other_30m));
							sendIdleTime(idleMinutes);
							break;
						default:
							idleMinutes = 0;
					}

					dialog.dismiss();

				}
			});
			dialog.show();
		}
	};

	/**
	 * Returns silently when no device is selected or its entry is null. The timeout is sent in
	 * seconds as a short: 15 minutes becomes 900, and the largest choice, 30, gives 1800, well
	 * inside the short range.
	 */
	private void sendIdleTime(int idleTime){
		int selectedIndex = ActivityMain.selectedDeviceIndex;
		if (selectedIndex < 0) {
			return ;
		}

		CameraConnection deviceSession = ActivityMain.devices.get(selectedIndex);
		if (deviceSession == null) {
			return ;
		}

		ConnectionConfig connectionConfig = new ConnectionConfig();
		connectionConfig.major = 1;
		connectionConfig.minor = 1;
		connectionConfig.id = 1;
		connectionConfig.timeout = (short) (idleTime * 60);
		byte[] sendData = connectionConfig.toBytes();
		deviceSession.sendCommand(190, sendData, sendData.length);
	}

	/**
	 * Any value outside 5, 10, 15 and 30 is normalised to 10, so a device timeout of 90 seconds,
	 * which the handler turns into 90 / 60 = 1, is shown and stored as 10.
	 */
	private void updateIdleTimeText(){
		switch (idleMinutes){
			case 5:
				idleTimeText.setText(getResources().getString(R.string.other_5m));
				break;
			case 10:
				idleTimeText.setText(getResources().getString(R.string.other_10m));
				break;
			case 15:
				idleTimeText.setText(getResources().getString(R.string.other_15m));
				break;
			case 30:
				idleTimeText.setText(getResources().getString(R.string.other_30m));
				break;
			default:
				idleMinutes = 10;
				idleTimeText.setText(getResources().getString(R.string.other_10m));
				break;
		}
	}

	private void showLocationDialog(){
		String title = getResources().getString(R.string.txt_set_camera_default_location);
		SnapPositionDialog panTiltDialog = new SnapPositionDialog(this,title,idleMinutes);
		panTiltDialog.show();

	}


	
	@SuppressLint("ResourceAsColor")
	protected void initViews() {
		alarmSetupLayout= (RelativeLayout) findViewById(R.id.alarm_setup_layout);
		alarmSetupLayout.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		alarmSetupLayout.setOnClickListener(alarmClickListener);

		newByQrcodeLayout = (LinearLayout) findViewById(R.id.layout_new_by_qrcode);
		addByQrLayout= (RelativeLayout) findViewById(R.id.rl_add_by_qr_layout);
		addByQrLayout.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		addByQrLayout.setOnClickListener(qrClickListener);

		LinearLayout llSmtItem = (LinearLayout) findViewById(R.id.ll_smt_item);
		LayoutParams smtlp = llSmtItem.getLayoutParams();
		llSmtItem.setLayoutParams(smtlp);
		idleBackLayout = (RelativeLayout) findViewById(R.id.idle_back_layout);
		idleBackLayout.setOnClickListener(idleClickListener);

		areaItemLayout = (LinearLayout) findViewById(R.id.ll_area_item);
		areaItemLayout.setOnClickListener(areaClickListener);


		backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setClickable(true);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(backClickListener);
		
		smtListView     = (ListView) findViewById(R.id.smt_setting_item);
		ipcListView     = (ListView) findViewById(R.id.ipc_setting_item);
        sceneListView   = (ListView) findViewById(R.id.scene_setting_item);
        areaListView = (ListView) findViewById(R.id.area_setting_item);


        String[] smartSettingArray = getResources().getStringArray(R.array.smart_setting_item);
		smartSettingItems = new ArrayList<String>();
		for(String item : smartSettingArray){
			smartSettingItems.add(item);
		}
		
		String[] ipcSettingArray   = getResources().getStringArray(R.array.ipc_setting_item);
		ipcSettingItems   = new ArrayList<String>();
		for(String item : ipcSettingArray){
			ipcSettingItems.add(item);
		}

		String[] sceneSettingArray   = getResources().getStringArray(R.array.scene_setting_item);
		sceneSettingItems   = new ArrayList<String>();
		for(String item : sceneSettingArray){
			sceneSettingItems.add(item);
		}
		String[] areaSettingArray = getResources().getStringArray(R.array.area_setting_item);
		areaSettingItems  = new ArrayList<String>();
		for(String item : areaSettingArray) {
			areaSettingItems.add(item);
		}
		SettingItemAdapter smtAdapter = new SettingItemAdapter(this, smartSettingItems);
		smtListView.setAdapter(smtAdapter);
		smtListView.setOnItemClickListener(this);

		SettingItemAdapter ipcAdapter = new SettingItemAdapter(this, ipcSettingItems);
		ipcListView.setAdapter(ipcAdapter);
		ipcListView.setOnItemClickListener(this);

		SettingItemAdapter sceneAdapter = new SettingItemAdapter(this, sceneSettingItems);
		sceneListView.setAdapter(sceneAdapter);
		sceneListView.setOnItemClickListener(this);

		SettingItemAdapter areaAdapter = new SettingItemAdapter(this,areaSettingItems);
		areaListView.setAdapter(areaAdapter);
		areaListView.setOnItemClickListener(this);

		idleTimeText = (TextView) findViewById(R.id.other_idle);
		updateIdleTimeText();
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, so the view
	 * updates below run on the UI thread even if onResponse is called from a connection thread.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			byte[] data   = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			// what holds the response type and the payload sits under the "data" key; data stays
			// null when the response had none.
			switch(msg.what){
			case 202:
				// The first 12 bytes are read through Window, whose getStart gives the record
				// count; 108-byte zone records follow.
				if (data != null && data.length >= 12) {
					Window alarmSettings = new Window(data);

					int zones = 0;
					System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ALARM_SETTINGS_RESP,getNumZone="+ alarmSettings.getStart());

					// Stops at the reported count, at the last record that fits wholly in the
					// buffer, or when alarmZones is full. For a 228-byte payload reporting 3
					// zones, record 0 starts at 12, record 1 at 120 and ends exactly at 228, and
					// record 2 would need 336 bytes, so two are read. Kept zones are packed from
					// index 0; later slots keep what earlier parses stored.
					for (int i = 0; i <alarmSettings.getStart()
							&& 12 + (i + 1) * 108 <= data.length
							&& zones < alarmZones.length; i++){
						DeviceSettings alarmZone = new DeviceSettings(data, 12 + i * 108);
						// Keep only zones with a non-zero width
						if (alarmZone.getZoneId() != 0){
							alarmZones[zones++] = alarmZone;
						}
					}

				}
				break;
			case 213:
				if (data != null && data.length >= 5) {
					int channelResp = ByteUtils.bytesToInt(data);
					// The byte after the four-byte channel value is the zone id, read as a signed
					// byte.
					int zoneIdResp = data[4];
					System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP="+ channelResp+ ",zoneIdResp="+ zoneIdResp);
				}
				break;
			case 189:
				// Converts seconds to whole minutes by integer division, e.g. 600 becomes 10.
				ConnectionConfig connectionConfig = new ConnectionConfig(data,0);
				idleMinutes = (connectionConfig.getTimeout()/60);
				updateIdleTimeText();
				break;
			case 101:
				startActivity(new Intent(IPCSettings.this, IOS_Dialog.class));
				unregisterCallback();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Static, so parsed zones outlive this activity instance and are overwritten in place by each
	 * 202 response; holds at most 99.
	 */
	public static DeviceSettings alarmZones[] = new DeviceSettings[99];
	@Override
	public void showProgress(int resId) {

	}

	@Override
	public void onResponse(int type, Object session, byte[] data){
		Message msg = messageHandler.obtainMessage();
		msg.what    = type;
		msg.obj 	= session;
		if(data != null){
			Bundle bundle = new Bundle();
			bundle.putByteArray("data",data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
	@Override
	public void handleResult(final int distributionId, Result result) {
		final int code = result.getRet();
		final String msg = result.getMsg();
		if (AppUtils.isSuccess(code)) {
			// Only for alarm push status control
			if (distributionId == 13) {
				if (result.getPushStatus() == 1) {
					alarmPushSwitch.setChecked(true);
				} else {
					alarmPushSwitch.setChecked(false);
				}
			}
		} else {
			Toast.makeText(this, this.getString(R.string.other_cant_get_pushstatus), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Uses the device at ActivityMain.selectedDeviceIndex; a negative index shows an error and
	 * registers nothing, and unregisterCallback below follows the same rule.
	 */
	protected void registerCallback() {
		int selectedIndex = ActivityMain.selectedDeviceIndex;
		
		if (selectedIndex < 0) {
			DialogHelper.showMessage(IPCSettings.this, getResources().getString(R.string.err_invalid_index));
			return ;
		}
		
		CameraConnection camera = ActivityMain.devices.get(selectedIndex);
		camera.addIOCtrlListener(this);
	}
	
	protected void unregisterCallback() {
		int selectedIndex = ActivityMain.selectedDeviceIndex;
		
		if (selectedIndex < 0) {
			DialogHelper.showMessage(IPCSettings.this, getResources().getString(R.string.err_invalid_index));
			return ;
		}
		
		CameraConnection camera = ActivityMain.devices.get(selectedIndex);
		camera.removeIOCtrlListener(this);
	}
	/**
	 * Requests the alarm zone list whose 202 reply fills alarmZones. The listener is added before
	 * sending so the reply can reach onResponse; a negative sendCommand result opens the error
	 * dialog and detaches again.
	 */
	protected void loadAlarmSettings() {
		// Request the alarm zone settings from the device
		for (@SuppressWarnings("unused") DeviceSettings camAlarmZones : alarmZones) {

		}

		final int selectedIndex = ActivityMain.selectedDeviceIndex;

		if (selectedIndex < 0) {
			DialogHelper.showMessage(IPCSettings.this, getResources().getString(R.string.err_invalid_index));
		} else {
			CameraConnection camera = ActivityMain.devices.get(selectedIndex);
			camera.addIOCtrlListener(this);
			byte[] sendData = new byte[4];
			Arrays.fill(sendData, (byte) 0);
			sendData[0] = 1;
			if (camera.sendCommand(201, sendData, sendData.length) < 0) {
				startActivity(new Intent(IPCSettings.this, IOS_Dialog.class));
				unregisterCallback();
			}
		}
	}


	@SuppressLint("CutPasteId")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    
		
		setContentView(R.layout.setting);
		
		initViews();
		
		Intent intent = getIntent();
		
		registerCallback();

		if(ActivityLiveView_v3.cameraConnection!= null){
			byte[] sendData = new byte[8];
			sendData[0] = 1;
			ActivityLiveView_v3.cameraConnection.sendCommand(188, sendData, sendData.length);
		}

		alarmPushSwitch = (Switch) findViewById(R.id.id_alarm_push);
		alarmPushSwitch.setChecked(false);
		// pendingIndex serves as cached push state: -1 unknown, 1 enabled, anything else disabled.
		// When unknown and wiflyhome.isOnFetWifi() is false, the status is requested from the
		// server and applied in handleResult; otherwise the switch stays unchecked.
		if(ActivityLiveView_v3.cameraConnection != null) {
			// Status not cached: request it from the server
			if (ActivityLiveView_v3.cameraConnection.pendingIndex == -1) {
				if(!wiflyhome.isOnFetWifi()) {
					signinRequest = new AuthPresenter(this, this);
					signinRequest.onStatus(4);
					signinRequest.requestPushStatus(ActivityLiveView_v3.cameraConnection.pendingUid);
				}else{
					alarmPushSwitch.setChecked(false);
				}
			} else if (ActivityLiveView_v3.cameraConnection.pendingIndex == 1) {
				alarmPushSwitch.setChecked(true);
			} else {
				alarmPushSwitch.setChecked(false);
			}
		}
		// Attached after the setChecked calls; programmatic changes don't fire click listeners, so
		// those calls, and the ones in handleResult, send nothing.
		alarmPushSwitch.setOnClickListener(backClickListener);
	}

	@Override
	protected void onDestroy() {
		if (ActivityLiveView_v3.cameraConnection != null) {
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		}

		super.onDestroy();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowid) {
		Log.i("IPCSettings", "onItemClick view id "+view.getId()+" Smart view ID "+R.id.smt_setting_item+" IPC view ID "+R.id.ipc_setting_item+"ll_smt_item "+R.id.ll_smt_item+" ll_ipc_item "+R.id.ll_ipc_item);
		Intent intent = null;
		switch (parent.getId()) {
		case R.id.smt_setting_item:
			switch (position) {
			case 0://switch
				intent = new Intent(this, IPCSettingSwitch.class);
				break;
			case 1://remoteCtrl
				intent = new Intent(this, IPCSettingRemoteCtrl.class);
				break;
			case 2://health sensors
				intent = new Intent(this, IPCSettingHealth.class);
				break;
			default:
				return;
			}
			break;
		case R.id.scene_setting_item:
			switch(position){
				case 0:
					intent = new Intent(this,IPCSettingScene.class);
					break;
				case 1:
					intent = new Intent(this,IPCSettingSceneDefense.class);
					break;
				default:
					return;
			}

			break;
		case R.id.area_setting_item:
			switch(position){
				case 0:
					intent = new Intent(this,IPCSettingArea.class);
					break;
				default:
					return;
			}
			break;
		case R.id.ipc_setting_item:
			switch (position) {
			case 0://password 
			    
			    // When buildType is 0, an authStatus of 1, 2 or 3 gets a not-owner message instead
			    // of the password screen.
			    if (wiflyhome.buildType == 0 && (ActivityLiveView_v3.cameraConnection
                        .authStatus == 1
                        || ActivityLiveView_v3.cameraConnection
                                .authStatus == 2 || ActivityLiveView_v3.cameraConnection
                        .authStatus == 3)) {
                    DialogHelper.showMessage(IPCSettings.this, getText(R.string.tips),
                            getText(R.string.txt_auth_not_owner),
                            getText(R.string.btn_ok));
			return;
		}
				intent = new Intent(this, IPCSettingDevPass.class);
				break;
			case 1://default location
				// Shows a dialog in place and returns, so no activity is started.
				showLocationDialog();
			return;
			case 2://video
				intent = new Intent(this, ActivitySettingVideo.class);
				break;
			case 3://WiFi
				intent = new Intent(this, ActivitySettingWifi.class);
				break;
			case 4:
				intent = new Intent(this, ActivitySettingAdvanced.class);
				intent.putExtra("P2PDev_index", ActivityMain.selectedDeviceIndex);
				break;
			default:
				return;
			}
			break;
		default:
			return;
		}
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		loadAlarmSettings();
		super.onStart();
	}

}
