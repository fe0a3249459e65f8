/*
 * Methods a host implements to hear from this layer: pausing and resuming, rewarded-video and
 * configuration state, user sync, fullpage ad close, purchase results, the settings menu closing
 * and manual news being ready.
 */
package com.ixtenix.vessel;

import com.ixtenix.vessel.purchases.VesselPurchase;

public interface O7VesselCallbacks {
    void pauseGame();

    void resumeGame();

    void onRewardedVideoStateChanged(boolean available);

    void onConfigurationStateChanged(boolean success);

    void onUserStateSynced();

    void onFullpageAdvertClosed(boolean rewarded, boolean skipped);

    void purchasesReady();

    void handleSuccessfulPurchase(VesselPurchase purchase);

    void handleFailedPurchase(VesselPurchase purchase);

    void onSettingsMenuClosed();

    void onManualNewsReady(String id);
}
