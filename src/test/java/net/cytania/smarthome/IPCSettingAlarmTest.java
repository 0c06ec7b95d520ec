package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPCSettingAlarmTest extends AlarmTestBase {
	@Test
	public void listsTheAlarmZonesAndSwitchesTheirTwoFlags() throws Exception {
		IPCSettingAlarm screen = openAlarmList(zone(3, 101, "Front door", 0x12, 0x34, 0x56),
				zone(4, 122, "Cot", 1, 2, 3), zone(5, 102, "Hall", 0xa, 0xb, 0xc));
		ListView zones = listOf(screen, R.id.alarm_items);
		assertEquals(2, zones.getCount());
		assertEquals("Front door [Zone 3 0x12-0x34-0x56]", text(row(zones, 0), R.id.item_name));
		assertEquals("Hall [Zone 5 0xa-0xb-0xc]", text(row(zones, 1), R.id.item_name));

		row(zones, 1).findViewById(R.id.item_check1).performClick();
		byte[] saved = waitForCommand(205).data;
		assertEquals(108, saved.length);
		assertEquals(5, saved[32]);
		assertEquals(1, saved[34]);
		assertEquals(0, saved[33]);

		row(zones, 1).findViewById(R.id.item_check2).performClick();
		waitFor(() -> camera.last(205).data[33] == 1);
		assertEquals(1, camera.last(205).data[34]);
	}
}
