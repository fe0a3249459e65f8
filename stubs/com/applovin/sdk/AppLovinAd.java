// Stand-in for AppLovin's AppLovinAd: a loaded ad handed to the listeners.
package com.applovin.sdk;

public interface AppLovinAd {

    /** Whether the creative is a video; the stand-in's ads are plain pages. */
    default boolean isVideoAd() {
        return false;
    }
}
