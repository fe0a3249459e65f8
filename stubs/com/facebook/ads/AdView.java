// Stand-in for Facebook Audience Network's banner AdView: a load answers (after a post) with a
// plain "Facebook" strip and an impression, or AdError.NO_FILL while AdStubConfig's facebook
// switch is on; a tap is a click.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.adstub.AdStubConfig;

public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                // With no listener set, this stub loads nothing at all, unlike the real view,
                // which loads and shows the ad without one.
                if (adListener == null) {
                    return;
                }
                if (AdStubConfig.isNoFill(AdStubConfig.FACEBOOK)) {
                    adListener.onError(AdView.this, AdError.NO_FILL);
                    return;
                }
                removeAllViews();
                View banner = AdStubConfig.bannerView(getContext(), "Facebook", Color.rgb(0x3b, 0x59, 0x98),
                        adSize.heightDp);
                banner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adListener.onAdClicked(AdView.this);
                    }
                });
                addView(banner);
                adListener.onAdLoaded(AdView.this);
                adListener.onLoggingImpression(AdView.this);
            }
        });
    }

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}
