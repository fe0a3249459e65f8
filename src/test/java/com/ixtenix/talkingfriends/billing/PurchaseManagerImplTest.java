package com.ixtenix.talkingfriends.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;
import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;
import com.ixtenix.talkingfriends.billing.impl.PurchaseManagerImpl;
import com.ixtenix.talkingfriends.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseManagerImplTest {

    private static final String COINS = "com.example.coins";
    private static final String REMOVE_ADS = "com.example.removeads";

    /** A paying store, defined here only: every flow ends in a purchase of the asked product. */
    private static final IabHelper.Store PAYING = (itemType, sku, payload) -> new Purchase(itemType,
            new JSONObject().put("orderId", "GPA.1").put("productId", sku).put("purchaseTime", 1000L)
                    .put("purchaseToken", "tok-1").toString(), "sig");

    private Activity activity;
    private final EventBus bus = new EventBus();
    private final List<Object> available = new ArrayList<>();
    private final List<PurchaseStateChangeData> changes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bus.addListener(-200, (id, data) -> available.add(data));
        bus.addListener(-202, (id, data) -> changes.add((PurchaseStateChangeData) data));
    }

    @After
    public void tearDown() {
        IabHelper.store = IabHelper.UNPAID;
    }

    private PurchaseManagerImpl readyManager() {
        PurchaseManagerImpl manager = new PurchaseManagerImpl(activity, bus);
        manager.checkBillingSupported(Arrays.asList(COINS, REMOVE_ADS));
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void checkBillingSupportedGivesPricesAndFiresAvailable() {
        PurchaseManagerImpl manager = readyManager();

        assertTrue(manager.isBillingAvailable());
        assertEquals("0.99 USD", manager.getPrice(COINS));
        assertEquals(0.99f, manager.getPricePair(REMOVE_ADS).first, 0.001f);
        assertEquals(Arrays.asList(new ArrayList<String>()), available);
    }

    @Test
    public void buyEndsUnpaid() {
        PurchaseManagerImpl manager = readyManager();

        assertTrue(manager.buy(COINS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changes.size());
        assertEquals(PurchaseState.CANCELED, changes.get(0).getPurchaseState());
        assertEquals(COINS, changes.get(0).getItemId());
        assertTrue(manager.getBoughtIapIds().isEmpty());
        assertTrue(manager.readAllOrders().isEmpty());
    }

    @Test
    public void unverifiedPaidPurchaseIsNotRecorded() {
        IabHelper.store = PAYING;
        PurchaseManagerImpl manager = readyManager();

        manager.buy(REMOVE_ADS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(changes.isEmpty());
        assertTrue(manager.getBoughtIapIds().isEmpty());
        assertTrue(manager.readAllOrders().isEmpty());
    }

    @Test
    public void databaseKeepsQuotedValuesAndCountsOwnedItems() {
        String item = "it's'); DROP TABLE purchased;--";
        PurchaseDatabase db = new PurchaseDatabase(activity);
        db.updatePurchase("o'1", item, PurchaseState.PURCHASED, 5L, "pay'load");

        Cursor history = db.queryAllHistoryItems();
        assertTrue(history.moveToNext());
        assertEquals("o'1", history.getString(history.getColumnIndexOrThrow("_id")));
        assertEquals(item, history.getString(history.getColumnIndexOrThrow("productId")));
        assertEquals("pay'load", history.getString(history.getColumnIndexOrThrow("developerPayload")));
        history.close();
        Cursor owned = db.queryAllPurchasedItems();
        assertTrue(owned.moveToNext());
        assertEquals(item, owned.getString(owned.getColumnIndexOrThrow("_id")));
        owned.close();

        // The same order turned CANCELED leaves no PURCHASED order, so the item is no longer owned.
        db.updatePurchase("o'1", item, PurchaseState.CANCELED, 6L, null);
        owned = db.queryAllPurchasedItems();
        assertEquals(0, owned.getCount());
        owned.close();
        Cursor again = db.queryAllHistoryItems();
        assertTrue(again.moveToNext());
        assertNull(again.getString(again.getColumnIndexOrThrow("developerPayload")));
        again.close();
        db.close();
    }
}
