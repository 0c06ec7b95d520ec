/*
 * Shows a live view of the selected camera inside a dialog so the user can steer it with pan/tilt
 * buttons, then on OK sends command 199 for the chosen alarm or health zone. Opening the dialog
 * attaches the view to the device at ActivityMain.selectedDeviceIndex and starts its stream.
 * Pressing a direction sends move command 9, and releasing schedules a stop 500 ms later. Either
 * dialog button detaches the view and stops the stream on ActivityLiveView_v3.cameraConnection.
 */
package net.cytania.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.p2p.protocol.DeviceSettings;
import com.p2p.ioctrl.ptz.PtzCommand;
import com.p2p.protocol.RequestBuilder;

import net.cytania.liveview.TouchedView;

public class AlarmZoneSnapDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private Context context;
    private TouchedView liveView = null;
    /**
     * A negative zoneIndex makes onClick skip the request.
     */
    private int zoneIndex = -1;
    /**
     * The caller's array is kept as is; onClick sets flags[0] to 1 after sending, and the caller
     * sees that change in its own array.
     */
    private int[] flags = null;
    private CameraConnection session = null;
    private int zoneId = 0;
    private DeviceSettings alarmZone = null;

    public AlarmZoneSnapDialog(Context c, int index, int[] flagsArr, int detectZoneId, String name) {
        super(c);
        this.context = c;
        this.zoneIndex = index;
        this.flags = flagsArr;
        this.zoneId = detectZoneId;
        View contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setting_alarm_edit_snap, null);
        setView(contentView);
        setTitle(this.context.getText(R.string.please_adjust_tip) + " " + name + " " + this.context.getText(R.string.position_tip));
        // setButton registers BUTTON_POSITIVE and setButton2 registers BUTTON_NEGATIVE, so Cancel
        // is the positive button and OK is the negative one, which is why onClick acts on
        // BUTTON_NEGATIVE.
        setButton(this.context.getText(R.string.btn_cancel), this);
        setButton2(this.context.getText(R.string.btn_ok), this);
        Button rightBtn = (Button) contentView.findViewById(R.id.btn_lv_pt_right);
        Button downBtn = (Button) contentView.findViewById(R.id.btn_lv_pt_down);
        Button leftBtn = (Button) contentView.findViewById(R.id.btn_lv_pt_left);
        Button upBtn = (Button) contentView.findViewById(R.id.btn_lv_pt_up);
        rightBtn.setOnTouchListener(this.touchListener);
        downBtn.setOnTouchListener(this.touchListener);
        leftBtn.setOnTouchListener(this.touchListener);
        upBtn.setOnTouchListener(this.touchListener);
        // ActivityMain.liveViewFlag is shared state: it is set to 1 here and passed as the first
        // argument of startAV.
        ActivityMain.liveViewFlag = 1;
        this.liveView = (TouchedView) contentView.findViewById(R.id.view_live);
        int deviceIndex = ActivityMain.selectedDeviceIndex;
        // With no device selected (index below 0) the session stays null, no stream starts, and
        // both PTZ helpers send nothing.
        if (deviceIndex >= 0) {
            this.session = ActivityMain.devices.get(deviceIndex);
            this.liveView.attachCamera(this.session, 0);
            this.session.startAV(ActivityMain.liveViewFlag, (byte) deviceIndex, 0L);
        }
    }

    // Sends the PTZ stop command half a second after a direction button is released.
    private void sendStopCommand() {
        // new Handler() binds to the calling thread's looper, here the UI thread that delivers
        // touch events, so the stop runs on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AlarmZoneSnapDialog.this.session != null) {
                    AlarmZoneSnapDialog.this.session.sendCommand(9, PtzCommand.build(0, (byte) 1), 8);
                }
            }
        }, 500);
    }

    private void sendPtzCommand(byte cmd, byte param) {
        if (this.session != null && this.session.isSessionOpen()) {
            // Move commands are 8-byte PtzCommand payloads; cmd picks the direction as mapped
            // below (1 up, 2 down, 3 left, 4 right, 12 center), and param is 1 in every call here.
            this.session.sendCommand(9, PtzCommand.build(cmd, param), 8);
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.btn_lv_pt_down:
                    case R.id.lv1_pt_down:
                        AlarmZoneSnapDialog.this.sendPtzCommand((byte) 2, (byte) 1);
                        break;
                    case R.id.btn_lv_pt_left:
                    case R.id.lv1_pt_left:
                        AlarmZoneSnapDialog.this.sendPtzCommand((byte) 3, (byte) 1);
                        break;
                    case R.id.btn_lv_pt_right:
                    case R.id.lv1_pt_right:
                        AlarmZoneSnapDialog.this.sendPtzCommand((byte) 4, (byte) 1);
                        break;
                    case R.id.btn_lv_pt_up:
                    case R.id.lv1_pt_up:
                        AlarmZoneSnapDialog.this.sendPtzCommand((byte) 1, (byte) 1);
                        break;
                    case R.id.lv1_pt_center:
                        AlarmZoneSnapDialog.this.sendPtzCommand((byte) 12, (byte) 1);
                        break;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                AlarmZoneSnapDialog.this.sendStopCommand();
            }
            // Returning false leaves the event unconsumed, so the button still shows its pressed
            // state and gets its normal click handling.
            return false;
        }
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.liveView != null) {
            // Both buttons detach the view and stop the stream when cameraConnection is set; the
            // request below is sent only for BUTTON_NEGATIVE, the OK button.
            if (ActivityLiveView_v3.cameraConnection != null) {
                this.liveView.detachCamera();
                ActivityLiveView_v3.cameraConnection.stopAV();
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (this.zoneIndex >= 0) {
                        // the health zone screen passes an index into the health zones
                        this.alarmZone = (this.context instanceof IPCSettingHealthEdit ? ActivityLiveView_v3.cameraConnection.healthZones
                                : ActivityLiveView_v3.cameraConnection.alarmZones).get(this.zoneIndex);
                        // flags[0] is set to 1 before the request is built, whatever sendCommand
                        // returns; nRet is only logged.
                        this.flags[0] = 1;
                        // RequestBuilder gets the zone's id, a fixed 1 and the zone's device name,
                        // and the bytes go out as command 199.
                        byte[] content = RequestBuilder.buildRequest(this.alarmZone.getZoneId(), 1, this.alarmZone.getDeviceName());
                        int nRet = ActivityLiveView_v3.cameraConnection.sendCommand(199, content, content.length);
                        System.out.println("AlertDialog OK: nRet=" + nRet + ",stAlarmZone.getZoneId()=" + this.alarmZone.getZoneId() + ", stAlarmZone.getName()=" + this.alarmZone.getDeviceName());
                    }
                }
            }
        }
    }
}
