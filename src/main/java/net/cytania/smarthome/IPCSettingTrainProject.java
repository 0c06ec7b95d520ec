/*
 * Shows a screen for teaching an appliance's remote buttons through the shared camera connection
 * and for saving the appliance's name. onCreate finds the appliance whose id came in the intent,
 * binds the views, registers this activity as a listener and sends command 118 to ask for the
 * button list. Replies reach onResponse and are posted to messageHandler. The handler rebuilds the
 * appliance's schedules list on reply 119, or marks a button as trained on reply 153. Button
 * clicks look up the entry by command code and offer training (152) or playback (155), and save
 * sends the renamed appliance (136).
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.ReplyHeader;
import com.p2p.protocol.IntEncoder;
import com.p2p.protocol.SessionHeader;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements ResponseListener so the connection can deliver raw replies, which are posted to
 * messageHandler before any views or dialogs are touched.
 */
public class IPCSettingTrainProject extends Activity implements ResponseListener
{
	private TextView backTextView  = null;
	private TextView saveTextView = null;
	private Typeface iconTypeface = null;
	/**
	 * Holds -1 only until onCreate reads the intent extra, which falls back to 0 when the extra is
	 * absent.
	 */
	private int deviceId = -1;
	/**
	 * The appliance object held in the connection's projectorItems. This screen rewrites its
	 * schedules, entry kinds and name in place, so other holders of that list see the changes.
	 */
	private CommandFrame currentDevice = null;
	private AuthInfo selectedCommand = null;
	/**
	 * Kept in a field because the dialog button callbacks run after onClick has returned, and they
	 * read the code from here.
	 */
	private int selectedButtonCode;
	
	ImageButton powerOnButton;
	ImageButton powerOffButton;
	ImageButton muteButton;
	ImageButton menuButton;
	ImageButton sourceButton;
	ImageButton projectorBackButton;
	ImageButton autoButton;
	ImageButton pauseButton;
	ImageButton brightButton;
	ImageButton volumeUpButton;
	ImageButton volumeDownButton;
	ImageButton zoomInButton;
	ImageButton zoomOutButton;
	Button leftButton;
	Button rightButton;
	Button upButton;
	Button downButton;
	Button okButton;
	private EditText remoteTextField;
	
	/**
	 * Sends command 152 with a SessionHeader whose sessionId is the device and whose ackNumber is
	 * the button code. The result comes back later as reply 153, which messageHandler handles.
	 */
	private void trainButton(int commandCode)
	{
		SessionHeader header = new SessionHeader();
		header.sessionId = deviceId;
		header.ackNumber = commandCode;
		byte[] request = header.toBytes();

		// 152: train the button
		if (ActivityLiveView_v3.cameraConnection.sendCommand(152, request, request.length) < 0)
		{
			Intent intent = new Intent(this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}
	
	/**
	 * Sends command 155 with a 24-byte payload: the device id, then the command code written
	 * twice, then 12 zero bytes (4 + 4 + 4 + 12 = 24).
	 */
	private void playTrainedSound(int commandCode)
	{
		ByteArrayBuffer bab = new ByteArrayBuffer(24);
		byte b[] = new byte[1];
		b[0] = 0;
		bab.append(ByteUtils.intToBytes(deviceId), 0, 4);
		bab.append(ByteUtils.intToBytes(commandCode), 0, 4);
		bab.append(ByteUtils.intToBytes(commandCode), 0, 4);		
		// Bottom padding
		for (int i=0; i < 12; i++)
			bab.append(b, 0, 1);
		
		// 155: play the trained button
		if (ActivityLiveView_v3.cameraConnection.sendCommand(155, bab.toByteArray(), bab.toByteArray().length) < 0)
		{
			Intent intent = new Intent(this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}
	
	/**
	 * Maps a view id to the button code that is matched against AuthInfo.timestamp, for example
	 * btn_pjt_vol_inc gives 16. Any other id gives -1.
	 */
	private int getCommandCode(int resourceId)
	{
		switch (resourceId)
		{
			case R.id.btn_power_on:
				return 0;
			case R.id.btn_power_off:
				return 1;
			case R.id.btn_pjt_vol_inc:
				return 16;
			case R.id.btn_pjt_vol_dec:
				return 17;
			case R.id.btn_pjt_mute:
				return 18;
			case R.id.btn_pjt_menu:
				return 9;
			case R.id.btn_pjt_source:
				return 4;
			case R.id.btn_pjt_back:
				return 15;
			case R.id.btn_pjt_bright:
				return 21;
			case R.id.btn_pjt_auto:
				return 19;
			case R.id.btn_pjt_pause:
				return 20;			
			case R.id.btn_pjt_zoom_inc:
				return 7;
			case R.id.btn_pjt_zoom_dec:
				return 8;
			case R.id.btn_tv_up:
				return 11;
			case R.id.btn_tv_down:
				return 14;
			case R.id.btn_tv_left:
				return 12;
			case R.id.btn_tv_right:
				return 13;				
			case R.id.btn_tv_ok:
				return 10;
				
			default:
				return -1;
		}
	}
	
	/**
	 * Handles both header actions. Back detaches and closes without saving. Save validates the
	 * name, then asks for confirmation before sending.
	 */
	private View.OnClickListener onSaveOrBackClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btn_back:
					unregisterListener();
					finish();
							
					break;

				case R.id.tv_btn_save:
					// With no connection, save does nothing and gives the user no feedback.
					if (ActivityLiveView_v3.cameraConnection == null)
						return;
					
					// An empty name only shows a notice, and the screen stays open.
					if (remoteTextField.getText().toString().length() == 0)
					{
						AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(IPCSettingTrainProject.this);
						alertDialog1.setMessage(R.string.txt_name_empty);
						alertDialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface arg0, int arg1)
							{
							}
						});
						alertDialog1.show();
						return;
					}
					
					AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(IPCSettingTrainProject.this);
					alertDialog1.setTitle(getText(R.string.txt_save_appliance_title));
					alertDialog1.setMessage(R.string.txt_save_appliance);
					// In this dialog the negative button confirms the save and the positive button
					// cancels it.
					alertDialog1.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							// The listener is removed and the screen closed right after sending,
							// whatever the send result was.
							sendRemoteName();
							unregisterListener();
							finish();
						}
					});
					
					alertDialog1.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					});
					
					alertDialog1.create().show();
					
					break;
			}
		}
	};

	/**
	 * Ignores clicks until reply 119 has filled currentDevice.schedules. It then finds the entry
	 * whose timestamp equals the button's code and opens a dialog chosen by whether that entry is
	 * trained.
	 */
	private View.OnClickListener onCommandClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (currentDevice == null || ActivityLiveView_v3.cameraConnection == null || currentDevice.schedules == null)
				return;
	        
			Integer tag = (Integer) v.getTag();
	        v.playSoundEffect(SoundEffectConstants.CLICK);
	        
	        Vibrator vibrator = (Vibrator) IPCSettingTrainProject.this.getApplication().getSystemService(Service.VIBRATOR_SERVICE);
	        vibrator.vibrate(150);
			
			// Cleared first so that an entry from an earlier click is never reused when this
			// button has no match.
			selectedCommand = null;
			selectedButtonCode = getCommandCode(v.getId());
			for (AuthInfo cmd : currentDevice.schedules)
			{
				if (cmd.timestamp == selectedButtonCode)
				{
					selectedCommand = cmd;
					break;
				}
			}
        	
			// A button with no matching entry in the list opens no dialog.
			if (selectedCommand == null)
				return;
			
        	AlertDialog.Builder alertDialog1 = null;
        	
        	// kind 1 marks a trained entry; a successful 153 reply sets this value.
        	if (selectedCommand.kind == 1)
        	{
        		// Button already trained
        		alertDialog1 = new AlertDialog.Builder(IPCSettingTrainProject.this);
        		alertDialog1.setTitle(getText(R.string.txt_train_button_title));
        		alertDialog1.setMessage(R.string.txt_train_button_trained);
        		alertDialog1.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface arg0, int arg1)
        			{
        				playTrainedSound(selectedButtonCode);
        			}
        		});
        		alertDialog1.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface arg0, int arg1)
        			{
        				trainButton(selectedButtonCode);
        			}
        		});
        		
        		alertDialog1.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
				{
        			@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						
					}
				});        			
        	}
        	else
        	{
	        	// Not trained command
        		alertDialog1 = new AlertDialog.Builder(IPCSettingTrainProject.this);
        		alertDialog1.setTitle(getText(R.string.txt_train_button_title));
        		alertDialog1.setMessage(R.string.txt_train_button);
        		alertDialog1.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface arg0, int arg1)
        			{
        				trainButton(selectedButtonCode);
        			}
        		});
        		
        		alertDialog1.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
				{
        			@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						
					}
				});
        	}

        	alertDialog1.create().show();
		}
	};
	
	/**
	 * Writes the text field into the shared appliance, serializes the whole object with toBytes
	 * and sends it as command 136. A negative send result shows err_send_io.
	 */
	private void sendRemoteName()
	{		
		if (currentDevice == null || ActivityLiveView_v3.cameraConnection == null)
			return;
		
		String name = remoteTextField.getText().toString();
		currentDevice.setName(name);
		
		byte[] deviceData = currentDevice.toBytes();
		// 136: save the appliance
		if (ActivityLiveView_v3.cameraConnection.sendCommand(136, deviceData, deviceData.length) < 0)
		{
			DialogHelper.showMessage(this, getResources().getString(R.string.err_send_io));
		}		
	}
	
	/**
	 * Must run after setContentView, because findViewById needs the inflated layout.
	 */
	protected void bindViews()
	{
		backTextView = (TextView)findViewById(R.id.btn_back);
		backTextView.setTypeface(ActivityMain.cytaniaTypeface);
		backTextView.setOnClickListener(onSaveOrBackClick);
		saveTextView = (TextView)findViewById(R.id.tv_btn_save);
		saveTextView.setTypeface(iconTypeface);
		saveTextView.setOnClickListener(onSaveOrBackClick);
		
		powerOnButton = (ImageButton) findViewById(R.id.btn_power_on);
		powerOffButton = (ImageButton) findViewById(R.id.btn_power_off);
		volumeUpButton = (ImageButton) findViewById(R.id.btn_pjt_vol_inc);
		volumeDownButton = (ImageButton) findViewById(R.id.btn_pjt_vol_dec);
		muteButton = (ImageButton) findViewById(R.id.btn_pjt_mute);
		menuButton = (ImageButton) findViewById(R.id.btn_pjt_menu);		
		sourceButton = (ImageButton) findViewById(R.id.btn_pjt_source);
		projectorBackButton = (ImageButton) findViewById(R.id.btn_pjt_back);
		zoomInButton = (ImageButton) findViewById(R.id.btn_pjt_zoom_inc);		
		zoomOutButton = (ImageButton) findViewById(R.id.btn_pjt_zoom_dec);
		leftButton = (Button) findViewById(R.id.btn_tv_left);
		rightButton = (Button) findViewById(R.id.btn_tv_right);
		upButton = (Button) findViewById(R.id.btn_tv_up);
		downButton = (Button) findViewById(R.id.btn_tv_down);
		okButton = (Button) findViewById(R.id.btn_tv_ok);
		pauseButton = (ImageButton) findViewById(R.id.btn_pjt_pause);
		autoButton = (ImageButton) findViewById(R.id.btn_pjt_auto);
		brightButton = (ImageButton) findViewById(R.id.btn_pjt_bright);
		
		powerOnButton.setOnClickListener(onCommandClick);
		powerOffButton.setOnClickListener(onCommandClick);
		volumeUpButton.setOnClickListener(onCommandClick);
		volumeDownButton.setOnClickListener(onCommandClick);
		muteButton.setOnClickListener(onCommandClick);
		menuButton.setOnClickListener(onCommandClick);
		sourceButton.setOnClickListener(onCommandClick);
		projectorBackButton.setOnClickListener(onCommandClick);
		zoomInButton.setOnClickListener(onCommandClick);
		zoomOutButton.setOnClickListener(onCommandClick);
		pauseButton.setOnClickListener(onCommandClick);
		autoButton.setOnClickListener(onCommandClick);
		brightButton.setOnClickListener(onCommandClick);
		leftButton.setOnClickListener(onCommandClick);
		rightButton.setOnClickListener(onCommandClick);
		upButton.setOnClickListener(onCommandClick);
		downButton.setOnClickListener(onCommandClick);
		okButton.setOnClickListener(onCommandClick);
		
		remoteTextField = (EditText) findViewById(R.id.remote_text);
		
		// The name is only filled in when onCreate found the appliance; otherwise the field keeps
		// its layout default.
		if (currentDevice != null)
			remoteTextField.setText(currentDevice.getName());		
	}
	
	/**
	 * Packs the reply type into what, the session into obj and the payload under "data". When buf
	 * is null, no bundle is attached and the handler reads data as null.
	 */
	@Override
	public void onResponse(int type, Object session, byte[] buf)
	{
		Message msg = messageHandler.obtainMessage();
    	msg.what = type;
		msg.obj = session;
		
		if (buf != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", buf);			
			msg.setData(bundle);
		}
		
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Created as a field of the activity, so it handles messages on the thread that built the
	 * activity. Dialogs and view updates therefore happen there.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte[] data = null;
			
			Bundle bData = msg.getData();			
			if (bData != null)
				data = bData.getByteArray("data");
			
	        switch (msg.what)
	        {
	        	// A 101 message opens IOS_Dialog and stops further replies from reaching this
	        	// screen; the activity itself is not finished here.
	        	case 101:
	        	{
	        		Intent intent = new Intent(IPCSettingTrainProject.this, IOS_Dialog.class);
					startActivity(intent);
					unregisterListener();
					
	        		
	        		break;
	        	}
	        	
				// Button list reply
				case 119:
				{
					if (currentDevice == null)
						break;
					
					if (currentDevice.schedules != null)
					{
						for (AuthInfo cmd : currentDevice.schedules)
						{
							cmd = null;
						}
						
						// The old list is dropped before parsing. If the reply then gives a count
						// of 0 or above 100, schedules stays null and every button click is
						// ignored.
						currentDevice.schedules.clear();
						currentDevice.schedules = null;
					}
					
					try
					{
						// The reply header's timestamp field carries the number of button entries
						// that follow.
						ReplyHeader header = new ReplyHeader(data);
						int count = header.getTimestamp();
						
						if (count == 0)
							return;
						
						if (count > 100)
							return;
						
						currentDevice.schedules = new ArrayList<AuthInfo>();
						for (int i = 0; i < count; i++)
						{
							// Entries are 40 bytes each and start after a 12-byte header, so entry
							// 0 is read at offset 12 and entry 2 at offset 92.
							AuthInfo info = new AuthInfo(data, 12 + (i * 40));
							currentDevice.schedules.add(info);
						}
					}
					catch (Exception exPacket)
					{
						// On a parse error, the list keeps the entries added before the failure.
						System.out.println("Exception: " + exPacket);
					}
					
					break;
				}
				
				// Train button reply
				case 153:
				{
					// A timeout of 0 means success. A non-zero value is shown to the user after "
					// ret ".
					SessionHeader sessionHeader = new SessionHeader(data, 0);
					if (sessionHeader.timeout == 0)
					{
						// Success
						if (sessionHeader.sessionId == deviceId)
						{
							// Marking the entry means the next click on that button offers play or
							// retrain instead of first training.
							for (AuthInfo cmd : currentDevice.schedules)
							{
								if (cmd.timestamp == sessionHeader.ackNumber)
								{
									cmd.kind = 1;
									break;
								}
							}
							
							AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(IPCSettingTrainProject.this);
							alertDialog1.setMessage(R.string.txt_train_button_ok);
							alertDialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface arg0, int arg1)
								{
								}
							});
							alertDialog1.show();
						}
					}
					else
					{
						// Failed
						AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(IPCSettingTrainProject.this);
						alertDialog1.setMessage(getString(R.string.txt_train_button_failed) + " ret " + sessionHeader.timeout);
						alertDialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface arg0, int arg1)
							{
							}
						});
						alertDialog1.show();
					}
					
					break;
				}
	        }
	        
            super.handleMessage(msg);
		}
	};
	
	/**
	 * Does nothing when there is no connection, in which case no replies reach this screen.
	 */
	protected void registerListener()
	{
		if (ActivityLiveView_v3.cameraConnection == null)
			return;
		
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	/**
	 * Called on every exit path before finish, so the connection stops calling into a closing
	 * activity.
	 */
	protected void unregisterListener()
	{
		if (ActivityLiveView_v3.cameraConnection == null)
			return;
		
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Keeps the screen on while the user points the remote at the device during training.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    setContentView(R.layout.ipc_setting_train_project);
	    
	    deviceId = getIntent().getIntExtra("intent_device_id", 0);
	    currentDevice = null;
	    selectedCommand = null;
	    
	    // Find device
	    if (ActivityLiveView_v3.cameraConnection != null)
		{
			// currentDevice stays null when no item matches, and then both button clicks and
			// saving have no effect.
			for (CommandFrame appliance : ActivityLiveView_v3.cameraConnection.projectorItems)
			{
				if (appliance.getId() == deviceId)
				{
					currentDevice = appliance;
					break;
				}
			}
		}
	    
		iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/cytania.ttf");
	    
	    // The listener is registered before command 118 is sent, so the 119 reply cannot arrive
	    // before this screen is listening.
	    bindViews();
	    registerListener();
		
		// The request payload is only the encoded device id.
		byte[] btSendData = IntEncoder.encodeInt(deviceId);
		
		// 118: request the appliance's button list
		if (ActivityLiveView_v3.cameraConnection != null && ActivityLiveView_v3.cameraConnection.sendCommand(118, btSendData, btSendData.length) < 0)
		{
			// Same failure handling as the other sends: open IOS_Dialog, detach, close.
			Intent intent = new Intent(this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}

	/**
	 * Removes the listener again for exits that did not go through unregisterListener, such as
	 * after message 101 or when the system destroys the activity.
	 */
	protected void onDestroy()
	{
		if (ActivityLiveView_v3.cameraConnection != null)
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		
		super.onDestroy();
	}
}
