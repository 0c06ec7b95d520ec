package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The defense modes of the settings menu (started with no extras) and the zones each mode arms. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingDefenseSceneEditTest extends GatewayTestBase {
	@Before
	public void freshNames() {
		IPCSettingSceneDefense.modeNames = null;
	}

	/** A 108-byte zone record of the 202 reply. */
	static byte[] zone(int id, String name, int model, int alwaysOn, int awayArmed, int homeArmed, int room) {
		byte[] z = new byte[108];
		System.arraycopy(name.getBytes(), 0, z, 0, name.length());
		z[32] = (byte) id;
		z[33] = (byte) awayArmed;
		z[34] = (byte) homeArmed;
		z[41] = (byte) alwaysOn;
		z[106] = (byte) model;
		z[107] = (byte) room;
		return z;
	}

	/** The 202 reply: a 12-byte head with the count at offset 4, then the zones. */
	static byte[] zones(byte[]... zones) {
		return concat(ints(1, zones.length, 0), concat(zones));
	}

	private IPCSettingDefenseSceneEdit openMode(int position) {
		IPCSettingSceneDefense modes = Robolectric.buildActivity(IPCSettingSceneDefense.class,
				new Intent(main, IPCSettingSceneDefense.class)).setup().get();
		ListView list = listOf(modes, R.id.scene_items);
		assertEquals("Home arming", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		list.performItemClick(list.getChildAt(position), position, position);
		Intent next = nextStarted(modes);
		assertEquals(IPCSettingDefenseSceneEdit.class.getName(), next.getComponent().getClassName());
		assertEquals(position, next.getIntExtra("intent_scene_index", -1));
		return Robolectric.buildActivity(IPCSettingDefenseSceneEdit.class, next).setup().get();
	}

	private static CheckBox box(ListView list, int row) {
		return (CheckBox) list.getChildAt(row).findViewById(R.id.item_check);
	}

	private static String name(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.item_name)).getText().toString();
	}

	@Test
	public void choosesTheZonesTheAwayModeArms() throws Exception {
		IPCSettingDefenseSceneEdit edit = openMode(1);
		assertEquals("Away arming", ((TextView) edit.findViewById(R.id.tv_defense_name)).getText().toString());
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, waitForCommand(201).data);
		camera.reply(202, zones(zone(2, "Door", 1, 0, 1, 0, 0), zone(5, "Window", 1, 0, 0, 1, 0),
				zone(7, "Panic", 8, 1, 0, 0, 0)));
		waitFor(() -> listOf(edit, R.id.defense_item).getCount() == 3);
		ListView list = listOf(edit, R.id.defense_item);
		assertTrue(box(list, 0).isChecked());
		assertFalse(box(list, 1).isChecked());
		assertTrue(box(list, 2).isChecked());
		assertFalse(box(list, 2).isEnabled());

		box(list, 1).performClick();
		box(list, 0).performClick();
		edit.findViewById(R.id.tv_btn_save).performClick();
		byte[] mask = new byte[100];
		mask[5] = 1;
		mask[7] = 1;
		assertArrayEquals(mask, waitForCommand(0x104).data);
		camera.reply(0x105, ints(0, 0));
		waitFor(() -> "Saved.".equals(dialogMessage()));
	}

	@Test
	public void theHomeModeReadsAndSavesItsOwnFlagsAndSortsByName() throws Exception {
		IPCSettingDefenseSceneEdit edit = openMode(0);
		waitForCommand(201);
		camera.reply(202, zones(zone(2, "Door", 1, 0, 1, 0, 0), zone(5, "Window", 1, 0, 0, 1, 0),
				zone(3, "Attic", 1, 1, 0, 0, 0), zone(9, "Heart", 122, 0, 0, 0, 0)));
		waitFor(() -> listOf(edit, R.id.defense_item).getCount() == 3);
		assertFalse(box(listOf(edit, R.id.defense_item), 2).isEnabled());
		edit.findViewById(R.id.tv_lv_ascend).performClick();
		ListView list = listOf(edit, R.id.defense_item);
		assertEquals(Arrays.asList("Attic", "Door", "Window"), Arrays.asList(name(list, 0), name(list, 1), name(list, 2)));
		assertFalse(box(list, 1).isChecked());
		assertTrue(box(list, 2).isChecked());
		assertTrue(box(list, 2).isEnabled());
		edit.findViewById(R.id.tv_lv_descend).performClick();
		list = listOf(edit, R.id.defense_item);
		assertEquals("Window", name(list, 0));

		edit.findViewById(R.id.tv_btn_save).performClick();
		byte[] mask = new byte[100];
		mask[3] = 1;
		mask[5] = 1;
		assertArrayEquals(mask, waitForCommand(0x106).data);
		assertNull(camera.last(0x104));
	}
}
