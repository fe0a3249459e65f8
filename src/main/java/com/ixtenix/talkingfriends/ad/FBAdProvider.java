/*
 * Serves Facebook Audience Network banner ads using the same handshake as the other banner
 * provider. setup builds a wrapped AdView on the UI thread while the caller waits on a lock
 * condition, and requestFreshAd posts a load and waits for a signal. The class is its own
 * AdListener, so the load callbacks set failReason or the last-load timestamp and then signal. The
 * timestamps of the last loaded and last delivered ad decide whether a fresh ad is ready. Requests
 * are refused when ad tracking is off, and isEnabled ties the provider to the age gate state.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FBAdProvider extends AdProviderBase<FBAdProvider.GridParams> implements AdListener {
    static final int ADTYPE_ORDINARY = 0;
    
    private AdView adView;
    private volatile long lastAdReceived;
    private long lastAdDelivered;
    private AdSize adSize;
    
    private Condition adReceivedCond;
    private ReentrantLock adReceivedLock;
    private int adType;
    
    private static final String PREFS_NAME = "FBAdPrefs";
    private static final String DEVICE_ID_HASH_PREFS_KEY = "deviceIdHash";
    
    private static final String TAG = AmAdProvider.class.getName();
    
    /**
     * Returns the test device hash stored in private preferences, or null if none was saved.
     */
    public static String getTestID(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
               .getString(DEVICE_ID_HASH_PREFS_KEY, null);
    }
    
    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
            return;
        }
        
        // The placement defaults to the built-in banner id, so this fails only when the placement
        // ends up null.
        if (getId() == null) {
            throw new MissingAdProviderIdException(this);
        }
        
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        // Taken before posting, so the UI thread's signal cannot fire until await releases the
        // lock.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                
                public void run() {
                    // The test device is registered only in test mode, and only if a hash was
                    // stored.
                    if (adManager.runAdsInTestMode()) {
                        String facebookTestID = getTestID(adManager.getActivity());
                        if (facebookTestID != null) {
                            AdSettings.addTestDevice(facebookTestID);
                        }
                    }
                    
                    // A width of 728 gets the 90-high banner size; any other width gets the
                    // 50-high one.
                    adSize = ((width == 728) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
                    
                    adView = new AdView(adManager.getActivity(), getId(), adSize);
                    
                    adView.setAdListener(FBAdProvider.this);
                    
                    // The view sits inside a RelativeLayout wrapper, and the wrapper is what gets
                    // laid out, which is why getAdView returns the parent.
                    RelativeLayout layout = createTopLevel(adView);
                    layout.addView(adView);
                    
                    setupLayout(layout);
                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        // Make sure to unlock so that we don't cause a deadlock
                        adReceivedLock.unlock();
                    }
                    
                }
            });
            // Waits only until the view is built, not for an ad.
            adReceivedCond.await();
        } catch (InterruptedException e) {
        } finally {
            adReceivedLock.unlock();
        }
    }
    
    @Override
    public boolean isEnabled() {
    	// In opt-in mode only state 1 enables the provider; otherwise every state except 2 does.
    	int ageGateState = BaseAdManager.getAgeGateState();
        if (adManager.isAgeGateOptIn()) {
            return ageGateState == 1;
        } else {
            return ageGateState != 2;
        }
    }

    public FBAdProvider(AdManager adManager, int num, int adType) {
        super(adManager, num);
        this.adType = adType;
        name = "facebook";
    }
    
    @Override
    protected View getAdView() {
        return (View) adView.getParent();
    }
    
    @Override
    public boolean requestFreshAd() {
        // A load that arrived since the last delivery is handed out without a new request.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }
        O7AdInfo info = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
        // Nothing is loaded when ad tracking is disabled globally or the ad info reports isLAT.
        if (AdManager.isAdTrackingDisabled() || info.isLAT) {
            Logger.debug("requestFreshAd", "can't use FB");
            return false;
        }
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                
                public void run() {
                    adView.loadAd();
                }
            });
            
            // No signal within AD_REFRESH_TIMEOUT milliseconds is a timeout; a signal with an
            // unchanged timestamp came from onError.
            if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                failReason = "fail-timeout";
                return false;
            }
            if (lastAdDelivered == lastAdReceived) {
                return false;
            }
            
            // The recursive call takes the first branch, syncs lastAdDelivered and returns true.
            return requestFreshAd();
            
        } catch (InterruptedException e) {
            return false;
        } finally {
            adReceivedLock.unlock();
        }
    }
    
    private String getId() {
        return getGridParams().placement;
    }
    
    // ====== ADLISTENER ======
    
    public void onError(Ad ad, AdError error) {
        Logger.debug("==330==", "onError = " + error.getErrorMessage());
        // Only NO_FILL is told apart from other errors; the reason is set before signalling so the
        // waiter sees it.
        if (error == AdError.NO_FILL) {
            failReason = "fail-nofill";
        } else {
            failReason = "fail-other";
        }
        
        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            // Make sure to unlock so that we don't cause a deadlock
            adReceivedLock.unlock();
        }
    }
    
    public void onAdLoaded(Ad ad) {
        Logger.debug("==330==", "onAdLoaded");
        adReceivedLock.lock();
        try {
            // Set under the lock before signalling, so the woken requester sees it differ from
            // lastAdDelivered.
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            // Make sure to unlock so that we don't cause a deadlock
            adReceivedLock.unlock();
        }
    }
    
    public void onAdClicked(Ad ad) {
        Logger.debug("==330==", "onAdClicked");        
        // Clicks are reported to the base class, while impressions below are only logged.
        adClicked();
    }
    
    public void onLoggingImpression(Ad ad) {
        Logger.debug("==330==", "onLoggingImpression");
    }

    @Override
    public String getName() {
        // Any type other than ordinary gets the -o7mediation suffix.
        return super.getName() + (adType == ADTYPE_ORDINARY ? "" : "-o7mediation");
    }
    
    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
    
    public static class GridParams extends com.ixtenix.talkingfriends.ad.BaseAdManager.GridParams implements NonObfuscatable {
        
        /**
         * Defaults to the built-in banner id, so setup works without a placement from the grid.
         */
        public String placement = AdParams.FBAds.bannerID;
        
        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
    
}
