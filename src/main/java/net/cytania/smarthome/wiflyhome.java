package net.cytania.smarthome;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.Locale;

import net.cytania.mqtt.InstallIdStore;

/**
 * The application: one static instance, and the app-wide state that the
 * screens share.
 */
public class wiflyhome extends Application {
	private static wiflyhome instance;

	/** 0: the cloud build; 1: the "Dev" build with its own tables. */
	public static int buildType = 0;
	public static int loginState = 0;
	public static int initState = 0;
	public static int runMode = 0;
	/** ISO country of the phone; "CN" selects the China server. */
	public static String countryCode = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		countryCode = Locale.getDefault().getCountry();
		startService(new Intent(this, AppStatusService.class));
	}

	public static wiflyhome getAppContext() {
		return instance;
	}

	/** The install is registered with the app server when it holds its own id. */
	public static boolean isMqttInitialized() {
		String id = InstallIdStore.getInstallId(instance);
		return id != null && !id.equals(InstallIdStore.defaultId);
	}

	/**
	 * True while the phone is on a camera's own access point: a Wi-Fi network
	 * with no validated internet, where no cloud call can get through.
	 */
	public static boolean isOnFetWifi() {
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
		return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				&& !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}
}
