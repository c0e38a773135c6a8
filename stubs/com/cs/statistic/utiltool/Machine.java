/*
 * Stand-in for the statistics SDK's device helpers (com.cs.statistic.utiltool.Machine): only the
 * two that the project calls.
 */
package com.cs.statistic.utiltool;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class Machine {
    /**
     * The language of the context's locale.
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * The SIM's country code, upper case when upperCase is true; null without telephony.
     */
    public static String getSimCountryIso(Context context, boolean upperCase) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        if (iso != null && upperCase) {
            iso = iso.toUpperCase(Locale.ENGLISH);
        }
        return iso;
    }
}
