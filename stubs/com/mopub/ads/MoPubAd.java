// Stand-in for the MoPub ads SDK: one ad per ad unit (banner, interstitial or rewarded video), in
// the shared stand-in shape (com.ixtenix.adstub.SimpleSdkAd); AdStubConfig no-fill switch "mopub".
// Request keywords are taken and not used.
package com.mopub.ads;

import android.content.Context;
import android.graphics.Color;

import com.ixtenix.adstub.SimpleSdkAd;

public class MoPubAd extends SimpleSdkAd {

    private String keywords;

    public MoPubAd(Context context, String adUnitId) {
        super(context, "mopub", "MoPub", Color.rgb(0x1e, 0x6b, 0x52), adUnitId);
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
