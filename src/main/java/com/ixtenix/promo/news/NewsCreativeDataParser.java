package com.ixtenix.promo.news;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Parses one creative of the news data:
 * {"id", "image", "overlayImage", "overlayPosition" (TOP|CENTER|BOTTOM), "buttonType" (a
 * NewsButtonType name), "buttonText", "panoramic", "clickUrl"}. Only "id" is required.
 */
public class NewsCreativeDataParser {

    public NewsCreativeData parse(JSONObject json) throws JSONException {
        NewsCreativeData.OverlayPosition position;
        try {
            position = NewsCreativeData.OverlayPosition.valueOf(json.optString("overlayPosition").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            position = NewsCreativeData.OverlayPosition.TOP;
        }
        return new NewsCreativeData(json.getString("id"), string(json, "image"), string(json, "overlayImage"), position,
                NewsButtonType.parse(json.optString("buttonType")), string(json, "buttonText"),
                json.optBoolean("panoramic"), string(json, "clickUrl"));
    }

    /** The value of key, or null when it is missing or JSON null. */
    protected static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
