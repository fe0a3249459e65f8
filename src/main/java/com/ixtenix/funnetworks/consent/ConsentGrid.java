/*
 * Holds the consent settings for ad networks: whether consent is required, the provider list, a
 * consent base timestamp and a validity period in milliseconds. ConsentTool builds it from
 * received grid JSON through the JSON constructor and stores it with Jackson field serialization.
 * The no-argument constructor gives an empty fallback grid. In the JSON constructor only the
 * required flag is mandatory; the other tags fall back to defaults with a logged warning.
 */
package com.ixtenix.funnetworks.consent;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConsentGrid {

    private static final String TAG = ConsentGrid.class.getSimpleName();

    /*
     Constants for tag.
     */
    private static final String CONSENT_REQUIRED_TAG = "cR";
    private static final String CONSENT_FOR_AD_NETWORKS_TAG = "cFANs";
    private static final String FULL_CONSENT_BASE_DATE_TAG = "fCBD";
    private static final String CONSENT_VALID_PERIOD_TAG = "cVIDs";

    /**
     * These two tags are package-visible because ConsentProvider's JSON constructor uses them to
     * read each entry's id and display name.
     */
    static final String AD_NETWORK_ID_TAG = "aN";
    static final String AD_NETWORK_NAME_TAG = "cPN";
    /*
     Default consent tool validity period.
     */
    private static final long DEFAULT_VALID_PERIOD = 31449600000L; // 364 days

    /*
     * 'True' if is consent required in country, 'False' otherwise.
     */
    private boolean consentRequired = false;

    /*
     Consent for ad networks list.
     */
    private List<ConsentProvider> consentForAdNetworks = new ArrayList<ConsentProvider>();

    /**
     * -1 means the JSON had no base-date tag. ConsentProvider.isConsentTimeValid checks that the
     * timestamp is at least this value, so with -1 any shown provider whose timestamp is -1 or
     * more passes.
     */
    private long consentBaseTime = -1;

    private long consentValidPeriod = DEFAULT_VALID_PERIOD;

    /*
     Initialize grid with data from JSON.
     */
    ConsentGrid(JSONObject gridObj) throws JSONException {

        // getBoolean throws when the tag is missing or not a boolean, so the whole constructor
        // fails and no grid is produced.
        consentRequired = gridObj.getBoolean(CONSENT_REQUIRED_TAG);
        if(gridObj.has(FULL_CONSENT_BASE_DATE_TAG)){
            consentBaseTime = gridObj.getLong(FULL_CONSENT_BASE_DATE_TAG);
        } else {
            Logger.warning(TAG, "Grid data has no 'consentBaseTime ('" + FULL_CONSENT_BASE_DATE_TAG + "')' tag");
        }

        if(gridObj.has(CONSENT_VALID_PERIOD_TAG)) {
            int days = gridObj.getInt(CONSENT_VALID_PERIOD_TAG); // days
            // The 1000L factor makes the result a long. For example, 364 days gives 364 * 86,400 *
            // 1000 = 31,449,600,000 ms, which equals DEFAULT_VALID_PERIOD.
            consentValidPeriod = days * 24 * 60 * 60 * 1000L; // ms
        } else {
            Logger.warning(TAG, "Grid data has no 'consentValidPeriod ('" + CONSENT_VALID_PERIOD_TAG + "')' tag");
        }

        if(gridObj.has(CONSENT_FOR_AD_NETWORKS_TAG)) {

            JSONArray adProvidersJson = gridObj.getJSONArray(CONSENT_FOR_AD_NETWORKS_TAG);
            List<ConsentProvider> providers = new ArrayList<ConsentProvider>();

            if (adProvidersJson != null) {
                for (int i = 0; i < adProvidersJson.length(); i++) {
                    try {
                        // An entry that lacks an id or name throws here and is skipped with a
                        // warning, so the remaining entries still load.
                        ConsentProvider provider = new ConsentProvider(adProvidersJson.getJSONObject(i));
                        providers.add(provider);
                    } catch (JSONException e) {
                        Logger.warning(TAG, "Unable to get json object idx: " + i + " in " + adProvidersJson, e);
                    }
                }
            } else {
                Logger.error(TAG, "No ad provider list in grid: " + gridObj.toString());
            }

            /*
             Store the list.
             */
            this.consentForAdNetworks = providers;
        } else {
            Logger.error(TAG, "Grid data has no 'consentForAdNetworks ('" + CONSENT_FOR_AD_NETWORKS_TAG + "')' tag");
        }
    }


    /**
     * The base time keeps its -1 default in this constructor.
     */
    ConsentGrid(boolean consentRequired, List<ConsentProvider> consentProviders, long validPeriod) {
        this.consentRequired = consentRequired;
        consentForAdNetworks = consentProviders;
        consentValidPeriod = validPeriod;
    }

    /**
     * Creates an empty grid with the default validity period.
     */
    ConsentGrid() {
        this(false, new ArrayList<ConsentProvider>(), DEFAULT_VALID_PERIOD);
    }

    // ===================================================================
    // Public interface.
    // ===================================================================

    public boolean isConsentRequired() {
        return consentRequired;
    }

    /**
     * Get a list of ad providers from grid.
     * @return list of ad providers from grid or default list if the grid does not have any.
     */
    public List<ConsentProvider> getConsentForAdNetworks() {
        return consentForAdNetworks;
    }

    public long getConsentValidPeriod() {
        return consentValidPeriod;
    }

    public void setConsentValidPeriod(long consentValidPeriod) {
        this.consentValidPeriod = consentValidPeriod;
    }

    public long getConsentBaseTime() {
        return consentBaseTime;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ConsentGrid that = (ConsentGrid) object;

        // Only the required flag and the provider list are compared; the list check uses
        // ConsentProvider.equals element by element, so base time and validity period do not
        // affect equality.
        return consentRequired == that.consentRequired && consentForAdNetworks.equals(that.consentForAdNetworks);

    }

}
