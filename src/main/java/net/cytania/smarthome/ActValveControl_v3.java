/*
 * Shows one valve from the hub's device list and sends it open/close commands over a
 * CameraConnection. onCreate takes the valve id and connection index from the launching Intent,
 * finds the matching entry in ActivityLiveView_v3.cameraConnection.valveItems, picks the
 * connection from ActivityMain.devices and registers as its response listener, which onDestroy
 * undoes. The valve entry's main type decides which buttons and which picture appear. Button
 * presses build a fixed payload sent as command 154, while replies pass from onResponse to
 * messageHandler, and category 117 replies are parsed into ActivityMain.channelList.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.p2p.protocol.Status;
import com.p2p.protocol.CommandFrame;

import org.apache.http.util.ByteArrayBuffer;
import java.util.Arrays;

public class ActValveControl_v3 extends Activity implements ResponseListener {
	protected Button onButton;
	protected Button offButton;
	protected ImageView statusImage;
			
	/**
	 * Position of the connection in ActivityMain.devices, from the Intent extra "index"; -1 means
	 * the extra was absent and no connection is looked up.
	 */
	private int index = -1;
	private CameraConnection device = null;
	/**
	 * Valve id from the Intent extra "devID"; it selects the entry in valveItems and forms the
	 * first four bytes of every command payload.
	 */
	private int devId = -1;
	private int spareId = -1;
	private String sectionRfid = "";
	private CommandFrame deviceInfo = null;
	
	private void bindViews() {
		onButton			= (Button)findViewById(R.id.on);
		offButton			= (Button)findViewById(R.id.off);
		statusImage			= (ImageView)findViewById(R.id.imageView);

		onButton.setOnClickListener(clickListener);
		offButton.setOnClickListener(clickListener);
	}

    /**
     * Splits a status reply into fixed-size records after an 8-byte header and appends each as a
     * CommandFrame to ActivityMain.channelList; the return value is always 0.
     */
    private int parseDevices(byte[] data) {
    	
    	Status status = null;
    	try {
    		status = new Status(data);
    		// record length depends on the reply flags
    		int plen = (status.getVersion() == 1) ? 92 : 76;
  		
	    	for (int i = 0; i < status.getCount(); i++) {
	    		// Record i covers bytes i*plen+8 up to (i+1)*plen+8, so with version 1 (plen 92)
	    		// record 2 is bytes 192 to 283. A short last record is zero-padded by
	    		// Arrays.copyOfRange, but a start past the end throws, and the catch ends parsing
	    		// with earlier records already added.
	    		CommandFrame entry = new CommandFrame(Arrays.copyOfRange(data, i * plen + 8, (i + 1) * plen + 8), 0, false);
	    		ActivityMain.channelList.add(entry);
	    		System.out.println(" ** id:" + entry.getId() + ", :" + entry.getName() + ", devType:" + entry.getKind() );
	    	}
    	}
    	catch(Exception e) {
    		System.out.println("Exception: " + e);
    	}
    	return 0;
    }

	/**
	 * Created on the thread that constructs the Activity, so messages posted from onResponse are
	 * handled on that thread's looper; only category 117 is acted on.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle databundle = msg.getData();
			if (databundle != null)
				data = databundle.getByteArray("data");

			CameraConnection newCamera = (CameraConnection) msg.obj;
			if (msg.what == 117){		
				Log.i("ActSwitchControl_v3:", msg.what + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		        parseDevices(data);			
			}
		}
	};
    
	@Override
	public void onResponse(int categoryID, Object callerObj, byte[] resp) {
		// Repackages the reply as a Message with the category in what, the caller in obj and the
		// bytes under "data", moving handling off the calling thread onto messageHandler.
		Message msg = messageHandler.obtainMessage();
		msg.what = categoryID;
		msg.obj = callerObj;
		if (resp != null) {
			Bundle databundle = new Bundle();
			databundle.putByteArray("data", resp);

			String response = new String(resp);
			msg.setData(databundle);
		}

		messageHandler.sendMessage(msg);
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);  

		setContentView(R.layout.valve_v3);
		bindViews();
		
		Log.i("AC Control","Oncreate!");
		
		// Get data from the incoming intent
		Intent intent = getIntent();
		index = intent.getIntExtra("index", -1);		
		devId = intent.getIntExtra("devID", -1);	
		
		// There is no break, so if several entries share devId the last one becomes deviceInfo.
		for(CommandFrame cf : ActivityLiveView_v3.cameraConnection.valveItems) // the valves of the hub's device list
			if(cf.getId() == devId) {
				deviceInfo = cf;
			}		
		if (deviceInfo == null) {
			finish(); // Close the Activity if the device entry can't be found
			return;
		}
		
		// Get the specified device by index.
		if (index >= 0) {
			
			device = ActivityMain.devices.get(index);
		}
		if(device == null) {
			finish(); // Close the Activity if the device can't be found
		}
		else {
			device.addIOCtrlListener(this);
		}
		
		Log.i("smartdevice.subType", "devID=" + devId + ", smartdevice.subType=" + deviceInfo.getMainType());
		// Main type 0 shows both buttons, 1 shows only Off, 2 shows only On; any other value keeps
		// the layout's default visibility and image.
		switch (deviceInfo.getMainType()) {
		    case 0:
		        onButton.setVisibility(View.VISIBLE);
		        offButton.setVisibility(View.VISIBLE);		    	
		    	statusImage.setImageResource(R.drawable.valve0);
		        break;		        	        
		    case 1:
		        onButton.setVisibility(View.GONE);
		        offButton.setVisibility(View.VISIBLE);	        
		    	statusImage.setImageResource(R.drawable.valve1);	        	

		    	break;	      	        

		    case 2:
		        onButton.setVisibility(View.VISIBLE);
		        offButton.setVisibility(View.GONE);		    	
		    	statusImage.setImageResource(R.drawable.valve3);

		        break;	      	        
		        
		    default:
		    	break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the connection from calling onResponse on this finished Activity.
		if (device != null)
			device.removeIOCtrlListener(this);
		super.onDestroy();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {

			view.playSoundEffect(SoundEffectConstants.CLICK);

			((Vibrator) getApplication().getSystemService(getApplication().VIBRATOR_SERVICE)).vibrate(250);

			Log.i("devid", "devid=" + devId);
			// For On/Off the payload is 4 bytes of devId, a 4-byte action (01 00 00 00 for On, 02
			// 00 00 00 for Off) and 12 bytes of 0x01, 20 bytes in all, matching the initial
			// capacity.
			ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(20);
			byte[] fixdata1 = { 0x01 };
			byte[] fixdata2 = { 0x02 };
			byte[] fixdata0 = { 0x00 };

			byteArrayBuffer.append(ByteUtils.intToBytes(devId), 0, 4);

	        switch(view.getId())		
			{

            			case R.id.on:
            				Log.i("Valve", "On");
            				byteArrayBuffer.append(fixdata1, 0, 1);
			                byteArrayBuffer.append(fixdata0, 0, 1);
			                byteArrayBuffer.append(fixdata0, 0, 1);
			                byteArrayBuffer.append(fixdata0, 0, 1);				                
			                break;
            			case R.id.off:		                
            				Log.i("Valve", "Off");
            					byteArrayBuffer.append(fixdata2, 0, 1);
            					byteArrayBuffer.append(fixdata0, 0, 1);
    			                byteArrayBuffer.append(fixdata0, 0, 1);
    			                byteArrayBuffer.append(fixdata0, 0, 1);				                
			                break;	                
	                // Any other view adds no action bytes, giving a 16-byte payload.
	                default:
	                
	                break;
			}
			
            
			for (int i=0;i<12;i++)
				byteArrayBuffer.append(fixdata1, 0, 1);

			device.sendCommand(154, byteArrayBuffer.toByteArray(), byteArrayBuffer.toByteArray().length);
		}
	};
}
