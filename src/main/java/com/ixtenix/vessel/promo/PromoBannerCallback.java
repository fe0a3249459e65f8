package com.ixtenix.vessel.promo;

/**
 * Told when a promo banner has finished sliding out.
 */
public interface PromoBannerCallback {

    void onPromoBannerClosed();
}
