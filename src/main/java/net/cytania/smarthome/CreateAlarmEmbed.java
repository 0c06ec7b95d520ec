/*
 * Lets the user create one temperature or humidity alarm for the device at
 * ActivityMain.selectedDeviceIndex and sends it to that device. onCreate loads the alarm-type
 * labels, builds the form and registers this activity as the IO listener of the selected
 * CameraConnection. Save validates the form, asks for confirmation, packs the choices into
 * DeviceSettings bytes and sends them as command 212. Replies reach onResponse, are passed through
 * messageHandler, and a type 213 reply is shown as a result dialog whose OK button closes the
 * screen. The listener is removed on close, on a send failure, on a type 101 message and in
 * onDestroy.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.p2p.protocol.DeviceSettings;

public class CreateAlarmEmbed extends Activity implements ResponseListener {

    /**
     * Set to the most recently created instance in onCreate; nothing in this class resets it.
     */
    public static CreateAlarmEmbed current = null;
    /**
     * Shared cache of the localized alarm-type labels, loaded lazily from ENUM_ALARM_EMBED_TYPE.
     * Indexes 0 to 3 follow the four radio buttons in order, so the array needs at least four
     * entries.
     */
    public static String[] alarmTypeNames = null;

    private Button closeButton = null, saveButton = null;
    private EditText thresholdInput = null, deviceNameInput = null;
    private TextView backButton = null;
    private CheckBox soundCheck = null, recordCheck = null, emailCheck = null, pushCheck = null, snapshotCheck = null;
    private RadioGroup alarmTypeGroup = null;
    private RadioButton highTempRadio = null, lowTempRadio = null, highHumidRadio = null, lowHumidRadio = null;

    /**
     * These defaults match the first radio choice (code 120, sensor 3, threshold 40), so the form
     * is consistent before the user picks a type; AlarmTypeListener always rewrites all three
     * together.
     */
    private int alarmTypeCode = 120;
    private int sensorType = 3;
    private int defaultThreshold = 40;

    /**
     * One handler serves back, close and save. Save runs three checks in order: empty threshold,
     * empty name, then duplicate sensor type. Each failing check shows a dialog and leaves the
     * switch, so the confirmation dialog is reached only when all three pass.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                case R.id.id_btn_close:
                    // The listener is removed before finishing so the connection no longer
                    // delivers replies to this screen.
                    ActivityMain.vibrator.vibrate(150); 
                    unregisterActivity();
                    finish();
                    break;
                case R.id.id_btn_save:
                    ActivityMain.vibrator.vibrate(150); 

                    // Only emptiness is checked here; non-numeric text passes this check and is
                    // caught later by parseInt in the confirm action.
                    if (thresholdInput.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CreateAlarmEmbed.this);
                        builder.setMessage(R.string.threshold_empty);
                        builder.setNeutralButton(getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int arg1) {
                                    }
                                });
                        builder.show();
                        break;
                    }

                    if (deviceNameInput.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CreateAlarmEmbed.this);
                        builder.setMessage(R.string.dev_name_empty);
                        builder.setNeutralButton(getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int arg1) {
                                    }
                                });
                        builder.show();
                        break;
                    }

                    // check duplicated
                    boolean duplicated = false;
                    // An existing zone counts as a duplicate when its brightness field equals the
                    // current sensorType, because the new alarm stores its sensor type in that
                    // same field. When there is no live-view connection, this check is skipped and
                    // saving proceeds.
                    if (ActivityLiveView_v3.cameraConnection != null) {
                        for(DeviceSettings setting: ActivityLiveView_v3.cameraConnection.alarmZones){
                            if (setting.getBrightness() == sensorType) {
                                duplicated = true;
                                break;
                            }
                        }
                    }
                    if (duplicated) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CreateAlarmEmbed.this);
                        builder.setMessage(R.string.add_fsk_ret_embed_alm_duplicated);
                        builder.setNeutralButton(getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int arg1) {
                                    }
                                });
                        builder.show();
                        break;
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(CreateAlarmEmbed.this);
                    builder1.setTitle(getText(R.string.fsk_create_defense_device_title));
                    builder1.setMessage(getText(R.string.fsk_create_defense_device));
                    // The OK label sits on the negative button slot and is the action that sends;
                    // the Cancel button only dismisses the dialog.
                    builder1.setNegativeButton(
                            getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    int channel = 12;
                                    // Each checkbox becomes 1 or 0 and is passed in this order:
                                    // sound, snapshot, record, email, push.
                                    DeviceSettings deviceSettings = new DeviceSettings(alarmTypeCode,
                                            soundCheck.isChecked() ? 1 : 0,
                                            snapshotCheck.isChecked() ? 1 : 0,
                                            recordCheck.isChecked() ? 1 : 0,
                                            emailCheck.isChecked() ? 1 : 0,
                                            pushCheck.isChecked() ? 1 : 0,
                                            channel);
                                    deviceSettings.setBrightness(sensorType);
                                    deviceSettings.setDeviceName(deviceNameInput.getText().toString());
                                    // The threshold travels in the session-id field. Text such as
                                    // "4a" makes parseInt throw, and the action then returns
                                    // without sending or showing any message.
                                    try {
                                        deviceSettings.setSessionId(Integer
                                                .parseInt(thresholdInput.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        return;
                                    }

                                    byte[] msg = deviceSettings.toBytes();
                                    int position = ActivityMain.selectedDeviceIndex;
                                    // A negative index means no device is selected, so nothing is
                                    // sent.
                                    if (position < 0) {
                                        DialogHelper.showMessage(CreateAlarmEmbed.this,
                                                getResources().getString(R.string.err_invalid_index));
                                    } else {
                                        CameraConnection mSDevice = ActivityMain.devices
                                                .get(position);
                                        // The device's answer to this command comes back through
                                        // onResponse and is handled as message type 213 in
                                        // messageHandler.
                                        int result = mSDevice.sendCommand(212,
                                                msg, msg.length);
                                        // A negative result means the send failed. The code opens
                                        // IOS_Dialog and detaches the listener, but this activity
                                        // itself stays open.
                                        if (result < 0) {
                                            startActivity(new Intent(CreateAlarmEmbed.this, IOS_Dialog.class));
                                            unregisterActivity();
                                        }
                                    }
                                }
                            });
                    builder1.setPositiveButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            });
                    builder1.create().show();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Keeps alarmTypeCode, sensorType and defaultThreshold in step with the checked radio button
     * and refills both inputs, which discards anything the user typed. For example, checking
     * lowHumidRadio sets code 121, sensor 6 and threshold 15, then fills in "15" and
     * alarmTypeNames[3].
     */
    private class AlarmTypeListener implements RadioGroup.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String curAlarmTypeName = null;
            // The labels are loaded here as well in case the static cache is still null.
            if(alarmTypeNames == null)
                alarmTypeNames = getResources().getStringArray(R.array.ENUM_ALARM_EMBED_TYPE);
            if ((highTempRadio.getId() == checkedId)) {
                alarmTypeCode = 120;
                sensorType = 3;
                defaultThreshold = 40;
                curAlarmTypeName = alarmTypeNames[0];
                Log.i("CreateAlarmEmbed", "OnCheckedChangeListener temperature high");
            } else if (lowTempRadio.getId() == checkedId) {
                alarmTypeCode = 120;
                sensorType = 4;
                defaultThreshold = 0;
                curAlarmTypeName = alarmTypeNames[1];
                Log.i("CreateAlarmEmbed", "OnCheckedChangeListener temperature low");
            } else if (highHumidRadio.getId() == checkedId) {
                alarmTypeCode = 121;
                sensorType = 5;
                defaultThreshold = 90;
                curAlarmTypeName = alarmTypeNames[2];
                Log.i("CreateAlarmEmbed", "OnCheckedChangeListener humid high");
            } else if (lowHumidRadio.getId() == checkedId) {
                alarmTypeCode = 121;
                sensorType = 6;
                defaultThreshold = 15;
                curAlarmTypeName = alarmTypeNames[3];
                Log.i("CreateAlarmEmbed", "OnCheckedChangeListener humid low");
            }
            // If checkedId matches none of the four buttons, the previous codes stay in place and
            // the name field is given a null curAlarmTypeName.
            thresholdInput.setText(""+defaultThreshold);
            deviceNameInput.setText(curAlarmTypeName);
        }

    }

    /**
     * 初始化控件
     */
    protected void initViews() {
        // Must run after alarmTypeNames is loaded, because the name field is filled from
        // alarmTypeNames[0].
        backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        closeButton = (Button) findViewById(R.id.id_btn_close);
        saveButton = (Button) findViewById(R.id.id_btn_save);
        closeButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        thresholdInput = (EditText) findViewById(R.id.et_threshold_value);
        // The inputs start filled to match the default first alarm type.
        thresholdInput.setText(Integer.toString(defaultThreshold));
        deviceNameInput = (EditText) findViewById(R.id.et_dev_name);
        deviceNameInput.setText(alarmTypeNames[0]);

        highTempRadio = (RadioButton) findViewById(R.id.radio_high_temp);
        lowTempRadio = (RadioButton) findViewById(R.id.radio_low_temp);
        highHumidRadio = (RadioButton) findViewById(R.id.radio_high_humid);
        lowHumidRadio = (RadioButton) findViewById(R.id.radio_low_humid);
        alarmTypeGroup = (RadioGroup) findViewById(R.id.radio_alm_type);
        alarmTypeGroup.setOnCheckedChangeListener(new AlarmTypeListener());

        soundCheck = (CheckBox) findViewById(R.id.cb_sound);
        recordCheck = (CheckBox) findViewById(R.id.cb_record);
        snapshotCheck = (CheckBox) findViewById(R.id.cb_snapshot);
        emailCheck = (CheckBox) findViewById(R.id.cb_email);
        pushCheck = (CheckBox) findViewById(R.id.cb_push);
        // Every action starts checked except email.
        soundCheck.setChecked(true);
        recordCheck.setChecked(true);
        snapshotCheck.setChecked(true);
        emailCheck.setChecked(false);
        pushCheck.setChecked(true);

        /**
         * 把焦点移到提示文字上，输入框不自动获取焦点
         */
		TextView titleView = (TextView) findViewById(R.id.tv_new_input_tip);
		titleView.setFocusable(true); 
		titleView.setFocusableInTouchMode(true); 
		titleView.requestFocus(); 
		titleView.requestFocusFromTouch();
    }

    /*
     * 数据返回回调函数
     */
    @Override
    public void onResponse(int type, Object sender, byte[] response) {

        // onResponse may run on the connection's thread. Sending the data through messageHandler
        // moves its handling to the main thread, where dialogs and startActivity are allowed. The
        // reply bytes travel in the Bundle under the key "data"; a null reply adds no bundle.
        Message message = messageHandler.obtainMessage();
        message.what = type;
        message.obj = sender;
        if (response != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", response);
            message.setData(bundle);
        }
        messageHandler.sendMessage(message);
    }

    /**
     * 处理设备返回的消息
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            byte[] bdata = null;
            // For a message that carries no bundle, getData returns an empty one, so bdata stays
            // null in that case.
            Bundle bundle = msg.getData();
            if (bundle != null)
                bdata = bundle.getByteArray("data");

            switch (msg.what) {
                // Type 101 gets the same handling as a failed send: IOS_Dialog is opened and the
                // listener is detached.
                case 101:
                    startActivity(new Intent(CreateAlarmEmbed.this, IOS_Dialog.class));
                    unregisterActivity();
                    break;
                case 213: {
                    if (bdata != null) {
                        // The reply needs at least 5 bytes: a result int at offset 0 and a zone id
                        // byte at offset 4. Shorter replies are ignored without any dialog.
                        if (bdata.length < 5)
                            break;

                        int ret = ByteUtils.readIntAt(bdata, 0);
                        byte id = bdata[4];
                        System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP="
                                + ret + ",zoneIdResp=" + id);

                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmEmbed.this);
                        // Result codes 0 and -1 to -6 each get their own message. Any other code
                        // still shows a dialog, but with no message, and its OK button also
                        // finishes the activity.
                        if (ret == 0) {
                            builder.setMessage(R.string.Store_Success);
                        } else if (ret == -1) {
                            builder.setMessage(R.string.add_fsk_ret_wait);
                        } else if (ret == -2) {
                            builder.setMessage(R.string.add_fsk_ret_exist);
                        } else if (ret == -3) {
                            builder.setMessage(R.string.add_fsk_ret_password);
                        } else if (ret == -4) {
                            builder.setMessage(R.string.add_fsk_ret_communication);
                        } else if (ret == -5) {
                            builder.setMessage(R.string.add_fsk_ret_internal);
                        } else if (ret == -6) {
                            builder.setMessage(R.string.add_fsk_ret_no_idle_error);
                        }
                        builder.setNeutralButton(getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int arg1) {
                                        finish();
                                    }
                                });
                        builder.show();
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 绑定监听事件
     */
    protected void registerActivity() {
        // Attaches to the connection at the current selectedDeviceIndex so that replies to command
        // 212 reach onResponse. It is called in onCreate, before a save can happen.
        int position = ActivityMain.selectedDeviceIndex;
        if (position < 0) {
            DialogHelper.showMessage(this,
                    getResources().getString(R.string.err_invalid_index));
        } else {
            CameraConnection mSDevice = ActivityMain.devices
                    .get(position);
            mSDevice.addIOCtrlListener(this);
        }
    }

    /**
     * 取消绑定监听事件
     */
    protected void unregisterActivity() {
        // The connection is looked up by the index at call time, so this detaches from whichever
        // device is selected at that moment.
        int position = ActivityMain.selectedDeviceIndex;
        if (position < 0) {
            DialogHelper.showMessage(this,
                    getResources().getString(R.string.err_invalid_index));
        } else {
            CameraConnection mSDevice = ActivityMain.devices
                    .get(position);
            mSDevice.removeIOCtrlListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_alarm_embed);
        current = this;
        // The labels have to be loaded before initViews, which reads alarmTypeNames[0].
        if(alarmTypeNames == null)
            alarmTypeNames = getResources().getStringArray(R.array.ENUM_ALARM_EMBED_TYPE);
        initViews();
        registerActivity();
    }

    @Override 
    protected void onDestroy() { 
        // Detaches again on destruction. Unlike unregisterActivity, it shows no message when the
        // index is negative.
        int position = ActivityMain.selectedDeviceIndex;
        if (position >= 0) {
            CameraConnection mSDevice = ActivityMain.devices
                    .get(position);
            mSDevice.removeIOCtrlListener(this);
        }
        super.onDestroy(); 
    } 
}
