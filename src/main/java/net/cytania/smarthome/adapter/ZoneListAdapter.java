/*
 * Adapter that lists the alarm zones held in the connection's alarmZones, keeping only the models
 * that match filterMode, and binds each one to an eco_item row with a name, an icon, an enable
 * checkbox, two scene glyphs and a value view. Every click handler on a row gets the zone id from
 * the clicked view's tag, looks the zone up again by that id, checks the user's privilege, changes
 * the DeviceSettings object in place and sends its bytes through session.sendCommand.
 * selectedZone, selectedIndex, sceneNames and timePicker are shared fields: a click handler fills
 * them in and the dialog callbacks it opens read them later, so only the most recently opened
 * dialog's values are live.
 */
package net.cytania.smarthome.adapter;

import java.util.Iterator;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.ChannelInfo;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;
import com.widget.time.TimePicker2;
import com.widget.time.TimePickerConfig;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingAlarmEdit;
import net.cytania.smarthome.R;

public class ZoneListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Built once from the constructor's context and reused to inflate every row.
     */
    private LayoutInflater inflater = null; 
    /**
     * Index of the choice in the scene dialog that is open; reset to the zone's current index each
     * time a dialog opens.
     */
    private int selectedIndex = -1;
	/**
	 * Holder of the row bound most recently; getView reassigns it on every call, so listeners copy
	 * it into a local before it changes.
	 */
	private ZoneViewHolder viewHolder;
    private ActivityLiveView_v3 liveView;
    private CameraConnection session = null;
    /**
     * Zone found by the last click handler; the dialog callbacks it opens read and change this
     * object.
     */
    private DeviceSettings selectedZone = null;
    /**
     * Which model group getCount and getItem keep: 1100, 1101/1102 or 1103; any other value keeps
     * nothing.
     */
    private int filterMode = 1100;
    private String[] sceneNames = null;
    /**
     * Picker built by the last create*Picker call; the digital-value dialog's OK handler reads its
     * selected value.
     */
    TimePicker2 timePicker;

    /**
     * mode is stored as filterMode; session may be null, and then the list is empty.
     */
    public ZoneListAdapter(Context c, ActivityLiveView_v3 activity, CameraConnection session, int mode) {
        context = c;
        liveView = activity;
        this.session = session;
        this.filterMode = mode;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Builds a number picker with bounds 0 and 40 and a degree suffix, starting at temper; the OK
     * handler uses the selected value as it is.
     */
    public View createTempPicker(int temper) {
    	View view = LayoutInflater.from(ActivityLiveView_v3.instance).inflate(R.layout.timepicker, null);        
        
        TimePickerConfig pickerConfig = new TimePickerConfig(liveView);

        timePicker = new TimePicker2(view);
        timePicker.screenHeight = pickerConfig.getScreenHeight();        
        // No offset is applied here because the lower bound is 0, so the picker value is the
        // temperature itself.
        timePicker.initNumberPicker(temper, "˚c" , 0, 40);
        return view;
    }
    
    /**
     * Builds a number picker with bounds 10 and 90 and a percent suffix; the value passed in and
     * read back is shifted by 10.
     */
    public View createHumidityPicker(int humidity) {
    	View view = LayoutInflater.from(ActivityLiveView_v3.instance).inflate(R.layout.timepicker, null);        
        
        TimePickerConfig pickerConfig = new TimePickerConfig(liveView);

        timePicker = new TimePicker2(view);
        timePicker.screenHeight = pickerConfig.getScreenHeight();        
        // The picker works on humidity minus 10 and the OK handler adds 10 back: a stored 55
        // starts the picker at 45, and selecting 45 writes 55.
        timePicker.initNumberPicker(humidity-10, "%" , 10, 90);
        return view;
    }
    
    /**
     * Builds a label picker over the IDLE_DURATION_STR entries; idxDuration is an index into those
     * labels, not minutes.
     */
    public View createIdleDurationPicker(int idxDuration) {
    	View view = LayoutInflater.from(ActivityLiveView_v3.instance).inflate(R.layout.timepicker, null);        
        
        TimePickerConfig pickerConfig = new TimePickerConfig(liveView);

        timePicker = new TimePicker2(view);
        timePicker.screenHeight = pickerConfig.getScreenHeight();   
        String labels[] = context.getResources().getStringArray(R.array.IDLE_DURATION_STR);
        // The label count is the array length, so the picker covers every entry in the resource.
        timePicker.initLabelPicker(idxDuration, context.getString(R.string.txt_min_label), labels, labels.length);
        return view;
    }

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
	 * the row view's tag.
	 */
	public final class ZoneViewHolder {
		public TextView iconView;
		public TextView nameView;
		public CheckBox enableCheck; 
		public TextView normalSceneView;
		public TextView idleSceneView;
		public TextView digitalView;
		public ImageView signalView;
	}
	

	/**
	 * Walks every zone on each call and counts those whose model fits filterMode; the rules must
	 * match getItem or positions and counts drift apart.
	 */
	@Override
	public int getCount() {
		// With no connection there are no rows.
		if(session == null)
			return 0;
		int size = 0;
		Iterator iterator = session.alarmZones.iterator();
		while(iterator.hasNext()) {
			DeviceSettings zone = (DeviceSettings)iterator.next();
			switch(filterMode) {
			case 1100:
				if(zone.getModel() == 102 ||zone.getModel() == 180 
				|| zone.getModel() ==  126 ||zone.getModel() == 127
				)
					size++;
				break;
				
			// Modes 1101 and 1102 both keep only model 120.
			case 1101:
			case 1102:
				if(zone.getModel() == 120)
					size++;
				break;
				
			case 1103:				
				if(zone.getModel() == 121)
					size++;
				break;
			}
		}
		// Modes with no case count nothing, so the list is empty.
		return size;
	}

	/**
	 * Returns the zone at the given place among the filtered zones, in alarmZones iteration order;
	 * index only advances on a match. Example: models [120, 102, 180] in mode 1100 give the 102
	 * zone for position 0 and the 180 zone for position 1.
	 */
	@Override
	public Object getItem(int position) {
		if(session == null)
			return null;
		
		int index = 0;
		Iterator iterator = session.alarmZones.iterator();
		while(iterator.hasNext()) {				
			DeviceSettings zone = (DeviceSettings)iterator.next();			
			switch(filterMode) {
			case 1100:
				if(zone.getModel() == 102 ||zone.getModel() == 180 
				|| zone.getModel() ==  126 ||zone.getModel() == 127) {
					if(position == index)
						return zone;
					index++;
				}
				
				break;
				
			case 1101:
			case 1102:
				if(zone.getModel() == 120) {
					if(position == index)
						return zone;
					index++;
				}
				break;
				
			case 1103:				
				if(zone.getModel() == 121) {
					if(position == index)
						return zone;
					index++;
				}
				break;
			}			
		}		
		// Reached when position is past the last match or the mode has no case.
		return null;
	}

	/**
	 * Every row reports the id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fetched through the same filter as getCount, so position is a filtered position.
		DeviceSettings deviceSettings = (DeviceSettings)getItem(position);
		
		// Inflates a new row and fills its holder only when nothing is recycled; a recycled row
		// brings its holder back through the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.eco_item, null);
			viewHolder = new ZoneViewHolder();
			viewHolder.iconView = (TextView)convertView.findViewById(R.id.item_icon);
			viewHolder.iconView.setTypeface(ActivityMain.cytaniaTypeface);
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.item_name);
			viewHolder.digitalView = (TextView)convertView.findViewById(R.id.item_digital);
			viewHolder.signalView = (ImageView)convertView.findViewById(R.id.item_icon_signal);
			viewHolder.normalSceneView = (TextView)convertView.findViewById(R.id.item_icon_normal_scene);
			viewHolder.normalSceneView.setTypeface(ActivityMain.cytaniaTypeface);
			viewHolder.idleSceneView = (TextView)convertView.findViewById(R.id.item_icon_idle_scene);
			viewHolder.idleSceneView.setTypeface(ActivityMain.cytaniaTypeface);
			viewHolder.enableCheck = (CheckBox)convertView.findViewById(R.id.item_check_enable);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ZoneViewHolder)convertView.getTag();
		}
		// Final copy of this row's holder for the dialog callback below, which runs after
		// viewHolder may have been set to another row.
		final ZoneViewHolder rowHolder = viewHolder;
		Log.i("ActivityLiveView_v3", "ListAdapter_ECO getView threshold " + deviceSettings.getSessionId());
		
		//2nd row
		RelativeLayout rl_2nd = (RelativeLayout) convertView.findViewById(R.id.rl_2nd);
		// Default label is the device name with the zone id; models 120 and 121 also show the
		// sessionId value with a percent or degree unit, and the four models below show the idle
		// time.
		String name = deviceSettings.getDeviceName() + " [" + context.getString(R.string.txt_zone_label) + deviceSettings.getZoneId() + "]";
		if(deviceSettings.getModel() == 121) {
			name = deviceSettings.getDeviceName() + " [" + deviceSettings.getSessionId() + "%" + " " + context.getString(R.string.txt_zone_label) + deviceSettings.getZoneId() + "]";
		}
		else if(deviceSettings.getModel() == 120) {
			name = deviceSettings.getDeviceName() + " [" + deviceSettings.getSessionId() + "˚c " + context.getString(R.string.txt_zone_label) + deviceSettings.getZoneId() + "]";
		}
		else if(deviceSettings.getModel() == 102 || deviceSettings.getModel() == 180
			||deviceSettings.getModel() == 126 || deviceSettings.getModel() == 127) {
			// idle value is kept in 5-minute steps; 0 is shown as 1 minute
			int idle = deviceSettings.getChannel();
			if(deviceSettings.getChannel() > 0) { 
				idle = deviceSettings.getChannel() * 5;
			}
			else {
				idle = 1;
			}
			name = deviceSettings.getDeviceName() + " [" + context.getString(R.string.fsk_dev_idle) + idle + context.getString(R.string.txt_min_label)
				+ " " + context.getString(R.string.txt_zone_label) + deviceSettings.getZoneId() + "]";
		}
		
		viewHolder.nameView.setText(name);
		// Models not listed here leave the icon text as it is.
		switch(deviceSettings.getModel()) {
		case 102:
		case 126:
		case 180:
			viewHolder.iconView.setText(context.getString(R.string.ifont_alm_pir_s));
			break;
			
		case 120:
		case 121:
		case 123:
			viewHolder.iconView.setText(context.getString(R.string.ifont_alm_temp_s));
			break;
			
		case 127:
			viewHolder.iconView.setText(context.getString(R.string.ifont_alm_eco_daynight_s));
			break;
			
		}

		viewHolder.enableCheck.setEnabled(true);
		// isOptionsEnabled returns an int; only 1 counts as checked.
		if(deviceSettings.isOptionsEnabled() == 1) {
			viewHolder.enableCheck.setChecked(true);
		}
		else {
			viewHolder.enableCheck.setChecked(false);
		}
		// Models 120, 121 and 123 show the sessionId number and hide the bar image and the idle
		// scene glyph.
		if(deviceSettings.getModel() == 120 || deviceSettings.getModel() == 121
				|| deviceSettings.getModel() == 123) {
			viewHolder.signalView.setVisibility(View.INVISIBLE);
			viewHolder.digitalView.setVisibility(View.VISIBLE);
			viewHolder.digitalView.setText(Integer.toString(deviceSettings.getSessionId()));
			viewHolder.idleSceneView.setVisibility(View.INVISIBLE);
		}
		else if(deviceSettings.getModel() == 102
					|| deviceSettings.getModel() == 180
					||deviceSettings.getModel() == 126 
					||deviceSettings.getModel() == 127) {
			viewHolder.signalView.setVisibility(View.VISIBLE);
			viewHolder.digitalView.setVisibility(View.VISIBLE);
			viewHolder.idleSceneView.setVisibility(View.VISIBLE);
			// idle value is kept in 5-minute steps; 0 is shown as 1 minute
			int idle = deviceSettings.getChannel();
			if(deviceSettings.getChannel() > 0) { 
				idle = deviceSettings.getChannel() * 5;
			}
			else {
				idle = 1;
			}
			viewHolder.digitalView.setText(Integer.toString(idle) + context.getString(R.string.txt_min_label));
			// alarmOutput picks the bar image: 0 to 3 each have their own image, and any other
			// value, negative ones included, gets the full one.
			switch(deviceSettings.alarmOutput) {
			case 0:
				viewHolder.signalView.setImageResource(R.drawable.wifi_00);
				break;
			case 1:
				viewHolder.signalView.setImageResource(R.drawable.wifi_20);
				break;
			case 2:
				viewHolder.signalView.setImageResource(R.drawable.wifi_40);
				break;
			case 3:
				viewHolder.signalView.setImageResource(R.drawable.wifi_80);
				break;
			default:
				viewHolder.signalView.setImageResource(R.drawable.wifi_full);
				break;
			}
		}
		else {
			// Every other model hides all three extra views.
			viewHolder.signalView.setVisibility(View.INVISIBLE);
			viewHolder.digitalView.setVisibility(View.INVISIBLE);
			viewHolder.idleSceneView.setVisibility(View.INVISIBLE);
		}
		
		// The zone id goes into the tag so the listener finds the zone by id, not by row position,
		// which changes as rows are recycled.
		viewHolder.enableCheck.setTag(Integer.valueOf(deviceSettings.getZoneId()));
		viewHolder.enableCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ctrl = (CheckBox)v;
				int zoneId = (Integer)ctrl.getTag();
				if(session == null)
					return;
				
				// Switching a zone needs privilege level 2; the other row actions ask for level 1.
				if(!liveView.hasPrivilege(session, 2)) {
					DialogHelper.showMessage(context
    					, context.getText(R.string.tips)
    					, context.getText(R.string.txt_auth_user_privilege_limit) 
    					, context.getText(R.string.btn_ok));
    					return;
				}
				
				// Only the first zone with this id is changed and sent; the break after sending
				// ends the search.
				Iterator iterator = session.alarmZones.iterator();
				while(iterator.hasNext()) {
					DeviceSettings zone = (DeviceSettings)iterator.next();

					if(zone.getZoneId() != zoneId)
						continue;

					// The command carries the zone id as channel plus a flag and a type taken from
					// the checkbox state.
					ChannelInfo channel = new ChannelInfo();
					channel.channel = zone.getZoneId();
					// Models 102 and 180 set flag 2 and update the local enabled flag and status
					// flag C; enabling also clears motionDetect.
					if(zone.getModel() == 102 || zone.getModel() == 180 ) {
						channel.flag = 2;
 
						if(ctrl.isChecked()) {
							zone.setOptionsEnabled(1);//Enabled
							zone.setStatusFlagC(true);
							channel.type = 1;
							zone.motionDetect = 0;
						}
						else {
							zone.setOptionsEnabled(0);//Disabled
							zone.setStatusFlagC(false);
							channel.type = 0;
						}
					}
					else if(zone.getModel() == 126 || zone.getModel() == 127) {
						channel.flag = 2;
						if(ctrl.isChecked()) {
							channel.type = 1;
							zone.setStatusFlagC(true);
						}
						else {
							channel.type = 0;
							zone.setStatusFlagC(false);
						}
					}
					else {
						zone.motionDetect = (byte)(ctrl.isChecked() ? 1 : 0);
						channel.type = (byte)zone.motionDetect;
					}
					
					Log.i("ListAdapter_Alarm", "item_arm_state zoneId " + zoneId + " arm " + (int)channel.type);
					// The channel record is serialized and sent with command 268.
					byte[] sendData = channel.toBytes();
					session.sendCommand(268, sendData, sendData.length);
					break;
				}								
			}
		});
		
		viewHolder.normalSceneView.setTag(Integer.valueOf(deviceSettings.getZoneId()));
		// presetIndex values -1 to 11 each choose a glyph; any other value leaves the text as it
		// is.
		switch(deviceSettings.getPresetIndex()) {
		case -1:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_unset);
			break;
		case 0:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_home);
			break;
		case 1:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_cust1);
			break;
		case 2:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_cust2);
			break;
		case 3:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_alarm_arm_out);
			break;
		case 4:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_alarm_disarm);
			break;
		case 5:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_cust3);
			break;
		case 6:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_cust4);
			break;
		case 7:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_out);
			break;
		case 8:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_sleep);
			break;
		case 9:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_getup);
			break;
		case 10:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_allon);
			break;
		case 11:
			viewHolder.normalSceneView.setText(R.string.ifont_lv_sce_alloff);
			break;
		}
		// Opens a single-choice dialog for the zone's normal scene, stored in presetIndex.
		viewHolder.normalSceneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int zoneId = ((Integer)v.getTag()).intValue();
				selectedZone = null;
				if(session == null)
					return;
				Iterator iterator = session.alarmZones.iterator();
				while(iterator.hasNext()) {
					DeviceSettings zone = (DeviceSettings)iterator.next();
					if(zone.getZoneId() == zoneId) {
						selectedZone = zone;
						Log.i("ListAdapter_Alarm", "item_icon_scene zoneId " + zoneId);
						break;
					}
				}
				
				if(selectedZone == null)
					return;
				
				if(!liveView.hasPrivilege(session, 1)) {
					DialogHelper.showMessage(context
	    					, context.getText(R.string.tips)
	    					, context.getText(R.string.txt_auth_user_privilege_limit) 
	    					, context.getText(R.string.btn_ok));
	    			return;
				}
				
				// Names come from the resource array, then entries 9 to 12 are replaced by the
				// names of session scenes whose devId is 1, 2, 5 or 6. Example: a scene with devId
				// 5 named Night puts Night into sceneNames[11].
				sceneNames = context.getResources().getStringArray(R.array.scene_mode_item_2);
				for(int i=0; i<session.scenes.size(); i++) {
					Scene scene = session.scenes.get(i);
					switch(scene.getDevId()) {
					case 1:
						sceneNames[9] = scene.getName();
						break;
					case 2:
						sceneNames[10] = scene.getName();
						break;
					case 5:
						sceneNames[11] = scene.getName();
						break;
					case 6:
						sceneNames[12] = scene.getName();
						break;
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);	
				builder.setTitle(context.getText(R.string.txt_scene_select));
				// Starts at the zone's current index, so pressing OK without picking anything
				// matches and sends nothing.
				selectedIndex = ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPresetIndex());
				builder.setSingleChoiceItems(sceneNames, ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPresetIndex())
						, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each tap in the list records the index; nothing is stored until OK.
						selectedIndex = (byte)which;
					}});
				
				// The negative button is the OK action: when the choice differs, it maps the index
				// back to a scene mode, stores it, redraws the list and sends the whole zone with
				// command 205.
				builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("AlertDialog scene index =" + selectedIndex);
						if(selectedIndex != ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPresetIndex())) {
							selectedZone.setPresetIndex(ActivityLiveView_v3.indexToSceneMode(selectedIndex));
							System.out.println("AlertDialog set scene mode " + selectedZone.getPresetIndex());
							notifyDataSetChanged();
							byte[] sendData = selectedZone.toBytes();
							session.sendCommand(205, sendData, sendData.length);
						}
					}});
				
				// Cancel leaves the zone as it is; selectedIndex is reset the next time a dialog
				// opens.
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {			
					}});
				
				AlertDialog alert = builder.create();
				alert.show();
			}			
		});
		
		viewHolder.idleSceneView.setTag(Integer.valueOf(deviceSettings.getZoneId()));
		// The idle scene is kept in the zone's port value; unlike the normal scene, 3 and 4 have
		// no case and leave the text as it is.
		switch(deviceSettings.getPort()) {
		case -1:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_unset);
			break;
		case 0:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_home);
			break;
		case 1:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_cust1);
			break;
		case 2:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_cust2);
			break;
		case 5:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_cust3);
			break;
		case 6:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_cust4);
			break;
		case 7:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_out);
			break;
		case 8:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_sleep);
			break;
		case 9:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_getup);
			break;
		case 10:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_allon);
			break;
		case 11:
			viewHolder.idleSceneView.setText(R.string.ifont_lv_sce_alloff);
			break;
		}
		// Same flow as the normal scene dialog, but it reads and writes the port value and uses
		// the idle scene title.
		viewHolder.idleSceneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int zoneId = ((Integer)v.getTag()).intValue();
				selectedZone = null;
				if(session == null)
					return;
				Iterator iterator = session.alarmZones.iterator();
				while(iterator.hasNext()) {
					DeviceSettings zone = (DeviceSettings)iterator.next();
					if(zone.getZoneId() == zoneId) {
						selectedZone = zone;
						Log.i("ListAdapter_ECO", "item_icon_action_scene zoneId " + zoneId);
						break;
					}
				}
				
				if(selectedZone == null)
					return;

    			if(!liveView.hasPrivilege(session, 1)) {
    				DialogHelper.showMessage(context
        					, context.getText(R.string.tips)
        					, context.getText(R.string.txt_auth_user_privilege_limit) 
        					, context.getText(R.string.btn_ok));
        					return;
				}
    			
    			sceneNames = context.getResources().getStringArray(R.array.scene_mode_item_2);
				for(int i=0; i<session.scenes.size(); i++) {
					Scene scene = session.scenes.get(i);
					switch(scene.getDevId()) {
					case 1:
						sceneNames[9] = scene.getName();
						break;
					case 2:
						sceneNames[10] = scene.getName();
						break;
					case 5:
						sceneNames[11] = scene.getName();
						break;
					case 6:
						sceneNames[12] = scene.getName();
						break;
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);	
				builder.setTitle(context.getText(R.string.txt_idle_scene_select));
				selectedIndex = ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPort());
				builder.setSingleChoiceItems(sceneNames, ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPort())
						, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = (byte)which;
					}});
				
				builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("AlertDialog scene index =" + selectedIndex);
						if(selectedIndex != ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPort())) {
							selectedZone.setPort(ActivityLiveView_v3.indexToSceneMode(selectedIndex));
							System.out.println("AlertDialog set idle scene mode " + selectedZone.getPresetIndex());
							notifyDataSetChanged();
							byte[] sendData = selectedZone.toBytes();
							session.sendCommand(205, sendData, sendData.length);
						}
					}});
				
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {			
					}});
				
				AlertDialog alert = builder.create();
				alert.show();
			}			
		});
		
		// Tapping the icon opens the zone editor for this zone.
		viewHolder.iconView.setTag(Integer.valueOf(deviceSettings.getZoneId()));
		viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int zoneId = ((Integer)v.getTag()).intValue();
				selectedZone = null;
				if(session == null)
					return;
				// index counts zones in the full, unfiltered alarmZones list, so it can differ
				// from the adapter position; it is the value sent to the editor.
				int index = 0;
				Iterator iterator = session.alarmZones.iterator();
				while(iterator.hasNext()) {
					DeviceSettings zone = (DeviceSettings)iterator.next();
					if(zone.getZoneId() == zoneId) {
						selectedZone = zone;
						Log.i("ListAdapter_Alarm", "item_icon zoneId " + zoneId);
						break;
					}
					index++;
				}
				
				if(selectedZone == null)
					return;
				
				if(!liveView.hasPrivilege(session, 1)) {
					DialogHelper.showMessage(context
        					, context.getText(R.string.tips)
        					, context.getText(R.string.txt_auth_user_privilege_limit) 
        					, context.getText(R.string.btn_ok));
        					return;
				}
				
				Intent intent = new Intent(context, IPCSettingAlarmEdit.class);
				intent.putExtra("intent_alarmzone_index", index);
				// Request code 1; the live view activity receives the result.
				liveView.startActivityForResult(intent, 1);
			}			
		});

		// Tapping the value opens a picker that fits the model: temperature for 120, humidity for
		// 121, idle duration for 102 and 180.
		viewHolder.digitalView.setTag(Integer.valueOf(deviceSettings.getZoneId()));
		viewHolder.digitalView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String tag = "item_digital";
				int zoneId = ((Integer)v.getTag()).intValue();
				selectedZone = null;
				if(session == null)
					return;
				Iterator iterator = session.alarmZones.iterator();
				while(iterator.hasNext()) {
					DeviceSettings zone = (DeviceSettings)iterator.next();
					if(zone.getZoneId() == zoneId) {
						selectedZone = zone;
						Log.i("ListAdapter_Alarm", "item_icon zoneId " + zoneId);
						break;
					}
				}
				
				if(selectedZone == null)
					return;
				
				if(!liveView.hasPrivilege(session, 1)) {
					DialogHelper.showMessage(context
        					, context.getText(R.string.tips)
        					, context.getText(R.string.txt_auth_user_privilege_limit) 
        					, context.getText(R.string.btn_ok));
        			return;
				}
				
				View pickerView = null;
				String title = null;
				
				// The picker is built before the dialog, so timePicker points at this dialog's
				// picker when OK runs.
				if(selectedZone.getModel() == 120) {
					pickerView = createTempPicker(selectedZone.getSessionId());
					title = context.getResources().getString(R.string.txt_ac_temp);
				}
				else if(selectedZone.getModel() == 121) {
					pickerView = createHumidityPicker(selectedZone.getSessionId());
					title = context.getResources().getString(R.string.txt_humidity);
				}
				else if(selectedZone.getModel() == 102
						|| selectedZone.getModel() == 180) {
					pickerView = createIdleDurationPicker(selectedZone.getChannel());
					title = context.getResources().getString(R.string.txt_idle_duration);
				}
				
				// Models with no picker here, such as 123, 126 and 127, open no dialog.
				if(pickerView != null && title != null) {
					String ok = context.getResources().getString(R.string.btn_ok);
		            String cancel = context.getResources().getString(R.string.btn_cancel);
		            // The negative button is the OK action; cancel passes a null listener and only
		            // closes the dialog.
		            new AlertDialog.Builder(context).setTitle(title).setView(pickerView).setNegativeButton(ok, new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				String textUpdate = null;
		    				// Temperature: the picker value is written to sessionId as it is, and
		    				// the row's name and number are updated at once through rowHolder.
		    				if(selectedZone.getModel() == 120 && selectedZone.getSessionId() != timePicker.getSelectedValue()) {
		    					int temp = timePicker.getSelectedValue();
		    					selectedZone.setSessionId(temp);
		    					textUpdate = selectedZone.getDeviceName() + " [" + selectedZone.getSessionId() + "˚c " + context.getString(R.string.txt_zone_label) + selectedZone.getZoneId() + "]";
		    					temp = selectedZone.getSessionId();
		    					rowHolder.digitalView.setText(Integer.toString(temp));
		    				}
		    				else if(selectedZone.getModel() == 121 && selectedZone.getSessionId() != timePicker.getSelectedValue()+10) {
		    					int humidity = timePicker.getSelectedValue()+10;
		    					selectedZone.setSessionId(humidity);
		    					textUpdate = selectedZone.getDeviceName() + " [" + selectedZone.getSessionId() + "% " + context.getString(R.string.txt_zone_label) + selectedZone.getZoneId() + "]";		    					 
		    					humidity = selectedZone.getSessionId();
		    					rowHolder.digitalView.setText(Integer.toString(humidity));
		    				}
		    				else if(selectedZone.getModel() == 102 
		    						|| selectedZone.getModel() == 180) {
		    					// Idle duration: the label index is stored in channel and shown as
		    					// minutes. Example: index 3 shows 15 minutes and index 0 shows 1
		    					// minute.
		    					if(selectedZone.getChannel() != timePicker.getSelectedValue()) {
		    						int idx_duration = timePicker.getSelectedValue();
		    						selectedZone.setChannel(idx_duration);
		    						int duration = 1;
		    						if(idx_duration > 0) {
		    							duration = idx_duration * 5;
		    						}
		    						
		    						textUpdate = selectedZone.getDeviceName() + " [" + context.getString(R.string.fsk_dev_idle) + duration + context.getString(R.string.txt_min_label) + " " + context.getString(R.string.txt_zone_label) + selectedZone.getZoneId() + "]";
		    						rowHolder.digitalView.setText(Integer.toString(duration) + context.getString(R.string.txt_min_label));
		    					}
		    				}
		    				
		    				if(textUpdate != null) {
		    					rowHolder.nameView.setText(textUpdate);
		    				}
		    				
		    				// The zone is sent with command 205 whether or not a value changed.
		    				byte[] sendData = selectedZone.toBytes();
							session.sendCommand(205, sendData, sendData.length);
							Log.i("ActivityLiveView_v3", "ListAdapter_Alarm " + tag + " to " + selectedZone.getSessionId());
							// Redraws every row from the zone data after the direct text updates.
							notifyDataSetChanged();
		    			}
		    		}).setPositiveButton(cancel, null).show();
					// Runs as soon as the dialog is shown, before the user presses OK or cancel.
					liveView.setEditState(1);
				}				
			}			
		});
		
		return convertView;
	}
}
