package com.ixtenix.promo.news;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.event.EventBus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base of the auto and manual news managers: takes the news data from the grid proxy, prepares
 * one news (downloads its images) on a background thread and holds it as the current context.
 * News events go to the EventBus on the main thread.
 */
public abstract class NewsManager implements NewsGridDataProxy.Listener {

    /** EventBus: news readiness changed (no payload). */
    public static final int EVENT_NEWS_READY = -23;
    /** EventBus: auto news preparation started (true) or ended (false). */
    public static final int EVENT_NEWS_PENDING = -24;
    /** EventBus: manual news button changed (the NewsContext, or null to hide the button). */
    public static final int EVENT_MANUAL_NEWS_BUTTON_READY = -26;
    /** Prefs file of the news state. */
    public static final String PREFS = "promoNews";
    /** How long preparing a news waits for each of its images. */
    protected static final long IMAGE_WAIT_MS = 30000;

    /** One thread for all preparing, so grid updates and new sessions are handled in order. */
    protected static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "promo-news");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected Context context;
    protected NewsGridDataProxy newsGridDataProxy;
    protected PromoCreativeImageHandlerPool imageHandlerPool;
    protected NewsEventReporter newsEventReporter;
    protected volatile NewsContext currentNewsContext;
    protected volatile boolean newsReady;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
        this.newsGridDataProxy = newsGridDataProxy;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
        this.newsEventReporter = newsEventReporter;
    }

    public void init() {
        newsGridDataProxy.addListener(this);
    }

    public boolean isNewsReady() {
        return newsReady;
    }

    public NewsContext getCurrentNewsContext() {
        return currentNewsContext;
    }

    @Override
    public void onNewsData(final JSONObject promoNews) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                handleNewsData(promoNews);
            }
        });
    }

    /** Runs on the worker thread; promoNews is null when the grid has no news. */
    protected abstract void handleNewsData(JSONObject promoNews);

    /**
     * Starts the image downloads of the news and waits for them (worker thread only). Returns null
     * when no background image could be had, so the news is not shown.
     */
    protected NewsContext prepareContext(NewsData data) {
        List<NewsCreativeHandler> handlers = new ArrayList<>();
        for (NewsCreativeData creative : data.creatives) {
            handlers.add(new NewsCreativeHandler(creative, imageHandlerPool.getImageHandler(context, creative.imageUrl),
                    imageHandlerPool.getImageHandler(context, creative.overlayImageUrl)));
        }
        boolean anyBackground = false;
        for (NewsCreativeHandler handler : handlers) {
            anyBackground |= await(handler.getBackgroundImageHandler());
            await(handler.getOverlayImageHandler());
        }
        return anyBackground ? new NewsContext(data, handlers) : null;
    }

    protected static boolean await(PromoCreativeImageHandler handler) {
        return handler != null && handler.await(IMAGE_WAIT_MS);
    }

    protected static void fireEvent(final int eventId, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().fireEvent(eventId, data);
            }
        });
    }
}
