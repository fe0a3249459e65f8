package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.server.LocalServer;
import com.ixtenix.talkingfriends.vg.VG;
import com.ixtenix.vessel.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AppDriver.SurfaceViewWithSurface.class)
public class O7VASTActivity2Test {

    private static final String VIDEOS_PATH = "/rest/video-gallery/v3/videos/";
    private static final String VIDEOS_FILE = "stubs/com/ixtenix/server/files/vg/videos.json";

    private LocalServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        String videos = new String(Files.readAllBytes(new File(VIDEOS_FILE).toPath()), StandardCharsets.UTF_8);
        server = new LocalServer(0).handle(VIDEOS_PATH, r -> new LocalServer.Response(200, videos)).start();
        AppConfig.SERVER_URL = server.getUrl();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        FunNetworks.setGridURLPrefix(FunNetworks.GRID_URL_PREFIX_V2);
        FunNetworks.setPackageName(host.getPackageName());
        FunNetworks.setVersion("1.0");
        FunNetworks.setUserAgent("test");
        // Robolectric's MediaPlayer decodes nothing: every source is a 2 s video, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.SERVER_URL = null;
    }

    /** A gallery item: the raw template with its URL put in, loaded as ResourceVastProvider does. */
    @Test
    public void templateGivesTheItemsVideoToPlay() {
        String template = new Scanner(host.getResources().openRawResource(R.raw.template), "UTF-8")
                .useDelimiter("\\A").next().replace("\n", "");
        VASTPlayer player = load(template.replace("VIDEOURL", "https://apps.vendor.example/vg/clip.mp4?a=1&b=2"));
        assertEquals(server.getUrl() + "/vg/clip.mp4?a=1&b=2", player.getVastModel().getPickedMediaFileURL());
    }

    /** An ad: the URLs the activity fires for tracking, impressions, errors and clicks. */
    @Test
    public void adDocumentGivesTrackingAndClickUrls() {
        String ad = "<VAST version=\"2.0\"><Ad><InLine><Impression>http://t/imp</Impression><Error>http://t/err</Error>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">http://t/start</Tracking>"
                + "<Tracking event=\"midpoint\">http://t/mid</Tracking><Tracking event=\"unknownEvent\">http://t/x</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>http://shop/</ClickThrough><ClickTracking>http://t/click</ClickTracking>"
                + "</VideoClicks><MediaFiles><MediaFile type=\"video/webm\">http://m/a.webm</MediaFile>"
                + "<MediaFile type=\"video/mp4\">http://m/a.mp4</MediaFile></MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource>http://m/c.png</StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\">http://t/cv</Tracking></TrackingEvents></Companion>"
                + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
        VASTModel model = load(ad).getVastModel();
        assertEquals("http://m/a.mp4", model.getPickedMediaFileURL());
        assertEquals(Arrays.asList("http://t/start"), model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.start));
        assertEquals(Arrays.asList("http://t/mid"), model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.midpoint));
        assertNull(model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.creativeView));
        assertEquals(Arrays.asList("http://t/imp"), model.getImpressions());
        assertEquals(Arrays.asList("http://t/err"), model.getErrorUrl());
        assertEquals("http://shop/", model.getVideoClicks().getClickThrough());
        assertEquals(Arrays.asList("http://t/click"), model.getVideoClicks().getClickTracking());
        assertEquals("http://m/c.png", model.getCompanionAds().get(0).resource);
    }

    /** VG loads the gallery data, opens the player with request code 193; closing answers RESULT_OK. */
    @Test
    public void galleryOpensFromVgAndClosesWithResultOk() throws Exception {
        boolean[] oldGallery = new boolean[1];
        VG vg = new VG(host, false);
        for (long end = System.currentTimeMillis() + 10000; !O7VASTActivity2.isValid(); Thread.sleep(10)) {
            assertTrue("gallery data not loaded", System.currentTimeMillis() < end);
        }
        assertTrue(server.getRequests().stream().anyMatch(r -> r.path.startsWith(VIDEOS_PATH + "?appId=")));

        vg.show(() -> oldGallery[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertFalse(oldGallery[0]);
        assertEquals(193, started.requestCode);
        assertEquals(O7VASTActivity2.class.getName(), started.intent.getComponent().getClassName());
        assertFalse(started.intent.getBooleanExtra("showAds", true));

        ActivityController<O7VASTActivity2> controller = Robolectric.buildActivity(O7VASTActivity2.class, started.intent).setup();
        O7VASTActivity2 gallery = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gallery.isFinishing());
        assertTrue("first item's title shown", hasText(gallery.getWindow().getDecorView(), "Local clip one"));

        gallery.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertTrue(gallery.isFinishing());
        controller.pause().stop().destroy();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static VASTPlayer load(String xml) {
        boolean[] ready = new boolean[1];
        VASTPlayer player = new VASTPlayer(null, new Listener() {
            @Override
            public void vastReady() {
                ready[0] = true;
            }
        });
        player.loadVideoWithData(xml);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready[0]);
        assertNotNull(player.getVastModel());
        return player;
    }

    private abstract static class Listener implements VASTPlayer.VASTPlayerListener {
        @Override
        public void vastError(int error) {
        }

        @Override
        public void vastClick() {
        }

        @Override
        public void vastComplete() {
        }

        @Override
        public void vastDismiss() {
        }
    }
}
