package com.ixtenix.funnetworks.tracker;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;

/**
 * Logs events given as key/value pairs ("p1".."p5", "res" = elapsed ms, "data" = custom data)
 * to a BigQueryTracker.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    private final Context context;
    private final BigQueryTracker bqTracker;

    public EventTracker(Context context, BigQueryTracker bqTracker) {
        this.context = context.getApplicationContext();
        this.bqTracker = bqTracker;
    }

    public BigQueryTracker getBQTracker() {
        return bqTracker;
    }

    public void logEvent(String eventId, String groupId, String... values) {
        logEvent(eventId, groupId, false, values);
    }

    /**
     * @param important passed to BigQueryTracker.addEvent: the event is sent without waiting for
     *                  the send interval
     * @param values    key, value, key, value...; p3, p4 and res must be numbers
     */
    public void logEvent(String eventId, String groupId, boolean important, String... values) {
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(groupId, eventId);
        for (int i = 0; i + 1 < values.length; i += 2) {
            String key = values[i];
            String value = values[i + 1];
            try {
                if ("p1".equals(key)) builder.setP1(value);
                else if ("p2".equals(key)) builder.setP2(value);
                else if ("p3".equals(key)) builder.setP3(Long.valueOf(value));
                else if ("p4".equals(key)) builder.setP4(Long.valueOf(value));
                else if ("p5".equals(key)) builder.setP5(value);
                else if ("res".equals(key)) builder.setElapsedTime(Long.valueOf(value));
                else if ("data".equals(key)) builder.setCustomData(value);
                else Logger.warning(TAG, "Unknown event key " + key + " in " + eventId);
            } catch (NumberFormatException e) {
                Logger.warning(TAG, "Not a number: " + key + "=" + value + " in " + eventId);
            }
        }
        bqTracker.addEvent(builder.build(context), important);
        bqTracker.sendEventsToBackend(true);
    }
}
