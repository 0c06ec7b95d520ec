/*
 * Shows a screen for turning a device's password lock on or off, where the device is taken from
 * ActivityMain.devices by the "index" extra. onCreate binds the views, loads the device, and sets
 * the checkbox and field states from device.camType. It also fills both fields with
 * device.deviceName when that name is longer than three characters. Checking the box enables
 * editing, and Save sends the password plus one flag byte through device.sendCommand. Unchecking
 * while a password is set opens a dialog that compares the typed text with deviceName before a
 * disable command is sent.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.apache.http.util.ByteArrayBuffer;

public class ActSecSetting extends Activity {

	protected EditText firstPasswordField;
	protected EditText confirmPasswordField;
	protected Button saveButton;
	protected Button secondaryButton;
	protected ToggleButton beeToggle;
	protected CheckBox lockCheckBox;

	/**
	 * -1 means no device was selected; onCreate finishes the activity in that case.
	 */
	private int index = -1;
	/**
	 * Stays null until onCreate resolves it; every handler dereferences it and relies on that
	 * lookup.
	 */
	private CameraConnection device = null;
	private String sectionRfid = "";

	/**
	 * Must run after setContentView so findViewById finds the inflated views; the checkbox
	 * listener is attached later in onCreate, once device is known.
	 */
	private void bindViews() {

		saveButton = (Button) findViewById(R.id.BtnSave);
		secondaryButton = (Button) findViewById(R.id.btn_rp10n);

		firstPasswordField = (EditText) findViewById(R.id.newPwd1);
		confirmPasswordField = (EditText) findViewById(R.id.newPwd2);
		beeToggle = (ToggleButton) findViewById(R.id.toggleButton_bee);

		lockCheckBox = (CheckBox) findViewById(R.id.checkBox);

		saveButton.setOnClickListener(saveClickListener);

	}

	private OnClickListener saveClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The current checkbox state becomes the enable flag sent with the password.
			setPassword(lockCheckBox.isChecked());
		}
	};

	/**
	 * Payload is the password bytes followed by one flag byte, e.g. "abcd" with setFlag true gives
	 * 'a','b','c','d',1, which fits the initial capacity of 5; longer passwords grow the buffer.
	 * Nothing is sent when the fields differ or the text is too short.
	 */
	private void setPassword(boolean setFlag) {
		
		ByteArrayBuffer data = new ByteArrayBuffer(5);
		byte[] rpt=new byte[1];
		rpt[0]=0;

		// Comparison ignores case, so "Abcd" and "abcd" match, and it is the confirm field's text
		// that gets sent.
		if (firstPasswordField.getText().toString()
				.equalsIgnoreCase(confirmPasswordField.getText().toString())) { 
			
			if( firstPasswordField.getText().toString().length()<4){ // password needs at least 4 characters
				Toast.makeText(ActSecSetting.this,
						getString(R.string.txt_new_pwd_tooshort),
						Toast.LENGTH_LONG).show();
				return;
			}
			
			data.append(confirmPasswordField.getText().toString().getBytes(), 0,
					confirmPasswordField.getText().toString().length());

			byte[] flagEnable = { 1 };
			byte[] flagDisable = { 0 };
			
			if (setFlag)
				data.append(flagEnable, 0, 1);
			else
				data.append(flagDisable, 0, 1);
			
			// Command code 8534 carries the payload, with its full byte count as the length
			// argument.
			device.sendCommand(8534, data.toByteArray(), data.toByteArray().length);

			// Only enabling records state: camType 1 and deviceName set to the new password, which
			// onCreate and the check dialog read later.
			if (setFlag) {
				Toast.makeText(ActSecSetting.this,
						getString(R.string.txt_change_pwd_success),
						Toast.LENGTH_LONG).show();
				device.camType = 1;
				device.deviceName = confirmPasswordField.getText().toString();
			}
			else
				Toast.makeText(ActSecSetting.this, "Password disable.",
						Toast.LENGTH_LONG).show();

		} else {
			Toast
					.makeText(ActSecSetting.this,
							getString(R.string.txt_new_pwd_con_fai),
							Toast.LENGTH_LONG).show();
		}

	}

	

	/*
	 * sec pwd check
	 */
	void showPasswordCheckDialog() {

		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View pwdCheckView = factory.inflate(R.layout.checksecpwd, null);
		final EditText passwordInput = (EditText) pwdCheckView
				.findViewById(R.id.pwd);

		AlertDialog pwdDialog = new AlertDialog.Builder(this).create();
		pwdDialog.setView(pwdCheckView, 4, 0, 4, 0);
		// The negative slot holds the Submit action and the positive slot holds Cancel.
		pwdDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Submit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// deviceName holds the last saved password; on a match editing is locked,
						// camType cleared and a disable command sent with the current field text.
						if (passwordInput.getText().toString().equalsIgnoreCase(
								device.deviceName)) {
							firstPasswordField.setEnabled(false);
							confirmPasswordField.setEnabled(false);
							saveButton.setEnabled(false);
							
							device.camType=0;
							setPassword(false);
						} else { // alert failure
							// On a mismatch the box is re-checked and editing stays available, so
							// the lock still shows as set.
							DialogHelper.showMessage(ActSecSetting.this,
									"Wrong Password!");
							firstPasswordField.setEnabled(true);
							confirmPasswordField.setEnabled(true);
							saveButton.setEnabled(true);
							lockCheckBox.setChecked(true);
							device.camType=1;
						}
					}
				});
		pwdDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getText(R.string.txt_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The user unchecked the box to open this dialog, so cancelling restores
						// the checked state.
						lockCheckBox.setChecked(true);
						dialog.dismiss();
					}
				});
		pwdDialog.show();
	}
	
	/*
	  * scan code back with result
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent intent){
	  String result = intent.getStringExtra("SCAN_RESULT");
	  // Appending "" lets a null result be logged as "null".
	  Log.v("onActivityResult", result+"");
	 }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.z_sec_setting);
		bindViews();
		Intent intent = getIntent();
		index = intent.getIntExtra("index", -1);
		sectionRfid = intent.getStringExtra("section_rfid");
		if (index >= 0)
			device = ActivityMain.devices.get(index);
		else {
			ActSecSetting.this.finish();
			return;
		}

		// camType 1 marks a password as set; any other value leaves editing disabled.
		if (1 == device.camType) // password set
			lockCheckBox.setChecked(true);
		else {							 // non-set
			lockCheckBox.setChecked(false);
			firstPasswordField.setEnabled(false);
			confirmPasswordField.setEnabled(false);
			saveButton.setEnabled(false);
		}
		// More than three characters means at least four, the same minimum setPassword enforces.
		if(device.deviceName.length()>3){
			firstPasswordField.setText(device.deviceName);
			confirmPasswordField.setText(device.deviceName);
		}

		lockCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				if (isChecked) {
					firstPasswordField.setEnabled(true);
					confirmPasswordField.setEnabled(true);
					saveButton.setEnabled(true);
				} else {
					// With a password set, unchecking requires the old password through the
					// dialog; otherwise the fields are simply disabled.
					if(0 != device.camType)
						showPasswordCheckDialog();
					else{
						firstPasswordField.setEnabled(false);
						confirmPasswordField.setEnabled(false);
						saveButton.setEnabled(false);
					}
				}
			}
		});
	}
}
