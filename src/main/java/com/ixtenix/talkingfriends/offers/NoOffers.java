/*
 * Offer provider registered as "nooffers" that fetches no offers, checks no rewards and ignores
 * point spending; starting an offer runs only the base behaviour.
 */
package com.ixtenix.talkingfriends.offers;

import java.util.List;

public class NoOffers extends OfferProvider {

	private static final String TAG = NoOffers.class.getName();


	public NoOffers() {
		providerID = "nooffers";
	}

	@Override
	void checkRewards() {
	}

	@Override
	public void spendPoints(int pts) {
	}

	@Override
	protected void getOffers(String tag, List<Offer> offers) {
	}

	@Override
	public void startOffer(Offer offer) {
		super.startOffer(offer);
	}

}
