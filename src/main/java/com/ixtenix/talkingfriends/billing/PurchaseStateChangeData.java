package com.ixtenix.talkingfriends.billing;

/**
 * One change of a purchase's state, as fired with EventBus event -202 (and read back from the
 * order history).
 */
public class PurchaseStateChangeData {

    private final String orderId;
    private final PurchaseManager.PurchaseState purchaseState;
    private final String itemId;
    private final int purchaseId;
    private final long purchaseTime;
    private final String developerPayload;
    private final boolean justRestore;
    private final String purchaseToken;

    public PurchaseStateChangeData(String orderId, PurchaseManager.PurchaseState purchaseState, String itemId,
            int purchaseId, long purchaseTime, String developerPayload, boolean justRestore) {
        this(orderId, purchaseState, itemId, purchaseId, purchaseTime, developerPayload, justRestore, null);
    }

    public PurchaseStateChangeData(String orderId, PurchaseManager.PurchaseState purchaseState, String itemId,
            int purchaseId, long purchaseTime, String developerPayload, boolean justRestore, String purchaseToken) {
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.justRestore = justRestore;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public PurchaseManager.PurchaseState getPurchaseState() {
        return purchaseState;
    }

    public String getItemId() {
        return itemId;
    }

    /** True when an owned item was only reported again (inventory restore), not bought now. */
    public boolean getJustRestore() {
        return justRestore;
    }

    /** The store's purchase token, or null when the change carries no purchase. */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "PurchaseStateChangeData{" + purchaseState + " " + itemId + ", order " + orderId + ", id " + purchaseId
                + ", time " + purchaseTime + ", payload " + developerPayload + ", restore " + justRestore + "}";
    }
}
