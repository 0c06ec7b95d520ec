package net.cytania.smarthome;

/** Base64 without line breaks, as the camera table stores its ids. */
public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data, int offset, int length) {
		return android.util.Base64.decode(data, offset, length, android.util.Base64.NO_WRAP);
	}
}
