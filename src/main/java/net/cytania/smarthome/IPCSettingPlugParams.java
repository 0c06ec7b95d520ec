/*
 * Lets the user edit two settings of a smart plug passed in through the launching Intent: a
 * maximum current kept in the device's retry field and a mode, kept in its total field, chosen
 * with three check boxes. onCreate calls loadDevice and then initViews, which copies the device's
 * values into the widgets. Save opens a confirmation dialog. Its OK handler validates the input,
 * writes each changed value back into the device object and calls sendPlugParams. sendPlugParams
 * encodes a CommandMessage and sends it as command 313 over the static connection held by
 * ActivityLiveView_v3.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IPCSettingPlugParams extends Activity {

	private TextView backButton = null;
	private TextView saveButton = null;
	
	/**
	 * Stays null when the Intent has no such extra; initViews, sendPlugParams and confirmSave each
	 * check for null before using it.
	 */
	private com.p2p.protocol.CommandFrame device = null;

	private LinearLayout maxCurrentLayout = null;
	private EditText currentEdit = null;
	private CheckBox powerOffBox = null;
	private CheckBox powerOnBox = null;
	private CheckBox powerContinueBox = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Must run before initViews, which reads device to fill the widgets.
	 */
	protected void loadDevice() {
		device = (com.p2p.protocol.CommandFrame) getIntent().getSerializableExtra("intent_smartdevice_object");
	}

	protected void initViews() {
        backButton = (TextView) findViewById(R.id.tv_btn_back);
        backButton.setTypeface(ActivityMain.cytaniaTypeface);
        backButton.setOnClickListener(clickListener);
        
        saveButton = (TextView) findViewById(R.id.tv_btn_save);
        saveButton.setTypeface(ActivityMain.cytaniaTypeface);
        saveButton.setOnClickListener(clickListener);
        
        maxCurrentLayout = (LinearLayout) findViewById(R.id.ll_max_current);
        currentEdit = (EditText) findViewById(R.id.et_current);
        powerOffBox = (CheckBox) findViewById(R.id.chk_power_off);
        powerOffBox.setOnClickListener(clickListener);
        powerOnBox = (CheckBox) findViewById(R.id.chk_power_on);
        powerOnBox.setOnClickListener(clickListener);
        powerContinueBox = (CheckBox) findViewById(R.id.chk_power_continue);
        powerContinueBox.setOnClickListener(clickListener);
        
        
        if (device != null) {
        	// Out-of-range values are clamped in the device object itself, e.g. 0 or 9000 becomes
        	// 8000. The later change check in confirmSave therefore compares against the clamped
        	// value.
        	if (device.retry <= 0 || device.retry > 8000) {
        		device.retry = 8000;
        	}
        	maxCurrentLayout.setVisibility(View.VISIBLE);
        	currentEdit.setText(Integer.toString(device.retry));
        	
        	// A total other than 0, 1 or 2 leaves the boxes in the state the layout gives them.
        	if (device.total == 0) {
        		powerOffBox.setChecked(true);
        		powerOnBox.setChecked(false);
        		powerContinueBox.setChecked(false);
        	} else if (device.total == 1) {
        		powerOffBox.setChecked(false);
        		powerOnBox.setChecked(true);
        		powerContinueBox.setChecked(false);
        	} else if (device.total == 2) {
        		powerOffBox.setChecked(false);
        		powerOnBox.setChecked(false);
        		powerContinueBox.setChecked(true);
        	}
        } 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_plug_params);
		device = null;

		loadDevice();
		initViews();
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    }
    
    private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_plug_params_title);
		builder.setMessage(msg.toString());
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}
    
    /**
     * Type 1 sends the current limit and any other type sends the mode. Returns false without
     * sending when the device or the connection is missing; otherwise returns true when
     * sendCommand returns a non-negative result.
     */
    private boolean sendPlugParams(int type) {
    	boolean success = false;
    	
    	if (device == null || ActivityLiveView_v3.cameraConnection == null) return success;
    	
    	com.p2p.protocol.CommandMessage cmd = new com.p2p.protocol.CommandMessage();
    	if (type == 1) {
    		cmd.id = device.getId();
    		cmd.major = (short) device.getKind();
    		// A retry of 0 is sent as flag 2 with no payload. Any other value is sent as flag 1
    		// with pad 4 and a payload of the four bytes produced by ByteUtils.intToBytes.
    		if (device.retry == 0) {
    			cmd.flag = 2;
    			cmd.pad = 0;
    		} else {
    			cmd.flag = 1;
    			cmd.pad = 4;
    			cmd.setPayload(ByteUtils.intToBytes((device.retry)));
    		}
    	} else {
    		cmd.id = device.getId();
    		cmd.major = (short) device.getKind();
    		cmd.flag = 0;
    		cmd.pad = 1;
    		// The mode goes out as one byte in body[0], matching pad 1.
    		cmd.body[0] = (byte) device.total;
    	}
    	
    	byte[] payload = cmd.toBytes();
	    int result = ActivityLiveView_v3.cameraConnection.sendCommand(313, payload, payload.length);
		if (result >= 0) {
			success = true;
		}
		return success;
    }
    
    /**
     * Returns without showing anything when there is no device or connection.
     */
    private void confirmSave() {    	
    	if (device == null || ActivityLiveView_v3.cameraConnection == null) return;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_plug_params_title);
		builder.setMessage(getString(R.string.txt_plug_save_confirm).toString());
		// The OK label sits on the negative button and Cancel on the positive one, so the labels,
		// not the button roles, decide which one saves.
		builder.setNegativeButton(R.string.btn_ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int max = 0;
					int type = 1;
					
					String current = currentEdit.getText().toString().trim();
					if (current.isEmpty()) {
						showMessage(IPCSettingPlugParams.this.getString(R.string.txt_plug_current_text_empty));
						return;
					} else {
						// Accepted range is 10 to 8000: "50" passes, "5" shows the too-small
						// message and "9000" the too-big one. Each message ends the handler before
						// anything is sent.
						max = Integer.valueOf(currentEdit.getText().toString());
						if (max < 10) {
							showMessage(IPCSettingPlugParams.this.getString(R.string.txt_plug_max_current_too_small));
							return;
						} else if (max > 8000) {
							showMessage(IPCSettingPlugParams.this.getString(R.string.txt_plug_max_current_too_big));
							return;
						}
					}
					
					// Only changed values are sent. retry is updated before the call because
					// sendPlugParams reads it from the device. If this send fails, the mode step
					// is skipped, but device.retry keeps the new value.
					if (max != device.retry) {
						device.retry = max;
						boolean success = sendPlugParams(1);
						if (success == false) {
							return;
						}
					}
					
					// With no box checked the mode falls through to 2.
					if (powerOffBox.isChecked()) {
						type = 0;
					} else if (powerOnBox.isChecked()) {
						type = 1;
					} else {
						type = 2;
					}
					
					if (type != device.total) {
						device.total = type;
						// The result of this send is not checked.
						sendPlugParams(0);
					}
				}
			});
		builder.setPositiveButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
    }
    
	/**
	 * One listener serves the buttons and the boxes. Each box click forces exactly one box to be
	 * checked, so the three boxes act like a radio group.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_btn_back:
				ActivityMain.vibrator.vibrate(150L);
				Intent intent = new Intent();
				// Leaves with result code 0 and an empty Intent, whether or not anything was sent.
				IPCSettingPlugParams.this.setResult(0, intent);
				IPCSettingPlugParams.this.finish();
				break;
			case R.id.tv_btn_save:
				ActivityMain.vibrator.vibrate(150L);
				confirmSave();
				break;
			case R.id.chk_power_off:
				ActivityMain.vibrator.vibrate(150L);
				powerOffBox.setChecked(true);
				powerOnBox.setChecked(false);
				powerContinueBox.setChecked(false);
				break;
			case R.id.chk_power_on:
				ActivityMain.vibrator.vibrate(150L);
				powerOffBox.setChecked(false);
				powerOnBox.setChecked(true);
				powerContinueBox.setChecked(false);
				break;
			case R.id.chk_power_continue:
				ActivityMain.vibrator.vibrate(150L);
				powerOffBox.setChecked(false);
				powerOnBox.setChecked(false);
				powerContinueBox.setChecked(true);
				break;
			}
		}
	};
}
