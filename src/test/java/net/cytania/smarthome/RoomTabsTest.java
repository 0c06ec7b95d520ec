package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The control tabs of the room screen, each started with the extras the room screen gives it. */
@RunWith(RobolectricTestRunner.class)
public class RoomTabsTest extends GatewayTestBase {
	static final String RFID = "00A1B2C4";

	@After
	public void closeHub() {
		ActSmartHomeRoomListTest.closeHubOf();
	}

	private <T extends Activity> T openTab(Class<T> tab, int devId) {
		Intent intent = new Intent(main, tab).putExtra("index", 0).putExtra("section_id", 1)
				.putExtra("section_rfid", RFID).putExtra("devID", devId);
		return Robolectric.buildActivity(tab, intent).setup().get();
	}

	/** Puts the gateway's device list where the room screen keeps it. */
	private static void deviceList(DeviceList list) {
		byte[] data = list.bytes();
		ActivityMain.channelList.clear();
		for (int i = 0; i < ByteUtils.readIntAt(data, 0); i++)
			ActivityMain.channelList.add(new CommandFrame(data, 8 + i * 92, false));
	}

	/** A 4401 key: the bedroom node's address (gateway RFID 0c1d20 + section 2, low byte first), then the remote's prefix and the key. */
	private static byte[] rfKey(int... prefixAndKey) {
		byte[] out = { 0x22, 0x1D, 0x0C };
		for (int b : prefixAndKey)
			out = TestCamera.concat(out, new byte[] { (byte) b });
		return out;
	}

	@Test
	public void tvKeysSendTheLearnedKeyOfTheTv() throws Exception {
		ActTVControl_v3 tv = openTab(ActTVControl_v3.class, 12);
		tv.findViewById(R.id.tv_ch_up).performClick();
		assertArrayEquals(concat(ints(12, 1, 1), new byte[12]), waitForCommand(155).data);
		tv.findViewById(R.id.tv_vol_down).performClick();
		waitFor(() -> camera.commands().size() > 0 && camera.last(155).data[4] == 0);
		assertArrayEquals(concat(ints(12, 0, 0), new byte[12]), camera.last(155).data);
	}

	@Test
	public void airConditionerSendsItsStateWithTheChangedField() throws Exception {
		deviceList(new DeviceList().add(12, "TV", 0, null, 0).add(9, "Aircon", 1, new byte[] { 22, 2, 0, 1, 0, 0, 2 }, 0));
		ActACControl_v3 ac = openTab(ActACControl_v3.class, 9);
		assertEquals("22˚c", ((TextView) ac.findViewById(R.id.txt_temp)).getText().toString());

		ac.findViewById(R.id.btn_up).performClick();
		byte[] head = concat(ints(9), new byte[] { 0, 7, 0, 0 });
		assertArrayEquals(concat(head, new byte[] { 23, 2, 0, 1, 0, 6, 2 }, new byte[5]), waitForCommand(154).data);
		camera.newTypes();
		ac.findViewById(R.id.btn_power_on).performClick();
		ac.findViewById(R.id.img_hotair).performClick();
		waitFor(() -> camera.newTypes().size() == 2);
		assertArrayEquals(concat(head, new byte[] { 23, 2, 0, 1, 1, 1, 5 }, new byte[5]), camera.last(154).data);
		assertFalse(stillCalledAfterDestroy(ac));
	}

	@Test
	public void switchesTabShowsTheSwitchesAndTogglesThem() throws Exception {
		deviceList(new DeviceList().add(12, "TV", 0, null, 0).add(21, "Lamp", 6, null, 1).add(22, "Fan", 7, null, 0));
		ActSwitchControl_v3 switches = openTab(ActSwitchControl_v3.class, 0);
		GridView grid = (GridView) switches.findViewById(R.id.gridview);
		layout(grid);
		assertEquals(2, grid.getCount());
		assertEquals("Lamp", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());

		grid.getChildAt(0).findViewById(R.id.image).performClick();
		assertArrayEquals(concat(ints(21), new byte[] { 2 }, new byte[15]), waitForCommand(154).data);
		grid.getChildAt(0).findViewById(R.id.image).performClick();
		waitFor(() -> camera.last(154).data[4] == 1);
		View reused = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		assertEquals("Fan", ((TextView) reused.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void setTopBoxProjectorAndSpeakerSendTheRoomNodesKeys() throws Exception {
		ActivitySmartHome_v3 room = ActivitySmartHome_v3Test.openRoom(this);
		camera.reply(117, new DeviceList().add(31, "Box", 3, null, 0).add(32, "Beamer", 5, null, 0)
				.add(33, "Stereo", 14, null, 0).add(34, "DVD", 2, null, 0).bytes());
		waitFor(() -> room.tabCount == 6);
		assertNull(shadowOf(ActivitySmartHome_v3Test.tabs(room)).getSpecByTag(room.getString(R.string.func_dvd)));

		ActivitySmartHome_v3Test.openTab(room, room.getString(R.string.func_stb), ActSTBControl.class)
				.findViewById(R.id.tvPowerOn).performClick();
		assertArrayEquals(rfKey(0x0c, 0xf3, 0x49, 0x01), waitForCommand(4401).data);
		ActivitySmartHome_v3Test.openTab(room, room.getString(R.string.func_projector), ActProjectorControl.class)
				.findViewById(R.id.proSource).performClick();
		waitFor(() -> camera.last(4401).data[6] == 0x06);
		assertArrayEquals(rfKey(0x0a, 0xf5, 0x96, 0x06), camera.last(4401).data);

		ActSpeakerControl speaker = ActivitySmartHome_v3Test.openTab(room, room.getString(R.string.func_speaker), ActSpeakerControl.class);
		speaker.findViewById(R.id.learning).performLongClick();
		assertEquals("Learning mode", ((TextView) speaker.findViewById(R.id.mode)).getText().toString());
		speaker.findViewById(R.id.spVolUp).performClick();
		waitFor(() -> camera.last(4401).data[3] == 0x10);
		assertArrayEquals(rfKey(0x10, 0x49, 0x49, 0x0c), camera.last(4401).data);
		assertEquals("Press the key on the remote control now.", dialogMessage());
		clickPositive();
		waitFor(() -> camera.last(4401).data[5] == (byte) 0xab);
		assertArrayEquals(rfKey(0, 0, 0xab, 0x54), camera.last(4401).data);
	}
}
