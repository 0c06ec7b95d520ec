/*
 * Lists zones from two parallel lists. The first row shows only a button-like text holding ids[0],
 * and each later row shows ids[i] as the name with names[i] beneath it. The row count comes from
 * ids alone, so names must be at least as long as ids for rows past the first.
 */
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

    public ZoneListAdapter(Context context, List<String> ids, List<String> names) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.ids = ids;
        this.names = names;
    }

    @Override
    public int getCount() {
        return this.ids.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Rows expose no item object and every id is 0, so clicks are handled by position.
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
            view = this.inflater.inflate(R.layout.setting_alarm_qrcode_item, null);
            tripleTextHolder = new TripleTextHolder();
            tripleTextHolder.button = (TextView) view.findViewById(R.id.item_btn);
            tripleTextHolder.name = (TextView) view.findViewById(R.id.item_name);
            tripleTextHolder.subtitle = (TextView) view.findViewById(R.id.item_subtitle);
            view.setTag(tripleTextHolder);
        } else {
            tripleTextHolder = (TripleTextHolder) v.getTag();
            view = v;
        }
        // Visibility is set in both branches on each bind, because a recycled view may last have
        // shown the other kind of row.
        if (position == 0) {
            tripleTextHolder.button.setVisibility(View.VISIBLE);
            tripleTextHolder.name.setVisibility(View.GONE);
            tripleTextHolder.subtitle.setVisibility(View.GONE);
            // names.get(0) is never read; the first row uses ids only.
            tripleTextHolder.button.setText(this.ids.get(position));
        } else {
            tripleTextHolder.button.setVisibility(View.GONE);
            tripleTextHolder.name.setVisibility(View.VISIBLE);
            tripleTextHolder.subtitle.setVisibility(View.VISIBLE);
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
