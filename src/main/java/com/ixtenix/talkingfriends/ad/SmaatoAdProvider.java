package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.adstub.SimpleSdkAd;
import com.ixtenix.talkingfriends.SmaatoManager;
import com.smaato.ads.SmaatoAd;

/**
 * Smaato banners at one of the SmaatoManager positions (the 13+ one needs 13+ positions); the grid
 * gives the ad space id as placement.
 */
public class SmaatoAdProvider extends SimpleSdkAdProvider {

    public SmaatoAdProvider(AdManager adManager, int width, String position) {
        super(adManager, width, position, SmaatoManager.SMAATO_13PLUS.equals(position));
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new SmaatoAd(activity, placement);
    }

    /** Smaato is not in the banner list; the numbers the new ad system gives its positions. */
    @Override
    public int getFingerPrint() {
        return is13plus ? 61 : SmaatoManager.SMAATO_2ND.equals(name) ? 60 : 52;
    }
}
