package com.ixtenix.promo.news;

import android.content.Context;
import android.os.SystemClock;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

/**
 * BigQuery events (group "promo-news") of the app lifecycle as the news see it and of the news
 * data found in the grid. The elapsed time is the time since init; events are sent when the app
 * pauses.
 */
public class GridDataEventReporter {

    private Context context;
    private BigQueryTracker bigQueryTracker;
    private long initTime;

    public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
        this.bigQueryTracker = bigQueryTracker;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void init() {
        initTime = SystemClock.elapsedRealtime();
    }

    public void onFirstSceneInit() {
        report("first-scene-init", null);
    }

    public void onAppResume() {
        report("app-resume", null);
    }

    public void onAppPause(boolean screenOff) {
        report("app-pause", screenOff ? "screen-off" : null);
        if (bigQueryTracker != null) {
            bigQueryTracker.sendEventsToBackend(true);
        }
    }

    public void onNewSession() {
        report("new-session", null);
    }

    void onNewsData(boolean found) {
        report(found ? "news-data-ok" : "news-data-missing", null);
    }

    void onNewsDataError(Exception e) {
        report("news-data-parse-error", e.getMessage());
    }

    private void report(String eventId, String p2) {
        if (bigQueryTracker == null || context == null) {
            return;
        }
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(NewsEventReporter.GROUP, eventId);
        builder.setElapsedTime(SystemClock.elapsedRealtime() - initTime);
        builder.setP2(p2);
        bigQueryTracker.addEvent(builder.build(context));
    }
}
