// Stand-in for the Smaato ads SDK: one ad per placement (banner, interstitial or rewarded video),
// in the shared stand-in shape (com.ixtenix.adstub.SimpleSdkAd); AdStubConfig no-fill switch
// "smaato".
package com.smaato.ads;

import android.content.Context;
import android.graphics.Color;

import com.ixtenix.adstub.SimpleSdkAd;

public class SmaatoAd extends SimpleSdkAd {

    public SmaatoAd(Context context, String placement) {
        super(context, "smaato", "Smaato", Color.rgb(0x00, 0x79, 0x6b), placement);
    }
}
