/*
 * Abstract base whose constructor ignores its three arguments and only sets the shared library's
 * global version string and free build name.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;

abstract class CommonAdManager {
    
    CommonAdManager(AdInterfaces.AdManagerCallback adManagerCallback, int screenWidth,
                    int screenDensity) {
        FunNetworks.LIBRARY_VERSION = "12.9.9";
        FunNetworks.setBuild("free");
    }
    
    public static void setAgeGateUserGender(Activity activity, int userGender) {
    
    }
}
