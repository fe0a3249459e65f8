package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsEventReporter;

/**
 * BigQuery events of manual news (kind "manual").
 */
public class ManualNewsEventReporter extends NewsEventReporter {

    public ManualNewsEventReporter() {
        super("manual");
    }
}
