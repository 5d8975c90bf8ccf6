package com.dormevik.dormevik.Utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public class Format {
    /** The number formatted for display in the user's region, or the input when it cannot be formatted. */
    public static String phoneNumberOrInput(String phoneNumber, Context context) {
        if (phoneNumber == null) {
            return null;
        }
        String formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
        return formatted != null ? formatted : phoneNumber;
    }
}
