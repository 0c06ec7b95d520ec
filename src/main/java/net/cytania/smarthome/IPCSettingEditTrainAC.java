/*
 * Shows an editing screen for one entry of IPCSettingRemoteCtrl.devices, chosen by the
 * intent_smartdevice_index extra, and uses the shared ActivityLiveView_v3.cameraConnection to
 * rename it, delete it, and train or play back its buttons. onCreate loads the entry, wires the
 * views, registers this activity as an IO-control listener and sends command 118 with the entry
 * id. Replies reach onResponse on the caller's thread, which wraps them in Messages so
 * messageHandler handles types 101, 119 and 153 on the UI thread. Type 119 rebuilds
 * remote.schedules, which trainClickListener searches on every tap, and type 153 marks an entry as
 * trained. Every failed send opens IOS_Dialog and drops the listener.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class IPCSettingEditTrainAC extends Activity implements ResponseListener
{

	private Button closeButton = null;

	private Button saveButton = null;

	private TextView backButton = null;
	
	private Button deleteButton = null;

	private EditText remoteNameText = null;

	/**
	 * Points at the array element itself, as loadRemote assigns it, so setName and the schedules
	 * rebuilt by case 119 change that shared entry directly.
	 */
	private CommandFrame remote = null;
	
	/**
	 * Set by trainClickListener and read later by the dialog buttons, so the buttons act on the
	 * tap that opened the dialog.
	 */
	private AuthInfo selectedItem = null;
	
	private int selectedCommand;
	
	private ProgressDialog progressDialog = null;

    ImageButton powerOnButton;

    ImageButton powerOffButton;

    ImageButton coldAirButton;

    ImageButton hotAirButton;

    ImageButton blastButton;

    ImageButton dehumidButton;

    private TextView tempView21 = null;
    private TextView tempView22 = null;
    private TextView tempView23 = null;
    private TextView tempView24 = null;
    private TextView tempView25 = null;
    private TextView tempView26 = null;
    private TextView tempView27 = null;
    private TextView tempView28 = null;
    
    /**
     * Shared by all fourteen training views; commandForView tells them apart by view id.
     */
    private View.OnClickListener trainClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Taps are ignored until a remote, a connection and a schedule list from a type 119
			// reply all exist.
			if (remote ==null || ActivityLiveView_v3.cameraConnection == null || remote.schedules==null)
			{
				return;
			}
			
			Integer command = (Integer)v.getTag();

			v.playSoundEffect(SoundEffectConstants.CLICK);
			((Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(150);
			
			selectedItem = null;
			// The view id becomes a command number, e.g. tv_temp_24 gives 16, and the schedule
			// whose timestamp is 16 is searched for; an id with no matching schedule ends the tap
			// with no dialog.
			selectedCommand = commandForView(v.getId());
			for (AuthInfo item : remote.schedules)
			{
				if (item.timestamp==selectedCommand)
				{
					// got it
					selectedItem = item;
					break;
				}
			}
			
			if (selectedItem==null)
			{
				return;
			}
			
			AlertDialog.Builder dlgBuilder;
			// Kind 1 is what case 153 sets after a successful training, so such an entry offers
			// Play, Again and Cancel; any other kind offers only OK, which starts training, and
			// Cancel.
			if (selectedItem.kind==1)
			{
				dlgBuilder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
				dlgBuilder.setTitle(getText(R.string.txt_train_button_title));
		        dlgBuilder.setMessage(R.string.txt_train_button_trained);
		        dlgBuilder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						playSample(selectedCommand);
					}
				});
		        dlgBuilder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						retrainSample(selectedCommand);
					}
				});
		        dlgBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						
					}
				});
		        AlertDialog dialog = dlgBuilder.create();
		        dialog.show();
			}
			else
			{
				dlgBuilder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
				dlgBuilder.setTitle(getText(R.string.txt_train_button_title));
		        dlgBuilder.setMessage(R.string.txt_train_button);
		        dlgBuilder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						retrainSample(selectedCommand);
					}
				});
		        dlgBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						
					}
				});
		        AlertDialog dialog = dlgBuilder.create();
		        dialog.show();
			}
		}
	};
	

	private View.OnClickListener actionClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btn_back:
			case R.id.id_btn_close:
				ActivityMain.vibrator.vibrate(150);
				// close window
				unregisterListener();
				finish();
				break;
			case R.id.id_btn_save:
				ActivityMain.vibrator.vibrate(150);

				// A name that is empty after trimming keeps the old name and shows no progress
				// dialog; the thread below still closes the screen.
				String remoteName = remoteNameText.getText().toString().trim();

				if ("".equals(remoteName))
				{
					remote.setName(remote.getName());
				}
				else
				{
					progressDialog = ProgressDialog.show(IPCSettingEditTrainAC.this, null, getString(R.string.settings_saving));
				}

				// The screen closes after a fixed one-second wait, whatever the connection
				// replies; the save below is sent at once on the UI thread before that wait ends.
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							sleep(1000);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if (progressDialog != null)
							{
								progressDialog.dismiss();
							}
							finish();
						}

					}
				}.start();

				// save data
				if (!"".equals(remoteName))
				{
					remote.setName(remoteNameText.getText().toString());
				}

				if ((remote != null) && (ActivityLiveView_v3.cameraConnection != null))
				{
					// The whole remote, including any new name, is serialized and sent as command
					// 136.
					byte[] data = remote.toBytes();

					if (ActivityLiveView_v3.cameraConnection.sendCommand(136, data, data.length) < 0)
					{
						Intent intent2 = new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class);
						startActivity(intent2);

						unregisterListener();
					}
				}
				
				break;
			case R.id.id_btn_del:
				ActivityMain.vibrator.vibrate(150);

				if (remote == null)
				{
					return;
				}

				// Copied into a final local so the dialog's callback can use it after the click
				// handler returns.
				final CommandFrame del_remote = remote;
				
				StringBuffer sb = new StringBuffer();
				// For a remote named AC1 this builds the tips_del2 text followed by " 'AC1' ?".
				sb.append(getText(R.string.tips_del2)).append(" '").append(del_remote.getName());
				sb.append("' ?");

				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
				dlgBuilder.setTitle(getText(R.string.tips_del1));
				dlgBuilder.setMessage(sb.toString());

				dlgBuilder.setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						progressDialog = ProgressDialog.show(IPCSettingEditTrainAC.this, null, getString(R.string.del_remote_tip));
						
						// As with saving, the progress dialog is dismissed and the screen finished
						// one second later, independent of any reply.
						new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									sleep(1000);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								finally
								{
									progressDialog.dismiss();
									finish();

								}

							}
						}.start();

						if (ActivityLiveView_v3.cameraConnection != null)
						{
							// The payload is eight bytes: intToBytes output is copied to the
							// front, and with its four bytes, bytes 4 to 7 stay zero.
							byte[] remoteIdBytes = new byte[8];
							Arrays.fill(remoteIdBytes, (byte) 0);
							byte[] tmp = ByteUtils.intToBytes(del_remote.getId());
							System.arraycopy(tmp, 0, remoteIdBytes, 0, tmp.length);

							if (ActivityLiveView_v3.cameraConnection.sendCommand(134, remoteIdBytes, remoteIdBytes.length) < 0)
							{
								Intent intent2 = new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class);
								startActivity(intent2);

								unregisterListener();
							}

							Intent intent = new Intent();
							// An empty result intent with RESULT_OK lets the caller see that a
							// delete was sent; it is set only when a connection exists.
							setResult(Activity.RESULT_OK, intent);
						}
					}
				});

				dlgBuilder.setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{

					}
				});

				AlertDialog dlg = dlgBuilder.create();
				dlg.show();

				break;
			}
		}
	};

	private Handler messageHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			Bundle responseBundle = msg.getData();

			byte[] retData = null;

			if (responseBundle != null)
			{
				// The bytes are stored under "data" by onResponse; without them retData stays
				// null.
				retData = responseBundle.getByteArray("data");
			}

			switch (msg.what)
			{
			// Type 101 is handled like a failed send: the IOS_Dialog screen opens and the listener
			// is removed.
			case 101:
			{
				Intent intent2 = new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class);
				startActivity(intent2);

				unregisterListener();
			}
				break;
			case 119:
			{
				if (remote==null)
				{
					break;
				}
				if (remote.schedules!=null)
				{
					for (AuthInfo user : remote.schedules)
					{
					}
					// Any earlier list is dropped first, so a reply that is rejected or fails to
					// parse leaves schedules null or only partly filled.
					remote.schedules.clear();
					remote.schedules = null;
				}
				
				try
				{
					ReplyHeader head = new ReplyHeader(retData);
					// The count is read from the header's timestamp field; 0 or anything above 100
					// leaves schedules null.
					int schedulesCount = head.getTimestamp();
					
					if (schedulesCount == 0 || schedulesCount > 100)
					{
						break;
					}
					remote.schedules = new ArrayList<AuthInfo>();
					
					for (int ii=0; ii<schedulesCount; ii++)
					{
						// Records are 40 bytes each after a 12-byte header, so record 2 starts at
						// 2*40+12 = 92.
						AuthInfo info = new AuthInfo(retData, ii*40+12);
						remote.schedules.add(info);
					}
				}
				catch (Exception e)
				{
					System.out.println("Exception: " + e);
				}
			}
				break;
			case 153:
			{
				SessionHeader header = new SessionHeader(retData, 0);
				
				// A zero timeout field counts as success; any other value is shown in the failure
				// message.
				if (header.timeout==0)
				{
					// Success is acted on only for this remote's id; the ackNumber is matched
					// against schedule timestamps, the same two fields retrainSample fills.
					if (header.sessionId == remote.getId())
					{
						// only act on found remote ID
						for (AuthInfo item : remote.schedules)
						{
							if (item.timestamp==header.ackNumber)
							{
								// Setting kind to 1 makes the next tap on this button offer
								// playback.
								item.kind = 1;
								break;
							}
						}
						
						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
						dlgBuilder.setMessage(R.string.txt_train_button_ok);
				        dlgBuilder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
							}
						});
				        dlgBuilder.show();
					}
				}
				else
				{
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
					dlgBuilder.setMessage(getString(R.string.txt_train_button_failed) + " ret "+header.timeout);
			        dlgBuilder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					});
			        dlgBuilder.show();
				}
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Returns the number used both as the schedule timestamp to search for and as the index sent
	 * by retrainSample and playSample, or -1 for any other view id.
	 */
	private int commandForView(int id) {
        switch (id)
		{
		case R.id.btn_power_on:
			return 0;
		case R.id.btn_power_off:
			return 1;
		case R.id.img_coldair:
			return 3;
		case R.id.img_hotair:
			return 6;
		case R.id.img_deh:
			return 4;
		case R.id.img_blast:
			return 5;
		case R.id.tv_temp_21:
		    return 13;
		case R.id.tv_temp_22:
            return 14;
		case R.id.tv_temp_23:
            return 15;
		case R.id.tv_temp_24:
            return 16;
		case R.id.tv_temp_25:
            return 17;
		case R.id.tv_temp_26:
            return 18;
		case R.id.tv_temp_27:
            return 19;
		case R.id.tv_temp_28:
            return 20;
		default:
			return -1;
		}
    }

	/**
	 * Sends command 152 with a SessionHeader holding the remote id and the command index; if the
	 * send fails the screen closes.
	 */
	private void retrainSample(int index)
	{
		if (remote==null)
		{
			return;
		}
		SessionHeader header = new SessionHeader();
		header.sessionId = remote.getId();
		header.ackNumber = index;
		
		byte[] cfgData = header.toBytes();
		if (ActivityLiveView_v3.cameraConnection.sendCommand(152, cfgData, cfgData.length) < 0)
		{
			Intent intent2 = new Intent(this, IOS_Dialog.class);
			startActivity(intent2);

			unregisterListener();
			finish();
		}
	}

	private void playSample(int index)
	{
		if (remote==null)
		{
			return;
		}
		
		// Builds a 24-byte payload of three 4-byte ints (remote id, then the index twice) followed
		// by 12 zero bytes, appended one at a time from the default-zero array.
		ByteArrayBuffer cfgTmp = new ByteArrayBuffer(4 * 3 + 12);
		byte[] zeroB = new byte[12];
		zeroB[0]=0;

		cfgTmp.append(ByteUtils.intToBytes(remote.getId()), 0, 4);
		cfgTmp.append(ByteUtils.intToBytes(index), 0, 4);
		cfgTmp.append(ByteUtils.intToBytes(index), 0, 4);
		for (int ii=0; ii<12; ii++)
		{
			cfgTmp.append(zeroB, 0, 1);
		}


		// toByteArray is called twice; both calls give the same bytes, one for the payload and one
		// for its length.
		if (ActivityLiveView_v3.cameraConnection.sendCommand(155, cfgTmp.toByteArray(), cfgTmp.toByteArray().length) < 0)
		{
			Intent intent2 = new Intent(this, IOS_Dialog.class);
			startActivity(intent2);

			unregisterListener();
			finish();
		}
	}

	/**
	 * A missing extra gives -1 and leaves remote null, which onCreate checks before sending its
	 * request.
	 */
	protected void loadRemote()
	{
		int deviceIndex = getIntent().getIntExtra("intent_smartdevice_index", -1);
		if (deviceIndex >= 0)
			remote = IPCSettingRemoteCtrl.devices[deviceIndex];
	}

	/**
	 * Runs on whatever thread the connection calls from, so the reply is handed to messageHandler
	 * rather than touching views here.
	 */
	@Override
	public void onResponse(int type, Object data, byte[] retData)
	{

		android.os.Message msg = messageHandler.obtainMessage();

		msg.what = type;
		msg.obj = data;

		// Only non-null bytes are bundled; the handler then sees a null retData.
		if (retData != null)
		{
			Bundle responseBundle = new Bundle();
			responseBundle.putByteArray("data", retData);

			msg.setData(responseBundle);
		}

		messageHandler.sendMessage(msg);

	}

	protected void initViews()
	{
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(actionClickListener);
		
		closeButton = (Button) findViewById(R.id.id_btn_close);
		saveButton = (Button) findViewById(R.id.id_btn_save);

		closeButton.setOnClickListener(actionClickListener);
		saveButton.setOnClickListener(actionClickListener);
		
		remoteNameText = (EditText) findViewById(R.id.remote_text);
		deleteButton = (Button) findViewById(R.id.id_btn_del);
		deleteButton.setOnClickListener(actionClickListener);

		remoteNameText.setText(remote.getName());
		remoteNameText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent key)
			{
				// The Done key drops focus and hides the soft keyboard; returning false lets
				// default editor handling still run.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					remoteNameText.clearFocus();
					// hide keyboard
					IBinder windowToken = remoteNameText.getWindowToken();

					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
				
				}

				return false;
			}
		});

        coldAirButton = (ImageButton) findViewById(R.id.img_coldair);
        hotAirButton = (ImageButton) findViewById(R.id.img_hotair);
        blastButton = (ImageButton) findViewById(R.id.img_blast);
        dehumidButton = (ImageButton) findViewById(R.id.img_deh);
        powerOnButton = (ImageButton) findViewById(R.id.btn_power_on);
        powerOffButton = (ImageButton) findViewById(R.id.btn_power_off);
        tempView21 = (TextView) findViewById(R.id.tv_temp_21);
        tempView22 = (TextView) findViewById(R.id.tv_temp_22);
        tempView23 = (TextView) findViewById(R.id.tv_temp_23);
        tempView24 = (TextView) findViewById(R.id.tv_temp_24);
        tempView25 = (TextView) findViewById(R.id.tv_temp_25);
        tempView26 = (TextView) findViewById(R.id.tv_temp_26);
        tempView27 = (TextView) findViewById(R.id.tv_temp_27);
        tempView28 = (TextView) findViewById(R.id.tv_temp_28);
        
        powerOnButton.setOnClickListener(trainClickListener);
        powerOffButton.setOnClickListener(trainClickListener);
        coldAirButton.setOnClickListener(trainClickListener);
        hotAirButton.setOnClickListener(trainClickListener);
        blastButton.setOnClickListener(trainClickListener);
        dehumidButton.setOnClickListener(trainClickListener);
        
        tempView21.setOnClickListener(trainClickListener);
        tempView22.setOnClickListener(trainClickListener);
        tempView23.setOnClickListener(trainClickListener);
        tempView24.setOnClickListener(trainClickListener);
        tempView25.setOnClickListener(trainClickListener);
        tempView26.setOnClickListener(trainClickListener);
        tempView27.setOnClickListener(trainClickListener);
        tempView28.setOnClickListener(trainClickListener);
	}

	/**
	 * Does nothing when no connection exists, so no replies will reach onResponse.
	 */
	protected void registerListener()
	{
		if (ActivityLiveView_v3.cameraConnection == null)
		{
			return;
		}
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	/**
	 * Called from many exit paths and onDestroy, so it can run more than once for one screen.
	 */
	protected void unregisterListener()
	{
		if (ActivityLiveView_v3.cameraConnection == null)
		{
			return;
		}
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.ipc_setting_edit_ac);

		// Cleared first so that an intent without a valid index leaves no remote from an earlier
		// use.
		remote = null;

		loadRemote();

		initViews();
		registerListener();

		if (remote != null)
		{
			// The id is encoded and sent as command 118 only when both a remote and a connection
			// exist; a failed send closes the screen.
			byte[] idBytes = IntEncoder.encodeInt(remote.getId());
			if (ActivityLiveView_v3.cameraConnection != null && ActivityLiveView_v3.cameraConnection.sendCommand(118, idBytes, idBytes.length) < 0)
			{
				Intent intent2 = new Intent(this, IOS_Dialog.class);
				startActivity(intent2);

				unregisterListener();
				finish();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes this activity from the connection so replies stop reaching it once destroyed.
		unregisterListener();
		super.onDestroy();
	}

}
