/*
 * Runs one in-stream video ad session through the IMA SDK and passes the SDK's ad events to the
 * player. The constructor creates an AdsLoader and registers this object for its loaded and error
 * callbacks. play() builds a display container and request from the stored ad URL, and
 * onAdsManagerLoaded stores the resulting AdsManager and calls the player's adLoaded().
 * initAdsManager() must come after that; the LOADED event then starts playback, and the manager is
 * destroyed on ALL_ADS_COMPLETED or quit().
 */
package com.ixtenix.talkingfriends.ad.video.instream.ima;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;

public class VideoPlayerController
        implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {

    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    /**
     * Null until onAdsManagerLoaded runs and null again after ALL_ADS_COMPLETED or quit(), which
     * is why resume, pause and quit check it first.
     */
    private AdsManager mAdsManager;

    private AdDisplayContainer mAdDisplayContainer;

    private O7VideoAdPlayer player;
    private RelativeLayout uiContainer;

    private String adUrl;

    public VideoPlayerController(Context context, VideoAdPlayer player, RelativeLayout uiContainer, String adUrl) {
        mSdkFactory = ImaSdkFactory.getInstance();

        // Create an AdsLoader.
        mAdsLoader = mSdkFactory.createAdsLoader(context);
        // Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);

        // The cast throws ClassCastException unless the player also implements O7VideoAdPlayer,
        // because the event handlers below call its extra callbacks.
        this.player = (O7VideoAdPlayer) player;
        this.uiContainer = uiContainer;
        this.adUrl = adUrl;
    }

    public void setContentVideo(String contentVideoPath) {

    }

    private void requestAds() {
        requestAds(adUrl);
    }

    private void requestAds(String adTagUrl) {
        Logger.debug("==344==", "requestAds = " + adTagUrl);
        // Each request creates a new container, so it binds whatever player and uiContainer this
        // controller holds at that moment.
        mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        mAdDisplayContainer.setPlayer(player);
        mAdDisplayContainer.setAdContainer(uiContainer);

        // Create an AdsRequest object to request ads.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(mAdDisplayContainer);

        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        Logger.debug("==344==", "onAdsManagerLoaded = " + adsManagerLoadedEvent);
        // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
        // events for ad playback and errors.
        mAdsManager = adsManagerLoadedEvent.getAdsManager();

        // Attach event and error event listeners.
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);

        // Only reports that a manager exists; no ad plays until initAdsManager() calls init() and
        // the SDK answers with LOADED, which calls start().
        player.adLoaded();
    }

    /**
     * Valid only after onAdsManagerLoaded has set mAdsManager; before that, or after completion or
     * quit(), the field is null and this throws NullPointerException.
     */
    public void initAdsManager() {
        mAdsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        Log.i("ImaExample", "Event: " + adEvent.getType());
        Logger.debug("==344==", "onAdEvent = " + adEvent.getType());

        switch (adEvent.getType()) {
            case LOADED:
                // Play each ad once it has been loaded.
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // Pause the content video you are playing.
                player.pauseContent();
                break;
            case CONTENT_RESUME_REQUESTED:
                // Resume the content video you are playing.
                player.resumeContent();
                break;
            case ALL_ADS_COMPLETED:
                // The manager is destroyed and cleared before the player is told, so isSkippable()
                // already returns true inside allAdsCompleted().
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                player.allAdsCompleted();
                break;
            case STARTED:
                player.adStarted();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e("ImaExample", "Ad Error: " + adErrorEvent.getError().getMessage());
        Logger.debug("==344==", "onAdError = " + adErrorEvent.getError().getMessage());

        // Both the loader and the manager report errors here; the manager is not destroyed, and
        // only the player hears of the error.
        player.adError();
    }


    public void onContentComplete() {
        mAdsLoader.contentComplete();
    }


    public void play() {

        requestAds();

    }

    public void resume() {
        if (mAdsManager != null) {
            mAdsManager.resume();
        }
    }

    public void pause() {
        if (mAdsManager != null) {
            mAdsManager.pause();
        }
    }

    public void quit() {

        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }


    /**
     * Adds the controller's callbacks to the IMA player for content pause and resume requests,
     * load, start, error and completion.
     */
    public interface O7VideoAdPlayer extends VideoAdPlayer {
        void pauseContent();

        void resumeContent();

        void allAdsCompleted();

        void adLoaded();

        void adError();

        void adStarted();
    }

    /**
     * True whenever no manager is held: before the first load, after all ads complete, or after
     * quit().
     */
    public boolean isSkippable() {
        return mAdsManager == null;
    }
}
