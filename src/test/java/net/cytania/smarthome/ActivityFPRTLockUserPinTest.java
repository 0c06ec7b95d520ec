package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fingerprint lock's user PINs, opened by the hub after the master PIN check (309/310): list (305/306), change and delete (303/304). */
@RunWith(RobolectricTestRunner.class)
public class ActivityFPRTLockUserPinTest extends SmartDeviceTestBase {

	/** A PIN record (44 bytes): zone, begin, end, weekday, index, result, mode and the PIN. */
	static byte[] pin(int zone, int begin, int end, int weekday, int index, int result, int mode, String pin) {
		byte[] r = concat(ints(zone, begin, end, 0), new byte[] { (byte) weekday, (byte) pin.length(), (byte) index,
				(byte) result, (byte) mode }, new byte[7], cstring(pin, 16));
		return r;
	}

	/** The lock page of the hub's defense category (the gateway's zones, 202), and the master PIN typed for the user PIN button. */
	private ActivityLiveView_v3 checkMasterPin(String masterPin) throws Exception {
		ActivityLiveView_v3 hub = openHub();
		answerZones(zone(5, "Front door", 33, 1, 3));
		ListView locks = DevicePagesTest.pageList(hub, 33);
		click(row(locks, 0), R.id.item_icon_user_pin);
		((EditText) shadowOf(latestDialog()).getView()).setText(masterPin);
		clickNegative();
		assertSent(pin(5, 0, -1, 0, 0, 0, 0, masterPin), waitForCommand(309).data);
		return hub;
	}

	@Test
	public void rightMasterPinOpensTheUserPinsWhichAreChangedAndDeleted() throws Exception {
		ActivityLiveView_v3 hub = checkMasterPin("9999");
		camera.reply(310, pin(5, 0, -1, 0, 0, 0, 0, "9999"));
		ActivityFPRTLockUserPin pins = started(hub, ActivityFPRTLockUserPin.class);
		assertSent(Arrays.copyOf(ints(5), 8), waitForCommand(305).data);
		camera.reply(306, concat(ints(1, 5, 0, 0), pin(5, 0, -1, 1, 1, 0, 0, "1111")));
		waitFor(() -> listOf(pins, R.id.pin_list).getCount() == 1);
		assertEquals("1111", text(row(listOf(pins, R.id.pin_list), 0), R.id.item_pin));

		clickRow(listOf(pins, R.id.pin_list), 0);
		((EditText) pins.findViewById(R.id.et_pin)).setText("2222");
		pins.findViewById(R.id.tv_set).performClick();
		clickNegative();
		assertSent(pin(5, 0, -1, 1, 1, 0, 0, "2222"), waitForCommand(303).data);
		camera.reply(304, pin(5, 0, -1, 1, 1, 0, 0, "2222"));
		waitFor(() -> "The PIN has been changed.".equals(dialogMessage()));
		assertEquals("2222", text(row(listOf(pins, R.id.pin_list), 0), R.id.item_pin));

		pins.findViewById(R.id.tv_del).performClick();
		clickNegative();
		waitFor(() -> count(303) == 2);
		assertEquals(2, camera.last(303).data[20]);
		camera.reply(304, pin(5, 0, -1, 1, 1, 0, 2, "2222"));
		waitFor(() -> "The PIN has been deleted.".equals(dialogMessage()));
		assertEquals(0, listOf(pins, R.id.pin_list).getCount());
	}

	@Test
	public void wrongMasterPinOpensNothingAndASecondOrEmptyUserPinIsRefused() throws Exception {
		ActivityLiveView_v3 hub = checkMasterPin("0000");
		camera.reply(310, pin(5, 0, -1, 0, 0, -1, 0, "0000"));
		waitFor(() -> "Wrong PIN.".equals(dialogMessage()));
		assertNull(nextStarted(hub));

		ActivityFPRTLockUserPin pins = openPins(hub);
		pins.findViewById(R.id.tv_add).performClick();
		assertEquals("Please enter the PIN.", dialogMessage());
		((EditText) pins.findViewById(R.id.et_pin)).setText("3333");
		pins.findViewById(R.id.tv_add).performClick();
		assertEquals("The lock holds one user PIN only.", dialogMessage());
		waitFor(() -> true);
		assertEquals(0, count(303));
	}

	/** The user PINs after a right master PIN, the lock holding one PIN already. */
	private ActivityFPRTLockUserPin openPins(ActivityLiveView_v3 hub) throws Exception {
		ListView locks = DevicePagesTest.pageList(hub, 33);
		click(row(locks, 0), R.id.item_icon_user_pin);
		((EditText) shadowOf(latestDialog()).getView()).setText("9999");
		clickNegative();
		waitFor(() -> count(309) == 2);
		camera.reply(310, pin(5, 0, -1, 0, 0, 0, 0, "9999"));
		ActivityFPRTLockUserPin pins = started(hub, ActivityFPRTLockUserPin.class);
		camera.reply(306, concat(ints(1, 5, 0, 0), pin(5, 0, -1, 1, 1, 0, 0, "1111")));
		waitFor(() -> listOf(pins, R.id.pin_list).getCount() == 1);
		return pins;
	}
}
