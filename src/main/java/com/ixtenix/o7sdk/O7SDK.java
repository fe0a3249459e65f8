package com.ixtenix.o7sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.ixtenix.ads.FullpageController;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.AdapterList;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentFromSceneType;
import com.ixtenix.funnetworks.consent.ConsentProvider;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.ui.videogallery.VideoGalleryCallback;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.impl.PurchaseManagerImpl;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.vg.VG;

import o7.org.nexage.sourcekit.vast.activity.O7VASTActivity2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The native SDK facade the vessel layer calls: it starts the grid (remote config), analytics,
 * consent, age gate, cross promo news, ads, purchases and push, and answers the vessel from them.
 * EventBus: fires -1100 (config ready) / -1101 (config failed), -9 (activity result), -1 / -2
 * (app resumed / paused). The older ad managers run beside O7Ads through O7AdManagerHost.
 */
public class O7SDK {

    private static final String TAG = "O7SDK";
    private static final String AGE_GATE_PREFS = "com.ixtenix.agegate";
    private static final String PREF_AD_TRACKING_ENABLED = "adTrackingEnabled";
    private static final String PREF_COUNTRY_OVERRIDE = "ccUserOverride";
    private static final String TERMS_URL = "http://studio.example/eula/en/";

    private static Activity activity;
    private static Context appContext;
    private static BigQueryTracker bqTracker;
    private static EventTracker eventTracker;
    private static GridManager gridManager;
    private static PurchaseManagerImpl iapManager;
    private static O7CrossPromo crossPromo;
    private static VG videoGallery;
    private static VideoGalleryCallback videoGalleryCallback;
    /**
     * Events built where no tracker is at hand (e.g. push in the foreground) come here. One
     * instance, so that each start's registration finds it already there.
     */
    private static final EventListener BQ_EVENTS = new EventListener() {
        @Override
        public void onEvent(int eventId, Object data) {
            bqTracker.addEvent(((BigQueryEvent.Builder) data).build(appContext), true);
        }
    };
    /** Hands the grid to the current cross promo; one instance, as BQ_EVENTS. */
    private static final GridHelper.GridHelperCallback GRID_READY = new GridHelper.GridHelperCallback() {
        @Override
        public void onGridReady() {
            O7SDK.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    crossPromo.onGridReady();
                }
            });
        }
    };
    /** Whether this activity's start has fired config ready or failed (-1100 / -1101). */
    private static boolean configAnnounced;

    public static void setEnableLogs(boolean enable) {
        FunNetworks.flurryEnabled(enable);
    }

    public static void onCreate(Activity activity, O7CrossPromoController crossPromoController) {
        onCreate(activity, crossPromoController, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
    }

    public static void onCreate(Activity activity, O7CrossPromoController crossPromoController, String appName) {
        O7SDK.activity = activity;
        appContext = activity.getApplicationContext();
        configAnnounced = false;

        FunNetworks.setGridURLPrefix(FunNetworks.GRID_URL_PREFIX_V2);
        FunNetworks.setPackageName(activity.getPackageName());
        FunNetworks.setVersion(Util.getVersionName(activity));
        FunNetworks.setUserAgent(appName.replace(' ', '_') + "/" + Util.getVersionName(activity)
                + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
        FunNetworks.loadUid(activity);

        bqTracker = new BigQueryTracker(activity);
        GridManager.setBigQueryTracker(bqTracker);
        eventTracker = new EventTracker(activity, bqTracker);
        EventBus.getInstance().addListener(-902, BQ_EVENTS);

        // One purchase manager per process: it listens on the EventBus for good.
        if (iapManager == null) {
            iapManager = new PurchaseManagerImpl(activity, EventBus.getInstance());
        }

        O7Ads.init(activity, O7Ads.createRegistry(AdapterList.getAdapters(activity)));
        O7AdManagerHost.start(activity);
        if (videoGallery == null) {
            videoGallery = new VG(activity, !AppConfig.RC, true);
            // The gallery player's result (request code 193) ends the gallery.
            EventBus.getInstance().addListener(-9, new EventListener() {
                @Override
                public void onEvent(int eventId, Object data) {
                    if (((ActivityResult) data).getRequestCode() == 193) {
                        finishVideoGallery();
                    }
                }
            });
        }

        crossPromo = new O7CrossPromo(activity, eventTracker, crossPromoController);
        GridHelper.getInstance().registerGridHelperCallback(GRID_READY);

        gridManager = new GridManager(activity, 0, System.currentTimeMillis());
        gridManager.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            @Override
            public void loadingStarted() {
            }

            @Override
            public void onGridDownloaded(boolean firstInstall, boolean gotPushNotification) {
                GridHelper.getInstance().onGridDownloaded(appContext);
                configAnnounced = true;
                EventBus.getInstance().fireEvent(-1100);
            }
        });
        gridManager.setOnGridErrorCallback(new GridManager.OnGridErrorCallback() {
            @Override
            public void onGridError(String throwable) {
                Logger.debug(TAG, "Grid error: " + throwable);
                configAnnounced = true;
                EventBus.getInstance().fireEvent(-1101);
            }
        });
        gridManager.setOnGridReadyCallback(new GridManager.OnGridReadyCallback() {
            @Override
            public void onGridReady() {
                GridHelper.getInstance().onGridReady(appContext);
                // A stored grid that is still fresh is ready without a download.
                if (!configAnnounced) {
                    configAnnounced = true;
                    EventBus.getInstance().fireEvent(-1100);
                }
            }
        });
        // The first check runs in onResume, once the vessel listens for config ready.
    }

    public static void onResume(Activity activity) {
        O7SDK.activity = activity;
        gridManager.gridCheck(false);
        crossPromo.onResume();
        O7Ads.onResume(activity);
        O7AdManagerHost.onResume(activity);
        EventBus.getInstance().fireEvent(-1);
    }

    public static void onPause(Activity activity) {
        crossPromo.onPause();
        O7Ads.onPause(activity);
        O7AdManagerHost.onPause(activity);
        // Queued analytics go out when the app leaves the foreground.
        bqTracker.sendEventsToBackend(true, true);
        EventBus.getInstance().fireEvent(-2);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        EventBus.getInstance().fireEvent(-9, new ActivityResult(requestCode, resultCode, data));
    }

    // ==== Age gate, gender, consent ==== //

    public static boolean isAgeGatePassed() {
        return AgeGateInfo.getStoredAgeGatePassed(appContext);
    }

    /** 0: don't show; 1: first time; 2: asked again (the grid wants a new answer). */
    public static int mustShowAgeGate(Activity activity) {
        if (!new AgeGateInfo(activity).canPassAge()) {
            return 0;
        }
        AgeGateState state = AgeGateInfo.getAgeGateState(activity);
        if (state == AgeGateState.AGE_GATE_NEVER_USED || state == AgeGateState.AGE_GATE_CANCELLED) {
            return 1;
        }
        return AgeGateInfo.getStoredAgeGateForceShow(activity) ? 2 : 0;
    }

    /** Stores the year of birth; the age limit of the user's country decides passed or failed. */
    public static void setUserBirthYear(Context context, int yearOfBirth) {
        ageGatePrefs().edit().putInt("ageGateYearOfBirth", yearOfBirth)
                .putInt("ageGateResponse", AgeGateState.AGE_GATE_GRID_LIMIT_PENDING.getValue()).commit();
        new AgeGateInfo(context).verifyAgeGateStateFromGrid(activity, bqTracker);
        addAndSendEvent("age-gate", "app-features", isAgeGatePassed() ? "passed" : "failed", null,
                (long) (Calendar.getInstance().get(Calendar.YEAR) - yearOfBirth), null, null, null, null, false);
    }

    /** The gender is asked once, after a passed age gate. */
    public static boolean mustShowGenderGate() {
        return isAgeGatePassed() && !ageGatePrefs().contains("ageGateGender");
    }

    /** 1 male, 2 female, 0 other. */
    public static void setUserGender(int gender) {
        ageGatePrefs().edit().putInt("ageGateGender", gender).commit();
    }

    private static SharedPreferences ageGatePrefs() {
        return appContext.getSharedPreferences(AGE_GATE_PREFS, Context.MODE_PRIVATE);
    }

    /** 0: don't show; 1: the initial consent; 2: an updated consent (new providers, expiry). */
    public static int mustShowGdprConsent() {
        return ConsentTool.getInstance(appContext).mustShowConsentTool().getValue();
    }

    public static boolean isGdprConsentRequired() {
        return ConsentTool.getInstance(appContext).isConsentRequired();
    }

    /** The providers to ask in a scene (1 = initial, 2 = settings): [{"id","displayName","consentProvided"}]. */
    public static String getGdprConsentProviders(int mode) {
        ConsentFromSceneType scene = mode == ConsentFromSceneType.SETTINGS.getValue()
                ? ConsentFromSceneType.SETTINGS : ConsentFromSceneType.MAIN;
        JSONArray providers = new JSONArray();
        try {
            for (ConsentProvider provider : ConsentTool.getInstance(appContext).getProviderListForConsent(scene)) {
                providers.put(new JSONObject().put("id", provider.getId())
                        .put("displayName", provider.getDisplayName())
                        .put("consentProvided", provider.getConsentProvided()));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Consent providers", e);
        }
        return providers.toString();
    }

    public static void setGdprConsentProviders(String providersJson) {
        List<ConsentProvider> providers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(providersJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject p = array.getJSONObject(i);
                providers.add(new ConsentProvider(p.getString("id"), p.optString("displayName"),
                        p.optBoolean("consentProvided"), true, -1));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Consent providers", e);
            return;
        }
        ConsentTool.getInstance(appContext).setConsentProviders(providers);
    }

    public static void setAdTrackingEnabledStatus(Context context, boolean enabled) {
        context.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_AD_TRACKING_ENABLED, enabled).commit();
    }

    public static boolean getAdTrackingEnabledStatus() {
        return appContext.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(PREF_AD_TRACKING_ENABLED, false);
    }

    /** The privacy policy (the grid's, else the default), or the terms of use (the EULA). */
    public static String getPrivacyURL(boolean terms) {
        return terms ? TERMS_URL : FunNetworks.getPrivacyPolicyUrl(appContext);
    }

    /** The children's privacy (Privo) notice applies to a user who failed the age gate. */
    public static boolean showPrivo() {
        return AgeGateInfo.getAgeGateState(appContext) == AgeGateState.AGE_GATE_FAILED;
    }

    /** The ePrivacy notice applies in a GDPR country. */
    public static boolean showEprivacy() {
        return ConsentTool.getInstance(appContext).isGdprCountry();
    }

    // ==== Country ==== //

    public static String[] getValidCountryCodes() {
        return Locale.getISOCountries();
    }

    public static String[] getValidCountryNames() {
        String[] codes = getValidCountryCodes();
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            names[i] = new Locale("", codes[i]).getDisplayCountry();
        }
        return names;
    }

    /** The user's choice, else the grid's country, else the device's. */
    public static String getCountryCode() {
        SharedPreferences prefs = appContext.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String code = prefs.getString(PREF_COUNTRY_OVERRIDE, null);
        return code != null ? code : FunNetworks.getCC(appContext);
    }

    public static void saveCountryAndSendEvent(String countryCode, Context context) {
        context.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PREF_COUNTRY_OVERRIDE, countryCode).commit();
        addAndSendEvent("country-select", "app-features", countryCode, null, null, null, null, null, null, false);
    }

    // ==== Analytics ==== //

    /**
     * Queues an analytics event: category is the event id, action its group; label, screenName,
     * myListId, trackingId and offerId are its p1..p5, the purchase error (or extra data) its custom
     * data, else the item id.
     */
    public static void addEvent(String category, String action, String label, String screenName, Long myListId,
                                Long trackingId, String offerId, Long itemID, String purchaseError, boolean viaHyperlink) {
        bqTracker.addEvent(buildEvent(category, action, label, screenName, myListId, trackingId, offerId, itemID, purchaseError, viaHyperlink));
    }

    /** As addEvent, sending the queued events at once. */
    public static void addAndSendEvent(String category, String action, String label, String screenName, Long myListId,
                                       Long trackingId, String offerId, Long itemID, String purchaseError, boolean viaHyperlink) {
        bqTracker.addEvent(buildEvent(category, action, label, screenName, myListId, trackingId, offerId, itemID, purchaseError, viaHyperlink), true);
        bqTracker.sendEventsToBackend(true);
    }

    private static BigQueryEvent buildEvent(String category, String action, String label, String screenName, Long myListId,
                                            Long trackingId, String offerId, Long itemID, String purchaseError, boolean viaHyperlink) {
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(action, category);
        builder.setP1(label);
        builder.setP2(screenName);
        builder.setP3(myListId);
        builder.setP4(trackingId);
        builder.setP5(viaHyperlink ? (offerId == null ? "hyperlink" : offerId + "|hyperlink") : offerId);
        builder.setCustomData(purchaseError != null ? purchaseError : itemID != null ? String.valueOf(itemID) : null);
        return builder.build(appContext);
    }

    public static String getUDIDHash(Activity activity) {
        return Util.SHA1(Util.getUDID(activity, true));
    }

    // ==== Remote config ==== //

    public static String getExtConfig() {
        return FunNetworks.getExtConfig(appContext);
    }

    public static String getIapuPacks() {
        return FunNetworks.getIapuPacks(appContext);
    }

    // ==== Purchases ==== //

    public static PurchaseManager getIapManager() {
        return iapManager;
    }

    // ==== Push ==== //

    public static boolean getIsSubscribedToPush(Activity activity) {
        return FunNetworks.getIsSubscribedToPush(activity);
    }

    public static void subscribeToPushNotifications(Activity activity) {
        PushHandler.register(activity);
    }

    public static void unsubscribeToPushNotifications(Activity activity) {
        PushHandler.unregister(activity);
    }

    // ==== News ==== //

    public static boolean isAutoNewsReady() {
        return crossPromo.isAutoNewsReady();
    }

    public static boolean showAutoNews() {
        return crossPromo.showAutoNews();
    }

    public static boolean showManualNews() {
        return crossPromo.showManualNews();
    }

    public static String getManualNewsButtonPath() {
        return crossPromo.getManualNewsButtonPath();
    }

    /** Whether auto or manual news is over the game (the back key then closes it). */
    public static boolean isNewsShowing() {
        return crossPromo != null && (crossPromo.autoNewsShowing || crossPromo.manualNewsShowing);
    }

    /** Hands the back key to the news; true when the news closed. */
    public static boolean onBackPressed() {
        return crossPromo.onBackPressed();
    }

    // ==== Ads ==== //

    public static FullpageController getInterstitials() {
        return O7Ads.getInterstitials();
    }

    public static FullpageController getRewardedVideos() {
        return O7Ads.getRewardedVideos();
    }

    /** Shows a loaded interstitial; the placement and scene are for reporting. */
    public static void showInterstitial(String placement, String scene) {
        Logger.debug(TAG, "showInterstitial " + placement + "/" + scene);
        O7Ads.getInterstitials().show(activity);
    }

    // ==== Rate this app, video gallery ==== //

    /** Opens the store page to rate the app. */
    public static void openRateThisApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.warning(TAG, "No store app to rate the app in", e);
        }
    }

    public static boolean isVideoGalleryAvailable(Activity activity) {
        return O7VASTActivity2.isValid();
    }

    /** Opens the video gallery player; the callback hears when it starts and when it ends. */
    public static void openVideoGallery(VideoGalleryCallback callback) {
        videoGalleryCallback = callback;
        callback.onVideoGalleryStart();
        videoGallery.show(new Runnable() {
            @Override
            public void run() {
                // The gallery could not open (no videos, or no ad where one is needed).
                finishVideoGallery();
            }
        });
    }

    private static void finishVideoGallery() {
        if (videoGalleryCallback != null) {
            videoGalleryCallback.onVideoGalleryFinish();
            videoGalleryCallback = null;
        }
    }
}
