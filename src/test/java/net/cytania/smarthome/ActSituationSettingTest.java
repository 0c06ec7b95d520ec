package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActSituationSettingTest extends GatewayTestBase {
	static final String SWITCHES = "1&&" + DID + "&&Living&&0##1##Lamp##1&&0##2##Heater##0";
	static final String ZONES = "5##0##0##0##Hall light";
	static final String CURTAINS = "0##1##Left&&0##2##Right&&0##3##Blind&&0##4##Shade";

	private ActSituationSetting open(int serial) throws Exception {
		Intent intent = new Intent(main, ActSituationSetting.class).putExtra("index", 0).putExtra("section_id", 1);
		if (serial > 0)
			intent.putExtra("situ_serial", serial);
		ActSituationSetting form = Robolectric.buildActivity(ActSituationSetting.class, intent).setup().get();
		assertArrayEquals(ints(1), waitForCommand(4119).data);
		camera.reply(4114, SWITCHES.getBytes());
		camera.reply(8212, ZONES.getBytes());
		camera.reply(4119, CURTAINS.getBytes());
		waitFor(() -> ((TextView) form.findViewById(R.id.txt_curtain3)).getText().toString().equals("Shade")
				&& listOf(form, R.id.listView_sw).getCount() == 2 && listOf(form, R.id.listView_zsw).getCount() == 1);
		return form;
	}

	private static boolean checked(android.view.View root, int id) {
		return ((android.widget.CompoundButton) root.findViewById(id)).isChecked();
	}

	private static boolean checked(android.app.Activity screen, int id) {
		return checked(screen.getWindow().getDecorView(), id);
	}

	@Test
	public void editsASituationAndSavesIt() throws Exception {
		ActSituationSetting form = open(4);
		assertArrayEquals(ints(4), waitForCommand(4117).data);
		camera.reply(4117, ("4&&Evening&&1&&sc,2,34,18:30##zs,5,1##sw,1,0,2,2,2,2,2,2##cu,1,4,2,0,2,0,2,0"
				+ "##ac,1,30,1,0,3##tv,0,0,0##st,2,0,0##dv,2,0,0##sp,1##pr,2,0,0").getBytes());
		waitFor(() -> ((EditText) form.findViewById(R.id.situ_name)).getText().toString().equals("Evening"));
		assertTrue(checked(form, R.id.schd_repeat) && checked(form, R.id.schd_chk_1) && checked(form, R.id.schd_chk_5));
		assertEquals("18:30", ((TextView) form.findViewById(R.id.time_txt)).getText().toString());
		assertTrue(checked(form, R.id.ac_on) && checked(form, R.id.ac_func_chk) && checked(form, R.id.tv_off));
		ListView switches = listOf(form, R.id.listView_sw);
		assertTrue(checked(switches.getChildAt(0), R.id.sw_on) && checked(switches.getChildAt(1), R.id.sw_off));
		assertTrue(checked(listOf(form, R.id.listView_zsw).getChildAt(0), R.id.zsw_on));

		((CheckBox) form.findViewById(R.id.schd_chk_5)).setChecked(false);
		((RadioButton) switches.getChildAt(1).findViewById(R.id.sw_on)).setChecked(true);
		((RadioButton) form.findViewById(R.id.sp_ignore)).setChecked(true);
		shadowOf(form).clickMenuItem(1);
		byte[] saved = waitForCommand(4371).data;
		assertArrayEquals(ints(1, 4), Arrays.copyOf(saved, 8));
		assertEquals("Evening", ByteUtils.readCString(saved, 8, 64));
		assertEquals("sc,2,2,18:30##zs,5,1##sw,1,1,2,2,2,2,2,2##cu,1,4,2,0,2,0,2,0##ac,1,30,1,0,3##tv,0,0,0"
				+ "##st,2,0,0##dv,2,0,0##sp,2##pr,2,0,0", new String(saved, 72, saved.length - 72));
		assertTrue(form.isFinishing());
	}

	@Test
	public void waitLongerThanAMinuteIsRefused() throws Exception {
		ActSituationSetting form = open(0);
		((EditText) form.findViewById(R.id.situ_name)).setText("Morning");
		((RadioButton) form.findViewById(R.id.ac_on)).setChecked(true);
		((CheckBox) form.findViewById(R.id.ac_func_chk)).setChecked(true);
		((EditText) form.findViewById(R.id.ac_sec)).setText("90");
		shadowOf(form).clickMenuItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(form.isFinishing());
		assertNull(camera.last(4371));
	}

	@Test
	public void gatewayClockIsSetWhenItIsOffByMoreThanFiveMinutes() throws Exception {
		ActSituationSetting form = open(0);
		((RadioButton) form.findViewById(R.id.schd_repeat)).setChecked(true);
		form.findViewById(R.id.showTimeBtn).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		picker.updateTime(7, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:05", ((TextView) form.findViewById(R.id.time_txt)).getText().toString());
		waitForCommand(36881);

		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		camera.reply(36881, now.getBytes());
		camera.reply(36881, "2001-02-03 04:05".getBytes());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& dialogMessage().contains("2001-02-03 04:05"));
		clickNegative();
		byte[] set = waitForCommand(37138).data;
		assertEquals(24, set.length);
		assertEquals(new SimpleDateFormat("Z").format(new Date()), ByteUtils.readCString(set, 0, 8));
		assertTrue(ByteUtils.readCString(set, 8, 16).matches("\\d{12}"));
	}
}
