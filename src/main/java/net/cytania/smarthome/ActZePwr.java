/*
 * Displays power-meter readings for named outlets reported by a CameraConnection and switches the
 * selected outlet on or off. onCreate looks up the connection in ActivityMain.devices from the
 * Intent extra "index", registers as its response listener and sends request 8209, which onResume
 * repeats. Replies go through onResponse to messageHandler, which splits a category 8209 reply
 * into name and hex-data pairs, refills the spinner and restores the earlier choice. Selecting a
 * name feeds its hex string to showData, and the toggle sends command 8465 carrying that name and
 * an on/off word.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ActZePwr extends Activity implements ResponseListener {
	protected TextView voltageText;
	protected TextView currentText;	
	protected TextView frequencyText;
	protected TextView powerFactorText;
	protected TextView activePowerText;
	protected TextView apparentPowerText;
	protected TextView mainEnergyText;
	protected ToggleButton powerToggle;
	protected Button refreshButton;
			
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	/**
	 * Names shown in the spinner, filled in step with deviceEntries so position n in both lists is
	 * the same outlet; emptied by each new request.
	 */
	private ArrayList<String> deviceNames = new ArrayList();
	/**
	 * Raw "name##hexdata" entries from the last 8209 reply.
	 */
	private ArrayList<String> deviceEntries = new ArrayList();
	private int index = -1;
	private CameraConnection device = null;
	/**
	 * Last chosen outlet name, kept so refreshSpinner can reselect it after a reply rebuilds the
	 * list; compared ignoring case.
	 */
	private String selectedName = null;
	
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			requestPowerData(0);
		}
	};  
	
	private void bindViews() {
		spinner				= (Spinner)findViewById(R.id.spinner1);
		voltageText			= (TextView)findViewById(R.id.zVoltage);
		currentText			= (TextView)findViewById(R.id.zCurr);
		frequencyText		= (TextView)findViewById(R.id.zFreq);
		powerFactorText		= (TextView)findViewById(R.id.zPwrFact);
		activePowerText		= (TextView)findViewById(R.id.zActPwr);		
		apparentPowerText	= (TextView)findViewById(R.id.zAppPwr);		
		mainEnergyText		= (TextView)findViewById(R.id.zMainEng);		
		refreshButton		= (Button)findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(refreshClickListener);		
		powerToggle			= (ToggleButton)findViewById(R.id.toggleButtonPwr);	
		powerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// An empty name list means no reply has arrived since the last request, so there
				// is no outlet to address.
				if(deviceNames.isEmpty())
					return;
				ByteArrayBuffer request = new ByteArrayBuffer(24);	
				byte[] onState = {1, 0, 0, 0};
				byte[] offState = {0, 0, 0, 0};
				byte[] zero = {0x00};
				request.append(spinner.getSelectedItem().toString().getBytes(), 0, spinner.getSelectedItem().toString().getBytes().length);
				Log.v("", "dev_list.getSelectedItem().toString() => " + spinner.getSelectedItem().toString());
				// pad the name to 20 bytes
				for (int i = spinner.getSelectedItem().toString().getBytes().length ; i < 20 ; i++)
					request.append(zero, 0, 1);
				// For "Plug1" the payload is 5 name bytes, 15 zero bytes and the 4-byte state, 24
				// bytes in all; a name of 20 bytes or more gets no padding and lengthens the
				// payload. Names are encoded in the platform default charset.
				if(isChecked)
					request.append(onState, 0, 4);
				else
					request.append(offState, 0, 4);
				device.sendCommand(8465, request.toByteArray(), request.toByteArray().length);
			}
		});		
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

		public void  	onItemSelected(AdapterView parent, View view, int position, long id){
				// An empty list or blank name resets every field to dashes.
				if(deviceNames.isEmpty() || parent.getSelectedItem().toString().length() == 0){
					showData("", "");
					return;
				}
				selectedName = parent.getSelectedItem().toString();
				for(String item : deviceEntries){
					String[] tmp = item.trim().split("##");
					// The name part of each entry is matched ignoring case and the first match
					// supplies the hex string; with no match the fields keep their old values.
					if(tmp[0].equalsIgnoreCase(parent.getSelectedItem().toString())){
				 		showData(tmp[0], tmp[1]);
				 		break;
					}
				}
		}
		
		public void  	onNothingSelected(AdapterView parent){
			Toast.makeText(ActZePwr.this, "您沒有選擇任何項目", Toast.LENGTH_LONG).show(); 
		}
	});		
	
	}

	/**
	 * Rebuilds the adapter from deviceNames, then searches deviceEntries for selectedName; because
	 * both lists are filled together, the position found there is the spinner position, and
	 * setSelection lets onItemSelected redraw the readings.
	 */
	private void refreshSpinner(){	
		adapter = new ArrayAdapter(this,android.R.layout.simple_gallery_item, deviceNames);
		spinner.setAdapter(adapter);
		if(selectedName != null){
			int index = 0;
			for(String item : deviceEntries){
				String[] name = item.trim().split("##");
				if(name[0].equalsIgnoreCase(selectedName)){
					spinner.setSelection(index, true);
					return;
				}
				++index;
			}
		}
	}

	@Override
	public void onResponse(int categoryID, Object callerObj, byte[] resp) {
		// Moves the reply onto messageHandler's thread, with the category in what and the bytes
		// under the key "data" that handleMessage reads back.
		Message msg = messageHandler.obtainMessage();
		msg.what = categoryID;
		msg.obj = callerObj;
		if (resp != null) {
			String response = new String(resp);
			Bundle databundle = new Bundle();
			databundle.putByteArray("data", resp);
			msg.setData(databundle);
		}

		messageHandler.sendMessage(msg);
	}
	
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle databundle = msg.getData();
			if (databundle != null)
				data = databundle.getByteArray("data");
			
			System.out.println("====ActZePwr handler, msg.what=" + msg.what);
			// A reply "A##0123...&&B" yields entries "A##0123..." and "B": the first adds name A,
			// the second has no "##" part and only resets the fields to dashes before the loop
			// continues.
			if (msg.what == 8209){
				String reply = new String(data);
				Log.v("ZE_GET_POWER_METER", reply.trim());

				String[] entries = reply.trim().split("&&");
				if(entries.length > 0){
					deviceNames.clear();
					deviceEntries.clear();
					for (int i=0; i<entries.length; ++i) {
						String[] section = entries[i].trim().split("##");
						if(section.length > 1){
							deviceNames.add(section[0]);
							deviceEntries.add(entries[i]);
						} else {
							showData("", "");	
						}			
					}				 
					refreshSpinner();
				}							
			}				
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_act_ze_pwr);
		bindViews();
		
		index = this.getIntent().getIntExtra("index", -1);
		if (index >= 0) {
			device = ActivityMain.devices.get(index);
		}
		if(device != null){
			device.addIOCtrlListener(this);
			requestPowerData(0);
		}			

	}

	@Override
	protected void onDestroy() {
		if (device != null)
			device.removeIOCtrlListener(this);
		super.onDestroy();
	}
  
	@Override
	protected void onPause() {
		super.onPause();
		Log.v("ActZePwr", "onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("ActZePwr", "onResume");
		// Runs after onCreate and on every return to the screen, so the outlet list is fetched
		// anew each time it becomes visible.
		requestPowerData(0);
	}
		
	// Fill the meter fields from the hex string; dashes when there is no data
	public void showData(String name, String data){		
		Log.v("fillData", name + ":" + data);
		if(name.length() == 0 || data.length() == 0){
			voltageText.setText("--");
			currentText.setText("--");
			frequencyText.setText("--");		
			powerFactorText.setText("--");	
			activePowerText.setText("--");
			apparentPowerText.setText("--");
			mainEnergyText.setText("--");
		}else{
			float value;
			
			// Each reading is a fixed slice of hex digits divided by 100: "5A3C" in characters 0
			// to 3 is 23100, shown as 231.00V. The string needs at least 40 characters or
			// substring throws.
			value = ((float) Integer.parseInt(data.substring(0, 4), 16)) / 100;
			voltageText.setText(String.format("%.2f", value)+"V");
			value = ((float) Integer.parseInt(data.substring(4, 8), 16)) / 100;		
			currentText.setText(String.format("%.2f", value)+"A");
			value = ((float) Integer.parseInt(data.substring(8,12), 16)) / 100;
			frequencyText.setText(String.format("%.2f", value)+"Hz");
			// Power factor is only two hex digits, so it ranges from 0.00 to 2.55.
			value = ((float) Integer.parseInt(data.substring(12,14), 16)) / 100;
			powerFactorText.setText(String.format("%.2f", value));		
			// Eight hex digits go through Integer.parseInt, so values of 80000000 hex or more
			// exceed int range and throw NumberFormatException.
			value =  ((float) Integer.parseInt(data.substring(14,22), 16)) / 100;
			activePowerText.setText(String.format("%.2f", value)+"W");		
			value = ((float) Integer.parseInt(data.substring(22,30), 16)) / 100;
			apparentPowerText.setText(String.format("%.2f", value)+"VA");
			
			// Energy takes 12 hex digits when the string is longer than 40 characters and 10
			// otherwise, divided by 1000 and shown with three decimals; a 41-character string
			// takes the 12-digit branch and needs 42.
			if(data.length() > 40)
				value = ((float) Long.parseLong(data.substring(30,42), 16)) / 1000;
			else
				value = ((float) Long.parseLong(data.substring(30,40), 16)) / 1000;		
			mainEnergyText.setText(String.format("%.3f", value)+"KW");				
		}
	}	
	
	// 要求電量資料
	private int requestPowerData(int devID) {
		// Clearing deviceNames first makes the toggle ignore changes until the reply refills the
		// list.
		deviceNames.clear();
		byte[] request = new byte[8];	
		for (int i=0 ; i<request.length ; i++)
			request[i] = 0x00;
		// Returns 0 without sending when there is no connection, and 1 once the 8-byte zero
		// request is sent.
		if (device == null)
			return 0;
		device.sendCommand(8209, request, request.length);
		return 1;
	}	
}
