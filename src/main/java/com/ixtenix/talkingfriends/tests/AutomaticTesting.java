/*
 * Reads and writes three string preferences naming the banner, interstitial and clip ad provider
 * chosen for manual testing, using the preference store returned by the ad manager's callback.
 * Reads fall back to "Grid defined" when a key has no value. The reset methods write that same
 * value back. The setters and resets return the boxed result of commit().
 */
package com.ixtenix.talkingfriends.tests;

import com.ixtenix.talkingfriends.ad.AdManager;

/**
 * Purpose
 * <p/>
 * The class sets the ad providers to be used for testing. If not selected the default is "Grid defined".
 */
public class AutomaticTesting {

	/**
	 * The fallback for reads and the value the reset methods store, so a reset key and a never-set
	 * key read the same.
	 */
	private static final String default_value = "Grid defined";

	/**
	 * Each key string here must match the one used by the matching setter and reset, or reads and
	 * writes go to different entries.
	 */
	public static String getSelectedBannerProvider() {
		return AdManager.getAdManagerCallback().getPreferences().getString("bannerProvidersManualList", default_value);
	}

	public String getSelectedInterstitialProvider() {
		return AdManager.getAdManagerCallback().getPreferences().getString("interstitialProvidersManualList", default_value);
	}

	public String getSelectedClipProvider() {
		return AdManager.getAdManagerCallback().getPreferences().getString("clipProvidersManualList", default_value);
	}

	/**
	 * commit() writes synchronously and reports whether the edit was stored; the boolean comes
	 * back boxed as a Boolean.
	 */
	public static Boolean setSelectedBannerProvider(String value) {
		return AdManager.getAdManagerCallback().getPreferences().edit().putString("bannerProvidersManualList", value).commit();
	}

	public static Boolean setSelectedInterstitialProvider(String value) {
		return AdManager.getAdManagerCallback().getPreferences().edit().putString("interstitialProvidersManualList", value).commit();
	}

	public static Boolean setSelectedClipProvider(String value) {
		return AdManager.getAdManagerCallback().getPreferences().edit().putString("clipProvidersManualList", value).commit();
	}

	public static Boolean resetSelectedBannerProvider(){
		return AdManager.getAdManagerCallback().getPreferences().edit().putString("bannerProvidersManualList", default_value).commit();
	}

	public static Boolean resetSelectedInterstitialProvider(){
		return AdManager.getAdManagerCallback().getPreferences().edit().putString("interstitialProvidersManualList", default_value).commit();
	}

	public static Boolean resetSelectedClipProvider(){
		return AdManager.getAdManagerCallback().getPreferences().edit().putString("clipProvidersManualList", default_value).commit();
	}
}
