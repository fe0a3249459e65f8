// Stand-in for Google Mobile Ads' banner AdView: a load answers (after a post) with a plain
// "AdMob" strip, or no-fill while AdStubConfig's admob switch is on; a tap opens the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.adstub.AdStubConfig;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request is ignored and neither the ad unit id nor the size is checked here, while the
     * real view throws IllegalStateException when either is unset before loading.
     */
    public void loadAd(AdRequest request) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.ADMOB)) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    return;
                }
                removeAllViews();
                View banner = AdStubConfig.bannerView(getContext(), "AdMob", Color.rgb(0x1a, 0x73, 0xe8),
                        adSize.heightDp);
                banner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adListener.onAdOpened();
                        adListener.onAdLeftApplication();
                    }
                });
                addView(banner);
                adListener.onAdLoaded();
            }
        });
    }
}
