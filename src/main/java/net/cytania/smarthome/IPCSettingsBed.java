/*
 * Runs a settings screen with two lists and a QR shortcut, plus an alarm-push switch whose state
 * comes from the camera connection's cached pendingIndex or from a server request answered in
 * handleResult. Device replies reach onResponse and are reposted to messageHandler, which reacts
 * only to type 101 by opening the error dialog and detaching. The activity registers as IO control
 * listener in onCreate and detaches on back or in onDestroy.
 */
package net.cytania.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.cytania.mqtt.NetworkUtils;
import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.model.Result;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.view.AuthView;

public class IPCSettingsBed extends Activity implements OnItemClickListener,AuthView,ResponseListener{

	/**
	 * The second list comes from ipc_bed_setting_item; its row order is what the ipc-list position
	 * cases in onItemClick assume.
	 */
	private List<String> smartSettingItems = null;
	private List<String> ipcSettingItems   = null;
	
	private ListView smtListView = null;
	private ListView ipcListView = null;
	private TextView backButton  = null;

	private RelativeLayout addByQrLayout = null;
	private Switch alarmPushSwitch = null;
	AuthPresenter2 signinRequest;

	
	private View.OnClickListener qrClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettingsBed.this, CreateAnyQrcode.class);
			startActivity(intent);
		}
	};
	
    /**
     * Serves both the back button and the alarm-push switch by view id. For the switch the toggled
     * state is sent as 1 or 0 for pendingUid, and pendingIndex is reset to -1 so the next visit
     * asks the server again.
     */
    private View.OnClickListener backClickListener  = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
            case R.id.btn_back:
                ActivityMain.vibrator.vibrate(150L);
                // Detaches before finishing so later device replies are not posted to this
                // activity.
                unregisterCallback();
                Intent intent = new Intent();
                intent.setClass(IPCSettingsBed.this, ActivityLiveView_v3.class);
                startActivity(intent);
                finish();
            break;
			case R.id.id_alarm_push:				
				int alarmPushValue = (alarmPushSwitch.isChecked() ? 1:0 );
				NetworkUtils.startAsyncTask(getBaseContext(), ActivityLiveView_v3.cameraConnection.pendingUid, alarmPushValue);

				ActivityLiveView_v3.cameraConnection.pendingIndex = -1;
				break;
            default:
                break;
        }
			
		}
	};

	
	@SuppressLint("ResourceAsColor")
	protected void initViews() {
		
		
		addByQrLayout= (RelativeLayout) findViewById(R.id.rl_add_by_qr_layout);
		addByQrLayout.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		addByQrLayout.setOnClickListener(qrClickListener);

		LinearLayout llSmtItem = (LinearLayout) findViewById(R.id.ll_smt_item);
		LayoutParams smtlp = llSmtItem.getLayoutParams();
		llSmtItem.setLayoutParams(smtlp);
		

		backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setClickable(true);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(backClickListener);
		
		smtListView     = (ListView) findViewById(R.id.smt_setting_item);
		ipcListView     = (ListView) findViewById(R.id.ipc_setting_item);
     
		String[] smartSettingArray = getResources().getStringArray(R.array.smart_setting_item);
		smartSettingItems = new ArrayList<String>();
		for(String item : smartSettingArray){
			smartSettingItems.add(item);
		}
		
		String[] ipcSettingArray   = getResources().getStringArray(R.array.ipc_bed_setting_item);
		ipcSettingItems   = new ArrayList<String>();
		for(String item : ipcSettingArray){
			ipcSettingItems.add(item);
		}

		SettingItemAdapter smtAdapter = new SettingItemAdapter(this, smartSettingItems);
		smtListView.setAdapter(smtAdapter);
		smtListView.setOnItemClickListener(this);

		SettingItemAdapter ipcAdapter = new SettingItemAdapter(this, ipcSettingItems);
		ipcListView.setAdapter(ipcAdapter);
		ipcListView.setOnItemClickListener(this);

	}
	
	/**
	 * Created on the activity's thread, so handling runs there even if onResponse is called from
	 * elsewhere; every type but 101 is ignored.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			byte[] data   = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			switch(msg.what){
			case 101:
				startActivity(new Intent(IPCSettingsBed.this, IOS_Dialog.class));
				unregisterCallback();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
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
			if (result.getPushStatus() == 1) {
				alarmPushSwitch.setChecked(true);
			} else {
				alarmPushSwitch.setChecked(false);
			}
		} else {
			Toast.makeText(this, this.getString(R.string.other_cant_get_pushstatus),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Uses the device at ActivityMain.selectedDeviceIndex, or shows an error and returns for a
	 * negative index; unregisterCallback below follows the same rule.
	 */
	protected void registerCallback() {
		int selectedIndex = ActivityMain.selectedDeviceIndex;
		
		if (selectedIndex < 0) {
			DialogHelper.showMessage(IPCSettingsBed.this, getResources().getString(R.string.err_invalid_index));
			return ;
		}
		
		CameraConnection camera = ActivityMain.devices.get(selectedIndex);
		camera.addIOCtrlListener(this);
	}
	
	protected void unregisterCallback() {
		int selectedIndex = ActivityMain.selectedDeviceIndex;
		
		if (selectedIndex < 0) {
			DialogHelper.showMessage(IPCSettingsBed.this, getResources().getString(R.string.err_invalid_index));
			return ;
		}
		
		CameraConnection camera = ActivityMain.devices.get(selectedIndex);
		camera.removeIOCtrlListener(this);
	}
	
	@SuppressLint("CutPasteId")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    
		
		setContentView(R.layout.setting_bed);
		
		initViews();
		
		Intent intent = getIntent();
		
		registerCallback();
		
		alarmPushSwitch = (Switch) findViewById(R.id.id_alarm_push);
		alarmPushSwitch.setChecked(false);

		if(ActivityLiveView_v3.cameraConnection != null) {

			// Status not cached: request it from the server
			if (ActivityLiveView_v3.cameraConnection.pendingIndex == -1) {

				signinRequest = new AuthPresenter(this, this);
				signinRequest.onStatus(4);
				signinRequest.requestPushStatus(ActivityLiveView_v3.cameraConnection.pendingUid);
			} else if (ActivityLiveView_v3.cameraConnection.pendingIndex == 1) {
				alarmPushSwitch.setChecked(true);
			} else {
				alarmPushSwitch.setChecked(false);
			}
		}
		// Attached after the initial setChecked calls, which therefore send nothing; only user
		// clicks trigger a push update.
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
		case R.id.ipc_setting_item:
			switch (position) {
			case 0://password
				intent = new Intent(this, IPCSettingDevPass.class);
				break;
			case 1://WiFi
				intent = new Intent(this, ActivitySettingWifi.class);
				break;
			case 2:
				intent = new Intent(this, ActivitySettingAdvanced.class);
				// The advanced screen receives the selected device index as the "P2PDev_index"
				// extra.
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
		super.onStart();
	}

}
