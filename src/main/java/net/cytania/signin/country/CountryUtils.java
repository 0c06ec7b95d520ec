/*
 * Guesses the user's country as an upper-case ISO region code. It tries the phone number stored on
 * the SIM first, then the mobile network's country, then the device locale. It can also render a
 * code as a country name.
 */
package net.cytania.signin.country;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * @description detect the user's country and get country names
 * <p/>
 */
public class CountryUtils {


    public static String detectCountry(Context ctx) {
        String countryCode = null;
        TelephonyManager tm = null;

        // Without READ_PHONE_STATE, tm stays null, both telephony steps are skipped and the locale
        // decides.
        if (ctx.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        }

        // try to get country from the sim card's phone number
        if (tm != null) {
            String number = tm.getLine1Number();
            Log.d("jdoe", "getCountryRegionFromPhone: number=" + number);
            // The pattern ^0*$ rejects numbers made only of zeros.
            if (!TextUtils.isEmpty(number) && !number.matches("^0*$")) {
                countryCode = regionFromNumber(number);
            }
        }

        // if failed try to get country with other method
        if (countryCode == null) {
            // When the network country is empty or unavailable, the country of the configuration
            // locale is used.
            countryCode = tm != null ? tm.getNetworkCountryIso() : null;
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = ctx.getResources().getConfiguration().locale.getCountry();
            }
        }
        // Network ISO codes can be lower case, so the result is upper-cased; for example "de"
        // becomes "DE".
        return countryCode != null ? countryCode.toUpperCase() : null;
    }

    /**
     * getDisplayCountry() with no argument names the country in the default locale, not in
     * English, and gives back the code itself when it has no name for it.
     */
    public static String countryName(String isoCode) {
        return new Locale("en", isoCode).getDisplayCountry();
    }

    /**
     * @return country region(iso code) from phone number
     */
    private static String regionFromNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        String region;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // With a null default region, libphonenumber parses only numbers in international "+"
            // form. A local-format number throws, this returns null, and detectCountry falls back.
            region = phoneUtil.getRegionCodeForNumber(phoneUtil.parse(phoneNumber, null));
            if (region == null) {
                return null;
            }
        } catch (NumberParseException e) {
            return null;
        }
        return region;
    }

}
