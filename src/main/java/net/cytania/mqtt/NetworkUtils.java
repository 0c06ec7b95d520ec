package net.cytania.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Subscribes (1) or unsubscribes (0) one device's alarm push. */
	public static void startAsyncTask(Context context, String did, int onOff) {
		new SubPushTask(context, did, onOff).execute();
	}
}
