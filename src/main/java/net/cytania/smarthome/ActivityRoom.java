/*
 * Lets the user pick, add or delete a room for the connected camera, working directly on the
 * shared room list held in ActivityLiveView_v3.cameraConnection. onCreate builds the views,
 * preselects the room whose id came in the "room_id" extra and registers this activity as an
 * IO-control listener. Add and delete only send request commands and change nothing locally until
 * the matching response arrives through onResponse, which posts it to messageHandler, where the
 * shared list is updated and the adapter refreshed. The activity ends by returning the chosen room
 * id as "current_room_id" with RESULT_OK, or -1 with RESULT_CANCELED from the back button,
 * unregistering the listener first.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.protocol.IntPair;
import com.p2p.protocol.Room;
import com.p2p.protocol.DeviceCredential;

public class ActivityRoom extends Activity implements ResponseListener
{
	public static String [] menuLabels = null;

    private RoomAdapter adapter;
	private TextView deleteButton = null;
	private TextView addButton = null;
	private TextView confirmButton = null;
	private Button confirmAddButton = null;
	private EditText roomNameInput = null;
	private RelativeLayout newRoomLayout = null;

	private TextView backButton = null;

	private TextView infoView = null;
	private TextView statusView = null;
	private ListView roomList = null;

	/**
	 * Room the delete and confirm buttons act on; null until a row is tapped or onCreate finds a
	 * room matching the incoming id, and reset to null when a confirmed deletion removes it.
	 */
	private Room selectedRoom = null;

	/**
	 * Whether the new-room input panel is shown; flipped by the add button and reset to false in
	 * initViews.
	 */
	private boolean showNewRoom = false;

	/**
	 * Row position that RoomAdapter.getView draws highlighted; set by row taps through
	 * setSelectedPosition and seeded in onCreate from the "room_id" extra.
	 */
	private int roomId = 0;

	/**
	 * Selection goes by list position: the room at the same index in the shared list becomes
	 * selectedRoom. Without a connection the highlight still moves but selectedRoom keeps its
	 * previous value.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("ActivityRoom listViewOnItemClickListener");
			if (ActivityLiveView_v3.cameraConnection != null ) {
				selectedRoom = ActivityLiveView_v3.cameraConnection.rooms.get(position);
			}
			adapter.setSelectedPosition(position);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * One listener serves every button, dispatching on the clicked view's id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch( view.getId() ) {
			case R.id.btn_back:
				// Stop receiving responses before this activity finishes.
				unregisterListener();
				Intent intent = new Intent();
				intent.putExtra("current_room_id", -1);    // user did not make a new room selection - basically cancelled the dialog
				ActivityRoom.this.setResult(Activity.RESULT_CANCELED, intent);
				ActivityRoom.this.finish();
				break;
			case R.id.tv_room_add:
				showNewRoom = !showNewRoom;
				if (showNewRoom) {
					newRoomLayout.setVisibility(View.VISIBLE);
				} else {
					newRoomLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.tv_room_del:
			{
				AlertDialog.Builder builder;
				AlertDialog alertDialog;
				if ( selectedRoom == null ) {
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_not_selected);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							
						}
					});
					builder.show();
				} else {

					// The break leaves the switch before the confirmation dialog is built; id 0 is
					// also the room getView shows with the default-room label.
					if ( selectedRoom.getId() == 0 ) {
						// stop the default room from being deleted.
						builder = new AlertDialog.Builder(ActivityRoom.this);
						builder.setMessage(R.string.fsk_room_del_failed_default);
						builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {				
							@Override
							public void onClick(DialogInterface dialog, int which) {					
								
							}
						});
						builder.show();
						break;
					}

					// allow room to be deleted!
					builder = new AlertDialog.Builder(ActivityRoom.this);  
					builder.setTitle(getText(R.string.fsk_room_del_title));
					builder.setMessage(getText(R.string.fsk_room_del_content) + " [" + selectedRoom.getName() + "] ?");    
					
					// The negative slot carries the OK label and sends the request, while the
					// positive slot is a no-op cancel. The room stays in the list until the 123
					// response is handled.
					builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){              
                    	
						public void onClick(DialogInterface dialog, int which) {
							IntPair request = new IntPair();
							// Only first is set; messageHandler later reads the reply's first as
							// the room id and its second as the result.
							request.first = selectedRoom.getId();

							byte [] buff = request.toBytes();

							int index = ActivityMain.selectedDeviceIndex;

							// With a negative device index nothing is sent and an error message is
							// shown instead.
							if (index < 0) {
								DialogHelper.showMessage(ActivityRoom.this,
										ActivityRoom.this.getResources().getString(R.string.err_invalid_index));
							} else {
								// 122: delete-room request
								if ( ActivityMain.devices.get(index).sendCommand(122, buff, buff.length) < 0 ) {
									// A negative return from sendCommand opens the error dialog
									// activity and stops response delivery to this activity, which
									// itself stays open.
									Intent  iosIntent = new Intent(ActivityRoom.this, IOS_Dialog.class);
									startActivity(iosIntent);
									unregisterListener();
								}
							}
						}
					});
					                
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()    
					{                  
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					
					alertDialog = builder.create();
					alertDialog.show();
				}				
				break;
			}
			case R.id.tv_room_confirm:
			{
				AlertDialog.Builder builder;
				// Confirming needs a selection; without one a message is shown and nothing is
				// returned.
				if ( selectedRoom == null ) {
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_not_selected);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {															
						}
					});
					builder.show();
					break;
				}     			
				unregisterListener();
				intent = new Intent();
				// The caller receives the room id, not the list position.
				intent.putExtra("current_room_id", selectedRoom.getId());
				ActivityRoom.this.setResult(Activity.RESULT_OK, intent);
				ActivityRoom.this.finish();
				break;
			}
			case R.id.btn_add_confirm:
			{
				AlertDialog.Builder builder;
				AlertDialog alertDialog;
				// Without a connection there is no room list to check against, so the button does
				// nothing.
				if ( ActivityLiveView_v3.cameraConnection == null ) break;
                DeviceCredential deviceCred = new DeviceCredential();

				if (roomNameInput.getText().toString().length() == 0) {
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							
						}
					});
					builder.show();
					break;
				}

				String roomName = roomNameInput.getText().toString();
				// Names are compared exactly with String.equals, so a difference in case or spaces
				// counts as a new name; the default room is checked by its stored name, not the
				// label getView shows. On a match, return leaves onClick at once.
				for (Room r : ActivityLiveView_v3.cameraConnection.rooms) {
					if (roomName.equals(r.getName())) {
						builder = new AlertDialog.Builder(ActivityRoom.this);
						builder.setMessage(R.string.fsk_room_name_duplicate);
						builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						builder.show();
						return;
					}
				}

				builder = new AlertDialog.Builder(ActivityRoom.this);
				builder.setTitle(getText(R.string.fsk_room_new_title));
				builder.setMessage(getText(R.string.fsk_room_new_content) + " [" + roomName + "] ?");

				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                    	// Only the name is set; the new room enters the list when the 121 response
                    	// supplies its id.
                    	DeviceCredential deviceCred = new DeviceCredential();
                    	deviceCred.setName(roomNameInput.getText().toString());
                    	byte [] buff = deviceCred.toBytes();

                		// 120: add-room request
                		if ( ActivityLiveView_v3.cameraConnection.sendCommand(120, buff, buff.length) < 0 ) {
							Intent iosIntent = new Intent(ActivityRoom.this, IOS_Dialog.class);
							startActivity(iosIntent);
							unregisterListener();
							return;
						}
                    }
                });

                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();
                break;
			}
			default:
			}
		}
	};

	/**
	 * Must run after setContentView, since every lookup uses findViewById on that layout. It wires
	 * the back button and all four action buttons to buttonClickListener and starts with the
	 * new-room panel hidden.
	 */
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this.buttonClickListener);
		backButton.setTypeface(ActivityMain.cytaniaTypeface);
		newRoomLayout = (RelativeLayout) findViewById(R.id.rl_new_room);
		roomNameInput = (EditText) findViewById(R.id.room_name);
		deleteButton = (TextView) findViewById(R.id.tv_room_del);
		deleteButton.setTypeface(ActivityMain.cytaniaTypeface);
		addButton = (TextView) findViewById(R.id.tv_room_add);
		addButton.setTypeface(ActivityMain.cytaniaTypeface);
		confirmButton = (TextView) findViewById(R.id.tv_room_confirm);
		confirmButton.setTypeface(ActivityMain.cytaniaTypeface);
		confirmAddButton = (Button) findViewById(R.id.btn_add_confirm);
		
		deleteButton.setOnClickListener(this.buttonClickListener);
		addButton.setOnClickListener(this.buttonClickListener);
		confirmButton.setOnClickListener(this.buttonClickListener);
		confirmAddButton.setOnClickListener(this.buttonClickListener);

		adapter = new RoomAdapter(this);
		roomList = (ListView) findViewById(R.id.room_item);
		roomList.setOnItemClickListener(this.itemClickListener);
		roomList.setAdapter(adapter);

        showNewRoom = false;
        newRoomLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Reads the shared room list live on every call instead of keeping a copy, so changes made by
	 * messageHandler appear after notifyDataSetChanged.
	 */
	public class RoomAdapter extends BaseAdapter{
		private LayoutInflater inflater;
	
		private final class ViewHolder {
			public TextView  nameView; 
		}
		
		public RoomAdapter(Context context) {				
			this.inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Writes the outer roomId field, which getView compares against each row position.
		 */
		public void setSelectedPosition(int position) {
			roomId = position;
		}
		
		@Override
		public int getCount() {
			if ( ActivityLiveView_v3.cameraConnection == null ) {
				return 0;
			} else {
				return ActivityLiveView_v3.cameraConnection.rooms.size();
			}			
		}

		@Override
		public Object getItem(int position) {
			if ( ActivityLiveView_v3.cameraConnection == null ) {
				return null;
			} else {
				return ActivityLiveView_v3.cameraConnection.rooms.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Rows are disabled while there is no connection or the list is empty; otherwise
		 * BaseAdapter's default applies.
		 */
		public boolean isEnabled(int position) {
			if ( ActivityLiveView_v3.cameraConnection == null ) {
				return false;
			}
			
			if (ActivityLiveView_v3.cameraConnection.rooms.size() == 0 ) {
				return false;				
			}
			
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			ViewHolder holder;
			// getItem is null without a connection, but getCount is 0 then, so no row is
			// requested.
			Room room = (Room)getItem(position);
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView==null)
			{
				convertView = inflater.inflate(R.layout.room_item, null);		
				
				holder = new ViewHolder();				
				holder.nameView = (TextView)convertView.findViewById(R.id.item_name);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Id 0 is shown with the localized default-room label instead of its stored name.
			if (room.getId() == 0) {
				holder.nameView.setText(getString(R.string.fsk_room_default));
			} else {
				holder.nameView.setText(room.getName());
			}

			// Both branches set a background because a recycled view keeps the colour of the row
			// that used it before.
			if ( position == roomId ) {
				convertView.setBackgroundColor(Color.rgb(240, 240, 240));;
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}
	}

	@Override
	public void onResponse(int cmd, Object src, byte[] data) {
		// The callback is handed to messageHandler, which was created with the activity and runs
		// on that thread's looper, so the dialogs and adapter updates happen there rather than on
		// the caller's thread.
		Message msg = this.messageHandler.obtainMessage();
		msg.what = cmd;
		msg.obj = src;

		// The payload is attached only when present; handleMessage then gets a null buffer for
		// responses without data.
		if ( data != null ) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}

		this.messageHandler.sendMessage(msg);
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte [] buff = null;
			if ( bundle != null ) {
				buff = bundle.getByteArray("data");			
			}
			switch(msg.what) {
			case 121:
			{
				// add-room response
				DeviceCredential deviceCred = new DeviceCredential(buff, 0);
				// A negative result reports failure; otherwise the id from the response and its
				// name form a new Room appended to the shared list. With no connection the room is
				// dropped but the adapter is still refreshed.
				if ( deviceCred.getResult() < 0 ) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_new_failed);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							
						}
					});
					builder.show();
				} else {
					Room r = new Room();
					r.setId(deviceCred.getRoomId());
					r.setName(deviceCred.getName());
					if ( ActivityLiveView_v3.cameraConnection != null ) {
						ActivityLiveView_v3.cameraConnection.rooms.add(r);
					}
					adapter.notifyDataSetChanged();
				}

				break;
			}
			case 123:
			{  
				// delete-room response
				IntPair response = new IntPair(buff, 0);
				int res = response.second;
				int roomId = response.first;
				
				if ( ActivityLiveView_v3.cameraConnection == null ) break;
				// Results 0 and -2 both remove the room locally; -1 means it is still associated
				// and shows a message whose OK closes this activity; any other value is ignored.
				if ( res == 0 || res == -2) {
					for (Room r : ActivityLiveView_v3.cameraConnection.rooms) {
						if (r.getId() == roomId ) {
							// Clearing selectedRoom keeps confirm and delete from acting on a room
							// no longer in the list.
							if (r == selectedRoom) {
								selectedRoom = null;
							}
							ActivityLiveView_v3.cameraConnection.rooms.remove(r);
							adapter.notifyDataSetChanged();							
							// Leaving the loop right after remove stops the for-each from
							// continuing over a list that has just changed.
							break;
						}
					}
				} else if ( res == -1 ) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_del_failed_stillAssociated);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityRoom.this.finish();
						}
					});
					builder.show();
				}
				break;
			}
			case 101:
				// connection error
				Intent iosErrorIntent = new Intent(ActivityRoom.this, IOS_Dialog.class);
				startActivity(iosErrorIntent);
				unregisterListener();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};
	
	/**
	 * Both methods do nothing without a connection; registration happens only once, in onCreate.
	 */
	protected void registerListener() {
		if ( ActivityLiveView_v3.cameraConnection == null ) return;
		ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
	}
	
	protected void unregisterListener() {
		if ( ActivityLiveView_v3.cameraConnection == null ) return;
		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this activity's window is shown.
		this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setting_room);	
		
		this.selectedRoom = null;

		this.initViews();
		// Runs after initViews, so the adapter exists. roomId gets the extra, defaulting to 0, and
		// the loop preselects the room with that id.
		roomId = this.getIntent().getIntExtra("room_id",0);
		
		if ( ActivityLiveView_v3.cameraConnection != null ) {
			for (Room r : ActivityLiveView_v3.cameraConnection.rooms) {
				if (r.getId() == roomId ) {
					selectedRoom = r;
					break;
				}
			}
		}
		
		registerListener();
	}

	@Override
	protected void onDestroy() {
		// Removes this listener from the device at ActivityMain.selectedDeviceIndex; skipped when
		// that index is negative.
		int index = ActivityMain.selectedDeviceIndex;
		if ( index >= 0 ) {
			ActivityMain.devices.get(index).removeIOCtrlListener(this);
		}
		super.onDestroy();
	}
}
