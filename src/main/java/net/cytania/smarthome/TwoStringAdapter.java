package net.cytania.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class TwoStringAdapter extends BaseAdapter {
    private List<String> names = null;
    private List<String> labels = null;
    private LayoutInflater mInflater = null;

    public TwoStringAdapter(Context c, List<String> names, List<String> labels) {
        this.mInflater = LayoutInflater.from(c);
        this.names = names;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        return this.names.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        TwoStringHolder holder;
        if (v == null) {
            v = this.mInflater.inflate(R.layout.setting_item_two_string, (ViewGroup) null);
            holder = new TwoStringHolder();
            holder.name = (TextView) v.findViewById(R.id.item_name);
            holder.brandName = (TextView) v.findViewById(R.id.brand_name);
            v.setTag(holder);
        } else {
            holder = (TwoStringHolder) v.getTag();
        }
        v.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        holder.name.setText(this.names.get(position));
        holder.brandName.setText(this.labels.get(position));
        return v;
    }

    public final class TwoStringHolder {
        public TextView name;
        public TextView brandName;
    }
}
