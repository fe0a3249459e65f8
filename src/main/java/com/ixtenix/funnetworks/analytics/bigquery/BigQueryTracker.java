package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import com.ixtenix.funnetworks.push.BQEventQueue;
import com.ixtenix.funnetworks.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Collects analytics events in the persistent BQEventQueue and sends them in batches to the
 * events backend (FunNetworks.getEventsUrl) on its own thread: at most once a minute, at once for
 * a forced send or after an important event, and after each grid load (the grid sets the URL).
 */
public class BigQueryTracker {
    private static final String TAG = "BigQueryTracker";
    private static final long SEND_INTERVAL_MILLIS = 60 * 1000L;

    private final Context context;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private long lastSend;
    private boolean important;

    public BigQueryTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addEvent(BigQueryEvent event) {
        addEvent(event, false);
    }

    /** An important event makes the next send go out without waiting for the interval. */
    public synchronized void addEvent(BigQueryEvent event, boolean important) {
        Logger.debug(TAG, "addEvent " + event);
        BQEventQueue.logEvent(context, event);
        this.important |= important;
    }

    public void sendEventsToBackend(boolean send) {
        sendEventsToBackend(send, false);
    }

    /** With send false the events only stay queued; force sends even within the interval. */
    public synchronized void sendEventsToBackend(boolean send, boolean force) {
        long now = System.currentTimeMillis();
        if (!send || !(force || important || now - lastSend >= SEND_INTERVAL_MILLIS)) {
            return;
        }
        lastSend = now;
        important = false;
        sender.execute(new Runnable() {
            @Override public void run() {
                BQEventQueue.sendEvents(context);
            }
        });
    }

    /** The grid has set the events URL: send what has been waiting for it. */
    public void onGridLoad() {
        sendEventsToBackend(true, true);
    }
}
