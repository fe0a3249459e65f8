/*
 * Downloads one image URL into its cache file on a pool thread and lets other threads wait for or
 * read the result. run skips the download when the file already exists, otherwise writes a .part
 * file and renames it into place, then records readiness as a non-empty file. The latch is
 * released on every exit from run, including failures, and isDone, isReady, await and getImageData
 * all read that latch together with the volatile ready flag.
 */
package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download of one news image into its cache file. Run once on a pool thread; an image already
 * in the cache is not downloaded again. Placeholder hosts go to the local server through
 * AppConfig.serverUrl.
 */
public class PromoCreativeImageHandler implements Runnable {

    private static final String TAG = "PromoCreativeImageHandler";
    private static final int TIMEOUT_MS = 15000;

    private final String url;
    private final PromoCreativeImageCachePool.Cache cache;
    /**
     * Released once when run ends; a count of zero is what isDone tests.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile because it is written on the download thread and read by callers on other threads.
     */
    private volatile boolean ready;

    PromoCreativeImageHandler(String url, PromoCreativeImageCachePool.Cache cache) {
        this.url = url;
        this.cache = cache;
    }

    @Override
    public void run() {
        try {
            File file = cache.getFile();
            if (!file.isFile()) {
                download(file);
            }
            // A zero-length file leaves ready false even though the download itself did not fail.
            ready = file.length() > 0;
        } catch (IOException e) {
            // A failure only logs; ready stays false and the finally block still releases waiters.
            Logger.debug(TAG, "Image download failed: " + url + ": " + e);
        } finally {
            done.countDown();
        }
    }

    private void download(File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Copying into a sibling .part file keeps a half-written image from ever appearing under
        // the final cache name.
        File tmp = new File(dir, file.getName() + ".part");
        URLConnection connection = new URL(AppConfig.serverUrl(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Non-HTTP connections skip the status check and are read directly.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                copy(in, out);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            // After a successful rename tmp no longer exists, so this only removes what a failed
            // download left behind.
            tmp.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /** True once the download has finished, successfully or not. */
    public boolean isDone() {
        return done.getCount() == 0;
    }

    /** True once the image is in the cache. */
    public boolean isReady() {
        return isDone() && ready;
    }

    /** Waits up to timeoutMs for the download; returns isReady(). */
    public boolean await(long timeoutMs) {
        try {
            // Reaching the timeout is not an error; the result simply reports isReady at that
            // moment.
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }
        return isReady();
    }

    /** The image file's bytes, or null when it is not ready or cannot be read. */
    public byte[] getImageData() {
        // Checked first so the file is never read while the download is still writing it.
        if (!isReady()) {
            return null;
        }
        try (InputStream in = new FileInputStream(cache.getFile())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Logger.debug(TAG, "Image read failed: " + url + ": " + e);
            return null;
        }
    }

    public PromoCreativeImageCachePool.Cache getCache() {
        return cache;
    }
}
