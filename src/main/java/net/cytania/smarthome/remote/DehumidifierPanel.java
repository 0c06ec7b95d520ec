/*
 * Builds a dehumidifier remote panel: the constructor finds nine views in rootView, tags each with
 * the device id and attaches two shared listeners. A click looks the id up again in
 * connection.dehumidifierItems and checks privilege level 2. It then sends command 181 for the
 * name button, or maps the button to a key code through commandForButton and sends it through
 * SettingSender. In device mode 2 the code must first match a schedules entry, and entries whose
 * kind is not 1 offer ParamSender instead. Long clicks send command 180 for the name button, or
 * offer the ParamSender prompt for mapped keys in mode 2.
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

public class DehumidifierPanel {

    private Context context;
    private CameraConnection connection;
    private ActivityLiveView_v3 liveView;
    /**
     * Starts as the constructor's device, but every long click overwrites it with its own lookup
     * result, or with null when the lookup fails. The name dialog and the training dialog read it
     * again when OK is pressed.
     */
    private CommandFrame device;

    /**
     * Expects rootView to hold all nine ids with the widget types cast below; findViewById returns
     * null for a missing id, and the setTag call on it would then throw.
     */
    public DehumidifierPanel(Context context, ActivityLiveView_v3 liveView, CameraConnection connection, View rootView, CommandFrame device) {
        this.context = context;
        this.connection = connection;
        this.liveView = liveView;
        this.device = device;
        ImageButton power, img_mode, img_auto, img_timer, img_speed_dec;
        ImageButton img_speed_inc, img_dehum_inc, img_dehum_dec;
        Button dehumName;
        power = (ImageButton) rootView.findViewById(R.id.btn_power);
        dehumName = (Button) rootView.findViewById(R.id.btn_dehum_name);
        img_mode = (ImageButton) rootView.findViewById(R.id.img_mode);
        img_auto = (ImageButton) rootView.findViewById(R.id.img_auto);
        img_timer = (ImageButton) rootView.findViewById(R.id.img_timer);
        img_speed_dec = (ImageButton) rootView.findViewById(R.id.img_speed_dec);
        img_speed_inc = (ImageButton) rootView.findViewById(R.id.img_speed_inc);
        img_dehum_dec = (ImageButton) rootView.findViewById(R.id.img_dehum_dec);
        img_dehum_inc = (ImageButton) rootView.findViewById(R.id.img_dehum_inc);

        // The tag is the only link from a view back to its device: both listeners cast it back to
        // Integer and search the connection's list with it, so the listeners keep no per-view
        // state.
        dehumName.setTag(device.getId());
        power.setTag(device.getId());
        img_mode.setTag(device.getId());
        img_auto.setTag(device.getId());
        img_timer.setTag(device.getId());
        img_speed_dec.setTag(device.getId());
        img_speed_inc.setTag(device.getId());
        img_dehum_dec.setTag(device.getId());
        img_dehum_inc.setTag(device.getId());

        dehumName.setText(device.getName());

        // Unlike the other eight views, power gets no long-click listener, only the click one.
        power.setOnClickListener(clickListener);

        img_mode.setOnClickListener(clickListener);
        img_mode.setOnLongClickListener(longClickListener);

        img_auto.setOnClickListener(clickListener);
        img_auto.setOnLongClickListener(longClickListener);

        img_timer.setOnClickListener(clickListener);
        img_timer.setOnLongClickListener(longClickListener);

        img_speed_dec.setOnClickListener(clickListener);
        img_speed_dec.setOnLongClickListener(longClickListener);

        img_speed_inc.setOnClickListener(clickListener);
        img_speed_inc.setOnLongClickListener(longClickListener);

        img_dehum_dec.setOnClickListener(clickListener);
        img_dehum_dec.setOnLongClickListener(longClickListener);

        img_dehum_inc.setOnClickListener(clickListener);
        img_dehum_inc.setOnLongClickListener(longClickListener);

        dehumName.setOnClickListener(clickListener);
        dehumName.setOnLongClickListener(longClickListener);
    }

    /**
     * Shared by all nine views: the view id picks the action and the tag picks the device.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Integer id = (Integer) v.getTag();
            // Sound and a 150 ms vibration come before any check, so presses that are later
            // ignored still give feedback.
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            ActivityMain.vibrator.vibrate(150);
            CommandFrame device = null;
            // Each non-matching element resets device to null, so after the loop it is non-null
            // only if break fired on a match; an empty list also leaves null.
            Iterator<CommandFrame> iter = connection.dehumidifierItems.iterator();
            while (iter.hasNext()) {
                device = iter.next();
                if (device.getId() == id) {
                    break;
                }
                device = null;
            }
            // A device no longer in the list makes the press a silent no-op.
            if (device == null) {
                return;
            }

            // Level 2 is required for every clicked view, the name button included; failing it
            // shows a message and sends nothing.
            if (!liveView.hasPrivilege(connection, 2)) {
                net.cytania.smarthome.DialogHelper.showMessage(context, context.getText(R.string.tips),
                        context.getText(R.string.txt_auth_user_privilege_limit),
                        context.getText(R.string.btn_ok));
                return;
            }

            // The name button skips key mapping and sends command 181 with just the device id as
            // payload.
            if (v.getId() == R.id.btn_dehum_name) {
                // 8 is only the starting capacity; after one 4-byte append both the array and the
                // length passed are 4 bytes.
                ByteArrayBuffer packet = new ByteArrayBuffer(8);
                packet.append(ByteUtils.intToBytes(id), 0, 4);
                connection.sendCommand(181, packet.toByteArray(), packet.toByteArray().length);
                return;
            }
            // For example img_speed_inc gives 4; a view with no case gives -1 and the press ends
            // here.
            int action = commandForButton(v.getId());
            if (action == -1) {
                return;
            }
            // Outside mode 2 the code is sent at once through SettingSender; in mode 2 it must
            // first match a schedules entry whose timestamp equals the code.
            if (device.getMode() == 2) {
                if (device.schedules == null) {
                    return;
                }
                // Same reset-to-null search, keyed on timestamp: the first match wins, and a null
                // list or no match ends the press.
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
                // kind 1 sends the code exactly like the non-mode-2 path; any other kind opens a
                // prompt whose OK goes through setTrainingDevice and ParamSender instead.
                if (act.kind == 1) {
                    new SettingSender(liveView, connection).sendSetting(id, action);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getText(R.string.txt_train_button_title));
                    alert.setMessage(R.string.txt_train_button_not_trained);
                    // OK is attached as the negative button and Cancel as the positive one; only
                    // OK has an effect.
                    alert.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() { // Here the OK Button
                        public void onClick(DialogInterface dialog, int which) {
                            // Device and entry are searched again when OK is pressed, from the
                            // captured id and action, so if either was removed while the prompt
                            // was open OK does nothing.
                            CommandFrame device = null;
                            Iterator<CommandFrame> iter = connection.dehumidifierItems.iterator();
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
                            // The live view gets the freshly found device before the parameters
                            // for the same id and code are sent.
                            liveView.setTrainingDevice(device);
                            new ParamSender(liveView, connection).sendParams(id, action);
                        }
                    });
                    // Empty handler: Cancel only closes the dialog.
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
     * Always returns true, which consumes the long press so no click is delivered after it; any
     * exception inside, such as a failed tag cast, is printed and swallowed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            try {
                System.out.println("long click");
                if (connection == null) {
                    return true;
                }
                AlertDialog.Builder alert;

                // A long press on the name button needs privilege level 1 rather than the level 2
                // that every click needs, and ends in a confirmation for command 180.
                if (v.getId() == R.id.btn_dehum_name) {
                    Integer id = (Integer) v.getTag();
                    // Unlike the click search, this one writes the field, has no break and keeps
                    // the last item with a matching id; with no match the field stays null.
                    device = null;
                    Iterator<CommandFrame> iter = connection.dehumidifierItems.iterator();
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
                    // The builder uses the static ActivityLiveView_v3.instance instead of the
                    // panel's context.
                    alert = new AlertDialog.Builder(ActivityLiveView_v3.instance);
                    alert.setTitle(context.getText(R.string.txt_ptz_preset));
                    alert.setMessage(context.getText(R.string.txt_set_sh_preset));
                    alert.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() { // Here the OK Button
                        public void onClick(DialogInterface dialog, int which) {
                            // 12-byte payload: the bytes of the id from intToBytes at the start,
                            // byte 4 set to 1, the rest zero; with a 4-byte id that is 4 id bytes,
                            // 0x01, then 7 zeros. The id is read from the field when OK is
                            // pressed.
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

                // Other buttons repeat the last-match field search; this path runs no privilege
                // check before offering the prompt.
                Integer id = (Integer) v.getTag();
                device = null;
                Iterator<CommandFrame> iter = connection.dehumidifierItems.iterator();
                while (iter.hasNext()) {
                    CommandFrame item = iter.next();
                    if (item.getId() == id) {
                        device = item;
                    }
                }
                if (device == null) {
                    return true;
                }
                // Power never reaches here, having no long-click listener; the name button has
                // already returned above.
                int action = commandForButton(v.getId());
                if (action == -1) {
                    return true;
                }
                // Outside mode 2 a long press on a key does nothing except being consumed.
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

                    // kind is not checked here, so an entry with kind 1 also gets the training
                    // prompt on a long press.
                    alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getText(R.string.txt_train_button_title));
                    alert.setMessage(R.string.txt_train_button);
                    alert.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() { // Here the OK Button
                        public void onClick(DialogInterface dialog, int which) {
                            // The local device shadows the field; the search matches the field's
                            // id as it is when OK is pressed, which a later long press may have
                            // changed or set to null.
                            CommandFrame device = null;
                            Iterator<CommandFrame> iter = connection.dehumidifierItems.iterator();
                            while (iter.hasNext()) {
                                device = iter.next();
                                if (device.getId() == DehumidifierPanel.this.device.getId()) {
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
                            // Passes the id of the device just found, which equals the field's id
                            // because of the search above.
                            new ParamSender(liveView, connection).sendParams(device.getId(), action);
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
                // The exception is only printed; the method still reaches the final return true.
                System.out.println(ex);
            }
            return true;
        }
    };

    // Maps a button view id to its remote key code, or -1 if the view has none.
    private int commandForButton(int buttonId) {
        // Codes run 0 to 7 with no repeats; note img_speed_inc gives 4 and img_speed_dec 5. These
        // are the values compared with schedules timestamps in mode 2.
        switch (buttonId) {
            case R.id.btn_power:
                return 0x00;
            case R.id.img_mode:
                return 0x01;
            case R.id.img_auto:
                return 0x02;
            case R.id.img_dehum_inc:
                return 0x06;
            case R.id.img_dehum_dec:
                return 0x07;
            case R.id.img_timer:
                return 0x03;
            case R.id.img_speed_dec:
                return 0x05;
            case R.id.img_speed_inc:
                return 0x04;
        }
        return -1;
    }
}
