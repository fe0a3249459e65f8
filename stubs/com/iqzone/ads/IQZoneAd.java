// Stand-in for the IQZone ads SDK: one ad per placement (banner, native ad, interstitial or
// rewarded video), in the shared stand-in shape (com.ixtenix.adstub.SimpleSdkAd); AdStubConfig
// no-fill switch "iqzone".
package com.iqzone.ads;

import android.content.Context;
import android.graphics.Color;

import com.ixtenix.adstub.SimpleSdkAd;

public class IQZoneAd extends SimpleSdkAd {

    public IQZoneAd(Context context, String placement) {
        super(context, "iqzone", "IQZone", Color.rgb(0xb7, 0x1c, 0x1c), placement);
    }
}
