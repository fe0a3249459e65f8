/*
 * Connects the full-page ad flow to the Vungle SDK for interstitial and rewarded placements. setup
 * registers each adapter in a static placement map. fetch starts the SDK once, sends a consent
 * status, then either reports a cached ad at once or asks the SDK to load one. The SDK's load and
 * play callbacks carry only a placement ID, so adapterFor routes each answer back to the adapter
 * registered for that placement. That adapter then reports load success or failure, show failure,
 * or close. show plays only when the SDK says the placement can play, so it depends on an earlier
 * successful fetch.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VungleAdapter extends FullpageAdapter<VungleAdapter.GridParams> {

    private static final String TAG = VungleAdapter.class.getSimpleName();

    /**
     * Shared by all instances so that SDK callbacks, which name only a placement, can find their
     * adapter. It is keyed by getPlacementId, so in test mode it holds the fixed test placements.
     */
    private static Map<String, VungleAdapter> vungleAdapters;
    /**
     * Blocks a second Vungle.init while one is pending. It is cleared only on error, so a failed
     * start lets the next fetch retry; after a successful start, Vungle.isInitialized() keeps
     * further init calls out.
     */
    private static boolean isInitializing;

    /**
     * Version string sent with every consent update in setGDPR.
     */
    private static String CONSENT_MESSAGE_VERSION = "1.0.0";

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String appId;
        public String placement;

        public GridParams() {
        }

        public GridParams(String appId, String placement) {
            this.appId = appId;
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            // Renders both fields as one string; for example, placement P and app A give
            // "placement=P, appId=A".
            return "placement=" + placement + ", appId=" + appId;
        }
    }

    public VungleAdapter(Context context, String instanceKey, O7AdType adType) {
        super(context, instanceKey, adType);
        // Each construction replaces the shared map with an empty one, so adapterFor can find only
        // adapters whose setup ran after the latest construction.
        vungleAdapters = new HashMap<>();
    }

    @Override
    public void setup(Activity activity) {
        getLogger().debug("[" + getAdType().toString() + "]setup()");
        super.setup(activity);
        // The first adapter set up for a placement keeps the slot. A later adapter with the same
        // placement is not stored, so callbacks for that placement reach the first one.
        if (!vungleAdapters.containsKey(getPlacementId())) {
            vungleAdapters.put(getPlacementId(), this);
        }
    }

    private List<String> getPlacementIDList() {
        // Returns a copy of the keys; it is used only to list placements in the init error
        // message.
        return new ArrayList<>(vungleAdapters.keySet());
    }

    /**
     * The adapter set up for the placement; an answer for a placement not set up (a call of
     * adapters built before the last start) goes to this adapter, whose waterfall ignores it.
     */
    private VungleAdapter adapterFor(String placementID) {
        VungleAdapter vungleAdapter = vungleAdapters.get(placementID);
        return vungleAdapter != null ? vungleAdapter : this;
    }

    private void initVungle(final Activity activity) {
        // Skipped when the SDK is already running or a start is pending; in both cases fetch then
        // checks Vungle.isInitialized() itself.
        if (!Vungle.isInitialized() && !isInitializing) {

            isInitializing = true;
            Vungle.init(getAppId(), activity.getApplicationContext(), new InitCallback() {

                @Override
                public void onSuccess() {
                    getLogger().debug("init success");
                }

                @Override
                public void onError(Throwable throwable) {
                    // Clearing the flag lets the next fetch call init again.
                    isInitializing = false;
                    if (isThrowableMessage(throwable)) {
                        String errorMessage = throwable.getMessage();
                        String vungleAdIsReadyErrorId = "10009";
                        // Only this error code gets the app ID and registered placements appended,
                        // e.g. "10009 (Could not init with the placements specified). AppId = A,
                        // Placements = [P1, P2]".
                        if (errorMessage.equals(vungleAdIsReadyErrorId)) {
                            errorMessage += " (Could not init with the placements specified). AppId = " +
                                    getAppId() +
                                    ", Placements = " +
                                    getPlacementIDList();
                        }
                        getLogger().debug("init failure: " + errorMessage);
                    }
                }


                @Override
                public void onAutoCacheAdAvailable(String placementID) {

                }
            });
        }
    }

    /**
     * Returns true only when both the throwable and its message are non-null. Otherwise it logs
     * which one was missing, adding the class name when there is one, so callers know not to read
     * the message.
     */
    private boolean isThrowableMessage(Throwable throwable) {

        boolean isMessageAvailable = false;

        if (throwable != null && throwable.getMessage() != null) {
            isMessageAvailable = true;
        }

        if (!isMessageAvailable) {
            String errorMsg;
            if (throwable == null) {
                errorMsg = "Error throwable is null.";
            } else {
                errorMsg = "Throwable message is null";
                if (throwable.getClass().getSimpleName() != null) {
                    errorMsg += " [" + throwable.getClass().getSimpleName() + "].";
                } else {
                    errorMsg += ".";
                }
            }
            getLogger().debug(errorMsg);
        }

        return isMessageAvailable;
    }

    @Override
    public void fetch(Activity activity) {

        getLogger().debug("[" + getAdType().toString() + "]fetch()");

        // While an init request is still running, isInitialized() is false and this fetch fails
        // with OTHER; a later fetch can then load.
        initVungle(activity);

        // Consent is sent on every fetch, before any load, so it follows the current age-gate and
        // IBA state.
        setGDPR();

        if (Vungle.isInitialized()) {

            final String placement = getPlacementId();

            // An ad the SDK already holds for the placement counts as loaded at once, with no new
            // load request.
            if (Vungle.canPlayAd(placement)) {
                getLogger().debug("[" + getAdType().toString() + "]fetch() - ad is loaded already");
                super.onAdLoadSuccess();
            } else {
                LoadAdCallback loadAdCallback = new LoadAdCallback() {
                    @Override
                    public void onAdLoad(String placementID) {

                        // The adapter is resolved by placement rather than taken to be this
                        // instance, so the answer reaches the adapter registered for that
                        // placement.
                        VungleAdapter vungleAdapter = adapterFor(placementID);
                        String message = "[INTERSTITIAL] onAdLoad()";
                        if (!O7AdType.INTERSTITIAL.equals(vungleAdapter.getAdType())) {
                            message = "[REWARDED] onAdLoad()";
                        }
                        getLogger().debug(message);
                        vungleAdapter.onAdLoadSuccess();
                    }

                    @Override
                    public void onError(String placementID, Throwable throwable) {
                        VungleAdapter vungleAdapter = adapterFor(placementID);

                        String message = "[INTERSTITIAL] onAdLoadError()";
                        if (!O7AdType.INTERSTITIAL.equals(vungleAdapter.getAdType())) {
                            message = "[REWARDED] onAdLoadError()";
                        }

                        if (isThrowableMessage(throwable)) {
                            message += " " + throwable.getMessage();
                        }

                        getLogger().debug(message);

                        // Every load error is reported as NO_FILL whatever the throwable says;
                        // only the log keeps its message.
                        vungleAdapter.onAdLoadFailed(O7LoadStatus.NO_FILL);
                    }
                };

                Vungle.loadAd(placement, loadAdCallback);
            }
        } else {
            // Reached when the SDK is not running, because its start is still pending or has
            // failed.
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    private void setGDPR() {
        //Set the default Consent Status to OPTED_OUT until user gives permission
        //OPTED_IN = user gave consent
        //OPTED_OUT = user denied consent
        Vungle.Consent consentStatus = Vungle.Consent.OPTED_OUT;
        // Outside GDPR countries the status sent is OPTED_OUT as well. Inside them, OPTED_IN needs
        // both IBA mode and stored consent for this network's name.
        if (getAgeGateInfo().isGdprCountry()) {
            if (isIBAMode() && getAgeGateInfo().haveConsentForProvider(getNetworkName().toString())) {
                consentStatus = Vungle.Consent.OPTED_IN;
            }
        }

        Vungle.updateConsentStatus(consentStatus, CONSENT_MESSAGE_VERSION);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("[" + getAdType().toString() + "]show()");
        // Plays only if the SDK holds a ready ad for the placement. Otherwise the failure is
        // reported at once, without calling the SDK.
        if (Vungle.canPlayAd(getPlacementId())) {
            Vungle.playAd(getPlacementId(), null, new PlayAdCallback() {
                @Override
                public void onAdStart(String placementID) {
                }

                @Override
                public void onAdEnd(String placementID, boolean wasSuccessfulView, boolean wasCallToActionClicked) {

                    VungleAdapter vungleAdapter = adapterFor(placementID);

                    String message;
                    if (O7AdType.INTERSTITIAL.equals(vungleAdapter.getAdType())) {
                        message = "[INTERSTITIAL] onAdEnd(), wasSuccessfulView";
                        getLogger().debug(message);
                        // Interstitials close with false whatever wasSuccessfulView says; rewarded
                        // ads pass the flag on to onAdClosed.
                        vungleAdapter.onAdClosed(false);
                    } else {
                        message = "[REWARDED] onAdEnd(), wasSuccessfulView = ";
                        message += wasSuccessfulView;
                        getLogger().debug(message);
                        vungleAdapter.onAdClosed(wasSuccessfulView);
                    }
                }

                @Override
                public void onError(String placementID, Throwable throwable) {
                    String reason = "no-reason";
                    if (isThrowableMessage(throwable)) {
                        reason = throwable.getMessage();
                    }

                    String message;
                    VungleAdapter vungleAdapter = adapterFor(placementID);
                    if (O7AdType.INTERSTITIAL.equals(vungleAdapter.getAdType())) {
                        message = "[INTERSTITIAL] onError(), reason = " + reason;
                        getLogger().debug(message);
                    } else {
                        message = "[REWARDED] onError(), reason = " + reason;
                        getLogger().debug(message);
                    }
                    // Reported for both ad types; the type changes only the log text.
                    vungleAdapter.onAdShowFail();
                }
            });

        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public String getPlacementId() {
        // Test mode swaps in fixed placements for the two full-page types; any other type still
        // reads the grid params.
        if (isTestMode()) {
            if (this.getAdType() == O7AdType.INTERSTITIAL) {
                return "INTERST05112";
            } else if (this.getAdType() == O7AdType.REWARDED) {
                return "REWARDE35675";
            }
        }
        return getGridParams().placement;
    }

    public String getAppId() {
        // In test mode the app ID is fixed and the grid params are ignored.
        if (isTestMode()) {
            return "com.ixtenix.testapp";
        }
        return getGridParams().appId;
    }

    @Override
    protected VungleAdapter.GridParams newGridParams() {
        // Returns an empty params object whose appId and placement stay null until they are set.
        return new VungleAdapter.GridParams();
    }
}
