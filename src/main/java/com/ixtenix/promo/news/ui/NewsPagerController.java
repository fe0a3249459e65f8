package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the news pager of one open news: a looping pager of the news creatives that moves on by
 * itself every AUTO_ADVANCE_MS (not from panoramic pages, nor while the app is paused) and can be
 * swiped when there is more than one page, and a close button. Must be used on the UI thread.
 */
public class NewsPagerController implements OnNewsViewController {

    private static final long AUTO_ADVANCE_MS = 5000;
    private static final double SCROLL_DURATION_FACTOR = 2.0;

    /** Kind of the first image failure per creative id, so each is reported once; cleared per open. */
    public static Map<String, Boolean> creativeErrors = new HashMap<>();

    private final OnNewsController callback;
    private final NewsInteraction newsInteraction;
    private final NewsViewPager viewPager;
    private final int pageCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advance;
    private NewsPageFragment primaryPage;
    private boolean paused;
    private boolean closed;

    /** Throws IllegalStateException when the news manager has no prepared news. */
    public NewsPagerController(Activity activity, OnNewsController callback, View pagerLayout, NewsInteraction newsInteraction) {
        this.callback = callback;
        this.newsInteraction = newsInteraction;
        NewsContext newsContext = newsInteraction.getNewsManager().getCurrentNewsContext();
        List<NewsCreativeHandler> creatives = newsContext == null ? null : newsContext.getCreativeHandlers();
        if (creatives == null || creatives.isEmpty()) {
            throw new IllegalStateException("No news to show");
        }
        pageCount = creatives.size();
        creativeErrors.clear();

        viewPager = (NewsViewPager) pagerLayout.findViewById(R.id.news_view_pager);
        advance = new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        };
        NewsViewPagerAdapter adapter = new NewsViewPagerAdapter(activity, newsInteraction, newsContext, creatives, callback) {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                // The adapter leaves the page's view in the pager; it goes here.
                for (int i = container.getChildCount() - 1; i >= 0; i--) {
                    if (isViewFromObject(container.getChildAt(i), object)) {
                        container.removeViewAt(i);
                    }
                }
            }
        };
        adapter.setViewCallback(this);
        // The adapter's constructor cleared the flag, and no page is built while it is false.
        NewsViewPagerAdapter.IS_INITIALIZED = true;
        viewPager.setViewPagerSwipable(pageCount > 1);
        // Slower slides than the stock pager's.
        viewPager.setScrollDurationFactor(SCROLL_DURATION_FACTOR);
        viewPager.setAdapter(adapter);
        // Start in the middle of the loop, on the first creative, so both directions can loop.
        viewPager.setCurrentItem(pageCount * (NewsViewPagerAdapter.LOOPS_COUNT / 2), false);
        pagerLayout.findViewById(R.id.news_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNewsPager();
            }
        });
    }

    @Override
    public void onPrimaryPage(NewsPageFragment pageFragment) {
        primaryPage = pageFragment;
        scheduleAdvance();
    }

    public void onResume() {
        paused = false;
        scheduleAdvance();
    }

    public void onPause() {
        paused = true;
        handler.removeCallbacks(advance);
    }

    /**
     * Closes once: drops the pages (which stops their sensors) and tells the callback. Later calls
     * do nothing.
     */
    public void closeNewsPager() {
        if (closed) {
            return;
        }
        closed = true;
        handler.removeCallbacks(advance);
        viewPager.setAdapter(null);
        callback.onNewsClosed(newsInteraction.isManual());
    }

    private void scheduleAdvance() {
        handler.removeCallbacks(advance);
        if (!paused && !closed && pageCount > 1 && primaryPage != null && !primaryPage.isPanoramicView()) {
            handler.postDelayed(advance, AUTO_ADVANCE_MS);
        }
    }
}
