/*
 * Shows one row per label, each with two check boxes bound to the health zone at the same position
 * in ActivityLiveView_v3.cameraConnection.healthZones. Toggling the first box writes 1 or 0 into
 * that zone's frame rate field, and toggling the second writes it into the frame height field. The
 * whole zone is then serialized with toBytes and sent as command 205 to the device at
 * ActivityMain.selectedDeviceIndex. Labels come from the list passed in, but box states are read
 * back from the zones on every bind, so labels and zones must share positions.
 */
package net.cytania.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AlarmItemAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * The constructor replaces this list with the caller's own list, so later changes to that list
     * appear after notifyDataSetChanged.
     */
    private List<String> items = new ArrayList();
    private LayoutInflater mInflater = null;

    public AlarmItemAdapter(Context c, List<String> list) {
        this.context = c;
        this.mInflater = LayoutInflater.from(c);
        this.items = list;
    }

    @Override
    public int getCount() {
        // The row count follows the label list only. getView indexes healthZones with the same
        // position, so healthZones needs at least as many entries as there are labels.
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows expose no item object and every id is 0, so callers work from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup p) {
        CheckItemHolder holder;
        if (v == null) {
            v = this.mInflater.inflate(R.layout.setting_alarm_item, null);
            holder = new CheckItemHolder();
            holder.name = (TextView) v.findViewById(R.id.item_name);
            holder.checkOne = (CheckBox) v.findViewById(R.id.item_check1);
            holder.checkTwo = (CheckBox) v.findViewById(R.id.item_check2);
            holder.nextIcon = (ImageView) v.findViewById(R.id.item_img_next);
            // The holder caches the looked-up child views on the row, so a recycled row skips the
            // findViewById calls.
            v.setTag(holder);
        } else {
            holder = (CheckItemHolder) v.getTag();
        }
        v.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        // Listeners are set again on every bind and replace the ones from the row's previous
        // position, because a recycled row would otherwise act on the zone it showed before.
        holder.checkOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked;
                if (((CheckBox) v).isChecked()) {
                    checked = true;
                } else {
                    checked = false;
                }
                // A checked box sends 1 and an unchecked box sends 0; getView reads the state back
                // with getFrameRate() != 0.
                byte value = checked ? (byte) 1 : 0;
                if (ActivityLiveView_v3.cameraConnection != null) {
                    // The zone is changed locally before the device index is checked, so with a
                    // negative index the stored flag changes but no command goes out.
                    ActivityLiveView_v3.cameraConnection.healthZones.get(position).setFrameRate(value);
                    int nDevIndex = ActivityMain.selectedDeviceIndex;
                    CameraConnection lastDevice = null;
                    if (nDevIndex < 0) {
                        DialogHelper.showMessage(AlarmItemAdapter.this.context, AlarmItemAdapter.this.context.getResources().getString(R.string.err_invalid_index));
                        return;
                    }
                    lastDevice = ActivityMain.devices.get(nDevIndex);
                    byte[] bytes = ActivityLiveView_v3.cameraConnection.healthZones.get(position).toBytes();
                    // A non-negative return from sendCommand counts as success; anything below
                    // zero falls through to the send error message.
                    if (lastDevice.sendCommand(205, bytes, bytes.length) >= 0) {
                        return;
                    }
                    DialogHelper.showMessage(AlarmItemAdapter.this.context, AlarmItemAdapter.this.context.getResources().getString(R.string.err_send_io));
                }
            }
        });
        holder.checkTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (ActivityLiveView_v3.cameraConnection != null) {
                    System.out.println("item_check1=" + ((CheckBox) v).isChecked() + ",position=" + position + ",zoneId=" + ActivityLiveView_v3.cameraConnection.healthZones.get(position).getZoneId());
                    byte value = checkBox.isChecked() ? (byte) 1 : 0;
                    if (ActivityLiveView_v3.cameraConnection != null) {
                        // Same flow as the first box, but the value goes into the frame height
                        // field. The zone is still sent whole, so both flags travel in each
                        // command.
                        ActivityLiveView_v3.cameraConnection.healthZones.get(position).setFrameHeight(value);
                        int nDevIndex = ActivityMain.selectedDeviceIndex;
                        CameraConnection lastDevice = null;
                        if (nDevIndex < 0) {
                            DialogHelper.showMessage(AlarmItemAdapter.this.context, AlarmItemAdapter.this.context.getResources().getString(R.string.err_invalid_index));
                            return;
                        }
                        lastDevice = ActivityMain.devices.get(nDevIndex);
                        byte[] bytes = ActivityLiveView_v3.cameraConnection.healthZones.get(position).toBytes();
                        if (lastDevice.sendCommand(205, bytes, bytes.length) >= 0) {
                            return;
                        }
                        DialogHelper.showMessage(AlarmItemAdapter.this.context, AlarmItemAdapter.this.context.getResources().getString(R.string.err_send_io));
                    }
                }
            }
        });
        holder.name.setText(this.items.get(position));
        if (!(ActivityLiveView_v3.cameraConnection == null || ActivityLiveView_v3.cameraConnection.healthZones.get(position) == null)) {
            // setChecked here does not fire the click listeners above, which run only on user
            // clicks, so rebinding a row sends nothing to the device.
            holder.checkOne.setChecked(ActivityLiveView_v3.cameraConnection.healthZones.get(position).getFrameRate() != 0);
            holder.checkTwo.setChecked(ActivityLiveView_v3.cameraConnection.healthZones.get(position).getFrameHeight() != 0);
        }
        return v;
    }

    public final class CheckItemHolder {
        public CheckBox checkOne;
        public CheckBox checkTwo;
        public TextView name;
        public ImageView nextIcon;

        public CheckItemHolder() {
        }
    }
}
