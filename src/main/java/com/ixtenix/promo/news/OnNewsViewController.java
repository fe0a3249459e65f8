package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

/**
 * Callback from the pager adapter to the pager controller.
 */
public interface OnNewsViewController {

    /** The page became the primary (visible) one, or its creative became ready while primary. */
    void onPrimaryPage(NewsPageFragment pageFragment);
}
