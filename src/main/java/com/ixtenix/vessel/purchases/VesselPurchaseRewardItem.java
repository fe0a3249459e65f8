/*
 * Holds one reward granted by a purchase pack: an item name and the amount given.
 */
package com.ixtenix.vessel.purchases;

public class VesselPurchaseRewardItem {

    public String name;
    public int amount;

    public VesselPurchaseRewardItem(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }
}
