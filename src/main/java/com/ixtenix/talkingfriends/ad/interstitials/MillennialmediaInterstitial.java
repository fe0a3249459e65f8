/*
 * Adapts the Millennial Media SDK interstitial to the app's interstitial provider contract, in
 * four flavors chosen by MMType. init checks that a non-test ad id can be resolved. fetchAd
 * initializes the SDK, creates an InterstitialAd for the id and loads it with this object as
 * listener, and the SDK's onLoaded and onLoadFailed callbacks report back through adLoaded and
 * adFailed. showAd and haveAd read the interstitial field that only fetchAd assigns, so a fetch
 * must come first. The adShown counter allows one display per instance, and newInstance yields a
 * fresh object with the same grid params for the next round.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class MillennialmediaInterstitial extends BaseInterstitial.BaseAd<MillennialmediaInterstitial.GridParams>
        implements BaseInterstitial.Ads, InterstitialAd.InterstitialListener {

    private final static String TAG = "MillennialmediaInterstitial";

    private final MMType type;

    /**
     * Null until fetchAd runs, and replaced by a new SDK instance on every fetch.
     */
    InterstitialAd interstitial;
    private Interstitial mInterstitial;

    /**
     * Per-placement overrides from the grid config: outside test mode a non-null placement
     * replaces the built-in ad id, and a non-null dcn replaces the site id for every type. With
     * placement "abc" and no dcn, getParams renders "placement=abc,dcn=null".
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        public String placement;
        public String dcn;

        @Override
        protected String getParams() {
            return "placement=" + this.placement + ",dcn=" + this.dcn;
        }
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // Same Interstitial and type, and copied grid params, so the new instance resolves the
        // same ids as this one.
        MillennialmediaInterstitial mm = new MillennialmediaInterstitial(mInterstitial, type);

        return mm.copyGridParams(this);
    }

    /**
     * analyticsName serves both as the provider name reported by getName and in the missing-id
     * message thrown by init.
     */
    public enum MMType {
        MMEDIA("MMAds"), MMEDIA_PREMIUM("MMAds-premium"), NEXAGE("NexageAds"), NEXAGE_RTB("NexageAds-RTB");

        private String analyticsName;

        MMType(String analyticsName) {
            this.analyticsName = analyticsName;
        }

        /**
         * Test mode skips the grid placement entirely. Example for NEXAGE with
         * interstitialPosition "pos": test mode gives "test_pos", otherwise "pos" unless a
         * placement is set; a null position gives null in both modes. Both MMEDIA types share the
         * same test id.
         */
        String getId(MillennialmediaInterstitial caller, boolean isTestMode) {
            if (!isTestMode) {
                String placement = caller.getGridParams().placement;
                if (placement != null)
                    return placement;
            }

            switch (this) {
                case MMEDIA:
                    return isTestMode ? AdParams.MillennialMedia.testInterstitialID : AdParams.MillennialMedia.interstitialID;
                case MMEDIA_PREMIUM:
                    return isTestMode ? AdParams.MillennialMedia.testInterstitialID : AdParams.MillennialMedia.interstitialIDPremium;
                case NEXAGE:
                    return AdParams.Nexage.interstitialPosition == null ? null : (isTestMode ? "test_" : "") + AdParams.Nexage.interstitialPosition;
                case NEXAGE_RTB:
                    return AdParams.Nexage.interstitialRTBPosition == null ? null : (isTestMode ? "test_" : "") + AdParams.Nexage.interstitialRTBPosition;
            }

            return null;
        }

        /**
         * A grid dcn wins for any type; without one, only the two Nexage types fall back to
         * AdParams.Nexage.DCN, and the MMEDIA types get a null site id.
         */
        String getNexageDCN(MillennialmediaInterstitial caller) {
            String dcn = caller.getGridParams().dcn;
            if (dcn != null)
                return dcn;

            switch (this) {
                case NEXAGE:
                case NEXAGE_RTB:
                    return AdParams.Nexage.DCN;
            }

            return null;
        }
    }

    public MillennialmediaInterstitial(Interstitial caller, MMType type) {
        // Binds the inner BaseAd to the given Interstitial as its enclosing instance; the same
        // object is kept in mInterstitial for its callback and test-mode flag.
        caller.super();
        mInterstitial = caller;
        this.type = type;
    }

    @Override
    public void init() {
        super.init();

        // Checked with test mode forced off, so a missing production id fails here even when test
        // mode would supply one.
        String id = type.getId(this, false);
        if (id == null) {
            throw new MissingAdProviderIdException("WARNING: Missing " + type.analyticsName + " interstitial id");
        }
    }

    @Override
    public void fetchAd() {
        try {
            // Runs on every fetch, before createInstance; the site id comes from getNexageDCN and
            // the COPPA flag from useCMAds.
            MMSDK.initialize(mInterstitial.adManagerCallback.getActivity());
            MMSDK.setAppInfo(new AppInfo()
                    .setSiteId(type.getNexageDCN(this))
                    .setCoppa(AdManager.getAdManagerCallback().getAdManager().useCMAds()));

            // Unlike init, this resolves with the current test mode.
            String id = type.getId(this, mInterstitial.isTestMode());
            Logger.debug(TAG, "type: " + type + ", ID: " + id);

            if (mInterstitial.adManagerCallback.getAdManager().isInDebugMode()) {
                MMLog.setLogLevel(2);
            } else {
                MMLog.setLogLevel(5);
            }

            interstitial = InterstitialAd.createInstance(id);
            // The listener is set before load so load results reach onLoaded or onLoadFailed on
            // this instance.
            interstitial.setListener(this);
            interstitial.load(mInterstitial.adManagerCallback.getActivity(), null);

        } catch (Exception e) {
            // Any setup exception is turned into a STATUS_ERROR failure report instead of
            // propagating to the caller.
            adFailed(AdProviderBase.STATUS_ERROR);
            Logger.error(TAG, "", e);
        }
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");

        // A not-ready ad returns false without touching adShown.
        if (!interstitial.isReady()) {
            Logger.error(TAG, "showAd: MillennialmediaInterstitial SDK says we have no ad to show");
            return false;
        }

        // Post-increment: the first call sees 0 and proceeds, leaving 1; every later call sees at
        // least 1 and returns false, logging the count from before this call.
        if (adShown++ > 0) {
            Logger.debug(TAG, "MillennialmediaInterstitial showAd() adShown count is bigger than 0 returning: " + (adShown-1));
            return false;
        }

        try {
            // The FullPageAdShown event is only logged if neither this check nor show throws
            // MMException.
            getAdManager().checkIfInterstitialWillBeShown(getName());

            interstitial.show(mInterstitial.adManagerCallback.getActivity());

            mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "millennialmedia");

            return true;
        } catch (MMException e) {
            Logger.error(TAG, "", e);
            return false;
        }
    }

    @Override
    public boolean haveAd() {
        // Same two guards as showAd, without changing the counter.
        if (!interstitial.isReady()) {
            return false;
        } else {
            return adShown <= 0;
        }
    }

    @Override
    public String getName() {
        String name = type.analyticsName;
        Logger.debug(TAG, name);

        return name;
    }

    @Override
    public void onLoaded(InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
        adLoaded();
    }

    @Override
    public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
        Logger.debug(TAG, "error: " + interstitialErrorStatus);
        // SDK error code 5 is reported as STATUS_NOFILL; every other code as STATUS_ERROR.
        adFailed(interstitialErrorStatus.getErrorCode() == 5 ? AdProviderBase.STATUS_NOFILL : AdProviderBase.STATUS_ERROR);
    }

    @Override
    public void onShown(InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
    }

    @Override
    public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
        Logger.debug(TAG, "error: " + interstitialErrorStatus);
    }

    @Override
    public void onClosed(InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
        // Only close and click feed the base ad's event logging; the other SDK callbacks just log.
        logClosedEvent();
    }

    @Override
    public void onClicked(InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
        logClickedEvent();
    }

    @Override
    public void onAdLeftApplication(InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
    }

    @Override
    public void onExpired(InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
