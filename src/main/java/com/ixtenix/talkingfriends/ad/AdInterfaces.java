/*
 * Declares the contracts between the ad code and the hosting activity. The small listener
 * interfaces let ad components hook activity events such as startActivityForResult, content view
 * lookup, window focus and back presses, and let them report ad label height and floater
 * visibility. AdManagerCallback is the broad host-side contract. It exposes app state,
 * preferences, drawing control, event logging, point rewards and access to shared objects, and it
 * takes intercepts and listeners through add and remove methods. UnityAdManagerCallback reports
 * only whether an interstitial was closed or not shown.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.offers.OfferProvider;

import java.util.Set;

public interface AdInterfaces {
    public static interface StartActivityIntercept {

        /**
         * return true if activity was intercepted
         */
        boolean startActivityForResult(Intent intent, int requestCode);
    }

    public static interface FindContentIntercept {

        /**
         * Receives the observed container and returns the view chosen as content.
         */
        View findContentView(ViewGroup observedView);
    }

    public static interface OnWindowFocusChangedListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    public static interface OnBackPressedListener {

        /**
         * when called we expect that back press was intercepted, return true if intercepted
         * 
         * @return true if intercepted
         */
        boolean onBackPressed();
    }


    public static interface AdLabelListener {

        /**
         * Takes the new label height as an int in whatever unit the implementer reports.
         */
        void adLabelHeightChanged(int height);
    }

    public static interface FloaterListener {

        void floaterShown();


        void floaterHidden();
    }

    /**
     * The register and unregister methods below take their parameter types through BaseAdManager
     * rather than through the nested interfaces of this file.
     */
    public static interface AdManagerCallback {

        boolean isInDebugMode();


        boolean isRecording();


        void softPause();


        void softResume();


        boolean isAppSoftPaused();


        String getAppName();


        boolean canShowPremium();


        int getPremiumID();


        int getFloaterID();


        String getPreferencesName();


        SharedPreferences getPreferences();


        String getSharedPreferencesName();


        void removeOtherViews();


        void startDrawing();


        void stopDrawing();


        void forceGridCheck();


        void addStartActivityIntercept(BaseAdManager.StartActivityIntercept sai);


        void removeStartActivityIntercept(BaseAdManager.StartActivityIntercept sai);


        void addFindContentIntercept(BaseAdManager.FindContentIntercept fci);


        void removeFindContentIntercept(BaseAdManager.FindContentIntercept fci);


        void addOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener wfcl);


        void removeOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener wfcl);


        void addOnBackPressedListener(BaseAdManager.OnBackPressedListener bpl);


        /**
         * Declared next to the add and remove variants for back-press listeners, so an implementer
         * must supply all three.
         */
        void setOnBackPressedListener(BaseAdManager.OnBackPressedListener bpl);


        void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener bpl);


        void interstitialShown();


        void decMenuDisabled();


        void incMenuDisabled();


        void premiumShown();


        void interstitialLoaded();


        void clipLoaded(String url);


        void houseAdClicked();


        /**
         * Takes a varargs list of untyped values, while logFirebaseEvent takes a Bundle.
         */
        void logEvent(String event, Object... vars);


        void logFirebaseEvent(String event, Bundle vars);


        /**
         * Point rewards are reported per source: an offer provider, a free-form source string, or
         * a clip provider.
         */
        void gotPoints(OfferProvider p, int points);


        void gotMiscPoints(String source, int points);


        void gotClipPoints(ClipProvider p, int points);


        /**
         * Decides from a set of instruction strings; the set's content format is defined by the
         * implementer.
         */
        boolean isFloater(Set<String> instructions);


        boolean canShowInterstitial();


        boolean ignoreInterstitialLoadInterval();


        boolean useOffers();


        boolean wardrobeItemExists(String itemID);


        boolean shouldStartAdsImmediately();


        AdManager getAdManager();


        String getUserAgent();


        Interstitial getInterstitial();


        void setupBackground(boolean landscape);


        /**
         * Takes a currency string and returns an int rate.
         */
        int getExchangeRate(String currency);


        /**
         * Takes an asset name and a set of keywords and returns whether the position matches them.
         */
        boolean positionInKeywords(String asset, Set<String> keywords);


        W3iSessionManager getW3iSessionManager();


        Activity getActivity();
    }

    public static interface UnityAdManagerCallback {

        void interstitialWasClosed();

        void interstitialWasNotShown();
    }
}
