/*
 * Shows one row per alarm zone name, each with two checkboxes that mirror and edit the zone at the
 * same index in ActivityLiveView_v3.cameraConnection.alarmZones. The first box maps to the zone's
 * frame-rate byte and the second to its frame-height byte, stored as 1 or 0. A click updates the
 * zone object, serializes it with toBytes and sends it as command 205 to the device selected in
 * ActivityMain. An invalid selection or a failed send is reported through DialogHelper. Rows and
 * zones must line up by index.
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

public class AlarmSettingAdapter extends BaseAdapter
{
    private LayoutInflater inflater=null;
    private Context context=null;
    private List<String> items=new ArrayList<String>();

    public AlarmSettingAdapter(Context context,List<String> listItem)
    {
        this.context = context;
        inflater=LayoutInflater.from(context);
        this.items=listItem;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        AlarmSettingViewHolder holder;
        if( convertView==null)
        {
            holder=new AlarmSettingViewHolder();
            convertView = inflater.inflate(R.layout.setting_alarm_item, null);
            holder.titleText = (TextView)convertView.findViewById(R.id.item_name);
            holder.checkBox1=(CheckBox)convertView.findViewById(R.id.item_check1);
            holder.checkBox2=(CheckBox)convertView.findViewById(R.id.item_check2);
            holder.arrowImage = (ImageView)convertView.findViewById(R.id.item_img_next);
            convertView.setTag(holder);

        }else
        {
            holder=(AlarmSettingViewHolder)convertView.getTag();
        }

        convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        // Listeners are set again on every call so a recycled row acts on its current position.
        holder.checkBox1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox checkBox=(CheckBox)v;
                int mode=checkBox.isChecked()?1:0;

                // With no live camera connection the click only toggles the box; nothing is stored
                // or sent.
                if(ActivityLiveView_v3.cameraConnection==null )
                    return;

                // The zone is changed before the device index is checked, so the local zone keeps
                // the new state even when no command goes out.
                ActivityLiveView_v3.cameraConnection.alarmZones.get(position).setFrameRate((byte)mode);

                if(ActivityMain.selectedDeviceIndex<0){
                    DialogHelper.showMessage(context, context.getResources().getString(R.string.err_invalid_index ));
                    return ;
                }
                CameraConnection device =ActivityMain. devices.get(ActivityMain.selectedDeviceIndex);
                // The whole zone, not just the changed byte, is serialized and sent; a negative
                // return from sendCommand counts as an I/O error.
                byte[] buff=ActivityLiveView_v3.cameraConnection.alarmZones.get(position).toBytes();
                int ret=device.sendCommand(205,buff,buff.length);
                if(ret<0){
                    DialogHelper.showMessage(context, context.getResources().getString(R.string.err_send_io ));
                    return ;
                }
            }
        });
        holder.checkBox2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox checkBox=(CheckBox)v;
                if(ActivityLiveView_v3.cameraConnection==null)
                    return;
                System.out.println("item_check1="+checkBox.isChecked()+",position="+position+",zoneId="+ActivityLiveView_v3.cameraConnection.alarmZones.get(position).getZoneId());
                int alert=checkBox.isChecked()?1:0;
                if(ActivityLiveView_v3.cameraConnection==null)
                    return;

                // Same flow as the first checkbox but for the frame-height byte: checked stores 1,
                // unchecked 0.
                ActivityLiveView_v3.cameraConnection.alarmZones.get(position).setFrameHeight((byte)alert);

                if(ActivityMain.selectedDeviceIndex<0){
                    DialogHelper.showMessage(context, context.getResources().getString(R.string.err_invalid_index ));
                    return ;
                }
                CameraConnection device =ActivityMain. devices.get(ActivityMain.selectedDeviceIndex);
                byte[] buff=ActivityLiveView_v3.cameraConnection.alarmZones.get(position).toBytes();
                int ret=device.sendCommand(205,buff,buff.length);
                if(ret<0){
                    DialogHelper.showMessage(context, context.getResources().getString(R.string.err_send_io ));
                    return ;
                }
            }
        });
        holder.titleText.setText(items.get(position));
        // Box states are restored from the zone only when a connection and a zone at this index
        // exist; any nonzero byte counts as checked.
        if(ActivityLiveView_v3.cameraConnection!=null) {
            if( ActivityLiveView_v3.cameraConnection.alarmZones.get(position)!=null) {
                holder.checkBox1.setChecked(ActivityLiveView_v3.cameraConnection.alarmZones.get(position).getFrameRate() !=0);
                holder.checkBox2.setChecked(ActivityLiveView_v3.cameraConnection.alarmZones.get(position).getFrameHeight() != 0);
            }
        }

        return convertView;
    }

    /**
     * Child views of one inflated row, kept in the row's tag for reuse.
     */
    public final class AlarmSettingViewHolder {
        public TextView titleText;//topic
        public CheckBox checkBox1;
        public CheckBox checkBox2;
        public ImageView arrowImage;//right arrow
    }
}
