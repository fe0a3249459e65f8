/*
 * Connects the app to Google Play in-app billing through IabHelper and an EventBus that delivers
 * lifecycle, activity-result and purchase events to onEvent. checkBillingSupported starts setup
 * once and queries inventory; the inventory listener caches prices, fires the purchase-available
 * event and replays owned purchases. buy launches the purchase flow, whose listener routes each
 * result, sometimes through consumption, into purchaseStateChange. purchaseStateChange records
 * purchases in PurchaseDatabase and boughtIapIds, optionally after server verification on a worker
 * thread, then fires a state-change event that onEvent turns into analytics and a receipt event.
 * mHelper is nulled on home screen destroy and every listener checks it first; prices, pricePairs
 * and tokens are shared across threads.
 */
package com.ixtenix.talkingfriends.billing.impl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Pair;
import android.widget.Toast;

import com.android.vending.billing.IabException;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.billing.BillingConfigurator;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Registered on the EventBus for its own state-change event, so every purchaseStateChange call
 * that reaches the end also runs through onEvent.
 */
public class PurchaseManagerImpl implements PurchaseManager, EventListener {

    private static final String TAG = PurchaseManagerImpl.class.getName();
    /**
     * Used both as the analytics parameter for purchase events and as the value returned by
     * getStoreName.
     */
    private static final String ANALYTICS_BILLING_PARAM_KEY = "google";
    /**
     * Set by buy and used as the fallback item id whenever a billing callback delivers a null
     * Purchase.
     */
    private String currentIapId;
    /**
     * Turned true only by a successful inventory query; nothing in this class sets it back to
     * false.
     */
    private boolean billingAvailable = false;

    private final Activity activity;
    private final EventBus eventBus;
    private BillingPreferences preferences;

    /**
     * Loaded from the database in the constructor, grown by purchaseStateChange and shrunk by the
     * debug consume path; getBoughtIapIds hands out this same set.
     */
    private final Set<String> boughtIapIds;
    /**
     * Set on the first checkBillingSupported call so startSetup runs once; later calls can only
     * retry a failed inventory query.
     */
    private boolean init = false;
    /**
     * Keys are seeded with null for each id at setup, and the inventory listener fills only keys
     * already present; updatePrices can add new keys.
     */
    private Map<String, String> prices = new HashMap<String, String>();
    /**
     * Holds the numeric amount and the currency code for each id, passed to verification with each
     * purchase.
     */
    private Map<String, Pair<Float, String>> pricePairs = new HashMap<String, Pair<Float, String>>();
    // purchase tokens by iap id
    private Map<String, String> tokens = new HashMap<String, String>();

    // The helper object
    private IabHelper mHelper;

    // Callback for when we get the results from querying for in-app billing items
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when an inventory query ends, both for the first query after setup and for retries
        // from checkBillingSupported.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (PurchaseManagerImpl.this.mHelper == null) {
                return;
            }
            // Clears the helper's in-progress flag so the consumeAsync call further down can
            // start.
            mHelper.flagEndAsync();

            // Is it a failure?
            if (result.isFailure()) {
                // Leaves billingAvailable unchanged and lets the next checkBillingSupported call
                // repeat the query.
                shouldRetryInventory = true;
                return;
            }

            // store prices of the queried items
            Log.d(TAG, "Query inventory was successful.");
            // Only existing keys are overwritten while iterating, which is not a structural change
            // to the HashMap, so the loop does not throw ConcurrentModificationException.
            for (String iapId : prices.keySet()) {
                SkuDetails skuDetails = inventory.getSkuDetails(iapId);
                if(skuDetails != null) {
                    prices.put(iapId, skuDetails.getPrice());
                    // The amount is divided by one million, so an amount of 990000 becomes 0.99
                    // paired with the currency code.
                    pricePairs.put(iapId, new Pair<Float, String>((float) skuDetails.getPriceAmount() / 1000000, skuDetails.getPriceCurrency()));
                }
            }

            // billing is available
            billingAvailable = true;

            // Posts the owned subscription ids on the UI thread; onEvent reacts to this event by
            // storing the "iape" flag.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // purchase available
                    eventBus.fireEvent(-200, inventory.getAllOwnedSkus("subs"));
                }
            });

            // Auto-consumed consumables are gathered for one batch consumption that reports
            // PURCHASED later; every other owned purchase is replayed now with justRestore true,
            // so onEvent sends no analytics or receipt for it.
            List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
            for (final Purchase purchase : inventory.getAllPurchases()) {
                if (preferences.autoConsume && Util.isConsumable(purchase.getSku())) {
                    purchasesToConsume.add(purchase);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            purchaseStateChange(PurchaseManager.PurchaseState.PURCHASED, purchase, true);
                        }
                    });
                }
            }

            // consumeAsync is skipped when nothing needs consuming.
            if (purchasesToConsume.size() > 0) {
                mHelper.consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the outcome of launchPurchaseFlow started by buy; on failure the purchase can
        // be null, and purchaseStateChange then falls back to currentIapId and the current time.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (PurchaseManagerImpl.this.mHelper == null) return;
            mHelper.flagEndAsync();

            if (result.isFailure()) {
                //	the buy attempt failed or was interrupted
                if (result.getResponse() == 6 || result.getResponse() == -1002) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            purchaseStateChange(PurchaseManager.PurchaseState.ERROR, purchase, false);
                        }
                    });
                    return;
                }

                // User cancelled
                else if (result.getResponse() == -1005) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            purchaseStateChange(PurchaseManager.PurchaseState.CANCELED, purchase, false);
                        }
                    });
                    return;
                }

                // Item already owned
                else if (result.getResponse() == 7) {
                    String sku = purchase != null ? purchase.getSku() : currentIapId;
                    boolean consumable = Util.isConsumable(sku);

                    if(consumable) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                purchaseStateChange(PurchaseManager.PurchaseState.ERROR, purchase, false);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                purchaseStateChange(PurchaseManager.PurchaseState.PURCHASED, purchase, true, false, true);
                            }
                        });
                    }
                }
            } else {
                Log.d(TAG, "Purchase successful.");

                // An auto-consumed consumable becomes PURCHASED only after consumption succeeds;
                // other items fire PURCHASED at once with justRestore false, so onEvent sends
                // analytics and a receipt.
                if (preferences.autoConsume && Util.isConsumable(purchase.getSku())) {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } else {
                    // item is not auto-consumed - no need to wait for consumption to finish
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            purchaseStateChange(PurchaseManager.PurchaseState.PURCHASED, purchase, false, false, true);
                        }
                    });
                }
                return;
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Shared by single and batch consumption; a failed consumption fires no event and shows
        // nothing.
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;
            mHelper.flagEndAsync();

            // Non-consumables are consumed only by the debug path in mGotInventoryListenerDebug,
            // so their success shows a toast instead of a purchase event.
            if (result.isSuccess() && !Util.isConsumable(purchase.getSku())) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "Removed " + purchase.getSku(), Toast.LENGTH_LONG).show();
                    }
                });
            } else if (result.isSuccess()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        purchaseStateChange(PurchaseManager.PurchaseState.PURCHASED, purchase, false);
                    }
                });
            }
        }
    };

    // Called when multiple consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Pairs each purchase with the result at the same index, so results must be at least
            // as long as purchases.
            for (int i = 0; i < purchases.size(); i++) {
                IabResult res = results.get(i);
                Purchase purchase = purchases.get(i);
                mConsumeFinishedListener.onConsumeFinished(purchase, res);
            }
        }
    };


    /**
     * Guards the setup callback so its body runs at most once even if the listener is invoked
     * again.
     */
    private boolean iabSetupFinished = false;
    /**
     * Set by a failed inventory query and cleared when checkBillingSupported starts the retry.
     */
    private boolean shouldRetryInventory = false;

    /**
     * Order matters: preferences supply the public key for the helper, and boughtIapIds must be
     * loaded before any purchaseStateChange can consult it.
     */
    public PurchaseManagerImpl(Activity activity, EventBus eventBus) {
        this.activity = activity;
        this.eventBus = eventBus;

        preferences = BillingConfigurator.setUpBillingPreferences(activity, BillingPreferences.class);

        mHelper = new IabHelper(activity, preferences.publicKey);
        mHelper.enableDebugLogging(true);
        boughtIapIds = readPurchasedItems();

        // home screen destroy
        eventBus.addListener(-6, this);
        // activity result
        eventBus.addListener(-9, this);
        // purchase state change
        eventBus.addListener(-202, this);
        // purchase available
        eventBus.addListener(-200, this);

    }

    /**
     * Splits the ids into in-app and subscription lists used by the inventory query; a null list
     * queries with both lists empty.
     */
    public void checkBillingSupported(final List<String> iapIds) {

        if (mHelper == null) return;

        final List iaps = new ArrayList();
        final List subs = new ArrayList();
        if(iapIds != null) {
            for (String iapId : iapIds) {
                boolean isSubscription = Util.isSubscription(iapId);

                if(!isSubscription) {
                    iaps.add(iapId);
                } else {
                    subs.add(iapId);
                }
            }
        }

        // After the first call, ids passed here reach the retried query lists but are not added as
        // keys to prices.
        if (init) {
            if (shouldRetryInventory) {
                shouldRetryInventory = false;
                mHelper.queryInventoryAsync(true, iaps, subs, mGotInventoryListener);
            }
            return;
        }

            // The setup callback seeds price keys and then queries inventory with the lists built
            // above.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (iabSetupFinished) return;
                    iabSetupFinished = true;
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");

                    // Seeding keys with null makes the inventory listener fill prices for exactly
                    // these ids.
                    if (iapIds != null) {
                        for (String iapId : iapIds) {
                            prices.put(iapId, null);
                            pricePairs.put(iapId, null);
                        }
                    }

                    mHelper.queryInventoryAsync(true, iaps, subs, mGotInventoryListener);
                }
            });

        // Set before setup finishes, so a second call made while setup is still running returns
        // without querying.
        init = true;
    }

    /**
     * Handles the four event ids registered in the constructor; any other id throws
     * IllegalStateException.
     */
    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            // purchase state change
            case -202:
                PurchaseStateChangeData stateChangeData = (PurchaseStateChangeData)data;
                final String itemId = stateChangeData.getItemId();
                switch (stateChangeData.getPurchaseState()) {
                    case PURCHASED:
                        // Replays of owned purchases skip analytics, receipts and verification.
                        if (stateChangeData.getJustRestore()) {
                            break;
                        }

                        Analytics.logEvent("InAppPurchaseCompleted", new Object[]{ANALYTICS_BILLING_PARAM_KEY, itemId});
                        // Receipt JSON holds orderId, package name, productId and, when present,
                        // the token; it is fired as an (itemId, JSON string) pair.
                        final JsonObject receiptData = new JsonObject();
                        receiptData.addProperty("orderId", stateChangeData.getOrderId());
                        receiptData.addProperty("packageName", activity.getPackageName());
                        receiptData.addProperty("productId", itemId);
                        if (stateChangeData.getPurchaseToken() != null) {
                            receiptData.addProperty("token", stateChangeData.getPurchaseToken());
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // billing purchase completed
                                eventBus.fireEvent(-205, new Pair(itemId, receiptData.toString()));
                            }
                        });

                        // With mustVerify false verification starts here on a new thread using the
                        // device UDID; with mustVerify true purchaseStateChange has already
                        // verified before firing this event.
                        if (!preferences.mustVerify) {
                            new Thread() {
                                @Override
                                public void run() {
                                    Util.verifyIap(activity, eventBus, FunNetworks.getUDID(), itemId, stateChangeData.getPurchaseToken(), getPricePair(itemId));
                                }
                            }.start();
                        }

                    break;
                    case CANCELED:
                        Analytics.logEvent("InAppPurchaseCanceled", new Object[]{ANALYTICS_BILLING_PARAM_KEY, itemId});
                    break;
                    case ERROR:
                    break;
                }
                break;

            // purchase available
            case -200:
                // Mode 0 opens the "prefs" file privately; the flag is written only on the first
                // purchase-available event.
                SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
                if (prefs.getBoolean("iape", false) == false) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("iape", true);
                    edit.commit();
                }
                break;

            // activity result
            case -9:
                // Hands the result to IabHelper, which calls mPurchaseFinishedListener for its
                // request code; exceptions are printed, not rethrown.
                ActivityResult activityResult = (ActivityResult) data;
                try {
                    boolean handled = false;
                    if (mHelper != null) {
                        handled = mHelper.handleActivityResult(activityResult.getRequestCode(), activityResult.getResultCode(), activityResult.getData());
                        if(handled) {
                            mHelper.flagEndAsync();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            // home screen destroy
            case -6:
                // mHelper is nulled even if dispose throws, and every listener checks it for null
                // before doing anything.
                if (mHelper != null) {
                    try {
                        mHelper.dispose();
                    } catch (Exception e) {

                    }
                    mHelper = null;
                }
                break;

            default:
                throw new IllegalStateException("Unknown eventId=" + eventId);
        }
    }

    /**
     * Holds the class-wide PurchaseDatabase lock used by every database access here; a null cursor
     * yields an empty set, and the finally block closes cursor and database even when reading
     * throws.
     */
    private Set<String> readPurchasedItems() {
        synchronized (PurchaseDatabase.class) {
            Cursor cursor = null;
            final PurchaseDatabase purchaseDatabase = new PurchaseDatabase(activity);

            try {
                cursor = purchaseDatabase.queryAllPurchasedItems();
                if (cursor == null) {
                    return new HashSet<String>();
                }

                final Set<String> items = new HashSet<String>();
                final int idCol = cursor.getColumnIndexOrThrow("_id");
                while (cursor.moveToNext()) {
                    items.add(cursor.getString(idCol));
                }

                return items;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                purchaseDatabase.close();
            }
        }
    }

    /**
     * Builds one entry per history row, each with justRestore false; a null cursor gives an empty
     * list.
     */
    public List<PurchaseStateChangeData> readAllOrders() {
        synchronized (PurchaseDatabase.class) {
            Cursor cursor = null;
            final PurchaseDatabase purchaseDatabase = new PurchaseDatabase(activity);

            try {
                cursor = purchaseDatabase.queryAllHistoryItems();
                if (cursor == null) {
                    return new LinkedList<PurchaseStateChangeData>();
                }

                final List<PurchaseStateChangeData> items = new LinkedList<PurchaseStateChangeData>();
                // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks any of
                // these columns.
                final int orderIdCol = cursor.getColumnIndexOrThrow("_id");
                final int itemIdCol = cursor.getColumnIndexOrThrow("productId");
                final int stateCol = cursor.getColumnIndexOrThrow("state");
                final int timeCol = cursor.getColumnIndexOrThrow("purchaseTime");
                final int developerInfoCol = cursor.getColumnIndexOrThrow("developerPayload");

                while (cursor.moveToNext()) {
                    items.add(
                            new PurchaseStateChangeData(
                                    cursor.getString(orderIdCol),
                                    PurchaseState.valueOf(cursor.getInt(stateCol)),
                                    cursor.getString(itemIdCol),
                                    developerInfoCol,
                                    cursor.getLong(timeCol),
                                    cursor.getString(developerInfoCol),
                                    false));
                }

                return items;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                purchaseDatabase.close();
            }
        }
    }

    /**
     * Starts a purchase without a developer payload.
     */
    public boolean buy(String iapId) {
        return buy(iapId, null);
    }

    /**
     * currentIapId is stored first so callbacks without a Purchase know the item; any exception,
     * including a null mHelper after destroy, posts ERROR with a null purchase and returns false.
     */
    public boolean buy(String iapId, String developerPayload) {
        try {
            currentIapId = iapId;
            mHelper.launchPurchaseFlow(activity, iapId, Util.isSubscription(iapId) ? "subs" : "inapp", 10001, mPurchaseFinishedListener, developerPayload);

            // Logged only when launching the flow did not throw.
            Analytics.logEvent("InAppPurchaseStarted", new Object[]{ANALYTICS_BILLING_PARAM_KEY, iapId});
            return true;
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    purchaseStateChange(PurchaseManager.PurchaseState.ERROR, null, false);
                }
            });
        }
        return false;
    }

    /**
     * Fills serverVerified and force with false.
     */
    private void purchaseStateChange(final PurchaseManager.PurchaseState state, final Purchase purchase, boolean justRestore) {
        purchaseStateChange(state, purchase, justRestore, false, false);
    }

    /**
     * Turns a billing outcome into a PurchaseStateChangeData event, writing the database only for
     * PURCHASED states that pass the ownership and verification checks.
     */
    private void purchaseStateChange(final PurchaseManager.PurchaseState state, final Purchase purchase, boolean justRestore, boolean serverVerified, boolean force) {

        String iapId = purchase != null ? purchase.getSku() : currentIapId;
        long purchaseTime = purchase != null ? purchase.getPurchaseTime() : System.currentTimeMillis();
        // Without a usable order id one is built from item and time, so item "gem" at time 12345
        // gives "gem_12345".
        String orderId = purchase != null && purchase.getOrderId() != null && !purchase.getOrderId().equals("") ? purchase.getOrderId() : iapId + "_" + purchaseTime;

        String developerPayload = null;
        if(purchase != null) {
            developerPayload = purchase.getDeveloperPayload();
        }

        int purchaseId = 0;
        if(state == PurchaseState.PURCHASED) {
            if (purchase != null) {
                // The token is kept even when the method returns early, for later verification and
                // for consume.
                tokens.put(iapId, purchase.getToken());
            }

            // item already bought
            if (!Util.isConsumable(iapId) && getBoughtIapIds().contains(iapId) && !force) {
                return;
            }

            // Verification runs on its own thread and this call returns with no event; a 200
            // status re-enters on the UI thread with serverVerified true, a 400 caches the failure
            // under item id plus token so it is not checked again, and any other status caches
            // nothing.
            if(preferences.mustVerify && !serverVerified) {
                final String developerPayload1 = developerPayload;
                new Thread() {
                    @Override
                    public void run() {
                        SharedPreferences prefs = activity.getSharedPreferences("verifyIapCache", 0);
                        boolean failed = prefs.getBoolean(iapId + tokens.get(iapId), false);
                        if(failed) {
                            Log.d(TAG, "purchase already failed verification - no need to check again");
                            return;
                        }

                        int statusCode = Util.verifyIap(activity, eventBus, developerPayload1 != null && !developerPayload1.equals("") ? developerPayload1 : FunNetworks.getUDID(), iapId, tokens.get(iapId), getPricePair(iapId));
                        if(statusCode == 200) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    purchaseStateChange(state, purchase, justRestore, true, force);
                                }
                            });
                        } else if(statusCode == 400) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(iapId + tokens.get(iapId), true);
                            edit.commit();
                        }
                    }
                }.start();

                return;
            }


            // updatePurchase returns the id that goes into the event; boughtIapIds is updated
            // under the same lock as the write.
            synchronized (PurchaseDatabase.class) {
                final PurchaseDatabase purchaseDatabase = new PurchaseDatabase(activity);
                purchaseId = purchaseDatabase.updatePurchase(orderId,
                        iapId, state, purchaseTime, developerPayload);
                boughtIapIds.add(iapId);
                purchaseDatabase.close();
            }
        }

        // States other than PURCHASED skip the database and carry purchaseId 0.
        PurchaseStateChangeData data = new PurchaseStateChangeData(orderId, state, iapId, purchaseId, purchaseTime, developerPayload, justRestore, purchase != null ? purchase.getToken(): null);


        // purchase state change
        eventBus.fireEvent(-202, data);
    }

    /**
     * Stays false until an inventory query has succeeded.
     */
    public boolean isBillingAvailable() {
        return billingAvailable;
    }

    /**
     * Returns the live set, so callers see later additions and removals.
     */
    public Set<String> getBoughtIapIds() {
        return boughtIapIds;
    }

    /**
     * Passes null, which selects the debug path that consumes owned non-consumable in-app items.
     */
    public void consumeDebug() {
        consume(null);
    }

    /**
     * With a null id every owned non-consumable in-app item is consumed; with an id only
     * consumables proceed, rebuilt from the stored token and consumed with the blocking consume
     * call on a new thread.
     */
    public void consume(final String iapId) {
        if(iapId == null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Please wait...", Toast.LENGTH_SHORT).show();
                }
            });
            mHelper.queryInventoryAsync(mGotInventoryListenerDebug);
        }
        else {
            if(!Util.isConsumable(iapId)) {
                return;
            }

            new Thread(new Runnable() {
               @Override
               public void run() {
                   try {
                       JSONObject json = new JSONObject();
                       json.put("productId", iapId);
                       json.put("purchaseToken", tokens.get(iapId));
                       mHelper.consume(new Purchase("inapp", json.toString(), null));
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
            }).start();
        }
    }

    /**
     * Returns null until a query has filled the price for that id.
     */
    public String getPrice(String iap) {
        return prices.get(iap);
    }

    /**
     * Passed to verification with each purchase; null when no price was loaded.
     */
    public Pair<Float, String> getPricePair(String iap) {
        return pricePairs.get(iap);
    }

    /**
     * Queries only in-app items on a worker thread; a non-zero response aborts without changes,
     * and unlike the inventory listener new ids are added as keys.
     */
    public void updatePrices(List<String> iapIds) {
        final List<String> skus = iapIds;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                try {
                    int r = mHelper.querySkuDetails("inapp", inventory, skus);
                    if (r != 0) {
                        throw new IabException(r, "Error querying prices of items.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                for (String iapId : skus) {
                    SkuDetails skuDetails = inventory.getSkuDetails(iapId);
                    if (skuDetails != null) {
                        prices.put(iapId, skuDetails.getPrice());
                        pricePairs.put(iapId, new Pair<Float, String>((float) skuDetails.getPriceAmount() / 1000000, skuDetails.getPriceCurrency()));
                    }
                }
            }
        }).start();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListenerDebug = new IabHelper.QueryInventoryFinishedListener() {
        // Debug counterpart of mGotInventoryListener that removes owned items instead of recording
        // them.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            mHelper.flagEndAsync();

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
            for (Purchase purchase : inventory.getAllPurchases()) {
                // remove owned non-consumable in-apps, but keep subscriptions
                if(!Util.isConsumable(purchase.getSku()) && !Util.isSubscription(purchase.getSku())) {
                    purchasesToConsume.add(purchase);
                }
            }


            // Database rows and boughtIapIds are cleared right after consumption starts, without
            // waiting for its results.
            if (purchasesToConsume.size() > 0) {
                mHelper.consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);

                synchronized (PurchaseDatabase.class) {
                    PurchaseDatabase purchaseDatabase = new PurchaseDatabase(activity);
                    for(Purchase purchase : purchasesToConsume) {
                        String iapId = purchase.getSku();
                        purchaseDatabase.updatePurchasedItem(iapId, 0);
                        boughtIapIds.remove(iapId);
                    }
                    purchaseDatabase.close();
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "Nothing to remove", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };


    /**
     * Returns the same "google" value used in analytics.
     */
    public String getStoreName() {
        return ANALYTICS_BILLING_PARAM_KEY;
    }

    /**
     * Always false in this implementation.
     */
    public boolean quitWithCustomAd() {
        return false;
    }
}
