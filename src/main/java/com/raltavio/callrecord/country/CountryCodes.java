/*
 * Maps an ISO region code to its international dial prefix using libphonenumber's metadata.
 */
package com.raltavio.callrecord.country;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Dial codes by ISO country code, from libphonenumber's table.
 */
public class CountryCodes {

    /**
     * "IN" gives "+91"; an unknown code gives null.
     */
    public static String getDialCode(String iso) {
        // libphonenumber returns 0 for an unknown or unsupported region, and that 0 is what
        // produces null.
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso);
        return code == 0 ? null : "+" + code;
    }
}
