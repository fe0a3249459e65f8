package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

/**
 * Callbacks from a news page to its adapter.
 */
public interface OnNewsPageController {

    /** The page's creative was set and its adjusted width measured. */
    void onCreativeSet(NewsPageFragment pageFragment);

    /** The page started moving a panoramic creative with the device sensors. */
    void onPanoramicCreativeSet(NewsPageFragment pageFragment);
}
