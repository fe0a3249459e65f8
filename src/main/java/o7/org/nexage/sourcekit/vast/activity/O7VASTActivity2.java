/*
 * Plays a gallery of videos in a SurfaceView using a MediaPlayer, and places instream ads between
 * them. The static initVG loads the ad configuration, creates the shared ad managers and downloads
 * the gallery data (vgData) on a single worker thread. onCreate turns that data into one provider
 * per list row, builds every view in code and calls play. Playback runs through play, playQEntry,
 * the provider's onStart and setupVastPlayer, then prepareVideo, which builds a new player, and
 * onPrepared, which calls startPlaying; a 250 ms task then drives the seek bar, quartile tracking,
 * subtitles and stall detection. AdHandler asks the registered providers for an ad on its own
 * thread, and a loaded ad waits in availableAd until playQEntry plays it in place of the next
 * video when canShowAd allows. The fields currVast, pendingVast, availableAd and playQ are shared
 * by all these steps, and most view updates are posted to the main thread.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import com.ixtenix.talkingfriends.ad.video.instream.ima.VideoPlayerController;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.util.VASTLog;
import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.util.FileCopyUtils;

// o7 new vast activity
/**
 * Activity that implements VAST video ads template.
 */
public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so it is shared across instances. onCreate sets it from the "showAds" intent extra,
     * with true as the default. When false, fetchNextAd returns at once, canShowAd refuses every
     * ad and setupPlayList leaves paid items out of the playlist.
     */
    public static boolean showAds;

    /**
     * Static flag checked in many places. It turns on verbose VAST logging in onCreate and lets
     * showMsg display toasts. It makes canShowAd accept an ad before the pacing checks, makes
     * precacheAds true unless smart precaching is on, and switches the instream provider to the
     * test pre-roll URL.
     */
    public static boolean isInDebugMode;

    private static final float ASPECT_RATIO = (float) 16 / (float) 9;

    private static final String EVENT_CATEGORY_PAID_VIDEO = "VG Ads";
    private static final String EVENT_CATEGORY_O7_VIDEO = "O7 Video";
    private static final String EVENT_CATEGORY_ADS = "Ads";
    private static final String EVENT_ACTION_PAID_VIDEO = "ID";
    private static final String EVENT_ACTION_ENGAGEMENT = "Engagement";

    /**
     * Fixed ids that RelativeLayout rules such as BELOW, LEFT_OF and ALIGN_RIGHT refer to. They
     * must stay distinct from each other and from the other hard-coded ids used in the overlays:
     * 1111 to 1115, 2222 and 2223.
     */
    private static final int SURFACE_VIEW_ID = 1222;
    private static final int VC_ID = 1223;
    private static final int LABEL_ID = 1224;
    private static final int HEADER_ID = 1225;
    private static final int FULL_SCREEN_BTN = 1226;
    private static final int PLAY_BTN = 1227;
    private static final int DURATION = 1228;
    private static final int SEEK_BAR = 1229;
    private static final int CURRENT = 1230;
    private static final int TOOL_BAR = 1231;
    private static final int CC_BTN = 1232;

    /**
     * Opaque light grey behind the video list; createListView sets the same value on the ListView
     * directly.
     */
    private static final int BACKGROUND_COLOUR = 0xffeeeeee;
    private static final int FONT_GREY = 0xffa2a2a2;

    /**
     * Static, created once by initVG. Its callback sizes ads from the short screen side at 16:9,
     * so a 1080x1920 screen asks for 1080x607 in either orientation.
     */
    private static S2SVideoManager adManager;

    /**
     * Static. initVG fills it from the stored JSON named "jsonResponse" and falls back to a new
     * default instance when nothing is read, so it is not null after initVG. onCreate calls initVG
     * only while it is still null, and the static fetchAd throws while it is null.
     */
    private static JSONResponse jsonResponse;

    /**
     * Mirrors part of a JSON document. The only value read is
     * ad.vast.maxWaitTimePerProviderSeconds, default 5, which initVG passes to adManager when it
     * creates it.
     */
    public static class JSONResponse implements NonObfuscatable {
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            public Vast vast = new Vast();

            public static class Vast implements NonObfuscatable {
                public int maxWaitTimePerProviderSeconds = 5;
            }
        }
    }

    /**
     * Wall-clock time in milliseconds before which canShowAd refuses an ad. setupPlayList sets it
     * to now plus timeOutBeforeFirstAd seconds, and incAdsCompleted sets it to now plus
     * timeOutBetweenAds seconds.
     */
    private long tmNextAd;
    /**
     * Count that videosPlayed must reach before canShowAd allows another ad. With
     * numVideosBetweenAds 2 and five videos played when an ad completes, it becomes 7; incNextAd
     * only ever raises it.
     */
    private int nextAd;
    /**
     * toggleFullScreen sets it to the current time and setupOrientation resets it to 0. The
     * runnables posted by toggleFullScreen call setupOrientation only while it is non-zero, so the
     * posted call does nothing if a configuration change already ran setupOrientation.
     */
    private long lastOrientationChangeRequestTimestamp;
    /**
     * Counts layout passes of videoContainer with a non-zero size. Only the first one calls
     * fetchNextAd, so the first ad fetch waits until the container has been laid out.
     */
    private int nFetches;
    /**
     * Set to 0 in each onStart and incremented by resume010, which compares it with 0 to tell the
     * first resume after a start from later ones.
     */
    private int nResumed;  // the idea is that the first time onResume is called in a lifetime it'll be
    // before playback started
    private int videosPlayed;

    /**
     * Created in createNextVideoCountdown. showVideoControls shows it instead of the toolbar while
     * an ad is current, and setSeekBarProgress passes it the time left.
     */
    private AdInfoLayout nextVideoCountdown;

    /**
     * Target of a seek that arrived while another seek was still running; 0 means no seek is
     * waiting, which is why seekTo turns a request for 0 into 1. While it is non-zero, the
     * progress task skips its tracking work.
     */
    private int lastSeek;

    ///////////////// Ad code
    private interface InstreamAd {

        /**
         * Returns whether an ad is loaded once the attempt has finished or timed out. AdHandler
         * tries providers in list order and stops at the first true.
         */
        boolean fetchAd();

        /**
         * Begins showing the loaded ad. The runnable is the step that prepares playback, and it
         * runs once the ad's media URL is known.
         */
        void startAd(final Runnable runnable);

        /**
         * While the current provider returns false, back, the close button, list taps and
         * playOnClick are all ignored.
         */
        boolean canSkip();

        /**
         * True when the ad renders itself. prepareVideo then makes the provider current without
         * creating a MediaPlayer, and startPlaying and resumePlayback return early.
         */
        boolean usingOwnPlayer();

        void stopPlaying();

        void onCompletion();

        void onPlay();

        void onError();

        /**
         * Media file URL that InstreamVastProvider reports as the picked media file, for
         * prepareVideo to play.
         */
        String getUrl();

        void adError();

        void onPause();

        void onResume();

        InstreamAd getProvider();

    }

    /**
     * Assigned only in prepareVideo. It holds the per-item state the rest of the code updates:
     * quartile, replay count, current position and subtitle state.
     */
    private VastProvider currVast;  // What's playing; could be either an adx instream ad, or a vast ad
    /**
     * Provider chosen by playQEntry that may still be loading or preparing. canSwitch lets play
     * start another item only while this is null or already equals currVast.
     */
    private VastProvider pendingVast;
    /**
     * An instream ad that is loaded and waiting to be shown. AdxInstreamProvider sets it on the
     * main thread in adLoaded and clears it in resumeContent; playQEntry plays it ahead of the
     * queue when canShowAd allows.
     */
    private VastProvider availableAd;

    /**
     * One provider per gallery item, in the same order as the list rows, so a checked row position
     * indexes straight into it.
     */
    private List<VastProvider> playList;

    /**
     * Providers waiting to play, head first. play adds the checked item, and onStop pushes the
     * interrupted content item back to the front so the next play resumes it.
     */
    private LinkedList<VastProvider> playQ = new LinkedList<VastProvider>();

    /**
     * Keyed by lower-case provider name, as matched in AdHandler; setupAds registers the single
     * entry "adx".
     */
    private Map<String, InstreamAd> adProviders = new HashMap<String, InstreamAd>();

    /**
     * ImageButton with 10 dp of padding on every side (30 px at density 3.0) and MATCH_PARENT
     * parameters; the square frames that hold it set its size.
     */
    private class DefPadImageButton extends ImageButton {

        DefPadImageButton() {
            super(O7VASTActivity2.this);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            final int pad = (int)(10 * dm.density);
            setPadding(pad, pad, pad, pad);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(lp);
        }

    }

    /**
     * Spinner whose parent view is the real overlay. show, hide and darken change that parent's
     * visibility and background and post the change to the UI thread, so they can be called from
     * any thread.
     */
    private class O7ProgressBar extends ProgressBar {

        O7ProgressBar() {
            super(O7VASTActivity2.this);
        }

        /**
         * 0xdd000000 is black at alpha 221 of 255, about 87% opaque, which dims the video behind
         * the spinner.
         */
        void darken() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((View)getParent()).setBackgroundColor(0xdd000000);
                }

            });
        }

        /**
         * With isDark false the overlay is fully transparent, so only the spinner shows over the
         * video.
         */
        void show(final boolean isDark) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    View parent = (View)getParent();
                    parent.setVisibility(View.VISIBLE);

                    if (isDark) {
                        parent.setBackgroundColor(0xdd000000);
                    } else {
                        parent.setBackgroundColor(0x00000000);  // completely transparent
                    }
                }

            });

        }

        void hide() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((View)getParent()).setVisibility(View.GONE);
                }

            });

        }

    }

    /**
     * Combines two signals, resumed and window focus, into one running state. pause010 and
     * resume010 are called only when that combined state flips, so repeated pause or focus
     * callbacks do not pause or resume twice.
     */
    private class DetectFG {

        private boolean appRunning;
        private boolean appResumed;

        /**
         * Example: while running, onPause arrives, so running becomes false and pause010 runs.
         * Focus then returns while still paused, so nothing happens. Then onResume arrives with
         * focus and resume010 runs.
         */
        private void pauseOrResumeMaybe() {
            boolean hasFocus = O7VASTActivity2.this.hasWindowFocus();
            if (appRunning) {
                if (!hasFocus || !appResumed) {
                    appRunning = false;
                    pause010();
                }
            } else {
                if (hasFocus && appResumed) {
                    appRunning = true;
                    resume010();
                }
            }
        }

        private void onResume() {
            appResumed = true;
            pauseOrResumeMaybe();
        }

        private void onPause() {
            appResumed = false;
            pauseOrResumeMaybe();
        }

        private void onWindowFocusChanged() {
            pauseOrResumeMaybe();
        }

        /**
         * Read by loadAd and resumeContent, so no ad is fetched and no next item is started while
         * the activity is in the background.
         */
        private boolean isAppRunning() {
            return appRunning;
        }

    }

    /**
     * Invisible view laid over the seek bar. Its empty click listener makes it clickable, so while
     * ToolBarLayout.disable shows it, touches stop there instead of reaching the bar.
     */
    private View disabledSeekBar;

    /**
     * Model of the current provider when it plays through the MediaPlayer, set in prepareVideo.
     * The report methods read tracking, impression, error and click URLs from it, and videoClicked
     * reads the click-through.
     */
    private VASTModel vastModel;

    /**
     * Ten-thread scheduler created in onCreate and shut down in onDestroy. It runs the 250 ms
     * progress task and the ad countdown task.
     */
    private ScheduledThreadPoolExecutor timer;

    /**
     * Set when onCreate receives saved state. The activity then finishes without building
     * anything, and onDestroy returns before touching the timers and the image manager.
     */
    private boolean aborting;

    private RelativeLayout rootLayout;

    private Toast toast;
    /**
     * Posts to the main looper from any thread. Used for view changes and for state that the main
     * thread reads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private RelativeLayout header;
    private RelativeLayout videoContainer;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private Label label;

    private RelContainer videoList;
    private FrameLayout videoListContent;
    private VideoListAdapter videoListAdapter;

    private ClickZone clickZone;

    private CallToAction callToAction;

    private ToolBarLayout toolBar;
    private ImageButton pauseButton;
    private ImageButton replayButton;
    private ImageButton playButton;
    private ImageButton enterFullScreenButton;
    private ImageButton exitFullScreenButton;
    private ImageButton closeButton;
    private DefPadImageButton ccBtn;

    private SeekBar seekBar;
    /**
     * True while the user drags the seek bar. Progress updates then leave the bar position alone,
     * and the progress task skips its tracking work.
     */
    private boolean isTrackingTouch;
    private TextView current;
    private TextView duration;

    private VastMediaPlayer mediaPlayer;

    /**
     * Created together with the activity, so its thread exists even when onCreate aborts;
     * onDestroy quits that thread before checking aborting.
     */
    private AdHandler adHandler = new AdHandler();

    /**
     * True while the header, label and list are hidden and the video container is centred on
     * screen. Only enterFullScreen and leaveFullScreen change it.
     */
    private boolean isFullScreen;
    /**
     * Copy of isForcedFullScreen taken by pushFullScreenState before an ad, so popFullScreenState
     * leaves forced full screen only if the ad was what entered it.
     */
    private boolean previousFullScreenState;

    private boolean isLandscape;
    /**
     * Orientation saved on entering forced full screen. toggleFullScreen requests it again on
     * leaving so the screen rotates back.
     */
    private int lastOrientation;

    /**
     * Set by pushFullScreenState and cleared by popFullScreenState; onBackPressed ignores back
     * while it is set.
     */
    private boolean isPlayingAd;

    /**
     * Nesting count for the play/pause frame. hidePlayPauseBtn hides the frame only when the count
     * falls to -1, and showPlayPauseBtn shows it only when the count rises back to 0.
     */
    private int playPauseButtonsShown;

    private O7ProgressBar progressBar;
    private ScheduledFuture progressBarTimer;
    /**
     * Nesting count of spinner requests. showProgressBar shows the spinner on the step from 0 to
     * 1, and hideProgressBar hides it when the count falls to 0 or below.
     */
    private int progressBarShown;
    private boolean progressBarShownByInfo;

    /**
     * True after toggleFullScreen locked the screen to landscape for full screen. Back then leaves
     * full screen instead of closing, and setupOrientation does not leave landscape for a portrait
     * size.
     */
    private boolean isForcedFullScreen;

    private DetectFG fgCheck = new DetectFG();

    /**
     * Set by onStart after a restart. Because onStop destroyed the player, resume010 then calls
     * play instead of starting a player that no longer exists.
     */
    private boolean resumePending;
    /**
     * Set by onRestart and consumed by the onStart that follows.
     */
    private boolean isRestarting;

    /**
     * Thumb bitmaps scaled to the seek bar height by createSeekBarButtons. currSeekBarThumb is the
     * one currently installed; the pressed one is used while dragging.
     */
    private BitmapDrawable seekBarProgressBtn;
    private BitmapDrawable seekBarProgressPressedBtn;
    private BitmapDrawable currSeekBarThumb;

    /**
     * True between a call to MediaPlayer.seekTo and onSeekComplete; seekTo parks any further
     * target in lastSeek meanwhile.
     */
    private boolean seekInProgress;

    /**
     * Set by pausePlayback and cleared by resumePlayback. resume010 does not restart a player the
     * user paused, and the toolbar does not auto-hide while it is set.
     */
    private boolean isPaused;

    /**
     * Every row view the adapter has returned; notifyDataSetChanged walks it to reset each
     * thumbnail's size. Recycled rows are the same objects, so the set grows only with the number
     * of row views created.
     */
    private Set<ListItem> listItems = new HashSet<ListItem>();

    /**
     * Set by pushFullScreenState when an ad starts. enableClickMaybe clears it once an ad reaches
     * percentageToEnableClick percent, and videoClicked does nothing until then.
     */
    private boolean clickDisabled;

    private SubtitleFrame subFrame;
    private CCManager ccManager;
    /**
     * Shared empty list shown when no cue covers the position. displaySubtitle compares lists by
     * reference, so reusing this one instance skips redundant updates.
     */
    private List<String> emptySubtitle = new ArrayList<String>();

    private ListView listView;
    private ImageManager imageManager;

    /**
     * Static and possibly null. Set through setEventTracker; the gallery enter and exit events are
     * logged only when it is present.
     */
    private static EventTracker eventTracker;

    /**
     * Static, so it is shared by every instance. It must be set before createSeekBarDrawable runs,
     * which dereferences it.
     * Static, so it is shared by every instance. The settings read here assume it was set before
     * use.
     */
    private static VGData vgData;

    /**
     * Created once by initVG, which also stores the first context it receives in the static
     * AdQManager.ctx.
     */
    private static AdQManager adQManager;

    /**
     * Single worker thread, so its tasks run one after another in submission order; precacheAd
     * queued after loadVGData therefore sees the download's result.
     */
    private static ExecutorService vgDataPool = Executors.newFixedThreadPool(1);

    /**
     * Returns the text after the last dot of the package name, e.g. "com.example.app" gives "app".
     * With no dot, or a dot at the very end, the whole package name is returned.
     */
    private static String getAppName(Context context) {
        String packageName = context.getPackageName();
        int start = packageName.lastIndexOf('.') + 1;
        return start > 0 && start < packageName.length() ? packageName.substring(start) : packageName;
    }

    /**
     * Synchronized, so two threads cannot both create the static managers. It may be called from
     * any thread, because the user agent step runs on the main thread either way. The gallery data
     * then loads in the background, so this method returns before vgData is available.
     */
    public static synchronized void initVG(final Context ctx) {
        try {
            // A read failure is ignored; the null check below then falls back to defaults.
            jsonResponse = Util.JSONToObj(ctx, "jsonResponse", JSONResponse.class);
        } catch (IOException e) {
        }
        if (jsonResponse == null) {
            jsonResponse = new JSONResponse();
        }

        if (adQManager == null) {
            adQManager = new AdQManager();
            AdQManager.ctx = ctx;
        }

        if (adManager == null) {
            adManager = new S2SVideoManager(new S2SVideoManager.Callback() {

                @Override
                public int getAdWidth() {
                    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                    // Uses the short side of the screen so the requested size does not change with
                    // orientation.
                    final int w = Math.min(dm.widthPixels, dm.heightPixels);
                    return w;
                }

                @Override
                public int getAdHeight() {
                    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                    final int h = (int)(Math.min(dm.widthPixels, dm.heightPixels) * 9f / 16f);
                    return h;
                }

                @Override
                public Context getContext() {
                    return ctx;
                }

                @Override
                public int getMaxDuration() {
                    // Reads the limit from the downloaded gallery settings at the moment the ad
                    // manager asks.
                    return (int)vgData.settings.maxAdDurationSeconds;
                }

                @Override
                public boolean isInDebugMode() {
                    return isInDebugMode;
                }

                @Override
                public SharedPreferences getPreferences() {
                    // The same file name the platform's default shared preferences use for the
                    // package.
                    final String preferencesName = ctx.getPackageName() + "_preferences";
                    return ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                }

            });

            adManager.setMaxWaitTimePerProviderSeconds(jsonResponse.ad.vast.maxWaitTimePerProviderSeconds);
        }

        // On the main thread the setup runs directly, because posting and then waiting would block
        // the very thread that has to run the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            adQManager.setupUserAgent();
        } else {
            // The user agent has to be set up on the main thread; wait until it's done
            final Object mon = new Object();
            // The lock is taken before posting, and the posted runnable needs the same lock to
            // notify. It can get the lock only once wait releases it, so the notify cannot happen
            // before the wait and be lost.
            synchronized (mon) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        adQManager.setupUserAgent();
                        synchronized (mon) {
                            mon.notify();
                        }
                    }

                });
                try {
                    mon.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        // Runs asynchronously; settings reads made before the download finishes see whatever
        // vgData already held.
        loadVGData(ctx);
    }

    /**
     * Downloads the gallery data on vgDataPool, so tasks queued after it (precacheAd) see the
     * result. A failed download keeps the data already loaded.
     */
    private static void loadVGData(final Context ctx) {
        vgDataPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Timestamp of the video list stored by other code, 0 when absent, sent as
                    // part of the request URL.
                    long vgTs = ctx.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                            .getLong(GridManager.PREFS_VIDEO_LIST_TIMESTAMP, 0);
                    String url = FunNetworks.getNewVideoGalleryUrl(ctx, FunNetworks.getBaseUrl(ctx), vgTs);
                    String json = RESTClient.getString(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent());
                    // A null body leaves the previous data in place; a network or parse exception
                    // is caught below with the same effect.
                    if (json != null) {
                        vgData = Util.JSONStringToObj(json, VGData.class);
                    }
                } catch (Exception e) {
                    Logger.debug("==921==", "VG data download failed: " + e, e);
                }
            }
        });
    }

    /**
     * Builds everything in a fixed order. The playlist comes first because the list view fills its
     * rows from it. The views come next, then orientation and layout, which need the views. The
     * timers follow, because startPlaying schedules on them. The ad providers come last before
     * play.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("==950==", "onCreate = " + savedInstanceState);

        // A recreated instance with saved state finishes at once instead of restoring; aborting
        // tells onDestroy that nothing else was created.
        if (savedInstanceState != null) {
            aborting = true;
            finish();
            return;
        }

        if (eventTracker != null) {
            eventTracker.logEvent("gallery-enter", "video-gallery", new String[]{"p2", "vimeo"});
        }

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showAds = getIntent().getBooleanExtra("showAds", true);

        // Called on the main thread here, so initVG sets up the user agent directly rather than
        // posting and waiting.
        if (jsonResponse == null) {
            initVG(this);
        }

        imageManager = new ImageManager();
        ccManager = new CCManager();

        if (isInDebugMode) {
            VASTLog.setLoggingLevel(VASTLog.LOG_LEVEL.verbose);
        }

        setupPlayList();
        createUIComponents();
        setupOrientation();
        createTimers();
        setupAds();
        play();
    }

    /**
     * Registers the providers AdHandler may ask, under the lower-case names used in the ad
     * manager's list.
     */
    private void setupAds() {
        adProviders.put("adx", new AdxInstreamProvider());
    }

    /**
     * The actual fetch runs after a delay on the ad thread; see AdHandler.
     */
    private void fetchNextAd() {
        Logger.debug("==948==", "!showAds?");
        if (!showAds) {
            return;
        }
        Logger.debug("==948==", "Nope, fetch it!");
        adHandler.fetchAd();
    }

    /**
     * Does nothing outside debug mode. Otherwise it shows msg in a single reused Toast, so a newer
     * message replaces the older one.
     */
    private void showMsg(final String msg) {
        if (!isInDebugMode) {
            return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
            }

        });
    }

    /**
     * The ad thread is quit before the aborting check because that thread is created with the
     * activity even when onCreate aborts.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("==950==", "onDestroy, aborting = " + aborting);

        adHandler.handlerThread.quit();

        if (aborting) {
            return;
        }

        if (eventTracker != null) {
            eventTracker.logEvent("gallery-exit", "video-gallery");
        }

        destroyTimers();
        imageManager.destroy();
    }

    /**
     * Created per activity. startPlaying and AdInfoLayout schedule on it, so it must exist before
     * playback begins.
     */
    private void createTimers() {
        timer = new ScheduledThreadPoolExecutor(10);
    }

    private void destroyTimers() {
        timer.shutdown();
    }

    /**
     * Compares the long screen side in pixels with tabletMinDP converted to pixels. At density
     * 2.0, 1920 px against 800 dp gives 1920 > 1600, a tablet; at density 3.0 it gives 1920 >
     * 2400, a phone.
     */
    private boolean isTablet() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Logger.debug("==950==", "density = " + dm.density);
        return Math.max(dm.widthPixels * 1f, dm.heightPixels * 1f) > vgData.settings.tabletMinDP * dm.density;
    }

    /**
     * nResumed starts again from 0 so resume010 treats the next resume as the first one after this
     * start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("==950==", "onStart");

        nResumed = 0;

        if (isRestarting) {
            isRestarting = false;
            resumePending = true;
        } else {
            resumePending = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("==950==", "onRestart");
        isRestarting = true;
    }

    /**
     * An interrupted ad is stopped, not kept. A content item goes back to the front of playQ with
     * its current position, so the next play resumes it. The player is then released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("==950==", "onStop");

        if (currVast != null) {
            if (currVast.disableUI()) {
                currVast.stopPlaying();
            } else {
                playQ.addFirst(currVast);
            }
            Logger.debug("==344==", "playQ = " + playQ);
        }

        destroyMediaPlayer();
    }

    /**
     * Runs when the activity becomes both resumed and focused. The connection check shows a dialog
     * that finishes the activity, while the rest of this method still runs.
     */
    private void resume010() {
        reportVGResume();

        if (!isLinkOK()) {
            finishWithNoConnection();
        }

        if (vgData != null && vgData.settings.useImmersiveMode) {
            Util.enableImmersiveMode(this);
        }

        // When playback must restart, play() runs and this resume counts as the first one after
        // onStart. Otherwise the first resume after onStart leaves the player alone, because
        // playback has not started yet, and later resumes restart a player that the user did not
        // pause.
        if (resumePending) {
            resumePending = false;
            nResumed++;
            play();
        } else if (nResumed++ > 0 && mediaPlayer != null && !mediaPlayer.isPlaying() && !isPaused) {
            mediaPlayer.start();
        }

        // Lets an ad provider tell its SDK that playback is back.
        if (currVast != null) {
            currVast.onResume();
        }
    }

    /**
     * Pauses without setting isPaused, so the next resume010 restarts the player; only a user
     * pause sets isPaused.
     */
    private void pause010() {
        reportVGPause();

        if (currVast != null) {
            currVast.onPause();
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("==950==", "onResume");
        Logger.debug("==344==", "onResume");
        fgCheck.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("==950==", "onPause");
        Logger.debug("==344==", "onPause");
        fgCheck.onPause();
    }

    /**
     * The focus argument itself is not used; DetectFG reads the current focus through
     * hasWindowFocus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("==344==", "onWindowFocusChanged = " + hasFocus);
        fgCheck.onWindowFocusChanged();
    }

    /**
     * Recomputes landscape and full-screen state, then the container and surface sizes for the new
     * screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("==950==", "onConfigurationChanged");
        setupOrientation();
    }

    /**
     * Checks run in order. An unskippable ad, or any ad, blocks back entirely. In forced full
     * screen, back only leaves full screen. Otherwise the close is reported and the activity
     * finishes with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (currVast != null && !currVast.canSkip()) {
            return;
        }

        if (isPlayingAd) {
            return;
        }

        if (isForcedFullScreen) {
            toggleFullScreen();
            return;
        }

        reportClose();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Order sets drawing order, because views added later to videoContainer sit on top. The
     * surface is at the bottom, then the subtitles, the click zone, the call to action, the
     * toolbar, and last the spinner overlay.
     */
    private void createUIComponents() {
        createRootLayout();
        createHeader();
        createVideoContainer();
        createSurface();
        createSubtitles();
        createLabel();
        createVideoList();
        createVideoClickZone();
        createCallToAction();
        createToolBar();
        createNextVideoCountdown();
    }

    /**
     * Covers the list and label with the dark overlay; RelContainer.disable acts only when videos
     * are not allowed during ads.
     */
    private void disableUI() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                videoList.disable();
                label.disable();
                if (isFullScreen) {
                    return;
                }
            }

        });
    }

    /**
     * Removes the overlay added by disableUI, under the same setting.
     */
    private void enableUI() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                videoList.enable();
                label.enable();
                if (isFullScreen) {
                    return;
                }
            }

        });
    }

    /**
     * Blocks list taps with a transparent cover while an item is starting. The cover acts only
     * when videos remain allowed during ads, the opposite case from disableUI.
     */
    private void disableVideoList() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                videoList.disableTransparently();
            }

        });
    }

    private void enableVideoList() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                videoList.enableTransparently();
            }

        });
    }

    /**
     * Black root that fills the window and becomes the content view; every other view is added
     * under it.
     */
    private void createRootLayout() {
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(lp);
        rootLayout.setBackgroundColor(0xff000000);
        setContentView(rootLayout);
    }

    /**
     * Header at the top that holds the title text and the close button; onMeasure sets its height.
     */
    private void createHeader() {
        header = new RelativeLayout(this) {

            DisplayMetrics dm = getResources().getDisplayMetrics();
            final int toolBarHeight = (int)(70 * dm.density);

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The header is at most a quarter of the video container's height
                RelativeLayout.LayoutParams vcLp = (RelativeLayout.LayoutParams)videoContainer.getLayoutParams();
                // Example: 70 dp at density 3.0 is 210 px. A container 607 px high gives a limit
                // of 607 / 4 = 151, so the header is 151 px high.
                int height = toolBarHeight > vcLp.height / 4 ? vcLp.height / 4 : toolBarHeight;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

        };
        header.setId(HEADER_ID);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(lp);
        header.setBackgroundDrawable(getResources().getDrawable(R.drawable.vg010_header_wrapper));
        rootLayout.addView(header);

        createHeaderText();
        createCloseButton();
    }

    /**
     * Starts at 0 by 0 below the header; setupLayout gives it its real 16:9 size.
     */
    private void createVideoContainer() {
        videoContainer = new RelativeLayout(this) {

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                if (!changed) {
                    return;
                }
                // Fetch the first ad once the container has a real size
                if (r - l > 0 && b - t > 0 && nFetches++ == 0) {
                    fetchNextAd();
                }
            }

        };
        videoContainer.setId(VC_ID);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        lp.addRule(RelativeLayout.BELOW, HEADER_ID);
        videoContainer.setLayoutParams(lp);
        videoContainer.setBackgroundColor(0xff000000);
        rootLayout.addView(videoContainer);
    }

    /**
     * Full-size surface centred in the container; setupSurfaceViewGeom later shrinks it to the
     * video's aspect ratio.
     */
    private void createSurface() {
        surfaceView = new SurfaceView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(lp);
        surfaceView.setId(SURFACE_VIEW_ID);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers were required for video output on platform versions before 3.0; later
        // versions ignore the type.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        videoContainer.addView(surfaceView);
    }

    /**
     * White strip directly below the video container and exactly as wide, holding the current
     * title.
     */
    private void createLabel() {
        label = new Label();
        label.setId(LABEL_ID);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, VC_ID);
        lp.addRule(RelativeLayout.ALIGN_LEFT, VC_ID);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, VC_ID);
        label.setLayoutParams(lp);
        label.setBackgroundColor(0xffffffff);
        rootLayout.addView(label);
    }

    /**
     * RelContainer forwards addView to its inner frame, and setup adds the touch cover last. The
     * list content must therefore be added before setup so the cover lies on top of it.
     */
    private void createVideoList() {
        videoList = new RelContainer();

        FrameLayout content = new FrameLayout(this);
        content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        final int pad = (int)(5 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        videoListContent = content;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, LABEL_ID);
        videoList.setLayoutParams(lp);
        videoList.setBackgroundColor(BACKGROUND_COLOUR);

        createListView();

        videoList.addView(content);
        videoList.setup();
        rootLayout.addView(videoList);
    }
    
    /**
     ********************************************************************************
     * Initialization.
     ********************************************************************************
     */

    private void createListView() {
        // On a size change, rebuilding the rows makes each row reset its thumbnail size. The list
        // then scrolls back to the checked row so it stays in view after a rotation.
        listView = new ListView(this) {
            {
                setScrollingCacheEnabled(false);
            }
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                videoListAdapter.notifyDataSetChanged();
                int checkedItemSelection = listView.getCheckedItemPosition();
                if (checkedItemSelection != AdapterView.INVALID_POSITION) {
                    listView.smoothScrollToPosition(checkedItemSelection);
                }
            }
        };
        
        listView.setDivider(null);
        // In single-choice mode the list checks the tapped row before calling this listener, so
        // play reads the new row through getCheckedItemPosition.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                playOnClick();
            }
        });

        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(llp);
        listView.setBackgroundColor(0xffeeeeee);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
       
        videoListContent.addView(listView);
        
        videoListAdapter = new VideoListAdapter();
        listView.setAdapter(videoListAdapter);

        populateList();
        // Row 0 is checked before onCreate calls play, so the first gallery item plays first.
        listView.setItemChecked(0, true);
    }

    /**
     * The strings only give the adapter its row count; getView takes each row's text and image
     * from playList at the same position.
     */
    private void populateList() {
        for (int i=0; i<playList.size(); i++) {
            videoListAdapter.add("video " + i);
        }
    }
    
    /**
     ********************************************************************************
     * Control bar related.
     ********************************************************************************
     */
    
    private void createCloseButton() {
        // Reads the button's size fraction and margin corrections from string resources, so they
        // can be changed without touching code.
        final float CLOSE_BTN_SIZE_PERCENT = 
                Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_size_frac));
        final float dr = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_right_margin_dp));
        final float dt = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_top_margin_dp));
        final boolean useCorrections = Boolean.parseBoolean(getResources().getString(R.string.vg010_header_close_btn_use_corrections));
        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                 RelativeLayout.LayoutParams.MATCH_PARENT,
                 RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton = new ImageButton(this) {
            private float topMargin;
            
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                // Padding shrinks the image inside the square. With h = 151 and a fraction of 0.6,
                // px = (int)(151 * 0.2) = 30, leaving 91 px for the image.
                int px = (int) (h * ((1f-CLOSE_BTN_SIZE_PERCENT)/2));
                setPadding(px, px, px, px);
                // The corrections scale margins given in drawable units to the drawn size. With h
                // = 151, px = 30 and a 60 px wide drawable, k = 121 / 60 ≈ 2.02, and dr = 4 gives
                // rightMargin = (int)(-30 + 8.07) = -21. onDraw applies topMargin as a
                // translation.
                if (useCorrections) {
                    Drawable drawable = getDrawable();
                    int dw = drawable.getIntrinsicWidth();
                    int dh = drawable.getIntrinsicHeight();
                    final float rightMargin = -px;
                    float k;
                    k = (h - px) / (float) dw;
                    rlp.rightMargin = (int) (rightMargin + dr * k);
                    k = (h - px) / (float) dh;
                    topMargin = dt * k;
                }
                // Forces a square as tall as the header.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.translate(0, topMargin);
                super.onDraw(canvas);
                canvas.restore();
            }
        };

        final PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(
                Color.GRAY, PorterDuff.Mode.MULTIPLY);

        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events whose first pointer is not pointer 0 are consumed here, so a second
                // finger cannot press the button.
                if (event.getPointerId(0) != 0) {
                    // allow first finger only
                    return true;
                }
                // The mask drops the pointer index bits, so multi-touch actions compare correctly.
                int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
                switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    Logger.debug("==933==", "down");
                    ((ImageView) v).setColorFilter(pressedColorFilter);
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.debug("==933==", "up");
                    ((ImageView) v).setColorFilter(null);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    Logger.debug("==933==", "cancel");
                    ((ImageView) v).setColorFilter(null);
                    break;
                }
                // Returning false lets the normal click handling run, so the click listener still
                // fires on release.
                return false;
            }
        });
        
        Drawable drawable = getResources().getDrawable(R.drawable.vg010_close);
        closeButton.setImageDrawable(drawable);
        closeButton.setLayoutParams(rlp);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        closeButton.setBackgroundColor(0);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike back, the close button is blocked only by an unskippable ad, not by
                // isPlayingAd.
                if (currVast != null && !currVast.canSkip()) {
                    return;
                }
                reportClose();
                setResult(RESULT_OK);
                finish();
            }
        });
        
        header.addView(closeButton);
    }
    
    /**
     * Title text sized from the header height; 151 px with a font fraction of 0.4 gives 60 px.
     */
    private void createHeaderText() {
        final float HEADER_FONT_SIZE_PERCENT = 
                Float.parseFloat(getResources().getString(R.string.vg010_header_font_size_frac));
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                 RelativeLayout.LayoutParams.MATCH_PARENT,
                 RelativeLayout.LayoutParams.MATCH_PARENT);
        final boolean shouldCenter = 
                Boolean.parseBoolean(getResources().getString(R.string.vg010_header_text_centered));
        rlp.addRule(shouldCenter ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView textView = new TextView(this) {
            private float dyFrac;
            {
                setGravity(Gravity.CENTER_VERTICAL | (shouldCenter ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));
                // Fraction of the view's own height by which onDraw shifts the text down; negative
                // values shift it up.
                dyFrac = Float.parseFloat(getResources().getString(R.string.vg010_header_font_dy));
            }
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (int) (h * HEADER_FONT_SIZE_PERCENT));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                if (!shouldCenter) {
                    lp.leftMargin = (int) (15 * displayMetrics.density);
                }
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                boolean shouldUseShadow = Boolean.parseBoolean(getResources().getString(R.string.vg010_header_use_text_shadow));
                
                if (shouldUseShadow) {
                    float radius = 2 * (1 * displayMetrics.density);
                    float x = 0;
                    float y = 1 * displayMetrics.density;
                    int color = Color.parseColor(getResources().getString(R.string.vg010_header_text_shadow_color));
                    setShadowLayer(radius, x, y, color);
                }
                
            }
            
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.translate(0, getHeight() * dyFrac);
                super.onDraw(canvas);
                canvas.restore();
            }
            
        };
        textView.setLayoutParams(rlp);
        textView.setText(getResources().getString(R.string.VIDEOS));
        final boolean shouldBeBold = Boolean.parseBoolean(getResources().getString(R.string.vg010_header_font_is_bold));
        if (shouldBeBold) { 
            textView.setTypeface(null, Typeface.BOLD);
        }
        // The font file is optional; an empty name or any failure keeps the current typeface.
        try {
            String fontFile = getResources().getString(R.string.vg010_header_font_file);
            if (fontFile != null && !fontFile.isEmpty()) {
                textView.setTypeface(Typeface.createFromAsset(getAssets(), fontFile));
            }
        } catch (Exception e) {}
        textView.setTextColor(getResources().getColor(R.color.vg010_header_text_colour));
        header.addView(textView);
    }
    
    /**
     * The toolbar is pinned to the bottom of the video container, and initTimer turns on its
     * auto-hide. Its controls find each other through id rules, which RelativeLayout resolves at
     * layout time, so they can be added in this order.
     */
    private void createToolBar() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolBar = new ToolBarLayout();
        toolBar.initTimer();
        toolBar.setLayoutParams(lp);
        videoContainer.addView(toolBar);
        
        createFullScreenButtons();
        createPlayPauseButtons();
        createSeekBar();
        createProgressBar();
        createCounters();
        createCCBtn();
    }

    /**
     * The wrapper fills the container, and it is the view O7ProgressBar shows, hides and tints;
     * the spinner is centred inside it. It is added after the toolbar, so it covers the controls
     * while shown.
     */
    private void createProgressBar() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        progressBar = new O7ProgressBar();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
        progressBar.setLayoutParams(layoutParams);
        relativeLayout.addView(progressBar);
        videoContainer.addView(relativeLayout);
        // Starts hidden; showProgressBar and hideProgressBar manage it from then on.
        progressBar.hide();
    }
   
    /**
     * Square frame at the right end of the toolbar holding both full-screen buttons on top of each
     * other. Exactly one is visible, and toggleFullScreen swaps them.
     */
    private void createFullScreenButtons() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        // Makes the frame square by setting its width to the toolbar height.
        FrameLayout fl = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.width = h;
                lp.height = h;
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        
        fl.setLayoutParams(lp);
        fl.setId(FULL_SCREEN_BTN);
        
        
        enterFullScreenButton = new DefPadImageButton();
        Drawable drawable;
        drawable = getResources().getDrawable(R.drawable.vg010_fullscreen);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        enterFullScreenButton.setImageDrawable(drawable);
        enterFullScreenButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        enterFullScreenButton.setBackgroundColor(0);
        enterFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen();
                toolBar.enableTimer();
            }
        });
        fl.addView(enterFullScreenButton);
        
        exitFullScreenButton = new DefPadImageButton();
        drawable = getResources().getDrawable(R.drawable.vg010_exitfullscreen);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        exitFullScreenButton.setImageDrawable(drawable);
        exitFullScreenButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        exitFullScreenButton.setBackgroundColor(0);
        exitFullScreenButton.setVisibility(View.GONE);
        exitFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen();
                toolBar.enableTimer();
            }
        });
        fl.addView(exitFullScreenButton);
        
        toolBar.addView(fl);
        
    }

    private void hidePlayPauseBtn() {
        playPauseButtonsShown--;
        if (playPauseButtonsShown!=-1) return;
        
        View parent = (View)playButton.getParent();
        parent.setVisibility(View.INVISIBLE);
    }
    
    private void showPlayPauseBtn() {
        ++playPauseButtonsShown;
        if (playPauseButtonsShown!=0) return;
        
        View parent = (View)playButton.getParent();
        parent.setVisibility(View.VISIBLE);
    }
    
    /**
     * Square frame at the left end holding play, pause and replay on top of each other.
     * enablePlayButton, enablePauseButton and enableReplayButton each leave exactly one of them
     * visible.
     */
    private void createPlayPauseButtons() {
        FrameLayout fl = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.width = h;
                lp.height = h;
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        fl.setLayoutParams(lp);
        fl.setId(PLAY_BTN);
        
        playButton = new DefPadImageButton();
        Drawable drawable;
        drawable = getResources().getDrawable(R.drawable.vg010_play);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        playButton.setImageDrawable(drawable);
        playButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playButton.setBackgroundColor(0);
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumePlayback();
                reportResume();
                toolBar.enableTimer();
            }
        });
        fl.addView(playButton);
        
        pauseButton = new DefPadImageButton();
        drawable = getResources().getDrawable(R.drawable.vg010_pause);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        pauseButton.setImageDrawable(drawable);
        pauseButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pauseButton.setBackgroundColor(0);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the click zone's handling. With the toolbar shown and playback not
                // paused, that pauses playback, reports the pause and shows the centre play
                // button.
                clickZone.performClick();
                toolBar.enableTimer();
            }
        });
        fl.addView(pauseButton);
        
        replayButton = new DefPadImageButton();
        drawable = getResources().getDrawable(R.drawable.vg010_reload);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        replayButton.setImageDrawable(drawable);
        replayButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        replayButton.setBackgroundColor(0);
        replayButton.setVisibility(View.GONE);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replay();
                toolBar.enableTimer();
            }
        });
        fl.addView(replayButton);
        
        toolBar.addView(fl);
        
    }
    
    /**
     * Resets quartiles and click counts but keeps the replay counter. Replay goes through
     * resumePlayback, not startPlaying, so no new impression is fired. seekTo(0) becomes a seek to
     * 1 ms.
     */
    private void replay() {
        currVast.initStatsOnReplay();
        seekTo(0);
        resumePlayback();
        // CallToAction.show turned subtitles off for the end screen; they are allowed again for
        // the replay.
        mediaPlayer.ccAllowed = true;
        toolBar.enableTimer();
    }
    

    /**
     * Seek bar between the time counters, vertically centred, inside a frame as tall as the
     * toolbar.
     */
    private void createSeekBar() {
        FrameLayout fl = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.height = h;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The seek bar fills the space between the views with ids DURATION and CURRENT, vertically
        // centred.
        lp.addRule(RelativeLayout.LEFT_OF, DURATION);
        lp.addRule(RelativeLayout.RIGHT_OF, CURRENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        fl.setLayoutParams(lp);
        
        // The thumb is rebuilt for the bar's height on each layout; createSeekBarButtons returns
        // at once when that height has not changed.
        seekBar = new SeekBar(this) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                createSeekBarButtons(bottom - top);
            }
        };
        seekBar.setId(SEEK_BAR);
        seekBar.setOnSeekBarChangeListener(this);
        fl.addView(seekBar);
        
        // Hidden by default. ToolBarLayout.disable shows it at the end of a video so the bar
        // cannot be dragged.
        disabledSeekBar = new View(this) {
            {
                setVisibility(GONE);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {  }
                });
            }
        };
        fl.addView(disabledSeekBar);
        
        toolBar.addView(fl);
        createSeekBarDrawable();
    }

    /**
     * Builds square thumbs as tall as the bar, e.g. 60x60 for a 60 px bar, with 30 px of padding
     * on each side so the thumb centre can reach both ends of the track.
     */
    private void createSeekBarButtons(int seekBarHeight) {
        // Nothing to do when the installed thumb already matches the height.
        if (currSeekBarThumb != null && currSeekBarThumb.getBitmap().getWidth() == seekBarHeight) {
            return;
        }
        
        BitmapDrawable drawableResized;
        Bitmap bitmapResized;
        
        bitmapResized = 
                ((BitmapDrawable) getResources().getDrawable(R.drawable.vg010_progress)).getBitmap();
        bitmapResized = Bitmap.createScaledBitmap(bitmapResized, seekBarHeight, seekBarHeight, true);
        drawableResized = new BitmapDrawable(getResources(), bitmapResized);
        seekBarProgressBtn = drawableResized;
        // Installs whichever thumb matches the current drag state.
        if (!isTrackingTouch) {
            currSeekBarThumb = seekBarProgressBtn;
        }

        bitmapResized = 
                ((BitmapDrawable) getResources().getDrawable(R.drawable.vg010_progress_press)).getBitmap();
        bitmapResized = Bitmap.createScaledBitmap(bitmapResized, seekBarHeight, seekBarHeight, true);
        drawableResized = new BitmapDrawable(getResources(), bitmapResized);
        seekBarProgressPressedBtn = drawableResized;
        if (isTrackingTouch) {
            currSeekBarThumb = seekBarProgressPressedBtn;
        }
        
        seekBar.setPadding(seekBarHeight/2, 0, seekBarHeight/2, 0);
        seekBar.setThumb(currSeekBarThumb);
    }
    
    /**
     * Builds a three-layer track: a dark background inset 5 dp top and bottom (10 px at density
     * 2.0), then the buffered bar and the played bar. Each ClipDrawable cuts its bar horizontally
     * by the level SeekBar sets from secondary progress or progress.
     */
    private void createSeekBarDrawable() {
        final int holeSize = (int) (5 * getResources().getDisplayMetrics().density);
        final int holeSide1;
        // on Android 6+ the progress layers may be drawn without insets
        if (Build.VERSION.SDK_INT >= 23 && vgData.useAndroid6SeekBarFix) {
            holeSide1 = 0;
        } else {
            holeSide1 = holeSize;
        }
        
        Drawable drawable[] = new Drawable[3];
        
        ColorDrawable colorDrawable;
        InsetDrawable insetDrawable;
        ClipDrawable clipDrawable;
        
        colorDrawable = new ColorDrawable(0xff171717);
        insetDrawable = new InsetDrawable(colorDrawable, 0, holeSize, 0, holeSize);
        drawable[0] = insetDrawable;
        
        colorDrawable = new ColorDrawable(0xff5a5a5a);
        insetDrawable = new InsetDrawable(colorDrawable, 0, holeSide1, 0, holeSide1);
        clipDrawable = new ClipDrawable(insetDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        drawable[1] = clipDrawable;
        
        colorDrawable = new ColorDrawable(0xffdd1001);
        insetDrawable = new InsetDrawable(colorDrawable, 0, holeSide1, 0, holeSide1);
        clipDrawable = new ClipDrawable(insetDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        drawable[2] = clipDrawable;
        
        LayerDrawable layerDrawable = new LayerDrawable(drawable);
        // These ids tell SeekBar which layer is the background, which is secondary progress and
        // which is progress, so the layers follow those values.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        
        seekBar.setProgressDrawable(layerDrawable);

    }
    /**
     * The duration sits left of the CC button and the current time right of the play frame; the
     * seek bar fills the space between them through its own rules.
     */
    private void createCounters() {
        duration = new CounterTextView(this);
        RelativeLayout.LayoutParams durationParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The view with id CC_BTN is ccBtn, so the duration sits just left of the CC button.
        durationParams.addRule(RelativeLayout.LEFT_OF, CC_BTN);
        durationParams.addRule(RelativeLayout.CENTER_VERTICAL);
        duration.setLayoutParams(durationParams);
        duration.setId(DURATION);
        toolBar.addView(duration);

        current = new CounterTextView(this);
        RelativeLayout.LayoutParams currentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        currentParams.addRule(RelativeLayout.RIGHT_OF, PLAY_BTN);
        currentParams.addRule(RelativeLayout.CENTER_VERTICAL);
        current.setLayoutParams(currentParams);
        current.setId(CURRENT);
        toolBar.addView(current);
    }

    /**
     * Square subtitles button left of the full-screen frame; enableCCBtn and disableCCBtn show it
     * or take it out of the layout.
     */
    private void createCCBtn() {
        ccBtn = new DefPadImageButton() {
            {
                Drawable drawable = getResources().getDrawable(R.drawable.vg010_subtitles);
                ((BitmapDrawable) drawable).setFilterBitmap(true);
                setImageDrawable(drawable);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.LEFT_OF, FULL_SCREEN_BTN);
                setLayoutParams(params);
                setId(CC_BTN);
                setScaleType(ImageView.ScaleType.CENTER_CROP);
                setBackgroundColor(Color.TRANSPARENT);
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toolBar.showCCSelector();
                    }
                });
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                // keep the button square
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.width = heightSize;
                layoutParams.height = heightSize;
                super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
            }
        };
        toolBar.addView(ccBtn);
    }

    /**
     * Extra time the countdown adds, to cover the end card, when the current player does not close
     * on completion. 10000 ms left plus 2 s shows 12 s. It is 0 when no provider is current.
     */
    private long getAdEndCardDurationSeconds() {
        if (currVast != null && !currVast.getPlayer().closeUponCompletion()) {
            return vgData.settings.adEndCardDurationSeconds;
        }
        return 0;
    }

    /**
     * True when the settings forbid using the gallery while an ad plays. The list and label then
     * get a dark cover, and the countdown sits below the video rather than over it.
     */
    private boolean disableVGOnAds() {
        return !vgData.settings.enableVideosWhilePlayingAd;
    }

    private void createNextVideoCountdown() {
        nextVideoCountdown = new AdInfoLayout();
    }

    /**
     * Opens the ad's click-through only when clicks are enabled and the current model has click
     * data. The next item is queued and the player flagged before the other activity starts. A bad
     * URI or launch error is swallowed.
     */
    private void videoClicked() {
        if (clickDisabled) {
            return;
        }
        if (vastModel == null) {
            return;
        }
        if (vastModel.getVideoClicks() == null) {
            return;
        }
        String clickThrough = vastModel.getVideoClicks().getClickThrough();
        try {
            Uri uri = Uri.parse(clickThrough);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Opens the link only if some installed activity resolves it.
            if (getPackageManager().resolveActivity(intent, 32) != null) {
                reportClick();
                playNext();
                mediaPlayer.nextAlreadyPlayed = true;
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    private void createCallToAction() {
        callToAction = new CallToAction();
        videoContainer.addView(callToAction);
    }

    private void createVideoClickZone() {
        clickZone = new ClickZone();
        videoContainer.addView(clickZone);
    }

    /**
     * Forces the count to 1 and then hides, which leaves the count at 0 and the spinner hidden
     * whatever the earlier balance; for example 3 becomes 1, then 0.
     */
    private void resetProgressBar() {
        progressBarShown = 1;
        hideProgressBar();
    }

    /**
     * Only the step from 0 to 1 shows the spinner; nested calls can at most darken it. For
     * example, buffering shows it with count 1, then a seek raises the count to 2 without changing
     * its look.
     */
    private void showProgressBar(final boolean darken) {
        progressBarShown++;
        Logger.debug("==950==", "show !info = " + progressBarShown);
        if (progressBarShown > 1) {
            if (darken) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.darken();
                    }
                });
            }
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.show(darken);
            }
        });
    }

    /**
     * Each call undoes one show; the spinner hides when the count drops to 0 or below.
     */
    private void hideProgressBar() {
        progressBarShown--;
        Logger.debug("==950==", "hide !info = " + progressBarShown);
        if (progressBarShown > 0) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.hide();
            }
        });
    }

    /**
     * Sizes the container to the largest 16:9 box in the available area. A landscape tablet
     * outside full screen uses 66% of each side so the list fits beside the video: 2560x1600 gives
     * 1689x1056, so the container is 1689 wide by 950 high.
     */
    private void setupLayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (isTablet() && isLandscape && !isFullScreen) {
            width = (int) (width * 0.66f);
            height = (int) (height * 0.66f);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        // Example: a 1080x1920 portrait screen has ratio 0.56, so the width stays 1080 and the
        // height becomes 607. A 2400x1080 screen has ratio 2.22, so the height stays 1080 and the
        // width becomes 1920.
        float fWidth = width;
        float fHeight = height;
        // fit a 16:9 container into the available area
        if (1.0f * fWidth / fHeight >= 1.7777778f) {
            layoutParams.height = height;
            layoutParams.width = (int) (fHeight * 1.7777778f);
        } else {
            layoutParams.width = width;
            layoutParams.height = (int) (fWidth / 1.7777778f);
        }
        // Centred only in full screen; a rule value of 0 removes the centring otherwise.
        if (isFullScreen) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        }
        videoContainer.setLayoutParams(layoutParams);
    }

    /**
     * Resetting the timestamp first cancels any setupOrientation still posted by toggleFullScreen.
     * A portrait size does not leave landscape while forced full screen is on.
     */
    private void setupOrientation() {
        lastOrientationChangeRequestTimestamp = 0;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            enterLandscape();
        } else if (!isForcedFullScreen) {
            leaveLandscape();
        }
        setupLayout();
        setupSurfaceViewGeom();
    }

    /**
     * Does nothing if already full screen. Otherwise it hides the header, label and list and moves
     * the countdown over the bottom of the video.
     */
    private void enterFullScreen() {
        if (isFullScreen) {
            return;
        }
        isFullScreen = true;
        header.setVisibility(View.GONE);
        label.setVisibility(View.GONE);
        videoList.setVisibility(View.GONE);
        nextVideoCountdown.positionAtBottomOfVC();
        reportEnterFullScreen();
    }

    private void leaveFullScreen() {
        if (!isFullScreen) {
            return;
        }
        isFullScreen = false;
        header.setVisibility(View.VISIBLE);
        label.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.VISIBLE);
        Logger.debug("==950==", "+ visible");
        nextVideoCountdown.positionUnderVC();
    }

    /**
     * Phones, and forced full screen, go full screen. A tablet that is not forced leaves full
     * screen and places the list to the right of the container, below the header.
     */
    private void enterLandscape() {
        reportEnterLandscape();
        if (!isTablet() || isForcedFullScreen) {
            enterFullScreen();
        }
        if (isTablet() && !isForcedFullScreen) {
            leaveFullScreen();
        }
        isLandscape = true;
        if (isTablet() && !isForcedFullScreen) {
            // on tablets the video list goes beside the video
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoList.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, HEADER_ID);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, VC_ID);
            videoList.setLayoutParams(layoutParams);
            rootLayout.requestLayout();
        }
    }

    /**
     * Moves the video list back below the view with id LABEL_ID and clears the side-by-side rule.
     */
    private void leaveLandscape() {
        if (!isLandscape) {
            return;
        }
        reportLeaveLandscape();
        isLandscape = false;
        leaveFullScreen();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoList.getLayoutParams();
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        layoutParams.addRule(RelativeLayout.BELOW, LABEL_ID);
        videoList.setLayoutParams(layoutParams);
        rootLayout.requestLayout();
    }

    /**
     * Returns until the player knows the video size, then letterboxes the surface inside the
     * container while keeping the video's ratio.
     */
    private void setupSurfaceViewGeom() {
        if (mediaPlayer == null) {
            return;
        }
        int videoWidth = mediaPlayer.getVideoWidth();
        if (videoWidth == 0) {
            return;
        }
        int videoHeight = mediaPlayer.getVideoHeight();
        if (videoHeight == 0) {
            return;
        }
        // Example: a 640x480 video (ratio 1.33) in a 1080x607 container (ratio 1.78) is narrower,
        // so the height stays 607 and the width becomes (int)(607 * 1.333) = 809.
        float videoRatio = videoWidth * 1.0f / videoHeight;
        int width = videoContainer.getLayoutParams().width;
        int height = videoContainer.getLayoutParams().height;
        float containerWidth = width;
        float containerHeight = height;
        Logger.debug("==950==", "setupSurfaceViewGeom");
        Logger.debug("==950==", "vw = " + videoWidth);
        Logger.debug("==950==", "vh = " + videoHeight);
        Logger.debug("==950==", "sw = " + width);
        Logger.debug("==950==", "sh = " + height);
        // letterbox the video inside the container, keeping its aspect ratio
        if (videoRatio > 1.0f * containerWidth / containerHeight) {
            height = (int) (containerWidth / videoRatio);
        } else {
            width = (int) (containerHeight * videoRatio);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        surfaceView.setLayoutParams(layoutParams);
        // Gives the surface buffer the same size as the view.
        surfaceHolder.setFixedSize(width, height);
        Logger.debug("==950==", "w = " + width);
        Logger.debug("==950==", "h = " + height);
    }

    /**
     * Switches forced full screen on or off, requests a matching orientation, then posts
     * setupOrientation. The posted call is skipped if onConfigurationChanged already ran
     * setupOrientation and cleared the timestamp.
     */
    private void toggleFullScreen() {
        lastOrientationChangeRequestTimestamp = System.currentTimeMillis();
        if (isForcedFullScreen) {
            isForcedFullScreen = false;
            enterFullScreenButton.setVisibility(View.VISIBLE);
            exitFullScreenButton.setVisibility(View.GONE);
            // Requesting the saved orientation first makes the screen rotate back; switching to
            // SENSOR right after lets it follow the device again.
            setRequestedOrientation(lastOrientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("==950==", "Leaving full screen.");
                    if (lastOrientationChangeRequestTimestamp != 0) {
                        setupOrientation();
                    }
                }
            });
        } else {
            // Saves the orientation before locking to sensor landscape, so leaving full screen can
            // return to it.
            lastOrientation = getResources().getConfiguration().orientation;
            isForcedFullScreen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            enterFullScreenButton.setVisibility(View.GONE);
            exitFullScreenButton.setVisibility(View.VISIBLE);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("==950==", "Entering full screen.");
                    if (lastOrientationChangeRequestTimestamp != 0) {
                        setupOrientation();
                    }
                }
            });
        }
    }

    /**
     * Shows play in the frame, hides the end screen and lifts the seek bar block. Posted to the UI
     * thread, so callers can be on any thread.
     */
    void enablePlayButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                replayButton.setVisibility(View.GONE);
                callToAction.hide();
                toolBar.enable();
            }
        });
    }

    /**
     * Also hides the click zone's centre play button.
     */
    void enablePauseButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                replayButton.setVisibility(View.GONE);
                callToAction.hide();
                toolBar.enable();
                clickZone.hidePlayButton();
            }
        });
    }

    /**
     * End-of-video state: closes the subtitle picker, shows replay and the call to action, and
     * blocks the seek bar.
     */
    void enableReplayButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolBar.hideCCSelector();
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                replayButton.setVisibility(View.VISIBLE);
                callToAction.show();
                toolBar.disable();
            }
        });
    }

    /**
     * Ads cannot be paused here. The play button is shown even when there is no player or it is
     * not playing, but isPaused is set only when a playing player was paused.
     */
    private void pausePlayback() {
        Logger.debug("==344==", "pausePlayback");
        if (currVast != null && currVast.disableUI()) {
            Logger.debug("==344==", "pausePlayback disabled");
            return;
        }
        enablePlayButton();
        if (mediaPlayer == null) {
            return;
        }
        if (!mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        isPaused = true;
    }

    /**
     * Returns early for providers that draw their own ad. After starting, the duration text is
     * refreshed because the duration is known only once the player is prepared.
     */
    private void resumePlayback() {
        Logger.debug("==344==", "resumePlayback");
        if (currVast != null && currVast.usingOwnPlayer()) {
            Logger.debug("==344==", "This media player no longer valid, not resuming.");
            return;
        }
        enablePauseButton();
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.start();
        duration.setText(formatInterval(mediaPlayer.getDuration()));
        showVideoControls();
        isPaused = false;
    }

    /**
     * Rounds a partial second up and formats as mm:ss, or h:mm:ss from one hour. 61500 ms gives
     * "01:02" and 3723000 gives "1:02:03". 1001 stays "00:01" because only a remainder above 1 ms
     * rounds up. Negative values show "00:00".
     */
    private static String formatInterval(long millis) {
        // round partial seconds up
        if (millis % 1000 > 1) {
            millis += 1000;
        }
        if (millis < 0) {
            millis = 0;
        }
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours)
                - TimeUnit.MINUTES.toMillis(minutes));
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Does nothing if a player exists or the surface is not valid yet; prepareVideo checks for
     * null afterwards and stops in that case.
     */
    private void createMediaPlayer() {
        if (mediaPlayer != null) {
            return;
        }
        if (!surfaceHolder.getSurface().isValid()) {
            return;
        }
        Logger.debug("==950==", "createMediaPlayer");
        mediaPlayer = new VastMediaPlayer() {};
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Binds video output to the surface; each listener set above is this activity.
        mediaPlayer.setDisplay(surfaceHolder);
    }

    /**
     * Stops the watchdog first so it cannot abort a player being released. Detaches the listeners
     * so late callbacks do not reach the activity. Marks the player finished so any progress task
     * still holding it returns early.
     */
    private void destroyMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        Logger.debug("==950==", "destroyMediaPlayer");
        stopWatchDog(mediaPlayer);
        stopPlaying();
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.setOnErrorListener(null);
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnVideoSizeChangedListener(null);
        mediaPlayer.setOnBufferingUpdateListener(null);
        mediaPlayer.setOnSeekCompleteListener(null);
        mediaPlayer.setOnInfoListener(null);
        mediaPlayer.release();
        mediaPlayer.finish();
        mediaPlayer = null;
    }

    /**
     * Saves the forced state and enters forced full screen when the settings want ads full screen,
     * then blocks back and clicks for the ad. Posted so it runs on the main thread.
     */
    private void pushFullScreenState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==1655==", "pushFullScreenState");
                if (vgData.settings.forceAdsToFullScreen) {
                    previousFullScreenState = isForcedFullScreen;
                    if (!isForcedFullScreen) {
                        toggleFullScreen();
                    }
                }
                isPlayingAd = true;
                clickDisabled = true;
            }
        });
    }

    /**
     * Leaves forced full screen only if it was off before the ad.
     */
    private void popFullScreenState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==1655==", "popFullScreenState");
                if (vgData.settings.forceAdsToFullScreen && !previousFullScreenState) {
                    toggleFullScreen();
                }
                isPlayingAd = false;
            }
        });
    }

    /**
     * Called from onPrepared. Resets the bar for the new duration, starts the progress task, and
     * seeks to the saved position of a resumed item before starting playback.
     */
    private void startPlaying() {
        if (currVast != null && currVast.usingOwnPlayer()) {
            Logger.debug("==344==", "This media player no longer valid, not starting.");
            return;
        }
        if (isFullScreen) {
            reportEnterFullScreen();
        }
        seekBar.setMax(mediaPlayer.getDuration());
        boolean seeked = false;
        setSeekBarProgress(0);
        seekBar.setSecondaryProgress(0);
        startProgressBarTimer();
        seekInProgress = false;
        if (currVast.currentPos > 0) {
            seekTo(currVast.currentPos);
            seeked = true;
        }
        resumePlayback();
        toolBar.enableTimer();
        // The impression fires only on a provider's first start, not when resuming: replay is 0,
        // so it is reported and becomes 1.
        if (currVast.replay++ == 0 && !seeked) {
            reportImpression();
        }
        // Resumed items do not count again toward ad pacing.
        if (!seeked) {
            incVideosPlayed();
        }
        // The CC button is shown only for items that list subtitles.
        if (currVast.item != null && currVast.item.subtitles != null) {
            toolBar.enableCCBtn();
        } else {
            toolBar.disableCCBtn();
        }
        currVast.onPlay();
    }

    /**
     * Ads are not counted. A paid video raises nextAd to at least one past the current count: with
     * videosPlayed 4 and nextAd 3 it becomes 5, so no ad follows a paid video directly.
     */
    private void incVideosPlayed() {
        synchronized (this) {
            if (currVast.disableUI()) {
                return;
            }
            videosPlayed++;
            Logger.debug("==948==", "videosPlayed = " + videosPlayed);
            if (currVast.item.isPaidVideo) {
                incNextAd(1);
            }
        }
    }

    /**
     * Called when an ad hands back to content. numVideosBetweenAds 3 with videosPlayed 5 gives
     * nextAd 8, and timeOutBetweenAds 60 means no ad within the next 60 seconds.
     */
    private void incAdsCompleted() {
        synchronized (this) {
            nextAd = vgData.settings.numVideosBetweenAds + videosPlayed;
            tmNextAd = System.currentTimeMillis() + vgData.settings.timeOutBetweenAds * 1000;
            Logger.debug("==948==", "nextAd                = " + nextAd);
            Logger.debug("==948==", "  numVideosBetweenAds = " + vgData.settings.numVideosBetweenAds);
        }
    }	
	/**
	 * Checks run in this order: too few videos played since start, no item, debug mode (which
	 * allows the ad), ads switched off, the time gap, a paid next item, and finally the
	 * video-count gap.
	 */
	private boolean canShowAd(VastProvider vp) {
		Logger.debug("==948==", "canShowAd skipOnStart?");
		if (videosPlayed < vgData.settings.skipOnStart) {
			return false;
		}
		Logger.debug("==948==", "No, null check?");
		if (vp == null || vp.item == null) {
			return false;
		}
		Logger.debug("==948==", "No, debug mode?");
		if (isInDebugMode) {
			return true;
		}
		Logger.debug("==948==", "Nope, let's consider constraints.");
		synchronized (this) {
			Logger.debug("==948==", "videosPlayed = " + videosPlayed);
			Logger.debug("==948==", "nextAd = " + nextAd);
			Logger.debug("==948==", "tmNextAd = " + tmNextAd);
			Logger.debug("==948==", "isPaidVideo = " + vp.item.isPaidVideo);
			Logger.debug("==948==", "!showAds?");
			if (!showAds) {
				return false;
			}
			long now = System.currentTimeMillis();
			Logger.debug("==948==", "Nope, now < tmNextAd?");
			if (now < tmNextAd) {
				return false;
			}
			Logger.debug("==948==", "Nope, vp.item.isPaidVideo?");
			if (vp.item.isPaidVideo) {
				return false;
			}
			Logger.debug("==948==", "Nope, videosPlayed < nextAd?");
			if (videosPlayed < nextAd) {
				return false;
			}
			Logger.debug("==948==", "Nope, we're good!");
			return true;
		}
	}
	
	/**
	 * Raises nextAd to videosPlayed plus incr, but never lowers it.
	 */
	private void incNextAd(int incr) {
		synchronized (this) {
			if (videosPlayed + incr > nextAd) {
				nextAd = videosPlayed + incr;
			}
		}
	}

	/**
	 * Stops the player if it is playing, and cancels the progress task.
	 */
	private void stopPlaying() {
		if (mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		stopProgressBarTimer();
	}
	
	/**
	 * Applies only to ads whose click was disabled. With a threshold of 75, a position of 74%
	 * keeps clicks blocked and 75% unblocks them.
	 */
	private void enableClickMaybe(final int pos) {
		if (!clickDisabled) {
			return;
		}
		if (!currVast.disableUI()) {
			return;
		}
		if (pos < vgData.settings.percentageToEnableClick) {
			return;
		}
		clickDisabled = false;
	}

	/**
	 * Fires at most one quartile event per call, once the percentage reaches 25 times the next
	 * quartile number, so a jump past several thresholds fires them on successive ticks. Quartile
	 * 4 is completion at 100%, supplied by onCompletion passing the duration. After it the counter
	 * is 5, and 125% is never reached.
	 */
	private void checkQuartiles(final int currentPosition) {
		if (mediaPlayer == null) {
			return;
		}
		final int duration = mediaPlayer.getDuration();
		if (duration == 0) {
			return;
		}
		// Integer percentage; 5000 ms of 20000 gives 25, which fires the first quartile when
		// quartile is 1.
		final int currentPosPercent = (currentPosition * 100)/duration;
		
		enableClickMaybe(currentPosPercent);
		
		if (currentPosPercent < currVast.quartile * 25) {
			return;
		}
		
		switch (currVast.quartile) {
			case 0:
				reportStart();
				break;
			case 1:
				reportFirstQuartile();
				break;
			case 2:
				reportSecondQuartile();
				break;
			case 3:
				reportThirdQuartile();
				break;
			case 4:
				reportCompletion();
				break;
		}
		Logger.debug("==990==", "quartile = " + currVast.quartile);
		currVast.quartile++;
	}
	
	/**
	 * Every 250 ms, posts one tick to the main thread. The player is captured when the task is
	 * created, so after that player is replaced or released, its task's ticks return early through
	 * isFinished.
	 */
	private void startProgressBarTimer() {
		progressBarTimer = timer.scheduleAtFixedRate(new Runnable() {
			private static final int MAX_VIDEO_TRACKING_POINTS = 20;
			private int step;
			// Captured at scheduling time; later ticks keep referring to this player even after
			// mediaPlayer changes.
			VastMediaPlayer mp = mediaPlayer;
			private LinkedList<Integer> videoProgressTracker = new LinkedList<Integer>();
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (mp == null) {
								return;
							}
							if (mp.isFinished()) {
								return;
							}
							if (mp.isPlaying()) {
								if (currVast != null) {
									currVast.currentPos = mp.getCurrentPosition();
									setSeekBarProgress(currVast.currentPos);
								}
							}
							// A drag or a parked seek skips everything after the position update.
							if (isTrackingTouch) {
								return;
							}
							if (lastSeek != 0) {
								return;
							}
							// The end of a seek or of buffering sets the flag, so the stall
							// samples start again from fresh positions.
							if (mp.clearVideoTrackingPoints()) {
								videoProgressTracker.clear();
							}
							
							// The first positive position of this player resets the spinner and
							// allows subtitles.
							if (currVast != null) {
								mp.hideProgressBarMaybe(currVast.currentPos);
							}
							if (mp.isPlaying()) {
								if (currVast != null) {
									checkQuartiles(currVast.currentPos);
									Logger.debug("==993==", "videoProgressTracker = " + String.valueOf(videoProgressTracker));
									// playback is stuck if the position hasn't moved over all tracked points
									if (videoProgressTracker.size() == MAX_VIDEO_TRACKING_POINTS) {
										// 20 samples taken 250 ms apart cover about 5 s of playing
										// without buffering or seeking. If the oldest sample
										// equals the newest, the position has not moved and the
										// next item is played.
										int head = videoProgressTracker.removeFirst();
										int tail = videoProgressTracker.getLast();
										if (tail == head) {
											playNext();
											return;
										}
									}
									Logger.debug("==993==", "isBufferingOrSeeking = " + mp.isBufferingOrSeeking());
									if (mp.isBufferingOrSeeking()) {
										videoProgressTracker.clear();
									} else {
										videoProgressTracker.addLast(currVast.currentPos);
									}
								}
							}
							// Every 12th tick, about every 3 s, checks the connection.
							step++;
							if (step % 12 == 0) {
								checkNetConn();
								loadAdMaybe();
							}
						} catch (IllegalStateException e) {
							// The player may throw when it is in a state these calls do not allow;
							// the tick is then logged and skipped.
							Logger.debug("==950==", "" + e, e);
						}
					}
				});
			}
		}, 0, 250, TimeUnit.MILLISECONDS);
	}
	
	private void stopProgressBarTimer() {
		if (progressBarTimer == null) {
			return;
		}
		progressBarTimer.cancel(false);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug("==950==", "surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Logger.debug("==950==", "surfaceChanged");
		Logger.debug("==950==", "w = " + w);
		Logger.debug("==950==", "h = " + h);
	}

	/**
	 * Without a surface the player cannot render, so it is released here; createMediaPlayer needs
	 * a valid surface to make a new one.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug("==950==", "surfaceDestroyed");
		destroyMediaPlayer();
	}

	/**
	 * Posts the final position and the completion quartile to the main thread, then shows the end
	 * screen directly. For ads, the provider's onCompletion informs the ad SDK and callToAction
	 * does nothing.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		Logger.debug("==950==", "onCompletion");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int currentPosition = mediaPlayer.getDuration();
				setSeekBarProgress(currentPosition);
				checkQuartiles(currentPosition);
				currVast.onCompletion();
			}
		});
		callToAction();
	}
	
	private void callToAction() {
		if (currVast.disableUI()) {
			return;
		}
		enableReplayButton();
		toolBar.show(false);
	}

	/**
	 * Besides the bar, updates the elapsed text, the countdown with the time left, and the
	 * subtitle for this position.
	 */
	private void setSeekBarProgress(int currentPosition) {
		if (mediaPlayer == null) {
			return;
		}
		if (!isTrackingTouch) {
			seekBar.setProgress(currentPosition);
		}
		current.setText(formatInterval(currentPosition));
		nextVideoCountdown.setTime(mediaPlayer.getDuration() - currentPosition);
		setSubtitle(currentPosition);
	}

	private void createSubtitles() {
		subFrame = new SubtitleFrame();
		videoContainer.addView(subFrame);
	}
	
	/**
	 * Scans cues in list order and stops at the first that starts after the position, so cues are
	 * expected in ascending start order. With cues [1000, 3000) and [4000, 6000), position 3500
	 * matches no cue and the empty list is shown.
	 */
	private void setSubtitle(final int currentPosition) {
		Logger.debug("==963==", "pos = " + currentPosition);
		if (currVast.subtitles == null) {
			return;
		}
		CCManager.SubtitleElt elt = null;
		for (CCManager.SubtitleElt subtitle : currVast.subtitles) {
			if (subtitle.tmStart <= currentPosition) {
				if (subtitle.tmEnd > currentPosition) {
					elt = subtitle;
					break;
				}
			} else {
				break;
			}
		}
		displaySubtitle(elt == null? emptySubtitle : elt.text);
	}

	/**
	 * Lists are compared by reference, so the same cue, or emptySubtitle, on each tick causes no
	 * view update.
	 */
	private void displaySubtitle(final List<String> text) {
		if (currVast.currSubtitle == text) {
			return;
		}
		Logger.debug("==963==", "text = " + text);
		currVast.currSubtitle = text;
		subFrame.setText(text);
	}

	/**
	 * Always returns true, so MediaPlayer does not also call onCompletion for the error.
	 */
	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		Logger.debug("==950==", "onError");
		Logger.debug("==950==", "what = " + what);
		Logger.debug("==950==", "extra = " + extra);
		final VastMediaPlayer mp = (VastMediaPlayer) mediaPlayer;
		Logger.debug("==950==", "errorCount = " + mp.errorCount);
		// Errors from a player that has already been replaced are ignored.
		if (mediaPlayer != this.mediaPlayer) {
			Logger.debug("==950==", "onError for a previous MediaPlayer, ignoring.");
			return true;
		}

		// For content, a timed-out error restarts through play instead of skipping the item.
		if (!currVast.disableUI()) {
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
				resume();
				return true;
			}
		}

		// Only the first error of each player is handled, so the item is reported and skipped
		// once.
		if (mp.errorCount++ > 0) {
			return true;
		}
		currVast.onError();
		reportError();
		
		reportErrorToGA("media player error while playing " + 
				(currVast.disableUI()? "an ad" : (currVast.item == null || currVast.item.title == null)? "an unknown video" : currVast.item.title));
		playNext();
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
		Logger.debug("==950==", "onVideoSizeChanged");
		Logger.debug("==950==", "w = " + w);
		Logger.debug("==950==", "h = " + h);
		setupSurfaceViewGeom();
	}

	/**
	 * Stops the watchdog and marks the player prepared so getDuration returns the real value, then
	 * starts playback.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Logger.debug("==950==", "onPrepared");
		VastMediaPlayer mp = (VastMediaPlayer) mediaPlayer;
		stopWatchDog(mp);
		mp.isPrepared = true;
		startPlaying();
	}

	/**
	 * Buffered amount on the bar: 40% of a 120000 ms video gives a secondary progress of 48000.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		seekBar.setSecondaryProgress((int) (percent / 100.0f * mp.getDuration()));
	}

	/**
	 * Each completed seek lowers the player's seek count and releases the spinner that seekTo
	 * showed.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		Logger.debug("==950==", "onSeekComplete");
		((VastMediaPlayer)mediaPlayer).decSeekCnt();
		seekDone();
	}

	/**
	 * The buffering flag pairs start and end events, so repeated starts show the spinner once and
	 * an end without a start hides nothing. Returning false reports the event as not handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		Logger.debug("==950==", "onInfo");
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Logger.debug("==950==", "+ buffering");
				VastMediaPlayer mp = (VastMediaPlayer) mediaPlayer;
				if (!mp.isBuffering()) {
					mp.setBuffering(true);
					showProgressBar(false);
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				Logger.debug("==950==", "- buffering");
				mp = (VastMediaPlayer) mediaPlayer;
				if (mp.isBuffering()) {
					mp.setBuffering(false);
					hideProgressBar();
				}
				break;
		}
		return false;
	}

	private void startWatchDog(VastMediaPlayer mediaPlayer) {
		mediaPlayer.startWatchDog();
	}

	private void stopWatchDog(VastMediaPlayer mediaPlayer) {
		mediaPlayer.stopWatchDog();
	}

	/**
	 * Issues one seek at a time. A request made while one is running only replaces the parked
	 * target, so the latest target wins: a drag sending 1000, 2000 and 3000 seeks to 1000 first,
	 * then to 3000 when that seek completes.
	 */
	private void seekTo(int progress) {
		MediaPlayer mediaPlayer = this.mediaPlayer;
		if (mediaPlayer == null) {
			return;
		}
		// 0 is lastSeek's value for "no parked seek", so a seek to the start becomes 1 ms.
		if (progress == 0) {
			progress = 1;
		}
		setSeekBarProgress(progress);
		if (seekInProgress) {
			lastSeek = progress;
			return;
		}
		
		Logger.debug("==950==", "seekTo = " + progress);
		lastSeek = 0;
		seekInProgress = true;

		showProgressBar(false);
		((VastMediaPlayer)mediaPlayer).incSeekCnt();
		mediaPlayer.seekTo(progress);
	}

	/**
	 * A target parked during a drag is issued by onStopTrackingTouch instead, once the finger
	 * lifts.
	 */
	private void seekDone() {
		hideProgressBar();
		seekInProgress = false;
		if (!isTrackingTouch) {
			if (lastSeek != 0) {
				seekTo(lastSeek);
			}
		}
		Logger.debug("==950==", "seekDone");
	}

	/**
	 * Only user drags seek; progress the code sets itself is ignored here.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) {
			return;
		}
		seekTo(progress);
	}

	/**
	 * Shows the pressed thumb and stops the toolbar from hiding during the drag.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isTrackingTouch = true;
		seekBar.setThumb(currSeekBarThumb = seekBarProgressPressedBtn);
		toolBar.disableTimer();
	}

	/**
	 * Sends the last target parked during the drag, if any, and restarts the hide timer.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekBar.setThumb(currSeekBarThumb = seekBarProgressBtn);
		isTrackingTouch = false;
		if (lastSeek != 0) {
			seekTo(lastSeek);
		}
		toolBar.enableTimer();
	}

	/**
	 * Restarts playback of the checked item through play.
	 */
	private void resume() {
		play();
	}

	private void hideVideoControls() {
		toolBar.hide();
		nextVideoCountdown.hide();
	}
	
	/**
	 * Ads show the countdown strip; content shows the toolbar.
	 */
	private void showVideoControls() {
		if (currVast.disableUI()) {
			nextVideoCountdown.show();
		} else {
			toolBar.show();
		}
	}
	
	/**
	 * Picks the next provider to start and hands it to its onStart, which runs setupVastPlayer
	 * when ready. An ad is taken only ahead of a fresh queue entry that canShowAd allows, and that
	 * entry stays queued to play after the ad. Otherwise the head is dequeued and the next ad is
	 * fetched.
	 */
	private void playQEntry() {
		Logger.debug("==950==", "playQ to play = " + playQ);
		if (playQ.isEmpty()) {
			return;
		}
		
		// holder so the provider can be reached from the callback below
		final class VpHolder {
			VastProvider vp;
		}
		final VpHolder holder = new VpHolder();
		
		// If the available ad is already the pending provider, it is being started, so it is not
		// started again.
		if (pendingVast != null) {
			if (pendingVast == availableAd) {
				Logger.debug("==344==", "Not restarting the current ad!");
				return;
			}
		}
		
		// availableAd is not cleared here; it stays set until the ad hands back to content.
		if (availableAd != null && playQ.peek().currentPos == 0 && canShowAd(playQ.peek())) {
			holder.vp = availableAd;
			disableUI();
		} else {		
			holder.vp = playQ.removeFirst();
			enableUI();
			fetchNextAd();
		}
		pendingVast = holder.vp;
		Logger.debug("==344==", "playQEntry considering " + holder.vp);
		
		enablePauseButton();
		// The darkened spinner covers the video while the next item loads.
		showProgressBar(true);

		hideVideoControls();
		
		// The old player is only paused here; prepareVideo releases it later.
		MediaPlayer mediaPlayer = this.mediaPlayer;
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			// For an instream ad, onStart waits for the ad's media URL before the runnable runs;
			// for other providers it runs at once.
			holder.vp.onStart(new Runnable() {
				@Override
				public void run() {
					holder.vp.setupVastPlayer(O7VASTActivity2.this);
				}
			});
		} catch (Exception e) {
			Logger.debug("==950==", "" + e, e);
		}
	}
	
	private void play() {
		play(false);
	}
	
	/**
	 * User taps are ignored while an unskippable ad plays.
	 */
	private void playOnClick() {
		if (currVast != null) {
			if (!currVast.canSkip()) {
				return;
			}
		}
		play(true);
	}

	/**
	 * With the default of 30 s, a provider stopped 20 s ago is still valid and one stopped 40 s
	 * ago is not.
	 */
	private boolean isStillValid(VastProvider vp) {
		return System.currentTimeMillis() - vp.tmStopped < (vgData.settings.adResumeValidSeconds * 1000L);
	}

	/**
	 * True when nothing is starting, or when what was starting has become current.
	 */
	private boolean canSwitch() {
		return pendingVast == null || pendingVast == currVast;
	}
	
	/**
	 * Queues the checked row and starts the queue head. The list is covered while this runs and
	 * uncovered at the end, unless an ad is pending.
	 */
	private void play(boolean userTap) {
		Logger.debug("==950==", "play");
		if (!canSwitch()) {
			return;
		}
		
		disableVideoList();
		showProgressBar(false);
		try {
			Logger.debug("==950==", "+ playQ on add = " + playQ);
			int currPos = listView.getCheckedItemPosition();
			Logger.debug("==950==", "currPos = " + currPos);
			VastProvider vp = playList.get(currPos);
			
			// A tap on the item already playing, or already queued, does nothing.
			if (userTap) {
				if (vp == currVast) {
					return;
				}
				for (VastProvider q : playQ) {
					if (q == vp) {
						return;
					}
				}
			}
				
			// The checked item joins the queue only if the queue is empty or holds a single ad, so
			// an ad at the head is followed by the chosen video.
			if (playQ.isEmpty() || (playQ.size() == 1 && playQ.get(0).disableUI())) {
				if (!playQ.contains(vp)) {
					playQ.add(vp);
				}
			}
			Logger.debug("==344==", "playQ = " + playQ);
			// The label shows the checked item's title even when an ad plays first.
			label.setText(vp.item.title);
			if (vp.currentPos == 0) {
				reportVideoStart(vp);
			}
			playQEntry();
			Logger.debug("==950==", "- playQ on add = " + playQ);
		} finally {
			// Balances the showProgressBar call above.
			hideProgressBar();
			if (!pendingVast.disableUI()) {
				enableVideoList();
			}
		}
	}
	
	/**
	 * The row after the checked one, wrapping to row 0 after the last.
	 */
	private String getNextTitle() {
		int nextPos = listView.getCheckedItemPosition() + 1;
		if (nextPos >= playList.size()) {
			nextPos = 0;
		}
		return playList.get(nextPos).item.title;
	}
	
	private VastProvider getNextVastProvider() {
		int nextPos = listView.getCheckedItemPosition() + 1;
		if (nextPos >= playList.size()) {
			nextPos = 0;
		}
		return playList.get(nextPos);
	}
	
	/**
	 * Fast connection as judged by the Connectivity helper; checked before advancing and every 3 s
	 * during playback.
	 */
	private boolean isLinkOK() {
		return Connectivity.isConnectedFast(this);
	}

	private void checkNetConn() {
		Logger.debug("==944==", "checkNetConn");
		if (!isLinkOK()) {
			finishWithNoConnection();
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled; its button finishes the activity.
	 */
	private void finishWithNoConnection() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(O7VASTActivity2.this)
				.setMessage(getResources().getString(R.string.no_internet_connection))
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
			}
		});
	}

	private void loadAdMaybe() {
		Logger.debug("==944==", "loadAdMaybe");
	}

	/**
	 * Without a connection the activity ends instead. Otherwise, on the main thread, a non-empty
	 * queue plays first; if the queue is empty, the next row (wrapping to 0) is checked, scrolled
	 * to and played.
	 */
	private void playNext() {
		if (!isLinkOK()) {
			finishWithNoConnection();
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!playQ.isEmpty()) {
					play();
					return;
				}
				int nextPos = listView.getCheckedItemPosition() + 1;
				if (nextPos >= playList.size()) {
					nextPos = 0;
				}
				listView.setItemChecked(nextPos, true);
				listView.smoothScrollToPosition(nextPos);
				play();
			}
		});
	}

	/**
	 * Static check that the gallery data has been downloaded with settings and at least one video.
	 */
	public static boolean isValid() {
		Logger.debug("==921==", "isValid?");
		if (vgData == null) {
			Logger.debug("==921==", "nope, vgData == null");
			return false;
		}
		if (vgData.settings == null) {
			Logger.debug("==921==", "nope, vgData.settings == null");
			return false;
		}
		if (vgData.videoCharts == null) {
			Logger.debug("==921==", "nope, vgData.videoCharts == null");
			return false;
		}
		if (vgData.videoCharts.videos == null) {
			Logger.debug("==921==", "nope, vgData.videoCharts.videos == null");
			return false;
		}
		if (vgData.videoCharts.videos.isEmpty()) {
			Logger.debug("==921==", "nope, vgData.videoCharts.videos.isEmpty == true");
			return false;
		}
		return true;
	}

	/**
	 * Reads the first gallery item, so isValid should be true before this is called.
	 */
	public static boolean havePaidAd() {
		return vgData.videoCharts.videos.get(0).isPaidVideo;
	}
	
	/**
	 * Throws until initVG has created the shared objects. The wait passed on is
	 * galleryChoiceWaitTimeSeconds from the settings.
	 */
	public static boolean fetchAd() {
		if (adQManager == null) {
			throw new IllegalStateException("AdQManager wasn't initialised.");
		}
		if (jsonResponse == null) {
			throw new IllegalStateException("Grid response invalid.");
		}
		if (adManager == null) {
			throw new IllegalStateException("AdManager wasn't initialised.");
		}
		return adQManager.fetchAd(vgData.settings.galleryChoiceWaitTimeSeconds);
	}

	/**
	 * Example: precacheVideos false in debug mode with smartPrecache false gives true;
	 * smartPrecache true gives false in every case.
	 */
	private static boolean precacheAds() {
		return (vgData.settings.precacheVideos || isInDebugMode) && !vgData.settings.smartPrecache;
	}
    public static boolean forceOldVG() {
        return vgData.v2Fallback;
    }

    /**
     * Switches playback to the provider. A provider that draws its own ad becomes current without
     * a player. Any other gets a new MediaPlayer each time, loaded with the model's picked media
     * file and prepared asynchronously, which leads to onPrepared.
     */
    private void prepareVideo(VastProvider _vastProvider) {
        // The previous provider is stopped and rewound when another takes over, so it starts from
        // the beginning next time.
        if (currVast != null && currVast != _vastProvider) {
            currVast.stopPlaying();
            currVast.currentPos = 0;
        }

        if (_vastProvider.usingOwnPlayer()) {
            currVast = _vastProvider;
            pendingVast = currVast;
            return;
        }

        vastModel = _vastProvider.getPlayer().getVastModel();

        String mediaFile = vastModel.getPickedMediaFileURL();
        try {
            destroyMediaPlayer();
            createMediaPlayer();
            // No player could be made because the surface is not valid; currVast stays as it was.
            if (mediaPlayer == null) {
                return;
            }
            // If this throws, the provider becomes current, reports the error and playback moves
            // on to the next item, since the old player was already destroyed.
            mediaPlayer.setDataSource(mediaFile);
            // The watchdog starts before preparing, so a preparation that never completes calls
            // abort after watchDogLimitSeconds.
            startWatchDog(mediaPlayer);
            currVast = _vastProvider;
            pendingVast = currVast;
            Logger.debug("==344==", "currVast = " + currVast);
            // Subtitles of the previous run are dropped and the CC choices are rebuilt for this
            // provider.
            currVast.subtitles = null;
            if (toolBar.ccList != null) {
                toolBar.ccList.reset();
            }
            // Ads never show subtitles; content loads the stored preferred language.
            if (currVast.disableUI()) {
                ccManager.disableSubtitles(currVast);
            } else {
                ccManager.getPreferredSubtitles(currVast);
            }
            // Resets stats only for a fresh start; a resumed provider keeps its quartile and
            // replay counts.
            currVast.initStats();
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.debug("==950==", "" + e, e);
            currVast = _vastProvider;
            pendingVast = currVast;
            // As after a player error, an ad's SDK is told so that it gives way to the content.
            currVast.onError();
            playNext();
        }
    }

    /**
     * Builds a content provider from the raw template, replacing every "VIDEOURL" placeholder with
     * the item's fallback video URL. disableUI is false, so the provider counts as content.
     */
    private VastProvider makeTemplate(final VGData.Item _item) {
        VastProvider template = new ResourceVastProvider(R.raw.template, false) {
            {
                this.item = _item;
            }

            @Override
            String getVastAsString() {
                String s = super.getVastAsString();
                s = s.replace("VIDEOURL", item.vimeoFallbackUrl);
                return s;
            }
        };
        return template;
    }

    /**
     * Leaves an empty playlist when the data, its settings or its video list is missing.
     */
    private void setupPlayList() {
        playList = new ArrayList<VastProvider>();
        if (vgData == null) {
            return;
        }
        if (vgData.settings == null) {
            return;
        }
        if (vgData.videoCharts == null) {
            return;
        }

        // With timeOutBeforeFirstAd 30, no ad plays before 30000 ms from now.
        tmNextAd = System.currentTimeMillis() + vgData.settings.timeOutBeforeFirstAd * 1000;
        for (VGData.Item item : vgData.videoCharts.videos) {
            // With ads off, paid items are left out, and list rows and playlist positions still
            // match because the list is filled from this playlist.
            if (item.isPaidVideo && !showAds) {
                continue;
            }

            VastProvider template = makeTemplate(item);
            playList.add(template);
        }
    }

    private String getVideoType() {
        return (currVast == null || currVast.item == null || currVast.item.videoType == null) ? "Unknown" : currVast.item.videoType;
    }

    private void reportVideoStart(final VastProvider vastprovider) {
    }

    /**
     * Sent for the first quartile step, at 0%, together with creativeView.
     */
    private void reportStart() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }

        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.creativeView));
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.start));
    }

    private void reportFirstQuartile() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }

        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.firstQuartile));
    }

    private void reportSecondQuartile() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.midpoint));
    }

    private void reportThirdQuartile() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.thirdQuartile));
    }

    private void reportCompletion() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.complete));
    }

    private void reportPause() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.pause));
    }

    private void reportResume() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.resume));
    }

    private void reportEnterFullScreen() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }

        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.fullscreen));
    }

    private void reportClose() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.close));
    }

    /**
     * Impression URLs are read from their own list, so the tracking-map null check does not apply.
     */
    private void reportImpression() {
        if (vastModel == null) {
            return;
        }

        fireUrls(vastModel.getImpressions());
    }

    private void reportError() {
        if (vastModel == null) {
            return;
        }
        List<String> urls = vastModel.getErrorUrl();
        fireUrls(urls);
    }

    /**
     * Click tracking expects video clicks to exist; videoClicked checks that before calling.
     */
    private void reportClick() {
        if (vastModel == null) {
            return;
        }

        fireUrls(vastModel.getVideoClicks().getClickTracking());
    }

    /**
     * Sends each URL through HttpTools only while the current provider is an ad, so content played
     * through the template sends nothing.
     */
    private void fireUrls(List<String> urls) {
        if (urls == null) {
            return;
        }

        if (currVast == null) {
            return;
        }

        if (!currVast.disableUI()) {
            return;
        }

        Logger.debug("==990==", "fireUrls = " + urls);
        for (String url : urls) {
            HttpTools.httpGetURL(url);
        }
    }

    /**
     * Runs on the gallery data thread after any download already queued, and fetches only when
     * precacheAds allows.
     */
    public static void precacheAd() {
        vgDataPool.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==921==", "+ precacheAd");
                boolean isNewConfig = precacheAds();
                if (isNewConfig) {
                    fetchAd();
                }
                Logger.debug("==921==", "- precacheAd");
            }
        });
    }

    /**
     * Asks the ad manager whether the over-13 ad positions may be used; any exception, such as a
     * missing callback, counts as not allowed.
     */
    private boolean isAllowedByAgeGate() {
        try {
            AdManager.getAdManagerCallback().getAdManager();
            return AdManager.canUseOver13AdPositions();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Static and shared by all instances; null turns event logging off.
     */
    public static void setEventTracker(EventTracker eventTracker) {
        O7VASTActivity2.eventTracker = eventTracker;
    }

    /**
     * Loads subtitle files. A disk cache keyed by the URL's MD5 is tried first; otherwise one
     * background thread downloads the file. Parsed cues go to the provider, which keeps them only
     * if they were requested after its last cancel.
     */
    private class CCManager {
        private ExecutorService downloadPool = Executors.newFixedThreadPool(1);
        /**
         * Subtitle files live in their own cache folder, separate from the thumbnails.
         */
        private Cache cache = new Cache("com.ixtenix.vastvg.cc");
        /**
         * Drops a second download of a URL that is already being downloaded.
         */
        private GateKeeper<String> gk = new GateKeeper<String>();

        /**
         * One cue. index stays -1 until the number line has been read; times are in milliseconds.
         */
        class SubtitleElt {
            int index = -1;
            List<String> text = new ArrayList<String>();
            long tmStart;
            long tmEnd;

            public String toString() {
                return "\n{[" + index + "] <" + tmStart + "," + tmEnd + "> " + text.toString() + "}\n";
            }
        }

        /**
         * Stops the download thread when the manager is garbage collected.
         */
        @Override
        protected void finalize() {
            downloadPool.shutdownNow();
        }

        /**
         * Marking the cancel makes any download already running for this provider discard its
         * result.
         */
        private void disableSubtitles(VastProvider _vp) {
            _vp.subtitles = null;
            _vp.currSubtitle = null;
            displaySubtitle(emptySubtitle);
            _vp.markSubCancel();
        }

        /**
         * Starts loading the stored preferred language. getCCPref returns null when none is
         * stored; if the subtitle map has no entry for that key, getSubtitles turns subtitles off.
         */
        private void getPreferredSubtitles(VastProvider _vp) {
            if (_vp.item == null || _vp.item.subtitles == null) {
                disableSubtitles(_vp);
                return;
            }

            String pref = toolBar.getCCPref();
            if (getSubtitles(pref, _vp)) {
                reportCCOn();
            }
        }

        /**
         * Returns true when cues were loaded from the cache or a download was queued, and false
         * when this language has no URL. A cache hit is parsed on the calling thread.
         */
        private boolean getSubtitles(String _pref, VastProvider _vp) {
            if (_vp.item == null) {
                return false;
            }

            if (_vp.item.subtitles == null) {
                return false;
            }

            final String url = _vp.item.subtitles.get(_pref);

            Logger.debug("==963==", "subtitles url = " + url);
            if (url == null) {
                disableSubtitles(_vp);
                return false;
            }

            final VastProvider vp = _vp;
            vp.markSubGet();
            byte[] cc = cache.get(url);
            if (cc != null) {
                setupSubtitles(cc, vp);
                return true;
            }

            downloadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // A second request for the same URL while the first is still downloading
                    // returns here and is not retried.
                    if (!gk.enter(url)) {
                        return;
                    }
                    try {
                        downloadSubtitle(url, vp);
                    } finally {
                        gk.exit(url);
                    }
                }
            });
            return true;
        }

        /**
         * Only a 200 response with a body is read; its bytes are cached before they are parsed.
         */
        private void downloadSubtitle(String _url, VastProvider _vp) {
            MyHttpResponse response = null;
            try {
                response = RESTClient.getResponse(_url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), null, null);
                Logger.debug("==800==", "statusLine = " + response.getResponseCode());
                if (response.getResponseCode() != 200) {
                    return;
                }

                if (response.getResponse() == null) {
                    return;
                }

                ByteArrayOutputStream bos = null;
                try {
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16 * 1024];
                    InputStream is = response.getResponse();
                    for (; ; ) {
                        int n = is.read(buffer, 0, buffer.length);
                        if (n == -1) {
                            break;
                        }
                        bos.write(buffer, 0, n);
                    }
                    cache.put(_url, bos.toByteArray());
                    setupSubtitles(bos.toByteArray(), _vp);
                } finally {
                    bos.close();
                }
            } catch (Exception e) {
                Logger.debug("==950==", "" + e, e);
            } finally {
                if (response != null) {
                    response.closeConnection();
                }
            }
        }

        // Parses SRT data: an index line, a time line, text lines, and an empty line closing each entry.
        private void setupSubtitles(byte[] _bytes, VastProvider _vp) {
            List<SubtitleElt> subtitles = new ArrayList<SubtitleElt>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_bytes)));
            SubtitleElt elt = new SubtitleElt();
            try {
                for (; ; ) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    // A blank line closes the cue being built, so only cues followed by a blank
                    // line are kept.
                    if (TextUtils.isEmpty(line)) {
                        subtitles.add(elt);
                        elt = new SubtitleElt();
                        continue;
                    }

                    // The first line of a cue is its number. A line that does not parse gives 0
                    // and is still consumed as the number.
                    if (elt.index < 0) {
                        try {
                            elt.index = Integer.parseInt(line);
                        } catch (Exception e) {
                            elt.index = 0;
                        }
                        continue;
                    }

                    // A line matching the time pattern sets both times; any other line is cue
                    // text.
                    Matcher m = time.matcher(line);
                    if (m.find()) {
                        long tmStart = 0;
                        // Example: "00:01:02,500 --> 00:01:04,000" gives a start of 62500 ms and
                        // an end of 64000 ms.
                        tmStart += 1000 * Integer.parseInt(m.group(1)) * 60 * 60;
                        tmStart += 1000 * Integer.parseInt(m.group(2)) * 60;
                        tmStart += 1000 * Integer.parseInt(m.group(3));
                        tmStart += 1 * Integer.parseInt(m.group(4));
                        elt.tmStart = tmStart;
                        long tmEnd = 0;
                        tmEnd += 1000 * Integer.parseInt(m.group(5)) * 60 * 60;
                        tmEnd += 1000 * Integer.parseInt(m.group(6)) * 60;
                        tmEnd += 1000 * Integer.parseInt(m.group(7));
                        tmEnd += 1 * Integer.parseInt(m.group(8));
                        elt.tmEnd = tmEnd;
                        continue;
                    }

                    elt.text.add(line);
                }
            } catch (IOException e) {
                Logger.error("==100==", "" + e, e);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.error("==100==", "" + e, e);
                }
            }
            // The provider applies the list on the main thread.
            _vp.setupSubtitles(subtitles);
        }

        /**
         * Each time needs exactly two digits for hours, minutes and seconds, and three for
         * milliseconds.
         */
        Pattern time = Pattern.compile("(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d) --> (\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)");
    }

    // Lets only one download per key run at a time.
    private class GateKeeper<T> {
        /**
         * Keys currently inside, guarded by lock; cond is signalled whenever a key leaves.
         */
        private Set<T> currentDownloads = new HashSet<T>();
        private Lock lock;
        private Condition cond;

        {
            lock = new ReentrantLock();
            cond = lock.newCondition();
        }

        /**
         * Non-blocking: returns false at once if the key is already inside.
         */
        private boolean enter(T _t) {
            lock.lock();
            try {
                if (currentDownloads.contains(_t)) {
                    return false;
                }
                currentDownloads.add(_t);
                return true;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Wakes every waiter in enterWhenFree so each can check its own key.
         */
        private void exit(T _t) {
            lock.lock();
            try {
                currentDownloads.remove(_t);
                cond.signalAll();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Blocking: waits until the key is free, then claims it. Returns false if interrupted,
         * without claiming the key.
         */
        private boolean enterWhenFree(T _t) {
            lock.lock();
            try {
                while (currentDownloads.contains(_t)) {
                    cond.await();
                }
                currentDownloads.add(_t);
                return true;
            } catch (InterruptedException e) {
                return false;
            } finally {
                lock.unlock();
            }
        }
    }

    private void reportEnterLandscape() {
    }

    private void reportLeaveLandscape() {
    }

    private void reportVGPause() {
    }

    private void reportVGResume() {
    }

    private void reportCCOff() {
    }

    private void reportCCOn() {
    }

    public static void reportVGButtonImpression() {
    }

    public static void reportWaitCancelled() {
    }

    private void reportPromoClick(VastProvider _vp) {
    }

    public static void reportVGButtonClick(String _installTargetID) {
    }

    public static void reportYTRedirect() {
    }

    public static void reportVGRedirect() {
    }

    private static void reportErrorToGA(String _msg) {
    }

    /**
     * Files under the app's cache folder, named by the MD5 of the key. Every failure is logged and
     * get returns null, so callers treat an error like a miss.
     */
    class Cache {
        File cacheDir;

        Cache(String _dirName) {
            try {
                // mkdirs also returns quietly when the folder already exists; isValid checks the
                // folder before each use.
                cacheDir = new File(getCacheDir(), _dirName);
                Logger.debug("==970==", "cacheDir = " + cacheDir);
                cacheDir.mkdirs();
            } catch (Exception e) {
                Logger.debug("==970==", "" + e, e);
            }
        }

        boolean isValid() {
            if (cacheDir == null) {
                return false;
            }

            if (!cacheDir.exists()) {
                return false;
            }


            if (!cacheDir.isDirectory()) {
                return false;
            }
            return true;
        }

        private OutputStream getOutputStream(String _name) throws IOException {
            if (!isValid()) {
                throw new IOException("Invalid cache");
            }
            return new FileOutputStream(new File(cacheDir, _name));
        }

        private InputStream getInputStream(String _name) throws IOException {
            if (!isValid()) {
                throw new IOException("Invalid cache");
            }
            return new FileInputStream(new File(cacheDir, _name));
        }

        private void writeStream(OutputStream os, byte[] _data) throws IOException {
            FileCopyUtils.copy(_data, os);
        }

        private byte[] readStream(InputStream is) throws IOException {
            return FileCopyUtils.copyToByteArray(is);
        }

        // Hex MD5 of the name, used as the cache file name.
        private String md5(String _s) {
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.reset();
                m.update(_s.getBytes("UTF-8"));
                byte[] digest = m.digest();
                StringBuffer ret = new StringBuffer();
                // Each byte is masked to 0..255 and written as two hex digits, e.g. 0x0a as "0a",
                // giving 32 characters in all.
                for (int i = 0; i < digest.length; i++) {
                    String b = Integer.toHexString(0xff & digest[i]);
                    if (b.length() == 1) {
                        ret.append('0');
                    }
                    ret.append(b);
                }
                return ret.toString();
            } catch (Exception e) {
                // Both MD5 and UTF-8 are standard on Java and Android, so this is not reached in
                // normal use.
                throw new RuntimeException();
            }
        }

        /**
         * Write errors are only logged.
         */
        void put(String _name, byte[] _data) {
            String key = md5(_name);
            Logger.debug("==970==", "name = " + _name);
            Logger.debug("==970==", "cacheName = " + key);
            try {
                OutputStream os = getOutputStream(key);
                try {
                    writeStream(os, _data);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                Logger.debug("==970==", "" + e, e);
            }
        }

        /**
         * Returns null when the file is missing or cannot be read.
         */
        byte[] get(String _name) {
            String key = md5(_name);
            Logger.debug("==970==", "name = " + _name);
            Logger.debug("==970==", "cacheName = " + key);
            try {
                InputStream is = getInputStream(key);
                try {
                    return readStream(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                Logger.debug("==970==", "" + e, e);
            }
            return null;
        }
    }

    public static boolean forceNewVG() {
        return vgData.forceVG || isInDebugMode;
    }

    private String getAdType() {
        return "PreRoll";
    }	
    /**
     * One playable item, either content built from the template or an ad, with its own playback
     * stats and subtitle state. The hooks do nothing by default, onStart runs its runnable at
     * once, and subclasses supply setupVastPlayer and getPlayer.
     */
    private abstract static class VastProvider {
    	VGData.Item item;
    	
    	/**
    	 * Creation time; AdQManager uses it to drop queued ads older than vastValidSeconds.
    	 */
    	long tm;
    	
    	boolean completed;
    	
    	int quartile;
    	/**
    	 * click is reset on each start or replay. replay counts starts, and the impression is
    	 * reported when it goes from 0 to 1.
    	 */
    	int click, replay;

    	/**
    	 * Read by isStillValid to decide whether a stopped ad may still be resumed.
    	 */
    	long tmStopped;
    	
    	// subtitle state: current subtitle, current position in the subtitle list, all subtitles
    	int currentPos;
    	/**
    	 * Subtitle lines shown now; displaySubtitle compares against it by reference.
    	 */
    	List<String> currSubtitle;
    	List<CCManager.SubtitleElt> subtitles;
    	
    	/**
    	 * True for ads; many controls and all tracking URLs depend on it.
    	 */
    	boolean disableUI;
    	boolean disableUI() {
    		return disableUI;
    	}
    	
    	/**
    	 * A resumed provider, whose position is above 0, keeps its stats.
    	 */
    	void initStats() {
    		if (currentPos > 0) return;
    		
    		initStatsOnReplay();
    		replay = 0;
 		}
    	
    	void initStatsOnReplay() {
	    	quartile = 0;
	    	completed = false;
	    	click = 0;
    	}
    	
    	/**
    	 * Ignored unless the last request came after the last cancel. A request at time 100 with a
    	 * cancel at 200 drops the result, and so does a request in the same millisecond as a
    	 * cancel. The update is posted so the list changes on the main thread, where setSubtitle
    	 * reads it.
    	 */
    	void setupSubtitles(final List<CCManager.SubtitleElt> subtitles) {
   			if (lastSubGet <= lastSubCancel) {
    			return;
    		}
    		
    		Util.postOnMainThread(new Runnable() {
				public void run() {
	    			VastProvider.this.subtitles = subtitles;

		    		Logger.debug("==963==", "subtitles = " + subtitles);
				}
			});
    	}
    	
    	private long lastSubGet;
    	private long lastSubCancel;
    	void markSubGet() {
    		lastSubGet = System.currentTimeMillis();
    	}
    	void markSubCancel() {
    		lastSubCancel = System.currentTimeMillis();
    	}
    	
		public void onPause() {}
		public void onResume() {}
		public void onCompletion() {}
		public void onPlay() {}
		public void onError() {}
		
		/**
		 * Default: start at once on the calling thread.
		 */
		void onStart(Runnable runnable) {
			runnable.run();
		}
		
		boolean usingOwnPlayer() {
			return false;
		}

    	abstract void setupVastPlayer(O7VASTActivity2 activity);
    	abstract VASTPlayer getPlayer();

    	public void stopPlaying() {}

		public boolean canSkip() {
			return true;
		}
	}

	/**
	 * Adapts an InstreamAd to the provider interface and forwards the lifecycle calls to it. Each
	 * getPlayer call builds a throwaway player and model whose picked media file is the ad's
	 * current URL.
	 */
	private static class InstreamVastProvider extends VastProvider {
		private InstreamAd adProvider;

		InstreamVastProvider(long tm, InstreamAd adProvider) {
			this.tm = tm;
			this.disableUI = true;
			this.adProvider = adProvider;
		}

		@Override
		void setupVastPlayer(O7VASTActivity2 activity) {
			activity.prepareVideo(this);
		}

		@Override
		VASTPlayer getPlayer() {
			return new VASTPlayer(null, null) {
				@Override
				public VASTModel getVastModel() {
					return new VASTModel(null) {
						@Override
						public String getPickedMediaFileURL() {
							return adProvider.getUrl();
						}
					};
				}
			};
		}

		/**
		 * The ad decides when the prepare step runs; see startAd.
		 */
		@Override
		void onStart(Runnable runnable) {
			adProvider.startAd(runnable);
		}

		@Override
		public void onCompletion() {
			adProvider.onCompletion();
		}

		@Override
		public void onPlay() {
			adProvider.onPlay();
		}

		@Override
		public void onPause() {
			adProvider.onPause();
		}

		@Override
		public void onResume() {
			adProvider.onResume();
		}

		@Override
		public void onError() {
			adProvider.onError();
		}

		@Override
		public void stopPlaying() {
			adProvider.stopPlaying();
		}

		@Override
		public boolean canSkip() {
			return adProvider.canSkip();

		}

		@Override
		boolean usingOwnPlayer() {
			return adProvider.usingOwnPlayer();
		}
	}

	/**
	 * Wraps a player already fetched by the ad manager; it counts as an ad.
	 */
	private static class CompletedVastProvider extends VastProvider {

		VASTPlayer vp;
		
		CompletedVastProvider(long tm, VASTPlayer vp) {
			this.tm = tm;
			this.vp = vp;
			this.disableUI = true;
		}

		@Override
		void setupVastPlayer(O7VASTActivity2 activity) {
			activity.prepareVideo(this);
		}

		@Override
		VASTPlayer getPlayer() {
			return vp;
		}
		
	}

	/**
	 * Reads a VAST document from a raw resource and parses it once with a VASTPlayer; the parsed
	 * player is kept for later plays.
	 */
	private class ResourceVastProvider extends VastProvider {
		int resource;
		private VASTPlayer vp;
		
		ResourceVastProvider(int resource, boolean disableUI) {
			this.resource = resource;
			this.disableUI = disableUI;
		}
		
		/**
		 * Lines are joined without separators, so the document must not rely on line breaks.
		 */
		String getVastAsString() {
	        StringBuilder sb = new StringBuilder();
	        BufferedReader rd = new BufferedReader(new InputStreamReader(getResources().openRawResource(resource)));
	        String line = null;
	        try {
		        while ((line = rd.readLine()) != null) {
		        	sb.append(line);
		        }
        	} catch (IOException e) {
        		Logger.error("==100==", "" + e, e);
        	} finally {
		        try {
	        		rd.close();
		        } catch (IOException e) {
        			Logger.error("==100==", "" + e, e);
        		}
        	}
        	
        	return sb.toString();
		}

		@Override
		VASTPlayer getPlayer() {
			return vp;
		}

		/**
		 * The first call parses in the background and prepares once vastReady fires; later calls
		 * prepare straight away with the kept player.
		 */
		@Override
		void setupVastPlayer(O7VASTActivity2 activity) {
			if (vp != null) {
		        Logger.debug("==950==", "VASTPlayer already available.");
		        
		        prepareVideo(this);
		        
		        return;
		    } 

		    vp = new O7VASTPlayer(activity, new VASTPlayer.VASTPlayerListener() {
				@Override
				public void vastReady() {
					Logger.debug("==950==", "vastReady");
						
					prepareVideo(ResourceVastProvider.this);
				}

				@Override
				public void vastClick() {}

				@Override
				public void vastComplete() {}

				@Override
				public void vastDismiss() {}

				@Override
				public void vastError(int errorCode) {}
	        });
	        
	        vp.loadVideoWithData(getVastAsString());
		}
	}
	
	/**
	 * Player that can also remember the provider it was loaded for, through the two-argument
	 * overload.
	 */
	private class O7VASTPlayer extends VASTPlayer {
		VastProvider vp;
		
		public O7VASTPlayer(Context context, VASTPlayer.VASTPlayerListener listener) {
			super(context, listener);
		}
		
		public void loadVideoWithData(String data, VastProvider vp) {
			this.vp = vp;
			super.loadVideoWithData(data);
		}
	}
    
    /**
     * Queue of ready ad providers guarded by lock; entries older than vastValidSeconds are dropped
     * whenever the queue is examined.
     */
    private static class AdQManager {
    	private Queue<VastProvider> vps = new LinkedList<VastProvider>();

    	private String userAgent;
    	
		private int download;

		private ExecutorService adqpool;

		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		private Condition verifyCond = lock.newCondition();
    	
		AdQManager() {
    		adqpool  = Executors.newFixedThreadPool(1);
    	}
    	
    	void destroy() {
    	}

    	boolean fetchAd() {
    		return fetchAd(vgData.settings.waitForAdSeconds);
    	}
    	
    	synchronized boolean fetchAd(long waitSeconds) {
			return false;
		}

		/**
		 * Adds an ad to the tail of the queue under the lock.
		 */
		void injectInstreamAd(VastProvider vp) {
			lock.lock();
			try {
				System.currentTimeMillis();
				vps.offer(vp);
				
				Logger.debug("==344==", "vps = " + vps);
			} finally {
				lock.unlock();
			}
		}
		
		/**
		 * Returns true if a fresh ad is already queued. Otherwise it blocks on the ad manager's
		 * future and queues the result; interruption, failure or a null player gives false.
		 */
		boolean fetchAd010() {
			Logger.debug("==1400==", "haveAd = " + haveAd());

    		if (haveAd()) { 
    			return true;
    		}
			
			Logger.debug("==1400==", "fetchAd");
				
			VASTPlayer vp;
		
			Future<VASTPlayer> future = adManager.fetchAd();
				
			try {
				vp = future.get();
				
				Logger.debug("==992==", "ad vp = " + vp);
				
				if (vp == null) return false;
					
				lock.lock();
				try {
					long now = System.currentTimeMillis();
						
					vps.offer(new CompletedVastProvider(now, vp));
				} finally {
					lock.unlock();
				}
					
				return true;
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
				
			return false;
		}

		/**
		 * Drops stale entries from the head until a fresh one is found. With vastValidSeconds 300,
		 * an entry 310 s old is removed and the next one is checked.
		 */
		private boolean haveAd() {
			lock.lock();
    		try {
    			while (!vps.isEmpty()) {
        			VastProvider vp = vps.peek();
        			
        			long now = System.currentTimeMillis();
    	    		if (now - vp.tm < vgData.settings.vastValidSeconds * 1000L) {
    					return true;
    				} else {
    					vps.poll();
    				}
    			}
    			
    			return false;
    		} finally {
    			lock.unlock();
    		}
		}
    	
    	/**
    	 * Removes and returns the first fresh ad; when precaching is on, it also starts a
    	 * background fetch of the next ad after waitForAdSeconds. With nothing queued it fetches
    	 * and tries again, and returns null once a fetch fails.
    	 */
    	VastProvider getAd() {
			Logger.debug("==1400==", "getAd");

    		lock.lock();
    		try {
    			while (!vps.isEmpty()) {
	    			VastProvider vp = vps.poll();
	    			
	    			long now = System.currentTimeMillis();
		    		if (now - vp.tm < vgData.settings.vastValidSeconds * 1000L) {
		    			if (precacheAds()) {
			    			new Thread() {
			    				public void run() {
					    			try {
					    				Thread.sleep(vgData.settings.waitForAdSeconds * 1000L);
					    			} catch (InterruptedException e) {}

					    			Logger.debug("==1400==", "precaching the next ad");

		    						AdQManager.this.fetchAd();
			    				}
			    			}.start();
		    			}
		    			
						return vp;
					}
    			}
    		} finally {
    			lock.unlock();
    		}
    		
    		Logger.debug("==992==", "no ad");
    		
    		if (!fetchAd()) return null; 
    		
    		return getAd();
    	}
    	
    	static private Context ctx;
		/**
		 * Reads the user agent string from a temporary WebView, which must be created on the main
		 * thread; any failure leaves it null.
		 */
		void setupUserAgent() {
	    	try {
	    		WebView webView = new WebView(ctx.getApplicationContext());
	    		userAgent = webView.getSettings().getUserAgentString();
	    		
	    		webView.destroy();
	    	} catch (Exception e) {}
		}
    }

    /**
     * Loads list thumbnails, trying a memory map first, then a disk cache, then the network on up
     * to 10 threads. Results are delivered on a dedicated handler thread, and lock guards the map.
     */
    private class ImageManager {
    	private Lock lock = new ReentrantLock();
    	private Condition cond = lock.newCondition();

    	/**
    	 * Bytes keyed by URL for the life of this manager; entries are not evicted.
    	 */
    	private Map<String, byte[]> images;
    	
    	private ExecutorService downloadPool;

		private Cache cache;
		
    	private Handler clientHandler;
    	private HandlerThread clientHandlerThread;

    	private Handler downloadHandler;
    	private HandlerThread downloadHandlerThread;
    	
    	/**
    	 * Makes concurrent requests for one URL wait for each other instead of all downloading it.
    	 */
    	private GateKeeper<String> currentDownloads; 
    	    	
        private ImageManager() {
        	images = new HashMap<String, byte[]>();
        	cache = new Cache("com.ixtenix.vastvg");
        	currentDownloads = new GateKeeper<String>(); 
        	
        	createHandlers();
		}

		void destroy() {
        	destroyHandlers();
        }
        
        private void createHandlers() {
        	clientHandlerThread = new HandlerThread("VastImageManagerClientHandlerThread");
        	clientHandlerThread.start();
        	clientHandler = new Handler(clientHandlerThread.getLooper());

        	downloadHandlerThread = new HandlerThread("VastImageManagerDownloadHandlerThread");
        	downloadHandlerThread.start();
        	downloadHandler = new Handler(downloadHandlerThread.getLooper());

        	downloadPool  = Executors.newFixedThreadPool(10);
        }
        
        private void destroyHandlers() {
        	clientHandlerThread.quit();
        	downloadHandlerThread.quit();
        	downloadPool.shutdownNow();
        }
        
    	/**
    	 * Stamps the listener with the request time so it can drop a delivery for an earlier
    	 * request, e.g. after its row was recycled for another item. A memory hit is delivered at
    	 * once; a miss is queued for download.
    	 */
    	void setupImage(final ImageRequestListener l) {
    		lock.lock();
	    	try {
	    		final long timestamp = System.currentTimeMillis();
	    		
		    	l.setRequestTimestamp(timestamp);
		    	
	    		final String url = l.getImageUrl();
	    		
				final byte[] bmp = images.get(url);
				
				if (bmp != null) {
					clientHandler.post(new Runnable() {
						public void run() {
					    	l.deliverImage(timestamp, bmp);
						}
					});
				} else {
					downloadPool.execute(new Runnable() {
						public void run() {
							// Only one task per URL downloads at a time. A concurrent request for
							// the same URL waits here, then finds the stored image and delivers it.
							if (!currentDownloads.enterWhenFree(url)) return;
							
							try {
								downloadImage(l, url, timestamp);	
							} finally {
								currentDownloads.exit(url);
							}
						}
					});
				}
			} finally {
				lock.unlock();
			}
    	}
    	
    	void downloadImage(final ImageRequestListener l, final String url, final long timestamp) {
    		Logger.debug("==960==", "downloadImage");
    		Logger.debug("==960==", "client = " + l);
    		Logger.debug("==960==", "url = " + url);
        	
    		lock.lock();
    		try {
				// Checked again because another task may have stored the image while this one
				// waited for the URL.
				final byte[] bmp = images.get(url);
				
				if (bmp != null) {
					clientHandler.post(new Runnable() {
						public void run() {
							l.deliverImage(timestamp, bmp);
						}
					});
					return;
				}
    		} finally {
    			lock.unlock();
    		}
    			
		 	// Fetched outside the lock, so slow downloads do not block other lookups.
		 	final byte[] data = getImageData(url);

		 	if (data != null) {
		 		lock.lock();
		 		try {
			 		images.put(url, data);
			 		
			 		clientHandler.post(new Runnable() {
						public void run() {
							l.deliverImage(timestamp, data);
						}
					});
		 		} finally {
		 			lock.unlock();
				}
			}
		}
    	
		byte[] getImageData(String url) {
			// fetch url, put the result in the cache and return it

			Logger.debug("==960==", "url = " + url);
			
			byte[] bytes = cache.get(url);
			
			if (bytes != null) {
	    		Logger.debug("==960==", "Cached  = " + url);	
				
				return bytes;
			}
			
			MyHttpResponse response = null;
			
			try {
				response = RESTClient.getResponse(url.toString(),
					null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(),
					new StringBuilder(), null, null);

    	    	Logger.debug("==960==", "statusLine = " + response.getResponseCode());
        	
    	    	// Only a 200 response with a body is read in full, cached to disk and returned;
    	    	// anything else returns null.
    	    	if (response.getResponseCode() == 200 && response.getResponse() != null) {
            		InputStream is = response.getResponse();
            		
        			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        		try {
                		byte[] buf = new byte[16*1024];

                		while(true) {
                		    int len = is.read(buf, 0, buf.length);
                		    if(len == -1) {
                		        break;
                		   	}
                		   	baos.write(buf, 0, len);
                		}

                		byte[] byteArray = baos.toByteArray();
                		
		        		cache.put(url, baos.toByteArray());

                		return byteArray;
	        		} finally {
	        			baos.close();
	        		}
        		}
			} catch (Exception ex) {
				Logger.debug("==950==", "" + ex, ex);
			} finally {
				if (response != null) {
					response.closeConnection();
				}
        	}
			
    		return null;
		}	
    }
	
    /**
     * Vertical stack of subtitle lines centred at the bottom of the container. Its bottom margin
     * moves up to the toolbar's height while the toolbar is visible.
     */
    private class SubtitleFrame extends LinearLayout {
    	private List<SubTextView> lines;
    	
    	private int textSize;
    	
		SubtitleFrame() {
			super(O7VASTActivity2.this);
			
			setOrientation(LinearLayout.VERTICAL);
			lines = new ArrayList<SubTextView>();
			
			RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			l.addRule(RelativeLayout.CENTER_IN_PARENT);
			l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			setLayoutParams(l);
		}
		
		void setBottomMargin(int bottomMargin) {
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) getLayoutParams();

			l.bottomMargin = bottomMargin;			
			
			setLayoutParams(l);
		}
		
    	class SubTextView extends TextView {
        	SubTextView() {
        		super(O7VASTActivity2.this);
        		
        		setMinLines(1);
        		setMaxLines(2);
        		setTextColor(Color.WHITE);
        		
        		DisplayMetrics dm = getResources().getDisplayMetrics();
        		
				// Size tied to the short screen side: 1080 px gives 38.6 px text. Each line view
				// shows up to two lines on a half-transparent black band.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(dm.widthPixels, dm.heightPixels)/28f);

    	        setBackgroundColor(0x88000000);
    			setGravity(Gravity.CENTER);
        		              	
    	        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
    	        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	            
    	        l.gravity = Gravity.CENTER;
    	        
    			setLayoutParams(l);
        	}
    	}
    	
    	void setTextSize(int textSize) {
    		this.textSize = textSize;
    	}

    	/**
    	 * Reuses line views, adding one only when more lines are needed than exist; views beyond
    	 * the text are hidden rather than removed.
    	 */
    	void setText(final List<String> text) {
    		runOnUiThread(new Runnable() {
    			public void run() {
		    		for (int i = 0; i < text.size(); ++i) {
		    			while (i >= lines.size()) {
		    				lines.add(new SubTextView());
		    				addView(lines.get(i));
		    			}
		    			
		    			lines.get(i).setText(text.get(i));
		    			lines.get(i).setVisibility(TextView.VISIBLE);
		    		}
		    		
		    		for (int i = text.size(); i < lines.size(); ++i) {
		    			lines.get(i).setVisibility(TextView.GONE);    			
		    		}
    			}
    		});
		}
    }
	/**
	 * Player carrying per-instance state the activity reads: a watchdog for preparation, seek and
	 * buffering flags for stall detection, an error count, a prepared flag and a finished mark set
	 * on release.
	 */
	private class VastMediaPlayer extends MediaPlayer {
		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		private Condition startCond = lock.newCondition();
		private boolean finished;
		private int seeking;
		private boolean buffering;
		boolean ccAllowed;
		int errorCount;
		boolean nextAlreadyPlayed;
		boolean isPrepared;
		private boolean clearVideoTrackingPoints;
		private int hide;

		/**
		 * The lock is held while starting the thread, and the thread signals startCond only after
		 * taking the lock, which it can do only once this await releases it. This returns once the
		 * watchdog is waiting, so a stopWatchDog called right after cannot be missed.
		 */
		void startWatchDog() {
			Logger.debug("==950==", "watch dog starting");
			lock.lock();

			try {
				new Thread() {
					@Override
					public void run() {
						lock.lock();

						try {
							startCond.signal();
							// await returns false on timeout; with the default of 15 s, a
							// preparation still running after 15 s aborts.
							if (!cond.await(vgData.settings.watchDogLimitSeconds, TimeUnit.SECONDS)) {
								VastMediaPlayer.this.abort();
							}
						} catch (InterruptedException e) {
							;
						} finally {
							lock.unlock();
							Logger.debug("==950==", "watch dog done");
						}

					}
				}.start();
				this.startCond.await();
			} catch (InterruptedException e) {
				;
			} finally {
				Logger.debug("==950==", "watch dog started");
				this.lock.unlock();
			}

		}

		/**
		 * Wakes the watchdog before its timeout, so it ends without aborting.
		 */
		void stopWatchDog() {
			lock.lock();

			try {
				cond.signal();
			} finally {
				lock.unlock();
			}

		}

		/**
		 * Runs on the watchdog thread; playNext posts the actual switch to the main thread.
		 */
		void abort() {
			Logger.debug("==950==", "watch dog abort");
			String name = currVast.disableUI() ? "an ad" : (currVast.item != null && currVast.item.title != null ? currVast.item.title : "an unknown video");
			O7VASTActivity2.reportErrorToGA("watch dog timeout trying to play " + name);
			playNext();
		}


		/**
		 * 0 before preparation or when the player is in an unsuitable state; callers treat 0 as
		 * unknown.
		 */
		public int getDuration() {
			if (!isPrepared) return 0;
			try {
				return super.getDuration();
			} catch (IllegalStateException e) {
				return 0;
			}
		}

		/**
		 * Runs once per player, at the first positive position: the spinner count is reset and
		 * subtitles are allowed.
		 */
		void hideProgressBarMaybe(int state) {
			if (state > 0 && hide++ == 0) {
				O7VASTActivity2.this.resetProgressBar();
				ccAllowed = true;
			}

		}

		void finish() {
			finished = true;
		}

		boolean isFinished() {
			return finished;
		}

		/**
		 * Counts seeks in flight: seekTo raises it and onSeekComplete lowers it.
		 */
		private void incSeekCnt() {
			seeking += 1;
		}

		private void decSeekCnt() {
			seeking -= 1;
			clearVideoTrackingPoints = true;
		}

		private boolean isSeeking() {
			return seeking > 0;
		}

		/**
		 * The end of buffering asks the progress task to start its stall samples again.
		 */
		private void setBuffering(boolean flag) {
			buffering = flag;
			if (!flag) {
				clearVideoTrackingPoints = true;
			}
		}

		private boolean isBuffering() {
			return buffering;
		}

		private boolean isBufferingOrSeeking() {
			return isSeeking() || isBuffering();
		}

		/**
		 * Returns the flag and clears it, so each request restarts the samples once.
		 */
		private boolean clearVideoTrackingPoints() {
			if (!clearVideoTrackingPoints) {
				return false;
			}

			clearVideoTrackingPoints = false;
			return true;
		}
	}

	/**
	 * Transparent overlay over the video that decides what a tap does. With the toolbar visible it
	 * toggles pause. For content with the toolbar hidden it shows the toolbar. For an ad it opens
	 * the click-through.
	 */
	private class ClickZone extends RelativeLayout {
		ImageButton play;

		public ClickZone() {
			super(O7VASTActivity2.this);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			setLayoutParams(params);
			setVisibility(View.VISIBLE);
			setBackgroundColor(Color.TRANSPARENT);
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (currVast == null) {
						return;
					} else if (toolBar.isShown()) {
						// Reached only when the toolbar and its parents are visible: a paused
						// video resumes through the centre button, and a playing one pauses.
						if (isPaused) {
							play.performClick();
						} else {
							clickZone.showPlayButton();
							pausePlayback();
							reportPause();
						}
					} else if (!currVast.disableUI()) {
						toolBar.show();
					} else {
						videoClicked();
					}
				}
			});

			class O7ImageButton extends ImageButton {
				O7ImageButton() {
					super(O7VASTActivity2.this);
					setBackgroundColor(Color.TRANSPARENT);
					setScaleType(ImageView.ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					Drawable playIcon = getResources().getDrawable(R.drawable.vg010_play);
					((BitmapDrawable) playIcon).setFilterBitmap(true);
					setImageDrawable(playIcon);
					setVisibility(View.GONE);
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							resumePlayback();
							reportResume();
							toolBar.enableTimer();
						}
					});
				}
			}
			// Centre play button, shown after a pause from the video.
			play = new O7ImageButton();

			addView(play);
		}

		/**
		 * Sizes the centre button to a quarter of the overlay's height.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) play.getLayoutParams();
			lp.width = lp.height = (height / 4);

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		void showPlayButton() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					play.setVisibility(View.VISIBLE);
				}
			});
		}

		void hidePlayButton() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					play.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * End-of-video screen over the video. It shows either a promo with a button that opens its
	 * URL, or the next title with a play button and an automatic countdown.
	 */
	private class CallToAction extends RelativeLayout {
		TextView upNext;
		TextView title;
		ImageButton play;
		Button download;
		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		View space010;
		View space020;
		View space030;

		public CallToAction() {
			super(O7VASTActivity2.this);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			setLayoutParams(params);
			setVisibility(View.GONE);
			setBackgroundColor(0xdd000000);
			// The empty listener makes the screen consume taps so they do not reach the click zone
			// below.
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking on the promo screen does not perform any action.
				}
			});

			// Spacers and texts chained top to bottom by the ids 1111 to 1115: spacer, "up next",
			// spacer, title, spacer, then the buttons.
			space010 = new View(O7VASTActivity2.this) {
				{
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setId(1113);
				}
			};
			addView(space010);

			upNext = new TextView(O7VASTActivity2.this) {
				{
					setGravity(Gravity.CENTER);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1113);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setTextColor(Color.WHITE);
					setId(1111);
					setMinLines(1);
					setMaxLines(2);
					setEllipsize(TextUtils.TruncateAt.END);
				}
			};
			upNext.setText(getResources().getString(R.string.Up_next));
			addView(upNext);

			space020 = new View(O7VASTActivity2.this) {
				{
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1111);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setId(1114);
				}
			};
			addView(space020);

			title = new TextView(O7VASTActivity2.this) {
				{
					setGravity(Gravity.CENTER);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1114);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setTextColor(Color.WHITE);
					setId(1112);
					setMinLines(1);
					setMaxLines(2);
					setEllipsize(TextUtils.TruncateAt.END);
				}
			};
			addView(title);

			space030 = new View(O7VASTActivity2.this) {
				{
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1112);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setId(1115);
				}
			};
			addView(space030);

			class O7ImageButton extends ImageButton {
				O7ImageButton() {
					super(O7VASTActivity2.this);
					setBackgroundColor(Color.TRANSPARENT);
					setScaleType(ImageView.ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1115);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					Drawable playIcon = getResources().getDrawable(R.drawable.vg010_play);
					((BitmapDrawable) playIcon).setFilterBitmap(true);
					setImageDrawable(playIcon);
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							playNext();
						}
					});
				}
			}
			play = new O7ImageButton();
			addView(play);

			class BgndImageButton extends Button {
				BgndImageButton() {
					super(O7VASTActivity2.this);
					setBackgroundColor(Color.TRANSPARENT);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1115);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setBackgroundDrawable(getResources().getDrawable(R.drawable.vg010_btnbgnd));
					setText("DOWNLOAD");
					setTextColor(Color.WHITE);
					setVisibility(View.GONE);
				}
			}
			download = new BgndImageButton();
			addView(download);
		}

		/**
		 * Sizes follow the container height: 607 px gives "up next" text of 40 px, title and
		 * button text of 60 px, a 151 px play button and 30 px spacers.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			Logger.debug("==980==", "parentWidth = " + width);
			Logger.debug("==980==", "parentWidthMode = " + widthMode);
			Logger.debug("==980==", "parentHeight = " + height);
			Logger.debug("==980==", "parentHeightMode = " + heightMode);

			upNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) height / 15);

			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) height / 10);
			download.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) height / 10);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) play.getLayoutParams();
			lp.width = lp.height = (height / 4);

			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) space010.getLayoutParams();
			lp2.height = height / 20;
			lp2.width = height / 20;
			RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) space020.getLayoutParams();
			lp3.height = height / 20;
			lp3.width = height / 20;
			RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) space030.getLayoutParams();
			lp4.height = height / 20;
			lp4.width = height / 20;

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		/**
		 * Reads the checked row, still the finished video, to choose between the promo screen and
		 * the next-title screen; subtitles are turned off for the current player.
		 */
		void show() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int position = listView.getCheckedItemPosition();
					final String promoText = playList.get(position).item.promoText;
					final String promoUrl = playList.get(position).item.promoUrl;
					mediaPlayer.ccAllowed = false;
					if (promoUrl != null && promoText != null) {
						title.setText(playList.get(position).item.title);
						upNext.setVisibility(View.INVISIBLE);
						download.setText(promoText);
						download.setVisibility(View.VISIBLE);
						play.setVisibility(View.GONE);
						// Cancels the autoplay countdown, queues the next item, opens the promo
						// URL and reports the click.
						CallToAction.this.download.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								try {
									abortAutoPlay();
									playNext();
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(promoUrl));
									startActivity(i);
									reportPromoClick(currVast);
								} catch (Exception e) {
									Logger.debug("==944==", "" + e, e);
								}
							}
						});
					} else {
						// No promo: shows the next title and starts the countdown that plays it.
						title.setText(getNextTitle());
						upNext.setVisibility(View.VISIBLE);
						download.setVisibility(View.GONE);
						play.setVisibility(View.VISIBLE);
						startAutoplayCountdown();
					}
					getNextVastProvider();
					setVisibility(View.VISIBLE);
				}
			});
		}

		/**
		 * Wakes the countdown thread early, so autoPlay does not run.
		 */
		private void abortAutoPlay() {
			lock.lock();

			try {
				cond.signal();
			} finally {
				lock.unlock();
			}

		}

		/**
		 * Hiding also cancels any countdown and closes the subtitle picker.
		 */
		void hide() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.GONE);
					abortAutoPlay();
					toolBar.hideCCSelector();
				}
			});
		}

		/**
		 * Uses the same start handshake as the watchdog, so an abortAutoPlay right after this
		 * returns is not missed. If no signal comes within autoPlayDelaySeconds, autoPlay runs on
		 * that thread.
		 */
		private void startAutoplayCountdown() {
			final Condition startCond = lock.newCondition();
			lock.lock();

			try {
				new Thread() {
					@Override
					public void run() {
						lock.lock();

						try {
							startCond.signal();
							if (!cond.await(vgData.settings.autoPlayDelaySeconds, TimeUnit.SECONDS)) {
								autoPlay();
							}
						} catch (InterruptedException e) {
							;
						} finally {
							lock.unlock();
						}

					}
				}.start();
				startCond.await();
			} catch (InterruptedException e) {
				;
			} finally {
				lock.unlock();
			}

		}

		/**
		 * Runs on the countdown thread; does nothing once the player is gone, e.g. after onStop.
		 */
		private void autoPlay() {
			Logger.debug("==950==", "autoPlay");
			if (mediaPlayer == null) return;
			playNext();
		}
	}


	/**
	 * Strip showing the time until the next video during an ad; 30 dp high and as wide as the
	 * container.
	 */
	private class AdInfoLayout extends RelativeLayout {
		private static final long COUNTDOWN_PERIOD_MILLIS = 1000;
		private TextView text;
		private ScheduledFuture countDownTimer;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int height = (int) (30 * displayMetrics.density);
		private long tmEnabled;
		private String nextVideoIn;
		private String seconds;

		public AdInfoLayout() {
			super(O7VASTActivity2.this);
			nextVideoIn = getResources().getString(R.string.Next_video_in);
			seconds = getResources().getString(R.string.seconds);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// Spans the same width as the view with id VC_ID.
			params.addRule(RelativeLayout.ALIGN_LEFT, VC_ID);
			params.addRule(RelativeLayout.ALIGN_RIGHT, VC_ID);
			setLayoutParams(params);

			positionUnderVC();

			setup();
		}

		/**
		 * Text aligned left, with a margin of a fifth of its height.
		 */
		private void setup() {
			text = new NextVideoTextView(O7VASTActivity2.this) {
				{
					setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				}

				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					int height = MeasureSpec.getSize(heightMeasureSpec);
					LayoutParams layoutParams = (LayoutParams) getLayoutParams();
					layoutParams.leftMargin = (int) (height * 0.2f);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			};

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			text.setLayoutParams(params);
			addView(text);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY));
		}

		/**
		 * The countdown task is created on the first show only.
		 */
		void show() {
			createCountDownTimer();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibility(VISIBLE);
				}
			});
		}

		void hide() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibility(GONE);
				}
			});
		}

		/**
		 * Lays the strip over the bottom of the video with a gradient behind it.
		 */
		void positionAtBottomOfVC() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LayoutParams layoutParams = (LayoutParams) getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, 0);
					layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, VC_ID);
					Drawable gradient = getResources().getDrawable(R.drawable.vg010_gradient);
					setBackgroundDrawable(gradient);
				}
			});
		}

		/**
		 * Below the video when the gallery is disabled during ads; otherwise laid over the video.
		 */
		void positionUnderVC() {
			if (disableVGOnAds()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LayoutParams layoutParams = (LayoutParams) getLayoutParams();
						layoutParams.addRule(RelativeLayout.BELOW, VC_ID);
						layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
						setBackgroundDrawable(null);
					}
				});
			} else {
				positionAtBottomOfVC();
			}
		}

		/**
		 * Adds the end-card time before formatting; 4500 ms with a 2 s end card shows "00:07".
		 */
		void setTime(long timeLeftMillis) {
			timeLeftMillis += getAdEndCardDurationSeconds() * 1000;
			setTime(formatInterval(timeLeftMillis));
		}

		void setTime(final String timeLeft) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					text.setText(nextVideoIn + " - " + timeLeft + " " + seconds);
				}
			});
		}

		private void createCountDownTimer() {
			// Scheduled from the main thread; only one countdown task is ever created
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Posted to the main thread, so this check and the assignment below cannot
					// race.
					if (countDownTimer != null) return;
					countDownTimer = timer.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							if (tmEnabled == 0) return;
							long now = System.currentTimeMillis();
							// Counts from tmEnabled, which lies in the past, minus half a period.
							// One second after enabling it is -1500; with a 2 s end card the task
							// disables itself once the value drops below -3000.
							long tmLeft = tmEnabled - now - COUNTDOWN_PERIOD_MILLIS / 2;
							if (tmLeft < -(getAdEndCardDurationSeconds() + 1) * 1000) {
								disableCountDownTimer();
								return;
							}

							setTime(tmLeft);
						}
					}, 0, COUNTDOWN_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
				}
			});
		}

		/**
		 * Starts the countdown reference at the current time; 0 means stopped.
		 */
		void enableCountDownTimer() {
			tmEnabled = System.currentTimeMillis();
		}

		void disableCountDownTimer() {
			tmEnabled = 0;
		}
	}

	/**
	 * Text is 60% of the height it is given: 90 px gives 54 px text.
	 */
	private class NextVideoTextView extends TextView {

		public NextVideoTextView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int textSize = (int) (height * 0.6f);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
		}

	}

	/**
	 * Width fixed from the height so the numbers do not shift. A height of 100 px gives characters
	 * about 45 px wide, 40 px text and a 113 px wide view.
	 */
	private class CounterTextView extends TextView {

		public CounterTextView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			setTextColor(0xffffffff);
			setPadding(0, 0, 0, 0);
			setMinLines(1);
			setMaxLines(1);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			float approxCharWidth = height / 2.2f;
			float textSize = (int) (approxCharWidth * 0.9f);

			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			width = (int) (approxCharWidth * 2.5f);

			int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
					MeasureSpec.EXACTLY);

			super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
		}

	}

	/**
	 * Control bar at the bottom of the video, 50 dp high. It hides itself toolBarHideDelaySeconds
	 * after the last interaction unless playback is paused, the bar is disabled or the subtitle
	 * picker is open. show and hide run through one worker thread, so a slide-out is not
	 * interleaved with a show.
	 */
	private class ToolBarLayout extends RelativeLayout {
		private boolean autoHideDisabled;

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		/**
		 * 50 dp, e.g. 150 px at density 3.0; onMeasure forces this height.
		 */
		int toolBarHeight = (int) (50 * displayMetrics.density);
		private FrameLayout ccBgnd;
		/**
		 * java.util.Timer for the auto-hide, replaced on each enableTimer.
		 */
		private Timer timer;
		private CCListView ccList;
		private boolean disabled;
		private boolean useTimer;

		public ToolBarLayout() {
			super(O7VASTActivity2.this);
			setBackgroundDrawable(getResources().getDrawable(
					R.drawable.vg010_gradient));
			// The CC list wrapper uses ABOVE TOOL_BAR to sit on top of this bar.
			setId(TOOL_BAR);
		}

		private ExecutorService tpool = Executors.newFixedThreadPool(1);

		/**
		 * Hides the duration when the bar is under 1024 px wide, leaving room for the seek bar.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (!changed) {
				return;
			}
			int width = right - left;
			if (width < 1024) {
				duration.setVisibility(GONE);
			} else {
				duration.setVisibility(VISIBLE);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(toolBarHeight,
							MeasureSpec.EXACTLY));
		}

		void initTimer() {
			useTimer = true;
		}

		void show() {
			show(true);
		}

		@Override
		protected void finalize() {
			tpool.shutdownNow();
		}

		/**
		 * Posts through the worker, so it runs after any slide already queued; the subtitles move
		 * up above the bar.
		 */
		void show(final boolean useTimerThisTime) {
			tpool.execute(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {

						public void run() {
							if(useTimerThisTime) {
								enableTimer();
							}
							setVisibility(View.VISIBLE);
							subFrame.setBottomMargin(getHeight());
						}
					});
				}
			});
		}

		/**
		 * Slides the bar down in 10 steps of a tenth of its height, 25 ms apart, about 250 ms in
		 * all; a 150 px bar moves 15 px per step. The bar then becomes invisible, its rules are
		 * restored and the subtitles drop back.
		 */
		void hide() {
			tpool.execute(new Runnable() {
				class C {
					int top = getTop();
					int h = getHeight();
				};

				public void run() {

					final C c = new C();

					int steps = 10;

					int step = c.h / steps;

					// Slide the toolbar down step by step before hiding it
					for (int i = 0; i < steps && c.h > 0; i++) {
						c.top += step;
						runOnUiThread(new Runnable() {

							public void run() {
								LayoutParams lp = (LayoutParams) getLayoutParams();
								lp.topMargin = c.top;
								lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
								setLayoutParams(lp);
							}
						});

						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
						}
					}

					runOnUiThread(new Runnable() {

						public void run() {
							setVisibility(View.INVISIBLE);
							LayoutParams layoutParams = (LayoutParams) getLayoutParams();
							layoutParams.topMargin = 0;
							layoutParams
									.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							setLayoutParams(layoutParams);
							subFrame.setBottomMargin(0);
						}
					});
				}
			});
		}

		/**
		 * Lifts the seek bar block that disable set.
		 */
		void enable() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					disabledSeekBar.setVisibility(GONE);
					disabled = false;
				}

			});

		}

		void disable() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					disabledSeekBar.setVisibility(VISIBLE);
					disabled = true;
				}

			});
		}

		/**
		 * Restarts the auto-hide countdown. The timer thread calls hide, which posts its own work.
		 */
		void enableTimer() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (timer != null) {
						timer.cancel();
					}
					if (useTimer) {
						timer = new Timer();
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								// A pause, the end screen or an open picker keeps the bar visible.
								if (!isPaused && !disabled && !autoHideDisabled) {
									hide();
								}
							}

						}, vgData.settings.toolBarHideDelaySeconds * 1000L);
					}

				}

			});
		}

		/**
		 * Cancels any pending auto-hide, for example during a seek bar drag.
		 */
		void disableTimer() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (timer != null) {
						timer.cancel();
					}
					timer = null;
				}

			});
		}

		/**
		 * The flag is read when the hide timer fires.
		 */
		void enableAutoHide() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					autoHideDisabled = false;
				}

			});
		}

		void disableAutoHide() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					autoHideDisabled = true;
				}

			});
		}

		/**
		 * One row of the subtitle picker, with a checkbox image and a label.
		 */
		private class CCListItem extends LinearLayout {

			// If isUser is > 0, the item was clicked by the user.
			// Use ++ and -- to make recursive invocations safe.
			private int isUser = 1;

			public boolean isChecked() {
				return checked;
			}

			private boolean checked;
			private ImageView cb;
			private TextView tv;
			private int pos;

			CCListItem() {
				super(O7VASTActivity2.this);
				tv = new TextView(O7VASTActivity2.this);
				tv.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				cb = new ImageView(O7VASTActivity2.this);
				float dpi = (Math.min(displayMetrics.widthPixels,
						displayMetrics.heightPixels)) / 28f;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpi);
				tv.setTextColor(0xffffffff);
				LayoutParams layoutParams = new LinearLayout.LayoutParams(
						(int) (dpi * 1.5f), (int) (dpi * 1.5f));
				cb.setLayoutParams(layoutParams);
				addView(cb);
				addView(tv);

				setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checked == false) {
							setChecked(true);
						}
					}

				});

				cb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			/**
			 * A check made by the user selects the language and closes the picker; a check from
			 * the adapter only updates the look.
			 */
			public void setChecked(boolean checked) {
				this.checked = checked;
				if (checked && isUser > 0) {
					ccList.setChecked(pos);
					hideCCSelector();
				}
				setupState();
			}

			public void toggle() {
			}

			void setText(String txt) {
				tv.setText(txt);
			}

			void setupState() {
				if (checked) {
					Drawable drawable = getResources().getDrawable(
							android.R.drawable.checkbox_on_background);
					cb.setImageDrawable(drawable);
					tv.setTextColor(Color.WHITE);
				} else {
					Drawable drawable = getResources().getDrawable(
							android.R.drawable.checkbox_off_background);
					cb.setImageDrawable(drawable);
					tv.setTextColor(Color.GRAY);
				}

			}

			public void setCheckedFromAdapter(boolean checked) {
				--isUser;
				try {
					setChecked(checked);
				} finally {
					++isUser;
				}
			}
		}

		/**
		 * Choices for the picker. Row 0 is "None" when that string resource exists, and each later
		 * row maps to the codes entry one position lower.
		 */
		private class CCAdapter extends ArrayAdapter<String> {

			private int checked;
			private List<String> codes;
			private boolean isUser = true;

			CCAdapter() {
				super(O7VASTActivity2.this, 0);
			}

			/**
			 * Only languages with a string resource of the same name are listed. Keys "en" and
			 * "xx" with only "en" defined give the rows None and the "en" label, with codes
			 * ["en"].
			 */
			void setup(Set<String> set) {
				this.clear();
				this.codes = new ArrayList<String>();
				int stringId = getResources().getIdentifier("None", "string",
						getPackageName());
				if (stringId != 0) {
					add(getResources().getString(stringId));
				}
				for (String cc : set) {
					stringId = getResources().getIdentifier(cc, "string",
							getPackageName());
					if (stringId == 0) {
						continue;
					}
					add(getResources().getString(stringId));
					codes.add(cc);
				}

			}

			/**
			 * Rows are recycled; setCheckedFromAdapter marks the row without treating it as a user
			 * choice.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CCListItem vh = convertView == null ? new CCListItem()
						: (CCListItem) convertView;
				vh.setText(getItem(position));
				vh.pos = position;
				vh.setCheckedFromAdapter((checked == position));
				return vh;

			}

			/**
			 * Position 0 turns subtitles off; position n loads codes[n - 1]. Only a user choice
			 * updates the stored preference and reports the change.
			 */
			void setChecked(int pos) {
				checked = pos;
				notifyDataSetChanged();
				if (pos == 0) {
					ccManager.disableSubtitles(currVast);
					if (isUser) {
						clearCCPref();
						// CC off is reported only on a user choice
						reportCCOff();
					}
				} else {
					ccManager.getSubtitles(codes.get(pos - 1), currVast);
					if (isUser) {
						storeCCPref(codes.get(pos - 1));
						// CC on is reported only on a user choice
						reportCCOn();
					}
				}

			}

			/**
			 * Removes the stored language from the same preference file that getCCPref reads.
			 */
			private void clearCCPref() {
				SharedPreferences preferences = getSharedPreferences(
						"com.ixtenix.vg", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("preferred-cc");
				editor.commit();
			}

			private void storeCCPref(String cc) {
				SharedPreferences preferences = getSharedPreferences(
						"com.ixtenix.vg", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("preferred-cc", cc);
				editor.commit();
			}

			/**
			 * Checks the stored preferred CC without treating it as a user
			 * choice.
			 */
			private void setPreferredCC() {
				isUser = false;
				try {
					String preferredCC = getCCPref();
					// With nothing stored, "None" is checked.
					if (preferredCC == null) {
						setChecked(0);
						return;
					}
					// A stored language missing from this item's list leaves the check unchanged.
					int idx = codes.indexOf(preferredCC);
					if (idx >= 0) {
						setChecked(idx + 1);
					}
				} finally {
					isUser = true;
				}
			}
		}

		/**
		 * Single-choice list on a dark translucent background that holds the picker rows.
		 */
		private class CCListView extends ListView {

			private CCAdapter ccAdapter;

			CCListView() {
				super(O7VASTActivity2.this);
				ccAdapter = new CCAdapter();
				setAdapter(ccAdapter);
				setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				setBackgroundColor(0xDD000000);
				setScrollingCacheEnabled(false);
			}

			void setChecked(int pos) {
				ccAdapter.setChecked(pos);
			}

			/**
			 * Rebuilds the choices for the current provider's languages; an item without subtitles
			 * keeps the old list.
			 */
			void reset() {
				if (currVast.item != null && currVast.item.subtitles != null) {
					ccList.setup(currVast.item.subtitles.keySet());
				}
			}

			void setup(Set<String> keySet) {
				ccAdapter.setup(keySet);
			}

			/**
			 * Checks the stored preferred CC without treating it as a user
			 * choice.
			 */
			private void setPreferredCC() {
				ccAdapter.setPreferredCC();
			}
		}

		/**
		 * Stored language code, or null when none is stored.
		 */
		private String getCCPref() {
			SharedPreferences preferences = getSharedPreferences("com.ixtenix.vg",
					Context.MODE_PRIVATE);
			return preferences.getString("preferred-cc", null);
		}

		/**
		 * Opens the picker only when it is not already open, the bar is enabled, the current item
		 * has subtitles and the player allows them. A full-size backdrop closes the picker on a
		 * tap, and the list is built once and reused. While the picker is open the bar stays shown
		 * and the CC button is disabled.
		 */
		private void showCCSelector() {
			if (ccList != null && ccList.isShown()) {
				return;
			}

			if (disabled) {
				return;
			}

			if (currVast == null) {
				return;
			}

			if (currVast.item == null) {
				return;
			}

			if (currVast.item.subtitles == null) {
				return;
			}

			if (!mediaPlayer.ccAllowed) {
				return;
			}

			ccBgnd = new FrameLayout(O7VASTActivity2.this);
			LayoutParams layoutParams = new LayoutParams(-1, -1);
			ccBgnd.setLayoutParams(layoutParams);
			ccBgnd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideCCSelector();
				}
			});

			videoContainer.addView(ccBgnd);

			if (ccList == null) {
				ccList = new CCListView();
				VastProvider vastProvider = currVast;
				ccList.setup(vastProvider.item.subtitles.keySet());
				Rect btnRect = new Rect();
				ccBtn.getGlobalVisibleRect(btnRect);
				Rect containerRect = new Rect();
				videoContainer.getGlobalVisibleRect(containerRect);
				// Lines up the list's right edge with the button: a container ending at 1080 and a
				// button ending at 950 give a right margin of 130.
				int rightGap = containerRect.right - btnRect.right;

				// Half the short screen side wide, e.g. 540 px on a 1080 px side.
				int listSize = (int) (Math.min(displayMetrics.widthPixels,
						displayMetrics.heightPixels) / 2f);
				FrameLayout wrapper = new FrameLayout(O7VASTActivity2.this);

				LayoutParams ll = new LayoutParams(listSize,
						-2);
				ll.addRule(RelativeLayout.ABOVE, TOOL_BAR);
				ll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				ll.rightMargin = rightGap;
				wrapper.setLayoutParams(ll);
				wrapper.addView(ccList);
			}

			// Checks the stored language without counting it as a user choice, so nothing is
			// written or reported.
			ccList.setPreferredCC();

			videoContainer.addView((View) ccList.getParent());
			toolBar.show();
			toolBar.disableAutoHide();
			ccBtn.setEnabled(false);
		}

		/**
		 * Undoes showCCSelector: removes the list and backdrop, re-enables the button and restarts
		 * auto-hide.
		 */
		private void hideCCSelector() {
			if (ccList == null || !ccList.isShown()) {
				return;
			}

			toolBar.enableAutoHide();
			toolBar.enableTimer();
			videoContainer.removeView((View) ccList.getParent());
			videoContainer.removeView(ccBgnd);
			ccBgnd.setOnClickListener(null);
			ccBtn.setEnabled(true);
		}

		void enableCCBtn() {
			LayoutParams layoutParams = (LayoutParams) ccBtn
					.getLayoutParams();
			// With the CC button shown, the duration sits left of view CC_BTN. Without it, the
			// duration sits left of FULL_SCREEN_BTN directly.
			layoutParams.addRule(RelativeLayout.LEFT_OF, FULL_SCREEN_BTN);
			ccBtn.setLayoutParams(layoutParams);
			ccBtn.setVisibility(VISIBLE);

			layoutParams = (LayoutParams) duration
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.LEFT_OF, CC_BTN);
			duration.setLayoutParams(layoutParams);
		}

		/**
		 * Takes the CC button out of the layout and moves the duration next to the full-screen
		 * frame.
		 */
		void disableCCBtn() {
			LayoutParams layoutParams = (LayoutParams) ccBtn
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			ccBtn.setLayoutParams(layoutParams);

			ccBtn.setVisibility(GONE);

			layoutParams = (LayoutParams) duration
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.LEFT_OF, FULL_SCREEN_BTN);
			duration.setLayoutParams(layoutParams);
		}

	}

	/**
	 * Row views for the gallery list, filled from playList at the same position and given their
	 * thumbnails through imageManager.
	 */
	private class VideoListAdapter extends ArrayAdapter<String> {

		VideoListAdapter() {
			super(O7VASTActivity2.this, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem view = convertView == null ? new ListItem()
					: (ListItem) convertView;
			// Recycled views are already in the set, so it grows only with new rows.
			listItems.add(view);
			view.setTitle(playList.get(position).item.title);
			view.setDescription(playList.get(position).item.description);
			view.setDuration(playList.get(position).item.duration);
			view.setImageUrl(playList.get(position).item.thumbnailUrl);
			imageManager.setupImage(view);
			return view;
		}

		/**
		 * Also resets each known row's thumbnail size so the rows re-measure for the new width.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for (Iterator<ListItem> it = listItems.iterator(); it.hasNext();) {
				it.next().notifyResize();
			}
		}

		/**
		 * Every row is disabled while an unskippable ad plays.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (currVast != null && !currVast.canSkip()) {
				return false;
			}
			return super.isEnabled(position);
		}
	}

    /**
     * Contract between ImageManager and a row. The manager stamps each request and passes the same
     * stamp back with the bytes, so the row can drop an answer to an older request.
     */
    private interface ImageRequestListener {
        void setRequestTimestamp(long timeStamp);
        String getImageUrl();
        boolean deliverImage(long timeStamp, byte[] data);
    }

    /**
     * Serves the "adx" entry both as the activity's InstreamAd and as the ad player that
     * VideoPlayerController drives. fetchAd waits in loadAd while fetchAd010 creates the
     * controller; adLoaded stores availableAd and ends the wait. startAd saves the prepare step
     * and starts the ads manager, and loadAd(String) stores the media URL and posts that step.
     * resumeContent ends the ad.
     */
    private class AdxInstreamProvider extends  BaseInstreamProvider
        implements InstreamAd, VideoPlayerController.O7VideoAdPlayer{
        private String url;
        private VideoPlayerController vpc;
        /**
         * Callbacks registered by the ad SDK; playback events from the activity are forwarded to
         * each of them.
         */
        private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>();
        private boolean isPlaying;
        private Runnable startCallback;

        AdxInstreamProvider() {
            super();
        }

        /**
         * With no pre-roll URL and outside debug mode, no ad is requested. Otherwise the call
         * blocks until the ad loads, fails or times out, then reports whether it loaded.
         */
        @Override
        public boolean fetchAd() {
            if(AdParams.AdMob.prerollVideoUrl == null && !isInDebugMode)
                return false;
            else {
                loadAd(new Runnable() {
                    @Override
                    public void run() {
                        fetchAd010();
                    }
                });
                return haveAd();
            }
        }

        /**
         * Runs on the main thread. Creates a controller for the debug or live pre-roll URL and
         * starts its request.
         */
        private void fetchAd010(){
            isPlaying = false;
            if(AdParams.AdMob.prerollVideoUrl == null)
                showMsg("Adx pre-roll URL missing.");

            vpc = new VideoPlayerController(O7VASTActivity2.this, this,
                videoContainer, isInDebugMode ?  AdParams.AdMob.testPrerollVideoUrl : AdParams.AdMob.prerollVideoUrl);
            vpc.play();
        }

        /**
         * Keeps the prepare step until the controller supplies the media URL.
         */
        @Override
        public void startAd(Runnable startCallback) {
            this.startCallback = startCallback;
            vpc.initAdsManager();
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void onCompletion() {
            Logger.debug("==344==", "onCompletion");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks)
                callback.onEnded();

        }

        @Override
        public void onPlay() {
            Logger.debug("==344==", "onPlay");
            isPlaying = true;
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks)
                callback.onPlay();
        }

        @Override
        public void onPause() {
            Logger.debug("==344==", "onPause");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks)
                callback.onPause();
        }

        @Override
        public void onResume() {
            Logger.debug("==344==", "onResume");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks)
                callback.onResume();
        }

        @Override
        public void onError() {
            Logger.debug("==344==", "onError");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks)
                callback.onError();
        }

        /**
         * Ends the controller's session.
         */
        @Override
        public void stopPlaying() {
            Logger.debug("==344==", "stopPlaying");
            vpc.quit();
        }

        /**
         * Skippability comes from the controller.
         */
        @Override
        public boolean canSkip() {
            Logger.debug("==344==", "canSkip");
            return vpc.isSkippable();
        }

        @Override
        public void adError() {
            Logger.debug("==344==", "adError");
            signalAdError();
        }

        @Override
        public void playAd() {
            Logger.debug("==344==", "playAd");
        }

        /**
         * Called with the ad's media URL. Posts the prepare step saved by startAd, which then
         * plays this URL.
         */
        @Override
        public void loadAd(String url) {
            Logger.debug("==344==", "loadAd = " + url);
            this.url = url;
            mainHandler.post(startCallback);
        }

        @Override
        public void stopAd() {
            Logger.debug("==344==", "stopAd");
        }

        @Override
        public void pauseAd() {
            Logger.debug("==344==", "pauseAd");
        }

        @Override
        public void resumeAd() {
            Logger.debug("==344==", "resumeAd");
        }

        @Override
        public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            Logger.debug("==344==", "addCallback");
            mAdCallbacks.add(videoAdPlayerCallback);
        }

        @Override
        public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            Logger.debug("==344==", "removeCallback");
            mAdCallbacks.remove(videoAdPlayerCallback);
        }

        /**
         * Reports not ready before onPlay has run or when there is no player; otherwise gives the
         * position and duration in milliseconds.
         */
        @Override
        public VideoProgressUpdate getAdProgress() {
            Logger.debug("==344==", "getAdProgress");
            if(!isPlaying)
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;

            if(mediaPlayer == null) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            return new VideoProgressUpdate(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }

        /**
         * Posted because availableAd is main-thread state; signalAdLoaded then wakes the waiting
         * fetch.
         */
        @Override
        public void adLoaded() {
            Logger.debug("==344==", "adLoaded");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    availableAd = new InstreamVastProvider(System.currentTimeMillis(), AdxInstreamProvider.this);
                    signalAdLoaded();
                }
            });

        }

        @Override
        public void pauseContent() {
            Logger.debug("==344==", "pauseContent");
        }

        /**
         * The ad is over: the slot is freed, the pacing counters move forward, and the next item
         * plays only if the activity is in the foreground.
         */
        @Override
        public void resumeContent() {
            Logger.debug("==344==", "resumeContent");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    availableAd = null;
                    incAdsCompleted();
                    if(!fgCheck.isAppRunning())
                        return;
                    playNext();

                }
            });
        }

        @Override
        public void allAdsCompleted() {
            Logger.debug("==344==", "allAdsCompleted");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void adStarted() {
            Logger.debug("==344==", "adStarted");
        }

        @Override
        public AdxInstreamProvider getProvider() {
            return this;
        }

        @Override
        public boolean usingOwnPlayer() {
            return false;
        }

    }

    /**
     * Gallery row with a 16:9 thumbnail, a title, a description and a duration badge over the
     * thumbnail. It is Checkable, so the list's single choice sets its background, and it receives
     * its thumbnail through ImageRequestListener.
     */
    private class ListItem extends RelativeLayout implements Checkable, ImageRequestListener {
        private String thumbUrl;
        private O7ImageView thumb;
        private TextView description;
        private TextView title;
        private TextView time;
        private boolean checked;
        /**
         * Stamp of the latest image request; deliveries carrying another stamp are dropped.
         */
        private long timestamp;
        /**
         * Last measured width, which the thumbnail uses to cap its size.
         */
        private int width;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        private static final int titleId = 2223;
        private static final int thumbId = 2222;

        ListItem(){
            super(O7VASTActivity2.this);
            setBackgroundColor(Color.WHITE);
            int lrgPadd = (int)(10 * displayMetrics.density);
            setPadding(lrgPadd, lrgPadd, lrgPadd, lrgPadd);

            thumb = new O7ImageView();
            addView(thumb);

            title = new TextView(O7VASTActivity2.this){
                {
                    setMinLines(1);
                    setMaxLines(2);
                    setEllipsize(TextUtils.TruncateAt.END);
                    setId(titleId);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    Logger.debug("==950==", "thumb getMeasuredHeight = " + thumb.getMeasuredHeight());
                    // Title text is a quarter of the thumbnail height, and description and badge
                    // text a sixth; a 202 px thumbnail gives 50 px and 33 px.
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, thumb.getMeasuredHeight()/4);
                    int lrgPadd = thumb.getMeasuredHeight()/10;
                    setPadding(lrgPadd, 0, lrgPadd, 0);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.RIGHT_OF, thumbId);
            title.setLayoutParams(params);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setTextColor(Color.BLACK);
            addView(title);

            description = new TextView(O7VASTActivity2.this){
                {
                    setMinLines(1);
                    setMaxLines(2);
                    setEllipsize(TextUtils.TruncateAt.END);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    Logger.debug("==950==", "thumb getMeasuredHeight = " + thumb.getMeasuredHeight());
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, thumb.getMeasuredHeight()/6);
                    int lrgPadd = thumb.getMeasuredHeight()/10;
                    setPadding(lrgPadd, 0, lrgPadd, 0);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.RIGHT_OF, thumbId);
            params.addRule(RelativeLayout.BELOW, titleId);
            description.setLayoutParams(params);
            description.setBackgroundColor(Color.TRANSPARENT);
            description.setTextColor(0xFFA2A2A2);
            addView(description);

            FrameLayout timeContainer = new FrameLayout(O7VASTActivity2.this){
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    int smlPadd = thumb.getMeasuredHeight()/20;
                    setPadding(0, 0, smlPadd, smlPadd);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The badge sits in the thumbnail's bottom right corner.
            params.addRule(RelativeLayout.ALIGN_RIGHT, thumbId);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, thumbId);
            timeContainer.setLayoutParams(params);

            time = new TextView(O7VASTActivity2.this){
                {
                    setGravity(Gravity.CENTER);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    Logger.debug("==950==", "thumb getMeasuredHeight = " + thumb.getMeasuredHeight());
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, thumb.getMeasuredHeight()/6);
                    int smlPadd = thumb.getMeasuredHeight()/20;
                    setPadding(smlPadd, 0, smlPadd, 0);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            time.setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            time.setBackgroundColor(0x88000000);
            time.setTextColor(Color.WHITE);
            timeContainer.addView(time);
            addView(timeContainer);
        }

        /**
         * Thumbnail whose layout size starts at about 178x100 dp; onMeasure then limits it to a
         * third of the row's width.
         */
        class O7ImageView extends ImageView{
            O7ImageView() {
                super(O7VASTActivity2.this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) ((100 * displayMetrics.density) * 16 / 9), (int) (100 * displayMetrics.density));
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                setLayoutParams(params);

                setBackgroundColor(Color.TRANSPARENT);
                setScaleType(ScaleType.CENTER_CROP);
                setId(thumbId);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // Thumbnail takes at most a third of the row, kept at 16:9
                int maxWidth = ((ListItem)getParent()).width / 3;
                if(width >= maxWidth)
                    width = maxWidth;

                // A 1080 px row limits the width to 360, and the height follows at 16:9 as 202.
                height = (int)(width * 9f/16f);

                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            /**
             * Restores the starting size, so the next measure works from it again.
             */
            void resetLayoutParams() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
                params.width = (int)(100 * displayMetrics.density * 16 / 9);
                params.height = (int)(100 * displayMetrics.density);
                setLayoutParams(params);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            this.width = width;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if(!changed)
                return;
        }

        void setTitle(String title){
            this.title.setText(title);
        }

        void setDescription(String description){
            this.description.setText(description);
        }

        /**
         * The duration arrives in seconds: 125 shows "02:05".
         */
        void setDuration(int duration) {
            time.setText(formatInterval(duration * 1000));
        }

        void notifyResize() {
            thumb.resetLayoutParams();
        }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Checked rows get the light grey background, and other rows white.
     */
    @Override
    public void setChecked(boolean b) {
        Logger.debug("==950==", "checked = " + b);
        checked = b;
        setupBgColor();
    }

    @Override
    public void toggle() {
        checked = !checked;
        Logger.debug("==950==", "checked = " + checked);
        setupBgColor();
    }

    void setupBgColor() {
        if(!checked)
            setBackgroundColor(Color.WHITE);
        else
            setBackgroundColor(0xffeeeeee);
    }

    /**
     * When a recycled row gets a different URL, the old bitmap is cleared so the previous item's
     * picture does not stay.
     */
    void setImageUrl(String imageUrl) {
        Logger.debug("==960==", "set image url = " + imageUrl + ", this = " + this);
        Logger.debug("==960==", "prev image url = " + thumbUrl);
        if(thumbUrl != null && !thumbUrl.equals(imageUrl))
            resetThumb(thumbUrl);
        thumbUrl = imageUrl;
    }

        void resetThumb(final String prevUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==960==", "Resetting image = " + prevUrl);
                thumb.setImageBitmap(null);
            }
        });
    }

    @Override
    public String getImageUrl() {
        return thumbUrl;
    }


    @Override
    public void setRequestTimestamp(long timeStamp) {
        timestamp = timeStamp;
    }

    /**
     * Returns false only when the bytes do not decode. A stale stamp is dropped both on arrival
     * and again on the UI thread, and a bitmap already shown is not replaced.
     */
    @Override
    public boolean deliverImage(final long ts, byte[] data) {
        Logger.debug("==960==", "deliverImage 010 = " + this);
        if(ts != timestamp) {
            Logger.debug("==960==", "Stale image delivered");
            return true;
        }
        Logger.debug("==960==", "deliverImage 020 = " + this);
        final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if(bmp == null)
            return false;

        Logger.debug("==960==", "deliverImage 030 = " + this);
        post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==960==", "deliverImage 040 = " + ListItem.this);
                if(ts != timestamp) {
                    Logger.debug("==960==", "Stale image not displayed");
                    return;
                }
                // A row already showing a bitmap keeps it; resetThumb clears it first when the URL
                // changes.
                if(thumb.getDrawable() != null &&
                        ((BitmapDrawable)thumb.getDrawable()).getBitmap() != null)
                    return;
                Logger.debug("==960==", "deliverImage 050 = " + ListItem.this);
                thumb.setImageBitmap(bmp);
            }
        });

        return true;
    }
}

    /**
     * Title strip under the video. In portrait its height is 120 dp capped at a third of the
     * container height; in landscape it takes the height it is given.
     */
    private class Label extends RelContainer{
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int toolBarHeight = (int) (120 * displayMetrics.density);

        private TextView textView = new TextView(O7VASTActivity2.this) {
            {
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                this.setTextColor(Color.BLACK);
                setMinLines(1);
                setMaxLines(2);
                setEllipsize(TextUtils.TruncateAt.END);
                setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Text is 30% of the height, capped at 36 dp: 202 px gives 60 px, below the 108 px cap
            // at density 3.0.
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                Logger.debug("==950==", "onSizeChanged");
                super.onSizeChanged(w, h, oldw, oldh);
                float newSize = h * 0.3f;
                float max = 36 * displayMetrics.density;
                if(newSize > max) {
                    Logger.debug("==950==", "Reducing fonts " + newSize + " to " + max);
                    newSize = max;
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)newSize);
                int lPadd = (int)(15 * displayMetrics.density);
                int tbPadd = (int)(h * 0.1f);
                setPadding(lPadd, tbPadd, lPadd, tbPadd);
            }
        };

        public Label() {
            super();
            addView(textView);
            setup();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoContainer.getLayoutParams();

            super.onMeasure(widthMeasureSpec, (!isLandscape) ? MeasureSpec.makeMeasureSpec((toolBarHeight > params.height/3) ? params.height/3 : toolBarHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);
        }

        /**
         * Posted, so callers on any thread can set the title.
         */
        void setText(final String text) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    textView.setText(text);
                }
            });
        }
    }

    /**
     * RelativeLayout whose addView puts children into an inner frame. setup adds a cover last so
     * it lies on top, and the cover swallows touches while visible.
     */
    private class RelContainer extends RelativeLayout{
        private FrameLayout container = new FrameLayout(O7VASTActivity2.this) {
            {
                setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        };

        // Overlay that swallows touches while shown
        private View cover = new View(O7VASTActivity2.this){
            {
                setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setVisibility(GONE);
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            }
        };

        public RelContainer() {
            super(O7VASTActivity2.this);
            super.addView(container);
        }

        /**
         * Children go into the inner frame, beneath the cover.
         */
        @Override
        public void addView(View child) {
            container.addView(child);
        }

        void setup() {
            container.addView(cover);
        }

        /**
         * Dark cover, used only when the gallery is disabled during ads.
         */
        void disable() {
            if(!disableVGOnAds())
                return;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cover.setBackgroundColor(0xdd000000);
                    cover.setVisibility(VISIBLE);
                }
            });
        }

        void enable() {
            if(!disableVGOnAds())
                return;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cover.setVisibility(GONE);
                }
            });
        }

        /**
         * Transparent cover, used only when the gallery stays enabled during ads; for any one
         * setting, only one of the two pairs acts.
         */
        void disableTransparently() {
            if(disableVGOnAds())
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cover.setBackgroundColor(0);
                    cover.setVisibility(VISIBLE);
                }
            });
        }

        void enableTransparently() {
            if(disableVGOnAds())
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cover.setVisibility(GONE);
                }
            });
        }
    }


    /**
     * Gallery data parsed from JSON: the settings plus the list of videos. Fields missing from the
     * JSON keep the defaults below, and the short JsonProperty names map the compact keys.
     */
    public static class VGData implements NonObfuscatable {
        public static class Settings implements NonObfuscatable {
            /**
             * How long a stopped ad may still be resumed, read by isStillValid.
             */
            public long adResumeValidSeconds = 30;

            public boolean enableVideosWhilePlayingAd = true;

            /**
             * Seconds a player may take to prepare before the watchdog skips it.
             */
            public long watchDogLimitSeconds = 15;

            public long vastDownloadLimitSeconds = 5;

            /**
             * Long screen side in dp above which isTablet reports a tablet.
             */
            public int tabletMinDP = 800;

            public long autoPlayDelaySeconds = 5;

            public long toolBarHideDelaySeconds = 3;

            /**
             * Age limit in seconds for queued ads in AdQManager.
             */
            public long vastValidSeconds = 300;

            public long maxAdDurationSeconds = 30;

            public boolean loadAdOnCTA = true;

            public long galleryChoiceWaitTimeSeconds = 5;

            public long waitForAdSeconds = 5;

            /**
             * All three default to 0: no video gap, and no wait before the first ad or between
             * ads.
             */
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

            /**
             * Number of videos that must be played before canShowAd allows any ad.
             */
            @JsonProperty("sOS")
            public int skipOnStart = 0;

            /**
             * Delay in seconds before AdHandler starts each fetch.
             */
            @JsonProperty("dBFNAS")
            public int delayBeforeFetchingNextAdSeconds = 5;
        }

        public static class Item implements NonObfuscatable {
            public String title;
            public String description;
            /**
             * Maps a language code to a subtitle file URL.
             */
            public Map<String, String> subtitles;
            public String thumbnailUrl;
            public String promoUrl;
            public String campaignId;
            /**
             * Length in seconds, shown on the row badge.
             */
            public int duration;
            public String videoType;
            public String vimeoFallbackUrl;
            /**
             * Paid items are hidden when ads are off, and outside debug mode no ad plays directly
             * before or after one.
             */
            public boolean isPaidVideo;
            public String promoText;
        }

        public static class Video implements NonObfuscatable {
            public List<Item> videos;
        }

        public Video videoCharts;

        public Settings settings = new Settings();

        public boolean forceVG;

        public boolean v2Fallback;

        /**
         * Lets the data turn off full-height progress layers on Android 6 and later.
         */
        public boolean useAndroid6SeekBarFix = true;
    }

    private static class Video {
    }

    /**
     * Lets a background thread wait until an ad loads, fails or the refresh timeout passes;
     * subclasses signal through signalAdLoaded and signalAdError.
     */
    private abstract class BaseInstreamProvider {
        protected Lock lock = new ReentrantLock();
        protected Condition cond = lock.newCondition();
        private boolean adLoaded;

        /**
         * Must not run on the main thread, because it waits for runnables posted there. It returns
         * at once if an ad is already available or the activity is in the background; otherwise it
         * posts the load step and waits.
         */
        void loadAd(final Runnable runnable) {
            Logger.debug("==344==", "loadAd");
            // Check on the main thread whether an ad is already available, waiting for the answer.
            class C { boolean alreadyHaveAd; };
            final C c = new C();
            // Same handshake as in initVG: the posted check needs this monitor to notify, so it
            // cannot notify before the wait starts.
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
                    c.wait();
                } catch (InterruptedException e) { }
            }

            if (c.alreadyHaveAd) {
                Logger.debug("==344==", "Already have an ad.");
                return;
            }

            // Cleared before waiting, so haveAd reports only this attempt's result.
            adLoaded = false;
            lock.lock();
            try {
                if (!fgCheck.isAppRunning()) {
                    Logger.debug("==344==", "Not fetching an ad, app in bg.");
                    return;
                }
                // Posted while the lock is held. A signal from the main thread needs the lock,
                // which is free only once await releases it, so the signal is not lost.
                mainHandler.post(runnable);

                try {
                    // Timeout in milliseconds; when it passes, haveAd stays false.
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
         * Wakes the waiting fetch without marking an ad as loaded.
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

    /**
     * Runs ad fetches one at a time on its own thread, after the configured delay.
     */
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

        /**
         * The delayed step on the main thread claims the running slot, and drops this request if
         * another fetch is still running.
         */
        void fetchAd() {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdHandler.this) {
                        // running is changed on two threads, so it is read and changed only under
                        // this object's monitor.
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
                                // Providers are tried in the ad manager's order until one reports
                                // a loaded ad.
                                List<String> arr = adManager.getAdProvidersList();

                                Logger.debug("==344==", "adProvidersList = " + arr);
                                for (String adProviderName : arr) {
                                    if (adProviderName == null) continue;
                                    // Lower-cased with Locale.US so names match the registered
                                    // keys under any device locale, including one where "I"
                                    // lower-cases to a different letter.
                                    InstreamAd provider = adProviders.get(adProviderName.toLowerCase(Locale.US));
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

}
