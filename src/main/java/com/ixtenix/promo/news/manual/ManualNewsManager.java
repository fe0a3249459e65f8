package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Manual news: prepares the first news of the list whose images load, with its button, whenever
 * the grid is ready. Fires NEWS_READY and then MANUAL_NEWS_BUTTON_READY with the news context (or
 * null to hide the button).
 */
public class ManualNewsManager extends NewsManager {

    private ManualNewsDataParser newsDataParser;
    private volatile ManualNewsButtonHandler buttonHandler;

    public void setNewsDataParser(ManualNewsDataParser newsDataParser) {
        this.newsDataParser = newsDataParser;
    }

    @Override
    protected void handleNewsData(JSONObject promoNews) {
        List<ManualNewsData> list = newsDataParser.parse(promoNews == null ? null : promoNews.optJSONArray("manual"));
        NewsContext newsContext = null;
        ManualNewsButtonHandler button = null;
        for (ManualNewsData data : list) {
            newsContext = prepareContext(data);
            if (newsContext != null) {
                PromoCreativeImageHandler image = imageHandlerPool.getImageHandler(context, data.getButton().imageUrl);
                await(image);
                button = new ManualNewsButtonHandler(data.getButton(), image);
                break;
            }
        }
        buttonHandler = button;
        currentNewsContext = newsContext;
        newsReady = newsContext != null;
        fireEvent(EVENT_NEWS_READY, null);
        fireEvent(EVENT_MANUAL_NEWS_BUTTON_READY, newsContext);
    }

    /** The button of newsContext while it is the current ready news, else null. */
    ManualNewsButtonHandler getButtonHandler(NewsContext newsContext) {
        return newsReady && newsContext != null && newsContext == currentNewsContext ? buttonHandler : null;
    }

    /** The placements of the current news and whether the news is ready, as JSON: {"DEFAULT":true}. */
    public String getPlacementsReadyStateString() {
        JSONObject state = new JSONObject();
        NewsContext newsContext = currentNewsContext;
        if (newsContext != null) {
            Collection<ManualNewsPlacementPolicy> policy = ((ManualNewsData) newsContext.getData()).getPlacementPolicy();
            try {
                for (ManualNewsPlacementPolicy placement : policy != null ? policy : Collections.singleton(ManualNewsPlacementPolicy.DEFAULT)) {
                    state.put(placement.name(), newsReady);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return state.toString();
    }
}
