/*
 * Flags that ConsentTool.getShowConsentTool puts together into an EnumSet. A set holds either SHOW
 * or NO_SHOW, together with the reasons for that choice. isNewProvider is true only when a new
 * provider appears on a show that is not the first one.
 */
package com.ixtenix.funnetworks.consent;

import java.util.EnumSet;

public enum ConsentToolShow {

    SHOW,
    NO_SHOW,
    FIRST_TIME,
    AGE_GATE_FAIL,
    INVALID_CONSENT_TIME,
    EXPIRED_CONSENT_TIME,
    NEW_PROVIDER;

    public static boolean isShow(EnumSet<ConsentToolShow> enumSet) {
        return enumSet.contains(SHOW);
    }

    public static boolean isFirstTime(EnumSet<ConsentToolShow> enumSet) {
        return enumSet.contains(FIRST_TIME);
    }

    public static boolean isNewProvider(EnumSet<ConsentToolShow> enumSet) {
        return  !enumSet.contains(FIRST_TIME) &&  enumSet.contains(NEW_PROVIDER);
    }
}
