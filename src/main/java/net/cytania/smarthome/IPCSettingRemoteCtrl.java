/*
 * Shows the appliances stored on the selected device and opens the screens that add or edit them.
 * onStart builds the two lists and sends a list request over relaySession. Replies reach
 * onResponse, which queues them to messageHandler. There the reply is split into fixed-size
 * records, each shown record is stored in the static devices array, and its name and brand label
 * are appended to the list. A row's position in the item list is its index in devices. The
 * per-kind counts gathered while parsing are passed to the add screens.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ircode.util.IRCode;
import com.p2p.protocol.Status;
import com.p2p.protocol.CommandFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Smart device list activity.
 */
public class IPCSettingRemoteCtrl extends Activity implements AdapterView.OnItemClickListener, ResponseListener
{
	/**
	 * Set in onCreate to the newest instance; onItemClick uses it as the Context for the relay
	 * intents, including inside the dialog listener.
	 */
	public static IPCSettingRemoteCtrl instance;
	
	/**
	 * Holds the shown records in list order, so row N of the item list maps to devices[N]. It is
	 * filled from index 0 on each list reply and holds at most 99 entries; slots past the latest
	 * count keep what they held before.
	 */
	public static CommandFrame[] devices = new CommandFrame[99];
    
	/**
	 * Created once in onCreate and shared by the static IR lookup helpers, which return -1 while
	 * it is null.
	 */
	public static IRCode irCode = null;
	/**
	 * Brand name tables are loaded once from resources in onCreate; the lookup helpers index them
	 * by brand id and return null while a table is null.
	 */
	public static String[] dvdBrands = null;
	public static String[] acBrands = null;
	public static String[] tvBrands = null;
	public static String[] fanBrands = null;
	public static String[] projectBrands = null;
	public static String[] stbBrands = null;
	/**
	 * Label of the record being parsed; every kind handled in the parse switch sets it, and null
	 * means the record is hidden.
	 */
	private String brandName;
	
	    // Add an item
	private List<String> menuItems = null;
	private ListView addItemList = null;

	    // Item list
	private List<String> testNames = null;
	private ListView testList = null;
	
	private TextView backButton = null;
	
    private List<String> testLabels = null;
	
	/**
	 * Brand id of the record being parsed; it is only read within the same loop pass.
	 */
	private int brandId=0;
	
    /**
     * Per-kind counts, rebuilt on each list reply and passed as extras to the add-by-code and
     * add-by-training screens; onItemClick zeroes them after copying.
     */
    private int tvCount=0;
    private int acCount=0;
    private int dvdCount=0;
    private int fanCount=0;
    private int projectCount=0;
    private int droidSweepCount=0;
    private int dehumCount=0;
    private int stereoCount=0;
    private int stbCount=0;
	    
	
	/**
	 * Connection of the device picked in ActivityMain, or null when none is picked; loadDevices
	 * sends the list request over it, and relays found in replies go into its irRelayItems.
	 */
	CameraConnection relaySession = null;
	
	/**
	 * Returns -1 until onCreate has created irCode; otherwise it passes kind and id through
	 * unchanged and returns the result.
	 */
	public static int getTvIrValue(int kind, int id) {
		if (irCode == null)
			return -1;
		return irCode.c(kind,id);
	}

	/**
	 * Only ids from 1 to length-1 are looked up; id 0, negatives and ids past the table give null.
	 * For example, with a 50-entry table, id 49 is found and id 50 gives null. The handler
	 * replaces id 0 with the unknown-brand label itself.
	 */
	public static String getDvdBrandName(int id){
		if (dvdBrands == null)
			return null;
		
		if(id>0&&id<dvdBrands.length)
			return dvdBrands[id];
		else
			return null;
	}

	public static String getAcBrandName(int id){
		if (acBrands == null)
			return null;
		
		if(id>0&&id<acBrands.length)
			return acBrands[id];
		else
			return null;
	}
	
	public static String getStbBrandName(int id){
		if (stbBrands == null)
			return null;
		
		// Id 653 is special-cased to entry 1. Any other id follows the same 1 to length-1 rule as
		// the other brand lookups.
		if(id==653)
			return stbBrands[1];
		else if(id>0&&id<stbBrands.length)
			return stbBrands[id];
		else
			return null;
	}

	public static String getTvBrandName(int id){
		if (tvBrands == null)
			return null;
		
		if(id>0&&id<tvBrands.length)
			return tvBrands[id];
		else
			return null;
	}

	public static String getFanBrandName(int id){
		if (fanBrands == null)
			return null;
		
		if(id>0&&id<fanBrands.length)
			return fanBrands[id];
		else
			return null;
	}

	public static String getProjectBrandName(int id){
		if (projectBrands == null)
			return null;
		
		if(id>0&&id<projectBrands.length)
			return projectBrands[id];
		else
			return null;
	}

	/**
	 * Like the TV helper, each IR helper returns -1 before irCode exists and otherwise forwards
	 * its two arguments to its own IRCode method.
	 */
	public static int getDvdIrValue(int type, int id) {
		if (irCode == null)
			return -1;
		return irCode.e(type,id);
	}
	
	public static int getStbIrValue(int type, int id) {
		if (irCode == null)
			return -1;
		return irCode.b(type,id);
	}
	
	public static int getFanIrValue(int type, int id)
	{
		if (irCode == null)
			return -1;
		return irCode.a(type,id);
	}
	
	public static int getProjectorIrValue(int type, int id) {
		if (irCode == null)
			return -1;
		return irCode.d(type,id);
	}
	
	
	/**
	 * Sets up the back button and both list views.
	 */
	protected void initViews() {
		  // onCreate and onStart both call initViews, so the lists and adapters are rebuilt over
		  // fresh empty lists each time the activity starts.
		  backButton = (TextView)this.findViewById(R.id.btn_back);
	        backButton.setTypeface(ActivityMain.cytaniaTypeface);
	        backButton.setOnClickListener(backClickListener);
	        
         // Add an item
         addItemList = (ListView)this.findViewById(R.id.remotectrler_add_item);
         // Row order is the position that onItemClick switches on. Row 0 opens
         // IPCSettingRemoteCtrlAdd, row 1 opens IPCSettingApplianceAddByTrain, row 2 opens
         // IPCSettingRemoteCtrlLightAdd, and row 3 starts the relay flow.
         menuItems = new ArrayList<String>();
         menuItems.add(this.getResources().getString(R.string.txt_remotectrler_add_item_by_code));
         menuItems.add(this.getResources().getString(R.string.ipc_remotectrler_add_item_by_training));
         menuItems.add(this.getResources().getString(R.string.ipc_remotectrler_add_item_by_light));
         menuItems.add(this.getResources().getString(R.string.ipc_remotectrler_add_item_by_relay));
         
         SettingItemAdapter menuAdapter = new SettingItemAdapter(this, menuItems);
         addItemList.setAdapter(menuAdapter);
         addItemList.setOnItemClickListener(this);
         
         // Item list
         testList = (ExpandableHeightListView)this
                 .findViewById(R.id.remotectrler_test);
         // testNames and testLabels are kept parallel: the handler appends one name and one label
         // per shown record, and TwoStringAdapter is built over both lists.
         testNames = new ArrayList<String>();
	        testLabels = new ArrayList<String>();
	        TwoStringAdapter nameAdapter = new TwoStringAdapter(this, testNames, testLabels);
	        testList.setAdapter(nameAdapter);
	        testList.setOnItemClickListener(this);
	}
	
    /**
     * Created as a field, so it is bound to the looper of the thread that constructs the activity,
     * the main thread; list and view updates from replies therefore run there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            // Message.getData returns an empty bundle when none was set, so a reply without
            // payload leaves data null, and each case checks for that.
            Bundle bundle = msg.getData();
            
            if(bundle != null){
                data = bundle.getByteArray("data");
            }else{
            	data = null;
            }
            
            switch (msg.what) {
	            case 101:
	            {
	            	// This reply shows IOS_Dialog and stops listening to the live view connection.
	            	startActivity(new Intent(IPCSettingRemoteCtrl.this, IOS_Dialog.class));
	            	detachFromSession();
	            }
	            	
	            break;
	            case 117:
	            {
	            	// At least the 8-byte header that precedes the records must be present.
	            	if(data == null || data.length < 8)
	                    break;
	            	
	                // Labels and counts are rebuilt from scratch on each reply; names are cleared
	                // in loadDevices before the request is sent.
	                testLabels.clear();
	                resetCounts();
	                
	            	Status status = new Status(data);
	            	int nVer = status.getVersion();
	            	
	            	// Size of one device record depends on the protocol version
	            	int itemSize = 76;
	            	if (nVer == 1)
	            	{
	            		itemSize = 92;
	            	}
	            	
	            	System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_SMART_DEVICE_RESP," + "nVer="+nVer + "," + "data.length="+data.length + "," + "getDevCount="+status.getCount());	
	            	
	            	
	            	int nCount = 0;
	            	for(int index = 0; index < status.getCount(); index++)
	            	{
	            		int offset = 8 + index*itemSize;
	            		// Parsing stops at the first record that would run past the buffer, so a
	            		// short reply shows only its complete records rather than throwing.
	            		if(offset + itemSize > data.length)
	            			break;
	            		// Each record gets its own copy of its slice, so entries in devices don't
	            		// share the reply buffer.
	            		CommandFrame info = new CommandFrame(Arrays.copyOfRange(data, offset, offset + itemSize), 0, false);
	            		
	            		int type = info.getKind();
	            		
	            		// Only these kinds are listed. Kind 4 with main type 1 is left out, kind
	            		// 39 is collected as a relay below, and every other kind is skipped.
	            		if(type == 0  ||
	            		   type == 2  ||
	            		   type == 1  ||
	            		   (type == 4 && info.getMainType() != 1)  ||
	            	       type == 5  ||
	            	       type == 3  ||
	            	       type == 14 ||
	                       type == 13 ||
	            		   type == 25 ||
	                        type == 17 ||
	                        type == 40)
	            		{
	            		
	            		switch(type)
	            		{
	            			case 0:
	            				
	            				// For kinds with a brand table, id 0 is shown with the
	            				// unknown-brand label and counted. An id outside the table gives
	            				// null, and the record is then neither counted nor shown.
	            				brandId = info.getBrand();
	            					brandName = IPCSettingRemoteCtrl.getTvBrandName(brandId);
	            					if(brandId==0)
		            				{
		            					brandName = getString(R.string.appliance_unknown_brand);
		            				}
		            				if(brandName!=null)
	            				{
	            					tvCount++;
		            			}
	            				break;
	            			case 1:
	            				brandId = info.getBrand();
	            				brandName = IPCSettingRemoteCtrl.getAcBrandName(brandId);
	            				if(brandId==0)
	            				{
	            					brandName = getString(R.string.appliance_unknown_brand);
	            				}
	            				if(brandName!=null)
	            				{
	            					acCount++;
	            			}
	            				break;
	            			case 2:
	            				brandId = info.getBrand();
	            					brandName = IPCSettingRemoteCtrl.getDvdBrandName(brandId);
	            				if(brandId==0)
	            				{
	        	            			brandName = getString(R.string.appliance_unknown_brand);
	        	            		}
	            				if(brandName!=null)
	            				{
	            					dvdCount++;
	            			}
	            				break;
	            			case 3:
	            				// The lookup below overwrites this assignment, so a nonzero id
	            				// that the table lacks still ends as null.
	            				brandName = getString(R.string.appliance_unknown_brand);
	            				brandId = info.getBrand();
	            					brandName = IPCSettingRemoteCtrl.getStbBrandName(brandId);
	            					if(brandId==0)
		            				{
		            					brandName = getString(R.string.appliance_unknown_brand);
		            				}
		            				if(brandName!=null)
	            				{
	            					stbCount++;
		            			}
	            				
	            				break;
	            			case 4:
	            				brandId = info.getBrand();
	            					brandName = IPCSettingRemoteCtrl.getFanBrandName(brandId);
	            					if(brandId==0)
	            					{
	            						brandName = getString(R.string.appliance_unknown_brand);
	            					}
	            					if(brandName!=null)
	            					{
	            						fanCount++;
	            					}
	            					
	            				break;
	            				
	            			case 5:
	            				brandId = info.getBrand();
	            					brandName = IPCSettingRemoteCtrl.getProjectBrandName(brandId);
	            				if(brandId==0)
	            				{
	        	            			brandName = getString(R.string.appliance_unknown_brand);
	        	            		}
	            				if(brandName!=null)
	            				{
	            					projectCount++;
	            			}
	            				break;
	            				
	            			// Kind 13 is shown with the unknown-brand label but has no count of
	            			// its own.
	            			case 13:
	            					brandName = getString(R.string.appliance_unknown_brand);
	            					break;

	            			case 14:	
	            					brandName = getString(R.string.appliance_unknown_brand);
	            					stereoCount++;
	            					break;
	            				
	            			case 17:
	            					brandName = getString(R.string.appliance_unknown_brand);
	            					dehumCount++;
	            					break;
	            					
	            			case 25:
	            					brandName = getString(R.string.appliance_unknown_brand);
	            					droidSweepCount++;
	            					break;
	            				
	            			// Kind 40 takes its label from a string resource rather than a brand
	            			// table and is not counted; onItemClick sends it to
	            			// IPCSettingEditIRLight.
	            			case 40:
	            				brandId = info.getBrand();
	            					brandName = getString(R.string.txt_switch_ir_light);
	            					break;
	            		
	            		}
	            		
	            		// Only the first devices.length (99) shown records are kept; later ones
	            		// are parsed but dropped, which keeps names, labels and devices aligned by
	            		// position.
	            		if(brandName !=null && nCount < devices.length) 
	            		{
	            		testNames.add(info.getName());
	            	
	            		// Labels of 20 characters or more are cut to 19 and get "..." appended;
	            		// for example, a 25-character brand becomes 22 characters.
	            		if(brandName.length()>=20)
		            		{
		            			brandName=brandName.substring(0, 19);
		            			brandName+="...";
		        }
	            	
	                testLabels.add(String.valueOf(brandName));
	            	
	        	    				devices[nCount] = info;
	        	    				nCount++;
	            }
	            		}
	            		else if(type == 39)
	            		{
	            			// Add the relay unless the live view session already has one with this id
	            			boolean isFound = false;
	            			// The duplicate check compares ids against
	            			// ActivityLiveView_v3.cameraConnection.irRelayItems, but a new relay
	            			// goes into relaySession.irRelayItems, the list that the relay add
	            			// flow in onItemClick reads.
	            			for(CommandFrame plugItem : ActivityLiveView_v3.cameraConnection.irRelayItems)
	            			{
	            				if(plugItem.getId() == info.getId())
	            				{
	            					isFound = true;
	            					break;
	            				}
	            			}
	            			if(!isFound)
	            			{
	            				relaySession.irRelayItems.add(info);
	            			}
	            		}
	            	}
	            	// The adapter is only notified when at least one record was shown.
	            	if(nCount > 0 )
	            	{
	            		TwoStringAdapter nameAdapter = (TwoStringAdapter)testList.getAdapter();
	            		nameAdapter.notifyDataSetChanged();
	            	}
	            }
	            	break;
	    
                case 133:
	            {
	            	if(data != null && data.length >= 76)
	            	{
	            		CommandFrame info = new CommandFrame(data, 0, true);
	            		// The add result and return code are the last two 4-byte values of the
	            		// reply, read at length-8 and length-4; for a 76-byte reply, that is
	            		// offsets 68 and 72. They are only logged.
	            		int addResult = ByteUtils.readIntAt(data, data.length - 8);
	            		int ret = ByteUtils.readIntAt(data, data.length - 4);
	            		System.out.println("IOCTRL_TYPE_ADD_SMART_DEVICE_RESP=" + addResult + ",ret=" + ret + ", SmartDevName=" + info.getName());
	            	}
	            }
	            	break;
	    
            default:
            	
            break;
            }
            
            super.handleMessage(msg);
        }
    };
    
    @Override
    public void onResponse(int commandId, Object ioctrlNotify, byte[] data) 
	   {
    	// Replies are queued to messageHandler with the command id as what and the payload under
    	// "data"; parsing then happens on the handler's thread.
    	Message msg = this.messageHandler.obtainMessage();
	    	      msg.what = commandId;
	    	      msg.obj = ioctrlNotify;
	    	      if (data != null)
	    	      {
	    	    	  Bundle bundle = new Bundle();
		    		  bundle.putByteArray("data", data);
		    		  msg.setData(bundle);
	    	      }
	    	      this.messageHandler.sendMessage(msg);
	   }
    
    
    
    protected void loadDevices() {
    	for(CommandFrame device : devices){
    	}
    	// Without a selected device no request is sent and the list stays empty.
    	if (relaySession != null)
    {
    	// Clear the name list
    	this.testNames.clear();
    	// Attach listener
    	relaySession.addIOCtrlListener(this);
    	// The list request carries four zero bytes as its payload.
    	byte[] trainName = new byte[4];
        Arrays.fill(trainName, (byte)0x0);
    	// Request the smart device list
    	if(relaySession.sendCommand(116, trainName, trainName.length) < 0)
	    	{
    			// A negative return from sendCommand counts as failure: IOS_Dialog is shown and
    			// the live view listener is removed.
    			startActivity(new Intent(this, IOS_Dialog.class));
    			detachFromSession();
	    	}
    	}
    	
    }
    
    protected void attachToSession() {
        // Registers with the live view connection only when it exists; onCreate and onStart both
        // call this.
        if(ActivityLiveView_v3.cameraConnection == null)
    	    return;
        ActivityLiveView_v3.cameraConnection.addIOCtrlListener(this);
    }
    
    protected void detachFromSession() {
    	// Only the live view connection is detached here; the listener on relaySession is removed
    	// in onDestroy.
    	if (ActivityLiveView_v3.cameraConnection != null)
    		ActivityLiveView_v3.cameraConnection.removeIOCtrlListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.setting_remotectrl);

        instance = this;
        
        // The IRCode instance and the brand tables are static, so later instances reuse what the
        // first one loaded.
        if(irCode == null)
        {
        	irCode = new IRCode();
        	irCode.a();
        }
        
        initViews();
        
        // A negative selectedDeviceIndex means no device, which leaves relaySession null.
        relaySession = ActivityMain.selectedDeviceIndex >= 0 ? ActivityMain.devices.get(ActivityMain.selectedDeviceIndex):null;
        
        if(dvdBrands==null) 		dvdBrands = getResources().getStringArray(R.array.BRAND_DVD_EXTRA_LIST);
        if(tvBrands==null)                 tvBrands = getResources().getStringArray(R.array.BRAND_TV_EXTRA_LIST);
        if(acBrands==null)                 acBrands = getResources().getStringArray(R.array.BRAND_AC_EXTRA_LIST);
        if(fanBrands==null)                 fanBrands = getResources().getStringArray(R.array.BRAND_FAN_EXTRA_LIST);
        if(projectBrands==null)        projectBrands = getResources().getStringArray(R.array.BRAND_PROJECT_EXTRA_LIST);
        if(stbBrands==null)		stbBrands = getResources().getStringArray(R.array.BRAND_STB_LIST);
       
        attachToSession();
    }
    
    /** Zeroes the appliance counts, which each device list counts anew. */
    private void resetCounts()
    {
        tvCount=0;
        dvdCount=0;
        acCount=0;
        fanCount=0;
        projectCount=0;
        stbCount=0;
        droidSweepCount=0;
        dehumCount=0;
        stereoCount=0;
    }

    @Override
    protected void onDestroy()
    {
        // Both listeners are removed: loadDevices registered on relaySession and attachToSession
        // on the live view connection.
        if(relaySession != null)
    		relaySession.removeIOCtrlListener(this);
        detachFromSession();
         super.onDestroy();
    }
    
    
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_back)
            {
               	// Vibrates for 150 ms before leaving.
               	ActivityMain.vibrator.vibrate(150);
            	detachFromSession();
                finish();
            }
        }
    };
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent intent;
		// The same listener serves both lists, so the parent's id decides whether a row is an add
		// method or a stored record.
		if(parent.getId() == R.id.remotectrler_add_item) {
			switch(position) {
			case 0:
				intent = new Intent(this, IPCSettingRemoteCtrlAdd.class);
				// Pass the appliance counts
				intent.putExtra("TV_number",tvCount);
				intent.putExtra("DVD_number",dvdCount);
        	    intent.putExtra("AC_number",acCount);
        	    intent.putExtra("FAN_number",fanCount);
        	    intent.putExtra("Project_number",projectCount);
        	    intent.putExtra("STB_number",stbCount);
        	    intent.putExtra("Droid_sweep_number",droidSweepCount);
        	    intent.putExtra("Dehum_number",dehumCount);
        	    intent.putExtra("Stereo_number",stereoCount);

        	    // Counts are zeroed once copied into the intent; the next list reply rebuilds
        	    // them.
        	    resetCounts();
        	    
				break;
			case 1:
				intent = new Intent(this, IPCSettingApplianceAddByTrain.class);
				// Pass the appliance counts
				intent.putExtra("TV_number",tvCount);
				intent.putExtra("DVD_number",dvdCount);
				intent.putExtra("AC_number",acCount);
				intent.putExtra("FAN_number",fanCount);
        	    intent.putExtra("Project_number",projectCount);
        	    intent.putExtra("STB_number",stbCount);
        	    intent.putExtra("Droid_sweep_number",droidSweepCount);
        	    intent.putExtra("Dehum_number",dehumCount);
        	    intent.putExtra("Stereo_number",stereoCount);

        	    resetCounts();
        	    
				break;
			case 2:
				startActivity(new Intent(this, IPCSettingRemoteCtrlLightAdd.class));
				detachFromSession();
				return;
				
			case 3:
				if(relaySession == null)
					return ;
				
				// The flow depends on how many relays relaySession holds. None shows an alert, one
				// opens training with that relay's id directly, and more offer a picker.
				int numberSameRelays = relaySession.irRelayItems.size();
				if(numberSameRelays == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.txt_relay_none));
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();	
					return;
				}else if(numberSameRelays == 1)
				{
					// Only one relay in same UUID
					int relayId = relaySession.irRelayItems.get(0).getId();
					
					Intent relayintent = new Intent(instance, IPCSettingApplianceAddByTrain.class);
					relayintent.putExtra("RELAY", relayId);
					startActivity(relayintent);	
					detachFromSession();

					return;
				}else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.txt_relay_select_train));
					builder.setCancelable(false);
					
					// Names are listed in irRelayItems order, so the position picked in the dialog
					// indexes the same list in its click handler.
					int i = 0;
					String[] relays = new String[numberSameRelays];
					for(CommandFrame frame : relaySession.irRelayItems)
					{
						relays[i++] = frame.getName();
					}
					
					builder.setItems(relays, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int position)
					    {
							  int relayId = relaySession.irRelayItems.get(position).getId();
							  
							  Intent relayIntent = new Intent(instance, IPCSettingApplianceAddByTrain.class);
							  relayIntent.putExtra("RELAY", relayId);
							  startActivity(relayIntent);
							  detachFromSession();
						}
					});
					
					builder.setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});				
					
					builder.show();
					
					return;
				}
				
			default:
				return;
			}
			
			// Only positions 0 and 1 reach this shared start; every other position returns
			// earlier.
			startActivity(intent);
			detachFromSession();
			
		}else if(parent.getId() ==  R.id.remotectrler_test) {
			// Row position equals the index in devices because the handler filled both together.
			CommandFrame cmdFrame = devices[position];
			
			// Kind 40 is checked first. Then modes 3 and 4 go to IPCSettingRemoteCtrlEdit whatever
			// their kind. Only records with other modes get a per-kind edit screen, and unmatched
			// kinds open nothing.
			if(cmdFrame.getKind() == 40)
			{
				intent = new Intent(this, IPCSettingEditIRLight.class);
			}else if((cmdFrame.getMode() == 3) || (cmdFrame.getMode() == 4))
			{
				intent = new Intent(this, IPCSettingRemoteCtrlEdit.class);
			}
			else if(cmdFrame.getKind() == 0)
			{
				intent = new Intent(this, IPCSettingEditTrainTV.class);
			}else if(cmdFrame.getKind() == 1)
			{
				intent = new Intent(this, IPCSettingEditTrainAC.class);
			}else if(cmdFrame.getKind() == 25)
			{
				intent = new Intent(this, IPCSettingEditTrainDroidSweep.class);
			}else if(cmdFrame.getKind() == 4)
			{
				intent = new Intent(this, IPCSettingEditTrainFan.class);
			}else if(cmdFrame.getKind() == 2)
			{
				intent = new Intent(this, IPCSettingEditTrainDVD.class);
			}else if(cmdFrame.getKind() == 5)
			{
				intent = new Intent(this, IPCSettingEditTrainProject.class);
			}else if(cmdFrame.getKind() == 17)
			{
				intent = new Intent(this, IPCSettingEditTrainDehum.class);
			}else if(cmdFrame.getKind() == 14)
			{
				intent = new Intent(this, IPCSettingEditTrainStereo.class);
			}else if(cmdFrame.getKind() == 3)
			{
				intent = new Intent(this, IPCSettingEditTrainSTB.class);
			}else{
				intent = null;
			}
			
			if(intent != null)
			{
				// Edit screens receive the index into devices rather than the record itself.
				intent.putExtra("intent_smartdevice_index", position);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onStart() {
		// Runs on every start: it attaches the listener, builds fresh views and sends a new list
		// request, whose reply refills the lists through messageHandler.
		attachToSession();
		initViews();
		loadDevices();
		
		super.onStart();
	}
}
