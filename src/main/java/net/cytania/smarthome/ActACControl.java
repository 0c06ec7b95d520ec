/*
 * An Android screen that sends two-byte commands to one device connection. It picks that
 * connection from ActivityMain.devices using the "index" extra. Each button maps to a fixed
 * command pair. A long press on the learning button toggles between operation and learning mode,
 * which changes the two-byte prefix sent with every command. In learning mode each send also opens
 * a dialog, whose OK button sends one more fixed command, and a timer closes that dialog if no one
 * answers.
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

public class ActACControl extends Activity {
	
	/**
	 * Long-pressing this button toggles learningState; modeText shows the current mode.
	 */
	protected Button learningButton;
	protected TextView modeText;

	protected Button btnAcOn;
	protected Button btnAcOff;
	protected Button btnFunc1;
	protected Button btnFunc2;
	protected Button btnFunc3;
	protected Button btnFunc4;
	protected Button btnAutoOn;
	protected Button btnAutoOff;
	protected Button btnSpeed1;
	protected Button btnSpeed2;
	protected Button btnSpeed3;
	protected Button btnSpeed4;
	protected Button btnTemp21;
	protected Button btnTemp22;
	protected Button btnTemp23;
	protected Button btnTemp24;
	protected Button btnTemp25;
	protected Button btnTemp26;
	protected Button btnTemp27;
	protected Button btnTemp28;
	
	/**
	 * Stays -1 when the intent has no "index" extra, and onCreate then finishes the activity.
	 */
	private int selectedIndex = -1;
	/**
	 * The connection that every command goes through, taken from ActivityMain.devices in onCreate.
	 * It stays null when the activity is finished for lack of an index.
	 */
	private CameraConnection section = null;
	/**
	 * Passed with every send. It is replaced in onCreate by the "section_rfid" extra, which is
	 * null if that extra is absent.
	 */
	private String sectionRfid = "";
	/**
	 * 0 is operation mode and 1 is learning mode. The click handler uses it to choose the prefix
	 * and to decide whether a learning dialog follows the send.
	 */
	private int learningState = 0;
	/**
	 * Shared by showLearningDialog, the OK handler and DismissTimerTask. Each learning-mode send
	 * replaces both the dialog and the timer.
	 */
	private AlertDialog dialog;
	private Timer timer;

	/**
	 * Must run after setContentView, because findViewById searches the inflated layout. All
	 * command buttons share one listener, which tells them apart by view id.
	 */
	private void initViews(){
		learningButton = (Button)this.findViewById(R.id.learning);
        modeText = (TextView)this.findViewById(R.id.mode);
        // Only a long press is wired on the learning button, so a plain tap on it does nothing
        // here.
        learningButton.setOnLongClickListener(longClickListener);
        
        btnAcOn = (Button)this.findViewById(R.id.acOn);
        btnAcOff = (Button)this.findViewById(R.id.acOff);
        btnFunc1 = (Button)this.findViewById(R.id.acFunc1);
        btnFunc2 = (Button)this.findViewById(R.id.acFunc2);
        btnFunc3 = (Button)this.findViewById(R.id.acFunc3);
        btnFunc4 = (Button)this.findViewById(R.id.acFunc4);
        btnAutoOn = (Button)this.findViewById(R.id.acAutoOn);
        btnAutoOff = (Button)this.findViewById(R.id.acAutoOff);
        btnSpeed1 = (Button)this.findViewById(R.id.acSpeed1);
        btnSpeed2 = (Button)this.findViewById(R.id.acSpeed2);
        btnSpeed3 = (Button)this.findViewById(R.id.acSpeed3);
        btnSpeed4 = (Button)this.findViewById(R.id.acSpeed4);
        btnTemp21 = (Button)this.findViewById(R.id.ac21);
        btnTemp22 = (Button)this.findViewById(R.id.ac22);
        btnTemp23 = (Button)this.findViewById(R.id.ac23);
        btnTemp24 = (Button)this.findViewById(R.id.ac24);
        btnTemp25 = (Button)this.findViewById(R.id.ac25);
        btnTemp26 = (Button)this.findViewById(R.id.ac26);
        btnTemp27 = (Button)this.findViewById(R.id.ac27);
        btnTemp28 = (Button)this.findViewById(R.id.ac28);
        
        btnAcOn.setOnClickListener(clickListener);
        btnAcOff.setOnClickListener(clickListener);
        btnFunc1.setOnClickListener(clickListener);
        btnFunc2.setOnClickListener(clickListener);
        btnFunc3.setOnClickListener(clickListener);
        btnFunc4.setOnClickListener(clickListener);
        btnAutoOn.setOnClickListener(clickListener);
        btnAutoOff.setOnClickListener(clickListener);
        btnSpeed1.setOnClickListener(clickListener);
        btnSpeed2.setOnClickListener(clickListener);
        btnSpeed3.setOnClickListener(clickListener);
        btnSpeed4.setOnClickListener(clickListener);
        btnTemp21.setOnClickListener(clickListener);
        btnTemp22.setOnClickListener(clickListener);
        btnTemp23.setOnClickListener(clickListener);
        btnTemp24.setOnClickListener(clickListener);
        btnTemp25.setOnClickListener(clickListener);
        btnTemp26.setOnClickListener(clickListener);
        btnTemp27.setOnClickListener(clickListener);
        btnTemp28.setOnClickListener(clickListener);
	}
	
	void showLearningDialog(){
			dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getString(R.string.txt_learning_mode));
			dialog.setMessage(getString(R.string.txt_learning_btn_desc));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				"OK", new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK sends a fixed command with a zero prefix over the same connection,
						// then closes the dialog.
						byte[] prefix = { 0x00, 0x00 };
						byte[] command = { (byte) 0xAB, (byte) 0x54 };
						section.sendCredentials(sectionRfid, prefix, command);
						dialog.dismiss();
						// Cancelling stops the pending DismissTimerTask. A cancelled Timer cannot
						// be scheduled again, so each learning send builds a new one.
						timer.cancel();
					}
			});
			
			dialog.show();
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac);
        initViews();

		Intent intent = getIntent();
		// -1 is the fallback when the extra is missing, which leads to finish() below.
		selectedIndex = intent.getIntExtra("index", -1);
		sectionRfid = intent.getStringExtra("section_rfid");
		if (selectedIndex >= 0) {
			// The index must point at an entry in ActivityMain.devices.
			section = ActivityMain.devices.get(selectedIndex);
		} else {
			finish();
		}
    }
    
	/**
	 * Closes the learning dialog and cancels its own timer, so the repeating schedule ends after
	 * its first run.
	 */
	private class DismissTimerTask extends TimerTask{
		
		@Override
		public void run() {
			dialog.dismiss();
			timer.cancel();
		}
	}

	
	private OnLongClickListener longClickListener = new OnLongClickListener(){
		
		@Override
		public boolean onLongClick(View v) {
			// Toggles the mode and updates the label, its colour and the button text. The new
			// prefix takes effect on the next command press.
			if (learningState == 0) {
				modeText.setText(getString(R.string.txt_learning_mode));
				modeText.setTextColor(0xEEFF1111);
				learningButton.setText(getString(R.string.btn_quit_learning));
				learningState = 1;
			}else{
				modeText.setText(getString(R.string.txt_op_mode));
				modeText.setTextColor(0xEE1111FF);
				learningButton.setText(getString(R.string.btn_into_learning));
				learningState = 0;
			}
			// Gives the same feedback as a command send: a click sound and a 250 ms vibration.
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(250);
			Log.v("AC", "Learning");
			// Returning true consumes the long press.
			return true;
		}
	};

	
    private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			byte[] command = null;
			boolean needSendCommand = false;
			byte[] prefix = null;
			// The prefix is chosen on every click, so it always matches the mode at the moment of
			// pressing.
			if (learningState == 0) {
				prefix = new byte[] { 0x08, (byte) 0xF7 };
			}else{
				prefix = new byte[] { 0x70, 0x49 };
			}
			
			// Each case sets a two-byte command. An id with no case leaves needSendCommand false,
			// so nothing is sent and no feedback plays. Example: pressing ac23 in operation mode
			// sends prefix {0x08, 0xF7} with command {0x96, 0x03}. In learning mode the same
			// button sends prefix {0x70, 0x49} with that command.
			switch (view.getId()) {
				case R.id.acOn:
					Log.v("AC", "On");
					command = new byte[] { 0x49, 0x01 };
					needSendCommand = true;
					break;
				case R.id.acOff:
					Log.v("AC", "Off");
					command = new byte[] { 0x59, 0x01 };
					needSendCommand = true;
					break;
				case R.id.acFunc1:
					Log.v("AC", "冷氣");
					command = new byte[] { (byte)0x96, 0x09 };
					needSendCommand = true;
					break;
				case R.id.acFunc2:
					Log.v("AC", "暖氣");
					command = new byte[] { (byte)0x96, 0x0a };
					needSendCommand = true;
					break;
				case R.id.acFunc3:
					Log.v("AC", "除溼");
					command = new byte[] { 0x49, 0x04 };
					needSendCommand = true;
					break;
				case R.id.acFunc4:
					Log.v("AC", "送風");
					command = new byte[] { 0x49, 0x05 };
					needSendCommand = true;
					break;
				case R.id.acAutoOn:
					Log.v("AC", "acAuto ON");
					command = new byte[] { 0x49, 0x08 };
					needSendCommand = true;
					break;
				case R.id.acAutoOff:
					Log.v("AC", "acAuto OFF");
					command = new byte[] { 0x49, 0x09 };
					needSendCommand = true;
					break;
				case R.id.acSpeed1:
					Log.v("AC", "acSpeed1");
					command = new byte[] { 0x49, 0x0D };
					needSendCommand = true;
					break;
				case R.id.acSpeed2:
					Log.v("AC", "acSpeed2");
					command = new byte[] { 0x49, 0x0E };
					needSendCommand = true;
					break;
				case R.id.acSpeed3:
					Log.v("AC", "acSpeed3");
					command = new byte[] { 0x49, 0x0C };
					needSendCommand = true;
					break;
				case R.id.acSpeed4:
					Log.v("AC", "acSpeed4");
					command = new byte[] { 0x49, 0x0F };
					needSendCommand = true;
					break;
				case R.id.ac21:
					Log.v("AC", "Temp 21");
					command = new byte[]{(byte) 0x96, 0x01};
					needSendCommand = true;
					break;
				case R.id.ac22:
					Log.v("AC", "Temp 22");
					command = new byte[]{(byte) 0x96, 0x02};
					needSendCommand = true;
					break;
				case R.id.ac23:
					Log.v("AC", "Temp 23");
					command = new byte[]{(byte) 0x96, 0x03};
					needSendCommand = true;
					break;
				case R.id.ac24:
					Log.v("AC", "Temp 24");
					command = new byte[]{(byte) 0x96, 0x04};
					needSendCommand = true;
					break;
				case R.id.ac25:
					Log.v("AC", "Temp 25");
					command = new byte[]{(byte) 0x96, 0x05};
					needSendCommand = true;
					break;
				case R.id.ac26:
					Log.v("AC", "Temp 26");
					command = new byte[]{(byte) 0x96, 0x06};
					needSendCommand = true;
					break;
				case R.id.ac27:
					Log.v("AC", "Temp 27");
					command = new byte[]{(byte) 0x96, 0x07};
					needSendCommand = true;
					break;
				case R.id.ac28:
					Log.v("AC", "Temp 28");
					command = new byte[]{(byte) 0x96, 0x08};
					needSendCommand = true;
					break;
				default:
					break;
			}
			// Sound and vibration are given only for a recognised button, just before the command
			// is sent.
			if (needSendCommand){
				view.playSoundEffect(SoundEffectConstants.CLICK);
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				vibrator.vibrate(250);
				section.sendCredentials(sectionRfid, prefix, command);
				if (learningState == 1) {
					// The timer runs as a daemon, so it does not keep the process alive. Its first
					// run comes 14800 ms after scheduling and would repeat every 10000 ms, but the
					// task cancels the timer on its first run. So the dialog closes about 14.8 s
					// after the press unless OK is tapped first.
					timer = new Timer(true);
					timer.schedule(new DismissTimerTask(), 14800, 10000);
					// The timer is scheduled before the dialog is created. If it fired before the
					// dialog was assigned, it would act on the dialog from an earlier learning
					// send.
					showLearningDialog();
				}
			}
			
		}
	};
}
