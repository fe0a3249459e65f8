/*
 * Builds and drives one page of a promotional news pager: it inflates the page, waits for the
 * creative's background image bytes to finish, decodes them off the UI thread and shows them, then
 * loads an optional overlay image and styles the play button. When an image is missing, unready or
 * fails to decode, a bundled default creative is shown instead, and a load failure is reported
 * through a static map shared by all pages, keyed by creative id. In panoramic mode the background
 * is scaled to the view height, and once the page is visible and the scaled image is in place,
 * gyroscope or accelerometer events slide it sideways within its overflow. The auto-adjust flag
 * needs to be set before createView, since the first image work can run inside that call, and the
 * page reports its adjusted width and panoramic state back through the page callback.
 */
package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsButtonType;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

import java.util.Locale;

/**
 * Not an Android Fragment: a plain object that a pager drives through createView,
 * setUserVisibleHint and isViewFromObject, and that registers itself as the sensor listener for
 * panoramic motion.
 */
public class NewsPageFragment implements SensorEventListener {

    private ViewGroup rootView;
    private Activity newsActivity;
    private OnNewsController callback;
    private NewsInteraction newsInteraction;
    private NewsContext newsContext;
    private NewsCreativeHandler creativeHandler;

    private ImageView imageViewBackground;
    private ImageView imageViewOverlay;
    private Button buttonPlay;
    private ProgressBar progressBar;

    /**
     * Scale applied to the play button and its bottom margin; it stays 1, meaning no scaling,
     * unless adjustCustomLayout reads the landscape factor from resources.
     */
    private float buttonPlayScale = 1.f;

    /**
     * Background view width captured after an auto-adjusted layout; it is 0 until the task posted
     * by checkAndPostCustomWidth runs.
     */
    private int adjustedWidth = 0;

    private OnNewsPageController pageCallback;

    /**
     * viewAdjusted is set once adjustCustomLayout has reworked a portrait bitmap's layout, and it
     * gates the width report.
     */
    private boolean viewAdjusted;
    private boolean autoAdjustView;

    public NewsPageFragment(Activity newsActivity, NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler creativeHandler, OnNewsController callback) {
        this.newsActivity = newsActivity;
        this.newsInteraction = newsInteraction;
        this.newsContext = newsContext;
        this.creativeHandler = creativeHandler;
        this.callback = callback;
        // Panoramic mode is fixed here from the creative data and decides in setCreative whether
        // the background is rescaled for sensor panning.
        this.panoramicView = creativeHandler.getNewsCreativeData().isPanoramicView();
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching and then added by hand, so the container holds the page
        // before any listener or image work starts.
        rootView = (ViewGroup) inflater.inflate(R.layout.news_page, container, false);
        rootView.setBackgroundColor(Color.TRANSPARENT);
        container.addView(rootView);

        // With any collaborator missing, the page stays a blank transparent view with no touch
        // handling, spinner styling or image loading.
        if (newsInteraction == null || newsContext == null || creativeHandler == null) {
            return rootView;
        }

        final GestureDetector gestureDetector = new GestureDetector(newsActivity, new SingleTapConfirm());
        // Returning true consumes every event, so the detector sees the full down and up sequence
        // it needs to confirm a single tap.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        buttonPlay = (Button) rootView.findViewById(R.id.button_play);

        // The spinner is shown first; setImageBitmap hides it once a bitmap, real or default, is
        // placed.
        initializeProgressBar();
        initializeCreatives();

        return rootView;
    }

    private void initializeProgressBar() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        int color = ContextCompat.getColor(newsActivity, R.color.white);
        // SRC_ATOP tints the indeterminate drawable's opaque pixels white while keeping its shape.
        progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initializePlayButton() {
        // Text colour defaults to white; only the light and special button types below override
        // it.
        int buttonStyle;
        int textStyle = R.color.white;
        switch (creativeHandler.getNewsCreativeData().getButtonType()) {
            case SKY:
                buttonStyle = R.drawable.button_sky;
                textStyle = R.color.button_text_style_sky;
                break;
            case BLUE:
                buttonStyle = R.drawable.button_blue;
                break;
            case BLUE_WHITE:
                buttonStyle = R.drawable.button_blue_white;
                break;
            case BLUE_GRADIENT:
                buttonStyle = R.drawable.button_blue_gradient;
                break;
            case BLUE_RED:
                buttonStyle = R.drawable.button_blue_red;
                break;
            case DEEP_BLUE:
                buttonStyle = R.drawable.button_deep_blue;
                break;
            case DARK_BLUE:
                buttonStyle = R.drawable.button_dark_blue;
                break;
            case NAVY_BLUE:
                buttonStyle = R.drawable.button_navy_blue;
                break;
            case PINK:
                buttonStyle = R.drawable.button_pink;
                break;
            case PINK_WHITE:
                buttonStyle = R.drawable.button_pink_white;
                break;
            case LILA:
                buttonStyle = R.drawable.button_lila;
                break;
            case VIOLET:
                buttonStyle = R.drawable.button_violet;
                break;
            case VIOLET_WHITE:
                buttonStyle = R.drawable.button_violet_white;
                break;
            case RED:
                buttonStyle = R.drawable.button_red;
                break;
            case LIGHT_RED:
                buttonStyle = R.drawable.button_light_red;
                break;
            case BORDEAUX:
                buttonStyle = R.drawable.button_bordeaux;
                break;
            case WINE:
                buttonStyle = R.drawable.button_wine;
                break;
            case YELLOW:
                buttonStyle = R.drawable.button_yellow;
                textStyle = R.color.button_text_style_yellow;
                break;
            case GOLD:
                buttonStyle = R.drawable.button_gold;
                textStyle = R.color.button_text_style_gold;
                break;
            case WHITE:
                buttonStyle = R.drawable.button_white;
                textStyle = R.color.button_text_style_white;
                break;
            case WHITE_RED:
                buttonStyle = R.drawable.button_white_red;
                textStyle = R.color.button_text_style_white_red;
                break;
            case WHITE_BLACK:
                buttonStyle = R.drawable.button_white_black;
                textStyle = R.color.button_text_style_white_black;
                break;
            case GREY:
                buttonStyle = R.drawable.button_grey;
                textStyle = R.color.button_text_style_grey;
                break;
            case ORANGE:
                buttonStyle = R.drawable.button_orange;
                break;
            case GREEN:
                buttonStyle = R.drawable.button_green;
                break;
            case TOM_GREEN:
                buttonStyle = R.drawable.button_tom_green;
                break;
            case BLACK:
                buttonStyle = R.drawable.button_black;
                break;
            // -1 marks the absence of a background drawable, which the check below turns into a
            // cleared background with no text.
            case NO_BUTTON:
                textStyle = R.color.button_text_style_nobutton;
                buttonStyle = -1;
                break;
            // Any type not listed falls back to the lila style.
            default:
                buttonStyle = R.drawable.button_lila;
        }

        String buttonText = creativeHandler.getNewsCreativeData().getButtonText();

        // Text, font, colour and drawable are applied only when a style exists and the text is
        // non-empty; otherwise the button is left with no background.
        if (buttonStyle != -1 && buttonText != null && !buttonText.isEmpty()) {
            buttonPlay.setText(buttonText);

            // Colour and drawable are resource ids resolved against the activity, so they are
            // skipped when it is null.
            if (newsActivity != null) {
                Typeface typeface = Util.loadCustomFont(newsActivity.getString(R.string.button_play_bold_typeface), newsActivity.getAssets());
                if (typeface != null) {
                    buttonPlay.setTypeface(typeface);
                }
                buttonPlay.setTextColor(ContextCompat.getColor(newsActivity, textStyle));
                buttonPlay.setBackground(ContextCompat.getDrawable(newsActivity, buttonStyle));
            }
        } else {
            buttonPlay.setBackground(null);
        }

        // Visibility is only raised here, never lowered, so a NO_BUTTON page keeps whatever
        // visibility the layout gives the button.
        if (creativeHandler.getNewsCreativeData().getButtonType() != NewsButtonType.NO_BUTTON) {
            buttonPlay.setVisibility(View.VISIBLE);
        }

        // Example: with a scale of 0.8 and a 50 px bottom margin, the button draws at 80% and the
        // margin becomes 40 px.
        if(buttonPlayScale != 1.f) {
            buttonPlay.setScaleX(buttonPlayScale);
            buttonPlay.setScaleY(buttonPlayScale);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonPlay.getLayoutParams();
            layoutParams.bottomMargin = (int) (layoutParams.bottomMargin * buttonPlayScale);
            buttonPlay.setLayoutParams(layoutParams);
        }

        AnimationUtil.pulseXYInfiniteAnimationWithFactor(buttonPlay, 400, 1.15f);
    }

    private void initializeCreatives() {
        imageViewBackground = (ImageView) rootView.findViewById(R.id.image_creative);
        imageViewOverlay = (ImageView) rootView.findViewById(R.id.image_title);

        // Without a background handler the default creative is shown at once, still inside
        // createView.
        PromoCreativeImageHandler backgroundImageHandler = creativeHandler.getBackgroundImageHandler();

        if (backgroundImageHandler == null) {
            setDefaultCreative(imageViewBackground, false);
        } else {
            checkIfCreativeIsDone(imageViewBackground, backgroundImageHandler, false);
        }
    }

    // if the pictures are not yet downloaded,
    // wait until they are and then execute the rest of the initialization flow
    private void checkIfCreativeIsDone(final ImageView imageView, final PromoCreativeImageHandler imageHandler, final boolean overlayImage) {
        // The Handler binds to the calling thread's looper; both callers run on the UI thread, so
        // the polling and the image work that follows stay there.
        final Handler handler = new Handler();

        if (!imageHandler.isDone()) {
            // The same Runnable reposts itself, so the check repeats every 500 ms for as long as
            // isDone stays false.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!imageHandler.isDone()) {
                        handler.postDelayed(this, 500);  // poll again in 500ms
                    } else {
                        checkIfCreativeIsReady(imageView, imageHandler, overlayImage);
                    }
                }
            }, 500);
        } else {
            checkIfCreativeIsReady(imageView, imageHandler, overlayImage);
        }
    }

    // if the pictures are not downloaded, then set default creative and send tracking
    // else set the creatives and continue normally
    private void checkIfCreativeIsReady(ImageView imageView, PromoCreativeImageHandler imageHandler, boolean overlayImage) {
        // Done and ready are separate states: a finished download can still be unusable, and that
        // case takes the default creative with a failure report.
        if (!imageHandler.isReady()) {
            setDefaultCreative(imageView, overlayImage);
        } else {
            setCreative(imageView, imageHandler, overlayImage);
        }
    }

    private void setCreative(final ImageView imageView, final PromoCreativeImageHandler handler, final boolean overlayImage) {
        // Only the overlay's gravity comes from the creative data; the background keeps the
        // gravity from the layout.
        if (overlayImage) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)imageView.getLayoutParams();

            switch (creativeHandler.getNewsCreativeData().getOverlayImagePosition()) {
                case TOP:
                    layoutParams.gravity = Gravity.TOP;
                    break;

                case CENTER:
                    layoutParams.gravity = Gravity.CENTER;
                    break;

                case BOTTOM:
                    layoutParams.gravity = Gravity.BOTTOM;
                    break;

                // An unknown position is treated the same as TOP.
                default:
                    layoutParams.gravity = Gravity.TOP;
                    break;
            }

            imageView.setLayoutParams(layoutParams);
        }

        // A one-slot array lets the worker thread hand its decoded bitmap to the UI runnable,
        // since captured locals must be effectively final.
        final Bitmap[] bitmap = new Bitmap[1];

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding runs on a new thread and all view changes are posted back with
                // runOnUiThread; if the activity is null the decoded bitmap is dropped and the
                // spinner stays.
                bitmap[0] = UnscaledBitmapLoader.decodeByteArray(handler.getImageData());

                if (newsActivity != null) {
                    newsActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap[0] != null) {
                                // Overlays and non-panoramic backgrounds are shown as decoded; a
                                // panoramic background is first rescaled to the view height.
                                if(overlayImage || !panoramicView) {
                                    setImageBitmap(imageView, bitmap[0]);
                                } else if (!adjustAndSetImageBitmap(imageView, bitmap[0])) {
                                    // The default creative is in place; as for a bitmap that
                                    // failed to decode, no overlay or layout work follows.
                                    return;
                                }

                                // Only the background continues the chain: the overlay starts
                                // loading after the background is on screen, and the play button
                                // is styled after adjustCustomLayout has set the scale it uses. In
                                // panoramic mode the button is not initialized here.
                                if (!overlayImage) {
                                    adjustCustomLayout(imageView, bitmap[0]);

                                    PromoCreativeImageHandler overlayImageHandler = creativeHandler.getOverlayImageHandler();
                                    if (overlayImageHandler != null) {
                                        checkIfCreativeIsDone(imageViewOverlay, overlayImageHandler, true);
                                    }

                                    if (!panoramicView) {
                                        initializePlayButton();
                                    }
                                }
                            // The width report and the sensor start follow a background that was
                            // shown, so validatePanoramic sees the panoramic tag that
                            // adjustAndSetImageBitmap set just above.
                            if (!overlayImage) {
                                checkAndPostCustomWidth();
                            }
                            if (!overlayImage) {
                                validatePanoramic();
                            }
                            } else {
                                // A null decode result takes the same default path as an unready
                                // download.
                                setDefaultCreative(imageView, overlayImage);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void setDefaultCreative(ImageView imageView, boolean overlayImage) {
        // For the background, the bundled creative replaces it, the play button and any overlay
        // image are cleared, and the width is still reported if the fallback bitmap was
        // auto-adjusted.
        if (!overlayImage) {
            if (newsActivity != null) {
                boolean checkForLandscape = newsActivity.getResources().getBoolean(R.bool.promoNewsLandscapeMark);
                int resDefaultCreative = isZhCnLocale() ? R.drawable.default_promo_creative_cn : R.drawable.default_promo_creative;
                // The landscape variant is used when the resource flag says landscape and
                // auto-adjust is off, and zh-CN locales get the cn version of either. Example:
                // landscape flag true, autoAdjustView true and locale zh_CN give
                // default_promo_creative_cn.
                int imageId = checkForLandscape && !autoAdjustView ? (isZhCnLocale() ? R.drawable.default_promo_creative_l_cn : R.drawable.default_promo_creative_l) : resDefaultCreative;
                BitmapDrawable defaultCreative = (BitmapDrawable) ContextCompat.getDrawable(newsActivity, imageId);
                adjustCustomLayout(imageView, defaultCreative.getBitmap());
                setImageBitmap(imageView, defaultCreative.getBitmap());
            }
            buttonPlay.setVisibility(View.GONE);
            imageViewOverlay.setImageBitmap(null);
            checkAndPostCustomWidth();
        }
        // A failed overlay is only reported, never replaced, so the background stays as it is.
        if (canAddEvent(creativeHandler.getNewsCreativeData().getId(), overlayImage)) {
            newsInteraction.textureLoadFailed(newsContext, creativeHandler, overlayImage);
        }

    }

    /**
     * creativeErrors is a static map shared by all pages, keyed by creative id, holding the
     * overlay flag of the first failure it records. Example for one id: a first background failure
     * stores false and reports; a second background failure is suppressed; an overlay failure then
     * reports, and reports again on each repeat, because the stored value stays false.
     */
    private boolean canAddEvent(String id, boolean overlayImage) {
        if (NewsPagerController.creativeErrors.get(id) == null) {
            NewsPagerController.creativeErrors.put(id, overlayImage);
        } else if (NewsPagerController.creativeErrors.get(id) == overlayImage) {
            return false;
        } else {
            return true;
        }

        return true;
    }

    /**
     * Every path that shows a bitmap goes through here, so the progress spinner is hidden whenever
     * an image is placed.
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only a true hint is acted on: it marks the page visible, tries to start panoramic panning
     * and reports the page as shown. A false hint changes nothing, so isVisible stays true once
     * set.
     */
    public void setUserVisibleHint(boolean isVisible) {
        if (isVisible) {
            this.isVisible = isVisible;
            validatePanoramic();
            newsInteraction.shown(newsContext, creativeHandler);
        }
    }

    /**
     * Pager identity check: a page owns exactly the root view it inflated.
     */
    public boolean isViewFromObject(View o) {
        return o == rootView;
    }

    protected void adjustCustomLayout(ImageView imageView, Bitmap bitmap) {

        // Only portrait bitmaps are adjusted, and only with auto-adjust on. Example: a 720x1280
        // bitmap passes, while a 1280x720 or a square one returns untouched.
        if (!autoAdjustView || bitmap.getWidth() >= bitmap.getHeight()) {
            return;
        }

        // The existing params are copied so margins and rules carry over, and only the width is
        // changed to wrap the content.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageView.getLayoutParams());

        imageParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        imageView.setLayoutParams(imageParams);

        // The factor is stored as a string resource and parsed here, so a value that is not a
        // float throws NumberFormatException.
        buttonPlayScale = Float.parseFloat(newsActivity.getString(R.string.promoNewsLandscapeScaleFactor));
        viewAdjusted = true;
    }

    protected void checkAndPostCustomWidth() {
        // Captured because inside the anonymous Runnable, this refers to the Runnable.
        final NewsPageFragment thisPage = this;

        if (!viewAdjusted) {
            return;
        }

        // Deferred to a later message on the same looper instead of reading the width right after
        // setLayoutParams, when the new size has not been laid out yet.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adjustedWidth = imageViewBackground.getWidth();

                if (pageCallback != null) {
                    pageCallback.onCreativeSet(thisPage);
                }
            }
        });
    }

    public int getAdjustedWidth() {
        return adjustedWidth;
    }

    public void setPageCallback(OnNewsPageController pageCallback) {
        this.pageCallback = pageCallback;
    }

    public void setAutoAdjustView(boolean autoAdjustView) {
        this.autoAdjustView = autoAdjustView;
    }

    /**
     * The country and the language must both match, ignoring case; zh_TW or en_CN give the
     * standard creative.
     */
    protected boolean isZhCnLocale() {
        return Locale.getDefault().getCountry().equalsIgnoreCase("CN") &&
                Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
    }

    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        /**
         * onSingleTapConfirmed fires only after the detector rules out a double tap, so a double
         * tap does not trigger the click callback.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (callback != null) {
                callback.onNewsCreativeClicked(newsInteraction, newsContext, creativeHandler);
            }
            return true;
        }
    }

    /***** PANORAMIC SETTINGS *****/

    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Created lazily on the first panoramic validation and reused afterwards; preferGyro is
     * decided at the same time.
     */
    private SensorManager sensorManager;

    private boolean preferGyro;
    private boolean panoramicView;
    /**
     * True while this page is registered for sensor events; onSensorChanged ignores events
     * otherwise, and invalidatePanoramic returns early when it is false.
     */
    private boolean panoramicValidated;

    /**
     * Time of the previous event in nanoseconds; 0 means there was none, so the first event after
     * validation only records its time.
     */
    private long sensorTimestamp;
    /**
     * Resting X of the background, captured at validation and restored on invalidation; the offset
     * is added to it in pixels and held within plus or minus offsetMax.
     */
    private float imageViewBackgroundX;
    private float imageViewBackgroundOffset;
    private float imageViewBackgroundOffsetMax;
    private boolean isVisible;

    private void validatePanoramic() {
        // Both flags are set by different calls, setUserVisibleHint and the background load, so
        // whichever finishes last starts the panning.
        if (!panoramicView || !isVisible) {
            return;
        }

        // The tag is set only by adjustAndSetImageBitmap after a panoramic bitmap has been scaled
        // and shown, and it is cleared again if that fails; without it, any running registration
        // is undone.
        if (imageViewBackground.getTag() != "panoramic") {
            invalidatePanoramic();
            return;
        }

        // Resetting first unregisters any earlier listener and restores X, so repeated calls do
        // not register twice or start from a shifted position.
        invalidatePanoramic();

        if (sensorManager == null) {
            sensorManager = (SensorManager) newsActivity.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                return;
            }
            // The gyroscope is preferred when the device has one; otherwise the accelerometer is
            // used, and with neither feature present no listener is registered.
            preferGyro = newsActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
            if (!preferGyro &&
                    !newsActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                return;
            }
        }

        if (preferGyro) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }

        // The baseline is read after invalidatePanoramic has restored any earlier X.
        imageViewBackgroundX = imageViewBackground.getX();
        imageViewBackgroundOffset = 0;
        sensorTimestamp = 0;

        if (pageCallback != null) {
            pageCallback.onPanoramicCreativeSet(this);
        }

        panoramicValidated = true;
    }

    public void invalidatePanoramic() {
        if (!panoramicValidated) {
            return;
        }

        // Cleared before unregistering, so events already queued are dropped by onSensorChanged.
        panoramicValidated = false;

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        imageViewBackground.setX(imageViewBackgroundX);
    }

    private boolean adjustAndSetImageBitmap(ImageView imageView, Bitmap bitmap) {
        // The tag marks this view for validatePanoramic; turning off clipping lets the wider image
        // draw past the page edges.
        imageView.setTag("panoramic");

        rootView.setClipChildren(false);

        ViewGroup.LayoutParams originalParams = imageView.getLayoutParams();
        int imageHeight = imageView.getHeight();
        int imageWidth = imageView.getWidth();
        // Width that keeps the bitmap's aspect ratio at the view's height. Example: a 2000x1000
        // bitmap in a 1080x1920 view gives 3840 px, and offsetMax is (3840 - 1080) / 2 = 1380 px
        // of travel each way.
        int bitmapWidth = (int) (imageHeight * ((float)bitmap.getWidth() / (float)bitmap.getHeight()));

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
        imageParams.width = bitmapWidth;
        imageParams.height = imageHeight;
        imageView.setLayoutParams(imageParams);

        imageViewBackgroundOffsetMax = Math.abs(bitmapWidth - imageWidth) / 2.0f;

        // createScaledBitmap throws on a zero width or height, as when the view has not been
        // measured yet; the view is then restored, untagged and given the default creative, and
        // false tells the caller to stop.
        try {
            setImageBitmap(imageView, Bitmap.createScaledBitmap(bitmap, bitmapWidth, imageHeight, true));
            return true;
        } catch (Exception e) {
            imageView.setLayoutParams(originalParams);
            imageView.setTag(null);
            setDefaultCreative(imageView, false);
            return false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!panoramicValidated) {
            return;
        }

        // Gyroscope values[1] is the rotation rate around the device Y axis in rad/s, and
        // accelerometer values[0] is the X acceleration in m/s²; the last argument is a dead zone
        // below which the image does not move.
        if (preferGyro && event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            rotateImage(event.values[1], event.timestamp, 0.005f);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            rotateImage(event.values[0], event.timestamp, 0.25f);
        }
    }

    private void rotateImage(float eventValue, long timeStamp, float limit) {
        // On the first event, or below the dead zone, nothing moves, yet the timestamp is still
        // updated, so deltaTime always spans only the time since the previous event.
        if (sensorTimestamp != 0 && Math.abs(eventValue) > limit) {
            float direction = eventValue;
            float deltaTime = (timeStamp - sensorTimestamp) * NS2S;
            double panoramicVelocitySetting = 7.5;
            // Example: a gyroscope rate of 0.5 over 20 ms gives 0.5 x 0.02 x 7.5 x 180 / pi, about
            // 4.3, which is added to the X offset as pixels.
            float offsetDeltaDegrees = (float)(direction * deltaTime * panoramicVelocitySetting *
                    180.0d / Math.PI); // result in +-degrees

            // Clamped to plus or minus offsetMax: with offsetMax 1380, an offset of 1378 plus 4.3
            // stops at 1380.
            if (imageViewBackgroundOffset + offsetDeltaDegrees > imageViewBackgroundOffsetMax) {
                imageViewBackgroundOffset = imageViewBackgroundOffsetMax;
            } else if (imageViewBackgroundOffset + offsetDeltaDegrees < -imageViewBackgroundOffsetMax) {
                imageViewBackgroundOffset = -imageViewBackgroundOffsetMax;
            } else {
                imageViewBackgroundOffset += offsetDeltaDegrees;
            }

            imageViewBackground.setX(imageViewBackgroundX + imageViewBackgroundOffset);
        }

        sensorTimestamp = timeStamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public boolean isPanoramicView() {
        return panoramicView;
    }
}
