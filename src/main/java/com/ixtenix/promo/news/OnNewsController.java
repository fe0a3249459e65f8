package com.ixtenix.promo.news;

/**
 * Callbacks from the news pager UI to the plugin that opened it.
 */
public interface OnNewsController {

    /** The pager was closed; manual tells manual news from auto news. */
    void onNewsClosed(boolean manual);

    /** A page's creative was tapped. */
    void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler handler);
}
