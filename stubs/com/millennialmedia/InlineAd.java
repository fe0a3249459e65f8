// Stand-in for Millennial Media's InlineAd (banner): a request fills the container (after a
// post) with a plain "Millennial Media" strip, or fails with error code 5 (no ads) while
// AdStubConfig's millennial switch is on; a tap is a click.
package com.millennialmedia;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.adstub.AdStubConfig;

public class InlineAd {

    public static final class AdSize {
        public static final AdSize BANNER = new AdSize(50);
        public static final AdSize LEADERBOARD = new AdSize(90);

        /**
         * Only the height is kept, unlike the SDK's sizes, which also carry a width (320 by 50 for
         * BANNER, 728 by 90 for LEADERBOARD).
         */
        final int heightDp;

        private AdSize(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    public static class InlineAdMetadata {
        private AdSize adSize = AdSize.BANNER;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    public static class InlineErrorStatus {
        private final int errorCode;
        private final String description;

        InlineErrorStatus(int errorCode, String description) {
            this.errorCode = errorCode;
            this.description = description;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return errorCode + " " + description;
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd inlineAd);

        void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

        void onClicked(InlineAd inlineAd);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }

    private final ViewGroup container;
    private InlineListener listener;

    private InlineAd(ViewGroup container) {
        this.container = container;
    }

    public static InlineAd createInstance(String placementId, ViewGroup container) throws MMException {
        if (placementId == null || container == null) {
            throw new MMException("placement id and container are required");
        }
        return new InlineAd(container);
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    public void request(final InlineAdMetadata metadata) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                // With no listener set, the request does nothing and the container is left as it
                // was, whereas the SDK loads and shows the ad whether or not a listener is set.
                if (listener == null) {
                    return;
                }
                if (AdStubConfig.isNoFill(AdStubConfig.MILLENNIAL)) {
                    listener.onRequestFailed(InlineAd.this, new InlineErrorStatus(5, "No ads available"));
                    return;
                }
                container.removeAllViews();
                View banner = AdStubConfig.bannerView(container.getContext(), "Millennial Media",
                        Color.rgb(0xe0, 0x6c, 0x00), metadata.adSize.heightDp);
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClicked(InlineAd.this);
                    }
                });
                container.addView(banner);
                listener.onRequestSucceeded(InlineAd.this);
            }
        });
    }
}
