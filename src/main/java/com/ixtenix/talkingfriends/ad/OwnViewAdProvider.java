package com.ixtenix.talkingfriends.ad;

import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Util;

import java.util.concurrent.CountDownLatch;

/**
 * A banner provider that builds its own view: the first setup builds it on the UI thread (waiting
 * for it when called off that thread) and lays it out in the ad container; later setups show it.
 */
public abstract class OwnViewAdProvider<T extends BaseAdManager.GridParams> extends AdProviderBase<T> {

    private RelativeLayout adView;

    protected OwnViewAdProvider(BaseAdManager adManager, int width) {
        super(adManager, width);
    }

    /** The provider's view, built on the UI thread. */
    protected abstract RelativeLayout newAdView();

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
            return;
        }
        final CountDownLatch created = new CountDownLatch(1);
        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout top = newAdView();
                setupLayout(top);
                adView = top;
                created.countDown();
            }
        });
        if (!Util.isUiThread()) {
            boolean interrupted = false;
            while (true) {
                try {
                    created.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected RelativeLayout getAdView() {
        return adView;
    }
}
