/*
 * Presents a camera connection's alarm zones as list rows, with one row per zone whose model is
 * 0x80, and only when the adapter was built with filter type 0x80; any other type gives an empty
 * list. Each row shows the zone name, arm and sound checkboxes, a current value, a signal icon and
 * two scene glyphs. Its click handlers write into the same zone objects in `device.alarmZones`,
 * then send a command, open a dialog or start an activity. getCount and getItem apply the same
 * filter, so a list position always maps to the same zone in both. The `selectedZone` field is
 * shared by all row handlers and is read again when a dialog is dismissed.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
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
import com.p2p.protocol.ZoneParamRequest;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingAlarmEdit;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.R;
import net.cytania.smarthome.ThresholdDialog;

public class AlarmZoneAdapter2 extends BaseAdapter {
    private Context context;
    private ActivityLiveView_v3 liveView;
    private LayoutInflater inflater = null;
    private CameraConnection device = null;
    /**
     * Overwritten by the constructor. Only 0x80 lets zones through; any other value makes getCount
     * return 0 and getItem return null.
     */
    private int filterType = 0x80;
    /**
     * Set by the scene, icon and refresh click handlers when they look up a zone by id, and read
     * later by the scene dialogs' dismiss listeners. It is shared across all rows, so it holds
     * whichever zone was clicked last.
     */
    private DeviceSettings selectedZone = null;

    public AlarmZoneAdapter2(Context c, ActivityLiveView_v3 lv, CameraConnection dev, int type) {
        context = c;
        liveView = lv;
        device = dev;
        filterType = type;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        // Counts only zones that pass the filter. For example, zones with models 0x80, 0x10 and
        // 0x80 give a count of 2.
        int count = 0;

        if (device == null) return 0;
        for (DeviceSettings zone : device.alarmZones) {
            if ((filterType == 0x80) && (zone.getModel() == 0x80)) {
                count++;
                continue;
            }
        }

        return count;
    }

    @Override
    public Object getItem(int pos) {
        // Walks the full zone list, but `index` advances only on zones that pass the filter, so
        // `pos` is a position within the filtered rows. With models 0x80, 0x10 and 0x80, position
        // 1 returns the third zone. A position past the last match returns null.
        if (device == null) return null;
        int index = 0;
        for (DeviceSettings zone : device.alarmZones) {
            if ((filterType == 0x80) && (zone.getModel() == 0x80)) {
                if (pos == index)
                    return zone;
                index++;
            }
        }

        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // Depends on `position` being below getCount; the item is used below without a null check.
        final DeviceSettings item = (DeviceSettings) getItem(position);

        // Child views are looked up and typefaces set only when a new row is inflated. A recycled
        // row reuses the holder stored in its tag.
        if (v == null) {
            v = inflater.inflate(R.layout.alm_threshold_item, null);
            holder = new ViewHolder();
            holder.iconText = (TextView) v.findViewById(R.id.item_icon);
            holder.iconText.setTypeface(ActivityMain.cytaniaTypeface);
            holder.nameText = (TextView) v.findViewById(R.id.item_name);
            holder.currentValueText = (TextView) v.findViewById(R.id.tv_current_value);
            holder.signalIcon = (ImageView) v.findViewById(R.id.item_icon_signal);
            holder.upperSceneText = (TextView) v.findViewById(R.id.item_icon_upper_scene);
            holder.upperSceneText.setTypeface(ActivityMain.cytaniaTypeface);
            holder.lowerSceneText = (TextView) v.findViewById(R.id.item_icon_lower_scene);
            holder.lowerSceneText.setTypeface(ActivityMain.cytaniaTypeface);
            holder.refreshText = (TextView) v.findViewById(R.id.item_icon_refresh);
            holder.refreshText.setTypeface(ActivityMain.cytaniaTypeface);

            holder.armCheck = (CheckBox) v.findViewById(R.id.item_check_arm);
            holder.soundCheck = (CheckBox) v.findViewById(R.id.item_check_audio);

            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();

        Log.i("ListAdapter_AlarmThre", "getView threshold " + item.getSessionId());

        RelativeLayout rlCheck = (RelativeLayout) v.findViewById(R.id.rl_2nd);

        String str_name = item.getDeviceName() + " [" +
                context.getString(R.string.txt_zone_label) + item.getZoneId() + "]";
        holder.nameText.setText(str_name);

        // 128 is 0x80, the only model the filter lets through, so filtered rows always get this
        // glyph.
        if (item.getModel() == 128) {
            holder.iconText.setText(context.getString(R.string.ifont_alm_mud_humidity_s));
        }

        holder.armCheck.setEnabled(true);
        Log.i("ListAdapter_AlarmThre", "Zone id " + item.getZoneId() + " ArmState " + item.motionDetect);
        // Any nonzero `motionDetect` shows the zone as armed. Sound is shown as on only for
        // `playbackMode` 1 exactly.
        holder.armCheck.setChecked((item.motionDetect == 0) ? false : true);
        holder.soundCheck.setChecked((item.playbackMode == 1) ? true : false);
        // The handlers below are created again on each bind and find their zone by the id stored
        // in the tag, not by list position. This keeps them correct when the row view is recycled
        // for another zone.
        holder.armCheck.setTag(item.getZoneId());
        holder.soundCheck.setTag(item.getZoneId());

        holder.currentValueText.setText(Integer.toString(item.getControlPort()));

        // `alarmOutput` values 0 to 3 pick signal images that rise in level. Any other value,
        // including negatives, shows the full-signal image.
        switch (item.alarmOutput) {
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


        // Requires privilege level 2. On success it updates the zone in the shared list first,
        // then sends command 268, so the model already matches what was sent.
        holder.armCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                int zoneId = (int) cb.getTag();

                if (device == null) return;

                if (!liveView.hasPrivilege(device, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips),
                            context.getText(R.string.txt_auth_user_privilege_limit),
                            context.getText(R.string.btn_ok));

                    return;
                }

                for (DeviceSettings zone : device.alarmZones) {
                    if (zone.getZoneId() == zoneId) {
                        // By the time onClick runs, the checkbox has already toggled, so
                        // `isChecked` is the state the user just picked.
                        zone.motionDetect = (cb.isChecked()) ? (byte) 1 : (byte) 0;
                        ChannelInfo threshold = new ChannelInfo();
                        threshold.channel = zone.getZoneId();
                        // Flag 0 marks the arm setting. The sound checkbox sends the same command
                        // 268 with flag 1, and `type` carries the new 0 or 1 value.
                        threshold.flag = 0;
                        threshold.type = zone.motionDetect;
                        // Arming a zone also resets the zone's options to 0. Disarming leaves them
                        // as they are.
                        if (zone.motionDetect == 1)
                            zone.setOptionsEnabled(0);
                        Log.i("ListAdapter_AlarmThre", "item_arm_state zoneId " + zoneId + " arm " + threshold.type);

                        byte[] cmd = threshold.toBytes();
                        device.sendCommand(268, cmd, cmd.length);
                        break;
                    }
                }
            }
        });

        holder.soundCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                int zoneId = (int) cb.getTag();

                if (device == null) return;

                if (!liveView.hasPrivilege(device, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips),
                            context.getText(R.string.txt_auth_user_privilege_limit),
                            context.getText(R.string.btn_ok));

                    return;
                }

                // Works like the arm handler, but stores the state in `playbackMode` and sends it
                // with flag 1.
                for (DeviceSettings zone : device.alarmZones) {
                    if (zone.getZoneId() == zoneId) {
                        zone.playbackMode = (cb.isChecked()) ? (byte) 1 : (byte) 0;
                        ChannelInfo threshold = new ChannelInfo();
                        threshold.channel = zone.getZoneId();
                        threshold.flag = 1;
                        threshold.type = zone.playbackMode;
                        Log.i("ListAdapter_AlarmThre", "item_arm_sound zoneId " + zoneId + " sound " + threshold.type);

                        byte[] cmd = threshold.toBytes();
                        device.sendCommand(268, cmd, cmd.length);
                        break;
                    }
                }
            }
        });

        ///////// scene /////
        holder.upperSceneText.setTag(item.getZoneId());
        // Presets 0 to 2 and 5 to 11 map to scene glyphs. 3, 4 and unknown values leave the text
        // as it was, which on a recycled row can be the previous zone's glyph.
        int preset = item.getPresetIndex();

        switch (preset) {
            case 0: // home
                holder.upperSceneText.setText(R.string.ifont_lv_sce_home);
                break;
            case 1: // custom1
                holder.upperSceneText.setText(R.string.ifont_lv_sce_cust1);
                break;
            case 2: // custom2
                holder.upperSceneText.setText(R.string.ifont_lv_sce_cust2);
                break;
            case 3:
                break;
            case 4:
                break;
            case 5: // custom3
                holder.upperSceneText.setText(R.string.ifont_lv_sce_cust3);
                break;
            case 6: // custom4
                holder.upperSceneText.setText(R.string.ifont_lv_sce_cust4);
                break;
            case 7: // out
                holder.upperSceneText.setText(R.string.ifont_lv_sce_out);
                break;
            case 8: // sleep
                holder.upperSceneText.setText(R.string.ifont_lv_sce_sleep);
                break;
            case 9: // getup
                holder.upperSceneText.setText(R.string.ifont_lv_sce_getup);
                break;
            case 10: // all on
                holder.upperSceneText.setText(R.string.ifont_lv_sce_allon);
                break;
            case 11: // all off
                holder.upperSceneText.setText(R.string.ifont_lv_sce_alloff);
                break;
            // `preset` is an int, so this label is -1, which is 0xFF read as a signed byte. The
            // unset glyph shows only when getPresetIndex returns -1.
            case (byte)255: // unset.
                holder.upperSceneText.setText(R.string.ifont_lv_sce_unset);
                break;
            default:
                break;
        }

        // Privilege level 1 is enough here. The handler records the zone's preset, then opens the
        // threshold dialog in mode 0 for this zone id and model.
        holder.upperSceneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int zoneId = (int)v.getTag();

                selectedZone = null;

                if (device == null) return;
                for (DeviceSettings zone : device.alarmZones) {
                    if (zone.getZoneId() == zoneId) {
                        selectedZone = zone;
                        break;
                    }
                }

                if (selectedZone == null) return;

                if (!liveView.hasPrivilege(device, 1)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips),
                            context.getText(R.string.txt_auth_user_privilege_limit),
                            context.getText(R.string.btn_ok));

                    return;
                }
                final int oldPresetLocation = selectedZone.getPresetIndex();
                // `item` is the zone bound when the row was drawn; only its model is taken from
                // it.
                ThresholdDialog setting = new ThresholdDialog(context, 0, zoneId, item.getModel());
                setting.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                // Compares the preset saved when the dialog opened with the value `selectedZone`
                // holds now. The list is redrawn only if the dialog changed it.
                if (oldPresetLocation != selectedZone.getPresetIndex())
                    notifyDataSetChanged();
                    }
                });
                setting.show();
            }
        });

        //////// port override preset

        holder.lowerSceneText.setTag(item.getZoneId());

        // Uses the same glyph mapping as the upper label, including -1 for unset, but reads the
        // zone's port value.
        switch (item.getPort()) {
            case 0: // home
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_home);
                break;
            case 1: // custom1
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_cust1);
                break;
            case 2: // custom2
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_cust2);
                break;
            case 3:
                break;
            case 4:
                break;
            case 5: // custom3
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_cust3);
                break;
            case 6: // custom4
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_cust4);
                break;
            case 7: // out
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_out);
                break;
            case 8: // sleep
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_sleep);
                break;
            case 9: // getup
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_getup);
                break;
            case 10: // all on
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_allon);
                break;
            case 11: // all off
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_alloff);
                break;
            case (byte) 255: // unset.
                holder.lowerSceneText.setText(R.string.ifont_lv_sce_unset);
                break;
            default:
                break;
        }
        // Mirrors the upper scene handler, but opens the dialog in mode 1. On dismiss it redraws
        // the list only if the override port changed.
        holder.lowerSceneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int zoneId = (int)v.getTag();
                selectedZone = null;

                if (device == null) return;
                for (DeviceSettings zone : device.alarmZones) {
                    if (zone.getZoneId() == zoneId) {
                        selectedZone = zone;
                        break;
                    }
                }

                if (selectedZone == null) return;

                if (!liveView.hasPrivilege(device, 1)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips),
                            context.getText(R.string.txt_auth_user_privilege_limit),
                            context.getText(R.string.btn_ok));

                    return;
                }
                final int oldOverridePresetLocation = selectedZone.getOverridePort();
                ThresholdDialog setting = new ThresholdDialog(context, 1, zoneId, item.getModel());
                setting.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                if (oldOverridePresetLocation != selectedZone.getOverridePort())
                    notifyDataSetChanged();
                    }
                });
                setting.show();
            }
        });

        //////////////////////////////
        holder.iconText.setTag(item.getZoneId());
        // Requires privilege level 1 and opens the zone editor for the clicked zone.
        holder.iconText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int zoneId = (int)v.getTag();
                int index;
                selectedZone = null;

                if (device == null) return;
                index = 0;
                // `index` counts every zone in the unfiltered list up to the match, not the row
                // position. With zones of models 0x10 and 0x80, clicking the 0x80 row sends index
                // 1.
                for (DeviceSettings zone : device.alarmZones) {
                    if (zone.getZoneId() == zoneId) {
                        selectedZone = zone;
                        Log.i("ListAdapter_Alarm", "item_icon zoneId " + zoneId);
                        break;
                    }
                    index++;
                }

                if (selectedZone == null) return;

                if (!liveView.hasPrivilege(device, 1)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips),
                            context.getText(R.string.txt_auth_user_privilege_limit),
                            context.getText(R.string.btn_ok));

                    return;
                }

                Intent intent = new Intent(context, IPCSettingAlarmEdit.class);
                intent.putExtra("intent_alarmzone_index", index);
                // Started through `liveView` with request code 1, so the result comes back to that
                // activity rather than to this adapter.
                liveView.startActivityForResult(intent, 1);
            }
        });

        /////////////////////////////////////
        holder.refreshText.setTag(item.getZoneId());
        // Requires privilege level 2 and sends no local change. It only asks the device again for
        // this zone's parameters.
        holder.refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int zoneId = (int)v.getTag();
                selectedZone = null;

                if (device == null) return;
                for (DeviceSettings zone : device.alarmZones) {
                    if (zone.getZoneId() == zoneId) {
                        selectedZone = zone;
                        Log.i("ListAdapter_AlarmThre", "item_icon zoneId " + zoneId);
                        break;
                    }
                }

                if (selectedZone == null) return;

                if (!liveView.hasPrivilege(device, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips),
                            context.getText(R.string.txt_auth_user_privilege_limit),
                            context.getText(R.string.btn_ok));

                    return;
                }

                // request the zone's current parameters from the device
                ZoneParamRequest request = new ZoneParamRequest();
                request.setZoneId(selectedZone.getZoneId());
                // The zone's model is narrowed to a short, and flag 0 is sent alongside it.
                request.setModel((short) selectedZone.getModel());
                request.setFlag((byte) 0x00);
                byte[] messageContent = request.toByteArray();
                // Command 295 carries the serialized request. Any reply is handled outside this
                // adapter.
                device.sendCommand(295, messageContent, messageContent.length);
            }
        });
        return v;
    }

    /**
     * Holds a row's child views, found once when the row is inflated and then kept in the row's
     * tag.
     */
    public final class ViewHolder {
        public TextView iconText;
        public TextView nameText;
        public TextView lowerSceneText, upperSceneText;
        public TextView currentValueText;
        public ImageView signalIcon;
        public CheckBox armCheck, soundCheck;
        public TextView refreshText;
    }
}
