package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the hub's menu, a valve opened and closed (154) and the power meters read (8209) and switched (8465). */
@RunWith(RobolectricTestRunner.class)
public class ActZePwrTest extends SmartDeviceTestBase {

	@Test
	public void hubOpensTheValveAndThePowerMeters() throws Exception {
		ActivityLiveView_v3 hub = openHub();
		camera.reply(117, deviceList(entry(33, "Garden valve", 0, 12, 0, 0, 0, 3)));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.valveItems.size() == 1);
		shadowOf(hub).clickMenuItem(R.id.menu_valve);
		ActValveControl_v3 valve = started(hub, ActValveControl_v3.class);
		valve.findViewById(R.id.on).performClick();
		byte[] allOnes = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		assertSent(concat(ints(33), new byte[] { 1, 0, 0, 0 }, allOnes), waitForCommand(154).data);
		valve.findViewById(R.id.off).performClick();
		assertSent(concat(ints(33), new byte[] { 2, 0, 0, 0 }, allOnes), next(154, 1));

		shadowOf(hub).clickMenuItem(R.id.menu_power_meter);
		ActZePwr meters = started(hub, ActZePwr.class);
		assertSent(new byte[8], waitForCommand(8209).data);
		// 231 V, 5 A, 50 Hz, factor 1.3, 10 W, 20 VA, 10 000 000 kWh (twelve hex digits)
		camera.reply(8209, "Kitchen##5A3C01F4138882000003E8000007D00002540BE400&&".getBytes());
		View screen = meters.getWindow().getDecorView();
		waitFor(() -> text(screen, R.id.zVoltage).equals("231.00V"));
		assertEquals("5.00A", text(screen, R.id.zCurr));
		assertEquals("50.00Hz", text(screen, R.id.zFreq));
		assertEquals("1.30", text(screen, R.id.zPwrFact));
		assertEquals("10.00W", text(screen, R.id.zActPwr));
		assertEquals("20.00VA", text(screen, R.id.zAppPwr));
		assertEquals("10000000.000KW", text(screen, R.id.zMainEng));

		((ToggleButton) meters.findViewById(R.id.toggleButtonPwr)).setChecked(true);
		assertSent(concat(cstring("Kitchen", 20), ints(1)), waitForCommand(8465).data);
		assertFalse(stillCalledAfterDestroy(valve));
		assertFalse(stillCalledAfterDestroy(meters));
	}
}
