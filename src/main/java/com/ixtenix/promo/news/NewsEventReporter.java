package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

/**
 * BigQuery events of one news kind, group "promo-news": p1 the kind ("auto" or "manual", with
 * "/placement" for news opened on a placement), p2 the news id, p3 the news data "ts", p5 the
 * creative or button id.
 */
public class NewsEventReporter {

    public static final String GROUP = "promo-news";

    private final String kind;
    private Context context;
    private NewsGridDataProxy newsGridDataProxy;
    private BigQueryTracker bigQueryTracker;

    protected NewsEventReporter(String kind) {
        this.kind = kind;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
        this.newsGridDataProxy = newsGridDataProxy;
    }

    public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
        this.bigQueryTracker = bigQueryTracker;
    }

    /** Does nothing without a tracker. */
    public void report(String eventId, NewsContext newsContext, String itemId, String placement) {
        if (bigQueryTracker == null || context == null) {
            return;
        }
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(GROUP, eventId);
        builder.setP1(placement == null ? kind : kind + "/" + placement);
        builder.setP2(newsContext == null ? null : newsContext.getId());
        builder.setP3(newsGridDataProxy == null ? null : newsGridDataProxy.getDataTimestamp());
        builder.setP5(itemId);
        bigQueryTracker.addEvent(builder.build(context));
    }
}
