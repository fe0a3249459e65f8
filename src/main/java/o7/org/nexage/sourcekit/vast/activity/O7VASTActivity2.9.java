package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.video.instream.ima.VideoPlayerController;
import java.util.ArrayList;
import java.util.List;

public class O7VASTActivity2 extends Activity
    implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener,  MediaPlayer.OnPreparedListener,
               MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener,
               MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
               SeekBar.OnSeekBarChangeListener
{

    private VastProvider availableAd;
    private boolean isLandscape;
    private RelativeLayout videoContainer;
    private VastMediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private DetectFG fgCheck = new DetectFG();

    /**
     * Selects the test pre-roll URL and lets fetchAd proceed without a production URL.
     */
    public static boolean isInDebugMode;


    /**
     * The timestamp passed to setRequestTimestamp has to match the one given to deliverImage, or
     * the image is treated as stale.
     */
    private interface ImageRequestListener {
        void setRequestTimestamp(long timeStamp);
        String getImageUrl();
        boolean deliverImage(long timeStamp, byte[] data);
    }

    private interface InstreamAd {
        String getUrl();
        boolean fetchAd();
        InstreamAd getProvider();
        void startAd(Runnable startCallback);
        void stopPlaying();
        boolean usingOwnPlayer();
        void onError();
        void onCompletion();
        abstract void onPlay();
        abstract void onPause();
        abstract void onResume();
        abstract boolean canSkip();
        abstract void adError();
    }

    private class AdxInstreamProvider extends  BaseInstreamProvider
        implements InstreamAd, VideoPlayerController.O7VideoAdPlayer{
        private String url;
        private VideoPlayerController vpc;
        /**
         * Every player event below is forwarded to all callbacks registered through addCallback.
         */
        private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>();
        private boolean isPlaying;
        private Runnable startCallback;

        AdxInstreamProvider() {
            super();
        }

        /**
         * Without a production pre-roll URL this gives up at once, unless debug mode allows the
         * test URL.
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
         * In debug mode the test URL is used, but the message about a missing production URL still
         * appears.
         */
        private void fetchAd010(){
            isPlaying = false;
            if(AdParams.AdMob.prerollVideoUrl == null)
                showMsg("Adx pre-roll URL missing.");

            vpc = new VideoPlayerController(O7VASTActivity2.this, this,
                videoContainer, isInDebugMode ?  AdParams.AdMob.testPrerollVideoUrl : AdParams.AdMob.prerollVideoUrl);
            vpc.play();
        }

        @Override
        public void startAd(Runnable startCallback) {
            // The callback is stored before initAdsManager so it is already set when loadAd posts
            // it.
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

        @Override
        public void stopPlaying() {
            Logger.debug("==344==", "stopPlaying");
            // vpc exists only after fetchAd010 has run, so stopPlaying, startAd and canSkip depend
            // on that.
            vpc.quit();
        }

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
         * Stores the URL and hands the callback saved by startAd to the main thread.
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
         * Reports not ready until onPlay sets isPlaying, which fetchAd010 resets, and whenever the
         * activity has no media player.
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
         * The provider is wrapped and announced on the main thread, stamped with the load time.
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
         * On the main thread this clears the available ad and counts a completion, but moves to
         * the next item only if the activity is still running.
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
            // False tells callers that playback goes through the controller, not the activity's
            // own player.
            return false;
        }

    }

    /**
     * A list row whose checked state only changes its background colour; its thumbnail arrives
     * asynchronously through ImageRequestListener.
     */
    private class ListItem extends RelativeLayout implements Checkable, ImageRequestListener {
        private String thumbUrl;
        private O7ImageView thumb;
        private TextView description;
        private TextView title;
        private TextView time;
        private boolean checked;
        private long timestamp;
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

                // The text is a quarter of the thumbnail height and the padding a tenth. Example:
                // 200 px gives 50 px text and 20 px padding. The RIGHT_OF rule makes the
                // RelativeLayout measure the thumbnail first.
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    Logger.debug("==950==", "thumb getMeasuredHeight = " + thumb.getMeasuredHeight());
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
                    // One sixth of the thumbnail height: 200 px gives 33 px text.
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
                    // The bottom-right inset is a twentieth of the thumbnail height (10 px for
                    // 200), which pulls the label in from the thumbnail's corner.
                    int smlPadd = thumb.getMeasuredHeight()/20;
                    setPadding(0, 0, smlPadd, smlPadd);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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

        class O7ImageView extends ImageView{
            O7ImageView() {
                super(O7VASTActivity2.this);
                // Default size is 100 dp tall at 16:9. Example: density 2 gives 355x200 px.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) ((100 * displayMetrics.density) * 16 / 9), (int) (100 * displayMetrics.density));
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                setLayoutParams(params);

                setBackgroundColor(Color.TRANSPARENT);
                setScaleType(ScaleType.CENTER_CROP);
                setId(thumbId);
            }

            /**
             * Example: a row 900 px wide caps the width at 300, so the height is 168 (300*9/16 =
             * 168.75, truncated). A narrower offered width is kept as it is.
             */
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // Thumbnail takes at most a third of the row, kept at 16:9
                int maxWidth = ((ListItem)getParent()).width / 3;
                if(width >= maxWidth)
                    width = maxWidth;

                height = (int)(width * 9f/16f);

                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            /**
             * Restores the default 100 dp 16:9 size that notifyResize relies on.
             */
            void resetLayoutParams() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
                params.width = (int)(100 * displayMetrics.density * 16 / 9);
                params.height = (int)(100 * displayMetrics.density);
                setLayoutParams(params);
            }
        }

        /**
         * The width is stored before super.onMeasure because the thumbnail reads it while its
         * parent is being measured. If the order were reversed, the first pass would see 0, giving
         * a 0x0 thumbnail.
         */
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
         * The duration is in seconds and formatInterval is given milliseconds.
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
     * The thumbnail is cleared only when a previous non-null URL differs from the new one. Without
     * this, deliverImage would refuse the new bitmap because one is already showing.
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
     * Returns true for a stale delivery, meaning it is consumed but not shown, and false only when
     * the bytes do not decode to a bitmap.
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
        // The timestamp is checked again on the UI thread because a newer request may be
        // registered between decoding and display. An existing bitmap is never replaced here.
        post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==960==", "deliverImage 040 = " + ListItem.this);
                if(ts != timestamp) {
                    Logger.debug("==960==", "Stale image not displayed");
                    return;
                }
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

            // The text is 30% of the height, capped at 36 dp. Example: h=200 at density 2 gives 60
            // px, under the 72 px cap, with 20 px top and bottom padding.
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
            // setup runs after the text is added so the cover sits above it in z-order.
            addView(textView);
            setup();
        }

        /**
         * In portrait the height is fixed at 120 dp or a third of the video container's layout
         * height, whichever is smaller. Landscape keeps the offered spec. Example: density 2 gives
         * 240 px; a 600 px container gives 200, so 200 is used.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoContainer.getLayoutParams();

            super.onMeasure(widthMeasureSpec, (!isLandscape) ? MeasureSpec.makeMeasureSpec((toolBarHeight > params.height/3) ? params.height/3 : toolBarHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);
        }

        /**
         * Posting lets this be called from any thread.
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
     * addView sends children into the inner frame, while the constructor calls super.addView to
     * place the frame itself. The cover covers only children added before setup.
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

        @Override
        public void addView(View child) {
            container.addView(child);
        }

        void setup() {
            container.addView(cover);
        }

        /**
         * The dimmed pair acts only when disableVGOnAds() is true and the transparent pair only
         * when it is false, so just one pair ever has an effect.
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
         * The cover is transparent, so it blocks touches without changing what is shown.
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
     * Tracks whether the activity counts as running, which needs both a resumed state and window
     * focus. pause010 and resume010 run only when that combined state flips, never on a repeated
     * callback.
     */
    private class DetectFG {
        private boolean appResumed;
        private boolean appRunning;

        /**
         * Focus is read fresh on every call, so onResume, onPause and focus changes can arrive in
         * any order. Example: resumed without focus stays stopped, and the later focus gain is
         * what starts it.
         */
        private void pauseOrResumeMaybe() {
            boolean hasFocus = hasWindowFocus();
            if(appRunning) {
                if(!hasFocus || !appResumed){
                    appRunning = false;
                    pause010();
                }
            } else {
                if(hasFocus && appResumed) {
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

}
