/*
 * Drives O7CrossPromo's news through a subclass that exposes its protected calls, paired with a
 * Host that records the ready and closed callbacks. setUp writes a small PNG to the files
 * directory and stores a grid with one auto and one manual news item, both pointing at that
 * image's file URI, in GridHelper's preferences. It then resumes the cross promo, signals that the
 * grid is ready, and waits until auto news is ready and a manual button path is known. The tests
 * cover the default button, one close report per shown news item, and a promo banner's impression
 * count.
 */
package com.ixtenix.promo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.o7sdk.O7CrossPromo;
import com.ixtenix.o7sdk.O7CrossPromoControllerExtended;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.vessel.ActivityTracker;
import com.ixtenix.vessel.promo.PromoBanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsTest {

    /** The vessel's side of the cross promo: records the calls it gets. */
    static class Host implements O7CrossPromoControllerExtended {
        /**
         * Callback names with their arguments, in the order the cross promo calls them; the tests
         * count entries with Collections.frequency.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onAutoNewsReady(boolean ready) { calls.add("autoReady " + ready); }
        @Override public void onManualNewsReady(boolean ready) { calls.add("manualReady " + ready); }
        @Override public void onAutoNewsClosed() { calls.add("autoClosed"); }
        @Override public void onManualNewsClosed() { calls.add("manualClosed"); }
        @Override public boolean onAutoNewsResetOnStart() { return true; }
    }

    /** Opens O7CrossPromo's protected API as O7SDK uses it. */
    static class CrossPromo extends O7CrossPromo {
        CrossPromo(Activity activity, O7CrossPromoControllerExtended host) {
            // The EventTracker is built with a null second argument.
            super(activity, new EventTracker(activity, null), host);
        }
        void resume() { onResume(); }
        void gridReady() { onGridReady(); }
        boolean autoReady() { return isAutoNewsReady(); }
        boolean showAuto() { return showAutoNews(); }
        boolean showManual() { return showManualNews(); }
        String buttonPath() { return getManualNewsButtonPath(); }
    }

    private Activity activity;
    private Host host;
    private CrossPromo crossPromo;
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This FrameLayout becomes the first child of android.R.id.content, the root the banner
        // test counts children in.
        activity.setContentView(new FrameLayout(activity));
        File image = new File(activity.getFilesDir(), "creative.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG on local storage, so every image the grid names loads from a file URI
            // with no network.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        imageUrl = image.toURI().toString();
        // Stored before the cross promo is built, so the first gridReady call already sees a
        // button with an image.
        setGrid("{\"id\":\"b1\",\"image\":\"" + imageUrl + "\",\"effect\":\"pulse\"}");
        host = new Host();
        crossPromo = new CrossPromo(activity, host);
        // Resume comes before gridReady, and the wait is needed because news becomes ready
        // asynchronously, only after main-looper work.
        crossPromo.resume();
        crossPromo.gridReady();
        waitFor(() -> crossPromo.autoReady() && crossPromo.buttonPath() != null);
    }

    private void setGrid(String button) {
        // The button argument is spliced in as raw JSON, so passing "null" stores a JSON null.
        // Auto item a1 and manual item m1 (placement DEFAULT) share the single creative, with ts
        // 1.
        String creatives = "[{\"id\":\"c1\",\"image\":\"" + imageUrl + "\",\"buttonType\":\"GREEN\",\"buttonText\":\"PLAY\"}]";
        String grid = "{\"promoNews\":{\"ts\":1,\"auto\":[{\"id\":\"a1\",\"creatives\":" + creatives + "}],"
                + "\"manual\":[{\"id\":\"m1\",\"placements\":[\"DEFAULT\"],\"button\":" + button
                + ",\"creatives\":" + creatives + "}]}}";
        // commit() makes the new grid readable before the caller's next gridReady.
        activity.getSharedPreferences("GridHelper", Context.MODE_PRIVATE).edit().putString("GridHelperGridJson", grid).commit();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles the main looper before each check, for up to 500 rounds of 10 ms (about 5 s), then
        // fails with "timed out".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void newsWithoutAButtonImageGetsTheDefaultButton() throws Exception {
        // News data without a button image: the game's default button, path "".
        setGrid("null");
        // A second gridReady on the changed grid; the wait passes only once the path moves from
        // the set-up button to an empty string.
        crossPromo.gridReady();
        waitFor(() -> "".equals(crossPromo.buttonPath()));
    }

    @Test
    public void eachOpenedNewsReportsOneClose() throws Exception {
        assertTrue(crossPromo.showAuto());
        // The creative's page comes up, with its play button.
        waitFor(() -> activity.findViewById(R.id.button_play) != null && activity.findViewById(R.id.button_play).isShown());
        // While auto news is up, manual news cannot be shown.
        assertFalse(crossPromo.showManual());
        // Clicking close, then idling, must remove the pager and report exactly one autoClosed.
        activity.findViewById(R.id.news_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.news_view_pager));
        assertEquals(1, Collections.frequency(host.calls, "autoClosed"));
        // Shown once: no longer offered.
        assertFalse(crossPromo.showAuto());

        assertTrue(crossPromo.showManual());
        // Event -10 is fired twice while manual news is up. After idling, the pager must be gone
        // and manualClosed counted once. autoClosed must stay at one, so neither event reports a
        // second close.
        EventBus.getInstance().fireEvent(-10);
        EventBus.getInstance().fireEvent(-10);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.news_view_pager));
        assertEquals(1, Collections.frequency(host.calls, "manualClosed"));
        assertEquals(1, Collections.frequency(host.calls, "autoClosed"));
    }

    @Test
    public void promoBannerStopsAtItsImpressionCap() throws Exception {
        // renderPromoBanner takes no activity, so the tracker is told this activity is resumed
        // before any render.
        ActivityTracker.getInstance().onActivityResumed(activity);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The same ad id "ad1" with impressionCount 1 is rendered twice, and each round waits for
        // the root to hold i + 1 children: 1 after the first render, 2 after the second.
        for (int i = 0; i < 2; i++) {
            PromoBanner banner = new PromoBanner();
            banner.adId = "ad1";
            banner.previewUrl = imageUrl;
            banner.actionUrl = "https://apps.vendor.example/";
            banner.bannerType = "UPDATE";
            banner.impressionCount = 1;
            banner.expirationTime = 3600;
            banner.renderPromoBanner();
            // A copy of i that is effectively final, so the lambda can capture it.
            final int children = i + 1;
            waitFor(() -> root.getChildCount() == children);
        }
        // After the two renders, the count stored under "vessel_ic_ad1" must be 1.
        assertEquals(1, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("vessel_ic_ad1", 0));
    }
}
