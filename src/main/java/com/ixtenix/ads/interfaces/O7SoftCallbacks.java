package com.ixtenix.ads.interfaces;

/**
 * Soft pause and resume of the game around a full-page ad: paused before the ad is shown, resumed
 * when it closes or fails to show.
 */
public interface O7SoftCallbacks {

    void softPause(O7AdInfo adInfo);

    void softResume(O7AdInfo adInfo);
}
