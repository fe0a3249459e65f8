/*
 * Robolectric tests of the adapters the SDK registers. One test checks that a registry built from
 * every adapter of AdapterList keeps each adapter under its ad type and id. The other runs a
 * banner waterfall on a stored grid against the mopub stub. It checks what is put in the container
 * and which provider is reported loaded.
 */
package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.AdStubConfig;
import com.ixtenix.funnetworks.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdapterListTest {

    /** The vessel's side: records the callbacks that tell what was loaded and closed. */
    static class Recorder implements O7AdCallbacks {
        /**
         * Only load, show-failure and close results are recorded; show success and clicks are
         * ignored, so the assertions see just which provider loaded.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onAdShowSuccess(O7AdInfo info) { }
        @Override public void onAdShowFail(O7AdType type) { calls.add("showFail " + type); }
        @Override public void onAdLoadSuccess(O7AdInfo info) { calls.add("loaded " + info); }
        @Override public void onAdLoadFail(O7AdType type) { calls.add("loadFail " + type); }
        @Override public void onAdClosed(O7AdInfo info, boolean rewarded) { calls.add("closed " + info + " " + rewarded); }
        @Override public void onAdClicked(O7AdInfo info) { }
    }

    private Activity activity;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // The stub's fill setting is static, so mopub is reset to filling before each test.
        AdStubConfig.setNoFill("mopub", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the ads as the SDK does: all adapters of AdapterList, on the stored grid. */
    private void start(String grid) throws Exception {
        Util.storeData(activity, "jsonResponse", grid);
        O7Ads.init(activity, O7Ads.createRegistry(AdapterList.getAdapters(activity)));
        O7Ads.getBanners().setCallback(recorder);
        O7Ads.getInterstitials().setCallback(recorder);
        // All three controllers report to one recorder, so entries carry the ad type as a prefix,
        // as in BANNER:mopub.
        O7Ads.getRewardedVideos().setCallback(recorder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void everyRegistrationIsKeptUnderItsTypeAndId() {
        AdProvidersRegistry registry = O7Ads.createRegistry(AdapterList.getAdapters(activity));
        // One id, three types, three adapters.
        assertTrue(registry.getAdProvidersMap(O7AdType.BANNER).get("iqzone") instanceof IQZoneBannerAdapter);
        assertTrue(registry.getAdProvidersMap(O7AdType.INTERSTITIAL).get("iqzone") instanceof IQZoneNonRewardedAdapter);
        assertTrue(registry.getAdProvidersMap(O7AdType.NATIVE_AD).get("iqzone") instanceof IQZoneNativeAdapter);
        // The fingerprint of the banner under mopub-first is pinned to 62; changing it breaks this
        // test.
        assertEquals(62, ((BannerAdapter) registry.getAdProvidersMap(O7AdType.BANNER).get("mopub-first")).getFingerPrint());
    }

    @Test
    public void bannerWaterfallShowsMoPubAndFallsToNoBannerWithoutFill() throws Exception {
        // Banner grid: mopub first with its placement, then NoBanner as the last entry, which the
        // waterfall falls to when mopub has no fill.
        start("{\"adProviderPriority\":[\"mopub:{\\\"placement\\\":\\\"m\\\"}\",\"NoBanner\"]}");
        FrameLayout placeholder = new FrameLayout(activity);
        O7Ads.getBanners().show(activity, placeholder);
        idle();
        // The stub banner is a TextView reading MoPub, placed as the container's first child.
        assertEquals("MoPub", ((TextView) placeholder.getChildAt(0)).getText().toString());
        assertTrue(recorder.calls.contains("loaded BANNER:mopub"));

        O7Ads.getBanners().hide();
        AdStubConfig.setNoFill("mopub", true);
        O7Ads.getBanners().show(activity, placeholder);
        idle();
        // NoBanner is reported as a loaded provider yet adds no view, so the container ends up
        // empty.
        assertEquals(0, placeholder.getChildCount());
        // The last entry is checked, as calls from the first run are still in the list.
        assertEquals("loaded BANNER:NoBanner", recorder.calls.get(recorder.calls.size() - 1));
    }
}
