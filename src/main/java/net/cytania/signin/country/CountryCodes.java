package net.cytania.signin.country;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.TreeSet;

/** The countries of the dial-code spinner: ISO codes and, at the same index, dial codes. */
public class CountryCodes {
	public static final String[] codes = new TreeSet<String>(
			PhoneNumberUtil.getInstance().getSupportedRegions()).toArray(new String[0]);
	public static final String[] dialCodes = new String[codes.length];

	static {
		for (int i = 0; i < codes.length; i++)
			dialCodes[i] = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(codes[i]));
	}
}
