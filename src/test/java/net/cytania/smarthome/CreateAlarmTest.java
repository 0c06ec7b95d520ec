package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.DeviceSettings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import zxinglibrary.android.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class CreateAlarmTest extends AlarmTestBase {
	@Before
	public void cameraAllowed() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** One of the alarm settings screen's "add" rows, tapped. */
	private <T extends Activity> T addFromAlarmList(int position, Class<T> screen, byte[]... zones) throws Exception {
		IPCSettingAlarm list = openAlarmList(zones);
		clickRow(listOf(list, R.id.alarm_add_item), position);
		return waitForStart(list, screen);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void searchedSensorIsEnrolledOnceItsPasswordHasFourToSixDigits() throws Exception {
		CreateAlarmManual search = addFromAlarmList(0, CreateAlarmManual.class, zone(1, 101, "Door", 9, 9, 9));
		search.findViewById(R.id.tv_lv_search).performClick();
		assertArrayEquals(new byte[8], waitForCommand(240).data);
		camera.reply(241, new byte[] { 0x21, 0x43, 0x65, 0, 0x66, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0 });
		ListView found = listOf(search, R.id.defense_item);
		waitFor(() -> found.getCount() == 1);
		assertEquals("0x21-0x43-0x65", text(row(found, 0), R.id.item_addr));
		assertEquals("Motion sensor", text(row(found, 0), R.id.item_type));
		clickRow(found, 0);
		assertEquals("Motion sensor2", text(search, R.id.fsk_dev_name));
		assertEquals("0x21-0x43-0x65", text(search, R.id.fsk_dev_address));

		type(search, R.id.fsk_dev_password, "12");
		search.findViewById(R.id.id_btn_save).performClick();
		assertEquals("The password must have 4 to 6 digits.", dialogMessage());
		type(search, R.id.fsk_dev_password, "123456");
		search.findViewById(R.id.id_btn_save).performClick();
		clickNegative();
		byte[] enrol = waitForCommand(257).data;
		assertEquals(128, enrol.length);
		assertEquals("Motion sensor2", ByteUtils.readCString(enrol, 0, 25));
		assertArrayEquals(new byte[] { 0x21, 0x43, 0x65 }, Arrays.copyOfRange(enrol, 44, 47));
		assertEquals(0x66, enrol[106]);
		assertEquals("123456", ByteUtils.readCString(enrol, 108, 6));
		camera.reply(258, enrolResult(-2));
		waitFor(() -> "The sensor exists already.".equals(dialogMessage()));
	}

	@Test
	public void learnedRemoteIsEnrolledWithItsUnit() throws Exception {
		CreateAlarmTrain learn = addFromAlarmList(1, CreateAlarmTrain.class, zone(1, 101, "Door"));
		learn.findViewById(R.id.tv_start_train).performClick();
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0 }, waitForCommand(207).data);
		byte[] learned = new byte[28];
		learned[4] = 0x0a;
		learned[5] = 0x0b;
		learned[6] = 0x0c;
		learned[24] = 0x64;
		camera.reply(208, learned);
		waitFor(() -> text(learn, R.id.fsk_dev_address).equals("0xa-0xb-0xc"));
		assertEquals("Remote", text(learn, R.id.fsk_dev_type));
		assertEquals(View.VISIBLE, learn.findViewById(R.id.rl_unit_set).getVisibility());
		assertEquals("Remote2", text(learn, R.id.fsk_dev_name));

		learn.findViewById(R.id.cb_unit2).performClick();
		learn.findViewById(R.id.id_btn_save).performClick();
		clickNegative();
		byte[] enrol = waitForCommand(257).data;
		assertEquals(2, enrol[27]);
		assertEquals(1, enrol[114]);
		assertArrayEquals(new byte[] { 0x0a, 0x0b, 0x0c }, Arrays.copyOfRange(enrol, 44, 47));
		camera.reply(258, enrolResult(0));
		waitFor(() -> "Saved.".equals(dialogMessage()));
	}

	@Test
	public void builtInHumidityAlarmIsAdded() throws Exception {
		CreateAlarmEmbed embed = addFromAlarmList(2, CreateAlarmEmbed.class, zone(1, 101, "Door"));
		embed.findViewById(R.id.radio_low_humid).performClick();
		assertEquals("Low humidity", text(embed, R.id.et_dev_name));
		assertEquals("15", text(embed, R.id.et_threshold_value));
		embed.findViewById(R.id.id_btn_save).performClick();
		clickNegative();
		DeviceSettings alarm = new DeviceSettings(waitForCommand(212).data, 0);
		assertEquals(121, alarm.getModel());
		assertEquals(6, alarm.getBrightness());
		assertEquals(15, alarm.getSessionId());
		assertEquals("Low humidity", alarm.getDeviceName());
		camera.reply(213, new byte[] { 0, 0, 0, 0, 8 });
		waitFor(() -> "Saved.".equals(dialogMessage()));
	}

	/** The QR code screen as the health settings start it, with a code scanned and its screen's result handed back. */
	private CreateAlarmQrcode qrScreen;

	private void scan(String code) {
		clickRow(listOf(qrScreen, R.id.alarm_add_item), 0);
		Intent scanner = nextStarted(qrScreen);
		assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanner).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(code);
		form.getChildAt(1).performClick();
		shadowOf(qrScreen).receiveResult(scanner, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	private void openQrScreen(byte[]... zones) throws InterruptedException {
		answerZones(zones);
		Intent intent = new Intent(main, CreateAlarmQrcode.class).putExtra("intent_alarm_device_type", 1);
		qrScreen = Robolectric.buildActivity(CreateAlarmQrcode.class, intent).setup().get();
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.other_open_scope_msg)).getText().toString();
	}

	@Test
	public void scannedDeviceIsAddedUnderTheNameOfItsTypeAndACodeOfTheWrongLengthIsRefused() throws Exception {
		openQrScreen();
		scan("123050010");
		assertEquals("The code could not be read. Please scan it again.", dialogText());
		assertNull(camera.last(216));
		Dialog refused = ShadowDialog.getLatestDialog();
		type(qrScreen, R.id.yc_alarm_dev_name, "Porch");
		qrScreen.findViewById(R.id.id_btn_save).performClick();
		assertEquals("Please scan the code of the device first.", dialogMessage());
		assertNull(camera.last(212));

		refused.findViewById(R.id.btn_sent).performClick();
		scan("1230500101" + "0000ABCD" + "07" + "00654321");
		assertArrayEquals(Arrays.copyOf("101".getBytes(), 16), waitForCommand(216).data);
		camera.reply(217, concat(new byte[8], Arrays.copyOf("A001".getBytes(), 8)));
		waitFor(() -> text(qrScreen, R.id.yc_alarm_dev_name).startsWith("Door sensor"));
		ListView rows = listOf(qrScreen, R.id.alarm_add_item);
		assertEquals(2, rows.getCount());
		assertEquals("Door sensor", text(row(rows, 1), R.id.item_name));

		type(qrScreen, R.id.yc_alarm_dev_name, "Porch");
		qrScreen.findViewById(R.id.id_btn_save).performClick();
		byte[] add = waitForCommand(212).data;
		assertEquals(108, add.length);
		assertEquals("Porch", ByteUtils.readCString(add, 0, 25));
		camera.reply(213, new byte[] { 0, 0, 0, 0, 11 });
		waitFor(() -> "Saved.".equals(dialogMessage()));
	}

	@Test
	public void scannedCodesOfARefusedTypeOrOfAnEnrolledAddressAreNotLookedUp() throws Exception {
		openQrScreen(zone(2, 101, "Door", 0xf1, 0xfb, 0x09));
		scan("1230500121" + "0000ABCD" + "07" + "00000777");
		assertEquals("This device cannot be added here, or it is added already.", dialogText());

		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sent).performClick();
		scan("1230500101" + "0000ABCD" + "07" + "00654321");
		assertEquals("A sensor with this address is enrolled already.", dialogMessage());
		assertNull(camera.last(216));
	}

	@Test
	public void aSecondBuiltInAlarmOfTheSameKindIsRefused() throws Exception {
		byte[] existing = new DeviceSettings(120, 1, 1, 1, 0, 1, 12).toBytes();
		existing[32] = 5;
		existing[90] = 3;
		CreateAlarmEmbed embed = addFromAlarmList(2, CreateAlarmEmbed.class, existing);
		embed.findViewById(R.id.id_btn_save).performClick();
		assertEquals("This built-in alarm exists already.", dialogMessage());
		assertNull(camera.last(212));
	}
}
