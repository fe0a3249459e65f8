/*
 * Collects reminders in memory and hands them to LocalReminder in one batch. addReminder turns a
 * delay in seconds into an absolute fire time in epoch milliseconds. dispatchReminders passes
 * every collected reminder with fixed notification arguments. clearReminders empties the list and
 * clears the scheduled reminders. Dispatching does not empty the list, so a second dispatch passes
 * the same reminders again.
 */
package com.ixtenix.vessel.promo;

import android.content.Context;

import com.ixtenix.o7sdk.LocalReminder;

import java.util.ArrayList;
import java.util.List;

/**
 * Vessel reminder class
 *
 * Add reminders and dispatch them using this class
 */
public class VesselReminderManager {

    private Context mAppContext;
    private List<VesselReminder> mReminders;

    public VesselReminderManager(Context context){
        mAppContext = context;
        mReminders = new ArrayList<>();
    }

    public void addReminder(String reminderText, long delayInSeconds){
        // Example: a delay of 60 at time T gives T + 60000. The 1000L factor keeps the arithmetic
        // in long.
        mReminders.add(new VesselReminder(reminderText, System.currentTimeMillis() + (delayInSeconds *
                1000L)));
    }

    public void dispatchReminders(){
        for(VesselReminder reminder : mReminders){
            LocalReminder.setReminder(mAppContext, reminder.reminderText,
                    reminder.reminderFireTime, "tf_notification", "push_message",
                    reminder.reminderId, "0");
        }
    }

    public void clearReminders(){
        // The list is cleared together with the reminders already handed to LocalReminder.
        mReminders = new ArrayList<>();
        LocalReminder.clearReminders(mAppContext);
    }

}
