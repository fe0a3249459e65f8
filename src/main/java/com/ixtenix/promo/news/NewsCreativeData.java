/*
 * Holds one creative page's settings. The constructor is package-private: NewsCreativeDataParser
 * fills it, and NewsManager.prepareContext reads the package-visible image URLs directly to start
 * each page's downloads.
 */
package com.ixtenix.promo.news;

/**
 * One page of a news: its images, play button and click target, as parsed from the news data.
 */
public class NewsCreativeData {

    /** Where the overlay (title) image sits over the background image. */
    public enum OverlayPosition { TOP, CENTER, BOTTOM }

    final String id;
    /**
     * Null when the data has no "image" or it is JSON null; the creative's background image
     * handler comes from this URL.
     */
    final String imageUrl;
    final String overlayImageUrl;
    /**
     * The parser never leaves this null: a missing, empty or unknown "overlayPosition" falls back
     * to TOP.
     */
    private final OverlayPosition overlayImagePosition;
    private final NewsButtonType buttonType;
    private final String buttonText;
    private final boolean panoramicView;
    private final String clickUrl;

    NewsCreativeData(String id, String imageUrl, String overlayImageUrl, OverlayPosition overlayImagePosition,
                     NewsButtonType buttonType, String buttonText, boolean panoramicView, String clickUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.overlayImageUrl = overlayImageUrl;
        this.overlayImagePosition = overlayImagePosition;
        this.buttonType = buttonType;
        this.buttonText = buttonText;
        this.panoramicView = panoramicView;
        this.clickUrl = clickUrl;
    }

    public String getId() {
        return id;
    }

    public OverlayPosition getOverlayImagePosition() {
        return overlayImagePosition;
    }

    public NewsButtonType getButtonType() {
        return buttonType;
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean isPanoramicView() {
        return panoramicView;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
