package com.ixtenix.talkingfriends.ad;

/**
 * One banner source of the waterfall run by BaseAdManager. The manager calls setup(), then the
 * blocking requestFreshAd() off the UI thread, and onShow()/onHide() around the winner; the
 * natural order is the scheduling order (weights and show quotas).
 */
public interface AdProvider extends Comparable<AdProvider> {

    void setup();

    /** Blocks until an ad arrived (true) or failed or timed out (false). */
    boolean requestFreshAd();

    void adFailed();

    void finish();

    void onResume();

    void onShow();

    void onHide(AdProvider next);

    boolean useAdLabelMargin();

    int getHeight();

    int getWidth();

    String getName();

    String getName(int index);

    String getGridName();

    void setRemoteGridName(String gridName);

    String getRemoteGridName();

    void setGridParams(String json);

    void markStartLoading();

    void markLoadedOK();

    void markLoadFailed();

    void setIndex(int index);

    long getLastLoadTime();

    int getFingerPrint();

    int getPayload();

    long getTimestamp();

    void setTimestampAndPayload();

    void spendShowQuota();

    boolean isShowQuotaSpent();

    void resetShowQuota();

    void setWeight(float weight);

    void setWeightDelta(float weightDelta);

    AdProviderUCB getAdProviderUCB();

    boolean invalidateOnPause();

    boolean isEnabled();

    boolean isOffLine();

    int compareTo(AdProvider other);
}
