package com.ixtenix.funnetworks.util.agegate;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;

/**
 * Age gate values for the ad code.
 */
public class AgeGateUtil {

    /** The year of birth entered at the age gate, or -1 when unknown. */
    public static int getYearOfBirth(Activity activity) {
        return FunNetworks.getAgeGateYearOfBirth(activity);
    }
}
