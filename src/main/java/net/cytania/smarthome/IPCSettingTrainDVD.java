/*
 * An activity that lets the user train and test the keys of one DVD-style remote appliance and
 * rename it. The appliance is chosen by the id passed in the intent. onCreate finds that id's
 * CommandFrame in the shared connection's dvdItems, registers this activity as a response listener
 * and sends command 118 with the id. Replies reach onResponse, which wraps them in Messages for
 * the handler. A 119 reply rebuilds device.schedules, the per-key entries that buttonListener
 * searches when a key is pressed. Training goes out as command 152 and its 153 reply marks the
 * entry trained; playback is command 155 and saving the name is command 136.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements ResponseListener so the shared connection can pass replies to onResponse while the
 * activity is registered. The device, selectedButton and selectedCode fields are shared between
 * the click listeners, the dialog callbacks and the handler.
 */
public class IPCSettingTrainDVD extends Activity implements ResponseListener
{
    private TextView backLabel = null;
    private TextView saveLabel = null;
    private EditText remoteText;
    
    ImageButton powerButton, homeButton, menuButton, muteButton, ejectButton, backwardButton, prevButton, playButton, forwardButton, nextButton;
    Button leftButton, rightButton, upButton, downButton, okButton;
    
    /**
     * Holds -1 only until onCreate reads the intent extra, which falls back to 0 when the extra is
     * absent.
     */
    private int deviceId = -1;
    /**
     * Set in onCreate to the first dvdItems entry whose id equals deviceId. It stays null when
     * there is no connection or no match, and then key presses and saving do nothing.
     */
    private CommandFrame device = null;
    private AuthInfo selectedButton = null;
    /**
     * Written by buttonListener before its dialog is shown. The dialog callbacks read this field
     * when the user taps a dialog button, not when the dialog was built.
     */
    private int selectedCode;
    
    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Sets FLAG_KEEP_SCREEN_ON so the display stays on while this screen is showing, for
        // example while a key is being trained.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_train_dvd_v2);
        
        Intent intent = getIntent();
        deviceId = intent.getIntExtra("intent_device_id", 0);
        
        device = null;
        selectedButton = null;
        // The lookup must come before initViews, because initViews fills the name field from
        // device.
        if(ActivityLiveView_v3.cameraConnection != null) {
            for(CommandFrame dd : ActivityLiveView_v3.cameraConnection.dvdItems) {
                if(dd.getId() == deviceId) {
                    device = dd;
                    break;
                }
            }
        }
        
        initViews();
        // The listener is registered before command 118 is sent, so the connection already has
        // this activity as a listener when a reply to that request comes back.
        registerListener();

        byte[] bytes = IntEncoder.encodeInt(deviceId);
        if(ActivityLiveView_v3.cameraConnection != null) {
            // sendCommand returns a negative value on failure. On failure the activity shows
            // IOS_Dialog, detaches from the connection and closes.
            if(ActivityLiveView_v3.cameraConnection.sendCommand(118, bytes, bytes.length) < 0) {
                this.startActivity(new Intent(IPCSettingTrainDVD.this, IOS_Dialog.class));
                this.unregisterListener();
                this.finish();
            }
        }
        
    }
    
    @Override
    protected void onDestroy() {
        // Removes the listener whichever way the activity ends, covering the paths that never call
        // unregisterListener.
        if(ActivityLiveView_v3.cameraConnection != null) {
            ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
        }
        super.onDestroy();
    }
    
    private View.OnClickListener backOrSaveListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            switch(v.getId())
            {
                // Back leaves without sending anything, so an edited name is discarded.
                case R.id.btn_back:                    
                    IPCSettingTrainDVD.this.unregisterListener();
                    IPCSettingTrainDVD.this.finish();
                    break;
                    
                case R.id.tv_btn_save:
                    // With no connection, the save click does nothing and the screen stays open.
                    if(ActivityLiveView_v3.cameraConnection == null) break;
                    
                    String rn = remoteText.getText().toString();
                    // An empty name only shows an information dialog; nothing is sent and the
                    // screen stays open.
                    if(rn.length() == 0) {
                        AlertDialog.Builder builderAbout = new AlertDialog.Builder(IPCSettingTrainDVD.this);
                        builderAbout.setMessage(R.string.txt_name_empty);
                        builderAbout.setNeutralButton(IPCSettingTrainDVD.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builderAbout.show();
                        break;
                    }
                    
                    // Confirm saving
                    AlertDialog.Builder builderAbout = new AlertDialog.Builder(IPCSettingTrainDVD.this);
                    builderAbout.setTitle(IPCSettingTrainDVD.this.getText(R.string.txt_save_appliance_title));
                    builderAbout.setMessage(R.string.txt_save_appliance);
                    // The negative slot carries the OK label and performs the save, while the
                    // positive slot is Cancel. Keep this pairing in mind when changing the button
                    // order.
                    builderAbout.setNegativeButton(IPCSettingTrainDVD.this.getText(R.string.btn_ok), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveDeviceName();
                                IPCSettingTrainDVD.this.unregisterListener();
                                IPCSettingTrainDVD.this.finish();
                            }
                        }
                    );
                    builderAbout.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builderAbout.create().show();
                    
                    break;
            }
        }
    };
    /**
     * Handles every remote key. It returns early unless the device, the connection and the
     * schedules list all exist; the list exists only after a usable 119 reply has arrived.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if(device == null || ActivityLiveView_v3.cameraConnection == null || device.schedules == null) return;
            Integer tag = (Integer) v.getTag();
            
            // The click sound and the 150 ms vibration happen before the entry lookup, so a key
            // without a stored entry still gives feedback but opens no dialog.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
            vibrator.vibrate(150);
            
            // Find the stored entry for the pressed key
            selectedButton = null;
            // Converts the pressed view to its key code and finds the entry whose timestamp field
            // equals that code. For example, the play button gives 0x08, so the entry with
            // timestamp 8 is selected.
            selectedCode = getKeyCode(v.getId());
            for(AuthInfo w : device.schedules) {
                if(w.timestamp == selectedCode) {
                    selectedButton = w;
                    break;
                }
            }
            if(selectedButton == null) return;
            
            // Show dialog
            AlertDialog.Builder dialog;
            // Trained keys get three choices: Play (command 155), Train again (command 152) and
            // Cancel. Untrained keys only offer training or Cancel.
            if(selectedButton.kind == 1) { // Button trained, show play/training
                dialog = new AlertDialog.Builder(IPCSettingTrainDVD.this);
                dialog.setTitle(IPCSettingTrainDVD.this.getText(R.string.txt_train_button_title));
                dialog.setMessage(R.string.txt_train_button_trained);
                dialog.setNegativeButton(IPCSettingTrainDVD.this.getText(R.string.txt_train_button_play), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendPlayCommand(selectedCode);
                        }
                });
                dialog.setNeutralButton(IPCSettingTrainDVD.this.getText(R.string.txt_train_button_again), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendTrainCommand(selectedCode);
                        }
                });
                dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create().show();
                
            } else { // Button untrained
                dialog = new AlertDialog.Builder(IPCSettingTrainDVD.this);
                dialog.setTitle(IPCSettingTrainDVD.this.getText(R.string.txt_train_button_title));
                dialog.setMessage(R.string.txt_train_button);
                dialog.setNegativeButton(IPCSettingTrainDVD.this.getText(R.string.btn_ok), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendTrainCommand(selectedCode);
                        }
                    });
                dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create().show();
            }
        }
    };
    
    /**
     * Builds a SessionHeader with sessionId set to the device id and ackNumber set to the key
     * code, then sends it as command 152. The 153 reply is matched back to the device and key
     * through these same two fields.
     */
    private void sendTrainCommand(int code) 
    {
        SessionHeader header = new SessionHeader();
        header.sessionId = deviceId;
        header.ackNumber = code;
        byte[] data = header.toBytes();
        // This relies on the caller having checked the connection for null, as buttonListener does
        // before any dialog is shown.
        if(ActivityLiveView_v3.cameraConnection.sendCommand(152, data, data.length) < 0) {
            this.startActivity(new Intent(IPCSettingTrainDVD.this, IOS_Dialog.class));
            this.unregisterListener();
            this.finish();
        }
    }
    /**
     * Builds a 24-byte payload for command 155 in this order: the device id in 4 bytes, the key
     * code in 4 bytes, the key code again in 4 bytes, then 12 zero bytes (4+4+4+12 = 24).
     */
    private void sendPlayCommand(int code) 
    {
        ByteArrayBuffer header = new ByteArrayBuffer(24);
        byte[] zero = {0};
        
        // device id 4
        header.append(ByteUtils.intToBytes(deviceId), 0, 4);
        // key code 4
        header.append(ByteUtils.intToBytes(code), 0, 4);
        // key code 4
        header.append(ByteUtils.intToBytes(code), 0, 4);
        // zero padding 12
        for(int i=0; i<12; i++) {
            header.append(zero, 0, 1);
        }
        
        // The payload length passed here is 24, the size assembled above. A failed send leads to
        // the same dialog-and-close path as the other commands.
        if(ActivityLiveView_v3.cameraConnection.sendCommand(155, header.toByteArray(), header.toByteArray().length) < 0) {
            this.startActivity(new Intent(IPCSettingTrainDVD.this, IOS_Dialog.class));
            this.unregisterListener();
            this.finish();
        }
    }
    /**
     * Maps each of the fifteen key view ids to the key code stored in a schedule entry's timestamp
     * field. Left maps to 0, and any other id returns -1.
     */
    private int getKeyCode(int id)
    {
        switch(id) {
            case R.id.btn_dvd_power: return 0x05;
            case R.id.btn_dvd_home: return 0x1d;
            case R.id.btn_dvd_menu: return 0x11;
            case R.id.btn_dvd_mute: return 0x06;
            case R.id.btn_dvd_eject: return 0x10;
            case R.id.btn_dvd_backward: return 0x07;
            case R.id.btn_dvd_prev: return 0x0a;
            case R.id.btn_dvd_play: return 0x08;
            case R.id.btn_dvd_next: return 0x0c;
            case R.id.btn_dvd_forward: return 0x09;
            case R.id.btn_tv_up: return 0x01;
            case R.id.btn_tv_down: return 0x03;
            case R.id.btn_tv_left: return 0x0;
            case R.id.btn_tv_right: return 0x04;
            case R.id.btn_tv_ok: return 0x02;
        }
        return -1;
    }
    
    /**
     * Copies the edited name into the shared CommandFrame and sends the whole serialized frame as
     * command 136. Because the frame is the object held in dvdItems, the new name is visible there
     * even when the send fails.
     */
    private void saveDeviceName()
    {
        if(device == null || ActivityLiveView_v3.cameraConnection == null) return;
        
        // Save name
        String name = remoteText.getText().toString();
        device.setName(name);
        
        // Save device
        byte[] data = device.toBytes();
        if(ActivityLiveView_v3.cameraConnection.sendCommand(136, data, data.length) < 0) {
            // A failed send only shows a message here. The caller still unregisters and finishes
            // right after this returns.
            DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io));
        }
    }
    
    /**
     * Looks up the views, applies the shared typeface and wires the listeners. Back and Save share
     * one listener, and all fifteen remote keys share buttonListener, which tells them apart by
     * view id.
     */
    protected void initViews()
    {
        backLabel = (TextView) findViewById(R.id.btn_back);
        backLabel.setTypeface(ActivityMain.cytaniaTypeface);
        backLabel.setOnClickListener(backOrSaveListener);
        saveLabel = (TextView) findViewById(R.id.tv_btn_save);
        saveLabel.setTypeface(ActivityMain.cytaniaTypeface);
        saveLabel.setOnClickListener(backOrSaveListener);

        homeButton = (ImageButton) findViewById(R.id.btn_dvd_home);
        menuButton = (ImageButton) findViewById(R.id.btn_dvd_menu);
        muteButton = (ImageButton) findViewById(R.id.btn_dvd_mute);
        ejectButton = (ImageButton) findViewById(R.id.btn_dvd_eject);
        powerButton = (ImageButton) findViewById(R.id.btn_dvd_power);
        
        backwardButton = (ImageButton) findViewById(R.id.btn_dvd_backward);
        prevButton = (ImageButton) findViewById(R.id.btn_dvd_prev);
        playButton = (ImageButton) findViewById(R.id.btn_dvd_play);
        nextButton = (ImageButton) findViewById(R.id.btn_dvd_next);
        forwardButton = (ImageButton) findViewById(R.id.btn_dvd_forward);
        
        upButton = (Button) findViewById(R.id.btn_tv_up);
        downButton = (Button) findViewById(R.id.btn_tv_down);
        leftButton = (Button) findViewById(R.id.btn_tv_left);
        rightButton = (Button) findViewById(R.id.btn_tv_right);
        okButton = (Button) findViewById(R.id.btn_tv_ok);
        
        // Attach the key listener to every remote button
        powerButton.setOnClickListener(buttonListener);
        homeButton.setOnClickListener(buttonListener);
        menuButton.setOnClickListener(buttonListener);
        muteButton.setOnClickListener(buttonListener);
        ejectButton.setOnClickListener(buttonListener);
        backwardButton.setOnClickListener(buttonListener);
        prevButton.setOnClickListener(buttonListener);
        playButton.setOnClickListener(buttonListener);
        nextButton.setOnClickListener(buttonListener);
        forwardButton.setOnClickListener(buttonListener);
        
        upButton.setOnClickListener(buttonListener);
        downButton.setOnClickListener(buttonListener);
        leftButton.setOnClickListener(buttonListener);
        rightButton.setOnClickListener(buttonListener);
        okButton.setOnClickListener(buttonListener);
        
        remoteText = (EditText) findViewById(R.id.remote_text);
        // When no matching device was found the field stays empty, so pressing Save hits the
        // empty-name dialog.
        if(device != null) {
            remoteText.setText(device.getName());
        }
    }

    /**
     * Copies the reply's what code, source and payload into a Message and posts it to the handler,
     * so all reply handling happens in handleMessage. When data is null no bundle is attached, and
     * respData is then null in the handler.
     */
    @Override
    public void onResponse(int what, Object who, byte[] data)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = who;
        if(data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }
    
    /**
     * The handler is created without an explicit Looper, so it processes messages on the thread
     * that created the activity. That lets its cases show dialogs and update shared fields.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            Bundle bundle = msg.getData();
            byte[] respData = null;
            if(bundle != null) {
                respData = bundle.getByteArray("data");
            }
            
            switch (msg.what) {
            case 119: // stored key list
                // Replies that arrive when no device was matched are ignored.
                if(device == null) break;
                if(device.schedules != null) {
                    for(AuthInfo config : device.schedules) {
                    }
                    // The old list is dropped before parsing. A rejected count or a parse failure
                    // therefore leaves schedules null, and buttonListener then ignores key
                    // presses.
                    device.schedules.clear();
                    device.schedules = null;
                }
                try {
                    ReplyHeader header = new ReplyHeader(respData);
                    // The header's timestamp field carries the entry count. A count of 0 or above
                    // 100 returns at once and leaves schedules null.
                    int count = header.getTimestamp();
                    if(count == 0 || count > 100) return;
                    device.schedules = new ArrayList<AuthInfo>();
                    for(int i=0; i<count; i++) {
                        // Entries are read as 40-byte records that follow a 12-byte header. For
                        // example, entry i = 2 starts at 12 + 40·2 = 92.
                        AuthInfo config = new AuthInfo(respData, 12 + 40*i);
                        device.schedules.add(config);
                    }
                }
                catch(Exception e) {
                    // A parse error is only printed. Entries added before the failure stay in the
                    // list.
                    System.out.println("Exception: " + e);
                }
                break;
                
            case 153: // training result
                {
                    SessionHeader sh = new SessionHeader(respData, 0);
                    // In the success branch, replies for a different device id are skipped; the
                    // failure branch shows its message without checking the id.
                    if(sh.timeout == 0) { // OK
                        if(sh.sessionId != deviceId) break;
                        // Marks the entry whose key code equals ackNumber as kind 1. The next
                        // press of that key then opens the trained dialog with the Play option.
                        for(AuthInfo w : device.schedules) {
                            if(w.timestamp == sh.ackNumber) {
                                w.kind = 1;
                                break;
                            }
                        }
                        
                        AlertDialog.Builder standardLearnDialog = new AlertDialog.Builder(IPCSettingTrainDVD.this);
                        standardLearnDialog.setMessage(R.string.txt_train_button_ok);
                        standardLearnDialog.setNeutralButton(IPCSettingTrainDVD.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        standardLearnDialog.show();
                        
                    } else { 
                        // Error
                        AlertDialog.Builder standardLearnDialog = new AlertDialog.Builder(IPCSettingTrainDVD.this);
                        // The non-zero timeout value is appended to the failure text so the
                        // returned status is visible to the user.
                        standardLearnDialog.setMessage(IPCSettingTrainDVD.this.getString(R.string.txt_train_button_failed) + " ret " + sh.timeout);
                        standardLearnDialog.setNeutralButton(IPCSettingTrainDVD.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        standardLearnDialog.show();
                    }
                }
                break;
                
            case 101: // show the error dialog and stop listening
                {
                    // The error dialog is started and replies stop being delivered, but this
                    // activity is not finished and stays on screen.
                    IPCSettingTrainDVD.this.startActivity(new Intent(IPCSettingTrainDVD.this, IOS_Dialog.class));
                    IPCSettingTrainDVD.this.unregisterListener();
                }
                break;
            }
            
            super.handleMessage(msg);
        }
    };
    
    /**
     * Does nothing when there is no shared connection, and in that case no replies ever reach this
     * activity.
     */
    protected void registerListener() 
    {
        if(ActivityLiveView_v3.cameraConnection == null) return;
        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }
    
    /**
     * Called before every finish in this class. onDestroy also removes the listener directly.
     */
    protected void unregisterListener() 
    {
        if(ActivityLiveView_v3.cameraConnection == null) return;
        ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }
    
}
