package com.ixtenix.ads.configuration;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads part of the stored grid (file "jsonResponse"). Provider lists hold entries
 * "id" or "id:{json params}" in waterfall order; other grid keys are ignored.
 */
public class BaseConfig implements NonObfuscatable {

    private static final String TAG = "BaseConfig";
    public static final String GRID_FILE = "jsonResponse";

    /** Banner waterfall. */
    public List<String> adProviderPriority;
    /** Interstitial waterfall. */
    public List<String> fullPageAdProviders;
    /** Rewarded-video waterfall. */
    public List<String> adRewardsProviders;
    /** Seconds a banner stays before the banner waterfall runs again. */
    public int adRefreshInterval = 30;
    /** Seconds one adapter may take to answer a fetch before the next one is tried. */
    public int adLoadTimeout = 10;
    /** COPPA mode: null, "none" or "eval" (decide per user). */
    public String coppa;

    /** The stored grid's ads configuration; defaults (no providers) when no grid is stored. */
    public static BaseConfig load(Context context) {
        try {
            BaseConfig config = Util.JSONToObj(context, GRID_FILE, BaseConfig.class);
            if (config != null) {
                return config;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "no stored grid: " + e);
        }
        return new BaseConfig();
    }

    /** The grid entries for the type's waterfall; empty for types without one. */
    public List<String> getProviders(O7AdType adType) {
        List<String> list = adType == O7AdType.BANNER ? adProviderPriority
                : adType == O7AdType.INTERSTITIAL ? fullPageAdProviders
                : adType == O7AdType.REWARDED ? adRewardsProviders : null;
        return list == null ? new ArrayList<String>() : list;
    }
}
