/*
 * Shows one device panel or device list inside the live view, picked by a row of the object table
 * that the live view supplies, and lets the user reorder control buttons. onCreateView reads a row
 * index from the arguments and takes the type code and device id from that row. It then either
 * builds a remote-control panel for one device found in the session's lists, or a list view backed
 * by an adapter for that type. Those adapters are kept in fields so notifyTypeChanged can later
 * refresh the one that matches a type code. In the sort view, two buttons swap entries in the
 * session's ordering arrays around curTypeIndex, which list item clicks set.
 */
package net.cytania.smarthome.remote;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.IntEncoder;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.R;
import net.cytania.smarthome.adapter.AlarmListAdapter;
import net.cytania.smarthome.adapter.AlarmZoneAdapter;
import net.cytania.smarthome.adapter.AlarmZoneAdapter2;
import net.cytania.smarthome.adapter.AlarmZoneAdapter3;
import net.cytania.smarthome.adapter.ColorLampListAdapter;
import net.cytania.smarthome.adapter.ControlPanelAdapter;
import net.cytania.smarthome.adapter.CurtainAdapter;
import net.cytania.smarthome.adapter.DeviceListAdapter;
import net.cytania.smarthome.adapter.FeederAdapter;
import net.cytania.smarthome.adapter.FingerprintLockAdapter;
import net.cytania.smarthome.adapter.FingerprintLockAdapter2;
import net.cytania.smarthome.adapter.IrLightAdapter;
import net.cytania.smarthome.adapter.IrRelayAdapter;
import net.cytania.smarthome.adapter.LampAdapter;
import net.cytania.smarthome.adapter.LampListAdapter;
import net.cytania.smarthome.adapter.LiveSceneAdapter;
import net.cytania.smarthome.adapter.SceneListAdapter;
import net.cytania.smarthome.adapter.SceneListAdapter2;
import net.cytania.smarthome.adapter.SoundAdapter;
import net.cytania.smarthome.adapter.SwitchListAdapter;
import net.cytania.smarthome.adapter.ValveAdapter;
import net.cytania.smarthome.adapter.VentAdapter;
import net.cytania.smarthome.adapter.VoiceRecogAdapter;
import net.cytania.smarthome.adapter.WlChargerAdapter;
import net.cytania.smarthome.adapter.ZoneListAdapter;

/**
 * The lint check is suppressed because the fragment gets its session, live view and area table
 * through a constructor. Only the object-table row index travels in the arguments bundle.
 */
@SuppressLint("ValidFragment")
public class DeviceFragment extends Fragment {
    /**
     * Arguments key for the row index into the live view's object table. onCreateView reads it and
     * uses it as the first subscript, so the caller must put an in-range int under this key before
     * the view is created.
     */
    public final String objectKey = "object1";
    /**
     * Area table handed over by the constructor. It is only used to build the area list adapter
     * for type 502.
     */
    private int[][] areaInfo;

    /**
     * One field for each list adapter that onCreateView may build. notifyTypeChanged refreshes
     * them by type code and skips any that are still null, which covers every adapter except the
     * one for the type shown.
     */
    private CurtainAdapter curtainAdapter;
    private SceneListAdapter2 sceneAdapter;
    private AlarmZoneAdapter alarmAdapter;
    private AlarmZoneAdapter3 babyNurseAdapter;
    private SoundAdapter soundAdapter;
    /**
     * Declared as BaseAdapter because showSwitchList stores a SwitchListAdapter here for both
     * switches (type 7) and outlets (type 9).
     */
    private BaseAdapter switchAdapter = null;
    private FingerprintLockAdapter doorLockAdapter;
    private ValveAdapter valveAdapter;
    private FeederAdapter feederAdapter;
    private LampListAdapter adjLightAdapter;
    private ColorLampListAdapter colorLightAdapter;
    private LampAdapter doorWindowAdapter;
    private AlarmZoneAdapter2 humidAdapter;
    private DeviceListAdapter autoBedAdapter;
    private WlChargerAdapter chargerAdapter;
    private FingerprintLockAdapter2 fingerprintAdapter;
    private ControlPanelAdapter controlPanelAdapter;
    private IrRelayAdapter irRelayAdapter;
    private IrLightAdapter irLightAdapter;
    private VentAdapter ventAdapter;
    private VoiceRecogAdapter voiceRecogAdapter;
    /**
     * Adapter of the button sort list (type 1004). The ascend and descend handlers refresh it
     * after every swap.
     */
    private LiveSceneAdapter sortAdapter;
    private SceneListAdapter areaAdapter;
    private ZoneListAdapter ecoAdapter;
    
    /**
     * Loaded from resources in onCreateView the first time it runs and reused later.
     */
    private String[] smartDeviceNames = null;
    /**
     * Alarm device names used by getListTitle. It must be loaded before getListTitle runs;
     * onCreateView does this before its switch.
     */
    private String[] alarmDeviceNames = null;
    /**
     * Device record found by id in one of the session's device lists. It is set back to null when
     * the device is missing or when the command sent on opening fails, and then no panel is built.
     */
    private CommandFrame selectedDevice = null;
    /**
     * View returned by onCreateView. If no branch inflates a layout, it keeps its earlier value,
     * which is null on a new instance.
     */
    private View rootView = null;
    /**
     * Alarm type shown by this fragment. notifyTypeChanged refreshes the alarm adapter only when
     * the type it is given equals this value; -1 means no alarm list is shown.
     */
    private int alarmType = -1;
    /**
     * Starts as an empty 32 by 2 table and is replaced by the live view's table in onCreateView.
     * Each row holds a type code at index 0 and a device id at index 1.
     */
    private int[][] objectTable = new int[32][2];
    /**
     * Control bar built only for type 999. getControlTitle and setControlTitle do nothing useful
     * until it exists.
     */
    private LiveViewControlBar liveViewControl;
    
    /**
     * Index of the selected row in the sort list, or -1 when nothing is selected. The ascend and
     * descend handlers use it as the index into the session's ordering array for the current
     * control button, and they move it along with the entry they swap.
     */
    private int curTypeIndex = -1;

    private Context context;
    private ActivityLiveView_v3 liveView;
    private CameraConnection session;

    @SuppressLint("ValidFragment")
    public DeviceFragment(CameraConnection session_in, ActivityLiveView_v3 liveView_in, int [][]areaInfo_in) {
        super();
        context = this.getActivity();
        session = session_in;
        liveView = liveView_in;
        areaInfo = areaInfo_in;
    }

    /**
     * Light sync checkbox handler. By the time onClick runs the box has already toggled, so
     * isChecked gives the new state, which is passed to the live view.
     */
    private View.OnClickListener synchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            boolean ischecked = checkBox.isChecked();
            liveView.setLightSync(ischecked);
        }
    };

    /**
     * Moves the selected entry one place up in the ordering array that belongs to the live view's
     * current control button (0 to 6). It then pushes the new order to the live view and refreshes
     * both the sort list and the control button view.
     */
    private View.OnClickListener ascendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Vibrates before any guard, so every press gives feedback even when the move is
            // refused.
            ActivityMain.vibrator.vibrate(150);
            if(session == null)
                return;
            
            // Nothing is selected at -1, and index 0 is already at the top, so index - 1 is never
            // read below zero.
            if(curTypeIndex == -1 || curTypeIndex == 0)
                return;
            
            switch(liveView.getCtrlBtn())
            {
            case 0:
                {
                    // The selected entry's byte is used as a key, widened to int, into valueMap.
                    // The move is refused when the map has no value for it. A negative byte
                    // becomes a negative key.
                    byte tmpType = session.alarmData[curTypeIndex];
                    if(session.valueMap.get((int)tmpType) == null)
                    {
                        return;
                    }
                    
                    // Swap with the entry above while keeping the selection on the moved entry.
                    // Example: alarmData [A,B,C,D] with curTypeIndex 3 becomes [A,B,D,C] with
                    // curTypeIndex 2, so a second press moves D up again.
                    byte oldvalue = session.alarmData[curTypeIndex];
                    byte upvalue = session.alarmData[curTypeIndex-1];
                    --curTypeIndex;
                    session.alarmData[curTypeIndex] = oldvalue;
                    session.alarmData[curTypeIndex+1] = upvalue;
                    // Called after the swap so the live view stores the new order for the active
                    // button. The current button is read again here, not cached.
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    // The sort adapter exists only after the type 1004 view was built, so it is
                    // checked for null.
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    // The live view's control button list is refreshed too, so its order matches
                    // the new order.
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 1:
                {
                    // Same swap as case 0, but over zoneData, with statusMap deciding whether the
                    // entry may move.
                    byte tmpType = session.zoneData[curTypeIndex];
                    if(session.statusMap.get((int)tmpType) == null)
                    {
                        return;
                    }
                    
                    byte oldvalue = session.zoneData[curTypeIndex];
                    byte upvalue = session.zoneData[curTypeIndex-1];
                    --curTypeIndex;
                    session.zoneData[curTypeIndex] = oldvalue;
                    session.zoneData[curTypeIndex+1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 2:
                {
                    // Same swap over ruleData, gated by stateMap.
                    byte tmpType = session.ruleData[curTypeIndex];
                    if(session.stateMap.get((int)tmpType) == null)
                    {
                        return;
                    }
                    
                    byte oldvalue = session.ruleData[curTypeIndex];
                    byte upvalue = session.ruleData[curTypeIndex-1];
                    --curTypeIndex;
                    session.ruleData[curTypeIndex] = oldvalue;
                    session.ruleData[curTypeIndex+1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 3:
                {
                    // Timer entries are swapped with no map lookup, so any selected index above 0
                    // moves up.
                    byte oldvalue = session.timerData[curTypeIndex];
                    byte upvalue = session.timerData[curTypeIndex-1];
                    --curTypeIndex;
                    session.timerData[curTypeIndex] = oldvalue;
                    session.timerData[curTypeIndex+1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
                }
                break;
            case 4:
                {
                    // Same swap over sceneData, gated by extraMap.
                    byte tmpType = session.sceneData[curTypeIndex];
                    if(session.extraMap.get((int)tmpType) == null)
                    {
                        return;
                    }
                    
                    byte oldvalue = session.sceneData[curTypeIndex];
                    byte upvalue = session.sceneData[curTypeIndex-1];
                    --curTypeIndex;
                    session.sceneData[curTypeIndex] = oldvalue;
                    session.sceneData[curTypeIndex+1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 5:
                {
                    // Same swap over linkData, gated by configMap.
                    byte tmpType = session.linkData[curTypeIndex];
                    if(session.configMap.get((int)tmpType) == null)
                    {
                        return;
                    }
                    
                    byte oldvalue = session.linkData[curTypeIndex];
                    byte upvalue = session.linkData[curTypeIndex-1];
                    --curTypeIndex;
                    session.linkData[curTypeIndex] = oldvalue;
                    session.linkData[curTypeIndex+1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 6:
                {
                    // keyData may be null. In that case the index and the order stay as they are,
                    // but both views are still refreshed.
                    if(session.keyData != null)
                    {
                        byte oldvalue = session.keyData[curTypeIndex];
                        byte upvalue = session.keyData[curTypeIndex-1];
                        --curTypeIndex;
                        session.keyData[curTypeIndex] = oldvalue;
                        session.keyData[curTypeIndex+1] = upvalue;
                        liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    }
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
                }
                break;
            default:; 
            }
        }
    };

    /**
     * Mirror of the ascend handler: it moves the selected entry one place down in the active
     * ordering array, moves curTypeIndex with it, and refreshes the same views. Each case has its
     * own fixed bottom index, at which the move is refused.
     */
    private View.OnClickListener descendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityMain.vibrator.vibrate(150);
            if(session == null)
                return;
            
            // Unlike ascend, index 0 is allowed here, because the top entry can move down.
            if(curTypeIndex == -1)
                return;
            
            switch(liveView.getCtrlBtn())
            {
            case 0:
                {
                    // 17 is the bottom limit for alarmData, so index + 1 is read only while the
                    // selection is above it.
                    if(curTypeIndex == 17)
                        return;
                    byte tmpType = session.alarmData[curTypeIndex];
                    byte downType = session.alarmData[curTypeIndex + 1];
                    
                    // Both the selected entry and the one below must have a valueMap value. An
                    // entry with no value therefore cannot be passed over, and the entries without
                    // values below it stay where they are.
                    if(session.valueMap.get((int)tmpType) == null || session.valueMap.get((int)downType) == null)
                    {
                        return;
                    }
                    
                    // Despite its name, upvalue holds the entry below. Example: alarmData
                    // [A,B,C,D] with curTypeIndex 1 becomes [A,C,B,D] with curTypeIndex 2.
                    byte oldvalue = session.alarmData[curTypeIndex];
                    byte upvalue = session.alarmData[curTypeIndex+1];
                    ++curTypeIndex;
                    session.alarmData[curTypeIndex] = oldvalue;
                    session.alarmData[curTypeIndex-1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 1:
                {
                    // Bottom limit for zoneData is 16. Both neighbours must then have a statusMap
                    // value.
                    if(curTypeIndex == 16)
                        return;
                    byte tmpType = session.zoneData[curTypeIndex];
                    byte downType = session.zoneData[curTypeIndex + 1];
                    
                    if(session.statusMap.get((int)tmpType) == null || session.statusMap.get((int)downType) == null)
                    {
                        return;
                    }
                    
                    byte oldvalue = session.zoneData[curTypeIndex];
                    byte upvalue = session.zoneData[curTypeIndex+1];
                    ++curTypeIndex;
                    session.zoneData[curTypeIndex] = oldvalue;
                    session.zoneData[curTypeIndex-1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 2:
                {
                    // Bottom limit for ruleData is 9, with stateMap deciding as in the ascend
                    // handler.
                    if(curTypeIndex == 9)
                        return;
                    byte tmpType = session.ruleData[curTypeIndex];
                    byte downType = session.ruleData[curTypeIndex + 1];
                    
                    if(session.stateMap.get((int)tmpType) == null || session.stateMap.get((int)downType) == null)
                    {
                        return;
                    }
                    
                    byte oldvalue = session.ruleData[curTypeIndex];
                    byte upvalue = session.ruleData[curTypeIndex+1];
                    ++curTypeIndex;
                    session.ruleData[curTypeIndex] = oldvalue;
                    session.ruleData[curTypeIndex-1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 3:
                {
                    // Bottom limit for timerData is 5. No map check is made, the same as when
                    // moving up.
                    if(curTypeIndex == 5)
                        return;
                    
                    byte oldvalue = session.timerData[curTypeIndex];
                    byte upvalue = session.timerData[curTypeIndex+1];
                    ++curTypeIndex;
                    session.timerData[curTypeIndex] = oldvalue;
                    session.timerData[curTypeIndex-1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
                }
                break;
            case 4:
                {
                    // Bottom limit for sceneData is 4, with extraMap deciding.
                    if(curTypeIndex == 4)
                        return;
                    byte tmpType = session.sceneData[curTypeIndex];
                    byte downType = session.sceneData[curTypeIndex + 1];
                    
                    if(session.extraMap.get((int)tmpType) == null || session.extraMap.get((int)downType) == null)
                    {
                        return;
                    }
                    
                    byte oldvalue = session.sceneData[curTypeIndex];
                    byte upvalue = session.sceneData[curTypeIndex+1];
                    ++curTypeIndex;
                    session.sceneData[curTypeIndex] = oldvalue;
                    session.sceneData[curTypeIndex-1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 5:
                {
                    // Bottom limit for linkData is 13, with configMap deciding.
                    if(curTypeIndex == 13)
                        return;
                    byte tmpType = session.linkData[curTypeIndex];
                    byte downType = session.linkData[curTypeIndex + 1];
                    
                    if(session.configMap.get((int)tmpType) == null || session.configMap.get((int)downType) == null)
                    {
                        return;
                    }
                    
                    byte oldvalue = session.linkData[curTypeIndex];
                    byte upvalue = session.linkData[curTypeIndex+1];
                    ++curTypeIndex;
                    session.linkData[curTypeIndex] = oldvalue;
                    session.linkData[curTypeIndex-1] = upvalue;
                    liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
    
                }
                break;
            case 6:
                {
                    // Bottom limit for keyData is 4. The swap is skipped when keyData is null, but
                    // the views are still refreshed.
                    if(curTypeIndex == 4)
                        return;
                    
                    if(session.keyData != null)
                    {
                        byte oldvalue = session.keyData[curTypeIndex];
                        byte upvalue = session.keyData[curTypeIndex+1];
                        ++curTypeIndex;
                        session.keyData[curTypeIndex] = oldvalue;
                        session.keyData[curTypeIndex-1] = upvalue;
                        liveView.updateSortOrder(session, liveView.getCtrlBtn());
                    }
                    
                    if(sortAdapter != null)
                        sortAdapter.notifyDataSetChanged();
                    
                    if(liveView.getControlButtonView() != null)
                        liveView.getControlButtonView().notifyDataSetChanged();
                }
                break;
            default:; 
            }
        }
    };
    
    /**
     * Maps a type code to a list heading. Some codes use a string resource and others use an entry
     * of alarmDeviceNames. Returns null for codes it does not list, and setText then shows no
     * heading.
     */
    private String getListTitle(int type)
    {
        // Stays 0 only on the default path, which returns before getString is called.
        int titleID = 0;
        switch (type) {
            case 8:
                titleID = R.string.fsk_curtain_list;
                break;
            case 11:
                titleID = R.string.fsk_door_lock_list;
                break;
            case 12:
                titleID = R.string.fsk_valve_list;
                break;
            case 16:
                titleID = R.string.fsk_light_list;
                break;
            case 19:
                titleID = R.string.fsk_valve_feed_list;
                break;
            case 27:
                titleID = R.string.fsk_roll_door_list;
                break;
            case 28:
                titleID = R.string.fsk_autobed_list;
                break;
            case 31:
                titleID = R.string.fsk_wlcharger_list;
                break;
            case 35:
                titleID = R.string.fsk_vocreg_list;
                break;
            case 38:
                titleID = R.string.fsk_ctrlpanel_list;
                break;
            case 39:
                titleID = R.string.fsk_ir_relay_list;
                break;
            case 40:
                titleID = R.string.fsk_ir_light_list;
                break;
                
            // Codes do not map to array positions in order. For example, 101 takes entry 3 while
            // 102 takes entry 2, so a change to the resource array must keep these pairs in line.
            case 18:
                return alarmDeviceNames[0];
            case 100:
                return alarmDeviceNames[1];
            case 101:
                return alarmDeviceNames[3];
            case 102:
                return alarmDeviceNames[2];
            case 103:
                return alarmDeviceNames[9];
            case 104:
                return alarmDeviceNames[8];
            case 105:
                return alarmDeviceNames[12];
            case 106:
                return alarmDeviceNames[11];
            case 107:
                return alarmDeviceNames[10];
            case 109:
                return alarmDeviceNames[4];
            case 112:
                return alarmDeviceNames[16];
                
            case 120:
                return alarmDeviceNames[13];
            // Codes 121 and 128 share entry 14, so both lists get the same heading.
            case 121:
            case 128:
                return alarmDeviceNames[14];
            case 132:
                return alarmDeviceNames[17];
                
            case 122:
                titleID = R.string.txt_health_bed_wet;
                break;
            case 124:
                titleID = R.string.txt_health_cry;
                break;
                
            case 33:
                return alarmDeviceNames[7];
            case 34:
                return alarmDeviceNames[15];
                
            case 1000:
                titleID = R.string.txt_alarm_dev_list;
                break;
            case 502:
                titleID = R.string.txt_area_list;
                break;
            case 501:
                titleID = R.string.txt_scene_list;
                break;
            case 505:
                titleID = R.string.fsk_door_window_list;
                break;
            case 506:
                titleID = R.string.fsk_fan_list;
                break;
                
            case 1100:
                titleID = R.string.txt_eco_illum;
                break;
            case 1101:
                titleID = R.string.txt_eco_ac;
                break;
            case 1102:
                titleID = R.string.txt_eco_floor_heating;
                break;
            case 1103:
                titleID = R.string.txt_eco_dehumid;
                break;
                
            default:
                return null;
        }
        // Reached only after a case has set a resource id, so getString always receives a real id.
        return getString(titleID);
    }
    
    
    /**
     * Fills the already inflated list layout with switch rows (type 0) or outlet rows (any other
     * value). It also shows the two scene columns in the custom icon font. rootView must be
     * inflated before this is called, or the view lookups fail.
     */
    private void showSwitchList(int type)
    {
        // The log text is the same for both switch kinds.
        Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_SWITCH");
        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
        if (list_name != null) {
            // Only 0 picks the switch heading. Case 9 passes 1 and gets the outlet heading.
            int titleID = (type == 0)? R.string.fsk_switch_list: R.string.fsk_outlet_list;
            list_name.setText(getString(titleID));
        }

        // The scene on/off headers are hidden in the shared list layout by default and made
        // visible only for switch lists.
        TextView tv_scene_on = (TextView) rootView.findViewById(R.id.tv_scene_on);
        if (tv_scene_on != null) {
            tv_scene_on.setVisibility(View.VISIBLE);
            tv_scene_on.setTypeface(ActivityMain.cytaniaTypeface);
        }
        TextView tv_scene_off = (TextView) rootView.findViewById(R.id.tv_scene_off);
        if(tv_scene_off != null) {
            tv_scene_off.setVisibility(View.VISIBLE);
            tv_scene_off.setTypeface(ActivityMain.cytaniaTypeface);
        }

        // A new adapter is built on every call, so the list never shows rows from an earlier one.
        switchAdapter = null;
        switchAdapter = new SwitchListAdapter(context, liveView, session, type);
        listView.setAdapter(switchAdapter);
    }
    
    
    /**
     * Builds the view for the object-table row named in the arguments. AV device types (0 to 5,
     * 13, 14, 17, 25) look up one device by id in the session and open its remote panel. Most
     * other types inflate the shared list layout with a type adapter. Types 999 and 1004 build the
     * control bar and the button sort list. Any other type falls back to one fixed layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // getArguments must hold an int under objectKey. A missing bundle fails when it is read
        // below.
        Bundle args = getArguments();
        // Covers the case where getActivity returned null while the constructor ran.
        if(context == null){
            context = getActivity();
        }
        
        if(smartDeviceNames == null){
            smartDeviceNames = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }
        if(alarmDeviceNames == null){
            alarmDeviceNames = getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_TYPE_LIST);
        }
        
        // The live view's table is taken each time the view is created, so the row read below is
        // current.
        objectTable = liveView.getObjectTable();
        // The row holds the device id at index 1 and the type code at index 0. For example, row
        // [0, 42] opens the TV panel for the device with id 42.
        int devId = objectTable[args.getInt(objectKey)][1];
        int type = objectTable[args.getInt(objectKey)][0];
        switch (type) {
            case 0:
            { /* ESD_TV:0 */
                Log.i("myObjectFragment", "AUTH_AV_IO_Proto.ESD_TV");
                selectedDevice = null;
                // Without a session no device can be found, so no view is built.
                if (session == null)break;
                for (CommandFrame ccf : session.televisionItems) {
                    if (ccf.getId() == devId) {
                        selectedDevice = ccf;
                        break;
                    }
                }
                // Stops when no TV has this id. rootView is then left as it was.
                if (selectedDevice == null) break;
                // Devices in mode 2 get command 118 carrying their encoded id before the panel
                // opens. A negative return counts as failure: the live view is told and no panel
                // is built.
                if(selectedDevice.getMode() == 2){
                    byte[] senddata = IntEncoder.encodeInt(devId);
                    if (session.sendCommand(118, senddata, senddata.length) < 0) {
                        selectedDevice = null;
                        liveView.onCommandFailed();
                    }
                }
                if(selectedDevice == null)
                    break;

                rootView = inflater.inflate(R.layout.tv_v5, container, false);
                // The panel is not kept in a field; the fragment holds no reference to it after
                // this line.
                new TvRemoteController(context, liveView, session, rootView, selectedDevice);   // TV_Controller.
            }
                break;
            // Air conditioner: the id is looked up first among air conditioners, then among
            // dimmers. The device kind and mode then pick one of three panels.
            case 1: {
                if (session == null)
                    break;
                selectedDevice = null;
                for (CommandFrame ac : session.airConditionerItems) {
                    if (ac.getId() == devId) {
                        selectedDevice = ac;
                        break;
                    }
                }
                // Falls back to the dimmer list only when no air conditioner matched the id.
                if(selectedDevice == null){
                    for (CommandFrame dimmer : session.dimmerItems) {
                        if (dimmer.getId() == devId) {
                            selectedDevice = dimmer;
                            break;
                        }
                    }
                    if(selectedDevice == null)
                        break;
                }
                // Kind 0x01 in mode 2 sends command 118 first and uses the trained layout. In any
                // other mode it uses the plain AC layout.
                if (selectedDevice.getKind() == 0x01) {
                    if(selectedDevice.getMode() == 2){
                        byte[] senddata = IntEncoder.encodeInt(devId);
                        if (session.sendCommand(118, senddata, senddata.length) < 0) {
                            liveView.onCommandFailed();
                            // On failure this branch leaves selectedDevice set but builds no view.
                            break;
                        }
                        rootView = inflater.inflate(R.layout.ac_trained_v3, container, false);
                        new AcControlPanel(context, liveView, session, rootView, selectedDevice);
                    }else{
                        rootView = inflater.inflate(R.layout.ac_v4, container, false);
                        new AirconPanel(context, liveView, session, rootView, selectedDevice);
                    }
                }
                else if(selectedDevice.getKind() == 23){
                    // Kind 23 gets the central AC layout. It is given the activity straight from
                    // getActivity rather than the stored context. Any other kind builds no view.
                    rootView = inflater.inflate(R.layout.ac_central, container, false);
                    new AcRemotePanel(getActivity(), liveView, session, rootView, selectedDevice);
                }
            }
            break;
            case 2: { /* ESD_DVD:2 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_DVD");
                if (session == null)break;
                // DVD: the mode 2 command is sent inside the loop as soon as the id matches. A
                // failure clears selectedDevice so the check below builds no view.
                for (CommandFrame dtc : session.dvdItems) {
                    if (dtc.getId() == devId) {
                        selectedDevice = dtc;
                        if(selectedDevice.getMode() == 2){
                            byte[] senddata = IntEncoder.encodeInt(devId);
                            if (session!=null && session.sendCommand(118, senddata, senddata.length) < 0) {
                                selectedDevice = null;
                                liveView.onCommandFailed();
                            }
                        }
                        break;
                    }
                }
                // Unlike the TV case, selectedDevice is not cleared before the loop, so this check
                // relies on its value when the loop finds nothing.
                if(selectedDevice == null)
                    break;
                
                rootView = inflater.inflate(R.layout.dvd_v5, container, false);
                new DvdTvPanel(context, liveView, session, rootView, selectedDevice);  //DVD_Controller
            }
                break;
            case 3: { /* ESD_STB:3 */
                // Set-top box: same lookup and mode 2 command as the TV. It uses the same tv_v5
                // layout but a different panel class.
                Log.i("myObjectFragment", "AUTH_AV_IO_Proto.ESD_STB");
                selectedDevice = null;
                if (session == null)break;
                for (CommandFrame ccf : session.setTopBoxItems) {
                    if (ccf.getId() == devId) {
                        selectedDevice = ccf;
                        break;
                    }
                }
                if (selectedDevice == null) break;
                if(selectedDevice.getMode() == 2){
                    byte[] senddata = IntEncoder.encodeInt(devId);
                    if (session!=null && session.sendCommand(118, senddata, senddata.length) < 0) {
                        selectedDevice = null;
                        liveView.onCommandFailed();
                    }
                }
                if(selectedDevice == null)
                    break;
                
                rootView = inflater.inflate(R.layout.tv_v5, container, false);
                new TvRemotePanel2(context, liveView, session, rootView, selectedDevice);
            }
                break;
            case 4: { /* ESD_FAN:4 */
                // Fan: same lookup, mode 2 command and failure handling as the TV, with the fan
                // layout.
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_FAN");
                selectedDevice = null;
                if (session == null)break;
                for (CommandFrame dtc : session.fanItems) {
                    if (dtc.getId() == devId) {
                        selectedDevice = dtc;
                        break;
                    }
                }
                if (selectedDevice == null) break;
                if(selectedDevice.getMode() == 2){
                    byte[] senddata = IntEncoder.encodeInt(devId);
                    if (session.sendCommand(118, senddata, senddata.length) < 0) {
                        selectedDevice = null;
                        liveView.onCommandFailed();
                    }
                }
                if(selectedDevice == null)
                    break;
                
                rootView = inflater.inflate(R.layout.fan_v4, container, false);
                new FanControls(context, liveView, session, rootView, selectedDevice); //FAN_Controller
            }
                break;
            case 5: { /* ESD_PROJECT:5 */
                // Projector: the command is sent inside the loop as in the DVD case.
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_PROJECT");
                if (session == null)break;
                for (CommandFrame dtc : session.projectorItems) {
                    if (dtc.getId() == devId) {
                        selectedDevice = dtc;
                        if(selectedDevice.getMode() == 2){
                            byte[] senddata = IntEncoder.encodeInt(devId);
                            if (session.sendCommand(118, senddata, senddata.length) < 0) {
                                selectedDevice = null;
                                liveView.onCommandFailed();
                            }
                        }
                        break;
                    }
                }
                if(selectedDevice == null)
                    break;
                
                rootView = inflater.inflate(R.layout.project, container, false);
                new ProjectorPanel(context, liveView, session, rootView, selectedDevice);
            }
                break;
            case 7:
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_SWITCH");
                // The list layout must be inflated before showSwitchList, because that method
                // looks up its views in rootView.
                rootView = inflater.inflate(R.layout.listview, container, false);
                showSwitchList(0);
                break; /* ESD_SWITCH:7 */
            case 8: {
                /* curtain:8 */
                Log.i("MyObjectFragment", "curtain:" + type);
                // Curtains (8) and roll doors (27) share CurtainAdapter. The type is passed in and
                // also written to deviceType.
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                curtainAdapter = null;
                curtainAdapter = new CurtainAdapter(context, liveView, session, type);
                // deviceType gets the same type value the constructor just received.
                curtainAdapter.deviceType = type;
                listView.setAdapter(curtainAdapter);
            }
                break;
            case 9:
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_POWER_OUTLET");
                rootView = inflater.inflate(R.layout.listview, container, false);
                showSwitchList(1);
                break; /* ESD_POWER_OUTLET:9 */
            case 11: {
                /* ESD_DOORLOCK:11 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_DOORLOCK");
                // Door locks, valves and the list types below all follow one pattern: inflate the
                // shared list layout, set the heading from getListTitle, build the adapter and
                // keep it for notifyTypeChanged.
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                doorLockAdapter = null;
                doorLockAdapter = new FingerprintLockAdapter(context, liveView, session);
                listView.setAdapter(doorLockAdapter);
            }
                break;
            case 12: {
                /* ESD_VALVE:12 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_VALVE");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                valveAdapter = null;
                valveAdapter = new ValveAdapter(context, liveView, session);
                listView.setAdapter(valveAdapter);
            }
                break;
            case 13: { /* ESD_IPTV:13 */
                // IPTV: command sent inside the loop. The older tv_v3 layout is used with
                // TvRemotePanel.
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_IPTV");
                if (session == null)break;
                for (CommandFrame dtc : session.iptvItems) {
                    if (dtc.getId() == devId) {
                        selectedDevice = dtc;
                        if(selectedDevice.getMode() == 2){
                            byte[] senddata = IntEncoder.encodeInt(devId);
                            if (session!=null && session.sendCommand(118, senddata, senddata.length) < 0) {
                                selectedDevice = null;
                                liveView.onCommandFailed();
                            }
                        }
                        break;
                    }
                }
                if(selectedDevice == null)
                    break;
                
                rootView = inflater.inflate(R.layout.tv_v3, container, false);
                new TvRemotePanel(context, liveView, session, rootView, selectedDevice);
            }
                break;
            case 14: { /* ESD_STEREO:14 */
                // Stereo: same lookup and mode 2 command pattern, with the stereo layout.
                Log.i("myObjectFragment", "AUTH_AV_IO_Proto.ESD_STEREO");
                if (session == null)break;
                for (CommandFrame dtc : session.stereoItems) {
                    if (dtc.getId() == devId) {
                        selectedDevice = dtc;
                        if(selectedDevice.getMode() == 2){
                            byte[] senddata = IntEncoder.encodeInt(devId);
                            if (session!=null && session.sendCommand(118, senddata, senddata.length) < 0) {
                                selectedDevice = null;
                                liveView.onCommandFailed();
                            }
                        }
                        break;
                    }
                }
                if(selectedDevice == null)
                    break;
                
                rootView = inflater.inflate(R.layout.stereo, container, false);
                new StereoPanel(context, liveView, session, rootView, selectedDevice);
            }
                break;
            case 16: { /* ESD_ADJLAMP:16 */
                Log.i("myObjectFragment", "AUTH_AV_IO_Proto.ESD_ADJLAMP");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    // Sets the same light list heading that getListTitle(16) would return, using
                    // the stored context.
                    list_name.setText(context.getString(R.string.fsk_light_list));
                }

                // The sync checkbox is hidden in the shared list layout. For dimmable lights it is
                // shown unchecked, and the live view's sync flag is set to false at the same time,
                // so box and flag start out matching.
                CheckBox adjlight_synch = (CheckBox) rootView.findViewById(R.id.adjlight_synch);
                if(adjlight_synch != null){
                    adjlight_synch.setVisibility(View.VISIBLE);
                    adjlight_synch.setChecked(false);
                    liveView.setLightSync(false);
                    adjlight_synch.setOnClickListener(synchClickListener);
                }
                
                adjLightAdapter = null;
                adjLightAdapter = new LampListAdapter(context, liveView, session);
                listView.setAdapter(adjLightAdapter);
            }
                break;
            case 17: { /* ESD_HUMIDIFIER:17 */
                // Dehumidifier: command sent inside the loop, then the dehumidifier panel.
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_HUMIDIFIER");
                if (session == null)break;
                for (CommandFrame dtc : session.dehumidifierItems) {
                    if (dtc.getId() == devId) {
                        selectedDevice = dtc;
                        if(selectedDevice.getMode() == 2){
                            byte[] senddata = IntEncoder.encodeInt(devId);
                            if (session!=null && session.sendCommand(118, senddata, senddata.length) < 0) {
                                selectedDevice = null;
                                liveView.onCommandFailed();
                            }
                        }
                        break;
                    }
                }
                if(selectedDevice == null)
                    break;
                
                rootView = inflater.inflate(R.layout.dehum, container, false);
                new DehumidifierPanel(context, liveView, session, rootView, selectedDevice);
            }
                break;
            case 18:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 109:
            case 112:
            case 120:
            case 121:
            // Every alarm code listed above shares one list built by AlarmZoneAdapter with the
            // type passed in. The heading comes from alarmDeviceNames through getListTitle.
            case 132:{/*Alarm*/
            
                Log.i("MyObjectFragment", "Alarm, type:" + type);
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView2 = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name2 = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name2 != null) {
                    list_name2.setText(getListTitle(type));
                }
                // Remembered so that notifyTypeChanged refreshes this list only for the same alarm
                // type.
                alarmType = type;
                alarmAdapter = null;
                alarmAdapter = new AlarmZoneAdapter(context, liveView, session, type);
                listView2.setAdapter(alarmAdapter);
            }
                break;
            case 19: { /* ESD_FEEDER:19 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_FEEDER");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView)rootView.findViewById(R.id.tv_list_name);
                if(list_name != null){
                    list_name.setText(getListTitle(type));
                }
                
                feederAdapter = null;
                feederAdapter = new FeederAdapter(context, liveView, session);
                listView.setAdapter(feederAdapter);
            }
                break;
            case 20: {
                /* ESD_COLOR_ADJLAMP:20 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_COLOR_ADJLAMP");
                // Colour lamps get the same sync checkbox setup as dimmable lamps, so both light
                // lists share the live view's sync flag.
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getString(R.string.fsk_light_list));
                }
                
                CheckBox adjlight_synch = (CheckBox) rootView.findViewById(R.id.adjlight_synch);
                if(adjlight_synch != null){
                    adjlight_synch.setVisibility(View.VISIBLE);
                    adjlight_synch.setChecked(false);
                    liveView.setLightSync(false);
                    adjlight_synch.setOnClickListener(synchClickListener);
                }

                colorLightAdapter = null;
                colorLightAdapter = new ColorLampListAdapter(context, liveView, session);
                listView.setAdapter(colorLightAdapter);
            }
                break;
            case 25:
            {/* ESD_DROID_SWEEP:25 */
                // Robot vacuum: same lookup and command pattern as the TV. Its view is the sweep
                // layout driven by AlarmDialog.
                Log.i("myObjectFragment", "AUTH_AV_IO_Proto.ESD_DROID_SWEEP");
                selectedDevice = null;
                if (session == null)break;
                for (CommandFrame ccf : session.robotVacuumItems) {
                    if (ccf.getId() == devId) {
                        selectedDevice = ccf;
                        break;
                    }
                }
                if (selectedDevice == null) break;
                if(selectedDevice.getMode() == 2){
                    byte[] senddata = IntEncoder.encodeInt(devId);
                    if (session!=null && session.sendCommand(118, senddata, senddata.length) < 0) {
                        selectedDevice = null;
                        liveView.onCommandFailed();
                    }
                }
                if(selectedDevice == null)
                    break;
                
                rootView = inflater.inflate(R.layout.droid_sweep, container, false);
                new AlarmDialog(context, liveView, session, rootView, selectedDevice);
            }
                break;
            case 27: {
                /* roll door:27 */
                Log.i("MyObjectFragment", "curtain:" + type);
                // Roll door reuses the curtain adapter field, so notifyTypeChanged refreshes it
                // under type 8 or 27.
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }
                
                curtainAdapter = null;
                curtainAdapter = new CurtainAdapter(context, liveView, session, type);
                curtainAdapter.deviceType = type;
                listView.setAdapter(curtainAdapter);
            }
                break;
            case 28: {
                /* ESD_AUTO_BED:28 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_AUTO_BED");
                // Auto bed uses the generic DeviceListAdapter, kept in autoBedAdapter for
                // refreshes under type 28.
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }
                
                autoBedAdapter = null;
                autoBedAdapter = new DeviceListAdapter(context, liveView, session);
                listView.setAdapter(autoBedAdapter);
            }
                break;
            case 31: { /* ESD_WIRELESS_CHARGER:31 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_WIRELESS_CHARGER");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if(list_name != null){
                    list_name.setText(getListTitle(type));
                }
                
                chargerAdapter = null;
                chargerAdapter = new WlChargerAdapter(context, liveView, session);
                listView.setAdapter(chargerAdapter);
            }
                break;
            case 33: { /* ESD_FINGERPRINT_LOCK:33 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_FINGERPRINT_LOCK");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }
                
                fingerprintAdapter = null;
                fingerprintAdapter = new FingerprintLockAdapter2(context, liveView, session);
                listView.setAdapter(fingerprintAdapter);
            }
                break;
            case 34: { /* ESD_SOUND_GENERATOR:34 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_SOUND_GENERATOR");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }
                
                soundAdapter = null;
                soundAdapter = new SoundAdapter(context, liveView, session);
                listView.setAdapter(soundAdapter);
            }
                break;
            case 35: { /* ESD_VOICE_RECOG_CTRL:35 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_VOICE_RECOG_CTRL");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }
                
                voiceRecogAdapter = null;
                voiceRecogAdapter = new VoiceRecogAdapter(context, liveView, session);
                listView.setAdapter(voiceRecogAdapter);
            }
                break;
            case 36: {
                // This bed panel gets the raw device id. No session lookup and no command 118
                // happen here.
                rootView = inflater.inflate(R.layout.bed_bugkill3, container, false);
                new BedControlPanel(getActivity(), liveView, session, rootView, devId);
            }
                break;
            case 38: { /* ESD_CONTROL_PANEL:38 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_CONTROL_PANEL");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                controlPanelAdapter = null;
                controlPanelAdapter = new ControlPanelAdapter(context, liveView, session);
                listView.setAdapter(controlPanelAdapter);
            }
                break;
            case 39: { /* ESD_IR_RELAY:39 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_IR_RELAY");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                irRelayAdapter = null;
                irRelayAdapter = new IrRelayAdapter(context, liveView, session);
                listView.setAdapter(irRelayAdapter);
            }
                break;
            case 40: { /* ESD_IR_LIGHT:40 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_IR_LIGHT");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                irLightAdapter = null;
                irLightAdapter = new IrLightAdapter(context, liveView, session);
                listView.setAdapter(irLightAdapter);
            }
                break;
            case 501: {
                /* ESD_SCENE:501 */
                Log.i("myObjectFragment", "AUTH_AV_IO_Proto.ESD_SCENE");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                sceneAdapter = null;
                sceneAdapter = new SceneListAdapter2(context, liveView, session);
                listView.setAdapter(sceneAdapter);
            }
                break;
            case 502: {
                /* ESD_AREA:502 */
                Log.i("myObjectFragment", "AUTH_AV_IO_Proto.ESD_AREA");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                // The live view's selected token is reset to -1 before the area list is built, so
                // no area starts out selected.
                liveView.setSelectedToken(-1);
                areaAdapter = null;
                // Only the area list receives the areaInfo table passed to the constructor.
                areaAdapter = new SceneListAdapter(context, liveView, session, areaInfo);
                listView.setAdapter(areaAdapter);
            }
                break;
            case 505: {
                /* ESD_DOORWINDOW_WIN:505 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_DOORWINDOW_WIN");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }
                
                doorWindowAdapter = null;
                doorWindowAdapter = new LampAdapter(context, liveView, session);
                listView.setAdapter(doorWindowAdapter);
            }
                break;
            case 506: {
                /* ESD_FAN_VENT:506 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_FAN_VENT");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                ventAdapter = null;
                ventAdapter = new VentAdapter(context, liveView, session);
                listView.setAdapter(ventAdapter);
            }
                break;
            case 1000: {
                /* ESD_ALM_DEVICE:1000 */
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_ALM_DEVICE");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }

                // This adapter is kept only in a local variable, so notifyTypeChanged has no case
                // that refreshes it.
                AlarmListAdapter adapter = new AlarmListAdapter(context, liveView, session);
                listView.setAdapter(adapter);
            }
                break;
            case 1100:
            case 1101:
            case 1102:
            case 1103:
            {   //ECO
                // All four eco codes share ZoneListAdapter, which gets the exact code.
                // getListTitle gives each code its own heading.
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getListTitle(type));
                }
                
                ecoAdapter = null;
                ecoAdapter = new ZoneListAdapter(context, liveView, session, type);
                listView.setAdapter(ecoAdapter);
            }
            break;
            case 122:
            case 124: {
                // Codes 122 and 124 share AlarmZoneAdapter3. The heading for each comes from a
                // string resource, not the alarm names array.
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.baby nurse: " + type);
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView2 = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name2 = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name2 != null) {
                    list_name2.setText(getListTitle(type));
                }
                babyNurseAdapter = null;
                babyNurseAdapter = new AlarmZoneAdapter3(context, liveView, session, type);
                listView2.setAdapter(babyNurseAdapter);
            }
                break;
            case 128:
            { /* ESD_ALM_MUD_HUMID_DET:128 */
                // Code 128 gets AlarmZoneAdapter2. Its heading shares entry 14 with code 121.
                Log.i("MyObjectFragment", "AUTH_AV_IO_Proto.ESD_ALM_MUD_HUMID_DET");
                rootView = inflater.inflate(R.layout.listview, container, false);
                ListView listView2 = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name2 = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name2 != null) {
                    list_name2.setText(getListTitle(type));
                }
                humidAdapter = null;
                humidAdapter = new AlarmZoneAdapter2(context, liveView, session, type);
                listView2.setAdapter(humidAdapter);
            }
            break;
            case 999:
                // The control bar gets this fragment and the whole object table. getControlTitle
                // and setControlTitle work only after this branch has run.
                rootView = inflater.inflate(R.layout.liveview_control_v1, container,false);
                liveViewControl = new LiveViewControlBar(this.getActivity(), liveView, this, session, rootView, objectTable);
                break;               
            case 1004:
            {
                Log.i("myObjectFragment", "AUTH_AV_IO_Proto.ESD_CTRL_BTN_SORT");
                // Button sort view. The header's two columns become ascend and descend buttons,
                // and tapping a row selects it by setting curTypeIndex.
                rootView = inflater.inflate(R.layout.sort_listview, container, false);
                ListView listView = (ListView) rootView.findViewById(R.id.list_view);
                TextView list_name = (TextView) rootView.findViewById(R.id.tv_list_name);
                if (list_name != null) {
                    list_name.setText(getString(R.string.txt_ctrl_btn_sort));
                }
                
                //上升
                TextView tv_scene_on = (TextView) rootView.findViewById(R.id.tv_scene_on);
                if (tv_scene_on != null) {
                    tv_scene_on.setText(R.string.ifont_ctrl_btn_ascend);
                    tv_scene_on.setVisibility(View.VISIBLE);
                    tv_scene_on.setTypeface(ActivityMain.cytaniaTypeface);
                    // Ascend swaps the selected entry with the one above it in the active ordering
                    // array.
                    tv_scene_on.setOnClickListener(ascendClickListener);
                }
                //下降
                TextView tv_scene_off = (TextView) rootView.findViewById(R.id.tv_scene_off);
                if(tv_scene_off != null){
                    tv_scene_off.setText(R.string.ifont_ctrl_btn_descend);
                    tv_scene_off.setVisibility(View.VISIBLE);
                    tv_scene_off.setTypeface(ActivityMain.cytaniaTypeface);
                    // Descend swaps it with the one below, within each array's fixed bottom limit.
                    tv_scene_off.setOnClickListener(descendClickListener);
                }
                sortAdapter = null;
                // The adapter gets this fragment as well, so it can read curTypeIndex.
                sortAdapter = new LiveSceneAdapter (context, liveView, this, session);
                listView.setAdapter(sortAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position becomes the array index used by the move handlers. The
                        // list is refreshed so the adapter can redraw the selection.
                        curTypeIndex = position;
                        Log.i("ActivityLiveView_v3", "m_curTypeIndex " + curTypeIndex);
                        if(sortAdapter != null)
                            sortAdapter.notifyDataSetChanged();
                    }
                });
                
            }
            break;
            default: {
                // Any unlisted type only logs the code and shows the ac_v3 layout with no
                // controller attached.
                Log.i("myObjectFragment", "func:" + objectTable[args.getInt(objectKey)][0]);
                rootView = inflater.inflate(R.layout.ac_v3, container,false);
            }
                break;
        }
        // May be null when a device branch broke out before inflating on a new instance.
        return rootView;
    }

    /**
     * Lets other classes read the sort selection; -1 means none.
     */
    public int getCurTypeIndex() {
        return curTypeIndex;
    }
    
    /**
     * Returns the control bar's defense text view, or null when this fragment is not showing the
     * control bar (type 999).
     */
    public TextView getControlTitle()
    {
        if(liveViewControl == null)
            return null;
        
        return liveViewControl.defenseText;
    }
    
    /**
     * Silently ignored unless the control bar exists, so callers need not check the fragment's
     * type first.
     */
    public void setControlTitle(String title)
    {
        if(liveViewControl == null)
            return;
        
        liveViewControl.defenseText.setText(title);
    }

    /**
     * Stores the value as given, with no range check. The move handlers use it as an array index
     * and check only their own top and bottom limits.
     */
    public void setCurTypeIndex(int curTypeIndex) {
        this.curTypeIndex = curTypeIndex;
    }

    /**
     * Refreshes the list adapter that matches a device type code. In any fragment only the adapter
     * for its own type is normally built, so the null checks make calls for other types do
     * nothing.
     */
    public void notifyTypeChanged(int type) {
        switch (type) {
            // Switches and outlets share switchAdapter, so either code refreshes it.
            case 7: //AUTH_AV_IO_Proto.ESD_SWITCH:
            case 9:{// AUTH_AV_IO_Proto.ESD_POWER_OUTLET
                if (switchAdapter != null) {
                    switchAdapter.notifyDataSetChanged();
                }
                break;
            }

            // Curtains and roll doors share curtainAdapter.
            case 8: // curtain
            case 27:{// roll door
                if (curtainAdapter != null) {
                    curtainAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 11: //AUTH_AV_IO_Proto.ESD_DOORLOCK
            {
                if (doorLockAdapter != null) {
                    doorLockAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 12: //AUTH_AV_IO_Proto.ESD_VALVE
            {
                if (valveAdapter != null) {
                    valveAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 19: //AUTH_AV_IO_Proto.ESD_FEEDER
            {
                if (feederAdapter != null) {
                    feederAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 35:{ //AUTH_AV_IO_Proto.ESD_VOICE_RECOG_CTRL
                if (voiceRecogAdapter != null) {
                    voiceRecogAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 34:{ //AUTH_AV_IO_Proto.ESD_SOUND_GENERATOR
                if (soundAdapter != null) {
                    soundAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 33:{ //AUTH_AV_IO_Proto.ESD_FINGERPRINT_LOCK
                if (fingerprintAdapter != null) {
                    fingerprintAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 31:{ //AUTH_AV_IO_Proto.ESD_WIRELESS_CHARGER
                if (chargerAdapter != null) {
                    chargerAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 28:{ //AUTH_AV_IO_Proto.ESD_AUTO_BED
                if (autoBedAdapter != null) {
                    autoBedAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 40:{ //AUTH_AV_IO_Proto.ESD_IR_LIGHT
                if (irLightAdapter != null) {
                    irLightAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 39:{ //AUTH_AV_IO_Proto.ESD_IR_RELAY
                if (irRelayAdapter != null) {
                    irRelayAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 38:{ //AUTH_AV_IO_Proto.ESD_CONTROL_PANEL
                if (controlPanelAdapter != null) {
                    controlPanelAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 20:
            { //AUTH_AV_IO_Proto.ESD_COLOR_ADJLAMP
                if (colorLightAdapter != null) {
                    colorLightAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 16:
            { //AUTH_AV_IO_Proto.ESD_ADJLAMP
                if (adjLightAdapter != null) {
                    adjLightAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 18:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 109:
                case 112:
                case 120:
                case 121:
                case 131:
                case 132:
                // Alarm codes refresh only when the code equals the type this fragment shows. For
                // example, with alarmType 101 a call with 103 does nothing.
                if( type == alarmType){
                    if (alarmAdapter != null) {
                        alarmAdapter.notifyDataSetChanged();
                    }
                }
                break;
                // Both baby-nurse codes refresh the same adapter, whichever of them the list was
                // built for.
                case 122:
                case 124:
                    if (babyNurseAdapter != null) {
                        babyNurseAdapter.notifyDataSetChanged();
                    }
                    break;
                // Humidity codes refresh humidAdapter with no type comparison.
                case 128: // ESD_ALM_MUD_HUMID_DET 128:
                    if (humidAdapter != null) {
                        humidAdapter.notifyDataSetChanged();
                    }
                    break;
            
            case 501: { //AUTH_AV_IO_Proto.ESD_SCENE
                if (sceneAdapter != null) {
                    sceneAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 502: { //AUTH_AV_IO_Proto.ESD_AREA
                if (areaAdapter != null) {
                    areaAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 505: { //AUTH_AV_IO_Proto.ESD_DOORWINDOW_WIN
                if (doorWindowAdapter != null) {
                    doorWindowAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 506: { //AUTH_AV_IO_Proto.ESD_FAN_VENT
                if (ventAdapter != null) {
                    ventAdapter.notifyDataSetChanged();
                }
                break;
            }
            
            // Codes with no stored adapter, such as the eco, alarm device list, control bar and
            // sort types, fall through here and are not refreshed.
            default: {
                break;
            }
        }
    }
}
