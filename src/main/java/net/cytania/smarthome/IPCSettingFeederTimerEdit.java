/*
 * Edits four feeder timer slots for the device whose id comes from the launching intent, using a
 * list adapter that keeps per-slot hour, minute, enabled and quantity arrays plus a changed flag
 * for each slot. onCreate reads the id, wires the back and save buttons, builds the adapter and
 * registers the activity as an IO control listener on the shared camera connection. Save sends one
 * command for each changed slot and closes the screen behind a one-second progress dialog. Back
 * asks for confirmation only when a slot has changed. Connection responses are posted to a
 * Handler, which reacts only to code 101.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.ChannelData;
import com.widget.time.TimePickerConfig;

public class IPCSettingFeederTimerEdit extends Activity implements ResponseListener
{
    private ListView timerItemList = null;
    private TextView saveButton = null;
    private TextView backButton = null;
    private int deviceId = 0;
    private FeederTimerAdapter adapter = null;
    private ProgressDialog progressDialog = null;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            // Only slots 0 to 3 are checked. With no adapter there can be no edits, so the screen
            // just drops its listener and closes.
            case R.id.btn_back:
                if (adapter != null)
                {
                    if (adapter.changed[0]||
                        adapter.changed[1]||
                        adapter.changed[2]||
                        adapter.changed[3])
                    {
                        showGiveUpDialog();
                    }
                    else
                    {
                        unregisterCallback();
                        finish();
                    }
                }
                else
                {
                    unregisterCallback();
                    finish();
                }
                break;
            case R.id.tv_btn_save:
                // The worker thread only times the dialog: it waits 1000 ms, then dismisses it and
                // finishes. The finally block makes both happen even when the sleep is
                // interrupted, whatever sendTimerSettings returned.
                progressDialog= ProgressDialog.show(IPCSettingFeederTimerEdit.this, null, getString(R.string.settings_saving));
                new Thread(){
                    public void run() {
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally{
                            progressDialog.dismiss();
                            finish();
                        }
                    };
                }.start();

                // Runs on the UI thread while the worker thread counts down, so the commands go
                // out before the screen closes about a second later.
                sendTimerSettings();
                setResult(0, new Intent());
                break;
            }
        }
    };

    /**
     * The negative button carries the "yes" label and discards the edits. The positive button
     * carries "no" and only closes the dialog, so editing continues.
     */
    private void showGiveUpDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String str = getResources().getString(R.string.confirm_giveUp_modify_data);
        builder.setMessage(str).setNegativeButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                unregisterCallback();
                finish();
            }
        }).setPositiveButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Clears each changed slot's flag before building its command. A second save with no new edits
     * therefore sends nothing.
     */
    protected void sendTimerSettings()
    {
        if (adapter == null)
        {
            return;
        }

        for(int i=0; i<4;i++)
        {
            if (adapter.changed[i])
            {
                adapter.changed[i] = false;

                // Passes the slot's current array values to the adapter setters, each narrowed to
                // a byte.
                adapter.setHour(i, (byte)adapter.hours[i]);
                adapter.setMinute(i, (byte)adapter.minutes[i]);
                adapter.setEnabled(i, (byte)adapter.enabled[i]);
                adapter.setQuantity(i, (byte)adapter.quantities[i]);

                ChannelData d = new ChannelData();

                d.index = deviceId;
                d.status = 3;
                d.flags = 0x05;

                // The payload is five bytes: a 1-based slot number (slot 0 gives 0x01, slot 3
                // gives 0x04), then hour, minute, quantity and enabled. Enabled comes last here,
                // not in the setter order, and each cast keeps only the low 8 bits.
                Byte[] byte_arr = new Byte[]{(byte) (0x01 + i),
                        (byte) adapter.hours[i],
                        (byte) adapter.minutes[i],
                        (byte) adapter.quantities[i],
                        (byte) adapter.enabled[i]};
                // setData takes a primitive array, so the boxed Byte values are unboxed one by
                // one.
                byte[] buf = new byte[byte_arr.length];
                for (int ii=0; ii<byte_arr.length; ii++)
                {
                    buf[ii] = byte_arr[ii];
                }
                d.setData(buf);

                byte[] snd = d.toBytes();

                // With no connection the slot's command is silently skipped. A negative result
                // from command 272 opens IOS_Dialog and removes the listener, and the loop still
                // goes on to the remaining slots.
                if(ActivityLiveView_v3.cameraConnection != null){
                    if (ActivityLiveView_v3.cameraConnection.sendCommand(272, snd, snd.length) < 0)
                    {
                        startActivity(new Intent(this, IOS_Dialog.class));
                        unregisterCallback();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when there is no shared connection, so it can be called from any exit path.
     */
    protected void unregisterCallback()
    {
        if (ActivityLiveView_v3.cameraConnection == null)
        {
            return;
        }

        ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

    protected void readDeviceId()
    {
        // Falls back to -1 when the intent has no device id extra. That value is then used both in
        // the adapter and as the command index.
        deviceId = getIntent().getIntExtra("intent_device_id", -1);
    }

    protected void registerCallback()
    {
        if (ActivityLiveView_v3.cameraConnection == null)
        {
            return;
        }

        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }

    protected void initViews()
    {
        backButton = ((TextView)findViewById(R.id.btn_back));
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        backButton.setOnClickListener(this.clickListener);
        saveButton = ((TextView)findViewById(R.id.tv_btn_save));
        saveButton.setTypeface(ActivityMain.cytaniaTypeface);
        saveButton.setOnClickListener(this.clickListener);
        timerItemList = ((ListView)findViewById(R.id.timer_items));
    }

    /**
     * readDeviceId must run before the adapter is built because the adapter receives deviceId.
     * initViews must run before setAdapter because it assigns timerItemList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_feeder_timer_edit);

        readDeviceId();
        initViews();

        TimePickerConfig timePickerConfig = new TimePickerConfig(this);
        adapter = new FeederTimerAdapter(this, timePickerConfig.getScreenHeight(), deviceId);
        timerItemList.setAdapter(adapter);

        registerCallback();
    }

    @Override
    protected void onDestroy()
    {
        unregisterCallback();

        super.onDestroy();
    }

    /**
     * Routes the hardware back key through the same click handler as the on-screen back button, so
     * unsaved slot edits still trigger the confirmation dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            clickListener.onClick(backButton);
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Of all response codes, only 101 is acted on: it opens IOS_Dialog and stops listening.
     */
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

            switch(msg.what)
            {
            case 101:
                startActivity(new Intent(IPCSettingFeederTimerEdit.this, IOS_Dialog.class));
                unregisterCallback();
                break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Copies what and obj into a message, and adds the payload under the key "data" only when it
     * is non-null. The handler then processes it on the thread that created the activity.
     */
    @Override
    public void onResponse(int what, Object obj, byte[] data)
    {
        Message msg = handler.obtainMessage();

        msg.what = what;
        msg.obj = obj;
        if (data != null)
        {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }

        handler.sendMessage(msg);
    }
}
