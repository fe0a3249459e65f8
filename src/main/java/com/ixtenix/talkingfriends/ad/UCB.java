/*
 * Reorders ad providers by a confidence-bound score of each provider's fill rate (impressions over
 * requests), weighted by its eCPM, when the server response turns personalized waterfall on. For
 * each provider it may first update running averages of the upper and lower bounds and reset the
 * provider's stats when the current fill estimate leaves that band. It then computes a score,
 * stores it on the provider's AdProviderUCB, and sorts a copy of the list with compareScoreTo.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Personalized Advertisement implementation.
 *
 */
public class UCB {

	private static final String TAG = "==UCB==";

	public static List<AdProvider> reorderAdProvidersList(List<AdProvider> adProviders, BaseAdManager.JSONResponse jsonResponse) {

		if (!jsonResponse.ad.UCB_personalizedWaterfallActive) {
			Logger.debug(TAG, "Personalized waterfall not active.");
			return adProviders;
		}
		
		// Sorting a copy leaves the caller's list in its original order.
		List<AdProvider> newOrderList = new ArrayList<AdProvider>(adProviders);
		double uca = 0;		// Upper cumulative average
		double lca = 0;		// Lower cumulative average

		for (AdProvider adProvider : newOrderList) {
			AdProviderUCB apUCB = adProvider.getAdProviderUCB();
			// The drift check runs only when the reset factor is nonzero and the provider has at
			// least one request.
			if (jsonResponse.ad.u.averageConfidenceBoundResetFactor != 0 && apUCB.getNumberOfRequests() != 0) {
				// Smoothed fill a/b with a prior: powerCa 10, priorCa 0.5, 3 impressions in 10
				// requests gives a=13, b=30, a/b≈0.433.
				double a = jsonResponse.ad.u.priorPowerCa + apUCB.getNumberOfImpressions();
				double b = jsonResponse.ad.u.priorPowerCa / jsonResponse.ad.u.priorCa + apUCB.getNumberOfRequests();
				// Bounds are the estimate plus or minus factor·z times the binomial standard error
				// sqrt(p(1-p)/b).
				double ucb = (a / b + jsonResponse.ad.u.averageConfidenceBoundResetFactor * jsonResponse.ad.u.z * Math.sqrt((1.0 - a / b) * (a / b) / b));
				double lcb = (a / b - jsonResponse.ad.u.averageConfidenceBoundResetFactor * jsonResponse.ad.u.z * Math.sqrt((1.0 - a / b) * (a / b) / b));

				// The first request seeds both running averages with the current bounds.
				if (apUCB.getNumberOfRequests() == 1) {
					uca = ucb;
					lca = lcb;
				} else {
					// Incremental mean step that divides by the smoothed denominator b, not by the
					// raw request count.
					uca = apUCB.getUpperCumulativeAverage() + (ucb - apUCB.getUpperCumulativeAverage()) / b;
					lca = apUCB.getLowerCumulativeAverage() + (lcb - apUCB.getLowerCumulativeAverage()) / b;
				}
				apUCB.setUpperCumulativeAverage(uca);
				apUCB.setLowerCumulativeAverage(lca);

				// The stats are reset only after noResetIterations requests, and only when the
				// fill estimate falls outside the averaged band.
				if (apUCB.getNumberOfRequests() > jsonResponse.ad.u.noResetIterations && (a / b > apUCB.getUpperCumulativeAverage() || a / b < apUCB.getLowerCumulativeAverage())) {
					Logger.debug(TAG, adProvider.getName() + "\t\tlca: " + apUCB.getLowerCumulativeAverage() + "\tfill: " + a / b + "\tuca: " + apUCB.getUpperCumulativeAverage());
					apUCB.resetStats(ucb, lcb);
				}
			}

			// The score uses the provider's own prior, so a provider with no requests scores a/b
			// equal to that prior.
			double a = apUCB.getPriorPower() + apUCB.getNumberOfImpressions();
			double b = apUCB.getPriorPower() / apUCB.getPrior() + apUCB.getNumberOfRequests();
			// Takes the root-th root of the upper bound; with root 2, 0.25 becomes 0.5 before it
			// is multiplied by eCPM.
			double ucb = Math.pow(a / b + jsonResponse.ad.u.z * Math.sqrt((1.0 - a / b) * (a / b) / b), 1.0 / jsonResponse.ad.u.root);

            apUCB.setUcbScore(ucb * apUCB.getUcbEcpm());
		}

		Collections.sort(newOrderList, new Comparator<AdProvider>() {
			public int compare(AdProvider a, AdProvider b) {
                return a.getAdProviderUCB().compareScoreTo(b.getAdProviderUCB());
            }
		});

		Logger.debug(TAG, "Sorted Ad Providers list:");
		for (AdProvider ap : newOrderList) {
			AdProviderUCB apUCB = ap.getAdProviderUCB();
			Logger.debug(
					TAG,
					String.format("%1$25s", ap.getName()) +
					"\treq: " + apUCB.getNumberOfRequests() +
					"   \timp: " + apUCB.getNumberOfImpressions() +
					"   \tscr: " + String.format("%.5f", apUCB.getUcbScore()));
		}
		Logger.debug(TAG, "-----------------------------------------------------------------------");
		return newOrderList;
	}
}
