package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.p2p.protocol.CommandFrame;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A learned remote added and its keys learned, for each appliance kind, and through an IR relay. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingApplianceAddByTrainTest extends RemoteTestBase {
	/** The appliance list with an IR relay, and the add screens it starts. */
	private IPCSettingRemoteCtrl list;

	private void openList(byte[]... records) throws Exception {
		list = open(IPCSettingRemoteCtrl.class, intent(IPCSettingRemoteCtrl.class));
		sent(116);
		camera.reply(117, deviceList(records));
		waitFor(() -> connection.irRelayItems.size() == count(records, 39));
	}

	private static int count(byte[][] records, int kind) {
		int n = 0;
		for (byte[] r : records)
			if (r[44] == kind)
				n++;
		return n;
	}

	/** Adds a remote of a type (its place in the type dialog) and returns the learning screen started for it. */
	private Activity add(Intent addIntent, int typeIndex, int kind, int mode, int id) throws Exception {
		IPCSettingApplianceAddByTrain add = open(IPCSettingApplianceAddByTrain.class, addIntent);
		clickRow(add, R.id.remotectrler_items, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(typeIndex);
		pressOk();
		String name = ((EditText) add.findViewById(R.id.remote_text)).getText().toString();
		click(add, R.id.id_btn_save);
		pressOk();
		byte[] request = sent(132).data;
		assertEquals(kind, request[44]);
		assertEquals(mode, request[45]);
		camera.reply(133, added(id, name, kind, mode));
		waitFor(() -> camera.last(140) != null && intAt(camera.last(140).data, 0) == id);
		Intent next = nextStarted(add);
		assertEquals(id, next.getIntExtra("intent_device_id", -1));
		assertTrue(add.isFinishing());
		return open(classOf(next), next);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) throws Exception {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/** Learns a key (152, answered 153), plays it (155) and saves the remote (136). */
	private void learnPlayAndSave(Activity train, int id, int keyView, int key) throws Exception {
		assertEquals(id, intAt(sent(118).data, 0));
		camera.reply(119, keyList(id, new int[] { key }));
		waitFor(() -> {
			click(train, keyView);
			return ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing();
		});
		pressOk();
		byte[] learn = sent(152).data;
		assertEquals(id, intAt(learn, 0));
		assertEquals(key, intAt(learn, 8));
		camera.reply(153, learnResult(id, key, 0));
		waitFor(() -> str(R.string.txt_train_button_ok).equals(dialogMessage()));

		click(train, keyView);
		assertEquals(str(R.string.txt_train_button_trained), dialogMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		byte[] play = sent(155).data;
		assertEquals(id, intAt(play, 0));
		assertEquals(key, intAt(play, 4));

		click(train, R.id.tv_btn_save);
		pressOk();
		assertEquals(id, intAt(sent(136).data, 0));
		assertTrue(train.isFinishing());
	}

	@Test
	public void learnsAndSavesARemoteOfEachKind() throws Exception {
		openList();
		clickRow(list, R.id.remotectrler_add_item, 1);
		Intent addIntent = nextStarted(list);
		assertEquals(IPCSettingApplianceAddByTrain.class.getName(), addIntent.getComponent().getClassName());

		// type dialog position, kind, a key's view and code, and the session list the device pages read
		Object[][] kinds = {
			{ 0, 0, IPCSettingTrainTV.class, R.id.btn_tv_power, 5, connection.televisionItems },
			{ 1, 1, IPCSettingTrainAC.class, R.id.btn_power_on, 0, connection.airConditionerItems },
			{ 2, 2, IPCSettingTrainDVD.class, R.id.btn_dvd_play, 8, connection.dvdItems },
			{ 3, 3, IPCSettingTrainSTB.class, R.id.btn_tv_power, 0, connection.setTopBoxItems },
			{ 4, 4, IPCSettingTrainFAN.class, R.id.img_speed2, 20, connection.fanItems },
			{ 5, 5, IPCSettingTrainProject.class, R.id.btn_pjt_menu, 9, connection.projectorItems },
			{ 6, 25, IPCSettingTrainDroidSweep.class, R.id.btn_charge, 2, connection.robotVacuumItems },
			{ 7, 17, IPCSettingTrainDehum.class, R.id.img_timer, 3, connection.dehumidifierItems },
			{ 8, 14, IPCSettingTrainStereo.class, R.id.img_ste_mute, 2, connection.stereoItems },
		};
		int id = 30;
		for (Object[] k : kinds) {
			id++;
			Activity train = add(addIntent, (Integer) k[0], (Integer) k[1], 2, id);
			assertEquals(k[2], train.getClass());
			List<CommandFrame> pages = (List<CommandFrame>) k[5];
			assertEquals(id, pages.get(pages.size() - 1).getId());
			learnPlayAndSave(train, id, (Integer) k[3], (Integer) k[4]);
		}
	}

	@Test
	public void addsThroughTheOnlyIrRelay() throws Exception {
		openList(record(14, "Relay", 39, 7, 0));
		clickRow(list, R.id.remotectrler_add_item, 3);
		Intent addIntent = nextStarted(list);
		assertEquals(14, addIntent.getIntExtra("RELAY", -1));
		Activity train = add(addIntent, 0, 0, 7, 41);
		assertEquals(14, intAt(camera.last(132).data, 40));
		learnPlayAndSave(train, 41, R.id.btn_tv_power, 5);
	}

	@Test
	public void relayMenuSaysWhenThereIsNoneAndAsksWhichOfSeveral() throws Exception {
		openList();
		clickRow(list, R.id.remotectrler_add_item, 3);
		assertEquals(str(R.string.txt_relay_none), dialogMessage());
		assertEquals(null, nextStarted(list));

		list.finish();
		openList(record(14, "Hall relay", 39, 7, 0), record(15, "Den relay", 39, 7, 0));
		clickRow(list, R.id.remotectrler_add_item, 3);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(15, nextStarted(list).getIntExtra("RELAY", -1));
	}
}
