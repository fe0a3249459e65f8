/*
 * Stand-in for the Play Billing v3 helper (IabHelper): no store app is reached. Setup succeeds,
 * inventory queries answer the asked products' details at one plain price and the purchases
 * owned through this helper, and a purchase flow ends as its Store says. The only Store here,
 * UNPAID, ends every flow as cancelled by the user: nothing is ever bought or owned.
 * Answers come through the main looper, as the real helper's do.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IabHelper {

    private static final String TAG = "IabHelper";

    /** Stand-in listing price of every product: 0.99 USD. */
    private static final long PRICE_MICROS = 990000;
    private static final String PRICE_CURRENCY = "USD";

    /** Ends a purchase flow: returns the purchase made, or throws the failure. */
    public interface Store {
        Purchase purchase(String itemType, String sku, String developerPayload) throws IabException, JSONException;
    }

    /** Ends every purchase flow unpaid, as cancelled by the user (-1005). */
    public static final Store UNPAID = new Store() {
        @Override
        public Purchase purchase(String itemType, String sku, String developerPayload) throws IabException {
            throw new IabException(-1005, "User cancelled.");
        }
    };

    /** The store purchase flows go to. */
    public static Store store = UNPAID;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<>();
    private boolean debugLog;
    private boolean setupDone;
    private boolean disposed;
    private String asyncOperation;

    /** The key would check the store's signatures; nothing here is signed. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (setupDone || disposed) {
            throw new IllegalStateException("IAB helper is already set up or disposed.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                log("Setup finished.");
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        startAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (disposed) return;
                Inventory inventory = new Inventory();
                synchronized (owned) {
                    for (Purchase purchase : owned) {
                        inventory.addPurchase(purchase);
                    }
                }
                if (querySkuDetails) {
                    querySkuDetails("inapp", inventory, moreItemSkus);
                    querySkuDetails("subs", inventory, moreSubsSkus);
                }
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Adds the details of the given products and of the owned ones of that type; returns 0 (OK). */
    public int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) {
        List<String> skus = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        for (String sku : skus) {
            inventory.addSkuDetails(sku, new SkuDetails(PRICE_MICROS, PRICE_CURRENCY));
        }
        return 0;
    }

    public void launchPurchaseFlow(Activity activity, final String sku, final String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        startAsync("launchPurchaseFlow");
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (disposed) return;
                Purchase purchase;
                try {
                    if (ownedPurchase(sku) != null) {
                        throw new IabException(7, "Item already owned.");
                    }
                    purchase = store.purchase(itemType, sku, extraData);
                } catch (IabException e) {
                    listener.onIabPurchaseFinished(e.getResult(), null);
                    return;
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
                    return;
                }
                synchronized (owned) {
                    owned.add(purchase);
                }
                log("Purchase finished: " + purchase);
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
            }
        });
    }

    /** No store activity is started here, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Consumes an owned purchase, found by its token; throws (8) when it is not owned. */
    public void consume(Purchase purchase) throws IabException {
        if (!setupDone) {
            throw new IabException(-1, "IAB helper is not set up.");
        }
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getToken() != null && p.getToken().equals(purchase.getToken())) {
                    owned.remove(p);
                    log("Consumed " + p.getSku());
                    return;
                }
            }
        }
        throw new IabException(8, "Item not owned: " + purchase.getSku());
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener single,
            final OnConsumeMultiFinishedListener multi) {
        startAsync("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (disposed) return;
                List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(0, "Successful consume of sku " + purchase.getSku()));
                    } catch (IabException e) {
                        results.add(e.getResult());
                    }
                }
                if (single != null) {
                    single.onConsumeFinished(purchases.get(0), results.get(0));
                } else {
                    multi.onConsumeMultiFinished(purchases, results);
                }
            }
        });
    }

    /** Marks the running asynchronous operation as ended, so a new one may start. */
    public void flagEndAsync() {
        asyncOperation = null;
    }

    private void startAsync(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private Purchase ownedPurchase(String sku) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getSku().equals(sku)) return p;
            }
        }
        return null;
    }

    private void log(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }
}
