package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Keeps the last advertising-id info, so that it can be read anywhere without a context and
 * without blocking; {@link #updateAdvertisingId(Activity)} refreshes it off the UI thread.
 */
public class AdvertisingIdUtils {

    private static final String TAG = "AdvertisingIdUtils";

    private static volatile AdvertisingIdClient.Info advertisingIdInfo;

    /** The cached info, or null before the first refresh has finished. */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo() {
        return advertisingIdInfo;
    }

    /** The cached advertising id, or null before the first refresh has finished. */
    public static String getAdvertisingId() {
        AdvertisingIdClient.Info info = advertisingIdInfo;
        return info == null ? null : info.getId();
    }

    public static void updateAdvertisingId(Activity activity) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    Logger.warning(TAG, "Advertising id unavailable", e);
                }
            }
        }, TAG).start();
    }
}
