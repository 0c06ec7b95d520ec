package net.cytania.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import java.util.function.BooleanSupplier;

import net.cytania.mqtt.Constants;

import org.junit.Before;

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

	/** Runs the main looper until the condition holds (calls to the server run on other threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
