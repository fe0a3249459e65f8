package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The user's country as kept in the "prefs" preferences: the grid's switch "sCCO" (pC, default
 * true) allows sending it, "cC" is the code the grid reported (uD.cC), and "ccUserOverride" is the
 * code the user picked, which wins.
 */
public class CountryManager {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static boolean isCountryCodeOverrideEnabled(Context context) {
        return prefs(context).getBoolean("sCCO", true);
    }

    /** The user's pick, else the grid's code, else null. */
    public static String getCountryCode(Context context) {
        SharedPreferences prefs = prefs(context);
        String picked = prefs.getString("ccUserOverride", null);
        return !TextUtils.isEmpty(picked) ? picked : prefs.getString("cC", null);
    }
}
