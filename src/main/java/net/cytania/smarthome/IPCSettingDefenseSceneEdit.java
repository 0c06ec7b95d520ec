/*
 * Edits the set of alarm zones that belong to one of two scenes, keeping the choice as a 100-byte
 * mask indexed by zone id. The scene comes from the launching intent, and the zone list lives on
 * the shared ActivityLiveView_v3.cameraConnection. On start the activity registers as an
 * IO-control listener on the selected device and sends a settings request. Device replies reach
 * onResponse, which forwards them through messageHandler to the main thread. The 0x00CA reply
 * reloads the zones, rebuilds the mask and refreshes the list. Saving sends the whole mask to the
 * device with a scene-specific command.
 */
package net.cytania.smarthome;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.Window;
import com.p2p.protocol.DeviceSettings;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class IPCSettingDefenseSceneEdit extends Activity implements ResponseListener {
    /**
     * Inclusion mask sent as-is on save: entry z is 1 when the zone with id z is in the scene,
     * else 0. Its length also caps which zone ids the screen can keep.
     */
    private byte[] selectedItems = new byte[100];
    /**
     * Scene chosen by the caller. Only 0 and 1 are handled; any other value (the default is -1)
     * marks no zones and makes saveSettings send nothing.
     */
    private int sceneType = -1;
    private boolean ready = false;
    private DefenseItemAdapter adapter = null;

    private ListView defenseList = null;

    private TextView saveButton = null;
    private TextView sceneNameView = null;
    private TextView ascendButton = null;
    private TextView descendButton = null;
    private TextView backButton = null;

    private String sceneName = "";
    private long timestamp = 0;
    private int lastIndex = -1;
    private ProgressDialog progressDialog = null;

    public boolean active = false;
    private boolean firstLoad = true;

    /**
     * Read in onCreate from the resource configuration and used by both collator comparisons, so
     * sorting follows the device language.
     */
    private Locale locale = null;

    /**
     * Shared by the save and back buttons and dispatched on the clicked view's id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_btn_save:
                    // The progress dialog stays up for a fixed one-second delay in a background
                    // thread, after which the activity closes whether or not the device has
                    // answered.
                    progressDialog = ProgressDialog.show(IPCSettingDefenseSceneEdit.this, null, IPCSettingDefenseSceneEdit.this.getString(R.string.settings_saving));
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                progressDialog.dismiss();
                                finish();
                            }
                        }
                    };
                    t.start();
                    // Runs right after the timer thread starts, so the command goes out while the
                    // dialog is showing.
                    saveSettings();
                    break;

                // The listener is removed before finishing so no device reply is delivered to a
                // closed screen.
                case R.id.btn_back:
                    unregisterListener();
                    finish();
                    break;

                default:
                    break;
            }

        }
    };

    private View.OnClickListener ascendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sortAscending();
        }
    };

    private View.OnClickListener descendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sortDescending();
        }
    };

    /**
     * Runs on the thread that created the activity, so every reply forwarded by onResponse touches
     * views and the mask there. The payload, when present, is under the bundle key "data".
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = null;
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {
                // On this reply the activity opens IOS_Dialog and stops listening, the same
                // reaction saveSettings has when a send fails.
                case 0x0065:
                    Intent iOS = new Intent(IPCSettingDefenseSceneEdit.this, IOS_Dialog.class);
                    startActivity(iOS);
                    unregisterListener();
                    break;

                case 0x00CA:
                    // Replies shorter than 12 bytes are ignored, and so is any reply that arrives
                    // while no camera connection is shared.
                    if (data != null && data.length >= 12) {
                        Window msgSettings = new Window(data);
                        System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ALARM_SETTINGS_RESP,getNumZone=" + msgSettings.getStart());

                        if (ActivityLiveView_v3.cameraConnection != null) {
                            // the zones as IPCSettingAlarm parses them (health sensors apart), those the mask can hold
                            IPCSettingAlarm.loadZones(ActivityLiveView_v3.cameraConnection, data);
                            // Zones whose id is at least the mask length (100) are dropped so
                            // updateCheckedStates and the checkboxes never index past the mask.
                            ActivityLiveView_v3.cameraConnection.alarmZones.removeIf(dev -> dev.getZoneId() >= selectedItems.length);
                            updateCheckedStates();

                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // The replies 0x0105 and 0x0107 both show the same success message, and its OK
                // button closes the screen.
                case 0x0105:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingDefenseSceneEdit.this);
                    builder.setMessage(R.string.Store_Success);
                    builder.setNeutralButton(IPCSettingDefenseSceneEdit.this.getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    builder.show();
                }
                break;

                case 0x0107:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingDefenseSceneEdit.this);
                    builder.setMessage(R.string.Store_Success);
                    builder.setNeutralButton(IPCSettingDefenseSceneEdit.this.getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    builder.show();
                }
                break;

                default:
                    break;
            }
            // Called after every case, so the base Handler also sees each message.
            super.handleMessage(msg);

        }

    };

    /**
     * Sorts the shared zone list in place by device name, A to Z in the current locale. The mask
     * is keyed by zone id, not by list position, so reordering leaves the selections intact.
     */
    private void sortAscending() {
        Comparator comp = new Comparator() {
            public int compare(Object objFirst, Object objSecond) {
                // 先转换成要比较的类型
                DeviceSettings t1 = (DeviceSettings) objFirst;
                DeviceSettings t2 = (DeviceSettings) objSecond;

                return IPCSettingDefenseSceneEdit.this.compareAscending(t1.getDeviceName(), t2.getDeviceName());
            }
        };

        // With no shared connection there is nothing to sort or show.
        if(ActivityLiveView_v3.cameraConnection==null)return;

        if (ActivityLiveView_v3.cameraConnection.alarmZones.size() > 0) {
            // Reordering the shared list also changes the order every other user of alarmZones
            // sees.
            Collections.sort(ActivityLiveView_v3.cameraConnection.alarmZones, comp);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as sortAscending but Z to A, through compareDescending.
     */
    private void sortDescending() {
        Comparator comp = new Comparator() {
            public int compare(Object objFirst, Object objSecond) {
                // 先转换成要比较的类型
                DeviceSettings t1 = (DeviceSettings) objFirst;
                DeviceSettings t2 = (DeviceSettings) objSecond;

                return IPCSettingDefenseSceneEdit.this.compareDescending(t1.getDeviceName(), t2.getDeviceName());
            }
        };

        if(ActivityLiveView_v3.cameraConnection==null)return;

        if (ActivityLiveView_v3.cameraConnection.alarmZones.size() > 0) {
            Collections.sort(ActivityLiveView_v3.cameraConnection.alarmZones, comp);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Collator comparison clamped to -1, 0 or 1. For example, "Door" against "Window" gives a
     * negative collator result, so -1 is returned and "Door" sorts first.
     */
    public int compareAscending(Object object1, Object object2) {
        String str1 = (String) object1;
        String str2 = (String) object2;
        Collator collator = Collator.getInstance(locale);
        return collator.compare(str1, str2) < 0 ? -1 : (collator.compare(str1, str2) > 0 ? 1 : 0);
    }

    /**
     * Must run after setContentView and before the adapter is attached, because it looks up
     * defenseList. It also needs sceneName to be loaded already.
     */
    protected void initViews() {
        backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        backButton.setOnClickListener(buttonClickListener);

        defenseList = (ListView) findViewById(R.id.defense_item);
        sceneNameView = (TextView) findViewById(R.id.tv_defense_name);
        sceneNameView.setText(sceneName);
        saveButton = (TextView) findViewById(R.id.tv_btn_save);
        saveButton.setTypeface(ActivityMain.cytaniaTypeface);
        saveButton.setOnClickListener(buttonClickListener);

        ascendButton = (TextView) findViewById(R.id.tv_lv_ascend);
        ascendButton.setTypeface(ActivityMain.cytaniaTypeface);
        descendButton = (TextView) findViewById(R.id.tv_lv_descend);
        descendButton.setTypeface(ActivityMain.cytaniaTypeface);

        ascendButton.setOnClickListener(ascendClickListener);
        descendButton.setOnClickListener(descendClickListener);
    }


    /**
     * Can be called off the main thread, so it only wraps the reply code, type object and payload
     * into a Message for messageHandler.
     */
    @Override
    public void onResponse(int what, Object type, byte[] data) {
        Message msg = messageHandler.obtainMessage();

        msg.what = what;
        msg.obj = type;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }

        messageHandler.sendMessage(msg);
    }

    /**
     * Mirror of compareAscending: for "Door" against "Window" the collator result is negative, so
     * 1 is returned and "Window" sorts first.
     */
    public int compareDescending(Object object1, Object object2) {
        String str1 = (String) object1;
        String str2 = (String) object2;
        Collator collator = Collator.getInstance(locale);
        return collator.compare(str1, str2) < 0 ? 1 : (collator.compare(str1, str2) > 0 ? -1 : 0);
    }

    /**
     * Subscribes to the session picked by ActivityMain.selectedDeviceIndex. A negative index shows
     * an error and leaves the activity without replies.
     */
    protected void registerListener() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
            return;
        }
        CameraConnection session = ActivityMain.devices.get(index);
        session.addIOCtrlListener(this);
    }


    /**
     * Counterpart of registerListener, with the same negative-index check. onDestroy repeats this
     * removal, so it can run more than once per screen.
     */
    protected void unregisterListener() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
            return;
        }
        CameraConnection session = ActivityMain.devices.get(index);
        session.removeIOCtrlListener(this);
    }


    /**
     * Reads the scene from the intent extra "intent_scene_index". The name is looked up in
     * IPCSettingSceneDefense.modeNames only for non-negative values, otherwise sceneName keeps its
     * initial value.
     */
    protected void loadSceneIndex() {
        Intent intent = getIntent();
        sceneType = intent.getIntExtra("intent_scene_index", -1);
        if (sceneType > -1) {
            sceneName = IPCSettingSceneDefense.modeNames[sceneType];
        }

    }

    /**
     * Rebuilds the mask from the zone flags of the current scene.
     */
    protected void updateCheckedStates() {
        // Cleared first so entries for zones no longer in the list, or for an unhandled scene, end
        // up 0.
        Arrays.fill(selectedItems, (byte) 0);

        if(ActivityLiveView_v3.cameraConnection==null) return;

        // A zone is included when getSensitivity() is 1, or else when the scene's own flag is 1
        // (getFrameRate for scene 0, getFrameHeight for scene 1). For example, zone 7 with
        // sensitivity 0 and frame rate 1 gives selectedItems[7] = 1 in scene 0.
        for (DeviceSettings item : ActivityLiveView_v3.cameraConnection.alarmZones) {
            switch (sceneType) {
                case 0:
                    if (item.getSensitivity() == 1) {
                        selectedItems[item.getZoneId()] = 1;
                    } else {
                        if (item.getFrameRate() == 1) {
                            selectedItems[item.getZoneId()] = 1;
                        } else {
                            selectedItems[item.getZoneId()] = 0;
                        }
                    }
                    break;

                case 1:
                    if (item.getSensitivity() == 1) {
                        selectedItems[item.getZoneId()] = 1;
                    } else {
                        if (item.getFrameHeight() == 1) {
                            selectedItems[item.getZoneId()] = 1;
                        } else {
                            selectedItems[item.getZoneId()] = 0;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sends command 0xC9 to the selected session. The reply arrives as 0x00CA through onResponse.
     */
    protected void requestSettings() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
            return;
        }
        CameraConnection session = ActivityMain.devices.get(index);


        // request the alarm zone settings
        byte[] bData = new byte[4];
        Arrays.fill(bData, (byte) 0);

        // The payload is four bytes: 1, 0, 0, 0.
        bData[0] = 1;
        session.sendCommand(0xC9, bData, bData.length);
    }


    /**
     * Nothing is sent when the device index is negative, when there is no shared connection, when
     * it has no zones, or when the scene is not 0 or 1.
     */
    protected void saveSettings() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
            return;
        }

        if(ActivityLiveView_v3.cameraConnection==null) return;

        if (ActivityLiveView_v3.cameraConnection.alarmZones.size() == 0) {
            return;
        }

        int ioCtrlType = 0;
        byte[] data = null;
        int dataLength = 0;

        CameraConnection session = ActivityMain.devices.get(index);

        // Both scenes send the full 100-byte mask and differ only in the command code: 0x0106 for
        // scene 0, 0x0104 for scene 1.
        switch (sceneType) {
            case 0:
                ioCtrlType = 0x0106;
                data = selectedItems;
                dataLength = selectedItems.length;
                break;

            case 1:
                ioCtrlType = 0x0104;
                data = selectedItems;
                dataLength = selectedItems.length;
                break;

            default:
                return;
        }

        // A negative return from sendCommand is treated as a failure: the activity opens
        // IOS_Dialog and stops listening.
        int ret = session.sendCommand(ioCtrlType, data, dataLength);
        if (ret < 0) {
            Intent iOS = new Intent(IPCSettingDefenseSceneEdit.this, IOS_Dialog.class);
            startActivity(iOS);
            unregisterListener();
            return;
        }

    }


    /**
     * The order matters: the scene is loaded before the views show its name, and the views exist
     * before the adapter is attached. The listener is in place before the request goes out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.ipc_setting_defense_scene_edit);

        locale = getResources().getConfiguration().locale;

        Arrays.fill(selectedItems, (byte) 0);

        loadSceneIndex();
        initViews();

        adapter = new DefenseItemAdapter(IPCSettingDefenseSceneEdit.this);

        defenseList.setAdapter(adapter);

        // Registering before requestSettings means the 0x00CA reply cannot arrive before the
        // activity is listening.
        registerListener();
        requestSettings();

        // Fills the mask from any zones already held by the shared connection so the first draw
        // shows them before the reply arrives.
        updateCheckedStates();
    }


    /**
     * Removes the listener on the same session even if back or save already did, so no reply
     * reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(this, this.getResources().getString(R.string.err_invalid_index));
        } else {
            CameraConnection session = ActivityMain.devices.get(index);
            session.removeIOCtrlListener(this);
        }

        super.onDestroy();

    }


    /**
     * Back behaves like the back button: it stops listening, closes the screen and consumes the
     * key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                unregisterListener();
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Shows the shared zone list with one checkbox per zone. It reads and writes the outer mask
     * directly.
     */
    private class DefenseItemAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater = null;
        private DeviceSettings item = null;
        private int lastPosition = -1;

        public DefenseItemAdapter(Context context) {
            super();

            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        /**
         * An empty list is shown while no connection is shared.
         */
        public int getCount() {
            if(ActivityLiveView_v3.cameraConnection==null) return 0;
            return ActivityLiveView_v3.cameraConnection.alarmZones.size();
        }

        public Object getItem(int position) {
            if(ActivityLiveView_v3.cameraConnection==null) return null;
            return ActivityLiveView_v3.cameraConnection.alarmZones.get(position);
        }

        /**
         * Every row reports id 0, so list positions are the only way to tell rows apart.
         */
        public long getItemId(int position) {
            return 0L;
        }

        /**
         * Reuses rows through a ViewHolder kept in the view tag, and binds the zone name and
         * checkbox state for the row's scene.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final DeviceSettings item = (DeviceSettings) getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ipc_scene_edit_item_2, null);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.nameView.setText(item.getDeviceName());
            // Recycled rows may come back disabled from a locked zone, so the checkbox is enabled
            // again before the scene rules run.
            holder.checkBox.setEnabled(true);

            switch (sceneType) {
                case 0:
                    // A zone with sensitivity 1 is shown checked and locked. updateCheckedStates
                    // already set its mask entry to 1, so it is always sent as included.
                    if (item.getSensitivity() == 1) {
                        holder.checkBox.setChecked(true);
                        holder.checkBox.setEnabled(false);
                    } else {
                        holder.checkBox.setChecked(selectedItems[item.getZoneId()] != 0);
                    }
                    break;

                case 1:
                    if (item.getSensitivity() == 1) {
                        holder.checkBox.setChecked(true);
                        holder.checkBox.setEnabled(false);
                    } else {
                        holder.checkBox.setChecked(selectedItems[item.getZoneId()] != 0);
                    }
                    break;

                default:
                    break;
            }


            // The zone id is stored on the checkbox so the click handler updates the right mask
            // entry even after sorting moves the row.
            holder.checkBox.setTag(item.getZoneId());
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    int index = (Integer) checkBox.getTag();

                    if(ActivityLiveView_v3.cameraConnection==null)return;

                    // The mask is written only if a zone with that id is still in the list. A tag
                    // left from a stale row changes nothing.
                    for (DeviceSettings devSettings : ActivityLiveView_v3.cameraConnection.alarmZones) {
                        if (devSettings.getZoneId() == index) {
                            selectedItems[devSettings.getZoneId()] = checkBox.isChecked() ? (byte) 1 : (byte) 0;
                            break;
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches the row's name and checkbox views so getView does not repeat findViewById on
         * recycled rows.
         */
        public final class ViewHolder {
            public TextView nameView;
            public CheckBox checkBox;
        }
    }

}
