package net.cytania.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.util.sort.SortableContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The brand picker: the names given to setSourceData, sorted and grouped by
 * their first letter; the picked name goes back as the extra "BRAND".
 */
public class SortListviewActivity extends Activity implements AdapterView.OnItemClickListener {
	private static String[] sourceData = new String[0];
	private List<SortableContact> items = new ArrayList<SortableContact>();

	public static void setSourceData(String[] data) {
		sourceData = data != null ? data : new String[0];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortlistview);
		for (String name : sourceData) {
			String first = name.length() > 0 ? name.substring(0, 1).toUpperCase() : "#";
			items.add(new SortableContact(name, first.matches("[A-Z]") ? first : "#"));
		}
		Collections.sort(items, new Comparator<SortableContact>() {
			public int compare(SortableContact a, SortableContact b) {
				int c = a.getSortLetters().compareTo(b.getSortLetters());
				return c != 0 ? c : a.getName().compareToIgnoreCase(b.getName());
			}
		});
		ListView listView = (ListView) findViewById(R.id.sort_list);
		listView.setAdapter(new SortListAdapter(this, items));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("BRAND", items.get(position).getName());
		setResult(RESULT_OK, data);
		finish();
	}
}
