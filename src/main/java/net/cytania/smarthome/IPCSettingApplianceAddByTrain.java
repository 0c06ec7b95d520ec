/*
 * Screen for adding a learnable remote-controlled appliance: the user picks a type from a choice
 * dialog, edits a generated name and confirms, which sends command 132 carrying a CommandFrame
 * over the shared ActivityLiveView_v3.cameraConnection. The activity registers itself as that
 * connection's listener in onCreate. onResponse only wraps each callback in a Message for the
 * handler, which does the real work. A 133 message is parsed into a CommandFrame, stored in the
 * connection's list for its kind unless an entry with the same id is already there, and then opens
 * the per-kind training screen for that id before this screen closes. Every exit path calls
 * unregisterListener before finish so the connection stops calling back into a finished activity.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.IntEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The activity is both the list's item-click listener and the connection's response listener, so
 * both kinds of callback arrive on this one instance.
 */
public class IPCSettingApplianceAddByTrain extends Activity implements AdapterView.OnItemClickListener, ResponseListener
{
	private Button closeButton = null;
	private Button saveButton = null;
	private TextView backButton = null;
	private List<String> itemList = null;
	private ListView itemListView = null;
	private EditText remoteText = null;
	private LinearLayout container = null;
	
	/**
	 * Display names read from R.array.ELECTRIC_TYPE_LIST_TRAIN; their order gives the index used
	 * by selectedType.
	 */
	private String[] typeNames = null;
	/**
	 * Index into typeNames that the user has confirmed; -1 means nothing has been chosen yet, and
	 * Save refuses to send while it stays -1.
	 */
	private int selectedType = -1;
	/**
	 * Choice made in the open dialog but not yet confirmed with OK; it starts at 0 and keeps its
	 * last value between dialogs.
	 */
	private int pendingType = 0;
	/**
	 * Id of the most recently parsed device frame; it is passed to the training screen as
	 * "intent_device_id".
	 */
	private int deviceId = -1;
	/**
	 * Kind code written into the outgoing frame; onItemClick maps list indices 0 to 5 to the same
	 * code, index 6 to 25, 7 to 17 and 8 to 14.
	 */
	private byte applianceType = -1;
	/**
	 * Taken from the "RELAY" extra; -1 means the extra was absent, and any other value switches
	 * the request to mode 7.
	 */
	private int relayIndex = -1;
	private CommandFrame device = null;

	/**
	 * One listener serves back, close and save; back and close only vibrate, detach from the
	 * connection and finish.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if (id == R.id.btn_back || id == R.id.id_btn_close)
			{
				ActivityMain.vibrator.vibrate(150);
				unregisterListener();
				finish();
			}
			else if (id == R.id.id_btn_save)
			{
				ActivityMain.vibrator.vibrate(150);
				
				// Without a chosen type the kind would be unset, so the user is prompted instead
				// of sending anything.
				if (selectedType == -1)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingApplianceAddByTrain.this);
					builder.setTitle(getString(R.string.select_type_first));
					builder.setMessage(getString(R.string.select_type_first));
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingApplianceAddByTrain.this);
					builder.setTitle(IPCSettingApplianceAddByTrain.this.getText(R.string.ipc_remotectrler_add_title));
					builder.setMessage(IPCSettingApplianceAddByTrain.this.getText(R.string.ipc_remotectrler_add_msg));
					// The negative button carries the OK label and is the one that sends the
					// request; the positive button is labelled cancel and only dismisses the
					// dialog.
					builder.setNegativeButton(IPCSettingApplianceAddByTrain.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							sendAddRequest();
						}
					});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					});
					builder.create().show();
				}
			}
		}
	};

	/**
	 * Copies the string-array resource into a plain String[] because setSingleChoiceItems in
	 * onItemClick takes an array.
	 */
	private void loadTypeNames()
	{
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ELECTRIC_TYPE_LIST_TRAIN, android.R.layout.simple_spinner_item);

		int count = adapter.getCount();
		// On an empty resource typeNames stays null and the loop below does not run.
		if (count > 0)
		{
			typeNames = new String[count];
		}
		for (int i = 0; i < count; i++)
		{
			typeNames[i] = adapter.getItem(i).toString();
		}

	}

	/**
	 * Builds the add request from the edited name and the chosen kind. The frame is serialized
	 * with toBytes and sent as command 132 with its byte length. Nothing happens while there is no
	 * connection.
	 */
	private void sendAddRequest()
	{
		if (null == ActivityLiveView_v3.cameraConnection)
		{
			return;
		}
		String name = remoteText.getText().toString();
		CommandFrame frame = new CommandFrame();
		frame.setName(name);
		frame.setKind(applianceType);
		// A relay index sends mode 7 with the index as the frame's value; otherwise mode 2 is sent
		// with no value set.
		if (relayIndex != -1)
		{
			frame.setMode((byte) 7);
			frame.setValue(relayIndex);
		}
		else
		{
			frame.setMode((byte) 2);
		}
		
		byte[] data = frame.toBytes();
		// A negative return from sendCommand is treated as a send failure and shown as an error
		// dialog; the screen stays open so the user can try again.
		if (ActivityLiveView_v3.cameraConnection.sendCommand(132, data, data.length) < 0)
		{
			DialogHelper.showMessage(IPCSettingApplianceAddByTrain.this, this.getResources().getString(R.string.err_send_io));
		}
	}

	/**
	 * Wires the buttons and the one-row settings list; row 0 is the type picker that onItemClick
	 * handles.
	 */
	protected void initViews()
	{
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(clickListener);

		closeButton = (Button) findViewById(R.id.id_btn_close);
		saveButton = (Button) findViewById(R.id.id_btn_save);

		closeButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		// The default name is a type name followed by a random number from 0 to 999, for example
		// index 6 with 417 gives typeNames[6] followed by "417".
		Random random = new Random();
		int v = random.nextInt(1000);
		remoteText = (EditText) findViewById(R.id.remote_text);

		if (applianceType == 0)
		{
			remoteText.setText(typeNames[0] + v);
		}
		else if (applianceType == 1)
		{
			remoteText.setText(typeNames[1] + v);
		}
		else if (applianceType == 3)
		{
			remoteText.setText(typeNames[2] + v);
		}
		else if (applianceType == 2)
		{
			remoteText.setText(typeNames[3] + v);
		}
		else if (applianceType == 4)
		{
			remoteText.setText(typeNames[4] + v);
		}
		else if (applianceType == 5)
		{
			remoteText.setText(typeNames[5] + v);
		}
		else if (applianceType == 25)
		{
			remoteText.setText(typeNames[6] + v);
		}
		else if (applianceType == 17)
		{
			remoteText.setText(typeNames[7] + v);
		}
		else if (applianceType == 14)
		{
			remoteText.setText(typeNames[8] + v);
		}

		// The single entry starts as the generic prompt text; onItemClick replaces it with the
		// chosen type name.
		itemList = new ArrayList<String>();
		itemList.add(getResources().getString(R.string.txt_remotectrler_item1));

		itemListView = (ListView) findViewById(R.id.remotectrler_items);
		SettingItemAdapter adapter = new SettingItemAdapter(this, itemList);
		itemListView.setAdapter(adapter);
		itemListView.setOnItemClickListener(this);
	}

	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the activity;
	 * connection callbacks are therefore handled on the UI thread, where views and the
	 * connection's item lists are touched.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			// Messages from onResponse with null data carry no bundle, so byteArray may be null
			// here.
			byte[] byteArray = (data != null) ? data.getByteArray("data") : null;
			int cmd = msg.what;

			switch (cmd)
			{
			case 133:
			{
				int size = 0;
				boolean isExist = false;
				// The frame is parsed from offset 0 of the payload; its id and kind decide the
				// list it goes into and the training screen opened next.
				device = new CommandFrame(byteArray, 0, true);
				deviceId = device.getId();
				int type = device.getKind();
				// Kind 17 is handled apart from the two switches below; every other kind is looked
				// up in those switches, and a kind matching no case is stored nowhere.
				if (type == 17)
				{
					if (null != ActivityLiveView_v3.cameraConnection)
					{
						size = ActivityLiveView_v3.cameraConnection.dehumidifierItems.size();
						// The loop walks from the last index down: with 3 stored items it checks
						// 2, 1 and 0, then stops once size becomes -1. A match on id only sets
						// isExist, so the list keeps its existing frame and the new one is not
						// added.
						while (size-- > 0)
						{
							CommandFrame f = ActivityLiveView_v3.cameraConnection.dehumidifierItems.get(size);
							if (f.getId() == deviceId)
							{
								isExist = true;
								break;
							}
						}
						if (!isExist)
						{
							ActivityLiveView_v3.cameraConnection.dehumidifierItems.add(device);
						}
					}
				}
				else
				{
					// This first switch covers kinds 0 to 5. Each case repeats the same lookup by
					// id and append against a different list on the connection.
					switch (type)
					{
					case 0:// 电视
					{
						if (ActivityLiveView_v3.cameraConnection != null)
						{
							size = ActivityLiveView_v3.cameraConnection.televisionItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.televisionItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.televisionItems.add(device);
							}
						}
						break;
					}
					case 1:// 空调
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.airConditionerItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.airConditionerItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.airConditionerItems.add(device);
							}
						}
						break;
					}
					case 2:// DVD
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.dvdItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.dvdItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.dvdItems.add(device);
							}
						}
						break;
					}
					case 3:// STB
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.setTopBoxItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.setTopBoxItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.setTopBoxItems.add(device);
							}
						}
						break;
					}
					case 4:// fan
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.fanItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.fanItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.fanItems.add(device);
							}
						}
						break;
					}
					case 5:// project
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.projectorItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.projectorItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.projectorItems.add(device);
							}
						}
						break;
					}
					}
					// This second switch covers kinds 13, 14, 25 and 26. Because a kind matches at
					// most one case across both switches, a frame is added to at most one list.
					switch (type)
					{

					case 13:// heater
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.iptvItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.iptvItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.iptvItems.add(device);
							}
						}
						break;
					}
					case 14:// classicstereo
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.stereoItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.stereoItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.stereoItems.add(device);
							}
						}
						break;
					}
					case 25:// aDroid sweep
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.robotVacuumItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.robotVacuumItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.robotVacuumItems.add(device);
							}
						}
						break;
					}
					case 26:// plug
					{
						if (null != ActivityLiveView_v3.cameraConnection)
						{
							size = ActivityLiveView_v3.cameraConnection.irRelayItems.size();
							while (size-- > 0)
							{
								CommandFrame f = ActivityLiveView_v3.cameraConnection.irRelayItems.get(size);
								if (f.getId() == deviceId)
								{
									isExist = true;
									break;
								}
							}
							if (!isExist)
							{
								ActivityLiveView_v3.cameraConnection.irRelayItems.add(device);
							}
						}
						break;
					}
					}
				}

				// Only frames in mode 2 or 7, the two modes sendAddRequest uses, trigger command
				// 140 carrying the device id encoded by IntEncoder.encodeInt.
				if (device.getMode() == 2 || device.getMode() == 7)
				{
					byteArray = IntEncoder.encodeInt(deviceId);
					if (null != ActivityLiveView_v3.cameraConnection)
					{
						// If command 140 cannot be sent, the IOS_Dialog screen is shown and this
						// activity detaches and finishes.
						if (ActivityLiveView_v3.cameraConnection.sendCommand(140, byteArray, byteArray.length) < 0)
						{
							startActivity(new Intent(IPCSettingApplianceAddByTrain.this, IOS_Dialog.class));
							unregisterListener();
							finish();
						}
					}
				}

				// Picks the training screen by kind. Kinds 13 and 26 are stored above but open no
				// screen here.
				Intent i = null;
				if (type == 0)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainTV.class);
				}
				else if (type == 3)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainSTB.class);
				}
				else if (type == 1)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainAC.class);
				}
				else if (type == 2)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainDVD.class);
				}
				else if (type == 4)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainFAN.class);
				}
				else if (type == 25)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainDroidSweep.class);
				}
				else if (type == 5)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainProject.class);
				}
				else if (type == 17)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainDehum.class);
				}
				else if (type == 14)
				{
					i = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainStereo.class);
				}

				// With no matching screen, i stays null and the activity just closes below.
				if (i != null)
				{
					i.putExtra("intent_device_id", deviceId);
					startActivity(i);
				}
				// The listener is removed before finish so no further callback reaches this
				// screen.
				unregisterListener();
				finish();
				break;
			}
			// Message 101 opens IOS_Dialog and detaches the listener; this activity is not
			// finished here.
			case 101:
			{
				startActivity(new Intent(IPCSettingApplianceAddByTrain.this, IOS_Dialog.class));
				unregisterListener();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on whatever thread the connection calls from. It copies cmd and object into a Message
	 * and the payload into a Bundle under "data", which the handler reads back.
	 */
	@Override
	public void onResponse(int cmd, Object object, byte[] data)
	{
		Message msg = handler.obtainMessage();
		msg.what = cmd;
		msg.obj = object;
		// The bundle is attached only when a payload exists, which is why the handler checks
		// getData for null.
		if (data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Does nothing if no connection exists yet, so no responses will reach this screen in that
	 * case.
	 */
	protected void registerListener()
	{
		if (null == ActivityLiveView_v3.cameraConnection)
		{
			return;
		}
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	/**
	 * Shares the null guard with registerListener and is called on every exit path as well as from
	 * onDestroy.
	 */
	protected void unregisterListener()
	{
		if (null == ActivityLiveView_v3.cameraConnection)
		{
			return;
		}
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ipc_setting_remotectrler_add_by_train);

		// This must be read before the user can press Save, because sendAddRequest uses it to
		// choose the mode.
		relayIndex = this.getIntent().getIntExtra("RELAY", -1);
		initViews();
		loadTypeNames();
		registerListener();
	}
	@Override
	protected void onDestroy()
	{
		// Detaches again in case the activity is destroyed without passing through the button or
		// back-key paths.
		unregisterListener();
		super.onDestroy();
	}

	/**
	 * Only row 0 reacts. It opens a single-choice dialog preselected at selectedType, where -1
	 * leaves no item checked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		if (position == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingApplianceAddByTrain.this);
			builder.setTitle(this.getText(R.string.txt_remotectrler_item1));
			// Tapping an entry only records pendingType; nothing changes until OK is pressed.
			builder.setSingleChoiceItems(typeNames, selectedType, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					pendingType = whichButton;
				}
			});
			builder.setNegativeButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{

					System.out.println("AlertDialog m_arrElectricCurSelTmp=" + pendingType);
					if (pendingType >= 0)
					{
						// Re-confirming the same type is skipped, so a name the user has already
						// edited is not replaced.
						if (selectedType != pendingType)
						{
							Random random = new Random();
							int v = random.nextInt(1000);
							selectedType = pendingType;
							itemList.set(0, typeNames[selectedType]);
							SettingItemAdapter adapter = (SettingItemAdapter) itemListView.getAdapter();
							adapter.notifyDataSetChanged();

							// Each confirmed index sets the kind code and a fresh default name
							// from the same index; for example index 7 gives applianceType 17 and
							// typeNames[7] followed by a random 0 to 999.
							if (selectedType == 0)
							{
								applianceType = 0;
								remoteText.setText(typeNames[0] + v);
							}
							else if (selectedType == 1)
							{
								applianceType = 1;
								remoteText.setText(typeNames[1] + v);
							}
							else if (selectedType == 3)
							{
								applianceType = 3;
								remoteText.setText(typeNames[3] + v);
							}
							else if (selectedType == 2)
							{
								applianceType = 2;
								remoteText.setText(typeNames[2] + v);
							}
							else if (selectedType == 4)
							{
								applianceType = 4;
								remoteText.setText(typeNames[4] + v);
							}
							else if (selectedType == 5)
							{
								applianceType = 5;
								remoteText.setText(typeNames[5] + v);
							}
							else if (selectedType == 6)
							{
								applianceType = 25;
								remoteText.setText(typeNames[6] + v);
							}
							else if (selectedType == 7)
							{
								applianceType = 17;
								remoteText.setText(typeNames[7] + v);
							}
							else if (selectedType == 8)
							{
								applianceType = 14;
								remoteText.setText(typeNames[8] + v);
							}
						}
					}
				}
			});
			builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});
			builder.create().show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed (returns true) so the listener is removed before finish; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			unregisterListener();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
