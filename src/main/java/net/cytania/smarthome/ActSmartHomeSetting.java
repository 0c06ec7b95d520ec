/*
 * Lets the user send fixed byte values to one device and change its password. onCreate loads the
 * layout and wires the controls through bindViews, then reads the device position from "index" and
 * the rfid from "section_rfid"; with no index it finishes. The button and the toggle each send a
 * two-byte key and a two-byte value through sendCredentials with that rfid, then play a click and
 * vibrate for 200 ms. changePassword checks the inputs, sends the old and new passwords as command
 * 37137 and stores the new one, encoded, in CameraDatabase.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.apache.http.util.ByteArrayBuffer;

public class ActSmartHomeSetting extends Activity {
	protected Button saveButton;
	protected Button rp10nButton;
	protected EditText oldPwdInput;
	protected EditText newPwdInput;
	protected EditText confirmPwdInput;
	protected ToggleButton beeToggle;
	
	private int roomIndex = -1;
	private CameraConnection device = null;
	/**
	 * Set from the "section_rfid" extra in onCreate and passed to every sendCredentials call;
	 * getStringExtra gives null when the extra is missing.
	 */
	private String rfid = "";

	private View.OnClickListener beepListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Same key as the toggle, but always with the value 00 00.
			byte[] key = {0x0d,(byte)0xf2};
			byte[] data = {(byte)0x00,(byte)0x00};

			device.sendCredentials(rfid, key, data);
			//Beep
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vib = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(200);			
		}
	};
	
	private CompoundButton.OnCheckedChangeListener beeToggleListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean checked)
		{
			byte[] key = {0x0d,(byte)0xf2};
			byte[] data = {(byte)0x00,(byte)0x00};
			boolean isChecked = checked;
			Log.v("sw isChecked", "isChecked="+(isChecked?"true":"false"));
			
			// In each pair the second byte is the bitwise complement of the first: 0xaa with 0x55
			// when checked, 0xab with 0x54 when unchecked.
			if(isChecked)	
				data = new byte[]{(byte)0xaa,0x55};
			else
				data = new byte[]{(byte)0xab,0x54};	
			device.sendCredentials(rfid, key, data);
			//Beep
			buttonView.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vib = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(200);			
		}
	};
	
	private View.OnClickListener saveListener = new Button.OnClickListener() {
		public void onClick(View v) {
			changePassword();		
		}
	};
	
	
	private void bindViews()
	{
		saveButton = (Button)this.findViewById(R.id.BtnSave);
		rp10nButton = (Button)this.findViewById(R.id.btn_rp10n);
		oldPwdInput = (EditText)this.findViewById(R.id.oldPwd);
		newPwdInput = (EditText)this.findViewById(R.id.newPwd1);
		confirmPwdInput = (EditText)this.findViewById(R.id.newPwd2);
		beeToggle = (ToggleButton)this.findViewById(R.id.toggleButton_bee);
		
		rp10nButton.setOnClickListener(beepListener);
		beeToggle.setOnCheckedChangeListener(beeToggleListener);
		saveButton.setOnClickListener(saveListener);
	}
	
	/**
	 * Checks run in order: new and confirmation must match, then the new length must be 4 to 8,
	 * then the old password must equal device.accessKey. Each failure shows its own toast and
	 * sends nothing.
	 */
	private void changePassword()
	{
		int id = R.string.txt_org_pwd_incorrect;
		
		
		ByteArrayBuffer b = new ByteArrayBuffer(18);
		//oldpwd&&newpwd
		byte[] zero = { (byte) 0 };
		// The comparison ignores case, so "Abcd" and "abcd" count as matching.
		if (newPwdInput.getText().toString().equalsIgnoreCase(confirmPwdInput.getText().toString())) {
			// Length is counted in characters: "abc" is rejected and "abcdefgh" is accepted.
			if (newPwdInput.getText().toString().length() < 4) {
				Toast.makeText(this, getString(R.string.txt_new_pwd_tooshort), Toast.LENGTH_LONG).show();
				return;
			}

			if (newPwdInput.getText().toString().length() > 8) {
				Toast.makeText(this, getString(R.string.txt_new_pwd_toolong), Toast.LENGTH_LONG).show();
				return;
			}

			if (device.accessKey.equalsIgnoreCase(oldPwdInput.getText().toString())) {

				// The payload is old password, "&&" and confirmation; for example, old "1234" and
				// new "5678" build "1234&&5678".
				b.append(oldPwdInput.getText().toString().getBytes(), 0, oldPwdInput.getText().toString().length());
				for (int i = oldPwdInput.getText().toString().length(); i < 0; i++)
					b.append(zero, 0, 1);
				
				
				b.append("&&".getBytes(), 0, "&&".length());
				for (int i = "&&".length(); i < 0; i++)
					b.append(zero, 0, 1);
				
				
				b.append(confirmPwdInput.getText().toString().getBytes(), 0, confirmPwdInput.getText().toString().length());
				for (int i = oldPwdInput.getText().toString().length(); i < 0; i++)
					b.append(zero, 0, 1);
				
				for (int i = confirmPwdInput.getText().length(); i < 18; i++)
					b.append(zero, 0, 1);
				
				device.sendCommand(37137, b.toByteArray(), 18);

				ContentValues values = new ContentValues();
				// The new password is stored in the "view_pwd" column in encoded form, and only
				// for a device whose cameraId is not negative.
				values.put("view_pwd", CameraDatabase.encodeDevId(confirmPwdInput.getText().toString()));
				int i = this.roomIndex;
				try
				{
					if (device.cameraId >= 0L)
						CameraDatabase.updateCamera(this, values, (int)device.cameraId);
					
					Toast.makeText(this,getString(R.string.txt_change_pwd_success),Toast.LENGTH_LONG).show();
					oldPwdInput.setText("");
					newPwdInput.setText("");
					confirmPwdInput.setText("");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return;
			} else {
				id = R.string.txt_org_pwd_incorrect;
			}

		} else
			id = R.string.txt_new_pwd_con_fai;

		// One toast covers both failures, showing whichever message id was set above.
		Toast.makeText(this,getString(id),Toast.LENGTH_LONG).show();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.v("onActivityResult", ""+data.getStringExtra("SCAN_RESULT"));
		
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smarthome_setting);
		
		bindViews();
		
		Intent intent = getIntent();
		roomIndex = intent.getIntExtra("index", -1);
		rfid = intent.getStringExtra("section_rfid");

		// Without an index the device stays null and the screen closes.
		if (roomIndex >= 0) {
			device = ActivityMain.devices.get(roomIndex);
		}
		else
		{
			finish();
		}
	
	}
}
