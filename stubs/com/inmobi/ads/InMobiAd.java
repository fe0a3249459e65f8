// Stand-in for the InMobi ads SDK: one ad per placement (banner, interstitial or rewarded video),
// in the shared stand-in shape (com.ixtenix.adstub.SimpleSdkAd); AdStubConfig no-fill switch
// "inmobi".
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;

import com.ixtenix.adstub.SimpleSdkAd;

public class InMobiAd extends SimpleSdkAd {

    public InMobiAd(Context context, String placement) {
        super(context, "inmobi", "InMobi", Color.rgb(0xc2, 0x4e, 0x00), placement);
    }
}
