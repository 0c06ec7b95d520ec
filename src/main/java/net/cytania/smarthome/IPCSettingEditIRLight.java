/*
 * Edits one IR-light entry taken from IPCSettingRemoteCtrl.devices by the index passed in the
 * intent. Save renames the entry and sends its bytes as command 136. Delete, after confirmation,
 * sends the entry's id as command 134 and sets RESULT_OK. Both paths start a thread that closes
 * the activity about one second later, whatever the camera answers. The activity listens on
 * ActivityLiveView_v3.cameraConnection. onResponse hands each reply to deviceHandler, which
 * rebuilds the schedule list on 119, marks a trained entry on 153 and handles 101.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class IPCSettingEditIRLight extends Activity implements ResponseListener {

	private Button backButton = null;
	private Button saveButton = null;
	private TextView titleView = null;
	private Button deleteButton = null;
	private EditText nameEdit = null;
	private TextView modelView  = null;
	String [] models = null;
	/**
	 * Stays null when no index extra is given; bindViews dereferences it, so onCreate needs a
	 * valid index.
	 */
	private CommandFrame device = null;
	private int deviceIndex = -1;
	private int unusedA = 0;
	private int unusedB = 0;

	/**
	 * Shared by the save and delete paths; the closing thread dismisses it.
	 */
	private ProgressDialog progressDialog=null;	

	
	/**
	 * Shared by the back, close, save and delete buttons; each click vibrates for 150 ms first.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick( View v ) {
			int id = v.getId();
			switch( id ) {
			// Both ids fall through to the same path, which removes the listener and then closes.
			case R.id.btn_back:
			case R.id.btn_close:
				((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(150);
				unregisterListener();
				finish();
				break;
			case R.id.btn_save:
				((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(150);

				// A blank name keeps the current name and shows no progress dialog, but the
				// closing thread below still runs.
				if(  "".equals(nameEdit.getText().toString().trim())){
					device.setName( device.getName() );
					
				}else{
					progressDialog = ProgressDialog.show(IPCSettingEditIRLight.this, null, getString(R.string.settings_saving));
					
				}
				// The activity closes about one second after the click. This is in finally, so an
				// interrupted sleep still closes it.
				new Thread()
				{
					public void run()
					{
						try{
							sleep(1000);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						finally
						{							
							if( progressDialog != null )
								progressDialog.dismiss();
							finish();
						}
					}
				}
				.start();
				
				// The trimmed text is only used for the check. The untrimmed text is stored, so "
				// Lamp " keeps its spaces.
				if( !"".equals(nameEdit.getText().toString().trim()) )
					device.setName( nameEdit.getText().toString() );

				if( device != null && ActivityLiveView_v3.cameraConnection != null ) {
					byte [] data = device.toBytes();
					// 136: store the edited device
					if( ActivityLiveView_v3.cameraConnection.sendCommand( 136, data, data.length ) < 0 ) {
						// A negative return from sendCommand counts as failure: IOS_Dialog opens
						// and the listener is removed.
						startActivity( new Intent( IPCSettingEditIRLight.this, IOS_Dialog.class ) );
						unregisterListener();
					}
				}

				break;
			case R.id.btn_del:	
				((Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(150);

				if( device != null ) {
					// A final copy so that the dialog callback still deletes this entry even if
					// device changes later.
					final CommandFrame d = device;
					StringBuffer sb = new StringBuffer();
					// The message is the tips_del2 text followed by " 'Name' ?", for example ...
					// 'Lamp' ?.
					sb.append(getText(R.string.tips_del2)).append(" '").append(d.getName()).append("' ?");
					
					// The negative button is labelled yes and performs the delete; the positive
					// button is labelled no and does nothing.
					new AlertDialog.Builder(IPCSettingEditIRLight.this).setTitle(getText(R.string.tips_del1)).setMessage(sb.toString()).setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							progressDialog = ProgressDialog.show(IPCSettingEditIRLight.this, null, getString(R.string.del_remote_tip));
							new Thread()
							{
								public void run()
								{
									try
									{
										sleep(1000);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
									finally
									{							
										progressDialog.dismiss();
										finish();
									}
								}
							}
							.start();

							if( ActivityLiveView_v3.cameraConnection != null ) {
									// An 8-byte frame with the id's int bytes at offset 0 and
									// zeros after them.
									byte [] data = new byte[8];
									Arrays.fill( data, (byte)0 );
									byte [] tmp = ByteUtils.intToBytes(d.getId());
									System.arraycopy( tmp, 0, data, 0, tmp.length );							
									// 134: delete the device by id
									if( ActivityLiveView_v3.cameraConnection.sendCommand( 134, data, data.length ) < 0 ) {
										startActivity( new Intent( IPCSettingEditIRLight.this, IOS_Dialog.class ) );
										unregisterListener();
									}
									Intent intent = new Intent();
									// RESULT_OK is set whenever a connection exists, whatever
									// sendCommand returned.
									IPCSettingEditIRLight.this.setResult(Activity.RESULT_OK, intent);						 
							}		
						}
					}).setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
				}
				break;
			}
		}
	};
	/**
	 * A missing extra gives -1 and leaves device unset. An index past the end of the array throws.
	 */
	protected void loadDevice() {
		Intent intent = getIntent();
		int index = intent.getIntExtra( "intent_smartdevice_index", -1 );
		if( index >= 0 ) {
			device = IPCSettingRemoteCtrl.devices[index];
		}
	}
	
	private Handler deviceHandler = new Handler() {
		public void handleMessage(Message msg) {
			byte [] data = null;
			SessionHeader sh = null;
			if (msg.getData() != null)
				data = msg.getData().getByteArray("data");
			
			switch( msg.what ) {
			// The old schedule list is always discarded first, so a failed parse leaves schedules
			// null.
			case 119: // schedule list of the device
				if( device != null ) {
					if( device.schedules != null ) {
						Iterator<AuthInfo> iter = device.schedules.iterator();
						while(iter.hasNext()){
							  AuthInfo tmp = iter.next();
						}
						device.schedules.clear();
						device.schedules = null;
					}

					try {
						ReplyHeader rh = new ReplyHeader( data );
						// The header's timestamp field is read as the entry count. A value of 0 or
						// above 100 leaves schedules null, and a negative value gives an empty
						// list.
						int rssi = rh.getTimestamp();
						if( rssi != 0 && rssi <= 100 ) {
							device.schedules = new ArrayList<AuthInfo>();
							// The count is capped by the payload size. With 132 bytes, (132-12)/40
							// = 3, so a header that says 5 still reads only 3 entries.
							int count = Math.min( rssi, ( data.length - 12 ) / ( 10 * 4 ) );
							for( int i = 0 ; i < count ; i++ ) {
								// 12-byte header followed by 40-byte entries
								AuthInfo schedule = new AuthInfo( data, 0 + 12 + i * 10 * 4 );
								device.schedules.add(schedule);
							}
						}
					} catch( Exception e ) {
						// Any parse error, including a null payload, is printed. Entries added
						// before the error stay in the list.
						System.out.println( "Exception: "+ e );
					}

				}
				break;
			case 153: // result of training a button
				// The header's timeout field carries the result code, and zero means success. The
				// entry is matched by sessionId, and its schedule by ackNumber.
				sh = new SessionHeader( data, 0 );
				if (sh.timeout == 0) {
					if ( sh.sessionId == device.getId() ) {
						Iterator<AuthInfo> iter = device.schedules.iterator();  
						while(iter.hasNext()){
								  AuthInfo schedule = iter.next();
								  // Only the first schedule whose timestamp matches is marked as
								  // trained (kind 0x01).
								  if (schedule.timestamp == sh.ackNumber) {
									  schedule.kind = 0x01;
									  break;
								  }
						}				
						AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditIRLight.this);
						builder.setMessage(R.string.txt_train_button_ok);
						builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}								
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditIRLight.this);
					// The failure text ends with the code, for example "... ret 3".
					builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + sh.timeout);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}

				break;
			// Opens IOS_Dialog and stops listening for replies.
			case 101:
				startActivity( new Intent( IPCSettingEditIRLight.this, IOS_Dialog.class ) );
				unregisterListener();
				break;
			}
			super.handleMessage(msg);
		}
	};
		
	@Override	
	public void onResponse( int reason, Object sender, byte [] data ) {
		Message msg = deviceHandler.obtainMessage();
		msg.what = reason;
		msg.obj = sender;
		if( data != null ) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		deviceHandler.sendMessage(msg);
	}
	
	/**
	 * Needs device and models to be set already, which is why onCreate calls loadDevice and reads
	 * models before this. The model label always shows the first entry of the list.
	 */
	protected void bindViews() {
		// The back text view at btn_back shares clickListener, so tapping it closes the activity
		// just like btn_close.
		titleView = (TextView) findViewById(R.id.btn_back);
		titleView.setTypeface(ActivityMain.cytaniaTypeface);
		titleView.setOnClickListener(clickListener);

		backButton = (Button) findViewById(R.id.btn_close);
		saveButton = (Button) findViewById(R.id.btn_save);			
		deleteButton = (Button) findViewById(R.id.btn_del);

		backButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);				
		deleteButton.setOnClickListener(clickListener);

		nameEdit = (EditText) findViewById(R.id.et_name);
		nameEdit.setText(device.getName());
		modelView = (TextView) findViewById(R.id.tv_model);
		modelView.setText(models[0]);

		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {                     
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {                     
				// On Done the field loses focus and the keyboard is hidden. Returning false leaves
				// the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {                     
					nameEdit.clearFocus();
					IBinder imm = nameEdit.getWindowToken();
					InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mInputMethodManager.hideSoftInputFromWindow(imm,  InputMethodManager.HIDE_NOT_ALWAYS);
					}                     
					return false;                     
				}                     
		});

	}

	/**
	 * Does nothing when there is no camera connection; unregisterListener follows the same rule.
	 */
	protected void registerListener() {
		if( ActivityLiveView_v3.cameraConnection == null )
			return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		if( ActivityLiveView_v3.cameraConnection == null )
			return;
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this screen is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		setContentView(R.layout.ipc_setting_edit_irlight);
		// Cleared first so that a missing index extra leaves device null.
		device = null;
		loadDevice();
		models = getResources().getStringArray(R.array.MODEL_IR_LIGHT_LIST);
		bindViews();
		registerListener();
	}

	@Override
	protected void onDestroy() {
		// Removing again is harmless when the close and delete paths have already removed the
		// listener.
		unregisterListener();
		super.onDestroy();
	}
}
