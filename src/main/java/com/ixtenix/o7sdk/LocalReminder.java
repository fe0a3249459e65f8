/*
 * Schedules local reminder notifications and shows them when their alarm fires. setReminder stores
 * each field of a reminder in the "prefs" SharedPreferences under keys suffixed with a sequential
 * id. setAlarm then registers an AlarmManager broadcast back to this receiver that carries that
 * id. onReceive reloads the fields by id, drops missing or expired reminders, and hands an intent
 * to PushHandler.onMessage. clearReminders removes notifications, blanks every stored reminder up
 * to the id counter, cancels their alarms and resets the counter to zero.
 */
package com.ixtenix.o7sdk;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Log;

public class LocalReminder extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // A missing id extra reads as 0, because Bundle.getInt defaults to 0.
        int id = intent.getExtras().getInt("id");

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String msg = prefs.getString("reminderText" + id, null);
        String sound = prefs.getString("reminderSound" + id, null);
        String icon = prefs.getString("reminderIcon" + id, null);
        String altId = prefs.getString("reminderAltId" + id, null);
        String group = prefs.getString("reminderGroup" + id, null);
        long reminderExpTs = prefs.getLong("reminderExpTs" + id, 0);

        String button1 = prefs.getString("reminder1Button" + id, null);
        String action1 = prefs.getString("reminder1Action" + id, null);
        String icon1 = prefs.getString("reminder1Icon" + id, null);
        String button2 = prefs.getString("reminder2Button" + id, null);
        String action2 = prefs.getString("reminder2Action" + id, null);
        String icon2 = prefs.getString("reminder2Icon" + id, null);

        // The text is absent once clearReminders has written null over it, or if nothing was
        // stored under this id, so no notification is shown.
        if (msg == null) {
            return;
        }

        // An expiry of 0 means the reminder never expires. Otherwise, for example with expiry 1000
        // and a current time of 1500, the reminder is dropped.
        if (reminderExpTs != 0 && System.currentTimeMillis() > reminderExpTs) {
            Log.d("LocalReminder", "Will not show notification for expired reminder: " + altId);
            return;
        }

        Intent newIntent = new Intent();
        // The stored message is used as both the short and the long notification text.
        newIntent.putExtra("short", msg);
        newIntent.putExtra("long", msg);
        // A reminder with a sound goes to the "default" channel, and one without a sound goes to
        // the "notification" channel.
        if (sound != null) {
            newIntent.putExtra("sound", sound);
            newIntent.putExtra("channelID", "default");
        } else {
            newIntent.putExtra("channelID", "notification");
        }
        newIntent.putExtra("icon", icon);
        newIntent.putExtra("altId", altId);
        newIntent.putExtra("group", group);
        newIntent.putExtra("reminder", true);

        newIntent.putExtra("button1", button1);
        newIntent.putExtra("action1", action1);
        newIntent.putExtra("icon1", icon1);
        newIntent.putExtra("button2", button2);
        newIntent.putExtra("action2", action2);
        newIntent.putExtra("icon2", icon2);

        PushHandler.onMessage(context, newIntent);
    }

    public static void setReminder(Context context, String msg, long timestamp, String sound, String icon, String altId, String group) {
        // This overload passes null for both buttons and then falls through to the next one.
        setReminder(context, msg, timestamp, sound, icon, altId, group, null, null, null, null, null, null);
    }

    public static void setReminder(Context context, String msg, long timestamp, String sound, String icon, String altId, String group,
                                   String button1, String action1, String icon1, String button2, String action2, String icon2) {
        // An expiry of 0 makes the reminder never expire in onReceive.
        setReminder(context, msg, timestamp, 0, sound, icon, altId, group, button1, action1, icon1, button2, action2, icon2);
    }

    public static void setReminder(Context context, String msg, long timestamp, long reminderExpTs, String sound, String icon, String altId, String group,
                                   String button1, String action1, String icon1, String button2, String action2, String icon2) {
        Log.d("setReminder", msg + ", " + timestamp + ", " + sound + ", " + icon);

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // reminderId holds the next free id. setAlarm advances it after scheduling; this method
        // does not.
        int id = prefs.getInt("reminderId", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("reminderText" + id, msg);
        editor.putString("reminderSound" + id, sound);
        editor.putString("reminderIcon" + id, icon);
        editor.putString("reminderAltId" + id, altId);
        editor.putString("reminderGroup" + id, group);
        // The trigger time stored is 500 ms after the requested timestamp.
        editor.putLong("reminderTs" + id, timestamp + 500);
        editor.putLong("reminderExpTs" + id, reminderExpTs);
        editor.putString("reminder1Button" + id, button1);
        editor.putString("reminder1Action" + id, action1);
        editor.putString("reminder1Icon" + id, icon1);
        editor.putString("reminder2Button" + id, button2);
        editor.putString("reminder2Action" + id, action2);
        editor.putString("reminder2Icon" + id, icon2);
        editor.commit();

        // setAlarm reads the trigger time back from preferences, so the fields must be written
        // before it is called.
        setAlarm(context, id, true);
    }

    /**
     * When fromSetReminder is true, the alarm is scheduled without checking the time and the
     * counter advances to id + 1. When it is false, an existing id is rescheduled only if its time
     * is still in the future, and the counter is left unchanged.
     */
    public static void setAlarm(Context context, int id, boolean fromSetReminder) {
        Log.d("setReminder", "setAlarm");

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long timestamp = prefs.getLong("reminderTs" + id, 0);
        // 0 is the value clearReminders writes, so cleared ids are never scheduled.
        if (timestamp == 0) {
            return;
        }

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent newIntent = new Intent(context, LocalReminder.class);
        newIntent.putExtra("id", id);
        // Using id as the request code keeps each reminder's PendingIntent distinct, since extras
        // do not distinguish intents. Cancelling first replaces any earlier alarm for the same id.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, newIntent, 0);
        alarmMgr.cancel(alarmIntent);
        if (fromSetReminder) {
            setAlarmPerAndroidVersion(alarmMgr, AlarmManager.RTC_WAKEUP, timestamp, alarmIntent);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("reminderId", id + 1);
            editor.commit();
        } else {
            if (timestamp > System.currentTimeMillis()) {
                setAlarmPerAndroidVersion(alarmMgr, AlarmManager.RTC_WAKEUP, timestamp, alarmIntent);
            }
        }
    }

    private static void setAlarmPerAndroidVersion(AlarmManager alarmMgr, int alarmType, long timestamp, PendingIntent alarmIntent) {
        Log.d("setReminder", "setAlarmPerAndroidVersion");
        try {
            // API 23 and above use the idle-exempt exact alarm, API 21 and 22 use setExact, and
            // older versions use plain set.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(alarmType, timestamp, alarmIntent); //necessary to have it called when Android goes to sleep/idle mode
            } else {
                int platformSdkVersion = android.os.Build.VERSION.SDK_INT;
                if (platformSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmMgr.setExact(alarmType, timestamp, alarmIntent);
                } else {
                    alarmMgr.set(alarmType, timestamp, alarmIntent); //if not lollipop, uses the default behavior
                }
            }
        } catch (NullPointerException e) {
            // If scheduling throws NullPointerException, the failure is only logged, and setAlarm
            // still advances the id counter afterwards.
            Log.w("setAlarm", "Unable to set Alarm", e);
        }
    }

    public static void clearReminders(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Any exception from cancelAll is ignored, so stored reminders and alarms are still
            // cleared.
            manager.cancelAll();
        } catch (Exception e){

        }

        PushHandler.clearExpandedNotifications(context);

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int id = prefs.getInt("reminderId", 0);
        // Walks every id handed out since the last clear. For example, a counter of 3 clears ids
        // 0, 1 and 2.
        for (int i = 0; i < id; i++) {
            editor.putString("reminderText" + i, null);
            editor.putString("reminderSound" + i, null);
            editor.putString("reminderIcon" + i, null);
            editor.putString("reminderAltId" + i, null);
            editor.putString("reminderGroup" + i, null);
            editor.putLong("reminderTs" + i, 0);
            editor.putLong("reminderExpTs" + i, 0);
            editor.putString("reminder1Button" + i, null);
            editor.putString("reminder1Action" + i, null);
            editor.putString("reminder1Icon" + i, null);
            editor.putString("reminder2Button" + i, null);
            editor.putString("reminder2Action" + i, null);
            editor.putString("reminder2Icon" + i, null);

            Intent newIntent = new Intent(context, LocalReminder.class);
            newIntent.putExtra("id", i);
            // The same component and request code as in setAlarm, so the cancel matches the
            // scheduled alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, newIntent, 0);
            alarmMgr.cancel(alarmIntent);
        }
        // Resetting the counter makes new reminders start again at id 0, reusing the keys just
        // blanked.
        editor.putInt("reminderId", 0);
        editor.commit();
    }
}
