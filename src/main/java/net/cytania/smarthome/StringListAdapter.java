/*
 * Shows each string of the given list as a plain row in the setting_item_two_string layout,
 * reusing recycled rows through a view holder and hiding that layout's brand name field.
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

public class StringListAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * The constructor replaces this with the caller's list and keeps that reference, so the count
     * follows changes made to it.
     */
    private List<String> items = new ArrayList();
    private LayoutInflater mInflater = null;

    public StringListAdapter(Context c, List<String> list) {
        this.context = c;
        this.mInflater = LayoutInflater.from(c);
        this.items = list;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Rows expose no item object and every id is 0, so callers work from the position.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        NameImageHolder holder;
        if (v == null) {
            v = this.mInflater.inflate(R.layout.setting_item_two_string, null);
            holder = new NameImageHolder();
            holder.name = (TextView) v.findViewById(R.id.item_name);
            TextView brandName = (TextView) v.findViewById(R.id.brand_name);
            if (brandName != null) {
                // INVISIBLE, unlike GONE, keeps the brand name's space in the row; the null check
                // lets layouts without that view work.
                brandName.setVisibility(View.INVISIBLE);
            }
            holder.nextIcon = (ImageView) v.findViewById(R.id.item_img_next);
            v.setTag(holder);
        } else {
            holder = (NameImageHolder) v.getTag();
        }
        v.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        holder.name.setText(this.items.get(position));
        return v;
    }

    public final class NameImageHolder {
        public TextView name;
        public ImageView nextIcon;

        public NameImageHolder() {
        }
    }
}
