/*
 * Holds one promo banner's server fields and shows it as an overlay that slides down over the
 * current activity's content. renderPromoBanner downloads the preview image on a background
 * thread. It builds a layout with the image and, unless the type is "PRIVACY", a close button,
 * then adds it off-screen on the UI thread and calls onBannerReadyToShow. That step reads per-ad
 * impression and first-shown values from SharedPreferences, decides whether to show, saves the
 * updated values and slides the banner in. Clicks and auto-hide slide it out, and the callback
 * fires after slide-out or when the image is missing, which is how PromoBannerQueue advances.
 */
package com.ixtenix.vessel.promo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.ActivityTracker;
import com.ixtenix.vessel.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The ActionBar Promo Banner
 */
public class PromoBanner {

    private static final int ANIMATION_DURATION = 2; //seconds
    public String actionUrl;
    public String previewUrl;
    /**
     * In seconds, counted from the first showing; compared with elapsed milliseconds divided by
     * 1000.
     */
    public int expirationTime;
    public String bannerType;
    /**
     * The maximum number of times the banner may be shown; compared with storedImpressionCount.
     */
    public int impressionCount;
    public String adId;
    /**
     * Seconds after the slide-in before the banner closes automatically; 0 or less turns auto-hide
     * off.
     */
    public int autoHideTime;
    /**
     * Local copies of the values persisted per adId, loaded by readPromoBannerPrefs.
     */
    private int storedImpressionCount;
    private long storedFirstShownTime;
    private LinearLayout mPromoBannerLayoutHandle;
    private PromoBannerCallback mCallback;
    /**
     * Set when the slide-in starts and cleared when the slide-out starts. closePromoBanner and the
     * auto-hide task both check it, so a second close does nothing.
     */
    private boolean mPromoBannerIsOpen = false;

    public void setCallback(PromoBannerCallback callback) {
        mCallback = callback;
    }

    private void onBannerReadyToShow(LinearLayout promoBannerLayout) {
        mPromoBannerLayoutHandle = promoBannerLayout;
        //decide if we should show the promo banner (based on server instructions and local values)
        readPromoBannerPrefs();
        if (shouldShowPromoBanner()) {
            // The first-shown time is recorded only once, so expiry counts from the very first
            // impression.
            if (storedFirstShownTime == 0) {
                storedFirstShownTime = System.currentTimeMillis();
            }
            storedImpressionCount++;
            storePromoBannerPrefs();
            openPromoBanner();
        }
    }

    @SuppressLint("ApplySharedPref")
    private void storePromoBannerPrefs() {
        // Uses the "prefs" file with the keys "vessel_ic_" + adId and "vessel_fst_" + adId; commit
        // writes synchronously.
        ActivityTracker.getInstance().getCurrentRunningActivity()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("vessel_ic_" + adId, storedImpressionCount)
                .putLong("vessel_fst_" + adId, storedFirstShownTime)
                .commit();
    }

    private void readPromoBannerPrefs() {
        Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();
        // The defaults of 0 mean "never shown", which shouldShowPromoBanner treats as eligible.
        storedImpressionCount = currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getInt("vessel_ic_" + adId, 0);

        storedFirstShownTime = currentActivity.getSharedPreferences("prefs", Context
                .MODE_PRIVATE).getLong("vessel_fst_" + adId, 0);
    }

    private boolean shouldShowPromoBanner() {
        // Stops once the stored count reaches the server count. Example: impCount 3 allows impressions 1 to 3, and the
        // stored count 3 then stops it. An impCount of 0 never shows the banner.
        if (storedImpressionCount >= impressionCount) {
            //expired
            return false;
        } else {
            if (storedFirstShownTime == 0) {
                //never shown before
                return true;
            } else {
                //alreay showed once before and not expired yet
                long diff = System.currentTimeMillis() - storedFirstShownTime;
                // Example: expirationTime 86400 with a first showing 90000 s ago gives 90000 >
                // 86400, so the banner is no longer shown. At exactly 86400 s it still shows,
                // because the comparison is strict.
                if ((diff / 1000) > expirationTime) {
                    //expired
                    return false;
                }
            }
        }

        return true;
    }


    private void onBannerClicked() {
        // Opens the target first, then slides the banner out.
        Util.navigateToUrl(ActivityTracker.getInstance().getCurrentRunningActivity(), actionUrl);
        closePromoBanner();
    }

    private void onCloseClicked() {
        closePromoBanner();
    }

    public void renderPromoBanner() {
        renderPromoBannerAsync();
    }

    private void openPromoBanner() {

        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // 100 steps of 10 px every 20 ms move y from -1000 to -10 over about two seconds.
                // Each step is posted to the UI thread, and bringToFront keeps the banner above
                // its siblings.
                for (int i = 0; i < 100; i++) {

                    final int targetYPosition = i * 10;
                    final int y = targetYPosition - 1000;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPromoBannerLayoutHandle.setY(y);
                            mPromoBannerLayoutHandle.bringToFront();
                        }
                    });

                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread after all slide steps are posted, so the Handler
                        // created here delivers the delayed close on the UI thread. Example:
                        // autoHideTime 5 gives 5000 ms.
                        if (autoHideTime > 0) {
                            long autoHideTimeMs = autoHideTime * 1000;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // A manual close before the delay ends clears the flag, so
                                    // this does nothing.
                                    if (mPromoBannerIsOpen) {
                                        closePromoBanner();
                                    }
                                }
                            }, autoHideTimeMs);
                        }
                    }
                });
            }
        }).start();

        // Set as soon as the animation thread starts, so a click during the slide-in already
        // closes the banner.
        mPromoBannerIsOpen = true;
    }

    private void closePromoBanner() {
        if (!mPromoBannerIsOpen) {
            return;
        }
        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Moves y from 0 to -990 in 100 steps of 20 ms; the layout stays attached to the
                // root view afterwards.
                for (int i = 0; i < 100; i++) {
                    final int targetYPosition = i * 10;
                    final int y = 0 - targetYPosition;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPromoBannerLayoutHandle.setY(y);
                            mPromoBannerLayoutHandle.bringToFront();
                        }
                    });

                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Checked after the last step, so the next queued banner starts only after this
                // one has slid out.
                if (mCallback == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onPromoBannerClosed();
                    }
                });
            }
        }).start();

        mPromoBannerIsOpen = false;
    }

    private void renderPromoBannerAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Activity currentActivity = ActivityTracker.getInstance()
                        .getCurrentRunningActivity();

                //get access to target view
                final ViewGroup rootView = (ViewGroup) ((ViewGroup) currentActivity.findViewById
                        (android.R.id.content)).getChildAt(0);

                //create layouts and buttons
                final LinearLayout promoBannerLayout = new LinearLayout(currentActivity);
                promoBannerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup
                        .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                promoBannerLayout.setOrientation(LinearLayout.VERTICAL);

                ImageView promoBannerImage = new ImageView(currentActivity);
                ImageButton promoBannerCloseButton = new ImageButton(currentActivity);

                //download the image bitmap

                InputStream in = null;
                Bitmap bmp = null;
                try {
                    in = new URL(AppConfig.serverUrl(previewUrl)).openConnection()
                            .getInputStream();
                    bmp = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                if (bmp == null) {
                    // No image: this banner is skipped and the queue goes on to the next one.
                    if (mCallback != null) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onPromoBannerClosed();
                            }
                        });
                    }
                    return;
                }
                promoBannerImage.setImageBitmap(bmp);
                promoBannerImage.setAdjustViewBounds(true);
                // Stretches the image to the full width within 20 px side margins; the margins are
                // raw pixels.
                promoBannerImage.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup
                        .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageParams.setMargins(20, 0, 20, 0);
                promoBannerImage.setLayoutParams(imageParams);
                promoBannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBannerClicked();
                    }
                });
                promoBannerLayout.addView(promoBannerImage);

                LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup
                        .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                //on right hand side
                closeParams.gravity = Gravity.END;

                closeParams.setMargins(0, 0, 20, 0);
                promoBannerCloseButton.setLayoutParams(closeParams);
                promoBannerCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCloseClicked();
                    }
                });
                promoBannerCloseButton.setImageResource(R.drawable.vessel_btn_x);
                promoBannerCloseButton.setBackground(new ColorDrawable(0x00000000));

                //dont add the close button if its a privacy policy
                if (!bannerType.equals("PRIVACY")) {
                    promoBannerLayout.addView(promoBannerCloseButton);
                    promoBannerCloseButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec
                            .UNSPECIFIED);
                    // A negative top margin equal to the button's natural height pulls it up over
                    // the image's bottom-right corner. closeParams is the object already set on
                    // the button, so the change applies at the next layout.
                    closeParams.setMargins(0, 0 - promoBannerCloseButton.getMeasuredHeight(), 20, 0);

                }


                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rootView.addView(promoBannerLayout, new FrameLayout.LayoutParams
                                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                                        .WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                        // Starts 1000 px up, matching the first step of the slide-in.
                        promoBannerLayout.setY(-1000);


                        onBannerReadyToShow(promoBannerLayout);
                    }
                });
            }
        }).start();
    }
}
