package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.p2p.protocol.CommandFrame;

import java.util.Arrays;

import net.cytania.smarthome.adapter.SwitchListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A metering plug's row shows its readings and opens its parameters: maximum current and power-on state (313). */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingPlugParamsTest extends SmartDeviceTestBase {

	/** A plug parameter command (313): id, kind, two zero bytes, flag, length, then the value. */
	private static byte[] plugCommand(int id, int flag, int length, byte[] value) {
		byte[] head = concat(ints(id), new byte[] { 7, 0, 0, 0, (byte) flag, (byte) length });
		return concat(head, Arrays.copyOf(value, 30));
	}

	@Test
	public void meterRowShowsItsReadingsAndSetsThePlugsParameters() throws Exception {
		ActivityLiveView_v3 hub = openHub();
		CommandFrame plug = device(41, "Heater plug", 7, 23, 1, 3);
		plug.startTime = 1500;
		plug.endTime = 230000;
		plug.elapsed = 1200;
		plug.pending = 3500;
		plug.retry = 2000;
		ActivityLiveView_v3.cameraConnection.switchItems.add(plug);
		ListView switches = list(hub, new SwitchListAdapter(hub, hub, ActivityLiveView_v3.cameraConnection, 0));
		View meter = row(switches, 0);
		assertEquals("Heater plug", text(meter, R.id.item_name));
		assertEquals("1500mA", text(meter, R.id.tv_current_value));
		assertEquals("230.0V", text(meter, R.id.tv_voltage_value));
		assertEquals("1.2W", text(meter, R.id.tv_power_value));
		assertEquals("3.5kWh", text(meter, R.id.tv_energy_value));

		click(meter, R.id.item_icon_set_params);
		IPCSettingPlugParams params = started(hub, IPCSettingPlugParams.class);
		assertEquals("2000", text(params.getWindow().getDecorView(), R.id.et_current));
		assertTrue(((CheckBox) params.findViewById(R.id.chk_power_off)).isChecked());
		((EditText) params.findViewById(R.id.et_current)).setText("500");
		params.findViewById(R.id.chk_power_on).performClick();
		params.findViewById(R.id.tv_btn_save).performClick();
		clickNegative();
		waitFor(() -> count(313) == 2);
		byte[][] sent = camera.commands().stream().filter(c -> c.type == 313).map(c -> c.data).toArray(byte[][]::new);
		assertSent(plugCommand(41, 1, 4, ByteUtils.intToBytes(500)), sent[0]);
		assertSent(plugCommand(41, 0, 1, new byte[] { 1 }), sent[1]);
	}

	@Test
	public void maximumCurrentOutOfRangeIsRefused() throws Exception {
		ActivityLiveView_v3 hub = openHub();
		ActivityLiveView_v3.cameraConnection.switchItems.add(device(42, "Plug", 7, 24, 0, 3));
		click(row(list(hub, new SwitchListAdapter(hub, hub, ActivityLiveView_v3.cameraConnection, 0)), 0),
				R.id.item_icon_set_params);
		IPCSettingPlugParams params = started(hub, IPCSettingPlugParams.class);
		String[] values = { "5", "9000", "" };
		String[] messages = { "The maximum current is at least 10 mA.", "The maximum current is at most 8000 mA.",
				"Please enter the maximum current." };
		for (int i = 0; i < values.length; i++) {
			((EditText) params.findViewById(R.id.et_current)).setText(values[i]);
			params.findViewById(R.id.tv_btn_save).performClick();
			clickNegative();
			assertEquals(messages[i], dialogMessage());
		}
		waitFor(() -> true);
		assertEquals(0, count(313));
	}
}
