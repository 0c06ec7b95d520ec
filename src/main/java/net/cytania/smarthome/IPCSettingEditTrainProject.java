/*
 * Lets the user rename, delete and train remote-control keys for one smart device taken from
 * IPCSettingRemoteCtrl.devices by an intent index. onCreate loads the device, binds the views,
 * registers this activity as a listener on the shared ActivityLiveView_v3.cameraConnection and
 * sends command 118 with the device id. Replies come in through onResponse and are posted to
 * messageHandler. Message 119 rebuilds device.schedules, 153 marks a key as trained, and 101 opens
 * IOS_Dialog. Tapping a key button maps its view id to a key code through toCommand, looks that
 * code up in schedules, and offers training (152) or playback (155). Saving sends the serialized
 * device with 136 and deleting sends 134; both close the screen on a one-second timer, and the
 * listener is removed on close and in onDestroy.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Receives connection responses through ResponseListener, so it must be registered on the camera
 * connection to get any replies and unregistered before it goes away.
 */
public class IPCSettingEditTrainProject extends Activity implements ResponseListener {

    ImageButton btnPowerOn;

    ImageButton btnPowerOff;

    ImageButton btnPjtVolInc;

    ImageButton btnPjtVolDec;

    ImageButton btnPjtSource;

    ImageButton btnPjtMenu;

    ImageButton btnPjtMute;

    ImageButton btnPjtBack;

    ImageButton btnPjtZoomIn;

    ImageButton btnPjtZoomOut;

    ImageButton btnPjtPause;

    ImageButton btnPjtAuto;

    ImageButton btnPjtBright;

    private Button btnTvUp;

    private Button btnTvDown;

    private Button btnTvLeft;

    private Button btnTvRight;

    private Button btnTvOk;

    private Button btnClose = null;

    private Button btnSave = null;
    
    private TextView btnBack = null;

    private Button btnDel = null;

    private EditText remoteText = null;

    /**
     * The device being edited. It is the same object held in IPCSettingRemoteCtrl.devices, so
     * setName here changes that array entry; it stays null when the intent carries no index.
     */
    private CommandFrame device = null;

    /**
     * The schedules entry whose timestamp matched the key code of the last tapped button, or null
     * when none matched.
     */
    private AuthInfo selectedButton = null;

    private ProgressDialog progressDialog = null;

    /**
     * Key code of the last tapped button. The dialog callbacks read this field when a dialog
     * button is pressed, not a copy taken when the dialog opened.
     */
    private int selectedCode;

    /**
     * Shared by all eighteen key buttons, which it tells apart only by view id through toCommand.
     */
    private View.OnClickListener remoteKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

            // A tap does nothing until there is a device, a connection and a schedules list; the
            // list is filled only by message 119, so keys stay inactive until that reply is
            // parsed.
            if (device == null)
                return;
            if (ActivityLiveView_v3.cameraConnection == null)
                return;
            if (device.schedules == null)
                return;

            Integer timerCode = (Integer) arg0.getTag();

            // Click sound plus a 150 ms vibration as feedback, given before it is known whether
            // the key has an entry.
            arg0.playSoundEffect(SoundEffectConstants.CLICK);
            Vibrator vibrator = (Vibrator) getApplication().getSystemService(
                    Service.VIBRATOR_SERVICE);
            vibrator.vibrate(150);

            // Reset before the search so a miss leaves null and the method returns below. Example:
            // btn_tv_left gives 12, and the loop stops at the first entry whose timestamp is 12.
            selectedButton = null;
            selectedCode = toCommand(arg0.getId());
            for (AuthInfo timer : device.schedules) {
                if (timer.timestamp == selectedCode) {
                    selectedButton = timer;
                    break;
                }
            }

            if (selectedButton == null) {
                return;
            }
            AlertDialog.Builder dialog;
            // Kind 1 is the value the 153 handler writes after a successful training, so trained
            // keys offer play, train again or cancel.
            if (selectedButton.kind == 1) {
                dialog = new AlertDialog.Builder(IPCSettingEditTrainProject.this);
                dialog.setTitle(getText(R.string.txt_train_button_title));
                dialog.setMessage(R.string.txt_train_button_trained);
                dialog.setNegativeButton(getText(R.string.txt_train_button_play),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int whichButton) {
                                sendPlay(selectedCode);
                            }
                        });
                dialog.setNeutralButton(getText(R.string.txt_train_button_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int whichButton) {
                                sendTrain(selectedCode);
                            }
                        });
                dialog.setPositiveButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int whichButton) {
                            }
                        });
                dialog.create().show();
            } else {
                // A key that is not yet trained offers only training or cancel.
                dialog = new AlertDialog.Builder(IPCSettingEditTrainProject.this);
                dialog.setTitle(getText(R.string.txt_train_button_title));
                dialog.setMessage(R.string.txt_train_button);
                dialog.setNegativeButton(getText(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int whichButton) {
                                sendTrain(selectedCode);
                            }
                        });
                dialog.setPositiveButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int whichButton) {
                            }
                        });
                dialog.create().show();
            }
        }

    };

    /**
     * Handles the close, back, save and delete buttons; each branch that sends a command treats a
     * negative sendCommand result as failure.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_btn_close:
                // Close and back detach from the connection before finishing so replies no longer
                // reach this activity.
                case R.id.btn_back: {
                    unregister();
                    finish();
                    break;
                }
                case R.id.id_btn_save: {
                    // A blank or whitespace-only name leaves the stored name as it was and shows
                    // no progress dialog. Any other text shows the saving dialog.
                    if ("".equals(remoteText.getText().toString().trim())) {
                        device.setName(device.getName());
                    } else {
                        progressDialog = ProgressDialog.show(IPCSettingEditTrainProject.this, null,
                                getString(R.string.settings_saving));
                    }

                    // The screen closes one second after the button is pressed, whether or not the
                    // send below succeeds; the dialog is dismissed only if one was shown.
                    final Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            }
                        }
                    };
                    thread.start();

                    // These early returns happen after the timer thread has started, so the
                    // activity still finishes even when nothing is sent.
                    if (device == null)
                        return;
                    // The name is stored untrimmed: trim is used only for the blank test, so "  TV
                    // " keeps its spaces.
                    if (!"".equals(remoteText.getText().toString().trim()))
                        device.setName(remoteText.getText().toString());
                    if (ActivityLiveView_v3.cameraConnection == null)
                        return;
                    // The whole device, renamed, is serialized by CommandFrame.toBytes and sent as
                    // command 136.
                    byte[] bytes = device.toBytes();
                    if (ActivityLiveView_v3.cameraConnection.sendCommand(136, bytes,
                            bytes.length) < 0) {
                        startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
                        unregister();
                    }
                }
                    break;
                case R.id.id_btn_del:
                    if (device == null)
                        return;

                    {
                        // Captured in a final local so the confirmation callback deletes the
                        // device shown in the prompt.
                        final CommandFrame deviceDel = device;
                        // Builds a prompt such as the tips_del2 text followed by " 'Living room'
                        // ?".
                        StringBuffer buf = new StringBuffer();
                        buf.append(getText(R.string.tips_del2));
                        buf.append(" '");
                        buf.append(deviceDel.getName());
                        buf.append("' ?");

                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                IPCSettingEditTrainProject.this);
                        dialog.setTitle(getText(R.string.tips_del1));
                        dialog.setMessage(buf.toString());

                        dialog.setNegativeButton(getText(R.string.btn_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int whichButton) {
                                        // The progress dialog and the one-second finish timer
                                        // start before the delete command is sent.
                                        progressDialog = ProgressDialog.show(
                                                IPCSettingEditTrainProject.this, null,
                                                getString(R.string.del_remote_tip));
                                        final Thread thread = new Thread() {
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
                                        thread.start();
                                        if (ActivityLiveView_v3.cameraConnection != null) {
                                            // Fixed 8-byte payload: the id bytes go at the front
                                            // and the rest of the buffer stays zero.
                                            byte[] buffer = new byte[8];
                                            Arrays.fill(buffer, (byte) 0);
                                            byte[] bytes = ByteUtils.intToBytes(deviceDel.getId());
                                            System.arraycopy(bytes, 0, buffer, 0, bytes.length);
                                            if (ActivityLiveView_v3.cameraConnection.sendCommand(
                                                    134, buffer,
                                                    buffer.length) < 0) {
                                                startActivity(new Intent(
                                                        IPCSettingEditTrainProject.this,
                                                        IOS_Dialog.class));
                                                unregister();
                                            }
                                            // RESULT_OK is set whenever a connection existed, even
                                            // after a failed send, so the caller learns only that
                                            // a delete was attempted.
                                            Intent result = new Intent();
                                            setResult(Activity.RESULT_OK, result);
                                        }
                                    }
                                });

                        dialog.setPositiveButton(getText(R.string.btn_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int whichButton) {

                                    }
                                });
                        dialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity,
     * which lets it show dialogs and start activities directly.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stays null when onResponse got no body, because no bundle entry was added then.
            byte[] buffer = null;
            Bundle bundle;
            if ((bundle = msg.getData()) != null) {
                buffer = bundle.getByteArray("data");
            }

            switch (msg.what) {
                // Opens IOS_Dialog and detaches, but leaves this screen open.
                case 101:
                    startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
                    unregister();
                    break;
                // The old list is dropped first, so a count of 0, a count over 100, or a parse
                // failure leaves schedules null and key taps are ignored.
                case 119: {
                    if (device == null)
                        break;
                    if (device.schedules != null) {
                        for (AuthInfo timer : device.schedules) {

                        }
                        device.schedules.clear();
                        device.schedules = null;
                    }

                    try {
                        ReplyHeader header = new ReplyHeader(buffer);
                        // The entry count is read through ReplyHeader.getTimestamp.
                        int count = header.getTimestamp();
                        // Only counts from 1 to 100 are parsed. Example: count 3 reads entries at
                        // offsets 12, 52 and 92.
                        if (count == 0) {
                            break;
                        } else if (count > 100) {
                            break;
                        }
                        device.schedules = new ArrayList<AuthInfo>();
                        // entries of 40 bytes each follow a 12-byte header
                        for (int i = 0; i < count; i++) {
                            AuthInfo timer = new AuthInfo(buffer, 12 + i * 40);
                            device.schedules.add(timer);
                        }

                    } catch (Exception e) {
                        System.out.println("Exception: " + e);
                    }
                }
                    break;
                // Training result. A zero timeout field means success: if the session id matches
                // this device, the entry for ackNumber is set to kind 1 so its next tap offers
                // playback. A success for another device shows nothing, and a non-zero value is
                // shown in the failure text.
                case 153: {
                    SessionHeader session = new SessionHeader(buffer, 0);
                    AlertDialog.Builder dialog;
                    if (session.timeout == 0) {
                        if (session.sessionId == device.getId()) {
                            for (AuthInfo timer : device.schedules) {
                                if (timer.timestamp == session.ackNumber) {
                                    timer.kind = 1;
                                    break;
                                }
                            }
                            dialog = new AlertDialog.Builder(IPCSettingEditTrainProject.this);
                            dialog.setMessage(R.string.txt_train_button_ok);
                            dialog.setNeutralButton(getText(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {

                                        }
                                    });
                            dialog.show();
                        }
                    } else {
                        dialog = new AlertDialog.Builder(IPCSettingEditTrainProject.this);
                        dialog.setMessage(getString(R.string.txt_train_button_failed) + " ret "
                                + session.timeout);
                        dialog.setNeutralButton(getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                });
                        dialog.show();
                    }
                }
                    break;
                default:
                    break;
            }
            // Passes the message on to the base Handler after the switch.
            super.handleMessage(msg);
        }
    };

    // maps a button id to its remote key code
    private int toCommand(int id) {
        // The codes do not follow button order, for example up is 11 but down is 14. Any id not
        // listed returns -1, which matches only an entry whose timestamp is -1.
        switch (id) {
            case R.id.btn_power_on:
                return 0;
            case R.id.btn_power_off:
                return 1;
            case R.id.btn_tv_up:
                return 11;
            case R.id.btn_tv_down:
                return 14;
            case R.id.btn_tv_left:
                return 12;
            case R.id.btn_tv_right:
                return 13;
            case R.id.btn_tv_ok:
                return 10;

            case R.id.btn_pjt_source:
                return 4;
            case R.id.btn_pjt_menu:
                return 9;
            case R.id.btn_pjt_mute:
                return 18;
            case R.id.btn_pjt_back:
                return 15;
            case R.id.btn_pjt_vol_inc:
                return 16;
            case R.id.btn_pjt_vol_dec:
                return 17;
            case R.id.btn_pjt_zoom_in:
                return 7;
            case R.id.btn_pjt_zoom_out:
                return 8;
            case R.id.btn_pjt_pause:
                return 20;
            case R.id.btn_pjt_auto:
                return 19;
            case R.id.btn_pjt_bright:
                return 21;
        }
        return -1;
    }

    /**
     * Sends command 152 with a SessionHeader carrying the device id and key code. The 153 reply is
     * matched on those same two fields, session id and ack number. It is reached only from a
     * dialog opened after the listener checked that a connection exists.
     */
    private void sendTrain(int code) {
        if (device == null)
            return;

        SessionHeader header = new SessionHeader();
        header.sessionId = device.getId();
        header.ackNumber = code;
        byte[] buffer = header.toBytes();
        // A failed send shows IOS_Dialog, detaches and closes the screen.
        if (ActivityLiveView_v3.cameraConnection.sendCommand(152, buffer,
                buffer.length) < 0) {
            startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
            unregister();
            finish();
        }
    }

    /**
     * Sends command 155 to play a trained key; on a failed send it shows IOS_Dialog, detaches and
     * closes the screen like sendTrain.
     */
    private void sendPlay(int code) {
        if (device == null)
            return;

        // 24-byte payload: device id, then the key code twice, four bytes each from the front of
        // intToBytes, then twelve zero bytes.
        ByteArrayBuffer buffer = new ByteArrayBuffer(24);
        byte[] temp = new byte[1];
        temp[0] = 0;
        buffer.append(ByteUtils.intToBytes(device.getId()), 0, 4);
        buffer.append(ByteUtils.intToBytes(code), 0, 4);
        buffer.append(ByteUtils.intToBytes(code), 0, 4);
        // zero padding up to 24 bytes
        for (int i = 0; i < 12; ++i) {
            buffer.append(temp, 0, temp.length);
        }
        if (ActivityLiveView_v3.cameraConnection.sendCommand(155,
                buffer.toByteArray(), buffer.toByteArray().length) < 0) {
            startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
            unregister();
            finish();
        }

    }

    /**
     * Only negative indexes, including the -1 default for a missing extra, are skipped; any other
     * index must be valid for IPCSettingRemoteCtrl.devices.
     */
    protected void loadDevice() {
        int index = getIntent().getIntExtra("intent_smartdevice_index", -1);
        if (index >= 0) {
            device = IPCSettingRemoteCtrl.devices[index];
        }
    }

    /**
     * Wraps each response in a Message so it is handled by messageHandler: msgType becomes what,
     * and the body is stored under "data", the key handleMessage reads back.
     */
    @Override
    public void onResponse(int msgType, Object sender, byte[] body) {
        Message message = messageHandler.obtainMessage();
        message.what = msgType;
        message.obj = sender;
        if (body != null) {
            Bundle mBundle = new Bundle();
            mBundle.putByteArray("data", body);
            message.setData(mBundle);
        }
        messageHandler.sendMessage(message);
    }

    /**
     * Requires device to be loaded, because the name field is filled from device.getName();
     * onCreate therefore calls loadDevice first.
     */
    protected void bindViews() {
        btnBack = (TextView) this.findViewById(R.id.btn_back);
        btnBack.setTypeface(ActivityMain.cytaniaTypeface);
        btnBack.setOnClickListener(actionListener);
        
        btnClose = (Button) findViewById(R.id.id_btn_close);
        btnSave = (Button) findViewById(R.id.id_btn_save);
        btnClose.setOnClickListener(actionListener);
        btnSave.setOnClickListener(actionListener);

        remoteText = (EditText) findViewById(R.id.remote_text);

        btnDel = (Button) findViewById(R.id.id_btn_del);

        btnDel.setOnClickListener(actionListener);

        remoteText.setText(device.getName());

        // On Done it clears focus and hides the keyboard; returning false lets the default editor
        // action still run.
        remoteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                if (arg1 == EditorInfo.IME_ACTION_DONE) {
                    remoteText.clearFocus();
                    IBinder windowToken = remoteText.getWindowToken();
                    InputMethodManager m = (InputMethodManager) getSystemService(IPCSettingEditTrainProject.this.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS);

                }
                return false;
            }
        });

        btnTvUp = (Button) findViewById(R.id.btn_tv_up);
        btnTvDown = (Button) findViewById(R.id.btn_tv_down);
        btnTvLeft = (Button) findViewById(R.id.btn_tv_left);
        btnTvRight = (Button) findViewById(R.id.btn_tv_right);
        btnTvOk = (Button) findViewById(R.id.btn_tv_ok);

        btnPowerOn = (ImageButton) findViewById(R.id.btn_power_on);
        btnPowerOff = (ImageButton) findViewById(R.id.btn_power_off);
        btnPjtVolInc = (ImageButton) findViewById(R.id.btn_pjt_vol_inc);
        btnPjtVolDec = (ImageButton) findViewById(R.id.btn_pjt_vol_dec);
        btnPjtSource = (ImageButton) findViewById(R.id.btn_pjt_source);
        btnPjtMenu = (ImageButton) findViewById(R.id.btn_pjt_menu);
        btnPjtMute = (ImageButton) findViewById(R.id.btn_pjt_mute);
        btnPjtBack = (ImageButton) findViewById(R.id.btn_pjt_back);
        btnPjtZoomIn = (ImageButton) findViewById(R.id.btn_pjt_zoom_in);
        btnPjtZoomOut = (ImageButton) findViewById(R.id.btn_pjt_zoom_out);
        btnPjtPause = (ImageButton) findViewById(R.id.btn_pjt_pause);
        btnPjtAuto = (ImageButton) findViewById(R.id.btn_pjt_auto);
        btnPjtBright = (ImageButton) findViewById(R.id.btn_pjt_bright);

        // Every key button gets the same listener, and toCommand has a case for each of these
        // eighteen ids.
        btnPowerOn.setOnClickListener(remoteKeyListener);
        btnPowerOff.setOnClickListener(remoteKeyListener);
        btnTvUp.setOnClickListener(remoteKeyListener);
        btnTvDown.setOnClickListener(remoteKeyListener);
        btnTvLeft.setOnClickListener(remoteKeyListener);
        btnTvRight.setOnClickListener(remoteKeyListener);
        btnTvOk.setOnClickListener(remoteKeyListener);
        btnPjtSource.setOnClickListener(remoteKeyListener);
        btnPjtMenu.setOnClickListener(remoteKeyListener);
        btnPjtMute.setOnClickListener(remoteKeyListener);
        btnPjtBack.setOnClickListener(remoteKeyListener);
        btnPjtVolInc.setOnClickListener(remoteKeyListener);
        btnPjtVolDec.setOnClickListener(remoteKeyListener);
        btnPjtZoomIn.setOnClickListener(remoteKeyListener);
        btnPjtZoomOut.setOnClickListener(remoteKeyListener);
        btnPjtPause.setOnClickListener(remoteKeyListener);
        btnPjtAuto.setOnClickListener(remoteKeyListener);
        btnPjtBright.setOnClickListener(remoteKeyListener);

    }

    /**
     * With no connection this does nothing, and the activity then receives no responses.
     */
    protected void register() {
        if (ActivityLiveView_v3.cameraConnection == null)
            return;
        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }

    /**
     * Called on close, after failed sends and again in onDestroy, so it may run more than once for
     * one screen.
     */
    protected void unregister() {
        if (ActivityLiveView_v3.cameraConnection == null)
            return;
        ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

    /**
     * The order matters: the device must exist before bindViews, and the listener is added before
     * command 118 is sent so a reply to it reaches this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the screen is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_edit_project);

        device = null;
        loadDevice();
        bindViews();
        register();
        if (device != null) {
            // Command 118 carries only the device id, encoded by IntEncoder.
            byte[] bytes = IntEncoder.encodeInt(device.getId());
            if (ActivityLiveView_v3.cameraConnection != null) {
                if (ActivityLiveView_v3.cameraConnection.sendCommand(118, bytes,
                        bytes.length) < 0) {
                    startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
                    unregister();
                    finish();
                }
            }
        }
    }

    /**
     * Removes this activity from the static connection's listeners so the connection no longer
     * calls a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        unregister();
        super.onDestroy();
    }
}
