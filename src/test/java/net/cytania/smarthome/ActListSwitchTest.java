package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A room section's RF switches: list (4114), switch (4387), dim, rename (4386). */
@RunWith(RobolectricTestRunner.class)
public class ActListSwitchTest extends SmartDeviceTestBase {

	/** A switch command (4387 or 4386): section, index, then the name padded to 64 bytes. */
	private static byte[] switchCommand(int section, int index, String name) {
		return concat(ints(section, index), cstring(name, 64));
	}

	@Test
	public void listsTheSectionsSwitchesAndSwitchesDimsAndRenamesThem() throws Exception {
		Intent intent = new Intent(main, ActListSwitch.class).putExtra("index", 0).putExtra("section_id", 3);
		ActivityController<ActListSwitch> controller = Robolectric.buildActivity(ActListSwitch.class, intent).setup();
		ActListSwitch screen = controller.get();
		assertSent(ints(3), waitForCommand(4114).data);
		camera.reply(4114, "3&&Hall&&4&&1##0##Lamp##1&&1##1##^Ceiling##0".getBytes());
		waitFor(() -> screen.getListView().getCount() == 2);
		ListView list = screen.getListView();
		View lamp = row(list, 0);
		View ceiling = row(list, 1);
		assertEquals("Lamp", text(lamp, R.id.textView1));
		assertTrue(((ToggleButton) lamp.findViewById(R.id.swButton)).isChecked());
		assertEquals("Ceiling", text(ceiling, R.id.textView1));
		assertEquals(View.VISIBLE, ceiling.findViewById(R.id.seekBar).getVisibility());
		assertEquals(0, ((SeekBar) ceiling.findViewById(R.id.seekBar)).getProgress());

		((ToggleButton) lamp.findViewById(R.id.swButton)).setChecked(false);
		assertSent(concat(switchCommand(3, 0, ""), ints(0)), waitForCommand(4387).data);

		SeekBar dimmer = (SeekBar) ceiling.findViewById(R.id.seekBar);
		dimmer.setProgress(55);
		shadowOf(dimmer).getOnSeekBarChangeListener().onStopTrackingTouch(dimmer);
		waitFor(() -> camera.last(4387).data[4] == 1);
		assertSent(concat(switchCommand(3, 1, ""), ints(5)), camera.last(4387).data);
		assertEquals(60, dimmer.getProgress());

		click(lamp, R.id.btnHomeListMod);
		((EditText) latestDialog().findViewById(R.id.roomname)).setText("Porch");
		((CheckBox) latestDialog().findViewById(R.id.chkDimmable)).setChecked(true);
		clickNegative();
		assertSent(switchCommand(3, 0, "^Porch"), waitForCommand(4386).data);
		controller.pause().stop();
		assertFalse(stillCalledAfterDestroy(screen));
	}
}
