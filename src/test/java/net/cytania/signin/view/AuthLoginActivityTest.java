package net.cytania.signin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import net.cytania.signin.country.CountryAdapter;
import net.cytania.signin.util.AppUtils;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.AppTestBase;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthLoginActivityTest extends AppTestBase {
	private static final String MOBILE = "+8613800000001";
	private AuthLoginActivity login;

	@Before
	public void setUp() throws Exception {
		install();
		server.addAccount(MOBILE, "secret");
		login = Robolectric.buildActivity(AuthLoginActivity.class).setup().get();
		((Spinner) login.findViewById(R.id.spinner_code)).setSelection(CountryAdapter.indexOfCode("CN"));
		shadowOf(login.getMainLooper()).idle();
	}

	private void signIn(String mobile, String password) {
		((EditText) login.findViewById(R.id.et_login_mobile)).setText(mobile);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void signInSavesAccountAndListsItsCameras() throws Exception {
		server.addHost(MOBILE, "CYTA-000001-ABCDE", "Front door", "campass", 1);
		signIn("013800000001", "secret");
		ActivityMain main = waitForStart(login, ActivityMain.class);
		assertNotEquals(AppUtils.defaultCookie, AppUtils.getCookie());
		assertEquals("13800000001", AppUtils.getMobile());
		assertEquals("Front door", ((CameraConnection) ((ListView) main.findViewById(R.id.lv_cameras)).getAdapter().getItem(0)).username);
	}

	@Test
	public void wrongPasswordShowsTheFailure() throws Exception {
		signIn("13800000001", "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(login.getString(R.string.txt_login_failed), dialogMessage());
		assertEquals(AppUtils.defaultCookie, AppUtils.getCookie());
	}

	@Test
	public void shortMobileIsRefusedBeforeSending() {
		signIn("12345", "secret");
		// refused at once, with no call to the server
		assertEquals(login.getString(R.string.login_error), dialogMessage());
	}

	@Test
	public void forgotPasswordShowsTheServersAnswer() throws Exception {
		((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000001");
		login.findViewById(R.id.tv_forget_password).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> dialogMessage().equals("A new password has been sent to " + MOBILE));
		assertTrue(server.lastSms(MOBILE).startsWith("Your new password is"));
		assertTrue(!login.isFinishing());
	}
}
