package com.ixtenix.o7sdk;

/**
 * Host of the cross promo news (the vessel): told when auto or manual news become ready and when
 * they close.
 */
public interface O7CrossPromoController {

    void onAutoNewsReady(boolean ready);

    /** The manual news button changed; O7SDK.getManualNewsButtonPath() has the new path. */
    void onManualNewsReady(boolean ready);

    void onAutoNewsClosed();

    void onManualNewsClosed();
}
