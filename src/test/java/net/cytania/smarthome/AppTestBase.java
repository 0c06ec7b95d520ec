package net.cytania.smarthome;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import appserver.AppServer;

import java.util.function.BooleanSupplier;

import net.cytania.mqtt.Constants;
import net.cytania.mqtt.InstallIdStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app server stand-in once and points the app at it. */
public abstract class AppTestBase {
	protected static AppServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null)
			server = AppServer.start(0);
		Constants.apiUrl = server.url();
		Constants.apiUrlCn = server.url();
		wiflyhome.loginState = 0;
	}

	/** Runs what the last test left queued (ButterKnife re-enables its clicks there). */
	@After
	public void idleMainLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives this installation an id that the server knows. */
	protected static void install() {
		InstallIdStore.saveInstallId(RuntimeEnvironment.getApplication(), server.install());
	}

	/** The next Activity that an Activity started (a screen, not a system intent). */
	protected static Intent nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		while (next != null && next.getComponent() == null)
			next = shadowOf(from).getNextStartedActivity();
		return next;
	}

	/** Waits until an Activity starts the given screen, and starts it. */
	protected static <T extends Activity> T waitForStart(Activity from, Class<T> screen) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(from)) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, next[0]).setup().get();
	}

	/** The message of the dialog shown last. */
	protected static String dialogMessage() {
		if (ShadowAlertDialog.getLatestAlertDialog() == null)
			return null;
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Runs the main looper until the condition holds (calls to the server run on other threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
