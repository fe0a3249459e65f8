package com.ixtenix.funnetworks.consent;

/**
 * Where the consent tool is opened from. MAIN (the first-run flow) gets only the providers not yet
 * shown, SETTINGS gets all of them (see ConsentTool.getProviderListForConsent).
 */
public enum ConsentFromSceneType {

    MAIN(1),
    SETTINGS(2);

    private final int value;

    ConsentFromSceneType(int value) {
        this.value = value;
    }

    /** The mode number the dialogs and O7SDK.getGdprConsentProviders(int) use. */
    public int getValue() {
        return value;
    }
}
