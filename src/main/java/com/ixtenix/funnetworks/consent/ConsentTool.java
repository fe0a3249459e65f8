package com.ixtenix.funnetworks.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentTool {

    private static final String TAG = ConsentTool.class.getSimpleName();

    private static final String SHARED_PREFERENCES_NAME = "consent_preferences";
    static final String SHARED_PREF_GRID = "grid";
    static final String SHARED_PREF_CONSENT_PROVIDERS = "consent_providers";
    static final String SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE = "has_been_shown";

    private static final String FB_CUSTOM_AUDIENCES = "FbCustomAudiences";
    private static final String AD_WORDS = "AdWords";
    private static final String SNAPCHAT = "Snapchat";


    private static String MAIN_GRID_TAG = "iGC";

    HashMap<String, ConsentProvider> cachedAdNetworks;

    ConsentGrid cachedGrid;

    private static ConsentTool singleton;

    private Context mContext;

    /**
     * Fields are read and written directly, whatever their visibility, so renaming a private field
     * of ConsentGrid or ConsentProvider changes the saved JSON keys; unknown keys are ignored on
     * load, so old values under a renamed key are silently dropped. A null for a primitive field
     * loads as its default instead of failing.
     */
    private static ObjectMapper mapper = new ObjectMapper()
            .setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);

    private ConsentTool(Context context){
        mContext = context;
    }

    public String getMainTag() {
        return MAIN_GRID_TAG;
    }

    /**
     * <h2>Main method for updating ConsentTool's data.</h2>
     * @param queueObj JSON object with the received grid data.
     */
    public void onReceiveNewGrid(JSONObject queueObj) {

        Logger.debug(TAG, "Received new grid data: " + queueObj.toString());

        try {

            // If parsing throws, the previous grid and the provider map are left untouched.
            cachedGrid = new ConsentGrid(queueObj);

            try {

                // apply() writes asynchronously; a failed serialization only logs, and the
                // in-memory grid is still used.
                mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(SHARED_PREF_GRID, mapper.writeValueAsString(cachedGrid))
                        .apply();

            } catch (IOException e) {
                Logger.error(TAG, "Unable to save (serialize) new grid data: " + queueObj.toString());
            }

            /**
             * Update map containing providers (to ignore previously saved data of the same provider if new grid has it too)
             */
            HashMap<String, ConsentProvider> providers_map = new HashMap <>();

            // The map is rebuilt from the new grid alone: a stored provider absent from it is
            // dropped, and one seen before keeps its saved timestamp, shown flag and consent.
            for(ConsentProvider provider : new ArrayList<>(cachedGrid.getConsentForAdNetworks())){

                // Loads the saved map on first use, so saved state is merged even when nothing was
                // cached yet.
                ConsentProvider stored_provider = getConsentProviders().get(provider.getId());

                if(stored_provider != null){ //exists (formerly known) provider in this grid - add saved preferences

                    provider.setConsentTimestamp(stored_provider.getConsentTimestamp());
                    provider.setShown(stored_provider.hasConsentBeenShownBefore());
                    provider.setConsentProvided(stored_provider.getConsentProvided());
                }

                // With duplicate ids in the grid, the later entry wins.
                providers_map.put(provider.getId(), provider);
            }

            setConsentProvidersHashMap(providers_map);

        } catch (JSONException e) {
            Logger.error(TAG, "Unable to parse new grid data: " + queueObj.toString());
        }
    }

    /**
     * Get grid's data.
     * @return ConsentGrid instance.
     */
    ConsentGrid getGrid() {

        // Once set, the cached grid is returned without rereading preferences.
        if (cachedGrid != null) {
            return cachedGrid;
        }

        try {

            String consentGrid = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(SHARED_PREF_GRID, "");

            cachedGrid = mapper.readValue(consentGrid, ConsentGrid.class);

            Logger.debug(TAG, "Restored grid from file: " + ((cachedGrid != null) ? cachedGrid.toString() : "NULL"));

        } catch (IOException e) {

            // Any read failure falls back to a default grid (no consent required, no providers,
            // 364-day period), which is cached, so later calls don't retry.
            Logger.error(TAG, "Unable to read (deserialize) saved grid. Creating new default grid", e);

            // Create default grid
            cachedGrid = new ConsentGrid();
        }

        return cachedGrid;
    }

    /**
     * Save consent tool providers info to shared preferences file.
     * @param consentForAdProviders hash map of ConsentProvider-s keyed by id.
     */
    void setConsentProvidersHashMap(HashMap<String, ConsentProvider> consentForAdProviders) {

        // Cache it.
        cachedAdNetworks = consentForAdProviders;

        try {
            mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(SHARED_PREF_CONSENT_PROVIDERS, mapper.writeValueAsString(cachedAdNetworks))
                    .apply();

        } catch (IOException e) {
            Logger.error(TAG, "Unable to serialize and save consents for ad providers. Changed consents are lost.", e);
        }

        Logger.debug(TAG, "Saved consent for ad providers: "  + cachedAdNetworks.values());
    }

    /**
     *
     * @return hash map of ConsentProvider-s restored from file.
     */
    /* package */HashMap<String, ConsentProvider> getConsentProviders() {

        // After the first call the cache is never null, so preferences are read only once.
        if (cachedAdNetworks != null) {
            return cachedAdNetworks;
        }

        final String savedProviders = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(SHARED_PREF_CONSENT_PROVIDERS, null);

        if(savedProviders != null) {

            TypeReference<HashMap<String, ConsentProvider>> typeReference = new TypeReference<HashMap<String, ConsentProvider>>() {
            };

            try {
                cachedAdNetworks = mapper.readValue(savedProviders, typeReference);
                Logger.debug(TAG, "Restored contents for ad providers from file: " + cachedAdNetworks);

            } catch (IOException e) {
                // A corrupt saved map is treated as empty, and the next save overwrites it.
                Logger.warning(TAG, "Unable to read stored consents for ad providers", e);
            }

        }
        else {
            Logger.debug(TAG, "No saved content for ad providers");
        }

        if (cachedAdNetworks == null) {
            cachedAdNetworks = new HashMap<>();
        }

        return cachedAdNetworks;
    }

    /**
     * Checks from shared preferences if consent has been shown before.
     */
    boolean hasConsentToolBeenShownBefore(){

        return mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE, false);
    }

    /**
     * Saves to shared preferences that consent has been shown before.
     */
    void saveConsentToolBeenShownBefore(boolean shown){

        mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE, shown)
                .apply();
    }

    /**
     * True when any provider fails the base-time or expiry check; an empty map gives false.
     */
    boolean isAnyInvalidConsent() {
        for(ConsentProvider provider : getConsentProviders().values()){
            if(!provider.isConsentValid(getGrid().getConsentValidPeriod(), getGrid().getConsentBaseTime(), mContext)){

                Logger.debug(TAG, "Consent for: '" + provider + "' invalid. Valid period: '" + getGrid().getConsentValidPeriod() + "' ConsentBaseTime: '" + getGrid().getConsentBaseTime() + "'");
                return true;
            }
        }
        return false;
    }

    boolean isAnyExpiredConsent(){
        for(ConsentProvider provider : getConsentProviders().values()){
            if(provider.isExpired(getGrid().getConsentValidPeriod(), mContext)) {

                Logger.debug(TAG, "Consent for: '" + provider + "' expired. Valid period: '" + getGrid().getConsentValidPeriod() + "'");
                return true;
            }
        }
        return false;

    }

    boolean isAnyBeforeBaseTimeConsent() {
        for(ConsentProvider provider : getConsentProviders().values()){
            if (!provider.isConsentTimeValid(getGrid().getConsentBaseTime())) {

                Logger.debug(TAG, "Consent for: '" + provider + "' invalid. ConsentBaseTime: '" + getGrid().getConsentBaseTime() + "'");
                return true;
            }
        }
        return false;
    }

    /**
     * Providers added by a new grid and not stored before have the shown flag false, so they
     * trigger this.
     */
    boolean isAnyNotShownConsents(){
        for(ConsentProvider provider : getConsentProviders().values()){
            if (!provider.hasConsentBeenShownBefore()){

                Logger.debug(TAG, "Consent '" + provider + "' not shown before");
                return true;
            }
        }
        return false;
    }

    public static ConsentTool getInstance(Context context){
        if(singleton == null){
            synchronized(ConsentTool.class){
                if(singleton == null){
                    // Only the application context is kept; the context passed on later calls is
                    // ignored, and no short-lived context is held.
                    singleton = new ConsentTool(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    public static enum ShowConsent {
        DONT_SHOW(0),
        SHOW_FIRST_TIME(1),
        SHOW_NOT_FIRST_TIME(2);

        private final int value;

        ShowConsent(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }

    @Deprecated
    public ConsentTool.ShowConsent mustShowConsentTool() {

        EnumSet<ConsentToolShow> mustShowEnumSet = getShowConsentTool();

        // An age-gate failure set has no SHOW, so it maps to DONT_SHOW; first time is decided
        // again from the saved flag.
        if(ConsentToolShow.isShow(mustShowEnumSet)){

            ShowConsent showConsent;

            if(hasConsentToolBeenShownBefore()){
                showConsent = ShowConsent.SHOW_NOT_FIRST_TIME;
            } else {
                showConsent = ShowConsent.SHOW_FIRST_TIME;
            }

            Logger.debug(TAG, "mustShowConsentTool returning: '" + showConsent.name() + "'");

            return showConsent;

        } else {

            Logger.debug(TAG, "Don't show consent tool, value of consent tool show: " + mustShowEnumSet.toString());
            return ShowConsent.DONT_SHOW;
        }
    }

    public EnumSet<ConsentToolShow> getShowConsentTool() {

        // A failed age gate skips all provider checks.
        if(!AgeGateInfo.getStoredAgeGatePassed(mContext)) {
            Logger.debug(TAG, "mustShowConsentTool - AgeGate not passed. Don't show consent tool");
            return EnumSet.of(ConsentToolShow.NO_SHOW, ConsentToolShow.AGE_GATE_FAIL);
        }

        // Reasons accumulate, so several can be present together.
        EnumSet<ConsentToolShow> mustShow = EnumSet.noneOf(ConsentToolShow.class);

        if(isAnyBeforeBaseTimeConsent()) {
            Logger.debug(TAG, "mustShowConsentTool - Invalid consent time. Show consent tool");
            mustShow.add(ConsentToolShow.INVALID_CONSENT_TIME);
        }

        if(isAnyExpiredConsent()) {
            Logger.debug(TAG, "mustShowConsentTool - Expired consent. Show consent tool");
            mustShow.add(ConsentToolShow.EXPIRED_CONSENT_TIME);
        }

        if(isAnyNotShownConsents()) {
            Logger.debug(TAG, "mustShowConsentTool - New provider. Show consent tool");
            mustShow.add(ConsentToolShow.NEW_PROVIDER);
        }

        // SHOW is added only alongside at least one reason; FIRST_TIME comes from the tool-wide
        // saved flag, not from any single provider. With no providers the result is NO_SHOW.
        if(!mustShow.isEmpty()){

            mustShow.add(ConsentToolShow.SHOW);

            if(!hasConsentToolBeenShownBefore()){
                mustShow.add(ConsentToolShow.FIRST_TIME);
            }
        } else {
            Logger.debug(TAG, "mustShowConsentTool - Don't show consent tool");
            mustShow = EnumSet.of(ConsentToolShow.NO_SHOW);
        }

        return mustShow;
    }

    /**
     * Returns list of ConsentProviders for consent in given scene type.
     * List is empty if AgeGate not passed.
     *
     * @param inScene Scene where the call comes from. If SETTINGS, returns all previously known
     *                providers; otherwise returns only providers not shown before.
     *                If any consent is invalid, all providers are returned with consent reset.
     * @return ConsentProvider list based on inScene.
     */
    @Deprecated
    public List<ConsentProvider> providerListForConsent(ConsentFromSceneType inScene) {
        return getProviderListForConsent(inScene);
    }

    public List<ConsentProvider> getProviderListForConsent(ConsentFromSceneType inScene) {

        if(!AgeGateInfo.getStoredAgeGatePassed(mContext)) {
            // Do not give any ad network consent if user failed the form
            Logger.debug(TAG, "AgeGate not passed - getProviderListForConsent returning empty");
            return new ArrayList<ConsentProvider>();
        }

        // The list holds the cached provider objects themselves, so the reset below changes the
        // in-memory map; it is persisted only by a later save.
        List<ConsentProvider> resultList = new ArrayList<ConsentProvider>(getConsentProviders().values());

        // If we have invalid consent for any (one) provider reset all consents and return ALL providers
        // If current time is before Cache date or consent has expired
        if(isAnyInvalidConsent()){

            for(ConsentProvider provider : resultList){
                provider.setConsentProvided(false);
            }

        } else {

            // inScene must be non-null, since switching on null throws NullPointerException. MAIN
            // and every other scene except SETTINGS get only unseen providers.
            switch (inScene){
                case SETTINGS:
                    // user can change consent for any provider from settings screen
                    break;

                case MAIN:
                    // consent tool is first shown only for unseen providers
                    resultList = Util.filter(resultList, getGrid().getConsentValidPeriod(), unseenFilter);
                    break;

                default:
                    // for non MAIN case we return only unseen ad providers
                    resultList = Util.filter(resultList, getGrid().getConsentValidPeriod(), unseenFilter);
                    break;
            }
        }

        Logger.debug(TAG, "Providing consent ad provider list: " + resultList);

        return resultList;
    }

    private Util.IPredicate<ConsentProvider, Long> unseenFilter = new Util.IPredicate<ConsentProvider, Long>() {
        @Override
        public boolean apply(ConsentProvider item, Long validPeriod) {
            // The validity period argument is not used; only the shown flag decides.
            return !item.hasConsentBeenShownBefore();
        }
    };

    /**
     * Save user's response. Changes localy stored data to match given ConsentProvider list.
     * @param consentProviderList for which users answered. List can be partial, ConsentProvider objects will be used only for consent.
     */
    public void setConsentProviders(List<ConsentProvider> consentProviderList){

        Logger.debug(TAG, "Received consents for ad providers: " + consentProviderList);

        // The passed objects replace the stored ones by id, including ids not in the grid;
        // providers not in the list keep their state.
        HashMap<String, ConsentProvider> consentProviderHashMap = getConsentProviders();

        if (consentProviderList != null) {

            // All providers in one answer share the same timestamp.
            long now = Util.getVerifiedCurrentTimestamp(mContext);

            for (ConsentProvider given : consentProviderList) {

                consentProviderHashMap.put(given.getId(), given);

                given.setConsentTimestamp(now);

                given.setShown(true);
            }
        }

        // Saving, marking the tool as shown and firing the event happen even for a null list.
        setConsentProvidersHashMap(consentProviderHashMap);

        saveConsentToolBeenShownBefore(true);

        // Fire the event for all the listeners which are only interested in the ConsentTool state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Runs on the main thread, whatever thread called setConsentProviders.
            @Override
            public void run() {
                // Consent filled by user event
                EventBus.getInstance().fireEvent(-1300);
            }
        });
    }

    /**
     * @return True if Age Gate passed and the grid requires consent, otherwise false.
     */
    public boolean isConsentRequired(){
        // Unlike isGdprCountry(), this is false whenever the age gate has not been passed.
        return AgeGateInfo.getStoredAgeGatePassed(mContext) && getGrid().isConsentRequired();
    }

    /**
     *
     * @param adProviderID if of an ad provider for which we want to know consent status.
     * @return True if consent for a specific provider is given and not expired or timestamp invalid, otherwise false.
     */
    public boolean haveConsentForProvider(String adProviderID) {

        // A failed age gate gives false regardless of stored consent; an unknown id also gives
        // false.
        if(!AgeGateInfo.getStoredAgeGatePassed(mContext)) {
            Logger.debug(TAG, "AgeGate not passed or null provider - haveConsentForProvider: 'false'");
            return false;
        } else {

            ConsentProvider provider = getConsentProviders().get(adProviderID);

            if (provider != null) {

                Logger.debug(TAG, "Asking for provider: '" + adProviderID + "' consent: " + provider);
                return provider.hasValidConsent(getGrid().getConsentValidPeriod(), getGrid().getConsentBaseTime(), mContext);

            } else {

                Logger.debug(TAG, "AgeGate not passed or null provider - haveConsentForProvider: 'false'");
                return false;
            }
        }
    }

    /**
     * Check if user gave consent for all AdProviders needed by Apsflyer.
     *
     * @return True if user gave consent for all AdProviders needed by Apsflyer, otherwise false.
     */
    public boolean hasAppsFlyerConsent(){

        Logger.debug(TAG, "Asking for Apps flyer consent");

        // All three providers need valid consent; evaluation stops at the first one without it.
        return AgeGateInfo.getStoredAgeGatePassed(mContext)
                && haveConsentForProvider(FB_CUSTOM_AUDIENCES)
                && haveConsentForProvider(AD_WORDS)
                && haveConsentForProvider(SNAPCHAT);
    }

    /**
     *
     * @return True if the grid requires consent, otherwise false.
     */
    public boolean isGdprCountry(){
        return getGrid().isConsentRequired();
    }
}
