/*
 * Drives one speaker from five command buttons: each tap sends a two-byte credential and a
 * two-byte key for that button through the CameraConnection that onCreate looked up. A long press
 * on the learning button toggles learningState between operation and learning mode, and the mode
 * decides which credential goes out. In learning mode a tap also starts a timer and opens a
 * dialog. The dialog's OK button sends a fixed pair of arrays and cancels the timer; otherwise the
 * timer's task dismisses the dialog. Every send uses device and sectionRfid, which onCreate sets
 * before any tap can happen.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ActSpeakerControl extends Activity
{
    protected Button powerOnButton;
    protected Button powerOffButton;
    protected Button muteButton;
    protected Button volUpButton;
    protected Button volDownButton;
    protected Button learningButton;
    protected TextView modeText;

    /**
     * Replaced by a new Timer on each learning-mode tap; cancelled either by the dialog's OK
     * button or by LearningTimeoutTask.
     */
    private Timer         learningTimer;

    /**
     * Position in ActivityMain.devices taken from the intent's "index" extra; -1 means no device
     * was given, and onCreate then closes the screen.
     */
    private int deviceIndex = -1;
    private CameraConnection device = null;
    /**
     * Passed unchanged as the first argument of every sendCredentials call; read from the
     * "section_rfid" extra.
     */
    private String sectionRfid = "";
    /**
     * 0 is operation mode, 1 is learning mode; only the long-press listener changes it, while the
     * click listener reads it to pick the credential and to decide whether to open the learning
     * dialog.
     */
    private int learningState = 0;
    /**
     * Most recent learning prompt; LearningTimeoutTask dismisses whichever dialog this field holds
     * when it runs.
     */
    private AlertDialog learningDialog;

    /**
     * Must run after setContentView so each lookup finds its view; all five command buttons share
     * clickListener, while the learning button gets only a long-click handler.
     */
    private void bindViews()
    {
        learningButton = (Button) this.findViewById(R.id.learning);
        modeText = (TextView) this.findViewById(R.id.mode);
        learningButton.setOnLongClickListener(longClickListener);
        powerOnButton = (Button) this.findViewById(R.id.spOn);
        powerOffButton = (Button) this.findViewById(R.id.spOff);
        muteButton = (Button) this.findViewById(R.id.spMute);
        volUpButton = (Button) this.findViewById(R.id.spVolUp);
        volDownButton = (Button) this.findViewById(R.id.spVolDown);

        powerOnButton.setOnClickListener(clickListener);
        powerOffButton.setOnClickListener(clickListener);
        muteButton.setOnClickListener(clickListener);
        volUpButton.setOnClickListener(clickListener);
        volDownButton.setOnClickListener(clickListener);
    }
    /**
     *  长按监听器
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {

        public boolean onLongClick(View v)
        {
            // Flips the mode and rewrites the label text, its colour and the learning button
            // caption to match, so a second long press returns to operation mode.
            if (learningState == 0) {
                modeText.setText(getString(R.string.txt_learning_mode));
                modeText.setTextColor(0xEEFF1111);
                learningButton.setText(getString(R.string.btn_quit_learning));
                learningState = 1;
            } else {
                modeText.setText(getString(R.string.txt_op_mode));
                modeText.setTextColor(0xEE1111FF);
                learningButton.setText(getString(R.string.btn_into_learning));
                learningState = 0;
            }
            // Sound and a 250 ms vibration confirm the switch; returning true marks the long press
            // as handled.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            ((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE)).
                    vibrate(250);
            Log.v("dvd", "Learning");
            return true;
        }
    };
    /**
     * 按钮监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            boolean isValid = true;
            byte[] key = null;
            byte[] cred = null;
            // The credential depends only on the mode and the key only on which button was tapped,
            // so each button sends one of two credential and key combinations.
            if (learningState == 0) {
                cred = new byte[]{0xe, (byte) 0xf1};
            } else {
                cred = new byte[]{0x10, 0x49};
            }
            switch (v.getId())
            {
                case R.id.spOff:
                    Log.v("speaker", "spPower Off");
                    key = new byte[] {0x59, 0x1};
                    break;
                case R.id.spOn:
                    Log.v("speaker", "spPower On");
                    key = new byte[] {0x49, 0x1};
                    break;
                case R.id.spMute:
                    Log.v("speaker", "spMute");
                    key = new byte[] {0x59, 0x2};
                    break;
                case R.id.spVolUp:
                    Log.v("speaker", "spVolUp");
                    key = new byte[] {0x49, 0xc};
                    break;
                case R.id.spVolDown:
                    Log.v("speaker", "spVolDown");
                    key = new byte[] {0x49, 0xd};
                    break;
                // Any view other than the five command buttons leaves isValid false, so nothing is
                // played, vibrated or sent.
                default:
                    isValid = false;
                    break;
            }

            if (isValid)
            {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE)).
                        vibrate(250);
                // The command is sent before the learning dialog opens, so in learning mode it has
                // already gone out when the prompt appears.
                device.sendCredentials(sectionRfid, cred, key);
                if (learningState == 1) {
                    learningTimer = new Timer(true);
                    // First run after 14800 ms, then every 10000 ms; the task cancels the timer on
                    // its first run, so it fires once, about 14.8 seconds after the tap.
                    learningTimer.schedule(new LearningTimeoutTask(), 14800, 10000);
                    showLearningDialog();
                }
            }
        }
    };

    void showLearningDialog() {
        learningDialog = new AlertDialog.Builder(this).create();
        learningDialog.setTitle(getString(R.string.txt_learning_mode));
        learningDialog.setMessage(getString(R.string.txt_learning_btn_desc));
        // OK sends the fixed credential with its own key, closes the dialog and cancels the
        // pending timeout so the task never runs for this prompt.
        learningDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        byte[] cred = new byte[]{0, 0};
                        device.sendCredentials(sectionRfid, cred, new byte[]{(byte) 0xab, (byte) 0x54});
                        dialog.dismiss();
                        learningTimer.cancel();
                    }
                });
        learningDialog.show();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before bindViews looks up its buttons.
        setContentView(R.layout.speaker);

        bindViews();

        Intent intent = getIntent();
        // A missing extra yields -1, which skips the lookup and leaves device null.
        deviceIndex = intent.getIntExtra("index", -1);
        sectionRfid = intent.getStringExtra("section_rfid");

        if(deviceIndex >= 0)
        {
            device = ActivityMain.devices.get(deviceIndex);
        }

        if(null == device)
        {
            // No device for this index, so close the screen
            this.finish();
        }
    }

    /**
     * Scheduled once per learning-mode tap; it closes the prompt when OK was not pressed within
     * the delay and cancels its own timer so the 10-second repeat never happens.
     */
    private class LearningTimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            learningDialog.dismiss();
            learningTimer.cancel();
        }
    }
}
