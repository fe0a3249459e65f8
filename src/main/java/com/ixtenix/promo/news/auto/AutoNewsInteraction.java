/*
 * Extends the base impression handling so that each impression also reaches the auto news manager,
 * which records the news as shown and no longer ready.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;

/**
 * Interaction with auto news: the first impression marks the news shown.
 */
public class AutoNewsInteraction extends NewsInteraction {

    private AutoNewsManager newsManager;

    public void setNewsManager(AutoNewsManager newsManager) {
        this.newsManager = newsManager;
    }

    @Override
    public AutoNewsManager getNewsManager() {
        return newsManager;
    }

    @Override
    public void shown(NewsContext newsContext, NewsCreativeHandler handler) {
        super.shown(newsContext, handler);
        // Runs after the base handling; the manager ignores any context that is not its current
        // ready news, so only the first impression is stored.
        newsManager.onNewsShown(newsContext);
    }
}
