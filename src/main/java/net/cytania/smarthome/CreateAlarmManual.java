/*
 * Lets the user discover FSK alarm devices through the currently selected camera connection, pick
 * one from a list, and register it with that camera as a defense or health device. onCreate
 * registers the activity as an IOCtrl listener on the camera at ActivityMain.selectedDeviceIndex.
 * The search buttons send discover command 240, and each reply reaches onResponse, which hands it
 * to messageHandler for UI work. Discovery replies are filtered by alarmDeviceType, de-duplicated
 * by their first three address bytes into deviceList, and rendered by DeviceListAdapter. Save
 * validates the form, sends a serialized DeviceSettingsV2 as command 257, and shows the reply to
 * it (258) in a result dialog.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.DeviceDescriptor;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.DeviceSettingsV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Receives camera responses through ResponseListener.onResponse once connectDevice has added it as
 * a listener; the listener is removed again on close, on a failed send, on a session error and in
 * onDestroy.
 */
public class CreateAlarmManual extends Activity implements ResponseListener {

    private Button closeButton = null;
    private Button saveButton = null;
    private EditText deviceNameInput = null;
    private EditText passwordInput = null;
    private EditText upperThresholdInput = null;
    private EditText lowerThresholdInput = null;
    private EditText upperThresholdMsgInput = null;
    private EditText lowerThresholdMsgInput = null;
    private RelativeLayout upperThresholdLayout = null;
    private RelativeLayout lowerThresholdLayout = null;
    private TextView thresholdTipText = null;

    private TextView backButton = null;
    private TextView addressText = null;
    private TextView searchButton = null;
    private TextView searchAllButton = null;
    private CheckBox soundCheck = null;
    private CheckBox recordCheck = null;
    private CheckBox emailCheck = null;
    private CheckBox pushCheck = null;
    private CheckBox snapshotCheck = null;

    private CheckBox upperThresholdCheck = null;
    private CheckBox lowerThresholdCheck = null;

    private boolean defaultFlag = true;
    /**
     * Unsigned type of the selected device, overwritten on every list selection. The save path
     * reads it to decide whether threshold settings are validated and written. The initial value
     * is not 128, so threshold handling stays off until a device of type 128 is selected.
     */
    private int deviceType = 180;
    /**
     * Set from the intent extra. It chooses which discovered types are listed and which
     * confirmation text is shown. A value other than 0 or 1 lists no devices and leaves the
     * confirmation dialog without title or message.
     */
    private int alarmDeviceType = 0; // 0:defense 1:health
    private DeviceListAdapter adapter;

    // keep instance
    public static CreateAlarmManual instance = null;

    private ListView deviceListView = null;
    /**
     * Backing list for DeviceListAdapter, filled by messageHandler and read by the item click
     * listener. It is emptied in onCreate and before each search request, so it only holds results
     * of the latest search.
     */
    private List<DeviceDescriptor> deviceList = Collections.synchronizedList(new ArrayList<DeviceDescriptor>());
    /**
     * Stays null until a row is clicked. Save shows the not-selected dialog while it is null.
     * onCreate resets it.
     */
    private DeviceDescriptor selectedDevice = null;

    /**
     * Static cache of the alarm device name array, loaded on first use by onCreate or
     * getDeviceTypeName and then shared by every instance. getDeviceTypeName reads it by fixed
     * positions.
     */
    public static String[] deviceTypeNames = null;

    /**
     * Falls back to 0 when the intent carries no such extra, so the screen then behaves in defense
     * mode.
     */
    protected void readIntentExtras() {
        alarmDeviceType = getIntent().getIntExtra("intent_alarm_device_type", 0);
    }

    /**
     * Handles a row tap: records the device, shows or hides the threshold controls for its type,
     * prefills the name field and shows the device address.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            System.out.println("listViewOnItemClickListener");
            // Returns without changing the selection when the list is empty or the tapped position
            // is past its end.
            if (deviceList.size() == 0) {
                return;
            }
            if (deviceList.size() <= position) {
                return;
            }
            selectedDevice = deviceList.get(position);
            if (selectedDevice == null) {
                return;
            }
            // Keeps the low eight bits as an unsigned value, so a stored -128 (0x80) yields 128
            // rather than a negative type.
            deviceType = selectedDevice.kind & 0xff;
            // Only type 128 shows the threshold rows and tip. INVISIBLE hides them but keeps their
            // layout space, so the form does not shift when the selection changes.
            if (deviceType == 128) {
                upperThresholdLayout.setVisibility(View.VISIBLE);
                lowerThresholdLayout.setVisibility(View.VISIBLE);
                thresholdTipText.setVisibility(View.VISIBLE);
            } else {
                upperThresholdLayout.setVisibility(View.INVISIBLE);
                lowerThresholdLayout.setVisibility(View.INVISIBLE);
                thresholdTipText.setVisibility(View.INVISIBLE);
            }
            // reserved is 1 only when getView found a configured name for this row, and that name
            // is then reused. Otherwise, when a live view exists, a name is suggested from the
            // type name plus the number of existing zones plus one. With 2 alarm zones and 1
            // health zone this gives "<type name>4".
            if (selectedDevice.reserved == 1 || ActivityLiveView_v3.instance == null) {
                deviceNameInput.setText(selectedDevice.getName());
            } else {
                int unSetDeviceNumber = ActivityLiveView_v3.cameraConnection.alarmZones.size() + ActivityLiveView_v3.cameraConnection.healthZones.size() + 1;
                String deviceTypeName = getDeviceTypeName(CreateAlarmManual.this, (selectedDevice.kind & 0xff), selectedDevice.vendor);
                deviceNameInput.setText(deviceTypeName + unSetDeviceNumber);
            }
            // Highlights the chosen row. notifyDataSetChanged makes getView repaint every row's
            // background.
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
            // Formats the first three address bytes as unpadded hex, e.g. bytes 10, 255, 1 become
            // "0xa-0xff-0x1".
            String addressString = "0x" + Integer.toHexString(selectedDevice.macAddress[0] & 0xff) + "-" + "0x" + Integer.toHexString(selectedDevice.macAddress[1] & 0xff) + "-"
                    + "0x" + Integer.toHexString(selectedDevice.macAddress[2] & 0xff);
            addressText.setText(addressString);
        }
    };

    /**
     * Dispatches the close, back, save, search and search-all buttons, all of which vibrate for
     * 150 ms before acting.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
                // Close and back both detach the listener before finishing, so no responses arrive
                // for a finishing activity.
                case R.id.id_btn_close:
                case R.id.btn_back:
                    ActivityMain.vibrator.vibrate(150);
                    disconnectDevice();
                    finish();
                    break;
                case R.id.id_btn_save:
                    ActivityMain.vibrator.vibrate(150);
                    // Save checks, in order: a device is selected, the name is non-empty, the
                    // password has 4 to 6 characters, and the address is not already registered.
                    // Only then does it show the confirmation dialog. Each failed check shows a
                    // dialog whose OK button does nothing.
                    if (selectedDevice == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmManual.this);
                        builder.setMessage(R.string.dev_not_selected).setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        String pswString = passwordInput.getText().toString().trim();
                        if (deviceNameInput.getText().toString().length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmManual.this);
                            builder.setMessage(R.string.dev_name_empty).setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        } else if (passwordInput.getText().toString().length() < 4 || passwordInput.getText().toString().length() > 6) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmManual.this);
                            builder.setTitle(getText(R.string.fsk_pass_error_title));
                            builder.setMessage(getText(R.string.fsk_pass_length_not_qualified)).setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        } else {
                            // Compares the first three address bytes against every registered
                            // alarm zone and then every health zone of the live view connection.
                            // When ActivityLiveView_v3.instance is null, this check is skipped and
                            // saving proceeds.
                            boolean macAddressRepeated = false;
                            if (ActivityLiveView_v3.instance != null) {
                                for (DeviceSettings ds : ActivityLiveView_v3.cameraConnection.alarmZones) {
                                    byte[] mac = ds.getAddress();
                                    for (int i = 0; i < 3; i++) {
                                        if (mac[0] == selectedDevice.macAddress[0] && mac[1] == selectedDevice.macAddress[1] && mac[2] == selectedDevice.macAddress[2]) {
                                            macAddressRepeated = true;
                                            break;
                                        }
                                    }
                                }
                                // Health zones are only scanned when no alarm zone matched.
                                if (!macAddressRepeated) {
                                    for (DeviceSettings ds : ActivityLiveView_v3.cameraConnection.healthZones) {
                                        byte[] mac = ds.getAddress();
                                        for (int i = 0; i < 3; i++) {
                                            if (mac[0] == selectedDevice.macAddress[0] && mac[1] == selectedDevice.macAddress[1] && mac[2] == selectedDevice.macAddress[2]) {
                                                macAddressRepeated = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (macAddressRepeated) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmManual.this);
                                builder.setMessage(R.string.add_fsk_ret_addr_duplicated).setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.show();
                            } else {
                                // Nothing is sent until the user confirms here. The title and
                                // message follow alarmDeviceType.
                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmManual.this);
                                if (alarmDeviceType == 0) {
                                    builder.setTitle(getText(R.string.fsk_create_defense_device_title));
                                    builder.setMessage(getText(R.string.fsk_create_defense_device));
                                } else if (alarmDeviceType == 1) {
                                    builder.setTitle(getText(R.string.fsk_create_health_device_title));
                                    builder.setMessage(getText(R.string.fsk_create_health_device));
                                }
                                // OK sits in the negative slot and Cancel in the positive slot, so
                                // their on-screen order follows the platform placement for those
                                // slots.
                                builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Thresholds default to 0 and are only validated and
                                        // filled for type 128. Each return below dismisses the
                                        // confirmation without sending anything, and the user must
                                        // press save again.
                                        int uIntThreshold = 0;
                                        int lIntThreshold = 0;
                                        if (deviceType == 128) {
                                            if (upperThresholdCheck.isChecked()) {
                                                // EditText.length() is the length of the entered
                                                // text, so an empty field with its box checked is
                                                // reported as a missing value.
                                                if (upperThresholdInput.length() == 0) {
                                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CreateAlarmManual.this);
                                                    dialogBuilder.setTitle(getText(R.string.fsk_threshold_info_err));
                                                    dialogBuilder.setMessage(getText(R.string.fsk_threshold_info_lack_u_value)).setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    dialogBuilder.show();
                                                    return;
                                                } else {
                                                    // The value is parsed as a decimal int from the
                                                    // field's text.
                                                    uIntThreshold = Integer.parseInt(upperThresholdInput.getText().toString());
                                                }
                                            }

                                            if (lowerThresholdCheck.isChecked()) {
                                                if (lowerThresholdInput.length() == 0) {
                                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CreateAlarmManual.this);
                                                    dialogBuilder.setTitle(getText(R.string.fsk_threshold_info_err));
                                                    dialogBuilder.setMessage(getText(R.string.fsk_threshold_info_lack_l_value)).setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    dialogBuilder.show();
                                                    return;
                                                } else {
                                                    lIntThreshold = Integer.parseInt(lowerThresholdInput.getText().toString());
                                                }
                                            }

                                            // The check only applies when both thresholds are
                                            // enabled, and the lower one must be strictly below
                                            // the upper one. Upper 30 with lower 30 is rejected,
                                            // while lower 29 is accepted. With only one box
                                            // checked, no comparison is made.
                                            if (upperThresholdCheck.isChecked() && lowerThresholdCheck.isChecked() && (lIntThreshold >= uIntThreshold)) {
                                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CreateAlarmManual.this);
                                                dialogBuilder.setTitle(getText(R.string.fsk_threshold_info_err));
                                                dialogBuilder.setMessage(getText(R.string.fsk_threshold_info_value_confused)).setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                                dialogBuilder.show();
                                                return;
                                            }
                                        }
                                        // Each checkbox becomes 1 when checked and 0 otherwise;
                                        // these flags are passed to the DeviceSettingsV2
                                        // constructor.
                                        int snd = soundCheck.isChecked() ? 1 : 0;
                                        int sna = snapshotCheck.isChecked() ? 1 : 0;
                                        int rec = recordCheck.isChecked() ? 1 : 0;
                                        int email = emailCheck.isChecked() ? 1 : 0;
                                        int push = pushCheck.isChecked() ? 1 : 0;
                                        // The type is passed unsigned, matching deviceType. The
                                        // entered name, password and the selected device's address
                                        // are then copied in.
                                        DeviceSettingsV2 devSetting = new DeviceSettingsV2(selectedDevice.kind & 0xff, snd, sna, rec, email, push);
                                        devSetting.setDeviceName(deviceNameInput.getText().toString());
                                        devSetting.setDevicePassword(passwordInput.getText().toString());
                                        // The selected device's vendor byte is carried in the
                                        // settings field named motionEnabled.
                                        devSetting.motionEnabled = selectedDevice.vendor;
                                        devSetting.setAddress(selectedDevice.macAddress);
                                        // setPortFlag is called with 0 for the upper and 1 for the
                                        // lower threshold, then 1 with the parsed value when that
                                        // box is checked, or 0 and 0 when it is not.
                                        if (deviceType == 128) {
                                            if (upperThresholdCheck.isChecked()) {
                                                devSetting.setPortFlag(0, 1, uIntThreshold);
                                                String msg = upperThresholdMsgInput.getText().toString();
                                                if (msg.length() > 0) {
                                                    // The upper threshold message is stored through
                                                    // setUsername and the lower one through setPassword.
                                                    // This is separate from setDevicePassword above. An
                                                    // empty message leaves these fields as the
                                                    // constructor set them.
                                                    devSetting.setUsername(msg);
                                                }
                                            } else {
                                                devSetting.setPortFlag(0, 0, 0);
                                            }
                                            if (lowerThresholdCheck.isChecked()) {
                                                devSetting.setPortFlag(1, 1, lIntThreshold);
                                                String msg = lowerThresholdMsgInput.getText().toString();
                                                if (msg.length() > 0) {
                                                    devSetting.setPassword(msg);
                                                }
                                            } else {
                                                devSetting.setPortFlag(1, 0, 0);
                                            }
                                        }
                                        // The serialized settings are sent unchanged as the
                                        // payload of command 257.
                                        byte[] settingsData = devSetting.toBytes();
                                        int index = ActivityMain.selectedDeviceIndex;
                                        // A negative selected index means no camera is chosen, so
                                        // the user gets an error and nothing is sent.
                                        if (index < 0) {
                                            DialogHelper.showMessage(CreateAlarmManual.this, getResources().getString(R.string.err_invalid_index));
                                            return;
                                        }
                                        CameraConnection camera = ActivityMain.devices.get(index);

                                        // A negative return from sendCommand opens IOS_Dialog and
                                        // detaches the listener. On success, nothing more happens
                                        // here; the outcome arrives later as message 258 in
                                        // messageHandler.
                                        if (camera.sendCommand(257, settingsData, settingsData.length) < 0) {
                                            CreateAlarmManual.this.startActivity(new Intent(CreateAlarmManual.this, IOS_Dialog.class));
                                            disconnectDevice();
                                        }
                                    }
                                });
                                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.create().show();
                            }
                        }
                    }
                    break;
                // Both search buttons send command 240 with an 8-byte zeroed payload whose leading
                // bytes hold an int: 0 for this button and 1 for search-all. Search-all is hidden
                // in initViews.
                case R.id.tv_lv_search:
                    ActivityMain.vibrator.vibrate(150);
                    int index = ActivityMain.selectedDeviceIndex;
                    CameraConnection camera = ActivityMain.devices.get(index);
                    byte[] data = new byte[8];
                    Arrays.fill(data, (byte) 0);
                    int value = 0;
                    byte[] timeout = ByteUtils.intToBytes(value);
                    int length = timeout.length;
                    // The copy needs intToBytes to return at most 8 bytes; a longer array would
                    // make arraycopy throw IndexOutOfBoundsException.
                    System.arraycopy(timeout, 0, data, 0, length);
                    // Old results are cleared and the adapter notified before the request, so
                    // stale rows are not shown while new replies arrive.
                    deviceList.clear();
                    adapter.notifyDataSetChanged();
                    // discover request
                    if (camera.sendCommand(240, data, data.length) < 0) {
                        Intent intent = new Intent(CreateAlarmManual.this, IOS_Dialog.class);
                        CreateAlarmManual.this.startActivity(intent);
                        disconnectDevice();
                    }
                    break;
                case R.id.tv_lv_search_all:
                    ActivityMain.vibrator.vibrate(150);
                    index = ActivityMain.selectedDeviceIndex;
                    camera = ActivityMain.devices.get(index);
                    data = new byte[8];
                    Arrays.fill(data, (byte) 0);
                    value = 1;
                    timeout = ByteUtils.intToBytes(value);
                    length = timeout.length;
                    System.arraycopy(timeout, 0, data, 0, length);
                    deviceList.clear();
                    adapter.notifyDataSetChanged();
                    // Same failure handling as the plain search: open IOS_Dialog and stop
                    // listening to the camera.
                    if (camera.sendCommand(240, data, data.length) < 0) {
                        Intent intent = new Intent(CreateAlarmManual.this, IOS_Dialog.class);
                        CreateAlarmManual.this.startActivity(intent);
                        disconnectDevice();
                    }
                    break;
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor during activity construction. It therefore
     * runs on that thread's looper, where touching views and the adapter is allowed. It switches
     * on the code that onResponse copied into msg.what.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The payload is read from the "data" key that onResponse sets. It stays null when the
            // response carried no bytes.
            Bundle bundle = msg.getData();
            byte[] data = null;
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {
                case 241: // IOCTRL_TYPE_FSK_DISCOVER_RESP
                    // Parses one discovered device from the start of the payload.
                    DeviceDescriptor device = new DeviceDescriptor(data, 0);
                    Log.i("CreateAlarmManual", "IOCTRL_TYPE_FSK_DISCOVER_RESP 0x" + (device.macAddress[0] & 0xff) + " 0x" + (device.macAddress[1] & 0xff) + " 0x" + (device.macAddress[2] & 0xff) + " ver: "
                            + device.flags + "." + device.region);
                    // Devices are identified by their first three address bytes, so repeated
                    // replies from one device produce a single row.
                    boolean deviceRepeated = false;
                    for (DeviceDescriptor dev : deviceList) {
                        if (dev.macAddress[0] == device.macAddress[0] && dev.macAddress[1] == device.macAddress[1] && dev.macAddress[2] == device.macAddress[2]) {
                            deviceRepeated = true;
                            break;
                        }
                    }
                    if (!deviceRepeated) {
                        // This local shadows the deviceType field, so incoming replies never
                        // change the type of the current selection.
                        int deviceType = device.kind & 0xff;
                        if (alarmDeviceType == 0) {
                            // In defense mode, types 0x12, 0x21, 0x22 and the inclusive range 0x64
                            // to 0xb4 are listed, except 0x7a and 0x7c. For example, 0x80 is
                            // listed and 0x7a is not. Health mode lists only 0x7a and 0x7c, so the
                            // two modes never share a type.
                            if (deviceType == 0x12 || deviceType == 0x21 ||
                                    deviceType == 0x22 || (deviceType >= 0x64 && deviceType <= 0xb4)) {
                                if (deviceType != 0x7a && deviceType != 0x7c) {
                                    deviceList.add(device);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else if (alarmDeviceType == 1) {
                            if (deviceType == 0x7a || deviceType == 0x7c) {
                                deviceList.add(device);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 258: // result of the settings request
                    // The status code of the settings reply is read through getCrc. 0 and -1 to -6
                    // each map to their own message. Any other value leaves the dialog without a
                    // message, with only the OK button.
                    DeviceSettingsV2 ret = new DeviceSettingsV2(data, 0);
                    final int err = ret.getCrc();
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmManual.this);
                    if (err == 0) {
                        builder.setMessage(R.string.Store_Success);
                    } else if (err == -1) {
                        builder.setMessage(R.string.add_fsk_ret_wait);
                    } else if (err == -2) {
                        builder.setMessage(R.string.add_fsk_ret_exist);
                    } else if (err == -3) {
                        builder.setMessage(R.string.add_fsk_ret_password);
                    } else if (err == -4) {
                        builder.setMessage(R.string.add_fsk_ret_communication);
                    } else if (err == -5) {
                        builder.setMessage(R.string.add_fsk_ret_internal);
                    } else if (err == -6) {
                        builder.setMessage(R.string.add_fsk_ret_no_idle_error);
                    }
                    // OK finishes the activity whatever the outcome; onDestroy then removes the
                    // listener.
                    builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    builder.show();
                    break;
                // Handled like a failed send: open IOS_Dialog and detach from the camera.
                case 101: // error reported by the session
                    Intent intent = new Intent(CreateAlarmManual.this, IOS_Dialog.class);
                    CreateAlarmManual.this.startActivity(intent);
                    disconnectDevice();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Copies each response into a Message for messageHandler, so handling happens on the handler's
     * thread whatever thread calls this. Bytes are attached only when non-null. obj is passed
     * along, but handleMessage does not read it.
     */
    @Override
    public void onResponse(int what, Object obj, byte[] data) {
        Message message = messageHandler.obtainMessage();
        message.what = what;
        message.obj = obj;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
        }
        messageHandler.sendMessage(message);
    }

    /**
     * Must run after setContentView, since every view is looked up in that layout. It wires the
     * listeners, hides the threshold controls and search-all, and sets the defaults: sound,
     * record, snapshot and push checked, email unchecked.
     */
    protected void initViews() {
        backButton = (TextView)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this.clickListener);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);

        closeButton = (Button)this.findViewById(R.id.id_btn_close);
        saveButton = (Button)this.findViewById(R.id.id_btn_save);
        closeButton.setOnClickListener(this.clickListener);
        saveButton.setOnClickListener(this.clickListener);

        deviceNameInput = (EditText) findViewById(R.id.fsk_dev_name);
        passwordInput = (EditText) findViewById(R.id.fsk_dev_password);
        addressText = (TextView) findViewById(R.id.fsk_dev_address);

        upperThresholdLayout = (RelativeLayout)findViewById(R.id.rl_upper_threshold);
        lowerThresholdLayout = (RelativeLayout)findViewById(R.id.rl_lower_threshold);
        upperThresholdLayout.setVisibility(View.INVISIBLE);
        lowerThresholdLayout.setVisibility(View.INVISIBLE);
        thresholdTipText = (TextView)findViewById(R.id.tv_threshold_msg_tip);
        thresholdTipText.setVisibility(View.INVISIBLE);

        soundCheck = (CheckBox) findViewById(R.id.cb_sound);
        recordCheck = (CheckBox) findViewById(R.id.cb_record);
        snapshotCheck = (CheckBox) findViewById(R.id.cb_snapshot);
        emailCheck = (CheckBox) findViewById(R.id.cb_email);
        pushCheck = (CheckBox) findViewById(R.id.cb_push);

        upperThresholdCheck = (CheckBox)findViewById(R.id.cb_upper_threshold);
        lowerThresholdCheck = (CheckBox)findViewById(R.id.cb_lower_threshold);
        upperThresholdInput = (EditText)findViewById(R.id.et_upper_threshold_value) ;
        lowerThresholdInput = (EditText)findViewById(R.id.et_lower_threshold_value) ;
        upperThresholdMsgInput = (EditText)findViewById(R.id.et_msg_upper_thre_content);
        lowerThresholdMsgInput = (EditText)findViewById(R.id.et_msg_lower_thre_content);

        searchButton = (TextView)findViewById(R.id.tv_lv_search);
        searchButton.setOnClickListener(this.clickListener);
        searchButton.setTypeface(ActivityMain.cytaniaTypeface);
        searchAllButton = (TextView) findViewById(R.id.tv_lv_search_all);
        searchAllButton.setOnClickListener(this.clickListener);
        searchAllButton.setTypeface(ActivityMain.cytaniaTypeface);
        searchAllButton.setVisibility(View.INVISIBLE);

        soundCheck.setChecked(true);
        recordCheck.setChecked(true);
        snapshotCheck.setChecked(true);
        emailCheck.setChecked(false);
        pushCheck.setChecked(true);

        adapter = new DeviceListAdapter(this);
        deviceListView = (ListView)this.findViewById(R.id.defense_item);
        deviceListView.setOnItemClickListener(this.itemClickListener);
        deviceListView.setAdapter(adapter);

        // Prefills the password with the default from resources, which the 4 to 6 length check on
        // save then applies to.
        passwordInput.setText(getString(R.string.fsk_default_pass));
        // Moves the initial focus to the tip text so that no input field takes focus when the
        // screen opens.
        TextView textView = (TextView)findViewById(R.id.tv_new_input_tip);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();
        textView.requestFocusFromTouch();
    }


    /**
     * Adds this activity as a listener on the selected camera. onCreate calls it last, so
     * responses only arrive once the views and adapter exist. A negative index shows an error and
     * registers nothing.
     */
    protected void connectDevice() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
            return;
        }
        CameraConnection camera = ActivityMain.devices.get(index);
        camera.addIOCtrlListener(this);
    }

    /**
     * Counterpart of connectDevice. It shows the same error and removes nothing when the index is
     * negative.
     */
    protected void disconnectDevice() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
            return;
        }
        CameraConnection camera = ActivityMain.devices.get(index);
        camera.removeIOCtrlListener(this);
    }

    /**
     * The order matters: the layout must be set before initViews, and the listener is attached
     * last. The screen is kept on while this activity is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_alarm_manual);

        instance = this;
        selectedDevice = null;
        deviceList.clear();
        readIntentExtras();
        initViews();
        // Loads the shared name array if getDeviceTypeName has not already done so.
        if (deviceTypeNames == null) {
            deviceTypeNames = CreateAlarmManual.this.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);
        }
        connectDevice();
    }

    /**
     * Returns the display name for an FSK device type (and vendor, for type 0x21).
     **/
    public static final String getDeviceTypeName(Context ctx, int type, byte vendor) {
        String tmpTypeName = "";
        if (deviceTypeNames == null) {
            deviceTypeNames = ctx.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);
        }
        // Maps each known type to a fixed index of deviceTypeNames, so the array must hold at
        // least 24 entries (index 23 is used). 0x12 and 0x6e share index 0. Type 0x21 also depends
        // on the vendor: vendors 0, 1 and 10 have names, and any other vendor returns the initial
        // empty string. Types not listed return the unknown-type text.
        switch (type) {
            case 0x12:
                tmpTypeName = deviceTypeNames[0];
                break;
            case 0x1d:
                tmpTypeName = deviceTypeNames[14];
                break;
            case 0x7a:
                tmpTypeName = deviceTypeNames[10];
                break;
            case 0x7c:
                tmpTypeName = deviceTypeNames[11];
                break;
            case 0x83:
                tmpTypeName = deviceTypeNames[23];
                break;
            case 0xb4:
                tmpTypeName = deviceTypeNames[9];
                break;
            case 0x21:
                switch (vendor) {
                    case 0:
                        tmpTypeName = deviceTypeNames[18];
                        break;
                    case 1:
                        tmpTypeName = deviceTypeNames[19];
                        break;
                    case 10:
                        tmpTypeName = deviceTypeNames[22];
                        break;
                }
                break;
            case 0x22:
                tmpTypeName = deviceTypeNames[20];
                break;
            case 0x64:
                tmpTypeName = deviceTypeNames[1];
                break;
            case 0x65:
                tmpTypeName = deviceTypeNames[2];
                break;
            case 0x66:
                tmpTypeName = deviceTypeNames[3];
                break;
            case 0x67:
                tmpTypeName = deviceTypeNames[4];
                break;
            case 0x68:
                tmpTypeName = deviceTypeNames[5];
                break;
            case 0x69:
                tmpTypeName = deviceTypeNames[7];
                break;
            case 0x6a:
                tmpTypeName = deviceTypeNames[8];
                break;
            case 0x6b:
                tmpTypeName = deviceTypeNames[6];
                break;
            case 0x6d:
                tmpTypeName = deviceTypeNames[16];
                break;
            case 0x6e:
                tmpTypeName = deviceTypeNames[0];
                break;
            case 0x6f:
                tmpTypeName = deviceTypeNames[17];
                break;
            case 0x70:
                tmpTypeName = deviceTypeNames[21];
                break;
            case 0x7e:
                tmpTypeName = deviceTypeNames[12];
                break;
            case 0x7f:
                tmpTypeName = deviceTypeNames[13];
                break;
            case 0x80:
                tmpTypeName = deviceTypeNames[15];
                break;
            default:
                tmpTypeName = ctx.getText(R.string.fsk_type_unknown).toString();
                break;
        }
        return tmpTypeName;
    }

    /**
     * Looks up the configured name of a registered device by its first three address bytes,
     * checking alarm zones first and then health zones, and returns the first match. When there is
     * no live view or no match, it returns the not-set text. deviceType does not affect the
     * result.
     */
    public static final String getDeviceNameByAddress(Context ctx, byte[] macAddress, int deviceType) {
        String devName = ctx.getResources().getString(R.string.fsk_dev_not_set);
        if (ActivityLiveView_v3.instance == null) {
            return devName;
        }
        for (DeviceSettings dev : ActivityLiveView_v3.cameraConnection.alarmZones) {
            byte[] devAddress = dev.address;
            if (macAddress[0] == devAddress[0] &&
                    macAddress[1] == devAddress[1] &&
                    macAddress[2] == devAddress[2]) {
                devName = dev.getDeviceName();
                return devName;
            }
        }
        for (DeviceSettings dev : ActivityLiveView_v3.cameraConnection.healthZones) {
            byte[] devAddress = dev.address;
            if (macAddress[0] == devAddress[0] &&
                    macAddress[1] == devAddress[1] &&
                    macAddress[2] == devAddress[2]) {
                devName = dev.getDeviceName();
                break;
            }
        }
        return devName;
    }

    /**
     * Checks the index directly instead of calling disconnectDevice, so no error dialog is shown
     * while the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        int index = ActivityMain.selectedDeviceIndex;
        if(index >= 0) {
            CameraConnection camera = ActivityMain.devices.get(index);
            camera.removeIOCtrlListener(this);
        }
        super.onDestroy();
    }

    /**
     * Reads the activity's deviceList directly, so its count and items follow that list. The
     * activity must call notifyDataSetChanged after every change. selectedPosition of -1 means no
     * row is highlighted.
     */
    public class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedPosition = -1;

        public DeviceListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Only stores the position; the caller must call notifyDataSetChanged for the highlight to
         * repaint.
         */
        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public int getCount() {
            return deviceList.size();
        }

        public Object getItem(int position) {
            return deviceList.get(position);
        }

        /**
         * Positions double as ids, since the descriptors have no stable id here.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row through a cached ViewHolder. It also writes each descriptor's name and
         * reserved flag, which the item click listener later uses to prefill the name field. A
         * row's prefill therefore depends on that row having been rendered.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            DeviceDescriptor info = (DeviceDescriptor) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fsk_item, null);
                viewHolder = new ViewHolder();
                viewHolder.addressView = (TextView) convertView.findViewById(R.id.item_addr);
                viewHolder.typeView = (TextView) convertView.findViewById(R.id.item_type);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.item_content);
                viewHolder.versionView = (TextView) convertView.findViewById(R.id.item_version);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String address = "0x" + Integer.toHexString(info.macAddress[0] & 0xff) + "-" + "0x" + Integer.toHexString(info.macAddress[1] & 0xff) + "-"
                    + "0x" + Integer.toHexString(info.macAddress[2] & 0xff);
            viewHolder.addressView.setText(address);
            String typeName = getDeviceTypeName(CreateAlarmManual.this, (info.kind & 0xff), info.vendor);
            viewHolder.typeView.setText(typeName);
            // The descriptor's serial field is used here as the "already configured" indicator
            // when model is 1.
            int isSet = info.serial;
            // Model 0, and model 1 with a zero serial, show the idle text and mark the device
            // unnamed. Model 1 with a non-zero serial takes its name from getDeviceNameByAddress
            // and sets reserved to 1. Any other model shows the not-set text.
            switch (info.model) {
                case 0:
                    info.setName(getString(R.string.fsk_dev_not_set));
                    info.reserved = 0;
                    viewHolder.contentView.setText(R.string.fsk_dev_idle);
                    break;
                case 1:
                    if (isSet == 0) {
                        info.setName(getString(R.string.fsk_dev_not_set));
                        info.reserved = 0;
                        viewHolder.contentView.setText(R.string.fsk_dev_idle);
                    } else {
                        address = getDeviceNameByAddress(CreateAlarmManual.this, info.macAddress, info.kind & 0xff);
                        if (address == null) {
                            info.setName("");
                            info.reserved = 0;
                            address = "";
                            viewHolder.contentView.setText(address);
                        } else {
                            info.setName(address);
                            info.reserved = 1;
                            viewHolder.contentView.setText(address);
                        }
                    }
                    break;
                default:
                    info.setName(getString(R.string.fsk_dev_not_set));
                    info.reserved = 0;
                    viewHolder.contentView.setText(R.string.fsk_dev_not_set);
                    break;
            }
            // Version text has the form flags.region|model|language, e.g. flags 2, region 5, model
            // 1, language 0 give "2.5|1|0".
            String version = info.flags + "." + info.region + "|" + info.model + "|" + info.language;
            viewHolder.versionView.setText(version);
            // Both branches set a background, because recycled views would otherwise keep the
            // highlight of a row they showed before.
            if (position == selectedPosition) {
                convertView.setBackgroundColor(Color.rgb(0xe0, 0xe0, 0xe0));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

        /**
         * Disables clicks while the list is empty; otherwise it defers to BaseAdapter.
         */
        @Override
        public boolean isEnabled(int position) {
            if (deviceList.size() == 0) {
                return false;
            }
            return super.isEnabled(position);
        }

        /**
         * Holds the four text views of a row so recycled views skip findViewById.
         */
        private final class ViewHolder {
            public TextView addressView;
            public TextView typeView;
            public TextView contentView;
            public TextView versionView;
        }
    }
}
