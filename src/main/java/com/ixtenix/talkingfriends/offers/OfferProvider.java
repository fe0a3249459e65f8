package com.ixtenix.talkingfriends.offers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An offer wall network. Offers are loaded with {@link #getOffers} and kept per request tag in a
 * private file for {@link #CACHE_MILLIS}; listeners get those worth at least the minimum points.
 * Points earned with offers are held by the backend per provider and user: {@link #checkRewards}
 * takes them off there and hands them to the host's gotPoints.
 */
public abstract class OfferProvider {

    private static final String TAG = "OfferProvider";

    /** How long loaded offers are served from the cache. */
    static final long CACHE_MILLIS = 30 * 60 * 1000L;

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /** One offer of the wall; the setters chain. */
    public static class Offer {
        public String title;
        public String requiredAction;
        public String link;
        public String thumb;
        public int points;

        public Offer setTitle(String title) {
            this.title = title;
            return this;
        }

        public Offer setRequiredAction(String requiredAction) {
            this.requiredAction = requiredAction;
            return this;
        }

        public Offer setLink(String link) {
            this.link = link;
            return this;
        }

        public Offer setThumb(String thumb) {
            this.thumb = thumb;
            return this;
        }

        public Offer setPoints(int points) {
            this.points = points;
            return this;
        }
    }

    /** Gets the offers of a load, on the offers thread. */
    public interface OfferListener {
        void onOffersLoaded(String offerId, List<Offer> offers);
    }

    protected String providerID;
    protected boolean canPreload;
    protected int minPoints;
    protected int exchangeRateDenominator;
    protected final Activity main;

    /** Whether the backend accepted the last spend; overrides that do not spend there leave it set. */
    protected boolean spent;

    protected OfferProvider() {
        main = AdManager.getAdManagerCallback().getActivity();
    }

    public String getProviderID() {
        return providerID;
    }

    /** Credits the points the backend holds for this provider and user, taking them off there. */
    void checkRewards() {
        int points = getPoints();
        Logger.debug(TAG, providerID + " points on the backend: " + points);
        if (points <= 0) {
            return;
        }
        spent = true;
        spendPoints(points);
        if (!spent) {
            return;
        }
        AdManager.getAdManagerCallback().gotPoints(this, points);
    }

    /** A new session shows fresh offers. */
    void startSession() {
        clearCache();
    }

    boolean canCheckReward() {
        return Util.isOnline(main);
    }

    /** The provider is replaced: its cached offers go. */
    void finish() {
        clearCache();
    }

    /** Called (off the UI thread) when the app resumes, after the reward check. */
    void onResume() {
    }

    public void setMinPoints(int minPoints) {
        this.minPoints = minPoints;
    }

    void setExchangeRateDenominator(int exchangeRateDenominator) {
        this.exchangeRateDenominator = exchangeRateDenominator;
    }

    /** Loads (or takes from the cache) the offers for the tag and hands them to the listener. */
    void loadOffers(String offerId, OfferListener listener) {
        String cacheName = cacheName(offerId);
        List<Offer> offers = null;
        if (System.currentTimeMillis() - Util.lastModifiedData(main, cacheName) < CACHE_MILLIS) {
            try {
                offers = deserialise(Util.retrieveData(main, cacheName));
            } catch (IOException e) {
                Logger.debug(TAG, "no cached offers: " + e);
            }
        }
        if (offers == null) {
            offers = new ArrayList<Offer>();
            getOffers(offerId, offers);
            String serialised = offers.isEmpty() ? null : serialise(offers);
            if (serialised != null) {
                try {
                    Util.storeData(main, cacheName, serialised);
                } catch (IOException e) {
                    Logger.debug(TAG, "offers not cached: " + e);
                }
            }
        }
        List<Offer> result = new ArrayList<Offer>();
        for (Offer offer : offers) {
            if (offer.points >= minPoints) {
                result.add(offer);
            }
        }
        Logger.debug(TAG, providerID + " offers for " + offerId + ": " + result.size());
        if (listener != null) {
            listener.onOffersLoaded(offerId, result);
        }
    }

    boolean canPreload() {
        return canPreload;
    }

    /** Opens the network's own offer screen; providers without one answer false. */
    boolean startUI() {
        return false;
    }

    boolean hasOwnUI() {
        return false;
    }

    /** Whether the points of this provider's offers are shown divided by the host's divisor. */
    public boolean usePointsDivisor() {
        return true;
    }

    /** Takes spent points off the backend; the cached offers are then out of date. */
    public void spendPoints(int points) {
        spent = spendO7Points(points, getProviderID(), getUserID());
        clearCache();
    }

    /** Adds the network's offers for the tag to the list. Blocks; runs on the offers thread. */
    protected abstract void getOffers(String tag, List<Offer> offers);

    /** The user takes up an offer: the wall shown so far is out of date. */
    public void startOffer(Offer offer) {
        AdManager.getAdManagerCallback().logEvent("OfferStarted", "provider", providerID, "points", offer.points);
        clearCache();
    }

    protected int getPoints() {
        return getO7Points(getProviderID(), getUserID());
    }

    protected boolean isInTestMode() {
        return AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
    }

    protected String getUserID() {
        return Util.getUniqueUserID(main);
    }

    protected void clearCache() {
        String prefix = cacheName("");
        for (String file : main.fileList()) {
            if (file.startsWith(prefix)) {
                main.deleteFile(file);
            }
        }
    }

    private String cacheName(String offerId) {
        return "offers." + providerID + "." + (offerId == null ? "" : offerId);
    }

    protected boolean isPackageInstalled(String packageName) {
        try {
            main.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The offers as cached text; null if they cannot be written. */
    protected String serialise(List<Offer> offers) {
        try {
            return mapper.writeValueAsString(offers);
        } catch (IOException e) {
            Logger.error(TAG, "serialise", e);
            return null;
        }
    }

    /** Offers from cached text; null if it cannot be read. */
    protected List<Offer> deserialise(String offers) {
        try {
            return offers == null ? null : mapper.<List<Offer>>readValue(offers, new TypeReference<List<Offer>>() {
            });
        } catch (IOException e) {
            Logger.error(TAG, "deserialise", e);
            return null;
        }
    }

    public static int getO7Points(String providerId, String userId) {
        return getO7Points(providerId, userId, AdManager.getAdManagerCallback().getActivity().getPackageName());
    }

    /** The points the backend holds for the user with the provider in the app; 0 when unknown. */
    public static int getO7Points(String providerId, String userId, String appPackage) {
        try {
            JSONObject json = RESTClient.getJSONObject(pointsUrl(providerId, userId, appPackage, ""), null,
                    RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), false);
            return json.optInt("points");
        } catch (Exception e) {
            Logger.debug(TAG, "points of " + providerId + " unknown: " + e);
            return 0;
        }
    }

    public static boolean spendO7Points(int points, String providerId, String userId) {
        return spendO7Points(points, providerId, userId, AdManager.getAdManagerCallback().getActivity().getPackageName());
    }

    /** Takes the points off the user's balance on the backend; true when it accepted. */
    public static boolean spendO7Points(int points, String providerId, String userId, String appPackage) {
        try {
            return RESTClient.getString(pointsUrl(providerId, userId, appPackage, "&spend=" + points), null,
                    RESTClient.RequestType.POST, FunNetworks.getUserAgent()) != null;
        } catch (IOException e) {
            Logger.debug(TAG, "points of " + providerId + " not spent: " + e);
            return false;
        }
    }

    private static String pointsUrl(String providerId, String userId, String appPackage, String extra) {
        Context context = AdManager.getAdManagerCallback().getActivity();
        return FunNetworks.getBaseUrl(context) + "/rest/talkingFriends/v1/offers/" + Uri.encode(providerId)
                + "/points?uId=" + Uri.encode(userId) + "&aId=" + Uri.encode(appPackage) + extra;
    }
}
