package com.ixtenix.ads.utils.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.interfaces.O7AdType;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads entries of the debug menu, kept in the default shared preferences: the "debugMode" and
 * "adsInTestMode" boxes and one manual provider list per waterfall, which O7Ads reads.
 */
public final class AdsPreferenceUtil {

    /** Manual list value: the grid's waterfall as it is (the default). */
    public static final String GRID_DEFINED = "Grid defined";
    /** Manual list value: every registered adapter of the type, in registry order. */
    public static final String ALL_AVAILABLE = "All available";

    public enum ProvidersList {
        BANNERS("bannerProvidersManualList", O7AdType.BANNER, "Banner providers"),
        INTERSTITIALS("interstitialProvidersManualList", O7AdType.INTERSTITIAL, "Interstitial providers"),
        REWARDED_INTERSTITIALS("clipProvidersManualList", O7AdType.REWARDED, "Rewarded video providers");

        private final String key;
        private final O7AdType adType;
        private final String title;

        ProvidersList(String key, O7AdType adType, String title) {
            this.key = key;
            this.adType = adType;
            this.title = title;
        }
    }

    private AdsPreferenceUtil() {
    }

    public static boolean isAdsPreferenceChecked(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * The manual choice for the type's waterfall: {@link #GRID_DEFINED}, {@link #ALL_AVAILABLE}
     * or one adapter id.
     */
    public static String getManualProvider(Context context, O7AdType adType) {
        for (ProvidersList list : ProvidersList.values()) {
            if (list.adType == adType) {
                return PreferenceManager.getDefaultSharedPreferences(context).getString(list.key, GRID_DEFINED);
            }
        }
        return GRID_DEFINED;
    }

    /**
     * Adds to the category (the whole screen when it is absent) the ads check boxes the screen
     * lacks and a list of "Grid defined", "All available" and the registered adapter ids for each
     * given waterfall.
     */
    public static void setupProviderPreferenceList(PreferenceActivity activity, String categoryKey,
                                                   ProvidersList... lists) {
        Preference category = activity.findPreference(categoryKey);
        PreferenceGroup group = category instanceof PreferenceGroup ? (PreferenceGroup) category
                : activity.getPreferenceScreen();
        if (group == null) {
            PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
            activity.setPreferenceScreen(screen);
            group = screen;
        }
        addCheckBox(activity, group, "debugMode", "Ads debug mode");
        addCheckBox(activity, group, "adsInTestMode", "Ads in test mode");

        AdProvidersRegistry registry = O7Ads.getRegistry();
        for (ProvidersList list : lists) {
            List<String> ids = new ArrayList<>();
            ids.add(GRID_DEFINED);
            ids.add(ALL_AVAILABLE);
            if (registry != null) {
                ids.addAll(registry.getAdProvidersMap(list.adType).keySet());
            }
            CharSequence[] values = ids.toArray(new CharSequence[0]);
            ListPreference preference = new ListPreference(activity);
            preference.setKey(list.key);
            preference.setTitle(list.title);
            preference.setDialogTitle(list.title);
            preference.setEntries(values);
            preference.setEntryValues(values);
            preference.setDefaultValue(GRID_DEFINED);
            group.addPreference(preference);
            preference.setSummary(getManualProvider(activity, list.adType));
        }
    }

    private static void addCheckBox(PreferenceActivity activity, PreferenceGroup group, String key, String title) {
        if (activity.findPreference(key) != null) {
            return;
        }
        CheckBoxPreference box = new CheckBoxPreference(activity);
        box.setKey(key);
        box.setTitle(title);
        group.addPreference(box);
    }
}
