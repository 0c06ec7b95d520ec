/*
 * Shows the feeder entries in the connection's feederItems list as rows, and turns taps on a row
 * into device commands, dialogs or a timer screen. getCount and getItem use the same filter: when
 * the live view reports control button 5 and a non-negative selected token, only items whose token
 * matches are counted and indexed; otherwise the whole list is used. getView binds each row and
 * stores the item id in each button's tag, and every listener looks the item up again by that id
 * in feederItems. The quantity dialog writes the chosen value into the item's protoA, which the
 * feed confirmation later sends as the amount.
 */
package net.cytania.smarthome.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.widget.time.TimePickerConfig;
import com.widget.time.TimePicker2;

import java.util.Iterator;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingFeederTimerEdit;
import net.cytania.smarthome.R;

import com.p2p.protocol.ChannelData;

public class FeederAdapter extends BaseAdapter {
	private LayoutInflater 			inflater 	= null;
	private FeederViewHolder 		holder 		= null;
	private CameraConnection 			device 		= null;
	private Context 				context;
	private ActivityLiveView_v3 	liveView;
	/**
	 * Set by the feed, sound and quantity taps. The dialog callbacks read it when a dialog button
	 * is pressed to find their item, so they use whatever value is current at that moment.
	 */
	private int 					selectedId;
	/**
	 * Replaced on each createTimePicker call; the quantity dialog's OK callback reads the selected
	 * value from whichever picker was created last.
	 */
	TimePicker2                     timePicker;
	
	public FeederAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection device) {
		this.context = context;
		this.liveView = liveView;
		this.device = device;
		inflater = LayoutInflater.from(context);
	}
	/**
	 * Inflates the picker layout and sets up a number picker starting at val, with the
	 * food-quantity unit label and a range of 1 to 20. The picker is sized from the screen height
	 * reported by a TimePickerConfig built on the live view. The quantity listener passes the
	 * item's raw protoA as val.
	 */
	public View createTimePicker(int val)
    {
    	LayoutInflater factory = LayoutInflater.from(context);
        final View timepickerview = factory.inflate(R.layout.timepicker, null);
        TimePickerConfig config = new TimePickerConfig(liveView);
        timePicker = new TimePicker2(timepickerview);
        timePicker.screenHeight = config.getScreenHeight();
        timePicker.initNumberPicker(val, context.getString(R.string.fsk_food_quantity_unit), 1, 20);
        return timepickerview;
    }
	/**
	 * 获取喂食器总数量
	 */
	@Override
	public int getCount() {
		// With no connection the list is empty.
		if (device == null) return 0;
		// Filtered mode. For example, if the items have tokens 3, 5 and 3 and the selected token
		// is 3, the count is 2.
		if((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >=0 )){
			int count = 0;
			Iterator<CommandFrame> iter = device.feederItems.iterator();
			while(iter.hasNext()) {
				CommandFrame deviceitem = iter.next();
				if (deviceitem.getToken() == liveView.getSelectedToken())
					count++;
			}
			return count;
		} else
			return device.feederItems.size();
	}

	/**
	 * 根据位置获取喂食器
	 */
	@Override
	public Object getItem(int position) {
		if (device == null) return null;
		// Walks the same filter as getCount and returns the match at that position. With tokens 3,
		// 5, 3, selected token 3 and position 1, it returns the third item.
		if((liveView.getCtrlBtn() == 5) && (liveView.getSelectedToken() >=0 )){
			int count = 0;
			Iterator<CommandFrame> iter = device.feederItems.iterator();
			while(iter.hasNext()) {
				CommandFrame deviceitem = iter.next();
				if (deviceitem.getToken() == liveView.getSelectedToken()){
					if(count == position)
						return deviceitem;
					else
						count++;
				}
			}
			// A position past the last match yields null.
			return null;
		}
		// In unfiltered mode the position indexes straight into feederItems.
		return device.feederItems.get(position);
	}

	/**
	 * 以位置作为条目的id
	 */
	@Override
	public long getItemId(int position) {
		// The row id is just the position, so it changes when the filter or list changes.
		return position;
	}

	/**
	 * 获取每个条目所显示的视图对象
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommandFrame feeder = null;
		feeder = (CommandFrame) getItem(position);
		
		// Row recycling: the holder is built once per inflated view and kept in its tag, so
		// findViewById and typeface setup run only for new rows.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ipc_liveview_feeder_item_v3, null);
			holder = new FeederViewHolder();
			holder.icon = (TextView) convertView.findViewById(R.id.tv_item_icon);
			holder.icon.setTypeface(ActivityMain.cytaniaTypeface);			
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.quantity = (TextView) convertView.findViewById(R.id.tv_food_quantity);
			holder.signalIcon = (ImageView)convertView.findViewById(R.id.item_icon_signal);
			holder.timeIcon = (ImageView)convertView.findViewById(R.id.item_icon_time);
			holder.feed = (TextView) convertView.findViewById(R.id.tv_feed);
			holder.feed.setTypeface(ActivityMain.cytaniaTypeface);
			holder.sound = (TextView) convertView.findViewById(R.id.tv_sound);
			holder.sound.setTypeface(ActivityMain.cytaniaTypeface);

			
			convertView.setTag(holder);
		} else {
			holder = (FeederViewHolder) convertView.getTag();
		}
		
		holder.name.setText(feeder.getName());
		
		// Uses the normal icon colour for sub-modes 0 and 2 and whenever extA is 0, 100 or 101.
		// The selected colour is used only for sub-mode 1 with any other extA value.
		if (feeder.getSubMode() == 2 || feeder.getSubMode() == 0 || feeder.getExtA() == 0 || feeder.getExtA() == 100 || feeder.getExtA() == 101) {
			holder.icon.setTextColor(context.getResources().getColor(R.color.lv_ctrl_color));
		} else if (feeder.getSubMode() == 1) {
			holder.icon.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
		}
		// Chooses the signal drawable from extA. The values 0, 100 and 101 show the empty signal,
		// 1 to 3 show rising levels, and any other value shows full signal.
		switch (feeder.getExtA()) {		
		case 0:			
		case 100:		
		case 101:
			holder.signalIcon.setImageResource(R.drawable.wifi_00);
			break;
		case 1:
			holder.signalIcon.setImageResource(R.drawable.wifi_20);			
			break;
		case 2:
			holder.signalIcon.setImageResource(R.drawable.wifi_40);
			break;
		case 3:
			holder.signalIcon.setImageResource(R.drawable.wifi_80);
			break;
		default:
			holder.signalIcon.setImageResource(R.drawable.wifi_full);
			break;
		}
		
		// Sets text sizes in raw pixels from screen-width bands. For example, a width of 800 falls
		// in the middle band, giving 70 px for feed and sound and 60 px for quantity.
		if(ActivityMain.screenWidth < 720){
			holder.feed.setTextSize(TypedValue.COMPLEX_UNIT_PX,50);		
			holder.sound.setTextSize(TypedValue.COMPLEX_UNIT_PX,50);				
			holder.quantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,40);		
		}else if(ActivityMain.screenWidth < 1080){
			holder.feed.setTextSize(TypedValue.COMPLEX_UNIT_PX,70);		
			holder.sound.setTextSize(TypedValue.COMPLEX_UNIT_PX,70);				
			holder.quantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,60);		
		}else{
			holder.feed.setTextSize(TypedValue.COMPLEX_UNIT_PX,100);		
			holder.sound.setTextSize(TypedValue.COMPLEX_UNIT_PX,100);				
			holder.quantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,90);		
		}
		
		
		// The listeners below recover the item id from these tags, not from the row object, so a
		// recycled row always acts on the item bound to it most recently.
		holder.feed.setTag(feeder.getId());
		holder.sound.setTag(feeder.getId());
		holder.quantity.setTag(feeder.getId());
		// The shown quantity is protoA plus one, so protoA 4 displays "5".
		holder.quantity.setText(Integer.toString((int)feeder.protoA+1));
		
		
		holder.feed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer id = (Integer) v.getTag();				
				selectedId = id;
				
				ActivityMain.vibrator.vibrate(150);
				// The vibration runs even when there is no connection.
				if (device == null) return;
				// Feed, sound and quantity all require privilege level 2. Without it, only the
				// limit message is shown.
				if(!liveView.hasPrivilege(device, 2)){
					DialogHelper.showMessage(context, 
							context.getText(R.string.tips), 
							context.getText(R.string.txt_auth_user_privilege_limit), 
							context.getText(R.string.btn_ok));
					return;
				}
				
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setTitle(context.getText(R.string.fsk_feed_title));
				builder.setMessage(context.getText(R.string.fsk_feed_now));
				builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Finds the item by selectedId when OK is pressed. If the item is no
						// longer in the list, nothing happens.
						Iterator<CommandFrame> iter = device.feederItems.iterator();
						CommandFrame feeder = null;
						while(iter.hasNext()) {
							CommandFrame deviceitem = iter.next();
							if (deviceitem.getId() == selectedId) {
								feeder = deviceitem;
								break;
							}
						}
						if (feeder == null) return;
						
						// For extA 100 or 101 the live view's offline handling runs and no command
						// is sent.
						if(feeder.getExtA() == 100 || feeder.getExtA() == 101){
							liveView.handleOfflineDevice(feeder.getId());
						}else{
							// The feed command is a ChannelData with status 1 and flags 1,
							// carrying one payload byte: the stored protoA. It is sent as command
							// 272.
							ChannelData data = new ChannelData();						
							data.index = selectedId;
							data.status = 1;
							data.flags = 1;			
							byte[] amount = {(byte)feeder.protoA};
							data.setData(amount);
							
							byte[] sendData = data.toBytes();	
							device.sendCommand(272, sendData, sendData.length);
						}
					}
				});
				// Confirm sits on the negative-button slot and cancel on the positive slot. Cancel
				// only closes the dialog.
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()              
				{
				    public void onClick(DialogInterface dialog, int which)
				    {
				    }
				});
				builder.create().show();
				
			}

		});		
		holder.sound.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Integer id = (Integer) v.getTag();				
				selectedId = id;
				
				ActivityMain.vibrator.vibrate(150);
				if (device == null) return;
				
				if(!liveView.hasPrivilege(device, 2)){
					DialogHelper.showMessage(context, 
							context.getText(R.string.tips), 
							context.getText(R.string.txt_auth_user_privilege_limit), 
							context.getText(R.string.btn_ok));
					return;
				}
				
				CommandFrame feeder = null;
				Iterator<CommandFrame> iter = device.feederItems.iterator();
				while(iter.hasNext()) {
					CommandFrame feeditem = iter.next();
					if (feeditem.getId() == selectedId) {
						feeder = feeditem;
						break;
					}
				}
				// The sound tap sends at once, with no confirm dialog.
				if (feeder == null) return;		
				if(feeder.getExtA() == 100 || feeder.getExtA() == 101){
					liveView.handleOfflineDevice(feeder.getId());
				}else{
					// Same frame as feed, but with status 2 and a fixed payload byte of 1.
					ChannelData sound = new ChannelData();				
					sound.index = selectedId;
					sound.status = 2;
					sound.flags = 1;			
					byte[] quantity = {(byte)1};
					sound.setData(quantity);
					
					byte[] sendSound = sound.toBytes();	
					device.sendCommand(272, sendSound, sendSound.length);
				}
			}
			
		});
		holder.quantity.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v) {
				Integer id = (Integer) v.getTag();
				selectedId = id;
				
				ActivityMain.vibrator.vibrate(150);
				if (device == null) return;
				
				if(!liveView.hasPrivilege(device, 2)){
					DialogHelper.showMessage(context, 
							context.getText(R.string.tips), 
							context.getText(R.string.txt_auth_user_privilege_limit), 
							context.getText(R.string.btn_ok));
					return;
				}
				
				CommandFrame feeder = null;
				Iterator<CommandFrame> iter = device.feederItems.iterator();
				while(iter.hasNext()) {
					CommandFrame feeditem = iter.next();
					if (feeditem.getId() == selectedId) {
						feeder = feeditem;
						break;
					}
				}
				if (feeder == null) return;
				
				if(feeder.getExtA() == 100 || feeder.getExtA() == 101){
					liveView.handleOfflineDevice(feeder.getId());
				}else{
					// The picker starts at the item's current protoA.
					View timepickerview = createTimePicker((int)feeder.protoA);
					
					String ok = context.getResources().getString(R.string.btn_ok);
					String cancel = context.getResources().getString(R.string.btn_cancel);
					String title = context.getResources().getString(R.string.fsk_food_quantity);
					new AlertDialog.Builder(context).setTitle(title).setView(timepickerview)
								.setNegativeButton(ok,  new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Iterator<CommandFrame> iter = device.feederItems.iterator();
										CommandFrame feeder = null;
										while(iter.hasNext()) {
											CommandFrame deviceitem = iter.next();
											if (deviceitem.getId() == selectedId) {
												feeder = deviceitem;
												break;
											}
										}
										if (feeder == null) return;
										
										// The chosen value is stored only on the local item;
										// nothing is sent to the device here. The feed
										// confirmation sends it later.
										feeder.protoA = (byte)timePicker.getSelectedValue();
										// update the quantity view of the row that was clicked
										((TextView) v).setText(Integer.toString((int)feeder.protoA+1));
								}}).setPositiveButton(cancel, null).show();
					// Called right after the dialog is shown, before the user answers it.
					liveView.setEditState(1);
				}
			}
			
		});
		holder.timeIcon.setImageResource(R.drawable.timer);
		// The timer button gets its own id tag, because it is not among the buttons tagged above.
		holder.timeIcon.setTag(feeder.getId());
		holder.timeIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Integer id = (Integer) v.getTag();
				
				ActivityMain.vibrator.vibrate(150);
				if (device == null) return;
				// Opening the timer editor needs only privilege level 1.
				if(!liveView.hasPrivilege(device, 1)){
					DialogHelper.showMessage(context, 
							context.getText(R.string.tips), 
							context.getText(R.string.txt_auth_user_privilege_limit), 
							context.getText(R.string.btn_ok));
					return;
				}
				CommandFrame feeder = null;
				Iterator<CommandFrame> iter = device.feederItems.iterator();
				while(iter.hasNext()) {
					CommandFrame feeditem = iter.next();
					if (feeditem.getId() == id) {
						feeder = feeditem;
						break;
					}
				}
				if (feeder == null) return;
				
				// Opens the timer editor with the feeder id as an extra. Request code 15 is used,
				// so the live view receives the result.
				Intent intent = new Intent(context, IPCSettingFeederTimerEdit.class);
				intent.putExtra("intent_device_id" , feeder.getId());          
				liveView.startActivityForResult(intent, 15);				
			}
		});

		return convertView;
	}

    /**
     * Caches a row's child views so that recycled rows skip the lookups.
     */
    public final class FeederViewHolder {
        public TextView	                icon;
        public TextView                 name;
        public TextView                 quantity;
        public TextView                 feed;
        public TextView                 sound;
        public ImageView                signalIcon;
        public ImageView                timeIcon;
    }
}
