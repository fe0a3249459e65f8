/*
 * Loads and plays Bee7 rewarded videos for the clip waterfall. loadClip posts the creation and
 * load of a new Bee7Ad to the UI thread, then waits on this object's monitor until onLoaded or
 * onFailed stores an answer or the clip timeout passes. That answer becomes hasClip, which
 * showClip clears before showing the ad. onClosed pays the clip amount only for a completed video,
 * then preloads the next one. A load counter, kept under the same monitor, makes the listener
 * ignore answers from an earlier, timed-out load.
 */
package com.ixtenix.talkingfriends.clips;

import com.bee7.ads.Bee7Ad;
import com.ixtenix.adstub.SimpleSdkAd;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

/**
 * Bee7 rewarded videos, from the app's main or second reward slot; the grid gives the placement.
 * A video watched to the end pays the clip amount when it closes.
 */
public class Bee7Clips extends ClipProvider<Bee7Clips.GridParams> implements SimpleSdkAd.Listener {

    private static final String TAG = "Bee7Clips";

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    /**
     * Picks the second reward slot; it is passed to Bee7Ad and changes the provider id.
     */
    private final boolean second;
    /**
     * The latest ad, replaced on the UI thread by each load and shown by showClip.
     */
    private Bee7Ad ad;
    /** Answer of the running load: null while waiting. */
    private Boolean loaded;
    /** Number of the running load, so that a timed-out load's late answer is ignored. */
    private int loads;

    public Bee7Clips(boolean second) {
        this.second = second;
    }

    @Override
    public String getProviderID() {
        // This id is also the IAP uid and the name given to the ad manager at show time.
        return second ? "Bee7Clips-2nd" : "Bee7Clips";
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public void setup() {
        if (getGridParams().placement == null) {
            throw new MissingAdProviderIdException(this);
        }
        super.setup();
    }

    /** Blocks (off the UI thread) until the ad answers, at most the clip load timeout. */
    @Override
    public boolean loadClip() {
        // A loaded clip not yet shown is reused without loading again.
        if (hasClip) {
            return true;
        }
        synchronized (this) {
            // Cleared before posting so an answer from the previous load cannot end the wait
            // below.
            loaded = null;
            // Each load gets a new number that its listener captures; an answer passes only while
            // that number still equals loads.
            final int load = ++loads;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ad = new Bee7Ad(getActivity(), getGridParams().placement, second);
                    ad.setListener(new SimpleSdkAd.Listener() {
                        @Override
                        public void onLoaded() {
                            // Locked so the number check and the stored answer happen together,
                            // with no new load starting in between.
                            synchronized (Bee7Clips.this) {
                                if (load == loads) {
                                    Bee7Clips.this.onLoaded();
                                }
                            }
                        }

                        @Override
                        public void onFailed(boolean noFill) {
                            synchronized (Bee7Clips.this) {
                                if (load == loads) {
                                    Bee7Clips.this.onFailed(noFill);
                                }
                            }
                        }

                        @Override
                        public void onShown() {
                            Bee7Clips.this.onShown();
                        }

                        @Override
                        public void onClicked() {
                            Bee7Clips.this.onClicked();
                        }

                        @Override
                        public void onClosed(boolean completed) {
                            Bee7Clips.this.onClosed(completed);
                        }
                    });
                    ad.load();
                }
            });
            long end = System.currentTimeMillis() + timeout;
            try {
                // The remaining time is recomputed after each wake-up, so unrelated notifications
                // do not stretch the wait. For example, a 10000 ms timeout woken after 4000 ms
                // waits about 6000 ms more. The loop stops once left is 0 or less, because wait(0)
                // would block without limit.
                for (long left = timeout; loaded == null && left > 0; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
            }
            // A timeout or interrupt leaves loaded null, which counts as no clip.
            hasClip = Boolean.TRUE.equals(loaded);
        }
        Logger.debug(TAG, getProviderID() + " loaded: " + hasClip);
        return hasClip;
    }

    @Override
    public synchronized boolean showClip() {
        if (!hasClip) {
            return false;
        }
        // Cleared before showing, so this load's clip is not shown again without a new loadClip.
        hasClip = false;
        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
        return ad.show(getActivity());
    }

    @Override
    public synchronized void onLoaded() {
        // Stores the answer and wakes the thread waiting in loadClip; the callback locks the same
        // monitor as that wait.
        loaded = true;
        notifyAll();
    }

    @Override
    public synchronized void onFailed(boolean noFill) {
        loaded = false;
        notifyAll();
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onClicked() {
    }

    @Override
    public void onClosed(boolean completed) {
        // A video closed before its end reports 0, so only a completed one pays getAmount();
        // preloadVideo then asks for the next clip.
        videoCompleted(completed ? getAmount() : 0);
        preloadVideo();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
