/*
 * Fetches offers as XML from the network's show endpoint and parses them with a pull parser into
 * plain Offer objects whose link is opened on start. The constructor captures the WebView user
 * agent on the UI thread and blocks until that is done, because getOffers sends it as a parameter.
 * getOffers builds a sorted query and passes it through AppConfig.serverUrl, and parseOffers walks
 * the parser events with a stack of open tag names. In test mode, points are handled against a
 * test package.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TokenAdsOffers extends OfferProvider
{
	private static final String TAG = "TokenAdsOffers";
	
	private String userAgent;
	
	public TokenAdsOffers()
	{
		super();
		providerID = "tokenads";
		canPreload = true;
		
		// The lock is taken before posting, so the runnable cannot notify before wait starts; wait
		// releases the lock so the runnable can take it. On the UI thread, runOnUiThread runs the
		// runnable at once, and wait is skipped.
		synchronized (this)
		{
			main.runOnUiThread(new Runnable()
			{
				public void run()
				{
					synchronized (TokenAdsOffers.this)
					{
						try
						{
							// Any failure leaves userAgent null, and getOffers then leaves the
							// parameter out.
							WebView wv = new WebView(main);
							userAgent = wv.getSettings().getUserAgentString();
						}
						catch (Exception e)
						{}
						TokenAdsOffers.this.notify();
					}
				}
			});
			try
			{
				if (!Util.isUiThread()) wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void setMinPoints(int minPoints)
	{
		// The argument is ignored; the minimum is always 1.
		this.minPoints = 1;
	}
	
	
	@Override
	protected void getOffers(String deviceID, List<Offer> offers)
	{
		O7AdInfo adInfo = AdManager.getAdInfo(main);
		
		if (!adInfo.canUse) return;
		
		try
		{
			HttpClient c = new DefaultHttpClient();
			try
			{
				// Sorted keys give the order UA, app_id, client_id, focus_cat, os, userAgent,
				// uuid, because uppercase letters sort before lowercase.
				Map<String, String> params = new TreeMap<String, String>();
				if (adInfo.ID != null)
				{
					params.put("client_id", adInfo.ID);
					params.put("uuid", adInfo.ID);
				}
				else
				{
					params.put("client_id", getUserID());
					params.put("uuid", getUserID());
				}
				params.put("UA", "2");
				if (!TextUtils.isEmpty(userAgent))
				{
					// Values are joined into the query raw, so the user agent, which contains
					// spaces, is URL-encoded here; the other values are not.
					params.put("userAgent", URLEncoder.encode(userAgent));
				}
				params.put("app_id", isInTestMode() ? AdParams.TokenAds.testAppID : AdParams.TokenAds.appID);
				params.put("focus_cat", "4");
				int os = getTokenAdsOsVersion();
				if(os != -1)
					params.put("os", ""+os);
				
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> entry: params.entrySet())
				{
					sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
				}
				// Drops the final '&'; the map always holds at least four entries, so the builder
				// is never empty.
				sb.setLength(sb.length() - 1);
				String req = "https://offers.tokenads.com/show?style=xml&client_xml" + "&" + sb;
				Log.d("==330==", "req = " + req);
				HttpGet g = new HttpGet(AppConfig.serverUrl(req));
				HttpEntity e;
				try
				{
					HttpResponse r = c.execute(g);
					StatusLine s = r.getStatusLine();
					Log.d("==330==", "statusLine = " + s);
					if (s.getStatusCode() != 200)
					{
						Logger.error("==330==", "status code is not 200, returning");
						return;
					}
					e = r.getEntity();
				}
				catch (IOException e1)
				{
					Log.e(TAG, "" + e1, e1);
					return;
				}
				if (e == null)
				{
					return;
				}
				try
				{
					String s = EntityUtils.toString(e, "UTF-8");
					Log.d("==330==", "s = " + s);
					
					if (s != null) parseOffers(s, offers);
				}
				finally
				{
					try
					{
						e.consumeContent();
					}
					catch (IOException e1)
					{
						Log.e(TAG, "" + e1, e1);
					}
				}
			}
			finally
			{
				c.getConnectionManager().shutdown();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "" + e, e);
		}
	}
	
	
	/**
	 * The tag stack links each TEXT event to its innermost open element. An Offer starts at
	 * <offer> and is added at </offer>, and text outside an offer is ignored.
	 */
	private void parseOffers(String s, List<Offer> offers)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(s));
			int eventType = xpp.getEventType();
			
			LinkedList<String> tagStack = new LinkedList<String>();
			Offer currentOffer = null;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_DOCUMENT)
				{
					Logger.debug("==330==", "START_DOCUMENT");
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					Logger.debug("==330==", "START_TAG " + xpp.getName());
					tagStack.addLast(xpp.getName());
					
					if ("offer".equals(xpp.getName()))
					{
						currentOffer = new Offer();
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					Logger.debug("==330==", "END_TAG " + xpp.getName());
					
					if ("offer".equals(xpp.getName()))
					{
						if (currentOffer != null)
						{
							offers.add(currentOffer);
						}
						
						currentOffer = null;
					}
					
					// Pops the name pushed by the matching START_TAG, so the stack stays balanced
					// in well-formed XML.
					tagStack.removeLast();
				}
				else if (eventType == XmlPullParser.TEXT)
				{
					Logger.debug("==330==", "TEXT " + xpp.getText());
					
					if (currentOffer != null)
					{
						if ("url".equals(tagStack.getLast()))
						{
							currentOffer.setLink(xpp.getText());
						}
						else if ("sub2".equals(tagStack.getLast()))
						{
							currentOffer.setRequiredAction(xpp.getText());
						}
						else if ("bin".equals(tagStack.getLast()))
						{
							currentOffer.setThumb(xpp.getText());
						}
						else if ("title".equals(tagStack.getLast()))
						{
							currentOffer.setTitle(xpp.getText());
						}
						else if ("tokens".equals(tagStack.getLast()))
						{
							// A non-numeric tokens value throws. The outer catch then ends
							// parsing: offers already added stay, and the current one is dropped.
							currentOffer.setPoints(Integer.parseInt(xpp.getText()));
						}
					}
				}
				
				eventType = xpp.next();
			}
			Logger.debug("==330==", "END_DOCUMENT");
		}
		catch (Exception e)
		{
			Logger.debug("==330==", "" + e, e);
		}
	}
	
	
	@Override
	public void startOffer(Offer offer)
	{
		super.startOffer(offer);
		
		// The link is the text of the offer's url element, set in parseOffers.
		Uri url = Uri.parse(offer.link);
		Intent i = new Intent(Intent.ACTION_VIEW, url);
		try
		{
			main.startActivity(i);
		}
		catch (Exception e)
		{
			Logger.error("==330==", "startOffer TokenAds", e);
		}
	}
	
	@Override
	protected int getPoints()
	{
		if(!isInTestMode())
			return super.getPoints();
		
		return getO7Points(getProviderID(), getUserID(), AdParams.TokenAds.testAppPackage);
	}
	
	@Override
	public void spendPoints(int points)
	{
		// Outside test mode, the base class spends. The cache is cleared in both modes, and only
		// test mode stores the result of spendO7Points in spent.
		if(!isInTestMode())
			super.spendPoints(points);
		
		clearCache();
		if(isInTestMode())
			spent = spendO7Points(points, getProviderID(), getUserID(), AdParams.TokenAds.testAppPackage);
	}
	
	// maps the SDK level to TokenAds' OS code, -1 when none applies
	private int getTokenAdsOsVersion()
	{
		int os = -1;
		
		// For example, SDK 19 gives 3 and SDK 22 gives 8. Below 11 it stays -1, so getOffers sends
		// no os parameter.
		if(Build.VERSION.SDK_INT < 11)
			os = -1;
		else if(Build.VERSION.SDK_INT < 14)
			os = 2;
		else if(Build.VERSION.SDK_INT < 21) 
			os = 3;
		else if(Build.VERSION.SDK_INT < 23) 
			os = 8;
		else
			os = 10;
		
		Logger.debug("TokenAdsOffers", "Using TokenAds OS mapping number: "+os);
		
		return os;
	}
	
	@Override
	public boolean usePointsDivisor()
	{
		return false;
	}
}
