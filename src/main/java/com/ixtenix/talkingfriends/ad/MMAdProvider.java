/*
 * Shows Millennial Media and Nexage inline banners by driving the SDK's InlineAd through a
 * blocking handshake with the UI thread. setup builds the ad view on the UI thread while the
 * calling thread waits on a lock condition. requestFreshAd posts a load request to the UI thread
 * and waits up to the refresh timeout for one of the InlineListener callbacks to signal. Those
 * callbacks record either a receive timestamp or a fail reason, and comparing that timestamp with
 * the last delivered one tells requestFreshAd whether a new ad arrived. MMType decides which
 * placement id and site id are sent.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * AdProvider for Millennial Media and Nexage ads.
 */
public class MMAdProvider extends AdProviderBase<MMAdProvider.GridParams> implements InlineAd.InlineListener {

    /**
     * Each value pairs the name used as the provider name (returned by toString) with the name
     * that getName reports for analytics.
     */
    static enum MMType {
        MMEDIA ("MillenialMedia",    "MMAdProvider"),
        MMEDIA_PREMIUM ("MillenialMedia-premium",  "MMAdProvider-premium"),
        NEXAGE ("nexage", 			"NexageAdProvider"),
        NEXAGE_RTB("nexage-rtb",		"NexageAdProvider-RTB")
        ;

        final String gridName;
        final String analyticsName;

        MMType(String gridName, String analyticsName) {
            this.gridName = gridName;
            this.analyticsName = analyticsName;
        }
        /**
         * Resolves the placement id. A placement from the grid params wins unless test mode is on;
         * otherwise each type falls back to its configured key or header position. In test mode
         * the grid placement is ignored, and a Nexage type yields null when its header position is
         * unset, which setup rejects.
         */
        String getId(MMAdProvider adP, boolean testMode) {
            if (testMode || adP.getGridParams().placement == null) {
                switch (this) {
                    case MMEDIA:
                        return testMode ? AdParams.MillennialMedia.testBannerID :
                                AdParams.MillennialMedia.licenceKey;
                    case MMEDIA_PREMIUM:
                        return testMode ? AdParams.MillennialMedia.testBannerID :
                                AdParams.MillennialMedia.licenceKeyPremium;
                    // test mode prepends "test_" to the position id
                    case NEXAGE:
                        return AdParams.Nexage.headerPosition == null ? null : (testMode ? "test_" : "") + AdParams.Nexage.headerPosition;
                    case NEXAGE_RTB:
                        return AdParams.Nexage.headerRTBPosition == null ? null : (testMode ? "test_" : "") + AdParams.Nexage.headerRTBPosition;
                }
                return null;
            }
            return adP.getGridParams().placement;
        }
        /**
         * A dcn from the grid params overrides everything; otherwise only the Nexage types fall
         * back to the shared DCN, and the Millennial types return null.
         */
        String getNexageDCN(MMAdProvider adP) {
            if (adP.getGridParams().dcn != null) {
                return adP.getGridParams().dcn;
            }
            switch (this) {
                case NEXAGE:
                case NEXAGE_RTB:
                    return AdParams.Nexage.DCN;
            }
            return null;
        }
        @Override
        public String toString() {
            return gridName;
        }
    }

    private static final String TAG = "MMAdProvider";

    private ViewGroup container;
    private InlineAd adView;

    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;

    /**
     * Time of the latest successful load, written by the SDK callback and read by the requesting
     * thread, hence volatile. A difference from lastAdDelivered means an ad has loaded that has
     * not yet been reported.
     */
    private volatile long lastAdReceived;
    private long lastAdDelivered;

    private final MMType type;


    /**
     * Requires Jelly Bean (API 16) or higher; older devices get a warning and false.
     */
    public static boolean isMillennialMediaSupported() {
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        if (!supported) {
            Logger.warning(TAG, "ANDROID API level to low for MMEDIA support");
        }
        return supported;
    }

    public MMAdProvider(AdManager adManager, int width, MMType type) {
        super(adManager, width);
        this.type = type;
        // The grid name becomes the provider name, while getName reports the analytics name.
        name = type.toString();

        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
    }

    @Override
    public void setup() {
        // A repeated setup call only reruns the base setup on the existing view.
        if (adView != null) {
            super.setup();
            return;
        }

        Logger.debug(TAG, "setup(): name: " + type.analyticsName +
                          ", id: " + type.getId(this, false) + ", dcnNexage: " +
                          type.getNexageDCN(this));

        // The check uses the non-test id, so a missing placement fails here even when ads would
        // later run in test mode.
        if (TextUtils.isEmpty(type.getId(this, false))) {
            throw new MissingAdProviderIdException(getName() + " banner placement is missing");
        }

        // The lock is held while the runnable is posted, so the UI thread cannot signal until
        // await releases the lock; the signal therefore cannot be lost before this thread starts
        // waiting.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adManager.isInDebugMode()) {
                            // Enable the verbose log chatter from the SDK.
                            MMLog.setLogLevel(Log.VERBOSE);
                        } else {
                            // Only warnings and errors otherwise.
                            MMLog.setLogLevel(Log.WARN);
                        }
                        // Initialize the MMSDK
                        MMSDK.initialize(adManager.getActivity().getApplication());
                        String placement = type.getId(MMAdProvider.this, adManager.runAdsInTestMode());
                        // Create a container that will host the ad.
                        container = new FrameLayout(adManager.getActivity());
                        // The container sits inside a top-level layout from createTopLevel, and
                        // that outer view is what getAdView returns.
                        RelativeLayout topComponent = createTopLevel(container);
                        topComponent.addView(container);
                        setupLayout(topComponent);
                        // Create the inline ad.
                        adView = InlineAd.createInstance(placement, container);
                        adView.setListener(MMAdProvider.this);
                    } catch (Exception e) {
                        // Setup errors are only logged; the signal below still runs, so the
                        // waiting caller is released even if building the view failed.
                        Logger.error(TAG, "setup()", e);
                    }

                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            //Access from the main thread, results in a deadlock
            adReceivedCond.await();
        } catch (InterruptedException e) {

        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    protected View getAdView() {
        return (View) container.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        // An ad that loaded since the last delivery is handed out at once without a new request,
        // and marking it delivered makes the next call fetch again.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }
        // Request the ad.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adReceivedLock.lock();
                    // App info is set before every request: the site id comes from getNexageDCN,
                    // the COPPA flag from useCMAds, and the leaderboard size is used once width
                    // reaches 728 (for example 728 or 1024, but not 320).
                    try {
                        // Set the app metadata.
                        MMSDK.setAppInfo(new AppInfo()
                                .setSiteId(type.getNexageDCN(MMAdProvider.this))
                                .setCoppa(AdManager.getAdManagerCallback()
                                                                .getAdManager().useCMAds()));
                        // Select the size of the Ad
                        InlineAd.AdSize adSize = InlineAd.AdSize.BANNER;
                        // Use the leaderboard size for wide banners.
                        if (width >= 728)
                            adSize = InlineAd.AdSize.LEADERBOARD;

                        InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(adSize);
                        adView.request(inlineAdMetadata);
                    } catch (Exception e) {
                        Logger.error(TAG, "Millennial media ad fetch", e);
                        // Signalling on failure wakes the waiter at once; because lastAdReceived
                        // is unchanged, requestFreshAd then returns false instead of waiting out
                        // the timeout.
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            // await releases the lock while waiting, which lets the UI runnable and the listener
            // callbacks acquire it to signal.
            if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                failReason = "fail-timeout";
                return false;
            }
            // A signal without a new timestamp came from a failure. Otherwise the recursive call
            // takes the first branch, marks the ad delivered and returns true.
            if (lastAdDelivered == lastAdReceived) {
                return false;
            } else {
                return requestFreshAd();
            }
        } catch (InterruptedException ex) {
            return false;
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public String getName() {
        return type.analyticsName;
    }

    @Override
    public void onRequestSucceeded(InlineAd inlineAd) {
        Logger.debug(TAG, "Inline Ad loaded.");

        adReceivedLock.lock();
        try {
            // Only a success advances the timestamp, and that is what requestFreshAd checks after
            // waking.
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {
        Logger.debug(TAG, inlineErrorStatus.toString());
        // Error code 5 is recorded as fail-nofill, 6 as fail-timeout, and any other code as
        // fail-other. failReason is set before signalling, so the woken requestFreshAd sees it.
        switch (inlineErrorStatus.getErrorCode()) {
            case 5:
                failReason = "fail-nofill";
                break;
            case 6:
                failReason = "fail-timeout";
                break;
            default:
                failReason = "fail-other";
                break;
        }

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onClicked(InlineAd inlineAd) {
        Logger.debug(TAG, "Inline Ad clicked.");
        adClicked();
    }

    /**
     * The resize, expand, collapse and leave-application callbacks only log and take no part in
     * the request handshake.
     */
    @Override
    public void onResize(InlineAd inlineAd, int width, int height) {
        Logger.debug(TAG, "Inline Ad starting resize.");
    }

    @Override
    public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
        Logger.debug(TAG, "Inline Ad resized.");
    }

    @Override
    public void onExpanded(InlineAd inlineAd) {
        Logger.debug(TAG, "Inline Ad expanded.");
    }

    @Override
    public void onCollapsed(InlineAd inlineAd) {
        Logger.debug(TAG, "Inline Ad collapsed.");
    }

    @Override
    public void onAdLeftApplication(InlineAd inlineAd) {
        Logger.debug(TAG, "Inline Ad left application.");
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Per-provider grid settings: placement overrides the default id and dcn overrides the default
     * site id. getParams writes a null as the text null, for example placement=null,dcn=abc.
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        public String placement;
        public String dcn;

        @Override
        protected String getParams() {
            return "placement=" + placement + ",dcn=" + dcn;
        }
    }
}
