/*
 * Base class for banner ad providers, generic over the grid-parameter type each subclass parses
 * from JSON; subclasses supply the ad view and default parameters. Scheduling uses a weight and a
 * show quota (compareTo, spendShowQuota) or a UCB score built from per-provider request and
 * impression counts plus a JSON config. Showing and hiding slide the ad view by changing its
 * margins in small timed steps on BaseAdManager.bannerHandler, while each layout request is posted
 * to the UI thread. A load is bracketed by markStartLoading and then markLoadedOK or
 * markLoadFailed, which report duration and status to the manager and log key/value events. A
 * wrapping container watches touches to guess at ad clicks.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Adapter to provide default functionality of ad provider.
 *
 */
public abstract class AdProviderBase<T extends BaseAdManager.GridParams> implements AdProvider, AdProviderUCB {
    /**
     * Status codes passed to adManager.updateStats: markLoadedOK always sends STATUS_OK, and
     * markLoadFailed picks one of the other three from failReason.
     */
    public static final int STATUS_OK       = 0;
    public static final int STATUS_NOFILL   = 1;
    public static final int STATUS_TIMEOUT  = 2;
    public static final int STATUS_ERROR    = 3;

    /**
     * Values a subclass stores in failReason; markLoadFailed maps NO_FILL to STATUS_NOFILL,
     * TIMEOUT to STATUS_TIMEOUT and any other non-null text, OTHER included, to STATUS_ERROR.
     */
    protected static final String NO_FILL = "fail-nofill";
    protected static final String TIMEOUT = "fail-timeout";
    protected static final String OTHER = "fail-other";
    protected BaseAdManager adManager;

    protected int width = 0;
    /**
     * Logged as index-1, both under "p3" and as the last part of the stats key.
     */
    protected int index;				// used to print out purpose
    /**
     * Set by markLoadedOK and zeroed by adClicked.
     */
    protected long lastLoadTime;
    /**
     * Cleared by markStartLoading; markLoadFailed reports nothing while it is still null.
     */
    protected String failReason = null;	// not null if load failed
    /**
     * Checked in onHide so the slide-out runs even when this provider is also the next one shown.
     */
    protected boolean alwaysHide;		// if true, ad provider will always hide
    protected String name;
    boolean is13plus;

    private String remoteGridName;
    /**
     * Null until setTimestampAndPayload runs; getPayload and getTimestamp dereference it.
     */
    private FingerprintPayload fpPayload;

    /**
     * Stays null until setGridParams runs; getGridParams then hands out a fresh default each call.
     */
    private T gridParams;
    /**
     * Start time of the current load, taken by markStartLoading and used for the durations in both
     * mark methods.
     */
    private long loadStartMillis;

    /**
     * With weight 1.0 and weightDelta 0.5, two calls to spendShowQuota bring showQuota to 1.0 and
     * isShowQuotaSpent turns true.
     */
    private float weight = 0.0f;				// scheduling probability of provider
    private float weightDelta = 0.0f;			// how much showQuota is increased every time an ad is shown
    private float showQuota = 0.0f;

    /**
     * Filled only by setUcbGridPayload; getPrior, getPriorPower, getUcbEcpm and the event data
     * dereference it.
     */
    private AdProviderConfig ucbData;
    /**
     * Made non-null by setAdProviderStats; the UCB getters and setters dereference it without a
     * check.
     */
    private AdProviderStats apStats;

    /**
     * Shared by all providers so the carrier name is looked up once per process.
     */
    static private Object carrierMonitor = new Object();
    static private String carrier;


    /**
     * Each slide takes nSteps steps of 250/10 = 25 ms sleep, about a quarter second plus layout
     * time.
     */
    private final static int nSteps = 10;
    private final static long durationMillis = 250;
    private final static long sleepMillis = durationMillis / nSteps;



    /**
     * Sets increment of showQuota used at scheduling.
     */
    public void setWeightDelta(float weightDelta) {
        this.weightDelta = weightDelta;
    }



    public void setWeight(float weight) {
        this.weight = weight;
    }



    public float getWeight() {
        return weight;
    }



    /**
     * Increases showQuota by weightDelta.
     */
    @Override
    public void spendShowQuota() {
        showQuota += weightDelta;
    }



    /**
     * Returns true if the show quota of this provider has reached its weight.
     * Called after spendShowQuota
     */
    @Override
    public boolean isShowQuotaSpent() {
        // Reaching the weight exactly counts as spent.
        return showQuota >= weight;
    }



    @Override
    public void resetShowQuota() {
        this.showQuota = 0;
    }



    public AdProviderBase(BaseAdManager adManager) {
        // Width 320 makes getHeight return 50.
        this(adManager, 320);
    }



    public void adFailed() {
        // Do nothing
    }



    /**
     * Initializes this AdProvider implementation.
     * @param adManager ad manager
     * @param width ad width
     */
    public AdProviderBase(BaseAdManager adManager, int width) {
        this.adManager = adManager;
        this.width = width;
    }



    @Override
    public String toString() {
        return "adProvider = " + this.getName();
    }
    
    @Override
    public AdProviderUCB getAdProviderUCB() {
        // The provider serves as its own UCB view, so scoring and stats live on the same object.
        return this;
    }
    
    
    public static class AdProviderConfig {
        /**
         * Short JSON keys are the names the payload passed to setUcbGridPayload must use.
         */
        @JsonProperty("_u")
        public AdProviderUCBData ucb = new AdProviderUCBData();;
        
        public static class AdProviderUCBData {
            /**
             * These defaults stay in force when setUcbGridPayload cannot parse its payload.
             */
            @JsonProperty("_p")
            private double prior = 0.2f;

            @JsonProperty("_pP")
            private double priorPower = 0.5;
            
            @JsonProperty("_s")
            private double ecpm = 0.0;
            
            @JsonProperty("_rT")
            private long timestamp;

            public AdProviderUCBData() { ; }
        }
    }


    @Override
    public int compareTo(AdProvider ap) {
        // The other provider must also extend AdProviderBase, or this cast throws
        // ClassCastException.
        AdProviderBase o = (AdProviderBase) ap;

        // Providers with zero weight go last
        if (weight == 0.0f && o.weight == 0.0f) {
            return 0;
        }
        if (weight == 0.0f) {
            return 1;
        }
        if (o.weight == 0.0f) {
            return -1;
        }

        // Larger weight takes precedence
        if (showQuota >= weight && o.showQuota >= o.weight) {
            if (o.weight > weight) {
                return 1;
            } else if (o.weight < weight) {
                return -1;
            }
            return 0;
        }

        // You are overdue
        if (showQuota >= weight) {
            return 1;
        }

        // Other one is overdue
        if (o.showQuota >= o.weight) {
            return -1;
        }

        // Larger weight takes precedence
        if (weight > o.weight) {
            return -1;
        } else if (weight < o.weight) {
            return 1;
        }

        return 0;
    }



    @Override
    public int compareScoreTo(AdProviderUCB other) {
        // Descending order: a score of 0.8 against 0.5 gives -1, so the higher score sorts first.
        if (this.getUcbScore() > other.getUcbScore()) {
            return -1;
        } else if (this.getUcbScore() == other.getUcbScore()) {
            return 0;
        } else {
            return 1;
        }
    }



    protected int getDesiredWidth(AdManager adManager) {
        return adManager.getAdWidthPX();
    }



    /**
     * This method should be overridden in case ad provider needs additional actions after switching to idle state.
     */
    protected void switchedToIdle() {
    }



    /**
     * Hook run by scrollToPosition before the ad is made visible; empty by default.
     */
    protected void switchToActive() {
    }



    /**
     * Slides the ad off-screen in steps, then hides it. It runs on bannerHandler (see onHide)
     * because it sleeps between steps. Margins go from 0 to plus or minus the container height,
     * which is the idle position setupLayout uses.
     */
    protected void scrollToIdle() {
        final View adView = this.getAdView();
        if (adView == null) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // A container not yet laid out reports 0; the loop is then skipped and the view is hidden
        // at once.
        int adHeight = adManager.getAdContainer().getHeight();

        // Already at the idle offset: return without calling switchedToIdle or hiding again.
        if (adHeight != 0 && Math.abs(lp.bottomMargin) == adHeight) {
            return;
        }

        // Bottom ads move down with negative margins. With a height of 105, delta is 105/10 = 10,
        // applied as -10 per step.
        int delta = adHeight/nSteps * (adManager.adsAtBottom ? -1 : 1);
        while (adHeight != 0) {
            lp.bottomMargin += delta;
            lp.topMargin -= delta;
            // Clamp on overshoot: after ten steps bottomMargin is -100, the next step gives -110,
            // so delta becomes (105-110)*-1 = 5 and the margin lands on -105.
            if (Math.abs(lp.bottomMargin) > adHeight) {
                delta = (adHeight - Math.abs(lp.bottomMargin)) * (adManager.adsAtBottom ? -1 : 1);
                lp.bottomMargin += delta;
                lp.topMargin -= delta;
            }
            // The LayoutParams are changed in place, but requestLayout is posted so it runs on the
            // UI thread.
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.requestLayout();
                }
            });

            if (Math.abs(lp.bottomMargin) == adHeight) {
                break;
            }

            // An interrupt only shortens the pause; the slide carries on.
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        // Called after the slide ends, before the hide is posted.
        switchedToIdle();

        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAd(adView);
            }
        });
    }



    /**
     * GONE also removes the view from layout; subclasses can override this to hide the ad another
     * way.
     */
    protected void hideAd(View adView) {
        adView.setVisibility(View.GONE);
    }



    /**
     * getAdView may return null once the app has closed; the catch keeps that from crashing.
     */
    protected void showAd() {
        try {
            this.getAdView().setVisibility(View.VISIBLE);
        } catch (NullPointerException npe) {
            // ad view can be null when app is immediately closed
        }
    }



    /**
     * Scrolls the ad view into its visible position.
     */
    protected void scrollToPosition() {
        // Makes the view visible first, then slides its margins back to 0 from the offset
        // setupLayout or scrollToIdle left.
        switchToActive();

        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        });

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getAdView().getLayoutParams();
        // A margin of 0 means the ad is already in place; only the visibility change is needed.
        if (lp.bottomMargin == 0) {
            return;
        }

        // Integer division truncates toward zero. From -105 delta is -10, so ten steps bring the
        // margin to -5 and the next gives +5.
        int delta = lp.bottomMargin / nSteps;
        while (true) {
            lp.bottomMargin -= delta;
            lp.topMargin += delta;
            // Crossing zero is caught by the sign test (5 * -1 < 0); subtracting the leftover 5
            // lands exactly on 0. For top ads the factor is +1, so a negative margin trips it.
            if ((lp.bottomMargin) * (adManager.adsAtBottom ? -1 : 1) < 0) {
                delta = lp.bottomMargin;	// assign slower delta
                lp.bottomMargin -= delta;
                lp.topMargin += delta;
            }
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view may be gone by the time this runs on the UI thread.
                    if (getAdView() == null) {
                        return;
                    }
                    getAdView().requestLayout();
                }
            });

            if (lp.bottomMargin == 0) {
                return;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }



    /**
     * Default setup.
     */
    @Override
    public void setup() {
        // The default setup shows the ad in place, with no slide.
        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        });
    }



    /**
     * May return null; scrollToIdle and the posted layout requests check for that.
     */
    protected abstract View getAdView();



    /**
     * Adds the view to the ad container and parks it one container height off-screen, so a later
     * scrollToPosition slides it in. The height is read before addView.
     */
    protected void setupLayout(View adView) {
        int adHeight = adManager.getAdContainer().getHeight();
        adManager.getAdContainer().addView(adView);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // Bottom ads sit below the container (top +h, bottom -h); top ads sit above it (top -h,
        // bottom +h).
        if (adManager.adsAtBottom) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.topMargin = adHeight;
            lp.bottomMargin = -adHeight;
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = -adHeight;
            lp.bottomMargin = adHeight;
        }
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }





    /**
     * Container changes must happen on the UI thread, so the removal is posted there.
     */
    protected void removeView(final View adView) {
        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adManager.getAdContainer().removeView(adView);
            }
        });
    }



    /**
     * Move the ad view up just prior to it being shown.
     * implements the AdProvider method.
     */
    @Override
    public void onShow() {
        // Posted to bannerHandler because scrollToPosition sleeps between steps, which must not
        // block the UI thread.
        BaseAdManager.bannerHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollToPosition();
            }
        });
    }



    /**
     * Move the ad view down just prior to it not being shown anymore.
     * implements the AdProvider method.
     */
    @Override
    public void onHide(AdProvider nextBanner) {
        // The same provider stays on screen, so it is left in place unless alwaysHide is set.
        if (this == nextBanner && !alwaysHide) {
            return;
        }
        BaseAdManager.bannerHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollToIdle();
            }
        });
    }



    /**
     * Adjusts RelativeLayout.LayoutParams to specific provider.
     * Alternative implementation should be provided in case of different layout than 320x50 (or 728x90).
     */
    protected void adjustLayout(RelativeLayout.LayoutParams lp) {
        // Picks the largest standard size that fits the logical width and scales it by density. A
        // width of 500 at density 2.0 gives 468x60 scaled to 936x120 px.
        Display display = adManager.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        if (adManager.getAdWidthLP() >= 728) {
            lp.width = Math.round(728 * metrics.density);
            lp.height = Math.round(90 * metrics.density);
        } else if (adManager.getAdWidthLP() >= 468) {
            lp.width = Math.round(468 * metrics.density);
            lp.height = Math.round(60 * metrics.density);
        } else {
            lp.width = Math.round(320 * metrics.density);
            lp.height = Math.round(50 * metrics.density);
        }
    }



    @Override
    public boolean useAdLabelMargin() {
        return true;
    }



    @Override
    public void finish() {
        // does nothing
    }



    @Override
    public int getHeight() {
        // Only width 320 maps to 50; any other width, such as 728, gives 90.
        return (width == 320) ? 50 : 90;
    }



    @Override
    public int getWidth() {
        return this.width;
    }



    /**
     * Gets id function of this AdProvider implementation.
     * Default implementation returns id according to this class simple name.
     * @return ad provider id
     */
    @Override
    public String getName() {
        // Subclass simple names become the provider id used in stats keys and logs.
        return this.getClass().getSimpleName();
    }



    /**
     * Gets the name of this instance based on the state.
     *
     * @param index	provider state
     * @return ad provider id
     */
    @Override
    public String getName(int index) {
        // The state index is ignored by default, so every state has the same name.
        return this.getName();
    }



    /**
     * Returns the carrier of this device.
     *
     * @return	the carrier of this device or empty string if the carrier is not known
     */
    static public String getCarrier() {
        // Lazy, synchronized one-time lookup. Any failure, such as no manager callback or
        // activity, is swallowed.
        synchronized (carrierMonitor) {
            if (carrier == null) {
                try {
                    carrier = ((TelephonyManager) AdManager.getAdManagerCallback().getActivity().getSystemService(Context.TELEPHONY_SERVICE)).
                            getNetworkOperatorName();
                } catch (Throwable t) {
                    // Do nothing
                }
                // An unknown carrier is cached as the empty string, so the lookup is never
                // retried.
                if (carrier == null) {
                    carrier = "";
                }
            }
        }

        return carrier;
    }



    @Override
    public void markStartLoading() {
        // Starts a load: record its start time, clear any earlier failure and count one more
        // request for UCB stats.
        loadStartMillis = System.currentTimeMillis();
        this.failReason = null;
        if (apStats != null) {
            apStats.countRequest();
        }
    }



    protected String getStatsName() {
        // Prefix of the stats key. A provider named MyProvider with width 320 and index 2 reports
        // under "banner:MyProvider:320:1".
        return "banner:" + this.getName();
    }



    protected void setLastLoadTime() {
        this.lastLoadTime = System.currentTimeMillis();
    }



    protected void resetLastLoadTime() {
        this.lastLoadTime = 0;
    }



    @Override
    public void markLoadedOK() {
        if (apStats != null) {
            apStats.countImpression();
        }

        long onDisplay = System.currentTimeMillis();
        this.setLastLoadTime();
        long durationMillis = onDisplay - loadStartMillis;

        // The duration is capped at AdManager.AD_REFRESH_TIMEOUT, so a load slower than the
        // refresh interval is reported as that interval.
        adManager.updateStats(this.getStatsName() + ':' + this.getWidth() + ':' + (index-1), STATUS_OK,
                (durationMillis < AdManager.AD_REFRESH_TIMEOUT) ? durationMillis : AdManager.AD_REFRESH_TIMEOUT);

        // The event arguments are flat key/value pairs: res is the raw load time in ms, p1 the
        // result, p2 the remote grid name, p3 the index-1.
        List<String> list = new ArrayList<String>();
        list.add("res"); list.add(""+(onDisplay - loadStartMillis));
        list.add("p1"); list.add("ok");
        list.add("p2"); list.add(this.getRemoteGridName());
        list.add("p3"); list.add("" + (index-1));
        String carrier = AdProviderBase.getCarrier();
        // p5 is added only when a carrier name is known.
        if (carrier.length() > 0) {
            list.add("p5"); list.add(carrier);
        }
        // UCB data is attached only while the personalized waterfall is active.
        if (apStats != null && adManager.jsonResponse.ad.UCB_personalizedWaterfallActive) {
            list.add("data");
            try {
                String stats1 = Util.ObjToJSONString(apStats);
                String stats2 = Util.ObjToJSONString(adManager.jsonResponse.ad.u);
                String stats3 = Util.ObjToJSONString(ucbData.ucb);
                // Merges three JSON objects into one by cutting braces: {"a":1}, {"b":2} and
                // {"c":3} become {"a":1,"b":2,"c":3}.
                String combined = stats1.substring(0, stats1.length()-1) + ","
                        + stats2.substring(1, stats2.length()-1) + "," + stats3.substring(1);
                list.add(combined);

                Logger.debug("==UCB_EVENT==", this.getName() + " " + combined);
            } catch (Exception e) {
                // On a serialization failure "{}" is still added, so the "data" key keeps a value.
                list.add("{}");
                e.printStackTrace();
            }
        }
        adManager.logEvent("banner", "ads", list.toArray(new String[0]));

        // A successful load is logged twice: once as "ads", and as "ads-show" with the extra true
        // flag.
        adManager.logEvent("banner", "ads-show", true, list.toArray(new String[0]));

        Logger.debug("==380==", "Provider = " + this.getName() + ", dt = " + (onDisplay - loadStartMillis) + ", carrier = " + AdProviderBase.getCarrier());
    }



    @Override
    public void markLoadFailed() {
        // No reason recorded means no failure to report; subclasses must set failReason before
        // calling this.
        if (failReason == null) {
            return;
        }
        long onDisplay = System.currentTimeMillis();
        long durationMillis = onDisplay - loadStartMillis;

        // Failure codes come from failReason. The duration is capped as in markLoadedOK.
        adManager.updateStats(this.getStatsName() + ':' + this.getWidth() + ':' + (index-1),
                failReason.equals(NO_FILL) ? STATUS_NOFILL :
                        (failReason.equals(TIMEOUT)?STATUS_TIMEOUT:STATUS_ERROR),
                        (durationMillis < AdManager.AD_REFRESH_TIMEOUT) ? durationMillis : AdManager.AD_REFRESH_TIMEOUT);

        List<String> list = new ArrayList<String>();
        list.add("res"); list.add(""+(onDisplay - loadStartMillis));
        list.add("p1"); list.add(failReason);
        list.add("p2"); list.add(this.getRemoteGridName());
        list.add("p3"); list.add(""+(index-1));
        String carrier = AdProviderBase.getCarrier();
        if (carrier.length() > 0) {
            list.add("p5"); list.add(carrier);
        }
        if (apStats != null && adManager.jsonResponse.ad.UCB_personalizedWaterfallActive) {
            list.add("data");
            try {
                String stats1 = Util.ObjToJSONString(apStats);
                String stats2 = Util.ObjToJSONString(adManager.jsonResponse.ad.u);
                String stats3 = Util.ObjToJSONString(ucbData.ucb);
                String combined = stats1.substring(0, stats1.length()-1) + ","
                        + stats2.substring(1, stats2.length()-1) + "," + stats3.substring(1);
                list.add(combined);

                Logger.debug("==UCB_EVENT==", this.getName() + " " + combined);
            } catch (Exception e) {
                list.add("{}");
                e.printStackTrace();
            }
        }
        // Failed loads log only the "ads" event, never "ads-show".
        adManager.logEvent("banner", "ads", list.toArray(new String[0]));

        Logger.debug("==380==", "Error = " + failReason + ", provider = " + this.getName() + ", dt = " + (onDisplay - loadStartMillis) + ", carrier = " + AdProviderBase.getCarrier());
    }



    /**
     * Logs a provider-specific event with the same p1/p2/p3 layout as load events; the optional
     * data goes under "data".
     */
    protected void logSimpleEvent(String event, String data) {
        String provider = this.getRemoteGridName();
        List<String> list = new ArrayList<String>();
        list.add("p1"); list.add(event);
        list.add("p2"); list.add(provider);
        list.add("p3"); list.add("" + (index-1));
        if (data != null) {
            list.add("data"); list.add(data);
        }
        adManager.logEvent("banner-custom-event", "ads", list.toArray(new String[0]));

        Logger.debug("==880==", "event = " + event);
        Logger.debug("==880==", "provider = " + provider);
        Logger.debug("==880==", "index = " + index);
        Logger.debug("==880==", "jsonData = " + data);
    }



    /**
     * Returns the name of this ad provider.
     */
    @Override
    public String getGridName() {
        // Returns the name field, which can differ from both getName and getRemoteGridName.
        return name;
    }



    /**
     * Called by the touch heuristic in createTopLevel; the default only logs.
     */
    protected void adClickedMaybe() {
        Logger.debug("==800==", "adClickedMaybe");
    }



    /**
     * Creates the root view which is given to the ad network.
     */
    protected RelativeLayout createTopLevel(View adView) {
        // Initialize banner container according to the width value
        Display display = adManager.getActivity().getWindowManager().getDefaultDisplay();
        // The container is 728x90 dp only when width is exactly 728, otherwise 320x50 dp. The int
        // casts truncate, unlike the rounding in adjustLayout.
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final RelativeLayout.LayoutParams bannerParams;
        if (this.width == 728) {
            bannerParams = new RelativeLayout.LayoutParams((int) (728*metrics.density), (int) (90*metrics.density));
        } else {
            bannerParams = new RelativeLayout.LayoutParams((int) (320*metrics.density), (int) (50*metrics.density));
        }
        // A press held longer than this is not treated as a click.
        final long CLICK_DURATION_MS = 1000;	// 1 second
        RelativeLayout bannerView = new RelativeLayout(adManager.getActivity()) {
            // Pointer id and down position of the current press; pid is set to -1 once the gesture
            // no longer looks like a tap.
            private int pid;
            private int dex, dey;



            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // ACTION_MASK removes the pointer-index bits so multi-touch actions match the
                // cases below.
                switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        dex = (int) ev.getX(0);
                        dey = (int) ev.getY(0);
                        pid = ev.getPointerId(0);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The gesture was already rejected.
                        if (pid < 0) {
                            break;
                        }
                        int i = ev.findPointerIndex(pid);
                        if (i < 0) {
                            break;
                        }
                        int x = (int) ev.getX(i);
                        int y = (int) ev.getY(i);
                        // Dragging outside the container rejects the tap.
                        if (x < 0 || y < 0 || x >= this.getWidth() || y >= this.getHeight()) {
                            pid = -1;
                            break;
                        }
                        // The tolerance is a fifth of the container height: at 100 px a finger may
                        // drift 20 px each way from the down point.
                        int tol = this.getHeight()/5;
                        if (x > dex+tol || x < dex-tol) {
                            pid = -1;
                            break;
                        }
                        if (y > dey+tol || y < dey-tol) {
                            pid = -1;
                            break;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (pid < 0) {
                            break;
                        }
                        // Only a release by the pointer that pressed counts.
                        if (ev.getPointerId(0) != pid) {
                            break;
                        }
                        // Time from down to up must be at most one second.
                        if (ev.getEventTime() - ev.getDownTime() > CLICK_DURATION_MS) {
                            break;
                        }
                        adClickedMaybe();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        pid = -1;
                        break;
                }
                // The event is always passed on, so the ad network's own view still receives every
                // touch.
                return super.dispatchTouchEvent(ev);
            }
        };
        bannerView.setLayoutParams(bannerParams);
        // The ad view gets its own copy of the container's size.
        adView.setLayoutParams(new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) bannerParams));

        return bannerView;
    }



    @Override
    public void setIndex(int index) {
        this.index = index;
    }



    @Override
    public long getLastLoadTime() {
        return this.lastLoadTime;
    }



    boolean isTestMode() {
        // Without a manager, test mode is off.
        return adManager != null ? adManager.runAdsInTestMode() : false;
    }



    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, always 32 characters.
     */
    protected static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The mask stops sign extension: byte -1 becomes "ff", not "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Single-digit values are zero-padded so each byte takes two characters.
                if (h.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            // Any failure is turned into an unchecked RuntimeException.
            throw new RuntimeException();
        }
    }



    /**
     * A confirmed click resets lastLoadTime to 0 before telling the manager.
     */
    protected void adClicked() {
        Logger.debug("==800==", "adClicked");

        // Ad Clicked/Taped event
        this.resetLastLoadTime();
        adManager.adClicked();
    }



    @Override
    public int getFingerPrint() {
        // The fingerprint depends only on the grid name.
        return BaseAdManager.getFingerPrint(getGridName());
    }



    /**
     * Connection type as a digit string: "0" offline, "1" online but not on Wi-Fi, "2" on Wi-Fi.
     */
    public static String getConnTypeForGA(Context ctx) {
        int type = 0;
        if (!Util.isOnline(ctx)) {
            type = 0;
        } else if (!Util.isWifi(ctx)) {
            type = 1;
        } else {
            type = 2;
        }
        return "" + type;
    }



    /**
     * Pairs the milliseconds since the start of the current UTC year with a random 16-bit value.
     */
    public static class FingerprintPayload {
        public long timestamp;
        public int payload;

        public FingerprintPayload() {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            Calendar cal = Calendar.getInstance(tz);
            int currentYear = cal.get(Calendar.YEAR);
            // Moves the first calendar to midnight on January 1 of the current year in UTC.
            cal.set(currentYear, 0, 1, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Calendar cal1 = Calendar.getInstance(tz);
            long time = cal1.getTimeInMillis();
            Logger.debug("==800==", "CurrentTime = " + time);
            // Time elapsed this year in ms: 1.5 days into the year gives 129600000.
            this.timestamp = time - cal.getTimeInMillis();
            Logger.debug("==800==", "TimeSince January 1. currentYear  = " + this.timestamp);
            // Math.random() is in [0,1), so the payload is between 0 and 65535 inclusive.
            this.payload = (int) Math.floor(Math.random() * (1 << 16));
            Logger.debug("==800==", "Payload = " + this.payload);
        }
    }



    @Override
    public int getPayload() {
        // Requires setTimestampAndPayload to have run; getTimestamp has the same need.
        return fpPayload.payload;
    }



    @Override
    public long getTimestamp() {
        return fpPayload.timestamp;
    }



    @Override
    public void setTimestampAndPayload() {
        fpPayload = new FingerprintPayload();
    }



    @Override
    public void setRemoteGridName(String gridName) {
        this.remoteGridName = gridName;
        Logger.debug("==233==", "gridName = " + this.remoteGridName);
    }



    @Override
    public String getRemoteGridName() {
        return this.remoteGridName;
    }



    @Override
    public void setGridParams(String json) {
        Logger.debug("==234==", "json = " + json);
        // The default instance is stored first, so a skip or a failed parse leaves the defaults in
        // place.
        gridParams = newGridParams();
        Logger.debug("==234==", "new gridParams  = " + gridParams);
        String className = gridParams.getClass().getName();
        // Parameter classes whose name contains "S2SAdProvider" keep their defaults and never
        // parse the JSON.
        if (className != null && className.contains("S2SAdProvider")) {
            Logger.debug("==234==", "Skipping S2S class from setting grid params with name: " + gridParams.getClass().getName());
            return;
        }
        try {
            // The JSON is parsed into the default's runtime class; a parse error is only logged.
            gridParams = ((T) Util.JSONStringToObj(json, gridParams.getClass()));
            Logger.debug("==234==", "grid gridParams = " + gridParams);
        } catch (Exception e) {
            Logger.debug("==234==", "" + e, e);
        }
    }



    protected T getGridParams() {
        // Never null: before setGridParams a new default is built on every call and not stored.
        return gridParams == null ? newGridParams() : gridParams;
    }



    protected abstract T newGridParams();



    @Override
    public int getNumberOfImpressions() {
        // Reports zero until stats are attached; getNumberOfRequests does the same.
        return (apStats != null ? apStats.impressions : 0);
    }



    @Override
    public int getNumberOfRequests() {
        return (apStats != null ? apStats.requests : 0);
    }



    @Override
    public double getPrior() {
        // Needs ucbData from setUcbGridPayload, as do getPriorPower and getUcbEcpm.
        return ucbData.ucb.prior;
    }



    @Override
    public double getPriorPower() {
        return ucbData.ucb.priorPower;
    }



    @Override
    public void resetStats(double upper, double lower) {
        // Needs apStats from setAdProviderStats, as do the other UCB score and average accessors.
        apStats.resetStats(upper, lower);
    }



    @Override
    public void setUcbScore(double UCB_Score) {
        // The stats are handed to the manager under getName() before the new score is stored in
        // them.
        adManager.updateUcbStats(getName(), apStats);
        apStats.UCB_score = UCB_Score;
    }



    @Override
    public double getUcbScore() {
        return apStats.UCB_score;
    }



    @Override
    public double getUcbEcpm() {
        return ucbData.ucb.ecpm;
    }



    @Override
    public void setUcbGridPayload(String payload) {
        try {
            // An unparsable payload falls back to a default config: prior from 0.2f, prior power
            // 0.5, eCPM 0.
            ucbData = Util.JSONStringToObj(payload, AdProviderConfig.class);
        } catch (IOException e) {
            ucbData = new AdProviderConfig();
        }
    }



    @Override
    public void setAdProviderStats(AdProviderStats apStats) {
        this.apStats = apStats;
        // A null argument is replaced by fresh zeroed stats, so apStats is never null afterwards.
        if (this.apStats == null) {
            this.apStats = new AdProviderStats();
        }
    }



    @Override
    public double getUpperCumulativeAverage() {
        return apStats.UCB_upperCumulativeAvg;
    }



    @Override
    public double getLowerCumulativeAverage() {
        return apStats.UCB_lowerCumulativeAvg;
    }



    @Override
    public void setUpperCumulativeAverage(double avg) {
        apStats.UCB_upperCumulativeAvg = avg;
    }

    @Override
    public void setLowerCumulativeAverage(double avg) {
        apStats.UCB_lowerCumulativeAvg = avg;
    }

    @Override
    public AdProviderStats getAdProviderStats() {
        return this.apStats;
    }



    /**
     * Per-provider UCB counters and averages, serialized with these JSON names into the event
     * "data" and handed to the manager.
     */
    public static class AdProviderStats implements NonObfuscatable {
        @JsonProperty("requests")
        private int requests = 0; // number of load tries
        @JsonProperty("impressions")
        private int impressions = 0; // number of successful loads with display -> impressions
        @JsonProperty("upperCumulativeAvg")
        private double UCB_upperCumulativeAvg = 0.0;
        @JsonProperty("lowerCumulativeAvg")
        private double UCB_lowerCumulativeAvg = 0.0;
        @JsonProperty("score")
        private double UCB_score; // score used for descending sort

        public AdProviderStats() { ; }

        public void countRequest() {
            requests += 1;
        }

        public void countImpression() {
            impressions += 1;
        }

        /**
         * Zeroes both counters and sets the averages; UCB_score is left unchanged.
         */
        public void resetStats(double upper, double lower) {
            requests = 0;
            impressions = 0;
            UCB_upperCumulativeAvg = upper;
            UCB_lowerCumulativeAvg = lower;

            Logger.debug("==UCB==", "Stats reset!");
        }
    }





    @Override
    public boolean invalidateOnPause() {
        // Defaults: the provider survives pause, is enabled and online, and does nothing on
        // resume.
        return false;
    };

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isOffLine() {
        return false;
    }

    @Override
    public void onResume() {
    }
}
