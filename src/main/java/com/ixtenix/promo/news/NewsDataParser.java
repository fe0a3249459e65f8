/*
 * Turns the news array into typed news, with each creative parsed by the injected creative parser
 * and each news built by the subclass's create. Failures are logged and skipped rather than
 * thrown, so one bad entry never drops the rest.
 */
package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a list of news, {"id", "creatives": [creative...], ...}. A creative or news that fails to
 * parse is skipped, and so is a news without creatives.
 */
public abstract class NewsDataParser<T extends NewsData, P extends NewsCreativeDataParser> {

    private static final String TAG = "NewsDataParser";
    protected P creativeDataParser;

    public void setCreativeDataParser(P creativeDataParser) {
        this.creativeDataParser = creativeDataParser;
    }

    public List<T> parse(JSONArray array) {
        List<T> list = new ArrayList<>();
        // A null or empty array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                JSONArray items = json.optJSONArray("creatives");
                List<NewsCreativeData> creatives = new ArrayList<>();
                for (int j = 0; items != null && j < items.length(); j++) {
                    try {
                        // Only this creative is lost: with [{no id}, {"id":"a"}], creative 0 is
                        // skipped and the news keeps one page.
                        creatives.add(creativeDataParser.parse(items.getJSONObject(j)));
                    } catch (JSONException e) {
                        Logger.debug(TAG, "Skipping creative " + j + " of news " + i + ": " + e.getMessage());
                    }
                }
                // A news with no "creatives" key, or whose creatives all failed, is dropped.
                if (creatives.isEmpty()) {
                    Logger.debug(TAG, "Skipping news " + i + ": no creatives");
                } else {
                    // A missing "id" throws here and skips the whole news, even though its
                    // creatives parsed.
                    list.add(create(json, json.getString("id"), creatives));
                }
            } catch (JSONException e) {
                Logger.debug(TAG, "Skipping news " + i + ": " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * A JSONException thrown here is caught in parse and skips only that news.
     */
    protected abstract T create(JSONObject json, String id, List<NewsCreativeData> creatives) throws JSONException;
}
