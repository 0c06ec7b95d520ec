/*
 * Shows the curtain or roll-gate devices of one hub as list rows with open, close and stop
 * controls, and sends the matching control and travel-time commands to that hub. getCount and
 * getItem pick a frame list from deviceType (8 for curtainItems, 27 for rollGateItems) and narrow
 * it to one token when the live view is in control mode 5. getView fills recycled rows and stores
 * each row's device id, and the icon view the buttons change, as view tags. The three shared
 * listeners read those tags, find the frame by id, check the user's privilege and offline state,
 * update the frame and then call hub.sendCommand.
 */
package net.cytania.smarthome.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.ServerEndpoint;

import java.util.List;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingSwitchEdit;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

public class CurtainAdapter extends BaseAdapter {
	Context context;
	ActivityLiveView_v3 liveView;
	private LayoutInflater inflater = null;
	// device type: 8, 27 or 30
	public int deviceType = 8;
	/**
	 * With a null hub, getCount returns 0, getItem returns null and every listener returns before
	 * sending anything.
	 */
	CameraConnection hub = null;

	/**
	 * The inflater is built once here and reused for every row that getView inflates.
	 */
	public CurtainAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection hub, int deviceType){
		this.context = context;
		this.liveView = liveView;
		this.hub = hub;
		this.deviceType = deviceType;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Cached in each row view's tag so findViewById runs only when a row is first inflated. The
	 * "1" views serve the first channel and the "2" views the second; getView hides the second set
	 * on every bind.
	 */
	public final class ViewHolder {
		public TextView icon1;
		public TextView icon2;
		public TextView openButton1;
		public TextView openButton2;
		public TextView closeButton1;
		public TextView closeButton2;
		public TextView stopButton1;
		public TextView stopButton2;
		public TextView nameText;
		public TextView duration1;
		public TextView duration2;
		public ImageView signalIcon;
		public ImageView timeIcon;
		public LinearLayout secondLayout;
	}

	/**
	 * In mode 5 with a selected token of at least 0, only frames whose token equals it are
	 * counted; e.g. tokens [3,5,3] with token 3 selected give 2. Otherwise the size of the list
	 * for deviceType is returned. Any deviceType besides 8 and 27, including 30, yields 0 in both
	 * branches.
	 */
	@Override
	public int getCount() {
		if (null == this.hub) return 0;
		
		List<CommandFrame> frameList;
		
		// display mode 5 shows only the items of the selected group
		if (this.liveView.getCtrlBtn() == 5 && this.liveView.getSelectedToken() >= 0){
			int count = 0;
			if (this.deviceType == 8){
				for (CommandFrame frame : this.hub.curtainItems){
					if (frame.getToken() != this.liveView.getSelectedToken()) continue;
					count++;
				}
			}else if (this.deviceType == 27){
				for (CommandFrame frame : this.hub.rollGateItems){
					if (frame.getToken() != this.liveView.getSelectedToken()) continue;
					count++;
				}
			}
			return count;
		}
		
		if (deviceType == 8)
			frameList = hub.curtainItems;
		else if (deviceType == 27)
			frameList = hub.rollGateItems;
		else return 0;
		
		return frameList.size();
	}

	/**
	 * Must filter exactly as getCount does so that positions line up. In filtered mode arg0 counts
	 * only matching frames: with tokens [3,5,3], token 3 and arg0 1, the loop skips the 5 and
	 * returns the third frame. A filtered position past the last match returns null; in unfiltered
	 * mode list.get throws for an out-of-range index.
	 */
	@Override
	public Object getItem(int arg0) {
		if (null == this.hub) return null;
		
		List<CommandFrame> frameList;
		
		if (this.liveView.getCtrlBtn() == 5 && this.liveView.getSelectedToken() >= 0){
			int count = 0;
			if (this.deviceType == 8){
				for (CommandFrame frame : this.hub.curtainItems){
					if (frame.getToken() != this.liveView.getSelectedToken()) continue;
					if (count == arg0) return frame;
					count++;
				}
			}else if (this.deviceType == 27){
				for (CommandFrame frame : this.hub.rollGateItems){
					if (frame.getToken() != this.liveView.getSelectedToken()) continue;
					if (count == arg0) return frame;
					count++;
				}
			}
			return null;
		}else {
			if (deviceType == 8)
				frameList = hub.curtainItems;
			else if (deviceType == 27)
				frameList = hub.rollGateItems;
			else return null;
		}
		

		return frameList.get(arg0);
	}

	/**
	 * The position doubles as the id, so ids are not stable when the list or the token filter
	 * changes.
	 */
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	/**
	 * One instance is shared by every row's first duration view; the dialog field lets the item
	 * callback dismiss the dialog this click opened, and each click replaces it. The view tag
	 * holds the device id as an Integer, set in getView.
	 */
	private OnClickListener duration1Listener = new OnClickListener(){
        Dialog dialog;
		public void onClick(View v) {
			final TextView zoomText = (TextView)v;
			Integer devId = (Integer)v.getTag();
			String[] strArray1;
	        dialog = new Dialog(ActivityLiveView_v3.instance);
	        dialog.setTitle(ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_set_curt_duration));
	        dialog.setContentView(R.layout.search_criteria_dialog);
	        
	        ListView zoomListView = (ListView)dialog.findViewById(R.id.listView5);
	        strArray1 = ActivityLiveView_v3.instance.getResources().getStringArray(R.array.CURT_DURATION_STR);
	        ArrayAdapter<String> zoomAdapter = new ArrayAdapter<String>(ActivityLiveView_v3.instance, R.layout.simple_list_item, R.id.textView13, strArray1);
	        zoomListView.setAdapter(zoomAdapter);
	        // The clicked view and id are copied into fields so the callback updates the row that
	        // opened the dialog.
	        zoomListView.setOnItemClickListener(new OnItemClickListener(){
	        	final TextView zoomTextView = zoomText;
	        	final Integer id = devId;

				public void onItemClick(AdapterView<?> parent, View arg1, int arg2,	long arg3) {
					// Positions 0 to 9 map to 5 to 50 seconds by arg2 * 5 + 5; e.g. arg2 2 gives
					// 15. Any other position only closes the dialog. The row text is taken from
					// the same array entry the user picked.
					if (arg2 <= 9){
						onDurationChanged(id, arg2 * 5 + 5);
		        		String[] strArray1;
		        		strArray1 = context.getResources().getStringArray(R.array.CURT_DURATION_STR);
		        		zoomTextView.setText(strArray1[arg2]);
					}
					
		        	dialog.dismiss();
				}
	        });
	        dialog.show();
		}
		
		// Requires privilege 1. Every frame with this id gets the new first duration, and the loop
		// does not stop, so frameItem ends as the last match. The frame is changed locally even
		// when the device then proves offline. An offline device (extA 100 or 101) is passed to
		// handleOfflineDevice and nothing is sent. Otherwise a ServerEndpoint with serial = devId,
		// version = duration and kind 0 is sent as command 245.
		public void onDurationChanged(int devId, int duration){
			if (null == hub) return;
			boolean isDevicePrivilege = liveView.hasPrivilege(hub, 1);
			if (!isDevicePrivilege) {
				DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
				return;
			}

			List<CommandFrame> frameList;
			if (deviceType == 8)
				frameList = hub.curtainItems;
			else if (deviceType == 27)
				frameList = hub.rollGateItems;
			else if (deviceType == 30)
				frameList = hub.foldingDoorItems;
			else return;

			CommandFrame frameItem = null;
			for(CommandFrame frame : frameList){
				if (frame.getId() != devId){
					continue;
				}
				frame.setPairA0((byte)duration);
				frameItem = frame;
			}
			
			// No frame with this id means no command.
			if (null == frameItem) return;
			
			if ((frameItem.getExtA() == 100) || (frameItem.getExtA() == 101)){
				liveView.handleOfflineDevice(frameItem.getId());
				return;
			}

			ServerEndpoint serverEP = new ServerEndpoint();
			serverEP.serial = devId;
			serverEP.version = (byte)duration;
			serverEP.kind = 0;
			byte[] frameByteArray = serverEP.toBytes();
			hub.sendCommand(245, frameByteArray, frameByteArray.length);
		}
	};
	
	/**
	 * Same flow as duration1Listener, but it stores the second duration with setPairA1 and sends
	 * kind 1, so the hub can tell which channel changed.
	 */
	private OnClickListener duration2Listener = new OnClickListener(){
        Dialog dialog;
		public void onClick(View v) {
			final TextView zoomText = (TextView)v;
			Integer devId = (Integer)v.getTag();
			String[] strArray1;
	        dialog = new Dialog(context);
	        dialog.setTitle(context.getResources().getString(R.string.fsk_set_curt_duration));
	        dialog.setContentView(R.layout.search_criteria_dialog);
	        
	        ListView zoomListView = (ListView)dialog.findViewById(R.id.listView5);
	        strArray1 = context.getResources().getStringArray(R.array.CURT_DURATION_STR);
	        ArrayAdapter<String> zoomAdapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.textView13, strArray1);
	        zoomListView.setAdapter(zoomAdapter);
	        zoomListView.setOnItemClickListener(new OnItemClickListener(){
	        	final TextView zoomTextView = zoomText;
	        	final Integer id = devId;

				public void onItemClick(AdapterView<?> parent, View arg1, int arg2,	long arg3) {
					if (arg2 <= 9){
						onDurationChanged(id, arg2 * 5 + 5);
		        		String[] strArray1;
		        		strArray1 = context.getResources().getStringArray(R.array.CURT_DURATION_STR);
		        		zoomTextView.setText(strArray1[arg2]);
					}
					
		        	dialog.dismiss();
				}
	        });
	        dialog.show();
		}
		
		// Same checks and order as the first listener's onDurationChanged; only the stored field
		// and kind differ.
		public void onDurationChanged(int devId, int duration){
			if (null == hub) return;
			boolean isDevicePrivilege = liveView.hasPrivilege(hub, 1);
			if (!isDevicePrivilege) {
				DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
				return;
			}
			
			List<CommandFrame> frameList;
			if (deviceType == 8)
				frameList = hub.curtainItems;
			else if (deviceType == 27)
				frameList = hub.rollGateItems;
			else if (deviceType == 30)
				frameList = hub.foldingDoorItems;
			else return;

			CommandFrame frameItem = null;
			for(CommandFrame frame : frameList){
				if (frame.getId() != devId){
					continue;
				}
				frame.setPairA1((byte)duration);
				frameItem = frame;
			}
			
			if (null == frameItem) return;
			
			if ((frameItem.getExtA() == 100) || (frameItem.getExtA() == 101)){
				liveView.handleOfflineDevice(frameItem.getId());
				return;
			}

			ServerEndpoint serverEP = new ServerEndpoint();
			serverEP.serial = devId;
			serverEP.version = (byte)duration;
			serverEP.kind = 1;
			byte[] frameByteArray = serverEP.toBytes();
			hub.sendCommand(245, frameByteArray, frameByteArray.length);
		}
	};

	/**
	 * Shared by all six control buttons and the time icon; each finds its device through the
	 * tag_dev_id tag set in getView. Control needs privilege 2, and the time icon also needs
	 * privilege 1. The click sound plays only after the privilege check passes.
	 */
	private android.view.View.OnClickListener controlListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Integer devId = (Integer)v.getTag(R.id.tag_dev_id);
			if (null == hub) return;
			boolean isDevicePrivilege = liveView.hasPrivilege(hub, 2);
			if (!isDevicePrivilege) {
				DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
				return;
			}
			v.playSoundEffect(SoundEffectConstants.CLICK);

			// deviceType 30 is handled here with foldingDoorItems, unlike getCount and getItem.
			List<CommandFrame> frameList = null;
			if (deviceType == 8)
				frameList = hub.curtainItems;
			else if (deviceType == 27)
				frameList = hub.rollGateItems;
			else if (deviceType == 30)
				frameList = hub.foldingDoorItems;
			else return;

			
			// Unlike the duration listeners, this stops at the first frame with a matching id.
			CommandFrame frameItem = null;
			for(CommandFrame frame : frameList){
				if (frame.getId() != devId){
					continue;
				}
				frameItem = frame;
				break;
			}
			
			if (null == frameItem) return;
			
			// Offline devices are handed to the live view before any vibration or command.
			if ((frameItem.getExtA() == 100) || (frameItem.getExtA() == 101)){
				liveView.handleOfflineDevice(frameItem.getId());
				return;
			}
			
			Log.i("devid", "devid=" + devId);
			// Payload is 20 bytes: 4 bytes of device id from ByteUtils.intToBytes, 4 bytes chosen
			// by the button, then 12 bytes of 1 added after the switch. That total matches the
			// initial capacity.
			ByteArrayBuffer buffer = new ByteArrayBuffer(20);
			byte[] oneZero = {(byte)0};
			byte[] oneOne = {(byte)1};
			buffer.append(ByteUtils.intToBytes(devId), 0, 4);
			
			byte[] curtainOpen = new byte[1];
			byte[] curtainClose = new byte[1];
			byte[] curtainStop = new byte[1];
			
			// Action codes are open 1, close 2 and stop 0.
			curtainOpen[0] = (byte)0x01;
		    curtainClose[0] = (byte)0x02;   
		    curtainStop[0] = (byte)0x00;
		    
			switch (v.getId())
			{
			// Channel 1 open sends [1,0,0,0] after the id. applyFlagWord(1) updates the cached
			// frame, and the row icon stored in tag_curtain_icon switches to the open glyph.
			case R.id.tv_curtain_open1:
				ActivityMain.vibrator.vibrate(150);
				Log.i("Curtain", "tv_curtain_open1");
				buffer.append(curtainOpen, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(oneZero, 0, 1);
				frameItem.applyFlagWord((short)1);
				((TextView)v.getTag(R.id.tag_curtain_icon)).setText(R.string.ifont_lv_curtain_icon_open);
				break;
			// Channel 1 close sends [2,0,0,0] and stores flag word 2.
			case R.id.tv_curtain_close1:
				ActivityMain.vibrator.vibrate(150);
				Log.i("Curtain", "tv_curtain_close1");
				buffer.append(curtainClose, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(oneZero, 0, 1);
				frameItem.applyFlagWord((short)2);
				((TextView)v.getTag(R.id.tag_curtain_icon)).setText(R.string.ifont_lv_curtain_icon_close);
				break;
			// Stop appends its 0 code last, giving [0,0,0,0]. It changes neither the frame's flag
			// word nor the icon, and stop buttons carry no icon tag.
			case R.id.tv_curtain_stop1:
				ActivityMain.vibrator.vibrate(150);
				Log.i("Curtain", "tv_curtain_stop1");
				buffer.append(oneZero, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(curtainStop, 0, 1);
				break;
			// The third byte set to 1 marks the second channel: open sends [1,0,1,0].
			case R.id.tv_curtain_open2:
				ActivityMain.vibrator.vibrate(150);
				Log.i("Curtain", "tv_curtain_open2");
				buffer.append(curtainOpen, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(oneOne, 0, 1);
				buffer.append(oneZero, 0, 1);
				frameItem.applyFlagWord((short)1);
				((TextView)v.getTag(R.id.tag_curtain_icon)).setText(R.string.ifont_lv_curtain_icon_open);
				break;
			// Channel 2 close sends [2,0,1,0].
			case R.id.tv_curtain_close2:
				ActivityMain.vibrator.vibrate(150);
				Log.i("Curtain", "tv_curtain_close2");
				buffer.append(curtainClose, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(oneOne, 0, 1);
				buffer.append(oneZero, 0, 1);
				frameItem.applyFlagWord((short)2);
				((TextView)v.getTag(R.id.tag_curtain_icon)).setText(R.string.ifont_lv_curtain_icon_close);
				break;
			// Channel 2 stop sends [0,0,1,0].
			case R.id.tv_curtain_stop2:
				ActivityMain.vibrator.vibrate(150);
				Log.i("Curtain", "tv_curtain_stop2");
				buffer.append(curtainStop, 0, 1);
				buffer.append(oneZero, 0, 1);
				buffer.append(oneOne, 0, 1);
				buffer.append(oneZero, 0, 1);
				break;
			// Opens the switch edit screen with the frame as an extra instead of sending a
			// command. The return skips the send below. The result code lets the live view tell
			// which list the frame came from.
			case R.id.item_icon_time:
				boolean isPrivilege = liveView.hasPrivilege(hub, 1);
				if (!isPrivilege) {
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				Intent intent = new Intent(context, IPCSettingSwitchEdit.class);
				intent.putExtra("intent_smartdevice_object", frameItem);
				// request code depends on the device type
				if (deviceType == 8) liveView.startActivityForResult(intent, 7);
				else if (deviceType == 27) liveView.startActivityForResult(intent, 9);
				else if (deviceType == 30) liveView.startActivityForResult(intent, 19);
				return;
			// Any other view id sends nothing.
			default:
				return;
			}
			for(int i = 0; i < 12; i++){
				buffer.append(oneOne, 0, 1);
			}
			// Both toByteArray calls build the same 20-byte array, so the length argument matches
			// the data.
			hub.sendCommand(154, buffer.toByteArray(), buffer.toByteArray().length);
		}
	};
	
	/**
	 * Builds or rebinds one row for the frame at position. Listeners are attached only when a row
	 * is inflated, because they are shared and read per-row data from tags. The tags and texts are
	 * reset on every call because a recycled view may have shown another frame.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		CommandFrame frameItem = (CommandFrame)getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.curtain_v3, null);
			
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.icon1 = (TextView) convertView.findViewById(R.id.tv_item_icon1);
			holder.icon1.setTypeface(ActivityMain.cytaniaTypeface);
			holder.icon2 = (TextView) convertView.findViewById(R.id.tv_item_icon2);
			holder.icon2.setTypeface(ActivityMain.cytaniaTypeface);
			holder.openButton1 = (TextView) convertView.findViewById(R.id.tv_curtain_open1);
			holder.openButton1.setTypeface(ActivityMain.cytaniaTypeface);
			holder.openButton2 = (TextView) convertView.findViewById(R.id.tv_curtain_open2);
			holder.openButton2.setTypeface(ActivityMain.cytaniaTypeface);
			holder.closeButton1 = (TextView) convertView.findViewById(R.id.tv_curtain_close1);
			holder.closeButton1.setTypeface(ActivityMain.cytaniaTypeface);
			holder.closeButton2 = (TextView) convertView.findViewById(R.id.tv_curtain_close2);
			holder.closeButton2.setTypeface(ActivityMain.cytaniaTypeface);
			holder.stopButton1 = (TextView) convertView.findViewById(R.id.tv_curtain_stop1);
			holder.stopButton1.setTypeface(ActivityMain.cytaniaTypeface);
			holder.stopButton2 = (TextView) convertView.findViewById(R.id.tv_curtain_stop2);
			holder.stopButton2.setTypeface(ActivityMain.cytaniaTypeface);
			holder.duration1 = (TextView)convertView.findViewById(R.id.tv_curt_duration1);
			holder.duration2 = (TextView)convertView.findViewById(R.id.tv_curt_duration2);
			holder.secondLayout = (LinearLayout)convertView.findViewById(R.id.secondView);
			holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);
			holder.timeIcon = (ImageView)convertView.findViewById(R.id.item_icon_time);
			
			holder.openButton1.setOnClickListener(controlListener);
			holder.openButton2.setOnClickListener(controlListener);
			holder.closeButton1.setOnClickListener(controlListener);
			holder.closeButton2.setOnClickListener(controlListener);
			holder.stopButton1.setOnClickListener(controlListener);
			holder.stopButton2.setOnClickListener(controlListener);
			holder.duration1.setOnClickListener(duration1Listener);
			holder.duration2.setOnClickListener(duration2Listener);
			holder.timeIcon.setOnClickListener(controlListener);

			// deviceType is fixed for the adapter, so hiding the time icon and duration views once
			// at inflation lasts for the row's life.
			if (deviceType == 27 || deviceType == 30) {
				holder.timeIcon.setVisibility(View.INVISIBLE);
				holder.duration1.setVisibility(View.INVISIBLE);
				holder.duration2.setVisibility(View.INVISIBLE);
			}
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		android.view.ViewGroup.LayoutParams layoutParams=convertView.getLayoutParams();

		// The second-channel views are hidden on every bind; nothing in this method shows them
		// again.
		holder.openButton2.setVisibility(View.GONE);
		holder.stopButton2.setVisibility(View.GONE);
		holder.closeButton2.setVisibility(View.GONE);
		holder.secondLayout.setVisibility(View.GONE);
		holder.duration2.setVisibility(View.GONE);
		holder.icon2.setVisibility(View.GONE);

		// Signal levels 0, 1 and 4 keep the icon's space but hide it; any other level shows it.
		if (frameItem.getLevel() == 1 || frameItem.getLevel() == 0 || frameItem.getLevel() == 4)
			holder.signalIcon.setVisibility(View.INVISIBLE);
		else 
			holder.signalIcon.setVisibility(View.VISIBLE);
		
		// For roll gates, mainType 1 removes the close button and 0 or 2 shows it. Any other
		// mainType leaves whatever visibility the recycled view had. Type 30 always shows it, and
		// type 8 leaves it untouched.
		if (deviceType == 27) {
			if (frameItem.getMainType() == 0 || frameItem.getMainType() == 2) {
				holder.closeButton1.setVisibility(View.VISIBLE);
			} else if (frameItem.getMainType() == 1) {
				holder.closeButton1.setVisibility(View.GONE);
			}
		} else if (deviceType == 30) {
			holder.closeButton1.setVisibility(View.VISIBLE);
		}

		Log.i("ActivityLiveView_v3", "Curtain|Curtain_Roll" 
				+ " getView id " + frameItem.getId() 
				+ ", subType " + (frameItem.getMainType() & 0xFF));
		
		// Glyph size in pixels steps with screen width: under 720 gives 50, under 1080 gives 70,
		// and wider gives 100. E.g. a width of 1080 falls to the last branch and uses 100.
		if (ActivityMain.screenWidth < 720) {
			holder.openButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
			holder.openButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
			
			holder.closeButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
			holder.closeButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
			
			holder.stopButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
			holder.stopButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
			
			holder.icon1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
			holder.icon2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
		} else if (ActivityMain.screenWidth < 1080) {
			holder.openButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
			holder.openButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
			
			holder.closeButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
			holder.closeButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
			
			holder.stopButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
			holder.stopButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
			
			holder.icon1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
			holder.icon2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
		} else {
			holder.openButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
			holder.openButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
			
			holder.closeButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
			holder.closeButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
			
			holder.stopButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
			holder.stopButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
			
			holder.icon1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
			holder.icon2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
		}
		holder.nameText.setText(frameItem.getName());
		convertView.setTag(holder);

		// Open and close buttons also carry their channel's icon view, so controlListener can
		// change that icon. Stop buttons only get the id.
		holder.openButton1.setTag(R.id.tag_dev_id, frameItem.getId());
		holder.openButton1.setTag(R.id.tag_curtain_icon, holder.icon1);
		holder.openButton1.setTypeface(ActivityMain.cytaniaTypeface);
		holder.openButton2.setTag(R.id.tag_dev_id, frameItem.getId());
		holder.openButton2.setTag(R.id.tag_curtain_icon, holder.icon2);
		holder.openButton2.setTypeface(ActivityMain.cytaniaTypeface);
		holder.closeButton1.setTag(R.id.tag_dev_id, frameItem.getId());
		holder.closeButton1.setTag(R.id.tag_curtain_icon, holder.icon1);
		holder.closeButton1.setTypeface(ActivityMain.cytaniaTypeface);
		holder.closeButton2.setTag(R.id.tag_dev_id, frameItem.getId());
		holder.closeButton2.setTag(R.id.tag_curtain_icon, holder.icon2);
		holder.closeButton2.setTypeface(ActivityMain.cytaniaTypeface);
		holder.stopButton1.setTag(R.id.tag_dev_id, frameItem.getId());
		holder.stopButton1.setTypeface(ActivityMain.cytaniaTypeface);
		holder.stopButton2.setTag(R.id.tag_dev_id, frameItem.getId());
		holder.stopButton2.setTypeface(ActivityMain.cytaniaTypeface);
		// The duration views use the plain tag because their listeners call getTag() with no key.
		holder.duration1.setTag(frameItem.getId());
		holder.duration2.setTag(frameItem.getId());
		holder.stopButton2.setTag(R.id.tag_dev_id, frameItem.getId());
		holder.timeIcon.setTag(R.id.tag_dev_id, frameItem.getId());
		
		// extA 3, 2 and 1 pick the 80, 40 and 20 signal images. 0 and the offline values 100 and
		// 101 show the empty one, and any other value shows full signal.
		switch (frameItem.getExtA())
		{
		case 3:
			holder.signalIcon.setImageResource(R.drawable.wifi_80);
			break;
		case 2:
			holder.signalIcon.setImageResource(R.drawable.wifi_40);
			break;
		case 1:
			holder.signalIcon.setImageResource(R.drawable.wifi_20);
			break;
		case 0:
		case (byte)100:
		case (byte)101:
			holder.signalIcon.setImageResource(R.drawable.wifi_00);
			break;
		default:
			holder.signalIcon.setImageResource(R.drawable.wifi_full);
			break;
		}
		
		// A stored first duration of 0 is shown as 15 seconds, while the second duration is shown
		// as stored. Both use the seconds unit string.
		if (deviceType == 8) {
			byte duration = frameItem.getPairA0();
			if (duration == 0) duration = 15;
			String durationStr1 = String.format("%d%s", duration, 
					ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
			holder.duration1.setText(durationStr1);
			String durationStr2 = String.format("%d%s", frameItem.getPairA1(),
					ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
			holder.duration2.setText(durationStr2);
			
			// A curtain-type frame with mainType 5 uses the roll-door glyphs; other curtain frames
			// get the curtain glyphs.
			if (frameItem.getMainType() == 5) {
				holder.icon1.setText(this.context.getString(R.string.ifont_rolldoor_s));
				holder.openButton1.setText(this.context.getString(R.string.ifont_ctrl_btn_ascend));
				holder.closeButton1.setText(this.context.getString(R.string.ifont_ctrl_btn_descend));
				holder.stopButton1.setText(this.context.getString(R.string.ifont_rolldoor_stop));
			} else {
				holder.icon1.setText(this.context.getString(R.string.ifont_lv_curtain_icon_open));
				holder.openButton1.setText(this.context.getString(R.string.ifont_lv_curtain_open));
				holder.closeButton1.setText(this.context.getString(R.string.ifont_lv_curtain_close));
				holder.stopButton1.setText(this.context.getString(R.string.ifont_lv_curtain_stop));
			}
		} else if (deviceType == 27) {
			holder.icon1.setText(this.context.getString(R.string.ifont_rolldoor_s));
			holder.openButton1.setText(this.context.getString(R.string.ifont_ctrl_btn_ascend));
			holder.closeButton1.setText(this.context.getString(R.string.ifont_ctrl_btn_descend));
			holder.stopButton1.setText(this.context.getString(R.string.ifont_rolldoor_stop));
		}
		return convertView;
	}

}
