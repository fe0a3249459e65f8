/*
 * Checks PurchaseDatabase under Robolectric. One order is written with single quotes in its order
 * id, product id and payload, then read back through both the history query and the owned-items
 * query. The same order is then rewritten as CANCELED. The item must drop out of the owned set,
 * and the order's history row must show the new null payload.
 */
package com.ixtenix.talkingfriends.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;

import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseManagerImplTest {

    @Test
    public void databaseKeepsQuotedValuesAndCountsOwnedItems() {
        // Robolectric's setup takes the activity through create, start and resume, so it can serve
        // as a live Context for the database.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The product id holds quotes, a parenthesis, semicolons and a comment marker, so it can
        // only come back unchanged if it is stored as a value.
        String item = "it's'); DROP TABLE purchased;--";
        PurchaseDatabase db = new PurchaseDatabase(activity);
        db.updatePurchase("o'1", item, PurchaseState.PURCHASED, 5L, "pay'load");

        Cursor history = db.queryAllHistoryItems();
        assertTrue(history.moveToNext());
        // History rows put the order id in "_id", while the owned-items cursor puts the product id
        // there.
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
        // The second call's null payload replaces "pay'load", so the history row shows the latest
        // update's payload.
        assertNull(again.getString(again.getColumnIndexOrThrow("developerPayload")));
        again.close();
        // Each cursor is closed before the database itself is closed.
        db.close();
    }
}
