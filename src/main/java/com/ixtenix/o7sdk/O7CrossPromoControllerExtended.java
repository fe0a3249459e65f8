package com.ixtenix.o7sdk;

/**
 * A cross promo host that also decides whether the auto news "already shown" state is cleared at
 * every start.
 */
public interface O7CrossPromoControllerExtended extends O7CrossPromoController {

    boolean onAutoNewsResetOnStart();
}
