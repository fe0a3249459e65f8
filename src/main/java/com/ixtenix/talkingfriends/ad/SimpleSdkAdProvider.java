/*
 * Loads a banner from a fresh SDK ad for each request and swaps it into this provider's own
 * container layout. setup first checks that a placement is set and, for 13+ grids, that those
 * positions may be used. requestFreshAd builds and loads the ad on the UI thread, then blocks the
 * caller on a one-shot latch until the SDK answers or the refresh timeout passes. On success it
 * replaces the container's content with the new banner, again on the UI thread. The latch, the
 * loaded flag and the current ad are volatile because the waiting caller and the SDK callbacks
 * share them.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.adstub.SimpleSdkAd;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Banner provider over a network SDK that serves one ad object per placement (the grid's
 * "placement"): each request loads a new ad whose banner replaces the previous one in this
 * provider's view. 13+ positions need the user to be allowed them.
 */
public abstract class SimpleSdkAdProvider extends OwnViewAdProvider<SimpleSdkAdProvider.GridParams>
        implements SimpleSdkAd.Listener {

    /**
     * The latest ad; each request replaces it on the UI thread.
     */
    private volatile SimpleSdkAd ad;
    /**
     * Latch of the latest request; a listener drops callbacks whose own latch is no longer this
     * one.
     */
    private volatile CountDownLatch answer;
    /**
     * Reset at each request and set before the latch opens, so after the wait it tells a load from
     * a failure.
     */
    private volatile boolean loaded;

    protected SimpleSdkAdProvider(BaseAdManager adManager, int width, String gridName, boolean is13plus) {
        super(adManager, width);
        this.name = gridName;
        this.is13plus = is13plus;
    }

    /** A new ad of the network for the placement. */
    protected abstract SimpleSdkAd newAd(Activity activity, String placement);

    @Override
    public void setup() {
        // Without a placement nothing can be loaded, so setup fails before the base setup runs.
        if (getGridParams().placement == null) {
            throw new MissingAdProviderIdException(this);
        }
        // A 13+ grid is refused while 13+ positions are not allowed.
        if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
            throw new AgeGateNotPassedException(this);
        }
        super.setup();
    }

    @Override
    protected RelativeLayout newAdView() {
        // An empty wrap-content container; each loaded banner is added into it after the previous
        // one is removed.
        RelativeLayout top = new RelativeLayout(adManager.getActivity());
        top.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        return top;
    }

    @Override
    public boolean requestFreshAd() {
        final CountDownLatch latch = new CountDownLatch(1);
        // Published before the UI runnable is posted, so the listener built there compares against
        // the same latch this thread waits on.
        answer = latch;
        loaded = false;
        final Activity activity = adManager.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad = newAd(activity, getGridParams().placement);
                ad.setListener(new SimpleSdkAd.Listener() {
                    @Override
                    public void onLoaded() {
                        // Only the current request's answer counts: if a newer request has
                        // replaced answer, this ad's late onLoaded or onFailed is ignored.
                        if (answer == latch) {
                            SimpleSdkAdProvider.this.onLoaded();
                        }
                    }

                    @Override
                    public void onFailed(boolean noFill) {
                        if (answer == latch) {
                            SimpleSdkAdProvider.this.onFailed(noFill);
                        }
                    }

                    @Override
                    public void onClicked() {
                        SimpleSdkAdProvider.this.onClicked();
                    }

                    @Override
                    public void onShown() {
                        SimpleSdkAdProvider.this.onShown();
                    }

                    @Override
                    public void onClosed(boolean completed) {
                        SimpleSdkAdProvider.this.onClosed(completed);
                    }
                });
                ad.load();
            }
        });
        try {
            // A timeout records TIMEOUT as the fail reason, while an interrupt returns false
            // without setting one.
            if (!answer.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                failReason = TIMEOUT;
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        // The latch also opens on failure, where onFailed has already set the fail reason.
        if (!loaded) {
            return false;
        }
        // Captured before posting, so the runnable shows this request's ad even if a later request
        // reassigns the field first.
        final SimpleSdkAd shown = ad;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdView().removeAllViews();
                View banner = shown.getBannerView(getHeight());
                // The size in pixels is the width and height times the manager's DPI, rounded: a
                // width of 320 at a DPI of 1.5 gives 480.
                getAdView().addView(banner, new RelativeLayout.LayoutParams(
                        Math.round(getWidth() * adManager.getDPI()), Math.round(getHeight() * adManager.getDPI())));
            }
        });
        // True once the swap is posted, which may be before it has run.
        return true;
    }

    @Override
    public void onLoaded() {
        // Written before countDown so the waiting thread reads it as soon as await returns.
        loaded = true;
        answer.countDown();
    }

    @Override
    public void onFailed(boolean noFill) {
        // A no-fill answer is kept apart from other failures.
        failReason = noFill ? NO_FILL : OTHER;
        answer.countDown();
    }

    @Override
    public void onClicked() {
        adClicked();
    }

    /** Banners are not shown full screen. */
    @Override
    public void onShown() {
    }

    @Override
    public void onClosed(boolean completed) {
    }

    @Override
    public String getName() {
        // The grid name from the constructor tells apart several providers of the same network.
        return super.getName() + "-" + name;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * The placement comes from the grid, is checked for null in setup, and getParams renders it as
     * "placement=VALUE".
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
