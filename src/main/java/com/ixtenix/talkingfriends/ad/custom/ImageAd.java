package com.ixtenix.talkingfriends.ad.custom;

/**
 * A house ad shown as one image.
 */
public class ImageAd extends Ad {

    private final String imageUrl;

    public ImageAd(String imageUrl, String actionUrl) {
        super(actionUrl);
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
