/*
 * Fetches offers from a remote JSON offer feed and opens a chosen offer's link in a viewing
 * activity. getOffers builds sorted request parameters carrying either the advertising id or
 * device identifiers, and signs them with a SHA-1 hash of the query string plus the API key. It
 * then performs a blocking GET and turns each qualifying feed entry into an OfferProvider.Offer.
 * Spending points clears the cache so the next load fetches again, and starting an offer records
 * the time in the "offers" preferences.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.Gson;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SponsorPayOffers extends OfferProvider {
	private static final String TAG = SponsorPayOffers.class.getName();
	
	/**
	 * Gson maps the feed body onto this shape; of each offer, only title, required_actions, link,
	 * thumbnail.lowres and payout are read.
	 */
	private static class JSONResponse {
		private static class Information {
			String app_name;
			int appid;
			String country;
			String language;
			String support_url;
			String virtual_currency;
		}
		
		private static class Offer {
			OfferType[] offer_types;
			String title;
			String teaser;
			String required_actions;
			Thumbnail thumbnail;
			
			String link;
			int payout;
			TimeToPayout time_to_payout;
			
			private static class OfferType {
				String readable;
				int offer_type_id;
			}
			private static class Thumbnail {
				String lowres;
				String hires;
			}
			private static class TimeToPayout {
				String readable;
				int amount;
			}
		}
		
		int count;
		int pages;
		String code;
		String message;
		Information information;
		Offer[] offers;
	}

	private boolean isStarted = false;
	
	/**
	 * canPreload lets Offers.preloadOffers fetch for this provider ahead of time.
	 */
	public SponsorPayOffers() {
		providerID = "sponsorpay";
		canPreload = true;
	}

	@Override
	protected void getOffers(String offerID, List<Offer> offers) {
		
		// Without a configured app id, no request is made and the offers list stays as given.
		if(AdParams.SponsorPay.appID == null) {
			return;
		}

		// build request
		HttpClient client;
		
		// A TreeMap keeps the keys sorted, so the hashed string and the sent query both list
		// parameters in key order.
		Map<String, String> params = new TreeMap<String, String>();
		
		params.put("appid", isInTestMode() ? AdParams.SponsorPay.testAppID : AdParams.SponsorPay.appID);
		params.put("locale", Locale.getDefault().getLanguage());
		// Seconds, not milliseconds: for example, 1234567 ms becomes "1234".
		params.put("timestamp", "" + System.currentTimeMillis()/1000L);
		params.put("os_version", Build.VERSION.RELEASE);

		O7AdInfo adInfo = AdManager.getAdInfo(main);
		// When the ad info cannot be used, nothing is fetched.
		if(!adInfo.canUse) {
			return;
		}
		// An available advertising id also serves as uid and the hardware ids are sent empty;
		// otherwise uid comes from getUserID and the hardware ids are filled in.
		if(adInfo.ID != null) {
			params.put("uid", adInfo.ID);
			params.put("google_ad_id", adInfo.ID);
			params.put("google_ad_id_limited_tracking_enabled", ""+adInfo.isLAT);
			params.put("android_id", "");
			params.put("device_id", "");
		} else {
			params.put("uid", getUserID());
			
			params.put("android_id", Util.getAndroidId(main));

			TelephonyManager telephonyManager = (TelephonyManager) 
					main.getSystemService(Context.TELEPHONY_SERVICE);  
			String deviceId = telephonyManager.getDeviceId();
			// Null, empty, all-zero or "0" ids become an empty value, so the parameter is still
			// sent.
			if(		(deviceId == null) ||
					deviceId.equals("") ||
					deviceId.equals("000000000000000") ||
					deviceId.equals("0")) {
				deviceId = "";
			}		
			params.put("device_id", deviceId);
		}
		

		try {
			StringBuilder str = new StringBuilder();
			for(Map.Entry<String, String> entry : params.entrySet()) {
				str.append(entry.getKey());
				str.append("=");
				str.append(entry.getValue());
				str.append("&");
			}
			// The key follows the trailing '&', as in "a=1&b=2&KEY", and is hashed but never sent.
			str.append(isInTestMode() ? AdParams.SponsorPay.testApiKey : AdParams.SponsorPay.apiKey);
			
			// SHA-1 (sorted query string + API key) 
			MessageDigest md = MessageDigest.getInstance("SHA1"); 
			md.update(str.toString().getBytes());
			// hashkey is added after hashing, so it is not part of its own input, but it still
			// lands in sorted position in the query.
			params.put("hashkey", Util.convToHex(md.digest()));
			
			str = new StringBuilder();
			for(Map.Entry<String, String> entry : params.entrySet()) {
				str.append(entry.getKey());
				str.append("=");
				str.append(entry.getValue());
				str.append("&");
			}
			// Drops the trailing '&'; params always holds several entries here, so the builder is
			// never empty.
			str.setLength(str.length()-1);
			
			String req = "https://api.sponsorpay.com/feed/v1/offers.json?" + str;
			Logger.debug("==010==", "req = " + req);
			client = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet(req);
				
				HttpResponse respExecute = client.execute(httpGet);
				StatusLine statusLine = respExecute.getStatusLine();
				Logger.debug("==010==", "statusLine = " + statusLine);
				// A non-200 status or a missing entity leaves the offers unchanged, and the outer
				// finally still shuts the client down.
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					return;
				}
				HttpEntity entity = respExecute.getEntity();
				if (entity == null) {
					return;
				}
				
				try {
					String contentStr = EntityUtils.toString(entity);
					
					try {
						Gson gson = new Gson();
						// Any exception while parsing or converting is logged below, and the
						// offers added so far stay in the list.
						JSONResponse response = gson.fromJson(contentStr, JSONResponse.class);
						if((response != null) && (response.offers != null)) {
							for(JSONResponse.Offer offer : response.offers) {
								// Entries below minPoints are dropped; with a minimum of 1, a
								// payout of 0 is skipped.
								if(offer.payout >= minPoints) {
									
									// make sure it is a valid link, otherwise skip so we don't crash later
									try {
										// The parsed Uri is discarded; the call only skips entries
										// whose link makes parsing throw.
										Uri.parse(offer.link);
									} catch (Throwable t) {
										continue;
									}
									
									int points = offer.payout;
									// Outside test mode, the payout must stay positive after
									// integer division by the callback's divisor: payout 40 with
									// divisor 50 gives 0 and is dropped, while 100 gives 2 and is
									// kept.
									if(isInTestMode() || (points / Offers.getOffersCallback().offersPointsDivisor() > 0)) {
										offers.add((new OfferProvider.Offer())
												.setTitle(offer.title)
												.setRequiredAction(offer.required_actions)
												.setLink(offer.link)
												.setThumb(offer.thumbnail != null ? offer.thumbnail.lowres : null)
												.setPoints(points));
									}
								}
							}
						}
					} catch(Exception e) {
						// in any case never crash...
						Log.e(TAG, "" + e, e);
					}
				}finally {
					// Releases the entity's content whether or not parsing succeeded, before the
					// connection manager shuts down.
					entity.consumeContent();
				}
			} finally {
				client.getConnectionManager().shutdown();
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "" + e, e);
		} catch (IOException e) {
			Log.e(TAG, "" + e, e);
		}
	}
	
	@Override
	public void spendPoints(int points) {
		// reload after spending points
		clearCache();
	}
	
	private void updateStartOfferTime() {
		try {
			SharedPreferences.Editor editor = 
					main.getSharedPreferences("offers", Context.MODE_PRIVATE).edit();
			editor.putLong("sponsorpay.lastStartOffer", System.currentTimeMillis());
			editor.commit();
		} catch (Throwable t) {
		}		
	}
	
	/**
	 * Zero is the missing default, so any recorded start counts; a read failure counts as none.
	 */
	private boolean haveStartedAnOfferBefore() {
		try {
			long time = main.getSharedPreferences("offers", Context.MODE_PRIVATE).
					getLong("sponsorpay.lastStartOffer", 0);
			return time != 0;
		} catch (Throwable t) {
			return false;
		}		
	}
	
	@Override
	public void startOffer(Offer offer) {
		// The base handling runs first, then the start time is stored before the link is opened.
		super.startOffer(offer);
		updateStartOfferTime();
		Uri uri = Uri.parse(offer.link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		main.startActivity(intent);
	}
	
	@Override
	public boolean usePointsDivisor() {
		// Test mode turns the divisor off, matching getOffers, which in test mode keeps offers
		// regardless of the divisor.
		if(isInTestMode()) return false;
		else return super.usePointsDivisor();
	}
}
