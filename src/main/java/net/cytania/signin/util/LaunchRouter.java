package net.cytania.signin.util;

/** A screen that the next start of the app is to open, if one is pending. */
public class LaunchRouter {
	private static final LaunchRouter instance = new LaunchRouter();
	private Class<?> targetActivity;

	public static LaunchRouter getInstance() {
		return instance;
	}

	public Class<?> getTargetActivity() {
		Class<?> target = targetActivity;
		targetActivity = null;
		return target;
	}
}
