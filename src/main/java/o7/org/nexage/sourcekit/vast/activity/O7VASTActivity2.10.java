package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.SeekBar;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.annotate.JsonProperty;

public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

    public static class VGData implements NonObfuscatable {
        public static class Settings implements NonObfuscatable {
            public long adResumeValidSeconds = 30;

            public boolean enableVideosWhilePlayingAd = true;

            public long watchDogLimitSeconds = 15;

            public long vastDownloadLimitSeconds = 5;

            public int tabletMinDP = 800;

            public long autoPlayDelaySeconds = 5;

            public long toolBarHideDelaySeconds = 3;

            public long vastValidSeconds = 300;

            public long maxAdDurationSeconds = 30;

            public boolean loadAdOnCTA = true;

            public long galleryChoiceWaitTimeSeconds = 5;

            public long waitForAdSeconds = 5;

            public int numVideosBetweenAds;
            public int timeOutBeforeFirstAd;
            public int timeOutBetweenAds;

            public boolean precacheVideos = false;

            @JsonProperty("aECDS")
            public long adEndCardDurationSeconds = 2;

            @JsonProperty("uIM")
            public boolean useImmersiveMode = true;

            //force Ads to full screen mode
            @JsonProperty("fATFS")
            public boolean forceAdsToFullScreen = true;

            //minimum required percentage to enable click.
            @JsonProperty("pTEC")
            public int percentageToEnableClick = 75;

            @JsonProperty("sP")
            public boolean smartPrecache = true;

            @JsonProperty("sOS")
            public int skipOnStart = 0;

            @JsonProperty("dBFNAS")
            public int delayBeforeFetchingNextAdSeconds = 5;
        }

        public static class Item implements NonObfuscatable {
            public String title;
            public String description;
            public Map<String, String> subtitles;
            public String thumbnailUrl;
            public String promoUrl;
            public String campaignId;
            public int duration;
            public String videoType;
            public String vimeoFallbackUrl;
            public boolean isPaidVideo;
            public String promoText;
        }

        public static class Video implements NonObfuscatable {
            public List<Item> videos;
        }

        public Video videoCharts;

        /**
         * Created up front so that a response without a settings block still gets the defaults
         * above.
         */
        public Settings settings = new Settings();

        public boolean forceVG;

        public boolean v2Fallback;

        public boolean useAndroid6SeekBarFix = true;
    }

    private static VGData vgData;
    private static S2SVideoManager adManager;

    private interface InstreamAd {
        // Prepares an ad; returns true when one is ready.
        boolean fetchAd();
        // Starts ad play.
        void startAd(Runnable callback);
        // Stops ad play.
        void stopPlaying();
        // Called when the ad errors.
        void adError();
        // Called when the media player plays the video
        void onPlay();
        // Called when the media player pauses the video
        void onPause();
        // Called when the media player resumes the video
        void onResume();
        // Called when ad play completes.
        void onCompletion();
        // Called when ad play has an error
        void onError();
        InstreamAd getProvider();
        String getUrl();
        boolean usingOwnPlayer();
        boolean canSkip();
    }

    private static class Video {
    }

    private abstract class BaseInstreamProvider {
        protected Lock lock = new ReentrantLock();
        protected Condition cond = lock.newCondition();
        private boolean adLoaded;

        /**
         * Must not run on the main thread: it blocks until a runnable posted to the main looper
         * has run, so calling it there would wait forever.
         */
        void loadAd(final Runnable runnable) {
            Logger.debug("==344==", "loadAd");
            // Check on the main thread whether an ad is already available, waiting for the answer.
            class C { boolean alreadyHaveAd; };
            final C c = new C();
            // The monitor is taken before posting, so the posted runnable cannot notify until
            // wait() has released it, and no notify is lost.
            synchronized (c) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (availableAd != null) {
                            c.alreadyHaveAd = true;
                        }

                        synchronized (c) {
                            c.notify();
                        }
                    }
                });
                try {
                    // An interrupt ends the wait early with alreadyHaveAd still false, so loading
                    // goes ahead.
                    c.wait();
                } catch (InterruptedException e) { }
            }

            if (c.alreadyHaveAd) {
                Logger.debug("==344==", "Already have an ad.");
                return;
            }

            // Cleared before waiting, so haveAd() reports only a load signalled after this call.
            adLoaded = false;
            lock.lock();
            try {
                if (!fgCheck.isAppRunning()) {
                    Logger.debug("==344==", "Not fetching an ad, app in bg.");
                    return;
                }
                // Posted while the lock is held: signalAdLoaded and signalAdError need the lock,
                // so their signal cannot fire before await() is waiting.
                mainHandler.post(runnable);

                try {
                    // On timeout or interrupt this returns with adLoaded unchanged, so callers
                    // check haveAd() rather than assuming success.
                    cond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) { }
            } finally {
                lock.unlock();
            }
        }

        void signalAdLoaded() {
            Logger.debug("==344==", "signalAdLoaded");
            lock.lock();
            try {
                adLoaded = true;
                cond.signal();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Wakes the waiting loader without setting adLoaded, so haveAd() stays false.
         */
        void signalAdError() {
            Logger.debug("==344==", "signalAdError");
            lock.lock();
            try {
                cond.signal();
            } finally {
                lock.unlock();
            }
        }

        boolean haveAd() {
            return adLoaded;
        }
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Map<String, InstreamAd> adProviders = new HashMap<String, InstreamAd>();
    private VastProvider availableAd;

    private class AdHandler {
        private HandlerThread handlerThread;
        private Handler handler;

        // Number of fetches in progress; only one is allowed at a time.
        private int running;

        AdHandler() {
            handlerThread = new HandlerThread("AdHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        void fetchAd() {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread and decremented on the handler thread, so both
                    // use the same monitor. A request made while a fetch runs is dropped, not
                    // queued.
                    synchronized (AdHandler.this) {
                        if (running > 0) {
                            return;
                        }
                        ++running;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger.debug("==344==", "Fetching an ad.");
                                List<String> arr = adManager.getAdProvidersList();

                                Logger.debug("==344==", "adProvidersList = " + arr);
                                for (String adProviderName : arr) {
                                    if (adProviderName == null) continue;
                                    // Lowercased with a fixed locale so lookup doesn't depend on
                                    // the device language. Null and unknown names are skipped.
                                    InstreamAd provider = adProviders.get(adProviderName.toLowerCase(Locale.US));
                                    // Providers are tried in list order, and the first one that
                                    // reports a ready ad ends the loop.
                                    if (provider != null && provider.fetchAd()) {
                                        break;
                                    }
                                }
                            } finally {
                                synchronized (AdHandler.this) {
                                    --running;
                                }
                            }
                        }
                    });
                }
            }, vgData.settings.delayBeforeFetchingNextAdSeconds * 1000);
        }
    }

    private DetectFG fgCheck = new DetectFG();

    public static class JSONResponse implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            public static class Vast implements NonObfuscatable {
                public int maxWaitTimePerProviderSeconds = 5;
            }

            public Vast vast = new Vast();
        }

        public Ad ad = new Ad();
    }
}
