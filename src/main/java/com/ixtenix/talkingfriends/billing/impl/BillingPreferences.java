package com.ixtenix.talkingfriends.billing.impl;

/**
 * Billing settings of the app, filled by {@code BillingConfigurator} from the manifest meta-data
 * {@code billing.publicKey}, {@code billing.autoConsume} and {@code billing.mustVerify}.
 */
public class BillingPreferences {

    /** The store's public key for the app (base64), handed to the billing helper. */
    public String publicKey;

    /** Consume consumable items as soon as they are bought or found owned. */
    public boolean autoConsume;

    /** Record a purchase only after the receipt server approved it. */
    public boolean mustVerify = true;
}
