package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.p2p.protocol.AuthInfo;
import com.p2p.protocol.CommandFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cytania.smarthome.remote.AcControlPanel;
import net.cytania.smarthome.remote.AcRemotePanel;
import net.cytania.smarthome.remote.AirconPanel;
import net.cytania.smarthome.remote.AlarmDialog;
import net.cytania.smarthome.remote.BedControlPanel;
import net.cytania.smarthome.remote.DehumidifierPanel;
import net.cytania.smarthome.remote.DvdTvPanel;
import net.cytania.smarthome.remote.FanControls;
import net.cytania.smarthome.remote.ProjectorPanel;
import net.cytania.smarthome.remote.StereoPanel;
import net.cytania.smarthome.remote.TvRemoteController;
import net.cytania.smarthome.remote.TvRemotePanel;
import net.cytania.smarthome.remote.TvRemotePanel2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The device pages of the hub, each panel built as remote/DeviceFragment
 * builds it: the page's layout inflated, the device found in its session list,
 * and for a learned remote (mode 2) its key list as reply 119 gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePanelsTest extends RemoteTestBase {
	private ActivityLiveView_v3 hub;

	@Before
	public void openHub() {
		hub = Robolectric.buildActivity(ActivityLiveView_v3.class,
				intent(ActivityLiveView_v3.class).putExtra("index", ActivityMain.selectedDeviceIndex)).setup().get();
		camera.newTypes();
	}

	private View inflate(int layout) {
		return LayoutInflater.from(hub).inflate(layout, null, false);
	}

	/** A learned remote in a session list, holding the keys of its 119 reply. */
	private static CommandFrame learned(List<CommandFrame> items, int id, int kind, int[] keys, int... learnedKeys) {
		CommandFrame remote = appliance(id, "Remote " + id, kind, 2, 0);
		byte[] reply = keyList(id, keys, learnedKeys);
		remote.schedules = new ArrayList<AuthInfo>();
		for (int i = 0; i < keys.length; i++)
			remote.schedules.add(new AuthInfo(reply, 12 + i * 40));
		items.add(remote);
		return remote;
	}

	private byte[] played(int id, int key) {
		return GatewayTestBase.ints(id, key, key, 0, 0, 0);
	}

	@Test
	public void tvKeysPlayLearnAimTheCameraAndSaveItsView() throws Exception {
		CommandFrame tv = learned(connection.televisionItems, 71, 0, new int[] { 5, 1 }, 5);
		View page = inflate(R.layout.tv_v5);
		new TvRemoteController(hub, hub, connection, page, tv);
		assertEquals("Remote 71", ((TextView) page.findViewById(R.id.btn_tv_name)).getText().toString());

		page.findViewById(R.id.power).performClick();
		assertArrayEquals(played(71, 5), sent(155).data);

		// a key not learned yet: learned on request, then played
		page.findViewById(R.id.btn_tv_ch_inc).performClick();
		assertEquals(str(R.string.txt_train_button_not_trained), dialogMessage());
		pressOk();
		byte[] learn = sent(152).data;
		assertEquals(71, intAt(learn, 0));
		assertEquals(1, intAt(learn, 8));
		camera.reply(153, learnResult(71, 1, 0));
		waitFor(() -> tv.schedules.get(1).kind == 1);
		page.findViewById(R.id.btn_tv_ch_inc).performClick();
		assertArrayEquals(played(71, 1), sent(155).data);

		page.findViewById(R.id.btn_tv_name).performClick();
		assertEquals(71, intAt(sent(181).data, 0));
		page.findViewById(R.id.btn_tv_name).performLongClick();
		pressOk();
		byte[] view = sent(180).data;
		assertEquals(71, intAt(view, 0));
		assertEquals(1, view[4]);
	}

	private interface Builder {
		void build(View page, CommandFrame device);
	}

	@Test
	public void eachLearnedRemotePagePlaysItsKeys() throws Exception {
		// page layout, session list, kind, panel, a key's view and its code
		Object[][] pages = {
			{ R.layout.tv_v5, connection.setTopBoxItems, 3,
				(Builder) (p, d) -> new TvRemotePanel2(hub, hub, connection, p, d), R.id.power, 0 },
			{ R.layout.tv_v3, connection.iptvItems, 13,
				(Builder) (p, d) -> new TvRemotePanel(hub, hub, connection, p, d), R.id.tv_ch_up, 1 },
			{ R.layout.ac_trained_v3, connection.airConditionerItems, 1,
				(Builder) (p, d) -> new AcControlPanel(hub, hub, connection, p, d), R.id.img_coldair, 3 },
			{ R.layout.dvd_v5, connection.dvdItems, 2,
				(Builder) (p, d) -> new DvdTvPanel(hub, hub, connection, p, d), R.id.btn_dvd_play, 8 },
			{ R.layout.fan_v4, connection.fanItems, 4,
				(Builder) (p, d) -> new FanControls(hub, hub, connection, p, d), R.id.img_speed2, 20 },
			{ R.layout.project, connection.projectorItems, 5,
				(Builder) (p, d) -> new ProjectorPanel(hub, hub, connection, p, d), R.id.btn_pjt_menu, 9 },
			{ R.layout.stereo, connection.stereoItems, 14,
				(Builder) (p, d) -> new StereoPanel(hub, hub, connection, p, d), R.id.img_ste_mute, 2 },
			{ R.layout.dehum, connection.dehumidifierItems, 17,
				(Builder) (p, d) -> new DehumidifierPanel(hub, hub, connection, p, d), R.id.img_timer, 3 },
			{ R.layout.droid_sweep, connection.robotVacuumItems, 25,
				(Builder) (p, d) -> new AlarmDialog(hub, hub, connection, p, d), R.id.btn_charge, 2 },
		};
		int id = 80;
		for (Object[] p : pages) {
			id++;
			@SuppressWarnings("unchecked")
			List<CommandFrame> items = (List<CommandFrame>) p[1];
			int key = (Integer) p[5];
			CommandFrame remote = learned(items, id, (Integer) p[2], new int[] { key }, key);
			View page = inflate((Integer) p[0]);
			((Builder) p[3]).build(page, remote);
			page.findViewById((Integer) p[4]).performClick();
			assertArrayEquals("page " + Arrays.toString(p), played(id, key), sent(155).data);
			camera.newTypes();
		}
	}

	/** dataC of an air conditioner: set temperature, fan speed, swing, -, power, changed field, mode. */
	private static CommandFrame airConditioner(List<CommandFrame> items, int id, int kind, int mode, byte[] state) {
		byte[] record = record(id, "Air " + id, kind, mode, 1);
		System.arraycopy(state, 0, record, 56, state.length);
		CommandFrame ac = new CommandFrame(record, 0, false);
		items.add(ac);
		return ac;
	}

	@Test
	public void codeLibraryAirConditionerCountsFromTheTemperatureItShows() throws Exception {
		CommandFrame ac = airConditioner(connection.airConditionerItems, 91, 1, 3, new byte[] { 22, 1, 1, 0, 0, 0, 2 });
		View page = inflate(R.layout.ac_v4);
		new AirconPanel(hub, hub, connection, page, ac);
		assertEquals("22\u02DAc", ((TextView) page.findViewById(R.id.id_tv_set_temp)).getText().toString());

		page.findViewById(R.id.id_img_temp_inc).performClick();
		byte[] sent = sent(154).data;
		assertArrayEquals(GatewayTestBase.concat(GatewayTestBase.ints(91), new byte[] { 0, 7, 0, 0, 23, 1, 1, 0, 0, 6, 2 },
				new byte[5]), sent);
		page.findViewById(R.id.btn_power_on).performClick();
		waitFor(() -> camera.last(154).data[12] == 1);
		assertEquals(1, camera.last(154).data[13]);
	}

	@Test
	public void centralAirConditionerCountsFromTheTemperatureItShows() throws Exception {
		CommandFrame ac = airConditioner(connection.airConditionerItems, 92, 23, 0, new byte[] { 0, 20, 0, 0, 24 });
		View page = inflate(R.layout.ac_central);
		new AcRemotePanel(hub, hub, connection, page, ac);
		assertEquals("20\u02dac", ((TextView) page.findViewById(R.id.id_tv_set_temp)).getText().toString());
		assertEquals("24\u02dac", ((TextView) page.findViewById(R.id.id_tv_temp_real)).getText().toString());

		page.findViewById(R.id.id_img_temp_dec).performClick();
		byte[] sent = sent(154).data;
		assertEquals(92, intAt(sent, 0));
		assertArrayEquals(new byte[] { 6, 1, 0, 0, 19 }, Arrays.copyOfRange(sent, 4, 9));
		page.findViewById(R.id.img_speed_high).performClick();
		waitFor(() -> camera.last(154).data[4] == 5);
		assertEquals(3, camera.last(154).data[8]);
	}

	/** A heated bed (kind 36) on line and switched on: set temperature, room temperature, humidity. */
	private CommandFrame bed(int id, int setTemp) {
		CommandFrame frame = new CommandFrame();
		frame.setName("Bed");
		frame.setKind((byte) 0x24);
		frame.setMode((byte) 2);
		frame.setParamB((byte) setTemp);
		frame.setParamC((byte) 21);
		frame.setParamD((byte) 40);
		frame.setBit5(true);
		byte[] record = Arrays.copyOf(frame.toBytes(), 92);
		System.arraycopy(ByteUtils.intToBytes(id), 0, record, 0, 4);
		record[84] = 1;
		CommandFrame bed = new CommandFrame(record, 0, false);
		connection.bedItems.add(bed);
		return bed;
	}

	/** The device info reply (6): name, info, uid, then the device type code. */
	private void deviceInfo(int type) throws Exception {
		byte[] info = new byte[72];
		info[64] = (byte) type;
		camera.reply(6, info);
		waitFor(() -> connection.deviceInfo != null);
	}

	@Test
	public void heatedBedSetsTheTemperatureWithinItsLimitsAndNotTwiceASecond() throws Exception {
		deviceInfo(2);
		bed(95, 30);
		View page = inflate(R.layout.bed_bugkill3);
		new BedControlPanel(hub, hub, connection, page, 95);
		assertEquals("30\u02dac", ((TextView) page.findViewById(R.id.tv_set_temp)).getText().toString());
		assertEquals("21\u02dac", ((TextView) page.findViewById(R.id.tv_temp)).getText().toString());

		page.findViewById(R.id.img_temp_inc).performClick();
		byte[] sent = sent(154).data;
		assertEquals(95, intAt(sent, 0));
		assertArrayEquals(new byte[] { 2, 4, 0, 0, 31 }, Arrays.copyOfRange(sent, 4, 9));
		assertEquals("31\u02dac", ((TextView) page.findViewById(R.id.tv_set_temp)).getText().toString());

		camera.newTypes();
		page.findViewById(R.id.img_temp_inc).performClick();
		assertEquals(str(R.string.txt_bed_interval_too_short_alert), dialogMessage());
		assertEquals(0, fresh().size());
	}
}
