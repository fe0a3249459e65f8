package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

/**
 * The news button of a prepared manual news: its creative and the download of its image.
 */
public class ManualNewsButtonHandler {

    private final ManualNewsData.Button creativeData;
    private final PromoCreativeImageHandler buttonImageHandler;

    public ManualNewsButtonHandler(ManualNewsData.Button creativeData, PromoCreativeImageHandler buttonImageHandler) {
        this.creativeData = creativeData;
        this.buttonImageHandler = buttonImageHandler;
    }

    public ManualNewsData.Button getCreativeData() {
        return creativeData;
    }

    /** Null for the default button. */
    public PromoCreativeImageHandler getButtonImageHandler() {
        return buttonImageHandler;
    }

    /** The button image bytes, or null. */
    public byte[] getButtonImageData() {
        return buttonImageHandler == null ? null : buttonImageHandler.getImageData();
    }
}
