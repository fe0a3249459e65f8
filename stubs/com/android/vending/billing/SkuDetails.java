/*
 * Stand-in for a product's store listing in the Play Billing v3 helper (SkuDetails): its price.
 */
package com.android.vending.billing;

import java.util.Locale;

public class SkuDetails {

    private final long priceAmountMicros;
    private final String priceCurrency;

    SkuDetails(long priceAmountMicros, String priceCurrency) {
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrency = priceCurrency;
    }

    /** The price as shown to the user, for example "0.99 USD". */
    public String getPrice() {
        return String.format(Locale.US, "%.2f %s", priceAmountMicros / 1000000.0, priceCurrency);
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    /** The price in micros: 990000 is 0.99. */
    public long getPriceAmount() {
        return priceAmountMicros;
    }
}
