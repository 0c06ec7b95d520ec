package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import net.cytania.mqtt.InstallIdStore;
import net.cytania.mqtt.MqttInitActivity;
import net.cytania.signin.country.CountryAdapter;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.view.AuthLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest extends AppTestBase {
	private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};

	@Test
	public void freshInstallRegistersAndShowsLogin() throws Exception {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		assertEquals("1.0", ((TextView) splash.findViewById(R.id.splash)).getText().toString());
		assertEquals(13, shadowOf(splash).getLastRequestedPermission().requestCode);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		splash.onRequestPermissionsResult(13, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent init = shadowOf(splash).getNextStartedActivity();
		assertEquals(MqttInitActivity.class.getName(), init.getComponent().getClassName());
		MqttInitActivity mqtt = Robolectric.buildActivity(MqttInitActivity.class, init).setup().get();
		waitFor(mqtt::isFinishing);
		assertNotEquals(InstallIdStore.defaultId, InstallIdStore.getInstallId(splash));

		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AuthLoginActivity.class.getName(), next.getComponent().getClassName());
		AuthLoginActivity login = Robolectric.buildActivity(AuthLoginActivity.class, next).setup().get();
		Spinner countries = (Spinner) login.findViewById(R.id.spinner_code);
		assertTrue(countries.getAdapter() instanceof CountryAdapter);
	}

	@Test
	public void refusedPermissionOffersRetryAndQuitCloses() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		splash.onRequestPermissionsResult(13, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(splash.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	/** An account's saved sign-in (and cookie), and a splash that has passed its delay. */
	private ActivitySplash startSignedIn(String mobile, String password, String cookie) {
		install();
		AppUtils.putString("LOGIN_PHONE", mobile.substring(3));
		AppUtils.putString("LOGIN_COUNTRYCODE", "86");
		AppUtils.putString("LOGIN_PASSWORD", password);
		AppUtils.saveCookie(cookie != null ? cookie : server.signIn(mobile));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2500));
		return splash;
	}

	private static void addCamera(CameraDatabase db, String did, int reserv4) throws Exception {
		ContentValues values = new ContentValues();
		values.put("dev_id1", CameraDatabase.encodeDevId(did));
		values.put("reserv4", reserv4);
		db.insertCameraIfAbsent(did, values);
	}

	@Test
	public void savedCookieSyncsTheAccountsCameras() throws Exception {
		String mobile = "+8613600000001";
		CameraDatabase db = new CameraDatabase(RuntimeEnvironment.getApplication());
		addCamera(db, "CYTA-000011-AAAAA", 3);
		addCamera(db, "CYTA-000012-BBBBB", 1);
		server.addAccount(mobile, "secret");
		server.addHost(mobile, "CYTA-000011-AAAAA", "Hall", "p1", 1);
		server.addHost(mobile, "CYTA-000013-CCCCC", "Yard", "p3", 2);

		waitForStart(startSignedIn(mobile, "secret", null), ActivityMain.class);
		Cursor changed = db.queryCameraReserv4("CYTA-000011-AAAAA");
		assertEquals(1, changed.getInt(1));
		changed.close();
		assertNull(db.queryCameraReserv4("CYTA-000012-BBBBB"));
		Cursor added = db.queryCameraViewPwd("CYTA-000013-CCCCC");
		assertEquals("p3", CameraDatabase.decodeDevId(added.getString(added.getColumnIndexOrThrow("view_pwd"))));
		added.close();
		db.close();
	}

	@Test
	public void expiredCookieSignsInAgainWithTheSavedPassword() throws Exception {
		server.addAccount("+8613600000002", "secret");
		waitForStart(startSignedIn("+8613600000002", "secret", "expired"), ActivityMain.class);
		assertNotEquals("expired", AppUtils.getCookie());
	}

	@Test
	public void expiredCookieWithAWrongPasswordSignsOut() throws Exception {
		server.addAccount("+8613600000003", "secret");
		waitForStart(startSignedIn("+8613600000003", "changed", "expired"), AuthLoginActivity.class);
		assertEquals(AppUtils.defaultCookie, AppUtils.getCookie());
	}
}
