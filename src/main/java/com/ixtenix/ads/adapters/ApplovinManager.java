/*
 * Keeps one AppLovin SDK instance per SDK key, built on first request and then reused.
 */
package com.ixtenix.ads.adapters;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * One AppLovin SDK instance per SDK key, shared by the AppLovin adapters.
 */
public final class ApplovinManager {

    private static final Map<String, AppLovinSdk> INSTANCES = new HashMap<>();

    private ApplovinManager() {
    }

    /**
     * Synchronized so concurrent callers cannot build two instances for one key.
     */
    public static synchronized AppLovinSdk getInstance(BaseAdapter adapter, String sdkKey) {
        AppLovinSdk sdk = INSTANCES.get(sdkKey);
        if (sdk == null) {
            AppLovinSdkSettings settings = new AppLovinSdkSettings();
            // The test mode of the first adapter asking for a key decides verbose logging for
            // good.
            settings.setVerboseLogging(adapter.isTestMode());
            sdk = AppLovinSdk.getInstance(sdkKey, settings, adapter.getApplicationContext());
            INSTANCES.put(sdkKey, sdk);
        }
        return sdk;
    }
}
