/*
 * Pairs a new RF alarm device with the camera connection selected in ActivityMain and saves its
 * settings there. Tapping the start view sends command 207. Each reply reaches onResponse, which
 * posts it to the handler. A type 208 reply carries the device type in blockFlags and a three-byte
 * address, which fill the form, pDeviceType and the data field. Save checks that address, the name
 * and the existing alarmZones, asks for confirmation, then sends command 257 with DeviceSettingsV2
 * bytes; the type 258 reply is shown and closes the screen on OK. The listener is registered in
 * onCreate and removed on close, on failure and in onDestroy.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.protocol.DataBlock;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.DeviceSettingsV2;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ResponseListener so that the selected CameraConnection, after
 * addIOCtrlListener(this), can hand its replies to onResponse.
 */
public class CreateAlarmTrain extends Activity implements ResponseListener
{
    /**
     * Loaded once from resources and then shared by every instance; getDeviceName picks an entry
     * by the index its switch derives.
     */
    public static String[] DEVEICE_TYPE_NAME = null;
    /**
     * Maps a device type code to an entry of DEVEICE_TYPE_NAME. For example, 0x12 and 0x6E both
     * give index 0, and 0x6B gives 6 while 0x69 gives 7. A code with no case returns the
     * unknown-type text instead of indexing the array.
     */
    public static final String getDeviceName(Context context, int typeId, byte uid)
    {
        // The Context is only needed for this first load; later calls reuse the cached array
        // whatever context they pass.
        if (null == DEVEICE_TYPE_NAME)
            DEVEICE_TYPE_NAME = context.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);

        int index = 0;
        switch(typeId)
        {
            case 0x12:
            case 0x6E:
                index = 0;
                break;
            case 0x64:
                index = 1;
                break;
            case 0x65:
                index = 2;
                break;
            case 0x66:
                index = 3;
                break;
            case 0x67:
                index = 4;
                break;
            case 0x68:
            {
                index = 5;
            }
            break;
            case 0x69:
                index = 7;
                break;
            case 0x6A:
                index = 8;
                break;
            case 0x6B:
                index = 6;
                break;
            case 0x7A:
                index = 10;
                break;
            case 0x7C:
            {
                index = 11;
            }
            break;
            case 0x80:
                index = 15;
                break;
            case 0x6D:
                index = 16;
                break;
            case 0x6F:
                index = 17;
                break;
            case 0x70:
            {
                index = 21;
            }
            break;
            // 0x83 is the only code whose result also depends on uid: 1 or 2 give index 2, 3 gives
            // 24 (the same as 0x84), 4 gives 7 (the same as 0x69), and any other uid gives 23.
            // checkListener and the handler pass uid 1 to 4 from the selected 4-in-1 box.
            case 0x83:
            {
                switch (uid)
                {
                    case (byte)0x01:
                    case (byte)0x02:
                    {
                        index = 2;
                    }
                    break;
                    case (byte)0x03:
                    {
                        index = 24;
                    }
                    break;
                    case (byte)0x04:
                    {
                        index = 7;
                    }
                    break;
                    default:
                    {
                        index = 23;
                    }
                    break;
                }
            }
                break;
            case 0x84:
            {
                index = 24;
            }
            break;
            case 0xB4:
            {
                index = 9;
            }
            break;
            // Returning here skips the array, so the array only has to cover the listed indices.
            default:
                return context.getText(R.string.fsk_type_unknown).toString();
        }

        // The largest index used is 24, so the string array must hold at least 25 entries or this
        // throws ArrayIndexOutOfBoundsException.
        return DEVEICE_TYPE_NAME[index];
    }

    /**
     * Set in onCreate to the most recently created instance.
     */
    public static CreateAlarmTrain currentInstance;

    private Button close_btn = null;
    private Button save_btn = null;

    private EditText name_input_fsk = null;
    private TextView back_btn = null;
    private TextView dev_address_info = null;
    private TextView start_train = null;

    private TextView dev_type_info = null;
    private CheckBox cb_sound = null;
    private CheckBox cb_rec = null;
    private CheckBox cb_email = null;
    private CheckBox cb_push = null;
    private CheckBox cb_ss = null;

    private CheckBox cb_unit1 = null;
    private CheckBox cb_unit2 = null;
    private CheckBox cb_unit3 = null;
    private CheckBox cb_unit_none = null;

    private CheckBox cb_type_sos = null;
    private CheckBox cb_type_doorbell = null;

    private CheckBox cb_door            = null;
    private CheckBox cb_door_iron       = null;
    private CheckBox cb_vibrate         = null;
    private CheckBox cb_water           = null;

    private LinearLayout ll_unit_set    = null;
    private LinearLayout ll_4in1        = null;

    private boolean isShortPressed = true;
    /**
     * Starts at 0xB4, which getDeviceName maps to index 9. It is replaced by blockFlags when a 208
     * reply is accepted, and by the SOS and doorbell boxes.
     */
    private int pDeviceType = 0xB4;
    /**
     * Three-byte RF address of the trained device; all zeros is what the save handler treats as
     * "not trained yet".
     */
    private byte[] data = {0,0,0};
    private String pNickName = "";
    private int reserved1 = 0;
    private int reserved2 = 0;

    /**
     * Handles the back and close buttons, the save button and the start-training view.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch(id)
            {
                case R.id.btn_back:
                case R.id.id_btn_close:
                    // The listener is removed before finishing so the connection stops delivering
                    // replies to this closing activity.
                    unregisterSession();
                    finish();
                    break;

                case R.id.id_btn_save:
                {
                    // The address is still all zeros from onCreate, so no 208 reply has been
                    // accepted yet.
                    if (data[0] == 0 && data[1] == 0 && data[2] == 0)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
                        builder.setMessage(R.string.dev_need_train);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        return;
                    }

                    String nickName = name_input_fsk.getText().toString();
                    if (nickName.length() == 0)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
                        builder.setMessage(R.string.dev_name_empty);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        return;
                    }

                    // reject an RF address that is already registered
                    boolean duplicatedAddr = false;
                    // When cameraConnection is null no duplicate check is made and saving goes on.
                    if (ActivityLiveView_v3.cameraConnection != null)
                    {
                        List<DeviceSettings> settings = ActivityLiveView_v3.cameraConnection.alarmZones;
                        Iterator<DeviceSettings> it = settings.iterator();
                        while (it.hasNext())
                        {
                            byte[] addr = it.next().getAddress();
                            for (int i=0; i<3; i++)
                            {
                                // All three bytes must match a zone's address for the flag to be
                                // set.
                                if (addr[0] == data[0] && addr[1] == data[1] && addr[2] == data[2])
                                {
                                    duplicatedAddr = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (duplicatedAddr)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
                        builder.setMessage(R.string.add_fsk_ret_addr_duplicated);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    else
                    {
                        // A trained 0x82 device is resolved to 0x6E or 0x6D from the type boxes
                        // before the message is chosen and the settings are built. pDeviceType
                        // keeps the resolved value afterwards.
                        if (0x82 == pDeviceType)
                        {
                            if (cb_type_doorbell.isChecked())
                                pDeviceType = 0x6E;
                            else
                                pDeviceType = 0x6D;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
                        builder.setTitle(getText(R.string.fsk_create_defense_device_title));
                        // 0x6E selects the doorbell text, 0x6D the SOS text, and every other type
                        // the generic text.
                        builder.setMessage(getText((0x6E == pDeviceType) ? R.string.fsk_create_defense_doorbell : ((0x6D == pDeviceType)
                                ? R.string.fsk_create_defense_sos_button : R.string.fsk_create_defense_device)));
                        // The send happens in the negative-button handler labelled OK; the
                        // positive button is the one labelled Cancel.
                        builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Argument order is type, sound, snapshot, record, email, push,
                                // each checkbox giving 1 or 0. It differs from the field order, so
                                // keep it when editing.
                                DeviceSettingsV2 settings = new DeviceSettingsV2(pDeviceType, (cb_sound.isChecked()?1:0),
                                        (cb_ss.isChecked()?1:0), (cb_rec.isChecked()?1:0),
                                        cb_email.isChecked()?1:0, cb_push.isChecked()?1:0);

                                settings.setDeviceName(name_input_fsk.getText().toString());
                                settings.setTriggerMode((byte)0x01);
                                settings.setAddress(data);

                                // Only 0x64 devices get a group id: the first checked of
                                // unit1..unit3 gives 1..3, and unit_none gives 0. checkListener
                                // keeps at most one unit box checked.
                                if (CreateAlarmTrain.this.pDeviceType == 0x64)
                                    settings.setGroupId((byte)(cb_unit1.isChecked() ? 1 : (cb_unit2.isChecked() ? 2 :
                                            (cb_unit3.isChecked() ? 3 : 0))));
                                else if (CreateAlarmTrain.this.pDeviceType == 0x83 && (cb_door.isChecked() || cb_door_iron.isChecked()
                                        || cb_vibrate.isChecked() || cb_water.isChecked()))
                                    settings.setMotionEnabled((byte)(cb_door.isChecked() ? 1 : (cb_door_iron.isChecked() ?
                                            2 : (cb_vibrate.isChecked() ? 3 : 4))));

                                // The serialized bytes and their length go out as command 257; the
                                // device's answer comes back as a type 258 message in the handler.
                                byte[] settingData = settings.toBytes();
                                int deviceIndex = ActivityMain.selectedDeviceIndex;
                                if (deviceIndex < 0) {
                                    DialogHelper.showMessage(CreateAlarmTrain.this, getResources().getString(R.string.err_invalid_index));
                                } else {
                                    int result = ActivityMain.devices.get(deviceIndex).sendCommand(257, settingData, settingData.length);
                                    // A negative return gets the same handling as a type 101
                                    // message: open IOS_Dialog and stop listening.
                                    if (result < 0) {
                                        startActivity(new Intent(CreateAlarmTrain.this, IOS_Dialog.class));
                                        unregisterSession();
                                    }
                                }
                            }
                        });

                        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                        builder.create().show();
                    }
                }
                break;

                case R.id.tv_start_train:
                {
                    // A 100 ms vibration when training is started.
                    Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);

                    int deviceIndex = ActivityMain.selectedDeviceIndex;
                    if (deviceIndex < 0) {
                        DialogHelper.showMessage(CreateAlarmTrain.this, getResources().getString(R.string.err_invalid_index));
                        break;
                    }
                    CameraConnection conn = ActivityMain.devices.get(deviceIndex);

                    // An 8-byte zeroed argument whose leading bytes hold the int 2. intToBytes
                    // must return at most 8 bytes or arraycopy throws.
                    byte[] temp_args = new byte[8];
                    Arrays.fill(temp_args, (byte)0x0);

                    // Only the displayed type and address are cleared; the data field keeps the
                    // previous address until a new 208 reply is accepted.
                    dev_type_info.setText("");
                    dev_address_info.setText("");

                    int tempCommand = 2;
                    byte[] args = ByteUtils.intToBytes(tempCommand);
                    System.arraycopy(args, 0, temp_args, 0, args.length);

                    // A reply of type 208 to this command is handled in the handler.
                    int result = conn.sendCommand(207, temp_args, temp_args.length);
                    if (result < 0)
                    {
                        startActivity(new Intent(CreateAlarmTrain.this, IOS_Dialog.class));
                        unregisterSession();
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Makes each checkbox group behave like radio buttons. Because a CheckBox has already toggled
     * itself before onClick, setting the clicked box to true also keeps a re-clicked box checked.
     */
    private OnClickListener checkListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = ((CheckBox)v).getId();
            switch (id)
            {
                case R.id.cb_unit1:
                {
                    cb_unit1.setChecked(true);
                    cb_unit2.setChecked(false);
                    cb_unit3.setChecked(false);
                    cb_unit_none.setChecked(false);
                }
                break;

                case R.id.cb_unit2:
                {
                    cb_unit1.setChecked(false);
                    cb_unit2.setChecked(true);
                    cb_unit3.setChecked(false);
                    cb_unit_none.setChecked(false);
                }
                break;

                case R.id.cb_unit3:
                {
                    cb_unit1.setChecked(false);
                    cb_unit2.setChecked(false);
                    cb_unit3.setChecked(true);
                    cb_unit_none.setChecked(false);
                }
                break;

                case R.id.cb_unit_none:
                {
                    cb_unit1.setChecked(false);
                    cb_unit2.setChecked(false);
                    cb_unit3.setChecked(false);
                    cb_unit_none.setChecked(true);
                }
                break;

                case R.id.cb_door:
                {
                    cb_door.setChecked(true);
                    cb_door_iron.setChecked(false);
                    cb_vibrate.setChecked(false);
                    cb_water.setChecked(false);
                    // The suggested name is the type name followed by the zone count plus one; for
                    // example, 3 existing zones give a name ending in "4".
                    if (ActivityLiveView_v3.cameraConnection != null) {
                        int count = ActivityLiveView_v3.cameraConnection.alarmZones.size() + 1;
                        name_input_fsk.setText(getDeviceName(CreateAlarmTrain.this, 0x83, (byte)0x01) + count);
                    }
                }
                break;

                case R.id.cb_door_iron:
                case R.id.cb_vibrate:
                case R.id.cb_water:
                {
                    cb_door.setChecked(false);
                    cb_door_iron.setChecked(R.id.cb_door_iron == id);
                    cb_vibrate.setChecked(R.id.cb_vibrate == id);
                    cb_water.setChecked(R.id.cb_water == id);
                    if (ActivityLiveView_v3.cameraConnection != null) {
                        int count = ActivityLiveView_v3.cameraConnection.alarmZones.size() + 1;
                        // The uid passed is 2, 3 or 4 for door_iron, vibrate or water, matching
                        // the 0x83 cases in getDeviceName.
                        name_input_fsk.setText(getDeviceName(CreateAlarmTrain.this, 0x83, (byte)((R.id.cb_door_iron == id) ? 2 : ((R.id.cb_vibrate == id) ? 3 : 4)))+ count);
                    }
                }
                break;

                case R.id.cb_type_sos:
                case R.id.cb_type_doorbell:
                {
                    cb_type_doorbell.setChecked((R.id.cb_type_doorbell == id));
                    cb_type_sos.setChecked((R.id.cb_type_sos == id));
                    // pDeviceType is set to 0x6D or 0x6E here, so after a type box is clicked the
                    // 0x82 branch in save no longer runs.
                    pDeviceType = (R.id.cb_type_doorbell == id) ? 0x6E : 0x6D;
                    if (ActivityLiveView_v3.cameraConnection != null) {
                        int count = ActivityLiveView_v3.cameraConnection.alarmZones.size() + 1;
                        name_input_fsk.setText(getDeviceName(CreateAlarmTrain.this, pDeviceType, (byte)0x00) + count);
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Created without a Looper argument while the activity is being constructed, so handleMessage
     * runs on that thread's looper and can update the views directly.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // This local variable hides the data field, which is therefore written through
            // CreateAlarmTrain.this.data below.
            byte[] data = null;
            Bundle b = msg.getData();
            if (b != null)
            {
                data = b.getByteArray("data");
            }

            switch (msg.what)
            {
                // Type 101 opens IOS_Dialog and stops listening, the same as a failed send.
                case 101:
                {
                    Intent intent = new Intent(CreateAlarmTrain.this, IOS_Dialog.class);
                    startActivity(intent);
                    unregisterSession();
                }
                break;

                case 208:
                {
                    DataBlock block = new DataBlock(data, 0);
                    Log.i("CreateAlarmTrain", "IOCTRL_TYPE_RF_TRAINED_DATA addr: 0x" + (block.blockData[0] & 0xFF)
                            + " 0x" + (block.blockData[1] & 0xFF) + " 0x" + (block.blockData[2] & 0xFF));

                    // Only types from 0x64 to 0xB4 inclusive are accepted; any other reply leaves
                    // the form, pDeviceType and the stored address unchanged.
                    if (block.blockFlags >= 0x64 && block.blockFlags <= 0xB4)
                    {
                        // toHexString pads nothing, so the bytes 0x0A, 0xFF, 0x01 display as
                        // "0xa-0xff-0x1".
                        String info = "0x" + Integer.toHexString(block.blockData[0] & 0xFF);
                        info += "-0x" + Integer.toHexString(block.blockData[1] & 0xFF);
                        info += "-0x" + Integer.toHexString(block.blockData[2] & 0xFF);
                        dev_address_info.setText(info);
                        pDeviceType = block.blockFlags;

                        CreateAlarmTrain.this.data[0] = block.blockData[0];
                        CreateAlarmTrain.this.data[1] = block.blockData[1];
                        CreateAlarmTrain.this.data[2] = block.blockData[2];

                        // For 0x82 the user picks SOS or doorbell instead of seeing a fixed type
                        // text; SOS is preselected, matching the 0x6D name set below.
                        if (0x82 == block.blockFlags)
                        {
                            cb_type_doorbell.setVisibility(View.VISIBLE);
                            cb_type_sos.setVisibility(View.VISIBLE);
                            dev_type_info.setVisibility(View.INVISIBLE);

                            cb_type_sos.setChecked(true);
                            cb_type_doorbell.setChecked(false);
                        }
                        else
                        {
                            cb_type_doorbell.setVisibility(View.INVISIBLE);
                            cb_type_sos.setVisibility(View.INVISIBLE);
                            dev_type_info.setVisibility(View.VISIBLE);
                            dev_type_info.setText(getDeviceName(CreateAlarmTrain.this, block.blockFlags, (byte)0x00));
                        }

                        // The unit group is shown only for 0x64, which is the type that gets a
                        // group id on save. The 4-in-1 group is shown only for 0x83, which is the
                        // type that gets a motion value.
                        if (0x64 == block.blockFlags)
                        {
                            ll_unit_set.setVisibility(View.VISIBLE);
                            ll_4in1.setVisibility(View.INVISIBLE);
                        }
                        else if (0x83 == block.blockFlags)
                        {
                            ll_unit_set.setVisibility(View.INVISIBLE);
                            ll_4in1.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            ll_unit_set.setVisibility(View.INVISIBLE);
                            ll_4in1.setVisibility(View.INVISIBLE);
                        }

                        if (ActivityLiveView_v3.cameraConnection != null)
                        {
                            // A name is suggested only when cameraConnection is available, since
                            // the count comes from its alarmZones.
                            int count = ActivityLiveView_v3.cameraConnection.alarmZones.size() + 1;
                            if (0x82 == block.blockFlags)
                            {
                                name_input_fsk.setText(getDeviceName(CreateAlarmTrain.this, 0x6D, (byte)0x00) + count);
                            }
                            else if (0x83 == block.blockFlags)
                            {
                                // Resetting the 4-in-1 boxes to door matches the uid 1 name below
                                // and the motion value 1 on save.
                                cb_door.setChecked(true);
                                cb_door_iron.setChecked(false);
                                cb_vibrate.setChecked(false);
                                cb_water.setChecked(false);
                                name_input_fsk.setText(getDeviceName(CreateAlarmTrain.this, 0x83, (byte)0x01) + count);
                            }
                            else
                            {
                                name_input_fsk.setText(getDeviceName(CreateAlarmTrain.this, block.blockFlags, (byte)0x00) + count);
                            }
                        }
                    }
                }
                break;

                case 258:
                {
                    // The result code is read through getCrc on the reply parsed from offset 0.
                    // Zero and -1 to -6 select a message, and any other value selects none.
                    DeviceSettingsV2 mSetting = new DeviceSettingsV2(data, 0);
                    int res = mSetting.getCrc();

                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
                    int resId;

                    switch(res)
                    {
                        case 0x00:
                            resId = R.string.Store_Success;
                        break;

                        case -0x01:
                            resId = R.string.add_fsk_ret_wait;
                        break;

                        case -0x02:
                            resId = R.string.add_fsk_ret_exist;
                        break;

                        case -0x03:
                            resId = R.string.add_fsk_ret_password;
                        break;

                        case -0x04:
                            resId = R.string.add_fsk_ret_communication;
                        break;

                        case -0x05:
                            resId = R.string.add_fsk_ret_internal;
                        break;

                        case -0x06:
                            resId = R.string.add_fsk_ret_no_idle_error;
                        break;

                        default:
                            resId = -1;
                        break;
                    }

                    // Resource ids are positive, so the -1 from the default case leaves the dialog
                    // with only its OK button.
                    if (resId > 0)
                        builder.setMessage(resId);
                    builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK finishes the activity whatever the result was, including the
                            // error codes.
                            finish();
                        }
                    });
                    builder.show();
                }
                break;

                default:
                break;
            }
            super.handleMessage(msg);
        }
    };

	/**
	 * Repackages each reply as a handler Message: type becomes what, user becomes obj, and buffer
	 * is stored under "data", the key handleMessage reads. With a null buffer no bundle is set and
	 * handleMessage gets null data.
	 */
	@Override
	public void onResponse(int type, Object user, byte[] buffer) {
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = user;

		if (buffer != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", buffer);
			msg.setData(b);
		}

		handler.sendMessage(msg);
	}

	/**
	 * Binds the views and their listeners and sets the defaults: sound, record, snapshot and push
	 * on, email off; SOS, unit1 and door preselected; the type boxes and the unit and 4-in-1
	 * groups hidden until a device is trained.
	 */
	protected void initViews() {
        back_btn = (TextView)findViewById(R.id.btn_back);
        back_btn.setOnClickListener(clickListener);
        back_btn.setTypeface(ActivityMain.cytaniaTypeface);
        close_btn = (Button)findViewById(R.id.id_btn_close);
        save_btn = (Button)findViewById(R.id.id_btn_save);

        close_btn.setOnClickListener(clickListener);
        save_btn.setOnClickListener(clickListener);
        name_input_fsk = (EditText) findViewById(R.id.fsk_dev_name);
        dev_address_info = (TextView) findViewById(R.id.fsk_dev_address);
        dev_type_info = (TextView) findViewById(R.id.fsk_dev_type);
        dev_type_info.setVisibility(View.VISIBLE);

        cb_type_doorbell = (CheckBox) findViewById(R.id.cb_type_doorbell);
        cb_type_doorbell.setVisibility(View.INVISIBLE);
        cb_type_doorbell.setOnClickListener(checkListener);

        cb_type_sos = (CheckBox) findViewById(R.id.cb_type_sos);
        cb_type_sos.setVisibility(View.INVISIBLE);
        cb_type_sos.setOnClickListener(checkListener);

        cb_sound = (CheckBox) findViewById(R.id.cb_sound);
        cb_rec = (CheckBox) findViewById(R.id.cb_record);
        cb_email = (CheckBox) findViewById(R.id.cb_email);
        cb_push = (CheckBox) findViewById(R.id.cb_push);
        cb_ss = (CheckBox) findViewById(R.id.cb_snapshot);

        cb_unit1 = (CheckBox) findViewById(R.id.cb_unit1);
        cb_unit1.setOnClickListener(checkListener);
        cb_unit2 = (CheckBox) findViewById(R.id.cb_unit2);
        cb_unit2.setOnClickListener(checkListener);
        cb_unit3 = (CheckBox) findViewById(R.id.cb_unit3);
        cb_unit3.setOnClickListener(checkListener);
        cb_unit_none = (CheckBox) findViewById(R.id.cb_unit_none);
        cb_unit_none.setOnClickListener(checkListener);
        ll_unit_set = (LinearLayout) findViewById(R.id.rl_unit_set);

        ll_4in1 = (LinearLayout) findViewById(R.id.ll_4in1);
        ll_4in1.setVisibility(View.INVISIBLE);
        cb_door = (CheckBox) findViewById(R.id.cb_door);
        cb_door.setOnClickListener(checkListener);
        cb_door_iron = (CheckBox) findViewById(R.id.cb_door_iron);
        cb_door_iron.setOnClickListener(checkListener);
        cb_vibrate = (CheckBox) findViewById(R.id.cb_vibrate);
        cb_vibrate.setOnClickListener(checkListener);
        cb_water = (CheckBox) findViewById(R.id.cb_water);
        cb_water.setOnClickListener(checkListener);

        start_train = (TextView) findViewById(R.id.tv_start_train);
        start_train.setOnClickListener(clickListener);

        cb_sound.setChecked(true);
        cb_rec.setChecked(true);
        cb_ss.setChecked(true);
        cb_email.setChecked(false);
        cb_push.setChecked(true);

        cb_type_sos.setChecked(true);
        cb_type_doorbell.setChecked(false);

        cb_unit1.setChecked(true);
        cb_unit2.setChecked(false);
        cb_unit3.setChecked(false);
        cb_unit_none.setChecked(false);
        ll_unit_set.setVisibility(View.INVISIBLE);

        cb_door.setChecked(true);
        cb_door_iron.setChecked(false);
        cb_vibrate.setChecked(false);
        cb_water.setChecked(false);
        ll_4in1.setVisibility(View.INVISIBLE);

        // Giving this tip view the focus keeps the name field from getting initial focus.
        TextView new_input_tip = (TextView) findViewById(R.id.tv_new_input_tip);
        new_input_tip.setFocusable(true);
        new_input_tip.setFocusableInTouchMode(true);
        new_input_tip.requestFocus();
        new_input_tip.requestFocusFromTouch();
    }
	
    /**
     * setContentView must come before initViews, since findViewById needs the layout.
     * registerSession runs last, once the handler and views are ready for replies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setContentView(R.layout.setting_alarm_train2);
        currentInstance	= this;

        initViews();

        // Clears the address so save refuses until training has filled it.
        Arrays.fill(data, (byte)0x00);
        if (null == DEVEICE_TYPE_NAME)
            DEVEICE_TYPE_NAME = getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);

        registerSession();
    }

    /**
     * Removes the listener when the activity is destroyed by any path. No message is shown for a
     * negative index.
     */
    @Override
    protected void onDestroy()
    {
        int deviceIndex = ActivityMain.selectedDeviceIndex;
        if (deviceIndex >= 0) {
            ActivityMain.devices.get(deviceIndex).removeIOCtrlListener(this);
        }
        super.onDestroy();
    }

    /**
     * Uses the index selected at this moment. With a negative index nothing is registered, so no
     * replies will reach onResponse.
     */
    protected void registerSession()
    {
        int deviceIndex = ActivityMain.selectedDeviceIndex;
        if (deviceIndex < 0) {
            DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
        } else {
            ActivityMain.devices.get(deviceIndex).addIOCtrlListener(this);
        }
    }

    /**
     * Looks the selected connection up again and removes this listener from it, showing the same
     * message when the index is negative.
     */
    protected void unregisterSession() {
        int deviceIndex = ActivityMain.selectedDeviceIndex;
        if (deviceIndex < 0) {
            DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
        } else {
            ActivityMain.devices.get(deviceIndex).removeIOCtrlListener(this);
        }
    }
}
