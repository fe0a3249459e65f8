/*
 * Connects the game's purchase packs to the SDK billing manager. onConfigurationReady parses the
 * pack JSON once into purchaseList and asks billing to check those ids. billingBecomesAvailable
 * fills in localised prices and signals purchasesReady. billingPurchaseStateChange maps each
 * purchase result back to a pack and reports success or failure through the registered callbacks,
 * consuming consumable packs right after a successful purchase.
 */
package com.ixtenix.vessel.purchases;

import android.app.Activity;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.vessel.ActivityTracker;
import com.ixtenix.vessel.O7Vessel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VesselPurchaseManager {
    /**
     * Optional; every callback use is null-checked, so events before registration are simply not
     * reported.
     */
    private VesselPurchaseManagerCallbacks managerCallbacks;
    private List<VesselPurchase> purchaseList = new ArrayList<>();
    /**
     * Guards onConfigurationReady so the packs are parsed and added only once.
     */
    private boolean isInitialised = false;

    /**
     * When billing is unavailable the request is dropped without any callback.
     */
    public void buy(String purchaseId) {
        if (O7SDK.getIapManager().isBillingAvailable()) {
            O7SDK.getIapManager().buy(purchaseId);
        }
    }

    public void consume(String purchaseId) {
        if (O7SDK.getIapManager().isBillingAvailable()) {
            O7SDK.getIapManager().consume(purchaseId);
        }
    }

    /**
     * Returns the live internal list, so changes made by the caller also change what the manager
     * looks up.
     */
    public List<VesselPurchase> getAvailablePurchases() {
        return purchaseList;
    }

    public void setManagerCallbacks(VesselPurchaseManagerCallbacks managerCallbacks) {
        this.managerCallbacks = managerCallbacks;
    }

    public void onConfigurationReady() {

        if (isInitialised) return;

        // The flag is set before parsing, so a null packs string or a parse error is not retried
        // on a later call.
        isInitialised = true;
        Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();

        String packsString = O7SDK.getIapuPacks();

        // Returning here also skips the billing check and leaves IAP_REMOVE_ADS_ID unset.
        if (packsString == null) return;

        try {
            JSONArray packsArray = new JSONArray(packsString);

            // For example, [{"id":"Gems.Pack","items":[{"name":"gems","amount":50}],"c":true}]
            // gives a pack "gems.pack" with one reward (gems, 50) that is consumable.
            for (int i = 0; i < packsArray.length(); i++) {
                VesselPurchase purchase = new VesselPurchase();

                JSONObject packObject = packsArray.getJSONObject(i);
                // Ids are lowercased here; lookups against this list ignore case.
                purchase.purchaseId = packObject.getString("id").toLowerCase();
                purchase.items = new ArrayList<>();

                JSONArray rewardArray = packObject.getJSONArray("items");
                for (int j = 0; j < rewardArray.length(); j++) {
                    purchase.items.add(new VesselPurchaseRewardItem(rewardArray.getJSONObject(j).getString("name"), rewardArray.getJSONObject(j).getInt("amount")));
                }

                // A missing "c" key means the pack is not consumable.
                purchase.isConsumable = (packObject.has("c") && packObject.getBoolean("c"));

                purchaseList.add(purchase);
            }
        } catch (JSONException e) {
            // Parsing stops at the first bad pack; packs added before it stay in the list and are
            // still sent to the billing check below.
            Logger.error("VesselSDK","Vessel IAP manager failed to read IAPU packs. No purchases will work.. " + e.getMessage());
        }

        if (O7SDK.getIapManager() != null) {
            // The remove-ads id is the app package name followed by ".removeads".
            O7Vessel.IAP_REMOVE_ADS_ID = currentActivity.getApplicationContext().getPackageName() + ".removeads";
            O7SDK.getIapManager()
                    .checkBillingSupported(VesselPurchase.getIapIdList(purchaseList));
        }
    }

    public void billingPurchaseStateChange(PurchaseStateChangeData data) {

        // Null when the item id matches no parsed pack; the callbacks still receive that null.
        VesselPurchase targetPurchase = VesselPurchase.findPurchaseById(data.getItemId(), purchaseList);

        // Any state other than PURCHASED is reported as a failed purchase.
        if (data.getPurchaseState() == PurchaseManager.PurchaseState.PURCHASED) {
            // The user is marked as paying before the success callback runs.
            O7Vessel.setPayingUser();

            if (managerCallbacks != null) {
                managerCallbacks.handleSuccessfulPurchase(targetPurchase);
            }

            // Consumable purchases are consumed right away on the UI thread
            if (targetPurchase != null && targetPurchase.isConsumable) {
                final String itemId = targetPurchase.purchaseId;
                Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        O7Vessel.performConsume(itemId);
                    }
                });
            }
        }
        else {
            if (managerCallbacks != null) {
                managerCallbacks.handleFailedPurchase(targetPurchase);
            }
        }
    }

    public void billingBecomesAvailable() {
        for (VesselPurchase purchase: purchaseList) {
            // Every parsed pack gets its price here, and purchasesReady is sent only after the
            // whole loop has finished.
            purchase.localisedPrice = O7SDK.getIapManager().getPrice(purchase.purchaseId.toLowerCase());
        }

        if (managerCallbacks != null) {
            managerCallbacks.purchasesReady();
        }
    }
}
