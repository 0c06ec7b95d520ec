/*
 * Works as a remote control for one television: each of the 26 command buttons, when tapped, sends
 * a two-byte credential and a two-byte key for that button through the CameraConnection that
 * onCreate looked up. A long press on the learning button toggles learningState between operation
 * and learning mode, and the mode decides which credential is sent. In learning mode a tap also
 * starts a timer and opens a dialog. The dialog's OK button sends a fixed pair of arrays and
 * cancels the timer, while the timer's task dismisses the dialog if OK is not pressed first. Every
 * send uses device and sectionRfid, which onCreate sets.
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

public class ActTVControl extends Activity
{
    /**
     * Long-pressing this button toggles the mode; it has no click listener, so a plain tap on it
     * sends nothing.
     */
    protected Button learningButton;
    protected Button tvPowerOnButton;
    protected Button tvPowerOffButton;
    protected Button tvChUpButton;
    protected Button tvChDownButton;
    protected Button tvVolUpButton;
    protected Button tvVolDownButton;
    protected Button tvMuteButton;
    protected Button tv1Button;
    protected Button tv2Button;
    protected Button tv3Button;
    protected Button tv4Button;
    protected Button tv5Button;
    protected Button tv6Button;
    protected Button tv7Button;
    protected Button tv8Button;
    protected Button tv9Button;
    protected Button tv0Button;
    protected Button tvLeftButton;
    protected Button tvUpButton;
    protected Button tvRightButton;
    protected Button tvDownButton;
    protected Button tvEnterButton;
    protected Button tvInputButton;
    protected Button tvMenuButton;
    protected Button tvOptionButton;
    protected Button tvBackButton;
    /**
     * Shows the name of the current mode; its text colour changes with the mode.
     */
    protected TextView modeText;
    /**
     * A new Timer replaces this field on each learning-mode tap; OK in the dialog or
     * LearningTimeoutTask cancels it.
     */
    private Timer         learningTimer;
    /**
     * Most recently shown learning prompt; the timeout task dismisses whichever dialog this field
     * points to when it runs.
     */
    private AlertDialog    learningDialog;

    /**
     * Stays -1 until onCreate reads the "index" extra; a value below 0 means no device lookup is
     * done.
     */
    private int deviceIndex = -1;
    /**
     * Target of every sendCredentials call; onCreate finishes the activity when it is still null.
     */
    private CameraConnection device = null;
    /**
     * Forwarded as the first argument of each send; read from the "section_rfid" extra.
     */
    private String sectionRfid = "";
    /**
     * 0 for operation mode, 1 for learning mode; toggled only by the long-press listener and read
     * by the click listener.
     */
    private int learningState = 0;

    /**
     * Needs the tv layout set first so each lookup finds its button; all 26 command buttons share
     * one click listener, which tells them apart by view id.
     */
    private void bindViews()
    {
        learningButton = (Button) this.findViewById(R.id.learning);
        modeText = (TextView) this.findViewById(R.id.mode);
        learningButton.setOnLongClickListener(longClickListener);
        tvPowerOnButton = (Button) this.findViewById(R.id.tvPowerOn);
        tvPowerOffButton = (Button) this.findViewById(R.id.tvPowerOff);
        tvMuteButton = (Button) this.findViewById(R.id.tvMute);
        tvChUpButton = (Button) this.findViewById(R.id.tvChUp);
        tvChDownButton = (Button) this.findViewById(R.id.tvChDown);
        tvVolUpButton = (Button) this.findViewById(R.id.tvVolUp);
        tvVolDownButton = (Button) this.findViewById(R.id.tvVolDown);

        tvLeftButton = (Button) this.findViewById(R.id.tvLeft);
        tvUpButton = (Button) this.findViewById(R.id.tvUp);
        tvRightButton = (Button) this.findViewById(R.id.tvRight);
        tvDownButton = (Button) this.findViewById(R.id.tvDown);
        tvEnterButton = (Button) this.findViewById(R.id.tvEnter);
        tvInputButton = (Button) this.findViewById(R.id.tvInput);
        tvMenuButton = (Button) this.findViewById(R.id.tvMenu);
        tvOptionButton = (Button) this.findViewById(R.id.tvOption);
        tvBackButton = (Button) this.findViewById(R.id.tvBack);

        tv1Button = (Button) this.findViewById(R.id.tv1);
        tv2Button = (Button) this.findViewById(R.id.tv2);
        tv3Button = (Button) this.findViewById(R.id.tv3);
        tv4Button = (Button) this.findViewById(R.id.tv4);
        tv5Button = (Button) this.findViewById(R.id.tv5);
        tv6Button = (Button) this.findViewById(R.id.tv6);
        tv7Button = (Button) this.findViewById(R.id.tv7);
        tv8Button = (Button) this.findViewById(R.id.tv8);
        tv9Button = (Button) this.findViewById(R.id.tv9);
        tv0Button = (Button) this.findViewById(R.id.tv0);

        tvPowerOnButton.setOnClickListener(clickListener);
        tvPowerOffButton.setOnClickListener(clickListener);
        tvMuteButton.setOnClickListener(clickListener);
        tvChUpButton.setOnClickListener(clickListener);
        tvChDownButton.setOnClickListener(clickListener);
        tvVolUpButton.setOnClickListener(clickListener);
        tvVolDownButton.setOnClickListener(clickListener);
        tvLeftButton.setOnClickListener(clickListener);
        tvUpButton.setOnClickListener(clickListener);
        tvRightButton.setOnClickListener(clickListener);
        tvDownButton.setOnClickListener(clickListener);
        tvEnterButton.setOnClickListener(clickListener);
        tvInputButton.setOnClickListener(clickListener);
        tvMenuButton.setOnClickListener(clickListener);
        tvOptionButton.setOnClickListener(clickListener);
        tvBackButton.setOnClickListener(clickListener);

        tv1Button.setOnClickListener(clickListener);
        tv2Button.setOnClickListener(clickListener);
        tv3Button.setOnClickListener(clickListener);
        tv4Button.setOnClickListener(clickListener);
        tv5Button.setOnClickListener(clickListener);
        tv6Button.setOnClickListener(clickListener);
        tv7Button.setOnClickListener(clickListener);
        tv8Button.setOnClickListener(clickListener);
        tv9Button.setOnClickListener(clickListener);
        tv0Button.setOnClickListener(clickListener);
    }
    /**
     *  长按监听器
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {

        public boolean onLongClick(View v)
        {
            // Each long press flips between the two modes and rewrites the mode label, its colour
            // and the learning button caption, so the screen always shows the active mode.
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
            // Feedback sound and a 250 ms vibration; returning true marks the long press as
            // handled.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            ((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE)).
                    vibrate(250);
            Log.v("tv", "Learning");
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
            byte[] key = null;
            byte[] cred = null;
            boolean isValid = true;
            // Operation and learning mode each use their own fixed credential, and the chosen pair
            // is sent together with whichever key the switch below assigns.
            if (learningState == 0) {
                cred = new byte[]{0xd, (byte) 0xf2};
            } else {
                cred = new byte[]{0x20, 0x49};
            }
            // Maps each view id to its two-byte key; many buttons share the first byte and differ
            // only in the second, for example volume up sends {0x49, 0xc} and volume down sends
            // {0x49, 0xd}.
            switch (v.getId())
            {
                case R.id.tvPowerOff:
                    Log.v("TV", "Power Off");
                    key = new byte[] {0x59, 0x4};
                    break;
                case R.id.tvPowerOn:
                    Log.v("TV", "Power On");
                    key = new byte[] {0x49, 0x1};
                    break;
                case R.id.tvMute:
                    Log.v("TV", "Mute");
                    key = new byte[] {0x59, 0x2};
                    break;
                case R.id.tvChUp:
                    Log.v("TV", "tvChUp");
                    key = new byte[] {0x49, 0xe};
                    break;
                case R.id.tvChDown:
                    Log.v("TV", "tvChDown");
                    key = new byte[] {0x49, 0xf};
                    break;
                case R.id.tvVolUp:
                    Log.v("TV", "tvVolUp");
                    key = new byte[] {0x49, 0xc};
                    break;
                case R.id.tvVolDown:
                    Log.v("TV", "tvVolDown");
                    key = new byte[] {0x49, 0xd};
                    break;
                // The ten digit buttons share one leading byte; the second byte equals the digit
                // for 1 to 9, while 0 sends 0xa instead of 0x0.
                case R.id.tv0:
                    Log.v("TV", "0");
                    key = new byte[] {(byte) 0x96, 0xa};
                    break;
                case R.id.tv1:
                    Log.v("TV", "1");
                    key = new byte[] {(byte) 0x96, 0x1};
                    break;
                case R.id.tv2:
                    Log.v("TV", "2");
                    key = new byte[] {(byte) 0x96, 0x2};
                    break;
                case R.id.tv3:
                    Log.v("TV", "3");
                    key = new byte[] {(byte) 0x96, 0x3};
                    break;
                case R.id.tv4:
                    Log.v("TV", "4");
                    key = new byte[] {(byte) 0x96, 0x4};
                    break;
                case R.id.tv5:
                    Log.v("TV", "5");
                    key = new byte[] {(byte) 0x96, 0x5};
                    break;
                case R.id.tv6:
                    Log.v("TV", "6");
                    key = new byte[] {(byte) 0x96, 0x6};
                    break;
                case R.id.tv7:
                    Log.v("TV", "7");
                    key = new byte[] {(byte) 0x96, 0x7};
                    break;
                case R.id.tv8:
                    Log.v("TV", "8");
                    key = new byte[] {(byte) 0x96, 0x8};
                    break;
                case R.id.tv9:
                    Log.v("TV", "9");
                    key = new byte[] {(byte) 0x96, 0x9};
                    break;
                // The arrow, enter, menu, option and back buttons all use leading byte 0x49 and
                // differ only in the second byte.
                case R.id.tvLeft:
                    Log.v("TV", "tvLeft");
                    key = new byte[] {0x49, 0x8};
                    break;
                case R.id.tvUp:
                    Log.v("TV", "tvUp");
                    key = new byte[] {0x49, 0x6};
                    break;
                case R.id.tvRight:
                    Log.v("TV", "tvRight");
                    key = new byte[] {0x49, 0x9};
                    break;
                case R.id.tvDown:
                    Log.v("TV", "tvDown");
                    key = new byte[] {0x49, 0x7};
                    break;
                case R.id.tvEnter:
                    Log.v("TV", "tvEnter");
                    key = new byte[] {0x49, 0x2};
                    break;
                // Input uses leading byte 0x59, the same one used by power off and mute.
                case R.id.tvInput:
                    Log.v("TV", "tvInput");
                    key = new byte[] {0x59, 0x3};
                    break;
                case R.id.tvMenu:
                    Log.v("TV", "tvMenu");
                    key = new byte[] {0x49, 0x3};
                    break;
                case R.id.tvOption:
                    Log.v("TV", "tvOption");
                    key = new byte[] {0x49, 0x5};
                    break;
                case R.id.tvBack:
                    Log.v("TV", "tvBack");
                    key = new byte[] {0x49, 0x4};
                    break;

                // Any other view leaves isValid false, so no feedback is given and nothing is
                // sent.
                default:
                    isValid = false;
                    break;
            }

            if (isValid)
            {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE)).
                        vibrate(250);
                // The command is sent first, so in learning mode it has already gone out when the
                // dialog below opens.
                device.sendCredentials(sectionRfid, cred, key);
                if (learningState == 1) {
                    // Timer(true) runs its task on a daemon thread, so a pending timeout does not
                    // keep the process alive.
                    learningTimer = new Timer(true);
                    // Delay 14800 ms, period 10000 ms: the first run, about 14.8 seconds after the
                    // tap, cancels the timer, so the repeat never happens.
                    learningTimer.schedule(new LearningTimeoutTask(), 14800, 10000);
                    showLearningDialog();
                }
            }
        }
    };

    /**
     * Builds and shows the learning prompt; the click listener calls it only after creating
     * learningTimer, and the OK handler relies on that when it cancels the timer.
     */
    void showLearningDialog() {
        learningDialog = new AlertDialog.Builder(this).create();
        learningDialog.setTitle(getString(R.string.txt_learning_mode));
        learningDialog.setMessage(getString(R.string.txt_learning_btn_desc));
        learningDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK sends this fixed credential with a fixed key, the same pair the
                        // speaker screen's OK sends, then closes the dialog and stops the pending
                        // timeout.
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
        setContentView(R.layout.tv);

        bindViews();

        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent, which skips the lookup below.
        deviceIndex = intent.getIntExtra("index", -1);
        sectionRfid = intent.getStringExtra("section_rfid");
        Log.v("ActTVControl", "section_rfid=" + sectionRfid);

        if(deviceIndex >= 0)
        {
            // The index picks one connection from the list shared through ActivityMain; this
            // screen controls only that device.
            device = ActivityMain.devices.get(deviceIndex);
        }

        if(null == device)
        {
            // No device for this index, so close the screen
            this.finish();
        }
    }

    /**
     * Scheduled once per learning-mode tap; on its first run it closes the prompt and cancels its
     * own timer, so it does not repeat every 10 seconds.
     */
    private class LearningTimeoutTask extends TimerTask {
        @Override
        public void run() {
            learningDialog.dismiss();
            learningTimer.cancel();
        }
    }
}
