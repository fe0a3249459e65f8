package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Logger;
import java.util.concurrent.TimeUnit;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class O7VASTActivity2 extends Activity
        implements SurfaceHolder.Callback,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnVideoSizeChangedListener,
                   MediaPlayer.OnBufferingUpdateListener,
                   MediaPlayer.OnSeekCompleteListener,
                   MediaPlayer.OnInfoListener,
                   SeekBar.OnSeekBarChangeListener
{
    /**
     * Static, so it is shared by every instance. The settings read here assume it was set before
     * use.
     */
    private static VGData vgData;

    private boolean isPaused;

    private VastMediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private RelativeLayout rootLayout;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton replayButton;
    private ImageButton enterFullScreenButton;
    private ImageButton exitFullScreenButton;
    private ClickZone clickZone;
    private ToolBarLayout toolBar;
    private RelativeLayout videoContainer;
    private CallToAction callToAction;
    private O7ProgressBar progressBar;
    private AdInfoLayout nextVideoCountdown;
    private RelContainer videoList;
    private RelativeLayout header;
    private Label label;
    private DefPadImageButton ccBtn;
    private VASTModel vastModel;
    private SeekBar seekBar;
    private TextView duration;
    private TextView current;
    private VastProvider currVast;

    private int progressBarShown;
    private int nextAd;
    private long tmNextAd;
    private int videosPlayed;

    private boolean clickDisabled;
    private boolean isForcedFullScreen;
    private boolean isFullScreen;
    private boolean isLandscape;
    private boolean isPlayingAd;
    private boolean previousFullScreenState;
    private boolean seekInProgress;
    private int lastOrientation;
    private long lastOrientationChangeRequestTimestamp;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private class CounterTextView extends TextView {
        public CounterTextView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setTextColor(Color.WHITE);
            setPadding(0, 0, 0, 0);
            setMinLines(1);
            setMaxLines(1);
        }

        /**
         * Height sets everything. Example: with a 44 px tool bar, unit is 20, text is 18 px and
         * width is exactly 50 px.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            MeasureSpec.getSize(widthMeasureSpec);
            // text size and width follow the height of the tool bar
            float unit = MeasureSpec.getSize(heightMeasureSpec) / 2.2f;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.9f * unit));
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (unit * 2.5f), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class DefPadImageButton extends ImageButton {
        DefPadImageButton() {
            super(O7VASTActivity2.this);
            // 10 dp of padding, for example 30 px at density 3.
            int padding = (int) (getResources().getDisplayMetrics().density * 10.0f);
            setPadding(padding, padding, padding, padding);
            setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private void createCounters() {
        duration = new CounterTextView(this);
        RelativeLayout.LayoutParams durationParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The view with id 1232 is ccBtn, so the duration sits just left of the CC button.
        durationParams.addRule(RelativeLayout.LEFT_OF, 1232);
        durationParams.addRule(RelativeLayout.CENTER_VERTICAL);
        duration.setLayoutParams(durationParams);
        duration.setId(1228);
        toolBar.addView(duration);

        current = new CounterTextView(this);
        RelativeLayout.LayoutParams currentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        currentParams.addRule(RelativeLayout.RIGHT_OF, 1227);
        currentParams.addRule(RelativeLayout.CENTER_VERTICAL);
        current.setLayoutParams(currentParams);
        current.setId(1230);
        toolBar.addView(current);
    }

    private void createCCBtn() {
        ccBtn = new DefPadImageButton() {
            {
                Drawable drawable = getResources().getDrawable(R.drawable.vg010_subtitles);
                ((BitmapDrawable) drawable).setFilterBitmap(true);
                setImageDrawable(drawable);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.LEFT_OF, 1226);
                setLayoutParams(params);
                setId(1232);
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
     * No end card time when there is no current item or its player closes on completion.
     */
    private long getAdEndCardDurationSeconds() {
        if (currVast != null && !currVast.getPlayer().closeUponCompletion()) {
            return vgData.settings.adEndCardDurationSeconds;
        }
        return 0;
    }

    /**
     * Inverts the setting: true means videos are disabled while an ad plays.
     */
    private boolean disableVGOnAds() {
        return !vgData.settings.enableVideosWhilePlayingAd;
    }

    private void createNextVideoCountdown() {
        nextVideoCountdown = new AdInfoLayout();
    }

    /**
     * Only fires when some activity can handle the click-through. Any failure while parsing or
     * launching is swallowed, so a bad link does nothing.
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

    private void resetProgressBar() {
        // Setting the count to 1 and then hiding forces it to 0 and always posts a hide, whatever
        // the earlier balance was.
        progressBarShown = 1;
        hideProgressBar();
    }

    /**
     * progressBarShown counts nested requests. Only a call that brings it to 1 or less posts show;
     * deeper calls can only darken the bar that is already shown.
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
     * The bar is hidden only once every show has been matched, that is when the count drops to 0
     * or below.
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

    private void setupLayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (isTablet() && isLandscape && !isFullScreen) {
            width = (int) (width * 0.66f);
            height = (int) (height * 0.66f);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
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
        if (isFullScreen) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            // A value of 0 removes the centering rule set on an earlier full-screen pass.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        }
        videoContainer.setLayoutParams(layoutParams);
    }

    private void setupOrientation() {
        lastOrientationChangeRequestTimestamp = 0;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // A portrait screen while forced full screen keeps the landscape state as it is.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            enterLandscape();
        } else if (!isForcedFullScreen) {
            leaveLandscape();
        }
        setupLayout();
        setupSurfaceViewGeom();
    }

    /**
     * The early return keeps repeated calls from reporting full screen twice.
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
     * The two tablet tests cover complementary cases, so exactly one of enterFullScreen and
     * leaveFullScreen runs. Unlike leaveLandscape, this reports every call, even when already
     * landscape.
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
            layoutParams.addRule(RelativeLayout.BELOW, 1225);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 1223);
            videoList.setLayoutParams(layoutParams);
            rootLayout.requestLayout();
        }
    }

    /**
     * Moves the video list back below the view with id 1224 and clears the side-by-side rule.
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
        layoutParams.addRule(RelativeLayout.BELOW, 1224);
        videoList.setLayoutParams(layoutParams);
        rootLayout.requestLayout();
    }

    private void setupSurfaceViewGeom() {
        if (mediaPlayer == null) {
            return;
        }
        int videoWidth = mediaPlayer.getVideoWidth();
        // A zero size means the player does not know the video dimensions yet, so the surface is
        // left as it is.
        if (videoWidth == 0) {
            return;
        }
        int videoHeight = mediaPlayer.getVideoHeight();
        if (videoHeight == 0) {
            return;
        }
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
        surfaceHolder.setFixedSize(width, height);
        Logger.debug("==950==", "w = " + width);
        Logger.debug("==950==", "h = " + height);
    }

    private void toggleFullScreen() {
        lastOrientationChangeRequestTimestamp = System.currentTimeMillis();
        if (isForcedFullScreen) {
            isForcedFullScreen = false;
            enterFullScreenButton.setVisibility(View.VISIBLE);
            exitFullScreenButton.setVisibility(View.GONE);
            // Leaving forced full screen first requests the orientation saved on entry, then hands
            // rotation back to the sensor.
            setRequestedOrientation(lastOrientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("==950==", "Leaving full screen.");
                    // setupOrientation resets the timestamp to 0, so if it already ran before this
                    // posted task, the task does nothing.
                    if (lastOrientationChangeRequestTimestamp != 0) {
                        setupOrientation();
                    }
                }
            });
        } else {
            // Saved so leaving forced full screen can return to the orientation the user had.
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
     * Posted to the UI thread so player callbacks from other threads can call it.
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
     * At the end of a video the call to action replaces the controls and the tool bar is disabled.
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
     * Pausing is blocked for items with disableUI. The play button is shown even when there is no
     * player to pause.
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
     * Resuming is blocked while the item uses its own player, since this media player is then not
     * the one playing.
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
     * Remainders of 0 or 1 ms are not rounded up. The check runs before the clamp, so negative
     * input ends as "00:00". Example: 61500 becomes 62500 and gives "01:02"; 3723000 gives
     * "1:02:03".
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
     * Does nothing without a valid surface, so a player can only be created once the surface
     * exists. A second call keeps the existing player.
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
        mediaPlayer.setDisplay(surfaceHolder);
    }

    /**
     * Playback and the watchdog are stopped and listeners detached before release, so no callback
     * reaches this activity after teardown. The field is cleared so createMediaPlayer can build a
     * new player.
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
     * Runs on the main thread. The previous state is saved only when ads are forced to full
     * screen, and popFullScreenState reads it, so the two must be called in pairs.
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

    private void popFullScreenState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==1655==", "popFullScreenState");
                // Returns from full screen only when push had to force it.
                if (vgData.settings.forceAdsToFullScreen && !previousFullScreenState) {
                    toggleFullScreen();
                }
                isPlayingAd = false;
            }
        });
    }

    /**
     * Requires mediaPlayer and currVast to be set. After the first check, currVast is used without
     * a null test.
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
        // The post-increment means only the first play of this item reports an impression, and a
        // resume from a saved position never does.
        if (currVast.replay++ == 0 && !seeked) {
            reportImpression();
        }
        // A resumed item is not counted again toward videosPlayed.
        if (!seeked) {
            incVideosPlayed();
        }
        if (currVast.item != null && currVast.item.subtitles != null) {
            toolBar.enableCCBtn();
        } else {
            toolBar.disableCCBtn();
        }
        currVast.onPlay();
    }

    /**
     * Synchronized with incAdsCompleted so videosPlayed and nextAd change together. Items with
     * disableUI do not count.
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
     * Schedules the next ad by count and by time. Example: with videosPlayed 7,
     * numVideosBetweenAds 3 and timeOutBetweenAds 60, nextAd is 10 and tmNextAd is now plus 60000
     * ms.
     */
    private void incAdsCompleted() {
        synchronized (this) {
            nextAd = vgData.settings.numVideosBetweenAds + videosPlayed;
            tmNextAd = System.currentTimeMillis() + vgData.settings.timeOutBetweenAds * 1000;
            Logger.debug("==948==", "nextAd                = " + nextAd);
            Logger.debug("==948==", "  numVideosBetweenAds = " + vgData.settings.numVideosBetweenAds);
        }
    }
}
