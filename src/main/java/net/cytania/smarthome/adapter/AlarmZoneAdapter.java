/*
 * Presents the alarm zones of one connected host as list rows, showing only the zones whose model
 * code matches the filter type given at construction. getCount and getItem walk the host's
 * alarmZones list with the same per-filter model test, so list position n maps to the n-th
 * matching zone, and getView fills a recycled row from that zone. Taps on a row's checkboxes and
 * icons look the zone up again by the zone id stored in the view's tag. They check the user's
 * privilege through the live view, edit the zone's fields in place and send the change with
 * sendCommand. Dialog edits keep the picked zone and choice in adapter fields, which their OK
 * callbacks read later.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.ChannelInfo;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;
import com.p2p.protocol.ResponseCode;
import com.widget.time.TimePicker2;
import com.widget.time.TimePickerConfig;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingAlarmEdit;
import net.cytania.smarthome.R;

public class AlarmZoneAdapter extends BaseAdapter {
    
	private ActivityLiveView_v3 liveView;
    /**
     * Holder of the row most recently bound by getView; it is overwritten on every call, so click
     * callbacks use their own captured row holder instead.
     */
    private ViewHolder holder;
    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Scene list choice of the open scene dialog, set when the dialog opens and updated on each
     * tap, then read by its OK button.
     */
    private int sceneIndex = -1;
    private CameraConnection alarmHost = null;
    /**
     * Zone picked by the last icon, scene, sound or value tap; the dialog callbacks act on
     * whatever zone this holds when they run.
     */
    private DeviceSettings selectedZone = null;
    /**
     * Number picker of the last value dialog; its OK callback reads the chosen value from here.
     */
    TimePicker2 timePicker;
    /**
     * Audio list choice of the open sound dialog, preset from the zone's stored choice and sent on
     * OK.
     */
    int audioIndex = 0;
    /**
     * Zone id of the first zone with model 34, found on each sound tap; 0 until one is found.
     */
    int soundZoneId = 0;
    /**
     * Model filter applied by getCount and getItem; the constructor always replaces this default.
     */
    private int zoneFilterType = 100;
    
    /**
     * The filter type picks which zone models the list shows; a null session gives an empty list
     * and makes every click handler return at once.
     */
    public AlarmZoneAdapter(Context context, ActivityLiveView_v3 leaveView, CameraConnection session, int type) {
    	this.context = context;
    	this.liveView = leaveView;
        this.alarmHost = session;
        this.zoneFilterType = type;
        inflater = LayoutInflater.from(context);
    }
    
	/**
	 * Builds a number picker view seeded with the given value and stores the picker in timePicker
	 * so the dialog's OK callback can read the choice; the range arguments are 0 and 40 with a
	 * "˚c" suffix.
	 */
	public View createTempPicker(int temp) {
		View  dateView = LayoutInflater.from(context).inflate(R.layout.timepicker, null);
		TimePickerConfig builder = new TimePickerConfig(liveView);
		timePicker = new TimePicker2(dateView);
		timePicker.screenHeight = builder.getScreenHeight();
		timePicker.initNumberPicker(temp, "\u02DAc", 0, 40);
		return dateView;
	}
	/**
	 * Humidity values are handed to the picker shifted down by 10 and the OK callback adds 10
	 * back, so a stored 55 opens at 45 and a picked 30 is saved as 40.
	 */
	public View createHumidityPicker(int temp) {
		View  dateView = LayoutInflater.from(context).inflate(R.layout.timepicker, null);
		TimePickerConfig builder = new TimePickerConfig(liveView);
		timePicker = new TimePicker2(dateView);
		timePicker.screenHeight = builder.getScreenHeight();
		timePicker.initNumberPicker(temp-10, "%", 10, 90);
		return dateView;
	}
	/**
	 * Counts the zones that pass the filter, visiting them in list order. This test must stay in
	 * step with getItem, or positions past the count, or wrong zones, would be asked for. Example:
	 * filter 18 over models [18, 100, 110] gives 2.
	 */
	@Override
	public int getCount() {
        if(alarmHost == null) {
            return 0;
        }
		int cnt = 0;
        for(DeviceSettings s : alarmHost.alarmZones) {
			// each filter type lists a fixed set of zone models
			switch(zoneFilterType) {
				case 18:
					if (s.getModel() != 18 && s.getModel() != 110)
						continue;
					break;
				case 109:
					if (s.getModel() != 109 && s.getModel() != 111)
						continue;
					break;
				case 112:
					if (s.getModel() != 112)
						continue;
					break;
				// Model 131 appears under several filters, split by its record mode: mode 3 under
				// 132, modes 1 and 2 under 101, mode 4 under 105.
				case 128:
					if (s.getModel() != 128)
						continue;
					break;
				case 132:
					if ((s.getModel() != 131 || s.getRecordMode() != 3) && s.getModel() != 132)
						continue;
					break;
				case 100:
					if (s.getModel() != 100)
						continue;
					break;
				case 101:
					if (s.getModel() != 101 && (s.getModel() != 131 || s.getRecordMode() != 1)
							&& (s.getModel() != 131 || s.getRecordMode() != 2))
						continue;
					break;
				case 102:
					if (s.getModel() != 102 && s.getModel() != 180)
						continue;
					break;
				case 103:
					if (s.getModel() != 103)
						continue;
					break;
				case 104:
					if (s.getModel() != 104)
						continue;
					break;
				case 105:
					if (s.getModel() != 105 && (s.getModel() != 131 || s.getRecordMode() != 4))
						continue;
					break;
				case 106:
					if (s.getModel() != 106)
						continue;
					break;
				case 107:
					if (s.getModel() != 107)
						continue;
					break;
				case 120:
					if (s.getModel() != 120)
						continue;
					break;
				case 121:
					if (s.getModel() != 121)
						continue;
					break;
				// Any filter type not listed here matches nothing, so the list is empty.
				default:
					continue;
			}
			cnt++;
        }
		return cnt;
	}

	/**
	 * Returns the index-th zone that passes the filter, counting only matches; with models [18,
	 * 100, 110] and filter 18, index 1 gives the third zone. Returns null when there is no host or
	 * no such match.
	 */
	@Override
	public Object getItem(int index) {
        if(alarmHost == null) {
            return null;
        }

		int mindex = 0;
		for(DeviceSettings s : alarmHost.alarmZones) {
			switch (zoneFilterType) {
				case 18:
					if (s.getModel() != 18 && s.getModel() != 110)
						continue;
					// mindex counts earlier matches only, so it equals index exactly when this
					// zone is the one asked for.
					if (index == mindex)
						return s;
					break;
				case 109:
					if (s.getModel() != 109 && s.getModel() != 111)
						continue;
					if (index == mindex)
						return s;
					break;
				case 112:
					if (s.getModel() != 112)
						continue;
					if (index == mindex)
						return s;
					break;
				case 128:
					if (s.getModel() != 128)
						continue;
					if (index == mindex)
						return s;
					break;
				case 132:
					if (s.getModel() != 132 && (s.getModel() != 131 || s.getRecordMode() != 3))
						continue;
					if (index == mindex)
						return s;
					break;
				case 100:
					if (s.getModel() != 100)
						continue;
					if (index == mindex)
						return s;
					break;
				case 101:
					if (s.getModel() != 101 && (s.getModel() != 131 || s.getRecordMode() != 1)
							&& (s.getModel() != 131 || s.getRecordMode() != 2))
						continue;
					if (index == mindex)
						return s;
					break;
				case 102:
					if (s.getModel() != 102 && s.getModel() != 180)
						continue;
					if (index == mindex)
						return s;
					break;
				case 103:
					if (s.getModel() != 103)
						continue;
					if (index == mindex)
						return s;
					break;
				case 104:
					if (s.getModel() != 104)
						continue;
					if (index == mindex)
						return s;
					break;
				case 105:
					if (s.getModel() != 105 && (s.getModel() != 131 || s.getRecordMode() != 4))
						continue;
					if (index == mindex)
						return s;
					break;
				case 106:
					if (s.getModel() != 106)
						continue;
					if (index == mindex)
						return s;
					break;
				case 107:
					if (s.getModel() != 107)
						continue;
					if (index == mindex)
						return s;
					break;
				case 120:
					if (s.getModel() != 120)
						continue;
					if (index == mindex)
						return s;
					break;
				case 121:
					if (s.getModel() != 121)
						continue;
					if (index == mindex)
						return s;
					break;
				default:
					continue;
			}
			mindex++;
		}
        return null;
	}
	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int index) {
		return 0;
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final DeviceSettings alarmItem = (DeviceSettings) getItem(position);
	    
	    // A new row is inflated only when no recycled view is given; the holder saved as its tag
	    // spares findViewById on later binds.
	    if (convertView == null) {
            convertView = inflater.inflate(R.layout.lv_alarm_item_v4, null);
            ViewHolder holder = new ViewHolder();
            //设置显示的元素
            holder.iconText = (TextView) convertView.findViewById(R.id.item_icon);  
            holder.iconText.setTypeface(ActivityMain.cytaniaTypeface);
            holder.nameText = (TextView) convertView.findViewById(R.id.item_name);
            holder.digitalText = (TextView) convertView.findViewById(R.id.item_digital);

            holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);		                
            holder.powerText = (TextView) convertView.findViewById(R.id.item_icon_power);
            holder.powerText.setTypeface(ActivityMain.cytaniaTypeface);
            holder.sceneText = (TextView) convertView.findViewById(R.id.item_icon_scene);
            holder.sceneText.setTypeface(ActivityMain.cytaniaTypeface);
            holder.extSoundText = (TextView) convertView.findViewById(R.id.item_icon_ext_sound);
            holder.extSoundText.setTypeface(ActivityMain.cytaniaTypeface);
            holder.armCheck = (CheckBox) convertView.findViewById(R.id.item_check_arm);
            holder.soundCheck = (CheckBox) convertView.findViewById(R.id.item_check_audio);

            convertView.setTag(holder);
		} 
        
        holder = (ViewHolder) convertView.getTag();
        // Final copy for the value dialog's OK callback, which updates this row's texts directly;
        // the holder field may point at another row by the time the dialog closes.
        final ViewHolder rowHolder = holder;
	        
        Log.i("ActivityLiveView_v3", "ListAdapter_Alarm getView threshold " + alarmItem.getSessionId());
        
        RelativeLayout rl2nd = (RelativeLayout)convertView.findViewById(R.id.rl_2nd);


		// Row title is the device name plus the zone label and id; models 120 and 121 also put
		// their session id value in front, as in "Hall [25˚c Zone3]".
		String name = alarmItem.getDeviceName() + " [" + context.getString(R.string.txt_zone_label) + alarmItem.getZoneId() + "]";
		if (alarmItem.getModel() == 120) {
			name = alarmItem.getDeviceName() + " [" + alarmItem.getSessionId() + "˚c " + context.getString(R.string.txt_zone_label) + alarmItem.getZoneId() + "]";
		} else if (alarmItem.getModel() == 121) {
			name = alarmItem.getDeviceName() + " [" + alarmItem.getSessionId() + "% " + context.getString(R.string.txt_zone_label) + alarmItem.getZoneId() + "]";
		}

        holder.nameText.setText(name);
        
        // Glyph chosen by model; models 101 and 131 in record mode 1 or 2 switch between the
        // _close glyph when interval is 0 and the _open glyph otherwise. Models not listed keep
        // whatever glyph the recycled row last had.
        switch (alarmItem.getModel()) {
			case 18:
			case 110:
				holder.iconText.setText(context.getString(R.string.ifont_alm_doorbell_s));
				break;
			case 100:
				holder.iconText.setText(context.getString(R.string.ifont_alm_remote_s));
				break;
			case 101:
				if (alarmItem.getInterval() == 0)
					holder.iconText.setText(context.getString(R.string.ifont_alm_doormagnetic_s_close));
				else
					holder.iconText.setText(context.getString(R.string.ifont_alm_doormagnetic_s_open));
				break;
			case 102:
			case 180:
				holder.iconText.setText(context.getString(R.string.ifont_alm_pir_s));
				break;
			case 103:
				holder.iconText.setText(context.getString(R.string.ifont_alm_smoke_s));
				break;
			case 104:
				holder.iconText.setText(context.getString(R.string.ifont_alm_gas_s));
				break;
			case 105:
				holder.iconText.setText(context.getString(R.string.ifont_alm_water_s));
				break;
			case 106:
				holder.iconText.setText(context.getString(R.string.ifont_alm_pm25_s));
				break;
			case 107:
				holder.iconText.setText(context.getString(R.string.ifont_alm_co_s));
				break;
			case 109:
				holder.iconText.setText(context.getString(R.string.ifont_sos_button));
				break;
			case 111:
				holder.iconText.setText(context.getString(R.string.ifont_sos_watch));
				break;
			case 112:
				holder.iconText.setText(context.getString(R.string.ifont_alm_heat_s));
				break;
			case 120:
			case 121:
			case 123:
				holder.iconText.setText(context.getString(R.string.ifont_alm_temp_s));
				break;
			case 128:
				holder.iconText.setText(context.getString(R.string.ifont_alm_mud_humidity_s));
				break;
			case 131:
				if (alarmItem.getRecordMode() == 1 || alarmItem.getRecordMode() == 2) {
					if (alarmItem.getInterval() == 0)
						holder.iconText.setText(context.getString(R.string.ifont_alm_doormagnetic_s_close));
					else
						holder.iconText.setText(context.getString(R.string.ifont_alm_doormagnetic_s_open));
				} else if (alarmItem.getRecordMode() == 4) {
					holder.iconText.setText(context.getString(R.string.ifont_alm_water_s));
				} else if (alarmItem.getRecordMode() == 3) {
					holder.iconText.setText(context.getString(R.string.ifont_alm_vibration_s));
				}
				break;
		}
        
        holder.armCheck.setEnabled(true);
        Log.i("ActivityLiveView_v3", "Zone id "+alarmItem.getZoneId() + " ArmState " + alarmItem.motionDetect);
        
        // Any nonzero motionDetect shows as armed; the sound box is checked only when playbackMode
        // is exactly 1.
        holder.armCheck.setChecked(alarmItem.motionDetect != 0);
        holder.soundCheck.setChecked(alarmItem.playbackMode == 1);
        
        // Zone ids go into view tags so each click handler finds its zone by id at click time
        // rather than by list position.
        holder.armCheck.setTag(alarmItem.getZoneId());
        holder.soundCheck.setTag(alarmItem.getZoneId());
        
        holder.extSoundText.setTag(alarmItem.getZoneId());

		// Models 120, 121 and 123 show their session id as a number in place of the signal and
		// power indicators.
		if (alarmItem.getModel() == 120 || alarmItem.getModel() == 121 ||
				alarmItem.getModel() == 123) {
			holder.signalIcon.setVisibility(View.INVISIBLE);
			holder.powerText.setVisibility(View.INVISIBLE);
			holder.digitalText.setVisibility(View.VISIBLE);
			holder.digitalText.setText(Integer.toString(alarmItem.getSessionId()));
		} else {
			holder.signalIcon.setVisibility(View.VISIBLE);
			holder.powerText.setVisibility(View.VISIBLE);
			holder.digitalText.setVisibility(View.INVISIBLE);
			// alarmOutput 0 to 3 picks wifi_00 to wifi_80; any other value shows wifi_full.
			switch (alarmItem.alarmOutput) {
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
		}
        // Arm toggle needs privilege level 2. It writes 1 or 0 into motionDetect, then sends
        // command 268 with a ChannelInfo of channel = zone id, flag 0 and type = new state. Arming
        // also sets the zone's options to 0.
        holder.armCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox box = (CheckBox)v;
				final int zoneId = (Integer)box.getTag();

                if(alarmHost == null) {
                    return;
                }

                if(!liveView.hasPrivilege(alarmHost, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }
				// Only the first zone with the tagged id is updated and sent; if none matches,
				// nothing is sent.
				for(DeviceSettings s : alarmHost.alarmZones) {
					if(s.getZoneId() == zoneId) {
						s.motionDetect = box.isChecked() ? (byte) 1 : (byte) 0;
						
						ChannelInfo info = new ChannelInfo();
						info.channel = s.getZoneId();
						info.flag = 0;
						info.type = s.motionDetect;
						if(s.motionDetect == 1) {
							s.setOptionsEnabled(0);
						}
						
						Log.i("ListAdapter_Alarm", "item_arm_state zoneId "+ zoneId + " arm " + info.type);
						byte[] buffer = info.toBytes();
						alarmHost.sendCommand(268, buffer, buffer.length);
						break;
					}
				}
			}
		});
        
        // Sound toggle mirrors the arm toggle with flag 1 and the playbackMode value, using the
        // same command 268, so the flag tells the two settings apart.
        holder.soundCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox box = (CheckBox)v;
				final int zoneId = (Integer)box.getTag();

                if(alarmHost == null) {
                    return;
                }
                
                if(!liveView.hasPrivilege(alarmHost, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }
				for(DeviceSettings s : alarmHost.alarmZones) {
					if(s.getZoneId() == zoneId) {
						s.playbackMode = box.isChecked() ? (byte)0x01 : 0;
						
						ChannelInfo info = new ChannelInfo();
						info.channel = s.getZoneId();
						info.flag = 1;
						info.type = s.playbackMode;
						
						Log.i("ListAdapter_Alarm", "item_arm_sound zoneId "+ zoneId + " sound " + info.type);
						byte[] buffer = info.toBytes();
						alarmHost.sendCommand(268, buffer, buffer.length);
						break;
					}
				}
			}
		});

		// Sound choice needs privilege level 1 and a zone of model 34 on the host; without one it
		// shows an error and stops. The device vibrates for 150 ms before any check.
		holder.extSoundText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final int zoneId = (Integer) v.getTag();
				soundZoneId = 0;
				ActivityMain.vibrator.vibrate(150);

				if (alarmHost == null) {
					return;
				}

				if (!liveView.hasPrivilege(alarmHost, 1)) {
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}
				boolean hasSoundDdn = false;
				for (DeviceSettings s : alarmHost.alarmZones) {
					if (s.getModel() == 34) {
						soundZoneId = s.getZoneId();
						hasSoundDdn = true;
						break;
					}
				}
				if (!hasSoundDdn) {
					AlertDialog.Builder ab = new AlertDialog.Builder(context);
					ab.setMessage(R.string.set_sound_err_no_ext_sound);
					ab.setNeutralButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					ab.show();
					return;
				} else {
					selectedZone = null;
					for (DeviceSettings s : alarmHost.alarmZones) {
						if (s.getZoneId() == zoneId) {
							selectedZone = s;
							break;
						}
					}
					if (selectedZone == null) {
						return;
					}

					// The stored choice is preselected only if it is nonzero and was saved against
					// the same model-34 zone found now; otherwise the list opens at entry 0.
					audioIndex = 0;
					if (selectedZone.wifiMode != 0 && selectedZone.ddnsMode != 0 && selectedZone.ddnsMode == soundZoneId) {
						audioIndex = selectedZone.wifiMode;
					}

					String[] items = context.getResources().getStringArray(R.array.audio_clip_group2);
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle(context.getString(R.string.txt_audio_select));
					dialog.setSingleChoiceItems(items, audioIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int index) {
							audioIndex = (byte) index;
						}
					});
					// The negative button is the OK action. It sends command 301 with id = zone
					// id, value = sound zone id and arg1 = chosen entry, and stores the same
					// choice and sound zone id in wifiMode and ddnsMode for the next preselection.
					dialog.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							ResponseCode resp = new ResponseCode();
							resp.id = selectedZone.getZoneId();
							resp.value = soundZoneId;
							resp.arg1 = (byte) audioIndex;
							selectedZone.wifiMode = (byte) audioIndex;
							selectedZone.ddnsMode = (byte) soundZoneId;
							byte[] buffer = resp.toBytes();
							alarmHost.sendCommand(301, buffer, buffer.length);
						}
					});

					// The positive button is the cancel action and does nothing.
					dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});

					dialog.create().show();

				}
			}
		});
        
        holder.sceneText.setTag(alarmItem.getZoneId());
        // Scene glyph by preset index; -1 marks no scene, and values above 11 keep the glyph from
        // the row's earlier use.
        switch(alarmItem.getPresetIndex()) {
            case -1:
                holder.sceneText.setText(R.string.ifont_lv_sce_unset);
                break;
            case 0:  
                holder.sceneText.setText(R.string.ifont_lv_sce_home);
                break;
            case 1:
                holder.sceneText.setText(R.string.ifont_lv_sce_cust1);
                break;
            case 2:
                holder.sceneText.setText(R.string.ifont_lv_sce_cust2);
                break;
            case 3:
                holder.sceneText.setText(R.string.ifont_lv_alarm_arm_out);
                break;
            case 4:
                holder.sceneText.setText(R.string.ifont_lv_alarm_disarm);
                break;
            case 5:
                holder.sceneText.setText(R.string.ifont_lv_sce_cust3);
                break;
            case 6:
                holder.sceneText.setText(R.string.ifont_lv_sce_cust4);
                break;
            case 7:
                holder.sceneText.setText(R.string.ifont_lv_sce_out);
                break;
            case 8:  
                holder.sceneText.setText(R.string.ifont_lv_sce_sleep);
                break;
            case 9: 
                holder.sceneText.setText(R.string.ifont_lv_sce_getup);
                break;
            case 10:
                holder.sceneText.setText(R.string.ifont_lv_sce_allon);
                break;
            case 11:
                holder.sceneText.setText(R.string.ifont_lv_sce_alloff);
                break;
            default:
                break;
        }
        
        // Scene choice needs privilege level 1. The zone is found before the privilege check, so
        // selectedZone changes even when the user is then refused.
        holder.sceneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  

				final int zoneId = (Integer)v.getTag();
				
				selectedZone = null;
                if(alarmHost == null) {
                    return;
                }
				for(DeviceSettings s : alarmHost.alarmZones) {
					if(s.getZoneId() == zoneId) {
						selectedZone = s;
						Log.i("ListAdapter_Alarm", "item_icon_scene zoneId "+ zoneId);
						break;
					}
				}
				if(selectedZone == null) {
					return;
				}

                if(!liveView.hasPrivilege(alarmHost, 1)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }

                // Entries 9 to 12 of the scene list take the names of host scenes whose device id
                // is 1, 2, 5 or 6, in that order.
                String[] items = context.getResources().getStringArray(R.array.scene_mode_item_2);
                for (int i = 0; i < alarmHost.scenes.size(); i++) {
            		Scene scene = alarmHost.scenes.get(i);
					switch(scene.getDevId()) {
						case 1:
							items[9] = scene.getName();
							break;
						case 2:
							items[10] = scene.getName();
							break;
						case 5:
							items[11] = scene.getName();
							break;
						case 6:
							items[12] = scene.getName();
							break;
					}
            	}
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(context.getText(R.string.txt_scene_select));
                // Preset index and list position are converted both ways by the live view, so the
                // dialog opens on the zone's current scene.
                sceneIndex = ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPresetIndex());
                dialog.setSingleChoiceItems(items, ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPresetIndex()) , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        sceneIndex = (byte) index;
                    } 
                });

                dialog.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("AlertDialog scene index =" + sceneIndex);
                        // Only a changed choice is stored, redrawn and sent as the whole zone
                        // record with command 205; picking the current scene sends nothing.
                        if(sceneIndex != ActivityLiveView_v3.sceneModeToIndex(selectedZone.getPresetIndex())) {
                                selectedZone.setPresetIndex(ActivityLiveView_v3.indexToSceneMode(sceneIndex));
                                System.out.println("AlertDialog set scene mode " + selectedZone.getPresetIndex());
                                notifyDataSetChanged();
                                byte[] buffer = selectedZone.toBytes();
                                alarmHost.sendCommand(205, buffer, buffer.length);
                        }
                    } 
                });
                
                dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    } 
                });
                
                dialog.create().show();

			}
		});
        holder.iconText.setTag(alarmItem.getZoneId());
        // Opens the zone editor for result with request code 1. The extra holds the zone's
        // position in the full alarmZones list, not its position in this filtered list.
        holder.iconText.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {  
				final int zoneId = (Integer)v.getTag();
				selectedZone = null;
                if(alarmHost == null) {
                    return;
                }

				// cnt counts zones before the match, so it stops at the matching zone's index in
				// alarmZones.
				int cnt = 0;
				for (DeviceSettings s : alarmHost.alarmZones) {
					if (s.getZoneId() == zoneId) {
						selectedZone = s;
						Log.i("ListAdapter_Alarm", "item_icon zoneId " + zoneId);
						break;
					}
					cnt++;
				}
				if(selectedZone == null) {
					return;
				}

                if(!liveView.hasPrivilege(alarmHost, 1)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }

                Intent intent = new Intent(context, IPCSettingAlarmEdit.class);
                intent.putExtra("intent_alarmzone_index", cnt);
                liveView.startActivityForResult(intent, 1);
			}
		});

		holder.digitalText.setTag(alarmItem.getZoneId());
		// Value edit for models 120 and 121 only, needing privilege level 1; other models return
		// before a dialog is built. The live view's edit state is set to 1 once the dialog is
		// shown.
		holder.digitalText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final int zoneId = (Integer) v.getTag();
				selectedZone = null;
				if (alarmHost == null) {
					return;
				}

				for (DeviceSettings s : alarmHost.alarmZones) {
					if (s.getZoneId() == zoneId) {
						selectedZone = s;
						Log.i("ListAdapter_Alarm", "item_icon zoneId " + zoneId);
						break;
					}
				}
				if (selectedZone == null) {
					return;
				}

				if (!liveView.hasPrivilege(alarmHost, 1)) {
					DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
					return;
				}

				View dateView = null;
				String title = null;
				if (selectedZone.getModel() == 120) {
					dateView = createTempPicker(selectedZone.getSessionId());
					title = context.getResources().getString(R.string.txt_ac_temp);
				} else if (selectedZone.getModel() == 121) {
					dateView = createHumidityPicker(selectedZone.getSessionId());
					title = context.getResources().getString(R.string.txt_humidity);
				}
				if (dateView == null || title == null)
					return;

				final String ok = context.getResources().getString(R.string.btn_ok);
				final String no = context.getResources().getString(R.string.btn_cancel);
				// The dialog is attached to the live view's static instance, not to the adapter's
				// context.
				AlertDialog.Builder alert = new AlertDialog.Builder(ActivityLiveView_v3.instance).setTitle(title).setView(dateView).setNegativeButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dia, int pos) {
						// The picker value is brought back to the stored scale (plus 10 for
						// humidity) before comparing, so an unchanged value sends nothing.
						if (selectedZone.getSessionId() != timePicker.getSelectedValue() + (selectedZone.getModel() == 121 ? 10 : 0)) {
							String otherName = null;
							if (selectedZone.getModel() == 120) {
								selectedZone.setSessionId(timePicker.getSelectedValue());
								otherName = selectedZone.getDeviceName() + " [" + selectedZone.getSessionId() + "˚c " + context.getString(R.string.txt_zone_label) + selectedZone.getZoneId() + "]";
								// The row's texts are set here and again refreshed by
								// notifyDataSetChanged after the zone record is sent with command
								// 205.
								rowHolder.digitalText.setText(Integer.toString(selectedZone.getSessionId()));
							} else if (selectedZone.getModel() == 121) {
								int sess = (timePicker.getSelectedValue()) + 10;
								selectedZone.setSessionId(sess);
								otherName = selectedZone.getDeviceName() + " [" + selectedZone.getSessionId() + "% " + context.getString(R.string.txt_zone_label) + selectedZone.getZoneId() + "]";
								rowHolder.digitalText.setText(Integer.toString(selectedZone.getSessionId()));
							}
							if (otherName != null) {
								rowHolder.nameText.setText(otherName);
							}
							byte[] buffer = selectedZone.toBytes();
							alarmHost.sendCommand(205, buffer, buffer.length);
							Log.i("ActivityLiveView_v3", "ListAdapter_Alarm item_digital to " + selectedZone.getSessionId());
							notifyDataSetChanged();
						}
					}
				}).setPositiveButton(no, null);
				alert.show();
				liveView.setEditState(1);
			}
		});

	    
		return convertView;
	}
	
	/**
	 * Views of one row, looked up once when the row is inflated and kept as the row's tag.
	 */
	public final class ViewHolder {
        public TextView iconText;         
		public ImageView signalIcon;
		public TextView nameText;
		public TextView digitalText;
		public TextView powerText;
		public TextView sceneText;
		public TextView extSoundText;
        public CheckBox armCheck;
        public CheckBox soundCheck;
	}
}
