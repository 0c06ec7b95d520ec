package net.cytania.smarthome;

import android.content.Context;
import android.widget.Toast;

/** A short error message at the bottom of the screen. */
public class ErrorToast {
	public static void show(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
