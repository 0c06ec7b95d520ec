/*
 * Drives a list of alarm-editing rows whose look depends only on position. Rows 2 to 6 show a
 * checkbox whose state lives in option2 to option6. Row 7 shows its label as button text. Every
 * other row shows a title and subtitle, with the subtitle filled from values for rows 0 and 1.
 * Callers seed the checkbox states with the setters and read the user's choices back with the
 * isOption getters, since clicks only update those fields.
 */
package net.cytania.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class AlarmEditAdapter extends BaseAdapter
{
    private LayoutInflater inflater=null;
    private Context context=null;
    private List<String> labels=null;
    private List<String> values=null;
    /**
     * Checked state of row 2; rows 3 to 6 use option3 to option6 the same way, and getView both
     * shows and updates them.
     */
    private boolean option2=false;
    private boolean option6=false;
    private boolean option3=false;
    private boolean option4=false;
    private boolean option5=false;
    public AlarmEditAdapter(Context context,List<String> labels,List<String> values)
    {
        this.context = context;
        inflater=LayoutInflater.from(context);
        this.labels=labels;
        this.values=values;
    }

    public void setOption2(boolean option2)
    {
        this.option2=option2;
    }
    public boolean isOption2()
    {
        return option2;
    }
    public void setOption6(boolean option6)
    {
        this.option6=option6;
    }
    public boolean isOption6()
    {
        return option6;
    }
    public void setOption3(boolean option3)
    {
        this.option3=option3;
    }
    public boolean isOption3()
    {
        return option3;
    }
    public void setOption4(boolean option4)
    {
        this.option4=option4;
    }
    public boolean isOption4()
    {
        return option4;
    }
    public void setOption5(boolean option5)
    {
        this.option5=option5;
    }
    public boolean isOption5()
    {
        return option5;
    }
    /**
     * Row count follows labels. values is read only at indices 0 and 1, so it needs those entries
     * whenever rows 0 and 1 are drawn.
     */
    @Override
    public int getCount() {
        return labels.size();
    }
    /**
     * Rows are addressed by position alone, so no item object or stable id is exposed.
     */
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
        AlarmEditViewHolder holder;
        // A recycled row view carries its holder in the tag, so the child lookups run only when a
        // row is first inflated.
        if( convertView==null){
            holder=new AlarmEditViewHolder();
            convertView = inflater.inflate(R.layout.setting_alarm_edit_item, null);
            holder.buttonText = (TextView)convertView.findViewById(R.id.item_btn);
            holder.editText=(EditText)convertView.findViewById(R.id.item_edit);
            holder.titleText = (TextView)convertView.findViewById(R.id.item_name);
            holder.subtitleText=(TextView)convertView.findViewById(R.id.item_subtitle);
            holder.checkBox=(CheckBox)convertView.findViewById(R.id.item_chk);
            convertView.setTag(holder);

        }else{
            holder=(AlarmEditViewHolder)convertView.getTag();
        }

        convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        // The listener is replaced on every call because a recycled checkbox may now belong to
        // another row. It captures this call's position, so a click on row 4 writes option4, and
        // positions outside 2 to 6 change nothing.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox checkBox=(CheckBox)v;
                boolean checked=checkBox.isChecked();
                switch(position){
                    case 2: option2=checked; break;
                    case 3: option3=checked; break;
                    case 4: option4=checked; break;
                    case 5: option5=checked; break;
                    case 6: option6=checked; break;
                }


            }
        });

        // Visibility, button text and subtitle colour are reset before the position branches so a
        // recycled view keeps nothing from its last row; a view last used for row 1 would
        // otherwise keep its blue subtitle.
        holder.checkBox.setVisibility(View.GONE);
        holder.buttonText.setVisibility(View.GONE);

        holder.titleText.setText(labels.get(position));
        holder.buttonText.setText("");
        holder.subtitleText.setTextColor(0xFF000000);
        if(position==2 ||position==6|| position==3 ||position==4 ||position==5){
            holder.subtitleText.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setVisibility(View.GONE);
            holder.editText.setVisibility(View.GONE);
            // setChecked is not a click, so restoring the box here does not write the option
            // fields back through the listener.
            if(position==2)
                holder.checkBox.setChecked(option2);
            if(position==6)
                holder.checkBox.setChecked(option6);
            if(position==3)
                holder.checkBox.setChecked(option3);
            if(position==4)
                holder.checkBox.setChecked(option4);
            if(position==5)
                holder.checkBox.setChecked(option5);
        }else if(position==7){
            // Row 7 hides every other widget and shows only its label in buttonText.
            holder.subtitleText.setVisibility(View.GONE);
            holder.titleText.setVisibility(View.GONE);
            holder.subtitleText.setVisibility(View.GONE);
            holder.editText.setVisibility(View.GONE);
            holder.buttonText.setVisibility(View.VISIBLE);
            holder.buttonText.setText(labels.get(position));
        }else{
            // All remaining rows, including any past 7, show title and subtitle; row 1's subtitle
            // turns blue (0xFF0000FF), while the others keep the black set above.
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.editText.setVisibility(View.GONE);
            if(position==1){
                holder.editText.setVisibility(View.GONE);
            }

            if(position==1){
                holder.subtitleText.setTextColor(0xFF0000FF);
            }
            // Only rows 0 and 1 get subtitle text, taken from values at the same index.
            if(position==0){
                holder.subtitleText.setText(values.get(0));
            }else if(position==1){
                holder.subtitleText.setText(   values.get(1));
            }

        }

        return convertView;
    }

    /**
     * Holds the child views of one inflated row so getView can reuse them through the view tag.
     */
    public final class AlarmEditViewHolder {
        public TextView titleText;//topic
        public TextView subtitleText;
        public CheckBox checkBox;
        public EditText editText;//value
        public TextView buttonText;
    }
}
