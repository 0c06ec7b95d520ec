/*
 * Shows the defense mode names from a string array resource as a list, and tapping a row opens the
 * scene editor for that row. While open, the activity listens for IO control responses from the
 * device that ActivityMain has selected. Each response is posted through a Handler, so it is
 * handled on the thread that created the activity. Response code 101 opens IOS_Dialog and stops
 * listening. The back button stops listening and closes the activity.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IPCSettingSceneDefense extends Activity implements
		AdapterView.OnItemClickListener, ResponseListener {

	private List<String> itemLabels = null;
	/**
	 * Static, so it is loaded from resources only by the first initViews call and later instances
	 * reuse the same array.
	 */
	public static String[] modeNames = null;
	private ListView listView = null;
	private TextView backButton = null;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back: {
				unregisterListener();
				finish();
			}
				break;
			}
		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle b = msg.getData();
			if (b != null)
				data = b.getByteArray("data");
			// Only code 101 is acted on; other codes just reach the default Handler handling.
			switch (msg.what) {

			case 101: {
				Intent intent = new Intent(IPCSettingSceneDefense.this,
						IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
			}
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onResponse(int what, Object resp, byte[] data) {
		// Wraps the callback arguments in a Message; any byte payload goes into a Bundle under
		// "data", the key handleMessage reads back.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = resp;
		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}
		handler.sendMessage(msg);
	}

	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setClickable(true);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(clickListener);

		listView = (ListView) findViewById(R.id.scene_items);

		// Loads the names only if no earlier instance has already filled the static array.
		if (modeNames == null) {
			Resources res = getResources();
			modeNames = res.getStringArray(R.array.defense_mode_item);
		}

		itemLabels = new ArrayList<String>();

		for (int i = 0; i < modeNames.length; i++) {
			String _lab = modeNames[i];
			itemLabels.add(_lab);
		}

		SettingItemAdapter adapter = new SettingItemAdapter(this, itemLabels);

		adapter.notifyDataSetChanged();

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	protected void registerListener() {
		// A negative index means no device is selected, so an error dialog is shown and no
		// listener is added.
		int selectedDeviceIndex = ActivityMain.selectedDeviceIndex;
		if (selectedDeviceIndex < 0) {
			String msg = getResources().getString(R.string.err_invalid_index);
			DialogHelper.showMessage(IPCSettingSceneDefense.this, msg);
			return;
		}
		ActivityMain.devices.get(selectedDeviceIndex).addIOCtrlListener(
				IPCSettingSceneDefense.this);
	}

	protected void unregisterListener() {
		int selectedDeviceIndex = ActivityMain.selectedDeviceIndex;
		if (selectedDeviceIndex < 0) {
			String msg = getResources().getString(R.string.err_invalid_index);
			DialogHelper.showMessage(IPCSettingSceneDefense.this, msg);
			return;
		}
		ActivityMain.devices.get(selectedDeviceIndex).removeIOCtrlListener(
				IPCSettingSceneDefense.this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_scene);

		initViews();
		// Runs after initViews, so the list is already built before any response can arrive.
		registerListener();
	}

	@Override
	protected void onDestroy() {
		// Removes the listener on every destroy, including after the back button or response 101
		// already removed it.
		int selectedDeviceIndex = ActivityMain.selectedDeviceIndex;
		if (selectedDeviceIndex < 0) {
			String msg = getResources().getString(R.string.err_invalid_index);
			DialogHelper.showMessage(IPCSettingSceneDefense.this, msg);
		} else {
			ActivityMain.devices.get(selectedDeviceIndex).removeIOCtrlListener(
					IPCSettingSceneDefense.this);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(IPCSettingSceneDefense.this,
				IPCSettingDefenseSceneEdit.class);
		// The position matches the order of modeNames, so tapping the third row sends 2.
		intent.putExtra("intent_scene_index", position);
		startActivity(intent);
	}
}
