/*
 * Robolectric tests of the ad waterfalls against stub ad networks. Each test stores a grid as the
 * cached grid response and initialises O7Ads with a registry built from chosen adapters. Every
 * callback is recorded into one list. AdStubConfig switches each stub's fill and whether a video
 * counts as completed. The main looper is advanced by hand so queued work runs. Assertions check
 * callback order, the winning provider and whether a controller holds a loaded ad.
 */
package com.ixtenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;
import com.ixtenix.ads.adapters.ApplovinRewardedAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.ChartboostRewardedAdapter;
import com.ixtenix.ads.adapters.MillennialMediaNonRewardedAdapter;
import com.ixtenix.ads.adapters.VungleAdapter;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.funnetworks.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class O7AdsTest {

    /** The vessel's side: records every callback. */
    static class Recorder implements O7AdCallbacks, O7SoftCallbacks {
        /**
         * Entries are the callback name plus the ad info's text, such as "loaded
         * REWARDED:ChartboostClips"; tests compare these strings, so their format is part of the
         * assertions.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onAdShowSuccess(O7AdInfo info) { calls.add("shown " + info); }
        @Override public void onAdShowFail(O7AdType type) { calls.add("showFail " + type); }
        @Override public void onAdLoadSuccess(O7AdInfo info) { calls.add("loaded " + info); }
        @Override public void onAdLoadFail(O7AdType type) { calls.add("loadFail " + type); }
        @Override public void onAdClosed(O7AdInfo info, boolean rewarded) { calls.add("closed " + info + " " + rewarded); }
        @Override public void onAdClicked(O7AdInfo info) { calls.add("clicked " + info); }
        @Override public void softPause(O7AdInfo info) { calls.add("pause " + info); }
        @Override public void softResume(O7AdInfo info) { calls.add("resume " + info); }
    }

    /**
     * Rewarded grid with VungleClips, ChartboostClips and ApplovinClips in that order; each entry
     * is an id, a colon and its JSON settings, escaped twice as a string inside a JSON array
     * inside a Java literal.
     */
    private static final String CLIPS = "{\"adRewardsProviders\":[\"VungleClips:{\\\"appId\\\":\\\"v\\\",\\\"placement\\\":\\\"p\\\"}\","
            + "\"ChartboostClips:{\\\"appId\\\":\\\"c\\\",\\\"appSignature\\\":\\\"s\\\"}\","
            + "\"ApplovinClips:{\\\"sdkKey\\\":\\\"k\\\"}\"]}";

    private Activity activity;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Stub settings are static, so every test starts with all networks filling and videos
        // completing, whatever the previous test changed.
        for (String network : Arrays.asList(AdStubConfig.VUNGLE, AdStubConfig.CHARTBOOST, AdStubConfig.APPLOVIN,
                AdStubConfig.MILLENNIAL, AdStubConfig.ADMOB)) {
            AdStubConfig.setNoFill(network, false);
        }
        AdStubConfig.videoCompleted = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void start(String grid, BaseAdapter... adapters) throws Exception {
        // Stored before init so the controllers are built from this grid.
        Util.storeData(activity, "jsonResponse", grid);
        O7Ads.init(activity, O7Ads.createRegistry(Arrays.asList(adapters)));
        for (WaterfallController controller : Arrays.asList(O7Ads.getBanners(), O7Ads.getInterstitials(),
                O7Ads.getRewardedVideos())) {
            controller.setCallback(recorder);
        }
        O7Ads.getInterstitials().setSoftCallback(recorder);
        O7Ads.getRewardedVideos().setSoftCallback(recorder);
    }

    private BaseAdapter[] clipAdapters() {
        return new BaseAdapter[]{new VungleAdapter(activity, "VungleClips", O7AdType.REWARDED),
                new ChartboostRewardedAdapter(activity, "ChartboostClips", O7AdType.REWARDED),
                new ApplovinRewardedAdapter(activity, "ApplovinClips", O7AdType.REWARDED)};
    }

    private static void idle() {
        // Advances the paused main looper by 500 ms so posted tasks, and delayed ones due within
        // that time, run; without it nothing queued on the main thread happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Shows the rewarded video and closes the ad screen it opened. */
    private void showAndCloseRewarded() {
        O7Ads.getRewardedVideos().show(activity);
        idle();
        // show() starts the stub's ad activity from the test activity; it is taken from the shadow
        // and built by hand, because Robolectric does not launch started activities.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AdStubActivity ad = Robolectric.buildActivity(AdStubActivity.class, intent).setup().get();
        idle();
        ad.findViewById(com.ixtenix.ads.R.id.ad_stub_close).performClick();
        idle();
    }

    @Test
    public void waterfallFollowsGridOrderAndFallsBackOnNoFill() throws Exception {
        start(CLIPS, clipAdapters());
        AdStubConfig.setNoFill(AdStubConfig.VUNGLE, true);
        AdStubConfig.setNoFill(AdStubConfig.CHARTBOOST, true);
        AdStubConfig.setNoFill(AdStubConfig.APPLOVIN, true);
        O7Ads.getRewardedVideos().fetch(activity);
        idle();
        // With every network empty the whole waterfall reports a single loadFail, not one per
        // provider.
        assertEquals(Arrays.asList("loadFail REWARDED"), recorder.calls);
        assertFalse(O7Ads.getRewardedVideos().isLoaded());

        // Vungle (first in the grid) has no fill; Chartboost, second, wins over AppLovin.
        AdStubConfig.setNoFill(AdStubConfig.CHARTBOOST, false);
        AdStubConfig.setNoFill(AdStubConfig.APPLOVIN, false);
        O7Ads.getRewardedVideos().fetch(activity);
        idle();
        // Index 1 because the loadFail from the first fetch is still at index 0.
        assertEquals("loaded REWARDED:ChartboostClips", recorder.calls.get(1));
        assertEquals("ChartboostClips", O7Ads.getRewardedVideos().getProviderBEIdentifier());
    }

    @Test
    public void manualProviderListOverridesGridOrder() throws Exception {
        // commit() rather than apply() so the manual list is written before start() and fetch read
        // it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("clipProvidersManualList", "ApplovinClips").commit();
        start(CLIPS, clipAdapters());
        O7Ads.getRewardedVideos().fetch(activity);
        idle();
        // ApplovinClips wins though it is last in the grid and VungleClips would otherwise fill
        // first.
        assertEquals("ApplovinClips", O7Ads.getRewardedVideos().getProviderBEIdentifier());
    }

    @Test
    public void rewardOnlyWhenTheAdapterReportsIt() throws Exception {
        start("{\"adRewardsProviders\":[\"ApplovinClips:{\\\"sdkKey\\\":\\\"k\\\"}\"]}",
                new ApplovinRewardedAdapter(activity, "ApplovinClips", O7AdType.REWARDED));
        O7Ads.getRewardedVideos().fetch(activity);
        idle();
        AdStubConfig.videoCompleted = false;
        showAndCloseRewarded();
        // Expected order: loaded, pause before shown, then resume and closed without reward; the
        // ad is used up, so isLoaded turns false.
        assertEquals(Arrays.asList("loaded REWARDED:ApplovinClips", "pause REWARDED:ApplovinClips",
                "shown REWARDED:ApplovinClips", "resume REWARDED:ApplovinClips",
                "closed REWARDED:ApplovinClips false"), recorder.calls);
        assertFalse(O7Ads.getRewardedVideos().isLoaded());

        O7Ads.getRewardedVideos().fetch(activity);
        idle();
        AdStubConfig.videoCompleted = true;
        showAndCloseRewarded();
        assertEquals("closed REWARDED:ApplovinClips true", recorder.calls.get(recorder.calls.size() - 1));
    }

    @Test
    public void interstitialsArePreloadedAndReloadedAfterClose() throws Exception {
        start("{\"fullPageAdProviders\":[\"MillenialMedia:{\\\"placement\\\":\\\"1\\\"}\"]}",
                new MillennialMediaNonRewardedAdapter(activity, "MillenialMedia", O7AdType.INTERSTITIAL,
                        MillennialMediaNonRewardedAdapter.MMType.MMEDIA));
        // No fetch call: the interstitial is loaded by init alone once the looper runs.
        idle();
        assertTrue(O7Ads.getInterstitials().isLoaded());

        O7Ads.getInterstitials().show(activity);
        // The ad is taken as soon as show() runs, before its screen is even created.
        assertFalse(O7Ads.getInterstitials().isLoaded());
        AdStubActivity ad = Robolectric.buildActivity(AdStubActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ad.findViewById(com.ixtenix.ads.R.id.ad_stub_close).performClick();
        idle();
        assertTrue(recorder.calls.contains("closed INTERSTITIAL:MillenialMedia false"));
        // A new interstitial is loaded after the close without a fetch from the test.
        assertTrue(O7Ads.getInterstitials().isLoaded());
    }
}
