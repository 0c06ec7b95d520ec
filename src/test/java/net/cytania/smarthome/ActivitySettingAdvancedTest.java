package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAdvancedTest extends CameraTestBase {
	/** The settings menu passes the selected camera's index. */
	private ActivitySettingAdvanced open() {
		Intent intent = new Intent(wiflyhome.getAppContext(), ActivitySettingAdvanced.class);
		intent.putExtra("P2PDev_index", ActivityMain.selectedDeviceIndex);
		return Robolectric.buildActivity(ActivitySettingAdvanced.class, intent).setup().get();
	}

	@Test
	public void switchesEventPushArmsAndFormatsTheSdCard() throws Exception {
		ActivitySettingAdvanced screen = open();
		Spinner push = (Spinner) screen.findViewById(R.id.spinPushEvent);
		Spinner defense = (Spinner) screen.findViewById(R.id.spinDefense);
		sent(17);
		sent(68);
		camera.reply(18, new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
		camera.reply(69, new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
		waitFor(() -> push.isEnabled() && defense.getSelectedItemPosition() == 1);
		assertEquals(0, push.getSelectedItemPosition());

		ActivitySettingVideoTest.pick(push, 1);
		assertArrayEquals(new byte[4], sent(13).data);
		assertArrayEquals(new byte[] {1, 0, 0, 0}, sent(15).data);
		ActivitySettingVideoTest.pick(defense, 0);
		assertArrayEquals(new byte[8], sent(66).data);

		screen.findViewById(R.id.btnFormatSDCard).performClick();
		assertEquals(screen.getString(R.string.tips_format_sdcard_confirm), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertArrayEquals(new byte[8], sent(39).data);
		camera.reply(40, new byte[8]);
		waitFor(() -> screen.getString(R.string.tips_format_succ).equals(dialogMessage()));
	}

	@Test
	public void deviceNumbersShowAsTheDeviceGivesThem() throws Exception {
		ActivitySettingAdvanced screen = open();
		Spinner environment = (Spinner) screen.findViewById(R.id.spinEnvironmentMode);
		sent(25);
		camera.reply(26, new byte[] {0, 0, 2, 0, 0, 0, 0, 0});
		waitFor(environment::isEnabled);
		assertEquals(0, environment.getSelectedItemPosition());
		ActivitySettingVideoTest.pick(environment, 2);
		assertArrayEquals(new byte[] {0, 4, 0, 0, 2, 0, 0, 0}, sent(23).data);

		screen.findViewById(R.id.btnFormatSDCard).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		sent(39);
		camera.reply(40, new byte[] {0, (byte) 0xFF, 0, 0, 0, 0, 0, 0});
		waitFor(() -> screen.getString(R.string.tips_format_no_support).equals(dialogMessage()));
	}

	@Test
	public void smsAlarmNumberIsActivatedWithTheCodeTheServerSends() throws Exception {
		server.addAccount("0911111111", "secret");
		server.addHost("0911111111", DID, "Garage", "1234", 0);
		ActivitySettingAdvanced screen = open();

		screen.findViewById(R.id.other_get_flow_the_verify).performClick();
		Dialog phone = ShadowDialog.getLatestDialog();
		((EditText) phone.findViewById(R.id.other_phone_verify)).setText("0912345678");
		phone.findViewById(R.id.btn_sent).performClick();
		waitFor(() -> screen.getString(R.string.verity_sent).equals(dialogMessage()));
		String code = server.lastSms("0912345678").replaceAll("\\D", "");

		enterCode(screen, "1234567");
		assertEquals(screen.getString(R.string.verfity_error), dialogMessage());
		enterCode(screen, code.equals("000000") ? "111111" : "000000");
		waitFor(() -> screen.getString(R.string.verfity_error).equals(dialogMessage()));
		assertEquals(View.GONE, screen.findViewById(R.id.layout_other2).getVisibility());
		enterCode(screen, code);
		waitFor(() -> screen.findViewById(R.id.layout_other2).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.yc_btnOK).getVisibility());
	}

	private static void enterCode(ActivitySettingAdvanced screen, String code) {
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.other_check_verify).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.other_verify_code)).setText(code);
		dialog.findViewById(R.id.btn_sent).performClick();
	}
}
