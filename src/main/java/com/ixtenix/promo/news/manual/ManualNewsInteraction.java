package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsInteraction;

/**
 * Interaction with manual news and its news button. While the news is open on a placement
 * (non-classic), its events carry the placement id.
 */
public class ManualNewsInteraction extends NewsInteraction {

    private ManualNewsManager newsManager;
    private boolean nonClassicEnabled;
    private String placementId;

    public void setNewsManager(ManualNewsManager newsManager) {
        this.newsManager = newsManager;
    }

    @Override
    public ManualNewsManager getNewsManager() {
        return newsManager;
    }

    @Override
    public boolean isManual() {
        return true;
    }

    public boolean isNonClassicEnabled() {
        return nonClassicEnabled;
    }

    public void setNonClassicEnabled(boolean nonClassicEnabled) {
        this.nonClassicEnabled = nonClassicEnabled;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    @Override
    protected String getPlacement() {
        return nonClassicEnabled ? placementId : null;
    }

    /** The button to offer for the news, or null when it is not the current ready news. */
    public ManualNewsButtonHandler getRecommendedUpcomingButtonHandler(NewsContext newsContext) {
        return newsManager.getButtonHandler(newsContext);
    }

    /** handler is null when the news opened with no button offered. */
    public void buttonClicked(ManualNewsButtonHandler handler) {
        report("button-click", newsManager.getCurrentNewsContext(), buttonId(handler));
    }

    public void buttonShown(ManualNewsButtonHandler handler) {
        report("button-impression", newsManager.getCurrentNewsContext(), buttonId(handler));
    }

    public void buttonTextureLoadFailed(NewsContext newsContext, ManualNewsButtonHandler handler) {
        report("button-load-error", newsContext, buttonId(handler));
    }

    private static String buttonId(ManualNewsButtonHandler handler) {
        return handler == null ? null : handler.getCreativeData().getId();
    }
}
