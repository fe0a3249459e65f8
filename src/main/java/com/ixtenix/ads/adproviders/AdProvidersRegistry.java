/*
 * Keeps, for each ad type, a map of ad adapters keyed by string, and passes activity resume and
 * pause on to those adapters. The constructor creates one case-insensitive map for each of six ad
 * types. Callers get a map through getAdProvidersMap and fill it themselves. The shared O7AdInfo
 * is refreshed on each resume.
 */
package com.ixtenix.ads.adproviders;

import android.app.Activity;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.O7AdInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AdProvidersRegistry {

    private final Map<O7AdType, Map<String, BaseAdapter>> mAdProvidersRegistry = new HashMap<>();
    private O7AdInfo o7AdInfo;

    public AdProvidersRegistry() {
        o7AdInfo = new O7AdInfo(HandlerFactory.createHandler(O7AdInfo.class));

        // With case-insensitive order, keys that differ only in case, such as "Vungle" and
        // "vungle", are the same entry. Adapters are iterated alphabetically, ignoring case.
        mAdProvidersRegistry.put(O7AdType.INTERSTITIAL, new TreeMap<String, BaseAdapter>(
                String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.REWARDED, new TreeMap<String, BaseAdapter>(
                String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.BANNER, new TreeMap<String, BaseAdapter>(
                String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.FLOATER, new TreeMap<String, BaseAdapter>(
                String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.NATIVE_AD, new TreeMap<String, BaseAdapter>(
                String.CASE_INSENSITIVE_ORDER));
        mAdProvidersRegistry.put(O7AdType.GAME_AD_INLINE_BANNER, new TreeMap<String, BaseAdapter>(
                String.CASE_INSENSITIVE_ORDER));
    }

    public Map<String, BaseAdapter> getAdProvidersMap(O7AdType adType) {
        // Returns null for any type that is not among the six put in the constructor.
        return mAdProvidersRegistry.get(adType);
    }

    public O7AdInfo getO7AdInfo() {
        return o7AdInfo;
    }

    public void onResume(Activity activity) {
        // Only resume refreshes the ad info, and it does so before any adapter is notified; pause
        // leaves the info unchanged.
        o7AdInfo.refreshO7AdsInfo(activity.getApplicationContext());

        // notify all AdProviders that activity is being resumed
        for (Map<String, BaseAdapter> adProvidersMap : mAdProvidersRegistry.values()) {
            for (BaseAdapter baseAdapter : adProvidersMap.values()) {
                // Adapters whose setup is not done are skipped. The order across ad types follows
                // the HashMap and is unspecified.
                if (baseAdapter.isSetupDone()) {
                    baseAdapter.onResume(activity);
                }
            }
        }
    }

    public void onPause(Activity activity) {
        // notify all AdProviders that activity is being paused
        for (Map<String, BaseAdapter> adProvidersMap : mAdProvidersRegistry.values()) {
            for (BaseAdapter baseAdapter : adProvidersMap.values()) {
                if (baseAdapter.isSetupDone()) {
                    baseAdapter.onPause(activity);
                }
            }
        }
    }
}
