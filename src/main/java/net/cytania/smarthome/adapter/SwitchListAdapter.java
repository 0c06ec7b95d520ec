/*
 * Feeds an Android list with device rows held by a CameraConnection: listType 0 shows
 * controller.switchItems, 1 shows controller.outletItems, and while the live view's control button
 * is 5 with a token selected, only frames carrying that token are listed. getCount and getItem
 * apply the same filter, so position p always means the p-th matching frame. getView inflates one
 * of two row layouts, a plain switch row or a metering row with current, voltage, power and
 * energy, then binds state, signal and linked-scene glyphs and attaches click handlers. Each
 * handler reads the device id from the clicked view's tag, checks the user's privilege through the
 * live view, finds the frame again by id, and then sends command 154 (on/off), sends command 264
 * (scene link), or opens an edit activity. The scene dialogs share the pendingScene, originalScene
 * and sceneItems fields.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.Scene;
import com.p2p.protocol.NetworkInfo2;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingPlugParams;
import net.cytania.smarthome.IPCSettingSwitchEdit;
import net.cytania.smarthome.R;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Built by the live view with a CameraConnection that may be null, in which case the list is empty
 * and every handler returns early. The adapter owns no device data: it reads and edits the
 * CommandFrame objects held in the controller's lists, so changes made here show up wherever else
 * those frames are used.
 */
public class SwitchListAdapter extends BaseAdapter{
	private LayoutInflater inflater = null;
	/**
	 * Index of the entry picked in the open scene dialog; originalScene holds the index the dialog
	 * opened with, and OK sends a command only when the two differ. Both are fields, so every
	 * scene dialog opened from any row overwrites them.
	 */
	private int pendingScene = -1;
	private int originalScene = -1; 
    /**
     * Labels for the scene dialog, reloaded from resources each time a dialog opens, with slots 9
     * to 12 replaced by the names of the controller's custom scenes.
     */
    private String[] sceneItems = null;
	private Context context;
	private ActivityLiveView_v3 liveView;
	/**
	 * 0 selects controller.switchItems and 1 controller.outletItems; getCount and getItem give an
	 * empty list for any other value, while the click handlers send every non-zero value to
	 * outletItems.
	 */
	int listType = 0;
	private CameraConnection controller =  null;
	/**
	 * Must match the number of distinct values getItemViewType can return (TYPE_SWITCH and
	 * TYPE_METER), because the list recycles row views separately per type.
	 */
	final int TYPE_COUNT  = 2;
	final int TYPE_SWITCH = 0 ;
    final int TYPE_METER = 1;
	/**
	 * The inflater is created once here and reused for every new row; the live view supplies the
	 * filter state, privilege checks and the activities used by the handlers.
	 */
	public SwitchListAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection controller, int listType) {
		this.context = context;
		this.listType = listType;
		this.liveView = liveView;
		this.controller = controller;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		
		// A null controller means no device lists exist, so the list is empty.
		if(this.controller == null)
			return 0;
		
		// Filter mode: count only frames whose token equals the selected token. Example:
		// switchItems tokens [3, 5, 3] with token 3 selected give a count of 2. This loop must
		// stay in step with the one in getItem, or positions would point at the wrong frames.
		if(liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0){
			int count = 0 ;
			if(listType == 0){
				for(CommandFrame obj : controller.switchItems){
					if(obj.getToken() == liveView.getSelectedToken())
						count++;
				}
			}else if(listType == 1){
				for(CommandFrame obj : controller.outletItems){
					if(obj.getToken() == liveView.getSelectedToken())
						count++;
				}
			}
			return count;
		}
				
		// No filter: the whole list for the chosen type is shown.
		if(listType == 0)
		    return controller.switchItems.size();
		else if(listType == 1)
			return controller.outletItems.size();
		else
			return 0;
	}
	@Override
	public Object getItem(int position) 
	{
		// Mirrors getCount: with no controller there is nothing to return.
		if(controller == null)
			return null;
	
		if(listType == 0)
		{
			// Walks the list and counts only matching frames, returning the position-th one.
			// Example: tokens [3, 5, 3], token 3 selected, position 1 returns the frame at index
			// 2. A position past the last match yields null.
			if(liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0){
				int count = 0 ;
				for(CommandFrame obj : controller.switchItems){
					if(obj.getToken() == liveView.getSelectedToken())
					{
						if(count == position)
							return obj;
						count++;
					}
				}
				return null;
			}
		    // Unfiltered lookup goes straight to the list, so a position at or past its size
		    // throws IndexOutOfBoundsException.
		    return controller.switchItems.get(position);
		}
		else if(listType == 1)
		{
			if(liveView.getCtrlBtn() == 5 && liveView.getSelectedToken() >= 0){
				int count = 0 ;
				for(CommandFrame obj : controller.outletItems){
					if(obj.getToken() == liveView.getSelectedToken())
					{
						if(count == position)
							return obj;
						count++;
					}
				}
				return null;
			}
			// Same direct lookup for the outlet list.
			return controller.outletItems.get(position);
		}
		else
			return null;
		
	}
	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the handlers identify a device by the id stored in each view's
		// tag instead.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Depends on getItem returning a frame for every position below getCount, since the result
		// is used without a null check. Kind 7 with main type 23 or 24 picks the metering layout;
		// every other frame uses the switch layout.
		CommandFrame item = (CommandFrame) getItem(position);
		
		if(item.getKind() == 7 && (item.getMainType() == 23 || item.getMainType() == 24))
			return TYPE_METER;
		else
		    return TYPE_SWITCH;

	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		SwitchViewHolder switchViewHolder = null;
		MeterViewHolder meterViewHolder = null;
		// The type is computed before inflating so a recycled view's tag is cast to the holder
		// that matches its layout.
		int type = getItemViewType(position);
		
		final CommandFrame item = (CommandFrame) this.getItem(position);
		// Without a view to reuse, a row is inflated and its child views are looked up once into a
		// holder kept as the view's tag; later binds skip findViewById.
		if(v == null)
		{
			if(type == TYPE_SWITCH)
			{
				// Inflated with a null parent, so layout parameters of the root come from the list
				// when it attaches the row.
				v = inflater.inflate(R.layout.lv_switch_ctrl_item, null);
				switchViewHolder = new SwitchViewHolder();
				switchViewHolder.icon = (ImageView) v.findViewById(R.id.item_icon);
				switchViewHolder.name = (TextView) v.findViewById(R.id.item_name);
				switchViewHolder.groupName = (TextView) v.findViewById(R.id.item_name1);
				switchViewHolder.powerOn = (TextView) v.findViewById(R.id.item_power_on);
				// The power and scene text views show icon-font strings (the ifont_ resources),
				// which need ActivityMain's shared typeface to render as glyphs.
				switchViewHolder.powerOn.setTypeface(ActivityMain.cytaniaTypeface);
				switchViewHolder.powerOff = (TextView) v.findViewById(R.id.item_power_off);
				switchViewHolder.powerOff.setTypeface(ActivityMain.cytaniaTypeface);
				switchViewHolder.signal = (ImageView) v.findViewById(R.id.item_icon_signal);
				switchViewHolder.timer = (ImageView) v.findViewById(R.id.item_icon_time);
				
				switchViewHolder.sceneOn = (TextView) v.findViewById(R.id.item_icon_scene_on);
				switchViewHolder.sceneOn.setTypeface(ActivityMain.cytaniaTypeface);
				switchViewHolder.sceneOff= (TextView) v.findViewById(R.id.item_icon_scene_off);
				switchViewHolder.sceneOff.setTypeface(ActivityMain.cytaniaTypeface);
				
				// hide the dimmer controls, plain switches have none
				RelativeLayout rl_lamp_item_seekbar = (RelativeLayout)v.findViewById(R.id.rl_lamp_item_seekbar);
				// Null checks let the same code work with a layout that lacks the dimmer views;
				// when present they are hidden because switch rows have no level control.
				if(rl_lamp_item_seekbar != null)
					rl_lamp_item_seekbar.setVisibility(View.GONE);
				TextView tv_adj_value = (TextView)v.findViewById(R.id.tv_adj_value);
				if(tv_adj_value != null)
					tv_adj_value.setVisibility(View.GONE);
				
				// Storing the holder lets a recycled row of this type skip the lookups above.
				v.setTag(switchViewHolder);

			}
			else if(type == TYPE_METER)
			{
				// Metering rows have their own layout with four reading fields and a parameter
				// button.
				v = inflater.inflate(R.layout.lv_switch_ctrl_item2,  null);
				meterViewHolder = new MeterViewHolder();
				meterViewHolder.icon = (ImageView) v.findViewById(R.id.item_icon);
				meterViewHolder.name = (TextView) v.findViewById(R.id.item_name);
				
				meterViewHolder.current = (TextView) v.findViewById(R.id.tv_current_value);
				meterViewHolder.voltage = (TextView) v.findViewById(R.id.tv_voltage_value);
				meterViewHolder.power = (TextView) v.findViewById(R.id.tv_power_value);
				meterViewHolder.energy = (TextView) v.findViewById(R.id.tv_energy_value);
				
				meterViewHolder.signal = (ImageView) v.findViewById(R.id.item_icon_signal);
				meterViewHolder.timer = (ImageView) v.findViewById(R.id.item_icon_time);
				
				meterViewHolder.sceneOn = (TextView) v.findViewById(R.id.item_icon_scene_on);
				meterViewHolder.sceneOn.setTypeface(ActivityMain.cytaniaTypeface);
				meterViewHolder.sceneOff= (TextView) v.findViewById(R.id.item_icon_scene_off);
				meterViewHolder.sceneOff.setTypeface(ActivityMain.cytaniaTypeface);
				
				
				// The parameter button is also an icon-font glyph and gets the same typeface.
				meterViewHolder.setParams= (TextView) v.findViewById(R.id.item_icon_set_params);
				meterViewHolder.setParams.setTypeface(ActivityMain.cytaniaTypeface);
				
				v.setTag(meterViewHolder);

			}
		}
		else
		{
			// A recycled view was created for the same view type, so its tag is the matching
			// holder.
			switch(type)
			{
			case TYPE_SWITCH:
				switchViewHolder =  (SwitchViewHolder) v.getTag();
				break;
			case TYPE_METER:
				meterViewHolder = (MeterViewHolder) v.getTag();
				break;
			default:
				break;
			}
		}
		// A switch row takes one of three forms: a group row (kinds 190 to 192), a selector row
		// (kind 7 with main type 100 to 111), or a normal device row.
		if(type == TYPE_SWITCH){
			
			
			//total switch on/off
			if(item.getKind()== 190 || item.getKind()== 191 || item.getKind() == 192){
				// Group rows show the group name with all-on and all-off buttons and hide the
				// per-device icon, scene, signal and timer widgets; the icon image is still reset
				// so a recycled row carries no old state.
				switchViewHolder.groupName.setVisibility(View.VISIBLE);
				switchViewHolder.powerOn.setVisibility(View.VISIBLE);
				switchViewHolder.powerOff.setVisibility(View.VISIBLE);
				switchViewHolder.powerOn.setText(R.string.ifont_lv_switch_all_on);
				switchViewHolder.powerOff.setText(R.string.ifont_lv_switch_all_off);
				switchViewHolder.name.setVisibility(View.INVISIBLE);
				switchViewHolder.icon.setVisibility(View.INVISIBLE);
				switchViewHolder.sceneOn.setVisibility(View.INVISIBLE);
				switchViewHolder.sceneOff.setVisibility(View.INVISIBLE);
				switchViewHolder.signal.setVisibility(View.INVISIBLE);
				switchViewHolder.timer.setVisibility(View.INVISIBLE);
				switchViewHolder.icon.setImageResource(R.drawable.switch_off);
				switchViewHolder.groupName.setText(item.getName());
			}else if(item.getKind() == 7 && item.getMainType() >= 100 && item.getMainType() <= 111){
				// Selector rows reuse the power buttons with selected and unselected glyphs and
				// keep the timer visible, while the icon, name, scene and signal views are hidden.
				switchViewHolder.groupName.setVisibility(View.VISIBLE);
				switchViewHolder.powerOn.setVisibility(View.VISIBLE);
				switchViewHolder.powerOff.setVisibility(View.VISIBLE);
				
				switchViewHolder.powerOn.setText(R.string.ifont_lv_switch_selected);
				switchViewHolder.powerOff.setText(R.string.ifont_lv_switch);
				
				switchViewHolder.sceneOn.setVisibility(View.INVISIBLE);
				switchViewHolder.sceneOff.setVisibility(View.INVISIBLE);
				switchViewHolder.signal.setVisibility(View.INVISIBLE);
				
				switchViewHolder.groupName.setText(item.getName());
				switchViewHolder.name.setVisibility(View.INVISIBLE);
				switchViewHolder.icon.setVisibility(View.INVISIBLE);
				
				switchViewHolder.timer.setVisibility(View.VISIBLE);
				
			}else{
				// Normal device rows show the icon, name, scene, signal and timer widgets and hide
				// the group controls.
				switchViewHolder.groupName.setVisibility(View.INVISIBLE);
				switchViewHolder.powerOn.setVisibility(View.INVISIBLE);
				switchViewHolder.powerOff.setVisibility(View.INVISIBLE);
				switchViewHolder.name.setVisibility(View.VISIBLE);
				switchViewHolder.icon.setVisibility(View.VISIBLE);
				switchViewHolder.sceneOn.setVisibility(View.VISIBLE);
				switchViewHolder.sceneOff.setVisibility(View.VISIBLE);
				switchViewHolder.signal.setVisibility(View.VISIBLE);
				switchViewHolder.timer.setVisibility(View.VISIBLE);
				switchViewHolder.name.setText(item.getName());
				// The icon shows off when the sub mode is 0 or 2 or when ext A is 0, 100 or 101,
				// and on when the sub mode is 1; for any other sub mode the icon keeps the image
				// the recycled view last had.
				if(item.getSubMode()==2||item.getSubMode()==0||item.getExtA()==100||item.getExtA()==101||item.getExtA()==0)
					switchViewHolder.icon.setImageResource( R.drawable.switch_off);
				else if(item.getSubMode()==1)
					switchViewHolder.icon.setImageResource(R.drawable.switch_on);
			}
			
			// Ext A picks the signal icon: 0, 100 and 101 show an empty signal, 1 to 3 show rising
			// strength, and any other value shows full. Example: ext A 2 gives wifi_40.
			switch(item.getExtA()){
				case 0:
				case 100:
				case 101:
					switchViewHolder.signal.setImageResource( R.drawable.wifi_00);
					break;
				case 1:
					switchViewHolder.signal.setImageResource( R.drawable.wifi_20);
					break;
				case 2:
					switchViewHolder.signal.setImageResource( R.drawable.wifi_40);
					break;
				case 3:
					switchViewHolder.signal.setImageResource( R.drawable.wifi_80);
					break;
				
				default:
				    switchViewHolder.signal.setImageResource( R.drawable.wifi_full);
				    break;
			
			}
			
			//设置显示联动情景模式
			if(item.isBit6())
			{
				  // Ext B holds the scene mode linked to switching on and is read only when bit 6
				  // is set; -1 and any value outside 0 to 11 show the unset glyph.
				  switch(item.getExtB())
				  {
				    case -1:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_unset);
				    	break;
				    case 0:
		                switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_home);
				    	break;
				    case 1:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_cust1);
				    	break;
				    case 2:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_cust2);
				    	break;
				    case 3:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_alarm_arm_out);
				    	break;
				    case 4:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_alarm_disarm);
				    	break;
				    case 5:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_cust3);
				    	break;
				    case 6:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_cust4);
				    	break;
				    case 7:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_out);
				    	break;
				    case 8:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_sleep);
				    	break;
				    case 9:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_getup);
		    	        break;
				    case 10:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_allon);
			    	break;
				    case 11:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_alloff);
		    	    	break;
				    default:
				    	switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_unset);
				    	break;
				  }
			}else
				switchViewHolder.sceneOn.setText(R.string.ifont_lv_sce_unset);
			
			if(item.isBit7())
			{
					// Same mapping for the scene linked to switching off, taken from ext C and
					// guarded by bit 7.
					switch(item.getExtC())
				    {
				    case -1:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_unset);
				    	break;
				    case 0:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_home);
				    	break;
				    case 1:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_cust1);
				    	break;
				    case 2:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_cust2);
				    	break;
				    case 3:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_alarm_arm_out);
				    	break;
				    case 4:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_alarm_disarm);
				    	break;
				    case 5:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_cust3);
				    	break;
				    case 6:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_cust4);
				    	break;
				    case 7:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_out);
				    	break;
				    case 8:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_sleep);
				    	break;
				    case 9:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_getup);
		    	       break;
				    case 10:
			    		switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_allon);
		    	    	break;
				    case 11:
		    	    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_alloff);
		    	    	break;
				    default:
				    	switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_unset);
				    	break;
				  }
			}
			else
				switchViewHolder.sceneOff.setText(R.string.ifont_lv_sce_unset);
			
			// scene icon size depends on the screen width
			float textSize = ActivityMain.screenWidth<720?50.0f:(ActivityMain.screenWidth<1080?70.0f:100.0f);
			// Sizes are in raw pixels. Example: a screen width of 800 is at least 720 but below
			// 1080, so both scene glyphs get 70 px.
			switchViewHolder.sceneOn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            switchViewHolder.sceneOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            
			// The device id, not the position, is stored so the handler finds the current frame
			// even if the list has changed since this row was bound.
			switchViewHolder.sceneOn.setTag(item.getId());
			switchViewHolder.sceneOff.setTag(item.getId());
			// Opens a single-choice dialog for the scene triggered when this device turns on and,
			// on OK, stores it in the frame and sends it as command 264.
			switchViewHolder.sceneOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The tag was set to item.getId() during binding, so this unboxes that device
					// id.
					int serial = (Integer) v.getTag();
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 1))
				    {
				    	// Scene, timer and parameter edits ask hasPrivilege for level 1, while
				    	// on/off commands ask for level 2; a failed check only shows a message.
				    	DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    // Looks up the first frame with this id in the list for listType; if none is
				    // found, for example after the list was reloaded, the click does nothing.
				    CommandFrame c = null;
				    if(listType == 0)
				    {
					     for(CommandFrame cf:controller.switchItems)
						     if(cf.getId() == serial)
						     {
							     c = cf;
							     break;
						     }
				    }
				    else  
				    {
					    for(CommandFrame cf:controller.outletItems)
						    if(cf.getId() == serial)
						    {
							   c = cf;
							   break;
						    }
				    }
				    
				    if(c== null)
					    return;

					//add dialog to modify scenario.
				    byte value = 0;
					// The current on-scene mode, or -1 when bit 6 is clear, is converted to a list
					// index to preselect the dialog entry.
					if(c.isBit6())
						value = (byte) c.getExtB();
				    else
						value = -1;
				    
					// Both indices start equal, so pressing OK without picking another entry sends
					// nothing.
					pendingScene = ActivityLiveView_v3.sceneModeToIndex(value);
					originalScene = ActivityLiveView_v3.sceneModeToIndex(value); 
				    // Slots 9 to 12 are overwritten below, so the array must have at least 13
				    // entries.
				    sceneItems = context.getResources().getStringArray(R.array.scene_mode_item_2);
				     
					// Custom scenes with device id 1, 2, 5 or 6 replace the labels in slots 9, 10,
					// 11 and 12; scenes with other ids keep the resource text.
					for (int i = 0; i < 	controller.scenes.size(); i++)
					{
						Scene scene = controller.scenes.get(i);
						switch(scene.getDevId())
						{
						case 1:
							sceneItems[9] = scene.getName();
							break;
						case 2:
							sceneItems[10] = scene.getName();
							break;
						case 5:
							sceneItems[11] = scene.getName();
							break;
						case 6:
							sceneItems[12] = scene.getName();
							break;
						default:
							break;
						}
					}
					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);  
					builder.setTitle(context.getText(R.string.txt_scene_select));  
					// The preselected entry is the same index stored in pendingScene and
					// originalScene.
					builder.setSingleChoiceItems(sceneItems, ActivityLiveView_v3.sceneModeToIndex(value), new DialogInterface.OnClickListener() {  	                
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
					    // Records the choice only; nothing is applied until OK. The byte cast
					    // leaves indices 0 to 127 unchanged.
					    pendingScene = (byte) which;  	                      
				        }	                
					});  
					// OK is on the negative button and Cancel on the positive; Cancel's listener
					// is empty, so only OK applies a change.
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {  
		                	
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
		                		
						System.out.println("AlertDialog switch/light on scene index =" + pendingScene);
		                // Only a changed choice is applied. For an offline device (ext A 100 or
		                // 101) the live view's offline handling runs instead, and originalScene is
		                // left unchanged.
		                if(pendingScene!=originalScene){
			            	// Uses the frame captured when the row was bound, not the one found by
			            	// id above.
			            	if(item.getExtA()==100||item.getExtA()==101){
			        			liveView.handleOfflineDevice(item.getId());
			            		                 			
			            	}else{
			            		// Index 0 clears bit 6 and stores 0; any other index sets bit 6
			            		// with the mode from indexToSceneMode. The frame is updated before
			            		// the command is sent.
			            		originalScene = pendingScene;
			                
			                	//set on scene parameter
			                	if(pendingScene == 0)
			                	    item.setBit6WithValue(false, (byte) 0);
			                	else 
			                	    item.setBit6WithValue(true, (byte) ActivityLiveView_v3.indexToSceneMode(pendingScene));
				                		                	
			                	System.out.println("AlertDialog switch/light set on scene mode " + item.getExtB());
				
					            // Redraws the list from the updated frame right away, before the
					            // command goes out.
					            notifyDataSetChanged();

					            // Payload: serial is the device id, type is 0 to clear or 1 to set
					            // the link, status 1 marks the on-scene, and level is the mode now
					            // in ext B. It goes out as command 264.
					            NetworkInfo2 device = new NetworkInfo2();
					            device.serial = item.getId();
		               
					            if(pendingScene == 0)
						            device.type = 0;
					            else 
						            device.type = 1;
				   	        device.status = 1;
					            device.level = item.getExtB();
				
								byte[] bts = device.toBytes();
		               
					            controller.sendCommand(264, bts, bts.length);

			            	}
		                }
				
					}                    
		            	
					});  
					// Cancel closes the dialog and leaves the frame and the shared indices
					// untouched.
					builder.setPositiveButton(R.string.btn_cancel, 
						new DialogInterface.OnClickListener() 
				        {									
					        @Override
					        public void onClick(DialogInterface dialog, int which) {									

						    }									
					} );  
					AlertDialog ad = builder.create(); 
					ad.show();
					
				}
			});

			// Same flow as the on-scene handler, but for the scene triggered on switching off: it
			// reads bit 7 and ext C and sends status 0.
			switchViewHolder.sceneOff.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 1))
				    {
				    	DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				    if(listType == 0)
				    {
					     for(CommandFrame cf:controller.switchItems)
						     if(cf.getId() == serial)
						     {
							     c = cf;
							     break;
						     }
				    }
				    else  
				    {
					    for(CommandFrame cf:controller.outletItems)
						    if(cf.getId() == serial)
						    {
							   c = cf;
							   break;
						    }
				    }
				    
				    if(c== null)
					    return;
	
					//add dialog to modify scenario.
				    byte value = 0;
					// Current off-scene mode, or -1 when bit 7 is clear.
					if(c.isBit7())
						value = (byte) c.getExtC();
				    else
						value = -1;
				    
					pendingScene = ActivityLiveView_v3.sceneModeToIndex(value);
					originalScene = ActivityLiveView_v3.sceneModeToIndex(value); 
				    sceneItems = context.getResources().getStringArray(R.array.scene_mode_item_2);
				     
					for (int i = 0; i < 	controller.scenes.size(); i++)
					{
						Scene scene = controller.scenes.get(i);
						switch(scene.getDevId())
						{
						case 1:
							sceneItems[9] = scene.getName();
							break;
						case 2:
							sceneItems[10] = scene.getName();
							break;
						case 5:
							sceneItems[11] = scene.getName();
							break;
						case 6:
							sceneItems[12] = scene.getName();
							break;
						default:
							break;
						}
					}
					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);  
					builder.setTitle(context.getText(R.string.txt_scene_select));  
					builder.setSingleChoiceItems(sceneItems, ActivityLiveView_v3.sceneModeToIndex(value), new DialogInterface.OnClickListener() {  	                
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
					    pendingScene = (byte) which;  	                      
				        }	                
					});  
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {  
		                	
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
		                		
						System.out.println("AlertDialog switch/light off scene index =" + pendingScene);
		                if(pendingScene!=originalScene){
		                	
			            	if(item.getExtA()==100||item.getExtA()==101){
			        			liveView.handleOfflineDevice(item.getId());
			            		                 			
			            	}else{
				            	// Index 0 clears bit 7; any other index sets it with the mapped
				            	// mode in ext C.
				            	originalScene = pendingScene;
				                
				                //set off scene parameter
				                if(pendingScene == 0)
				                    item.setBit7WithValue(false, (byte) 0);
				                else 
				                    item.setBit7WithValue(true, (byte) ActivityLiveView_v3.indexToSceneMode(pendingScene));
								                		                	
				                System.out.println("AlertDialog switch/light set off scene mode " + item.getExtB());
					
						        notifyDataSetChanged();
	
						        // Same payload as the on-scene command, except status 0 marks the
						        // off-scene and level comes from ext C.
						        NetworkInfo2 device = new NetworkInfo2();
						        device.serial = item.getId();
			               
						        if(pendingScene == 0)
							        device.type = 0;
						        else 
							        device.type = 1;
					   	        // Status 0 is what tells this command apart from the on-scene one,
					   	        // which sends 1.
					   	        device.status = 0;
						        device.level = item.getExtC();
					
									byte[] bts = device.toBytes();
			               
						        controller.sendCommand(264, bts, bts.length);
			            	}
		                }
						
					}                    
			            		
					});  
					builder.setPositiveButton(R.string.btn_cancel, 
						new DialogInterface.OnClickListener() 
				        {									
					        @Override
					        public void onClick(DialogInterface dialog, int which) {									

						    }									
					} );  
					AlertDialog ad = builder.create(); 
					ad.show();
					
				}
			});
			
			// Both the long press and the tap on the icon read the device id from this tag.
			switchViewHolder.icon.setTag(item.getId());
			// A long press toggles the device and also updates the frame's state at once through
			// applyFlagWord; returning true consumes the event, so the tap listener below does not
			// also run.
			switchViewHolder.icon.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {

					// Vibration is given before any check, even when the press is then refused.
					ActivityMain.vibrator.vibrate(150);
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
					    return true;

					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 2))
				    {
				    	DialogHelper.showMessage(context, context
			    				.getText(R.string.tips), context
			    				.getText(R.string.txt_auth_user_privilege_limit),
			    				context.getText(R.string.btn_ok));
			    		return true;
				    }
				    
				    CommandFrame c = null;
				    if(listType == 0)
				    {
					     for(CommandFrame cf:controller.switchItems)
						     if(cf.getId() == serial)
						     {
							     c = cf;
							     break;
						     }
				    }
				    else  
				    {
					    for(CommandFrame cf:controller.outletItems)
						    if(cf.getId() == serial)
						    {
							   c = cf;
							   break;
						    }
				    }
				    
				    if(c== null)
					    return true;
				    
				    final CommandFrame item = c;
					
					// Offline devices (ext A 100 or 101) get the live view's offline handling and
					// no command.
					if(item.getExtA()==100||item.getExtA()==101){
						liveView.handleOfflineDevice(item.getId());
						return true;
					}
										
					// Packet layout: 4 bytes of device id from ByteUtils.intToBytes, 1 command
					// byte, then 15 zero bytes, 20 in all, which matches the buffer's starting
					// capacity.
					ByteArrayBuffer packet = new ByteArrayBuffer(20);
					packet.append(ByteUtils.intToBytes(item.getId()), 0, 4);
		
					byte value=0;
					// toggle: a switch that is on (sub mode 1) gets 2, any other gets 1
					int index = 2;
					if(item.getSubMode() != 1)
						index = 1;
					
					// The frame takes the new state before the command is sent; the tap handler
					// below sends the same command without this step.
					item.applyFlagWord((short) (index));
					
					Log.i("onClick", item.getName() + " set to " + index);
				
					// Command byte 1 or 2, following the toggle rule above. Example: sub mode 1
					// gives 2, sub mode 0 gives 1.
					value = (byte) index;
		        	packet.append(new byte[]{value}, 0, 1);
		        	//fill payload bytes.
				    value = 0;
		        	for(int i=0; i< 15;i++)
		        		packet.append(new byte[]{value}, 0, 1);
				    
					
				    // Command 154 carries the 20-byte on/off packet; toByteArray is called twice,
				    // and both calls return the same 20 bytes.
				    controller.sendCommand(154, packet.toByteArray(), packet.toByteArray().length);
				    return true;
				}
			});
			
			// A tap sends the same toggle command as a long press but does not change the frame;
			// the row changes only when the frame's state is updated elsewhere.
			switchViewHolder.icon.setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View v) {
					
					ActivityMain.vibrator.vibrate(150);
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 2))
				    {
				    	DialogHelper.showMessage(context, context
			    				.getText(R.string.tips), context
			    				.getText(R.string.txt_auth_user_privilege_limit),
			    				context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				    if(listType == 0)
				    {
					     for(CommandFrame cf:controller.switchItems)
						     if(cf.getId() == serial)
						     {
							     c = cf;
							     break;
						     }
				    }
				    else  
				    {
					    for(CommandFrame cf:controller.outletItems)
						    if(cf.getId() == serial)
						    {
							   c = cf;
							   break;
						    }
				    }
				    
				    if(c== null)
					    return;
				    
				    final CommandFrame item = c;
					
					if(item.getExtA()==100||item.getExtA()==101){
						liveView.handleOfflineDevice(item.getId());
						return;
					}
										
					ByteArrayBuffer packet = new ByteArrayBuffer(20);
					packet.append(ByteUtils.intToBytes(item.getId()), 0, 4);
		
					byte value=0;
					// toggle: a switch that is on (sub mode 1) gets 2, any other gets 1
					int index = 2;
					if(item.getSubMode() != 1)
						index = 1;
					Log.i("onClick", item.getName() + " set to " + index);
				
					value = (byte) index;
		        	packet.append(new byte[]{value}, 0, 1);
		        	//fill payload bytes.
				    value = 0;
		        	for(int i=0; i< 15;i++)
		        		packet.append(new byte[]{value}, 0, 1);
		        	
				    controller.sendCommand(154, packet.toByteArray(), packet.toByteArray().length);
				}
			});
			
			switchViewHolder.powerOn.setTag(item.getId());
			// On button. Group rows open the live view's group control (kinds 190 and 191 with 1,
			// kind 192 with -1); any other row sends command 154 with byte 1.
			switchViewHolder.powerOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ActivityMain.vibrator.vibrate(150);
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 2))
				    {
				    	DialogHelper.showMessage(context, context
			    				.getText(R.string.tips), context
			    				.getText(R.string.txt_auth_user_privilege_limit),
			    				context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				    if(listType == 0)
				    {
					     for(CommandFrame cf:controller.switchItems)
						     if(cf.getId() == serial)
						     {
							     c = cf;
							     break;
						     }
				    }
				    else  
				    {
					    for(CommandFrame cf:controller.outletItems)
						    if(cf.getId() == serial)
						    {
							   c = cf;
							   break;
						    }
				    }
				    
				    if(c== null)
					    return;
				    
				    final CommandFrame item = c;
					
					if(item.getExtA()==100||item.getExtA()==101){
						liveView.handleOfflineDevice(item.getId());
						return;
					}
					
					// Group rows never reach the packet code; the live view handles them.
					if(item.getKind()==190||item.getKind()==191)
					{
						liveView.showGroupControl(serial, (byte) 1);
						return;
					}else if(item.getKind()==192){
						liveView.showGroupControl(serial, (byte) -1);
						return;
					}
					
					ByteArrayBuffer packet = new ByteArrayBuffer(20);
					packet.append(ByteUtils.intToBytes(item.getId()), 0, 4);
		
		            // Command byte 1 is the on value used by the toggle handlers as well.
		            packet.append(new byte[]{(byte) 1}, 0, 1);
					
		        	//fill payload bytes.
				    byte value = 0;
		        	for(int i=0; i< 15;i++)
		        		packet.append(new byte[]{value}, 0, 1);	
		        	
		        	// Only selector frames (kind 7, main type 100 to 111) get their state set
		        	// locally before sending.
		        	if(item.getKind() == 7 && item.getMainType() >= 100 && item.getMainType() <= 111)
		        		item.applyFlagWord((short) (1));
		        	 	
					controller.sendCommand(154, packet.toByteArray(), packet.toByteArray().length);
				}
			});
			
			
			switchViewHolder.powerOff.setTag(item.getId());
			// Off button, mirroring the on button: groups open group control with 2 for kinds 190
			// and 191 or 0 for kind 192, and devices are sent command byte 2.
			switchViewHolder.powerOff.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ActivityMain.vibrator.vibrate(150);
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 2))
				    {
				    	DialogHelper.showMessage(context, context
			    				.getText(R.string.tips), context
			    				.getText(R.string.txt_auth_user_privilege_limit),
			    				context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				    if(listType == 0)
				    {
					     for(CommandFrame cf:controller.switchItems)
						     if(cf.getId() == serial)
						     {
							     c = cf;
							     break;
						     }
				    }
				    else  
				    {
					    for(CommandFrame cf:controller.outletItems)
						    if(cf.getId() == serial)
						    {
							   c = cf;
							   break;
						    }
				    }
				    
				    if(c== null)
					    return;
				    
				    final CommandFrame item = c;
					
					if(item.getExtA()==100||item.getExtA()==101){
						liveView.handleOfflineDevice(item.getId());
						return;
					}

					if(item.getKind()==190||item.getKind()==191)
					{
						liveView.showGroupControl(serial, (byte) 2);
						return;
					}else if(item.getKind()==192){
						liveView.showGroupControl(serial, (byte) 0);
						return;
					}
					
					ByteArrayBuffer packet = new ByteArrayBuffer(20);
					packet.append(ByteUtils.intToBytes(item.getId()), 0, 4);
					
					// Command byte 2 is the off value.
					packet.append(new byte[]{(byte) 2}, 0, 1);
			
		        	//fill payload bytes.
				    byte value = 0;
		        	for(int i=0; i< 15;i++)
		        		packet.append(new byte[]{value}, 0, 1);
		        	
		        	// As for the on button, only selector frames are updated locally.
		        	if(item.getKind() == 7 && item.getMainType() >= 100 && item.getMainType() <= 111)
		        		item.applyFlagWord((short) (2));
				    	      
				    controller.sendCommand(154, packet.toByteArray(), packet.toByteArray().length);
				    
				}
			});
			
			// The timer image is set on every bind because the group and selector branches may
			// have hidden or changed this view on a recycled row.
			switchViewHolder.timer.setImageResource(R.drawable.timer);
			switchViewHolder.timer.setTag(item.getId());
			// Opens the switch edit activity for this device; the result returns to the live view
			// under request code 4.
			switchViewHolder.timer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					int serial = (Integer) v.getTag();
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 1))
				    {
				    	DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				    if(listType == 0)
				    {
					     for(CommandFrame cf:controller.switchItems)
						     if(cf.getId() == serial)
						     {
							     c = cf;
							     break;
						     }
				    }
				    else  
				    {
					    for(CommandFrame cf:controller.outletItems)
						    if(cf.getId() == serial)
						    {
							   c = cf;
							   break;
						    }
				    }
				    
				    if(c== null)
					    return;
				    
				    final CommandFrame item = c;
					
					// The frame is passed as an intent extra, so CommandFrame must be Serializable
					// or Parcelable for putExtra to accept it.
					Intent intent = new Intent( context, IPCSettingSwitchEdit.class);
					
					intent.putExtra("intent_smartdevice_object", item);
					
					liveView.startActivityForResult(intent, 4);
				}
			});
			
		}else if(type == TYPE_METER){
			
			// Metering rows reuse frame fields as readings: startTime is the current, and endTime,
			// elapsed and pending are divided by 1000 for voltage, power and energy.
			meterViewHolder.name.setText(item.getName());
			float fVoltage;
			float fPower;
			float fEnergy;
			
			meterViewHolder.current.setText(Integer.toString(item.startTime) + context.getText(R.string.txt_switch_current_unit));
			// Float division keeps the fraction. Example: endTime 220500 shows as 220.5 followed
			// by the voltage unit.
			fVoltage = (float)item.endTime / 1000; 
			meterViewHolder.voltage.setText(Float.toString(fVoltage) + context.getText(R.string.txt_switch_voltage_unit));
			fPower = (float)item.elapsed / 1000;
			meterViewHolder.power.setText(Float.toString(fPower) + context.getText(R.string.txt_switch_power_unit));
			fEnergy = (float)item.pending / 1000;
			meterViewHolder.energy.setText(Float.toString(fEnergy) + context.getText(R.string.txt_switch_energy_unit));
			
			// Unlike switch rows, ext A 100 or 101 does not force the off icon here; only sub mode
			// 0 or 2, or ext A 0, does.
			if(item.getSubMode()==2||item.getSubMode()==0||item.getExtA()==0)
			{
				meterViewHolder.icon.setImageResource( R.drawable.switch_off);
			}
			else if(item.getSubMode()==1)
			{
				meterViewHolder.icon.setImageResource(R.drawable.switch_on);

			}
			
			// Here only ext A 0 shows an empty signal; 100 and 101 fall through to the full icon.
			switch(item.getExtA()){
				case 0:
					meterViewHolder.signal.setImageResource( R.drawable.wifi_00);
					break;
				case 1:
					meterViewHolder.signal.setImageResource( R.drawable.wifi_20);
					break;
				case 2:
					meterViewHolder.signal.setImageResource( R.drawable.wifi_40);
					break;
				case 3:
					meterViewHolder.signal.setImageResource( R.drawable.wifi_80);
					break;
				
					default:
				    meterViewHolder.signal.setImageResource( R.drawable.wifi_full);
				    break;
				
			}
			
			//设置显示联动情景模式
			if(item.isBit6())
			{
				  // Same on-scene glyph mapping as switch rows, guarded by bit 6.
				  switch(item.getExtB())
				  {
				    case -1:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_unset);
				    	break;
				    case 0:
		                meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_home);
				    	break;
				    case 1:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_cust1);
				    	break;
				    case 2:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_cust2);
				    	break;
				    case 3:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_alarm_arm_out);
				    	break;
				    case 4:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_alarm_disarm);
				    	break;
				    case 5:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_cust3);
				    	break;
				    case 6:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_cust4);
				    	break;
				    case 7:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_out);
				    	break;
				    case 8:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_sleep);
				    	break;
				    case 9:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_getup);
		    	        break;
				    case 10:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_allon);
			    	break;
				    case 11:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_alloff);
		    	    	break;
				    default:
				    	meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_unset);
				    	break;
				  }
			}else
				meterViewHolder.sceneOn.setText(R.string.ifont_lv_sce_unset);
			
			if(item.isBit7())
			{
					// Off-scene mapping from ext C; here the default branch sets no text, so an
					// out-of-range value keeps the recycled row's glyph.
					switch(item.getExtC())
				    {
				    case -1:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_unset);
				    	break;
				    case 0:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_home);
				    	break;
				    case 1:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_cust1);
				    	break;
				    case 2:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_cust2);
				    	break;
				    case 3:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_alarm_arm_out);
				    	break;
				    case 4:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_alarm_disarm);
				    	break;
				    case 5:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_cust3);
				    	break;
				    case 6:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_cust4);
				    	break;
				    case 7:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_out);
				    	break;
				    case 8:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_sleep);
				    	break;
				    case 9:
				    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_getup);
		    	       break;
				    case 10:
			    		meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_allon);
		    	    	break;
				    case 11:
		    	    	meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_alloff);
		    	    	break;
				    default:
				    	break;
				  }
			}
			else
				meterViewHolder.sceneOff.setText(R.string.ifont_lv_sce_unset);
			
			// scene icon size depends on the screen width
			float textSize = ActivityMain.screenWidth<720?50.0f:(ActivityMain.screenWidth<1080?70.0f:100.0f);
			// Same pixel sizes as switch rows, based on screen width.
			meterViewHolder.sceneOn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			meterViewHolder.sceneOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			
			// Same on-scene dialog and command 264 as switch rows.
			meterViewHolder.sceneOn.setTag(item.getId());
			meterViewHolder.sceneOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 1))
				    {
				    	DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;

					// The conditional picks the list inline; any non-zero listType searches
					// outletItems, as in the switch-row handlers.
					for(CommandFrame cf:(listType == 0 ? controller.switchItems : controller.outletItems))
					    if(cf.getId() == serial)
					    {
						   c = cf;
						   break;
					    }
				    
				    if(c== null)
					    return;

					//add dialog to modify scenario.
				    byte value = 0;
					// Current on-scene mode, or -1 when bit 6 is clear.
					if(c.isBit6())
						value = (byte) c.getExtB();
				    else
						value = -1;
				    
					// Equal start values mean OK with no new pick sends nothing.
					pendingScene = ActivityLiveView_v3.sceneModeToIndex(value);
					originalScene = ActivityLiveView_v3.sceneModeToIndex(value); 
				    sceneItems = context.getResources().getStringArray(R.array.scene_mode_item_2);
				     
					// Custom scene names replace slots 9 to 12 as for switch rows.
					for (int i = 0; i < 	controller.scenes.size(); i++)
					{
						Scene scene = controller.scenes.get(i);
						switch(scene.getDevId())
						{
						case 1:
							sceneItems[9] = scene.getName();
							break;
						case 2:
							sceneItems[10] = scene.getName();
							break;
						case 5:
							sceneItems[11] = scene.getName();
							break;
						case 6:
							sceneItems[12] = scene.getName();
							break;
						default:
							break;
						}
					}

					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);  
					builder.setTitle(context.getText(R.string.txt_scene_select));  
					builder.setSingleChoiceItems(sceneItems, ActivityLiveView_v3.sceneModeToIndex(value), new DialogInterface.OnClickListener() {  	                
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
					    pendingScene = (byte) which;  	                      
				        }	                
					});  
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {  
		                	
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
		                		
						System.out.println("AlertDialog switch on scene index =" + pendingScene);
		                // As for switch rows, offline devices take the live view's offline path
		                // and no command is sent.
		                if(pendingScene!=originalScene){
			            	if(item.getExtA()==100||item.getExtA()==101){
			        			liveView.handleOfflineDevice(item.getId());
			            		                 			
			            	}else{
			            		originalScene = pendingScene;
			                
			                	//set on scene parameter
			                	if(pendingScene == 0)
			                	    item.setBit6WithValue(false, (byte) 0);
			                	else 
			                	    item.setBit6WithValue(true, (byte) ActivityLiveView_v3.indexToSceneMode(pendingScene));
				                		                	
			                	System.out.println("AlertDialog switch set on scene mode " + item.getExtB());
				
					            notifyDataSetChanged();

					            // On-scene payload: status 1 with the mode from ext B.
					            NetworkInfo2 device = new NetworkInfo2();
					            device.serial = item.getId();
		               
					            if(pendingScene == 0)
						            device.type = 0;
					            else 
						            device.type = 1;
				   	        device.status = 1;
					            device.level = item.getExtB();
				
								byte[] bts = device.toBytes();
		               
					            controller.sendCommand(264, bts, bts.length);

			            	}
		                }
				
					}                    
		            	
					});  
					builder.setPositiveButton(R.string.btn_cancel, 
						new DialogInterface.OnClickListener() 
				        {									
					        @Override
					        public void onClick(DialogInterface dialog, int which) {									

						    }									
					} );  
					AlertDialog ad = builder.create(); 
					ad.show();
					
				}
			});

			// Same off-scene dialog as switch rows, using bit 7 and ext C.
			meterViewHolder.sceneOff.setTag(item.getId());
			meterViewHolder.sceneOff.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 1))
				    {
				    	DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				    
				    for(CommandFrame cf:(listType == 0 ? controller.switchItems : controller.outletItems))
					    if(cf.getId() == serial)
					    {
						   c = cf;
						   break;
					    }
				    
				    if(c== null)
					    return;
	
					//add dialog to modify scenario.
				    byte value = 0;
					// Current off-scene mode, or -1 when bit 7 is clear.
					if(c.isBit7())
						value = (byte) c.getExtC();
				    else
						value = -1;
				    
					pendingScene = ActivityLiveView_v3.sceneModeToIndex(value);
					originalScene = ActivityLiveView_v3.sceneModeToIndex(value); 
				    sceneItems = context.getResources().getStringArray(R.array.scene_mode_item_2);
				     
					for (int i = 0; i < 	controller.scenes.size(); i++)
					{
						Scene scene = controller.scenes.get(i);
						switch(scene.getDevId())
						{
						case 1:
							sceneItems[9] = scene.getName();
							break;
						case 2:
							sceneItems[10] = scene.getName();
							break;
						case 5:
							sceneItems[11] = scene.getName();
							break;
						case 6:
							sceneItems[12] = scene.getName();
							break;
						default:
							break;
						}
					}
					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);  
					builder.setTitle(context.getText(R.string.txt_scene_select));  
					builder.setSingleChoiceItems(sceneItems, ActivityLiveView_v3.sceneModeToIndex(value), new DialogInterface.OnClickListener() {  	                
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
					    pendingScene = (byte) which;  	                      
				        }	                
					});  
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {  
		                	
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
		                		
						System.out.println("AlertDialog switch/light off scene index =" + pendingScene);
		                if(pendingScene!=originalScene){
		                	
			            	if(item.getExtA()==100||item.getExtA()==101){
			        			liveView.handleOfflineDevice(item.getId());
			            		                 			
			            	}else{
				            	originalScene = pendingScene;
				                
				                //set off scene parameter
				                if(pendingScene == 0)
				                    item.setBit7WithValue(false, (byte) 0);
				                else 
				                    item.setBit7WithValue(true, (byte) ActivityLiveView_v3.indexToSceneMode(pendingScene));
								                		                	
				                System.out.println("AlertDialog switch/light set off scene mode " + item.getExtB());
					
						        notifyDataSetChanged();
	
						        NetworkInfo2 device = new NetworkInfo2();
						        device.serial = item.getId();
			               
						        if(pendingScene == 0)
							        device.type = 0;
						        else 
							        device.type = 1;
					   	        // Status 0 marks the off-scene link.
					   	        device.status = 0;
						        device.level = item.getExtC();
					
									byte[] bts = device.toBytes();
			               
						        controller.sendCommand(264, bts, bts.length);
			            	}
		                }
						
					}                    
			            		
					});  
					builder.setPositiveButton(R.string.btn_cancel, 
						new DialogInterface.OnClickListener() 
				        {									
					        @Override
					        public void onClick(DialogInterface dialog, int which) {									

						    }									
					} );  
					AlertDialog ad = builder.create(); 
					ad.show();
					
				}
			});
			
			// The icon's long press and tap read the device id from this tag.
			meterViewHolder.icon.setTag(item.getId());
			// Long press on a metering row: toggles with local state update, like the switch-row
			// long press, and consumes the event.
			meterViewHolder.icon.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {

					ActivityMain.vibrator.vibrate(150);
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
					    return true;

					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 2))
				    {
				    	DialogHelper.showMessage(context, context
			    				.getText(R.string.tips), context
			    				.getText(R.string.txt_auth_user_privilege_limit),
			    				context.getText(R.string.btn_ok));
			    		return true;
				    }
				    
				    CommandFrame c = null;
			
					for(CommandFrame cf:(listType == 0 ? controller.switchItems : controller.outletItems))
					    if(cf.getId() == serial)
					    {
						   c = cf;
						   break;
					    }
				    
				    
				    if(c== null)
					    return true;
				    
				    final CommandFrame item = c;
					
					// Offline devices get the live view's offline handling and no packet.
					if(item.getExtA()==100||item.getExtA()==101){
						liveView.handleOfflineDevice(item.getId());
						return true;
					}
										
					// Same 20-byte layout: id, command byte, 15 zero bytes.
					ByteArrayBuffer packet = new ByteArrayBuffer(20);
					packet.append(ByteUtils.intToBytes(item.getId()), 0, 4);
		
					byte value=0;
					// toggle: a switch that is on (sub mode 1) gets 2, any other gets 1
					int index = 2;
					if(item.getSubMode() != 1)
						index = 1;
					
					// The state is applied locally before sending, as in the switch-row long
					// press.
					item.applyFlagWord((short) (index));
					
					Log.i("onClick", item.getName() + " set to " + index);
				
					value = (byte) index;
		        	packet.append(new byte[]{value}, 0, 1);
		        	//fill payload bytes.
				    value = 0;
		        	for(int i=0; i< 15;i++)
		        		packet.append(new byte[]{value}, 0, 1);
				    
					
				    // Sent as the same on/off command 154.
				    controller.sendCommand(154, packet.toByteArray(), packet.toByteArray().length);
				    return true;
				}
			});
			
			// A tap sends the toggle without changing the frame, as on switch rows.
			meterViewHolder.icon.setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View v) {
					
					ActivityMain.vibrator.vibrate(150);
					
					int serial = (Integer) v.getTag();
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 2))
				    {
				    	DialogHelper.showMessage(context, context
			    				.getText(R.string.tips), context
			    				.getText(R.string.txt_auth_user_privilege_limit),
			    				context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				    
				    for(CommandFrame cf:(listType == 0 ? controller.switchItems : controller.outletItems))
					    if(cf.getId() == serial)
					    {
						   c = cf;
						   break;
					    }
				    
				    if(c== null)  
					    return;
				    
				    final CommandFrame item = c;
					
					if(item.getExtA()==100||item.getExtA()==101){
						liveView.handleOfflineDevice(item.getId());
						return;
					}
										
					// Same 20-byte packet: 4-byte id, command byte, 15 zero bytes.
					ByteArrayBuffer packet = new ByteArrayBuffer(20);
					packet.append(ByteUtils.intToBytes(item.getId()), 0, 4);
		
					byte value=0;
					// toggle: a switch that is on (sub mode 1) gets 2, any other gets 1
					int index = 2;
					if(item.getSubMode() != 1)
						index = 1;
					Log.i("onClick", item.getName() + " set to " + index);
					
				
					value = (byte) index;
		        	packet.append(new byte[]{value}, 0, 1);
		        	//fill payload bytes.
				    value = 0;
		        	for(int i=0; i< 15;i++)
		        		packet.append(new byte[]{value}, 0, 1);
		        	
				    // Command 154, as for the other toggle paths.
				    controller.sendCommand(154, packet.toByteArray(), packet.toByteArray().length);
				}
			});
			
			// The parameter button reads the device id from this tag.
			meterViewHolder.setParams.setTag(item.getId());
			// Opens the plug parameter activity with the frame; the result returns to the live
			// view under request code 17, kept apart from the timer editor's 4.
			meterViewHolder.setParams.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					int serial = (Integer) v.getTag();
					
					// Here vibration comes after reading the tag but before the controller and
					// privilege checks.
					ActivityMain.vibrator.vibrate(150);
					
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 1))
				    {
				    	DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				
					// Finds the current frame by id so the activity gets the live object rather
					// than the one captured at bind time.
					for(CommandFrame cf:(listType == 0 ? controller.switchItems : controller.outletItems))
					    if(cf.getId() == serial)
					    {
						   c = cf;
						   break;
					    }
				    
				    
				    if(c== null)
					    return;
				    
				    final CommandFrame item = c;
					
				    Intent intent = new Intent( context, IPCSettingPlugParams.class);
				    intent.putExtra("intent_smartdevice_object", item);
				
				    liveView.startActivityForResult(intent, 17);
				}
			});
			
			// Metering rows open the same timer editor as switch rows, under request code 4.
			meterViewHolder.timer.setImageResource(R.drawable.timer);
			meterViewHolder.timer.setTag(item.getId());
			meterViewHolder.timer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					int serial = (Integer) v.getTag();
					if(controller == null)
						return;
					
					//检查用户操作权限是否满足要求
				    if(!liveView.hasPrivilege(controller, 1))
				    {
				    	DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
			    		return;
				    }
				    
				    CommandFrame c = null;
				    
				    for(CommandFrame cf:(listType == 0 ? controller.switchItems : controller.outletItems))
					    if(cf.getId() == serial)
					    {
						   c = cf;
						   break;
					    }
				    
				    if(c== null)
					    return;
				    
				    final CommandFrame item = c;
					
					Intent intent = new Intent( context, IPCSettingSwitchEdit.class);
					
					intent.putExtra("intent_smartdevice_object", item);
					
					liveView.startActivityForResult(intent, 4);
				}
			});
		}
		
		// The same view is handed back for recycling, with its holder still in the tag.
		return v;
	}
	
	
	/**
	 * Holds a switch row's child views so rebinding avoids findViewById; the power buttons and
	 * group name are used only by group and selector rows.
	 */
	public final class SwitchViewHolder {
		public ImageView icon;
		public TextView name;
		public ImageView timer;
		public ImageView signal;
		public TextView sceneOn;
		public TextView sceneOff,powerOn,powerOff,groupName;
	}
	
	/**
	 * Holds a metering row's child views, including the four reading fields and the parameter
	 * button.
	 */
	public final class MeterViewHolder {
		public ImageView icon;
		public ImageView timer;
		public ImageView signal;
		public TextView name;
		public TextView sceneOn,sceneOff,setParams,current,voltage,power,energy;
	
	}

}
