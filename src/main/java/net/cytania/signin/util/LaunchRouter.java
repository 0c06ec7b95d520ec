package net.cytania.signin.util;

/** A screen that the next start of the app is to open, if one is pending. */
public class LaunchRouter {
	private static final LaunchRouter instance = new LaunchRouter();

	public static LaunchRouter getInstance() {
		return instance;
	}

	/** Nothing in this app leaves a screen pending (no push opens one), so there is none. */
	public Class<?> getTargetActivity() {
		return null;
	}
}
