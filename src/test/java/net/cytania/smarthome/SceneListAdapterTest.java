package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.AuthSession;
import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.DeviceSettings;

import net.cytania.smarthome.adapter.SceneListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rooms page of the hub, built as the device page builds it (hub, session and the page table). */
@RunWith(RobolectricTestRunner.class)
public class SceneListAdapterTest extends GatewayTestBase {
	private ActivityController<ActivityLiveView_v3> hubController;
	private ActivityLiveView_v3 hub;
	private final int[][] pages = new int[32][2];

	@Before
	public void openHub() {
		ActivityLiveView_v3.currentToken = -1;
		hubController = Robolectric.buildActivity(ActivityLiveView_v3.class,
				new Intent(main, ActivityLiveView_v3.class).putExtra("index", 0)).setup();
		hub = hubController.get();
	}

	@After
	public void closeHub() {
		hubController.pause().stop().destroy();
	}

	private static AuthSession room(int id, String name, int kind) {
		AuthSession r = new AuthSession();
		r.setId(id);
		r.setName(name);
		r.setKind(kind);
		return r;
	}

	private static CommandFrame device(int id, String name, int kind, int room) {
		CommandFrame d = new CommandFrame(IPCSettingSceneTest.device(id, name, kind), 0, false);
		d.setToken(room);
		return d;
	}

	@Test
	public void aRoomShowsThePagesOfItsDevices() throws Exception {
		CameraConnection gateway = ActivityLiveView_v3.cameraConnection;
		gateway.pendingCommands.add(room(0, "", 1));
		gateway.pendingCommands.add(room(3, "Kitchen", 0));
		gateway.linkItems.add(device(5, "Light switch", 6, 3));
		gateway.relayItems.add(device(12, "Aircon", 1, 3));
		gateway.thermostatItems.add(device(11, "TV", 0, 3));
		gateway.lockItems.add(device(13, "DVD", 2, 0));
		gateway.pendingAcks.add(new DeviceSettings(IPCSettingDefenseSceneEditTest.zone(4, "Door", 1, 0, 0, 0, 3), 0));

		ListView list = new ListView(hub);
		list.setAdapter(new SceneListAdapter(hub, hub, gateway, pages));
		layout(list);
		assertEquals("Default room", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		assertEquals("Room", ((TextView) list.getChildAt(0).findViewById(R.id.item_icon)).getText().toString());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.item_icon_time).getVisibility());

		list.getChildAt(1).findViewById(R.id.item_name).performClick();
		waitFor(() -> true);
		assertEquals(3, hub.getSelectedToken());
		assertEquals(5, hub.getSubPageCount());
		assertArrayEquals(new int[] { 7, 0 }, pages[1]);
		assertArrayEquals(new int[] { 1, 12 }, pages[2]);
		assertArrayEquals(new int[] { 0, 11 }, pages[3]);
		assertArrayEquals(new int[] { 1000, 4 }, pages[4]);
		assertEquals(1, hub.getSubPager().getCurrentItem());

		list.getChildAt(0).findViewById(R.id.item_icon).performClick();
		waitFor(() -> true);
		assertEquals(0, hub.getSelectedToken());
		assertEquals(2, hub.getSubPageCount());
		assertArrayEquals(new int[] { 2, 13 }, pages[1]);
	}
}
