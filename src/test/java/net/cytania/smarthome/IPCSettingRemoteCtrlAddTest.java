package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.p2p.protocol.RecordEncoder;
import com.p2p.protocol.TripleEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A remote added from the code library. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingRemoteCtrlAddTest extends RemoteTestBase {
	private IPCSettingRemoteCtrlAdd screen;

	/** The add screen as the appliance list starts it, with one TV listed already. */
	private void openAdd() throws Exception {
		IPCSettingRemoteCtrl list = open(IPCSettingRemoteCtrl.class, intent(IPCSettingRemoteCtrl.class));
		camera.reply(117, deviceList(record(11, "Living TV", 0, 2, 0)));
		waitFor(() -> GatewayTestBase.listOf(list, R.id.remotectrler_test).getCount() == 1);
		clickRow(list, R.id.remotectrler_add_item, 0);
		screen = open(IPCSettingRemoteCtrlAdd.class, nextStarted(list));
	}

	/** Picks the appliance type in its dialog, then the brand in the brand picker. */
	private void pick(int type, String brand) {
		clickRow(screen, R.id.remotectrler_items, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(type);
		pressOk();
		clickRow(screen, R.id.remotectrler_items, 1);
		Intent request = nextStarted(screen);
		assertEquals(SortListviewActivity.class.getName(), request.getComponent().getClassName());
		SortListviewActivity picker = open(SortListviewActivity.class, request);
		int row = 0;
		while (!rowText(picker, R.id.sort_list, row, R.id.title).equals(brand))
			row++;
		clickRow(picker, R.id.sort_list, row);
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void triesTheBrandsCodesAimsTheCameraAndSaves() throws Exception {
		openAdd();
		pick(0, "Samsung");
		assertEquals(item(R.array.ELECTRIC_TYPE_LIST_CODE, 0) + 2, text(R.id.remote_text));
		assertEquals("1/5", text(R.id.id_train_txt_num));

		click(screen, R.id.id_btn_save);
		byte[] add = sent(132).data;
		assertEquals("TV2", new String(add, 4, 3));
		assertEquals(0, add[44]);
		assertEquals(3, add[45]);
		assertEquals(2, add[48]);
		camera.reply(133, added(21, "TV2", 0, 3));
		assertArrayEquals(TripleEncoder.encodeTriple(21, 0, 2), sent(148).data);

		// Samsung's codes follow Sony's six in the TV library
		click(screen, R.id.btn_train);
		assertArrayEquals(RecordEncoder.encodeRecord(21, 0, 2, 0, 6), sent(150).data);
		click(screen, R.id.id_btn_next);
		assertEquals("2/5", text(R.id.id_train_txt_num));
		assertArrayEquals(RecordEncoder.encodeRecord(21, 0, 2, 1, 7), camera.last(150).data);

		click(screen, R.id.id_btn_elec_direction);
		AlertDialog aim = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(aim instanceof SnapPositionDialog);
		aim.findViewById(R.id.btn_lv_pt_up).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 }, sent(9).data);
		aim.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		byte[] view = sent(180).data;
		assertEquals(21, intAt(view, 0));
		assertEquals(1, view[4]);

		click(screen, R.id.id_btn_save);
		byte[] save = sent(136).data;
		assertEquals(21, intAt(save, 0));
		assertEquals(2, save[48]);
		assertEquals(1, save[52]);
		assertEquals(7, save[68]);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void airConditionerCountsTheDevicesCodesAndBackDeletesTheHalfMadeRemote() throws Exception {
		openAdd();
		pick(1, "Midea");
		click(screen, R.id.id_btn_save);
		assertEquals(1, sent(132).data[44]);
		camera.reply(133, added(22, "Air conditioner1", 1, 3));
		assertArrayEquals(TripleEncoder.encodeTriple(22, 1, 2), sent(148).data);
		camera.reply(149, GatewayTestBase.ints(22, 0, 12));
		waitFor(() -> text(R.id.id_train_txt_num).equals("1/12"));

		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(22, intAt(sent(134).data, 0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void savingWithoutATypeOrBrandAsksForThemFirst() throws Exception {
		openAdd();
		camera.newTypes();
		click(screen, R.id.id_btn_save);
		assertEquals(str(R.string.select_type_first), dialogMessage());
		clickRow(screen, R.id.remotectrler_items, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		pressOk();
		click(screen, R.id.id_btn_save);
		assertEquals(str(R.string.select_brand_first), dialogMessage());
		assertEquals(0, fresh().size());
		assertTrue(!screen.isFinishing());
	}
}
