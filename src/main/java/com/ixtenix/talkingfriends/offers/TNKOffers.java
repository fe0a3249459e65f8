/*
 * Fetches app-install offers as JSON through the app's backend host, filters them and turns them
 * into TNKOffer objects, and opens a chosen offer through the network's click URL. getOffers
 * builds a signed HTTPS GET, parses the body with the shared Jackson mapper into O7Payload and
 * keeps only entries that pass its filters. serialise and deserialise use the same mapper to turn
 * a TNKOffer list into a string and back. startOffer hands its work to a new thread that checks
 * the ad info again before opening the browser. In test mode, points are read and spent against a
 * fixed test package instead of through the base class.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TNKOffers extends OfferProvider
{
	private static final String TAG = TNKOffers.class.getName();
	
	
	/**
	 * Shared by parsing, serialise and deserialise. The static block sets it up once: unknown
	 * response fields are ignored, a single object where a list is expected becomes a one-element
	 * list, and setters are not used, so Jackson writes fields directly.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	static
	{
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
	}
	
	private String urlPrefix;
	private String puid;
	
	public TNKOffers()
	{
		super();
		providerID = "tnkfactory";
		canPreload = true;
	}
	
	
	@Override
	protected void getOffers(String deviceID, List<Offer> offers)
	{
		O7AdInfo adInfo = AdManager.getAdInfo(main);
		
		// When ad info may not be used, nothing is requested and the caller's list is left as
		// passed in.
		if (!adInfo.canUse) return;
		
		try
		{
			HttpClient c = new DefaultHttpClient();
			try
			{
				FunNetworks.getProperAuthorityURI(main);
				Uri.Builder urlBuilder = new Uri.Builder();
				urlBuilder.scheme("https");
				urlBuilder.authority(FunNetworks.getProperAuthorityURI(main));
				urlBuilder.path("rest/talkingFriends/v2/offers/tnkfactory/offers");
				
				// TreeMap keeps keys sorted, so the signature string and the query use the same
				// alphabetical order. With an ad ID that is adid, appId, lc; without one it is
				// appId, lc, uid.
				Map<String, String> params = new TreeMap<String, String>();
				if (adInfo.ID != null)
				{
					params.put("adid", adInfo.ID);
				}
				else
				{
					params.put("uid", getUserID());
				}
				// In test mode a fixed test package is sent in place of the real one, matching
				// ext_data in openOffer.
				params.put("appId", isInTestMode() ? AdParams.TNKFactory.testAppPackage : main.getPackageName());
				params.put("lc", ""+Locale.getDefault().getLanguage());
				
				// signature: SHA1 over the sorted "key=value&" pairs followed by the secret key
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> entry: params.entrySet())
				{
					sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
					
					urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
				// The secret is appended after the trailing '&' and only enters the hash, for
				// example "adid=X&appId=P&lc=en&" followed by the secret; it never appears in the
				// URL.
				sb.append("TNK_SECRET_KEY_PLACEHOLDER");
				try
				{
					MessageDigest mdDigest = MessageDigest.getInstance("SHA1");
					mdDigest.update(sb.toString().getBytes());
					byte[] res = mdDigest.digest();
					// The hex digest goes in as "s" after the other parameters; if SHA1 is
					// unavailable, the request is still sent without "s".
					urlBuilder.appendQueryParameter("s", Util.convToHex(res));
				}
				catch (NoSuchAlgorithmException e)
				{
					Logger.error(TAG, "" + e, e);
				}
				Logger.debug("==180==", "url = "+urlBuilder.build().toString());
				HttpGet g = new HttpGet(urlBuilder.build().toString());
				
				HttpEntity e;
				try
				{
					HttpResponse r = c.execute(g);
					StatusLine s = r.getStatusLine();
					Logger.debug("==180==", "statusLine = "+s);
					// A non-200 reply adds no offers; the outer finally still shuts the client
					// down.
					if (s.getStatusCode() != 200)
					{
						Logger.error("==180==", "status code is not 200, returning");
						return;
					}
					e = r.getEntity();
				}
				catch (IOException e1)
				{
					Logger.error(TAG, "" + e1, e1);
					return;
				}
				if (e == null)
				{
					return;
				}
				try
				{
					String s = EntityUtils.toString(e, "UTF-8");
					Logger.debug("==180==", "s = "+s);
					try
					{
						
						// If parsing fails, nothing is added; if a later step throws, offers added
						// before it stay in the list.
						O7Payload payload = mapper.readValue(s, O7Payload.class);
						if (payload.list != null)
						{
							for (O7Payload.TNKPayload off: payload.list)
							{
								// skip non-A (android) offers
								if (!"A".equals(off.os_type)) continue;
								
								// skip offers without packages
								if (off.app_pkg == null) continue;
								
								// skip max rated offer
								if (off.app_rate > 12) continue;
								
								// skip installed apps
								if (isPackageInstalled(off.app_pkg)) continue;
								
								// skip 0 point offers
								int pointAmount = off.pnt_amt;
								if (pointAmount <= 0) continue;
								
								// The title comes from corp_desc, the action from actn_desc, and
								// the icon URL is built from app_id. appid is kept on the TNKOffer
								// because openOffer sends it as app_id.
								offers.add(new TNKOffer().setAppID(off.app_id).setPackageName(off.app_pkg).setTitle(off.corp_desc).setRequiredAction(off.actn_desc).setThumb("https://api2.tnkfactory.com/tnk/ad.icon.main?app_id="+off.app_id).setPoints(pointAmount));
							}
						}
					}
					catch (Exception e1)
					{
						Logger.error(TAG, "" + e1, e1);
					}
				}
				finally
				{
					try
					{
						// Runs whether or not parsing succeeded, so the entity's content is always
						// released; e is known to be non-null here.
						e.consumeContent();
					}
					catch (IOException e1)
					{
						Logger.error(TAG, "" + e1, e1);
					}
				}
			}
			finally
			{
				// Runs on every exit path, including the early returns on a bad status or an
				// IOException.
				c.getConnectionManager().shutdown();
			}
		}
		catch (Exception e)
		{
			Logger.error(TAG, "" + e, e);
		}
	}
	
	
	@Override
	public void startOffer(final Offer offer)
	{
		// The cast means only TNKOffer instances may be passed. The ad-info lookup and the intent
		// run on a new thread, not the caller's.
		new Thread()
		{
			@Override
			public void run()
			{
				openOffer((TNKOffer) offer);
			}
		}.start();
	}
	
	private void openOffer(TNKOffer offer)
	{
		O7AdInfo adInfo = AdManager.getAdInfo(main);
		
		if (!adInfo.canUse) return;
		
		// The base-class start is reached only when ad info may be used, so an unusable ad ID does
		// nothing at all.
		super.startOffer(offer);
		
		try
		{
			Uri.Builder urlBuilder = new Uri.Builder();
			urlBuilder.scheme("https");
			urlBuilder.authority("api2.tnkfactory.com");
			urlBuilder.path("tnk/ad.click.main");

			
			urlBuilder.appendQueryParameter("pid", isInTestMode() ? AdParams.TNKFactory.testPid : AdParams.TNKFactory.pid);
			// The same ID goes into both adid (or uid) and md_user_nm, with the ad ID preferred as
			// in getOffers.
			if (adInfo.ID != null)
			{
				urlBuilder.appendQueryParameter("adid", adInfo.ID);
				urlBuilder.appendQueryParameter("md_user_nm", adInfo.ID);
			}
			else
			{
				urlBuilder.appendQueryParameter("uid", getUserID());
				urlBuilder.appendQueryParameter("md_user_nm", getUserID());
			}
			urlBuilder.appendQueryParameter("app_id", offer.appid);
			urlBuilder.appendQueryParameter("ext_data", isInTestMode() ? AdParams.TNKFactory.testAppPackage : main.getPackageName());
			
			Logger.debug("==180==", "url = "+urlBuilder.build().toString());
			Intent i = new Intent(Intent.ACTION_VIEW, urlBuilder.build());
			main.startActivity(i);
		}
		catch (Exception e)
		{
			Logger.error(TAG, "" + e, e);
		}
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected List<Offer> deserialise(String offers)
	{
		try
		{
			// The list is read as TNKOffer so appid and packageName are restored, then cast raw to
			// List<Offer>. A read failure returns null.
			return (List) mapper.readValue(offers, new TypeReference<List<TNKOffer>>() {});
		}
		catch (IOException e)
		{
			Logger.error(TAG, "" + e, e);
			return null;
		}
	}
	
	@Override
	protected String serialise(List<Offer> offers)
	{
		try
		{
			return mapper.writeValueAsString(offers);
		}
		catch (IOException e)
		{
			Logger.error(TAG, "" + e, e);
			return null;
		}
	}

	@Override
	protected int getPoints()
	{
		// Outside test mode, the base class answers. In test mode, points are read for this
		// provider and user under the test package.
		if(!isInTestMode())
			return super.getPoints();
		
		return getO7Points(getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
	}
	
	@Override
	public void spendPoints(int points)
	{
		if(!isInTestMode())
		{
			super.spendPoints(points);
			return;
		}
		
		// Test mode only: the cache is cleared before the spend, and the result of spendO7Points
		// is stored in spent.
		clearCache();
		spent = spendO7Points(points, getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
	}
	
	/**
	 * Jackson uses fields only, with getters and setters off, so serialise and deserialise
	 * round-trip the same fields.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.DEFAULT, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
	public static class TNKOffer extends Offer implements NonObfuscatable
	{
		public String appid;
		public String packageName;
		
		private TNKOffer setAppID(String appid)
		{
			this.appid = appid;
			return this;
		}
		
		private TNKOffer setPackageName(String packageName)
		{
			this.packageName = packageName;
			return this;
		}
	}
	
	@Override
	public boolean usePointsDivisor()
	{
		return false;
	}
	
	/**
	 * Mirrors the response JSON, with public fields named after its keys; "list" holds the offers
	 * and can be a single object because of the mapper setting.
	 */
	private static class O7Payload implements NonObfuscatable
	{
		public List<TNKPayload> list;
		public static class TNKPayload implements NonObfuscatable
		{
			public String os_type;
			public String app_nm;
			public String corp_desc;
			public String app_pkg;
			public String app_id;
			public String bid_amt;
			public int app_rate;
			public String actn_desc;
			public int pnt_amt;
			public String pnt_unit;
			public String actn_id;
			public String free_yn;
		}
	}
}
