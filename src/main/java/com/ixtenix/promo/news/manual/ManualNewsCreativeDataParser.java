package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsCreativeDataParser;

import org.json.JSONObject;

/**
 * Parses the creatives of manual news and their button creative {"id", "image", "effect"}.
 */
public class ManualNewsCreativeDataParser extends NewsCreativeDataParser {

    /** A missing button gives the default button ("default", no image). */
    public ManualNewsData.Button parseButton(JSONObject json) {
        if (json == null) {
            return new ManualNewsData.Button("default", null, null);
        }
        return new ManualNewsData.Button(json.optString("id", "default"), string(json, "image"), string(json, "effect"));
    }
}
