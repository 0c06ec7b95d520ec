package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.p2p.pppp_api.PPPP_APIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera's IR appliances, each opened into its screen. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingRemoteCtrlTest extends RemoteTestBase {
	@Test
	public void listsTheAppliancesAndOpensEachIntoItsScreen() throws Exception {
		IPCSettingRemoteCtrl screen = open(IPCSettingRemoteCtrl.class, intent(IPCSettingRemoteCtrl.class));
		assertArrayEquals(new byte[4], sent(116).data);
		camera.reply(117, deviceList(record(11, "Living TV", 0, 2, 0), record(12, "Bedroom DVD", 2, 3, 2),
				record(13, "Box", 3, 3, 0), record(14, "Relay", 39, 7, 0)));
		waitFor(() -> GatewayTestBase.listOf(screen, R.id.remotectrler_test).getCount() == 3);

		assertEquals("Living TV", rowText(screen, R.id.remotectrler_test, 0, R.id.item_name));
		assertEquals(str(R.string.appliance_unknown_brand), rowText(screen, R.id.remotectrler_test, 0, R.id.brand_name));
		assertEquals("Bedroom DVD", rowText(screen, R.id.remotectrler_test, 1, R.id.item_name));
		assertEquals(item(R.array.BRAND_DVD_EXTRA_LIST, 2), rowText(screen, R.id.remotectrler_test, 1, R.id.brand_name));
		assertEquals("Box", rowText(screen, R.id.remotectrler_test, 2, R.id.item_name));
		assertEquals(str(R.string.appliance_unknown_brand), rowText(screen, R.id.remotectrler_test, 2, R.id.brand_name));
		assertEquals(1, connection.irRelayItems.size());
		assertEquals(14, connection.irRelayItems.get(0).getId());

		clickRow(screen, R.id.remotectrler_test, 0);
		Intent next = nextStarted(screen);
		assertEquals(IPCSettingEditTrainTV.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("intent_smartdevice_index", -1));
		clickRow(screen, R.id.remotectrler_test, 1);
		next = nextStarted(screen);
		assertEquals(IPCSettingRemoteCtrlEdit.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("intent_smartdevice_index", -1));

		// the add screen names the new remote after the count of its kind
		clickRow(screen, R.id.remotectrler_add_item, 0);
		next = nextStarted(screen);
		assertEquals(IPCSettingRemoteCtrlAdd.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("TV_number", -1));
		assertEquals(1, next.getIntExtra("DVD_number", -1));
		assertEquals(1, next.getIntExtra("STB_number", -1));
	}

	@Test
	public void lostSessionOpensTheReconnectNotice() throws Exception {
		IPCSettingRemoteCtrl screen = open(IPCSettingRemoteCtrl.class, intent(IPCSettingRemoteCtrl.class));
		sent(116);
		PPPP_APIs.closeRemote(camera.handle);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(screen)) != null);
		assertEquals(IOS_Dialog.class.getName(), next[0].getComponent().getClassName());
	}
}
