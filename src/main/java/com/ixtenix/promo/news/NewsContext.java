package com.ixtenix.promo.news;

import java.util.List;

/**
 * One prepared news: its parsed data and one handler (with image downloads) per creative.
 */
public class NewsContext {

    private final NewsData data;
    private final List<NewsCreativeHandler> creativeHandlers;

    public NewsContext(NewsData data, List<NewsCreativeHandler> creativeHandlers) {
        this.data = data;
        this.creativeHandlers = creativeHandlers;
    }

    public String getId() {
        return data.getId();
    }

    /** The parsed news; a ManualNewsData for manual news. */
    public Object getData() {
        return data;
    }

    public List<NewsCreativeHandler> getCreativeHandlers() {
        return creativeHandlers;
    }
}
