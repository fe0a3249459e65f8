// Stand-in for Facebook Audience Network's NativeAd: one native ad of a NativeAdsManager.
package com.facebook.ads;

public class NativeAd implements Ad {

    private final String placementId;

    NativeAd(String placementId) {
        this.placementId = placementId;
    }
}
