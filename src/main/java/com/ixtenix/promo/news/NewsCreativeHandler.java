package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

/**
 * One page of a prepared news: its creative data and the downloads of its images.
 */
public class NewsCreativeHandler {

    private final NewsCreativeData creativeData;
    private final PromoCreativeImageHandler backgroundImageHandler;
    private final PromoCreativeImageHandler overlayImageHandler;

    public NewsCreativeHandler(NewsCreativeData creativeData, PromoCreativeImageHandler backgroundImageHandler,
                               PromoCreativeImageHandler overlayImageHandler) {
        this.creativeData = creativeData;
        this.backgroundImageHandler = backgroundImageHandler;
        this.overlayImageHandler = overlayImageHandler;
    }

    public NewsCreativeData getNewsCreativeData() {
        return creativeData;
    }

    /** Null when the creative names no image: the page then shows the default creative. */
    public PromoCreativeImageHandler getBackgroundImageHandler() {
        return backgroundImageHandler;
    }

    /** Null when the creative has no overlay image. */
    public PromoCreativeImageHandler getOverlayImageHandler() {
        return overlayImageHandler;
    }
}
