/*
 * Shows the rooms of one device in a grid and lets the user rename a room or open it in another
 * screen. onCreate picks the device from ActivityMain.devices by the "index" extra, registers this
 * activity as its listener and sends command 4113 twice. onResponse wraps every reply in a
 * Message, with the bytes under "data", and posts it to messageHandler. The 4113 reply is split on
 * "&&": the first part becomes the device's user id and the rest fill the rooms list, where each
 * entry is a "##"-separated string. RoomAdapter draws each entry and tags its views with the row
 * position; updateRoom edits an entry locally and sends it to the device as command 4369.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class ActSmartHomeRoomList extends Activity implements ResponseListener {

	
	/**
	 * Each entry is split on "##": part 1 is the displayed name, part 2 (optional) the location,
	 * and part 0 is kept as is by updateRoom.
	 */
	public ArrayList<String> rooms = new ArrayList<String>();


	private GridView roomGrid;
	private RoomAdapter roomAdapter;
	private ProgressDialog progressDialog = null;
	/**
	 * Position of the device in ActivityMain.devices, taken from the "index" extra; -1 when
	 * absent, and passed on as "index" to the activities opened from a row.
	 */
	private int roomIndex = -1;
	private CameraConnection device = null;

	/**
	 * Static, so shared by every instance of this screen; onDestroy resets both pendingRoom and
	 * refreshMode to their defaults.
	 */
	public static int pendingRoom = -1;
	public static int refreshMode = 0;
	static int lastError = 0;

	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = null;

			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			
			switch ( msg.what )
			{				
				// reply to the RFID / room list request
				case 4113:
					// Example: a reply of "U1&&0##Kitchen##1F&&1##Hall" splits into three parts,
					// giving userId "U1" and rooms ["0##Kitchen##1F", "1##Hall"].
					String str_rfid = new String(data).trim();
					String[] u = str_rfid.split("&&");
					device.userId = u[0];
					Log.v("RFID", "Got RFID:" + device.userId);
					if (u.length > 0)
					{
						rooms.clear();
						for (int i = 1; i < u.length; i++)
						{
							rooms.add(u[i]);
						}
						
						// The adapter is attached only here, not in onCreate, so the grid stays
						// empty until the first room list reply arrives.
						roomGrid.setAdapter(roomAdapter);
						roomAdapter.notifyDataSetChanged();

					}
				break;
			}
		};
	};


	private Runnable refreshTask = new Runnable() {
		public void run() {
			progressDialog.dismiss();
			if (pendingRoom >= 0)
				ActSmartHomeRoomList.this.reload();
		}
	};
	
	public void reload()
	{
		
	}

	@Override
	public void onResponse(int iotype, Object caller, byte[] data) {
		// what carries the reply type that selects the switch case in messageHandler, and the
		// bytes travel in the bundle under "data", the key handleMessage reads.
		Message message = this.messageHandler.obtainMessage();
		message.what = iotype;
		message.obj = caller;
		if (data != null) {
			String dataInfo = new String(data);
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		this.messageHandler.sendMessage(message);
	}

	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			Log.v("DialogInterface.OnClickListener", "id:" + id);

			// Negative sets refreshMode to 1 before reloading, positive runs onResume again, and
			// neutral closes the screen.
			switch (id) {
			case DialogInterface.BUTTON_NEGATIVE:
				refreshMode = 1;
				reload();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				onResume();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				finish();
				break;
			}
		}
	};
	
	/**
	 * Keeps part 0 of the entry, replaces name and location, redraws the grid at once, then sends
	 * the change. Example: sectionid 2, name "Den", loc "1F" gives byte 2, "Den" plus 61 zeros,
	 * "1F" plus 62 zeros: 129 bytes in all. The index is cast to one byte, so only its low 8 bits
	 * are sent.
	 */
	public void updateRoom(int sectionid, String name, String loc)
	{
		String[] str = rooms.get(sectionid).split("##");
		String new_room = str[0] + "##" + name + "##" + loc;
		rooms.set(sectionid, new_room);
		roomAdapter.notifyDataSetChanged();
		// room index, then name and location each padded with zeros to 64 bytes
		ByteArrayBuffer buffer = new ByteArrayBuffer(130);

		byte[] one = { (byte) sectionid };
		buffer.append(one, 0, one.length);
		byte[] zero = { (byte) 0 };
		Log.v("setRoomitem", "name length="+name.getBytes().length + " location lengt="+loc.getBytes().length);
		
		// Names longer than 64 bytes are cut to 64, so the location field always starts at offset
		// 65.
		int nameLen = Math.min(name.getBytes().length, 64);
		buffer.append(name.getBytes(), 0, nameLen);

		// Each pass appends a single zero byte, since one.length is 1.
		for (int i = 0; i < 64 - nameLen; i++)
			buffer.append(zero, 0, one.length);

		int locLen = Math.min(loc.getBytes().length, 64);
		buffer.append(loc.getBytes(), 0, locLen);

		for (int i = 0; i < 64 - locLen; i++)
			buffer.append(zero, 0, one.length);
		
		device.sendCommand(4369,
				buffer.toByteArray(), buffer.toByteArray().length);

	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_room);
		
		
		Intent intent = getIntent();

		roomIndex = intent.getIntExtra("index", -1);
		if (roomIndex >= 0) {
			device = ActivityMain.devices.get(roomIndex);
		}
		if (device != null) {
			byte[] b = new byte[1];
			Arrays.fill(b, (byte) 0);

			device.removeIOCtrlListener(this);
			device.addIOCtrlListener(this);

			// One zero byte as payload; the reply is handled by case 4113 in messageHandler.
			device.sendCommand(4113,
					b, b.length);
			
			try {
				// This sleep runs inside onCreate, so it holds up the screen for 500 ms.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// the request is sent a second time after a short pause
			device.sendCommand(4113,
					b, b.length);
			
		}
		setTitle(device.username + " " + getString(R.string.room_list));

		// Replies are queued on messageHandler and handled only after onCreate returns, so
		// roomAdapter and roomGrid are set by the time case 4113 uses them.
		roomAdapter = new RoomAdapter(this);

		roomGrid = (GridView) findViewById(R.id.gridview);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void onDestroy() {
		Log.i("ActSmartHomeRoomList", "onDestroy()");

		device.removeLastIOCtrlListeners(1);

		rooms.clear();

		pendingRoom = -1;
		refreshMode = 0;

		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		return true;
	}

	public void onPause() {
		Log.v("roomlist", "onPause");

		super.onPause();
	}

	protected void onResume() {
		Log.v("roomlist", "onResume");
		super.onResume();
		device.removeLastIOCtrlListeners(2);

	}

	/**
	 * Builds one grid cell per rooms entry, reusing recycled views through ViewHolder.
	 */
	private class RoomAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;

		public final class ViewHolder {
			public LinearLayout rowLayout;
			public TextView nameView;
			public TextView locationView;
			public Button editButton;
			public Button situationButton;
			public Button roomButton;
		}

		/**
		 * Reads the row position from the clicked view's tag and opens ActSmartHomeSituationList
		 * with the device index, the position and the room name (part 1), using request code 2.
		 */
		private android.view.View.OnClickListener openSituationListener = new View.OnClickListener() {
			public void onClick(View v) {
				int sectionid = ((Integer) v.getTag())
						.intValue();

				if (sectionid < 0)
					return;

				String[] str = rooms.get(sectionid).split("##");
				Intent intent = new Intent();
				intent.putExtra("index", roomIndex);
				intent.putExtra("section_id", sectionid);
				intent.putExtra("roomName", str[1]);
				intent.setClass(ActSmartHomeRoomList.this,
						ActSmartHomeSituationList.class);
				ActSmartHomeRoomList.this.startActivityForResult(intent, 2);
				return;

			}

		};

		public RoomAdapter(Context ctx) {
			this.context = ctx;
			this.inflater = LayoutInflater.from(this.context);
		}

		/**
		 * Passes the position tag as a string; showRenameDialog parses it back to an int.
		 */
		private android.view.View.OnClickListener renameListener = new View.OnClickListener() {
			public void onClick(View v) {
				RoomAdapter.this.showRenameDialog(v.getTag()
						.toString());
			}
		};

		/**
		 * Shared by the whole row and its room button; opens ActivitySmartHome_v3 with the same
		 * extras as the situation screen.
		 */
		private android.view.View.OnClickListener openHomeListener = new View.OnClickListener() {

			public void onClick(View v) {
				int sectionid = ((Integer) v.getTag())
						.intValue();
				Log.v("linerLayoutOnClickListener", "index:" + sectionid);
				if (sectionid < 0)
					return;

				String[] str = rooms.get(sectionid).split("##");
				Intent intent = new Intent();
				intent.putExtra("index", roomIndex);
				intent.putExtra("section_id", sectionid);
				intent.putExtra("roomName", str[1]);
				intent.setClass(ActSmartHomeRoomList.this,
						ActivitySmartHome_v3.class);
				ActSmartHomeRoomList.this.startActivityForResult(intent, 2);
			}

		};
			
		

		/**
		 * path is the row position as a decimal string. The fields are filled from the entry, with
		 * an empty location when the entry has no part 2. Save sits on the negative button and
		 * calls updateRoom; Cancel sits on the positive button.
		 */
		void showRenameDialog(String path) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View textEntryView = inflater.inflate(R.layout.roomsetview, null);

			final EditText roomname = (EditText) textEntryView
					.findViewById(R.id.roomname);
			final EditText roomlocation = (EditText) textEntryView
					.findViewById(R.id.roomlocation);

			String[] str = rooms.get(Integer.parseInt(path)).split("##");
			roomname.setText(str[1].trim());
			roomlocation.setText(str.length > 2 ? str[2].trim() : "");

			final AlertDialog alertDialog = new AlertDialog.Builder(
					ActSmartHomeRoomList.this).create();
			alertDialog.setTitle(getText(R.string.txt_room_name_set));
			alertDialog.setView(textEntryView, 4, 0, 4, 0);

			// Final copy so the save listener can read the position.
			final String position = path;

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getText(R.string.txt_save),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							String name = roomname.getText().toString();
							String loc = roomlocation.getText().toString();
							updateRoom(Integer.parseInt(position), name, loc);
							Log.v("alertDialog", name + loc);
							

						}
					});

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(R.string.txt_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			alertDialog.show();
			return;
		}

		public int getCount() {

			return rooms.size();
		}

		public Object getItem(int i) {

			return rooms.get(i);
		}

		public long getItemId(int id) {

			return id;
		}

		public View getView(int pos, View v, ViewGroup parent) {

			String[] str = ((String) getItem(pos)).split("##");
			ViewHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.roomlistview, null);
				holder = new ViewHolder();

				holder.rowLayout = (LinearLayout) v
						.findViewById(R.id.linearLayout1);
				holder.nameView = (TextView) v.findViewById(R.id.roomName);
				holder.locationView = (TextView) v
						.findViewById(R.id.roomLocation);
				holder.editButton = (Button) v.findViewById(R.id.btnHomeListMod);
				holder.situationButton = (Button) v.findViewById(R.id.btnSituation);
				holder.roomButton = (Button) v.findViewById(R.id.btnIntoRoom);
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Tags are set on every call, because a recycled view still holds the position of the
			// row it showed before, and all three listeners read these tags.
			holder.rowLayout.setTag(new Integer(pos));
			holder.nameView.setTag(new Integer(pos));
			holder.locationView.setTag(new Integer(pos));
			holder.editButton.setTag(new Integer(pos));
			holder.situationButton.setTag(new Integer(pos));
			holder.roomButton.setTag(new Integer(pos));

			holder.nameView.setText(str[1]);
			// Entries with only two parts show an empty location.
			holder.locationView.setText(str.length > 2 ? str[2] : "");

			holder.rowLayout.setOnClickListener(this.openHomeListener);
			holder.roomButton.setOnClickListener(this.openHomeListener);
			holder.editButton.setOnClickListener(this.renameListener);
			holder.situationButton.setOnClickListener(this.openSituationListener);
			
			ViewGroup.LayoutParams cp = holder.rowLayout.getLayoutParams();
			holder.rowLayout.setLayoutParams(cp);
			
			return v;
		}
	}
}
