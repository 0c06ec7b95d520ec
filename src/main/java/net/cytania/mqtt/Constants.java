package net.cytania.mqtt;

/** The app server's address, the request keys and the install broadcast. */
public class Constants {
	/** The app server; a setting (system property smarthome.apiUrl), this machine by default. */
	public static String apiUrl = System.getProperty("smarthome.apiUrl", "http://localhost:8086");
	/** The server for phones in China; the same setting unless smarthome.apiUrlCn is given. */
	public static String apiUrlCn = System.getProperty("smarthome.apiUrlCn", apiUrl);
	public static final int timeout = 10000;
	public static final String propertiesFile = "app.properties";
	public static final String startAction = "net.cytania.mqtt.INSTALLED";

	public static final String retKey = "ret";
	public static final String instIdKey = "InstID";
	public static final String deviceIdKey = "DID";
	public static final String pushTypeKey = "pushType";
	public static final String appNameKey = "appName";
	public static final String appVersionKey = "appVersion";
	public static final String mobileTypeKey = "mobileType";
	public static final String timezoneKey = "timezone";
	public static final String localeKey = "locale";
	public static final String passwordKey = "password";
	public static final String mobileIdKey = "mobileID";
	public static final String pkgNameKey = "pkgName";
}
