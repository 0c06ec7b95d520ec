/*
 * Builds a DVD and TV remote panel with the same flow as the dehumidifier one, but over
 * connection.dvdItems and sixteen views. Each view is tagged with the device id and shares one
 * click and one long-click listener. A click checks privilege level 2, then sends command 181 for
 * the name button, or sends the code from commandForButton through SettingSender. In device mode 2
 * the code must match a schedules entry first, and entries whose kind is not 1 lead to a
 * ParamSender prompt. Long clicks offer command 180 on the name button under privilege 1, or the
 * same ParamSender prompt for mapped keys in mode 2.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;

import java.util.Iterator;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.R;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.ByteUtils;

import org.apache.http.util.ByteArrayBuffer;

public class DvdTvPanel {

    private Context context;
    private CameraConnection connection;
    private ActivityLiveView_v3 liveView;
    /**
     * Starts as the constructor's device; each long click overwrites it with its lookup result, or
     * null when none matches, and the name dialog's OK reads it later.
     */
    private CommandFrame device;

    /**
     * Needs all sixteen ids in rootView with the cast widget types: five are plain Buttons, the
     * rest and the name button as cast; a missing one gives null and the setTag on it throws.
     */
    public DvdTvPanel(Context context, ActivityLiveView_v3 liveView, CameraConnection connection, View rootView, CommandFrame device) {
        this.context = context;
        this.connection = connection;
        this.liveView = liveView;
        this.device = device;
        ImageButton power, homeBtn, menuBtn, muteBtn, ejectBtn, dvdPrev, dvdBackward, dvdPlay, dvdForward, dvdNext;
        Button dvdName, tvLeftBtn, tvUpBtn, tvRightBtn, tvDownBtn, tvOkBtn;
        power = (ImageButton) rootView.findViewById(R.id.power);
        dvdName = (Button) rootView.findViewById(R.id.btn_dvd_name);
        homeBtn = (ImageButton) rootView.findViewById(R.id.btn_dvd_home);
        menuBtn = (ImageButton) rootView.findViewById(R.id.btn_dvd_menu);
        muteBtn = (ImageButton) rootView.findViewById(R.id.btn_dvd_mute);
        ejectBtn = (ImageButton) rootView.findViewById(R.id.btn_dvd_eject);
        tvLeftBtn = (Button) rootView.findViewById(R.id.btn_tv_left);
        tvRightBtn = (Button) rootView.findViewById(R.id.btn_tv_right);
        tvUpBtn = (Button) rootView.findViewById(R.id.btn_tv_up);
        tvDownBtn = (Button) rootView.findViewById(R.id.btn_tv_down);
        tvOkBtn = (Button) rootView.findViewById(R.id.btn_tv_ok);
        dvdPrev = (ImageButton) rootView.findViewById(R.id.btn_dvd_prev);
        dvdBackward = (ImageButton) rootView.findViewById(R.id.btn_dvd_backward);
        dvdPlay = (ImageButton) rootView.findViewById(R.id.btn_dvd_play);
        dvdForward = (ImageButton) rootView.findViewById(R.id.btn_dvd_forward);
        dvdNext = (ImageButton) rootView.findViewById(R.id.btn_dvd_next);

        // The tag, cast back to Integer by both listeners, is how a press finds its device in
        // connection.dvdItems.
        dvdName.setTag(device.getId());
        power.setTag(device.getId());
        homeBtn.setTag(device.getId());
        menuBtn.setTag(device.getId());
        muteBtn.setTag(device.getId());
        ejectBtn.setTag(device.getId());
        tvLeftBtn.setTag(device.getId());
        tvUpBtn.setTag(device.getId());
        tvRightBtn.setTag(device.getId());
        tvDownBtn.setTag(device.getId());
        tvOkBtn.setTag(device.getId());
        dvdPrev.setTag(device.getId());
        dvdBackward.setTag(device.getId());
        dvdPlay.setTag(device.getId());
        dvdForward.setTag(device.getId());
        dvdNext.setTag(device.getId());

        dvdName.setText(device.getName());

        dvdName.setOnClickListener(clickListener);
        dvdName.setOnLongClickListener(longClickListener);
        // Setting the same text and the same two listeners again replaces them with equal values,
        // so the end state is as after the first calls.
        dvdName.setText(device.getName());

        dvdName.setOnClickListener(clickListener);
        dvdName.setOnLongClickListener(longClickListener);

        power.setOnClickListener(clickListener);
        // Unlike the dehumidifier panel, power here also takes the long-click listener.
        power.setOnLongClickListener(longClickListener);

        homeBtn.setOnClickListener(clickListener);
        homeBtn.setOnLongClickListener(longClickListener);

        menuBtn.setOnClickListener(clickListener);
        menuBtn.setOnLongClickListener(longClickListener);

        muteBtn.setOnClickListener(clickListener);
        muteBtn.setOnLongClickListener(longClickListener);

        ejectBtn.setOnClickListener(clickListener);
        ejectBtn.setOnLongClickListener(longClickListener);

        tvLeftBtn.setOnClickListener(clickListener);
        tvLeftBtn.setOnLongClickListener(longClickListener);

        tvRightBtn.setOnClickListener(clickListener);
        tvRightBtn.setOnLongClickListener(longClickListener);

        tvUpBtn.setOnClickListener(clickListener);
        tvUpBtn.setOnLongClickListener(longClickListener);

        tvDownBtn.setOnClickListener(clickListener);
        tvDownBtn.setOnLongClickListener(longClickListener);

        tvOkBtn.setOnClickListener(clickListener);
        tvOkBtn.setOnLongClickListener(longClickListener);

        dvdPrev.setOnClickListener(clickListener);
        dvdPrev.setOnLongClickListener(longClickListener);

        dvdBackward.setOnClickListener(clickListener);
        dvdBackward.setOnLongClickListener(longClickListener);

        dvdPlay.setOnClickListener(clickListener);
        dvdPlay.setOnLongClickListener(longClickListener);

        dvdForward.setOnClickListener(clickListener);
        dvdForward.setOnLongClickListener(longClickListener);

        dvdNext.setOnClickListener(clickListener);
        dvdNext.setOnLongClickListener(longClickListener);
    }

    /**
     * One instance serves all sixteen views; the view id chooses the action, the tag chooses the
     * device.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Integer id = (Integer) v.getTag();
            // Sound and a 150 ms vibration come before any check, so ignored presses still give
            // feedback.
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            ActivityMain.vibrator.vibrate(150);
            CommandFrame device = null;
            // Each miss resets device to null, so it survives the loop only when break fires on a
            // matching id; an empty list leaves null.
            Iterator<CommandFrame> iter = connection.dvdItems.iterator();
            while (iter.hasNext()) {
                device = iter.next();
                if (device.getId() == id) {
                    break;
                }
                device = null;
            }
            if (device == null) {
                return;
            }

            // Level 2 is checked for every clicked view, name button included; failing shows a
            // message and nothing is sent.
            if (!liveView.hasPrivilege(connection, 2)) {
                net.cytania.smarthome.DialogHelper.showMessage(context, context.getText(R.string.tips),
                        context.getText(R.string.txt_auth_user_privilege_limit),
                        context.getText(R.string.btn_ok));
                return;
            }

            // The name button sends command 181 whose payload is only the 4 bytes of the id; 8 is
            // just the buffer's starting capacity.
            if (v.getId() == R.id.btn_dvd_name) {
                ByteArrayBuffer packet = new ByteArrayBuffer(8);
                packet.append(ByteUtils.intToBytes(id), 0, 4);
                connection.sendCommand(181, packet.toByteArray(), packet.toByteArray().length);
                return;
            }
            // For example btn_dvd_play gives 8 and btn_tv_ok gives 2; -1 means the view has no
            // code and the press ends.
            int action = commandForButton(v.getId());
            if (action == -1) {
                return;
            }
            // Outside mode 2 the code goes straight to SettingSender; in mode 2 a schedules entry
            // whose timestamp equals the code must exist.
            if (device.getMode() == 2) {
                if (device.schedules == null) {
                    return;
                }
                // First entry with a matching timestamp wins; a null list or no match ends the
                // press silently.
                Iterator<AuthInfo> it = device.schedules.iterator();
                AuthInfo act = null;
                while (it.hasNext()) {
                    act = it.next();
                    if (act.timestamp == action) {
                        break;
                    }
                    act = null;
                }
                if (act == null) {
                    return;
                }
                // kind 1 sends like the non-mode-2 path; any other kind asks first and, on OK,
                // calls setTrainingDevice and ParamSender instead.
                if (act.kind == 1) {
                    new SettingSender(liveView, connection).sendSetting(id, action);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getText(R.string.txt_train_button_title));
                    alert.setMessage(R.string.txt_train_button_not_trained);
                    // OK sits on the negative button and Cancel on the positive one.
                    alert.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() { // Here the OK Button
                        public void onClick(DialogInterface dialog, int which) {
                            // Both lookups run again at OK time from the captured id and action,
                            // so removing the device or entry while the prompt is open makes OK a
                            // no-op.
                            CommandFrame device = null;
                            Iterator<CommandFrame> iter = connection.dvdItems.iterator();
                            while (iter.hasNext()) {
                                device = iter.next();
                                if (device.getId() == id) {
                                    break;
                                }
                                device = null;
                            }
                            if (device == null) {
                                return;
                            }
                            if (device.schedules == null) {
                                return;
                            }
                            AuthInfo act = null;
                            Iterator<AuthInfo> it = device.schedules.iterator();
                            while (it.hasNext()) {
                                act = it.next();
                                if (act.timestamp == action) {
                                    break;
                                }
                                act = null;
                            }
                            if (act == null) {
                                return;
                            }
                            // The live view receives the device before the parameters for this id
                            // and code are sent.
                            liveView.setTrainingDevice(device);
                            new ParamSender(liveView, connection).sendParams(id, action);
                        }
                    });
                    // Cancel's handler is empty; the dialog simply closes.
                    alert.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.create().show();
                }
            } else {
                new SettingSender(liveView, connection).sendSetting(id, action);
            }
        }
    };

    /**
     * Returns true on every path, consuming the long press so no click follows; exceptions such as
     * a failed tag cast are printed and swallowed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            try {
                System.out.println("long click");
                if (connection == null) {
                    return true;
                }
                AlertDialog.Builder alert;

                // The name button's long press needs privilege level 1, not 2, and asks before
                // sending command 180.
                if (v.getId() == R.id.btn_dvd_name) {
                    Integer id = (Integer) v.getTag();
                    // This search assigns the field, has no break and keeps the last item with the
                    // id; no match leaves the field null.
                    device = null;
                    Iterator<CommandFrame> iter = connection.dvdItems.iterator();
                    while (iter.hasNext()) {
                        CommandFrame item = iter.next();
                        if (item.getId() == id) {
                            device = item;
                        }
                    }
                    if (device == null) {
                        return true;
                    }
                    if (!liveView.hasPrivilege(connection, 1)) {
                        net.cytania.smarthome.DialogHelper.showMessage(context, context.getText(R.string.tips),
                                context.getText(R.string.txt_auth_user_privilege_limit),
                                context.getText(R.string.btn_ok));
                        return true;
                    }
                    // Built on the panel's own context.
                    alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getText(R.string.txt_ptz_preset));
                    alert.setMessage(context.getText(R.string.txt_set_sh_preset));
                    alert.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() { // Here the OK Button
                        public void onClick(DialogInterface dialog, int which) {
                            // 12 bytes: the id bytes copied to the front, byte 4 set to 1, the
                            // rest zero; a 4-byte id gives 4 id bytes, 0x01, then 7 zeros. The id
                            // is read from the field at OK time.
                            byte[] packet = new byte[12];
                            java.util.Arrays.fill(packet, (byte) 0);
                            byte[] tmp;
                            tmp = ByteUtils.intToBytes(device.getId());
                            System.arraycopy(tmp, 0, packet, 0, tmp.length);
                            packet[4] = 0x01;
                            connection.sendCommand(180, packet, packet.length);
                        }
                    });
                    alert.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDlg;
                    alertDlg = alert.create();
                    alertDlg.show();
                    return true;
                }

                // Any other view repeats the last-match field search; this path checks no
                // privilege before showing the prompt.
                Integer id = (Integer) v.getTag();
                device = null;
                Iterator<CommandFrame> iter = connection.dvdItems.iterator();
                while (iter.hasNext()) {
                    CommandFrame item = iter.next();
                    if (item.getId() == id) {
                        device = item;
                    }
                }
                if (device == null) {
                    return true;
                }
                int action = commandForButton(v.getId());
                if (action == -1) {
                    return true;
                }
                // Outside mode 2 the long press is consumed and nothing else happens.
                if (device.getMode() == 2) {
                    if (device.schedules == null) {
                        return true;
                    }
                    Iterator<AuthInfo> it = device.schedules.iterator();
                    AuthInfo act = null;
                    while (it.hasNext()) {
                        act = it.next();
                        if (act.timestamp == action) {
                            break;
                        }
                        act = null;
                    }
                    if (act == null) {
                        return true;
                    }

                    // kind is not tested here, so entries with kind 1 also reach the training
                    // prompt.
                    alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getText(R.string.txt_train_button_title));
                    alert.setMessage(R.string.txt_train_button);
                    alert.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() { // Here the OK Button
                        public void onClick(DialogInterface dialog, int which) {
                            // Searches with the captured id of the pressed view, not the field, so
                            // a later long press cannot change which device OK uses.
                            CommandFrame device = null;
                            Iterator<CommandFrame> iter = connection.dvdItems.iterator();
                            while (iter.hasNext()) {
                                device = iter.next();
                                if (device.getId() == id) {
                                    break;
                                }
                                device = null;
                            }
                            if (device == null) {
                                return;
                            }
                            if (device.schedules == null) {
                                return;
                            }
                            AuthInfo act = null;
                            Iterator<AuthInfo> it = device.schedules.iterator();
                            while (it.hasNext()) {
                                act = it.next();
                                if (act.timestamp == action) {
                                    break;
                                }
                                act = null;
                            }
                            if (act == null) {
                                return;
                            }
                            liveView.setTrainingDevice(device);
                            // setTrainingDevice runs before sendParams, and both use the same id
                            // and code.
                            new ParamSender(liveView, connection).sendParams(id, action);
                        }
                    });
                    alert.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDlg;
                    alertDlg = alert.create();
                    alertDlg.show();
                }
            } catch (Exception ex) {
                // Only printed; control falls through to return true.
                System.out.println(ex);
            }
            return true;
        }
    };

    // Maps a button view id to its remote key code, or -1 if the view has none.
    private int commandForButton(int buttonId) {
        // Codes are unique: d-pad left, up, ok, down, right are 0 to 4, power 5, mute 6, backward,
        // play, forward 7 to 9, prev 10, next 12, eject 0x10 (16), menu 0x11 (17), home 0x1d (29);
        // no button maps to 11. These are the values compared with schedules timestamps in mode 2.
        switch (buttonId) {
            case R.id.power:
                return 5;

            case R.id.btn_dvd_home:
                return 0x1d;

            case R.id.btn_dvd_menu:
                return 0x11;

            case R.id.btn_dvd_mute:
                return 0x06;

            case R.id.btn_dvd_eject:
                return 0x10;

            case R.id.btn_tv_left:
                return 0x00;

            case R.id.btn_tv_up:
                return 0x01;

            case R.id.btn_tv_ok:
                return 0x02;

            case R.id.btn_tv_down:
                return 0x03;

            case R.id.btn_tv_right:
                return 0x04;

            case R.id.btn_dvd_prev:
                return 10;

            case R.id.btn_dvd_backward:
                return 7;

            case R.id.btn_dvd_play:
                return 8;

            case R.id.btn_dvd_forward:
                return 9;

            case R.id.btn_dvd_next:
                return 12;
        }

        return -1;
    }
}
