package com.ixtenix.vessel.promo;

/**
 *
 * The class which models the reminders that can be set via Vessel
 */
public class VesselReminder {

    public String reminderText;
    public long reminderFireTime;
    public String reminderId;

    public VesselReminder(String reminderText, long reminderFireTime){
        this.reminderText = reminderText;
        this.reminderFireTime = reminderFireTime;
        // The id is the creation time in milliseconds, so two reminders created in the same
        // millisecond share an id.
        reminderId = "vessel_rem_" + Long.toString(System.currentTimeMillis());
    }
}
