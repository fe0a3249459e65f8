/*
 * Stand-in for the result type of the Play Billing v3 helper (IabResult): a response code
 * (0 = success; 6 error, 7 already owned, 8 not owned, -1002 bad response, -1005 user cancelled)
 * and a message.
 */
package com.android.vending.billing;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
