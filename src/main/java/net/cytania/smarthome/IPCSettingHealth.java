/*
 * Lists the health zones kept on the shared camera connection and offers two ways to add a new
 * one. Each onStart clears the connection's alarm and health zone lists and the local labels, then
 * sends request 201. A 202 reply is parsed by IPCSettingAlarm.loadZones, and one label is rebuilt
 * per health zone. Tapping an add row opens a QR-code or manual creation screen with device type
 * 1. Tapping a zone opens an editor for result, and result 99 removes that zone's label. Responses
 * arrive through onResponse and are handled on a Handler.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.DeviceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPCSettingHealth extends Activity implements AdapterView.OnItemClickListener, ResponseListener
{
    private List<String> addItems = null;
    private ListView addItemList = null;
    private List<String> zoneLabels = null;
    private ListView zoneList = null;
    private TextView backButton = null;
    /**
     * Public and static, so other screens can read it. It holds the alarm zone count plus the
     * health label count and is set only when a 202 reply is loaded, so it stays 0 until then.
     */
    public static int zoneCount = 0;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            switch (id)
            {
                case R.id.btn_back:
                    unregisterCallback();
                    finish();
                    break;
            }
        }
    };

    /**
     * The add rows are in fixed order, QR code at index 0 and manual at index 1, which onItemClick
     * relies on. Both lists use this activity as their click listener, and it tells them apart by
     * view id.
     */
    protected void initViews()
    {
        backButton = ((TextView)findViewById(R.id.btn_back));
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        backButton.setOnClickListener(this.clickListener);

        addItemList = (ListView) findViewById(R.id.alarm_add_item);
        addItems = new ArrayList<String>();
        addItems.add(getResources().getString(R.string.ipc_health_add_item));
        addItems.add(getResources().getString(R.string.ipc_health_add_item_manual));
        SettingItemAdapter itemAdapter = new SettingItemAdapter(this, this.addItems);
        addItemList.setAdapter(itemAdapter);
        addItemList.setOnItemClickListener(this);

        zoneList = (ListView) findViewById(R.id.alarm_items);
        zoneLabels = new ArrayList<String>();
        // The code changes zoneLabels directly and then calls notifyDataSetChanged on this adapter
        // to refresh the view.
        zoneList.setAdapter(new AlarmItemAdapter(this, zoneLabels));
        zoneList.setOnItemClickListener(this);
    }

    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            byte[] data = null;

            Bundle b = msg.getData();
            if (b != null)
            {
                data = b.getByteArray("data");
            }

            switch (msg.what)
            {
            case 101:
                startActivity(new Intent(IPCSettingHealth.this, IOS_Dialog.class));
                unregisterCallback();
                break;

            // Needs at least 5 bytes: the first four are read as an int by ByteUtils.bytesToInt
            // and byte 4 as the zone id. Both are only printed.
            case 213:
                if (data != null && data.length >= 5)
                {
                    int version = ByteUtils.bytesToInt(data);
                    byte zoneIdResponse = data[4];
                    System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP=" + version + ",zoneIdResp=" + zoneIdResponse);
                }
                break;

            // Needs at least 12 bytes and a live connection. Each health zone becomes a label of
            // name, space, bracketed zone label and id; a zone "Scale" with id 3 gives "Scale [" +
            // label text + "3]".
            case 202:
                if (data != null && data.length >= 12 && ActivityLiveView_v3.cameraConnection != null)
                {
                    IPCSettingAlarm.loadZones(ActivityLiveView_v3.cameraConnection, data);
                    zoneLabels.clear();
                    for (DeviceSettings zoneSetting : ActivityLiveView_v3.cameraConnection.healthZones)
                    {
                        zoneLabels.add(zoneSetting.getDeviceName() + " [" + getString(R.string.txt_zone_label) + zoneSetting.getZoneId() + "]");
                    }
                    zoneCount = ActivityLiveView_v3.cameraConnection.alarmZones.size() + zoneLabels.size();
                    ((AlarmItemAdapter) zoneList.getAdapter()).notifyDataSetChanged();
                }
                break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onResponse(int what, Object param, byte[] data)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = param;
        if (data != null)
        {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }

        handler.sendMessage(msg);
    }

    /**
     * Empties both zone lists on the connection and the local labels before asking again, so zones
     * are never shown twice across restarts.
     */
    protected void requestAlarmSettings()
    {
        if (ActivityLiveView_v3.cameraConnection == null)
        {
            return;
        }

        if(!ActivityLiveView_v3.cameraConnection.alarmZones.isEmpty())
        {
            for (DeviceSettings deviceSetting: ActivityLiveView_v3.cameraConnection.alarmZones)
            {
                deviceSetting = null;
            }

            ActivityLiveView_v3.cameraConnection.alarmZones.clear();
        }

        if(!ActivityLiveView_v3.cameraConnection.healthZones.isEmpty())
        {
            for (DeviceSettings deviceSetting: ActivityLiveView_v3.cameraConnection.healthZones)
            {
                deviceSetting = null;
            }

            ActivityLiveView_v3.cameraConnection.healthZones.clear();
        }
        zoneLabels.clear();
        ((AlarmItemAdapter) zoneList.getAdapter()).notifyDataSetChanged();

        // The add-row click removes the listener before opening a creation screen. Re-adding it
        // here, on every onStart, restores replies after returning.
        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);

        // The request payload is four bytes: 0x01 followed by three zeros. A negative send result
        // opens IOS_Dialog and stops listening.
        byte[] settingBytes = new byte[4];
        Arrays.fill(settingBytes, (byte)0);
        settingBytes[0] = 0x01;
        if (ActivityLiveView_v3.cameraConnection.sendCommand(201, settingBytes, settingBytes.length) < 0)
        {
            startActivity(new Intent(this, IOS_Dialog.class));
            unregisterCallback();
        }
    }

    protected void registerCallback()
    {
        if (ActivityLiveView_v3.cameraConnection == null)
        {
            return;
        }

        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }

    protected void unregisterCallback()
    {
        if (ActivityLiveView_v3.cameraConnection == null)
        {
            return;
        }

        ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

    /**
     * Request code 2 matches the editor launch, and result 99 removes the row. An index of -1 or
     * one outside the current labels is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((requestCode == 2) && (resultCode == 99))
        {
            int zoneIndex = data.getIntExtra("intent_alarmzone_index", -1);
            if (zoneIndex >= 0 && zoneIndex < this.zoneLabels.size())
            {
                this.zoneLabels.remove(zoneIndex);
                AlarmItemAdapter alarmItemAdapter = (AlarmItemAdapter) zoneList.getAdapter();
                alarmItemAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_health);
        initViews();
        registerCallback();
    }

    @Override
    protected void onDestroy()
    {
        if(ActivityLiveView_v3.cameraConnection != null)
        {
            ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
        }

        super.onDestroy();
    }

    /**
     * An add-row index other than 0 or 1 returns without starting anything.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
    {
        switch (adapterView.getId())
        {
            case R.id.alarm_add_item:
            {
                Intent intent = null;
                switch (index)
                {
                    case 0:
                    {
                        intent = new Intent(this, CreateAlarmQrcode.class);
                        break;
                    }
                    case 1:
                    {
                        intent = new Intent(this, CreateAlarmManual.class);
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }

                // Both creation screens receive device type 1. The listener is then removed until
                // onStart re-adds it.
                intent.putExtra("intent_alarm_device_type", 1);
                startActivity(intent);
                unregisterCallback();
                break;
            }
            case R.id.alarm_items:
            {
                // The editor receives the tapped row index and request code 2, which
                // onActivityResult checks.
                Intent intent = new Intent(this, IPCSettingHealthEdit.class);
                intent.putExtra("intent_alarmzone_index", index);
                startActivityForResult(intent, 2);
                break;
            }
        }
    }

    /**
     * Runs the refresh before super.onStart on every start, including returns from the creation
     * and editor screens.
     */
    @Override
    protected void onStart()
    {
        requestAlarmSettings();

        super.onStart();
    }
}
