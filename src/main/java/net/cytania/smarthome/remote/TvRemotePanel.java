/*
 * Wires a TV remote layout to a CameraConnection: the constructor tags the panel's buttons with
 * one device id and attaches shared listeners, and a tap turns the view id into a key code that is
 * sent for that device. Both listeners look the device up by id in connection.iptvItems on each
 * event rather than keeping the constructor's item, so they act on whatever list the connection
 * holds at that moment. For mode 2 devices a key is sent only when its matching AuthInfo entry has
 * kind 1; otherwise the user is offered training through ParamSender. The name button sends
 * command 181 on tap and, after a confirm, command 180 on long press. The constructor must run
 * before any event, since it fills the context, connection and liveView fields that the listeners
 * read.
 */
package net.cytania.smarthome.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;

import java.util.Arrays;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.DialogHelper;
import net.cytania.smarthome.R;
import net.cytania.smarthome.ByteUtils;

import org.apache.http.util.ByteArrayBuffer;

public class TvRemotePanel {

    /**
     * Device this panel was built for; the long-click listener overwrites it with the item it
     * finds, and the command 180 dialog reads it only when OK is tapped.
     */
    private CommandFrame selectedItem;
    /**
     * Set once in the constructor; the listeners use it to build dialogs and fetch strings.
     */
    private Context context;
    /**
     * Source of iptvItems and the sendCommand channel for every command this panel sends.
     */
    private CameraConnection connection;
    private ActivityLiveView_v3 liveView;

    /**
     * Maps a button's view id to the key code sent for it; the codes are not in layout order, e.g.
     * tv0 gives 0x11 while tv1 gives 0x07, and vol_down gives 0x00, so 0 is a valid code and -1 is
     * the only value callers treat as no key.
     */
    private int keyCodeOf(int id) {
        int keyCode;
        switch(id) {
            case R.id.tv_ch_up:          keyCode = 0x01; break;
            case R.id.tv_ch_down:        keyCode = 0x03; break;
            case R.id.tv_vol_up:         keyCode = 0x04; break;
            case R.id.tv_vol_down:       keyCode = 0x00; break;
            case R.id.power:             keyCode = 0x05; break;
            case R.id.btn_tv_mute:       keyCode = 0x06; break;
            case R.id.tv0:               keyCode = 0x11; break;
            case R.id.tv1:               keyCode = 0x07; break;
            case R.id.tv2:               keyCode = 0x08; break;
            case R.id.tv3:               keyCode = 0x09; break;
            case R.id.tv4:               keyCode = 0x0a; break;
            case R.id.tv5:               keyCode = 0x0b; break;
            case R.id.tv6:               keyCode = 0x0c; break;
            case R.id.tv7:               keyCode = 0x0d; break;
            case R.id.tv8:               keyCode = 0x0e; break;
            case R.id.tv9:               keyCode = 0x0f; break;
            case R.id.btn_tv_change:     keyCode = 0x10; break;
            case R.id.btn_tv_av:         keyCode = 0x12; break;
            case R.id.btn_tv_menu:       keyCode = 0x02; break;
            case R.id.btn_tv_back:       keyCode = 0x13; break;
            case R.id.btn_tv_up:         keyCode = 0x15; break;
            case R.id.btn_tv_left:       keyCode = 0x16; break;
            case R.id.btn_tv_right:      keyCode = 0x17; break;
            case R.id.btn_tv_down:       keyCode = 0x18; break;
            case R.id.btn_tv_ok:         keyCode = 0x14; break;
            case R.id.btn_tv_home:       keyCode = 0x19; break;
            case R.id.btn_tv_backspace:  keyCode = 0x25; break;
            // Any other id, including btn_tv_name, yields -1, which both listeners treat as
            // nothing to send.
            default:
                keyCode = -1;
        }
        return keyCode;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the device id set by the constructor; a null tag would throw a
            // NullPointerException when unboxed in the id comparison below.
            final Integer deviceId = (Integer) v.getTag();
            v.playSoundEffect(SoundEffectConstants.CLICK);
            // Feedback fires before any check, so even taps that end up sending nothing still
            // click and vibrate for 150 ms.
            ActivityMain.vibrator.vibrate(150);
            CommandFrame device = null;

            // Linear search by id where the first match wins; the list itself must not be null.
            for (CommandFrame item : connection.iptvItems) {
                if (item.getId() == deviceId) {
                    device = item;
                    break;
                }
            }

            // If the device is no longer in the connection's list, the tap is dropped without a
            // message.
            if(device==null) {
                return;
            }
            // The privilege check runs after the lookup but before any command, the name button's
            // command 181 included.
            if (!liveView.hasPrivilege(connection,2)) {
                DialogHelper.showMessage(context, context.getText(R.string.tips),
                        context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                return;
            }

            // The name button skips key codes entirely: its payload is the first four bytes from
            // ByteUtils.intToBytes(deviceId), and the buffer's length, not its capacity of 8, sets
            // the size, so 4 bytes are sent.
            if (v.getId() == R.id.btn_tv_name) {
                ByteArrayBuffer data = new ByteArrayBuffer(8);
                data.append(ByteUtils.intToBytes(deviceId), 0, 4);
                connection.sendCommand(181, data.toByteArray(), data.toByteArray().length);
                return;
            }

            // Resolved only after the name check, because keyCodeOf returns -1 for the name
            // button.
            final int keyCode = keyCodeOf(v.getId());
            if(keyCode == -1) {
                return;
            }

            // Mode 2 devices carry per-key state in schedules; any other mode sends the key
            // directly in the else branch.
            if(device.getMode() == 2) {
                if(device.schedules == null) {
                    return;
                }
                AuthInfo button = null;
                // An entry matches when its timestamp equals the key code; e.g. a tap on tv1
                // (0x07) looks for timestamp 7, and a key with no entry is ignored.
                for (AuthInfo btn : device.schedules) {
                    if(btn.timestamp == keyCode) {
                        button = btn;
                        break;
                    }
                }

                if(button == null) {
                    return;
                }

                // Kind 1 sends the key straight away; any other kind shows a prompt instead of
                // sending anything.
                if(button.kind == 1) {
                    // 已训练
                    new SettingSender(liveView, connection).sendSetting(deviceId, keyCode);
                } else {
                    AlertDialog.Builder confirm = new AlertDialog.Builder(context);
                    confirm.setTitle(context.getText(R.string.txt_train_button_title));
                    confirm.setMessage(R.string.txt_train_button_not_trained);
                    // The negative button carries the OK label and starts training; the positive
                    // one is labelled cancel and does nothing.
                    confirm.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The device and its button are looked up again when OK is tapped, so
                            // a device or button gone from the list since the dialog opened ends
                            // the handler without training.
                            CommandFrame device = null;

                            for (CommandFrame item : connection.iptvItems) {
                                if (item.getId() == deviceId) {
                                    device = item;
                                    break;
                                }
                            }

                            if(device==null) {
                                return;
                            }
                            if(device.schedules == null) {
                                return;
                            }

                            AuthInfo button = null;
                            for (AuthInfo btn : device.schedules) {
                                if(btn.timestamp == keyCode) {
                                    button = btn;
                                    break;
                                }
                            }

                            if(button == null) {
                                return;
                            }

                            // 开始训练
                            liveView.setTrainingDevice(device);
                            // setTrainingDevice runs before sendParams, so liveView already holds
                            // the device being trained when the parameters go out.
                            new ParamSender(liveView, connection).sendParams(deviceId, keyCode);
                        }
                    });

                    confirm.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    confirm.create().show();
                }
            } else {
                // Devices outside mode 2 have no schedules check, so any mapped key is sent.
                new SettingSender(liveView, connection).sendSetting(deviceId, keyCode);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Every path returns true, consuming the long press so no plain click follows it, and
            // any exception is printed rather than thrown.
            try {
                System.out.println("long click");
                if (connection == null) {
                    return true;
                }

                AlertDialog.Builder confirm;
                if (v.getId() == R.id.btn_tv_name) {
                    final Integer tag = (Integer) v.getTag();
                    selectedItem = null;
                    // Unlike the click listener this loop has no break, so with duplicate ids the
                    // last matching item becomes selectedItem.
                    for (CommandFrame item : connection.iptvItems) {
                        if (item.getId() == tag) {
                            selectedItem = item;
                        }
                    }
                    if (selectedItem == null) {
                        return true;
                    }

                    // Setting the preset checks hasPrivilege(connection, 1), a different level
                    // from the one taps use.
                    if (!liveView.hasPrivilege(connection,1)) {
                        DialogHelper.showMessage(context, context.getText(R.string.tips),
                                context.getText(R.string.txt_auth_user_privilege_limit), context.getText(R.string.btn_ok));
                        return true;
                    }

                    confirm = new AlertDialog.Builder(context);
                    confirm.setTitle(context.getText(R.string.txt_ptz_preset));
                    confirm.setMessage(context.getText(R.string.txt_set_sh_preset));
                    // selectedItem is read when OK is tapped, not when the dialog opens, so it
                    // must still hold the item chosen above.
                    confirm.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Payload layout: 12 zeroed bytes, the device id copied to the front,
                            // then byte 4 set to 1; with a four-byte id, bytes 0 to 3 hold the id
                            // and bytes 5 to 11 stay zero.
                            byte[] b = new byte[12];
                            Arrays.fill(b, (byte) 0);
                            // device id
                            byte[] deviceId = ByteUtils.intToBytes(selectedItem.getId());
                            System.arraycopy(deviceId, 0, b, 0, deviceId.length);
                            b[4] = 1;

                            connection.sendCommand(180, b, b.length);
                        }
                    });

                    confirm.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    confirm.create().show();
                    return true;
                } else {
                    // Reached for any other view given this listener; it only opens the training
                    // prompt, whatever the button's current kind.
                    final Integer deviceId = (Integer) v.getTag();
                    selectedItem = null;
                    for (CommandFrame item : connection.iptvItems) {
                        if (item.getId() == deviceId) {
                            selectedItem = item;
                        }
                    }
                    if (selectedItem == null) {
                        return true;
                    }

                    final int keyCode = keyCodeOf(v.getId());
                    if(keyCode == -1) {
                        return true;
                    }

                    // only mode 2 has trainable buttons
                    if(selectedItem.getMode() != 2) {
                        return true;
                    }

                    if(selectedItem.schedules == null) {
                        return true;
                    }
                    AuthInfo button = null;
                    for (AuthInfo btn : selectedItem.schedules) {
                        if(btn.timestamp == keyCode) {
                            button = btn;
                            break;
                        }
                    }

                    if(button == null) {
                        return true;
                    }

                    // Unlike a tap, a long press offers training even for a button whose kind is
                    // already 1.
                    confirm = new AlertDialog.Builder(context);
                    confirm.setTitle(context.getText(R.string.txt_train_button_title));
                    confirm.setMessage(R.string.txt_train_button);
                    // Same confirm flow as the untrained-tap dialog: device and button are found
                    // again at tap time before training starts.
                    confirm.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CommandFrame device = null;

                            for (CommandFrame item : connection.iptvItems) {
                                if (item.getId() == deviceId) {
                                    device = item;
                                    break;
                                }
                            }

                            if(device==null) {
                                return;
                            }
                            if(device.schedules == null) {
                                return;
                            }

                            AuthInfo button = null;
                            for (AuthInfo btn : device.schedules) {
                                if(btn.timestamp == keyCode) {
                                    button = btn;
                                    break;
                                }
                            }

                            if(button == null) {
                                return;
                            }

                            // 开始训练
                            liveView.setTrainingDevice(device);
                            new ParamSender(liveView, connection).sendParams(deviceId, keyCode);
                        }
                    });

                    confirm.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    confirm.create().show();
                }
            } catch (Exception e) {

                System.out.println(e);
            }
            // Also reached after the training dialog is shown and after a caught exception.
            return true;
        }
    };


    /**
     * item supplies the id stored as each wired button's tag and the text of the name button, so
     * it must not be null; only the name, power, channel, volume and digit buttons are looked up
     * and wired here.
     */
    public TvRemotePanel(Context context, ActivityLiveView_v3 liveView, CameraConnection connection, View panel, CommandFrame item) {

        // init user interface
        this.context = context;
        this.connection = connection;
        this.liveView = liveView;
        this.selectedItem = item;

        // Each findViewById result is cast and used without a null check, so the panel layout must
        // contain these ids with the matching widget types.
        ImageButton power = (ImageButton) panel.findViewById(R.id.power);
        Button name = (Button) panel.findViewById(R.id.btn_tv_name);

        ImageButton ch_inc = (ImageButton) panel.findViewById(R.id.tv_ch_up);
        ImageButton ch_dec = (ImageButton) panel.findViewById(R.id.tv_ch_down);
        ImageButton vol_inc = (ImageButton) panel.findViewById(R.id.tv_vol_up);
        ImageButton vol_dec = (ImageButton) panel.findViewById(R.id.tv_vol_down);

        Button btn1 = (Button) panel.findViewById(R.id.tv1);
        Button btn2 = (Button) panel.findViewById(R.id.tv2);
        Button btn3 = (Button) panel.findViewById(R.id.tv3);

        Button btn4 = (Button) panel.findViewById(R.id.tv4);
        Button btn5 = (Button) panel.findViewById(R.id.tv5);
        Button btn6 = (Button) panel.findViewById(R.id.tv6);

        Button btn7 = (Button) panel.findViewById(R.id.tv7);
        Button btn8 = (Button) panel.findViewById(R.id.tv8);
        Button btn9 = (Button) panel.findViewById(R.id.tv9);

        Button btn0 = (Button) panel.findViewById(R.id.tv0);

        // Tags are boxed Integers, which the listeners cast back and compare against item ids.
        name.setTag(selectedItem.getId());
        power.setTag(selectedItem.getId());

        ch_inc.setTag(selectedItem.getId());
        ch_dec.setTag(selectedItem.getId());
        vol_inc.setTag(selectedItem.getId());
        vol_dec.setTag(selectedItem.getId());

        btn1.setTag(selectedItem.getId());
        btn2.setTag(selectedItem.getId());
        btn3.setTag(selectedItem.getId());

        btn4.setTag(selectedItem.getId());
        btn5.setTag(selectedItem.getId());
        btn6.setTag(selectedItem.getId());

        btn7.setTag(selectedItem.getId());
        btn8.setTag(selectedItem.getId());
        btn9.setTag(selectedItem.getId());

        btn0.setTag(selectedItem.getId());

        name.setText(selectedItem.getName());

        // All these buttons share one click listener, which tells them apart by view id.
        name.setOnClickListener(clickListener);
        power.setOnClickListener(clickListener);

        ch_inc.setOnClickListener(clickListener);
        ch_dec.setOnClickListener(clickListener);
        vol_inc.setOnClickListener(clickListener);
        vol_dec.setOnClickListener(clickListener);

        btn1.setOnClickListener(clickListener);
        btn2.setOnClickListener(clickListener);
        btn3.setOnClickListener(clickListener);

        btn4.setOnClickListener(clickListener);
        btn5.setOnClickListener(clickListener);
        btn6.setOnClickListener(clickListener);

        btn7.setOnClickListener(clickListener);
        btn8.setOnClickListener(clickListener);
        btn9.setOnClickListener(clickListener);

        btn0.setOnClickListener(clickListener);

        // Only the name button gets the long-click listener here, so a long press on this panel
        // opens the preset dialog.
        name.setOnLongClickListener(longClickListener);
    }
}
