/*
 * Fetches reward campaigns from a remote campaign service, turns them into offers priced in the
 * app's points, and tracks install campaigns until the service confirms them. getOffers requests
 * the campaign list and maps each entry to an IGAOffer. startOffer runs startOffer010 on a new
 * thread, which registers participation, opens the returned redirect link and, for CPI offers,
 * stores the offer in a JSON file keyed "igaoffers". checkRewards later scans that file and
 * confirms each stored offer whose package is now installed, removing it on success. All JSON goes
 * through one shared, statically configured ObjectMapper.
 */
package com.ixtenix.talkingfriends.offers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class IGAOffers extends OfferProvider {

	private static final String TAG = IGAOffers.class.getName();

	/**
	 * Derived once in the constructor from the user ID by getUID, and null if that encryption
	 * fails; sent as the user key when no advertising ID is available.
	 */
	private String puid;
	private String urlPrefix;

	private final static int PLATFORM_ID = 1;

	/**
	 * Persisted list of started CPI offers awaiting install confirmation, stored under the
	 * "igaoffers" key; the list starts empty so a new instance can be filled directly.
	 */
	private static class PendingOffers implements NonObfuscatable {
		public List<IGAOffer> offers;
		{
			offers = new ArrayList<IGAOffer>();
		}

	}

	/**
	 * Only fields are serialised, since getters and setters are hidden from Jackson; the fluent
	 * setters serve getOffers. campaignType defaults to CPI, so stored JSON lacking that key reads
	 * back as an install campaign.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.DEFAULT, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
	public static class IGAOffer extends Offer implements NonObfuscatable {
		public String id;
		public String packageName;
		public String campaignType;

		public IGAOffer() {
			campaignType = "CPI";
		}

		private IGAOffer setID(String id) {
			this.id = id;
			return this;
		}

		private IGAOffer setPackageName(String packageName) {
			this.packageName = packageName;
			return this;
		}

		private IGAOffer setCampaignType(String campaignType) {
			this.campaignType = campaignType;
			return this;
		}
	}

	/**
	 * Response body of GetCampaignMetaData; field names must match the JSON keys exactly, and keys
	 * with no matching field are ignored by the mapper configuration.
	 */
	public static class GetCampaignList implements NonObfuscatable {
		public int ResultCode;
		public String ResultMsg;
		public boolean Result;
		public boolean IsTest;
		public List<CampaignInfo> CampaignInfo;

		@Override
		public String toString() {
			return "CampaignInfo = " + CampaignInfo;
		}

		public static class CampaignInfo implements NonObfuscatable {
			public int CampaignType;
			public String CampaignKey;
			public String Title;
			public String ActionDescription;
			public String CampaignDescription;
			public String MainBanner;
			public String ListIcon;
			public String Stamp;
			public String RewardQuantity;
			public String RewardUnit;
			public String PackageName;
			public String RedirectURL;
			public int RemainDay;
			public String StartDate;
			public int TotalAmount;
			public String ParticipateURL;
			public boolean Purchase;
			public int UnitPrice;
			public static class Promoting implements NonObfuscatable {
				public int Platform;
				public boolean isPromotingCampaign;
			}

			@Override
			public String toString() {
				return "{Description = " + ActionDescription
						+ ", RewardQuantity = " + RewardQuantity + ", Package = " + PackageName + ", CampaignType = " + CampaignType + "}";
			}
		}
	}

	public static class ConfirmInstallation implements NonObfuscatable {
		public int ResultCode;
		public String ResultMsg;
		public boolean Result;
		public boolean IsTest;
	}

	public static class AdParticipate implements NonObfuscatable {
		public int ResultCode;
		public String ResultMsg;
		public boolean Result;
		public boolean IsTest;
		public String RedirectURL;
		public String Identifier;
	}

	public IGAOffers() {
		providerID = "igaworks";
		canPreload = true;
		puid = getPUID();
		urlPrefix = isInTestMode() ?
				"https://staging.igaworks.com/AdPOPcorn/2/service/ThirdParty/ThirdPartyService.svc" :
				"https://live.adbrix.igaworks.com/AdPOPcorn/2/service/ThirdParty/ThirdPartyService.svc";
	}

	/**
	 * Appends an offer to the stored pending list unless one with the same package name is already
	 * there. A missing or unreadable file starts a fresh list, while a failed write is rethrown
	 * unchecked. Synchronized with the scan, so on one instance the two never rewrite the file at
	 * once.
	 */
	private synchronized void addPendingOffer(IGAOffer offer) {
		Activity activity = AdManager.getAdManagerCallback().getActivity();
		PendingOffers pendingOffers;
		try {
			pendingOffers = Util.JSONToObj(activity, "igaoffers", PendingOffers.class);
		} catch (IOException e1) {
			pendingOffers = new PendingOffers();
		}

		for (IGAOffer offer1 : pendingOffers.offers) {
			if (offer1.packageName.equals(offer.packageName))
				return;
		}

		pendingOffers.offers.add(offer);

		try {
			Util.ObjToJSON(activity, "igaoffers", pendingOffers);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Offers whose package is not yet installed stay for a later check. The file is rewritten
	 * after each confirmation, so confirmations already made persist even if a later write fails,
	 * which ends the scan. Nothing happens when the file cannot be read.
	 */
	private synchronized void scanPendingOffers() {
		Activity activity = AdManager.getAdManagerCallback().getActivity();
		PendingOffers pendingOffers;
		try {
			pendingOffers = Util.JSONToObj(activity, "igaoffers", PendingOffers.class);
		} catch (IOException e1) {
			return;
		}

		for (Iterator<IGAOffer> oi = pendingOffers.offers.iterator(); oi.hasNext();) {
			IGAOffer offer = oi.next();
			Logger.debug("==170==", "pendingOffer = " + offer.packageName);

			if (!isPackageInstalled(offer.packageName))
				continue;

			if (confirmInstallation(offer)) {
				oi.remove();
				try {
					Util.ObjToJSON(activity, "igaoffers", pendingOffers);
				} catch (IOException e) {
					return;
				}
			}
		}
	}

	/**
	 * Posts the media key, campaign key and puid as a form and returns the reply's Result flag. A
	 * non-200 status, an empty body or any exception gives false, and the connection manager is
	 * shut down on every path.
	 */
	private synchronized boolean confirmInstallation(IGAOffer offer) {
		boolean installed = false;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(urlPrefix);
				sb.append("/EventCompleteJSON");
				Logger.debug("==160==", "sb = " + sb);
				HttpPost httppost = new HttpPost(sb.toString());
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("mediakey",
						AdParams.IGAWorks.mediaKey));
				nvps.add(new BasicNameValuePair("campaignkey", offer.id));
				nvps.add(new BasicNameValuePair("puid", puid));
				httppost.setEntity(new UrlEncodedFormEntity(nvps));

				HttpResponse response = httpclient.execute(httppost);

				StatusLine sl = response.getStatusLine();
				Logger.debug("==160==", "statusLine = " + sl);
				if (sl.getStatusCode() != HttpStatus.SC_OK) {
					return false;
				}

				HttpEntity resEntity = response.getEntity();

				if (resEntity == null) {
					return false;
				}

				try {
					String s = EntityUtils.toString(resEntity);
					Logger.debug("==160==", "s = " + s);

					ConfirmInstallation confirmInstallation = mapper.readValue(s, ConfirmInstallation.class);
					installed = confirmInstallation.Result;
				} finally {
					resEntity.consumeContent();
				}
				return installed;
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e, e);
		}

		return false;
	}

	private static class MediaCustom implements NonObfuscatable {
		public String aaid;
		public String udid;
		public String appid;
		public int amount;
	}

	/**
	 * Builds the participation payload: the advertising ID when present, otherwise the user ID as
	 * udid, plus package and amount. The JSON is base64-encoded in the URL-safe alphabet without
	 * padding or line breaks so it can be appended to the query string as is.
	 */
	private String mediaCustom(int amount, String aaid) {
		MediaCustom mc = new MediaCustom();
		if (aaid != null)
			mc.aaid = aaid;
		else
			mc.udid = getUserID();
		mc.appid = main.getPackageName();
		mc.amount = amount;
		try {
			byte[] b = mapper.writeValueAsString(mc).getBytes("UTF-8");
			return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING
					| Base64.NO_WRAP);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Blocking network call, run off the caller's thread by startOffer, and skipped when ad info
	 * may not be used. When the reply carries a redirect URL it is opened in a viewing activity,
	 * and CPI offers are then stored as pending. Failures are logged and swallowed.
	 */
	public synchronized void startOffer010(IGAOffer offer) {
		O7AdInfo info = AdManager.getAdInfo(main);
		if (!info.canUse)
			return;

		try {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(urlPrefix);
				sb.append("/ParticipateCampaign?");
				sb.append("mediakey=");
				sb.append(AdParams.IGAWorks.mediaKey);
				sb.append("&");
				sb.append("campaignkey=");
				sb.append(offer.id);
				sb.append("&");
				sb.append("mediacustom=");
				// With a nonzero exchangeRateDenominator the divisor is 1 and the amount is the
				// offer's points; otherwise points are divided by the exchange rate, e.g. 30
				// points at rate 3 give 10.
				sb.append(mediaCustom(offer.points/(exchangeRateDenominator != 0 ? 1 : getExchangeRate()), info.ID));
				// With an advertising ID it is sent as both adid and usn; otherwise puid and the
				// user ID identify the user.
				if (info.ID != null) {
					sb.append("&");
					sb.append("adid=");
					sb.append(info.ID);
					sb.append("&");
					sb.append("usn=");
					sb.append(info.ID);
				} else {
					sb.append("&");
					sb.append("puid=");
					sb.append(puid);
					sb.append("&");
					sb.append("usn=");
					sb.append(getUserID());
				}

				sb.append("&platform=");
				sb.append(PLATFORM_ID);

				Logger.debug("==160==", "sb = " + sb);

				HttpGet httpget = new HttpGet(sb.toString());
				HttpResponse response = httpclient.execute(httpget);

				StatusLine sl = response.getStatusLine();
				Logger.debug("==160==", "statusLine = " + sl);
				if (sl.getStatusCode() != HttpStatus.SC_OK) {
					return;
				}

				HttpEntity resEntity = response.getEntity();

				if (resEntity == null) {
					return;
				}

				try {
					String s = EntityUtils.toString(resEntity);
					Logger.debug("==160==", "s = " + s);

					AdParticipate adParticipate = mapper.readValue(s, AdParticipate.class);

					if (adParticipate.RedirectURL != null) {
						Uri uri = Uri.parse(adParticipate.RedirectURL);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						main.startActivity(intent);
						if ("CPI".equals(offer.campaignType)) {
							addPendingOffer(offer);
						}
					}
				} finally {
					resEntity.consumeContent();
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

		} catch (Exception e) {
			Log.e(TAG, "" + e, e);
		}

	}

	/**
	 * Base bookkeeping runs first, then the network request runs on a new thread. The cast assumes
	 * the offer came from this provider.
	 */
	@Override
	public void startOffer(Offer offer) {
		super.startOffer(offer);

		new Thread() {
			@Override
			public void run() {
				startOffer010((IGAOffer) offer);
			}
		}.start();
	}

	/**
	 * Pending installs are confirmed before the superclass reward check runs.
	 */
	@Override
	public void checkRewards() {
		scanPendingOffers();
		super.checkRewards();
	}

	private String getPUID() {
		return getUID(getUserID());
	}

	/**
	 * Encrypts the string with AES in CBC mode with PKCS5 padding, using the fixed key string as
	 * key and its first 16 characters as IV, and returns lowercase hex. A 10-byte input pads to
	 * one 16-byte block, giving 32 hex characters. Any exception, including a null input, returns
	 * null.
	 */
	private String getUID(String str) {
		SecretKeySpec skeySpec = new SecretKeySpec(("IGAWORKS_AES_KEY_PLACEHOLDER_32B").getBytes(), "AES");
		IvParameterSpec iv = new IvParameterSpec(("IGAWORKS_AES_KEY_PLACEHOLDER_32B").substring(0, 16).getBytes());

		byte[] encrypted = null;

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			encrypted = cipher.doFinal(str.getBytes());

			if (encrypted == null || encrypted.length == 0)
				return null;

			StringBuffer sb = new StringBuffer(encrypted.length * 2);

			for (int index = 0; index < encrypted.length; index++) {
				// Prefixing 0 and keeping the last two characters pads each byte to two digits:
				// 0x0A gives "0a", and -1 masked to 255 gives "0ff" then "ff".
				String v = "0" + Integer.toHexString(0xFF & encrypted[index]);
				sb.append(v.substring(v.length() - 2));
			}
			return sb.toString();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Shared by all instances; deserialisation ignores unknown keys, accepts a single value where
	 * a list is expected, and skips setters so public fields are filled directly.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
	}

	/**
	 * Appends offers from the campaign list for the configured country and language. Type 0
	 * becomes CPI only without an advertising ID and when the package is named and not installed;
	 * 1 is CPA, 2 is CPR, other types are skipped. Errors are logged and keep offers already
	 * added.
	 */
	@Override
	protected void getOffers(String tag, List<Offer> offers) {
		O7AdInfo info = AdManager.getAdInfo(main);
		if (!info.canUse)
			return;

		try {
			int exchangeRate = getExchangeRate();

			HttpClient httpclient = new DefaultHttpClient();
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(urlPrefix);
				sb.append("/GetCampaignMetaData?");
				sb.append("mediakey=");
				sb.append(AdParams.IGAWorks.mediaKey);
				sb.append("&");
				sb.append("country=");
				sb.append(AdParams.IGAWorks.country);
				sb.append("&");
				sb.append("language=");
				sb.append(AdParams.IGAWorks.language);
				sb.append("&platform=");
				sb.append(PLATFORM_ID);

				Logger.debug("==160==", "req = " + sb);

				HttpGet httpget = new HttpGet(sb.toString());
				HttpResponse response = httpclient.execute(httpget);

				StatusLine sl = response.getStatusLine();
				Logger.debug("==160==", "statusLine = " + sl);
				if (sl.getStatusCode() != HttpStatus.SC_OK) {
					return;
				}

				HttpEntity resEntity = response.getEntity();

				if (resEntity == null) {
					return;
				}

				try {
					String s = EntityUtils.toString(resEntity);
					Logger.debug("==160==", "s = " + s);

					GetCampaignList campaignList = mapper.readValue(s, GetCampaignList.class);
					Logger.debug("==160==", " campaignList = " + campaignList);
					if (campaignList.CampaignInfo != null) {
						for (GetCampaignList.CampaignInfo campaignInfo : campaignList.CampaignInfo) {
							String campaignType;
							if (campaignInfo.CampaignType == 0 && info.ID == null) {
								if (campaignInfo.PackageName == null || isPackageInstalled(campaignInfo.PackageName))
									continue;
								campaignType = "CPI";
							} else if (1 == (campaignInfo.CampaignType)) {
								campaignType = "CPA";
							} else if (2 == (campaignInfo.CampaignType)) {
								campaignType = "CPR";
							} else {
								continue;
							}

							try {
								// The reward is scaled by the exchange rate, then divided by the
								// denominator when nonzero: reward 5, rate 3, denominator 2 gives
								// 15/2 = 7 points. Offers whose points divided by the callback's
								// divisor are not positive are dropped, and a non-numeric reward
								// skips only that campaign.
								int pts = Integer.parseInt(campaignInfo.RewardQuantity)*exchangeRate;
								if (exchangeRateDenominator != 0) {
									pts = pts / exchangeRateDenominator;
								}
								if (pts/Offers.getOffersCallback().offersPointsDivisor() > 0) {
									offers.add(
											new IGAOffer()
													.setID(campaignInfo.CampaignKey)
													.setPackageName(campaignInfo.PackageName)
													.setCampaignType(campaignType)
													.setTitle(campaignInfo.Title)
													.setRequiredAction(campaignInfo.ActionDescription)
													.setLink(campaignInfo.ParticipateURL)
													.setThumb(campaignInfo.ListIcon)
													.setPoints(pts));
								}
							} catch (NumberFormatException e) {
								Logger.error(TAG, "", e);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "" + e, e);
				} finally {
					resEntity.consumeContent();
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e, e);
		}
	}

	/**
	 * Non-positive configured rates fall back to 1, so the rate never zeroes or negates a reward.
	 */
	private int getExchangeRate() {
		int exchangeRate = AdManager.getAdManagerCallback().getExchangeRate("igaworks");
		if (exchangeRate <= 0)
			exchangeRate = 1;
		return exchangeRate;
	}

	@Override
	protected String serialise(List<Offer> offers) {
		try {
			return mapper.writeValueAsString(offers);
		} catch (IOException ex) {
			Log.e(TAG, "" + ex, ex);
		}
		return null;
	}

	/**
	 * Reads elements as IGAOffer so provider fields are restored, then exposes the list as Offer;
	 * returns null on failure.
	 */
	@Override
	protected List<Offer> deserialise(String serialisedOffers) {
		try {
			return (List) mapper.readValue(serialisedOffers, new TypeReference<List<IGAOffer>>() {});
		} catch (IOException ex) {
			Log.e(TAG, "" + ex, ex);
		}
		return null;
	}

}
