package net.cytania.signin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.TextView;

import net.cytania.signin.model.User;
import net.cytania.signin.util.AppUtils;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.AppTestBase;
import net.cytania.smarthome.CameraDatabase;
import net.cytania.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account page and the password change, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AuthAccountScreensTest extends AppTestBase {
	private static int accounts;
	private String mobile;
	private ActivityMain main;

	@Before
	public void signedIn() throws Exception {
		install();
		mobile = "+86" + (13700000000L + ++accounts);
		server.addAccount(mobile, "secret");
		AppUtils.saveUser(new User(AppUtils.getInstallId(), mobile, "secret"));
		AppUtils.saveCookie(server.signIn(mobile));
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	private AuthChangePasswdActivity changePassword(String old, String next, String confirm) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_change_password);
		AuthChangePasswdActivity screen = waitForStart(main, AuthChangePasswdActivity.class);
		((EditText) screen.findViewById(R.id.et_old_password)).setText(old);
		((EditText) screen.findViewById(R.id.et_new_password)).setText(next);
		((EditText) screen.findViewById(R.id.et_password_confirm)).setText(confirm);
		screen.findViewById(R.id.btn_ok).performClick();
		return screen;
	}

	@Test
	public void changePasswordWithTheRightOldOne() throws Exception {
		AuthChangePasswdActivity screen = changePassword("secret", "better", "better");
		waitFor(screen::isFinishing);
		assertEquals(screen.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
		assertEquals("better", AppUtils.getPassword());
	}

	@Test
	public void changePasswordRefusesAWrongOldOneOrADifferentConfirmation() throws Exception {
		AuthChangePasswdActivity screen = changePassword("guess", "better", "better");
		waitFor(() -> screen.findViewById(R.id.btn_ok).isEnabled());
		assertEquals(screen.getString(R.string.txt_server_api_failed), dialogMessage());
		assertTrue(!screen.isFinishing());

		((EditText) screen.findViewById(R.id.et_old_password)).setText("secret");
		((EditText) screen.findViewById(R.id.et_password_confirm)).setText("bettor");
		screen.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> screen.getString(R.string.login_error_password_not_match).equals(dialogMessage()));
	}

	@Test
	public void accountPageShowsTheMobileAndLogsOut() throws Exception {
		ContentValues camera = new ContentValues();
		camera.put("dev_id1", CameraDatabase.encodeDevId("CYTA-000002-ABCDE"));
		camera.put("reserv4", 1);
		CameraDatabase db = new CameraDatabase(main);
		db.insertCameraIfAbsent("CYTA-000002-ABCDE", camera);

		shadowOf(main).clickMenuItem(R.id.menu_account);
		AuthMainActivity account = waitForStart(main, AuthMainActivity.class);
		assertEquals(mobile, ((TextView) account.findViewById(R.id.tv_phone_number)).getText().toString());
		account.findViewById(R.id.tv_logout).performClick();
		waitForStart(account, AuthLoginActivity.class);
		assertNull(AppUtils.loadUser());
		assertEquals(0, db.countCameras());
		db.close();
	}
}
