/*
 * Stand-in for the checked exception of the Play Billing v3 helper (IabException): carries the
 * failed IabResult.
 */
package com.android.vending.billing;

public class IabException extends Exception {

    private final IabResult result;

    public IabException(int response, String message) {
        super(message);
        result = new IabResult(response, message);
    }

    public IabResult getResult() {
        return result;
    }
}
