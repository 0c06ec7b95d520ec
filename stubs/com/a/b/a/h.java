/*
 * Stand-in for libphonenumber's PhoneNumberUtil under its shrunk name
 * (com.a.b.a.h): hands on to the served com.googlecode.libphonenumber.
 * a() = getInstance(), a(number, region) = parse, b(number) = getRegionCodeForNumber.
 */
package com.a.b.a;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class h {
	private static final h instance = new h();

	public static h a() {
		return instance;
	}

	public Phonenumber.PhoneNumber a(String number, String region) throws g {
		try {
			return PhoneNumberUtil.getInstance().parse(number, region);
		} catch (NumberParseException e) {
			throw new g(e.getMessage());
		}
	}

	public String b(Phonenumber.PhoneNumber number) {
		return PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
	}
}
