package net.cytania.mqtt;

import android.content.Context;

/** The install id that the app server gave this installation. */
public class InstallIdStore {
	public static final String defaultId = "0";
	private static final String PREFS = "install";

	public static String getInstallId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString(Constants.instIdKey, defaultId);
	}

	public static void saveInstallId(Context context, String id) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(Constants.instIdKey, id).apply();
	}
}
