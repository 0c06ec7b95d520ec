/*
 * Shows the situations of one section of a device connection in a grid and lets the user run,
 * edit, delete or add them. onCreate picks the connection from ActivityMain.devices by the "index"
 * extra, registers this activity as its listener and sends a list request. Replies reach
 * onResponse and are passed on as messages to messageHandler, which is created with the activity
 * and so parses them on the main thread. Type 4116 replies refill the list behind the grid, type
 * 4118 replies rewrite the text of the dialog opened by a run button, and coming back from any
 * started activity asks for the list again. Every command sent here carries a 4-byte little-endian
 * integer.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ActSmartHomeSituationList extends Activity implements ResponseListener {
	/**
	 * Static, so shared by all instances; the negative button of dialogClickListener sets it to 1
	 * and onDestroy puts it back to 0.
	 */
	public static int restartFlag = 0;
	/**
	 * Static; when it is 0 or more, dismissProgressRunnable calls reload after closing the
	 * progress dialog, and onDestroy resets it to -1.
	 */
	public static int pendingIndex = -1;
	static int state;
	
	private SituationAdapter situationAdapter;
	private GridView gridView;

	/**
	 * Each entry is a "##"-separated record whose first field is the numeric situation id and
	 * whose second is the display name; the adapter and the delete handler both split it this way.
	 */
	private ArrayList<String> situations = new ArrayList<String>();
	private ProgressDialog progressDialog = null;
	/**
	 * Position in ActivityMain.devices; it stays -1 when the intent has no "index" extra, and then
	 * connection stays null.
	 */
	private int roomIndex = -1;
	/**
	 * Comes from the "section_id" extra; -1 means onCreate neither registers the listener nor
	 * sends a list request.
	 */
	private int sectionId = 0;
	private String roomName = "";
	private CameraConnection connection = null;
	/**
	 * A new dialog is built on every run click, and the 4118 progress messages write into
	 * whichever one was built last.
	 */
	AlertDialog messageDialog;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // A message sent without data gets no bundle, so str falls back to the empty string;
            // bytes are decoded with the platform default charset.
            Bundle bundle = msg.getData();
            byte[] data = (bundle != null) ? bundle.getByteArray("data") : null;
            String str = (data != null) ? new String(data) : "";
            
            System.out.println("***** LiveView, handler, msg.what="+msg.what);
            switch (msg.what) {
            // situation list of the section
            case 4116:
            	Log.v("test", str);
            	// The reply is a list of entries joined by "&&", for example
            	// "1##Morning&&2##Night&&" gives two entries once split drops the trailing empty
            	// piece; an empty reply gives one empty item, so the list is cleared and nothing
            	// is added.
            	String[] items=str.trim().split("&&");
            	if (items.length>0) {
            		situations.clear();
					for (int i = 0; i < items.length; i++) {
						Log.v("situation", items[i]);
						if (items[i].length() > 0) {
							situations.add(items[i]);
						}
					}
					// The adapter is attached only here, when the first list arrives, and is
					// notified after each refill because it reads situations directly.
					gridView.setAdapter(situationAdapter);
	    			situationAdapter.notifyDataSetChanged();
            	}
                
                break;
            
            // progress of a running situation
            case 4118:
            	// "finish" marks the end of the run, so the progress dialog closes and no text is
            	// built.
            	if (str.equalsIgnoreCase("finish")) {
            		messageDialog.dismiss();
            		break;
				}
            	String mesg = "";
            	// A progress report is a "##"-separated record whose first field names the device
            	// kind and whose further fields depend on that kind.
            	String status[] = str.split("##"); 
            	int id = 0;
            	if (status.length > 0) {
        			if (status[0].equalsIgnoreCase("sw")) {
        				mesg = getString(R.string.func_sw) + "\n[ ";
        				// A name that starts with "^" has every caret removed before it is shown.
        				// For example, "sw##^Hall##on" shows the switch label, then "[ Hall ] "
        				// and the "on" text.
        				if (status[1].indexOf("^") == 0) {
        					id = 1;
       
        				}
        				mesg = mesg + (id == 0 ? status[1].trim() : status[1].trim().replace("^", "") );
        				// A third field other than on or off is appended as it stands after the
        				// closing bracket.
        				mesg = (status[2].equalsIgnoreCase("on") || status[2].equalsIgnoreCase("off")) ? mesg = mesg + " ] " + (status[2].equalsIgnoreCase("on") ? getString(R.string.txt_on):getString(R.string.txt_off)) : mesg + " ] " + status[2];
					}
        			else if (status[0].equalsIgnoreCase("zs")) {
        				mesg = getString(R.string.func_zsw) +"\n[ "+ status[1] + " ] " + ((status[2].equalsIgnoreCase("on")) ? getString(R.string.txt_on):getString(R.string.txt_off));
					}
        			else if (status[0].equalsIgnoreCase("cu")) {
        				mesg = getString(R.string.func_curtain) +"\n[ "+ status[1] + " ] ";
        				if (status[2].equalsIgnoreCase("on") || status[2].equalsIgnoreCase("off")) {
	                		// The fourth field is a number of seconds, and "0" shows the "all"
	                		// text instead. For example, "cu##Window##on##5" shows "[ Window ] ",
	                		// the "on" text, then "5" and the seconds text.
	                		mesg = mesg + ((status[2].equalsIgnoreCase("on")) ? getString(R.string.txt_on) : getString(R.string.txt_off)) + " " +
		                			   ((status[3].equalsIgnoreCase("0")) ? getString(R.string.txt_all) : Integer.valueOf(status[3])) +
							   getString(R.string.txt_second);
	                	}else{
        					// Any action other than on or off shows the stop text.
        					mesg = mesg + getString(R.string.txt_stop);
					}
					}
        			else if (status[0].equalsIgnoreCase("ac")) {
        				mesg = getString(R.string.func_ac)+"\n";
						if (status[1].equalsIgnoreCase("on") || status[1].equalsIgnoreCase("off")) {
							mesg = mesg + (status[1].equalsIgnoreCase("on")?getString(R.string.txt_on):getString(R.string.txt_off));
						}
						else if (status[1].equalsIgnoreCase("wait")) {
							// The wait form gives a number of seconds in the third field, which is
							// shown as it stands between the wait and seconds texts.
							mesg = mesg + getString(R.string.txt_wait) + " " + status[2] + " " + getString(R.string.txt_second);	
						}
						else if (status[1].equalsIgnoreCase("temp")) {
							String[] acTemps = getResources().getStringArray(R.array.ac_temp);
							// The third field is an index into the ac_temp resource array, so
							// "ac##temp##3" shows the fourth entry followed by the degree text.
							mesg = mesg + getString(R.string.func_setting)+" " + acTemps[Integer.valueOf(status[2])] +" "+ getString(R.string.txt_degree);
						}
						else if (status[1].equalsIgnoreCase("func")) {
							String[] ac_mode = getResources().getStringArray(R.array.ac_func);
							// The third field is an index into the ac_func resource array.
							mesg = mesg + getString(R.string.btn_start) + " " + ac_mode[Integer.valueOf(status[2])];
						}
					}
        			else if (status[0].equalsIgnoreCase("tv")) {
        				mesg = getString(R.string.func_tv)+"\n";
						if (status[1].equalsIgnoreCase("on") || status[1].equalsIgnoreCase("off")) {
							mesg = mesg + (status[1].equalsIgnoreCase("on")?getString(R.string.txt_on):getString(R.string.txt_off));
						}
						else if (status[1].equalsIgnoreCase("wait")) {
							mesg = mesg + getString(R.string.txt_wait) + " " + status[2] + " " + getString(R.string.txt_second);
						}
						else if (status[1].equalsIgnoreCase("chan")) {
							mesg = mesg + getString(R.string.txt_channel)+" " + status[2];
						}
					}
        			else if (status[0].equalsIgnoreCase("st")) {
        				mesg = getString(R.string.func_stb)+"\n";
						if (status[1].equalsIgnoreCase("on") || status[1].equalsIgnoreCase("off")) {
	                		mesg = mesg + (status[1].equalsIgnoreCase("on")?getString(R.string.txt_on): getString(R.string.txt_off));
	                	}
						else if (status[1].equalsIgnoreCase("wait")) {
							mesg = mesg + getString(R.string.txt_wait) + " " + status[2] + " " + getString(R.string.txt_second);
						}
						else if (status[1].equalsIgnoreCase("chan")) {
							mesg = mesg + getString(R.string.txt_channel)+" " + status[2];
						}
					}
        			else if (status[0].equalsIgnoreCase("dv")) {
        				mesg = getString(R.string.func_dvd)+"\n";
        				if (status[1].equalsIgnoreCase("on") || status[1].equalsIgnoreCase("off")) {
	                		mesg = mesg + (status[1].equalsIgnoreCase("on")?getString(R.string.txt_on):getString(R.string.txt_off));
	                	}
						else if (status[1].equalsIgnoreCase("wait")) {
							mesg = mesg + getString(R.string.txt_wait) + " " + status[2] + " " + getString(R.string.txt_second);
						}
						else if (status[1].equalsIgnoreCase("play")) {
							mesg = mesg + "Play Now.";
						}
					}
        			else if (status[0].equalsIgnoreCase("sp")) {
        				mesg = getString(R.string.func_speaker)+"\n";
						if (status[1].equalsIgnoreCase("on") || status[1].equalsIgnoreCase("off")) {
	                		mesg = mesg + (status[1].equalsIgnoreCase("on")? getString(R.string.txt_on): getString(R.string.txt_off));
	                	}
					}
        			else if (status[0].equalsIgnoreCase("pr")) {
        				mesg = getString(R.string.func_projector)+"\n";
        				if (status[1].equalsIgnoreCase("on") || status[1].equalsIgnoreCase("off")) {
	                		mesg = mesg + (status[1].equalsIgnoreCase("on")?getString(R.string.txt_on):getString(R.string.txt_off));
	                	}
						else if (status[1].equalsIgnoreCase("wait")) {
							mesg = mesg + getString(R.string.txt_wait) + " " + status[2] + " " + getString(R.string.txt_second);
						}
						else if (status[1].equalsIgnoreCase("func")) {
							// The third field is an index into the proj_func resource array.
							String[] pro = getResources().getStringArray(R.array.proj_func);
							mesg = mesg + getString(R.string.btn_start) + " " + pro[Integer.valueOf(status[2])];
    					}
					}
				} else {
					mesg = str;
				}
            	// A kind or sub-action that no branch matches leaves mesg empty, so the dialog's
            	// text is cleared.
            	messageDialog.setMessage(mesg);
                break;
            }
        }
    };

	/**
	 * Posted to close the progress dialog; after that it calls reload when a pending index is set.
	 */
	private Runnable dismissProgressRunnable = new Runnable() {
		@Override
		public void run() {
			progressDialog.dismiss();
			if (ActSmartHomeSituationList.pendingIndex >= 0) {
				ActSmartHomeSituationList.this.reload();
			}
		}
	};

	/**
	 * Backs the grid straight from situations, so any change to that list needs
	 * notifyDataSetChanged before the grid shows it.
	 */
	private class SituationAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;

		public SituationAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return situations.size();
		}

		@Override
		public Object getItem(int position) {
			return situations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Field 0 is the numeric id, which goes on the buttons, and field 1 is the name, which
			// is shown.
			String situ[] = ((String) getItem(position)).split("##");
			View view = null;
			ViewHolder holder = null;
			
			// Recycled views keep their child views in a ViewHolder tag, so findViewById runs only
			// when a new view is inflated.
			if (convertView == null) {
				view = inflater.inflate(R.layout.grid_situ_view, null); 
				holder = new ViewHolder();
				holder.layout = (LinearLayout) view.findViewById(R.id.linearLayout1);
				holder.roomNameView = (TextView) view.findViewById(R.id.roomName);
    			holder.modButton = (Button) view.findViewById(R.id.btnSituListMod);
    			holder.deleteButton = (Button) view.findViewById(R.id.btnSituListDel);
    			holder.startButton = (Button) view.findViewById(R.id.btnStartSitu);

    			view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag(); 
				view = convertView;
			}
			// The layout and the name view are tagged with the list position, while the three
			// buttons are tagged with the situation id; handlers must read the tag that matches
			// their view.
			holder.layout.setTag(new Integer(position));
			holder.roomNameView.setTag(new Integer(position));
			
			int index = Integer.valueOf(situ[0]);
			
			holder.startButton.setTag(new Integer(index));
			holder.modButton.setTag(new Integer(index));
			holder.deleteButton.setTag(new Integer(index));
			
			holder.roomNameView.setText(situ[1]);
			
			// Listeners are set again on every bind because a recycled view may hold buttons for a
			// different row; the listener objects are shared by all rows.
			holder.modButton.setOnClickListener(onEditClickListener);
			holder.deleteButton.setOnClickListener(onDeleteClickListener);
			holder.startButton.setOnClickListener(onRunClickListener);
			
			ViewGroup.LayoutParams lp = holder.layout.getLayoutParams();
			holder.layout.setLayoutParams(lp);
			return view;
		}

		private View.OnClickListener onRunClickListener = new View.OnClickListener() {
            public void onClick(View v) {
            	// The tag holds the situation id, which is packed lowest byte first, so 258
            	// becomes bytes 02 01 00 00.
            	int value = (Integer) v.getTag();
            	byte[] IOTCmdRequest = new byte[4];

            	for (int i = 0; i < 4; i++) {
            		IOTCmdRequest[i] = (byte) (value >>> (i * 8));
            	}
            	// start running the situation
            	connection.sendCommand(4372, IOTCmdRequest, IOTCmdRequest.length);
            	AlertDialog.Builder builder =new  AlertDialog.Builder(ActSmartHomeSituationList.this);
            	messageDialog = builder.create();
            	messageDialog.setTitle(getText(R.string.txt_sit_running));
            	messageDialog.setMessage("Go!");
            	// The positive button is labelled cancel; it sends command 4373 with an all-zero
            	// payload, so the stop request does not name a situation.
            	messageDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.txt_cancel), new AlertDialog.OnClickListener() {
            		@Override
                    public void onClick(DialogInterface dialog, int which) {
                    	byte[] IOTCmdRequest = new byte[4];

                    	for (int i = 0; i < 4; i++) {
                    		IOTCmdRequest[i] = 0;
                    	}
                    	// stop the running situation
                    	connection.sendCommand(4373, IOTCmdRequest, IOTCmdRequest.length);
            			dialog.dismiss();
                    }
                });
            	messageDialog.show();
            }
        };
        
        private View.OnClickListener onEditClickListener = new View.OnClickListener() {
            public void onClick(View v) {
            	Intent it = new Intent();
            	it.setClass(ActSmartHomeSituationList.this, ActSituationSetting.class);
            	it.putExtra("index", roomIndex);
            	it.putExtra("section_id", sectionId);
            	// The button tag is the situation id, which tells the settings screen which
            	// situation to edit.
            	it.putExtra("situ_serial", (Integer) v.getTag());
            	startActivityForResult(it, 0); 
            }
        };
        
        private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
            public void onClick(View v) {
            	// The loop searches for the entry with this id so that its name can go into the
            	// prompt.
            	final int value = (Integer) v.getTag();
            	String situ[] = null;

				for (int i = 0; i < situations.size(); i++) {
					situ = situations.get(i).split("##");
					if (Integer.valueOf(situ[0]).intValue() == (Integer) v.getTag()) {
							break;
						}
				}
					
            	// situ is null only when situations is empty; then no prompt is shown.
            	if (situ == null)
					return;
				StringBuffer sb = new StringBuffer();
            	sb.append(getText(R.string.tips_del2)).append(" \'").append(situ[1]).append("\' ?");
            	
            	new AlertDialog.Builder(ActSmartHomeSituationList.this) 
                .setTitle(getText(R.string.tips_del1))
                .setMessage(sb.toString())
                .setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface dialog, int whichButton){
                    	byte[] IOTCmdRequest = new byte[4];

                    	for (int i = 0; i < 4; i++) {
                    		IOTCmdRequest[i] = (byte) (value >>> (i * 8));
                    	}
                    	// delete the situation
                    	connection.sendCommand(4374, IOTCmdRequest, IOTCmdRequest.length);
                    	requestSituations(sectionId);
                	}
                })
                .setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton){
                		return;
                	}
                }).show();
            }
        };
        
        /**
         * Reads the position tag, not an id, and opens ActivitySmartHome with section_id set to
         * that position and roomName set to the entry's name.
         */
        private View.OnClickListener onItemClickListener = new View.OnClickListener() {

            @Override
			public void onClick(View v) {
            	int index = (Integer) v.getTag();
            	Log.v("linerLayoutOnClickListener", "index:" + index);
            	
                if (index < 0)
                	return;
            	
            	String situation[] = situations.get(index).split("##");
            	Intent it = new Intent();
            	
            	it.putExtra("index", roomIndex);
            	it.putExtra("section_id", index);
            	it.putExtra("roomName", situation[1]);
            			
            	it.setClass(ActSmartHomeSituationList.this, ActivitySmartHome.class);
            	startActivityForResult(it, 2); 

           	}
        };

		/**
		 * Holds the child views of one inflated grid cell so that binding does not search the view
		 * tree again.
		 */
		public final class ViewHolder {
			public LinearLayout layout;
			public TextView roomNameView;
			public Button modButton;
			public Button deleteButton;
			public Button startButton;
		}
	}
	
	
	public void reload() {
	}

	
	/**
	 * Packs the section id lowest byte first and sends command 4116; the reply is handled by the
	 * 4116 case of messageHandler.
	 */
	public void requestSituations(int section_id) {
		byte[] buff = new byte[4];

		for (int i = 0; i < 4; i++) {
			buff[i] = (byte) (section_id >>> (i * 8));
		}
		// request the situation list of the section
		connection.sendCommand(4116, buff, buff.length);
	}

	@Override
	public void onResponse(int type, Object sender, byte[] data) {
		// Forwards the reply type as what and the sender as obj; when data is null no bundle is
		// set, so the handler works with an empty string.
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = sender;
		
		if (data != null) {
			String str = new String(data);
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		requestSituations(sectionId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		
		setContentView(R.layout.grid_situ_list);
	
		roomIndex = it.getIntExtra("index", -1);
		sectionId = it.getIntExtra("section_id", -1);
		roomName = it.getStringExtra("roomName");
		
		// A negative index leaves connection null.
		if (roomIndex >= 0) { 
			connection = ActivityMain.devices.get(roomIndex);
		}

        // The listener is registered before the first request is sent so that the reply is
        // delivered to this activity.
        if (connection != null && sectionId != -1) {
        	connection.addIOCtrlListener(this);
            requestSituations(sectionId);
        }
        
		this.setTitle(roomName+" "+getString(R.string.txt_sit_list));	
		
		// The adapter is created here but given to the grid only when the first 4116 reply
		// arrives.
		situationAdapter = new SituationAdapter(this);
		gridView = (GridView) findViewById(R.id.gridview);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_situ_list, menu);
		return true;
	}
	

	@Override
	protected void onDestroy() {
		situations.clear();
		// Unregistering stops further replies from reaching this finished activity, and the static
		// flags are reset because they outlive the instance.
		if (connection != null) {
			connection.removeIOCtrlListener(this);
		}
		pendingIndex = -1;
		restartFlag = 0;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it = new Intent();
		switch (item.getItemId()) {
				// Opens the same settings screen as the edit button, but without a situ_serial
				// extra.
				case R.id.Add:
					it.setClass(ActSmartHomeSituationList.this, ActSituationSetting.class);
	            	it.putExtra("index", roomIndex);
	            	it.putExtra("section_id", sectionId);
	            	startActivityForResult(it, 0); 
				break;
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Neutral closes the activity, positive calls onResume directly, and negative sets restartFlag
	 * before calling reload.
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			Log.v("DialogInterface.OnClickListener", "id:" + id);

			switch (id) {
			case DialogInterface.BUTTON_NEUTRAL :
				ActSmartHomeSituationList.this.finish();
				break;
			case DialogInterface.BUTTON_POSITIVE :
				ActSmartHomeSituationList.this.onResume();
				break;
			case DialogInterface.BUTTON_NEGATIVE :
				ActSmartHomeSituationList.restartFlag = 1;
				ActSmartHomeSituationList.this.reload();
				break;
			}
		}
	};

}
