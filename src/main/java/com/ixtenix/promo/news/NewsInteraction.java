package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.util.Logger;

/**
 * What the user does with the pages of a news: reports impressions, clicks and image failures,
 * and opens a clicked creative's target.
 */
public abstract class NewsInteraction {

    private static final String TAG = "NewsInteraction";
    protected NewsEventReporter newsEventReporter;

    public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
        this.newsEventReporter = newsEventReporter;
    }

    public abstract NewsManager getNewsManager();

    /** True for manual news: the pager reports its close as manual. */
    public boolean isManual() {
        return false;
    }

    public void clicked(NewsContext newsContext, NewsCreativeHandler handler, Activity activity) {
        report("creative-click", newsContext, handler);
        String url = handler.getNewsCreativeData().getClickUrl();
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.debug(TAG, "No activity opens " + url);
        }
    }

    public void shown(NewsContext newsContext, NewsCreativeHandler handler) {
        report("creative-impression", newsContext, handler);
    }

    public void textureLoadFailed(NewsContext newsContext, NewsCreativeHandler handler, boolean overlay) {
        report(overlay ? "overlay-load-error" : "creative-load-error", newsContext, handler);
    }

    /** The placement the news was opened on, or null. */
    protected String getPlacement() {
        return null;
    }

    protected void report(String eventId, NewsContext newsContext, NewsCreativeHandler handler) {
        report(eventId, newsContext, handler == null ? null : handler.getNewsCreativeData().getId());
    }

    protected void report(String eventId, NewsContext newsContext, String itemId) {
        if (newsEventReporter != null) {
            newsEventReporter.report(eventId, newsContext, itemId, getPlacement());
        }
    }
}
