package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import o7.org.nexage.sourcekit.util.VASTLog;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

// o7 new vast activity
public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener {

    public static boolean showAds;

    public static boolean isInDebugMode;

    /**
     * 16 / 9 is about 1.778.
     */
    private static final float ASPECT_RATIO = (float) 16 / (float) 9;

    private static final String EVENT_CATEGORY_PAID_VIDEO = "VG Ads";
    private static final String EVENT_CATEGORY_O7_VIDEO = "O7 Video";
    private static final String EVENT_CATEGORY_ADS = "Ads";
    private static final String EVENT_ACTION_PAID_VIDEO = "ID";
    private static final String EVENT_ACTION_ENGAGEMENT = "Engagement";

    /**
     * Fixed ids that the RelativeLayout BELOW/ALIGN rules refer to. They must stay distinct among
     * views in the same parent.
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

    private static final int BACKGROUND_COLOUR = 0xffeeeeee;
    private static final int FONT_GREY = 0xffa2a2a2;

    private static S2SVideoManager adManager;

    private static JSONResponse jsonResponse;

    /**
     * Field names are the JSON keys read in initVG. Fields the stored JSON omits keep these
     * defaults.
     */
    public static class JSONResponse implements NonObfuscatable {
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            public Vast vast = new Vast();

            public static class Vast implements NonObfuscatable {
                /**
                 * Used when the stored JSON does not set this value.
                 */
                public int maxWaitTimePerProviderSeconds = 5;
            }
        }
    }

    private long tmNextAd;
    private int nextAd;
    private long lastOrientationChangeRequestTimestamp;
    private int nFetches;
    private int nResumed;  // the idea is that the first time onResume is called in a lifetime it'll be
    // before playback started
    private int videosPlayed;

    private AdInfoLayout nextVideoCountdown;

    private int lastSeek;

    ///////////////// Ad code
    private interface InstreamAd {

        boolean fetchAd();

        void startAd(final Runnable runnable);

        boolean canSkip();

        boolean usingOwnPlayer();

        void stopPlaying();

        void onCompletion();

        void onPlay();

        void onError();

        String getUrl();

        void adError();

        void onPause();

        void onResume();

        InstreamAd getProvider();

    }

    private VastProvider currVast;  // What's playing; could be either an adx instream ad, or a vast ad
    private VastProvider pendingVast;
    private VastProvider availableAd;

    private List<VastProvider> playList;

    private LinkedList<VastProvider> playQ = new LinkedList<VastProvider>();

    private Map<String, InstreamAd> adProviders = new HashMap<String, InstreamAd>();

    private class DefPadImageButton extends ImageButton {

        DefPadImageButton() {
            super(O7VASTActivity2.this);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // 10dp in pixels, e.g. 20px at density 2.
            final int pad = (int)(10 * dm.density);
            setPadding(pad, pad, pad, pad);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(lp);
        }

    }

    private class O7ProgressBar extends ProgressBar {

        O7ProgressBar() {
            super(O7VASTActivity2.this);
        }

        /**
         * Changes the parent container's background, not the bar itself. The alpha 0xdd (221/255)
         * gives about 87% opaque black.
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
         * Visibility and background are applied to the parent, so the whole overlay shows, not
         * only the spinner.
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

    private class DetectFG {

        private boolean appRunning;
        private boolean appResumed;

        /**
         * Playback counts as running only while the activity is both resumed and focused.
         * pause010/resume010 fire once per change of that combined state, not once per lifecycle
         * or focus callback.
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

        private boolean isAppRunning() {
            return appRunning;
        }

    }

    private View disabledSeekBar;

    private VASTModel vastModel;

    private ScheduledThreadPoolExecutor timer;

    private boolean aborting;

    private RelativeLayout rootLayout;

    private Toast toast;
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
    private boolean isTrackingTouch;
    private TextView current;
    private TextView duration;

    private VastMediaPlayer mediaPlayer;

    private AdHandler adHandler = new AdHandler();

    private boolean isFullScreen;
    private boolean previousFullScreenState;

    private boolean isLandscape;
    private int lastOrientation;

    private boolean isPlayingAd;

    private int playPauseButtonsShown;

    private O7ProgressBar progressBar;
    private ScheduledFuture progressBarTimer;
    private int progressBarShown;
    private boolean progressBarShownByInfo;

    private boolean isForcedFullScreen;

    private DetectFG fgCheck = new DetectFG();

    private boolean resumePending;
    private boolean isRestarting;

    private BitmapDrawable seekBarProgressBtn;
    private BitmapDrawable seekBarProgressPressedBtn;
    private BitmapDrawable currSeekBarThumb;

    private boolean seekInProgress;

    private boolean isPaused;

    private Set<ListItem> listItems = new HashSet<ListItem>();

    private boolean clickDisabled;

    private SubtitleFrame subFrame;
    private CCManager ccManager;
    private List<String> emptySubtitle = new ArrayList<String>();

    private ListView listView;
    private ImageManager imageManager;

    private static EventTracker eventTracker;

    private static VGData vgData;

    private static AdQManager adQManager;

    /**
     * One thread, so VG data tasks run one at a time in submit order.
     */
    private static ExecutorService vgDataPool = Executors.newFixedThreadPool(1);

    /**
     * Returns the part after the last dot, e.g. "a.b.c" gives "c". A name without a dot, or one
     * ending in a dot, is returned whole.
     */
    private static String getAppName(Context context) {
        String packageName = context.getPackageName();
        int start = packageName.lastIndexOf('.') + 1;
        return start > 0 && start < packageName.length() ? packageName.substring(start) : packageName;
    }

    /**
     * Synchronized so concurrent callers create each shared manager only once. Off the main
     * thread, the caller blocks until the user agent is set up.
     */
    public static synchronized void initVG(final Context ctx) {
        try {
            jsonResponse = Util.JSONToObj(ctx, "jsonResponse", JSONResponse.class);
        } catch (IOException e) {
        }
        // A missing or unreadable stored config falls back to the built-in defaults.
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
                    // Uses the shorter screen side so the value does not change with orientation.
                    // E.g. 1080×1920 gives 1080.
                    final int w = Math.min(dm.widthPixels, dm.heightPixels);
                    return w;
                }

                @Override
                public int getAdHeight() {
                    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                    // 16:9 height of the shorter side, truncated. E.g. 1080 * 9 / 16 = 607.5,
                    // which becomes 607.
                    final int h = (int)(Math.min(dm.widthPixels, dm.heightPixels) * 9f / 16f);
                    return h;
                }

                @Override
                public Context getContext() {
                    return ctx;
                }

                @Override
                public int getMaxDuration() {
                    // Reads vgData when called, so vgData must be set before the manager asks for
                    // the duration.
                    return (int)vgData.settings.maxAdDurationSeconds;
                }

                @Override
                public boolean isInDebugMode() {
                    return isInDebugMode;
                }

                @Override
                public SharedPreferences getPreferences() {
                    final String preferencesName = ctx.getPackageName() + "_preferences";
                    return ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                }

            });

            // Applied only when the manager is first created. Later calls to initVG reload the
            // JSON but do not update this limit.
            adManager.setMaxWaitTimePerProviderSeconds(jsonResponse.ad.vast.maxWaitTimePerProviderSeconds);
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            adQManager.setupUserAgent();
        } else {
            // The user agent has to be set up on the main thread; wait until it's done
            final Object mon = new Object();
            // The lock is held while posting, and the main-thread runnable must take the same lock
            // before it can notify. So notify cannot run until wait() has released the lock, and
            // the wake-up cannot be missed.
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("==950==", "onCreate = " + savedInstanceState);

        // A restored instance finishes at once. The aborting flag makes onDestroy skip teardown,
        // because timers and imageManager were never created.
        if (savedInstanceState != null) {
            aborting = true;
            finish();
            return;
        }

        if (eventTracker != null) {
            eventTracker.logEvent("gallery-enter", "video-gallery", new String[]{"p2", "vimeo"});
        }

        // Keeps the display on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Ads are shown unless the intent explicitly passes false.
        showAds = getIntent().getBooleanExtra("showAds", true);

        // Covers launches where initVG was not called first.
        if (jsonResponse == null) {
            initVG(this);
        }

        imageManager = new ImageManager();
        ccManager = new CCManager();

        if (isInDebugMode) {
            VASTLog.setLoggingLevel(VASTLog.LOG_LEVEL.verbose);
        }

        // play() runs last, after the UI, timers and ad providers it may use exist.
        setupPlayList();
        createUIComponents();
        setupOrientation();
        createTimers();
        setupAds();
        play();
    }

    private void setupAds() {
        adProviders.put("adx", new AdxInstreamProvider());
    }

    private void fetchNextAd() {
        Logger.debug("==948==", "!showAds?");
        if (!showAds) {
            return;
        }
        Logger.debug("==948==", "Nope, fetch it!");
        adHandler.fetchAd();
    }

    private void showMsg(final String msg) {
        // Messages are shown only in debug mode.
        if (!isInDebugMode) {
            return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (toast == null) {
                    // One toast is reused so each new message replaces the shown one instead of
                    // queuing behind it.
                    toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("==950==", "onDestroy, aborting = " + aborting);

        // Matches the early return in onCreate; nothing below was created then.
        if (aborting) {
            return;
        }

        if (eventTracker != null) {
            eventTracker.logEvent("gallery-exit", "video-gallery");
        }

        destroyTimers();
        imageManager.destroy();
    }

    private void createTimers() {
        // Up to 10 core threads for scheduled UI tasks; shut down in onDestroy.
        timer = new ScheduledThreadPoolExecutor(10);
    }

    private void destroyTimers() {
        timer.shutdown();
    }

    private boolean isTablet() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Logger.debug("==950==", "density = " + dm.density);
        // Compares the longer side in pixels with tabletMinDP converted to pixels. E.g. at density
        // 2 with tabletMinDP 600, it needs more than 1200px.
        return Math.max(dm.widthPixels * 1f, dm.heightPixels * 1f) > vgData.settings.tabletMinDP * dm.density;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("==950==", "onStart");

        nResumed = 0;

        // onRestart sets isRestarting just before this. It becomes resumePending so resume010
        // calls play() again, since onStop destroyed the media player.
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

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("==950==", "onStop");

        // Ads that disable the UI are stopped outright. Any other current item goes back to the
        // front of playQ so it plays again after a restart.
        if (currVast != null) {
            if (currVast.disableUI()) {
                currVast.stopPlaying();
            } else {
                playQ.addFirst(currVast);
            }
            Logger.debug("==344==", "playQ = " + playQ);
        }

        // Done after the current item is requeued, which still reads currVast; the player is
        // recreated by play() on restart.
        destroyMediaPlayer();
    }

    private void resume010() {
        reportVGResume();

        if (!isLinkOK()) {
            finishWithNoConnection();
        }

        if (vgData != null && vgData.settings.useImmersiveMode) {
            Util.enableImmersiveMode(this);
        }

        // When playback must restart, play() runs and nResumed is not incremented. Otherwise the
        // first resume after onStart leaves the player alone, because playback has not started
        // yet, and later resumes restart a paused player.
        if (resumePending) {
            play();
        } else if (nResumed++ > 0 && mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }

        if (currVast != null) {
            currVast.onResume();
        }
    }

    private void pause010() {
        reportVGPause();

        if (currVast != null) {
            currVast.onPause();
        }

        // Only a playing player is paused, so a player that is idle or not yet prepared is not
        // touched.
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("==344==", "onWindowFocusChanged = " + hasFocus);
        fgCheck.onWindowFocusChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("==950==", "onConfigurationChanged");
        setupOrientation();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while an unskippable ad or any ad plays. In forced full screen it only
        // leaves full screen instead of closing.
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
     * Later steps add views into containers built by earlier ones, e.g. the surface goes into
     * videoContainer, so this order must be kept.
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
     * Posted to the main handler so it can be called from any thread, including timer threads.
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
     * runOnUiThread runs at once when already on the UI thread, otherwise it queues.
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

    private void createRootLayout() {
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(lp);
        rootLayout.setBackgroundColor(0xff000000);
        setContentView(rootLayout);
    }

    private void createHeader() {
        header = new RelativeLayout(this) {

            // Computed once when the header is built, so a density change needs a new header.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            final int toolBarHeight = (int)(70 * dm.density);

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The header is at most a quarter of the video container's height
                RelativeLayout.LayoutParams vcLp = (RelativeLayout.LayoutParams)videoContainer.getLayoutParams();
                // Height is min(70dp, a quarter of the container height). E.g. at density 2 with a
                // 400px container: min(140, 100) = 100px.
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
        // The container starts at 0×0, so its onLayout fetches nothing until it is given a real
        // size.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        lp.addRule(RelativeLayout.BELOW, HEADER_ID);
        videoContainer.setLayoutParams(lp);
        videoContainer.setBackgroundColor(0xff000000);
        rootLayout.addView(videoContainer);
    }

    private void createSurface() {
        surfaceView = new SurfaceView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(lp);
        surfaceView.setId(SURFACE_VIEW_ID);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older Android versions need this type for MediaPlayer to render into the surface. Newer
        // versions set it automatically and ignore it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        videoContainer.addView(surfaceView);
    }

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

    private void createVideoList() {
        videoList = new RelContainer();

        FrameLayout content = new FrameLayout(this);
        content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // 5dp in pixels, e.g. 10px at density 2.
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

}
