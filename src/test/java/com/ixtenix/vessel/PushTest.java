package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Push: subscribed from the second start, switched off and on in Settings, a message shown. */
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
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.method.equals("POST")
                && r.path.startsWith("/rest/talkingFriends/v1/push-notification/") && r.body.contains("pushToken")));

        driver.run("showSettings");
        driver.run("tap settingsItemPushNotifications");
        driver.run("wait 500");
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.method.equals("DELETE")));
        driver.run("tap settingsItemPushNotifications");
        driver.run("wait 500");
        driver.run("tap btnCloseSettingsView");

        driver.run("push A_gift_is_waiting");
        assertTrue(driver.printed("NOTIFICATION Vessel: A gift is waiting"));
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(VesselActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
