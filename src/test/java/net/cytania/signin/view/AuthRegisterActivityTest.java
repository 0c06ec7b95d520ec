package net.cytania.signin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;

import net.cytania.signin.country.CountryAdapter;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.AppTestBase;
import net.cytania.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthRegisterActivityTest extends AppTestBase {
	private static int accounts;
	private String mobile;
	private AuthRegisterActivity register;

	@Before
	public void setUp() throws Exception {
		install();
		AuthLoginActivity login = Robolectric.buildActivity(AuthLoginActivity.class).setup().get();
		login.findViewById(R.id.tv_signup).performClick();
		register = waitForStart(login, AuthRegisterActivity.class);
		((Spinner) register.findViewById(R.id.spinner)).setSelection(CountryAdapter.indexOfCode("CN"));
		shadowOf(register.getMainLooper()).idle();
		type(register, R.id.et_login_username, "Li Lei");
		mobile = String.valueOf(13900000000L + ++accounts);
		type(register, R.id.et_login_mobile, mobile);
		type(register, R.id.et_login_password, "secret");
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private AuthRegisterVerifyActivity signUp() throws Exception {
		type(register, R.id.et_login_password_confirm, "secret");
		register.findViewById(R.id.btn_register).performClick();
		return waitForStart(register, AuthRegisterVerifyActivity.class);
	}

	private String code() {
		return server.lastSms("+86" + mobile).replaceAll("\\D", "");
	}

	@Test
	public void signUpAndTheRightCodeOpenTheMainScreen() throws Exception {
		AuthRegisterVerifyActivity verify = signUp();
		type(verify, R.id.et_code, code());
		verify.findViewById(R.id.btn_ok).performClick();
		waitForStart(verify, ActivityMain.class);
	}

	@Test
	public void thirdWrongCodeClosesTheScreen() throws Exception {
		AuthRegisterVerifyActivity verify = signUp();
		String wrong = code().equals("000000") ? "111111" : "000000";
		for (int i = 1; i <= 3; i++) {
			type(verify, R.id.et_code, wrong);
			verify.findViewById(R.id.btn_ok).performClick();
			waitFor(() -> verify.findViewById(R.id.btn_ok).isEnabled() || verify.isFinishing()
					|| verify.getString(R.string.try_limit_error).equals(dialogMessage()));
		}
		assertEquals(verify.getString(R.string.try_limit_error), dialogMessage());
		shadowOf(verify.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(verify.isFinishing());
	}

	@Test
	public void differentConfirmationIsRefusedBeforeSending() {
		type(register, R.id.et_login_password_confirm, "other");
		register.findViewById(R.id.btn_register).performClick();
		assertEquals(register.getString(R.string.login_error_password_not_match), dialogMessage());
	}

	@Test
	public void sendAgainGetsANewCodeAndCountsDown() throws Exception {
		AuthRegisterVerifyActivity verify = signUp();
		String first = server.lastSms("+86" + mobile);
		shadowOf(verify.getMainLooper()).idleFor(Duration.ofSeconds(91));
		Button send = (Button) verify.findViewById(R.id.btn_request_verify_code);
		send.performClick();
		waitFor(() -> !first.equals(server.lastSms("+86" + mobile)));
		shadowOf(verify.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("89", send.getText().toString());
		assertNotEquals(first, server.lastSms("+86" + mobile));
	}
}
