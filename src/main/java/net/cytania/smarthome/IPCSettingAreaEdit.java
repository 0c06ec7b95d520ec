/*
 * Lets the user edit one room: rename it, delete it, and move areas and alarm zones into or out of
 * it. Each change goes to the selected device through ActivityMain.devices and a numeric command.
 * The room comes from the "intent_room_id" extra and is looked up in
 * ActivityLiveView_v3.cameraConnection.rooms, so loadRoomFromIntent must run before initViews and
 * the adapters, which compare each row with roomId. The two list adapters read shared static
 * lists: IPCSettingArea.areas and cameraConnection.alarmZones. Confirmed membership changes update
 * those lists before the command is sent. Device replies arrive through onResponse and are handed
 * to messageHandler.
 */
package net.cytania.smarthome;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.DeviceCredential;
import com.p2p.protocol.Room;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.DeviceSettings;
import com.p2p.protocol.IntPair;
import com.p2p.protocol.SlotTable;
import com.p2p.protocol.TimeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that also listens for device replies. It registers itself in onCreate and removes
 * itself again before leaving or in onDestroy.
 */
public class IPCSettingAreaEdit extends Activity implements ResponseListener {
	/**
	 * Lists the areas from IPCSettingArea.areas. Each row has one visible checkbox that shows and
	 * changes whether that area belongs to the room being edited.
	 */
	private class AreaAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		/**
		 * Id of the row last clicked. The listener stores it and the OK handler reads it later, so
		 * it always holds the most recent click.
		 */
		private int selectedId = 0;
		private Context context;
		public AreaAdapter(Context context) {
			this.context 	= context;
			inflater 		= LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// Rows are read live from the static list, so changes made through updateAreaState
			// show on the next redraw.
			return IPCSettingArea.areas.size();
		}
		@Override
		public Object getItem(int position) {
			return IPCSettingArea.areas.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommandFrame item = (CommandFrame) getItem(position);
			AreaViewHolder holder = null;
			// Row views are reused. The holder is built once per inflated view, and the per-row
			// state below is set again on every bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ipc_scene_alarm_item, null);
				holder = new AreaViewHolder();
				holder.nameView 	= (TextView) convertView.findViewById(R.id.item_name);
				holder.armCheck		= (CheckBox) convertView.findViewById(R.id.item_check_arm);
				// The arm box is hidden, and the disarm box is relabelled as the membership
				// toggle.
				holder.armCheck.setVisibility(View.INVISIBLE);
				holder.disarmCheck	= (CheckBox) convertView.findViewById(R.id.item_check_disarm);
				if (holder.disarmCheck != null)
					holder.disarmCheck.setText(getString(R.string.txt_area_member));
				convertView.setTag(holder);
			} else {
				holder = (AreaViewHolder) convertView.getTag();
			}
			holder.nameView.setText(item.getName());
			// An area counts as a member when its token equals this room's id. With roomId still
			// -1, no row is checked.
			holder.disarmCheck.setChecked(item.getToken() == roomId ? true : false);
			// The checkbox carries the area id so the click handler knows which row was toggled.
			holder.disarmCheck.setTag(Integer.valueOf(item.getId()));
			holder.disarmCheck.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					selectedId = (Integer) checkBox.getTag();
					AlertDialog.Builder builder = null;
					DialogInterface.OnClickListener listener = null;
					// The click has already flipped the checkbox, so a checked box here means the
					// user is adding the area to this room.
					if (checkBox.isChecked()) {
						builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
						builder.setTitle(getText(R.string.txt_area_set_title));
						// Without a loaded room there is nothing to add to, so the box is put back
						// to unchecked and no dialog appears.
						if (room == null) {
							checkBox.setChecked(false);
							return;
						}
						builder.setMessage(getText(R.string.txt_area_set_part1) + " ["+room.getName()+"] ?");
						// The OK action sits on the negative button slot and Cancel on the
						// positive slot, so OK appears in the system's negative-button position.
						builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Builds the request: type 0 marks an area, start carries the area
								// id, and end carries the target room.
								TimeInfo timeInfo 	= new TimeInfo();
								timeInfo.type 		= 0;//type
								timeInfo.start 	= selectedId;//frameid
								timeInfo.end 	= roomId;//roomid
								// The local list is updated before sending, so the row shows the
								// new room even if the send then fails.
								updateAreaState(selectedId, roomId);
								byte [] data = timeInfo.toBytes();
								int deviceId = ActivityMain.selectedDeviceIndex;
								// A negative selectedDeviceIndex means no device is chosen. An
								// error is shown and nothing is sent.
								if (deviceId < 0)
									DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
								else
									if (ActivityMain.devices.get(deviceId).sendCommand(270, data, data.length) < 0) {//设备状态变更命令id
										// A negative send result opens IOS_Dialog and stops
										// listening for replies. The activity itself stays open.
										Intent myIntent = new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class);
										startActivity(myIntent);
										unregister();
									}
							}
						});
						listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						};
					} else {
						builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
						builder.setTitle(getText(R.string.txt_area_set_title));
						// Unchecking moves the area to the room with id 0. If that room was not
						// found at load time, the box is put back to checked.
						if (defaultRoom == null) {
							checkBox.setChecked(true);
							return;
						}
						builder.setMessage(getText(R.string.txt_area_set_part2) + " ["+defaultRoom.getName()+"] ?");
						builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TimeInfo timeInfo 	= new TimeInfo();
								timeInfo.type 		= 0;//type
								timeInfo.start 	= selectedId;//frameid
								// Room 0 is the room found as defaultRoom, so an area removed here
								// lands there.
								timeInfo.end 	= 0;//roomid
								updateAreaState(selectedId, 0);
								byte [] data = timeInfo.toBytes();
								int deviceId = ActivityMain.selectedDeviceIndex;
								if (deviceId < 0)
									DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
								else
									if (ActivityMain.devices.get(deviceId).sendCommand(270, data, data.length) < 0) {//设备状态变更命令id
										Intent myIntent = new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class);
										startActivity(myIntent);
										unregister();
									}
							}
						});
						listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						};
					}
					// Cancel does nothing, so the checkbox keeps its flipped state even though
					// nothing was sent.
					builder.setPositiveButton(R.string.btn_cancel, listener);
					builder.create().show();
				}
				
			});
			return convertView;
		}
		public final class AreaViewHolder {
			public TextView nameView;
			public CheckBox armCheck;
			public CheckBox disarmCheck;
		}
	}
	/**
	 * Same row logic as AreaAdapter, applied to alarm zones. A zone's room is held in its sensor
	 * type field, and a zone is keyed by its zone id.
	 */
	private class DeviceAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private int selectedId = 0;
		private Context context;
		public DeviceAdapter(Context context) {
			this.context 	= context;
			inflater 		= LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// When the live-view activity has no instance, the list shows no rows.
			if (ActivityLiveView_v3.instance == null)
				return 0;
			return ActivityLiveView_v3.cameraConnection.alarmZones.size();
		}
		@Override
		public Object getItem(int position) {
			if (ActivityLiveView_v3.instance == null)
				return null;
			return ActivityLiveView_v3.cameraConnection.alarmZones.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceSettings item = (DeviceSettings) getItem(position);
			DeviceViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ipc_scene_alarm_item, null);
				holder = new DeviceViewHolder();
				holder.nameView 	= (TextView) convertView.findViewById(R.id.item_name);
				holder.armCheck		= (CheckBox) convertView.findViewById(R.id.item_check_arm);
				holder.armCheck.setVisibility(View.INVISIBLE);
				holder.disarmCheck	= (CheckBox) convertView.findViewById(R.id.item_check_disarm);
				if (holder.disarmCheck != null)
					holder.disarmCheck.setText(getString(R.string.txt_area_member));
				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}
			holder.nameView.setText(item.getDeviceName());
			// A zone counts as a member when its sensor type equals roomId.
			holder.disarmCheck.setChecked(item.getSensorType() == roomId ? true : false);
			holder.disarmCheck.setTag(Integer.valueOf(item.getZoneId()));
			holder.disarmCheck.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					selectedId = (Integer) checkBox.getTag();
					AlertDialog.Builder builder = null;
					DialogInterface.OnClickListener listener = null;
					if (checkBox.isChecked()) {
						builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
						builder.setTitle(getText(R.string.txt_area_set_title));
						if (room == null) {
							checkBox.setChecked(false);
							return;
						}
						builder.setMessage(getText(R.string.txt_area_set_part1) + " ["+room.getName()+"] ?");
						builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TimeInfo timeInfo 	= new TimeInfo();
								// Type 1 marks an alarm zone, not an area. Otherwise the request
								// has the same layout as the area request.
								timeInfo.type 		= 1;//type
								timeInfo.start 	= selectedId;//frameid
								timeInfo.end 	= roomId;//roomid
								// Updates the matching zone in cameraConnection.alarmZones before
								// the command is sent.
								updateDeviceState(selectedId, roomId);
								byte [] data = timeInfo.toBytes();
								int deviceId = ActivityMain.selectedDeviceIndex;
								if (deviceId < 0)
									DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
								else
									if (ActivityMain.devices.get(deviceId).sendCommand(270, data, data.length) < 0) {//设备状态变更命令id
										Intent myIntent = new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class);
										startActivity(myIntent);
										unregister();
									}
							}
						});
						listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						};
					} else {
						builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
						builder.setTitle(getText(R.string.txt_area_set_title));
						if (defaultRoom == null) {
							checkBox.setChecked(true);
							return;
						}
						builder.setMessage(getText(R.string.txt_area_set_part2) + " ["+defaultRoom.getName()+"] ?");
						builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TimeInfo timeInfo 	= new TimeInfo();
								timeInfo.type 		= 1;//type
								timeInfo.start 	= selectedId;//frameid
								timeInfo.end 	= 0;//roomid
								// Zone removed from this room: stored as room 0 locally and in the
								// request.
								updateDeviceState(selectedId, 0);
								byte [] data = timeInfo.toBytes();
								int deviceId = ActivityMain.selectedDeviceIndex;
								if (deviceId < 0)
									DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
								else
									if (ActivityMain.devices.get(deviceId).sendCommand(270, data, data.length) < 0) {//设备状态变更命令id
										Intent myIntent = new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class);
										startActivity(myIntent);
										unregister();
									}
							}
						});
						listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						};
					}
					builder.setPositiveButton(R.string.btn_cancel, listener);
					builder.create().show();
				}
				
			});
			return convertView;
		}
		public final class DeviceViewHolder {
			public TextView nameView;
			public CheckBox armCheck;
			public CheckBox disarmCheck;
		}
	}
	/**
	 * Static lists, so all instances of this activity share the same two lists.
	 */
	public static List<SlotTable> areas			= new ArrayList<SlotTable>();
	public static List<SlotTable> pendingAreas 	= new ArrayList<SlotTable>();
	/**
	 * Id from the launching intent. It stays -1 when the extra is missing.
	 */
	private int roomId						= -1;
	/**
	 * Entry in cameraConnection.rooms whose id equals roomId, or null when none matched.
	 */
	private Room room				= null;
	/**
	 * Room with id 0, the target when an area or zone is unchecked.
	 */
	private Room defaultRoom			= null;
	private EditText nameInput	 			= null;
	private ListView deviceList				= null;
	private ListView alarmList				= null;
	private LinearLayout alarmContainer		= null;
	private TextView saveButton 			= null;
	private TextView deleteButton			= null;
	private TextView backButton				= null;
	private ProgressDialog progressDialog 	= null;
	private DeviceAdapter deviceAdapter 	= null;
	private AreaAdapter areaAdapter			= null;
	/**
	 * Handles back, delete and save, dispatching on the clicked view's id.
	 */
	private View.OnClickListener clickListener 	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_back:
				// Stops reply delivery before finishing so no listener stays attached to the
				// device.
				unregister();
				finish();
				break;
			case R.id.tv_btn_del:
				if (room == null)
					break;
				// The room with id 0 cannot be deleted. Only an info dialog is shown.
				if (room.getId() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
					builder.setMessage(R.string.fsk_room_del_failed_default);
					builder.setNeutralButton(getText(R.string.btn_ok), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { }
						});
					builder.show();
					break;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
				builder.setTitle(getText(R.string.fsk_room_del_title));
				builder.setMessage(getText(R.string.fsk_room_del_content) + " [" + room.getName() + "] ?");
				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delete request: only the first int is set, to the room id, and it is
						// sent as command 122.
						IntPair req = new IntPair();
						req.first = room.getId();
						byte[] data = req.toBytes();
						int deviceId = ActivityMain.selectedDeviceIndex;
						if (deviceId < 0)
							DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
						else {
							if (ActivityMain.devices.get(deviceId).sendCommand(122, data, data.length) < 0) {
								Intent myIntent = new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class);
								startActivity(myIntent);
								unregister();
							} else {
								// On a successful send, the deleted room's id goes back to the
								// caller as RESULT_OK, then the activity closes.
								Intent result = new Intent();
								result.putExtra("intent_room_id", roomId);
								IPCSettingAreaEdit.this.setResult(Activity.RESULT_OK, result);
								unregister();
								finish();
							}
						}
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				builder.create().show();
				break;
			case R.id.tv_btn_save:
				// Whitespace is trimmed before the checks, so "  " counts as empty.
				String input = nameInput.getText().toString();
				input = input.trim();
				if (input.isEmpty()) {
					showMessage(getResources().getString(R.string.txt_area_name_empty));
					return;
				}
				// Names may be at most 28 characters after trimming. For example, a 29-character
				// name is rejected with a request to shorten it.
				if (input.length() > 28) {
					showMessage(getResources().getString(R.string.please_shortCut_the_name));
					return;
				}
				// Saving an unchanged name, or saving with no room loaded, returns silently
				// without a dialog.
				if (room == null || room.getName().equals(input))
					return;
				final String newName = input;
				builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
				builder.setTitle(getText(R.string.fsk_room_edit_title));
				builder.setMessage(getText(R.string.fsk_room_edit_content) + " [" + newName + "] ?");
				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The local room object is renamed and set to kind 0 before the instance
						// check below. If there is no live-view instance, the rename stays local
						// and nothing is sent.
						room.setName(newName);
						DeviceCredential req = new DeviceCredential();
						req.setRoomId(roomId);
						req.setName(room.getName());
						room.setKind(0);
						if (ActivityLiveView_v3.instance == null)
							return;
						// Copies the new name and kind 0 into the matching shared room entry so
						// other screens see it.
						for (Room temp : ActivityLiveView_v3.cameraConnection.rooms) {
							if (temp.getId() == roomId) {
								temp.setName(room.getName());
								temp.setKind(0);
								break;
							}
						}
						// The credential request carries roomId and the new name, sent as command
						// 124.
						byte[] data = req.toBytes();
						int deviceId = ActivityMain.selectedDeviceIndex;
						if (deviceId < 0)
							DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
						else
							if (ActivityMain.devices.get(deviceId).sendCommand(124, data, data.length) < 0) {
								Intent myIntent = new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class);
								startActivity(myIntent);
								unregister();
							}
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				builder.create().show();
				break;
			}
		}
	};
	/**
	 * Resets room on each call and resolves both rooms from the shared room list. defaultRoom is
	 * not cleared first, so a previous value survives if no id-0 room is found.
	 */
	protected void loadRoomFromIntent() {
		roomId		= getIntent().getIntExtra("intent_room_id", -1);
		room		= null;
		// A missing extra (-1) or no live-view instance leaves room null. Delete and save then do
		// nothing, and checking a row is undone.
		if (roomId < 0 || ActivityLiveView_v3.instance == null)
			return;
		for(Room temp : ActivityLiveView_v3.cameraConnection.rooms) {
			if (temp.getId() == roomId) {
				room = temp;
				break;
			}
		}
		// A separate pass, because the edited room and room 0 can be different entries. Each loop
		// stops at the first match.
		for(Room temp : ActivityLiveView_v3.cameraConnection.rooms) {
			if (temp.getId() == 0) {
				defaultRoom = temp;
				break;
			}
		}
	}
	protected void initViews() {
		backButton 	= (TextView)findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		backButton.setOnClickListener(clickListener);
		nameInput 		= (EditText)findViewById(R.id.id_area_name);
		deviceList 			= (ListView)findViewById(R.id.device_item);
		alarmList 			= (ListView)findViewById(R.id.alarm_item);
		deleteButton 	= (TextView)findViewById(R.id.tv_btn_del);
		deleteButton.setTypeface(ActivityMain.cytaniaTypeface);
		deleteButton.setOnClickListener(clickListener);
		saveButton 	= (TextView)findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.cytaniaTypeface);
		saveButton.setOnClickListener(clickListener);
		RelativeLayout section 			= (RelativeLayout) findViewById(R.id.rl_alarm_title);
		alarmContainer 	= (LinearLayout) findViewById(R.id.ll_alarm_item);
		// With no alarm zones, the zone list and its title are hidden entirely.
		if (ActivityLiveView_v3.instance == null || ActivityLiveView_v3.cameraConnection.alarmZones.size() == 0) {
			alarmContainer.setVisibility(View.GONE);
			section.setVisibility(View.GONE);
		}
		else {
			alarmContainer.setVisibility(View.VISIBLE);
			section.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)alarmContainer.getLayoutParams();
			// Container height grows with the zone count: 1 zone gives 50 dp, 2 give 100 dp, and 3
			// or more are capped at 140 dp.
			if (ActivityLiveView_v3.instance != null && ActivityLiveView_v3.cameraConnection.alarmZones.size() == 1)
				params.height = IPCSettingSceneEdit.dpToPx(this, 50);
			else if (ActivityLiveView_v3.instance != null && ActivityLiveView_v3.cameraConnection.alarmZones.size() == 2)
				params.height = IPCSettingSceneEdit.dpToPx(this, 100);
			else
				params.height = IPCSettingSceneEdit.dpToPx(this, 140);
			alarmContainer.setLayoutParams(params);
		}
		if (room != null) {
			// Room 0 with kind 1 shows the localized default name instead of its stored name.
			if (room.getId() == 0 && room.getKind() == 1)
				nameInput.setText(getString(R.string.fsk_room_default));
			else
				nameInput.setText(room.getName());
		}
		// Adapters are created after loadRoomFromIntent, because each row compares against roomId.
		areaAdapter = null;
		areaAdapter	= new AreaAdapter(this);
		deviceList.setAdapter(areaAdapter);
		deviceAdapter = null;
		deviceAdapter = new DeviceAdapter(this);
		alarmList.setAdapter(deviceAdapter);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry and the screen on while editing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ipc_setting_area_edit);
		// Must run before initViews, which reads room to fill the name field.
		loadRoomFromIntent();
		initViews();
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On Done, focus is cleared and the keyboard hidden. Returning false lets the
				// editor also apply its default Done handling.
				if(actionId==EditorInfo.IME_ACTION_DONE) {
					nameInput.clearFocus();
					// after clearFocus there may be no focused view left
					View focused = getCurrentFocus();
					IBinder imm=(focused != null ? focused : nameInput).getWindowToken();
					InputMethodManager mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					mInputMethodManager.hideSoftInputFromWindow(imm, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		nameInput.setEnabled(true);
		register();
	}
	@Override
	protected void onDestroy() {
		// Removes the listener again, because paths that finish without unregister would otherwise
		// leave it attached.
		int deviceId = ActivityMain.selectedDeviceIndex;
		if (deviceId < 0)
			DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
		else
			ActivityMain.devices.get(deviceId).removeIOCtrlListener(this);
		super.onDestroy();
	}
	/**
	 * Sets the token of the first area whose id matches. An unknown id changes nothing.
	 */
	private void updateAreaState(int frameId, int roomId) {
		for(CommandFrame temp : IPCSettingArea.areas) {
			if (temp.getId() != frameId)
				continue;
			temp.setToken(roomId);
			break;
		}
	}
	/**
	 * Sets the sensor type of the first zone with the given zone id. It returns at once without a
	 * live-view instance.
	 */
	private void updateDeviceState(int frameId, int roomId) {
		if (ActivityLiveView_v3.instance == null)
			return;
		for(DeviceSettings temp : ActivityLiveView_v3.cameraConnection.alarmZones) {
			if (temp.getZoneId() != frameId)
				continue;
			temp.setSensorType(roomId);
			break;
		}
	}
	/**
	 * Shows the text as the dialog title, with a single OK button that only closes it.
	 */
	private void showMessage(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
		builder.setTitle(text.toString());
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.create().show();
	}
	@Override
	public void onResponse(int what, Object obj, byte[] arr) {
		// Packs the reply into a message, putting any byte payload under the key "data". The
		// handler then processes it on the looper of the thread that built this activity.
		Message msg = messageHandler.obtainMessage();
        msg.what 	= what;
        msg.obj 	= obj;
        if (arr != null) {
            Bundle data 	= new Bundle();
            data.putByteArray("data", arr);
            msg.setData(data);
        }
        messageHandler.sendMessage(msg);
	}
	protected void register() {
		int deviceId = ActivityMain.selectedDeviceIndex;
		if (deviceId < 0) {
			DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
			return;
		}
		ActivityMain.devices.get(deviceId).addIOCtrlListener(this);
	}
	protected void unregister() {
		int deviceId = ActivityMain.selectedDeviceIndex;
		if (deviceId < 0) {
			DialogHelper.showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.err_invalid_index));
			return;
		}
		ActivityMain.devices.get(deviceId).removeIOCtrlListener(this);
	}
	/**************************消息两部曲 开始********************************/
	private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// buf stays null when a message has no byte payload.
        	byte[] buf = null;
            Bundle b = msg.getData();
            if (b != null) {
                buf = b.getByteArray("data");
            }
            switch (msg.what) {
           	case 271: {//device state change
           		// Payloads shorter than 24 bytes are dropped before parsing.
           		if (buf == null || buf.length < 24)
           			break;
           		TimeInfo timeInfo = new TimeInfo(buf, 0);
           		break;
           	}
			case 0x65: {
				// Reply 0x65 gets the same handling as a failed send: IOS_Dialog opens and
				// listening stops.
				Intent myIntent = new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class);
				startActivity(myIntent);
				unregister();
				break;
			}
			default:
				break;
            }
            super.handleMessage(msg);
        }
    };
	
	/******************************消息两部曲 结束****************************/
}
