/*
 * Shows a projector remote whose buttons send two-byte commands through a device connection chosen
 * in onCreate from the launching intent's index. Each button press matches the view id to a
 * control pair. It prefixes an auth pair that depends on the current mode, and passes both with
 * the section tag to sendCredentials. Long-pressing the learning button switches between operation
 * and learning mode. In learning mode each send also opens a dialog and starts a timer. OK on that
 * dialog sends one more fixed pair and stops the timer; if OK is not pressed, the timer task
 * closes the dialog.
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

public class ActProjectorControl extends Activity {
	/**
	 * -1 means no device was chosen; onCreate looks up a connection only when this is zero or
	 * more.
	 */
	private int index = -1; // current Index of the device
	private CameraConnection connection = null;
	private String sectionRfid = "";
	/**
	 * 0 is operation mode and 1 is learning mode. Only the long-press listener changes it, and the
	 * click listener reads it to pick the auth bytes and to decide whether to open the learning
	 * dialog.
	 */
	private int learningMode = 0;
	
	protected Button powerOnButton;
	protected Button powerOffButton;
	protected Button comp1Button;
	protected Button comp2Button;
	protected Button videoButton;
	protected Button sVideoButton;
	protected Button blankButton;
	protected Button autoButton;
	protected Button volUpButton;
	protected Button volDownButton;
	protected Button networkButton;
	protected Button sourceButton;
	protected Button learningButton;
	protected TextView modeText;
	
    private AlertDialog dialog;
    private Timer timer;
	

	/**
	 * Must run after setContentView, or findViewById finds nothing. Only the learning button gets
	 * a long-click listener. The twelve command buttons share one click listener, which tells them
	 * apart by view id.
	 */
	private void bindViews() {
		learningButton = (Button) findViewById(R.id.learning);

		modeText = (TextView) findViewById(R.id.mode);
		
		learningButton.setOnLongClickListener(longClickListener);
		
		
		powerOnButton = (Button) findViewById(R.id.proPowerOn);
		powerOffButton = (Button) findViewById(R.id.proPowerOff);
		comp1Button = (Button) findViewById(R.id.proComp1);
		comp2Button = (Button) findViewById(R.id.proComp2);
		videoButton = (Button) findViewById(R.id.proVideo);
		sVideoButton = (Button) findViewById(R.id.proSVideo);
		blankButton = (Button) findViewById(R.id.proBlank);
		autoButton = (Button) findViewById(R.id.proAuto);
		volUpButton = (Button) findViewById(R.id.proVolUp);
		volDownButton = (Button) findViewById(R.id.proVolDown);
		networkButton = (Button) findViewById(R.id.proNetwork);
		sourceButton = (Button) findViewById(R.id.proSource);
		

		powerOnButton.setOnClickListener(clickListener);
		powerOffButton.setOnClickListener(clickListener);
		comp1Button.setOnClickListener(clickListener);
		comp2Button.setOnClickListener(clickListener);
		videoButton.setOnClickListener(clickListener);
		sVideoButton.setOnClickListener(clickListener);
		blankButton.setOnClickListener(clickListener);
		autoButton.setOnClickListener(clickListener);
		volUpButton.setOnClickListener(clickListener);
		volDownButton.setOnClickListener(clickListener);
		networkButton.setOnClickListener(clickListener);
		sourceButton.setOnClickListener(clickListener);
	}

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// The status text, its colour and the button label change together, so the label
			// always names the mode you would switch to. Colours are ARGB with alpha 0xEE: reddish
			// for learning, bluish for operation.
			if(learningMode==0){  modeText.setText(getString(R.string.txt_learning_mode)); modeText.setTextColor(0xEEFF1111); learningButton.setText(getString(R.string.btn_quit_learning)); learningMode=1; }
			else { modeText.setText(getString(R.string.txt_op_mode)); modeText.setTextColor(0xEE1111FF); learningButton.setText(getString(R.string.btn_into_learning));  learningMode=0; }
			
			v.playSoundEffect(SoundEffectConstants.CLICK);
			((Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(250);
			Log.v("dvd", "Learning");
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Stays true for the twelve known ids; any other view reaches default, and nothing is
			// sent.
			boolean bMatched = true;
			byte[] authBytes = new byte[] { };
			byte[] ctrlBytes = new byte[] { };
			// The auth pair depends only on the mode. For example, Power On in operation mode
			// sends auth {0x0A, 0xF5} with control {0x49, 0x01}.
			if(learningMode==0){  // operation mode
				authBytes = new byte[] { 0x0A, (byte) 0xF5 };
			}
			else
			{
				authBytes = new byte[] { 0x50, 0x49 };
			}
			
			switch (v.getId()) {
				case R.id.proPowerOn:
					Log.v("Projector", "proPowerOn");
					ctrlBytes = new byte[] { 0x49, 0x01}; break;
				case R.id.proPowerOff:
					Log.v("Projector", "proPowerOff");
					ctrlBytes = new byte[] { 0x59, 0x01}; break;
				case R.id.proComp1:
					Log.v("Projector", "proComp1");
					ctrlBytes = new byte[] { (byte) 0x96, 0x01}; break;
				case R.id.proComp2:
					Log.v("Projector", "proComp2");
					ctrlBytes = new byte[] { (byte) 0x96, 0x04}; break;
				case R.id.proVideo:
					Log.v("Projector", "proVideo");
					ctrlBytes = new byte[] { (byte) 0x96, 0x02}; break;
				case R.id.proSVideo:
					Log.v("Projector", "proSVideo");
					ctrlBytes = new byte[] { (byte) 0x96, 0x05}; break;
				case R.id.proBlank:
					Log.v("Projector", "proBlank");
					ctrlBytes = new byte[] { (byte) 0x96, 0x08}; break;
				case R.id.proAuto:
					Log.v("Projector", "proAuto");
					ctrlBytes = new byte[] { (byte) 0x96, 0x09}; break;
				case R.id.proVolUp:
					Log.v("Projector", "proVolUp");
					ctrlBytes = new byte[] { 0x49, 0x0C}; break;
				case R.id.proVolDown:
					Log.v("Projector", "proVolDown");
					ctrlBytes = new byte[] { 0x49, 0x0D}; break;
				case R.id.proNetwork:
					Log.v("Projector", "proNetwork");
					ctrlBytes = new byte[] { (byte) 0x96, 0x03}; break;
				case R.id.proSource:
					Log.v("Projector", "proSource");
					ctrlBytes = new byte[] { (byte) 0x96, 0x06}; break;
				default: bMatched = false; break;
			}

			if (bMatched) {
				v.playSoundEffect(SoundEffectConstants.CLICK);
				((Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(250);
				// connection was set in onCreate; the activity finishes itself when no connection
				// was found.
				connection.sendCredentials(sectionRfid, authBytes, ctrlBytes);
				if(learningMode==1)
				{ 
					// Each learning-mode press creates a new daemon timer, so it does not keep the
					// process alive. The first run comes after 14800 ms, but ExitLearningTask
					// cancels the timer on that run, so it fires at most once unless OK cancels it
					// first.
					timer=new Timer(true);
					timer.schedule(new ExitLearningTask(), 14800, 10000);
					showLearningDialog();
					}
			}
		}
	};
	
	
	/**
	 * Uses the dialog and timer fields it shares with the click listener and showLearningDialog,
	 * so it acts on the most recently created ones.
	 */
	private class ExitLearningTask extends TimerTask {
		public void run() {
			dialog.dismiss();
			timer.cancel();
		}
	}
	
	/**
	 * Builds a new dialog on every call and stores it in the dialog field, replacing the earlier
	 * reference.
	 */
	void showLearningDialog()
	{
		dialog=new AlertDialog.Builder(ActProjectorControl.this).create();
		dialog.setTitle(this.getString(R.string.txt_learning_mode));
		dialog.setMessage(this.getString(R.string.txt_learning_btn_desc));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK sends a fixed auth/control pair for the same section. It then closes the
				// dialog and cancels the timer, so ExitLearningTask does not run afterwards.
				byte[] authBytes = new byte[] {0x00, 0x00};
				byte[] ctrlBytes = new byte[] {(byte)0xAB,(byte)0x54 }; 
				connection.sendCredentials(sectionRfid, authBytes, ctrlBytes);
				dialog.dismiss();
				timer.cancel();
			}
		});
		dialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projector);
		
		bindViews();
		
		// "index" defaults to -1 when the extra is absent; sectionRfid stays null if
		// "section_rfid" is missing.
		Intent startingIntent = getIntent();
		index = startingIntent.getIntExtra("index", -1);
		sectionRfid = startingIntent.getStringExtra("section_rfid");
		if (index >= 0)
			connection = ActivityMain.devices.get(index);
		// With a negative index the lookup is skipped and connection stays null. The activity then
		// closes rather than leave buttons that would call sendCredentials on nothing.
		if (connection == null) {
			this.finish();
		}
	}
}
