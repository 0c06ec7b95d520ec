package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pet feeder's timers, opened as the feeder list opens them (extra intent_device_id). */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingFeederTimerEditTest extends GatewayTestBase {
	private IPCSettingFeederTimerEdit timers;

	/** The feeder as the hub keeps it: timer 1 on at 8:30 with 3 portions, the others off. */
	@Before
	public void openFeeder() {
		CommandFrame feeder = new CommandFrame(IPCSettingSceneTest.device(9, "Cat feeder", 19), 0, false);
		feeder.setParamA(0, (byte) 8);
		feeder.setParamBAt(0, (byte) 30);
		feeder.setNibble(0, (byte) 2);
		feeder.setFlags((byte) 0x04);
		ActivityLiveView_v3.cameraConnection.feederItems.clear();
		ActivityLiveView_v3.cameraConnection.feederItems.add(feeder);
		Intent intent = new Intent(main, IPCSettingFeederTimerEdit.class).putExtra("intent_device_id", 9);
		timers = Robolectric.buildActivity(IPCSettingFeederTimerEdit.class, intent).setup().get();
	}

	private View row(int position) {
		return listOf(timers, R.id.timer_items).getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<NumberPicker> wheels() {
		List<NumberPicker> found = new ArrayList<>();
		collect(latestDialog().getWindow().getDecorView(), found);
		return found;
	}

	private static void collect(View view, List<NumberPicker> found) {
		if (view instanceof NumberPicker)
			found.add((NumberPicker) view);
		else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), found);
		}
	}

	@Test
	public void setsATimerAndSavesOnlyTheChangedOne() throws Exception {
		assertEquals("Timer 1", text(row(0), R.id.item_name));
		assertTrue(((CheckBox) row(0).findViewById(R.id.item_enable)).isChecked());
		assertEquals("8:30", text(row(0), R.id.tv_timectrl));
		assertEquals("3", text(row(0), R.id.item_quantity));
		assertFalse(((CheckBox) row(1).findViewById(R.id.item_enable)).isChecked());

		row(1).findViewById(R.id.item_enable).performClick();
		row(1).findViewById(R.id.tv_timectrl).performClick();
		wheels().get(0).setValue(18);
		wheels().get(1).setValue(15);
		clickNegative();
		row(1).findViewById(R.id.item_quantity).performClick();
		NumberPicker quantity = wheels().get(0);
		assertEquals("1", quantity.getDisplayedValues()[quantity.getValue()]);
		quantity.setValue(4);
		clickNegative();
		assertEquals("18:15", text(row(1), R.id.tv_timectrl));
		assertEquals("5", text(row(1), R.id.item_quantity));

		timers.findViewById(R.id.tv_btn_save).performClick();
		byte[] expected = concat(ints(9), new byte[] { 3, 5, 0, 0, 2, 18, 15, 4, 1 }, new byte[11]);
		assertArrayEquals(expected, waitForCommand(272).data);
		assertEquals(1, camera.commands().stream().filter(c -> c.type == 272).count());
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() throws Exception {
		row(0).findViewById(R.id.item_quantity).performClick();
		NumberPicker quantity = wheels().get(0);
		assertEquals("3", quantity.getDisplayedValues()[quantity.getValue()]);
		quantity.setValue(7);
		clickNegative();

		timers.findViewById(R.id.btn_back).performClick();
		assertEquals("Discard the changes?", dialogMessage());
		clickPositive();
		assertFalse(timers.isFinishing());
		timers.findViewById(R.id.btn_back).performClick();
		clickNegative();
		assertTrue(timers.isFinishing());
		assertTrue(camera.commands().stream().noneMatch(c -> c.type == 272));
	}
}
