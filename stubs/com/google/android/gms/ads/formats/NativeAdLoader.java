// Stand-in for Google Mobile Ads' native ad loader, in the shared stand-in shape
// (com.ixtenix.adstub.SimpleSdkAd) under AdStubConfig's admob switch; the request is not used.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.ads.AdRequest;
import com.ixtenix.adstub.AdStubConfig;
import com.ixtenix.adstub.SimpleSdkAd;

public class NativeAdLoader extends SimpleSdkAd {

    public NativeAdLoader(Context context, String adUnitId) {
        super(context, AdStubConfig.ADMOB, "AdMob native", Color.rgb(0x1a, 0x73, 0xe8), adUnitId);
    }

    public void loadAd(AdRequest request) {
        load();
    }
}
