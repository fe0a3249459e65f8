/*
 * Each test starts a LocalServer on a free port as the backend, caches GRID as the stored grid,
 * and adds the old banner layout to a set-up activity. It then brings up O7AdManagerHost and takes
 * the host. After each test, a helper thread asks the clip manager for a clip before the server is
 * stopped. The a_ to e_ name prefixes fix the run order: banner, interstitial, clip, offer wall,
 * and refused points. Ads are checked through the intent the activity starts, which is built into
 * an AdStubActivity whose views the test reads and clicks.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.o7sdk.O7AdManagerHost;
import com.ixtenix.o7vessel.R;
import com.ixtenix.server.LocalServer;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The old ad managers as O7SDK sets them up, through O7AdManagerHost (start with the launcher
 * activity, resume, grid ready), and a caller's use of them: the program itself shows nothing
 * through them. The managers are process-wide (as on a device), so the banner waterfall, which
 * binds to the first activity, runs first. The local server stands for the offer network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OldAdManagersTest {

    /**
     * Provider entries are a name, a colon and escaped JSON settings: AdMob for banners,
     * chartboost for full-page ads, and ChartboostClips for rewarded clips. The ChartboostClips
     * pack's amount of 5 equals the point rise the clip test waits for; tokenads is the offers
     * provider.
     */
    private static final String GRID = "{"
            + "\"adProviderPriority\":[\"adMob:{\\\"placement\\\":\\\"old-admob\\\"}\"],"
            + "\"fullPageAdProviders\":[\"chartboost:{\\\"appId\\\":\\\"cb\\\",\\\"appSignature\\\":\\\"sig\\\"}\"],"
            + "\"adRewardsProviders\":[\"ChartboostClips:{\\\"appId\\\":\\\"cb\\\",\\\"appSignature\\\":\\\"sig\\\"}\"],"
            + "\"iapuPacks\":[{\"id\":\"ChartboostClips\",\"items\":[{\"name\":\"coins\",\"amount\":5}]}],"
            + "\"offersProvider\":\"tokenads\",\"adLoadTimeout\":3,"
            + "\"ad\":{\"rCLTS\":5,\"s2sTemplateURLs\":[]}}";

    private Activity activity;
    private O7AdManagerHost host;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and start() returns the started server.
        server = new LocalServer(0).start();
        AppConfig.SERVER_URL = server.getUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stored before O7AdManagerHost.start, so the grid is present when the managers are set
        // up.
        Util.storeData(activity, "jsonResponse", GRID);
        // The caller's screen holds the old banners' strip.
        activity.addContentView(activity.getLayoutInflater().inflate(R.layout.old_ad_banner, null),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // These three calls run in this order, and the host is taken only after them.
        O7AdManagerHost.start(activity);
        O7AdManagerHost.onResume(activity);
        EventBus.getInstance().fireEvent(-1100);
        host = O7AdManagerHost.get();
    }

    /**
     * Lets the clip thread finish what it was given: Robolectric drops queued messages between
     * tests, and the clip manager counts its queued loads.
     */
    @After
    public void drainClipThread() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // haveClip runs off the test thread, so the test thread can keep idling the main looper
        // while waiting for it. If haveClip never returns, waitFor fails after about 20 s.
        new Thread(() -> {
            host.getClipManager().haveClip();
            done.set(true);
        }).start();
        waitFor("the clip thread", done::get);
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, at most about 20 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            // Each round advances the looper clock by 50 ms, so delayed posts come due, then
            // sleeps 50 ms of real time so other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private AdStubActivity launchStartedAd() throws Exception {
        // peek leaves the intent queued; getNextStartedActivity then removes it, so a later call
        // waits for a newly started activity.
        waitFor("an ad screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdStubActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AdStubActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string
     * exactly, or null if none matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void a_bannerWaterfallFillsTheStripItsCallerPlaced() throws Exception {
        final ViewGroup banner = activity.findViewById(com.ixtenix.ads.R.id.activead);
        host.getAdManager().showAds();
        // Passes once any child of the strip is a visible AdView containing a TextView that reads
        // "AdMob".
        waitFor("an AdMob banner", () -> {
            for (int i = 0; i < banner.getChildCount(); i++) {
                View child = banner.getChildAt(i);
                if (child instanceof AdView && child.getVisibility() == View.VISIBLE
                        && findText(child, "AdMob") != null) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void b_interstitialShowsTheRegisteredNetworksAd() throws Exception {
        final Interstitial interstitial = host.getInterstitial();
        interstitial.fetchAd();
        waitFor("a loaded interstitial", interstitial::haveAd);

        // Showing starts the ad screen, which must read "Chartboost", and the host stays
        // soft-paused while that screen is up.
        assertTrue(interstitial.showAd());
        AdStubActivity ad = launchStartedAd();
        assertNotNull(findText(ad.getWindow().getDecorView(), "Chartboost"));
        assertTrue(host.isAppSoftPaused());

        ad.findViewById(com.ixtenix.ads.R.id.ad_stub_close).performClick();
        // Closing the ad screen must end the soft pause, and the shown ad is used up, so haveAd
        // turns false.
        waitFor("the game resumed", () -> !host.isAppSoftPaused());
        assertFalse(interstitial.haveAd());
    }

    @Test
    public void c_watchedClipReportsClipPoints() throws Exception {
        final ClipManager clips = host.getClipManager();
        clips.setup();
        clips.loadClip();
        waitFor("a loaded clip", clips::haveClipASync);
        // Read before the clip is shown, as the baseline for the 5-point rise.
        int points = host.getPoints();

        final AtomicReference<Boolean> shown = new AtomicReference<>();
        // showClip runs on its own thread because its answer arrives only later, and the test
        // thread must stay free to launch the ad screen and idle the looper; shown stays null
        // until it returns.
        new Thread(() -> shown.set(clips.showClip())).start();
        AdStubActivity ad = launchStartedAd();
        waitFor("the show answer", () -> shown.get() != null);
        assertTrue(shown.get());

        ad.findViewById(com.ixtenix.ads.R.id.ad_stub_close).performClick();
        // Points must rise by exactly 5 after the ad screen is closed.
        waitFor("clip points", () -> host.getPoints() == points + 5);
    }

    @Test
    public void d_offerWallReturnsOffersWorthPoints() throws Exception {
        // The offer provider is set asynchronously, so the test waits until it is the tokenads
        // one.
        waitFor("the offer provider", () -> Offers.provider != null
                && "tokenads".equals(Offers.provider.getProviderID()));
        final AtomicReference<List<OfferProvider.Offer>> loaded = new AtomicReference<>();
        Offers.loadOffers("wall", (offerId, offers) -> loaded.set(offers));
        waitFor("offers", () -> loaded.get() != null);

        // The expected title, points and link are what the local server's offer data must yield as
        // the single offer.
        assertEquals(1, loaded.get().size());
        assertEquals("Play the other game", loaded.get().get(0).title);
        assertEquals(30, loaded.get().get(0).points);
        assertEquals("https://offer.example/1", loaded.get().get(0).link);
    }

    @Test
    public void e_pointsWhoseSpendTheBackendRefusesAreNotCredited() throws Exception {
        waitFor("the offer provider", () -> Offers.provider != null
                && "tokenads".equals(Offers.provider.getProviderID()));
        // Replaces the offers handler: a POST gets status 500 with no body, and any other request
        // gets 200 with 10 points.
        server.handle("/rest/talkingFriends/v1/offers/", r -> "POST".equals(r.method)
                ? new LocalServer.Response(500, null) : new LocalServer.Response(200, "{\"points\":10}"));
        int points = host.getPoints();
        // Counts GET requests whose path contains /offers/; earlier requests may already exist,
        // hence the baseline read next.
        final Callable<Long> checks = () -> server.getRequests().stream()
                .filter(r -> "GET".equals(r.method) && r.path.contains("/offers/")).count();
        final long before = checks.call();
        // Checks run one at a time: once the second has asked for the points, the first is over.
        O7AdManagerHost.onResume(activity);
        // Each resume starts one reward check, and the wait needs both to have asked for points.
        O7AdManagerHost.onResume(activity);
        waitFor("two reward checks", () -> checks.call() >= before + 2);
        // The 10 points the backend offers must not be credited, because every POST to the offers
        // path fails.
        assertEquals(points, host.getPoints());
    }
}
