/*
 * Shows a live camera feed in a dialog so the user can steer a pan-tilt camera into place for a
 * detection zone and then store that position. The constructor attaches the view to the selected
 * device's connection and starts streaming. While a direction button is held, a move command is
 * sent on press and a stop is scheduled on release. Either dialog button, or the back key through
 * cancel(), detaches the view and stops streaming, but only the OK-labelled button sends the store
 * request for the zone.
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

import com.p2p.ioctrl.ptz.PtzCommand;

import java.util.Arrays;

import net.cytania.liveview.TouchedView;

public class SnapPositionDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private Context context;
    private TouchedView liveView = null;
    private int index = -1;
    private int[] values = null;
    /**
     * Stays null when no device was selected at construction, and then no PTZ command is sent.
     */
    private CameraConnection session = null;
    private int zoneId;

    public SnapPositionDialog(Context c, String name, int detectZoneId) {
        super(c);
        this.context = c;
        View contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setting_alarm_edit_snap, null);
        setView(contentView);
        this.zoneId = detectZoneId;
        setTitle(this.context.getText(R.string.please_adjust_tip) + name + this.context.getText(R.string.position_tip));
        setButton(this.context.getText(R.string.btn_cancel), this);
        // setButton binds to BUTTON_POSITIVE (-1) and setButton2 to BUTTON_NEGATIVE (-2), so the
        // OK label sits on the negative button; onClick depends on this mapping.
        setButton2(this.context.getText(R.string.btn_ok), this);
        Button rightBtn = (Button) contentView.findViewById(R.id.btn_lv_pt_right);
        Button downBtn = (Button) contentView.findViewById(R.id.btn_lv_pt_down);
        Button leftBtn = (Button) contentView.findViewById(R.id.btn_lv_pt_left);
        Button upBtn = (Button) contentView.findViewById(R.id.btn_lv_pt_up);
        rightBtn.setOnTouchListener(this.touchListener);
        downBtn.setOnTouchListener(this.touchListener);
        leftBtn.setOnTouchListener(this.touchListener);
        upBtn.setOnTouchListener(this.touchListener);
        // Set before startAV, which receives it as its first argument.
        ActivityMain.liveViewFlag = 1;
        this.liveView = (TouchedView) contentView.findViewById(R.id.view_live);
        int deviceIndex = ActivityMain.selectedDeviceIndex;
        // A negative index means no device is selected, so no stream starts and session stays
        // null.
        if (deviceIndex >= 0) {
            this.session = ActivityMain.devices.get(deviceIndex);
            this.liveView.attachCamera(this.session, 0);
            this.session.startAV(ActivityMain.liveViewFlag, (byte) deviceIndex, 0L);
        }
    }

    // The back key closes the dialog as its Cancel button does.
    @Override
    public void cancel() {
        // BUTTON_POSITIVE carries the Cancel label, so streaming stops without storing the
        // position.
        onClick(this, BUTTON_POSITIVE);
        super.cancel();
    }

    // Sends the PTZ stop command half a second after a direction button is released.
    private void sendStopCommand() {
        // The Handler binds to the calling thread's looper, here the UI thread that delivers touch
        // events.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checks only that a session exists, not whether it is open.
                if (SnapPositionDialog.this.session != null) {
                    SnapPositionDialog.this.session.sendCommand(9, PtzCommand.build(0, (byte) 1), 8);
                }
            }
        }, 500);
    }

    /**
     * Drops the command without notice when there is no session or it is closed.
     */
    private void sendPtzCommand(byte cmd, byte param) {
        if (this.session != null && this.session.isSessionOpen()) {
            this.session.sendCommand(9, PtzCommand.build(cmd, param), 8);
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Press codes are up 1, down 2, left 3 and
            // right 4, so the camera moves from press until the delayed stop after release.
            if (event.getAction() == 0) {
                switch (v.getId()) {
                    case R.id.btn_lv_pt_down:
                    case R.id.lv1_pt_down:
                        SnapPositionDialog.this.sendPtzCommand((byte) 2, (byte) 1);
                        break;
                    case R.id.btn_lv_pt_left:
                    case R.id.lv1_pt_left:
                        SnapPositionDialog.this.sendPtzCommand((byte) 3, (byte) 1);
                        break;
                    case R.id.btn_lv_pt_right:
                    case R.id.lv1_pt_right:
                        SnapPositionDialog.this.sendPtzCommand((byte) 4, (byte) 1);
                        break;
                    case R.id.btn_lv_pt_up:
                    case R.id.lv1_pt_up:
                        SnapPositionDialog.this.sendPtzCommand((byte) 1, (byte) 1);
                        break;
                    case R.id.lv1_pt_center:
                        SnapPositionDialog.this.sendPtzCommand((byte) 12, (byte) 1);
                        break;
                }
            } else if (event.getAction() == 1) {
                SnapPositionDialog.this.sendStopCommand();
            }
            // Returning false leaves the event unconsumed, so the button still runs its own touch
            // handling.
            return false;
        }
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.liveView != null) {
            this.liveView.detachCamera();
            int deviceIndex = ActivityMain.selectedDeviceIndex;
            if (deviceIndex >= 0) {
                // Read again from the device list, so the device selected at click time is used.
                CameraConnection session2 = ActivityMain.devices.get(deviceIndex);
                session2.stopAV();
                // -2 is BUTTON_NEGATIVE, which carries the OK label.
                if (which == -2) {
                    // 12-byte request: zone id in the first bytes, flag at offset 4.
                    byte[] content = new byte[12];
                    Arrays.fill(content, (byte) 0);
                    byte[] id = ByteUtils.intToBytes(this.zoneId);
                    System.arraycopy(id, 0, content, 0, id.length);
                    content[4] = 1;
                    session2.sendCommand(180, content, content.length);
                }
            }
        }
    }
}
