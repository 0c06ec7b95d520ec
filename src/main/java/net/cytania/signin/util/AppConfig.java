package net.cytania.signin.util;

public class AppConfig {
	/** Whether a camera is bound to the account through the verify screen. */
	public static boolean enabled = true;
}
