package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

/**
 * Server-to-server VAST video ads of the video gallery. The stored grid's "ad.vast.adProviders"
 * lists the gallery's ad providers in order, each as "name" or "name:{json}": a name the gallery
 * knows (e.g. "adx") is an instream provider it runs itself; an entry whose parameters hold a
 * "vastUrl" is a VAST tag that this manager fetches.
 */
public class S2SVideoManager {

    private static final String TAG = "S2SVideoManager";

    public interface Callback {
        int getAdWidth();

        int getAdHeight();

        Context getContext();

        /** Longest ad wanted, in seconds. */
        int getMaxDuration();

        boolean isInDebugMode();

        SharedPreferences getPreferences();
    }

    /** The part of the stored grid ("jsonResponse") read here. */
    private static class Grid implements NonObfuscatable {
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            public Vast vast = new Vast();

            public static class Vast implements NonObfuscatable {
                public List<String> adProviders = new ArrayList<String>();
            }
        }
    }

    private final Callback callback;
    /** One fetch at a time, in call order. */
    private final ExecutorService pool = Executors.newFixedThreadPool(1);
    private int maxWaitTimePerProviderSeconds = 5;

    public S2SVideoManager(Callback callback) {
        this.callback = callback;
    }

    public void setMaxWaitTimePerProviderSeconds(int seconds) {
        maxWaitTimePerProviderSeconds = seconds;
    }

    /** The provider names (the part before ':') in grid order; empty without a stored grid. */
    public List<String> getAdProvidersList() {
        List<String> names = new ArrayList<String>();
        for (String entry : readEntries()) {
            names.add(entry.split(":", 2)[0]);
        }
        return names;
    }

    private List<String> readEntries() {
        try {
            Grid grid = Util.JSONToObj(callback.getContext(), "jsonResponse", Grid.class);
            if (grid != null && grid.ad != null && grid.ad.vast != null && grid.ad.vast.adProviders != null) {
                return grid.ad.vast.adProviders;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "no stored grid: " + e);
        }
        return new ArrayList<String>();
    }

    /**
     * Tries the VAST tag providers in grid order, each for at most maxWaitTimePerProviderSeconds,
     * and answers the first player whose VAST is ready, or null when none is.
     */
    public Future<VASTPlayer> fetchAd() {
        return pool.submit(new Callable<VASTPlayer>() {
            @Override
            public VASTPlayer call() {
                for (String entry : readEntries()) {
                    String[] parts = entry.split(":", 2);
                    try {
                        String vastUrl = parts.length < 2 ? null : new JSONObject(parts[1]).optString("vastUrl", null);
                        VASTPlayer vp = vastUrl == null ? null : load(vastUrl);
                        if (vp != null) {
                            return vp;
                        }
                    } catch (Exception e) {
                        Logger.debug(TAG, parts[0] + " failed: " + e);
                    }
                }
                return null;
            }
        });
    }

    private VASTPlayer load(String vastUrl) throws Exception {
        long waitMillis = maxWaitTimePerProviderSeconds * 1000L;
        String url = vastUrl + (vastUrl.contains("?") ? "&" : "?") + "w=" + callback.getAdWidth()
                + "&h=" + callback.getAdHeight() + "&maxDuration=" + callback.getMaxDuration();
        MyHttpResponse response = RESTClient.getResponse(url, null, RESTClient.RequestType.GET,
                FunNetworks.getUserAgent(), new StringBuilder(), (int) waitMillis, null);
        String xml;
        try {
            if (response.getResponseCode() != 200 || response.getResponse() == null) {
                return null;
            }
            xml = new Scanner(response.getResponse(), "UTF-8").useDelimiter("\\A").next();
        } finally {
            response.closeConnection();
        }

        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] ready = new boolean[1];
        VASTPlayer vp = new VASTPlayer(callback.getContext(), new VASTPlayer.VASTPlayerListener() {
            @Override
            public void vastReady() {
                ready[0] = true;
                done.countDown();
            }

            @Override
            public void vastError(int error) {
                done.countDown();
            }

            @Override
            public void vastClick() {
            }

            @Override
            public void vastComplete() {
            }

            @Override
            public void vastDismiss() {
            }
        });
        vp.loadVideoWithData(xml);
        done.await(waitMillis, TimeUnit.MILLISECONDS);
        return ready[0] ? vp : null;
    }
}
