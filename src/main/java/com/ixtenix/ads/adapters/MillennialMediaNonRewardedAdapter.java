/*
 * Loads and shows a full-page interstitial through the MMSDK library. fetch initializes the SDK
 * with the activity, sets the app info with the dcn as the site id, picks the id through MMType,
 * and starts loading a new InterstitialAd with this adapter as its listener. show then displays
 * the instance the last fetch created. Load results, show results, clicks and closes go to the
 * base-class callbacks, and a close is always reported as not rewarded. Leave-application and
 * expiry events are only logged. checkGridParams applies the same per-type field rules as the
 * banner adapter.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * MillennialMedia non-rewarded ad adapter implementation.
 *
 */
public class MillennialMediaNonRewardedAdapter extends FullpageAdapter<MillennialMediaNonRewardedAdapter.GridParams> implements InterstitialAd.InterstitialListener {

	private static final String TAG = "MillennialMediaNonRewardedAdapter";

	/**
	 * Uses the same selection rules as the banner types, with a different fixed test id and
	 * different fallback names. For example, NEXAGE_RTB with no placement gives firstlook_instl,
	 * or test_firstlook_instl in test mode.
	 */
	public enum MMType {
		MMEDIA {
			String getId(final MillennialMediaNonRewardedAdapter ad, final boolean testMode) {
				if (testMode) {
					return "28911";
				} else {
					return ad.getGridParams().placement;
				}
			}
		},
		MMEDIA_PREMIUM {
			String getId(final MillennialMediaNonRewardedAdapter ad, final boolean testMode) {
				if (testMode) {
					return "28911";
				} else {
					return ad.getGridParams().placement;
				}
			}
		},
		NEXAGE {
			String getId(final MillennialMediaNonRewardedAdapter ad, final boolean testMode) {
				if (ad.getGridParams().placement != null && !testMode) {
					return ad.getGridParams().placement;
				}
				return (testMode ? "test_" : "") + "interstitial";
			}
		},
		NEXAGE_RTB {
			String getId(final MillennialMediaNonRewardedAdapter ad, final boolean testMode) {
				if (ad.getGridParams().placement != null && !testMode) {
					return ad.getGridParams().placement;
				}
				return (testMode ? "test_" : "") + "firstlook_instl";
			}
		};

		abstract String getId(final MillennialMediaNonRewardedAdapter ad, final boolean testMode);
		/**
		 * Every type passes the dcn as the site id, even when it is null.
		 */
		String getNexageDCN(final MillennialMediaNonRewardedAdapter ad) { return ad.getGridParams().dcn; };
	}

	private MMType mmType;
	/**
	 * Replaced on each fetch. show uses whichever instance the last fetch created.
	 */
	private InterstitialAd mInterstitial;

	public MillennialMediaNonRewardedAdapter(final Context appContext, final String tag, O7AdType type , final MMType mmType) {
		super(appContext, tag, type);
		this.mmType = mmType;
	}

	@Override
	public void fetch(final Activity activity) {
		getLogger().debug("fetch()");
		try {
			// SDK setup and the app info come before the interstitial is created and loaded.
			MMSDK.initialize(activity);
			MMSDK.setAppInfo(new AppInfo()
					.setSiteId(mmType.getNexageDCN(this))
					.setCoppa(true));
			String id = mmType.getId(this, isTestMode());
			getLogger().debug("type: " + mmType + ", ID: " + id);
			if (isTestMode()) {
				MMLog.setLogLevel(2);
			} else {
				MMLog.setLogLevel(5);
			}
			mInterstitial = InterstitialAd.createInstance(id);
			mInterstitial.setListener(this);
			// The load result arrives later through onLoaded or onLoadFailed.
			mInterstitial.load(activity, null);
		} catch (Exception e) {
			// Any exception here is reported as a load failure with OTHER before it is logged.
			super.onAdLoadFailed(O7LoadStatus.OTHER);
			getLogger().error(TAG, "fetch()", e);
		}
	}

	@Override
	public void show(final Activity activity) {
		getLogger().debug("show()");
		try {
			// Expects an earlier fetch to have created mInterstitial. The outcome comes back
			// through onShown or onShowFailed.
			mInterstitial.show(activity);
		} catch (final MMException e) {
			// An MMException is only logged here. No show failure is passed to the base class from
			// this path.
			getLogger().error(TAG, "show()", e);
		}
	}

	@Override
	public void onLoaded(final InterstitialAd arg0) {
		getLogger().debug("onLoaded()");

		super.onAdLoadSuccess();
	}

	@Override
	public void onLoadFailed(final InterstitialAd arg0, final InterstitialAd.InterstitialErrorStatus err) {
		getLogger().debug("onLoadFailed()");

		// error code 5: no ads available
		super.onAdLoadFailed(err.getErrorCode() == 5 ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
	}

	@Override
	public void onShown(final InterstitialAd arg0) {
		getLogger().debug("onShown()");

		super.onAdShowSuccess();
	}

	@Override
	public void onShowFailed(final InterstitialAd arg0, final InterstitialAd.InterstitialErrorStatus err) {
		getLogger().debug("onShowFailed()");

		super.onAdShowFail();
	}

	@Override
	public void onClosed(final InterstitialAd arg0) {
		getLogger().debug("onClosed()");

		// Always false, because this adapter grants no reward on close.
		super.onAdClosed(false);
	}

	@Override
	public void onClicked(final InterstitialAd arg0) {
		getLogger().debug("onClicked()");

		super.onAdClicked();
	}

	@Override
	public void onAdLeftApplication(final InterstitialAd arg0) {
		getLogger().debug("onAdLeftApplication()");
	}

	@Override
	public void onExpired(final InterstitialAd arg0) {
		// Expiry is only logged. The base class is not told the loaded ad has expired.
		getLogger().debug("onExpired()");
	}

	/////////////////
	// Compatibility

	@Override
	public String getPlacementId() {
		return getGridParams().placement;
	}

	@Override
	public boolean checkGridParams() {
		// MMEDIA types need a placement, and NEXAGE types need a dcn. A NEXAGE placement may be
		// null because getId then falls back to a built name.
		if (mmType == MMType.MMEDIA || mmType == MMType.MMEDIA_PREMIUM) {
			if (getGridParams().placement == null) {
				return false;
			}
		} else if (mmType == MMType.NEXAGE || mmType == MMType.NEXAGE_RTB) {
			if (getGridParams().dcn == null) {
				return false;
			}
		}
		return true;
	}

	/////////////////
	// GridParams related

	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
		public String placement;
		public String dcn;

		public GridParams() {}

		public GridParams(final String placement, final String dcn) {
			this.placement = placement;
			this.dcn = dcn;
		}

		@Override
		protected String getParams() {
			// For example, placement=p1, dcn=d1. Unlike the banner params, there is a space after
			// the comma.
			return "placement=" + this.placement + ", dcn=" + this.dcn;
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
}
