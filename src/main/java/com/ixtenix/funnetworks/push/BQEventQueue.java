/*
 * Keeps the queue as one JSON array string under "events", so every change is a load, edit and
 * store of the whole array under the class monitor. logEvent only appends at the end, and only
 * sendQueued removes entries, always from the front. A send snapshots the array and posts it with
 * SEND_LOCK held but not the class monitor. It then drops as many leading entries as it sent.
 */
package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent queue of analytics events (prefs "bqEventQueue"): events wait there, also across
 * restarts, until a send to FunNetworks.getEventsUrl is answered with 2xx. Push receivers log
 * through it directly; BigQueryTracker queues and sends through it.
 */
public final class BQEventQueue {
    private static final String TAG = "BQEventQueue";
    private static final String PREFS = "bqEventQueue";
    private static final String KEY = "events";
    /**
     * Serializes sends apart from the class monitor, so logEvent is not held up by the network;
     * two parallel sends would post the same events and each trim the front, losing newer ones.
     */
    private static final Object SEND_LOCK = new Object();

    private BQEventQueue() {
    }

    public static synchronized void logEvent(Context context, BigQueryEvent event) {
        JSONArray events = load(context);
        events.put(event.toJSON());
        prefs(context).edit().putString(KEY, events.toString()).apply();
    }

    /**
     * POSTs all queued events as {"events":[...]}; on a 2xx answer they leave the queue (events
     * queued meanwhile stay). Blocks on the network: not for the UI thread.
     */
    public static void sendEvents(Context context) {
        synchronized (SEND_LOCK) {
            sendQueued(context);
        }
    }

    private static void sendQueued(Context context) {
        JSONArray events;
        synchronized (BQEventQueue.class) {
            events = load(context);
        }
        if (events.length() == 0) {
            return;
        }
        Map<String, String> headers = new TreeMap<String, String>();
        headers.put("Content-Type", "application/json");
        MyHttpResponse response = null;
        // Stays -1 when the request throws, so that case takes the keep branch below.
        int code = -1;
        try {
            String body = new JSONObject().put("events", events).toString();
            response = RESTClient.getResponse(FunNetworks.getEventsUrl(context), body, RESTClient.RequestType.POST,
                    FunNetworks.getUserAgent(), new StringBuilder(), null, headers);
            code = response.getResponseCode();
        } catch (Exception e) {
            Logger.warning(TAG, "Sending events failed", e);
        } finally {
            if (response != null) {
                response.closeConnection();
            }
        }
        if (code < 200 || code > 299) {
            Logger.debug(TAG, "Events kept, response code " + code);
            return;
        }
        synchronized (BQEventQueue.class) {
            JSONArray all = load(context);
            JSONArray rest = new JSONArray();
            // Skips the first events.length() entries, the ones just sent: if 3 were sent and 5
            // are stored now, indices 3 and 4 stay.
            for (int i = events.length(); i < all.length(); i++) {
                rest.put(all.opt(i));
            }
            prefs(context).edit().putString(KEY, rest.toString()).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray load(Context context) {
        try {
            // A stored value that is not a JSON array reads as empty, and the next store
            // overwrites it.
            return new JSONArray(prefs(context).getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
