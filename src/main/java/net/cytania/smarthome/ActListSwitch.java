/*
 * Shows the switch entries of one section of a connected device as a list, lets the user turn
 * entries on or off, dim them, or rename them, and sends each change back over the device
 * connection. The launching intent supplies the device index and section id; onCreate registers as
 * a response listener and requests the section, and each 4114 reply arrives in onResponse, is
 * passed to the handler, and replaces the list contents. User actions first edit the cached item
 * string in place and then send a fixed-layout binary command built from little-endian 4-byte
 * integers. A static timer re-requests the section periodically; it is cancelled in onStop and
 * rebuilt in onResume.
 */
package net.cytania.smarthome;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

// 联动开关页面
//功能： 1. 获取场景列表并显示，2.对场景列表进行设置，3.发送开关指令，4.定时刷新
public class ActListSwitch extends ListActivity implements ResponseListener {
	/**
	 * One entry per switch, each a "##"-separated string whose field 2 is the name (a leading "^"
	 * marks it dimmable) and field 3 the state or dim level; the adapter renders it and the
	 * listeners rewrite it.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private SwitchAdapter listAdapter;
	/**
	 * Static, so the task and timer are shared across instances; onCreate cancels any left by an
	 * earlier instance before starting its own.
	 */
	public static TimerTask refreshTask;
	private static Timer refreshTimer;
	private int sectionId = 0, lastCount = 0;
	private int index = -1; // current Index of the device
	private CameraConnection connection = null;
	public static int counter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("ActListSwitch", "onCreate");
		connection = null;
		listAdapter = null;
		connection = null;
		Intent startingIntent = getIntent();
		// Both extras default to -1 when absent; the connection is looked up only for a
		// non-negative index.
		index = startingIntent.getIntExtra("index", -1);
		sectionId = startingIntent.getIntExtra("section_id", -1);
		if (index >= 0)
			connection = ActivityMain.devices.get(index);
		Log.v("ActListSwitch", "m_curIndex=" + index + ",section_id="
				+ sectionId);
		// The listener must be registered before the request goes out, or the 4114 reply would not
		// reach onResponse.
		connection.addIOCtrlListener(this); // add to receive message
		requestSection(sectionId); // send command to get section content
		listAdapter = new SwitchAdapter(this);

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}

		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}

		startRefresh();

	}

	/**
	 * Created during field initialisation on the main thread, so messages posted from onResponse
	 * or the timer are handled there and can safely touch the list and adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			byte[] data = null;
			if (b != null) {
				data = b.getByteArray("data");
			}
			System.out.println("====LiveView, handler, msg.what=" + msg.what);
			switch (msg.what) {
			// What 1 is the timer's request to fetch the section again.
			case 1:
				requestSection(sectionId);
				break;
			case 4114:
				String strData = new String(data);
				Log.v("ActListSwitch - RF_GET_SECTION", strData.trim());
				// The reply is "&&"-separated; the first three fields are skipped and every
				// remaining field becomes one list item, so a reply of "a&&b&&c&&x##y##Lamp##1"
				// yields the single item "x##y##Lamp##1".
				String[] strs = strData.trim().split("&&");
				if (strs.length <= 0)
					break;
				items.clear();

				for (int i = 3; i < strs.length; i++)
					{
					items.add(strs[i]);
					}
				// Attaching the adapter only here keeps the list empty until the first reply has
				// filled items.
				setListAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

		}
	};
	
	
	/**
	 * Encodes sectionId little-endian, lowest byte first: 258 becomes {2, 1, 0, 0}. The cast to
	 * byte keeps only the low 8 bits of each shift.
	 */
	public int requestSection(int sectionId) // send command to get section content
	{
		byte[] cmd = new byte[4];
		for (int i = 0; i < 4; i++) {
			int offset = i * 8;
			cmd[i] = (byte) ((sectionId >>> offset));

		}
		connection.sendCommand(4114, cmd, cmd.length);
		return 0;
	}

	/**
	 * Updates field 2 of the cached item, then sends command 4386 with section (4 bytes), item
	 * index (4 bytes) and the name bytes zero-padded up to 64, giving 72 bytes when the name fits;
	 * padding is added only while the name is shorter than 64 bytes.
	 */
	public void renameItem(int section, int index, String nameStr) {
		String item = items.get(index);
		String[] strItem = item.split("##");
		strItem[2] = nameStr;
		item = strItem[0] + "##" + strItem[1] + "##" + nameStr + "##"
				+ strItem[3];
		items.set(index, item);

		ByteArrayBuffer bab = new ByteArrayBuffer(72);
		int offset;

		byte[] byteNum = new byte[4];
		for (int i = 0; i < 4; i++) {
			offset = i * 8;
			byteNum[i] = (byte) ((section >>> offset));

		}
		bab.append(byteNum, 0, 4);
		for (int i = 0; i < 4; i++) {
			offset = i * 8;
			byteNum[i] = (byte) ((index >>> offset));

		}
		bab.append(byteNum, 0, 4);
		byte[] byteArray = new byte[1];
		byteArray[0] = 0;
		bab.append(nameStr.getBytes(), 0, nameStr.getBytes().length);
		// pad the name to 64 bytes
		for (int i = 0; i < (64 - nameStr.getBytes().length); i++)
			bab.append(byteArray, 0, 1);

		connection.sendCommand(4386, bab.toByteArray(),
				bab.toByteArray().length);

		listAdapter.notifyDataSetChanged();
	}

	/**
	 * May be called off the main thread, so it copies the payload into a Bundle under "data" and
	 * hands everything to the handler instead of updating the list directly.
	 */
	@Override
	public void onResponse(int type, Object target, byte[] data) // receive message
	{
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = target;
		if (data != null) {
			String str = new String(data);
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}

		handler.sendMessage(msg);
	}

	private class SwitchAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;

		public SwitchAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		private View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				// The tag holds the row position set in getView, which is used as the item index.
				showRenameDialog(sectionId, v.getTag().toString());

			}
		};

		void showRenameDialog(final int section, final String key) {
			LayoutInflater inflaterDl = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflaterDl.inflate(R.layout.swsetview, null);
			final EditText mName = (EditText) layout.findViewById(R.id.roomname);
			final CheckBox checkDimmable=(CheckBox) layout.findViewById(R.id.chkDimmable);
			
			String item=items.get(Integer.valueOf(key));
			String[] strItem = item.split("##");
			// a leading "^" marks a dimmable switch
			if(strItem[2].lastIndexOf("^")==0)
			{
				mName.setText(strItem[2].trim().replace("^", ""));
				checkDimmable.setChecked(true);
			}else
			{
			mName.setText(strItem[2].trim());
			checkDimmable.setChecked(false);
			}
			mName.setSelection(mName.getText().length());
			
			AlertDialog alertDialog = new AlertDialog.Builder(ActListSwitch.this)
					.create();
			alertDialog.setTitle(getText(R.string.txt_sw_name_set));
			alertDialog.setView(layout, 4, 0, 4, 0);
			// The negative button carries the save action and the positive one cancels; saving
			// re-adds the "^" prefix when the box is checked, so the stored name keeps encoding
			// dimmability.
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getText(R.string.txt_save),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String nameStr= mName.getText().toString();
							if(checkDimmable.isChecked())
								nameStr="^"+nameStr;
							renameItem(section, Integer
									.valueOf(key), nameStr);

						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(R.string.txt_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();

		}

		/**
		 * Writes the new state ("1" or "0") into field 3 of the cached item, then sends command
		 * 4387 laid out as section (4) + item index (4) + 64 zero bytes + state (4), 76 bytes in
		 * total.
		 */
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String item = items.get(Integer.parseInt(buttonView.getTag()
						.toString()));
				String[] strItem = item.split("##");
				item = strItem[0] + "##" + strItem[1] + "##" + strItem[2]
						+ "##" + (isChecked ? "1" : "0");
				items.set(Integer.parseInt(buttonView.getTag().toString()),
						item);

				ByteArrayBuffer bab = new ByteArrayBuffer(76);
				int offset;
				byte[] byteNum = new byte[4];
				for (int i = 0; i < 4; i++) {
					offset = i * 8;
					byteNum[i] = (byte) ((sectionId >>> offset));

				}
				bab.append(byteNum, 0, 4);
				byteNum = new byte[4];
				for (int i = 0; i < 4; i++) {
					offset = i * 8;
					byteNum[i] = (byte) ((Integer.parseInt(buttonView.getTag()
							.toString()) >>> offset));

				}
				byte[] stat = new byte[1];
				stat[0] = 1;
				stat[0] = 0;

				byte[] byteArray = new byte[1];
				byteArray[0] = 0;

				bab.append(byteNum, 0, 4);
				for (int i = 0; i < 64; i++)
					bab.append(byteArray, 0, 1);

				Log.v("sw isChecked", "isChecked=" + (isChecked ? "true" : "false"));

				if (isChecked) {
					// Shifting 1 yields {1, 0, 0, 0} and shifting 0 yields four zero bytes: the
					// state as a little-endian int.
					stat = new byte[4];
					for (int i = 0; i < 4; i++) {
						offset = i * 8;
						stat[i] = (byte) ((1 >>> offset));

					}

				} else {
					stat = new byte[4];
					for (int i = 0; i < 4; i++) {
						offset = i * 8;
						stat[i] = (byte) ((0 >>> offset));

					}

				}
				bab.append(stat, 0, 4);
				connection.sendCommand(4387,
						bab.toByteArray(), bab.toByteArray().length);

				buttonView.playSoundEffect(SoundEffectConstants.CLICK);
				((Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE))
						.vibrate(200);
			}

		};

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			String item = (String) getItem(position);
			String[] strItem = item.split("##");
			boolean bDimmable=false;
			// Rows whose name starts with "^" get a seek bar; all others get a toggle button.
			if(strItem[2].indexOf("^")==0)
			{
				bDimmable=true;
			}
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.swlistview_t2_set, null);
				holder = new ViewHolder();
				holder.toggleButton = (ToggleButton) convertView
						.findViewById(R.id.swButton);
				holder.seekBar = (SeekBar) convertView
						.findViewById(R.id.seekBar);
				holder.label = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.button = (Button) convertView
						.findViewById(R.id.btnHomeListMod);

				convertView.setTag(holder);
				
				// Attached once, when the row view is first inflated; because the item index is
				// read from the seek bar's tag at release time, it stays correct after the view is
				// recycled for another position.
				holder.seekBar.setOnSeekBarChangeListener(new  SeekBar.OnSeekBarChangeListener() {
					int progress = 0;
					@Override
					public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
						progress = progresValue;
						
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// snap the progress to a step and map it to a control value
						int ctrlValue=0;
						if(progress<10)
						{
							progress=0;
							ctrlValue=0;
							seekBar.setProgress(0);
						}
						else if(progress>=10 && progress<30)
						{
							progress=20;
							ctrlValue=3;
							seekBar.setProgress(20);
						}
						else if(progress>=30 && progress<50)
						{
							progress=40;
							ctrlValue=4;
							seekBar.setProgress(40);
						}
						else if(progress>=50 && progress<70)
						{
							progress=60;
							ctrlValue=5;
							seekBar.setProgress(60);
						}
						else if(progress>=70 && progress<90)
						{
							progress=80;
							ctrlValue=6;
							seekBar.setProgress(80);
						}
						else
						{
							progress=100;
							ctrlValue=7;
							ctrlValue=7;
							seekBar.setProgress(100);
						}
						
						Toast.makeText(ActListSwitch.this, progress+"%", Toast.LENGTH_SHORT).show();
						
						String item = items.get(Integer.parseInt(seekBar.getTag()
								.toString()));
						String[] strItem = item.split("##");
						// The level, not the percentage, is stored in field 3, so getView can
						// redraw the bar from it.
						item = strItem[0] + "##" + strItem[1] + "##" + strItem[2]
								+ "##" + (ctrlValue);
						items.set(Integer.parseInt(seekBar.getTag().toString()),
								item);
						
						
						// Same 76-byte layout as the toggle command, with the dim level in place
						// of the on/off state.
						ByteArrayBuffer bab = new ByteArrayBuffer(76);
						int offset;
						byte[] byteNum = new byte[4];
						for (int i = 0; i < 4; i++) {
							offset = i * 8;
							byteNum[i] = (byte) ((sectionId >>> offset));

						}
						bab.append(byteNum, 0, 4);
						byteNum = new byte[4];
						for (int i = 0; i < 4; i++) {
							offset = i * 8;
							byteNum[i] = (byte) ((Integer.parseInt(seekBar.getTag()
									.toString()) >>> offset));

						}
						
						byte[] byteArray = new byte[1];
						byteArray[0] = 0;

						bab.append(byteNum, 0, 4);
						for (int i = 0; i < 64; i++)
							bab.append(byteArray, 0, 1);

						
						
						byte[] stat = new byte[4];
						for (int i = 0; i < 4; i++) {
							offset = i * 8;
							stat[i] = (byte) ((ctrlValue >>> offset));

						}
						bab.append(stat, 0, 4);
						connection.sendCommand(4387,
								bab.toByteArray(), bab.toByteArray().length);
						
						seekBar.playSoundEffect(SoundEffectConstants.CLICK);
						((Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE))
								.vibrate(200);
						
					}
				});

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Tags are reset on every call, recycled views included, so the listeners always act
			// on the row currently shown.
			holder.toggleButton.setTag(new Integer(position));
			holder.label.setTag(new Integer(position));
			holder.seekBar.setTag(new Integer(position));
			holder.button.setTag(new Integer(position));
			
			if(bDimmable==false)
			holder.label.setText(strItem[2].trim());
			else
				holder.label.setText(strItem[2].trim().replace("^", ""));
			holder.button.setOnClickListener(click);
			if(bDimmable==false)
			{
				holder.seekBar.setVisibility(View.GONE);
				holder.toggleButton.setVisibility(View.VISIBLE);
				// Detaching the listener before setChecked stops the redraw itself from firing
				// checkListener and sending a command to the device.
				holder.toggleButton.setOnCheckedChangeListener(null);
				if(Integer.valueOf(strItem[3])==0)  holder.toggleButton.setChecked(false); else holder.toggleButton.setChecked(true);
				holder.toggleButton.setOnCheckedChangeListener(checkListener);
				
			}
			else
			{
				holder.seekBar.setVisibility(View.VISIBLE);
				holder.toggleButton.setVisibility(View.GONE);
				// Inverts the slider mapping: a stored 0 gives 0, otherwise (level - 2) * 20, so
				// level 3 gives 20, level 5 gives 60 and level 7 gives 100.
				holder.seekBar.setProgress(Integer.valueOf(strItem[3])==0 ? 0 : Math.abs(Integer.valueOf(strItem[3])-2)*20);
			}
			return convertView;
		}

		public final class ViewHolder {

			public SeekBar seekBar;
			public TextView label;
			public ToggleButton toggleButton;
			public Button button;

		}
	}

	@Override
	protected void onDestroy() {
		Log.v("*************************** ActListSwitch", "onDestroy");
		super.onDestroy();
		// Cancelling the timer and removing the listener stop later replies and timer runs from
		// reaching a destroyed activity.
		refreshTimer.cancel();
		connection.removeIOCtrlListener(this);
	}

	/** Asks for the section again every 20 s, unless a refresh is already scheduled. */
	private void startRefresh() {
		// Reuses an existing task, so calling it from both onCreate and onResume schedules only
		// one.
		if (refreshTask == null) {
			refreshTask = new TimerTask() {
				public void run() {
					// Each run sends the section request directly from the timer thread; the
					// message to the handler is posted only when requestSection returns a positive
					// value.
					if (requestSection(sectionId) > 0)
					{
						{
						Message message=new Message();
						message.what=1;
						System.out.println("Timer called");
						handler.sendMessage(message);
						}
					}
						
						
				}
			};

			// A daemon timer: it never keeps the process alive on its own.
			refreshTimer = new Timer(true);
			refreshTimer.schedule(refreshTask, 25000, 20000);
		}
	}

	@Override
	protected void onPause() {
		Log.v("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& ActListSwitch", "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.v("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& ActListSwitch", "onResume");
		super.onResume();
		startRefresh();
	}

	@Override
	protected void onStop() {
		Log.v("*************************** ActListSwitch", "onStop");
		super.onStop();
		// A cancelled Timer cannot be scheduled again, so the task is nulled here to make
		// startRefresh in onResume build a new task and timer.
		refreshTimer.cancel();
		refreshTask = null;
	}

}
