package net.cytania.smarthome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** A name and a second string (the brand) per row: StringListAdapter's row with its brand shown. */
public class TwoStringAdapter extends StringListAdapter {
    private List<String> labels = null;

    public TwoStringAdapter(Context c, List<String> names, List<String> labels) {
        super(c, names);
        this.labels = labels;
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        v = super.getView(position, v, p);
        TextView brandName = (TextView) v.findViewById(R.id.brand_name);
        brandName.setVisibility(View.VISIBLE);
        brandName.setText(this.labels.get(position));
        return v;
    }
}
