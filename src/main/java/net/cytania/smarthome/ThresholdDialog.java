/*
 * Edits the upper (type 0) or lower threshold alarm of one zone and sends it to the camera. The
 * constructor finds the zone in ActivityLiveView_v3.cameraConnection.alarmZones by model and id
 * and fills the enable box, value and message from the fields of the chosen type. It then builds
 * one radio button per scene name, tagged with its index. Choosing a button turns that index into
 * a scene mode through uiIndexToMode, and modeToUiIndex maps a stored mode back to a button. OK
 * packs everything into a DeviceConfig sent as command 297 and writes the scene mode back to the
 * local zone.
 */
package net.cytania.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.p2p.protocol.DeviceConfig;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.Scene;

import java.util.Iterator;

public class ThresholdDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private CheckBox enableBox = null;
    private View contentView = null;
    private Context context;
    /**
     * Holds a device scene mode, not a button index; -1 means no mode, which clears bit 1 of the
     * flags on send.
     */
    private int sceneMode = 0;
    private DeviceSettings alarmZone = null;
    private EditText thresholdInput = null;
    private EditText messageInput = null;
    private int selectedIndex = -1;
    private RadioGroup sceneGroup = null;
    private String[] sceneNames = null;
    private int[] thresholdValues = null;
    private int thresholdType = 0;
    private int zoneType = 0;
    private int zoneId = 0;

    public ThresholdDialog(Context c, int type, int detectZoneId, int model) {
        super(c);
        this.context = c;
        this.thresholdType = type;
        this.zoneId = detectZoneId;
        this.zoneType = model;
        this.contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setting_alarm_threshold, null);
        setView(this.contentView);
        setTitle(new StringBuilder().append(this.thresholdType == 0 ? this.context.getText(R.string.txt_setup_upper_threshold) : this.context.getText(R.string.txt_setup_lower_threshold)).toString());
        setButton(this.context.getText(R.string.btn_cancel), this);
        setButton2(this.context.getText(R.string.btn_ok), this);
        this.sceneNames = this.context.getResources().getStringArray(R.array.scene_mode_item_4);
        this.enableBox = (CheckBox) this.contentView.findViewById(R.id.cb_enable);
        this.sceneGroup = (RadioGroup) this.contentView.findViewById(R.id.radio_scene_group);
        this.sceneGroup.setOnCheckedChangeListener(new SceneCheckedListener());
        this.thresholdInput = (EditText) this.contentView.findViewById(R.id.et_threshold_value);
        this.messageInput = (EditText) this.contentView.findViewById(R.id.et_msg_thre_content);
        this.alarmZone = null;
        // Requires cameraConnection to be set. The first zone whose model equals zoneType and
        // whose id equals zoneId is used; with no match alarmZone stays null and the inputs keep
        // their layout defaults.
        Iterator<DeviceSettings> zoneIterator = ActivityLiveView_v3.cameraConnection.alarmZones.iterator();
        while (true) {
            if (!zoneIterator.hasNext()) {
                break;
            }
            DeviceSettings zone = zoneIterator.next();
            if (zone.getModel() == this.zoneType && this.zoneId == zone.getZoneId()) {
                this.alarmZone = zone;
                break;
            }
        }
        int modeIndex = 0;
        if (this.alarmZone != null) {
            // Type 0 reads status flag 0, getSessionId, getUsername and getPresetIndex; any other
            // type reads status flag 1, getStreamPort, getPassword and getOverridePort.
            if (this.thresholdType == 0) {
                this.enableBox.setChecked(this.alarmZone.getStatusFlag(0) == 1);
                this.thresholdInput.setText(Integer.toString(this.alarmZone.getSessionId()));
                this.messageInput.setText(this.alarmZone.getUsername());
                this.sceneMode = this.alarmZone.getPresetIndex();
            } else {
                this.enableBox.setChecked(this.alarmZone.getStatusFlag(1) == 1);
                this.thresholdInput.setText(Integer.toString(this.alarmZone.getStreamPort()));
                this.messageInput.setText(this.alarmZone.getPassword());
                this.sceneMode = this.alarmZone.getOverridePort();
            }
            modeIndex = modeToUiIndex(this.sceneMode);
        }
        // Without a matching zone modeIndex stays 0, so the first button is checked; index 0 maps
        // to mode -1 in uiIndexToMode.
        if (modeIndex == -1) {
            modeIndex = 0;
        }
        for (int i = 0; i < this.sceneNames.length; i++) {
            RadioButton rb = new RadioButton(c);
            String label = this.sceneNames[i];
            // Buttons 7 to 10 look up scene devices 1, 2, 5 and 6, the same numbers uiIndexToMode
            // returns for those buttons. The first scene with that id supplies the label; with no
            // such scene the array label stays, and for i above 10 deviceId stays 0.
            if (i >= 7) {
                int deviceId = 0;
                Iterator<Scene> sceneIterator = ActivityLiveView_v3.cameraConnection.scenes.iterator();
                switch (i) {
                    case 7:
                        deviceId = 1;
                        break;
                    case 8:
                        deviceId = 2;
                        break;
                    case 9:
                        deviceId = 5;
                        break;
                    case 10:
                        deviceId = 6;
                        break;
                }
                while (true) {
                    if (sceneIterator.hasNext()) {
                        Scene scene = sceneIterator.next();
                        if (scene.getDevId() == deviceId) {
                            label = scene.getName();
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            rb.setText(label);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, 100);
            params.setMargins(10, 10, 10, 10);
            rb.setLayoutParams(params);
            rb.setTextSize(12.0f);
            rb.setGravity(Gravity.CENTER);
            rb.setPadding(10, 10, 10, 10);
            // The tag is the button's index in sceneNames; SceneCheckedListener reads it back to
            // pick the mode.
            rb.setTag(Integer.valueOf(i));
            this.sceneGroup.addView(rb);
            if (i == modeIndex) {
                rb.setChecked(true);
            }
        }
    }

    // Maps a radio button index to the device's scene mode; -1 when no mode applies.
    public int uiIndexToMode(int index) {
        // For example, button 4 gives mode 7 and modeToUiIndex(7) gives 4 back; index 0 and
        // anything above 10 give -1.
        switch (index) {
            case 1:
                return 10;
            case 2:
                return 11;
            case 3:
                return 0;
            case 4:
                return 7;
            case 5:
                return 8;
            case 6:
                return 9;
            case 7:
                return 1;
            case 8:
                return 2;
            case 9:
                return 5;
            case 10:
                return 6;
            default:
                return -1;
        }
    }

    // Maps a device scene mode back to its radio button index.
    public int modeToUiIndex(int mode) {
        // This never returns -1, so modes not listed, such as 3 or 4, select button 0, whose mode
        // is -1.
        switch (mode) {
            case 0:
                return 3;
            case 1:
                return 7;
            case 2:
                return 8;
            case 5:
                return 9;
            case 6:
                return 10;
            case 7:
                return 4;
            case 8:
                return 5;
            case 9:
                return 6;
            case 10:
                return 1;
            case 11:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK was set with setButton2, so it arrives as BUTTON_NEGATIVE (-2) and is the only button
        // that sends; Cancel (-1) does nothing here.
        if (which != -1 && which == -2) {
            DeviceConfig config = new DeviceConfig();
            config.deviceId = this.zoneId;
            config.zoneType = (short) this.zoneType;
            // Bit 0 marks the threshold type: it is cleared for upper (0) and set for lower, while
            // bit 1 below says whether a scene mode is present. For example, a lower threshold
            // with mode 7 sets bits 0 and 1 and sceneMode 7.
            config.flags = (byte) (this.thresholdType == 0 ? config.flags & 254 : config.flags | 1);
            if (this.enableBox.isChecked()) {
                config.state = 1;
            } else {
                config.state = 0;
            }
            if (this.sceneMode == -1) {
                config.flags = (byte) (config.flags & 253);
            } else {
                config.flags = (byte) (config.flags | 2);
                config.sceneMode = (byte) this.sceneMode;
            }
            try {
                // Non-numeric text returns before anything is sent or stored, though the dialog
                // still closes. Values beyond the short range wrap, so 70000 becomes 4464.
                config.threshold = (short) Integer.parseInt(this.thresholdInput.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            // Only the scene mode goes back into the local zone, through the setter matching the
            // type's getter in the constructor; enable state, threshold and message are only sent.
            if (this.alarmZone != null) {
                if (this.thresholdType == 0) {
                    this.alarmZone.setPresetIndex(this.sceneMode);
                } else {
                    this.alarmZone.setPortOverride(this.sceneMode);
                }
            }
            // This is written again whatever the branch above chose, so a mode of -1 goes out as
            // byte 0xFF with bit 1 clear.
            config.sceneMode = (byte) this.sceneMode;
            config.setName(this.messageInput.getText().toString());
            byte[] content = config.toBytes();
            ActivityLiveView_v3.cameraConnection.sendCommand(297, content, content.length);
        }
    }

    private class SceneCheckedListener implements RadioGroup.OnCheckedChangeListener {
        private SceneCheckedListener() {
        }

        @Override
        public void onCheckedChanged(RadioGroup parent, int id) {
            // The checked id is looked up through contentView; a null result, such as after the
            // group is cleared with id -1, leaves sceneMode unchanged.
            RadioButton radio = (RadioButton) ThresholdDialog.this.contentView.findViewById(id);
            if (radio != null) {
                ThresholdDialog.this.sceneMode = ThresholdDialog.this.uiIndexToMode(((Integer) radio.getTag()).intValue());
            }
        }
    }
}
