/*
 * Supplies list rows from a list of strings: getCount reports the list's size, and getView builds
 * or reuses a row view and sets its title to the string at that position. Each row's text and
 * image views are cached in a holder stored as the view's tag.
 */
package net.cytania.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingItemAdapter extends BaseAdapter
{
    private LayoutInflater inflater=null;
    private Context context=null;
    private List<String> items=new ArrayList<String>();
    public SettingItemAdapter(Context context,List<String> items)
    {
        this.context=context;
        inflater=LayoutInflater.from(context);
        this.items=items;
    }

    public void setItems(List<String> items)
    {
        // The previous list is emptied in place before the swap, so any other code holding it sees
        // it empty; passing the same list skips the clear.
        if (this.items != items)
            this.items.clear();//take old list out
        this.items=items;
    }
    @Override
    public int getCount()
    {
        return items.size();
    }
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SettingItemViewHolder holder;
        // A recycled convertView already carries its holder as its tag, so findViewById runs only
        // when a row is first inflated.
        if( convertView==null)
        {
            holder=new SettingItemViewHolder();
            convertView = inflater.inflate(R.layout.ipc_setting_item, null);
            holder.titleText = (TextView)convertView.findViewById(R.id.item_name);
            holder.arrowImage = (ImageView)convertView.findViewById(R.id.item_img_next);
            convertView.setTag(holder);

        }else
        {
            holder=(SettingItemViewHolder)convertView.getTag();
        }

        convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        holder.titleText.setText(items.get(position));

        return convertView;
    }

    public final class SettingItemViewHolder {
        public TextView titleText;//topic
        public ImageView arrowImage;//right arrow
    }
}
