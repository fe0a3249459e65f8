package com.ixtenix.vessel.purchases;

/**
 * Results of {@link VesselPurchaseManager}: purchase outcomes and the moment prices are known.
 */
public interface VesselPurchaseManagerCallbacks {

    /** A purchase succeeded; null when the item is not one of the configured packs. */
    void handleSuccessfulPurchase(VesselPurchase vesselPurchase);

    /** A purchase failed or was cancelled; null when the item is not one of the configured packs. */
    void handleFailedPurchase(VesselPurchase vesselPurchase);

    /** Billing is available and the packs' localised prices are filled in. */
    void purchasesReady();
}
