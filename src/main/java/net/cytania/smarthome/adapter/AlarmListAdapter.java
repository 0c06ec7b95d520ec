/*
 * Shows the alarm zones of a camera connection that belong to the live view's current channel, one
 * row per zone with a type icon, name, signal level, scene icon and arm and sound checkboxes.
 * getCount and getItem apply the same channel filter to device.alarmZones, so row n is the n-th
 * matching zone in list order, and getView renders whatever getItem returns. Each click handler
 * finds its zone again by the zone id stored in the view's tag and checks liveView.hasPrivilege
 * before acting. Depending on the view clicked, it sends command 268, opens IPCSettingAlarmEdit
 * for a result, or shows a scene picker that sends the whole zone with command 205. selectedZone
 * and sceneIndex are shared between a scene click and the dialog buttons that run after it.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

import com.p2p.protocol.ChannelInfo;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingAlarmEdit;
import net.cytania.smarthome.R;

public class AlarmListAdapter extends BaseAdapter {


	private Context context;
	private LayoutInflater inflater = null;

	/**
	 * Choice in the scene dialog: -1 until a dialog opens, then seeded with the zone's current
	 * scene and changed by each radio click.
	 */
	private int sceneIndex = -1;
	private CameraConnection device = null;
	/**
	 * Zone found by the last icon or scene click; the scene dialog's OK handler reads it later, so
	 * it must outlive the click.
	 */
	private DeviceSettings selectedZone = null;
	/**
	 * Rebuilt from resources each time the scene dialog opens, then custom names are patched in.
	 */
	private String[] sceneNames = null;

	private ActivityLiveView_v3 liveView;
	
	public AlarmListAdapter(Context cxt,ActivityLiveView_v3 parent, CameraConnection d) {
		context = cxt;
		liveView = parent;
		device = d;
		inflater = LayoutInflater.from(context);
	}


	/**
	 * Counts only zones on the live view's current channel; this filter must match getItem's, or
	 * getView would receive null for the last rows.
	 */
	@Override
	public int getCount() {
		if(device == null)
			return 0;
		int count = 0;

		for (DeviceSettings alarmzone : device.alarmZones) {
			if(alarmzone.getChannel() == liveView.getCurrentChannel()){
					count ++;
			}
		}
		return count;
	}

	/**
	 * Walks the same filter as getCount, advancing pos only on matches; with zone channels [1, 2,
	 * 1] and current channel 1, position 1 returns the third zone. Past the end it returns null.
	 */
	@Override
	public Object getItem(int position) {
		if(device == null)
			return null;
		
		int pos = 0;
		for (DeviceSettings alarmzone : device.alarmZones) {
			if(alarmzone.getChannel() == liveView.getCurrentChannel()){
				if(position == pos)
					return alarmzone;
				pos++;
			}
		}
		
		return null;
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AlarmViewHolder holder = null;
		
		// Looked up by filtered position; it is null if the zone list or channel changed after
		// getCount ran.
		final DeviceSettings alarmzone = (DeviceSettings)getItem(position);

		// A new row is inflated once and its child views are cached in a holder kept as the view's
		// tag; recycled rows reuse that holder, so the typefaces are set only here.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lv_alarm_item, null);
			holder = new AlarmViewHolder();
			
			holder.icon = (TextView) convertView.findViewById(R.id.item_icon);
			holder.icon.setTypeface(ActivityMain.cytaniaTypeface);

			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			
			holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);
			
			holder.powerIcon = (TextView) convertView.findViewById(R.id.item_icon_power);
			holder.powerIcon.setTypeface(ActivityMain.cytaniaTypeface);

			holder.sceneIcon = (TextView) convertView.findViewById(R.id.item_icon_scene);
			holder.sceneIcon.setTypeface(ActivityMain.cytaniaTypeface);
			
			holder.armCheck = (CheckBox) convertView.findViewById(R.id.item_check_arm);

			holder.audioCheck = (CheckBox) convertView.findViewById(R.id.item_check_audio);

			convertView.setTag(holder);

		} else {

			holder = (AlarmViewHolder) convertView.getTag();
		}

		holder.name.setText(alarmzone.getDeviceName());

        // Picks the icon glyph string for the zone's model; a model not listed leaves the icon's
        // text unchanged.
        switch (alarmzone.getModel())
        {
        case 100:
    		holder.icon.setText(context.getString(R.string.ifont_alm_remote_s));
    		break;
        case 101:
        	// For this model the interval value selects the glyph: 0 gives the closed variant,
        	// anything else the open one.
        	if(alarmzone.getInterval() == 0)
        		holder.icon.setText(context.getString(R.string.ifont_alm_doormagnetic_s_close));
        	else
        		holder.icon.setText(context.getString(R.string.ifont_alm_doormagnetic_s_open));
    		break;
        case 110:
        case 18:
    		holder.icon.setText(context.getString(R.string.ifont_alm_doorbell_s));
    		break;
        case 104:
    		holder.icon.setText(context.getString(R.string.ifont_alm_gas_s));
    		break;
        case 112:
    		holder.icon.setText(context.getString(R.string.ifont_alm_heat_s));
    		break;
        case 103:
    		holder.icon.setText(context.getString(R.string.ifont_alm_smoke_s));
    		break;
        case 105:
    		holder.icon.setText(context.getString(R.string.ifont_alm_water_s));
    		break;
        case 34:
    		holder.icon.setText(context.getString(R.string.ifont_audio_s));
    		break;
        case 102:
        case 180:
    		holder.icon.setText(context.getString(R.string.ifont_alm_pir_s));
    		break;
        case 128:
    		holder.icon.setText(context.getString(R.string.ifont_alm_mud_humidity_s));
    		break;
        case 106:
    		holder.icon.setText(context.getString(R.string.ifont_alm_pm25_s));
    		break;
        case 120:
        case 121:
        case 123:
    		holder.icon.setText(context.getString(R.string.ifont_alm_temp_s));
    		break;
        case 33:
    		holder.icon.setText(context.getString(R.string.ifont_lock_s));
    		break;
        case 107:
    		holder.icon.setText(context.getString(R.string.ifont_alm_co_s));
    		break;
        case 109:
    		holder.icon.setText(context.getString(R.string.ifont_sos_button));
    		break;
        case 111:
    		holder.icon.setText(context.getString(R.string.ifont_sos_watch));
    		break;
        }

		holder.armCheck.setEnabled(true);

		// Any nonzero motionDetect shows as armed, while the sound box is checked only when
		// playbackMode is exactly 1.
		holder.armCheck.setChecked(alarmzone.motionDetect != 0);

		holder.audioCheck.setChecked(alarmzone.playbackMode == 1);

		// signal level 0..3, anything higher shows full strength
		switch (alarmzone.alarmOutput) {

		case 0:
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

		// Listeners are reattached on every getView and rows are recycled, so they carry the zone
		// id in the tag and look the zone up by id rather than holding a position.
		holder.armCheck.setTag(Integer.valueOf(alarmzone.getZoneId()));
		holder.audioCheck.setTag(Integer.valueOf(alarmzone.getZoneId()));
		
		holder.armCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox) v;
				int index = (Integer)check.getTag();

				if (device == null)
					return;

				// Arming needs privilege level 2; without it a message is shown and nothing is
				// stored or sent.
				if(liveView.hasPrivilege(device, 2) == false){
					DialogHelper.showMessage((Context)context, 
							context.getText(R.string.tips), 
							context.getText(R.string.txt_auth_user_privilege_limit), 
							context.getText(R.string.btn_ok));
					return;
				}

				Iterator<DeviceSettings> iter = device.alarmZones.iterator();
				for (; iter.hasNext();) {
					DeviceSettings alarmzone = iter.next();
					if(alarmzone.getZoneId() == index){
						// The in-memory zone is updated before sending, so the next getView
						// already shows the new state.
						alarmzone.motionDetect = (check.isChecked() ? (byte)1 : (byte)0);

						// The zone id goes in the channel field, flag 0 marks an arm change and
						// type carries the new 0 or 1 value.
						ChannelInfo info = new ChannelInfo();
						info.channel = alarmzone.getZoneId();
						info.flag = 0;
						info.type = alarmzone.motionDetect;
						Log.i("ListAdapter_Alarm", "item_arm_state zoneId " + index + " arm " + info.type);
						byte[] data = info.toBytes();
						device.sendCommand(268, data, data.length);
						break;
					}
				}

			}
		});
		
		holder.audioCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox) v;
				int index = (Integer)check.getTag();

				if (device == null)
					return;
				if(liveView.hasPrivilege(device, 2) == false){
					DialogHelper.showMessage((Context)context, 
							context.getText(R.string.tips), 
							context.getText(R.string.txt_auth_user_privilege_limit), 
							context.getText(R.string.btn_ok));
					return;
				}
				Iterator<DeviceSettings> iter = device.alarmZones.iterator();
				for (; iter.hasNext();) {
					DeviceSettings alarmzone = iter.next();
					if(alarmzone.getZoneId() == index){
						alarmzone.playbackMode = (check.isChecked() ? (byte)1 : (byte)0);

						ChannelInfo info = new ChannelInfo();
						info.channel = alarmzone.getZoneId();
						// Flag 1 marks a sound change, which travels with the same command code as
						// arming.
						info.flag = 1;
						info.type = alarmzone.playbackMode;
						Log.i("ListAdapter_Alarm", "item_arm_sound zoneId " + index + " sound " + info.type);
						byte[] data = info.toBytes();
						device.sendCommand(268, data, data.length);
						break;
					}
				}

			}
		});

		holder.icon.setTag(Integer.valueOf(alarmzone.getZoneId()));
		holder.icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer)v.getTag();

				// Cleared first so a failed lookup cannot leave an earlier zone selected.
				selectedZone = null;

				if (device == null)
					return;
				
				// pos counts over the whole zone list, not the channel-filtered rows; with zone
				// ids [5, 7, 9] a click on id 9 passes index 2 to the edit screen.
				int pos = 0;

				Iterator<DeviceSettings> iter = device.alarmZones.iterator();
				for (; iter.hasNext();) {
					DeviceSettings alarmzone = iter.next();
					if(alarmzone.getZoneId() == index){
						selectedZone = alarmzone;
						Log.i("ListAdapter_Alarm", "item_icon zoneId " + index);
						break;
					}
					pos ++;
				}
				
				if(selectedZone == null)
					return;
				
				// Editing needs privilege level 1 and is checked only after the zone is found.
				if(liveView.hasPrivilege(device, 1) == false){
					DialogHelper.showMessage((Context)context, 
							context.getText(R.string.tips), 
							context.getText(R.string.txt_auth_user_privilege_limit), 
							context.getText(R.string.btn_ok));
					return;
				}

				Intent intent = new Intent(context,
						IPCSettingAlarmEdit.class);
				// Request code 1; the result goes back to the live view activity, not to this
				// adapter.
				intent.putExtra("intent_alarmzone_index", pos);
				liveView.startActivityForResult(intent, 1);

			}
		});

		holder.sceneIcon.setTag(Integer.valueOf(alarmzone.getZoneId()));
		// Maps the zone's preset index to a scene glyph; values not listed leave the previous
		// text.
		switch (alarmzone.getPresetIndex()) {

		case -1:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_unset);
			break;
		case 0:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_home);
			break;
		case 7:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_out);
			break;
		case 3:
			holder.sceneIcon.setText(R.string.ifont_lv_alarm_arm_out);
			break;
		case 4:
			holder.sceneIcon.setText(R.string.ifont_lv_alarm_disarm);
			break;
		case 8:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_sleep);
			break;
		case 9:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_getup);
			break;
		case 10:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_allon);
			break;
		case 11:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_alloff);
			break;
		case 1:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_cust1);
			break;
		case 2:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_cust2);
			break;
		case 5:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_cust3);
			break;
		case 6:
			holder.sceneIcon.setText(R.string.ifont_lv_sce_cust4);
			break;
		}

		holder.sceneIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer)v.getTag();

				// Cleared so the dialog never acts on a zone from an earlier click.
				selectedZone = null;

				if (device == null)
					return;

				Iterator<DeviceSettings> iter = device.alarmZones.iterator();
				for (; iter.hasNext();) {
					DeviceSettings alarmzone = iter.next();
					if(alarmzone.getZoneId() == index){
						selectedZone = alarmzone;
						Log.i("ListAdapter_Alarm", "item_icon_scene zoneId " + index);
						break;
					}
				}

				if(selectedZone == null)
					return;

				if(liveView.hasPrivilege(device, 1) == false){
					DialogHelper.showMessage((Context)liveView, 
							context.getText(R.string.tips), 
							context.getText(R.string.txt_auth_user_privilege_limit), 
							context.getText(R.string.btn_ok));
					return;
				}

				// The resource array needs at least 13 entries, since slots 9 to 12 are
				// overwritten below.
				sceneNames =  context.getResources().getStringArray(R.array.scene_mode_item_2);
				// custom scenes 1..4 show their user-given names
				for (int i = 0; i < device.scenes.size(); i++) {
					Scene scene = device.scenes.get(i);
					// Scene dev ids 1, 2, 5 and 6 fill slots 9, 10, 11 and 12 in that order; other
					// ids keep the resource names.
					switch (scene.getDevId()) {
					default:
						break;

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
				// The dialog opens with the zone's current scene checked, and sceneIndex starts at
				// the same value, so pressing OK without a change sends nothing.
				int sceneSetting = ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPresetIndex());
				sceneIndex = sceneSetting;
				builder.setSingleChoiceItems(sceneNames,
						sceneSetting, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The byte cast narrows the index before it is widened back into
								// the int field.
								sceneIndex = (byte) id;
							}
						});

				// The negative button is the confirm action here. The choice is compared with the
				// zone's current scene, converted back with indexToSceneMode, stored in the zone,
				// and then the whole zone is serialized and sent.
				builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("AlertDialog scene index =" + sceneIndex);
						// set device scene.
						if (sceneIndex == ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPresetIndex()))
							return;

						selectedZone.setPresetIndex(ActivityLiveView_v3.indexToSceneMode(sceneIndex));
						System.out.println("AlertDialog set scene mode " + selectedZone.getPresetIndex());

						// send set device state command.
						byte[] data = selectedZone.toBytes();
						device.sendCommand(205, data, data.length);
					}
				});

				// Cancel has an empty handler, so the dialog closes without touching selectedZone
				// or the device.
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

			}
		});

		return convertView;
	}

	/**
	 * Cached child views of one row, stored as the row's tag so a recycled view skips the
	 * findViewById calls.
	 */
	public final class AlarmViewHolder {
		
		public TextView icon;  // icon
		public TextView name;  //main text
		public ImageView signalIcon;  //signal
		public TextView sceneIcon;
		public TextView powerIcon;
		/**
		 * Both checkboxes hold their zone id in the tag, set anew in each getView call.
		 */
		public CheckBox armCheck;
		public CheckBox audioCheck;
	}
}
