/*
 * Android screen that teaches a device, chosen by the id in the starting intent, the codes of a
 * stereo remote's buttons, and lets the user rename that device. onCreate finds the matching
 * CommandFrame in the connection's stereoItems, registers for responses and sends command 118 to
 * ask for the button list. The 119 reply then fills device.schedules. A button tap maps the view
 * to a key code and looks up its entry. The user can then start training (152), or, for a trained
 * entry, replay it (155). The 153 result marks the entry trained, and Save sends the renamed frame
 * with command 136.
 */
package net.cytania.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

@SuppressLint("HandlerLeak")
public class IPCSettingTrainStereo extends Activity implements ResponseListener {
    /**
     * The back button uses ActivityMain.cytaniaTypeface, while the save button uses iconTypeface,
     * which onCreate loads from the app's own font asset.
     */
    private TextView backButton=null;
    private TextView saveButton=null;
    private Typeface iconTypeface = null;

    // device id
    private int deviceId = -1;
    /**
     * Holds the entry from cameraConnection.stereoItems whose getId equals deviceId, shared with
     * that list rather than copied. It stays null when there is no connection or no entry matches,
     * which is why every sending path checks it first.
     */
    private CommandFrame device = null;

    // layout
    ImageButton powerButton;
    ImageButton effectButton;
    ImageButton surroundButton;
    ImageButton muteButton;
    ImageButton playButton;
    ImageButton prevButton;
    ImageButton nextButton;
    ImageButton volumeUpButton;
    ImageButton volumeDownButton;
    ImageButton bassUpButton;
    ImageButton bassDownButton;
    ImageButton stereoButton1;
    ImageButton stereoButton2;
    ImageButton stereoButton3;

    /**
     * Holds the device name; initViews fills it from device.getName, and sendRemoteText reads it
     * back.
     */
    private EditText remoteText;

    // selected button
    private int keyCode;
    /**
     * Entry in device.schedules whose timestamp equals keyCode; it is reset to null on every press
     * before the search.
     */
    private AuthInfo selectedButton = null;

    // listeners
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    // Stops the connection from delivering responses to this activity before it
                    // closes.
                    unregisterListener();
                    IPCSettingTrainStereo.this.finish();
                    break;

                case R.id.tv_btn_save:
                    // With no connection, Save does nothing and the screen stays open.
                    if (ActivityLiveView_v3.cameraConnection == null)
                        ;
                    else {
                        // An empty name is refused with an info dialog and nothing is sent.
                        if (remoteText.getText().toString().length() == 0) {
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(IPCSettingTrainStereo.this);
                            dlgAlert.setMessage(R.string.txt_name_empty);
                            dlgAlert.setNeutralButton(IPCSettingTrainStereo.this.getText(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                            dlgAlert.show();

                        } else {
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(IPCSettingTrainStereo.this);
                            dlgAlert.setTitle(IPCSettingTrainStereo.this.getText(R.string.txt_save_appliance_title));
                            dlgAlert.setMessage(R.string.txt_save_appliance);
                            // Here OK sits on the negative slot and Cancel on the positive one. OK
                            // sends the name, unregisters and closes the screen.
                            dlgAlert.setNegativeButton(IPCSettingTrainStereo.this.getText(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // send
                                            sendRemoteText();
                                            unregisterListener();
                                            IPCSettingTrainStereo.this.finish();
                                        }
                                    });

                            dlgAlert.setPositiveButton(R.string.btn_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                            dlgAlert.create().show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Shared by all fourteen stereo buttons; the pressed view's id decides which key code is
     * trained.
     */
    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Presses are ignored until a 119 reply has produced a button list, and also after a
            // rejected reply leaves schedules null.
            if (device == null || ActivityLiveView_v3.cameraConnection == null || device.schedules == null) {
                return;
            }

            Integer id = (Integer)v.getTag();

            // set button sound
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

            // set button vibrant
            Vibrator vr = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
            vr.vibrate(150);

            // find the pressed button
            selectedButton = null;
            // For example, pressing surround gives 15, and the loop stops at the entry whose
            // timestamp is 15. If the device listed no such key, selectedButton stays null and the
            // press ends here.
            keyCode = getKeyCode(v.getId());
            for(AuthInfo button : device.schedules) {
                if (button.timestamp == keyCode) {
                    selectedButton = button;
                    break;
                }
            }

            if (selectedButton == null) {
                return;
            }

            // train
            AlertDialog.Builder dlgAlert;

            // train state
            if (selectedButton.kind == 1) {
                dlgAlert  = new AlertDialog.Builder(IPCSettingTrainStereo.this);
                dlgAlert.setTitle(IPCSettingTrainStereo.this.getText(R.string.txt_train_button_title));
                dlgAlert.setMessage(R.string.txt_train_button_trained);

                // create
                dlgAlert.setNegativeButton(IPCSettingTrainStereo.this.getText(R.string.txt_train_button_play),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // send
                                playTrainSample(keyCode);
                            }
                        });

                dlgAlert.setNeutralButton(IPCSettingTrainStereo.this.getText(R.string.txt_train_button_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // send
                                startTraining(keyCode);
                            }
                        });
            }
            else {
                dlgAlert  = new AlertDialog.Builder(IPCSettingTrainStereo.this);
                dlgAlert.setTitle(IPCSettingTrainStereo.this.getText(R.string.txt_train_button_title));
                dlgAlert.setMessage(R.string.txt_train_button);

                // create
                dlgAlert.setNegativeButton(IPCSettingTrainStereo.this.getText(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // send
                                startTraining(keyCode);
                            }
                        });
            }

            dlgAlert.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            dlgAlert.create().show();
        }
    };

    /**
     * Sends command 152 with a SessionHeader that carries deviceId as sessionId and the key code
     * as ackNumber. The outcome arrives later as a 153 response, handled in messageHandler. If
     * sendCommand returns a negative value, the disconnect dialog is shown and the screen closes.
     */
    private void startTraining(int keyCode) {
        SessionHeader ack = new SessionHeader();
        ack.sessionId = deviceId;
        ack.ackNumber = keyCode;
        byte[] data = ack.toBytes();
        if (ActivityLiveView_v3.cameraConnection.sendCommand(152, data, data.length) < 0) {
            IPCSettingTrainStereo.this.startActivity(new Intent(IPCSettingTrainStereo.this, IOS_Dialog.class));
            unregisterListener();
            IPCSettingTrainStereo.this.finish();
        }
    }

    private void playTrainSample(int keyCode) {
        // The payload is deviceId, then the key code twice, then twelve zero bytes. That gives 4 +
        // 4 + 4 + 12 = 24 bytes, the buffer's initial capacity.
        ByteArrayBuffer data = new ByteArrayBuffer(24);
        byte[] consumerIp = {0};

        data.append(ByteUtils.intToBytes(deviceId), 0, 4);
        data.append(ByteUtils.intToBytes(keyCode), 0, 4);
        data.append(ByteUtils.intToBytes(keyCode), 0, 4);
        for (int i = 0; i < 12; i++) {
            data.append(consumerIp, 0, 1);
        }

        // The buffer is sent as command 155. A negative result is handled the same way as in
        // startTraining.
        if (ActivityLiveView_v3.cameraConnection.sendCommand(155,
                data.toByteArray(), data.toByteArray().length) < 0) {
            IPCSettingTrainStereo.this.startActivity(new Intent(IPCSettingTrainStereo.this, IOS_Dialog.class));
            unregisterListener();
            IPCSettingTrainStereo.this.finish();
        }
    }

    /**
     * Maps a button view id to the key code used in the device's button list. The codes do not
     * follow screen order: for example, volume up is 3, volume down is 4, and prev/next are 16/17.
     * Any other view gives -1, which the lookup in buttonListener compares like any other code.
     */
    private int getKeyCode(int id) {
        switch (id) {
            case R.id.img_ste_power:
                return 0;

            case R.id.img_ste_effect:
                return 1;

            case R.id.img_ste_surround:
                return 15;

            case R.id.img_ste_mute:
                return 2;

            case R.id.img_ste_play:
                return 7;

            case R.id.img_ste_prev:
                return 16;

            case R.id.img_ste_next:
                return 17;

            case R.id.img_ste_vol_dec:
                return 4;

            case R.id.img_ste_vol_inc:
                return 3;

            case R.id.img_ste_bass_dec:
                return 6;

            case R.id.img_ste_bass_inc:
                return 5;

            case R.id.img_ste_1:
                return 12;

            case R.id.img_ste_2:
                return 13;

            case R.id.img_ste_3:
                return 14;

            default:
                return -1;
        }
    }

    /**
     * Does nothing without a device or a connection. Otherwise it stores the edited name in the
     * frame and sends the whole frame as command 136.
     */
    private void sendRemoteText() {
        if (device == null || ActivityLiveView_v3.cameraConnection == null) {
            return;
        }

        String text = remoteText.getText().toString();
        // device is the same object held in stereoItems, so the new name is visible there even if
        // the send fails.
        device.setName(text);

        // A negative result from sendCommand shows err_send_io. The save dialog that calls this
        // still finishes the activity right afterwards.
        byte[] data = device.toBytes();
        if (ActivityLiveView_v3.cameraConnection.sendCommand(136, data, data.length) < 0) {
            DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io));
        }
    }

    /**
     * Must run after setContentView, so findViewById finds the views. It must also run after the
     * device lookup in onCreate, since it pre-fills the name from device.
     */
    protected void initViews() {
        backButton = (TextView)findViewById(R.id.btn_back);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        backButton.setOnClickListener(clickListener);

        saveButton = (TextView)findViewById(R.id.tv_btn_save);
        saveButton.setTypeface(iconTypeface);
        saveButton.setOnClickListener(clickListener);

        powerButton = (ImageButton)findViewById(R.id.img_ste_power);
        effectButton = (ImageButton)findViewById(R.id.img_ste_effect);
        surroundButton = (ImageButton)findViewById(R.id.img_ste_surround);
        muteButton = (ImageButton)findViewById(R.id.img_ste_mute);
        playButton = (ImageButton)findViewById(R.id.img_ste_play);
        prevButton = (ImageButton)findViewById(R.id.img_ste_prev);
        nextButton = (ImageButton)findViewById(R.id.img_ste_next);
        volumeDownButton = (ImageButton)findViewById(R.id.img_ste_vol_dec);
        volumeUpButton = (ImageButton)findViewById(R.id.img_ste_vol_inc);
        bassDownButton = (ImageButton)findViewById(R.id.img_ste_bass_dec);
        bassUpButton = (ImageButton)findViewById(R.id.img_ste_bass_inc);
        stereoButton1 = (ImageButton)findViewById(R.id.img_ste_1);
        stereoButton2 = (ImageButton)findViewById(R.id.img_ste_2);
        stereoButton3 = (ImageButton)findViewById(R.id.img_ste_3);

        powerButton.setOnClickListener(buttonListener);
        effectButton.setOnClickListener(buttonListener);
        surroundButton.setOnClickListener(buttonListener);
        muteButton.setOnClickListener(buttonListener);
        playButton.setOnClickListener(buttonListener);
        prevButton.setOnClickListener(buttonListener);
        nextButton.setOnClickListener(buttonListener);
        volumeDownButton.setOnClickListener(buttonListener);
        volumeUpButton.setOnClickListener(buttonListener);
        bassDownButton.setOnClickListener(buttonListener);
        bassUpButton.setOnClickListener(buttonListener);
        stereoButton1.setOnClickListener(buttonListener);
        stereoButton2.setOnClickListener(buttonListener);
        stereoButton3.setOnClickListener(buttonListener);

        remoteText = (EditText)findViewById(R.id.remote_text);
        // With no matching device the name field starts empty.
        if (device != null) {
            remoteText.setText(device.getName());
        }
    }

    /**
     * Receives what onResponse posts, so list changes and dialogs for responses run on this
     * handler's thread rather than the caller's. Its msg.what values are the response types: 119,
     * 153 and 101.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                // The payload travels under the "data" key that onResponse sets; it is null when
                // the response carried none.
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {
                // button list of the device
                case 119: {
                    if (device == null) {
                        return;
                    }

                    // The old list is cleared and dropped first, so a rejected or failed reply
                    // leaves no stale buttons behind.
                    if (device.schedules != null) {
                        for (AuthInfo button : device.schedules) {
                        }
                        device.schedules.clear();
                        device.schedules = null;
                    }

                    try {
                        ReplyHeader reply = new ReplyHeader(data);
                        // The entry count comes from the reply header. A count of 0 or above 100
                        // returns with schedules still null, so button presses stay ignored.
                        int len = reply.getTimestamp();
                        if ((len == 0) || (len > 100)) {
                            return;
                        }
                        device.schedules = new ArrayList<AuthInfo>();
                        for (int i = 0; i < len; i++) {
                            // Entries are 40 bytes each and start after a 12-byte header. Entry 2
                            // starts at 12 + 2 * 40 = 92, so three entries need 132 bytes.
                            int offset = 12 + i * 40;
                            AuthInfo button = new AuthInfo(data, offset);
                            device.schedules.add(button);
                        }
                    }
                    catch(Exception e) {
                        // If parsing throws, the exception is only printed, and the entries
                        // already added stay in the list.
                        System.out.println("Exception: " + e);
                    }
                } break;

                // training result
                case 153: {
                    // Handles the training result sent after command 152; a timeout of 0 counts as
                    // success.
                    SessionHeader ack = new SessionHeader(data, 0);
                    if (ack.timeout == 0) { // OK
                        // Success is applied only when the reply names this screen's device. The
                        // entry with the trained key code is then marked kind 1, so the next press
                        // offers Play.
                        if (ack.sessionId == deviceId) {
                            for(AuthInfo button : device.schedules) {
                                if (button.timestamp == ack.ackNumber) {
                                    button.kind = 1;
                                    break;
                                }
                            }

                            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(IPCSettingTrainStereo.this);
                            dlgAlert.setMessage(R.string.txt_train_button_ok);
                            dlgAlert.setNeutralButton(IPCSettingTrainStereo.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            dlgAlert.show();
                        }
                    }
                    else {
                        // Any non-zero result shows the failure message with that code appended,
                        // whatever sessionId the reply names.
                        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(IPCSettingTrainStereo.this);
                        dlgAlert.setMessage(getString(R.string.txt_train_button_failed) + " ret " + ack.timeout);
                        dlgAlert.setNeutralButton(IPCSettingTrainStereo.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        dlgAlert.show();

                    }
                } break;

                default:
                    break;

                // disconnected
                case 101: {
                    Intent intent = new Intent(IPCSettingTrainStereo.this, IOS_Dialog.class);
                    IPCSettingTrainStereo.this.startActivity(intent);
                    unregisterListener();
                }
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onResponse(int type, Object obj, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = obj;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    // ------------------------------------------------------------------------------
    protected void registerListener() {
        if (ActivityLiveView_v3.cameraConnection == null)
            return;

        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }

    protected void unregisterListener() {
        if (ActivityLiveView_v3.cameraConnection == null)
            return;

        ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

    // ------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the user is training buttons.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_train_stereo);

        Intent intent = getIntent();
        // If the intent has no device id, the id is 0.
        deviceId = intent.getIntExtra("intent_device_id", 0);
        device = null;
        selectedButton = null;

        if (ActivityLiveView_v3.cameraConnection != null) {
            for (CommandFrame f : ActivityLiveView_v3.cameraConnection.stereoItems)
                if (f.getId() == deviceId) {
                    device = f;
                    break;
                }
        }

        // typeface
        iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/cytania.ttf");

        // init all views
        initViews();

        // request receiving callback
        registerListener();

        // GET BUTTONS
        byte[] request = IntEncoder.encodeInt(deviceId);
        if ((ActivityLiveView_v3.cameraConnection != null) &&
                (ActivityLiveView_v3.cameraConnection.sendCommand(118,
                        request, request.length) < 0)) {
            // A failed send opens the disconnect dialog and closes this screen.
            Intent intent2 = new Intent(IPCSettingTrainStereo.this, IOS_Dialog.class);
            IPCSettingTrainStereo.this.startActivity(intent2);
            unregisterListener();
            IPCSettingTrainStereo.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Also removes the listener on exits that bypass unregisterListener, such as the system
        // back key.
        if (ActivityLiveView_v3.cameraConnection != null)
            ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
        super.onDestroy();
    }
}
