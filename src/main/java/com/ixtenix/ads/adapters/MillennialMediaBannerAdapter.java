/*
 * Loads an inline banner through the MMSDK library into a FrameLayout that getView returns. MMType
 * decides which ad id is requested, and every type passes the dcn as the site id. fetch
 * initializes the SDK, builds a new container and InlineAd, sets the app info, picks a size from
 * the adapter width and sends the request. The adapter is its own InlineAd listener. Request
 * results and clicks go to the base-class callbacks, and the other banner events are only logged.
 * checkGridParams decides which field each type requires.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Adapter for MillennialMedia.
 *
 */
public class MillennialMediaBannerAdapter extends BannerAdapter<MillennialMediaBannerAdapter.GridParams>
implements InlineAd.InlineListener {
	private static final String TAG = "MillennialMediaBannerAdapter";

	/**
	 * Each constant picks the id the InlineAd is created with. MMEDIA and MMEDIA_PREMIUM use a
	 * fixed test id in test mode and the placement otherwise. NEXAGE and NEXAGE_RTB use the
	 * placement only when it is set and test mode is off. Otherwise they build a name, e.g. NEXAGE
	 * gives header, or test_header in test mode.
	 */
	public enum MMType {
		MMEDIA {
			String getId(final MillennialMediaBannerAdapter ad, final boolean testMode) {
				if (testMode) {
					return "28913";
				} else {
					return ad.getGridParams().placement;
				}
			}
		},
		MMEDIA_PREMIUM {
			String getId(final MillennialMediaBannerAdapter ad, final boolean testMode) {
				if (testMode) {
					return "28913";
				} else {
					return ad.getGridParams().placement;
				}
			}
		},
		NEXAGE {
			String getId(final MillennialMediaBannerAdapter ad, final boolean testMode) {
				if (ad.getGridParams().placement != null && !testMode) {
					return ad.getGridParams().placement;
				}
				return (testMode ? "test_" : "") + "header";
			}
		},


		NEXAGE_RTB {
			String getId(final MillennialMediaBannerAdapter ad, final boolean testMode) {
				if (ad.getGridParams().placement != null && !testMode) {
					return ad.getGridParams().placement;
				}
				return (testMode ? "test_" : "") + "firstlook";
			}
		};

		abstract String getId(final MillennialMediaBannerAdapter ad, final boolean testMode);
		/**
		 * Every type passes the dcn as the site id, even when it is null.
		 */
		String getNexageDCN(final MillennialMediaBannerAdapter ad) { return ad.getGridParams().dcn; };
	}

	private final MMType type;
	/**
	 * Replaced on every fetch. getView returns null until the first fetch has run.
	 */
	private ViewGroup container;
	private InlineAd adView;

	public MillennialMediaBannerAdapter(final Context appContext, final String tag, final O7AdType adType, final MMType type) {
		super(appContext, tag, adType);
		this.type = type;
	}

	@Override
	public View getView() {
		return this.container;
	}

	@Override
	public void fetch(final Activity activity) {
		try {
			if (isTestMode()) {
				MMLog.setLogLevel(2);
			} else {
				MMLog.setLogLevel(5);
			}

			MMSDK.initialize(activity.getApplication());

			container = new FrameLayout(activity);
			// Passes the new container to createInstance, which ties the ad to the view that
			// getView returns.
			adView = InlineAd.createInstance(type.getId(this, isTestMode()), container);
			adView.setListener(this);

			// The app info is set after the ad is created but before the request, and it sends
			// setCoppa(true) on every fetch.
			MMSDK.setAppInfo(new AppInfo()
					.setSiteId(type.getNexageDCN(this))
					.setCoppa(true));

			InlineAd.AdSize size = InlineAd.AdSize.BANNER;
			// A width of 728 or more selects LEADERBOARD. For example, a width of 800 gives
			// LEADERBOARD and a width of 320 keeps BANNER.
			if (MillennialMediaBannerAdapter.this.getWidth() >= 728) {
				size = InlineAd.AdSize.LEADERBOARD;
			}

			adView.request(new InlineAd.InlineAdMetadata().setAdSize(size));
		} catch (Exception e) {
			getLogger().error(TAG, "fetch()", e);
			super.onAdLoadFailed(O7LoadStatus.OTHER);
		}
	}

	@Override
	public void onRequestSucceeded(final InlineAd arg0) {
		getLogger().debug("onRequestSucceeded()");

		super.onAdLoadSuccess();
	}

	@Override
	public void onRequestFailed(final InlineAd arg0, final InlineAd.InlineErrorStatus err) {
		getLogger().debug("onRequestFailed(), err=" + err.getDescription());

		// error code 5: no ads available
		if (err.getErrorCode() != 5) {
			super.onAdLoadFailed(O7LoadStatus.OTHER);
		} else {
			super.onAdLoadFailed(O7LoadStatus.NO_FILL);
		}
	}

	@Override
	public void onClicked(final InlineAd arg0) {
		getLogger().debug("onClicked()");

		super.onAdClicked();
	}

	@Override
	public void onResize(final InlineAd arg0, final int arg1, final int arg2) {
		// Resize, expand, collapse and leave-application events are only logged and reach no
		// base-class callback.
		getLogger().debug("onResize()");
	}

	@Override
	public void onResized(final InlineAd arg0, final int arg1, final int arg2,
			final boolean arg3) {
		getLogger().debug("onResized()");
	}

	@Override
	public void onExpanded(final InlineAd arg0) {
		getLogger().debug("onExpanded()");
	}

	@Override
	public void onCollapsed(final InlineAd arg0) {
		getLogger().debug("onCollapsed()");
	}

	@Override
	public void onAdLeftApplication(final InlineAd arg0) {
		getLogger().debug("onAdLeftApplication()");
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
		if (type == MMType.MMEDIA || type == MMType.MMEDIA_PREMIUM) {
			if (getGridParams().placement == null) {
				return false;
			}
		} else if (type == MMType.NEXAGE || type == MMType.NEXAGE_RTB) {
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

		public GridParams(final String placement, final String dcn) {
			this.placement = placement;
			this.dcn = dcn;
		}

		public GridParams() {}

		@Override
		protected String getParams() {
			// For example, placement=p1,dcn=null when dcn is unset.
			return "placement="+placement+",dcn="+dcn;
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
}
