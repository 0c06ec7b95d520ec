/*
 * Binds the camera session's color lamp list to ListView rows and turns row taps and drags into
 * lamp commands. getCount and getItem read deviceSession.colorLampItems, filtered by token when
 * liveView reports control button 5 and a non-negative selected token; getView fills each row from
 * its CommandFrame and attaches listeners. Each control carries the device id as its tag, and each
 * listener looks the lamp up again by that id, checks a privilege level with liveView, hands lamps
 * whose ExtA is 100 or 101 to liveView.handleOfflineDevice, and otherwise builds a 20-byte frame
 * for deviceSession.sendCommand. The brightness and speed fields are adapter-wide, shared by every
 * row.
 */
package net.cytania.smarthome.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.util.view.ColorPickerView;

import java.util.Arrays;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingSwitchEdit;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class ColorLampListAdapter  extends BaseAdapter{
	private Context context;	
	private LayoutInflater inflater = null;
	/**
	 * Supplies colorLampItems and the sendCommand channel; when null, getCount returns 0 and
	 * getItem returns null.
	 */
	private CameraConnection deviceSession = null;
	/**
	 * Provides the token filter, privilege checks, offline handling, test mode, the sub pager and
	 * the timer activity launch.
	 */
	private ActivityLiveView_v3 liveView;
	/**
	 * Lamp whose speed dialog is open; set on each speed tap and read later by the dialog's OK
	 * callback, so it is the most recently tapped lamp.
	 */
	private CommandFrame selectedDevice = null;
	/**
	 * Labels for the speed dialog; entry i stands for speed i + 1.
	 */
	private String[] speedNames = null;
	
	/**
	 * Brightness most recently sent, or -1 before any send; onProgressChanged measures its
	 * throttle distance from this value.
	 */
	private int lastSentProgress = -1;
	/**
	 * Latest slider position; onStartTrackingTouch seeds it and onStopTrackingTouch sends it as
	 * the final brightness.
	 */
	private int currentProgress = -1;
	/**
	 * Speed from 1 to 4 chosen in the speed dialog, held between the choice callback and the OK
	 * callback.
	 */
	private int selectSpeed = 0;
	public ColorLampListAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection deviceSession) {
		this.context = context;		
		this.liveView = liveView;
		this.deviceSession = deviceSession;

		// Loaded once per adapter, so every speed dialog reuses the same array.
		if (speedNames == null)
			speedNames = this.context.getResources().getStringArray(R.array.ARRAY_RGB_COLOR_SPEED);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		if(deviceSession == null)
			return 0;
		// Filtered mode counts only lamps whose token equals the selected token; getItem must
		// apply the same test so positions and count agree.
		if(liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0){
			int ln = 0;
			for (CommandFrame df : deviceSession.colorLampItems) {
				if(df.getToken() == liveView.getSelectedToken())
					ln++;
			}
			return ln;
		}		
		return deviceSession.colorLampItems.size();
	}

	@Override
	public Object getItem(int position) {
		int token = 0;
		if(deviceSession == null)
			return null;
		// Walks the matching lamps and returns the one at the requested rank; with tokens [3, 1,
		// 3] and selected token 3, position 1 returns the third list entry.
		if(liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0){
			token = 0;
			for (CommandFrame df : deviceSession.colorLampItems) {
				if(df.getToken() == liveView.getSelectedToken()){
					if(token == position)	
						return df;
					token++;
				}
			}
		}else{
			// Unfiltered mode indexes the list directly, so position must stay below getCount.
			CommandFrame df = deviceSession.colorLampItems.get(position);
			return deviceSession.colorLampItems.get(position);
		}		
		// Reached only in filtered mode when position is at or beyond the number of matches.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart by the device id tags set in getView.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final CommandFrame deviceInfo = (CommandFrame)getItem(position);
		// Inflation and view lookup happen only for a fresh row; recycled rows reuse the
		// ViewHolder stored as the tag. The scene labels are hidden once here and never shown
		// again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ipc_liveview_color_lamp_item2, null);
			holder = new ViewHolder();
			holder.itemOn = (ImageView)convertView.findViewById(R.id.item_on);
			holder.itemOff = (ImageView)convertView.findViewById(R.id.item_off);
			holder.adjustColor = (ImageView)convertView.findViewById(R.id.item_adjust_clr);
			holder.name = (TextView)convertView.findViewById(R.id.item_name);
			holder.seekBar = (SeekBar)convertView.findViewById(R.id.seekbar);
			holder.seekBarLayout = (RelativeLayout)convertView.findViewById(R.id.rl_lamp_item_seekbar);
			holder.timerIcon = (ImageView)convertView.findViewById(R.id.item_icon_time);
			holder.signalIcon = (ImageView)convertView.findViewById(R.id.item_icon_signal);
			((TextView)convertView.findViewById(R.id.item_icon_scene_on)).setVisibility(View.GONE);
			((TextView)convertView.findViewById(R.id.item_icon_scene_off)).setVisibility(View.GONE);
			
			holder.autoStart = (TextView)convertView.findViewById(R.id.tv_auto_start);
			holder.autoStart.setTypeface(ActivityMain.cytaniaTypeface);
			holder.autoStop = (TextView)convertView.findViewById(R.id.tv_auto_stop);
			holder.autoStop.setTypeface(ActivityMain.cytaniaTypeface);
			holder.speedValue = (TextView)convertView.findViewById(R.id.tv_auto_speed_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(deviceInfo.getName());	
		// ExtA picks the signal icon: 1 to 3 give increasing strength, 0, 0x64 and 0x65 give the
		// empty icon, and any other value the full icon.
		switch (deviceInfo.getExtA()) {
		case 0x01:
			holder.signalIcon.setImageResource(R.drawable.wifi_20);
			break;
		case 0x02:
			holder.signalIcon.setImageResource(R.drawable.wifi_40);
			break;
		case 0x03:
			holder.signalIcon.setImageResource(R.drawable.wifi_80);
			break;
		case 0x00:
		case 0x64: //disconnect
		case 0x65:
			holder.signalIcon.setImageResource(R.drawable.wifi_00);
			break;
		default:
			holder.signalIcon.setImageResource(R.drawable.wifi_full);
			break;
		}
		// Masking yields 0 to 255, matching the seek bar maximum; a sub mode byte of 0xC8 gives
		// brightness 200.
		int br = deviceInfo.getSubMode() & 0xff;
		if (br < 0)
			br = 0;
		// Speed is stored in the first D byte; anything outside 1 to 4, including 0, is shown as
		// 1.
		int spd = deviceInfo.getBytesD(0) & 0xff;
		if (spd < 1 || spd > 4)
			spd = 1;
		holder.speedValue.setText(Integer.toString(spd));
		
		// Tags are rewritten on every bind because a recycled row may have held another lamp.
		holder.itemOn.setTag(deviceInfo.getId());
		holder.itemOff.setTag(deviceInfo.getId());
		holder.adjustColor.setTag(deviceInfo.getId());
		holder.autoStart.setTag(deviceInfo.getId());
		holder.autoStop.setTag(deviceInfo.getId());
		holder.speedValue.setTag(deviceInfo.getId());
		holder.seekBar.setEnabled(true);	
		// A maximum of 255 lets the progress fit the single parameter byte sent for brightness.
		holder.seekBar.setMax(255);
		holder.seekBar.setProgress(br);
		holder.seekBar.setTag(deviceInfo.getId());
		
		// Listeners are created anew on every bind and replace those from the row's previous lamp.
		holder.adjustColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lamp is found by id at click time, so a lamp removed from colorLampItems
				// makes the tap do nothing.
				int deviceId = (Integer) v.getTag();
				CommandFrame deviceInfo = null;
				for (CommandFrame df : deviceSession.colorLampItems) {
					if(df.getId() == deviceId){
						deviceInfo = df;
						break;
					}
				}				
				if (deviceInfo == null)
					return;
				
				ActivityMain.vibrator.vibrate(150);
				LinearLayout linear = new LinearLayout(context);			 
			    linear.setOrientation(LinearLayout.VERTICAL);	 		
			    TextView tip = new TextView(context);  
			    int r_value = deviceInfo.protoC;
			    int g_value = deviceInfo.protoD;
			    int b_value = deviceInfo.protoE;
			    // Packs the three channel values into an opaque ARGB int; r 255, g 128, b 0 gives
			    // 0xFFFF8000.
			    int color = 0xff000000 | (r_value << 16) |  (g_value << 8) | b_value ;
			    // The picker receives the starting color, the tip view placed beneath it, the
			    // device id and liveView.
			    ColorPickerView av = new ColorPickerView(context, color, 2.0, tip, deviceId, liveView);
			    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
				lParam.gravity = Gravity.CENTER_HORIZONTAL;			
			    linear.addView(av, lParam);  
			    linear.addView(tip,lParam);
				AlertDialog.Builder builder=new AlertDialog.Builder(context); 
				builder.setTitle(R.string.txt_choose_color);
				builder.setView(linear);					 
				builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener()			
				{				  
					@Override
					public void onClick(DialogInterface dialog, int which)				  
					{		
					}				  
				});
				builder.setNeutralButton(context.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();						
					}
				});

				builder.setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()				
				{				  
					public void onClick(DialogInterface dialog, int which)				  
					{				  
						dialog.cancel();				  
					}				  
				});				 
				AlertDialog dialog = builder.create();			
				dialog.show(); 
				
				// AlertDialog buttons exist only once the dialog is shown, so hiding them must
				// follow show(); only the Close button stays visible.
				Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (nbutton != null){
					nbutton.setVisibility(View.INVISIBLE); 	    		    
				}
				Button nbutton2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (nbutton2 != null){
					nbutton2.setVisibility(View.INVISIBLE); 	    		    
				}				
			}
		});
		
		holder.itemOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				int deviceId = (Integer) v.getTag();
				CommandFrame deviceInfo = null;
				for (CommandFrame df : deviceSession.colorLampItems) {
					if(df.getId() == deviceId){
						deviceInfo = df;
						break;
					}
				}				
				if (deviceInfo == null)
					return;
				
				// On, off, auto start, auto stop and brightness require privilege level 2; speed
				// and timer require level 1.
				if(!liveView.hasPrivilege(deviceSession, 2)){
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				
				ActivityMain.vibrator.vibrate(150);
				//send command to switch the lamp on
				int ctrlStatus = deviceInfo.getExtA();
				// ExtA 100 and 101 are the values the signal icon treats as disconnected, so no
				// command is built for them.
				if (ctrlStatus == 100 || ctrlStatus == 101)	
				{
					liveView.handleOfflineDevice(deviceInfo.getId());
				}
				else
				{
					//device id, four header bytes, then 12 parameter bytes
					ByteArrayBuffer buf = new ByteArrayBuffer(20);
					byte[] tmpPtr = new byte[1];
					// Frame head is the 4-byte device id followed by header bytes 0x00, 0x04,
					// 0x05, 0x00.
					buf.append(ByteUtils.intToBytes(deviceId), 0, 4);
					Log.i("ActivityListView_v3",   "ESD_COLOR_ADJLAMP item_icon_on");
			
					tmpPtr[0] = 0x00;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x04;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x05;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x00;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr = new byte[12];
					Arrays.fill(tmpPtr, (byte) 0);
					tmpPtr[0] = (byte)0xFF; //switch on

					buf.append(tmpPtr, 0, 12); //reserve for parameter
				
					
					// The length passed is that of the whole buffer, which is 20 bytes here.
					deviceSession.sendCommand(154, buf.toByteArray(),buf.toByteArray().length);
				}			
			}
		});

		
		
		holder.itemOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				int deviceId = (Integer) v.getTag();
				CommandFrame deviceInfo = null;
				for (CommandFrame df : deviceSession.colorLampItems) {
					if(df.getId() == deviceId){
						deviceInfo = df;
						break;
					}
				}				
				if (deviceInfo == null)
					return;
				
				if(!liveView.hasPrivilege(deviceSession, 2)){
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				ActivityMain.vibrator.vibrate(150);
				int ctrlStatus = deviceInfo.getExtA();
				if (ctrlStatus == 100 || ctrlStatus == 101)	
				{
					liveView.handleOfflineDevice(deviceInfo.getId());
				}
				else
				{				
					ByteArrayBuffer buf = new ByteArrayBuffer(20);
					byte[] tmpPtr = new byte[1]; 
					buf.append(ByteUtils.intToBytes(deviceId), 0, 4);
					Log.i("ActivityListView_v3",   "ESD_COLOR_ADJLAMP item_icon_off");
			
					tmpPtr[0] = 0x00;
					
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x04;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x05;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x00; 
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr = new byte[12];
					Arrays.fill(tmpPtr, (byte) 0);
					// This frame matches the switch-on frame except for the first parameter byte,
					// 0x00 instead of 0xFF.
					tmpPtr[0] = (byte)0x00; //switch off

					buf.append(tmpPtr, 0, 12); //reserve for parameter
				
					
					deviceSession.sendCommand(154, buf.toByteArray(),buf.toByteArray().length);
				}			
			}
		});
		
		holder.autoStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				int deviceId = (Integer) v.getTag();
				CommandFrame deviceInfo = null;
				for (CommandFrame df : deviceSession.colorLampItems) {
					if(df.getId() == deviceId){
						deviceInfo = df;
						break;
					}
				}				
				if (deviceInfo == null)
					return;
				
				if(!liveView.hasPrivilege(deviceSession, 2)){
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				
				ActivityMain.vibrator.vibrate(150);
				int ctrlStatus = deviceInfo.getExtA();
				if (ctrlStatus == 100 || ctrlStatus == 101)	
				{
					liveView.handleOfflineDevice(deviceInfo.getId());
				}
				else
				{
					ByteArrayBuffer buf = new ByteArrayBuffer(20);
					byte[] tmpPtr = new byte[1];
					buf.append(ByteUtils.intToBytes(deviceId), 0, 4);
					Log.i("ActivityListView_v3",   "ESD_COLOR_ADJLAMP item_auto_start");
			
					
					// Auto start uses command 319 with header bytes 0x00, 0x00, 0x11, 0x00 and all
					// 12 parameter bytes zero; auto stop differs only in its third header byte,
					// 0x12.
					tmpPtr[0] = 0x00;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x00;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x11;
				
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x00;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr = new byte[12];
					Arrays.fill(tmpPtr, (byte) 0);
					buf.append(tmpPtr, 0, 12); //reserve for parameter						
					deviceSession.sendCommand(319, buf.toByteArray(),buf.toByteArray().length);
					
				}			
			}
		});
		
		holder.autoStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				int deviceId = (Integer) v.getTag();
				CommandFrame deviceInfo = null;
				for (CommandFrame df : deviceSession.colorLampItems) {
					if(df.getId() == deviceId){
						deviceInfo = df;
						break;
					}
				}				
				if (deviceInfo == null)
					return;
				
				if(!liveView.hasPrivilege(deviceSession, 2)){
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				
				ActivityMain.vibrator.vibrate(150);
				int ctrlStatus = deviceInfo.getExtA();
				if (ctrlStatus == 100 || ctrlStatus == 101)	
				{
					liveView.handleOfflineDevice(deviceInfo.getId());
				}
				else
				{
					ByteArrayBuffer buf = new ByteArrayBuffer(20);
					byte[] tmpPtr = new byte[1];
					buf.append(ByteUtils.intToBytes(deviceId), 0, 4);
					Log.i("ActivityListView_v3",   "ESD_COLOR_ADJLAMP item_auto_stop");
			
					
					tmpPtr[0] = 0x00;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x00;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x12;
				
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr[0] = 0x00;
					buf.append(tmpPtr, 0, 1);
					
					tmpPtr = new byte[12];
					Arrays.fill(tmpPtr, (byte) 0);
					buf.append(tmpPtr, 0, 12); //reserve for parameter						
					deviceSession.sendCommand(319, buf.toByteArray(),buf.toByteArray().length);
				}			
			}
		});
	
		holder.speedValue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int deviceId = (Integer) v.getTag();
				
				selectedDevice = null;
				for (CommandFrame df : deviceSession.colorLampItems) {
					if(df.getId() == deviceId){
						selectedDevice = df;
						break;
					}
				}				
				if(selectedDevice == null) {
					return;
				}
				
				if(!liveView.hasPrivilege(deviceSession, 1)){
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				
				ActivityMain.vibrator.vibrate(150);
				
				int ctrlStatus = selectedDevice.getExtA();
				if (ctrlStatus == 100 || ctrlStatus == 101)	
				{
					liveView.handleOfflineDevice(selectedDevice.getId());
				}
				else
				{
					// Speed is reread from the lamp on each tap, so a cancelled earlier choice
					// does not carry over.
					selectSpeed = (selectedDevice.getBytesD(0) & 0xff) ;
					if (selectSpeed < 1 || selectSpeed > 4)
						selectSpeed = 1;
					
					 AlertDialog.Builder builder = new AlertDialog.Builder(context);
					 builder.setTitle(context.getText(R.string.txt_select_auto_color_speed));
					 // The checked entry is selectSpeed - 1, range 0 to 3; picking the third entry
					 // (which = 2) sets speed 3.
					 builder.setSingleChoiceItems(speedNames, selectSpeed - 1, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectSpeed = which + 1 ;
						}
					});					 
					// The confirming action sits on the negative button slot and the do-nothing
					// action on the positive slot.
					builder.setNegativeButton(context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlgInterface, int which) 
								{
									// The speed is written into the lamp before sending, so the
									// next bind shows it without waiting for the device.
									selectedDevice.setBytesD(0, (byte)selectSpeed);
									holder.speedValue.setText(Integer.toString(selectSpeed));
									
									ByteArrayBuffer buf = new ByteArrayBuffer(20);
									byte[] tmpPtr = new byte[1];
									buf.append(ByteUtils.intToBytes(selectedDevice.getId()), 0, 4);
									Log.i("ActivityListView_v3",   "ESD_COLOR_ADJLAMP item_auto_speed");
									
									tmpPtr[0] = 0x00;
									buf.append(tmpPtr, 0, 1);									
									
									tmpPtr[0] = 0x00;
									buf.append(tmpPtr, 0, 1);
									
									// Speed frames use command 319 with header bytes 0x00, 0x00,
									// 0x13, 0x00 and the speed in the first parameter byte.
									tmpPtr[0] = 0x13;
								
									buf.append(tmpPtr, 0, 1);
									
									tmpPtr[0] = 0x00;
									buf.append(tmpPtr, 0, 1);
									
									tmpPtr = new byte[12];
									Arrays.fill(tmpPtr, (byte) 0);
									tmpPtr[0] = (byte)(selectSpeed);
									buf.append(tmpPtr, 0, 12); //reserve for parameter						
									deviceSession.sendCommand(319, buf.toByteArray(),buf.toByteArray().length);
								}
					 });

					 // Cancel leaves the lamp, the label and the device unchanged.
					 builder.setPositiveButton(R.string.btn_cancel,
						 new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
							}
						});
					 builder.create().show();
				}	
			}
		});

		
		// A drag runs onStartTrackingTouch, then onProgressChanged for each user move, then
		// onStopTrackingTouch, which always sends the final value even if the throttle skipped it.
		holder.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int deviceId = (Integer) seekBar.getTag();
				CommandFrame lamp = null;
				for (CommandFrame df : deviceSession.colorLampItems) {
					if(df.getId() == deviceId){
						lamp = df;
						break;
					}
				}				
				if (lamp == null) {
					// Every exit path re-enables pager scrolling, which onStartTrackingTouch
					// turned off.
					liveView.getSubPager().setScanScroll(true);
					return;
				}
				if(!liveView.hasPrivilege(deviceSession, 2)){
					liveView.getSubPager().setScanScroll(true);
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
			
				int ctrlStatus = lamp.getExtA();
				if (ctrlStatus == 100 || ctrlStatus == 101)	
				{
					liveView.getSubPager().setScanScroll(true);
					liveView.handleOfflineDevice(lamp.getId());
				}
				else
				{
					// Recording the sent value here makes the next drag measure its throttle
					// distance from this release point.
					lastSentProgress = currentProgress;				
					liveView.getSubPager().setScanScroll(true);
					
					if (!liveView.isTestMode()) {
						//send command to change brightness
						ByteArrayBuffer buf = new ByteArrayBuffer(20);
						byte[] tmpPtr = new byte[1];
						buf.append(ByteUtils.intToBytes(lamp.getId()), 0, 4);
						Log.i("ActivityListView_v3",   "SeekBar onProgressChanged, play color adjlamp " + lastSentProgress);
								
						tmpPtr[0] = 0x00;
						buf.append(tmpPtr, 0, 1);
						
						// Release frames carry header bytes 0x00, 0x01, 0x00, 0x00; drag frames
						// differ only in their third byte, 0x80.
						tmpPtr[0] = 0x01;
						buf.append(tmpPtr, 0, 1);
						
						tmpPtr[0] = 0x00;
					
						buf.append(tmpPtr, 0, 1);
						
						tmpPtr[0] = 0x00;
						buf.append(tmpPtr, 0, 1);
						
						tmpPtr = new byte[12];
						Arrays.fill(tmpPtr, (byte) 0);
						tmpPtr[0] = (byte)(currentProgress & 0xFF);
						buf.append(tmpPtr, 0, 12); //reserve for parameter						
						deviceSession.sendCommand(154, buf.toByteArray(),buf.toByteArray().length);						
					}else{		
						//send test command to change brightness
						deviceInfo.applyFlagWord((short)(byte)currentProgress);
						liveView.sendTestCommand((byte)0, (byte)0, (byte)0, (byte)0, -1, new byte[]{(byte) (currentProgress & 0xFF),0,0});							
					}
				}
				
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Vibration on touch start happens only in test mode.
				if(liveView.isTestMode()){
					ActivityMain.vibrator.vibrate(150);
				}
				// Seeding here means a tap without movement still sends the bar's current value on
				// release.
				currentProgress = seekBar.getProgress();
				// Disables pager swiping so a horizontal drag moves the slider instead of the
				// page.
				liveView.getSubPager().setScanScroll(false);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Ignores changes made by code, such as setProgress in getView, so binding a row
				// never sends a command.
				if (!fromUser)
					return;
				int deviceId = (Integer) seekBar.getTag();
				CommandFrame lamp = null;
				for (CommandFrame df : deviceSession.colorLampItems) {
					if(df.getId() == deviceId){
						lamp = df;
						break;
					}
				}
				if(lamp == null)
					return;
				if(!liveView.hasPrivilege(deviceSession, 2)){
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				int ctrlStatus = lamp.getExtA();
				if (ctrlStatus == 100 || ctrlStatus == 101)	
				{
					liveView.handleOfflineDevice(lamp.getId());
				}
				else
				{
					// The lowest brightness sent while dragging is 1, never 0.
					if(progress == 0)
						progress = 1;
					int space = 0;
					if(lastSentProgress >= 0)
						space = Math.abs(progress - lastSentProgress);
					currentProgress = progress;
					
					// only send when the value moved far enough, or on the first change
					if ((space >= 10 || lastSentProgress == -1 && progress != 0)) {
						lastSentProgress = progress;
						
						
						if (!liveView.isTestMode()) {
							//send command to change brightness
							ByteArrayBuffer buf = new ByteArrayBuffer(20);
							byte[] tmpPtr = new byte[1];
							buf.append(ByteUtils.intToBytes(lamp.getId()), 0, 4);
							Log.i("ActivityListView_v3",   "SeekBar onProgressChanged, play color adjlamp " + lastSentProgress);
									
							tmpPtr[0] = 0x00;
							buf.append(tmpPtr, 0, 1);
							
							tmpPtr[0] = 0x01;
							buf.append(tmpPtr, 0, 1);
							
							tmpPtr[0] = (byte)0x80;
						
							buf.append(tmpPtr, 0, 1);
							
							tmpPtr[0] = 0x00; 
							buf.append(tmpPtr, 0, 1);
							
							tmpPtr = new byte[12];
							Arrays.fill(tmpPtr, (byte) 0);
							tmpPtr[0] = (byte)(currentProgress & 0xFF);
							buf.append(tmpPtr, 0, 12); //reserve for parameter						
							deviceSession.sendCommand(154, buf.toByteArray(),buf.toByteArray().length);						
						}else{		
							//send test command to change brightness
							deviceInfo.applyFlagWord((short)(byte)currentProgress);
							liveView.sendTestCommand((byte)0, (byte)0, (byte)0, (byte)0, -1, new byte[]{(byte) (currentProgress & 0xFF),0,0});							
						}
					}
				}
				
				
			}
		});
		
		// The timer icon is rebound on every bind so its tag follows the row's current lamp.
		holder.timerIcon.setImageResource(R.drawable.timer);			
		holder.timerIcon.setTag(deviceInfo.getId());
		holder.timerIcon.setOnClickListener(timerClickListener);
		
		
		return convertView;
	}
	
	
	/**
	 * One listener instance is shared by every row; the tag tells it which lamp was tapped.
	 */
	private OnClickListener timerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int deviceId = (Integer) v.getTag();
			CommandFrame deviceInfo = null;
			for (CommandFrame df : deviceSession.colorLampItems) {
				if(df.getId() == deviceId){
					deviceInfo = df;
					break;
				}
			}
			if (deviceInfo == null)
				return;

			if(!liveView.hasPrivilege(deviceSession, 1)){
				DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
				return;
			}
			
			// Only the timer icon opens the switch editor, with the lamp as an extra and request
			// code 6 passed to liveView.startActivityForResult.
			if (v.getId() == R.id.item_icon_time) {
				Intent setupIntent = new Intent(context, IPCSettingSwitchEdit.class);
				setupIntent.putExtra("intent_smartdevice_object", deviceInfo);
				liveView.startActivityForResult(setupIntent, 6);			
			}
		}
	};
	
	
	/**
	 * Caches the views of one inflated row so recycled rows skip findViewById; getView stores it
	 * as the row's tag.
	 */
	public final class ViewHolder{
		public ImageView itemOn;
		public ImageView itemOff;
		public ImageView adjustColor;
		public TextView name;
		public ImageView timerIcon;
		public ImageView signalIcon;
		public SeekBar seekBar;
		public RelativeLayout seekBarLayout;
		public TextView autoStart;
		public TextView autoStop;		
		public TextView speedValue;
	}
	
}
