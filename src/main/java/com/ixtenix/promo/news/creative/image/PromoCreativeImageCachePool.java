package com.ixtenix.promo.news.creative.image;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Disk cache of the news images: one file per image URL in the app's cache dir, named by the
 * URL's MD5 plus the URL's file extension. A file, once downloaded, is reused across starts.
 */
public class PromoCreativeImageCachePool {

    private static final String DIR = "promo-news-images";
    private final Map<String, Cache> caches = new HashMap<>();

    public synchronized Cache getCache(Context context, String url) {
        Cache cache = caches.get(url);
        if (cache == null) {
            cache = new Cache(new File(new File(context.getCacheDir(), DIR), fileName(url)));
            caches.put(url, cache);
        }
        return cache;
    }

    private static String fileName(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        String ext = dot > path.lastIndexOf('/') && path.length() - dot <= 5 ? path.substring(dot) : "";
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5)) + ext;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The cache file of one image URL. */
    public static class Cache {

        private final File file;

        Cache(File file) {
            this.file = file;
        }

        File getFile() {
            return file;
        }

        /** The absolute path of the cached image, or null while it is not on disk. */
        public String getFilePath() {
            return file.isFile() ? file.getAbsolutePath() : null;
        }
    }
}
