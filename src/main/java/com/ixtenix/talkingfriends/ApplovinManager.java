/*
 * Keeps AppLovin SDK objects in a static map keyed by SDK key. Each object is built on the first
 * request for its key, with settings from that caller's callback, and every later caller with the
 * same key gets the same object.
 */
package com.ixtenix.talkingfriends;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One AppLovin SDK instance per SDK key, shared by the old AppLovin interstitial and clips.
 */
public class ApplovinManager {

    private static final Map<String, AppLovinSdk> instances = new HashMap<String, AppLovinSdk>();

    /**
     * Synchronized on the class, so two threads asking for a new key cannot both build and store
     * an SDK. Debug mode is read only when an entry is created. The SDK gets the application
     * context because the map keeps it for the life of the process.
     */
    public static synchronized AppLovinSdk getInstance(BaseAdManager.AdManagerCallback callback, String sdkKey) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            AppLovinSdkSettings settings = new AppLovinSdkSettings();
            settings.setVerboseLogging(callback.isInDebugMode());
            sdk = AppLovinSdk.getInstance(sdkKey, settings, callback.getActivity().getApplicationContext());
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }
}
