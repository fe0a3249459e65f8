// Stand-in for the Bee7 rewarded-video SDK: one ad per placement, in the shared stand-in shape
// (com.ixtenix.adstub.SimpleSdkAd), from the app's main or second reward slot; AdStubConfig no-fill
// switch "bee7".
package com.bee7.ads;

import android.content.Context;
import android.graphics.Color;

import com.ixtenix.adstub.SimpleSdkAd;

public class Bee7Ad extends SimpleSdkAd {

    public Bee7Ad(Context context, String placement, boolean secondSlot) {
        super(context, "bee7", secondSlot ? "Bee7 (2nd)" : "Bee7", Color.rgb(0x8d, 0x5a, 0x2b), placement);
    }
}
