package com.ixtenix.promo.news;

/**
 * Events from the news plugin to its host (the cross promo wrapper).
 */
public interface OnNewsPluginController {

    void onAutoNewsReady(boolean ready);

    /** placements: the manual news placements and their ready state, see ManualNewsManager. */
    void onManualNewsReady(String placements);

    void onAutoNewsPending(boolean pending);

    void onNewsClosed(boolean manual);

    /**
     * texture: the cached button image path, "default" for the built-in button, or null to hide
     * the button; effect: the button effect named by the news data (may be null).
     */
    void onManualNewsBtnUpdate(String texture, String effect);

    /** True to clear the "auto news already shown" state at every start. */
    boolean onAutoNewsResetOnStart();
}
