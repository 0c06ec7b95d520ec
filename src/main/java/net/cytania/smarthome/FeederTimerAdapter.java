/*
 * Shows four feeder timer rows for the feeder item whose id matches deviceId in the live camera
 * connection's feederItems. Each row has an enable checkbox, a time and a food quantity. The
 * constructor copies every timer's enable bit, hour, minute and quantity from that item into the
 * public arrays. Row clicks open dialogs that edit only these arrays and mark the timer in
 * changed. The get and set helpers read and write the item directly, so moving edits onto the
 * device means calling the setters with the array values. Without a matching item every value
 * stays 0 and the helpers do nothing.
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
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

public class FeederTimerAdapter extends BaseAdapter {

    /**
     * Picker of the dialog opened last. The OK handlers read from this field, so it must still be
     * the one created for the open dialog.
     */
    private com.widget.time.TimePicker2 timePicker;
    /**
     * Row of the last clicked control; all listeners share it, and it is read again when a
     * dialog's OK is pressed.
     */
    private int clickedPos;
    private LayoutInflater inflater=null;
    public Context context=null;
    /**
     * Loaded on the first getView and handed to the time picker; clicks come from drawn rows, so
     * it is set by then.
     */
    private String [] timeStrings=null;
    CommandFrame device=null;
    private String placeholder="";
    // enable flags of timers 1..4 are bits 2, 3, 5 and 6
    public boolean [] changed=new boolean[4];
    /**
     * Set when an edit gives a timer a value different from its array entry; nothing here clears
     * it.
     */
    public int [] hours=new int[4];
    public int [] minutes=new int[4];
    public int [] enabled=new int[4];//0,1
    /**
     * Quantities as stored; rows display them plus one, so a stored 0 shows as 1.
     */
    public int [] quantities=new int[4];
    /**
     * Passed through to each picker's screenHeight field.
     */
    private int mode;
    private int deviceId;
    public FeederTimerAdapter(Context context,int mode,int deviceId){
        this.context = context;
        this.inflater=LayoutInflater.from(context);
        this.mode=mode;
        this.deviceId=deviceId;
        this.device=null;
        for(int k=0;k<4;k++){
            changed[k]=false;
            enabled[k]=0;
            hours[k]=0;
            minutes[k]=0;
            quantities[k]=0;
        }

        // The first feeder item with a matching id wins; if none matches, device stays null and
        // the arrays keep their zeros.
        if( ActivityLiveView_v3.cameraConnection!=null){
            for(CommandFrame item:ActivityLiveView_v3.cameraConnection.feederItems){
                if(item.getId() ==deviceId){
                    device=item;
                    break;
                }
            }
        }
        if(device!=null){
            for(int k=0;k<4;k++){
                enabled[k]=this.getEnabled(k);
                hours[k]=this.getHour(k );
                minutes[k]=this.getMinute(k);
                quantities[k]=this.getQuantity(k);
            }
        }
    }
    /**
     * Reads the hour from characters 0 and 1 and the minute from 3 and 4, so "07:30" gives {7,
     * 30}; the separator character is not examined. On null or non-numeric text it returns false,
     * and components may already hold the hour.
     */
    private boolean parseTime(String time,int [] components){
        if(time==null){
            return false;
        }
        String hour=time.substring(0, 2);
        String minute=time.substring(3,5);
        try{
            int value=Integer.parseInt(hour);
            components[0]=value;
            value=Integer.parseInt(minute);
            components[1]=value;
        }catch(NumberFormatException e){
            return false;
        }
        return true;
    }
    /**
     * Returns 1 if the timer's bit (0x04, 0x08, 0x20 or 0x40 for idx 0 to 3) is set in the flags
     * byte, else 0. For example, flags 0x24 enables timers 0 and 2, and any other idx gives 0.
     */
    public int getEnabled(int idx){
        if(this.device ==null){
            return 0;
        }
        byte flags=device.getFlags();
        if(idx==0){
            if( (flags&0x04)!=0)
                return 1;
        }else if(idx==1){
            if( (flags&0x08)!=0)
                return 1;
        }else if(idx==2){
            if( (flags&0x20)!=0)
                return 1;
        }else if(idx==3){
            if( (flags&0x40)!=0)
                return 1;
        }

        return 0;
    }
    /**
     * The hour goes to param A and the minute (setMinute) to param B at the same index; both are
     * ignored without a device.
     */
    public void setHour(int idx,byte hour)
    {
        if(this.device ==null)
            return;

        device.setParamA(idx, hour);
    }


    // sets or clears the enable bit of timer idx in the device flags
    public void setEnabled(int idx,int value){
        if(this.device ==null){
            return ;
        }
        byte flags=device.getFlags();
        if(idx==0){
            if(value==1)
                flags|=0x04;
            else flags&=0xFB;
        }else if(idx==1){
            if(value==1)
                flags|=0x08;
            else flags&=0xF7;
        }else if(idx==2){
            if(value==1)
                flags|=0x20;
            else flags&=0xDF;
        }else if(idx==3){
            if(value==1)
                flags|=0x40;
            else flags&=0xBF;
        }

        device.setFlags(flags);
    }
    /**
     * Keeps the low 8 bits, so a byte of -1 reads as 255 rather than as a negative count.
     */
    public int getQuantity(int idx){
        if(this.device ==null)
            return 0;
        return device.getNibble(idx )& 0xFF;
    }
    public void setMinute(int idx,byte value)
    {
        if(this.device ==null)
            return;

        device.setParamBAt(idx, value);
    }
    /**
     * The int is narrowed to a byte, so only its low 8 bits are stored.
     */
    public void setQuantity(int idx,int value){
        if(this.device ==null)
            return;

        device.setNibble(idx, (byte)value);
    }

    /**
     * Hour and minute are read as unsigned bytes the same way.
     */
    public int getHour(int idx){
        if(this.device ==null)
            return 0;
        return device.getParamA(idx)& 0xFF;
    }
    public int getMinute(int idx){
        if(this.device ==null)
            return 0;
        return device.getParamBAt(idx) & 0xFF;
    }
    /**
     * Builds a fresh time picker preset to the timer's array hour and minute, and stores it in
     * timePicker for the OK handler. The date arguments are fixed; only the time comes from the
     * timer.
     */
    public View createTimeView(int idx){
        View view=LayoutInflater.from(context).inflate(R.layout.timepicker, null);
       timePicker=new com.widget.time.TimePicker2(view, 3,timeStrings);
        timePicker.screenHeight=mode;
        timePicker.setDateTime(2016, 1, 1, hours[idx], minutes[idx]);
        return view;
    }
    /**
     * Builds a number picker called with the stored value, a unit string and bounds 1 and 16; it
     * also replaces timePicker.
     */
    public View createQuantityView(int value){
       LayoutInflater inflater=LayoutInflater.from(context);
        View view=inflater.inflate(R.layout.timepicker, null);
        timePicker=new com.widget.time.TimePicker2(view);
        timePicker.screenHeight=mode;
        timePicker.initNumberPicker(value, context.getResources().getString(R.string.fsk_food_quantity_unit ), 1,16);
        return view;
    }
    @Override
    public int getCount() {
        // Always four rows, one per timer, matching the array lengths.
        return 4 ;
    }
    @Override
    public Object getItem(int position) {
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FeederTimerViewHolder holder;
        if( convertView==null){
            holder=new FeederTimerViewHolder();
            convertView = inflater.inflate(R.layout.feeder_timer_item, null);
            holder.nameText = (TextView)convertView.findViewById(R.id.item_name);
            holder.enableBox=(CheckBox)convertView.findViewById(R.id.item_enable);
            holder.timeText=(TextView)convertView.findViewById(R.id.tv_timectrl);
            holder.quantityText=(TextView)convertView.findViewById(R.id.item_quantity);
            convertView.setTag(holder);

        }else {
            holder=(FeederTimerViewHolder)convertView.getTag();
        }
        if(timeStrings==null){
            timeStrings=context.getResources().getStringArray(R.array.DATE_TIME_STR);
        }
        String prefix=context.getString(R.string.fsk_feed_timer);
        String desc_str=prefix+Integer.toString( position+1);
        holder.nameText.setText(desc_str);
        // Each control carries its row in its tag, and the listeners copy the clicked view's tag
        // into clickedPos.
        holder.enableBox.setTag(position) ;
        holder.timeText.setTag(position) ;
        holder.quantityText.setTag(position) ;
        holder.position=position;
        if(enabled[position]==1){
        	 holder.enableBox.setChecked (true);
        }else{
        	 holder.enableBox.setChecked (false);
        }
        // Hour and minute are joined without padding, so 8 and 5 show as 8:5.
        holder.timeText.setText(hours[position]+":"+minutes[position] );
        holder.quantityText.setText(Integer.toString( quantities[position]+1));
        holder.timeText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clickedPos=(Integer)v.getTag();
                Log.i("FeederTimerAdapter", "item_time clicked pos "+clickedPos);
                // Without a matched feeder item the time dialog is not opened; the quantity dialog
                // below has no such check.
                if(device ==null){
                    return;
                }
                View view= createTimeView( clickedPos);
                String title=context.getResources().getString(R.string.txt_scene_time_select );
                String ok_button=context.getResources().getString(R.string.btn_ok );
                String cancel_button=context.getResources().getString(R.string.btn_cancel);
                // The negative button carries the OK label and applies the choice; the positive
                // button carries Cancel and has no listener, so it only closes the dialog.
                new  AlertDialog.Builder(context).setTitle(title).setView(view).setNegativeButton(ok_button,
                        new DialogInterface.OnClickListener() { //press ok
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                int[] components={0,0};
                                String str=timePicker.getTime();
                                parseTime(str,components);
                                // Each field is written, and the timer marked changed, only when
                                // the picked value differs; picking 7:30 over 7:15 rewrites just
                                // the minute but still flags the timer.
                                if(hours[clickedPos]!=components[0]){
                                    hours[clickedPos]=components[0];
                                    changed[clickedPos]=true;
                                }
                                if(minutes[clickedPos]!=components[1]){
                                    minutes[clickedPos]=components[1];
                                    changed[clickedPos]=true;
                                }
                                // Redraws the rows so the new time shows; the device item is not
                                // written here.
                                notifyDataSetChanged();

                            }
                        }).setPositiveButton(cancel_button,
                        null).show();

            }});//timeText click listener
        holder.quantityText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clickedPos=(Integer)v.getTag();
                Log.i("FeederTimerAdapter", "item_quantity clicked pos "+clickedPos);

                // The stored quantity, not the displayed value plus one, is passed as the picker's
                // start value.
                View view= createQuantityView(quantities[clickedPos] );
                String title=context.getResources().getString(R.string.fsk_food_quantity  );
                String ok_button=context.getResources().getString(R.string.btn_ok );
                String cancel_button=context.getResources().getString(R.string.btn_cancel);
                new  AlertDialog.Builder(context).setTitle(title).setView(view).setNegativeButton(ok_button,
                        new DialogInterface.OnClickListener() { //press ok
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The picked value is stored as it is, and the row then shows it
                                // plus one.
                                int value=timePicker.getSelectedValue();
                                if(value!=quantities[clickedPos] ){
                                    quantities[clickedPos] =value;
                                    changed[clickedPos ]=true;
                                }
                                notifyDataSetChanged();

                            }
                        }).setPositiveButton(cancel_button,
                        null).show();

            }});//quantityText click listener
        // A toggle changes only enabled and changed; the item's flags byte is left alone.
        holder.enableBox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clickedPos=(Integer)v.getTag();
                CheckBox box=(CheckBox)v;
                int value=box.isChecked()?1:0;

                if(value!=enabled[clickedPos] ){
                    enabled[clickedPos] =value;
                    changed[clickedPos ]=true;
                }
            }});//enableBox click listener
        return convertView;
    }

    /**
     * Child views of one row. position is recorded, but the listeners use the view tags instead.
     */
    public final class FeederTimerViewHolder {
        public TextView nameText;
        public CheckBox enableBox;
        public TextView quantityText;
        public TextView timeText;
        public int position;
    }
}
