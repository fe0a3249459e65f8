package com.ixtenix.funnetworks.consent;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentProvider {

    private static final String TAG = ConsentProvider.class.getSimpleName();
    /*
     Provider ID - i.e. AdWords
     */
    private String id;

    /*
     Provider display name - i.e. Google
     */
    private String displayName;

    /*
     is consent provided 'true' or not 'false'.
     default value is false.
     */
    private boolean consentProvided = false;

    /*
     Has consent tool been shown before for this consent provider.
     */
    private boolean alreadyShown = false;

    /*
     Time stamp of consent given on this provider.
     */
    private long consentTimestamp = -1;

    /**
     * Lets the field-based mapper in ConsentTool rebuild saved providers; fields keep their
     * defaults until filled.
     */
    ConsentProvider(){

    }

    public ConsentProvider(String id, String displayName, boolean consentProvided, boolean alreadyShown, long consentTimestamp) {
        this.id = id;
        this.displayName = displayName;
        this.consentProvided = consentProvided;
        this.alreadyShown = alreadyShown;
        this.consentTimestamp = consentTimestamp;
    }

    /**
     * Initialize ConsentProvider with json object.
     * @param obj object from which we extract the 'id' and 'displayName' fields.
     */
    ConsentProvider(JSONObject obj) throws JSONException {

        // Only id and name come from the grid; consent, shown flag and timestamp stay at their
        // defaults until ConsentTool copies saved state onto them. A missing tag throws, and the
        // grid then skips this entry.
        this.id = obj.getString(ConsentGrid.AD_NETWORK_ID_TAG);
        this.displayName = obj.getString(ConsentGrid.AD_NETWORK_NAME_TAG);
    }

    // ===================================================================

    /**
     * ID of the ad provider.
     */
    public String getId() {
        return id;
    }

    /**
     * Ad provider display name. (e.g. Ad provider: AdWords; Display name: Google)
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Did user give consent for this ad provider.
     */
    public boolean getConsentProvided() {
        return consentProvided;
    }

    public long getConsentTimestamp() {
        return consentTimestamp;
    }

    public void setConsentProvided(boolean consentProvided) {
        this.consentProvided = consentProvided;
    }

    public void setConsentTimestamp(long consentTimestamp) {
        this.consentTimestamp = consentTimestamp;
    }

    public boolean hasConsentBeenShownBefore(){
        return alreadyShown;
    }

    public void setShown(boolean shown){
        alreadyShown = shown;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ConsentProvider that = (ConsentProvider) object;

        // id and displayName must be non-null here, or this comparison throws
        // NullPointerException.
        return consentProvided == that.consentProvided &&
                alreadyShown == that.alreadyShown &&
                consentTimestamp == that.consentTimestamp &&
                id.equals(that.id) &&
                displayName.equals(that.displayName);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (consentProvided ? 1 : 0);
        result = 31 * result + (alreadyShown ? 1 : 0);
        result = 31 * result + (int) (consentTimestamp ^ (consentTimestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ConsentProvider{" +
                "id='" + id + '\'' +
                ", displayName='" + displayName + '\'' +
                ", consentProvided=" + consentProvided +
                ", alreadyShown=" + alreadyShown +
                ", consentTimestamp=" + consentTimestamp +
                '}';
    }

    /**
     * <h2>Check if user's consent is expired for a specific ad provider.</h2>
     * @param validPeriod is a validity time period when consent is still valid.
     * @param context Context
     * @return True if the consent expired, otherwise false.
     */
    public boolean isExpired(long validPeriod, Context context) {

        // A provider that was never shown never expires, whatever its timestamp.
        if(!hasConsentBeenShownBefore()){
            return false;
        }

        long currentTime = Util.getVerifiedCurrentTimestamp(context);

        // Strict comparison: with timestamp 1,000 and period 500, consent is still valid at time
        // 1,500 and expires at 1,501.
        boolean expired = getConsentTimestamp() + validPeriod < currentTime;

        if(expired) {
            Logger.debug(TAG, "'" + getId() + "' expired. CurrentTime: " + currentTime +
                    " consentTime: " + getConsentTimestamp() + " validPeriod: " + validPeriod);
        }
        return expired;
    }

    /**
     * <h2>Check if given consent provider has current consent time newer than modified 'consent base date'.</h2>
     * If consent tool has not been shown on this device for a specific ad provider it is ok to have consent time before enforced base time.
     * @param baseTime Date from which consent must be given after, or it is not valid.
     * @return True if user's consent time is newer than enforced base time date, otherwise false.
     */
    public boolean isConsentTimeValid(long baseTime) {

        if (!hasConsentBeenShownBefore()) {
            return true;
        }

        // Inclusive: consent given exactly at the base time counts as valid.
        boolean valid = getConsentTimestamp() >= baseTime;

        Logger.debug(TAG, "'" + getId() +  "' consent time is " + (valid ? "'valid'" : "'invalid'"));

        return valid;
    }

    public boolean isConsentValid(long validPeriod, long baseTime, Context context) {
        // Both checks rest on the same shown flag, so an unshown provider is always valid here,
        // even without consent.
        return isConsentTimeValid(baseTime) && !isExpired(validPeriod, context);
    }

    public boolean hasValidConsent(long validPeriod, long baseTime, Context context){
        // A refused consent returns false before any time check, so no current-time lookup is
        // made.
        return getConsentProvided() && isConsentValid(validPeriod, baseTime, context);
    }
}
