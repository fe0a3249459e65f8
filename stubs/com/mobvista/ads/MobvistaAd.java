// Stand-in for the Mobvista ads SDK: one ad per placement (native banner, interstitial or rewarded
// video), in the shared stand-in shape (com.ixtenix.adstub.SimpleSdkAd); AdStubConfig no-fill
// switch "mobvista".
package com.mobvista.ads;

import android.content.Context;
import android.graphics.Color;

import com.ixtenix.adstub.SimpleSdkAd;

public class MobvistaAd extends SimpleSdkAd {

    public MobvistaAd(Context context, String placement) {
        super(context, "mobvista", "Mobvista", Color.rgb(0x0d, 0x47, 0xa1), placement);
    }
}
