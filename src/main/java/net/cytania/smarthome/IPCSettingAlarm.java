/*
 * Lists the alarm zones known to the live camera connection and offers three ways to add a zone.
 * The activity registers as a response listener in onCreate; on every onStart it clears the cached
 * zones and sends request 201. onResponse wraps each reply as a Message, with the payload stored
 * under "data", and messageHandler processes it on the thread that created the activity. Reply 202
 * is parsed by loadZones into alarmZones and healthZones and the list is rebuilt; 213 is only
 * logged, and 101 opens IOS_Dialog and stops listening. zoneCount is a static copy of how many
 * zones are shown.
 */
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

import com.p2p.protocol.Window;
import com.p2p.protocol.DeviceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPCSettingAlarm extends Activity implements AdapterView.OnItemClickListener, ResponseListener{
 
	private List<String> addItems = null;
	private ListView addItemListView = null;

	private List<String> zoneItems = null;
	private ListView zoneListView = null;

 	/**
 	 * Updated only when reply 202 rebuilds the list.
 	 */
 	public static int zoneCount = 0;
 	
	private TextView backView = null;
	
    private View.OnClickListener backClickListener = new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
	
			if (v.getId() == R.id.btn_back) {

				// Vibrates for 150 ms and removes the listener before finishing, so no replies
				// reach the closing screen.
				ActivityMain.vibrator.vibrate(150);
				IPCSettingAlarm.this.unregisterListener();
				finish();
			}
		}		
		
	};
 
	protected void bindViews() {

		backView = (TextView) findViewById(R.id.btn_back);    	
		backView.setTypeface(ActivityMain.cytaniaTypeface);    			
		backView.setOnClickListener(backClickListener);
		
		addItemListView = (ListView) this.findViewById(R.id.alarm_add_item);
		addItems = new ArrayList<String>();
		addItems.add(getResources().getString(R.string.txt_alarm_add_item_manual));
		addItems.add(getResources().getString(R.string.txt_alarm_add_item_train));
		addItems.add(getResources().getString(R.string.txt_alarm_add_item_embed));
		SettingItemAdapter addAdapter = new SettingItemAdapter(this, addItems);
		addItemListView.setAdapter(addAdapter);
		addItemListView.setOnItemClickListener(this);
		
		zoneListView = (ListView) this.findViewById(R.id.alarm_items);
		zoneItems = new ArrayList<String>(); 
		AlarmSettingAdapter zoneAdapter = new AlarmSettingAdapter(this, zoneItems);
		zoneListView.setAdapter(zoneAdapter);
		zoneListView.setOnItemClickListener(this);
		
	}
	
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * where list adapters may be updated.
	 */
	private Handler messageHandler = new Handler(){
		 
		@Override
		public void handleMessage(Message msg) {

		 	byte[] data = null;
		 	int res = 0;
		 	Bundle b = msg.getData();
		 	
		 	if(b != null){
			 	
		 		data = b.getByteArray("data");
		 	}

		 	switch(msg.what) {
			 	
		 		case 213: // IOCTRL_TYPE_ADD_ALARM_ZONE_RESP
		 			
		 			// The first bytes are read as the result code and byte 4 as the zone id; byte
		 			// 4 is a signed Java byte, so values above 127 come out negative.
		 			if(data != null && data.length >=5){
						
						res = ByteUtils.bytesToInt(data);
						int zoneIdResp = data[4];					
						System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP="+res+",zoneIdResp="+zoneIdResp);
						
		 			}
	  	
		 			break;
		 				 		
		 		case 202:{//AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ALARM_SETTINGS_RESP 0XCAH 202
		 			
		 			// Twelve bytes is the header that loadZones reads before the zone records.
		 			if(data != null && data.length >=12 && ActivityLiveView_v3.cameraConnection!=null){
		 				
		 				loadZones(ActivityLiveView_v3.cameraConnection, data);
		 				zoneItems.clear();
		 				for(DeviceSettings deviceSettings : ActivityLiveView_v3.cameraConnection.alarmZones)
		 				{
			 				byte[] address = deviceSettings.getAddress();
			 				
			 				// Each of the first three address bytes is printed as unpadded hex,
			 				// e.g. bytes 5, 160, 1 give "0x5-0xa0-0x1".
			 				String addressStr = "0x" + Integer.toHexString(address[0]&0xFF)+ "-" +
			 					"0x" + Integer.toHexString(address[1]&0xFF)+ "-" +
			 					"0x" + Integer.toHexString(address[2]&0xFF);
			 				
			 				zoneItems.add(deviceSettings.getDeviceName() + " [" + getString(R.string.txt_zone_label) + deviceSettings.getZoneId() + " " + addressStr + "]");
		 				}
		 				zoneCount = zoneItems.size();
		 				((AlarmSettingAdapter)zoneListView.getAdapter()).notifyDataSetChanged();
		 			}
		 		}
		 			 			
					break;
					
		 		case 101:
		 			
		 			// After opening the dialog the listener is removed; execution then falls into
		 			// default, which does nothing.
		 			startActivity(new Intent(IPCSettingAlarm.this, IOS_Dialog.class));
		 			unregisterListener();
				 			
		 		default:
		 			break;
		 	}
		 	
		 	super.handleMessage(msg);
		}
	};
	
	@Override
	public void onResponse(int sourceId, Object objResp, byte[] data) {

		// The response source id becomes msg.what, which selects the case in handleMessage.
		Message msg = messageHandler.obtainMessage();
		msg.what = sourceId;
		msg.obj = objResp;
		
		if(data !=null){
			
			Bundle b = new Bundle();		
			b.putByteArray("data", data);
			msg.setData(b);
		}
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Reply 202 (a 12-byte head, then 108-byte zones): the session's zones afresh, the health
	 * sensors (122, 124) in healthZones, the others in alarmZones; the hub and IPCSettingHealth parse it here too.
	 */
	public static void loadZones(CameraConnection session, byte[] data) {
		// The header's getStart value is used as the number of zone records to read.
		Window alarmStatus = new Window(data);
		session.alarmZones.clear();
		session.healthZones.clear();
		// The length check stops at the data's end: 300 bytes allow i = 0 and 1 (12 + 216 = 228),
		// but not i = 2 (336 > 300), so at most two records are read.
		for (int i = 0; i < alarmStatus.getStart() && 12 + (i + 1) * 108 <= data.length; i++) {
			// zone records of 108 bytes follow a 12-byte header
			DeviceSettings deviceSettings = new DeviceSettings(data, 12 + i * 108);
			// Records with zone id 0 are skipped and appear in neither list.
			if (deviceSettings.getZoneId() == 0)
				continue;
			if (deviceSettings.getModel() == 122 || deviceSettings.getModel() == 124)
				session.healthZones.add(deviceSettings);
			else
				session.alarmZones.add(deviceSettings);
		}
	}

	protected void requestZones()
	{
		// Without a live connection, neither the list nor the cache is touched.
		if(ActivityLiveView_v3.cameraConnection==null) return;

		if (!ActivityLiveView_v3.cameraConnection.alarmZones.isEmpty())
		{
			for(DeviceSettings p : ActivityLiveView_v3.cameraConnection.alarmZones)
			{
			}
			
			ActivityLiveView_v3.cameraConnection.alarmZones.clear();
		}

		// The list is emptied at once, so it stays blank until reply 202 arrives.
		zoneItems.clear();
		((AlarmSettingAdapter)zoneListView.getAdapter()).notifyDataSetChanged();
		
		// Adding the listener here means replies are heard again after a child screen or an error
		// removed it.
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
		
 		// The request payload is four bytes, with only the first set to 1.
 		byte[] bytes = new byte[4];
     	Arrays.fill(bytes, (byte)0);
 		
     	bytes[0]=0x01;

     	int res = ActivityLiveView_v3.cameraConnection.sendCommand(201, bytes, bytes.length);
		         
     	// A negative send result shows IOS_Dialog and stops listening, so the list stays empty.
     	if(res < 0 ){
        
     		startActivity(new Intent(this, IOS_Dialog.class));
     		unregisterListener();
     	}		
	}
	
	protected void registerListener() {
    	
    	if(ActivityLiveView_v3.cameraConnection==null) return;

    	ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }
    
    protected void unregisterListener() {
		
    	if(ActivityLiveView_v3.cameraConnection==null) return;
    	
    	ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

	@Override
	public void onActivityResult(int     requestCode, 
                                 int     resultCode, 
                                 Intent  data) {

		switch (requestCode) {

			case 1: if(resultCode == 99){ //IPCSettingAlarmEdit
				
				int index = data.getIntExtra("intent_alarmzone_index",-1);
				
				break;
			}
				
			default:
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		setContentView(R.layout.setting_alarm);	 
		bindViews();		
		registerListener();
	}

	@Override
	protected void onDestroy() {
		
		if (ActivityLiveView_v3.cameraConnection!=null){
			
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		}

		super.onDestroy();
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	
		// Both lists share this listener, and the parent id tells them apart.
		if (parent.getId() == R.id.alarm_add_item) {
	    	
			Intent intent = null;
			
	    	switch(position) {

		    	// Manual creation is the only option that passes a device type, here 0.
		    	case 0: intent = new Intent(this, CreateAlarmManual.class);
			    		intent.putExtra("intent_alarm_device_type", 0);
		    		   
			    	    break;
		    	
		    	case 1: intent = new Intent(this, CreateAlarmTrain.class);

			    	    break;
		    	
		    	case 2: intent = new Intent(this, CreateAlarmEmbed.class);

		    			break;
		    			
		    	default:
		    		
		    		return;
	    	}
	    	
	        // Listening stops while the creator runs; onStart calls requestZones on return, which
	        // re-registers and reloads the zones.
	        startActivity(intent);
	        this.unregisterListener();
	        
		} else if (parent.getId() == R.id.alarm_items) {
			
			// The row position is passed as the zone index, which is expected to match the order
			// of cameraConnection.alarmZones used to build the list.
			Intent intent =  new Intent(this, IPCSettingAlarmEdit.class);
			intent.putExtra("intent_alarmzone_index", position);
			startActivityForResult(intent, 1);
		}
    }
 
	/**
	 * Runs before super.onStart, both on the first start and on every return from another screen.
	 */
	protected void onStart() {
		
		/* Re-request the zone list on every start */
		this.requestZones();

		super.onStart();
	}
		
}
