/*
 * Lets the user add a named room to the selected camera. The confirm button checks that the typed
 * name is not empty and not already in the room list of ActivityLiveView_v3.cameraConnection, then
 * asks for confirmation. After that it serializes a DeviceCredential and sends it as command 120
 * to the device at ActivityMain.selectedDeviceIndex. Device replies reach onResponse and are
 * re-posted to msgHandler. On message 121, msgHandler either shows a failure dialog or records the
 * room locally and finishes with its id. The activity is registered as listener in onCreate and
 * removed on back, on send failure, on message 101 and in onDestroy.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.Room;
import com.p2p.protocol.DeviceCredential;

public class IPCSettingAreaAdd extends Activity implements ResponseListener {

	private Button btnAdd = null;
	private EditText etRoomName = null;
	private RelativeLayout rlNewArea = null;

	public static String[] cachedNames = null;

	private TextView btnBack = null;

	/**
	 * Shared by the back and confirm buttons, which are told apart by view id.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				unregisterListener();

				Intent it = new Intent();
				// The back path reports -1 under current_room_id, while the success path in
				// msgHandler uses the key intent_room_id.
				it.putExtra("current_room_id", -1);

				setResult(RESULT_CANCELED, it);

				finish();
				break;

			case R.id.btn_add_confirm:
				// There is no trimming, so a name made only of spaces has a non-zero length and
				// passes this check.
				if (etRoomName.getText().toString().length() == 0) {
					AlertDialog.Builder builder_nn = new AlertDialog.Builder(
							IPCSettingAreaAdd.this);
					builder_nn.setMessage(R.string.fsk_room_name_empty);
					builder_nn.setNeutralButton(
							IPCSettingAreaAdd.this
									.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder_nn.show();
				} else {
					String newName = etRoomName.getText().toString();
					// The duplicate check is skipped when cameraConnection is null. Names are
					// compared with exact, case-sensitive equals, and the first match shows a
					// dialog and returns before any confirmation.
					if (null != ActivityLiveView_v3.cameraConnection) {
						for (Room room : ActivityLiveView_v3.cameraConnection.rooms) {
							if (newName.equals(room.getName())) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										IPCSettingAreaAdd.this);
								builder.setMessage(R.string.fsk_room_name_duplicate);
								builder.setNeutralButton(
										IPCSettingAreaAdd.this
												.getText(R.string.btn_ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});
								builder.show();

								return;
							}
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							IPCSettingAreaAdd.this);
					builder.setTitle(IPCSettingAreaAdd.this
							.getText(R.string.fsk_room_new_title));
					builder.setMessage(IPCSettingAreaAdd.this
							.getText(R.string.fsk_room_new_content)
							+ " ["
							+ newName + "] ?");
					// The negative button carries the OK label and does the sending, while the
					// positive button is labelled cancel and only closes the dialog.
					builder.setNegativeButton(
							IPCSettingAreaAdd.this.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									DeviceCredential room = new DeviceCredential();
									room.setName(etRoomName.getText().toString());

									byte[] cmdRequest = room.toBytes();
									int selected = ActivityMain.selectedDeviceIndex;
									// A negative index means no device is selected, so an error is
									// shown and nothing is sent.
									if (selected < 0) {
										DialogHelper.showMessage(
												IPCSettingAreaAdd.this,
												getResources()
														.getString(
																R.string.err_invalid_index));
										return;
									}

									CameraConnection camera = ActivityMain.devices
											.get(selected);
									// A negative result means the send failed. In that case
									// IOS_Dialog is opened and the listener is detached, so no
									// reply is handled. On success this screen waits for message
									// 121.
									int res = camera.sendCommand(
											120,
											cmdRequest, cmdRequest.length);
									if(res < 0)
									{
										final Intent loginIntent = new Intent(IPCSettingAreaAdd.this,
												IOS_Dialog.class);
										startActivity(loginIntent);

										unregisterListener();
									}
								}
							});
					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the thread that built the activity, since Handler() binds to that thread's looper.
	 * data stays null when the response carried no bytes.
	 */
	private Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}


			switch (msg.what) {

			// Message 101 is treated like a send failure: it opens IOS_Dialog and detaches the
			// listener.
			case 101:
				final Intent loginIntent = new Intent(IPCSettingAreaAdd.this,
						IOS_Dialog.class);
				startActivity(loginIntent);

				unregisterListener();

				break;
			case 121:
				// The reply is parsed from offset 0, and a negative result means the device
				// refused to create the room.
				DeviceCredential res = new DeviceCredential(data, 0);
				if (res.getResult()<0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							IPCSettingAreaAdd.this);
					builder.setMessage(R.string.fsk_room_new_failed);
					builder.setNeutralButton(
							IPCSettingAreaAdd.this
									.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.show();
				} else {
					// Adding the room to the shared list lets later duplicate checks on this
					// screen or others see the new name.
					if (null != ActivityLiveView_v3.cameraConnection) {
						Room room = new Room();
						room.setId(res.getRoomId());
						room.setName(res.getName());
						ActivityLiveView_v3.cameraConnection.rooms.add(room);
					}

					Intent it = new Intent();
					it.putExtra("intent_room_id",
							res.getRoomId());

					setResult(RESULT_OK, it);
					finish();

				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	protected void initViews() {
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(clickListener);
		btnBack.setTypeface(ActivityMain.cytaniaTypeface);

		rlNewArea = (RelativeLayout) findViewById(R.id.rl_new_room);

		etRoomName = (EditText) findViewById(R.id.room_name);
		btnAdd = (Button) findViewById(R.id.btn_add_confirm);
		btnAdd.setOnClickListener(clickListener);
	}

	@Override
	public void onResponse(int nMsg, Object obj, byte[] data) {
		// Wraps each callback in a Message so that dialogs and finish() run through msgHandler
		// rather than on the caller's thread.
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

	/**
	 * Both registerListener and unregisterListener show an error and skip the call when no device
	 * is selected.
	 */
	protected void registerListener() {
		int selectedDevice = ActivityMain.selectedDeviceIndex;
		if (selectedDevice < 0) {
			DialogHelper.showMessage(this,
					getResources().getString(R.string.err_invalid_index));
			return;
		}

		ActivityMain.devices.get(selectedDevice).addIOCtrlListener(this);
	}

	protected void unregisterListener() {
		int selectedDevice = ActivityMain.selectedDeviceIndex;
		if (selectedDevice < 0) {
			DialogHelper.showMessage(this,
					getResources().getString(R.string.err_invalid_index));
			return;
		}

		ActivityMain.devices.get(selectedDevice).removeIOCtrlListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ipc_setting_area_add);
		// Views and click handlers are set up before the listener is registered, so a reply cannot
		// arrive for an unbuilt screen.
		this.initViews();
		this.registerListener();

	}

	@Override
	protected void onDestroy() {
		int selectedDevice = ActivityMain.selectedDeviceIndex;
		// No error is shown here because the activity is already being destroyed.
		if (selectedDevice >= 0) {
			ActivityMain.devices.get(selectedDevice).removeIOCtrlListener(this);
		}

		super.onDestroy();
	}

}
