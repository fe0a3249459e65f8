/*
 * Lists the API features a QA scenario can require and the analyser can record; scenario JSON
 * names them by exact constant name, which is resolved through valueOf.
 */
package com.ixtenix.vessel.qa;

public enum VesselApiFeature {
    setSplashViewTipText, setSplashViewProgress, onGameLoaded, showBanners, showSettings, hideBanners, showManualNews, performBuy,
    showRateThisAppMaybe, showInterstitial, isRewardedVideoLoaded, showRewardedVideo, commitUserState, readUserState,
    syncUserState, openFacebookPage, showLeaderboard, submitLeaderboardScore, getMusicEnabled, getSfxEnabled, isAgeGatePassed,
    addReminder, shouldShowShareButton, shareToSystem, startShowingVideoGallery, isOnline, userIsPayingUser,
    _OnManualNewsReady, _PurchasesReady, _HandleFailedPurchase, _HandleSuccessfulPurchase, _OnSettingsMenuClosed,
    _OnUserStateSynced, _OnRewardedVideoClosed, _OnConfigurationStateChanged,
}
