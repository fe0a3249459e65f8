/*
 * Feeds news pages to a ViewPager and makes the list seem endless. It reports LOOPS_COUNT copies
 * of the list and folds each pager position back onto a list index. Each page is a
 * NewsPageFragment built on demand from the shared activity, interaction and context objects. The
 * adapter tracks which page is primary and which one holds the panoramic creative, and hands them
 * to the view callback; pages report back through OnNewsPageController when their creatives are
 * set. setViewCallback and setAutoAdjustView affect only pages created after the call, and no page
 * is built while IS_INITIALIZED is false.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.ui.NewsPageFragment;

import java.util.List;

public class NewsViewPagerAdapter extends PagerAdapter implements OnNewsPageController {
    private Activity newsActivity;
    private List<NewsCreativeHandler> listNews;
    private NewsInteraction newsInteraction;
    private NewsContext newsContext;
    private boolean autoAdjustView;

    private int currVisiblePosition;
    private NewsPageFragment currVisiblePage;
    private NewsPageFragment currVisiblePanoramicPage;
    private OnNewsController callback;
    private OnNewsViewController viewCallback;
    /**
     * Static, so it is shared by every adapter instance, and each constructor resets it to false.
     */
    public static boolean IS_INITIALIZED;
    public static int LOOPS_COUNT = 500;

    public NewsViewPagerAdapter(Activity newsActivity, NewsInteraction newsInteraction,
                                NewsContext newsContext, List<NewsCreativeHandler> listNews,
                                OnNewsController callback) {
        IS_INITIALIZED = false;

        this.newsActivity = newsActivity;
        this.listNews = listNews;
        this.newsInteraction = newsInteraction;
        this.newsContext = newsContext;
        this.callback = callback;
        // -1 matches no real position, so the first setPrimaryItem call always passes its position
        // check.
        currVisiblePosition = -1;
    }

    /**
     * Called to determine whether the page and a specific child of the ViewPager are associated
     * with each other. This method is required for a PagerAdapter to function properly.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Only NewsPageFragment objects are recognised; any other object is never treated as
        // owning a view.
        if (!(object instanceof NewsPageFragment)) {
            return false;
        }

        return ((NewsPageFragment) object).isViewFromObject(view);
    }

    /**
     * Instantiates the page and returns an Object representing it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (!IS_INITIALIZED) {
            // Until the flag is set, the pager gets null instead of a page.
            return null;
        }

        // Maps the virtual position to a list index before the lookup. For example, position 1001
        // with 4 items reads index 1.
        position = getRealPosition(position);
        NewsPageFragment newspage =
                new NewsPageFragment(newsActivity, newsInteraction, newsContext,
                                     listNews.get(position), callback);
        // A page reports back to this adapter only when a view callback exists, and auto-adjust is
        // turned on only in that case too.
        if (autoAdjustView && viewCallback != null) {
            newspage.setPageCallback(this);
            newspage.setAutoAdjustView(true);
        } else if (viewCallback != null) {
            newspage.setPageCallback(this);
        }
        newspage.createView(newsActivity.getLayoutInflater(), container);

        return newspage;
    }

    public int getCount() {
        // With 4 items and 500 loops the pager sees 2000 positions; an empty list gives 0 pages.
        return listNews.size() * LOOPS_COUNT;
    }

    public int getRealPosition(int position) {
        // This is a plain modulo, so positions must be non-negative, and with an empty list it
        // throws ArithmeticException.
        return position % listNews.size();
    }

    public List<NewsCreativeHandler> getItems() {
        return listNews;
    }

    /**
     * Invalidates the panoramic view of a removed page.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed pages have their panoramic view invalidated; null or foreign objects are
        // ignored.
        if (object != null && object instanceof NewsPageFragment) {
            ((NewsPageFragment) object).invalidatePanoramic();
        }
    }

    /**
     * Sets the current page visible.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this again and again for the same page, so the position check makes the
        // body run once per change of primary page.
        if (object != null && object instanceof NewsPageFragment && position != currVisiblePosition) {
            // A panoramic page that is not the new primary page is invalidated, leaving at most
            // one panoramic page active.
            if (currVisiblePanoramicPage != null && currVisiblePanoramicPage != object) {
                currVisiblePanoramicPage.invalidatePanoramic();
            }

            NewsPageFragment page = (NewsPageFragment) object;
            page.setUserVisibleHint(true);
            currVisiblePosition = position;
            currVisiblePage = page;

            setPrimaryPageReady(currVisiblePage);
        }
    }

    public void setViewCallback(OnNewsViewController viewCallback) {
        this.viewCallback = viewCallback;
    }

    @Override
    public void onCreativeSet(NewsPageFragment pageFragment) {
        // A creative that finishes on an off-screen page is ignored; only the visible page is
        // announced again to the view callback.
        if (pageFragment == currVisiblePage) {
            setPrimaryPageReady(pageFragment);
        }
    }

    @Override
    public void onPanoramicCreativeSet(NewsPageFragment pageFragment) {
        // Follows the same single-panoramic rule as setPrimaryItem. The previous holder is
        // invalidated before the new one is recorded, and the view callback then receives the
        // panoramic page as the primary page.
        if (currVisiblePanoramicPage != null && currVisiblePanoramicPage != pageFragment) {
            currVisiblePanoramicPage.invalidatePanoramic();
        }

        currVisiblePanoramicPage = pageFragment;
        if (pageFragment != null && viewCallback != null) {
            viewCallback.onPrimaryPage(pageFragment);
        }
    }

    private void setPrimaryPageReady(NewsPageFragment pageFragment) {
        if (pageFragment != null && viewCallback != null) {
            viewCallback.onPrimaryPage(pageFragment);
        }
    }

    public void setAutoAdjustView(boolean isAutoAdjustView) {
        this.autoAdjustView = isAutoAdjustView;
    }

}
