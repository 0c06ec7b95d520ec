package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zxinglibrary.android.CaptureActivity;

/** The switch settings list the gateway's smart devices and add one by search, QR code or learning. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingSwitchTest extends SmartDeviceTestBase {

	/** The switch settings as the settings menu opens them, with the gateway's list: a switch at address 1-2-3 and a TV. */
	private IPCSettingSwitch openSettings() throws Exception {
		IPCSettingSwitch settings = Robolectric.buildActivity(IPCSettingSwitch.class,
				new Intent(main, IPCSettingSwitch.class)).setup().get();
		assertSent(new byte[4], waitForCommand(116).data);
		byte[] lamp = entry(21, "Hall light", 0, 7, 0, 0, 1, 3);
		lamp[51] = 1;
		lamp[52] = 2;
		lamp[53] = 3;
		camera.reply(117, deviceList(lamp, entry(12, "TV", 0, 0, 0, 0, 0, 3)));
		waitFor(() -> listOf(settings, R.id.sw_items).getCount() == 1);
		return settings;
	}

	private <T extends Activity> T add(IPCSettingSwitch settings, int way, Class<T> screen) throws Exception {
		clickRow(listOf(settings, R.id.sw_add_item), way);
		return started(settings, screen);
	}

	/** A device that answers the search (reply 241): its address, kind, vendor and model byte. */
	private static byte[] found(int a, int b, int c, int kind) {
		byte[] d = new byte[16];
		d[0] = (byte) a;
		d[1] = (byte) b;
		d[2] = (byte) c;
		d[4] = (byte) kind;
		return d;
	}

	/** The gateway's answer to a new device (244): the result in the last int. */
	private static byte[] addResult(int result) {
		byte[] r = new byte[96];
		r[44] = 7;
		System.arraycopy(ByteUtils.intToBytes(result), 0, r, 92, 4);
		return r;
	}

	private CreateSwManual searchAndPick(IPCSettingSwitch settings, int a, int b, int c) throws Exception {
		CreateSwManual manual = add(settings, 0, CreateSwManual.class);
		manual.findViewById(R.id.tv_lv_search).performClick();
		assertSent(new byte[8], waitForCommand(240).data);
		camera.reply(241, found(a, b, c, 7));
		waitFor(() -> listOf(manual, R.id.switch_item).getCount() == 1);
		ListView foundList = listOf(manual, R.id.switch_item);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fsk_dev_idle), text(foundList.getChildAt(0), R.id.item_content));
		clickRow(foundList, 0);
		return manual;
	}

	@Test
	public void listsTheSmartDevicesAndAddsOneFoundBySearch() throws Exception {
		IPCSettingSwitch settings = openSettings();
		assertEquals("Hall light [Switch]", text(listOf(settings, R.id.sw_items).getChildAt(0), R.id.item_name));
		assertEquals(2, ActivityMain.channelList.size());

		CreateSwManual manual = searchAndPick(settings, 9, 8, 7);
		assertEquals("0x9-0x8-0x7", text(manual.getWindow().getDecorView(), R.id.fsk_dev_address));
		assertTrue(text(manual.getWindow().getDecorView(), R.id.fsk_dev_name).startsWith("Outlet"));
		((EditText) manual.findViewById(R.id.fsk_dev_name)).setText("Porch");
		manual.findViewById(R.id.id_btn_save).performClick();
		clickNegative();

		byte[] config = waitForCommand(243).data;
		assertEquals("Porch", ByteUtils.readCString(config, 4, 32));
		assertEquals(7, config[44]);
		assertSent(new byte[] { 9, 8, 7 }, Arrays.copyOfRange(config, 51, 54));
		assertEquals("1234", ByteUtils.readCString(config, 76, 6));
		camera.reply(244, addResult(0));
		waitFor(() -> "Saved.".equals(dialogMessage()));
	}

	@Test
	public void searchRefusesAShortPasswordAKnownAddressAndShowsTheGatewaysRefusal() throws Exception {
		IPCSettingSwitch settings = openSettings();
		CreateSwManual manual = searchAndPick(settings, 9, 8, 7);
		((EditText) manual.findViewById(R.id.fsk_dev_password)).setText("123");
		manual.findViewById(R.id.id_btn_save).performClick();
		assertEquals("The password must have 4 to 6 digits.", dialogMessage());

		((EditText) manual.findViewById(R.id.fsk_dev_password)).setText("4321");
		manual.findViewById(R.id.id_btn_save).performClick();
		clickNegative();
		waitForCommand(243);
		camera.reply(244, addResult(-3));
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.add_fsk_ret_password).equals(dialogMessage()));

		CreateSwManual again = searchAndPick(settings, 1, 2, 3);
		again.findViewById(R.id.id_btn_save).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_fsk_ret_addr_duplicated), dialogMessage());
		waitFor(() -> true);
		assertEquals(1, count(243));
	}

	/** Scans a code with the scanner stand-in and hands the answer back. */
	private void scan(CreateSwQrcode qr, String code) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		clickRow(listOf(qr, R.id.alarm_add_item), 0);
		Intent scanIntent = nextStarted(qr);
		assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
		LinearLayout form = (LinearLayout) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(code);
		form.getChildAt(1).performClick();
		shadowOf(qr).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void addsADeviceByItsQrCode() throws Exception {
		IPCSettingSwitch settings = openSettings();
		CreateSwQrcode qr = add(settings, 1, CreateSwQrcode.class);
		scan(qr, "1230100S010000ABCD0700654321");
		assertSent(Arrays.copyOf("S01".getBytes(), 16), waitForCommand(216).data);
		camera.reply(217, concat(new byte[8], cstring("B001", 8)));
		waitFor(() -> listOf(qr, R.id.alarm_add_item).getCount() == 2);
		assertTrue(text(qr.getWindow().getDecorView(), R.id.yc_sw_dev_name).startsWith("Switch"));

		((EditText) qr.findViewById(R.id.yc_sw_dev_name)).setText("Desk");
		qr.findViewById(R.id.id_btn_save).performClick();
		byte[] added = waitForCommand(132).data;
		assertEquals("Desk", ByteUtils.readCString(added, 4, 32));
		assertSent(new byte[] { 'S', '0', '1', (byte) 0xF1, (byte) 0xFB, 0x09, 7, 2 }, Arrays.copyOfRange(added, 48, 56));
		byte[] result = new byte[84];
		camera.reply(133, result);
		waitFor(() -> "Saved.".equals(dialogMessage()));
	}

	@Test
	public void qrCodeWithoutANameSendsNothing() throws Exception {
		IPCSettingSwitch settings = openSettings();
		CreateSwQrcode qr = add(settings, 1, CreateSwQrcode.class);
		qr.findViewById(R.id.id_btn_save).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dev_name_empty), dialogMessage());
		waitFor(() -> true);
		assertEquals(0, count(132));
	}

	/** The gateway's answer to a learned device (133): its id, name and the result in value2. */
	private static byte[] learned(int id, String name, int result) {
		byte[] r = new byte[84];
		System.arraycopy(ByteUtils.intToBytes(id), 0, r, 0, 4);
		System.arraycopy(name.getBytes(), 0, r, 4, name.length());
		r[44] = 7;
		System.arraycopy(ByteUtils.intToBytes(result), 0, r, 80, 4);
		return r;
	}

	@Test
	public void addsALearnedSwitch() throws Exception {
		IPCSettingSwitch settings = openSettings();
		CreateSwTrain train = add(settings, 2, CreateSwTrain.class);
		assertEquals("Switch 1 key, key 1", text(train.getWindow().getDecorView(), R.id.fsk_dev_name));
		train.findViewById(R.id.tv_start_train).performClick();
		clickNegative();
		byte[] config = waitForCommand(132).data;
		assertEquals("Switch 1 key, key 1", ByteUtils.readCString(config, 4, 32));

		camera.reply(133, learned(55, "Switch 1 key, key 1", 0));
		assertSent(Arrays.copyOf(ByteUtils.intToBytes(55), 16), waitForCommand(146).data);
		camera.reply(137, new byte[8]);
		waitFor(train::isFinishing);
	}

	@Test
	public void learningDeletesTheDeviceLeftUnsavedShowsAFailedSaveAndTakesARemotesAddress() throws Exception {
		IPCSettingSwitch settings = openSettings();
		CreateSwTrain train = add(settings, 2, CreateSwTrain.class);
		train.findViewById(R.id.tv_start_train).performClick();
		clickNegative();
		waitForCommand(132);
		camera.reply(133, learned(56, "Switch 1 key, key 1", 0));
		waitForCommand(146);
		train.findViewById(R.id.btn_back).performClick();
		assertSent(Arrays.copyOf(ByteUtils.intToBytes(56), 8), waitForCommand(134).data);

		CreateSwTrain second = add(settings, 2, CreateSwTrain.class);
		second.findViewById(R.id.id_btn_save).performClick();
		clickNegative();
		waitFor(() -> count(132) == 2);
		camera.reply(133, learned(0, "", -2));
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.add_fsk_ret_exist).equals(dialogMessage()));

		second.findViewById(R.id.dev_type).performClick();
		shadowOf(latestDialog()).clickOnItem(2);
		clickNegative();
		second.findViewById(R.id.tv_start_train).performClick();
		clickNegative();
		assertSent(Arrays.copyOf(ByteUtils.intToBytes(2), 8), waitForCommand(207).data);
		byte[] block = new byte[28];
		block[4] = 0x11;
		block[5] = 0x22;
		block[6] = 0x33;
		block[24] = 0x25;
		block[26] = 1;
		camera.reply(208, block);
		waitFor(() -> text(second.getWindow().getDecorView(), R.id.fsk_dev_address).equals("0x11-0x22-0x33"));
	}

	@Test
	public void anRfAirConditionerOpensItsOwnEditScreen() throws Exception {
		IPCSettingSwitch settings = Robolectric.buildActivity(IPCSettingSwitch.class,
				new Intent(main, IPCSettingSwitch.class)).setup().get();
		waitForCommand(116);
		byte[] list = deviceList(Arrays.copyOf(entry(61, "Hall AC", 0, 23, 0, 0, 0, 3), 76));
		list[4] = 0;
		camera.reply(117, list);
		waitFor(() -> listOf(settings, R.id.sw_items).getCount() == 1);
		clickRow(listOf(settings, R.id.sw_items), 0);
		started(settings, IPCSettingAircRFEdit.class);
	}
}
