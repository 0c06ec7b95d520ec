package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import net.cytania.mqtt.InstallIdStore;
import net.cytania.mqtt.MqttInitActivity;
import net.cytania.signin.country.CountryAdapter;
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
}
