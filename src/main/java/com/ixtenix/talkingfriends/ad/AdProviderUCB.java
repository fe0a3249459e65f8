package com.ixtenix.talkingfriends.ad;

/**
 * The statistics of a banner provider that the UCB (upper confidence bound) reordering of the
 * waterfall reads and updates.
 */
public interface AdProviderUCB {

    int getNumberOfRequests();

    int getNumberOfImpressions();

    double getUpperCumulativeAverage();

    double getLowerCumulativeAverage();

    void setUpperCumulativeAverage(double avg);

    void setLowerCumulativeAverage(double avg);

    void resetStats(double upper, double lower);

    double getPrior();

    double getPriorPower();

    double getUcbEcpm();

    void setUcbScore(double score);

    double getUcbScore();

    /** Descending by score. */
    int compareScoreTo(AdProviderUCB other);

    void setAdProviderStats(AdProviderBase.AdProviderStats stats);

    AdProviderBase.AdProviderStats getAdProviderStats();

    void setUcbGridPayload(String payload);
}
