package com.ixtenix.ads.adapters;

/**
 * Ad networks that have a consent entry of their own; {@link #toString()} is the provider id the
 * consent tool stores consent under (grid consent list, field "aN").
 */
public enum AdNetworkName {
    ADMOB("AdMob"),
    ADX("AdX"),
    APPLOVIN("AppLovin"),
    FACEBOOK("Facebook"),
    INMOBI("InMobi"),
    MOPUB("MoPub"),
    SMAATO("Smaato");

    private final String consentId;

    AdNetworkName(String consentId) {
        this.consentId = consentId;
    }

    @Override
    public String toString() {
        return consentId;
    }
}
