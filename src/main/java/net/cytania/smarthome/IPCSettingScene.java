/*
 * A list of scene modes for the device selected in ActivityMain. initViews first labels every mode
 * as not set. registerAndRequestGroups then sends command 156 and waits for reply 157. That reply
 * is parsed into the static subGroups and refreshList relabels twelve fixed list positions from
 * it. Tapping a position from 4 upward opens IPCSettingSceneEdit, and returning from it sends the
 * request again. The static fields keep their values after this activity is destroyed.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.Scene;
import com.p2p.protocol.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class IPCSettingScene extends Activity implements AdapterView.OnItemClickListener, ResponseListener {
	
	

	
	/**
	 * Holds the groups from the last 157 reply. It is emptied in onCreate and before each parse.
	 */
	public static Vector<Scene> subGroups = new Vector<Scene>();
	/**
	 * One flag per list position, set to 1 by resolveModeLabel when a matching group exists.
	 * refreshList uses indices 0 to 11 of the 13 slots.
	 */
	public static int[] modeStatus = new int[13];
    /**
     * Loaded once from scene_mode_item. resolveModeLabel overwrites entries with scene names, so a
     * later instance starts from those names.
     */
    public static String[] modeNames = null;
	
	private List<String> itemLabels = null;
	private ListView listView = null;
	private TextView backButton = null;
	
	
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
			}
		}
	};	
	
	/**
	 * Shows the message as a dialog title; OK only dismisses it.
	 */
	private void showAlert(String moreMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(moreMsg.toString());
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Index is the list position into scene_mode_item and ModeType is the device id to match. With
	 * no match, the label is the prefix plus txt_no_set, the status is 0 and modeNames is left
	 * alone. The first group with a matching id sets status 1 and marks the scene enabled. For ids
	 * 1, 2, 5 and 6 the label is the scene's own name, falling back to the prefix when that name
	 * is empty; for other ids it is the prefix. The label is then stored in modeNames.
	 */
	public String resolveModeLabel(int Index, int ModeType)
	{
		Resources res = getResources();
        String[] descPrefix = res.getStringArray(R.array.scene_mode_item);
        String _temp = descPrefix[Index];
  	
        modeStatus[Index] = 0;

        String  _modeFmt = descPrefix[Index] + IPCSettingScene.this.getString(R.string.txt_no_set);

        for(int i = 0; i < subGroups.size(); i++)
        {
            Scene scene = subGroups.get(i);
            if(scene.getDevId() == ModeType)
            {
            	modeStatus[Index] = 1;
            	scene.setEnabled(true);
            	  	
            	if(ModeType == 1 ||
            	   ModeType == 2 ||
            	   ModeType == 5 ||
            	   ModeType == 6){
            		_modeFmt = scene.getName(); 
            		if(_modeFmt.length() == 0)
            			_modeFmt = descPrefix[Index]; 	
            	}
            	else
            	{
            		_modeFmt = descPrefix[Index];
            	}
            	modeNames[Index] = _modeFmt;
                break;
            }
            
        }
        return _modeFmt;
	}
	
	/**
	 * Maps positions to ids as 0→3, 1→4, 2→10, 3→11, 4→0, 5→7, 6→8, 7→9, 8→1, 9→2, 10→5, 11→6. It
	 * needs the adapter set by initViews and at least 12 entries in scene_mode_item.
	 */
	protected void refreshList()
	{
		itemLabels = new ArrayList<String>();
		
        String _garden = resolveModeLabel(0, 3);       
		itemLabels.add(_garden);  
		
        String _DeinigRoom = resolveModeLabel(1, 4);
        itemLabels.add(_DeinigRoom);
		
        String _CommmonSpace = resolveModeLabel(2, 10);
        itemLabels.add(_CommmonSpace);	
		
        String _DetailedBathing = resolveModeLabel(3, 11);
        itemLabels.add(_DetailedBathing);
		
        String _BasicCleaning = resolveModeLabel(4, 0);
        itemLabels.add(_BasicCleaning);
		
		String _ShowerRoomAlone = resolveModeLabel(5, 7);
		itemLabels.add(_ShowerRoomAlone);
		
		String _ShowerRoomRent = resolveModeLabel(6, 8);
		itemLabels.add(_ShowerRoomRent);
		
        String _ShowerRoomWatch = resolveModeLabel(7, 9);
        itemLabels.add(_ShowerRoomWatch);
		
        String _RemoveNotesGet = resolveModeLabel(8, 1);
        itemLabels.add(_RemoveNotesGet);  
		
        String _RemoveNotesLeave = resolveModeLabel(9, 2);
        itemLabels.add(_RemoveNotesLeave);
		
		String _LeaveSafety = resolveModeLabel(10, 5);
		itemLabels.add(_LeaveSafety);
		
		String _LeaveCare = resolveModeLabel(11, 6);
		itemLabels.add(_LeaveCare);

		SettingItemAdapter adapter = (SettingItemAdapter)listView.getAdapter();
		 
		// Replaces the adapter's labels in place, so the ListView keeps its adapter and click
		// listener.
		adapter.setItems(itemLabels);
		adapter.notifyDataSetChanged(); 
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
				case 157:
					// Replies shorter than the 12-byte header are ignored and the list keeps its
					// labels.
					if(data != null && data.length >= 12)
					{
						Window window = new Window(data);
						// The group count is read from the header through Window.getStart.
						int groupCount = window.getStart();
						System.out.println("Ex_IOCTRLGetSubGroupsResp, getGroupCount()=" + groupCount);
						// Limits the count to the records actually present. For example, 100 bytes
						// hold (100-12)/44 = 2 records, so a header count of 5 becomes 2.
						int recordCount = (data.length - 12) / 44;
						if(groupCount > recordCount)
							groupCount = recordCount;
						subGroups.clear();
						// 12-byte header followed by 44-byte group records
						for(int i = 0; i < groupCount; i++)
						{
							Scene subGroup = new Scene(data, 12+ i * 44);
							// Groups with ids above 11 are dropped; 11 is the largest id in
							// refreshList's mapping.
							if(subGroup.getDevId() <= 11)
								subGroups.add(subGroup);
						}
						refreshList();
					}
					break;
				case 101:
				{
					// Reply 101 opens IOS_Dialog and stops listening while the list stays on
					// screen.
					Intent intent = new Intent(IPCSettingScene.this, IOS_Dialog.class);
					startActivity(intent);
					unregisterListener();
				}
				break;
			}
			
			super.handleMessage(msg);
		}		
	};
	
	/**
	 * Forwards connection callbacks to the Handler. The payload is placed under "data", the key
	 * the 157 case reads.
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

	
	
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		
		backButton.setOnClickListener(clickListener);
			
		listView = (ListView) findViewById(R.id.scene_items);
		

		   // Zeroing every flag makes each initial label carry the not-set suffix until a reply
		   // arrives.
		   for(int i = 0; i < modeStatus.length; i++) modeStatus[i] = 0;
           
           if(modeNames == null)
           {
        	    Resources res = getResources();
                modeNames = res.getStringArray(R.array.scene_mode_item);
           }
           
           itemLabels = new ArrayList<String>();
           
           for(int i = 0; i < modeNames.length; i++)
	            {
	            	String _lab = modeNames[i];
	            	if(modeStatus[i] == 0)
	            	{
	            		_lab = modeNames[i] + IPCSettingScene.this.getString(R.string.txt_no_set);
	            	}    	
	            	itemLabels.add(_lab);	
	            }
          
			SettingItemAdapter adapter = new SettingItemAdapter(this, itemLabels);
			 
			adapter.notifyDataSetChanged(); 
				
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			

	}	
	
	
	
	/**
	 * Registers this activity on the selected device before sending, so the 157 reply reaches
	 * onResponse. The 4-byte request holds ByteUtils.intToBytes(2). A negative send result opens
	 * IOS_Dialog and removes the listener. An invalid index shows an error and sends nothing.
	 */
	protected void registerAndRequestGroups()
	{
		
		int selectedDeviceIndex = ActivityMain.selectedDeviceIndex;
		if(selectedDeviceIndex < 0) {
			String msg = getResources().getString(R.string.err_invalid_index);
			DialogHelper.showMessage(IPCSettingScene.this, msg);
			return;
		}		
		CameraConnection device = ActivityMain.devices.get(selectedDeviceIndex);
		device.addIOCtrlListener(this);
		
		byte[] request = new byte[4];
		Arrays.fill(request, (byte)0x00);
		byte[] mode = ByteUtils.intToBytes(2);
		System.arraycopy(mode, 0, request, 0, mode.length);
		if(device.sendCommand(156, request, request.length) < 0) {
			Intent intent = new Intent(IPCSettingScene.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
		}
		
	}	
	
	protected void unregisterListener()
	{
		int selectedDeviceIndex = ActivityMain.selectedDeviceIndex;
		if(selectedDeviceIndex < 0) {
			String msg = getResources().getString(R.string.err_invalid_index);
			DialogHelper.showMessage(IPCSettingScene.this, msg);
			return;
		}		
		ActivityMain.devices.get(selectedDeviceIndex).removeIOCtrlListener(this);

	}
	
	/**
	 * Sends the same request without registering; it relies on the listener added in onCreate.
	 */
	protected void requestGroups()
	{
		
		int selectedDeviceIndex = ActivityMain.selectedDeviceIndex;
		if(selectedDeviceIndex < 0) {
			String msg = getResources().getString(R.string.err_invalid_index);
			DialogHelper.showMessage(IPCSettingScene.this, msg);
			return;
		}
		
		CameraConnection device = ActivityMain.devices.get(selectedDeviceIndex);

		byte[] request = new byte[4];
		Arrays.fill(request, (byte)0x00);
		byte[] mode = ByteUtils.intToBytes(2);
		System.arraycopy(mode, 0, request, 0, mode.length);
		if(device.sendCommand(156, request, request.length) < 0) {
			Intent intent = new Intent(IPCSettingScene.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
		}
		
	}	
	
	/**
	 * Fetches the groups again whenever a launched screen returns, whatever the request or result
	 * code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		requestGroups();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_scene);
	
		// Views and the adapter must exist before the request goes out, because the 157 reply
		// calls refreshList on that adapter.
		initViews();
		
		for(Scene subGroup : subGroups)
		{
		}
		// Removes groups left in the static list by an earlier instance before fresh ones arrive.
		subGroups.clear();
		registerAndRequestGroups();
	}


	@Override
	protected void onDestroy() {
		// Removes the listener when the index is valid; an invalid index only shows the error.
		int selectedDeviceIndex = ActivityMain.selectedDeviceIndex;
		if(selectedDeviceIndex < 0) {
			String msg = getResources().getString(R.string.err_invalid_index);
			DialogHelper.showMessage(IPCSettingScene.this, msg);
		}
		else
		{
			ActivityMain.devices.get(selectedDeviceIndex).removeIOCtrlListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(position)
		{
			// Positions 0 to 3 (ids 3, 4, 10 and 11) cannot be changed and only show an alert.
			case 0:
			case 1:
			case 2:
			case 3:				
				String msg = getResources().getString(R.string.scene_cant_modify);
				showAlert(msg);
			break;
			default:
			{
				
				// Other positions open the editor with the list position as "intent_scene_index"
				// and request code 0; onActivityResult then refreshes the list.
				Intent intent = new Intent(IPCSettingScene.this, IPCSettingSceneEdit.class);
				intent.putExtra("intent_scene_index", position);
				startActivityForResult(intent, 0);
				break;
			}
		}

	}
}
