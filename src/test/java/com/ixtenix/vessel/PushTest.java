/*
 * Seeds preferences so the launch counts as a second session with a stored push endpoint, then
 * checks that start-up posts a push token to the server. Settings toggles push off and on, and the
 * first tap is expected to send a DELETE. Notifications are then checked in two ways: a message
 * injected through the driver's push command, and maps delivered through the messaging entry
 * point, with the channel of a link message compared to the default channel.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtenix.funnetworks.push.PushHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

/** Push: subscribed from the second start, switched off and on in Settings, messages shown. */
@RunWith(AppTestRunner.class)
public class PushTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void secondStartSubscribesAndAMessageBecomesANotification() throws Exception {
        driver = new AppDriver();
        // The first start stored the grid's push endpoint; this is the second.
        driver.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("vessel_session_count", 1)
                .putString("pnp", "https://apps.vendor.example/rest/talkingFriends/v1/push-notification/Android/").commit();
        driver.launch();
        driver.passFirstRunGates();
        // A POST with a push token under the push-notification path shows that the subscription
        // happened on this start.
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.method.equals("POST")
                && r.path.startsWith("/rest/talkingFriends/v1/push-notification/") && r.body.contains("pushToken")));

        driver.run("showSettings");
        driver.run("tap settingsItemPushNotifications");
        driver.run("wait 500");
        // Any DELETE request counts here; its path is not checked.
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.method.equals("DELETE")));
        // The second tap turns push back on before the settings view is closed.
        driver.run("tap settingsItemPushNotifications");
        driver.run("wait 500");
        driver.run("tap btnCloseSettingsView");

        driver.run("push A_gift_is_waiting");
        // Underscores in the push command's text come out as spaces in the notification.
        assertTrue(driver.printed("NOTIFICATION Vessel: A gift is waiting"));
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the only notification posted so far.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Opening this notification is expected to start VesselActivity.
        assertEquals(VesselActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A message with a link uses its own channel, not the one an earlier message named.
        Map<String, String> data = new HashMap<>();
        data.put("short", "News");
        data.put("long", "News");
        // The first message names a channel explicitly.
        data.put("channelID", "daily_rewards");
        FirebaseMessaging.deliverMessage(driver.app, data);
        // The same map is reused, so the second message keeps its short and long texts but drops
        // the channel and gains a link.
        data.remove("channelID");
        data.put("url", "https://studio.example/news");
        FirebaseMessaging.deliverMessage(driver.app, data);
        // The link notification is picked out as the one whose content intent is a VIEW action.
        Notification linked = shadowOf(nm).getAllNotifications().stream()
                .filter(x -> Intent.ACTION_VIEW.equals(shadowOf(x.contentIntent).getSavedIntent().getAction())).findFirst().get();
        assertEquals(PushHandler.DEFAULT_CHANNEL, linked.getChannelId());
    }
}
