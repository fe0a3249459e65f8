/*
 * Builds ManualNewsData from each entry of the manual list, adding the placement set and the
 * button creative to the id and creatives the base parser supplies.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsDataParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.EnumSet;
import java.util.List;

/**
 * Parses the manual news list ("promoNews"."manual"): {"id", "placements": ["DEFAULT"|"PLACEMENT"],
 * "button": {...}, "creatives"}. Unknown placement names are skipped.
 */
public class ManualNewsDataParser extends NewsDataParser<ManualNewsData, ManualNewsCreativeDataParser> {

    private static final String TAG = "ManualNewsDataParser";

    @Override
    protected ManualNewsData create(JSONObject json, String id, List<NewsCreativeData> creatives) {
        // Stays null when "placements" is absent, which is later read as the default button
        // placement; an empty array gives an empty set instead.
        EnumSet<ManualNewsPlacementPolicy> placements = null;
        JSONArray names = json.optJSONArray("placements");
        if (names != null) {
            placements = EnumSet.noneOf(ManualNewsPlacementPolicy.class);
            for (int i = 0; i < names.length(); i++) {
                try {
                    // valueOf is case-sensitive and throws on an unknown name, so "default" is
                    // logged and skipped while the other names are kept.
                    placements.add(ManualNewsPlacementPolicy.valueOf(names.optString(i)));
                } catch (IllegalArgumentException e) {
                    Logger.debug(TAG, "Unknown placement " + names.optString(i) + " in news " + id);
                }
            }
        }
        return new ManualNewsData(id, creatives, placements, creativeDataParser.parseButton(json.optJSONObject("button")));
    }
}
