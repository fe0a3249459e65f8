/*
 * Builds plain NewsData entries for the auto list, wrapping the id and creatives the base parser
 * has already read from each entry.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsDataParser;

import org.json.JSONObject;

import java.util.List;

/**
 * Parses the auto news list ("promoNews"."auto"): {"id", "creatives"}.
 */
public class AutoNewsDataParser extends NewsDataParser<NewsData, AutoNewsCreativeDataParser> {

    @Override
    protected NewsData create(JSONObject json, String id, List<NewsCreativeData> creatives) {
        return new NewsData(id, creatives);
    }
}
