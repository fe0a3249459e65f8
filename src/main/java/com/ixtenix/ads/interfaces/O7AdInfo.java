package com.ixtenix.ads.interfaces;

/**
 * Describes one ad handed to the callbacks: its type and the grid id of the provider that served
 * it.
 */
public class O7AdInfo {

    private final O7AdType adType;
    private final String providerId;

    public O7AdInfo(O7AdType adType, String providerId) {
        this.adType = adType;
        this.providerId = providerId;
    }

    public O7AdType getAdType() {
        return adType;
    }

    @Override
    public String toString() {
        return adType + ":" + providerId;
    }
}
