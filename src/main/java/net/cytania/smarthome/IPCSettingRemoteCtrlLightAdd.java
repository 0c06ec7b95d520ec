/*
 * A screen for adding an item of kind 0x28 to the camera connection shared through
 * ActivityLiveView_v3. The user edits a default name, confirms, and sendAddCommand sends a
 * CommandFrame as command 132. The reply comes back through onResponse, which posts it to the
 * Handler. On reply 133 the Handler appends the returned frame to irLightItems unless its id is
 * already listed, then closes the screen. The activity listens on the connection from onCreate
 * until back, a 133 or 101 reply, or onDestroy removes it.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.Random;

public class IPCSettingRemoteCtrlLightAdd extends Activity implements ResponseListener {


	private Button saveButton = null;
	private TextView backButton = null;
	private TextView modelView = null;
	private EditText nameEdit = null;

	
	/**
	 * Holds the id from the last 133 reply; it is used for the duplicate check against
	 * irLightItems.
	 */
	private int deviceId = -1;
	/**
	 * subType and extraType are sent as the frame's brand and interval fields; nothing shown
	 * changes them from 0.
	 */
	private int subType = 0;
	private int extraType = 0;
	String[] modelNames = null;
	
	private byte deviceType = (byte) 0x28;
	
	/**
	 * Back removes the listener before finishing so the connection no longer calls this activity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.btn_back:
				{
					ActivityMain.vibrator.vibrate(150);
					unregisterListener();
					finish();
				}
				break;
				
				case R.id.btn_save:
				{
					ActivityMain.vibrator.vibrate(150);
					
					// Nothing is sent until the user confirms. Only the btn_ok button, placed in
					// the negative slot, calls sendAddCommand; cancel does nothing.
					AlertDialog.Builder ad = new AlertDialog.Builder(IPCSettingRemoteCtrlLightAdd.this);
					ad.setTitle(getText(R.string.ipc_remotectrler_add_title));
					ad.setMessage(getText(R.string.ipc_remotectrl_add_light_msg));
					ad.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
						
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendAddCommand();
						}				
					});
					ad.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{}
					});
					Dialog dialog = ad.create();
					dialog.show();
				}
				break;
			}
			
		}
	};
	
	/**
	 * Returns at once when there is no connection. A non-negative send result only means the bytes
	 * went out; success is known only when reply 133 arrives in handleMessage.
	 */
	private void sendAddCommand()
	{
		if(ActivityLiveView_v3.cameraConnection == null)
			return;
		
		// Whatever text the field holds, including an empty string, becomes the frame's name.
		String name = nameEdit.getText().toString();
		
		CommandFrame cmd = new CommandFrame();
		cmd.setName(name);
		cmd.setKind(deviceType);
		cmd.setBrand((short)subType);
		cmd.setInterval((short)extraType);
		cmd.setMode((byte) 4);
		byte[] c = cmd.toBytes();
		int n = ActivityLiveView_v3.cameraConnection.sendCommand(132, c, c.length);
		// A negative result from sendCommand is treated as a send failure and only shown to the
		// user; the screen stays open.
		if(n < 0) {
			String msg = getResources().getString(R.string.err_send_io);
			DialogHelper.showMessage(IPCSettingRemoteCtrlLightAdd.this, msg);
		}
	}

	protected void initViews() {
		
		
		backButton = (TextView) findViewById(R.id.btn_back);
		
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		
		backButton.setOnClickListener(clickListener);

        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(clickListener);
        
        // The default name is txt_switch_light followed by a number from 0 to 999, for example the
        // text plus 417, so repeated adds usually get different names.
        Random rand = new Random();
        int n = rand.nextInt(1000);
        nameEdit = (EditText) findViewById(R.id.et_name);
        nameEdit.setText(getString(R.string.txt_switch_light) + n);
        
        modelView = (TextView) findViewById(R.id.tv_model);
        // Reads modelNames[0], so onCreate must load the array before calling initViews.
        modelView.setText(modelNames[0]);
        modelView.setOnClickListener(clickListener);
        
    
	}

	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle b = msg.getData();
			if(b != null) data = b.getByteArray("data");
			switch(msg.what)
			{
			case 133:
			{
				// Parses the reply bytes from offset 0.
				CommandFrame cmd = new CommandFrame(data, 0, true);
				deviceId = cmd.getId();
				int deviceType = cmd.getKind();
				// Only frames whose kind is 0x28 are stored. A matching id already in irLightItems
				// means the frame is not added again.
				if(!(ActivityLiveView_v3.cameraConnection == null) && deviceType == (byte)0x28)
				{
					boolean exist = false;
					for(CommandFrame f : ActivityLiveView_v3.cameraConnection.irLightItems)
					{
						if(f.getId() == deviceId)
						{
							exist = true;
							break;
						}
					}
					if(!exist)
					{
						ActivityLiveView_v3.cameraConnection.irLightItems.add(cmd);
					}
				}
				// Runs for every 133 reply, whatever its kind, so any such reply ends this screen.
				unregisterListener();
				finish();
			}
			break;
			case 101:
			{
				// Reply 101 opens IOS_Dialog and stops listening, but this screen stays open.
				Intent intent = new Intent(IPCSettingRemoteCtrlLightAdd.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
			}
			break;
			
			}
			super.handleMessage(msg);
		}		
	};
	
	/**
	 * May be called off the UI thread. The payload is copied into a Bundle under "data", the key
	 * handleMessage reads. When data is null no Bundle is attached and handleMessage sees null
	 * data.
	 */
	@Override
	public void onResponse(int what, Object resp, byte[] data)
	{
		Message msg = handler.obtainMessage();		
		msg.what = what;
		msg.obj = resp;
		if(data != null)
		{
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}
		handler.sendMessage(msg);
	}
	
	
	protected void registerListener()
	{
		if(ActivityLiveView_v3.cameraConnection == null) {
			return;
		}
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);

	}
	
	protected void unregisterListener()
	{
		if(ActivityLiveView_v3.cameraConnection == null) {
			return;
		}
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is showing.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        setContentView(R.layout.ipc_setting_remotectrl_add_light);
        
        Intent intent = getIntent();
     
		modelNames = getResources().getStringArray(R.array.MODEL_IR_LIGHT_LIST);
       
        initViews();
        
        registerListener();
       
	}


	@Override
	protected void onDestroy() {
		// Removes the listener again for exits that skip the back and save paths.
		unregisterListener();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key follows the same path as the back button.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			unregisterListener();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
