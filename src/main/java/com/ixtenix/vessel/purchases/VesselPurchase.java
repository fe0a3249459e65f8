/*
 * Holds one in-app purchase pack: its id, localised price, consumable flag and reward items.
 * Static helpers turn a list of packs into lowercased ids and find a pack by id, and toString
 * writes the object out as JSON with Gson.
 */
package com.ixtenix.vessel.purchases;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class VesselPurchase {

    public String purchaseId;
    public String localisedPrice;
    public boolean isConsumable;
    public List<VesselPurchaseRewardItem> items = new ArrayList<>();

    public static List<String> getIapIdList(List<VesselPurchase> purchases) {
        List<String> iapIdList = new ArrayList<String>();
        for (VesselPurchase purchase: purchases) {
            // Each id is lowercased, so ["Gems.Pack"] gives ["gems.pack"]; a null purchaseId
            // throws NullPointerException.
            iapIdList.add(purchase.purchaseId.toLowerCase());
        }

        return iapIdList;
    }

    /**
     * Matching ignores case, as the stored ids are lowercased. Returns null when nothing matches.
     */
    public static VesselPurchase findPurchaseById(String itemId, List<VesselPurchase> purchases) {
        for (VesselPurchase purchase: purchases) {
            if (purchase.purchaseId.equalsIgnoreCase(itemId)) {
                return purchase;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        GsonBuilder  builder = new GsonBuilder();
        Gson gson = builder.create();
        return gson.toJson(this, VesselPurchase.class);
    }
}
