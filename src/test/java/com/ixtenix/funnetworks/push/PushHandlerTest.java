/*
 * Checks push registration when the backend's JSON answer carries responseCode 403 instead of the
 * default 204. A loopback HTTP server records each request as method, path and body and answers it
 * with the current answer text. AppConfig.SERVER_URL is pointed at that server, and a listener
 * records every event -900 it is given. The test registers, waits until the server has seen a
 * request, then runs the main looper. It expects no -900 event and the push subscription flag to
 * stay false.
 */
package com.ixtenix.funnetworks.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushHandlerTest {

    private HttpServer server;
    /**
     * Each entry reads "METHOD path body". The server's dispatcher thread adds entries while the
     * test thread reads them, so the list must tolerate concurrent reads and writes.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Ids added by the -900 listener; the test reads the list only after idling the main looper.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads it on every request while the test thread may
     * replace it first.
     */
    private volatile String answer = "{\"responseCode\":204}";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and the later getAddress call reports the
        // port actually bound; the second 0 keeps the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The HTTP status is always 200, so the client can only see the outcome through the
            // responseCode field of the JSON body.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        AppConfig.SERVER_URL = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the "pnp" value is stored before register reads the
        // preferences.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("pnp", "https://apps.vendor.example/rest/push/v1/token/").commit();

        EventListener listener = (id, data) -> events.add(id);
        EventBus.getInstance().addListener(-900, listener);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // SERVER_URL is a static field, so clearing it keeps later tests from reaching this
        // stopped server.
        AppConfig.SERVER_URL = null;
    }

    @Test
    public void registerFailsWhenBackendAnswersOtherCode() throws Exception {
        answer = "{\"responseCode\":403}";
        FirebaseMessaging.getToken(activity);

        PushHandler.register(activity);

        waitFor(() -> !requests.isEmpty());
        // A request arriving does not mean the 403 answer has been handled yet. The pause gives
        // the client time to process it, and idling the main looper runs what it posts, so the
        // asserts see the final state.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains(-900));
        assertFalse(FunNetworks.getIsSubscribedToPush(activity));
    }

    /**
     * Polls the condition every 20 ms, idling the main looper each round so posted work can
     * progress. The deadline is checked before each sleep, so a condition that never holds fails
     * with "timed out" after about 5 s (roughly 250 rounds).
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
