// Stand-in for AppLovin's banner AppLovinAdView: loadNextAd answers (after a post) with a plain
// "AppLovin" strip, or 204 (no fill) while AdStubConfig's applovin switch is on; a tap is a click.
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.adstub.AdStubConfig;

public class AppLovinAdView extends FrameLayout {

    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;

    /**
     * The sdk argument is ignored in this stub, while the real view loads its ads through that SDK
     * instance.
     */
    public AppLovinAdView(AppLovinSdk sdk, Context context) {
        super(context);
    }

    public void setAdLoadListener(AppLovinAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void loadNextAd() {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.APPLOVIN)) {
                    loadListener.failedToReceiveAd(204);
                    return;
                }
                final AppLovinAd ad = new AppLovinAd() {
                };
                removeAllViews();
                View banner = AdStubConfig.bannerView(getContext(), "AppLovin", Color.rgb(0x0b, 0x7a, 0x3e), 50);
                banner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.adClicked(ad);
                    }
                });
                addView(banner);
                loadListener.adReceived(ad);
            }
        });
    }
}
