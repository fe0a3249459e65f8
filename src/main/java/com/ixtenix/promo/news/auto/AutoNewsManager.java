package com.ixtenix.promo.news.auto;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsManager;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Auto news: prepares the first news of the list that was not shown yet, when the grid is ready
 * and at each new session. A news counts as shown at its first impression; the shown ids are kept
 * in prefs and, with setClearNewsShown(true), cleared at every start.
 */
public class AutoNewsManager extends NewsManager {

    private static final String KEY_SHOWN = "autoNewsShown";

    private AutoNewsDataParser newsDataParser;
    private boolean clearNewsShown;
    /** The parsed list of the last grid; read and written on the worker thread. */
    private List<NewsData> newsList;

    public void setNewsDataParser(AutoNewsDataParser newsDataParser) {
        this.newsDataParser = newsDataParser;
    }

    public void setClearNewsShown(boolean clearNewsShown) {
        this.clearNewsShown = clearNewsShown;
    }

    @Override
    public void init() {
        super.init();
        if (clearNewsShown) {
            prefs().edit().remove(KEY_SHOWN).apply();
        }
    }

    @Override
    protected void handleNewsData(JSONObject promoNews) {
        // The current news stays ready until pickNews replaces it.
        newsList = newsDataParser.parse(promoNews == null ? null : promoNews.optJSONArray("auto"));
        pickNews();
    }

    /** A new session offers the next news not shown yet. */
    public void onNewSession() {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                if (newsList != null && !newsReady) {
                    pickNews();
                }
            }
        });
    }

    private void pickNews() {
        fireEvent(EVENT_NEWS_PENDING, Boolean.TRUE);
        Set<String> shown = prefs().getStringSet(KEY_SHOWN, new HashSet<String>());
        NewsContext newsContext = null;
        for (NewsData data : newsList) {
            if (!shown.contains(data.getId()) && (newsContext = prepareContext(data)) != null) {
                break;
            }
        }
        currentNewsContext = newsContext;
        newsReady = newsContext != null;
        fireEvent(EVENT_NEWS_PENDING, Boolean.FALSE);
        fireEvent(EVENT_NEWS_READY, null);
    }

    /** Marks the current news shown; it is then no longer ready. */
    void onNewsShown(NewsContext newsContext) {
        if (newsContext == null || newsContext != currentNewsContext || !newsReady) {
            return;
        }
        newsReady = false;
        Set<String> shown = new HashSet<>(prefs().getStringSet(KEY_SHOWN, new HashSet<String>()));
        shown.add(newsContext.getId());
        prefs().edit().putStringSet(KEY_SHOWN, shown).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
