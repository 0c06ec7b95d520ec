package net.cytania.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ZoneListAdapter extends BaseAdapter {
    private Context context = null;
    private List<String> ids = null;
    private LayoutInflater inflater = null;
    private List<String> names = null;

    public ZoneListAdapter(Context context2, List<String> ids2, List<String> names2) {
        this.context = context2;
        this.inflater = LayoutInflater.from(context2);
        this.ids = ids2;
        this.names = names2;
    }

    @Override
    public int getCount() {
        return this.ids.size();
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
        TripleTextHolder tripleTextHolder;
        View view;
        if (v == null) {
            view = this.inflater.inflate(R.layout.setting_alarm_qrcode_item, (ViewGroup) null);
            tripleTextHolder = new TripleTextHolder();
            tripleTextHolder.button = (TextView) view.findViewById(R.id.item_btn);
            tripleTextHolder.name = (TextView) view.findViewById(R.id.item_name);
            tripleTextHolder.subtitle = (TextView) view.findViewById(R.id.item_subtitle);
            view.setTag(tripleTextHolder);
        } else {
            tripleTextHolder = (TripleTextHolder) v.getTag();
            view = v;
        }
        if (position == 0) {
            tripleTextHolder.button.setVisibility(0);
            tripleTextHolder.name.setVisibility(8);
            tripleTextHolder.subtitle.setVisibility(8);
            tripleTextHolder.button.setText(this.ids.get(position));
        } else {
            tripleTextHolder.button.setVisibility(8);
            tripleTextHolder.name.setVisibility(0);
            tripleTextHolder.subtitle.setVisibility(0);
            tripleTextHolder.name.setText(this.ids.get(position));
            tripleTextHolder.subtitle.setText(this.names.get(position));
        }
        view.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        return view;
    }

    public final class TripleTextHolder {
        public TextView button;
        public TextView name;
        public TextView subtitle;

        public TripleTextHolder() {
        }
    }
}
