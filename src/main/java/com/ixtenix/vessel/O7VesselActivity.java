/*
 * Hosts a game engine inside an Android activity and connects it with O7Vessel and O7SDK for ads,
 * purchases, user state, banners, leaderboards and settings. Lifecycle, focus, configuration and
 * input events go to abstract engine hooks that a subclass implements. Methods marked
 * @EngineCallback are called by the engine, and many of them post O7Vessel work to the UI thread.
 * O7Vessel callbacks marked @EngineCallforward become EngineMessageQueue messages addressed to
 * "NativeInterface", and messages the queue hands to sendEngineMessage go to alertEngine. Startup
 * runs in a set order: onCreate creates and pauses the engine, the first onResume initializes
 * O7Vessel, and the splash view's startLoading callback resumes the engine.
 */
package com.ixtenix.vessel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.exceptions.EngineException;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.o7sdk.O7Application;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.purchases.VesselPurchase;
import com.ixtenix.vessel.qa.VesselApiAnalyser;
import com.ixtenix.vessel.qa.VesselApiFeature;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The class touches the engine only through the abstract hooks at the end of the file. It
 * implements both callback interfaces, so it receives events from O7Vessel and from
 * EngineMessageQueue.
 */
public abstract class O7VesselActivity extends Activity implements
        O7VesselCallbacks, EngineMessageCallback {

    /**
     * Set once by onGameLoaded and never cleared. onManualNewsReady checks it to decide whether to
     * forward news at once or hold the path in mManualNewsPath.
     */
    private boolean mGameLoaded = false;
    /** Stored here for later if manual news is ready before the game is loaded */
    private String mManualNewsPath = null;
    /** While settings are showing, rate this app is not shown */
    private boolean mSettingsShowing = false;
    /** Rewarded video close is only forwarded to the engine if this is true. */
    private boolean mRewardedVideoShowing = false;
    /** Used to store currently open screen name. Used for rewarded ads analytics. */
    private String mCachedScreenName = "";
    /** Debug option: skip the next rewarded video and simulate a successful watch */
    private boolean mShouldSkipNextRewardedVideo = false;

    // Debug buttons
    private Button btnSkipNextRewardedAd = null;
    /**
     * Both debug button fields stay null until onCreate looks them up. onResume then sets their
     * visibility from booleans in the "prefs" shared preferences.
     */
    private Button btnShowUiDebugPanel = null;

    /**
     * False until initializeVessel runs after the first onResume. While it is false, onPause and
     * onResume skip the O7Vessel lifecycle calls, and onResume schedules initialization instead.
     */
    private boolean mVesselInitialized = false;

    /**
     * Order matters here. initEngine must run before engineGetView is added to the placeholder.
     * The engine is paused at the end and stays idle until the splash view's startLoading callback
     * in initializeVessel calls resumeEngine.
     */
    @Override
    protected void onCreate(@Nullable Bundle sis) {

        // The time is taken before super.onCreate, so the logged startup time covers engine
        // creation, layout inflation and the pause, but not the debug button setup after the log
        // line.
        long startTime = System.currentTimeMillis();
        super.onCreate(sis);

        // Makes this activity the receiver of queued engine messages; sendEngineMessage below is
        // where they arrive.
        EngineMessageQueue.setEngineMessageCallback(this);

        enableImmersiveMode();
        // Immersive mode is applied again on every system UI visibility change, so the system bars
        // hide again after they reappear.
        getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                enableImmersiveMode();
                            }
                        });

        // Init Game
        initEngine();

        setContentView(R.layout.main);

        getWindow().takeSurface(null);

        // add Unity player as view

        RelativeLayout unityPlaceholder = findViewById(R.id.unityPlaceholder);
        unityPlaceholder.addView(engineGetView());

        engineRequestFocus();

        pauseEngine();

        long startupTimeMs = System.currentTimeMillis() - startTime;
        Logger.debug("TIMING", "startup time ms: " + startupTimeMs);

        // DEBUG SHIT
        Button btnDebugMenu = findViewById(R.id.btnDebugMenu);

        // The debug menu button is made visible only when AppConfig.RC is false, but its click
        // listener is attached in either case.
        if (!AppConfig.RC) {
            btnDebugMenu.setVisibility(View.VISIBLE);
        }

        btnDebugMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                O7VesselActivity.showAdsDebugMenu();
            }
        });

        // Tapping this button arms a one-shot skip. The next showRewardedVideo call fakes a
        // successful watch instead of showing an ad.
        btnSkipNextRewardedAd = findViewById(R.id.btnSkipNextRewardedAd);
        btnSkipNextRewardedAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipNextRewardedVideo();
            }
        });

        btnShowUiDebugPanel = findViewById(R.id.btnShowUiDebugPanel);
        btnShowUiDebugPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                O7Vessel.showUIDebugPanel();
            }
        });

        Logger.debug("VesselSDK", "Fresh app start!");



    }

    /**
     * Passes each message straight to the subclass through alertEngine, addressed by game object
     * name and method name.
     */
    @Override
    public void sendEngineMessage(String gameObject, String method,
                                   String message) {
        alertEngine(gameObject, method, message);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Before the deferred initialization has run, a pause does nothing on the O7Vessel side.
        if (mVesselInitialized) {
            O7Vessel.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Preferences are read through the tracked current activity, from the same "prefs" file
        // that onFullpageAdvertClosed reads. Each debug button is shown only while its flag is
        // true and hidden otherwise, so a toggled flag takes effect on the next resume.
        SharedPreferences sp = ActivityTracker.getInstance().getCurrentRunningActivity().getSharedPreferences("prefs", MODE_PRIVATE);

        // DEBUG SHIT
        if (sp.getBoolean("skipRewardedVideoOption", false) && btnSkipNextRewardedAd != null) {
            btnSkipNextRewardedAd.setVisibility(View.VISIBLE);
        } else if(btnSkipNextRewardedAd != null) {
            btnSkipNextRewardedAd.setVisibility(View.GONE);
        }

        if (sp.getBoolean("vesselUiShortcuts", false) && btnShowUiDebugPanel != null) {
            btnShowUiDebugPanel.setVisibility(View.VISIBLE);
        } else if(btnShowUiDebugPanel != null) {
            btnShowUiDebugPanel.setVisibility(View.GONE);
        }

        // On later resumes, O7Vessel gets onResume and a rewarded video starts loading. The first
        // resume instead posts initializeVessel with a 10 ms delay.
        if (mVesselInitialized) {
            O7Vessel.onResume(this);
            O7Vessel.startLoadingRewardedVideo();
        } else {
            // The Handler is created here on the main thread, so the posted Runnable already runs
            // there. runOnUiThread, called from the UI thread, then runs initializeVessel
            // immediately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initializeVessel();
                        }
                    });
                }
            }, 10);
        }

        enableImmersiveMode();

        // Also called at the end of initializeVessel, so the button is hidden both after the first
        // deferred init and on each later resume.
        removeAdsDebugButton();
    }

    /**
     * Acts only when RC is false and the "debugMode" ads preference is checked. It finds the view
     * tagged "debug_ads_btns_layout" anywhere under the decor view, casts it to LinearLayout and
     * hides its second child. If the tagged view is absent, or its second child is not a Button,
     * nothing changes.
     */
    private void removeAdsDebugButton() {
        if (!AppConfig.RC) {

            if (!AdsPreferenceUtil.isAdsPreferenceChecked(getApplicationContext(), "debugMode")) {
                return;
            }

            ViewGroup decorView =  (ViewGroup) this.getWindow().getDecorView();
            View debugBtnsLayout = decorView.findViewWithTag("debug_ads_btns_layout");

            if (debugBtnsLayout != null) {
                LinearLayout layout = (LinearLayout) debugBtnsLayout;
                if (layout.getChildAt(1) != null && layout.getChildAt(1) instanceof Button) {
                    ((Button) (layout.getChildAt(1))).setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls return this newest intent and not
        // the launch intent.
        setIntent(intent);
    }

    /**
     * A green background marks the skip as armed. The skip path in showRewardedVideo turns the
     * button red again once the fake close has been sent.
     */
    private void skipNextRewardedVideo() {
        mShouldSkipNextRewardedVideo = true;
        btnSkipNextRewardedAd.setBackgroundColor(Color.GREEN);
    }

    /**
     * Static, so it uses the ActivityTracker's current activity as the launching context and not
     * an instance of this class.
     */
    public static void showAdsDebugMenu() {
        Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();
        Intent intent = new Intent(currentActivity, Preferences.class);
        currentActivity.startActivity(intent);
    }

    /**
     * Below API 19 (KITKAT) it does nothing. Otherwise it applies Util.enableImmersiveMode and
     * sets translucent status and navigation flags. Passing the same value as flag and mask sets
     * those bits and leaves the other window flags unchanged.
     */
    protected void enableImmersiveMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // nothing
        } else {
            Util.enableImmersiveMode(this);

            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
    }

    /**
     * Vessel initialization (first-time)
     */

    private void initializeVessel() {

        // Writable logging is turned on only when RC is false.
        Logger.toggleWritableLogger(this, !AppConfig.RC);

        // The splash view is shown before O7Vessel.init. Its startLoading callback is what resumes
        // the engine that onCreate left paused.
        O7Vessel.showSplashView(new SplashViewDialog.SplashViewCallbacks() {
            @Override
            public void startLoading() {
                resumeEngine();
            }
        });

        FrameLayout bannerViewPlaceholder = findViewById(R.id.main_banner_view);

        O7Vessel.init(this);

        O7Vessel.setVesselCallbacks(this);

        O7Vessel.setBannerPlaceholder(bannerViewPlaceholder);

        // mVesselInitialized is set only after this call. So the resume that triggered
        // initialization is forwarded once, here, and onResume forwards later resumes itself.
        O7Vessel.onResume(this);

        mVesselInitialized = true;

        O7Vessel.startLoadingRewardedVideo();

        O7VesselApplication.getTopExceptionHandler().checkAndShowStackTrace(ActivityTracker.getInstance().getCurrentRunningActivity());

        // When the vessel_banners_on_top resource is false, the banner placeholder gets new
        // wrap-content params aligned to the parent bottom. These replace whatever layout params
        // it had from the layout file. When the resource is true, its layout position is left
        // alone.
        if (!getResources().getBoolean(R.bool.vessel_banners_on_top)) {

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            bannerViewPlaceholder.setLayoutParams(lp);
        }

        removeAdsDebugButton();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("mUnityPlayer quit");

        // The engine is shut down before super.onDestroy runs.
        quitEngine();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.debug("KeyEvent = " + event);
        // Back-key presses (ACTION_DOWN) are injected into the engine but still fall through to
        // super, so the activity's own back handling also runs. ACTION_MULTIPLE events go only to
        // the engine, and the engine's result is returned. Other keys take normal dispatch, where
        // onKeyUp forwards the key-up events that reach the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            engineInjectEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return engineInjectEvent(event);

        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        engineConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.debug("hasFocus = " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        engineWindowFocusChanged(hasFocus);

        // Looks up the platform's action bar container by resource name and stores its top edge in
        // the static mTopMarginForNotch.
        View topmost = findViewById(getResources().getIdentifier
                ("action_bar_container", "id", "android"));
        mTopMarginForNotch = topmost.getTop();
    }

    /**
     * Touch, generic motion and key-up events return the engine's result directly, so the engine
     * alone decides whether the activity treats them as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return engineInjectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return engineInjectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return engineInjectEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to O7Vessel after the framework's own handling, with the request
        // and result codes unchanged.
        O7Vessel.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Each engine pause and resume is paired with a matching EngineMessageQueue notification:
     * enginePaused here, engineResumed in resumeGame.
     */
    @Override
    public void pauseGame() {
        pauseEngine();
        EngineMessageQueue.enginePaused();
    }

    @Override
    public void resumeGame() {
        resumeEngine();
        EngineMessageQueue.engineResumed();
    }

    @Override
    @EngineCallforward
    public void onConfigurationStateChanged(boolean fullscreenAd) {
        // Like the other forwarding callbacks, it sends to "NativeInterface" with an
        // underscore-prefixed method name and then marks the feature used. The flag travels as the
        // text "true" or "false".
        EngineMessageQueue.sendMessage("NativeInterface", "_OnConfigurationStateChanged", Boolean.toString(fullscreenAd));

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._OnConfigurationStateChanged);

        // Start loading a rewarded video
        O7Vessel.startLoadingRewardedVideo();
    }

    @Override
    @EngineCallforward
    public void onRewardedVideoStateChanged(boolean loaded) {
    }

    /**
     * Forwards only rewarded-video closes, and only while mRewardedVideoShowing is set. The flag
     * is cleared after forwarding, so a second close for the same video is dropped. Example: with
     * shouldGiveReward true, RC false and "skipRewardedVideoOptionAlwaysNoReward" true, the engine
     * gets "shouldGiveReward:false" and no analytics event is logged.
     */
    @Override
    @EngineCallforward
    public void onFullpageAdvertClosed(boolean isRewardedVideo, boolean shouldGiveReward) {

        if (!isRewardedVideo) {
            Logger.debug("VesselSDK", "onFullpageAdvertClosed -> will not forward, as we are not forwarding this for interstitials to Unity.");
            return;
        }

        if (!mRewardedVideoShowing) {
            return;
        }

        // Debug option: never give a reward
        if (!AppConfig.RC && ActivityTracker.getInstance()
                .getCurrentRunningActivity().getSharedPreferences("prefs", MODE_PRIVATE)
                .getBoolean("skipRewardedVideoOptionAlwaysNoReward", false)) {

            shouldGiveReward = false;
        }

        Logger.debug("VesselSDK", "onFullpageAdvertClosed -> Rewarded video has been closed, give reward=" + Boolean.toString(shouldGiveReward));
        // The payload is a plain "key:value" string, not JSON.
        EngineMessageQueue.sendMessage("NativeInterface", "_OnRewardedVideoClosed", "shouldGiveReward:" + Boolean.toString(shouldGiveReward));

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._OnRewardedVideoClosed);

        mRewardedVideoShowing = false;

        // Analytics
        if (shouldGiveReward) {
            // The completion event uses the screen name from the most recent showRewardedVideo
            // call.
            O7SDK.addEvent("complete", "video-offers", null, mCachedScreenName, null, null, null, null, null, false);
        }
    }

    @Override
    @EngineCallforward
    public void onUserStateSynced() {
        
        String strUserState = UserState.getUserStateWithoutCommonParams();
        EngineMessageQueue.sendMessage("NativeInterface", "_OnUserStateSynced", strUserState);
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._OnUserStateSynced);
        Logger.debug("VUserState", "onUserStateSynced: " + strUserState);
    }

    @Override
    @EngineCallforward
    public void onSettingsMenuClosed() {
        
        // Clearing the flag lets showRateThisAppMaybe show its prompt again.
        mSettingsShowing = false;
        EngineMessageQueue.sendMessage("NativeInterface", "_OnSettingsMenuClosed", "");
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._OnSettingsMenuClosed);
    }

    @Override
    @EngineCallforward
    public void onManualNewsReady(String strManualNews) {
        // A null path is ignored. Before the game has loaded, only the latest path is kept,
        // because a second call overwrites the first. onGameLoaded sends the stored path later.
        if (strManualNews == null) {
            return;
        }

        // If not yet loaded - wait
        if (!mGameLoaded) {

            mManualNewsPath = strManualNews;

        } else {

            // Do Unity onManualNewsReady
            EngineMessageQueue.sendMessage("NativeInterface", "_OnManualNewsReady", strManualNews);
            VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._OnManualNewsReady);

        }
    }

    @Override
    @EngineCallforward
    public void handleSuccessfulPurchase(VesselPurchase successfulPurchases) {
        
        // The payload is the purchase's toString text; purchasesReady places the same text inside
        // its array.
        EngineMessageQueue.sendMessage("NativeInterface", "_HandleSuccessfulPurchase", successfulPurchases.toString());
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._HandleSuccessfulPurchase);
    }

    @Override
    @EngineCallforward
    public void handleFailedPurchase(VesselPurchase failedPurchases) {
        
        EngineMessageQueue.sendMessage("NativeInterface", "_HandleFailedPurchase", failedPurchases.toString());
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._HandleFailedPurchase);
    }

    @Override
    @EngineCallforward
    public void purchasesReady() {
        
        // Builds {"purchases": [ ... ]} by appending a comma after every element except the last.
        // Example: purchases A, B and C give {"purchases": [A,B,C]}, because commas follow c = 0
        // and 1 but not c = 2. An empty list gives {"purchases": []}.
        List<VesselPurchase> purchases = O7Vessel.getAvailablePurchases();
        StringBuilder strPurchases = new StringBuilder();
        strPurchases.append("{\"purchases\": [");
        int c = 0;
        for (VesselPurchase p : purchases) {
            strPurchases.append(p.toString());
            if (c < purchases.size() - 1) {
                strPurchases.append(",");
            }
            c++;
        }
        strPurchases.append("]}");

        EngineMessageQueue.sendMessage("NativeInterface", "_PurchasesReady", strPurchases.toString());
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._PurchasesReady);
    }

    // ==== API CALLED FROM ENGINE ==== //

    @EngineCallback
    public void setSplashViewTipText(final String text) {
        
        // In this engine-called section, work posted with runOnUiThread runs later if the caller
        // is not the UI thread. markApiFeatureUsed runs on the calling thread right away, before
        // the posted work.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.setSplashViewTipText(text);
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.setSplashViewTipText);
    }

    @EngineCallback
    public void setSplashViewProgress(final int prog) {
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress value is passed on unchanged, with no range check here.
                O7Vessel.setSplashViewProgress(prog);
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.setSplashViewProgress);
    }

    @EngineCallback
    @EngineCallforward
    public void onGameLoaded() {
        
        // The flag is set on the calling thread before the UI work is posted. The posted work
        // sends any news held by onManualNewsReady and clears it so it is sent only once. It then
        // notifies O7Vessel and marks the engine resumed on the queue.
        mGameLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mManualNewsPath != null) {
                    EngineMessageQueue.sendMessage("NativeInterface", "_OnManualNewsReady", mManualNewsPath);
                    VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature._OnManualNewsReady);
                    mManualNewsPath = null;
                }
                
                O7Vessel.onGameLoaded();

                EngineMessageQueue.engineResumed();
            }

        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.onGameLoaded);
    }

    @EngineCallback
    public void showBanners() {
        
        Logger.debug("VesselSDK", "showBanners");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.showBanners(O7VesselActivity.this);
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.showBanners);
    }

    @EngineCallback
    public void showSettings() {
        

        Logger.debug("VesselSDK", "showSettings");

        // The flag is set at once on the calling thread, before the settings screen actually
        // appears. showRateThisAppMaybe is suppressed from this point until onSettingsMenuClosed
        // clears it.
        mSettingsShowing = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.showSettingsScreen();
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.showSettings);
    }

    @EngineCallback
    public void hideBanners() {
        
        Logger.debug("VesselSDK", "hideBanners");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.hideBanners();
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.hideBanners);
    }

    @EngineCallback
    public void showManualNews() {
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.startShowingManualNews(O7VesselActivity.this);
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.showManualNews);
    }

    @EngineCallback
    public void performBuy(final String purchaseId) {
        
        Logger.debug("VesselSDK", "performBuy");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.performBuy(purchaseId);
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.performBuy);
    }

    @EngineCallback
    public void showRateThisAppMaybe() {
        // Only show rate this app if the settings menu is not open
        if (mSettingsShowing) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.startShowingRateThisApp();
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.showRateThisAppMaybe);
    }

    @EngineCallback
    public void showInterstitial() {
        
        Logger.debug("VesselSDK", "showInterstitial()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The sign-in check runs when the posted work executes on the UI thread, not at
                // call time.
                if (GameCenterHelper.getIsIsInProcessOfSignInChange()) {
                    Logger.debug("VesselSDK", "showInterstitial(), will not show because game center sign-in popup will be shown instead.");
                } else {

                    O7Vessel.showNewsOrInterstitial();

                }
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.showInterstitial);
    }

    @EngineCallback
    public boolean isRewardedVideoLoaded() {
        
        // DEBUG SHIT
        if (mShouldSkipNextRewardedVideo) {
            return true;
        }

        boolean nextRewardedVideoLoaded = O7Vessel.isRewardedVideoLoaded();

        // The provider identifier is fetched twice, once for the null check and once for the log
        // text.
        Logger.debug("VesselSDK", "isRewardedVideoLoaded() -> " + nextRewardedVideoLoaded + ", provider -> " + (O7SDK.getRewardedVideos().getProviderBEIdentifier() != null ? O7SDK.getRewardedVideos().getProviderBEIdentifier() : "NONE"));

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.isRewardedVideoLoaded);
        return nextRewardedVideoLoaded;
    }

    @EngineCallback
    public void showRewardedVideo(String screenName) {
        
        // The screen name is cached on every call, including skipped ones, and
        // onFullpageAdvertClosed reads it when logging a reward.
        mCachedScreenName = screenName;

        if (!mShouldSkipNextRewardedVideo) {

            // SHOW IT FOR REAL
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("VesselSDK", "showRewardedVideo()");

                    mRewardedVideoShowing = true;

                    O7Vessel.startShowingRewardedVideo();
                }
            });

        } else {

            // SKIP THIS VIDEO AND SIMULATE A SUCCESSFUL WATCH
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("VesselSDK", "showRewardedVideo() : SKIP THIS VIDEO AND SIMULATE SUCCESSFUL WATCH!");

                    mRewardedVideoShowing = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mShouldSkipNextRewardedVideo = false;
                            btnSkipNextRewardedAd.setBackgroundColor(Color.RED);

                            onFullpageAdvertClosed(true, true);
                        }
                    });

                }
            }, 500);


        }

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.showRewardedVideo);
    }

    @EngineCallback
    public String getUdidHash() {
        return O7Vessel.getUDIDHash();
    }

    /**
     * Counts from the bottom of the stack. Depth 1 is the outermost frame, and larger depths move
     * toward this method. Depth 0, or a depth above the stack length, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getMethodName(final int depth) {
        final StackTraceElement[] ste = new Throwable().getStackTrace();

        return ste[ste.length-depth].getMethodName();
    }

    @EngineCallback
    public void commitUserState(final String userStateJSON) {

        String callSource = "";
        // Only when RC is false, the log label comes from whether the method at stack frame 3 is
        // named nativeRender. When RC is true, the label stays empty.
        if (!AppConfig.RC) {
            callSource = Thread.currentThread().getStackTrace()[3].
                    getMethodName().equals("nativeRender") ? "unity" : "native call";
        }

        // Copied to a final local so the anonymous Runnable can capture it.
        final String mCallSource = callSource;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Logger.debug("VUserState", "commitUserState (" + mCallSource + "): " + userStateJSON);

                O7Vessel.commitUserState(userStateJSON);
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.commitUserState);
    }

    @EngineCallback
    public String readUserState() {

        String callSource = "";
        if (!AppConfig.RC) {
            callSource = Thread.currentThread().getStackTrace()[3].
                    getMethodName().equals("nativeRender") ? "unity" : "native call";
        }

        // The state is read on the calling thread and returned at once. If it equals the default
        // literal below, a commit and a sync are posted, but the caller still gets the default
        // string and not the result of the sync.
        final String strUserState = O7Vessel.readUserState();
        Logger.debug("VUserState", "readUserState (" + callSource + "): " + strUserState);

        if (strUserState.equals("{\"hS\":0,\"l\":0}")) {

            // Do a restore attempt, hopefully - the BE has it...
            Logger.debug("VUserState", "Default state (empty) detected - doing a restore attempt. Hope there is something on the BE.");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Both calls run on the UI thread here, so their own runOnUiThread work
                    // executes immediately and in this order: the default state is committed
                    // before the sync starts.
                    commitUserState(strUserState);
                    syncUserState();
                }
            });

        }

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.readUserState);

        return strUserState;
    }

    @EngineCallback
    public void syncUserState() {
        
        String callSource = "";
        if (!AppConfig.RC) {
            callSource = Thread.currentThread().getStackTrace()[3].
                    getMethodName().equals("nativeRender") ? "unity" : "native call";
        }

        final String mCallSource = callSource;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("VesselSDK", "syncUserState (" + mCallSource + "):");

                O7Vessel.syncUserState();
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.syncUserState);
    }

    @EngineCallback
    public void openFacebookPage() {
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.openFacebookPage();
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.openFacebookPage);
    }

    @EngineCallback
    public void showLeaderboard() {
        // The leaderboard id comes from resources of the current activity's application context,
        // read on the calling thread before posting. submitLeaderboardScore reads the same id and
        // passes the score on unchanged.
        String strId = ActivityTracker.getInstance().getCurrentRunningActivity().getApplicationContext().getResources().getString(R.string.main_leaderboard_id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.showLeaderboard(strId);
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.showLeaderboard);
    }

    @EngineCallback
    public void submitLeaderboardScore(long score) {
        String strId = ActivityTracker.getInstance().getCurrentRunningActivity().getApplicationContext().getResources().getString(R.string.main_leaderboard_id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                O7Vessel.submitLeaderboardScore(strId, score);
            }
        });

        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.submitLeaderboardScore);
    }

    @EngineCallback
    public boolean getMusicEnabled() {
        
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.getMusicEnabled);

        // Read directly on the calling thread from SettingsViewDialog; getSfxEnabled works the
        // same way.
        return SettingsViewDialog.getMusicEnabled();
    }

    @EngineCallback
    public boolean getSfxEnabled() {
        
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.getSfxEnabled);

        return SettingsViewDialog.getSfxEnabled();
    }

    @EngineCallback
    public void saveAndSendStackTrace(String nativeException, String stackTrace) {
        // Wraps the engine's exception text and trace into an EngineException. It then hands that
        // to the top exception handler as if it were uncaught on the current thread. No feature is
        // marked used.
        EngineException exception = EngineException.getEngineException(nativeException, stackTrace);
        O7Application.getTopExceptionHandler().uncaughtException(Thread.currentThread(), exception);
    }

    @EngineCallback
    public boolean isAgeGatePassed() {
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.isAgeGatePassed);
        return O7SDK.isAgeGatePassed();
    }

    @EngineCallback
    public void addReminder(String message, long daysFromNow) {
        // Days are converted to seconds, so 2 days become 172800. TimeUnit saturates at
        // Long.MAX_VALUE instead of overflowing.
        O7Vessel.addReminder(message, TimeUnit.DAYS.toSeconds(daysFromNow));
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.addReminder);
    }

    @EngineCallback
    public boolean shouldShowShareButton() {
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.shouldShowShareButton);
        return O7Vessel.shouldShowShareButton();
    }

    @EngineCallback
    public void shareToSystem(String message, @Nullable String imagePath) {
        // Called on the calling thread without runOnUiThread, as are startShowingVideoGallery and
        // showNoInternetConnectionDialog.
        O7Vessel.shareToSystem(message, imagePath);
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.shareToSystem);
    }

    @EngineCallback
    public void startShowingVideoGallery() {
        O7Vessel.startShowingVideoGallery();
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.startShowingVideoGallery);
    }

    @EngineCallback
    public boolean isOnline() {
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.isOnline);
        return O7Vessel.isOnline();
    }

    @EngineCallback
    public boolean userIsPayingUser() {
        VesselApiAnalyser.getInstance().markApiFeatureUsed(VesselApiFeature.userIsPayingUser);
        return O7Vessel.userIsPayingUser();
    }

    @EngineCallback
    public void addEvent(String category, String action, String label, String screenName, Long myListId, Long trackingId, String offerId, Long itemID, String purchaseError, boolean viaHyperlink) {
        // Passes everything through unchanged, including null boxed ids, and marks no feature
        // used.
        O7SDK.addEvent(category, action, label, screenName, myListId, trackingId, offerId, itemID, purchaseError, viaHyperlink);
    }

    @EngineCallback
    public void showNoInternetConnectionDialog() {
        O7Vessel.showNoInternetConnectionDialog(this);
    }

    /**
     * Static, so the value last written by any instance's onWindowFocusChanged is shared.
     */
    private static int mTopMarginForNotch = 0;

    public static int getTopMargin() {
        return 0;
    }

    /**
     * Game engine specific methods
     */

    abstract View engineGetView();

    /**
     * These hooks have package-private access, so a concrete subclass must be in
     * com.ixtenix.vessel to implement them. quitEngine runs in onDestroy before super.onDestroy.
     */
    abstract void initEngine();

    abstract void quitEngine();

    /**
     * pauseEngine and resumeEngine are called from onCreate, pauseGame and resumeGame, and the
     * splash view's startLoading callback.
     */
    abstract void pauseEngine();

    abstract void resumeEngine();

    /**
     * Its boolean result is returned directly from onTouchEvent, onGenericMotionEvent and onKeyUp,
     * and for ACTION_MULTIPLE key events, so true marks the event as consumed.
     */
    abstract boolean engineInjectEvent(InputEvent event);

    abstract void engineWindowFocusChanged(boolean hasFocus);

    abstract void engineRequestFocus();

    abstract void engineConfigurationChanged(Configuration newConfig);

    /**
     * Receives every message that EngineMessageQueue hands to sendEngineMessage, with gameObj and
     * method naming the engine-side target.
     */
    abstract void alertEngine(String gameObj, String method, String param);
}
