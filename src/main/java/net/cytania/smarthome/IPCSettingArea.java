/*
 * Manages a gateway's rooms as an Android screen, fed by asynchronous replies from the current
 * camera connection. The `onResponse` callback moves each reply into `msgHandler`, which
 * dispatches on the reply code. Code 113 rebuilds the shared room list through `loadAreas` and
 * redraws the room names. Code 117 appends fixed-size entries to the static `areas` list, and code
 * 101 opens `IOS_Dialog`. `onStart` rebuilds the views and then asks for rooms and areas. Tapping
 * "add" or a room opens the add or edit screen, and their results come back through
 * `onActivityResult`.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.Room;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.Sequence;
import com.p2p.protocol.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPCSettingArea extends Activity implements OnItemClickListener,
		ResponseListener {

	private List<String> addItems = null;
	private ListView addItemsView = null;
	/**
	 * Backs the adapter of `devItemsView`. It is rebuilt from the session's rooms in their list
	 * order, so a tapped position is also the index into `rooms`.
	 */
	private List<String> devNames = null;
	private ListView devItemsView = null;

	/**
	 * Static, so it is shared by every instance of this screen. `queryAreas` empties it before
	 * sending command 116, and each reply 117 appends to it.
	 */
	public static List<CommandFrame> areas = new ArrayList<CommandFrame>();

	private TextView btnBack = null;

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				ActivityMain.vibrator.vibrate(150);
				unregisterListener();
				finish();
				break;
			default:
				break;
			}
		}
	};

	private Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			// Every reply is dropped while no session exists, including code 101.
			if (null == ActivityLiveView_v3.cameraConnection) {
				return;
			}

			switch (msg.what) {
			// Code 101 opens `IOS_Dialog` and stops listening, so no further replies reach this
			// screen.
			case 101:

				Intent it = new Intent(IPCSettingArea.this, IOS_Dialog.class);
				startActivity(it);
				unregisterListener();
				break;

			case 117:

				// At least the 8 header bytes must be present before any count or entry is read.
				if (null != data && data.length >= 8) {
					Status resp = new Status(data);

					// entries carry extra bytes when flag 1 is set
					int pageLen = 76;
					if (resp.getVersion() == 1) {
						pageLen = 92;
					}

					int roomCount = resp.getCount();
					// The declared count is capped by what the bytes can hold. Example: 160 bytes
					// with version 0 gives (160 - 8) / 76 = 2, so a count of 3 is cut to 2.
					int availableCount = (data.length - 8) / pageLen;
					if (roomCount > availableCount) {
						roomCount = availableCount;
					}

					if (roomCount > 0) {
						for (int index = 0; index < roomCount; index++) {
							// Entry i is copied from offset i * pageLen + 8. With 76-byte entries
							// that is bytes 8 to 84, then 84 to 160.
							CommandFrame room = new CommandFrame(
									Arrays.copyOfRange(data, index * pageLen + 8, (index + 1) * pageLen + 8),
									0, false);
							areas.add(room);
						}
					}
				}

				break;

			case 113:
				Log.i("IPCSettingArea:", msg.what + "!");
				loadAreas(data);
				devNames.clear();
				// A room with id 0 and kind 1 is shown with the localized default label instead of
				// its own name.
				for (Room lh : ActivityLiveView_v3.cameraConnection.rooms) {
					if (lh.getId() == 0 && lh.getKind() == 1)
						devNames.add(getString(R.string.fsk_room_default));
					else
						devNames.add(lh.getName());
				}
				((StringListAdapter) devItemsView.getAdapter())
						.notifyDataSetChanged();

				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/** Reply 113: the gateway's rooms (8-byte head, 36-byte rooms) afresh in the session's room list; the hub parses it here too. */
	static void loadAreas(byte[] items) {

		if (null == ActivityLiveView_v3.cameraConnection) {
			return;
		}

		// Any existing rooms are dropped before parsing. An invalid count below therefore leaves
		// the list empty rather than stale.
		if (!ActivityLiveView_v3.cameraConnection.rooms.isEmpty()) {

			for (Room room : ActivityLiveView_v3.cameraConnection.rooms) {
			}

			ActivityLiveView_v3.cameraConnection.rooms.clear();
		}

		try {
			Sequence seq = new Sequence(items);
			int changedMax = seq.getValue();
			// A count of 0 or more than 128 is rejected, and nothing is added.
			if (changedMax == 0 || changedMax > 128) {
				return;
			}

			for (int index = 0; index < changedMax; index++) {
				// Room i starts at offset i * 36 + 8, so room 2 starts at byte 80. If a
				// constructor throws, the rooms added before it stay in the list.
				Room room = new Room(items, index * 36 + 8);
				ActivityLiveView_v3.cameraConnection.rooms.add(room);
			}

		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
	}

	protected void initViews() {
		// Init view here
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setTypeface(ActivityMain.cytaniaTypeface);
		btnBack.setOnClickListener(clickListener);

		addItemsView = (ListView) findViewById(R.id.area_add_item);

		addItems = new ArrayList<String>();
		addItems.add(getResources().getString(R.string.txt_area_add));
		SettingItemAdapter alarm_item_adapter = new SettingItemAdapter(this,
				addItems);
		addItemsView.setAdapter(alarm_item_adapter);
		addItemsView.setOnItemClickListener(this);

		devItemsView = (ListView) findViewById(R.id.area_item);
		devNames = null;
		devNames = new ArrayList<String>();
		devItemsView.setOnItemClickListener(this);
		StringListAdapter devicesAdapter = new StringListAdapter(this, devNames);

		devItemsView.setAdapter(devicesAdapter);
	}

	@Override
	public void onResponse(int nMsg, Object obj, byte[] data) {
		// Packs the reply into a message for `msgHandler` so that it is handled on that handler's
		// thread. When `data` is null no bundle is attached, so the handler reads an empty bundle
		// and sees null data.
		Message m = msgHandler.obtainMessage();
		m.what = nMsg;
		m.obj = obj;
		if (null != data)
		{
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			m.setData(b);
		}

		msgHandler.sendMessage(m);
	}

	protected void registerListener() {
		if (null == ActivityLiveView_v3.cameraConnection) {
			return;
		}
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		if (null == ActivityLiveView_v3.cameraConnection) {
			return;
		}
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);

	}

	protected void requestAreaList() {
		if (null == ActivityLiveView_v3.cameraConnection) {
			return;
		}

		ActivityLiveView_v3.requestRoomList(ActivityLiveView_v3.cameraConnection);
	}

	protected void queryAreas() {

		for (CommandFrame rm : areas) {
		}

		// Clears earlier results so that replies 117 to this query start from an empty list.
		areas.clear();

		int selected = ActivityMain.selectedDeviceIndex;
		// A negative index means no device is selected, and the query is abandoned after an error
		// message.
		if (selected < 0) {
			DialogHelper.showMessage(this,
					getResources().getString(R.string.err_invalid_index));
			return;
		}

		CameraConnection camera = ActivityMain.devices.get(selected);
		// The reply listener is added on the selected device, which need not be the same object as
		// the session that `registerListener` used.
		camera.addIOCtrlListener(this);

		byte[] payload = new byte[4];
		Arrays.fill(payload, (byte)0);

		// Sends command 116 with a 4-byte all-zero payload. A negative result opens `IOS_Dialog`
		// and stops listening.
		int res = camera.sendCommand(116, payload, payload.length);

		if(res < 0)
		{
			final Intent loginIntent = new Intent(IPCSettingArea.this, IOS_Dialog.class);
			startActivity(loginIntent);

			unregisterListener();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 11 comes from the edit screen and 13 from the add screen. A result code of -1 is
		// `RESULT_OK`.
		if (requestCode == 11) {
			if (resultCode == -1) {
				int value = data.getIntExtra("intent_room_id", -1);
				// Only positive room ids are acted on, so a missing extra (the default -1) or id 0
				// is ignored.
				if (value > 0) {
					if (null != ActivityLiveView_v3.cameraConnection) {
						for (Room room : ActivityLiveView_v3.cameraConnection.rooms) {
							if (room.getId() == value) {
								// Removes the first room with the returned id. The `break` ends
								// the loop right after the removal, so iteration does not continue
								// over the changed list.
								ActivityLiveView_v3.cameraConnection.rooms.remove(room);
								break;
							}
						}
					}
					((StringListAdapter) devItemsView.getAdapter())
							.notifyDataSetChanged();
				}
			}
		} else if (requestCode == 13) {
			if (resultCode == -1) {
				int value = data.getIntExtra("intent_room_id", -1);
				if (value > 0) {
					((StringListAdapter) devItemsView.getAdapter())
							.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("IPCSettingArea", "onCreate");
		super.onCreate(savedInstanceState);
		final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ipc_setting_area);
		this.initViews();
		this.registerListener();
	}

	@Override
	protected void onDestroy() {

		int selected = ActivityMain.selectedDeviceIndex;
		if (selected >= 0) {
			CameraConnection camera = ActivityMain.devices.get(selected);

			camera.removeIOCtrlListener(this);
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent it = null;
		// The add row opens the add screen under request 13.
		if (parent.getId() == R.id.area_add_item) {

			it = new Intent(this, IPCSettingAreaAdd.class);
			startActivityForResult(it, 13);

		} else {
			if (parent.getId() != R.id.area_item) {
				return;
			}

			it = new Intent(this, IPCSettingAreaEdit.class);

			if (null != ActivityLiveView_v3.cameraConnection) {
				// The tapped position indexes `rooms` directly, which relies on `devNames` having
				// been built in the same order.
				int value = ActivityLiveView_v3.cameraConnection.rooms.get(position).getId();
				it.putExtra("intent_room_id", value);

				startActivityForResult(it, 11);
			}
		}
		// Listening stops on every tap of either list, even when no edit screen was started for
		// lack of a session.
		unregisterListener();
	}

	@Override
	protected void onStart() {

		// Views and adapters are recreated on each start, so `devNames` exists before the replies
		// to the requests below arrive.
		initViews();

		requestAreaList();
		queryAreas();

		super.onStart();
	}

}
