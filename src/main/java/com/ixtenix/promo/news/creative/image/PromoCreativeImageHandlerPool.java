package com.ixtenix.promo.news.creative.image;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Hands out one download handler per image URL, shared by auto and manual news, and runs the
 * downloads on two background threads. A handler whose download failed is replaced on the next
 * request, so that request tries again.
 */
public class PromoCreativeImageHandlerPool {

    private final Map<String, PromoCreativeImageHandler> handlers = new HashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "promo-news-images");
            thread.setDaemon(true);
            return thread;
        }
    });
    private PromoCreativeImageCachePool cachePool;

    public void setCachePool(PromoCreativeImageCachePool cachePool) {
        this.cachePool = cachePool;
    }

    /** Null for a null or empty URL. */
    public synchronized PromoCreativeImageHandler getImageHandler(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        PromoCreativeImageHandler handler = handlers.get(url);
        if (handler == null || (handler.isDone() && !handler.isReady())) {
            handler = new PromoCreativeImageHandler(url, cachePool.getCache(context, url));
            handlers.put(url, handler);
            executor.execute(handler);
        }
        return handler;
    }
}
