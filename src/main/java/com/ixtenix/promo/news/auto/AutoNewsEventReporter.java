package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsEventReporter;

/**
 * BigQuery events of auto news (kind "auto").
 */
public class AutoNewsEventReporter extends NewsEventReporter {

    public AutoNewsEventReporter() {
        super("auto");
    }
}
