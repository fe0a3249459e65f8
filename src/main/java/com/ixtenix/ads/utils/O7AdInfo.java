/*
 * Holds the limit-ad-tracking flag: refreshO7AdsInfo posts a read to the given handler, and
 * isLimitAdTrackingEnabled returns whatever value the last successful read stored.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixtenix.funnetworks.util.Logger;

/**
 * The limit-ad-tracking flag of the advertising id, refreshed on a background handler because the
 * advertising-id client blocks.
 */
public class O7AdInfo {

    private static final String TAG = "O7AdInfo";

    private final Handler handler;
    /**
     * Volatile, so a value written on the handler's thread is seen by callers on other threads; it
     * stays false until a read succeeds.
     */
    private volatile boolean limitAdTracking;

    public O7AdInfo(Handler handler) {
        this.handler = handler;
    }

    public void refreshO7AdsInfo(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    // On failure the earlier value is kept.
                    Logger.warning(TAG, "advertising id unavailable", e);
                }
            }
        });
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}
