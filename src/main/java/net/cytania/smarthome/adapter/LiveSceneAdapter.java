/*
 * Supplies the rows of a list of device types shown next to a live camera view, with the category
 * picked by the activity's control-button index (0 to 6). Each category has a fixed row count, and
 * each row's type code is read from the matching array on the CameraConnection. getCount,
 * getIconCode and getItem all switch on that same index, so their bounds must agree. getView turns
 * a code into an icon-font glyph and a label, and colors the row that equals the DeviceFragment's
 * current type index. The adapter keeps no copy of the index, so the list shows a new category
 * only after it is asked to redraw.
 */
package net.cytania.smarthome.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.R;
import net.cytania.smarthome.remote.DeviceFragment;

/**
 * Extends BaseAdapter, so the list calls getCount and then getView for each visible position; both
 * read the activity's index live on every call.
 */
public class LiveSceneAdapter extends BaseAdapter {

	/**
	 * Built once in the constructor from the given context and reused for every newly inflated
	 * row.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Holds the per-category code arrays; when it is null the list is empty and every lookup
	 * returns its empty value.
	 */
	private CameraConnection data = null;
	/**
	 * Only its current type index is read, to choose the highlighted row.
	 */
	private DeviceFragment typeState = null;
	private Context context;
	/**
	 * Only getCtrlBtn() is called on it, and the result picks the category anew on each call.
	 */
	private ActivityLiveView_v3 activity;

	/**
	 * Stores the collaborators as given; activity and state are later called without null checks.
	 */
	public LiveSceneAdapter(Context c, ActivityLiveView_v3 act, DeviceFragment state, CameraConnection d) {
		context = c;
		activity = act;
		data = d;
		typeState = state;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns the type code at a row of the current category, or -1 when data or that category's
	 * array is null, when position is at or past the category's fixed count, or when the index is
	 * outside 0 to 6. For example, with index 4 and position 3 it returns sceneData[3], but
	 * position 5 gives -1. The bounds match getCount, so the list itself never asks past them.
	 */
	public int getIconCode(int position) {
		int iconCode = -1;

		if (data == null) {
			return iconCode;
		}

		// Each case guards only its own array, so one category can show codes while another's
		// array is still null.
		switch (activity.getCtrlBtn()) {
		case 0:
			if (data.alarmData == null) {
				return iconCode;
			} else if (position < 18) {
				iconCode = data.alarmData[position];
			}
			break;
		case 1:
			if (data.zoneData == null) {
				return iconCode;
			} else if (position < 17) {
				iconCode = data.zoneData[position];
			}
			break;
		case 2:
			if (data.ruleData == null) {
				return iconCode;
			} else if (position < 10) {
				iconCode = data.ruleData[position];
			}
			break;
		case 3:
			if (data.timerData == null) {
				return iconCode;
			} else if (position < 6) {
				iconCode = data.timerData[position];
			}
			break;
		case 4:
			if (data.sceneData == null) {
				return iconCode;
			} else if (position < 5) {
				iconCode = data.sceneData[position];
			}
			break;
		case 5:
			if (data.linkData == null) {
				return iconCode;
			} else if (position < 14) {
				iconCode = data.linkData[position];
			}
			break;
		case 6:
			if(data.keyData == null){
				return iconCode;
			}else if(position < 5){
				iconCode = data.keyData[position];
			}
			break;
		}

		return iconCode;
	}

	/**
	 * Row counts are fixed per category rather than taken from array lengths: index 0 gives 18, 1
	 * gives 17, 2 gives 10, 3 gives 6, 4 gives 5, 5 gives 14 and 6 gives 5. Any other index gives
	 * 0 and empties the list.
	 */
	@Override
	public int getCount() {
		// A null connection yields an empty list, which also means getView is not asked for rows
		// while data is null.
		if (data == null) {
			return 0;
		}

		int count = 0;
		// These counts must stay equal to the position bounds in getIconCode and getItem; changing
		// one without the others leaves extra rows blank or hides codes.
		switch (activity.getCtrlBtn()) {
		case 0:
			count = 18;
			break;
		case 1:
			count = 17;
			break;
		case 2:
			count = 10;
			break;
		case 3:
			count = 6;
			break;
		case 4:
			count = 5;
			break;
		case 5:
			count = 14;
			break;
		case 6:
			count = 5;
			break;
		}
		return count;
	}

	/**
	 * Mirrors getIconCode but returns the code boxed as an Object, and null instead of -1 in each
	 * case where getIconCode falls back.
	 */
	@Override
	public Object getItem(int position) {
		if (data == null) {
			return null;
		}

		Object obj = null;
		switch (activity.getCtrlBtn()) {
		case 0:
			if (data.alarmData == null) {
				return obj;
			} else if (position < 18) {
				obj = data.alarmData[position];
			}
			break;
		case 1:
			if (data.zoneData == null) {
				return obj;
			} else if (position < 17) {
				obj = data.zoneData[position];
			}
			break;
		case 2:
			if (data.ruleData == null) {
				return obj;
			} else if (position < 10) {
				obj = data.ruleData[position];
			}
			break;
		case 3:
			if (data.timerData == null) {
				return obj;
			} else if (position < 6) {
				obj = data.timerData[position];
			}
			break;
		case 4:
			if (data.sceneData == null) {
				return obj;
			} else if (position < 5) {
				obj = data.sceneData[position];
			}
			break;
		case 5:
			if (data.linkData == null) {
				return obj;
			} else if (position < 14) {
				obj = data.linkData[position];
			}
			break;
		case 6:
			if(data.keyData == null){
				return obj;
			}else if(position < 5){
				obj = data.keyData[position];
			}
			break;
		}

		return obj;
	}

	/**
	 * Every row reports id 0, so ids can't tell rows apart and callers have to go by position.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Builds or recycles a row, then sets its colors and text, in that order, on every call. A row
	 * always gets the right highlight, but a code with no case in the current category comes back
	 * with an empty icon and label.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Looked up before any view work; the -1 fallback matches no case and falls to the default
		// branches below.
		int iconCode = getIconCode(position);
		ViewHolder holder = null;

		// New rows are inflated once and their child views cached in a ViewHolder tag, so recycled
		// rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lv_scene_item, null);
			holder = new ViewHolder();
			holder.icon = (TextView) convertView.findViewById(R.id.item_icon);
			// The icon is a TextView drawn with the app's icon font, so the ifont_ strings set
			// below render as glyphs; recycled rows keep this typeface because it is set only
			// here.
			holder.icon.setTypeface(ActivityMain.cytaniaTypeface);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.timeIcon = (ImageView) convertView.findViewById(R.id.item_icon_time);
			// The time icon is hidden once at creation and is not touched again anywhere in this
			// adapter.
			holder.timeIcon.setVisibility(View.INVISIBLE);
			convertView.setTag(holder);
		} else {
			// A recycled row arrives with its old colors and text, which the steps below
			// overwrite.
			holder = (ViewHolder) convertView.getTag();
		}

		// Only the row whose position equals the current type index turns blue_base for both icon
		// and name; every other row gets a gray icon and a black name. Both branches set both
		// colors, so a recycled row never keeps an old highlight.
		if (typeState.getCurTypeIndex() == position) {
			Log.i("ListAdapter_Sort", "m_curTypeIndex " + typeState.getCurTypeIndex() + " position " + position + " highlighted");
			holder.icon.setTextColor(context.getResources().getColor(R.color.blue_base));
			holder.name.setTextColor(context.getResources().getColor(R.color.blue_base));
		} else {
			holder.icon.setTextColor(context.getResources().getColor(R.color.gray));
			holder.name.setTextColor(context.getResources().getColor(R.color.black));
		}

		// Cleared before the switch because the default branches return early without setting any
		// text; without this a recycled row would keep the previous row's labels.
		holder.icon.setText("");
		holder.name.setText("");

		// The outer switch picks the category again from the activity and the inner one maps the
		// code to a glyph and a label; the order of cases within a switch has no effect.
		switch (activity.getCtrlBtn()) {
		case 0:
			switch (iconCode) {
			case 4: // sos_alarm
				holder.icon.setText(R.string.ifont_sos);
				holder.name.setText(R.string.txt_alarm_sos_alarm);
				break;
			case 5: // sos_fire
				holder.icon.setText(R.string.ifont_lv_alarm_sos_fire);
				holder.name.setText(R.string.txt_alarm_sos_fire);
				break;
			case 6: // sos_mobile
				holder.icon.setText(R.string.ifont_lv_alarm_sos_alarm);
				holder.name.setText(R.string.txt_alarm_sos_mobile);
				break;
			case 0: // doorbell
				holder.icon.setText(R.string.ifont_alm_doorbell);
				holder.name.setText(R.string.txt_alarm_doorbell);
				break;
			case 1: // remote
				holder.icon.setText(R.string.ifont_alm_remote);
				holder.name.setText(R.string.txt_alarm_remote);
				break;
			case 2: // pir
				holder.icon.setText(R.string.ifont_alm_pir);
				holder.name.setText(R.string.txt_alarm_pir);
				break;
			case 10: // co
				holder.icon.setText(R.string.ifont_alm_co);
				holder.name.setText(R.string.txt_alarm_co);
				break;
			case 8: // gas
				holder.icon.setText(R.string.ifont_alm_gas);
				holder.name.setText(R.string.txt_alarm_gas);
				break;
			case 3: // door magnetic
				holder.icon.setText(R.string.ifont_alm_doormagnetic);
				holder.name.setText(R.string.txt_alarm_doormagnetic);
				break;
			case 7: // smart door lock
				holder.icon.setText(R.string.ifont_lock_s);
				holder.name.setText(R.string.txt_alarm_smart_lock);
				break;
			case 9: // smoke
				holder.icon.setText(R.string.ifont_alm_smoke);
				holder.name.setText(R.string.txt_alarm_smoke);
				break;
			case 12: // water
				holder.icon.setText(R.string.ifont_alm_water);
				holder.name.setText(R.string.txt_alarm_water);
				break;
			case 17: // vibration
				holder.icon.setText(R.string.ifont_alm_vibration);
				holder.name.setText(R.string.txt_alarm_vibration);
				break;
			case 13: // temperature
				holder.icon.setText(R.string.ifont_alm_temp);
				holder.name.setText(R.string.txt_alarm_temperature);
				break;
			case 14: // mud humid
				holder.icon.setText(R.string.ifont_alm_mud_humidity);
				holder.name.setText(R.string.txt_alarm_mud_humid);
				break;
			case 11: // pm25
				holder.icon.setText(R.string.ifont_alm_pm25);
				holder.name.setText(R.string.txt_alarm_pm25);
				break;
			case 15: // sound generator
				holder.icon.setText(R.string.ifont_audio_s);
				holder.name.setText(R.string.txt_alarm_sound_generator);
				break;
			// Any other code, including -1, leaves the row blank but still colored, since its text
			// was cleared above.
			default:
				return convertView;
			}
			break;
		case 1:
			// Codes 0 to 15 have cases here while getCount allows 17 rows, so a row holding a code
			// of 16 or more shows empty.
			switch (iconCode) {
			case 0: // adjlight
				holder.icon.setText(R.string.ifont_lv_switch_light);
				holder.name.setText(R.string.txt_switch_adjlight);
				break;
			case 1: // outlet
				holder.icon.setText(R.string.ifont_lv_switch_outlet);
				holder.name.setText(R.string.txt_switch_outlet);
				break;
			case 2: // switch
				holder.icon.setText(R.string.ifont_lv_switch_switch);
				holder.name.setText(R.string.txt_switch_switch);
				break;
			case 3: // clr_adjlight
				holder.icon.setText(R.string.ifont_lv_switch_colorlight);
				holder.name.setText(R.string.txt_switch_clr_adjlight);
				break;
			case 4: // curtain
				holder.icon.setText(R.string.ifont_lv_switch_curtain);
				holder.name.setText(R.string.txt_switch_curtain);
				break;
			case 5: // valve
				holder.icon.setText(R.string.ifont_lv_switch_valve);
				holder.name.setText(R.string.txt_switch_valve);
				break;
			case 6: // window
				holder.icon.setText(R.string.ifont_lv_switch_window);
				holder.name.setText(R.string.txt_switch_window);
				break;
			case 7: // feed
				holder.icon.setText(R.string.ifont_lv_switch_feed);
				holder.name.setText(R.string.txt_switch_feed);
				break;
			case 8: // fan
				holder.icon.setText(R.string.ifont_lv_switch_fan);
				holder.name.setText(R.string.txt_switch_fan);
				break;
			case 9: // roll gate
				holder.icon.setText(R.string.ifont_rolldoor);
				holder.name.setText(R.string.txt_switch_roll_gate);
				break;
			case 11: // wireless charger
				holder.icon.setText(R.string.ifont_lv_switch_wlcharger);
				holder.name.setText(R.string.txt_switch_wl_charger);
				break;
			case 10: // auto bed
				holder.icon.setText(R.string.ifont_lv_switch_autobed);
				holder.name.setText(R.string.txt_switch_auto_bed);
				break;
			case 13: // bugkill for bed
				holder.icon.setText(R.string.ifont_lv_switch_bed);
				holder.name.setText(R.string.txt_switch_bugkill_bed);
				break;
			case 14: // control panel
				holder.icon.setText(R.string.ifont_lv_switch_control_panel);
				holder.name.setText(R.string.txt_switch_ctrlpanel_hotel485);
				break;
			case 12: // voice register
				holder.icon.setText(R.string.ifont_vocreg);
				holder.name.setText(R.string.txt_switch_voice_reg);
				break;
			case 15: // ir light
				holder.icon.setText(R.string.ifont_lv_switch_ir_light);
				holder.name.setText(R.string.txt_switch_ir_light);
				break;
			default:
				return convertView;
			}
			break;
		case 2:
			switch (iconCode) {
			case 1: // appliance tv
				holder.icon.setText(R.string.ifont_lv_appl_tv);
				holder.name.setText(R.string.txt_appliance_tv);
				break;
			case 0: // appilance ac
				holder.icon.setText(R.string.ifont_lv_appl_ac);
				holder.name.setText(R.string.txt_appliance_ac);
				break;
			case 2: // appilance tv dvd
				holder.icon.setText(R.string.ifont_lv_appl_dvd);
				holder.name.setText(R.string.txt_appliance_dvd);
				break;
			case 3: // appliance tv iptv
				holder.icon.setText(R.string.ifont_lv_appl_iptv);
				holder.name.setText(R.string.txt_appliance_iptv);
				break;
			case 4: // appliance fan
				holder.icon.setText(R.string.ifont_lv_appl_fan);
				holder.name.setText(R.string.txt_appliance_fan);
				break;
			case 5: // appliance stereo
				holder.icon.setText(R.string.ifont_lv_appl_stereo);
				holder.name.setText(R.string.txt_appliance_stereo);
				break;
			case 6: // appliance project
				holder.icon.setText(R.string.ifont_lv_appl_project);
				holder.name.setText(R.string.txt_appliance_project);
				break;
			case 7: // appliance humiditier
				holder.icon.setText(R.string.ifont_lv_appl_humidity);
				holder.name.setText(R.string.txt_appliance_humiditier);
				break;
			case 8: // appliance sweep
				holder.icon.setText(R.string.ifont_lv_appl_droid_sweep);
				holder.name.setText(R.string.txt_appliance_droid_sweep);
				break;
			case 9:// stb
				// Code 9 uses the same iptv glyph as code 3 and differs only by its label.
				holder.icon.setText(R.string.ifont_lv_appl_iptv);
				holder.name.setText(R.string.txt_appliance_stb);
				break;
			default:
				return convertView;
			}
			break;
		case 3:
			// These cases pass strings already resolved with context.getString rather than
			// resource ids; the TextView shows the same text either way.
			switch (iconCode) {
			case 0:// listen
				holder.icon.setText(context.getString(R.string.ifont_lv_multimedia_listen));
				holder.name.setText(context.getString(R.string.txt_multimedia_listen));
				break;
			case 1:// speak
				holder.icon.setText(context.getString(R.string.ifont_lv_multimedia_speak));
				holder.name.setText(context.getString(R.string.txt_multimedia_speak));
				break;
			case 2:// snapshot
				holder.icon.setText(context.getString(R.string.ifont_lv_multimedia_snapshot));
				holder.name.setText(context.getString(R.string.txt_multimedia_snapshot));
				break;
			case 3:// record
				holder.icon.setText(context.getString(R.string.ifont_lv_multimedia_record));
				holder.name.setText(context.getString(R.string.txt_multimedia_record));
				break;
			case 4:// ptz monitor
				holder.icon.setText(context.getString(R.string.ifont_lv_alarm_ptz_monitor));
				holder.name.setText(context.getString(R.string.txt_alarm_ptz_monitor));
				break;
			case 5:// ptz private
				holder.icon.setText(context.getString(R.string.ifont_lv_alarm_ptz_private));
				holder.name.setText(context.getString(R.string.txt_alarm_ptz_private));
				break;

			default:
				return convertView;
			}
			break;
		case 4:
			switch (iconCode) {
			case 0: // bed wet
				holder.icon.setText(context.getString(R.string.ifont_health_baby));
				holder.name.setText(context.getString(R.string.txt_health_bed_wet));
				break;
			case 1: // cry detect
				holder.icon.setText(context.getString(R.string.ifont_health_cry_detect));
				holder.name.setText(context.getString(R.string.txt_health_cry));
				break;
			case 2: // medicine notify
				holder.icon.setText(context.getString(R.string.ifont_health_medicine_notify));
				holder.name.setText(context.getString(R.string.txt_health_medicine));
				break;
			case 3: // online doctor
				holder.icon.setText(context.getString(R.string.ifont_health_online_doctor));
				holder.name.setText(context.getString(R.string.txt_health_online_doctor));
				break;
			case 4: // hospital
				holder.icon.setText(context.getString(R.string.ifont_health_hospital));
				holder.name.setText(context.getString(R.string.txt_health_hospital));
				break;
			default:
				return convertView;
			}
			break;
		case 5:
			// Codes 0 to 13 each have one case here; code 12 sits out of numeric order, which does
			// not matter in a switch.
			switch (iconCode) {
			case 0: // arm out
				holder.icon.setText(context.getString(R.string.ifont_lv_alarm_arm_out));
				holder.name.setText(context.getString(R.string.txt_alarm_arm));
				break;
			case 1: // disarm
				holder.icon.setText(context.getString(R.string.ifont_lv_alarm_disarm));
				holder.name.setText(context.getString(R.string.txt_alarm_disarm));
				break;
			case 2: // all on
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_allon));
				holder.name.setText(context.getString(R.string.txt_scene_allon));
				break;
			case 12: // scene list
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_list));
				holder.name.setText(context.getString(R.string.txt_scene_lst));
				break;
			case 3: // all off
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_alloff));
				holder.name.setText(context.getString(R.string.txt_scene_alloff));
				break;
			case 4: // scene home
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_home));
				holder.name.setText(context.getString(R.string.txt_scene_home));
				break;
			case 5: // scene out
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_out));
				holder.name.setText(context.getString(R.string.txt_scene_out));
				break;
			case 6: // scene sleep
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_sleep));
				holder.name.setText(context.getString(R.string.txt_scene_sleep));
				break;
			case 7: // scene get up
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_getup));
				holder.name.setText(context.getString(R.string.txt_scene_getup));
				break;
			case 8: // scene custom1
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust1));
				holder.name.setText(context.getString(R.string.txt_scene_custom1));
				break;
			case 9: // scene custom2
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust2));
				holder.name.setText(context.getString(R.string.txt_scene_custom2));
				break;
			case 10: // scene custom3
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust3));
				holder.name.setText(context.getString(R.string.txt_scene_custom3));
				break;
			case 11: // scene custom4
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust4));
				holder.name.setText(context.getString(R.string.txt_scene_custom4));
				break;
			case 13: // scene lvroom
				holder.icon.setText(context.getString(R.string.ifont_lv_sce_area));
				holder.name.setText(context.getString(R.string.txt_lv_room));
				break;
			default:
				return convertView;
			}
			break;	
		case 6:
			// Codes 0 to 4 match the five rows getCount gives this category.
			switch(iconCode){
			case 0: // vent 
				holder.icon.setText(context.getString(R.string.ifont_eco_vent));
				holder.name.setText(context.getString(R.string.txt_eco_vent));
				break;
			case 1: // ac
				holder.icon.setText(context.getString(R.string.ifont_eco_ac));
				holder.name.setText(context.getString(R.string.txt_eco_ac));
				break;
			case 2: // floor heating
				holder.icon.setText(context.getString(R.string.ifont_eco_floor_heating));
				holder.name.setText(context.getString(R.string.txt_eco_floor_heating));
				break;
			case 3: // dehumid
				holder.icon.setText(context.getString(R.string.ifont_eco_dehumid));
				holder.name.setText(context.getString(R.string.txt_eco_dehumid));
				break;
			case 4://illumination
				holder.icon.setText(context.getString(R.string.ifont_eco_illum));
				holder.name.setText(context.getString(R.string.txt_eco_illum));
				break;
			default:
				return convertView;
			}
			break;

		}

		// Reached after any matched case; every path returns the same view object, whether it was
		// inflated or recycled.
		return convertView;
	}

	/**
	 * Caches the three child views of a row; one instance is stored as the tag of each inflated
	 * row and fetched back on reuse.
	 */
	public final class ViewHolder {
		public TextView icon;
		public TextView name;
		public ImageView timeIcon;
	}
}
