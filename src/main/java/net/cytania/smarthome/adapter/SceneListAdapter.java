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

import com.p2p.protocol.AuthSession;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.DeviceSettings;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraSession;
import net.cytania.smarthome.R;

public class SceneListAdapter extends BaseAdapter {
    private Context context = null;
    private ActivityLiveView_v3 liveView = null;
    private LayoutInflater inflater = null;
    private int selectedIndex = -1;
    private CameraSession data = null;
    private int[][] itemTypes = null;

    public SceneListAdapter(Context context, ActivityLiveView_v3 liveView, CameraSession data, int[][] itemTypes) {
        this.context = context;
        this.liveView = liveView;
        this.data = data;
        this.itemTypes = itemTypes;
        inflater =  LayoutInflater.from(context);
    }

    public void updateItems(int sceneId) {
        if (data == null) {return;}

        int seq = 0;
        liveView.setSceneItemCount(1);
        liveView.setSelectedSceneId(sceneId);
        seq = 1;
        //加载情景的空调
        if (! data.airConditioners.isEmpty()) {
            for (CommandFrame ads : data.airConditioners) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 40;
                    seq++;
                    break;
                }
            }
        }

        if (! data.airCleaners.isEmpty()) {
            for (CommandFrame ads : data.airCleaners) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 16;
                    seq++;
                    break;
                }
            }
        }

        if (! data.airSupplies.isEmpty()) {
            for (CommandFrame ads : data.airSupplies) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 20;
                    seq++;
                    break;
                }
            }
        }


        //加载情景的自动推杆床
        if (!data.autoBeds.isEmpty()) {
            for (CommandFrame ads : data.autoBeds) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 7;
                    seq++;
                    break;
                }
            }
        }

        //加载情景的洗衣机
        if (! data.washingMachines.isEmpty()) {
            for (CommandFrame ads : data.washingMachines) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 9;
                    seq++;
                    break;
                }
            }
        }

        //加载情景的水阀
        if (! data.waterValves.isEmpty()) {
            for (CommandFrame ads : data.waterValves) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 8;
                    seq++;
                    break;
                }
            }
        }

        if (! data.electricCurtains.isEmpty()) {
            for (CommandFrame ads : data.electricCurtains) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 27;
                    seq++;
                    break;
                }
            }
        }

        if (!data.switchPanels.isEmpty()) {
            for (CommandFrame ads : data.switchPanels) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 28;
                    seq++;
                    break;
                }
            }
        }

        if (!data.infraredAppliances.isEmpty()) {
            for (CommandFrame ads : data.infraredAppliances) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 36;
                    seq++;
                    break;
                }
            }
        }

        if (!data.floodlights.isEmpty()) {
            for (CommandFrame ads : data.floodlights) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 12;
                    seq++;
                    break;
                }
            }
        }

        if (!data.roomHeaters.isEmpty()) {
            for (CommandFrame ads : data.roomHeaters) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 505;
                    seq++;
                    break;
                }
            }
        }

        if (!data.roundBeds.isEmpty()) {
            for (CommandFrame ads : data.roundBeds) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 19;
                    seq++;
                    break;
                }
            }
        }

        if (!data.windowRollerShutters.isEmpty()) {
            for (CommandFrame ads : data.windowRollerShutters) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 506;
                    seq++;
                    break;
                }
            }
        }

        if (!data.infinityLamps.isEmpty()) {
            for (CommandFrame ads : data.infinityLamps) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 31;
                    seq++;
                    break;
                }
            }
        }

        if (!data.hvacUnits.isEmpty()) {
            for (CommandFrame ads : data.hvacUnits) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 35;
                    seq++;
                    break;
                }
            }
        }

        if (!data.switchSensors.isEmpty()) {
            for (CommandFrame ads : data.switchSensors) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 38;
                    seq++;
                    break;
                }
            }
        }

        if (!data.weatherSensors.isEmpty()) {
            for (CommandFrame ads : data.weatherSensors) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 39;
                    seq++;
                    break;
                }
            }
        }

        //加载情景智能插座
        if (!data.jackGroup1.isEmpty()) {
            for (CommandFrame ads : data.jackGroup1) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 1;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.jackGroup2.isEmpty()) {
            for (CommandFrame ads : data.jackGroup2) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 1;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.jackGroup3.isEmpty()) {
            for (CommandFrame ads : data.jackGroup3) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 0;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.jackGroup4.isEmpty()) {
            for (CommandFrame ads : data.jackGroup4) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 3;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.lamps.isEmpty()) {
            for (CommandFrame ads : data.lamps) {
                    itemTypes[seq][0] = 2;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
            }
        }

        if (!data.lampGroups.isEmpty()) {
            for (CommandFrame ads : data.lampGroups) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 13;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.dimmerLamps.isEmpty()) {
            for (CommandFrame ads : data.dimmerLamps) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 4;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.rgbLamps.isEmpty()) {
            for (CommandFrame ads : data.rgbLamps) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 14;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.curtains.isEmpty()) {
            for (CommandFrame ads : data.curtains) {
                    itemTypes[seq][0] = 5;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
            }
        }

        if (!data.doubleCurtains.isEmpty()) {
            for (CommandFrame ads : data.doubleCurtains) {
                    itemTypes[seq][0] = 25;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
            }
        }

        if (!data.rollerShutters.isEmpty()) {
            for (CommandFrame ads : data.rollerShutters) {
                    itemTypes[seq][0] = 26;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
            }
        }

        if (!data.heaters.isEmpty()) {
            for (CommandFrame ads : data.heaters) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 17;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.cameraFloodlights.isEmpty()) {
            for (DeviceSettings ads : data.cameraFloodlights) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 1000;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        if (!data.cameraAlarms.isEmpty()) {
            for (DeviceSettings ads : data.cameraAlarms) {
                if (ads.getSceneId() == sceneId) {
                    itemTypes[seq][0] = 122;
                    itemTypes[seq][1] = ads.getDeviceId();
                    seq++;
                }
            }
        }

        //获得结果后设置
        liveView.setSceneItemCount(seq);
        liveView.getScenePagerAdapter().refresh();
        liveView.getViewPager().setAdapter(liveView.getScenePagerAdapter());

        if (seq > 1) {
            liveView.getViewPager().setCurrentItem(1);
        }
    }

    @Override
    public int getCount() {
        if (data == null) { return 0; }
        return data.scenes.size();
    }

    @Override
    public Object getItem(int i) {
        if (data == null) { return null; }
        return data.scenes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(int index, View view, ViewGroup group) {
        SceneViewHolder holder = null;
        final AuthSession as = (AuthSession)getItem(index);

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
        if (as.getType() == 1) {
            holder.name.setText(R.string.fsk_room_default);
        } else {
            holder.name.setText(as.getName());
        }
        //设置场景的点击响应
        holder.name.setTag(as.getSceneId());
        holder.name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Integer value = (Integer)(view.getTag());
                if (data == null) { return; }

                AuthSession as = null;
                for (AuthSession ads : data.scenes) {
                    if (ads.getSceneId() == value) {
                        as = ads;
                        break;
                    }
                }

                if (as == null) {return;}

                updateItems(value);

            }
        });

        holder.icon.setText(R.string.ifont_lv_sce_area);
        //设置场景的点击响应
        holder.icon.setTag(as.getSceneId());
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer value = (Integer)(v.getTag());
                if (data == null) { return; }

                AuthSession as = null;
                for (AuthSession ads : data.scenes) {
                    if (ads.getSceneId() == value) {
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
    public final class SceneViewHolder{
        public TextView icon;
        public TextView name;
    }

}
