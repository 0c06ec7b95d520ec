/*
 * Lists the rooms of a CameraConnection and rebuilds the live view's sub-pages for a room when its
 * name or icon is tapped. updateItems first stores the room id as the live view's selected token,
 * which DeviceListAdapter reads to filter its rows. It then fills the shared itemTypes table from
 * row 1 on, adding one entry per device group, or per matching device or zone, whose token or
 * sensor type equals the room id. Finally it sets the sub-page count to the rows used plus one,
 * refreshes and reattaches the sub pager adapter, and moves to page 1 when anything matched.
 */
package net.cytania.smarthome.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p2p.protocol.Room;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.DeviceSettings;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.R;

public class SceneListAdapter extends BaseAdapter {
    private Context context = null;
    private ActivityLiveView_v3 liveView = null;
    private LayoutInflater inflater = null;
    private int selectedIndex = -1;
    private CameraConnection data = null;
    /**
     * Table supplied by the caller. Column 0 holds a type code; for per-device rows, column 1
     * holds a device or zone id. updateItems writes from row 1 onward and never writes row 0.
     */
    private int[][] itemTypes = null;

    public SceneListAdapter(Context context, ActivityLiveView_v3 liveView, CameraConnection data, int[][] itemTypes) {
        this.context = context;
        this.liveView = liveView;
        this.data = data;
        this.itemTypes = itemTypes;
        inflater =  LayoutInflater.from(context);
    }

    /**
     * sceneId is the room id from a tapped row. It is compared with each frame's token and with
     * each zone's sensor type.
     */
    public void updateItems(int sceneId) {
        if (data == null) {return;}

        // itemTypes needs one row per match plus row 0, or these writes throw
        // ArrayIndexOutOfBoundsException. Rows past the final seq are not cleared and keep values
        // from earlier calls.
        int seq = 0;
        // The page count is set to 1 before scanning and seq starts at 1, so page 0 is always
        // counted while itemTypes row 0 is left alone.
        liveView.setSubPageCount(1);
        // DeviceListAdapter.getCount and getItem read this token, so the device list filters to
        // this room while the control button value is 5.
        liveView.setSelectedToken(sceneId);
        seq = 1;
        //加载情景的空调
        if (! data.irLightItems.isEmpty()) {
            for (CommandFrame ads : data.irLightItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 40;
                    seq++;
                    break;
                }
            }
        }

        // The order of these blocks, not the code values, decides the row order and so the order
        // of the sub-pages.
        if (! data.lampItems.isEmpty()) {
            for (CommandFrame ads : data.lampItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 16;
                    seq++;
                    break;
                }
            }
        }

        if (! data.colorLampItems.isEmpty()) {
            for (CommandFrame ads : data.colorLampItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 20;
                    seq++;
                    break;
                }
            }
        }


        //加载情景的自动推杆床
        if (!data.switchItems.isEmpty()) {
            for (CommandFrame ads : data.switchItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 7;
                    seq++;
                    break;
                }
            }
        }

        //加载情景的洗衣机
        if (! data.outletItems.isEmpty()) {
            for (CommandFrame ads : data.outletItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 9;
                    seq++;
                    break;
                }
            }
        }

        //加载情景的水阀
        if (! data.curtainItems.isEmpty()) {
            for (CommandFrame ads : data.curtainItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 8;
                    seq++;
                    break;
                }
            }
        }

        if (! data.rollGateItems.isEmpty()) {
            for (CommandFrame ads : data.rollGateItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 27;
                    seq++;
                    break;
                }
            }
        }

        // Same autoBedItems list that DeviceListAdapter shows. Code 28 is added once when any bed
        // frame has this token.
        if (!data.autoBedItems.isEmpty()) {
            for (CommandFrame ads : data.autoBedItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 28;
                    seq++;
                    break;
                }
            }
        }

        if (!data.bedItems.isEmpty()) {
            for (CommandFrame ads : data.bedItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 36;
                    seq++;
                    break;
                }
            }
        }

        if (!data.valveItems.isEmpty()) {
            for (CommandFrame ads : data.valveItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 12;
                    seq++;
                    break;
                }
            }
        }

        if (!data.windowItems.isEmpty()) {
            for (CommandFrame ads : data.windowItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 505;
                    seq++;
                    break;
                }
            }
        }

        if (!data.feederItems.isEmpty()) {
            for (CommandFrame ads : data.feederItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 19;
                    seq++;
                    break;
                }
            }
        }

        if (!data.ventItems.isEmpty()) {
            for (CommandFrame ads : data.ventItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 506;
                    seq++;
                    break;
                }
            }
        }

        if (!data.wirelessChargerItems.isEmpty()) {
            for (CommandFrame ads : data.wirelessChargerItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 31;
                    seq++;
                    break;
                }
            }
        }

        if (!data.voiceControlItems.isEmpty()) {
            for (CommandFrame ads : data.voiceControlItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 35;
                    seq++;
                    break;
                }
            }
        }

        if (!data.controlPanelItems.isEmpty()) {
            for (CommandFrame ads : data.controlPanelItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 38;
                    seq++;
                    break;
                }
            }
        }

        if (!data.irRelayItems.isEmpty()) {
            for (CommandFrame ads : data.irRelayItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 39;
                    seq++;
                    break;
                }
            }
        }

        //加载情景智能插座
        if (!data.airConditionerItems.isEmpty()) {
            // Second group: there is no break, so every matching frame gets its own row with its
            // id in column 1. airConditionerItems and dimmerItems both use code 1 and differ only
            // by that id.
            for (CommandFrame ads : data.airConditionerItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 1;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.dimmerItems.isEmpty()) {
            for (CommandFrame ads : data.dimmerItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 1;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.televisionItems.isEmpty()) {
            for (CommandFrame ads : data.televisionItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 0;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.setTopBoxItems.isEmpty()) {
            for (CommandFrame ads : data.setTopBoxItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 3;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.dvdItems.isEmpty()) {
            for (CommandFrame ads : data.dvdItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 2;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.iptvItems.isEmpty()) {
            for (CommandFrame ads : data.iptvItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 13;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.fanItems.isEmpty()) {
            for (CommandFrame ads : data.fanItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 4;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.stereoItems.isEmpty()) {
            for (CommandFrame ads : data.stereoItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 14;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.projectorItems.isEmpty()) {
            for (CommandFrame ads : data.projectorItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 5;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.robotVacuumItems.isEmpty()) {
            for (CommandFrame ads : data.robotVacuumItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 25;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.blindItems.isEmpty()) {
            for (CommandFrame ads : data.blindItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 26;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.dehumidifierItems.isEmpty()) {
            for (CommandFrame ads : data.dehumidifierItems) {
                if (ads.getToken() == sceneId) {
                    itemTypes[seq][0] = 17;
                    itemTypes[seq][1] = ads.getId();
                    seq++;
                }
            }
        }

        if (!data.alarmZones.isEmpty()) {
            // Zones are matched on getSensorType instead of a token and store getZoneId in column
            // 1; alarm zones use code 1000 and health zones 122.
            for (DeviceSettings ads : data.alarmZones) {
                if (ads.getSensorType() == sceneId) {
                    itemTypes[seq][0] = 1000;
                    itemTypes[seq][1] = ads.getZoneId();
                    seq++;
                }
            }
        }

        if (!data.healthZones.isEmpty()) {
            for (DeviceSettings ads : data.healthZones) {
                if (ads.getSensorType() == sceneId) {
                    itemTypes[seq][0] = 122;
                    itemTypes[seq][1] = ads.getZoneId();
                    seq++;
                }
            }
        }

        //获得结果后设置
        liveView.setSubPageCount(seq);
        // Example: room 4 with one lamp and two televisions (ids 11 and 12) on token 4 fills rows
        // 1 = [16, old value], 2 = [0, 11] and 3 = [0, 12], so seq and the page count are 4. The
        // adapter is notified and then set on the pager again, so the pager rebuilds its pages
        // from the new count.
        liveView.getSubPagerAdapter().notifyDataSetChanged();
        liveView.getSubPager().setAdapter(liveView.getSubPagerAdapter());

        // With seq 1 nothing matched and the pager stays where setAdapter left it; otherwise page
        // 1, the first matched entry, is shown.
        if (seq > 1) {
            liveView.getSubPager().setCurrentItem(1);
        }
    }

    @Override
    public int getCount() {
        if (data == null) { return 0; }
        // Rows here are rooms; null data gives an empty list.
        return data.rooms.size();
    }

    @Override
    public Object getItem(int i) {
        if (data == null) { return null; }
        return data.rooms.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(int index, View view, ViewGroup group) {
        SceneViewHolder holder = null;
        final Room as = (Room)getItem(index);

        // On inflation the layout's timer icon is hidden. Nothing shows it again, so recycled rows
        // keep it hidden.
        if(view == null){
            view = inflater.inflate(R.layout.lv_scene_item, null);
            holder = new SceneViewHolder();
            holder.icon = (TextView) view.findViewById(R.id.item_icon);
            holder.icon.setTypeface(ActivityMain.cytaniaTypeface);
            holder.icon.setClickable(true);
            holder.name = (TextView) view.findViewById(R.id.item_name);
            holder.name.setClickable(true);
            ImageView timeIcon = (ImageView) view.findViewById(R.id.item_icon_time);
            timeIcon.setVisibility(View.INVISIBLE);

            view.setTag(holder);
        }else{
            holder = (SceneViewHolder) view.getTag();
        }

        //设置场景的显示标题，如果是默认场景则使用当地语言显示默认
        if (as.getKind() == 1) {
            holder.name.setText(R.string.fsk_room_default);
        } else {
            holder.name.setText(as.getName());
        }
        //设置场景的点击响应
        holder.name.setTag(as.getId());
        // A new listener is attached on every bind, with the room id in the name's tag. The click
        // looks the room up again in data.rooms, so tapping a row whose room has gone does
        // nothing; the Integer tag is unboxed for the comparison.
        holder.name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Integer value = (Integer)(view.getTag());
                if (data == null) { return; }

                Room as = null;
                for (Room ads : data.rooms) {
                    if (ads.getId() == value) {
                        as = ads;
                        break;
                    }
                }

                if (as == null) {return;}

                updateItems(value);

            }
        });

        // The icon gets the same id tag and the same lookup as the name, so a tap on either ends
        // in updateItems with the room id.
        holder.icon.setText(R.string.ifont_lv_sce_area);
        //设置场景的点击响应
        holder.icon.setTag(as.getId());
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer value = (Integer)(v.getTag());
                if (data == null) { return; }

                Room as = null;
                for (Room ads : data.rooms) {
                    if (ads.getId() == value) {
                        as = ads;
                        break;
                    }
                }

                if (as == null) {return;}

                updateItems(value);
            }
        });
        return view;
    }
    /**
     * Keeps only the two views bound on every row; the timer icon is not held because it is only
     * hidden once, at inflation.
     */
    public final class SceneViewHolder{
        public TextView icon;
        public TextView name;
    }

}
