/*
 * Backs a list of scene entries, drawing each row from the shared static list
 * IPCSettingSceneEdit.sceneItems and writing user edits straight back into those same CommandFrame
 * objects. getView binds one row: it fills in a missing delay and work time from
 * IPCSettingSceneEdit.sceneSlots, shows on/off/idle check boxes, and, for kinds 16, 22 and 20,
 * shows a 0 to 255 seek bar. Tapping the delay or work-time text opens a dialog built by
 * createDelayPicker or createWorkTimePicker. Each of those stores its picker in the shared
 * timePicker field, and the dialog's OK handler reads the chosen value back from that field. Every
 * edit sets the public changed flag.
 */
package net.cytania.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.SlotTable;
import com.widget.time.TimePicker2;

import java.util.List;

/**
 * Row count comes from the items list, while every row's content is read from
 * IPCSettingSceneEdit.sceneItems by position, so both lists must stay the same length and in the
 * same order.
 */
public class SceneEditAdapterV1 extends BaseAdapter
{	
	/**
	 * Upper bound for the position checks in the three check box handlers; positions from 99
	 * upward are ignored there.
	 */
	private final int maxItemCount = 99;
		
    /**
     * Filled once in the constructor from the R.array.ENUM_SMART_DEVICE_LIST resource.
     */
    public String[]		deviceTypeNames = null;
    private LayoutInflater	inflater = null;
    public Context			context = null;
    /**
     * Holds the picker most recently built by createDelayPicker or createWorkTimePicker; a
     * dialog's OK handler reads its selected value from here, so the picker must be built before
     * that dialog is shown.
     */
    private TimePicker2		timePicker;
    
    private List<String>	items = null;
    private List<String>	subItems = null;
    private List<Boolean>	flags = null;    
    /**
     * Set to true by any edit made through a check box, the seek bar or setOnOffValue; this class
     * only sets it and never clears it.
     */
    public boolean			changed = false;
    /**
     * Unit label passed to the delay picker; the work-time picker uses the seconds string instead.
     */
    private String label = "";
    /**
     * Copied into the picker's screenHeight each time a picker is built.
     */
    private int pickerMode;

    
    public SceneEditAdapterV1(Context c, List<String> items, List<String> subItems, List<Boolean> flags, 
    							String label, int pickerMode)
    { 
		context=c;
		inflater = LayoutInflater.from(c);
		this.items = items;
		this.subItems = subItems;
		this.flags = flags;
		this.pickerMode = pickerMode;
		this.label = label;
		
        // The field is always null on a new instance, so the resource array is loaded on every
        // construction.
        if ( deviceTypeNames == null )
		    deviceTypeNames = context.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
	}
    
    /**
     * Returns -1 when the shared list is missing or pos is past its end; otherwise returns the
     * stored value, which the handlers below set to 1, 2, 0, 255, -1 or a seek bar value.
     */
    public int getOnOffValue(int pos)
    {
    	if ( IPCSettingSceneEdit.sceneItems == null)
    		return -1;
		if ( pos >= IPCSettingSceneEdit.sceneItems.size() )
			return -1;

		return IPCSettingSceneEdit.sceneItems.get(pos).onOffScene;
    }
    /**
     * Silently ignores a missing list or an out-of-range pos, and in that case leaves changed
     * untouched.
     */
    public void setOnOffValue(int pos, int onOffValue)
    {
    	if ( IPCSettingSceneEdit.sceneItems == null)
    		return ;
		if ( pos >= IPCSettingSceneEdit.sceneItems.size() )
			return ;

 		IPCSettingSceneEdit.sceneItems.get(pos).onOffScene = onOffValue;
 		changed = true;
    }
    /**
     * Same -1 result for a missing list or an out-of-range pos as getOnOffValue; a stored delay of
     * -1 means the delay has not been filled in yet.
     */
    public int getDelay(int pos)
    {
    	if ( IPCSettingSceneEdit.sceneItems == null)
    		return -1;
		if ( pos >= IPCSettingSceneEdit.sceneItems.size() )
			return -1;

		return IPCSettingSceneEdit.sceneItems.get(pos).delay;
    }
    public int getWorkTime(int pos)
    {
    	if ( IPCSettingSceneEdit.sceneItems == null)
    		return -1;
		if ( pos >= IPCSettingSceneEdit.sceneItems.size() )
			return -1;
		
		return IPCSettingSceneEdit.sceneItems.get(pos).workTime;
    }
    // 1: single power check box without an "off" choice, 0: on/off check boxes
    public int getDisplayMode(int kind)
    {
        // For example, kind 2 gives 1, so getView hides the off box and labels the on box with the
        // power string, while kind 16 gives 0.
        switch (kind)
        {
        case 0:
        case 2:
        	return 1;	
        default:
        	return 0;
        }
    }
    /**
     * Builds a new picker view each time, replaces timePicker with it and starts it at the given
     * delay, using the adapter's label.
     */
    public View createDelayPicker(int delay)
	{
		View timePickerView = LayoutInflater.from(context).inflate(R.layout.timepicker, null);
		
        timePicker = new TimePicker2(timePickerView);
     	timePicker.screenHeight = pickerMode;
        timePicker.initTime(delay, label);
		return timePickerView;
	}
    /**
     * Same as createDelayPicker, but the initial value is a work time and the label is the seconds
     * string.
     */
    public View createWorkTimePicker(int delay)
	{
		View timePickerView = LayoutInflater.from(context).inflate(R.layout.timepicker, null);
		
        timePicker = new TimePicker2(timePickerView);
     	timePicker.screenHeight = pickerMode;
        timePicker.initTime(delay, context.getString(R.string.txt_sec_label));
		return timePickerView;
	}
    @Override 
	 public int getCount() 
	{ 
	    return items.size(); 
	}   
	@Override 
	public Object getItem(int arg0) { 
	   	return null; 
	} 
	@Override 
	public long getItemId(int pos) { 
	    return 0; 
    } 
	@Override 
	public View getView(int pos, View convertView, ViewGroup parents)
	{	
		SceneItemHolder holder;
		// The row's frame is read before the size check further down, so pos must already be valid
		// for sceneItems at this point.
		CommandFrame frm = IPCSettingSceneEdit.sceneItems.get(pos);
		SlotTable slot = null;
		// On first inflation the child views are looked up once and cached in a holder stored as
		// the view's tag; a recycled view reuses that holder.
		if ( convertView == null )
		{
			holder = new SceneItemHolder();
			convertView = inflater.inflate(R.layout.ipc_scene_edit_item_v1, null);
			
			holder.icon = (ImageView)convertView.findViewById(R.id.item_icon);
			holder.name = (TextView)convertView.findViewById(R.id.item_name);
			holder.devType = (TextView)convertView.findViewById(R.id.item_dev_type);
			holder.onCheck = (CheckBox)convertView.findViewById(R.id.item_chk_on);
			holder.offCheck = (CheckBox)convertView.findViewById(R.id.item_chk_off);
			holder.idleCheck = (CheckBox)convertView.findViewById(R.id.item_chk_idle);
			holder.delayText = (TextView)convertView.findViewById(R.id.item_delay);
			holder.workTimeText = (TextView)convertView.findViewById(R.id.item_worktime);
			holder.workTimeLabel = (TextView)convertView.findViewById(R.id.item_txt_worktime);
			holder.adjValueText = (TextView)convertView.findViewById(R.id.tv_adj_value);
			holder.seekBar = (SeekBar)convertView.findViewById(R.id.seekbar);

			convertView.setTag(holder);
		}
		else
		{
			holder = (SceneItemHolder)convertView.getTag();	
		}
		// Every control is tagged with the current position, so the listeners below find their
		// frame from the tag and not from the pos in effect when they were created.
		holder.onCheck.setTag(pos);
		holder.offCheck.setTag(pos);
		holder.idleCheck.setTag(pos);
		holder.seekBar.setTag(pos);
		holder.delayText.setTag(pos);
		holder.workTimeText.setTag(pos);
		holder.workTimeLabel.setTag(pos);
		holder.position = pos;
		Log.i("SceneEditAdapterV1", "GetView ID " + frm.getId() 
				+ " devType "+ frm.getKind() + " subType " + frm.getMainType() 
				);
		// Listeners are reattached on every bind, so a recycled row always acts on the position it
		// currently shows.
		holder.delayText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer)v.getTag();
				Log.i("SceneEditAdapterV1", "item_delay clicked pos " + pos);
				
				CommandFrame frm = IPCSettingSceneEdit.sceneItems.get(pos);				
				if ( frm == null )
					return;
				
				final View timerEntryView = createDelayPicker(frm.delay);
				
				String title = context.getResources().getString(R.string.txt_scene_time_select);
				String bval = context.getResources().getString(R.string.btn_ok);
				String cancel = context.getResources().getString(R.string.btn_cancel);
		        
				// The OK string is placed on the negative button, and that button's listener
				// stores the value; the cancel string sits on the positive button, which has no
				// listener and only closes the dialog.
				new AlertDialog.Builder(context)
	                .setTitle(title)
	                .setView(timerEntryView)
	                .setNegativeButton(bval, new DialogInterface.OnClickListener() 
	                {
	                	public void onClick(DialogInterface dialog, int whichButton) 
	                	{
	                		
	            			// The index is read from the row's tag when OK is pressed, so the
	            			// value goes to whatever position the row shows at that moment.
	            			int index = (Integer)holder.delayText.getTag();
	            			

	            			CommandFrame frm = IPCSettingSceneEdit.sceneItems.get(index);				
	            			if ( frm == null )
	            				return;
	            			
	            			// Reads from the shared timePicker, which createDelayPicker set just
	            			// before this dialog was shown.
	            			int time = timePicker.getSelectedValue();
                
	            			frm.delay = time;
	            			
                    		/*
                    		 * Update the text view of the picker
                    		 */
	            			holder.delayText.setText(Integer.toString(frm.delay));

	                    }
	                })
	                .setPositiveButton(cancel, null)
	                .show();
			}			
        });
		

		holder.workTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer)v.getTag();
				Log.i("SceneEditAdapterV1", "item_worktime clicked pos " + pos);
				
				CommandFrame frm = IPCSettingSceneEdit.sceneItems.get(pos);				
				if ( frm == null )
					return;
				
				final View timerEntryView = createWorkTimePicker(frm.workTime);
				
				String title = context.getResources().getString(R.string.txt_scene_time_select);
				String bval = context.getResources().getString(R.string.btn_ok);
				String cancel = context.getResources().getString(R.string.btn_cancel);
		        
				new AlertDialog.Builder(context)
	                .setTitle(title)
	                .setView(timerEntryView)
	                .setNegativeButton(bval, new DialogInterface.OnClickListener() 
	                {
	                	public void onClick(DialogInterface dialog, int whichButton) 
	                	{
	                		
	            			int index = (Integer)holder.workTimeText.getTag();
	            			
	            			
	            			CommandFrame frm = IPCSettingSceneEdit.sceneItems.get(index);				
	            			if ( frm == null )
	            				return;
	            			
	            			int time = timePicker.getSelectedValue();
                
	            			// The new work time is stored without setting changed; a value of 0 is
	            			// shown as the unlimited text.
	            			frm.workTime = time;
	            			
							if ( frm.workTime != 0)
							{
		                		/*
		                		 * Update the text view of the worktime
		                		 */
	            				holder.workTimeText.setText(Integer.toString(frm.workTime));
							}
							else
							{
	            				holder.workTimeText.setText(R.string.fsk_scene_worktime_unlimited);
								
							}

	                    }
	                })
	                .setPositiveButton(cancel, null)
	                .show();
			}			
        });
		

		// The three check boxes act as a radio group: clicking a box that is already checked would
		// uncheck it, so the handler checks it again, and a click always ends with this box
		// selected.
		holder.onCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v;
				
				boolean on = chk.isChecked();
				
				int pos = (Integer)chk.getTag();

                if (!on) {
					chk.setChecked(true);
					on = true;
                }
				
				// The position is checked only against maxItemCount and not against the list size.
				if ( pos < 0 || pos >= maxItemCount )
				{
					return;
				}
				CommandFrame frm = IPCSettingSceneEdit.sceneItems.get(pos);				
				if ( frm == null )
					return;
				
				changed = true;
				
				// kinds 16 and 22 are dimmable, 20 is the color dimmable lamp
				if(frm.getKind() == 16||frm.getKind() == 22){
					
					if(on){
						// For dimmable kinds, on means full level: 255 is written to the frame and
						// also pushed into the value text and the seek bar.
						frm.onOffScene = 255;	
						holder.adjValueText.setText(Integer.toString(frm.onOffScene));
						holder.seekBar.setProgress(frm.onOffScene);
						holder.offCheck.setChecked(false);
						holder.idleCheck.setChecked(false);
						Log.i("SceneEditAdapterV1", "item_chk_on.setOnClickListener ESD_ADJLAMP on checked, 255");
					}
                }else if(frm.getKind() == 20){
                	if(on){
                		frm.onOffScene = 255;                		
                		
                		holder.adjValueText.setText(Integer.toString(frm.onOffScene));
                		holder.seekBar.setProgress(frm.onOffScene);
        				
        				holder.offCheck.setChecked(false);
						holder.idleCheck.setChecked(false);
						Log.i("SceneEditAdapterV1", "item_chk_on.setOnClickListener ESD_COLOR_ADJLAMP on checked, 255");
                	}
				}
				else
				{
					
					if ( on )
					{
						// Plain devices store 1 for on, while the dimmable branches above store
						// 255.
						frm.onOffScene = 1;
						holder.offCheck.setChecked(false);
						holder.idleCheck.setChecked(false);
						
						Log.i("SceneEditAdapterV1", 
								"item_chk_on.setOnClickListener checked, on, id " + frm.getId());
						
					}
					
				}

				Log.i("SettingSceneEdit", "item_chk_on onClick pos " + pos);

			}			
        });
		

		// Mirrors the on handler: dimmable kinds store 0 and move the bar to 0, and other kinds
		// store 2.
		holder.offCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v;
				
				boolean on = chk.isChecked();
				int pos = (Integer)chk.getTag();
				
				if (!on) {
					chk.setChecked(true);
					on = true;
				}
				
				
				if ( pos < 0 || pos >= maxItemCount )
				{
					return;
				}
				CommandFrame frm = IPCSettingSceneEdit.sceneItems.get(pos);				
				if ( frm == null )
					return;
				
				changed = true;

				if(frm.getKind() == 16||frm.getKind() == 22){
					
					if(on){
						// Level 0 doubles as off for dimmable kinds, so getView later shows the
						// off box for a stored 0.
						frm.onOffScene = 0;	
						holder.adjValueText.setText(Integer.toString(frm.onOffScene));
						holder.seekBar.setProgress(frm.onOffScene);
						holder.onCheck.setChecked(false);
						holder.idleCheck.setChecked(false);
						
						Log.i("SceneEditAdapterV1", "item_chk_off.setOnClickListener ESD_ADJLAMP checked, off id " + frm.getId());
					}
                }else if(frm.getKind() == 20){
                	if(on){
                		frm.onOffScene = 0;	
                		
                		holder.adjValueText.setText(Integer.toString(frm.onOffScene));
                		holder.seekBar.setProgress(frm.onOffScene);
						
						holder.onCheck.setChecked(false);
						holder.idleCheck.setChecked(false);
						
						Log.i("SceneEditAdapterV1", "item_chk_off.setOnClickListener ESD_COLOR_ADJLAMP checked, off id " + frm.getId());
                	}
				}
				else
				{
					
					if ( on )
					{	
						frm.onOffScene = 2;
						holder.onCheck.setChecked(false);
						holder.idleCheck.setChecked(false);
						
						Log.i("SceneEditAdapterV1", "item_chk_off.setOnClickListener checked, off, id " + frm.getId());
						
					}
					
				}
			}			
        });
		

		// Idle is stored the same way for all kinds: (byte)0xff widens to -1 when assigned.
		holder.idleCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v;
				
				boolean on = chk.isChecked();
				int pos = (Integer)chk.getTag();				
				if (!on) {
					chk.setChecked(true);
					on = true;
				}
				
				if ( pos < 0 || pos >= maxItemCount )
				{
					return;
				}
				CommandFrame frm = IPCSettingSceneEdit.sceneItems.get(pos);				
				if ( frm == null )
					return;
				
				changed = true;

				if(frm.getKind() == 16||frm.getKind() == 22){
					
					if(on){
						// The bar and text show 0 for idle, but the frame keeps -1, so getView can
						// still tell idle apart from off.
						frm.onOffScene = (byte)0xff;					
				        holder.adjValueText.setText(Integer.toString(0));
				        holder.seekBar.setProgress(0);
						holder.onCheck.setChecked(false);
						holder.offCheck.setChecked(false);
						
						Log.i("SceneEditAdapterV1", "item_chk_idle.setOnClickListener ESD_ADJLAMP, idle id " + frm.getId());
					}
                }else if(frm.getKind() == 20){
                	if(on){
                		frm.onOffScene = (byte)0xff;
                		
                		holder.adjValueText.setText(Integer.toString(0));
                		holder.seekBar.setProgress(0);
						holder.onCheck.setChecked(false);
						holder.offCheck.setChecked(false);
						
						Log.i("SceneEditAdapterV1", "item_chk_idle.setOnClickListener ESD_COLOR_ADJLAMP idle, id " + frm.getId());
                	}
				}
				else
				{
					
					if ( on )
					{		
						frm.onOffScene = (byte)0xff;
						holder.onCheck.setChecked(false);
						holder.offCheck.setChecked(false);
						
						Log.i("SceneEditAdapterV1", "item_chk_idle.setOnClickListener idle, id " + frm.getId());
						
					}
					
				}
			}			
        });
		
		

		// Frames past the list end get an otherwise unbound row back.
		convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		
		if ( pos >= IPCSettingSceneEdit.sceneItems.size() )
		{
    		return convertView;
		}
        
		boolean useDefValue = false;
		slot = null;
		
 		// Finds the slot whose id matches this frame; useDefValue records whether a match was
 		// found, and slot is used only in that case.
 		for ( int i=0; i< IPCSettingSceneEdit.sceneSlots.size(); i++ )
 		{
 			slot = IPCSettingSceneEdit.sceneSlots.get(i);
 			
    		if ( slot.getId() == frm.getId())
    		{
    			useDefValue = true;
    			break;
    		}
		}
		
 		// a delay of -1 means it has not been set yet
 		// a delay of -1 also means the work time has not been read yet
 		if ( !useDefValue )
 		{
 			// With no matching slot, an unset delay (-1) becomes 0 and the work time is reset to 0
 			// along with it.
 			if ( frm.delay == -1 )
 			{
 				frm.delay = 0;
 				frm.workTime = 0;
 			}
 		}
 		else
 		{
 			if ( frm.delay == -1 )
 			{
 	 			// Slot 0 is the start time and slot 1 the end time. For example, mode 2 with slot
 	 			// 0 = 5 and slot 1 = 20 gives delay 5 and work time 15. Mode 1 gives delay 5 and
 	 			// work time 0, and mode 0 gives 0 for both.
 	 			if ( slot.getMode() > 0 )
 	 				frm.delay = slot.getSlot(0);
 	 			else
 	 				frm.delay = 0;
 			
 	 			
 			if ( slot.getMode() > 1 )
 				frm.workTime = slot.getSlot(1) - slot.getSlot(0);
 			else
 				frm.workTime = 0;
 			}
 		}
 		
		// Only kinds 7, 21, 6, 16 and 22 show the work-time field; for others it is made invisible
		// but still takes up its space.
		if (frm.getKind() == 7 || frm.getKind() == 21 || 
		frm.getKind() == 6 || 
		frm.getKind() == 16 || frm.getKind() == 22 )
		{
			holder.workTimeText.setVisibility(View.VISIBLE);
			holder.workTimeLabel.setVisibility(View.VISIBLE);
     		if ( frm.workTime != 0)
     		{
         		/*
         		 * Update the text view of the worktime
         		 */
     			holder.workTimeText.setText(Integer.toString(frm.workTime));
     		}
     		else
     		{
     			holder.workTimeText.setText(R.string.fsk_scene_worktime_unlimited);
     			
     		}
			
		}
		else
		{
   			holder.workTimeText.setVisibility(View.INVISIBLE);
   			holder.workTimeLabel.setVisibility(View.INVISIBLE);
		}

		Log.i("SceneEditAdapterV1", "getView id " + frm.getId() + " delay " + frm.delay);
		holder.delayText.setText(Integer.toString(frm.delay));
		
		String name = frm.getName();
		
    	// Label and visibility depend on getDisplayMode; a mode-1 row hides the off box with GONE.
    	int displayMode = getDisplayMode(frm.getKind());
    	
		if ( displayMode == 1 )
		{
			holder.offCheck.setVisibility(View.GONE);
			
			holder.onCheck.setText(R.string.txt_power);
		}
		else
		{
			holder.offCheck.setVisibility(View.VISIBLE);
			holder.onCheck.setText(R.string.txt_on);
		}
		
		// Starts from idle checked, and the kind-specific code below overrides this when
		// onOffScene holds a known state.
		holder.onCheck.setChecked(false);
		holder.offCheck.setChecked(false);
		holder.idleCheck.setChecked(true);
		
	    holder.name.setText(name);

	    if((frm.getKind() == 16)||(frm.getKind() == 22)){
	    	Log.i("SceneEditAdapter", "getView ESD_ADJLAMP, id " + frm.getId() + " " + frm.getName() + " onOffScreen " + frm.onOffScene);
			// For dimmable kinds, 0 shows off, any positive level shows on, and a negative value
			// leaves idle checked.
			if(frm.onOffScene == 0)
			{
		        holder.onCheck.setChecked(false);
				holder.offCheck.setChecked(true);
				holder.idleCheck.setChecked(false);
			}
	    	else if(frm.onOffScene > 0)
	    	{	    	
	            holder.onCheck.setChecked(true);
				holder.offCheck.setChecked(false);
				holder.idleCheck.setChecked(false);
			}
			
			// A negative value is shown as level 0 in the text.
			if(frm.onOffScene >= 0)
			{
				holder.adjValueText.setText(Integer.toString(frm.onOffScene));
			}else{
				holder.adjValueText.setText(Integer.toString(0));
			}
			
			Log.i("SceneEditAdpater", "getView ESD_ADJLAMP, progress " + frm.onOffScene);	

			RelativeLayout rlScene = (RelativeLayout)convertView.findViewById(R.id.rl_lamp_item_seekbar);
			rlScene.setVisibility(View.VISIBLE);				
			holder.adjValueText.setVisibility(View.VISIBLE);	

			holder.seekBar.setVisibility(View.VISIBLE);
			holder.seekBar.destroyDrawingCache();    
			// Setting the maximum to 255 each time matches the 255 written by the on handler.
			holder.seekBar.setMax(255);
			if(frm.onOffScene >= 0){
				holder.seekBar.setProgress(frm.onOffScene);
			}
			else
			{
				// For a negative value the bar ends at 0; stepping through 100 first means it goes
				// through a real change even if it already showed 0.
				holder.seekBar.setProgress(100);
				holder.seekBar.setProgress(0);
			}
			// This listener replaces any listener left on a recycled row.
			holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Programmatic setProgress calls from getView and the check box handlers
					// report fromUser false, and this guard keeps them from writing back to the
					// frame.
					if (!fromUser) {
						return;
					}
					int pos = (Integer)seekBar.getTag();
					
					String num = String.format("%d", progress);
					holder.adjValueText.setText(num);
					
                    // Dragging to any level above 0 selects on and dragging to 0 selects off;
                    // either way idle is cleared.
                    if(progress > 0){
                    	holder.onCheck.setChecked(true);
	            		holder.offCheck.setChecked(false);
                    }else{
                    	holder.onCheck.setChecked(false);
	            		holder.offCheck.setChecked(true);
                    }
                    
					holder.idleCheck.setChecked(false);
					                  
					changed = true;
	
					// Stores the raw level 0 to 255 through setOnOffValue, which also sets
					// changed.
					setOnOffValue(pos, progress);
				}
			});

		}   
	    else if(frm.getKind() == 20){
	    	// Kind 20 is bound exactly like kinds 16 and 22: the same mapping of onOffScene to
	    	// boxes, the same 0 to 255 bar and the same drag handling.
	    	Log.i("SceneEditAdapter", "getView ESD_COLOR_ADJLAMP, id " + frm.getId() + " " + frm.getName() + " onOffScreen " + frm.onOffScene);
			if(frm.onOffScene == 0)
			{
		        holder.onCheck.setChecked(false);
				holder.offCheck.setChecked(true);
				holder.idleCheck.setChecked(false);
			}
	    	else if(frm.onOffScene > 0)
	    	{	    	
	            holder.onCheck.setChecked(true);
				holder.offCheck.setChecked(false);
				holder.idleCheck.setChecked(false);
			}
			
			if(frm.onOffScene >= 0){
				holder.adjValueText.setText(Integer.toString(frm.onOffScene));				
			}else{
				holder.adjValueText.setText(Integer.toString(0));
			}
			
			Log.i("SceneEditAdpater", "getView ESD_COLOR_ADJLAMP, progress " + frm.onOffScene);	

			RelativeLayout rlScene = (RelativeLayout)convertView.findViewById(R.id.rl_lamp_item_seekbar);
	    	rlScene.setVisibility(View.VISIBLE);	
	    	
	    	holder.adjValueText.setVisibility(View.VISIBLE);
			holder.seekBar.setVisibility(View.VISIBLE);
			holder.seekBar.destroyDrawingCache();    
			holder.seekBar.setMax(255);
			if(frm.onOffScene >= 0){
				holder.seekBar.setProgress(frm.onOffScene);
			}
			else
			{
				holder.seekBar.setProgress(100);
				holder.seekBar.setProgress(0);
			}
			holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (!fromUser) {
						return;
					}
					int pos = (Integer)seekBar.getTag();
					
					
					String num = String.format("%d", progress);
					holder.adjValueText.setText(num);
					
                    if(progress > 0){
                    	holder.onCheck.setChecked(true);
	            		holder.offCheck.setChecked(false);
                    }else{
                    	holder.onCheck.setChecked(false);
	            		holder.offCheck.setChecked(true);
                    }
                    
					holder.idleCheck.setChecked(false);

					changed = true;

					setOnOffValue(pos, progress);
				}
			});
		}
		else
		{
			// Other kinds hide the level area with GONE, so recycled rows from dimmable kinds do
			// not keep showing it.
			RelativeLayout rlScene = (RelativeLayout)convertView.findViewById(R.id.rl_lamp_item_seekbar);
			rlScene.setVisibility(View.GONE);
			holder.adjValueText.setVisibility(View.GONE);			
			Log.i("SceneEditAdapter", "getView not ESD_ADJLAMP, id " + frm.getId());
	        
			// Both 0 and 2 count as off here, so a level written for a dimmable kind still reads
			// as off if the kind maps to this branch.
			if ( frm.onOffScene == 0 || frm.onOffScene == 2 )
			{
				holder.onCheck.setChecked(false);
				holder.offCheck.setChecked(true);
			}
			else if ( frm.onOffScene == 1 )
			{
				holder.onCheck.setChecked(true);
				holder.offCheck.setChecked(false);
			}

			else
			{
				// Any other value, such as the idle -1, returns early with idle left checked;
				// useDefValue affects only the log text.
				if ( useDefValue )
				{
					Log.i("SceneEditAdapterV1", "getView device " + frm.getId() + ", not ADJLamp, selected item, but onOffScene " + frm.onOffScene);
				}
				else
				{
					Log.i("SceneEditAdapterV1", "getView device " + frm.getId() + ", not ADJLamp, unselected item, onOffScene " + frm.onOffScene);
				}
				return convertView;
			}
    		// Reached only for a known on or off value, so idle is cleared to keep exactly one box
    		// checked.
    		holder.idleCheck.setChecked(false);
		}
 		
        return convertView; 
	}
	/**
	 * Caches a row's child views so that findViewById runs only when the row is first inflated.
	 */
	public final class SceneItemHolder
	{ 
	    public ImageView icon; 
	    public TextView name; 
	    public TextView devType; 
	    public CheckBox onCheck; 
	    public CheckBox offCheck; 
	    public CheckBox idleCheck; 
	 
	    public TextView delayText;
	    public TextView workTimeText;
	    public TextView workTimeLabel;
	    
	    public TextView adjValueText; 
	    public SeekBar seekBar;
	    /**
	     * Set to the bound position on every getView call.
	     */
	    public int position;
	    
	}
    

}
