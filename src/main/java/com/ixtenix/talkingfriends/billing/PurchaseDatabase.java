package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of purchases: the order history (one row per order id) and the owned items (product
 * id and how many PURCHASED orders it has). Callers lock {@code PurchaseDatabase.class} around use
 * and close it when done.
 */
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;

    private static final String HISTORY_TABLE = "history";
    private static final String PURCHASED_TABLE = "purchased";

    private static final String[] HISTORY_COLUMNS = {"_id", "productId", "state", "purchaseTime", "developerPayload"};
    private static final String[] PURCHASED_COLUMNS = {"_id", "quantity"};

    private final Helper helper;

    public PurchaseDatabase(Context context) {
        helper = new Helper(context);
    }

    /** Owned items: {@code _id} is the product id, {@code quantity} its count. */
    public Cursor queryAllPurchasedItems() {
        return helper.getReadableDatabase().query(PURCHASED_TABLE, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    /** All orders, oldest first: {@code _id} (order id), productId, state, purchaseTime, developerPayload. */
    public Cursor queryAllHistoryItems() {
        return helper.getReadableDatabase().query(HISTORY_TABLE, HISTORY_COLUMNS, null, null, null, null,
                "purchaseTime");
    }

    /**
     * Records an order (replacing an earlier row of the same order id), then sets the product's
     * owned quantity to its number of PURCHASED orders. Returns the order's row id.
     */
    public int updatePurchase(String orderId, String productId, PurchaseManager.PurchaseState state,
            long purchaseTime, String developerPayload) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", orderId);
        values.put("productId", productId);
        values.put("state", state.ordinal());
        values.put("purchaseTime", purchaseTime);
        values.put("developerPayload", developerPayload);
        long rowId = db.insertWithOnConflict(HISTORY_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        Cursor cursor = db.query(HISTORY_TABLE, new String[]{"_id"}, "productId=? AND state=?",
                new String[]{productId, String.valueOf(PurchaseManager.PurchaseState.PURCHASED.ordinal())},
                null, null, null);
        try {
            updatePurchasedItem(productId, cursor.getCount());
        } finally {
            cursor.close();
        }
        return (int) rowId;
    }

    /** Sets the owned quantity of a product; 0 removes it from the owned items. */
    public void updatePurchasedItem(String productId, int quantity) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (quantity == 0) {
            db.delete(PURCHASED_TABLE, "_id=?", new String[]{productId});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_id", productId);
        values.put("quantity", quantity);
        db.insertWithOnConflict(PURCHASED_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void close() {
        helper.close();
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (_id TEXT PRIMARY KEY, productId TEXT, state INTEGER,"
                    + " purchaseTime INTEGER, developerPayload TEXT)");
            db.execSQL("CREATE TABLE " + PURCHASED_TABLE + " (_id TEXT PRIMARY KEY, quantity INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
