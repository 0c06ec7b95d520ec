package net.cytania.smarthome;

import android.content.res.Resources;

/** Display names of the product type codes that QR labels and devices report. */
public class MessageTable {
	/** The name of a type code, or "" when the code is unknown. */
	public static String getMessage(String code) {
		Resources res = wiflyhome.getAppContext().getResources();
		String[] codes = res.getStringArray(R.array.message_table_codes);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code))
				return res.getStringArray(R.array.message_table_names)[i];
		}
		return "";
	}
}
