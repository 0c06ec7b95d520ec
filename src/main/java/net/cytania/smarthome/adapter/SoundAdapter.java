/*
 * Shows the sound generator zones of one camera connection as list rows and turns taps on each
 * row's buttons into commands sent to that camera. getCount and getItem apply the same model 34
 * filter over device.alarmZones, so list position n is the n-th such zone in list order. getView
 * tags every button with its zone id, and each click handler looks that zone up again by id,
 * checks the user's privilege through liveView, then builds a SecurityInfo packet and sends it as
 * command 154. The fields selectedItem, selectedClip and volumeLevel belong to the adapter, not to
 * a row, so the last clip choice and the volume counter carry over from one zone to the next.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.SecurityInfo;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.IPCSettingAlarmEdit;
import net.cytania.smarthome.R;

public class SoundAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    private ActivityLiveView_v3 liveView;

    /**
     * Zero-based index into the audio_clip_group array. It is preselected the next time the dialog
     * opens and sent to the device as selectedClip + 1.
     */
    private int selectedClip = 0;
    /**
     * Zone found by the most recent click. Every handler clears it first so a failed lookup cannot
     * reuse an older zone, and the play dialog's OK button reads it later, after the click handler
     * has already returned.
     */
    private DeviceSettings selectedItem = null;
    /**
     * One volume counter for all rows, starting at 3 and never read back from the device. Each
     * increase or decrease steps from the last value sent by any row, so raising one zone to 5 and
     * then lowering another sends 4.
     */
    private int volumeLevel = 3;

    /**
     * May be null; getCount, getItem and every click handler check it before touching alarmZones.
     */
    private CameraConnection device = null;
    public SoundAdapter(Context module, ActivityLiveView_v3 liveView, CameraConnection device) {
        this.context = module;
        this.liveView = liveView;
        this.device = device;

        // The inflater is built once here and reused for every row that getView has to create.
        this.inflater = LayoutInflater.from(module);
    }

    @Override
    public int getCount() {
        // With no connection the list is empty, which also keeps getView from being called.
        if (device == null)
        return 0;



        // Counts matches, so zones with models [34, 12, 34] give a count of 2.
        int ret = 0;
        // only sound generator devices (model 34) are listed
        for (DeviceSettings temp : device.alarmZones) {
            if (temp.getModel() == 34) {
                ret++;
            }
        }
        return ret;
    }

    @Override
    public Object getItem(int index) {
        if (device == null) {
            return null;
        }

        // i counts only model 34 zones, so position and count agree with getCount; for models [12,
        // 34, 34], index 1 returns the third zone, and an index past the last match returns null.
        int i = 0;

        for (DeviceSettings temp : device.alarmZones) {
            if (temp.getModel() == 34) {
                if (index == i) {
                    return temp;
                }

                i++;

            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    public final class ViewHolder {
        public TextView iconView;
        public TextView nameView;
        public TextView powerView;
        public TextView playView;
        public TextView stopView;
        public TextView playLoopView;
        public TextView volumeIncView;
        public TextView volumeDecView;
        public ImageView signalView;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(int position, View view, ViewGroup parent) {

        // Not null-checked, since the list only asks for positions below getCount, which getItem
        // can always resolve.
        final DeviceSettings device_setting = (DeviceSettings) getItem(position);

        ViewHolder holder = null;

        // A null view means a new row, whose views are looked up once and given the icon typeface;
        // a recycled row brings its holder back through the tag.
        if (view == null) {

            view = inflater.inflate(R.layout.lv_sound_item, null);

            holder = new ViewHolder();

            holder.iconView = (TextView) view.findViewById(R.id.item_icon);
            holder.iconView.setTypeface(ActivityMain.cytaniaTypeface);
            holder.nameView = (TextView) view.findViewById(R.id.item_name);
            holder.signalView = (ImageView) view.findViewById(R.id.item_icon_signal);
            holder.powerView = (TextView) view.findViewById(R.id.item_icon_power);
            holder.powerView.setTypeface(ActivityMain.cytaniaTypeface);
            holder.playView = (TextView) view.findViewById(R.id.item_play);
            holder.playView.setTypeface(ActivityMain.cytaniaTypeface);
            holder.playLoopView = (TextView) view.findViewById(R.id.item_play_loop);
            holder.playLoopView.setTypeface(ActivityMain.cytaniaTypeface);
            holder.stopView = (TextView) view.findViewById(R.id.item_stop);
            holder.stopView.setTypeface(ActivityMain.cytaniaTypeface);
            holder.volumeIncView = (TextView) view.findViewById(R.id.item_volume_inc);
            holder.volumeIncView.setTypeface(ActivityMain.cytaniaTypeface);
            holder.volumeDecView = (TextView) view.findViewById(R.id.item_volume_dec);
            holder.volumeDecView.setTypeface(ActivityMain.cytaniaTypeface);



            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_2nd);

        // Built as name, a space, then the zone label and zone id inside square brackets, so a
        // zone 5 reads like "Name [<label>5]".
        String displayName = device_setting.getDeviceName() + " " + "[" + context.getString(R.string.txt_zone_label) + device_setting.getZoneId() + "]";
        holder.nameView.setText(displayName);

        holder.signalView.setVisibility(View.VISIBLE);
        // alarmOutput picks the signal icon: 0 to 3 map to wifi_00, wifi_20, wifi_40 and wifi_80,
        // and any other value, negatives included, shows wifi_full.
        if(device_setting.alarmOutput == 0)
            holder.signalView.setImageResource(R.drawable.wifi_00);
        else if(device_setting.alarmOutput == 1)
            holder.signalView.setImageResource(R.drawable.wifi_20);
        else if(device_setting.alarmOutput == 2)
            holder.signalView.setImageResource(R.drawable.wifi_40);
        else if(device_setting.alarmOutput == 3)
            holder.signalView.setImageResource(R.drawable.wifi_80);
        else
            holder.signalView.setImageResource(R.drawable.wifi_full);

        holder.powerView.setVisibility(View.VISIBLE);


        // Listeners and tags are set again on every bind, so a recycled row never keeps the zone
        // id of the zone it showed before.
        int i = device_setting.getZoneId();
        holder.playView.setTag(i);
        holder.playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMain.vibrator.vibrate(150);
                selectedItem = null;
                // The tag holds a boxed int, so parsing its string form yields the zone id again.
                int i = Integer.valueOf(view.getTag().toString());
                if (device == null)
                    return;
                // Play, loop, stop and the volume buttons need privilege level 2; the icon only
                // needs level 1.
                if (!liveView.hasPrivilege(device, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }
                // Searches all alarm zones, not only the model 34 ones, and takes the first zone
                // whose id matches.
                for (DeviceSettings t : device.alarmZones) {
                    if (t.getZoneId() == i) {
                        selectedItem = t;
                        break;
                    }
                }

                if (selectedItem == null)
                    return;

                // The dialog reads its entries from resources each time and preselects the clip
                // chosen last.
                String[] entries = context.getResources().getStringArray(R.array.audio_clip_group);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.txt_audio_select));
                builder.setSingleChoiceItems(entries,
                        selectedClip,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stored as soon as an entry is tapped, so picking a clip and then
                                // cancelling still changes the preselected entry next time.
                                selectedClip = (byte) which;
                            }
                        });
                // The button labelled OK is registered as the negative button and is the one that
                // sends; the positive button, labelled cancel, only closes the dialog.
                builder.setNegativeButton(context.getText(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The play packet carries the zone id, arg1 1, type 0 and a
                                // one-byte payload; choosing the first list entry (index 0) sends
                                // clip byte 1.
                                SecurityInfo sc = new SecurityInfo();
                                sc.id = selectedItem.getZoneId();
                                sc.arg1 = 1;
                                sc.type = 0;
                                sc.length = 1;
                                // clip numbers on the device start at 1
                                byte[] data = new byte[] {(byte) (selectedClip+1)};

                                sc.setData(data);

                                byte[] commands = sc.toBytes();
                                // Command code 154 is shared by every button in this adapter; the
                                // packet's type field is what tells play, loop, stop and volume
                                // apart.
                                device.sendCommand(154,
                                        commands, commands.length);
                            }

                        });
                builder.setPositiveButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }

                        });
                builder.create().show();
            }
        });


        i = device_setting.getZoneId();
        holder.playLoopView.setTag(i);
        // Loop sends at once without a dialog and without the clip choice.
        holder.playLoopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = null;
                int i = Integer.valueOf(view.getTag().toString());
                ActivityMain.vibrator.vibrate(150);
                if (device == null)
                    return;
                if (!liveView.hasPrivilege(device, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }
                for (DeviceSettings t : device.alarmZones) {
                    if (t.getZoneId() == i) {
                        selectedItem = t;
                        break;
                    }
                }

                if (selectedItem == null)
                    return;

                // Same header as play but type 0x30, with no payload and no length set.
                SecurityInfo sc = new SecurityInfo();
                sc.id = selectedItem.getZoneId();
                sc.arg1 = 1;
                sc.type = 0x30;
                byte[] commands = sc.toBytes();
                device.sendCommand(154,
                        commands, commands.length);
            }
        });

        i = device_setting.getZoneId();
        holder.stopView.setTag(i);
        holder.stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = null;
                int i = Integer.valueOf(view.getTag().toString());
                ActivityMain.vibrator.vibrate(150);
                if (device == null)
                    return;
                if (!liveView.hasPrivilege(device, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }
                for (DeviceSettings t : device.alarmZones) {
                    if (t.getZoneId() == i){
                        selectedItem = t;
                        break;
                    }
                }

                if (selectedItem == null)
                    return;

                // Stop uses type 1 and, like loop, carries no payload.
                SecurityInfo sc = new SecurityInfo();
                sc.id = selectedItem.getZoneId();
                sc.arg1 = 1;
                sc.type = 1;
                byte[] commands = sc.toBytes();
                device.sendCommand(154,
                        commands, commands.length);

            }
        });

        i = device_setting.getZoneId();
        holder.volumeIncView.setTag(i);
        holder.volumeIncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = null;
                int i = Integer.valueOf(view.getTag().toString());
                ActivityMain.vibrator.vibrate(150);
                if (device == null)
                    return;
                if (!liveView.hasPrivilege(device, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }
                for (DeviceSettings t : device.alarmZones) {
                    if (t.getZoneId() == i) {
                        selectedItem = t;
                        break;
                    }
                }

                if (selectedItem == null)
                    return;

                // Volume changes use type 0x20 with one payload byte holding the new level.
                SecurityInfo sc = new SecurityInfo();
                sc.id = selectedItem.getZoneId();
                sc.arg1 = 1;
                sc.type = 0x20;
                sc.length = 1;
                // volume is kept within 0..7
                byte[] data = new byte[] {(byte) (volumeLevel<7?++volumeLevel:volumeLevel)};
                Log.i("Adapter_SoundGenerator", "item_vol_inc value" + volumeLevel);
                sc.setData(data);
                byte[] commands = sc.toBytes();
                device.sendCommand(154,
                        commands, commands.length);
            }
        });

        i = device_setting.getZoneId();
        holder.volumeDecView.setTag(i);
        holder.volumeDecView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = null;
                int i = Integer.valueOf(view.getTag().toString());
                ActivityMain.vibrator.vibrate(150);
                if (device == null)
                    return;
                if (!liveView.hasPrivilege(device, 2)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }
                for (DeviceSettings t : device.alarmZones) {
                    if (t.getZoneId() == i){
                        selectedItem = t;
                        break;
                    }
                }

                if (selectedItem == null)
                    return;

                SecurityInfo sc = new SecurityInfo();
                sc.id = selectedItem.getZoneId();
                sc.arg1 = 1;
                sc.type = 0x20;
                sc.length = 1;
                // Mirrors the increase: at 1 the counter drops to 0 and 0 is sent, while at 0 it
                // stays and 0 is sent again.
                byte[] data = new byte[] {(byte) (volumeLevel>0?--volumeLevel:volumeLevel)};
                Log.i("Adapter_SoundGenerator", "item_vol_dec value" + volumeLevel);
                sc.setData(data);
                byte[] commands = sc.toBytes();
                device.sendCommand(154,
                        commands, commands.length);
            }
        });

        i = device_setting.getZoneId();
        holder.iconView.setTag(i);
        // Tapping the icon opens the zone's edit screen instead of sending a command.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Integer.valueOf(view.getTag().toString());
                selectedItem = null;

                ActivityMain.vibrator.vibrate(150);
                if (device == null)
                    return;
                if (!liveView.hasPrivilege(device, 1)) {
                    DialogHelper.showMessage(context, context.getText(R.string.tips), context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                    return;
                }

                // index counts places in the full alarmZones list, non-sound zones included; with
                // zones [model 12 id 1, model 34 id 4], tapping zone 4 passes index 1.
                int index = 0;
                for (DeviceSettings t : device.alarmZones) {
                    if (t.getZoneId() == i){
                        selectedItem = t;
                        break;
                    }
                    index++;
                }

                if (selectedItem == null)
                    return;

                Intent detection = new Intent(context, IPCSettingAlarmEdit.class);
                detection.putExtra("intent_alarmzone_index", index);
                // Started from liveView, which is an activity, rather than from the stored
                // context.
                liveView.startActivity(detection);

            }
        });



        // Returns the row, whether new or recycled, after every binding above has been applied.
        return view;
    }
}
