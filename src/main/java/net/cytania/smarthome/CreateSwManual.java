/*
 * Lists smart devices found over the shared camera connection and registers one of them by hand. A
 * search button clears the list and sends command 240. Replies reach onResponse on the
 * connection's side and are posted to the handler. Type 241 replies become DeviceDescriptor rows
 * shown by DeviceAdapter, and tapping a row fills in the selected dev, its name and its address.
 * Save checks the input and the channel list, then after confirmation sends a DeviceConfig3 as
 * command 243; the type 244 reply shows the result and closes the screen. The listener is added in
 * onCreate and removed on close, back, a failed send, message 101 or onDestroy.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.p2p.protocol.Room;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.DeviceConfig3;
import com.p2p.protocol.DeviceDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Implements ResponseListener so the camera connection can deliver command replies; onResponse
 * only forwards them to the handler, which does all the work on the UI thread.
 */
public class CreateSwManual extends Activity implements ResponseListener{
	private Button mCloseBtn = null;
	private Button mAcceptBtn = null;
	
	private EditText mDevNameTxt = null;
	private EditText mDevPassTxt = null;
	private LinearLayout ItemView = null;
	private LinearLayout type_voice_tele = null;
	private TextView backbtn=null;
	private TextView devAddrTxt = null;
	private TextView search_LV =null;
	private TextView devRoomTxt = null;
	private TextView search_All_LV =null;
	private TextView room_set =null;
	private RadioGroup mTypeRadioGroup = null;
	private RadioButton mRBExpert = null;
	private RadioButton mRBBasic = null;
	private RadioButton mRBZHTELE = null;
	private boolean enable= true;
	/**
	 * Kind byte of the selected row, copied on each row tap and written as the configuration type
	 * on save; kind 35 also switches the voice-type radio group on.
	 */
	private byte ALarmType= 6;
	private String fsk_radio = "";
	/**
	 * Voice mode 0, 3 or 4, set either from the selected device's mark or from the radio group; it
	 * replaces dev.vendor on save only when the kind is 35.
	 */
	private byte voiceMode = 0;
	
	/**
	 * Points at the most recently created screen; set in onCreate and never cleared here.
	 */
	public static CreateSwManual instance;
	private int alarm_value = 0;
	/**
	 * Room chosen through ActivityRoom, 0 meaning the default room; it is sent in the address
	 * field of the saved configuration.
	 */
	private  int roomId = 0;
	private ListView listview = null;
	private DeviceAdapter adapter;
	/**
	 * Discovered devices in arrival order. Search and onCreate clear it, the handler appends to
	 * it, and the adapter reads it directly by position.
	 */
	private java.util.List<DeviceDescriptor> devices = 
			Collections.synchronizedList(new ArrayList<DeviceDescriptor>());
	/**
	 * Descriptor of the tapped row, or null until a row is tapped; save refuses to continue while
	 * it is null.
	 */
	private DeviceDescriptor dev = null;
	/** 设备类型 */
	public static String[] DEV_TYPE_NAME;
	/**
	 * Maps a device kind and mark to a label; the array index does not follow the kind. For
	 * example, kind 18 gives entry 23, kind 7 with mark 23 gives entry 38, and kind 12 with mark 8
	 * gives a separate string. Kind 27 with a mark other than 0, 1 or 2 returns an empty string.
	 * Kinds with no case give the unknown-type text.
	 */
	public static final String getTypeName(final Context context, final int deviceType, final byte deviceMark){
		String device_type_name = "";
		if(DEV_TYPE_NAME == null){
			DEV_TYPE_NAME = context.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
		}
		switch(deviceType){
			case 6:
				device_type_name = DEV_TYPE_NAME[7];
				break;
			case 7:
				if(deviceMark != 23 && deviceMark != 24){
					device_type_name = DEV_TYPE_NAME[7];
				}else{
					device_type_name = DEV_TYPE_NAME[38];
				}
				break;
			case 8:
				if(deviceMark == 5){
					device_type_name = DEV_TYPE_NAME[42];
				}else{
					device_type_name = DEV_TYPE_NAME[8];
				}
				break;
			case 12:
				if(deviceMark == 8){
					device_type_name = context.getResources().getString(R.string.txt_switch_valve_water_pro);
				}else{
					device_type_name = DEV_TYPE_NAME[12];
				}
				break;
			case 16:
				device_type_name = DEV_TYPE_NAME[16];
				break;
			case 18:
				device_type_name = DEV_TYPE_NAME[23];
				break;
			case 19:
				device_type_name = DEV_TYPE_NAME[25];
				break;
			case 20:
				device_type_name = DEV_TYPE_NAME[26];
				break;
			case 21:
				device_type_name = DEV_TYPE_NAME[27];
				break;
			case 22:
				device_type_name = DEV_TYPE_NAME[28];
				break;
			case 23:
				device_type_name = DEV_TYPE_NAME[18];
				break;
			case 27:
				if((deviceMark == 2) ||
				   (deviceMark == 0))
				{
					device_type_name = DEV_TYPE_NAME[31];
				}else if(deviceMark == 1)
				{
					device_type_name = DEV_TYPE_NAME[33];
				}
				break;
			case 28:
				device_type_name = DEV_TYPE_NAME[32];
				break;
			case 30:
				device_type_name = DEV_TYPE_NAME[34];
				break;
			case 31:
				device_type_name = DEV_TYPE_NAME[35];
				break;
			case 35:
				device_type_name = DEV_TYPE_NAME[39];
				break;
			case 36:
				device_type_name = DEV_TYPE_NAME[40];
				break;
			case 39:
				device_type_name = DEV_TYPE_NAME[45];
				break;
			case 180:
				device_type_name = DEV_TYPE_NAME[24];
				break;
			case 38:
				if(deviceMark == 0){
					device_type_name = DEV_TYPE_NAME[43];
					break;
				}
				// 其他标记按未知类型处理
			default:
				device_type_name = context.getText(R.string.fsk_type_unknown).toString();
				break;
		}
		return device_type_name;
	}
	/**
	 * Looks up a configured device name by id. It walks the connection's item lists in a fixed
	 * order and returns the first frame whose id matches, so an id present in two lists resolves
	 * to the earlier one. The search matches on id alone and returns null when nothing matches.
	 * The camera connection must be non-null, because its lists are read without a check.
	 */
	public final static String findNameById(Context context, int id, int deviceType){
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.switchItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.outletItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.lampItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.colorLampItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.curtainItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.rollGateItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.foldingDoorItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.feederItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.wirelessChargerItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.irLightItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.irRelayItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.windowItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.bedItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.controlPanelItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.autoBedItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.dimmerItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.doorBellItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.valveItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		
		for(CommandFrame frame: ActivityLiveView_v3.cameraConnection.voiceControlItems){
			if(id == frame.getId()){
				return frame.getName();
			}
		}
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = CreateSwManual.this.getWindow();
		// Keeps the screen on while this activity is shown, so a long search is not cut off by the
		// display sleeping.
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_sw_manual);
		instance = this;
		// Resets the selection and list before the views and adapter exist, so the first draw
		// shows an empty list.
		dev=null;
		devices.clear();
		initViews();
		if(DEV_TYPE_NAME == null){
			DEV_TYPE_NAME = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
		}
		// Registers last, so replies only arrive once the adapter, list and handler are ready.
		registerListener();
	}
	
	/**
	 * Looks up the views and wires every button to the shared click listener. It fills the default
	 * room and password, and hides the voice-type group until a kind 35 row is picked.
	 */
	protected void initViews()
	{
		backbtn = (TextView) findViewById(R.id.btn_back);
		backbtn.setOnClickListener(click);
		backbtn.setTypeface(ActivityMain.cytaniaTypeface);
		mCloseBtn = (Button)findViewById(R.id.id_btn_close);
		mAcceptBtn = (Button)findViewById(R.id.id_btn_save);
		mCloseBtn.setOnClickListener(click);
		mAcceptBtn.setOnClickListener(click);
		
		mDevNameTxt = (EditText)findViewById(R.id.fsk_dev_name);
		mDevPassTxt = (EditText)findViewById(R.id.fsk_dev_password);
		devAddrTxt = (TextView)findViewById(R.id.fsk_dev_address);
		ItemView = (LinearLayout)findViewById(R.id.linearLayout_alarm_add_item);
		devRoomTxt = (TextView)findViewById(R.id.fsk_dev_room);
		if(devRoomTxt != null){
			devRoomTxt.setText(getString(R.string.fsk_room_default));
		}
		search_LV = (TextView)findViewById(R.id.tv_lv_search);
		search_LV.setOnClickListener(click);
		search_LV.setTypeface(ActivityMain.cytaniaTypeface);
		search_All_LV =(TextView)findViewById(R.id.tv_lv_search_all);
		search_All_LV.setOnClickListener(click);
		search_All_LV.setTypeface(ActivityMain.cytaniaTypeface);
		// The search-all control stays hidden but keeps its space; only the mode 0 search is
		// reachable from the layout.
		search_All_LV.setVisibility(View.INVISIBLE);
		this.room_set = (TextView) findViewById(R.id.tv_room_set);
		this.room_set.setOnClickListener(click);
		this.room_set.setTypeface(ActivityMain.cytaniaTypeface);
		this.adapter = new DeviceAdapter(this);
		this.listview = (ListView)findViewById(R.id.switch_item);
		this.listview.setOnItemClickListener(listViewOnItemClickListener);
		this.listview.setAdapter(adapter);
		type_voice_tele=(LinearLayout) findViewById(R.id.ll_radio_sw_type);
		type_voice_tele.setVisibility(View.GONE);
		mTypeRadioGroup=(RadioGroup)findViewById(R.id.radio_sw_type);
		mRBBasic=(RadioButton)findViewById(R.id.rb_voc_basic);
		mRBExpert=(RadioButton)findViewById(R.id.rb_voc_regular);
		mRBZHTELE=(RadioButton)findViewById(R.id.rb_voc_zhtele);
		mTypeRadioGroup.setOnCheckedChangeListener(new RadioCheckListener());
		mDevPassTxt.setText(getString(R.string.fsk_default_pass));
		// Moving focus to the tip text stops either text field from taking focus when the screen
		// opens.
		TextView tv_TipTxt = (TextView)findViewById(R.id.tv_new_input_tip);
		tv_TipTxt.setFocusable(true);
		tv_TipTxt.setFocusableInTouchMode(true);
		tv_TipTxt.requestFocus();
		tv_TipTxt.requestFocusFromTouch();
		
	}
	
	
	
	/**
	 * Selects a tapped row. The bounds check drops taps on positions that no longer exist after
	 * the list was cleared. If getView matched the row to a stored name (reserved 1), that name is
	 * reused. Otherwise a default label plus a random number from 0 to 999 is proposed, for
	 * example kind 6 gives the light label followed by 427. Kinds with no case, or kind 4 with a
	 * vendor other than 1, leave the name field unchanged.
	 */
	private AdapterView.OnItemClickListener listViewOnItemClickListener= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id) {
			System.out.println("listViewOnItemClickListener");
			if(devices.size() == 0 || devices.size() <= position ){
				return ;
			}
			dev = devices.get(position);
			if(dev == null){
				return ;
			}
			ALarmType = dev.kind;
			// Unsigned mark, so a vendor byte of 0xE8 compares as 232 rather than -24 in the range
			// tests below.
			int dev_mark = dev.vendor & 0xff;
			if(ALarmType == 35 )
			{
				type_voice_tele.setVisibility(View.VISIBLE);
			}else
			{
				type_voice_tele.setVisibility(View.GONE);
			}
			if(dev.reserved == 1)
			{
				mDevNameTxt.setText(dev.getName());
			}
			else
			{
				Random ran=new Random();
				int ranVal = ran.nextInt(1000);
				switch(ALarmType){
				case 4:
					if(ActivityLiveView_v3.cameraConnection != null && dev.vendor == 1){
						mDevNameTxt.setText(getString(R.string.txt_switch_fan) + ranVal);
					}
					break;
				case 6:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_light) + ranVal);
					}
					break;
				case 7:
					if(ActivityLiveView_v3.cameraConnection != null){
						if(dev_mark == 23 || dev_mark == 24){
							mDevNameTxt.setText(getString(R.string.txt_switch_one_plug) + ranVal);
						}else if(dev_mark >= 100 && dev_mark <= 111)
						{
							mDevNameTxt.setText(getString(R.string.txt_switch_switch) + ranVal);
						}
						else
						{
							mDevNameTxt.setText(getString(R.string.txt_switch_outlet) + ranVal);
						}
					}
					break;
				case 8:
					if(ActivityLiveView_v3.cameraConnection != null){
						if(dev_mark == 5)
						{
							mDevNameTxt.setText(getString(R.string.txt_switch_rolling_blind) + ranVal);
						}
						else
						{
							mDevNameTxt.setText(getString(R.string.txt_switch_curtain) + ranVal);
						}
					}
					break;
				case 12:
					if(ActivityLiveView_v3.cameraConnection != null){
						if (dev.vendor == 8) {
							mDevNameTxt.setText(getString(R.string.txt_switch_valve_water_pro)+ ranVal);
						}else{
							mDevNameTxt.setText(getString(R.string.txt_switch_valve) + ranVal);
						}
					}
					break;
				case 16:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_adjlight_name) + ranVal);
					}
					break;
				case 19:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_feed) + ranVal);
					}
					break;
				case 20:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_clr_adjlight_name) + ranVal);
					}
					break;
				case 21:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_switch_multi) + ranVal);
					}
					break;
				case 22:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_adjlight_multi_name) + ranVal);
					}
					break;
				case 23:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_ac_controller)+ ranVal);
					}
					break;
				case 27:
					if(ActivityLiveView_v3.cameraConnection != null){
						if((dev.vendor == 0) ||
						   (dev.vendor == 2))
						{
							mDevNameTxt.setText(getString(R.string.txt_switch_roll_gate) + ranVal);
						}
						else if(dev.vendor == 1)
						{
							mDevNameTxt.setText(getString(R.string.txt_switch_garage_gate) + ranVal);
						}
					}
					break;
				case 28:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_auto_bed) + ranVal);
					}
					break;
				case 30:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_shrink_door) + ranVal);
					}
					break;
				case 31:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_wl_charger)+ ranVal);
					}
					break;
				case 35:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_voice_reg) + ranVal);
						// The mark becomes the voice mode even when it is not 0, 3 or 4; in that
						// case no radio is changed.
						voiceMode=(byte) dev_mark;
						if(dev_mark==0){
							mRBBasic.setChecked(true);
							mRBExpert.setChecked(false);
							mRBZHTELE.setChecked(false);
						}else if(dev_mark==3){
							mRBBasic.setChecked(false);
							mRBExpert.setChecked(true);
							mRBZHTELE.setChecked(false);
						}else if(dev_mark==4){
							mRBBasic.setChecked(false);
							mRBExpert.setChecked(false);
							mRBZHTELE.setChecked(true);
						}
					}
					break;
				case 36:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_bugkill_bed) + ranVal);
					}
					break;
				case 38:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_ctrlpanel_hotel485) + ranVal);
					}
					break;
				case 39:
					if(ActivityLiveView_v3.cameraConnection != null){
						mDevNameTxt.setText(getString(R.string.txt_switch_ir_relay)+ ranVal);
					}
					break;
				}
			}
			
			// Redraws the list so the highlight moves to the tapped row.
			adapter.setSelectedPosition(position);
			adapter.notifyDataSetChanged();

			// Formats the first three address bytes as unpadded hex, for example bytes 0x0A, 0x00,
			// 0xFF give "0xa-0x0-0xff".
			String address = "0x" + Integer.toHexString(dev.macAddress[0]&0xff)
					+ "-0x" + Integer.toHexString(dev.macAddress[1]&0xff)
					+ "-0x" + Integer.toHexString(dev.macAddress[2]&0xff);
			devAddrTxt.setText(address);
			}
		};
    /** 设备列表 */
    public class DeviceAdapter extends BaseAdapter {
    	
		/**
		 * Inflater for the fsk_item row layout, taken from the activity context.
		 */
		private LayoutInflater mInflater=null;
		/**
		 * Row drawn with the grey highlight; -1 highlights none.
		 */
		private int selectedPosition = -1;
		public DeviceAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		
		public void setSelectedPosition(int pos){
			selectedPosition = pos;
		}
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceDescriptor dev = (DeviceDescriptor)getItem(position);
			ViewHolder holder=null;
			if(convertView == null){
				convertView=mInflater.inflate(R.layout.fsk_item, null);
				holder=new ViewHolder();  
	            /**得到各个控件的对象*/
	            holder.addressView =(TextView)convertView.findViewById(R.id.item_addr);
	            holder.typeView = (TextView)convertView.findViewById(R.id.item_type);
	            holder.contentView =(TextView)convertView.findViewById(R.id.item_content);  
	            holder.versionView  = (TextView)convertView.findViewById(R.id.item_version);
	            convertView.setTag(holder);  
			}else{
				holder=(ViewHolder)convertView.getTag();  
			}
			/**设置TextView控件的内容*/
			String address = "0x" + Integer.toHexString(dev.macAddress[0]&0xff)
					+ "-0x" + Integer.toHexString(dev.macAddress[1]&0xff)
					+ "-0x" + Integer.toHexString(dev.macAddress[2]&0xff);
			holder.addressView.setText(address);
			holder.typeView.setText(getTypeName(CreateSwManual.this,
					dev.kind&0xff, dev.vendor));
			// The model decides the row text. Model 0 means idle. Model 1 with a nonzero serial
			// looks up the serial as an id: a hit gives that name with reserved 1, a miss gives an
			// empty name with reserved 0. Model 1 with serial 0 is idle, and any other model is
			// not set.
			int modeByte = dev.serial;
			if (dev.model == 0) {      
				dev.setName(getString(R.string.fsk_dev_not_set));
				dev.reserved = 0;
				holder.contentView.setText(R.string.fsk_dev_idle);
			} else if(dev.model == 1){
				if(modeByte != 0){
					String findName = null;
					findName = findNameById(CreateSwManual.this, dev.serial, dev.kind&0xff);
					if (findName == null) {
						dev.setName("");
						dev.reserved = 0;
						holder.contentView.setText("");
					} else {
						dev.setName(findName);
						dev.reserved = 1;
						holder.contentView.setText(findName);
					}
				} else {
					dev.setName(getString(R.string.fsk_dev_not_set));
					dev.reserved = 0;
					holder.contentView.setText(R.string.fsk_dev_idle);
				}
			} else {
				dev.setName(getString(R.string.fsk_dev_not_set));
				dev.reserved = 0;
				holder.contentView.setText(R.string.fsk_dev_not_set);
			}
			// Version text as flags.region|model|language, for example flags 1, region 2, model 1
			// and language 0 give "1.2|1|0".
			String dev_version = (dev.flags) + "."
					+ (dev.region)
					+ "|" + (dev.model) + "|"
					+ (int) (dev.language);
			
			holder.versionView.setText(dev_version);
			// The background must be reset on every call, because recycled rows would otherwise
			// keep the highlight of the row they last showed.
			if(position == this.selectedPosition){
				convertView.setBackgroundColor(Color.rgb(224, 224, 224));
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
			}
		
		@Override
		public boolean isEnabled(int position) {
			// With no devices, no position is clickable.
			if(devices.size() == 0){
				return false;
			}
			return super.isEnabled(position);
		}
		
		private final class ViewHolder
		{
			public TextView addressView;
			public TextView typeView;
			public TextView contentView;
			public TextView versionView;
		}
	}
	
	
	/**
	 * Handles close, save, both searches, back and room selection; every action starts with a 150
	 * ms vibration.
	 */
	private View.OnClickListener click=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			AlertDialog alert_dlg;
			switch ( v.getId() )
			{
				case R.id.id_btn_close:
				{
					ActivityMain.vibrator.vibrate(150);
					// Stops replies from reaching this activity before it finishes.
					unregisterListener();
					CreateSwManual.this.finish();
				}
				break;
				case R.id.id_btn_save:
				{
					ActivityMain.vibrator.vibrate(150);
					DeviceConfig3 ddev = new DeviceConfig3() ;
					// Saving requires a tapped row first.
					if(dev == null)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwManual.this );
						builder.setMessage( R.string.dev_not_selected  );
						builder.setNeutralButton(getText( R.string.btn_ok ),  new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which ) {} } );
						builder.show();
						break;
					}else
					{
						String devPass = mDevPassTxt.getText().toString().trim();
						int devName_len = mDevNameTxt.getText().toString().length();
						// The name is only checked for being non-empty, so a name made of spaces
						// passes.
						if(devName_len==0){
							AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwManual.this );
							builder.setMessage( R.string.dev_name_empty);
							builder.setNeutralButton(getText( R.string.btn_ok ),  new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which ) {} } );
							builder.show();
							break;
						}
						// The password must be 4 to 6 characters, counted untrimmed, so "12345 "
						// with a trailing space passes as six.
						if((mDevPassTxt.getText().toString().length()<4) || (mDevPassTxt.getText().toString().length()>6)){
							AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwManual.this );
							builder.setTitle( getText( R.string.fsk_pass_error_title ) );
							builder.setMessage( getText( R.string.fsk_pass_length_not_qualified ) );
							builder.setNeutralButton(getText( R.string.btn_ok ),  new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which ) {} } );
							builder.show();
							break;
						}
						// Refuses an address already used by a channel of mode 0 or 1, comparing
						// the three address bytes. OK on that dialog closes the screen.
						if(ActivityMain.channelList.size()>0){
							boolean isAddressUsed = false;
							for(CommandFrame commandFrame : ActivityMain.channelList){
								int smartType =  commandFrame.getMode();
								if(smartType==0 || smartType==1){
									final byte [] address = commandFrame.getAddress();
									if (address[0] == dev.macAddress[0] && address[1] == dev.macAddress[1] && address[2] == dev.macAddress[2]) {
										isAddressUsed = true;
										break;
									}
								}
							}
							if(isAddressUsed){
								AlertDialog.Builder builder = new AlertDialog.Builder( CreateSwManual.this );
								builder.setMessage( R.string.add_fsk_ret_addr_duplicated);
								builder.setNeutralButton(getText( R.string.btn_ok ), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										CreateSwManual.this.finish();
									}
								} );
								builder.show();
								break;
							}
						}  
						// Confirmation dialog; its OK sits in the negative-button slot and its
						// Cancel in the positive one.
						alert_dlg = new AlertDialog.Builder(CreateSwManual.this)
								.setTitle(getText(R.string.fsk_create_device_title))
								.setMessage(getText(R.string.fsk_create_device))
								.setNegativeButton(getText(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Reads the name and password again when the user
												// confirms. It fixes subtype 1 and mode 2, uses the
												// selected kind and room, and takes the device
												// address as the token.
												DeviceConfig3 ddev = new DeviceConfig3();
												ddev.setDeviceName(mDevNameTxt
														.getText().toString());
												ddev.setDevicePassword(mDevPassTxt
														.getText().toString());
												ddev.setSubtype((byte) 1);
												// For a voice device the radio choice overrides the
												// discovered mark, and it also changes the shared
												// descriptor.
												if(ALarmType == 35){
														dev.vendor=voiceMode;
												}
												ddev.setMark(dev.vendor); 
												ddev.setMode((byte) 2);
												ddev.setAddress(roomId);
												ddev.setType(ALarmType);
												ddev.setToken(dev.macAddress);
												byte[] ext_ = ddev.getToken();
												Log.i("CreateSwManual", "create device addr " + ext_[0] +  " " + ext_[1] + " " + ext_[2]);
												byte[] buf = ddev.toBytes();
												if (ActivityLiveView_v3.cameraConnection != null) {
													// A negative send result opens IOS_Dialog and stops
													// listening. On success nothing happens here,
													// because the outcome arrives later as reply 244.
													int ret = ActivityLiveView_v3.cameraConnection.sendCommand(243,buf, buf.length);
													if(ret < 0){
														Intent i = new Intent(CreateSwManual.this,IOS_Dialog.class);
														CreateSwManual.this.startActivity(i);
														unregisterListener();
													}
												}
											}
										})
								.setPositiveButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create();
						alert_dlg.show();
					}
					break;
				}
				case R.id.tv_lv_search_all:
				{
					ActivityMain.vibrator.vibrate(150);
					// Eight zero bytes with the mode integer copied in at the start, 1 for
					// search-all. The list is cleared first, so the duplicate check in the handler
					// does not hide devices found again.
					byte[] ext = new byte[8];
					  Arrays.fill(ext, (byte)0);
					  int mode =1;           
					  byte[] param = ByteUtils.intToBytes(mode);
					  System.arraycopy(param, 0, ext, 0, param.length);
					  int len = param.length;
					  devices.clear();
					  adapter.notifyDataSetChanged();
					if (ActivityLiveView_v3.cameraConnection != null) {
					int ret =	ActivityLiveView_v3.cameraConnection.sendCommand(240, ext, ext.length);
					if(ret < 0){
						Intent i = new Intent(CreateSwManual.this,IOS_Dialog.class);
						CreateSwManual.this.startActivity(i);
						unregisterListener();
					}
				}
					
				}
				break;
				case R.id.tv_lv_search:
				{
					ActivityMain.vibrator.vibrate(150);
					// Same payload as search-all, but with mode 0.
					byte[] ext = new byte[8];
					  Arrays.fill(ext, (byte)0);
					  int mode =0;           
					  byte[] param = ByteUtils.intToBytes(mode);
					  System.arraycopy(param, 0, ext, 0, param.length);
					  int len = param.length;
					  devices.clear();
					  adapter.notifyDataSetChanged();
					if (ActivityLiveView_v3.cameraConnection != null) {
					int ret =	ActivityLiveView_v3.cameraConnection.sendCommand(240, ext, ext.length);
					if(ret < 0){
						Intent i = new Intent(CreateSwManual.this,IOS_Dialog.class);
						CreateSwManual.this.startActivity(i);
						unregisterListener();
					}
				}
					
				}
				break;
				case R.id.btn_back:
				{
					ActivityMain.vibrator.vibrate(150);
					unregisterListener();
					finish();
						}
				break;
				// Opens room selection with the current room; request code 11 is matched in
				// onActivityResult.
				case R.id.tv_room_set:
				{
					ActivityMain.vibrator.vibrate(150);
				            Intent intent = new Intent(CreateSwManual.this, ActivityRoom.class);
				            intent.putExtra("room_id", roomId);				    		
				            startActivityForResult(intent, 11);
				    
				}
				default:
					break;
			}
		}
	};
	
	private View.OnClickListener roomClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CreateSwManual.this, ActivityRoom.class);
			intent.putExtra("room_id", roomId);
			startActivityForResult(intent, 11);
		}
	};

	
	/**
	 * Forwards a reply as a handler message: what holds the type, obj holds the object, and the
	 * bytes go in the bundle under "data". This moves processing off the caller's thread onto the
	 * thread that created the handler.
	 */
	@Override
	public void onResponse(int type, Object obj, byte[] data) {
		
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = obj;
		if(data!=null){
			Bundle bundle =new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}
	
	/**
	 * Created with the activity on the UI thread, so its cases may touch views and the adapter
	 * directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			
			Bundle bundle = msg.getData();
			if(bundle!=null){
				data = bundle.getByteArray("data");
			}
			switch (msg.what) {
				case 241:
				{
					// The log labels type 241 as a discover response; it is parsed from offset 0
					// of the payload.
					final DeviceDescriptor devinf = new DeviceDescriptor(data, 0 );
					Log.i("CreateSwManual", "IOCTRL_TYPE_FSK_DISCOVER_RESP 0x" + (devinf.macAddress[0]&0xff)  + " 0x" + (devinf.macAddress[1]&0xff) + " 0x" + (devinf.macAddress[2]&0xff)
							+ " ver: " + (int)devinf.flags + "." + (int)devinf.region);
					// 已在列表中的设备不重复添加
					boolean bExist = false;
					// A device already listed with the same three address bytes is not added a
					// second time.
					for (DeviceDescriptor dev : devices) {
						if (dev.macAddress[0] == devinf.macAddress[0]
								&& dev.macAddress[1] == devinf.macAddress[1]
								&& dev.macAddress[2] == devinf.macAddress[2]) {
							bExist = true;
							break;
						}
					}
					if (!bExist) {
						int type = devinf.kind&0xff;
						// Kinds of 80 or more, 18 and 34 are skipped; this break leaves the case
						// without adding the device.
						if(type >= 80 || type == 18 || type == 34){
							break;
						}
						devices.add(devinf);
						adapter.notifyDataSetChanged();
					}
				}
				break;
				case 244:
				{
					AlertDialog.Builder build = new AlertDialog.Builder(CreateSwManual.this);
					// Result 0 is success, and -1 to -5 each have their own message. Any other
					// value shows a dialog with no message. OK closes the screen in every case.
					DeviceConfig3 devConfig = new DeviceConfig3( data, 0);
					int result = devConfig.getResult();
					if (result == 0) {                  
						build.setMessage(R.string.Store_Success);
						
                    }else if(result==-1){
						build.setMessage(R.string.add_fsk_ret_wait);
					}else if(result==-2){
						build.setMessage(R.string.add_fsk_ret_exist);
					}else if(result==-3){
						build.setMessage(R.string.add_fsk_ret_password);
					}else if(result==-4){
						build.setMessage(R.string.add_fsk_ret_communication);
					}else if(result==-5){
						build.setMessage(R.string.add_fsk_ret_internal);
					}
					build.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CreateSwManual.this.finish();
						}
					});
					build.show();
				}
				break;
				// Treated like a failed send: it opens IOS_Dialog and stops listening.
				case 101:
				{
					Intent i = new Intent(CreateSwManual.this,IOS_Dialog.class);
					CreateSwManual.this.startActivity(i);
					unregisterListener();
				}
				break;
				
				default:
					break;
			};
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Without a connection nothing is registered, so no replies will arrive.
	 */
	protected void registerListener(){
		if(ActivityLiveView_v3.cameraConnection!=null)
		{
			ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
		}
	}
	
	/**
	 * Does nothing when there is no connection.
	 */
	protected void unregisterListener(){
		if(ActivityLiveView_v3.cameraConnection!=null)
		{
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		}
	}
	/**
	 * Applies the room chosen in ActivityRoom. A missing extra gives -1. Room 0 shows the default
	 * label. Any other id is looked up in the connection's rooms. If no room matches, the label
	 * stays unchanged, but roomId is still set to the new value.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {      
		Log.i("CreateSwManual", "** onActivityResult **, requestCode " + requestCode + " resultCode " + resultCode);
	    /** 修改房间信息 */
	    if (requestCode == 11 && resultCode == RESULT_OK) {
	    	this.roomId = data.getIntExtra("current_room_id", -1);
	    	if(this.roomId == 0){
	    		// 默认房间
	    		if(this.devRoomTxt != null){
	    			this.devRoomTxt.setText(getString(R.string.fsk_room_default));
	    		}
	    		return;
	    	}
	    	if(ActivityLiveView_v3.cameraConnection != null){
		    	for(Room room : ActivityLiveView_v3.cameraConnection.rooms ){
		    		if(room.getId()==this.roomId){
		    			if(this.devRoomTxt != null){
		    				this.devRoomTxt.setText(room.getName());
		    			}
		    			break;
		    		}
		    	}
	    	}
	    }
	}
	
	/**
	 * Maps the checked radio to voice mode 0, 3 or 4. It also fires when the row-click code checks
	 * a radio, so both paths agree.
	 */
	private class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (mRBBasic.getId() == checkedId) {
                voiceMode = 0;
            }else if(mRBExpert.getId() == checkedId){
				voiceMode = 3;
            }
			else if(mRBZHTELE.getId() == checkedId){
				voiceMode = 4;
			}
        }
    }
	/**
	 * Removes the listener again on destruction, covering exits that did not go through close,
	 * back or a failed send.
	 */
	@Override
	protected void onDestroy() {
		if(ActivityLiveView_v3.cameraConnection!=null){
			ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
		}
		super.onDestroy();
	}
}
