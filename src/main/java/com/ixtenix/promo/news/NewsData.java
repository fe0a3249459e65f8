package com.ixtenix.promo.news;

import java.util.List;

/**
 * One news as parsed from the news data: its id and its creatives (pages), in order.
 */
public class NewsData {

    private final String id;
    final List<NewsCreativeData> creatives;

    public NewsData(String id, List<NewsCreativeData> creatives) {
        this.id = id;
        this.creatives = creatives;
    }

    public String getId() {
        return id;
    }
}
