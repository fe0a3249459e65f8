/*
 * Connects the game to the cross-promo SDK, ad units, billing events and the event bus through one
 * private instance behind static methods. init must run first: it stores the application context,
 * loads the paying-user flag, wires the purchase manager, event listeners and ad callbacks, then
 * bumps the session counter. The game drives everything else through static calls, and the SDK,
 * ads and purchase manager answer through this class's interface methods, which forward to
 * O7VesselCallbacks when one is set. At startup, showSplashView and then onGameLoaded queue an age
 * gate or consent dialog, or call allInitialViewsCompletedWork directly; that method replays a
 * queued restore dialog or shows news or an interstitial, then promo banners. A shared pause flag
 * keeps pauseGame and resumeGame calls to the game strictly alternating.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.firebase.FirebaseApp;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.ui.videogallery.VideoGalleryCallback;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7sdk.O7CrossPromoControllerExtended;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.talkingfriends.ActivityCallbacks;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.vessel.dialogs.VesselDialogQueue;
import com.ixtenix.vessel.promo.PromoBanner;
import com.ixtenix.vessel.promo.PromoBannerQueue;
import com.ixtenix.vessel.promo.VesselReminderManager;
import com.ixtenix.vessel.purchases.VesselPurchase;
import com.ixtenix.vessel.purchases.VesselPurchaseManager;
import com.ixtenix.vessel.purchases.VesselPurchaseManagerCallbacks;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every listener interface itself, so the single instance receives event-bus events,
 * news callbacks, ad load/show/close results, soft pause and resume from ads, and purchase
 * results, and funnels them all to the same game callbacks.
 */
public class O7Vessel implements  EventListener, O7CrossPromoControllerExtended, O7AdCallbacks, O7SoftCallbacks, VesselPurchaseManagerCallbacks {

    private static final String TAG = "O7Vessel";

    public static String VERSION_NAME;

    /**
     * Compared with the item id of each purchase reported as PURCHASED in
     * billingPurchaseStateChange; an equal id turns ads off through disableAds. Assign it before
     * purchases can be reported.
     */
    public static String IAP_REMOVE_ADS_ID = "";

    /**
     * Game-side receiver set through setVesselCallbacks. Every forward checks it for null, so
     * events that arrive before it is set are dropped; for event -1100 this also skips the
     * purchase manager's onConfigurationReady call.
     */
    private O7VesselCallbacks mVesselCallbacks;

    /**
     * Created eagerly when the class loads, so static methods can always reach it, but its
     * context, purchase manager and reminder fields stay null until init runs.
     */
    private static O7Vessel mO7Vessel = new O7Vessel();

    /**
     * Also read by both showSplashView overloads, so once it is set a late splash call cannot
     * cover the running game.
     */
    private boolean mGameLoaded = false; // this boolean is used in O7Vessel.onGameLoaded()

    /**
     * Hold one restore request that arrived before startup dialogs finished;
     * allInitialViewsCompletedWork replays it and openUserStateRestoreDialogInternal clears all
     * three.
     */
    private static int mRestoreResponseCode;
    private static String mRestoreResponse;
    /**
     * Set when auto news is about to show at the end of startup, so promo banners wait for
     * onAutoNewsClosed instead of appearing under the news.
     */
    private static boolean isPromoBannerQueued;
    private static boolean mRestoreQueued;

    /**
     * Cached copy of the "vessel_is_paying_user" preference, loaded in init and set to true by
     * disableAds; it blocks banners and interstitials but not auto news.
     */
    private boolean isPayingUser = false;

    /**
     * Becomes true once startup dialogs are done and is never reset here, so later restore
     * requests open right away instead of being queued.
     */
    private static boolean mAllInitialViewsCompletedWork;

    /**
     * Reminders are cleared on each onResume and dispatched on each onPause.
     */
    private VesselReminderManager mVesselReminders;

    private VesselPurchaseManager vesselPurchaseManager;
    //context
    private WeakReference<Context> mAppContext;

    //banner
    private static volatile boolean mBannersVisible;
    /**
     * Set by setBannerPlaceholder and read by showBanners; held weakly so this long-lived instance
     * does not keep the layout alive.
     */
    private WeakReference<FrameLayout> bannerView;

    //splash view
    private SplashViewDialog splashViewDialog;

    /**
     * Guards propagatePause and propagateResume so the game sees pause and resume alternately,
     * whichever source (activity, news, ads, settings) triggers them.
     */
    private boolean mGameIsPaused = false;

    /**
     * Private so mO7Vessel stays the only instance.
     */
    private O7Vessel() {
        // can't instantiate
    }

    /**
     * Must run before any entry point that touches the context, purchase manager or reminders,
     * since those fields are null until here.
     */
    @SuppressLint("ApplySharedPref")
    static void init(final Activity activity) {
        Logger.debug(TAG, "init()");

        // Stores the application context rather than the activity, so holding it does not tie the
        // instance to this particular activity.
        mO7Vessel.mAppContext = new WeakReference<Context>(activity.getApplicationContext());
        // Must follow the context assignment, because getIsPayingUser reads preferences through
        // mAppContext.
        mO7Vessel.isPayingUser = mO7Vessel.getIsPayingUser();
        mO7Vessel.vesselPurchaseManager = new VesselPurchaseManager();
        mO7Vessel.vesselPurchaseManager.setManagerCallbacks(mO7Vessel);
        mO7Vessel.mVesselReminders = new VesselReminderManager(mO7Vessel.mAppContext.get());

        // Registers for the event codes that onEvent dispatches on.
        EventBus.getInstance().addListener(-1100, mO7Vessel);
        EventBus.getInstance().addListener(-1101, mO7Vessel);
        EventBus.getInstance().addListener(-200, mO7Vessel);
        EventBus.getInstance().addListener(-202, mO7Vessel);


        EventBus.getInstance().addListener(-1200, mO7Vessel);

        // commit writes synchronously, which the ApplySharedPref suppression on this method
        // allows.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("first_grid_downloaded", true).commit();

        // Verbose SDK logging is turned on only in builds where AppConfig.RC is false.
        if (!AppConfig.RC) {
            O7SDK.setEnableLogs(true);
        }

        // An empty compact name falls back to the SDK overload that takes no name.
        String applicationName = activity.getResources().getString(R.string.app_name_compact);
        if (!applicationName.isEmpty()) {
            O7SDK.onCreate(activity, mO7Vessel, applicationName);
        } else {
            O7SDK.onCreate(activity, mO7Vessel);
        }

        // Ad units report load, show, close and click to this instance; interstitials and rewarded
        // videos additionally send soft pause and resume.
        O7Ads.getBanners().setCallback(mO7Vessel);
        O7Ads.getInterstitials().setCallback(mO7Vessel);
        O7Ads.getRewardedVideos().setCallback(mO7Vessel);

        O7Ads.getInterstitials().setSoftCallback(mO7Vessel);
        O7Ads.getRewardedVideos().setSoftCallback(mO7Vessel);

        // A silent re-sign-in happens only when the age gate is passed, a previous sign-in was
        // remembered and the user is not signed in now.
        GameCenterHelper.onCreate();
        if (O7SDK.isAgeGatePassed()) {
            if (GameCenterHelper.getRememberedSignInStatus()) {
                // user has already signed into google play
                if (!GameCenterHelper.isSignedIn()) {
                    // sign the user back in
                    GameCenterHelper.signIn();
                }
            }
        }

        // Incremented before the check below, so the first launch reads 1 and skips push
        // subscription, while the second launch reads 2 and may subscribe.
        increaseSessionCount();

        if (O7Vessel.getSessionCount() >= 2) { // don't subscribe on first session
            // Firebase is initialized only just before a push subscription, and only when the SDK
            // reports no existing subscription.
            boolean isSubscribedToPush = O7SDK.getIsSubscribedToPush(activity);
            if (!isSubscribedToPush) {
                FirebaseApp.initializeApp(activity);
                O7SDK.subscribeToPushNotifications(activity);
            }
        }
    }

    /**
     * Returns the cached flag without re-reading preferences.
     */
    public static boolean getIsPayingUserLocal() {
        return mO7Vessel.isPayingUser;
    }

    private static void checkVesselInitialized() {
        Assert.assertNotNull("Must call O7Vessel.init()", mO7Vessel);
    }

    /**
     * Must be called before showBanners, which asserts that this reference is set.
     */
    static void setBannerPlaceholder(FrameLayout frameLayout) {
        mO7Vessel.bannerView = new WeakReference<FrameLayout>(frameLayout);
    }

    /**
     * Ends the startup sequence; onGameLoaded calls it directly when neither gate is needed. A
     * queued restore request takes priority, and on that path news, interstitial and promo banners
     * are all skipped.
     */
    public static void allInitialViewsCompletedWork() {
        Logger.debug(TAG, "All initial views are now complete.");
        mAllInitialViewsCompletedWork = true;

        if (mRestoreQueued) {
            openUserStateRestoreDialogInternal(mRestoreResponseCode, mRestoreResponse);
        } else {
            // Sampled before showNewsOrInterstitialInternal, which makes the same readiness test
            // to choose news over an interstitial; when news will show, promo banners are deferred
            // to onAutoNewsClosed through isPromoBannerQueued.
            boolean willShowManualNews = O7SDK.isAutoNewsReady();

            mO7Vessel.showNewsOrInterstitialInternal();

            if (!willShowManualNews) {
                mO7Vessel.showPromoBanners();
            } else {
                isPromoBannerQueued = true;
            }
        }
    }

    /**
     * Does nothing when banners are already flagged visible or the user pays, so repeated calls do
     * not show a second banner.
     */
    public static void showBanners(final Activity activity) {
        checkVesselInitialized();

        if (mBannersVisible) {
            return;
        }

        if (mO7Vessel.isPayingUser) {
            Logger.debug(TAG, "User is a paying user, will not show banner ad.");
            return;
        }

        // Throws AssertionFailedError when setBannerPlaceholder has not run yet.
        Assert.assertNotNull("Banner placeholder was not initialized. Calling showBanners() too quickly?", mO7Vessel.bannerView);

        O7Ads.getBanners().show(activity, mO7Vessel.bannerView.get());
        mBannersVisible = true;
    }

    /**
     * Mirror of showBanners: hides only while banners are flagged visible, and clears the flag so
     * a later showBanners works again.
     */
    public static void hideBanners() {
        checkVesselInitialized();

        if (!mBannersVisible) {
            return;
        }

        O7Ads.getBanners().hide();

        mBannersVisible = false;
    }


    /**
     * Resume reaches the game only if an earlier pause was forwarded; pending reminders are
     * cleared while the app is in the foreground.
     */
    static void onResume(Activity activity) {
        O7SDK.onResume(activity);

        AdvertisingIdUtils.updateAdvertisingId(activity);

        mO7Vessel.propagateResume();
        mO7Vessel.mVesselReminders.clearReminders();
    }

    /**
     * Reminders added through addReminder are handed off each time the app leaves the foreground.
     */
    static void onPause(Activity activity) {
        O7SDK.onPause(activity);
        mO7Vessel.propagatePause();
        mO7Vessel.mVesselReminders.dispatchReminders();
    }

    /**
     * Ads signal soft pause and resume without an activity lifecycle change; both go through the
     * same guarded path as onPause and onResume.
     */
    @Override
    public void softPause(O7AdInfo o7AdInfo) {
        mO7Vessel.propagatePause();
    }

    @Override
    public void softResume(O7AdInfo o7AdInfo) {
        mO7Vessel.propagateResume();
    }

    /**
     * Example: manual news opens (pauseGame sent, flag true), the activity then pauses (dropped),
     * resumes (resumeGame sent, flag false), and onManualNewsClosed arrives (dropped). The flag is
     * set even when no callbacks exist, so the next resume still clears it.
     */
    private void propagatePause() {
        if (mGameIsPaused) {
            return;
        }

        if (mO7Vessel.mVesselCallbacks != null) {
            mO7Vessel.mVesselCallbacks.pauseGame();
        }

        mGameIsPaused = true;
    }

    private void propagateResume() {
        if (!mGameIsPaused) {
            // the propagatePause() was not called, do not call propagateResume()
            return;
        }

        if (mO7Vessel.mVesselCallbacks != null) {
            mO7Vessel.mVesselCallbacks.resumeGame();
        }

        mGameIsPaused = false;
    }

    /**
     * Goes through VesselDialogQueue, like every other dialog this class opens.
     */
    public static void showNoInternetConnectionDialog(Activity activity) {
        VesselDialogQueue.getInstance().addToQueueOrShow(new NoInternetConnectionDialog(activity));
    }

    /**
     * Must run on the UI thread; when offline it shows the no-internet dialog instead. The game is
     * paused only when showManualNews reports true, and resumes through onManualNewsClosed.
     */
    public static void startShowingManualNews(Activity activity) {
        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        if (!com.ixtenix.funnetworks.util.Util.isOnline(activity)) {
            showNoInternetConnectionDialog(activity);
            return;
        }

        if (O7SDK.showManualNews()) {
            if (mO7Vessel != null) {
                mO7Vessel.propagatePause();
            }
        }
    }

    /**
     * The current activity is used only for the connectivity check and the dialog; the purchase
     * itself goes through the manager, and its results return through the
     * VesselPurchaseManagerCallbacks methods below.
     */
    public static void performBuy(final String itemId) {
        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        if (!com.ixtenix.funnetworks.util.Util.isOnline(activity)) {
            showNoInternetConnectionDialog(activity);
            return;
        }

        mO7Vessel.vesselPurchaseManager.buy(itemId);
    }

    /**
     * Same connectivity gate as performBuy before the purchase manager consumes the item.
     */
    public static void performConsume(final String itemId) {
        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        if (!com.ixtenix.funnetworks.util.Util.isOnline(activity)) {
            showNoInternetConnectionDialog(activity);
            return;
        }

        mO7Vessel.vesselPurchaseManager.consume(itemId);
    }

    /**
     * Only a PURCHASED state for the remove-ads id disables ads here; onEvent passes the same data
     * to the purchase manager right after this call.
     */
    private void billingPurchaseStateChange(PurchaseStateChangeData data) {
        if (data.getPurchaseState() == PurchaseManager.PurchaseState.PURCHASED) {

            if (data.getItemId().equals(IAP_REMOVE_ADS_ID)) {
                disableAds();
            }
        }
    }

    /**
     * Hides banners on every call but writes the preference only on the first switch to paying, so
     * repeated calls skip the disk write.
     */
    @SuppressLint("ApplySharedPref")
    private void disableAds() {
        O7Ads.getBanners().hide(); // remove banner ads from screen

        if (!isPayingUser) {
            isPayingUser = true;
            mO7Vessel.mAppContext.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("vessel_is_paying_user", true).commit();
        }
    }

    /**
     * Lets the game mark the user as paying; the work is posted to the current activity's UI
     * thread because disableAds touches the banner view.
     */
    public static void setPayingUser() {
        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mO7Vessel.disableAds();
            }
        });
    }

    /**
     * Reads the persisted flag, defaulting to false; init calls it once to fill isPayingUser.
     */
    private boolean getIsPayingUser() {
        return mO7Vessel.mAppContext.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("vessel_is_paying_user", false);
    }

    /**
     * Forwards activity results so the SDK can handle activities it started.
     */
    static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        O7SDK.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Skipped once the game has loaded. The dialog is kept in splashViewDialog so the tip,
     * progress and hide calls can reach it.
     */
    @UiThread
    static void showSplashView() {
        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        if (mO7Vessel.mGameLoaded) {
            return;
        }

        mO7Vessel.splashViewDialog = new SplashViewDialog(activity);
        VesselDialogQueue.getInstance().addToQueueOrShow(mO7Vessel.splashViewDialog);
    }

    /**
     * Same as the overload above, but registers the callbacks before queueing, so they are in
     * place by the time the dialog shows.
     */
    @UiThread
    static void showSplashView(SplashViewDialog.SplashViewCallbacks callbacks) {
        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        if (mO7Vessel == null) {
            return;
        }

        if (mO7Vessel.mGameLoaded) {
            return;
        }

        mO7Vessel.splashViewDialog = new SplashViewDialog(activity);
        mO7Vessel.splashViewDialog.registerCallbacks(callbacks);
        VesselDialogQueue.getInstance().addToQueueOrShow(mO7Vessel.splashViewDialog);
    }

    /**
     * Called only from onGameLoaded's delayed runnable. Cancels the dialog only while it is
     * showing, and an Error thrown by cancel is logged and swallowed.
     */
    @UiThread
    private static void hideSplashView() {

        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        if (mO7Vessel.splashViewDialog == null) {
            return;
        }

        if (mO7Vessel.splashViewDialog.isShowing()) {
            try {
                mO7Vessel.splashViewDialog.cancel();
            } catch (Error e) {
                Logger.error(TAG, "Splash view already disposed: " + e.getMessage());
            }
        }
    }

    /**
     * Dispatches the event-bus codes registered in init; any other code falls through the switch
     * with no effect.
     */
    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            // Tells the game that configuration is not ready.
            case -1101:
                if (O7Vessel.mO7Vessel.mVesselCallbacks != null) {
                    O7Vessel.mO7Vessel.mVesselCallbacks.onConfigurationStateChanged(false);
                }
                break;

            // Tells the game that configuration is ready; the purchase manager is told as well,
            // but only inside the callbacks check.
            case -1100:
                if (O7Vessel.mO7Vessel.mVesselCallbacks != null) {
                    O7Vessel.mO7Vessel.mVesselCallbacks.onConfigurationStateChanged(true);

                    O7Vessel.mO7Vessel.vesselPurchaseManager.onConfigurationReady();
                }
                break;

            // Calls billingBecomesAvailable on the purchase manager, regardless of whether game
            // callbacks are set.
            case -200:
                O7Vessel.mO7Vessel.vesselPurchaseManager.billingBecomesAvailable();
                break;

            // The same PurchaseStateChangeData goes first to the remove-ads check and then to the
            // purchase manager.
            case -202:

                O7Vessel.mO7Vessel.billingPurchaseStateChange((PurchaseStateChangeData) data);
                O7Vessel.mO7Vessel.vesselPurchaseManager.billingPurchaseStateChange((PurchaseStateChangeData) data);

                break;
        }
    }

    /**
     * Readiness is only logged; allInitialViewsCompletedWork and showNewsOrInterstitialInternal
     * poll O7SDK.isAutoNewsReady instead.
     */
    @Override
    public void onAutoNewsReady(boolean ready) {
        Logger.debug(TAG, "onAutoNewsReady(): " + ready);
    }

    /**
     * On each readiness change the game receives the SDK's current manual news button path; the
     * ready flag itself is not passed on.
     */
    @Override
    public void onManualNewsReady(boolean ready) {
        Logger.debug(TAG, "onManualNewsReady()");

        String manualNewsPath = O7SDK.getManualNewsButtonPath();
        // Like the other forwards, this one runs only while mVesselCallbacks is set.
        if (mVesselCallbacks != null) {
            mVesselCallbacks.onManualNewsReady(manualNewsPath);
        }
    }

    /**
     * Releases promo banners deferred by allInitialViewsCompletedWork, but only while callbacks
     * are set, then resumes the game that was paused when the news showed.
     */
    @Override
    public void onAutoNewsClosed() {
        Logger.debug(TAG, "onAutoNewsClosed()");

        if (mO7Vessel.mVesselCallbacks != null) {
            if (isPromoBannerQueued) {
                isPromoBannerQueued = false;
                mO7Vessel.showPromoBanners();
            }
        }

        if (mO7Vessel != null) {
            mO7Vessel.propagateResume();
        }
    }

    /**
     * Pairs with the pause in startShowingManualNews.
     */
    @Override
    public void onManualNewsClosed() {
        Logger.debug(TAG, "onManualNewsClosed()");

        if (mO7Vessel != null) {
            mO7Vessel.propagateResume();
        }
    }

    @Override
    public void onAdShowSuccess(O7AdInfo adInfo) {
        Logger.debug(TAG, "onAdShowSuccess()");
    }

    /**
     * Reported as onFullpageAdvertClosed(true, false) whatever the ad type; onAdClosed fills those
     * two slots with whether the ad was rewarded-type and whether the reward was earned.
     * checkIfInterstitialWillBeShown also calls this when no ad activity appeared.
     */
    @Override
    public void onAdShowFail(O7AdType adType) {
        Logger.debug(TAG, "onAdShowFail()");

        if (mO7Vessel.mVesselCallbacks != null) {
            mO7Vessel.mVesselCallbacks.onFullpageAdvertClosed(true, false);
        }
    }

    /**
     * Only rewarded loads are reported to the game; banner and interstitial loads are just logged.
     */
    @Override
    public void onAdLoadSuccess(O7AdInfo adInfo) {
        Logger.debug(TAG, "onAdLoadSuccess()");

        if (adInfo.getAdType() == O7AdType.REWARDED) {
            if (mO7Vessel.mVesselCallbacks != null) {
                mO7Vessel.mVesselCallbacks.onRewardedVideoStateChanged(true);
            }
        }
    }

    /**
     * Only rewarded load failures are reported, as onRewardedVideoStateChanged(false).
     */
    @Override
    public void onAdLoadFail(O7AdType adType) {
        Logger.debug(TAG, "onAdLoadFail()");

        if (adType == O7AdType.REWARDED) {
            if (mO7Vessel.mVesselCallbacks != null) {
                mO7Vessel.mVesselCallbacks.onRewardedVideoStateChanged(false);
            }
        }
    }

    /**
     * Example: a rewarded video closed with the reward earned gives (true, true), a rewarded video
     * closed early gives (true, false), and an interstitial gives false plus whatever isRewarded
     * holds.
     */
    @Override
    public void onAdClosed(O7AdInfo adInfo, boolean isRewarded) {
        Logger.debug(TAG, "onAdClosed()");

        if (mO7Vessel.mVesselCallbacks != null) {
            mO7Vessel.mVesselCallbacks.onFullpageAdvertClosed(adInfo.getAdType() == O7AdType.REWARDED, isRewarded);
        }
    }

    @Override
    public void onAdClicked(O7AdInfo adInfo) {
        Logger.debug(TAG, "onAdClicked()");
    }

    /**
     * Purchase results pass straight to the game and are dropped when no callbacks are set;
     * handleFailedPurchase and purchasesReady below work the same way.
     */
    @Override
    public void handleSuccessfulPurchase(VesselPurchase vesselPurchase) {
        if (mO7Vessel.mVesselCallbacks != null) {
            mO7Vessel.mVesselCallbacks.handleSuccessfulPurchase(vesselPurchase);
        }
    }

    @Override
    public void handleFailedPurchase(VesselPurchase vesselPurchase) {
        if (mO7Vessel.mVesselCallbacks != null) {
            mO7Vessel.mVesselCallbacks.handleFailedPurchase(vesselPurchase);
        }
    }

    @Override
    public void purchasesReady() {
        if (mO7Vessel.mVesselCallbacks != null) {
            mO7Vessel.mVesselCallbacks.purchasesReady();
        }
    }

    /**
     * Also hands the same callbacks to UserStateManager, so both report to one receiver; passing
     * null silences every forward in this class.
     */
    public static void setVesselCallbacks(O7VesselCallbacks callbacks) {
        mO7Vessel.mVesselCallbacks = callbacks;
        UserStateManager.setCallbacks(callbacks);
    }

    /**
     * Computed by the SDK for the activity that is current at call time.
     */
    public static String getUDIDHash() {
        return O7SDK.getUDIDHash(ActivityTracker.getInstance().getCurrentRunningActivity());
    }

    /**
     * Runs once: the guard comes before the init and thread checks, so repeat calls return even
     * off the UI thread. It shows banners, then at most one gate, with the age gate taking
     * priority over the consent dialog; with neither, startup finishes at once.
     */
    @UiThread
    public static void onGameLoaded() {
        if (mO7Vessel.mGameLoaded) {
            return;
        }

        mO7Vessel.mGameLoaded = true;

        checkVesselInitialized();
        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        showBanners(activity);

        // A positive mode means the dialog must be shown; zero or below means it is not needed.
        int gdprPanelModeIfShown = O7SDK.mustShowGdprConsent();

        int ageGateModeIfShown = O7SDK.mustShowAgeGate(activity);
        boolean showAgeGate = ageGateModeIfShown > 0;
        if (showAgeGate) {
            AgeGateDialog ageGateDialog = new AgeGateDialog(activity);

            // The age gate event is only added, while the consent event below is added and sent at
            // once.
            O7SDK.addEvent("sharing-question", "app-features", null, null, null, null, null, null, null, false);

            VesselDialogQueue.getInstance().addToQueueOrShow(ageGateDialog);
        } else {

            boolean showGDPR = gdprPanelModeIfShown > 0;
            if (showGDPR) {
                GdprConsentInitialDialog gdprDialog = new GdprConsentInitialDialog(activity);
                gdprDialog.setMode(gdprPanelModeIfShown);

                // Mode 1 is logged as an "initial" consent question; any other positive mode, for
                // example 2, is logged as "updated".
                String userType = gdprPanelModeIfShown == 1 ? "initial" : "updated";
                O7SDK.addAndSendEvent("consent-question", "data-protection", "auto", userType,
                        null, null, null, null, null, false);

                VesselDialogQueue.getInstance().addToQueueOrShow(gdprDialog);
            } else {
                // This is the only place where this method ends the startup sequence directly.
                allInitialViewsCompletedWork();
            }
        }

        // hide the splash view after a short delay


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 20 ms the activity is looked up again, since it may differ from the one
                // captured above, and the splash is hidden on that activity's UI thread. new
                // Handler() binds to the calling thread's looper, which is the UI thread here.
                Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();

                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        O7Vessel.hideSplashView();
                    }
                });
            }
        }, 20);
    }

    /**
     * Show News or Interstitial
     *
     * Depending on Auto News and Interstitial availability,
     * show News or Interstitial. If neither is available,
     * this is a no-op.
     */
    public static void showNewsOrInterstitial() {
        // Unlike most entry points, this one performs no init or UI-thread checks before
        // delegating.
        mO7Vessel.showNewsOrInterstitialInternal();
    }

    /**
     * Show News or Interstitial
     *
     * Depending on Auto News and Interstitial availability,
     * show News or Interstitial. If neither is available,
     * this is a no-op.
     */
    private void showNewsOrInterstitialInternal() {
        Logger.debug("onAutoNewsReady", "ready=" + O7SDK.isAutoNewsReady());

        // Auto news takes priority and shows even to paying users; the paying-user check guards
        // only the interstitial branch. The game is paused only when showAutoNews reports that it
        // showed.
        if (O7SDK.isAutoNewsReady()) {
            if (O7SDK.showAutoNews()) {
                if (mO7Vessel != null) {
                    mO7Vessel.propagatePause();
                }
            }
        } else {
            if(mO7Vessel.isPayingUser) {
                Logger.debug(TAG, "User is a paying user, will not show interstitial.");
                return;
            }

            // startShowingInterstitial repeats the paying-user check and adds the no-fill
            // simulation.
            if (isInterstitialLoaded()) {
                startShowingInterstitial();
            }
        }
    }

    /**
     * Ignored unless the splash dialog exists and is showing, and the text is non-null and
     * non-empty.
     */
    public static  void setSplashViewTipText(final String text) {
        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        if (mO7Vessel.splashViewDialog == null || !mO7Vessel.splashViewDialog.isShowing()) {
            return;
        }

        if (text == null || text.isEmpty()) {
            return;
        }

        mO7Vessel.splashViewDialog.setSplashTip(text);
    }

    /**
     * Accepts 1 to 100 inclusive, so 0, negative values and 101 are ignored. Unlike the tip
     * setter, it does not require the dialog to be showing.
     */
    @UiThread
    public static void setSplashViewProgress(final int progress) {
        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        if (progress < 1 || progress > 100) {
            return;
        }

        if (mO7Vessel.splashViewDialog == null) {
            return;
        }

        mO7Vessel.splashViewDialog.setSplashProgress(progress);
    }

    /**
     * The load outcome reaches the game through onAdLoadSuccess or onAdLoadFail as
     * onRewardedVideoStateChanged.
     */
    @UiThread
    public static void startLoadingRewardedVideo() {
        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        O7Ads.getRewardedVideos().fetch(ActivityTracker.getInstance().getCurrentRunningActivity());
    }

    /**
     * In builds where AppConfig.RC is false, the "vesselSimulateNoFill" preference forces false so
     * the game's no-fill path can be exercised.
     */
    public static boolean isRewardedVideoLoaded() {
        if (!AppConfig.RC && ActivityTracker.getInstance().getCurrentRunningActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("vesselSimulateNoFill", false)) {
            return false;
        }

        return O7SDK.getRewardedVideos().isLoaded();
    }

    /**
     * Starts the 3-second watchdog before the show call, so a show that opens no new activity is
     * reported to the game as a failure.
     */
    @UiThread
    public static void startShowingRewardedVideo() {
        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        checkIfInterstitialWillBeShown(O7AdType.REWARDED);

        O7Ads.getRewardedVideos().show(ActivityTracker.getInstance().getCurrentRunningActivity());
    }

    public static boolean isInterstitialLoaded() {
        return O7SDK.getInterstitials().isLoaded();
    }

    /**
     * Checks paying status and, outside RC builds, the no-fill simulation; unlike rewarded video,
     * no watchdog is started.
     */
    @UiThread
    public static void startShowingInterstitial() {
        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        if(mO7Vessel.isPayingUser) {
            Logger.debug(TAG, "User is a paying user, will not show interstitial.");
            return;
        }


        if (!AppConfig.RC && ActivityTracker.getInstance().getCurrentRunningActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("vesselSimulateNoFill", false)) {
            return;
        }

        O7SDK.showInterstitial("*", "*");
    }

    /**
     * Skipped when the "RateThisAppShown" preference is set, though this method never writes that
     * flag. The runnable given to the dialog opens rate-this-app through the SDK.
     */
    @UiThread
    public static void startShowingRateThisApp() {
        final Activity fActivity = ActivityTracker.getInstance().getCurrentRunningActivity();

        if (fActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("RateThisAppShown", false)) {
            return;
        }

        VesselDialogQueue.getInstance().addToQueueOrShow(new RateThisAppDialog(fActivity, new Runnable() {
            @Override
            public void run() {
                O7SDK.openRateThisApp(fActivity);
            }
        }));
    }

    public static void commitUserState(String userState) {
        UserState.setUserStateAndAddCommonParams(userState);
    }

    public static String readUserState() {
        return UserState.getUserStateWithoutCommonParams();
    }

    public static void syncUserState() {
        UserStateManager.syncUserState();
    }

    /**
     * Pauses the game as soon as the dialog is queued; the matching resume comes through
     * alertSettingsClosed.
     */
    public static void showSettingsScreen() {
        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        SettingsViewDialog dialog = new SettingsViewDialog(activity);

        VesselDialogQueue.getInstance().addToQueueOrShow(dialog);

        if (mO7Vessel != null) {
            mO7Vessel.propagatePause();
        }
    }

    public static void openFacebookPage() {
        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        Util.navigateToUrl(activity, "https://facebook.example/example-game-page/");
    }

    /**
     * Records that a Play Games sign-in was requested, whether or not it succeeds.
     */
    public static void showLeaderboard(String leaderboardId) {
        GameCenterHelper.openLeaderboardAndPossiblySignIn(leaderboardId);
        ActivityTracker.getInstance().getCurrentRunningActivity().getSharedPreferences("prefs",
                Context.MODE_PRIVATE).edit().putBoolean("vessel_gplay_login_requested", true).commit();
    }

    /**
     * Nothing is stored or sent before the age gate is passed. The local best only grows: with a
     * best of 120, a score of 90 keeps 120 and a score of 150 stores 150. The score is submitted
     * whenever the user is signed in, even if it is below the best.
     */
    public static void submitLeaderboardScore(String leaderboardId, long score) {
        if (!O7SDK.isAgeGatePassed()) {
            return;
        }

        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        long bestScore = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("vessel_leaderboard_score", 0);

        if (score > bestScore) {
            activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("vessel_leaderboard_score", score).commit();
        }

        if (GameCenterHelper.isSignedIn()) {
            GameCenterHelper.submitLeaderboardScore(leaderboardId, score);
        }
    }

    public static boolean showPrivo() {
        return O7SDK.showPrivo();
    }

    public static boolean showEprivacy() {
        return O7SDK.showEprivacy();
    }

    public static String getPrivacyURL(boolean terms) {
        return O7SDK.getPrivacyURL(terms);
    }

    /**
     * Resumes the game and reports the settings menu closed only when callbacks are set; without
     * them the pause flag stays set until another resume path clears it.
     */
    protected static void alertSettingsClosed() {
        if (mO7Vessel.mVesselCallbacks != null) {
            mO7Vessel.propagateResume();
            mO7Vessel.mVesselCallbacks.onSettingsMenuClosed();
        }
    }

    /**
     * Before startup finishes only the latest request is kept, so a second early call overwrites
     * the stored code and response; allInitialViewsCompletedWork replays it later.
     */
    public static void openUserStateRestoreDialog(int responseCode, final String restoreResponse) {
        if (mAllInitialViewsCompletedWork) {
            openUserStateRestoreDialogInternal(responseCode, restoreResponse);
        } else {
            mRestoreQueued = true;
            mRestoreResponseCode = responseCode;
            mRestoreResponse = restoreResponse;
        }
    }

    public static boolean isAgeGatePassed() {
        return O7SDK.isAgeGatePassed();
    }

    /**
     * Clears the queued state first, so a replay cannot fire twice. The dialog is built 50 ms
     * later on the UI thread of whichever activity is current then.
     */
    private static void openUserStateRestoreDialogInternal(final int responseCode, final String restoreResponse) {
        mRestoreQueued = false;
        mRestoreResponseCode = 0;
        mRestoreResponse = null;

        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RestoreStateDialog dialog = new RestoreStateDialog(activity);
                                dialog.setResponseCode(responseCode);
                                dialog.setRestoreResponse(restoreResponse);
                                VesselDialogQueue.getInstance().addToQueueOrShow(dialog);
                            }
                        });
                    }
                }, 50);
            }
        });

    }

    /**
     * Watches the current activity for 3 seconds; if no new activity started in that window, the
     * ad is treated as not shown and onAdShowFail runs on the UI thread.
     */
    private static void checkIfInterstitialWillBeShown(final O7AdType o7AdType) {
        final ActivityCallbacks activityCallbacks = ActivityCallbacks.create();
        ActivityCallbacks.register(ActivityTracker.getInstance().getCurrentRunningActivity(), activityCallbacks); // register on the current activity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityCallbacks.unregister(ActivityTracker.getInstance().getCurrentRunningActivity(), activityCallbacks); // unregister after certain time

                boolean newActivityStarted = activityCallbacks.isNewActivityStarted();
                Logger.debug("ActivityCallbacks", "Interstitial/Video was shown: " + newActivityStarted);
                if (!newActivityStarted) {
                    ActivityTracker.getInstance().getCurrentRunningActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            O7Vessel.mO7Vessel.onAdShowFail(o7AdType);
                        }
                    });
                }
            }
        }, 3000);
    }

    /**
     * Manual subscription without the session-count and already-subscribed checks that init
     * applies.
     */
    public static void subscribeToPushNotifications() {
        FirebaseApp.initializeApp(ActivityTracker.getInstance().getCurrentRunningActivity());
        O7SDK.subscribeToPushNotifications(ActivityTracker.getInstance().getCurrentRunningActivity());
    }

    /**
     * Needs the UI thread and a connection. The gallery opens only if the SDK reports it
     * available, and its start and finish callbacks do nothing.
     */
    @UiThread
    public static void startShowingVideoGallery() {
        checkVesselInitialized();

        com.ixtenix.funnetworks.util.Util.ensureUiThread();

        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        if (!com.ixtenix.funnetworks.util.Util.isOnline(activity)) {
            showNoInternetConnectionDialog(activity);
            return;
        }

        if (O7SDK.isVideoGalleryAvailable(activity)) {

            O7SDK.openVideoGallery(new VideoGalleryCallback() {
                @Override
                public void onVideoGalleryStart() {

                }

                @Override
                public void onVideoGalleryFinish() {

                }
            });
        }
    }

    public static boolean userIsPayingUser() {
        return getIsPayingUserLocal();
    }

    public static boolean isOnline() {
        return com.ixtenix.funnetworks.util.Util.isOnline(ActivityTracker.getInstance().getCurrentRunningActivity());
    }

    /**
     * With an existing image, shares it as a FileProvider URI under the "<package>.fileprovider"
     * authority with read permission granted; a path to a missing file cancels the share instead
     * of falling back to text. Without a path, plain text is shared. The chooser opens only if
     * some app can handle the intent.
     */
    public static void shareToSystem(String msg, @Nullable String pathToImage) {

        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        Intent shareIntent;

        if (pathToImage != null && !pathToImage.isEmpty()) {
            final File imageToShare = new File(pathToImage);

            if (!imageToShare.exists()) {

                Logger.debug("VesselSDK", "Will not share as image file does not exist: " + pathToImage);

                return;
            }

            Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getPackageName() + ".fileprovider", imageToShare);

            shareIntent = ShareCompat.IntentBuilder
                    .from(activity)
                    .setStream(uri)
                    .setText(msg)
                    .getIntent();

            shareIntent.setData(uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            shareIntent = ShareCompat.IntentBuilder
                    .from(activity)
                    .setType("text/plain")
                    .setText(msg)
                    .getIntent();
        }

        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(shareIntent, "Share using?"));
        }
    }

    /**
     * Reads a nested boolean from the SDK's extended config. A missing key gives false, and
     * malformed JSON or a value that cannot be read as a boolean is logged and also gives false.
     */
    public static boolean shouldShowShareButton() {
        String sConfig = O7SDK.getExtConfig();

        try {
            JSONObject sConfig_JSONObject = new JSONObject(sConfig);

            return sConfig_JSONObject.has("gE") && sConfig_JSONObject.getJSONObject("gE").has("sSB")
                    && sConfig_JSONObject.getJSONObject("gE").getBoolean("sSB");
        } catch (JSONException e) {
            Logger.error("VesselSDK", "Error parsing EXT config for shouldShowShareButton(): " + e.getMessage());
            return false;
        }
    }

    /**
     * Parses the banners on every call into a fresh queue and plays it only if at least one banner
     * was parsed.
     */
    private void showPromoBanners() {

        List<PromoBanner> pBQueue = PromoBannerQueue.parsePromoBanners();

        PromoBannerQueue promoBanners = new PromoBannerQueue();

        if (pBQueue.size() > 0) {
            for (PromoBanner banner : pBQueue) {
                promoBanners.addToQueue(banner);
            }

            promoBanners.playPromoBanners();
        }

    }

    /**
     * Returns null, not an empty list, until init has created the purchase manager.
     */
    public static List<VesselPurchase> getAvailablePurchases() {
        if (mO7Vessel != null && mO7Vessel.vesselPurchaseManager != null) {
            return mO7Vessel.vesselPurchaseManager.getAvailablePurchases();
        }

        return null;
    }

    /**
     * Needs init; the reminder is dispatched on the next onPause.
     */
    public static void addReminder(String reminderMessage, long reminderTime) {
        mO7Vessel.mVesselReminders.addReminder(reminderMessage, reminderTime);
    }

    /**
     * A read-modify-write with commit; a missing key counts as 0, so the first launch stores 1.
     */
    private static void increaseSessionCount() {
        mO7Vessel.mAppContext.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("vessel_session_count", getSessionCount() + 1).commit();
    }

    /**
     * Reads through the application context, so it needs init before use.
     */
    public static int getSessionCount() {
        return mO7Vessel.mAppContext.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("vessel_session_count", 0);
    }

    /**
     * Binds test buttons in a debug overlay from the current activity's layout, each opening one
     * dialog with fixed test data, then makes the overlay visible. The layout must contain all of
     * these views.
     */
    public static void showUIDebugPanel() {
        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        final FrameLayout flUiDebug = (FrameLayout) activity.findViewById(R.id.flUiDebug);
        Button btnCloseUiDebugView = (Button) activity.findViewById(R.id.btnCloseUiDebugView);
        Button btnUiDebugAgeGate = (Button) activity.findViewById(R.id.btnUiDebug_AgeGate);
        Button btnUiDebugGenderGate = (Button) activity.findViewById(R.id.btnUiDebug_GenderGate);
        Button btnUiDebugGdpr1 = (Button) activity.findViewById(R.id.btnUiDebug_GDPR1);
        Button btnUiDebugGdpr2 = (Button) activity.findViewById(R.id.btnUiDebug_GDPR2);
        Button btnUiDebugEprivacy = (Button) activity.findViewById(R.id.btnUiDebug_Eprivacy);
        Button btnUiDebugPrivo = (Button) activity.findViewById(R.id.btnUiDebug_Privo);
        Button btnUiDebugNoInternet = (Button) activity.findViewById(R.id.btnUiDebug_NoInternet);
        Button btnUiDebugPrivacyAndLegal = (Button) activity.findViewById(R.id.btnUiDebug_PrivacyAndLegal);
        Button btnUiDebugRateThisApp = (Button) activity.findViewById(R.id.btnUiDebug_RateThisApp);
        Button btnUiDebugSettings = (Button) activity.findViewById(R.id.btnUiDebug_Settings);
        Button btnUiDebugRestoreState = (Button) activity.findViewById(R.id.btnUiDebug_RestoreState);
        Button btnUiDebugSplashView = (Button) activity.findViewById(R.id.btnUiDebug_SplashView);
        Button btnUiDebugCountrySelect = (Button) activity.findViewById(R.id.btnUiDebug_CountrySelect);

        btnCloseUiDebugView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flUiDebug.setVisibility(View.GONE);
            }
        });

        btnUiDebugAgeGate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgeGateDialog ageGateDialog = new AgeGateDialog(activity);
                VesselDialogQueue.getInstance().addToQueueOrShow(ageGateDialog);
            }
        });

        btnUiDebugGenderGate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenderGateDialog genderGateDialog = new GenderGateDialog(activity);
                VesselDialogQueue.getInstance().addToQueueOrShow(genderGateDialog);
            }
        });

        // Mode 1 is the same mode that onGameLoaded logs as an initial consent.
        btnUiDebugGdpr1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GdprConsentInitialDialog gdprDialog = new GdprConsentInitialDialog(activity);
                gdprDialog.setMode(1);
                VesselDialogQueue.getInstance().addToQueueOrShow(gdprDialog);
            }
        });

        btnUiDebugGdpr2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GdprConsentIbaProvidersDialog gdprDialog = new GdprConsentIbaProvidersDialog(activity);
                gdprDialog.setMode(1);
                VesselDialogQueue.getInstance().addToQueueOrShow(gdprDialog);
            }
        });

        btnUiDebugEprivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EprivacyViewDialog eprivacyViewDialog = new EprivacyViewDialog(activity);
                VesselDialogQueue.getInstance().addToQueueOrShow(eprivacyViewDialog);
            }
        });

        btnUiDebugPrivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivoViewDialog privoViewDialog = new PrivoViewDialog(activity);
                VesselDialogQueue.getInstance().addToQueueOrShow(privoViewDialog);
            }
        });

        btnUiDebugNoInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoInternetConnectionDialog(activity);

                VesselDialogQueue.getInstance().addToQueueOrShow(new RateThisAppDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        O7SDK.openRateThisApp(activity);
                    }
                }));

                RestoreStateDialog dialog = new RestoreStateDialog(activity);
                dialog.setResponseCode(200);
                dialog.setRestoreResponse("{\"hS\":1337,\"l\":1773}");
                VesselDialogQueue.getInstance().addToQueueOrShow(dialog);
            }
        });

        btnUiDebugPrivacyAndLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyAndLegalDialog privacyAndLegalDialog = new PrivacyAndLegalDialog(activity);
                VesselDialogQueue.getInstance().addToQueueOrShow(privacyAndLegalDialog);
            }
        });

        btnUiDebugRateThisApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VesselDialogQueue.getInstance().addToQueueOrShow(new RateThisAppDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        O7SDK.openRateThisApp(activity);
                    }
                }));
            }
        });

        btnUiDebugSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsScreen();
            }
        });

        btnUiDebugRestoreState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses a fixed response code and a sample restore payload rather than a real
                // server response.
                RestoreStateDialog dialog = new RestoreStateDialog(activity);
                dialog.setResponseCode(200);
                dialog.setRestoreResponse("{\"hS\":1337,\"l\":1773}");
                VesselDialogQueue.getInstance().addToQueueOrShow(dialog);
            }
        });

        btnUiDebugSplashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This splash is not stored in splashViewDialog, so the tip, progress and hide
                // methods do not reach it; its startLoading callback sets progress to 50.
                final SplashViewDialog dialog = new SplashViewDialog(activity);
                dialog.registerCallbacks(new SplashViewDialog.SplashViewCallbacks() {
                    @Override
                    public void startLoading() {
                        dialog.setSplashProgress(50);
                    }
                });
                VesselDialogQueue.getInstance().addToQueueOrShow(dialog);
            }
        });

        btnUiDebugCountrySelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh runnable is empty, so picking a country triggers nothing here.
                CountryPickerDialog dialog = new CountryPickerDialog(activity);
                dialog.setRefreshRunnable(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                VesselDialogQueue.getInstance().addToQueueOrShow(dialog);
            }
        });

        flUiDebug.setVisibility(View.VISIBLE);
    }

    /**
     * Always answers true to the SDK's reset-on-start query.
     */
    @Override
    public boolean onAutoNewsResetOnStart() {
        return true;
    }

}
