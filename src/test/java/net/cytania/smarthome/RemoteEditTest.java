package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;
import com.p2p.protocol.RecordEncoder;
import com.p2p.protocol.TripleEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Editing a learned or code-library remote, an IR light, and an RF device's name and room. */
@RunWith(RobolectricTestRunner.class)
public class RemoteEditTest extends RemoteTestBase {
	private IPCSettingRemoteCtrl list;

	private void openList(byte[]... records) throws Exception {
		list = open(IPCSettingRemoteCtrl.class, intent(IPCSettingRemoteCtrl.class));
		sent(116);
		camera.reply(117, deviceList(records));
		waitFor(() -> GatewayTestBase.listOf(list, R.id.remotectrler_test).getCount() == records.length);
	}

	/** Opens the appliance of a row into the screen the list starts for it. */
	private Activity openRow(int position) throws Exception {
		clickRow(list, R.id.remotectrler_test, position);
		Intent next = nextStarted(list);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return open(screen, next);
	}

	private static void setText(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void learnedRemotePlaysRelearnsRenamesAndIsDeleted() throws Exception {
		openList(record(11, "Living TV", 0, 2, 0));
		Activity edit = openRow(0);
		assertEquals(IPCSettingEditTrainTV.class, edit.getClass());
		assertEquals(11, intAt(sent(118).data, 0));
		camera.reply(119, keyList(11, new int[] { 5, 4 }, 5));
		waitFor(() -> {
			click(edit, R.id.btn_tv_power);
			return str(R.string.txt_train_button_trained).equals(dialogMessage());
		});
		press(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(GatewayTestBase.ints(11, 5, 5, 0, 0, 0), sent(155).data);

		click(edit, R.id.btn_tv_power);
		press(DialogInterface.BUTTON_NEUTRAL);
		byte[] learn = sent(152).data;
		assertEquals(11, intAt(learn, 0));
		assertEquals(5, intAt(learn, 8));
		camera.reply(153, learnResult(11, 5, 3));
		waitFor(() -> (str(R.string.txt_train_button_failed) + " ret 3").equals(dialogMessage()));

		click(edit, R.id.btn_tv_vol_inc);
		assertEquals(str(R.string.txt_train_button), dialogMessage());

		setText(edit, R.id.remote_text, "Den TV");
		click(edit, R.id.id_btn_save);
		byte[] save = sent(136).data;
		assertEquals(11, intAt(save, 0));
		assertEquals("Den TV", new String(save, 4, 6));
		waitFor(edit::isFinishing);

		Activity again = openRow(0);
		click(again, R.id.id_btn_del);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(GatewayTestBase.ints(11, 0), sent(134).data);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		waitFor(again::isFinishing);
	}

	@Test
	public void codeLibraryRemoteTriesOtherCodesAndKeepsTheOneChosen() throws Exception {
		openList(record(12, "Bedroom DVD", 2, 3, 2));
		Activity edit = openRow(0);
		assertEquals(IPCSettingRemoteCtrlEdit.class, edit.getClass());
		assertEquals(item(R.array.ELECTRIC_TYPE_LIST_CODE, 2), rowText(edit, R.id.remotectrler_items, 0, R.id.item_name));
		assertEquals(item(R.array.BRAND_DVD_EXTRA_LIST, 2), rowText(edit, R.id.remotectrler_items, 1, R.id.item_name));
		assertArrayEquals(TripleEncoder.encodeTriple(12, 2, 2), sent(148).data);
		assertEquals("1/3", text(edit, R.id.id_train_txt_num));

		// Philips' codes follow Sony's four in the DVD library
		click(edit, R.id.id_btn_next);
		assertEquals("2/3", text(edit, R.id.id_train_txt_num));
		assertArrayEquals(RecordEncoder.encodeRecord(12, 2, 2, 1, 5), sent(150).data);

		setText(edit, R.id.remote_text, "");
		click(edit, R.id.id_btn_save);
		byte[] save = sent(136).data;
		assertEquals("Bedroom DVD", new String(save, 4, 11));
		assertEquals(2, save[48]);
		assertEquals(1, save[52]);
		assertEquals(5, save[68]);
		waitFor(edit::isFinishing);
	}

	@Test
	public void irLightIsAddedRenamedAndDeleted() throws Exception {
		openList();
		clickRow(list, R.id.remotectrler_add_item, 2);
		Activity add = open(IPCSettingRemoteCtrlLightAdd.class, nextStarted(list));
		assertEquals(item(R.array.MODEL_IR_LIGHT_LIST, 0), text(add, R.id.tv_model));
		String name = text(add, R.id.et_name);
		click(add, R.id.btn_save);
		pressOk();
		byte[] request = sent(132).data;
		assertEquals(0x28, request[44]);
		assertEquals(4, request[45]);
		camera.reply(133, added(51, name, 0x28, 4));
		waitFor(add::isFinishing);
		assertEquals(51, connection.irLightItems.get(0).getId());

		list.finish();
		openList(record(51, name, 40, 4, 0));
		assertEquals(str(R.string.txt_switch_ir_light), rowText(list, R.id.remotectrler_test, 0, R.id.brand_name));
		Activity edit = openRow(0);
		assertEquals(IPCSettingEditIRLight.class, edit.getClass());
		setText(edit, R.id.et_name, "Porch light");
		click(edit, R.id.btn_save);
		assertEquals("Porch light", new String(sent(136).data, 4, 11));
		waitFor(edit::isFinishing);

		Activity again = openRow(0);
		click(again, R.id.btn_del);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(GatewayTestBase.ints(51, 0), sent(134).data);
	}

	@Test
	public void rfDeviceIsRenamedAndMovedToAnotherRoom() throws Exception {
		// the hub, opened as the main screen opens it, asks for the rooms (112): the gateway answers (113)
		ActivityController<ActivityLiveView_v3> hub = Robolectric.buildActivity(ActivityLiveView_v3.class,
				intent(ActivityLiveView_v3.class).putExtra("index", ActivityMain.selectedDeviceIndex)).setup();
		sent(112);
		camera.reply(113, GatewayTestBase.concat(GatewayTestBase.ints(2, 0), GatewayTestBase.roomRecord(0, "", 1),
				GatewayTestBase.roomRecord(3, "Kitchen", 0)));
		waitFor(() -> connection.rooms.size() == 2);
		CommandFrame device = appliance(61, "Hall AC", 23, 0, 0);
		Activity edit = open(IPCSettingAircRFEdit.class,
				intent(IPCSettingAircRFEdit.class).putExtra("intent_smartdevice_object", device));
		assertEquals("Hall AC", text(edit, R.id.sw_text));
		assertEquals(item(R.array.ENUM_SMART_DEVICE_LIST, 18), rowText(edit, R.id.setting_item, 0, R.id.item_subtitle));
		assertEquals(str(R.string.fsk_room_default), rowText(edit, R.id.setting_item, 1, R.id.item_subtitle));

		clickRow(edit, R.id.setting_item, 1);
		Intent pick = nextStarted(edit);
		assertEquals(0, pick.getIntExtra("room_id", -1));
		ActivityRoom rooms = open(ActivityRoom.class, pick);
		clickRow(rooms, R.id.room_item, 1);
		click(rooms, R.id.tv_room_confirm);
		shadowOf(edit).receiveResult(pick, shadowOf(rooms).getResultCode(), shadowOf(rooms).getResultIntent());
		assertEquals("Kitchen", rowText(edit, R.id.setting_item, 1, R.id.item_subtitle));

		setText(edit, R.id.sw_text, "Kitchen AC");
		click(edit, R.id.id_btn_save);
		byte[] save = sent(136).data;
		assertEquals(61, intAt(save, 0));
		assertEquals("Kitchen AC", new String(save, 4, 10));
		assertEquals(3, intAt(save, 36));
		waitFor(edit::isFinishing);
		assertEquals(1, shadowOf(edit).getResultCode());
		assertEquals("save", shadowOf(edit).getResultIntent().getStringExtra("action"));
		hub.pause().stop().destroy();
	}
}
