/*
 * Plays promo banners one after another. parsePromoBanners builds banners from the grid file's
 * "ad"."updateBanner" array, and callers add them with addToQueue. playPromoBanners sets this
 * queue as every banner's callback and renders the first one, and each onPromoBannerClosed renders
 * the next, so banners appear one at a time in insertion order. queueIndex is never reset, so a
 * later playPromoBanners call continues from where the queue stopped.
 */
package com.ixtenix.vessel.promo;

import com.ixtenix.o7sdk.GridHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Designed to schedule serial display of multiple ActionBar Promo Banners
 */
public class PromoBannerQueue implements PromoBannerCallback {

    private List<PromoBanner> promoBanners;
    /**
     * Index of the next banner to render.
     */
    private int queueIndex = 0;

    public PromoBannerQueue() {
        promoBanners = new ArrayList<>();
    }

    public void addToQueue(PromoBanner banner) {
        promoBanners.add(banner);
    }

    public void playPromoBanners() {
        if (promoBanners == null) {
            return;
        }

        for (PromoBanner promoBanner : promoBanners) {
            promoBanner.setCallback(this);
        }

        playNext();
    }

    private void playNext() {
        // Does nothing once every banner has been rendered.
        if (queueIndex <= promoBanners.size() - 1) {
            PromoBanner promoBanner = promoBanners.get(queueIndex);
            promoBanner.renderPromoBanner();
            // Rendering runs on its own thread, so the index advances before that banner's
            // callback can arrive.
            queueIndex++;
        }
    }

    @Override
    public void onPromoBannerClosed() {
        playNext();
    }

    /**
     * parses server contents
     *
     * @return a list of PromoBanner object
     */
    public static List<PromoBanner> parsePromoBanners() {
        List<PromoBanner> promoList = new ArrayList<>();
        // Any missing field or bad JSON ends parsing. Banners parsed before the error are still
        // returned, and the rest are dropped.
        try {
            String grid = GridHelper.getInstance().getGridFileContents();
            JSONArray promoArray = new JSONObject(grid).getJSONObject("ad").getJSONArray
                    ("updateBanner");
            for (int i = 0; i < promoArray.length(); i++) {
                JSONObject object = (JSONObject) promoArray.get(i);
                PromoBanner promoBanner = new PromoBanner();
                promoBanner.actionUrl = object.getString("actionUrl");
                promoBanner.previewUrl = object.getString("previewUrl");
                promoBanner.expirationTime = object.getInt("expirationTime");
                // "t" becomes bannerType, which PromoBanner compares with "PRIVACY".
                promoBanner.bannerType = object.getString("t");
                promoBanner.impressionCount = object.getInt("impCount");
                promoBanner.adId = object.getString("adId");
                // aHT is optional; its absence gives 0, which turns auto-hide off.
                promoBanner.autoHideTime = object.has("aHT") ? object.getInt("aHT") : 0;
                //add to list
                promoList.add(promoBanner);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return promoList;
    }
}
