/*
 * Shows a TV remote keypad for one device taken from ActivityMain.devices at the intent's index,
 * and turns each key press into a command packet for that device. onCreate sets the layout, wires
 * the keys through bindViews, then looks up the device and closes the activity when none is found.
 * clickListener builds the packet from devId, a key code and zero padding, and hands it to the
 * device's sendCommand as command 155. A separate long-press listener flips learningMode between 0
 * and 1 and updates the status text and learn button to match.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import org.apache.http.util.ByteArrayBuffer;

public class ActTVControl_v3 extends Activity {
	protected ImageButton powerButton;
	protected ImageButton tvChUpButton;
	protected ImageButton tvChDownButton;
	protected ImageButton tvVolUpButton;
	protected ImageButton tvVolDownButton;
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
	ScrollView  scrollView ;
	protected Button learnButton;
	protected TextView statusText;
	
	/**
	 * Stays -1 when the intent carries no "index" extra, and onCreate then skips the device
	 * lookup.
	 */
	private int index = -1;
	private int devId = -1;
	private CameraConnection device = null;
	private String sectionRfid = "";
	/**
	 * 0 means operating mode and 1 means learning mode; only the long-press listener changes it.
	 */
	private int learningMode = 0;
	
	/**
	 * Must run after setContentView, because findViewById searches the layout set there. All
	 * fifteen keys share clickListener, which tells them apart by view id.
	 */
	private void bindViews() {
		
		scrollView 			= (ScrollView)findViewById(R.id.scrollView);
		powerButton			= (ImageButton)findViewById(R.id.power);
		tvChUpButton		= (ImageButton)findViewById(R.id.tv_ch_up);
		tvChDownButton		= (ImageButton)findViewById(R.id.tv_ch_down);
		tvVolUpButton		= (ImageButton)findViewById(R.id.tv_vol_up);
		tvVolDownButton		= (ImageButton)findViewById(R.id.tv_vol_down);
		tv1Button			= (Button)findViewById(R.id.tv1);
		tv2Button			= (Button)findViewById(R.id.tv2);
		tv3Button			= (Button)findViewById(R.id.tv3);
		tv4Button			= (Button)findViewById(R.id.tv4);
		tv5Button			= (Button)findViewById(R.id.tv5);
		tv6Button			= (Button)findViewById(R.id.tv6);
		tv7Button			= (Button)findViewById(R.id.tv7);
		tv8Button			= (Button)findViewById(R.id.tv8);
		tv9Button			= (Button)findViewById(R.id.tv9);
		tv0Button			= (Button)findViewById(R.id.tv0);

		powerButton.setOnClickListener(clickListener);
		tvChUpButton.setOnClickListener(clickListener);
		tvChDownButton.setOnClickListener(clickListener);
		tvVolUpButton.setOnClickListener(clickListener);
		tvVolDownButton.setOnClickListener(clickListener);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_v3);
		bindViews();
		
		// Get data from the incoming intent
		Intent intent = getIntent();
		// Missing int extras fall back to -1. A missing section_rfid gives null, which the log
		// line prints as "null".
		index = intent.getIntExtra("index", -1);		
		devId = intent.getIntExtra("devID", -1);
		sectionRfid = intent.getStringExtra("section_rfid");
		Log.v("ActTVControl", "section_rfid=" + sectionRfid);

		// Get the specified device by index.
		if (index >= 0) {
			device = ActivityMain.devices.get(index);
		}
		// device stays null when index is negative. finish() does not end onCreate early, but no
		// code follows it here.
		if(device == null) {
			finish(); // Close the Activity if the device can't be found
		}
	}
	
	/**
	 * Each long press swaps mode, status text, text colour and button label together, so the three
	 * views always match learningMode. The status text turns mostly red in learning mode and
	 * mostly blue otherwise. Returning true consumes the long press, so no ordinary click is
	 * delivered for it.
	 */
	private View.OnLongClickListener learningLongClickListener = new View.OnLongClickListener() {
		 
		public boolean onLongClick(View view) {
			if (learningMode == 0) {
				statusText.setText(getString(R.string.txt_learning_mode));
				statusText.setTextColor(0xeeff1111);
				learnButton.setText(getString(R.string.btn_quit_learning));
				learningMode = 1;
			} else {
				statusText.setText(getString(R.string.txt_op_mode));
				statusText.setTextColor(0xee1111ff);
				learnButton.setText(getString(R.string.btn_into_learning));
				learningMode = 0;
			}
			 view.playSoundEffect(SoundEffectConstants.CLICK);		
		        
				((Vibrator) getApplication().getSystemService(getApplication().VIBRATOR_SERVICE)).vibrate( 250 );
				
		        Log.v("tv", "Learning");
		        
		    return true;
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
    		
    		view.playSoundEffect(SoundEffectConstants.CLICK);		
	        
			((Vibrator) getApplication().getSystemService(getApplication().VIBRATOR_SERVICE)).vibrate( 250 );			
			
			Log.i("devid", "devid=" + devId);
			// Packet layout is devId (4 bytes), the key code, then 12 zero bytes. Power, channel
			// and volume keys reach 4+4+4+12 = 24 bytes, matching the initial capacity. Digit keys
			// reach 20 bytes.
			ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(24);
        	int fixData2 = -1;		// key code, -1 when the view has none
    		byte[] fixdata0 = {0x00};	
        	
			// devId always comes first, so a missing "devID" extra sends -1 here.
			byteArrayBuffer.append(ByteUtils.intToBytes(devId), 0, 4);

			// Power, channel and volume keys send their code twice
			switch(view.getId()) {

            	case R.id.power:
            		fixData2 = 5;
            		Log.i("TV", "Power On");
            		byteArrayBuffer.append(ByteUtils.intToBytes(fixData2), 0, 4);
	                break;
            	case R.id.tv_ch_up:	                
	                	fixData2 = 1; 
	                	Log.i("TV", "tvChUp");
						byteArrayBuffer.append(ByteUtils.intToBytes(fixData2), 0, 4);						
		                break;	                
	            case R.id.tv_ch_down:
	            	fixData2 = 3; 
	            	Log.v("TV", "tvChDown");
	            	byteArrayBuffer.append(ByteUtils.intToBytes(fixData2), 0, 4);
	                break;	                
	            case R.id.tv_vol_up:
            		fixData2 = 4; 
            		Log.v("TV", "tvVolUp");	
					byteArrayBuffer.append(ByteUtils.intToBytes(fixData2), 0, 4);						
	                break;	                
	            case R.id.tv_vol_down:
            		// Code 0 still passes the fixData2 >= 0 check below, so volume down is
            		// appended twice like the other arrow keys.
            		fixData2 = 0;
            		Log.v("TV", "tvVolDown");	
					byteArrayBuffer.append(ByteUtils.intToBytes(fixData2), 0, 4);						
	                break;
	            case R.id.tv1:
            		fixData2 = 7; 
            		Log.i("TV", "1");
	                break;
	            case R.id.tv2:
            		fixData2 = 8; 
            		Log.i("TV", "2");
	                break;
	            case R.id.tv3:
            		fixData2 = 9; 
            		Log.v("TV", "3");
	                break;
	            case R.id.tv4:
            		fixData2 = 10; 
            		Log.v("TV", "4");
	                break;
	            case R.id.tv5:
            		fixData2 = 11; 
            		Log.v("TV", "5");
	                break;
	            case R.id.tv6:
            		fixData2 = 12; 
            		Log.v("TV", "6");
	                break;
	            case R.id.tv7:
            		fixData2 = 13; 
            		Log.v("TV", "7");
	                break;
	            case R.id.tv8:
            		fixData2 = 14; 
            		Log.v("TV", "8");
	                break;
	            case R.id.tv9:
            		fixData2 = 15; 
            		Log.v("TV", "9");
	                break;
	            case R.id.tv0:
            		fixData2 = 17; 
            		Log.v("TV", "0");
	                break;
	            default:
	                break;
			}
		    
			// Each key's code is added here once more. For key 5 (code 11) this is the only copy,
			// giving 4+4+12 = 20 bytes. For channel up (code 1) it is the second copy, giving 24
			// bytes. A view with no matching case keeps -1 and sends only devId plus padding, 16
			// bytes.
			if (fixData2 >= 0)
				byteArrayBuffer.append(ByteUtils.intToBytes(fixData2), 0, 4);

			// Twelve zero bytes always close the packet, whatever key was pressed.
			for (int i=0;i<12;i++)
				byteArrayBuffer.append(fixdata0, 0, 1);

			// The length argument is the full packet size built above.
			device.sendCommand(155, byteArrayBuffer.toByteArray(), byteArrayBuffer.toByteArray().length);
		}
    };
}
