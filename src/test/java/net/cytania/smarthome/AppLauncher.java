package net.cytania.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.cytania.mqtt.MqttInitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: the app server stand-in runs, ActivitySplash
 * is launched, the location permission is granted, the install registration
 * finishes, the screens it starts are started, and the splash delay passes. Prints the Activity reached and its texts.
 * Not a test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTestBase {
	@Test
	public void launch() throws Exception {
		String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
		Activity activity = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
		activity.onRequestPermissionsResult(13, location, new int[] {PackageManager.PERMISSION_GRANTED});
		MqttInitActivity install = waitForStart(activity, MqttInitActivity.class);
		waitFor(install::isFinishing);
		List<Activity> started = new ArrayList<>(List.of(activity, install));
		for (int round = 0; round < 20; round++) {
			Thread.sleep(50);
			shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
			for (Activity from : new ArrayList<>(started))
				for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;)
					if (next.getComponent() != null)
						started.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
								.asSubclass(Activity.class), next).setup().get());
		}
		for (Activity a : started)
			if (!a.isFinishing())
				activity = a;
		System.out.println("Activity reached: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
