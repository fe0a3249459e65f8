// Stand-in for the Supersonic ads SDK: one ad per placement (interstitial or rewarded video), in
// the shared stand-in shape (com.ixtenix.adstub.SimpleSdkAd); AdStubConfig no-fill switch
// "supersonic".
package com.supersonic.ads;

import android.content.Context;
import android.graphics.Color;

import com.ixtenix.adstub.SimpleSdkAd;

public class SupersonicAd extends SimpleSdkAd {

    public SupersonicAd(Context context, String placement) {
        super(context, "supersonic", "Supersonic", Color.rgb(0x6a, 0x1b, 0x9a), placement);
    }
}
