/*
 * Shows a local image ad, cycling through the drawable resources in AdParams.O7Offline.bgndRes.
 * setup builds a sized, clickable ImageView on the UI thread and blocks until it is ready. Each
 * requestFreshAd posts a switch to the next image and reports success at once. Load outcomes are
 * not tracked: the mark methods do nothing, the fingerprint is constant and isOffLine reports
 * true.
 */
package com.ixtenix.talkingfriends.ad;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple AdView cycling backgrounds from the AdParams.O7Offline.bgndRes array
 */
public class O7OffLineAdProvider extends AdProviderBase {

    private static final String TAG = "com.ixtenix.talkingfriends.ad.O7OffLineAdProvider";

    private ImageView adView;
    /**
     * Index of the next image to show; the UI thread wraps it to 0 before use.
     */
    private int currBgnd;

    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;
    private Condition adShownCond;
    /**
     * Set by the UI runnable, so setup's wait loop can tell a real signal from a spurious wakeup.
     */
    private boolean adReady;

    public O7OffLineAdProvider(BaseAdManager adManager, int width) {
        super(adManager, width);
    }

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
            return;
        }

        // The lock and conditions are created only on the first setup, when no view exists yet.
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        adShownCond = adReceivedLock.newCondition();

        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adView = new ImageView(adManager.getActivity());
                    adView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    Display display = adManager.getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);

                    // The size in pixels is width dp by 50 dp when width is 320, otherwise by 90
                    // dp. For example, width 320 at density 1.5 gives 480 by 75, and width 728 at
                    // density 2 gives 1456 by 180.
                    float w = width * metrics.density;
                    float h = ( (width == 320) ? 50f : 90f) * metrics.density;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) w, (int) h);

                    adView.setLayoutParams(params);
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks go to the ad manager's house-ad click handler.
                            adManager.houseAdClicked();
                        }
                    });

                    // The image is handed to setupLayout without a top-level wrapper, so getAdView
                    // returns it directly.
                    setupLayout(adView);

                    adReceivedLock.lock();
                    try {
                        adReady = true;
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            while (!adReady) adReceivedCond.await();
        } catch (InterruptedException ex) {
            // Doesn't matter.
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    protected View getAdView() {
        return adView;
    }

    @Override
    public boolean requestFreshAd() {
        // With no resources there is nothing to show, so the request fails.
        if (AdParams.O7Offline.bgndRes.length < 1) return false;

        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The wrap check runs before use, so with three images the order is 0, 1, 2, 0; it
                // also catches an index left past the end.
                if (currBgnd >= AdParams.O7Offline.bgndRes.length) currBgnd = 0;

                adView.setImageBitmap(BitmapFactory.decodeResource(
                        adManager.getActivity().getResources(), AdParams.O7Offline.bgndRes[currBgnd++]));
                // When the view is visible, hiding and reshowing it are posted in that order, so
                // it ends visible with the new image.
                if (adView.getVisibility() == View.VISIBLE) {
                    adView.post(new Runnable() {
                        @Override
                        public void run() {
                            adView.setVisibility(View.GONE);
                        }
                    });
                    adView.post(new Runnable() {
                        @Override
                        public void run() {
                            adView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        // Success is reported before the UI thread has set the image, and nothing waits for it.
        return true;
    }

    /**
     * Load marks are ignored, and the fingerprint is always 0 for this provider.
     */
    @Override
    public void markLoadedOK() {
    }
    @Override
    public void markLoadFailed() {
    }

    @Override
    public int getFingerPrint() {
        return 0;
    }
    @Override
    public boolean isOffLine() {
        return true;
    }
    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return new BaseAdManager.GridParams(){};
    }
}
