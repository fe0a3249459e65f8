/*
 * Serves o7 banners from an O7AdView using a lock-and-condition handshake. setup builds the view
 * on the UI thread while the caller waits. requestFreshAd asks the view for its next ad and waits
 * up to the refresh timeout for onOk or onFailed to signal. onOk stamps lastAdReceived, and a
 * mismatch with lastAdDelivered marks an ad that loaded but was not yet reported. The ad server
 * URL may be set before or after setup; it is stored and applied to the view once the view exists.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.custom.O7AdListener;
import com.ixtenix.talkingfriends.ad.custom.O7AdView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * AdProvider for o7 ads.
 */
public class O7AdProvider extends AdProviderBase implements O7AdListener {

    private static final String TAG = "com.ixtenix.talkingfriends.ad.O7AdProvider";

    private O7AdView adView;

    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;

    /**
     * Written by onOk, which may run on another thread, hence volatile; compared with
     * lastAdDelivered to detect an undelivered ad.
     */
    private volatile long lastAdReceived;
    private long lastAdDelivered;

    private String adServerUrl;
    private boolean provideAdditionalParameters;

    public O7AdProvider(BaseAdManager adManager, int width) {
        super(adManager, width);
        name = "outfit7";

        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();

        alwaysHide = true;
    }

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
            return;
        }

        Logger.debug("==090==", "setup");

        // The lock is held while posting, so the UI thread's signal can only happen once await has
        // released the lock.
        adReceivedLock.lock();
        try {
            final Activity activity = AdManager.getAdManagerCallback().getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView = new O7AdView(activity, O7AdProvider.this, width);
                    // Applies the URL stored by any earlier setURL call.
                    adView.setURL(adServerUrl, provideAdditionalParameters);

                    RelativeLayout topComponent = createTopLevel(adView);
                    topComponent.addView(adView);
                    setupLayout(topComponent);

                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            // Waiting on the main thread would deadlock.
            if (Thread.currentThread() != Util.mainThread) adReceivedCond.await();
        } catch (InterruptedException ex) {
            // Doesn't matter.
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onShow() {
        // switchViews is posted to the banner handler rather than run here; the base onShow then
        // runs at once on this thread.
        BaseAdManager.bannerHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==090==", "switchViews");
                adView.switchViews();
            }
        });

        super.onShow();
    }

    public void setURL(String url, boolean provideAdditionalParameters) {
        adServerUrl = url;
        this.provideAdditionalParameters = provideAdditionalParameters;

        // When called before setup, only the stored values change, and setup applies them later.
        if (adView != null) {
            adView.setURL(url, provideAdditionalParameters);
        }
    }

    @Override
    public synchronized View getAdView() {
        return (View) adView.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        // An ad that loaded earlier but was not yet delivered is reported at once, without asking
        // for another.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }
        // Request the ad.
        adReceivedLock.lock();

        try {
            // nextAd is called on the requesting thread while the lock is held, so onOk or
            // onFailed can only take the lock and signal once await releases it.
            adView.nextAd();
            if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                failReason = "fail-timeout";
                return false;
            }
            // No new timestamp means onFailed woke the wait and failReason is fail-other.
            // Otherwise the recursive call delivers the new ad and returns true.
            if (lastAdDelivered == lastAdReceived) {
                return false;
            } else {
                return requestFreshAd();
            }
        } catch (InterruptedException ex) {
            // Ad loading interrupted, doesn't matter.
            return false;
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onOk(O7AdView v) {
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            Logger.debug("==090==", "onOk");
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onFailed(O7AdView v, String message, Exception e) {
        // Every failure is reported as fail-other, and the reason is set before the signal.
        failReason = "fail-other";
        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
            Logger.debug("==090==", "onFailed");
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onClick() {
        adClicked();
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        // An empty anonymous subclass: this provider reads no extra grid settings.
        return new BaseAdManager.GridParams(){};
    }
}
