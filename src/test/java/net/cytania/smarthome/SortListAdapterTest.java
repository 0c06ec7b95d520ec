package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.util.sort.SortableContact;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The brand picker's list, as the picker fills it: brands sorted by their letters, each letter shown once. */
@RunWith(RobolectricTestRunner.class)
public class SortListAdapterTest {
	@Test
	public void eachLetterHeadsTheFirstBrandUnderIt() {
		SortListAdapter adapter = new SortListAdapter(RuntimeEnvironment.getApplication(),
				Arrays.asList(new SortableContact("Acer", "A"), new SortableContact("AOC", "A"),
						new SortableContact("BenQ", "B")));
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		list.setAdapter(adapter);
		GatewayTestBase.layout(list);

		View acer = list.getChildAt(0), aoc = list.getChildAt(1), benq = list.getChildAt(2);
		assertEquals("Acer", ((TextView) acer.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, acer.findViewById(R.id.catalog).getVisibility());
		assertEquals("A", ((TextView) acer.findViewById(R.id.catalog)).getText().toString());
		assertEquals(View.GONE, aoc.findViewById(R.id.catalog).getVisibility());
		assertEquals("B", ((TextView) benq.findViewById(R.id.catalog)).getText().toString());
		assertEquals(2, adapter.getPositionForSection('B'));
		assertEquals(-1, adapter.getPositionForSection('C'));
	}
}
