package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * Whether the user's age and gender from the age gate may be handed to ad networks: only for a
 * user allowed 13+ ad positions (age gate passed, ad tracking on), and only when the value is
 * known.
 */
public class AgeGenderCheckHelper {

    public static boolean canPassAge(Activity activity) {
        return BaseAdManager.canUseOver13AdPositions() && BaseAdManager.getAgeGateYearOfBirth(activity) > 0;
    }

    /** Gender ids: 1 male, 2 female; 0 (other or not given) is not passed. */
    public static boolean canPassGender(Activity activity) {
        int gender = BaseAdManager.getAgeGateUserGender(activity);
        return BaseAdManager.canUseOver13AdPositions() && (gender == 1 || gender == 2);
    }
}
