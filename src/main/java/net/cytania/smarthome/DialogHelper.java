package net.cytania.smarthome;

import android.app.AlertDialog;
import android.content.Context;

/** The app's message dialogs. */
public class DialogHelper {
	public static void showMessage(Context context, CharSequence message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.btn_ok, null).show();
	}

	public static void showMessage(Context context, CharSequence title, CharSequence message,
			CharSequence button) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(button, null).show();
	}
}
