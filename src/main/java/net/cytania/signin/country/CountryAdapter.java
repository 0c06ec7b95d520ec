/*
 * Supplies rows for an Android list or spinner of countries, reading ISO codes and dial codes from
 * parallel static arrays in CountryCodes by shared index. Each row shows the country name, then
 * "+" and the dial code.
 */
package net.cytania.signin.country;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Locale;

public class CountryAdapter extends BaseAdapter {
    private Context context;

    public CountryAdapter(Context ctx) {
        this.context = ctx;
    }

    private static final String[] codes = CountryCodes.codes;
    private static final String[] dialCodes = CountryCodes.dialCodes;

    @Override
    public int getCount() {
        // The count comes from dialCodes, so codes must be at least as long or getEntry and
        // getView index past its end.
        return dialCodes.length;
    }

    public CountryEntry getEntry(int position) {
        Log.d(this.getClass().getCanonicalName(), "getItem: ");
        CountryEntry entry = new CountryEntry();
        entry.isoCode = codes[position];
        entry.dialCode = dialCodes[position];
        return entry;
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(this.getClass().getCanonicalName(), "getView: ");
        TextView textView;
        // A recycled row is reused as it is, and only newly created rows get padding, which stays
        // with them on reuse.
        if (convertView == null) {
            textView = new TextView(context);
            textView.setPadding(30, 10, 10, 10);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(CountryUtils.countryName(codes[position]) + " +" + dialCodes[position]);
        return textView;
    }

    public static int indexOfCode(String iso) {
        // Matches exactly after uppercasing in the default locale, so "us" finds an entry stored
        // as "US"; returns -1 when nothing matches.
        iso = iso.toUpperCase(Locale.getDefault());
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(iso)) {
                return i;
            }
        }
        return -1;
    }
}
