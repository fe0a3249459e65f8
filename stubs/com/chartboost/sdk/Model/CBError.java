// Stand-in for Chartboost's CBError: impression and click error kinds.
package com.chartboost.sdk.Model;

public final class CBError {

    public enum CBImpressionError {
        INTERNAL,
        NO_AD_FOUND
    }

    public enum CBClickError {
        INTERNAL
    }

    private CBError() {
    }
}
