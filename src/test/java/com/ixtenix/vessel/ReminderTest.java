package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Local reminders: set when the game leaves, shown when due, cleared when it comes back. */
@RunWith(AppTestRunner.class)
public class ReminderTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void reminderShowsWhenDueAndClearsOnReturn() throws Exception {
        driver = new AppDriver();
        // The second session (the first one stored the grid's push endpoint): the app subscribes
        // to notifications, which reminders need.
        driver.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("vessel_session_count", 1)
                .putString("pnp", "https://apps.vendor.example/rest/talkingFriends/v1/push-notification/Android/").commit();
        driver.launch();
        driver.run("wait 1000");
        driver.run("addReminder Come_back 1");
        driver.run("addReminder Later 2");
        driver.run("pause");
        AlarmManager alarms = (AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        driver.run("wait " + (24 * 3600 * 1000 + 60000));
        assertTrue(driver.printed("NOTIFICATION Vessel: Come back"));

        driver.run("resume");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
