/*
 * An Android remote-control screen turns each keypad press into a two-byte key and sends it
 * through a device connection. The two-byte id sent with it depends on the current mode, and the
 * section RFID string comes from the launching intent. A long press on the learning button
 * switches the shared mode field between 0 and 1. In mode 1, every send also opens a dialog and
 * starts a timer. The dialog's OK button sends a fixed pair and cancels the timer, while the
 * timer's task closes the dialog after about 14.8 seconds.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ActSTBControl extends Activity {

	protected Button learningButton;
	protected TextView modeText;
	protected TextView funcText;
  /**
   * A new timer is created for each send in learning mode, replacing the previous reference; the
   * OK button or TimeoutTask cancels it.
   */
  private Timer learningTimer;
  /**
   * Holds only the most recently shown dialog; TimeoutTask dismisses whatever this field refers to
   * when it runs.
   */
  private AlertDialog learningDialog;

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
	 * Stays -1 when the intent has no "index" extra, in which case device is never looked up and
	 * the activity finishes.
	 */
	private int index = -1;

	private CameraConnection device = null;

	/**
	 * Overwritten in onCreate by getStringExtra, which returns null when the extra is absent, so
	 * this may be null despite the empty initial value.
	 */
	private String sectionRfid = "";
	/**
	 * 0 is operation mode and 1 is learning mode; clickListener reads it to choose the id bytes
	 * and to decide whether to start the learning dialog.
	 */
	private int mode = 0;

	/**
	 * Must run after setContentView, because findViewById searches the current content view. It
	 * attaches the one shared clickListener to all 26 keypad buttons, and a long-click listener
	 * only to the learning button.
	 */
	private void bindViews() {

		learningButton = (Button) findViewById(R.id.learning);
		modeText = (TextView) findViewById(R.id.mode);
		learningButton.setOnLongClickListener(learnLongClickListener);
		funcText = (TextView) findViewById(R.id.func);
		funcText.setText(getString(R.string.func_stb));

		tvPowerOnButton = (Button) findViewById(R.id.tvPowerOn);
		tvPowerOffButton = (Button) findViewById(R.id.tvPowerOff);
		tvMuteButton = (Button) findViewById(R.id.tvMute);
		tvChUpButton = (Button) findViewById(R.id.tvChUp);
		tvChDownButton = (Button) findViewById(R.id.tvChDown);
		tvVolUpButton = (Button) findViewById(R.id.tvVolUp);
		tvVolDownButton = (Button) findViewById(R.id.tvVolDown);

		tvLeftButton = (Button) findViewById(R.id.tvLeft);
		tvUpButton = (Button) findViewById(R.id.tvUp);
		tvRightButton = (Button) findViewById(R.id.tvRight);
		tvDownButton = (Button) findViewById(R.id.tvDown);
		tvEnterButton = (Button) findViewById(R.id.tvEnter);
		tvInputButton = (Button) findViewById(R.id.tvInput);
		tvMenuButton = (Button) findViewById(R.id.tvMenu);
		tvOptionButton = (Button) findViewById(R.id.tvOption);
		tvBackButton = (Button) findViewById(R.id.tvBack);

		tv1Button = (Button) findViewById(R.id.tv1);
		tv2Button = (Button) findViewById(R.id.tv2);
		tv3Button = (Button) findViewById(R.id.tv3);
		tv4Button = (Button) findViewById(R.id.tv4);
		tv5Button = (Button) findViewById(R.id.tv5);
		tv6Button = (Button) findViewById(R.id.tv6);
		tv7Button = (Button) findViewById(R.id.tv7);
		tv8Button = (Button) findViewById(R.id.tv8);
		tv9Button = (Button) findViewById(R.id.tv9);
		tv0Button = (Button) findViewById(R.id.tv0);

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

	// long press toggles between learning mode and operation mode
private OnLongClickListener learnLongClickListener = new OnLongClickListener() {
@Override
public boolean onLongClick(View v) {
	// Each long press flips mode and updates the label, its colour and the button caption to
	// match.
	if (mode == 0) {
		modeText.setText(getString(R.string.txt_learning_mode));
		modeText.setTextColor(0xEEff1111);
		learningButton.setText(getString(R.string.btn_quit_learning));
		mode = 1;
	} else {
		modeText.setText(getString(R.string.txt_op_mode));
		modeText.setTextColor(0xEE1111ff);
		learningButton.setText(getString(R.string.btn_into_learning));
		mode = 0;
	}
	// Sound and a 250 ms vibration confirm the mode change.
	v.playSoundEffect(SoundEffectConstants.CLICK);
	((Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE))
			.vibrate(250);
	Log.v("tv", "Learning");
	// Returning true consumes the long press, so no ordinary click is delivered after it.
	return true;
}
};

	/**
	 * One listener serves every keypad button and tells them apart by view id. Each case sets a
	 * fixed key pair and marks the press as valid.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		public void onClick(View v) {

			boolean isValid = false;
			byte[] key = null;
			byte[] id = null;
			// The id pair depends only on mode, so the same button sends the same key with a
			// different id in learning mode.
			id = (mode == 0) ? new byte[] { 0x0c, (byte) 0xf3 } : new byte[] {
					0x30, 0x49 };

			// An id with no case leaves isValid false and key null, so nothing is sent and no
			// feedback is given.
			switch (v.getId()) {
			case R.id.tvPowerOn:
				Log.v("TV", "Power On");
				key = new byte[] { 0x49, 0x01 };
				isValid = true;
				break;

			case R.id.tvPowerOff:
				Log.v("TV", "Power Off");
				key = new byte[] { 0x59, 0x04 };
				isValid = true;
				break;

			case R.id.tvMute:
				Log.v("TV", "Mute");
				key = new byte[] { 0x59, 0x02 };
				isValid = true;
				break;

			case R.id.tvChUp:
				Log.v("TV", "tvChUp");
				key = new byte[] { 0x49, 0x0e };
				isValid = true;
				break;

			case R.id.tvChDown:
				Log.v("TV", "tvChDown");
				key = new byte[] { 0x49, 0x0f };
				isValid = true;
				break;

			case R.id.tvVolUp:
				Log.v("TV", "tvVolUp");
				key = new byte[] { 0x49, 0x0c };
				isValid = true;
				break;

			case R.id.tvVolDown:
				Log.v("TV", "tvVolDown");
				key = new byte[] { 0x49, 0x0d };
				isValid = true;
				break;

			case R.id.tvLeft:
				Log.v("TV", "tvLeft");
				key = new byte[] { 0x49, 0x08 };
				isValid = true;
				break;

			case R.id.tvUp:
				Log.v("TV", "tvUp");
				key = new byte[] { 0x49, 0x06 };
				isValid = true;
				break;

			case R.id.tvRight:
				Log.v("TV", "tvRight");
				key = new byte[] { 0x49, 0x09 };
				isValid = true;
				break;

			case R.id.tvDown:
				Log.v("TV", "tvDown");
				key = new byte[] { 0x49, 0x07 };
				isValid = true;
				break;

			case R.id.tvEnter:
				Log.v("TV", "tvEnter");
				key = new byte[] { 0x49, 0x02 };
				isValid = true;
				break;

			case R.id.tvInput:
				Log.v("TV", "tvInput");
				key = new byte[] { 0x59, 0x03 };
				isValid = true;
				break;

			case R.id.tvMenu:
				Log.v("STB", "tvMenu");
				key = new byte[] { 0x49, 0x03 };
				isValid = true;
				break;

			case R.id.tvOption:
				Log.v("STB", "tvOption");
				key = new byte[] { 0x49, 0x05 };
				isValid = true;
				break;

			case R.id.tvBack:
				Log.v("TV", "tvBack");
				key = new byte[] { 0x49, 0x04 };
				isValid = true;
				break;

			// The digit keys share the first byte 0x96, and 1 to 9 use the digit itself as the
			// second byte; for example, tv5 gives {0x96, 0x05}.
			case R.id.tv1:
				Log.v("TV", "1");
				key = new byte[] { (byte) 0x96, 0x01 };
				isValid = true;
				break;

			case R.id.tv2:
				Log.v("TV", "2");
				key = new byte[] { (byte) 0x96, 0x02 };
				isValid = true;
				break;

			case R.id.tv3:
				Log.v("TV", "3");
				key = new byte[] { (byte) 0x96, 0x03 };
				isValid = true;
				break;

			case R.id.tv4:
				Log.v("TV", "4");
				key = new byte[] { (byte) 0x96, 0x04 };
				isValid = true;
				break;

			case R.id.tv5:
				Log.v("TV", "5");
				key = new byte[] { (byte) 0x96, 0x05 };
				isValid = true;
				break;

			case R.id.tv6:
				Log.v("TV", "6");
				key = new byte[] { (byte) 0x96, 0x06 };
				isValid = true;
				break;

			case R.id.tv7:
				Log.v("TV", "7");
				key = new byte[] { (byte) 0x96, 0x07 };
				isValid = true;
				break;

			case R.id.tv8:
				Log.v("TV", "8");
				key = new byte[] { (byte) 0x96, 0x08 };
				isValid = true;
				break;

			case R.id.tv9:
				Log.v("TV", "9");
				key = new byte[] { (byte) 0x96, 0x09 };
				isValid = true;
				break;

			// Zero does not follow the digit pattern: it uses 0x0a, placing it after 9 rather than
			// before 1.
			case R.id.tv0:
				Log.v("TV", "0");
				key = new byte[] { (byte) 0x96, 0x0a };
				isValid = true;
				break;
			}

			// Feedback and sending happen only for buttons matched by the switch.
			if (isValid) {
				v.playSoundEffect(SoundEffectConstants.CLICK);
				((Vibrator) getApplication().getSystemService(
						Service.VIBRATOR_SERVICE)).vibrate(250);
				// The key is sent before any learning dialog opens, so the dialog appears after
				// the send call returns.
				device.sendCredentials(sectionRfid, id, key);
        
        if (mode == 1) {
          learningTimer = new Timer(true);
          // The daemon timer first fires after 14800 ms. Its 10000 ms period never takes effect,
          // because TimeoutTask cancels the timer on its first run.
          learningTimer.schedule(new TimeoutTask(), 14800L, 10000L);
          showLearningDialog();
        }
			}
		}
	};

  /**
   * Builds a new dialog on each call and stores it in learningDialog. Its OK button sends the
   * fixed pair and also ends the pending timeout.
   */
  void showLearningDialog() {
    learningDialog = new AlertDialog.Builder(this).create();
    learningDialog.setTitle(getString(R.string.txt_learning_mode));
    learningDialog.setMessage(getString(R.string.txt_learning_btn_desc));
    learningDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The OK button always sends this fixed id and key, whatever button started the dialog.
        byte[] id = { 0x00, 0x00 };
        byte[] key = { (byte) 0xAB, (byte) 0x54 };
        device.sendCredentials(sectionRfid, id, key);
        dialog.dismiss();
        // Cancelling here stops TimeoutTask from running later against a dialog already closed by
        // OK.
        learningTimer.cancel();
      }
    });
    learningDialog.show();
  }
  
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout must be set before bindViews, or its findViewById lookups would find no
		// views.
		setContentView(R.layout.tv);
		bindViews();

		Intent intent = getIntent();
		index = intent.getIntExtra("index", -1);
		sectionRfid = intent.getStringExtra("section_rfid");
		Log.v("ActTVControl", "section_rfid=" + sectionRfid);
		// The negative index check avoids calling get with the default -1.
		if (index >= 0)
			device = ActivityMain.devices.get(index);
		// With no device every press would reach a null connection, so the activity closes
		// instead.
		if (device == null)
			ActSTBControl.this.finish();
	}

  /**
   * Runs on the Timer's own background thread, not the UI thread, once the 14800 ms delay from
   * clickListener has passed.
   */
  private class TimeoutTask extends TimerTask {
    @Override
    public void run() {
      // Dismisses the dialog currently held in the field, which is the latest one if several
      // presses happened in learning mode.
      learningDialog.dismiss();
      // Cancelling stops the repeat that the 10000 ms period would otherwise trigger.
      learningTimer.cancel();
    }
  }
}
