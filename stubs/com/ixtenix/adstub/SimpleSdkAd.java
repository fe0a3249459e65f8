// Shared shape of the small ad SDK stand-ins (InMobi, Supersonic, Smaato, MoPub, IQZone, Mobvista,
// Bee7, and the Google rewarded and native ads): one ad object per placement. A load answers
// (after a post) filled, no-fill while AdStubConfig's switch of the network is on, or an error when
// there is no placement; a loaded ad is shown once, as a plain banner strip or on the stand-in ad
// screen (AdStubActivity).
package com.ixtenix.adstub;

import android.content.Context;
import android.view.View;

public class SimpleSdkAd {

    /** What the ad tells its owner, on the main thread. */
    public interface Listener {
        void onLoaded();

        void onFailed(boolean noFill);

        void onShown();

        void onClicked();

        /** @param completed a video was watched to the end */
        void onClosed(boolean completed);
    }

    private final Context context;
    private final String network;
    private final String name;
    private final int colour;
    private final String placement;
    private Listener listener;
    private boolean loaded;
    private View banner;

    /** @param network the AdStubConfig no-fill switch of the network */
    protected SimpleSdkAd(Context context, String network, String name, int colour, String placement) {
        this.context = context;
        this.network = network;
        this.name = name;
        this.colour = colour;
        this.placement = placement;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (placement == null || placement.trim().isEmpty()) {
                    listener.onFailed(false);
                } else if (AdStubConfig.isNoFill(network)) {
                    listener.onFailed(true);
                } else {
                    loaded = true;
                    listener.onLoaded();
                }
            }
        });
    }

    /** The loaded ad as a banner strip of the given height (a tap is a click); null before a load. */
    public View getBannerView(int heightDp) {
        if (loaded && banner == null) {
            banner = AdStubConfig.bannerView(context, name, colour, heightDp);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClicked();
                }
            });
        }
        return banner;
    }

    /** Opens the loaded ad on the stand-in ad screen and uses it up; false when none is loaded. */
    public boolean show(Context context) {
        if (!loaded) {
            return false;
        }
        loaded = false;
        AdStubActivity.show(context, name, new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                listener.onShown();
            }

            @Override
            public void onClicked() {
                listener.onClicked();
            }

            @Override
            public void onClosed(boolean completed) {
                listener.onClosed(completed);
            }
        });
        return true;
    }
}
