/*
 * Guides the user through adding a home appliance to the selected camera: pick an appliance type
 * and a brand from two list rows, send a setup frame, step through that brand's candidate codes,
 * then save. Clicks, list taps and the brand picker's result change shared fields such as
 * typeCode, brandIndex, savedState, trainStep and totalCount. Every outgoing payload goes through
 * the CameraConnection at ActivityMain.selectedDeviceIndex. Replies reach onResponse, are
 * re-posted to messageHandler, and set deviceId, trainPacket and, for type 1, totalCount. The
 * expected order is type, then brand, then a first Save press, then the 133 reply, then a second
 * Save press that sends the updated trainPacket and closes the screen.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.RecordEncoder;
import com.p2p.protocol.TripleEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as a listener on the selected camera connection in onCreate. Every exit path
 * removes it again, so replies stop arriving once the screen has closed.
 */
public class IPCSettingRemoteCtrlAdd extends Activity implements
        OnItemClickListener, ResponseListener {
    private Button btnClose = null;
    private Button btnSave = null;
    private TextView btnBack = null;
    /**
     * Backs the two-row settings list. Index 0 shows the chosen type label and index 1 shows the
     * brand label. Both are replaced in place and the adapter is then notified.
     */
    private List<String> items = null;
    private ListView listView = null;
    /**
     * Type labels read from a resource array. The six type codes are used as indexes into it when
     * a default appliance name is built. It stays null if the resource array is empty.
     */
    private String[] electricTypes = null;
    /**
     * Index of the committed type in electricTypes. -1 means no type has been chosen yet, and Save
     * and the brand row both check for that.
     */
    private int selectedType = -1;
    /**
     * Holds the row ticked in the open type dialog until OK is pressed. It starts at 0, so
     * pressing OK on the very first dialog without tapping a row commits type 0.
     */
    private int tmpSelectedType = 0;
    private EditText inputText = null;
    private String[] brands = null;
    /**
     * Brand index for the current type, as returned by the per-type lookup. It is reset to -1
     * whenever the type changes, which forces a new brand choice before Save.
     */
    private int brandIndex = -1;
    private Button btnDelete = null;
    private ImageButton btnTrain = null;
    private Button btnPrev = null;
    private Button btnNext = null;
    private Button btnElecDirection = null;
    private TextView trainNumText = null;
    private LinearLayout trainLayout = null;
    private int tvNumber;
    private int dvdNumber;
    private int acNumber;
    private int fanNumber;
    private int projectNumber;
    private int stbNumber;
    /**
     * Set to 1 when a type-1 brand is picked. The 149 reply copies its code count into totalCount
     * only while this is 1.
     */
    private int trainState;

    /**
     * Zero-based position in the brand's code list. Prev and Next keep it within 0..totalCount-1.
     */
    private int trainStep = 0;
    private int codeCount = 0;
    /**
     * Code for the current trainStep from irCodeForStep. -1 stops a send.
     */
    private int code = -1;
    /**
     * Number of codes that can be stepped through. It comes from the local count lookup, or for
     * type 1 from the 149 reply.
     */
    private int totalCount = 0;
    /**
     * Stays -1 until a 133 reply arrives. Several steps are skipped while it is -1: the stop frame
     * on exit and sendRemoteSave.
     */
    private int deviceId = -1;

    /**
     * -1 means the setup frame has not been sent for the current type and brand, and 0 means it
     * has. Save and the three training buttons branch on it.
     */
    private int savedState;
    // 0 TV, 1 AC, 2 DVD, 3 STB, 4 fan, 5 projector
    private byte typeCode = -1;
    private int ioCode;

    /**
     * Frame parsed from the 133 reply. sendRemoteSave edits it and sends it back.
     */
    private CommandFrame trainPacket = null;
    /**
     * One listener serves every button, and the case is chosen by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                case R.id.id_btn_close:
                    // A stop frame is only sent once the device has assigned an id, because the
                    // frame carries deviceId.
                    if (deviceId != -1) {
                        sendTrainStop();
                    }
                    unregisterDevice();
                    finish();
                    break;
                case R.id.id_btn_save:

                    // Save needs a type and then a brand, each reported by its own alert.
                    if (selectedType == -1) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                IPCSettingRemoteCtrlAdd.this);
                        alertBuilder.setTitle(getString(R.string.select_type_first));
                        alertBuilder.setMessage(getString(R.string.select_type_first));
                        alertBuilder.setPositiveButton(R.string.btn_ok, null);
                        alertBuilder.show();
                    } else if (brandIndex == -1) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                IPCSettingRemoteCtrlAdd.this);
                        alertBuilder.setTitle(getString(R.string.select_brand_first));
                        alertBuilder.setMessage(getString(R.string.select_brand_first));
                        alertBuilder.setPositiveButton(R.string.btn_ok, null);
                        alertBuilder.show();
                    } else {
                        // Save works in two steps. The first press sends the setup frame and
                        // changes the button label. A later press sends the edited trainPacket and
                        // closes the screen.
                        if (savedState == -1) {
                            sendRemoteSetup();
                            savedState = 0;
                            btnSave.setText(R.string.txt_btn_save);
                        } else {
                            sendRemoteSave();
                            unregisterDevice();
                            finish();
                        }
                    }
                    break;
                case R.id.btn_train:
                    // Training is refused until the first Save press has sent the setup frame.
                    if (savedState == -1) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                IPCSettingRemoteCtrlAdd.this);
                        alertBuilder.setTitle(getString(R.string.sorry_title));
                        alertBuilder.setMessage(getString(R.string.start_train_title));
                        alertBuilder.setPositiveButton(R.string.btn_ok, null);
                        alertBuilder.show();
                    } else {
                        Vibrator vibrator = (Vibrator) getApplication().getSystemService(
                                Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(250l);
                        // Type 1 always yields 0 here, and an unset type yields -1, which ends the
                        // click without sending.
                        code = irCodeForStep(trainStep);
                        if (code == -1)
                            return;
                        // Packs deviceId, type, brand, step and code into one record, which is
                        // sent with command type 150.
                        byte[] data = RecordEncoder.encodeRecord(deviceId, typeCode,
                                brandIndex, trainStep, code);
                        int status = -1;
                        // A negative index means no camera is selected. The user is told, and
                        // nothing is sent.
                        int index = ActivityMain.selectedDeviceIndex;
                        if (index < 0) {
                            DialogHelper.showMessage(
                                    IPCSettingRemoteCtrlAdd.this,
                                    getResources().getString(R.string.err_invalid_index));
                            return;
                        } else {
                            CameraConnection camera = ActivityMain.devices.get(index);
                            // A negative status opens IOS_Dialog and detaches this listener. The
                            // screen stays open but receives no further replies.
                            status = camera.sendCommand(150, data, data.length);
                            if (status < 0) {
                                startActivity(new Intent(IPCSettingRemoteCtrlAdd.this,
                                        IOS_Dialog.class));
                                unregisterDevice();
                            }
                        }
                    }

                    break;
                case R.id.id_btn_prev:
                    if (savedState == -1) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                IPCSettingRemoteCtrlAdd.this);
                        alertBuilder.setTitle(getString(R.string.sorry_title));
                        alertBuilder.setMessage(getString(R.string.start_train_title));
                        alertBuilder.setPositiveButton(R.string.btn_ok, null);
                        alertBuilder.show();
                    } else {
                        // Prev does nothing at step 0. Otherwise it moves back one step, refreshes
                        // the counter and resends the record for the new step.
                        if (trainStep > 0) {
                            trainStep--;
                            updateTrainNumText();
                            Vibrator vibrator = (Vibrator) getApplication()
                                    .getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(250l);
                            code = irCodeForStep(trainStep);
                            if (code == -1)
                                return;
                            byte[] data = RecordEncoder.encodeRecord(deviceId, typeCode,
                                    brandIndex, trainStep, code);
                            int status = -1;
                            int index = ActivityMain.selectedDeviceIndex;
                            if (index < 0) {
                                DialogHelper.showMessage(
                                        IPCSettingRemoteCtrlAdd.this,
                                        getResources().getString(R.string.err_invalid_index));
                                return;
                            } else {
                                CameraConnection camera = ActivityMain.devices
                                        .get(index);
                                status = camera.sendCommand(150, data, data.length);
                                if (status < 0) {
                                    startActivity(new Intent(IPCSettingRemoteCtrlAdd.this,
                                            IOS_Dialog.class));
                                    unregisterDevice();
                                }
                            }

                        }
                    }

                    break;
                case R.id.id_btn_next:
                    if (savedState == -1) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                IPCSettingRemoteCtrlAdd.this);
                        alertBuilder.setTitle(getString(R.string.sorry_title));
                        alertBuilder.setMessage(getString(R.string.start_train_title));
                        alertBuilder.setPositiveButton(R.string.btn_ok, null);
                        alertBuilder.show();
                    } else {
                        // Next stops at the last step. For example, with totalCount 10 it stops at
                        // trainStep 9, shown as "10/10". With totalCount 0 it never advances.
                        if (trainStep < totalCount - 1) {
                            trainStep++;
                            updateTrainNumText();
                            Vibrator vibrator = (Vibrator) getApplication()
                                    .getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(250l);
                            code = irCodeForStep(trainStep);
                            if (code == -1)
                                return;
                            byte[] data = RecordEncoder.encodeRecord(deviceId, typeCode,
                                    brandIndex, trainStep, code);
                            int status = -1;
                            int index = ActivityMain.selectedDeviceIndex;
                            if (index < 0) {
                                DialogHelper.showMessage(
                                        IPCSettingRemoteCtrlAdd.this,
                                        getResources().getString(R.string.err_invalid_index));
                                return;
                            } else {
                                CameraConnection camera = ActivityMain.devices
                                        .get(index);
                                status = camera.sendCommand(150, data, data.length);
                                if (status < 0) {
                                    startActivity(new Intent(IPCSettingRemoteCtrlAdd.this,
                                            IOS_Dialog.class));
                                    unregisterDevice();
                                }
                            }

                        }
                    }

                    break;
                case R.id.id_btn_elec_direction:
                    // Opens the position dialog for the typed name and the current deviceId, which
                    // is still -1 if no 133 reply has arrived.
                    String deviceName = inputText.getText().toString();
                    int deviceIndex = deviceId;
                    SnapPositionDialog dialog = new SnapPositionDialog(
                            IPCSettingRemoteCtrlAdd.this, deviceName, deviceIndex);
                    dialog.show();
                    break;
            }
        }

    };
    /**
     * Created while the activity is being built on the main thread, so handleMessage runs on the
     * UI thread. That is why onResponse routes replies through it before touching views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onResponse only attaches a bundle when bytes came with the reply, so bytes may be
            // null here.
            Bundle data = msg.getData();
            byte[] bytes = null;
            if (data != null) {
                bytes = data.getByteArray("data");
            }
            switch (msg.what) {
                // The reply carries a frame. Its id becomes deviceId, and that id with the current
                // type and brand is sent back with command type 148.
                case 133:
                    trainPacket = new CommandFrame(bytes, 0, true);
                    deviceId = trainPacket.getId();
                    byte[] b = TripleEncoder.encodeTriple(deviceId, typeCode, brandIndex);
                    int index = ActivityMain.selectedDeviceIndex;
                    if (index < 0) {
                        DialogHelper.showMessage(
                                IPCSettingRemoteCtrlAdd.this,
                                getResources().getString(R.string.err_invalid_index));
                        break;
                    } else {
                        CameraConnection camera = ActivityMain.devices.get(index);
                        int status = camera.sendCommand(148, b, b.length);
                        if (status < 0) {
                            Intent mIntent = new Intent(IPCSettingRemoteCtrlAdd.this,
                                    IOS_Dialog.class);
                            startActivity(mIntent);
                            unregisterDevice();
                            break;
                        }
                    }
                    break;
                case 149:
                    // Reads the int at byte offset 8. For example, a value of 30 while trainState
                    // is 1 gives totalCount 30 and resets the counter to "1/30".
                    codeCount = ByteUtils.readIntAt(bytes, 8);
                    System.out.println(
                            "IOCTRL_TYPE_SMART_DEVICE_TRAIN_START_RESP m_codeCntOfAIRC="
                                    + codeCount);
                    // Only the type-1 branch in onActivityResult leaves totalCount unset, so for
                    // that type the count is taken from this reply.
                    if (trainState == 1) {
                        totalCount = codeCount;
                        trainStep = 0;
                        updateTrainNumText();
                    }
                    break;

                // Treated like a failed send: IOS_Dialog is shown and the listener is removed.
                case 101:
                    Intent iosIntent = new Intent(IPCSettingRemoteCtrlAdd.this,
                            IOS_Dialog.class);
                    startActivity(iosIntent);
                    unregisterDevice();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Fills electricTypes from the type resource and seeds brands with the first brand resource. A
     * type change in the dialog reloads brands for the chosen type.
     */
    private void loadTypeLists() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.ELECTRIC_TYPE_LIST_CODE, android.R.layout.simple_spinner_item);

        int count = adapter.getCount();
        // An empty resource leaves the array null, and the loop below then runs zero times.
        if (count > 0)
            electricTypes = new String[count];
        for (int i = 0; i < count; i++) {
            electricTypes[i] = adapter.getItem(i).toString();
        }
        adapter = ArrayAdapter.createFromResource(this, R.array.BRAND_TV_EXTRA_LIST,
                android.R.layout.simple_spinner_item);
        count = adapter.getCount();
        if (count > 0)
            brands = new String[count];
        for (int i = 0; i < count; i++) {
            brands[i] = adapter.getItem(i).toString();
        }
    }

    /**
     * Shows the one-based step over the total. For example, trainStep 0 with totalCount 12 shows
     * "1/12". The view is looked up again on each call.
     */
    private void updateTrainNumText() {
        String title = Integer.toString(trainStep + 1) + "/"
                + Integer.toString(totalCount);
        trainNumText = (TextView) findViewById(R.id.id_train_txt_num);
        trainNumText.setText(title);
    }

    /**
     * Builds a fresh frame from the selected brand, the typed name and typeCode, and sends it with
     * command type 132. Any type code outside 0..5, such as the initial -1, sends nothing.
     */
    private void sendRemoteSetup() {
        if (electricTypes == null)
            return;
        String name = inputText.getText().toString();
        CommandFrame dev = new CommandFrame();
        switch (typeCode) {
            case 0:
            case 2:
            case 1:
            case 4:
            case 5:
            case 3:
                dev.setBrand((short) brandIndex);
                dev.setName(name);
                dev.setKind(typeCode);
                // Mode is fixed at 3 for every appliance type.
                dev.setMode((byte) 3);
                byte[] b = dev.toBytes();
                int index = ActivityMain.selectedDeviceIndex;
                if (index < 0) {
                    DialogHelper.showMessage(
                            IPCSettingRemoteCtrlAdd.this,
                            getResources().getString(R.string.err_invalid_index));
                    break;
                } else {
                    CameraConnection camera = ActivityMain.devices.get(index);
                    int status = -1;
                    // If a device id already exists from an earlier reply, a stop frame goes out
                    // before the new frame. Both branches report a negative status the same way.
                    if (deviceId != -1) {
                        sendTrainStop();
                        status = camera.sendCommand(132, b, b.length);
                        if (status < 0) {
                            DialogHelper.showMessage(
                                    IPCSettingRemoteCtrlAdd.this,
                                    getResources().getString(R.string.err_send_io));
                        }
                    } else {
                        status = camera.sendCommand(132, b, b.length);
                        if (status < 0)
                            DialogHelper.showMessage(
                                    IPCSettingRemoteCtrlAdd.this,
                                    getResources().getString(R.string.err_send_io));
                    }
                }
                break;
        }
    }

    /**
     * Writes the current step and its code into the frame received in the 133 reply, updates its
     * brand and name, and sends it with command type 136. The Save handler closes the screen
     * whether or not this send succeeds.
     */
    private void sendRemoteSave() {
        // deviceId is only set right after trainPacket in the 133 handler, so this check also
        // ensures trainPacket exists.
        if (deviceId == -1)
            return;
        if (electricTypes == null)
            return;
        String name = inputText.getText().toString();
        code = irCodeForStep(trainStep);
        // The step and code are stored in the frame's deadline and time-limit fields, each
        // narrowed to short.
        trainPacket.setDeadline((short) trainStep);
        trainPacket.setTimeLimit((short) code);
        // The brand field is compared after a short cast and rewritten only if it differs from the
        // current brandIndex.
        if ((short) trainPacket.getBrand() != brandIndex)
            trainPacket.setBrand((short) brandIndex);

        trainPacket.setName(name);
        byte[] b = trainPacket.toBytes();
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(IPCSettingRemoteCtrlAdd.this,
                    getResources().getString(R.string.err_invalid_index));
            return;
        } else {
            CameraConnection camera = ActivityMain.devices.get(index);

            int status = camera.sendCommand(136, b, b.length);
            if (status < 0) {
                DialogHelper.showMessage(IPCSettingRemoteCtrlAdd.this,
                        getResources().getString(R.string.err_send_io));
                return;
            }
        }
    }

    /**
     * Maps the current type and brand plus a step to a code using the static lookups on
     * IPCSettingRemoteCtrl.
     */
    private int irCodeForStep(int step) {
        switch (typeCode) {
            case 0:
                return IPCSettingRemoteCtrl.getTvIrValue(brandIndex, step);
            case 1:
                // Type 1 has no per-step lookup and returns 0 for every brand and step.
                return 0;
            case 2:
                return IPCSettingRemoteCtrl.getDvdIrValue(brandIndex, step);
            case 3:
                return IPCSettingRemoteCtrl.getStbIrValue(brandIndex, step);
            case 4:
                return IPCSettingRemoteCtrl.getFanIrValue(brandIndex, step);
            case 5:
                return IPCSettingRemoteCtrl.getProjectorIrValue(brandIndex, step);
            // Covers typeCode -1 before any type is chosen. Every caller treats -1 as "do not
            // send", except sendRemoteSave.
            default:
                return -1;
        }
    }

    /**
     * Sends an eight-byte frame with command type 134. An unset camera entry returns quietly,
     * while a bad index or a failed send shows a message.
     */
    private void sendTrainStop() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index < 0) {
            DialogHelper.showMessage(IPCSettingRemoteCtrlAdd.this,
                    getResources().getString(R.string.err_invalid_index));
            return;
        }
        CameraConnection camera = ActivityMain.devices.get(index);
        if (camera == null)
            return;
        // The buffer starts as zeros, and the bytes of deviceId are copied to its front. The rest
        // stays zero.
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0);
        byte[] tmp = ByteUtils.intToBytes(deviceId);
        System.arraycopy(tmp, 0, data, 0, tmp.length);
        int status = camera.sendCommand(134, data, data.length);
        if (status < 0) {
            DialogHelper.showMessage(IPCSettingRemoteCtrlAdd.this,
                    getResources().getString(R.string.err_send_io));
            return;
        }
    }

    /**
     * Binds the views, routes all buttons through clickListener and fills the two list rows. The
     * name fields and the delete button start hidden, and the name fields are revealed after a
     * brand is chosen.
     */
    protected void initViews() {
        btnBack = (TextView) findViewById(R.id.btn_back);
        btnBack.setTypeface(ActivityMain.cytaniaTypeface);
        btnBack.setOnClickListener(clickListener);
        btnClose = (Button) findViewById(R.id.id_btn_close);
        btnSave = (Button) findViewById(R.id.id_btn_save);
        btnClose.setOnClickListener(clickListener);
        btnSave.setOnClickListener(clickListener);
        inputText = (EditText) findViewById(R.id.remote_text);
        // On the call from onCreate, typeCode is still -1, so no case matches and electricTypes,
        // which is not loaded yet, is never read.
        switch (typeCode) {
            case 0:
                inputText.setText(electricTypes[0] + (tvNumber + 1));
                break;
            case 1:
                inputText.setText(electricTypes[1] + (acNumber + 1));
                break;
            case 2:
                inputText.setText(electricTypes[2] + (dvdNumber + 1));
                break;
            case 3:
                inputText.setText(electricTypes[5] + (projectNumber + 1));
                break;
            case 4:
                inputText.setText(electricTypes[3] + (fanNumber + 1));
                break;
            case 5:
                inputText.setText(electricTypes[4] + (projectNumber + 1));
                break;
        }
        ((TextView) findViewById(R.id.id_tv_name_tip)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.id_ll_name)).setVisibility(View.GONE);
        btnDelete = (Button) findViewById(R.id.id_btn_del);
        btnTrain = (ImageButton) findViewById(R.id.btn_train);
        btnPrev = (Button) findViewById(R.id.id_btn_prev);
        btnNext = (Button) findViewById(R.id.id_btn_next);
        btnElecDirection = (Button) findViewById(R.id.id_btn_elec_direction);
        trainNumText = (TextView) findViewById(R.id.id_train_txt_num);
        trainLayout = (LinearLayout) findViewById(R.id.linear_train);
        btnDelete.setVisibility(View.GONE);
        btnTrain.setOnClickListener(clickListener);
        btnPrev.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
        btnElecDirection.setOnClickListener(clickListener);
        // Row labels start as placeholder strings. The type dialog replaces row 0 and the brand
        // result replaces row 1.
        items = new ArrayList<String>();
        items.add(getResources().getString(R.string.txt_remotectrler_item1));
        items.add(getResources().getString(R.string.txt_remotectrler_item2));
        listView = (ListView) findViewById(R.id.remotectrler_items);
        SettingItemAdapter adapter = new SettingItemAdapter(IPCSettingRemoteCtrlAdd.this,
                items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Can be called off the UI thread. It copies the reply type, arg and bytes into a Message and
     * hands it to messageHandler, which does all the work.
     */
    @Override
    public void onResponse(int type, Object arg, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = arg;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    /**
     * Attaches this activity to the selected camera's reply stream. A negative index only shows an
     * error, so no replies will arrive.
     */
    protected void registerDevice() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index >= 0) {
            CameraConnection camera = ActivityMain.devices.get(index);
            camera.addIOCtrlListener(this);
            return;
        }
        DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
    }

    /**
     * Detaches from the selected camera. It is called on every exit path and after failed sends.
     */
    protected void unregisterDevice() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index >= 0) {
            CameraConnection camera = ActivityMain.devices.get(index);
            camera.removeIOCtrlListener(this);
            return;
        }
        DialogHelper.showMessage(this, getResources().getString(R.string.err_invalid_index));
    }

    /**
     * Handles the brand picker started with request code 14. A cancelled result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 14) {
            // RESULT_CANCELED is 0, so a dismissed picker keeps the previous brand and state.
            if (resultCode == 0)
                return;
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("BRAND");
                // Builds a default name from the type label and one more than that type's count
                // from the intent. For example, with tvNumber 2 type 0 gives the label followed by
                // 3.
                switch (typeCode) {
                    case 0:
                        inputText.setText(electricTypes[0] + (tvNumber + 1));
                        break;
                    case 1:
                        inputText.setText(electricTypes[1] + (acNumber + 1));
                        break;
                    case 2:
                        inputText.setText(electricTypes[2] + (dvdNumber + 1));
                        break;
                    case 3:
                        inputText.setText(electricTypes[3] + (stbNumber + 1));
                        break;
                    case 4:
                        inputText.setText(electricTypes[4] + (fanNumber + 1));
                        break;
                    case 5:
                        inputText.setText(electricTypes[5] + (projectNumber + 1));
                        break;
                }
                ((TextView) findViewById(R.id.id_tv_name_tip)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.id_ll_name)).setVisibility(View.VISIBLE);
                // A new brand means the setup frame must be sent again before training.
                savedState = -1;
                ((TextView) findViewById(R.id.id_train_tip)).setText(getResources()
                        .getStringArray(R.array.txt_train_tip_array)[selectedType]);
                // Row 1 shows the picked brand name, and the adapter is notified so the list
                // redraws.
                items.set(1, name);
                ((SettingItemAdapter) listView.getAdapter()).notifyDataSetChanged();
                if (trainLayout != null)
                    trainLayout.setVisibility(View.VISIBLE);
                ImageButton image = (ImageButton) findViewById(R.id.btn_train);
                // Turns the picked name into brandIndex and, except for type 1, the number of
                // codes for that brand. It also picks the training button image.
                switch (typeCode) {
                    case 0:
                        brandIndex = IPCSettingRemoteCtrl.irCode.getTvBrandIndex(name);
                        totalCount = IPCSettingRemoteCtrl.irCode.getTvCodeCount(brandIndex);
                        image.setImageResource(R.drawable.tv01_07);
                        break;
                    case 1:
                        // Marks type 1 so that the 149 reply sets totalCount. totalCount is not
                        // assigned in this branch.
                        trainState = 1;
                        brandIndex = IPCSettingRemoteCtrl.irCode.getAcBrandIndex(name);
                        ioCode = brandIndex;
                        image.setImageResource(R.drawable.io);
                        break;
                    case 2:
                        brandIndex = IPCSettingRemoteCtrl.irCode.getDvdBrandIndex(name);
                        totalCount = IPCSettingRemoteCtrl.irCode.getDvdCodeCount(brandIndex);
                        image.setImageResource(R.drawable.dvd_ejct);
                        break;
                    case 3:
                        brandIndex = IPCSettingRemoteCtrl.irCode.getStbBrandIndex(name);
                        totalCount = IPCSettingRemoteCtrl.irCode.getStbCodeCount(brandIndex);
                        image.setImageResource(R.drawable.tv01_07);
                        break;
                    case 4:
                        brandIndex = IPCSettingRemoteCtrl.irCode.getFanBrandIndex(name);
                        totalCount = IPCSettingRemoteCtrl.irCode.getFanCodeCount(brandIndex);
                        image.setImageResource(R.drawable.io);
                        break;
                    case 5:
                        brandIndex = IPCSettingRemoteCtrl.irCode.getProjectorBrandIndex(name);
                        totalCount = IPCSettingRemoteCtrl.irCode.getProjectorCodeCount(brandIndex);
                        image.setImageResource(R.drawable.io);
                        break;
                }
                // Training always restarts at the first code for a newly picked brand.
                trainStep = 0;
                updateTrainNumText();
                // The Save button now reads as a start action until the first press sends the
                // setup frame.
                btnSave.setText(R.string.txt_start_train);
            }
        }
    }

    /**
     * Keeps the screen on during training and reads per-type appliance counts from the launching
     * intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_remotectrl_add);
        Intent intent = getIntent();
        // Each count defaults to 0 when the extra is absent, so the first default name ends in 1.
        tvNumber = intent.getIntExtra("TV_number", 0);
        dvdNumber = intent.getIntExtra("DVD_number", 0);
        acNumber = intent.getIntExtra("AC_number", 0);
        fanNumber = intent.getIntExtra("FAN_number", 0);
        projectNumber = intent.getIntExtra("Project_number", 0);
        stbNumber = intent.getIntExtra("STB_number", 0);
        // initViews can run before loadTypeLists only because typeCode is still -1 here.
        // registerDevice then starts reply delivery.
        initViews();
        loadTypeLists();
        registerDevice();
        savedState = -1;
    }

    /**
     * Removes the listener without showing an error when no camera is selected.
     */
    @Override
    protected void onDestroy() {
        int index = ActivityMain.selectedDeviceIndex;
        if (index >= 0) {
            CameraConnection camera = ActivityMain.devices.get(index);
            camera.removeIOCtrlListener(this);
        }
        super.onDestroy();
    }

    /**
     * Row 0 opens the type chooser, and row 1 opens the brand picker for the chosen type.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        switch (arg2) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        IPCSettingRemoteCtrlAdd.this);
                builder.setTitle(getText(R.string.txt_remotectrler_item1));
                // selectedType -1 opens the list with no row checked. A tick only updates
                // tmpSelectedType until OK is pressed.
                builder.setSingleChoiceItems(electricTypes, selectedType,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tmpSelectedType = which;
                            }
                        });
                // The negative slot carries the OK label and commits the choice. The positive slot
                // carries Cancel.
                builder.setNegativeButton(getText(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int resId = -1;
                                System.out.println(
                                        "AlertDialog m_arrElectricCurSelTmp="
                                                + tmpSelectedType);
                                // Only a real change is applied. Picking the same type again keeps
                                // the brand and saved state.
                                if (tmpSelectedType >= 0
                                        && tmpSelectedType != selectedType) {
                                    selectedType = tmpSelectedType;
                                    items.set(0, electricTypes[selectedType]);
                                    brandIndex = -1;
                                    savedState = -1;
                                    items.set(1, getResources().getString(
                                            R.string.txt_remotectrler_item2));
                                    ((SettingItemAdapter) listView.getAdapter())
                                            .notifyDataSetChanged();
                                    // typeCode takes the same value as selectedType, and each type
                                    // loads its own brand resource.
                                    if (selectedType == 0) {
                                        resId = R.array.BRAND_TV_EXTRA_LIST;
                                        typeCode = 0;
                                    } else if (selectedType == 1) {
                                        resId = R.array.BRAND_AC_EXTRA_LIST;
                                        typeCode = 1;
                                    } else if (selectedType == 2) {
                                        resId = R.array.BRAND_DVD_EXTRA_LIST;
                                        typeCode = 2;
                                    } else if (selectedType == 3) {
                                        resId = R.array.BRAND_STB_LIST;
                                        typeCode = 3;
                                    } else if (selectedType == 4) {
                                        resId = R.array.BRAND_FAN_EXTRA_LIST;
                                        typeCode = 4;
                                    } else if (selectedType == 5) {
                                        resId = R.array.BRAND_PROJECT_EXTRA_LIST;
                                        typeCode = 5;
                                    }

                                    if (selectedType >= 0) {
                                        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                                                .createFromResource(
                                                        IPCSettingRemoteCtrlAdd.this,
                                                        resId, android.R.layout.simple_spinner_item);
                                        int count = adapter.getCount();
                                        // brands is cleared first, so an empty brand resource
                                        // leaves it null instead of keeping the old type's list.
                                        brands = null;
                                        if (count > 0)
                                            brands = new String[count];
                                        for (int i = 0; i < count; i++) {
                                            brands[i] = adapter.getItem(i)
                                                    .toString();
                                        }
                                    }
                                }
                            }
                        });
                // Cancel discards the tick, but tmpSelectedType keeps it for the next dialog's OK
                // press.
                builder.setPositiveButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            case 1:
                // A type must be chosen before the brand picker opens, because brands depends on
                // it.
                if (selectedType == -1) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                            IPCSettingRemoteCtrlAdd.this);
                    alertBuilder.setTitle(getString(R.string.select_type_first));
                    alertBuilder.setMessage(getString(R.string.select_type_first));
                    alertBuilder.setPositiveButton(R.string.btn_ok, null);
                    alertBuilder.show();
                    break;
                }
                // The brand list is handed to the picker through a static setter before the
                // activity starts.
                SortListviewActivity.setSourceData(brands);
                startActivityForResult(new Intent(IPCSettingRemoteCtrlAdd.this,
                        SortListviewActivity.class), 14);
                break;
        }
    }

    /**
     * The hardware Back key follows the same path as the on-screen back and close buttons: a stop
     * frame if the device has an id, then detach and finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (deviceId != -1) {
                sendTrainStop();
            }
            unregisterDevice();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
