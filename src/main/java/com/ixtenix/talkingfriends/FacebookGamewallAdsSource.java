/*
 * Loads a batch of Facebook native ads for a game wall and reports the outcome to one
 * FacebookGamewallListener. The constructor records the placement id; in test mode it also
 * registers a stored test-device hash and switches to a fixed placement id. requestNewAds starts a
 * load through a new NativeAdsManager with this object as its listener, and onAdsLoaded copies the
 * unique ads into a new list that getAds then returns. A static helper fetches an image from a URL
 * into a Drawable.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FacebookGamewallAdsSource implements NativeAdsManager.Listener
{
	private static final String TAG= "FacebookGamewallAdsSource";
	private String placementId;
	private NativeAdsManager manager;
	private List<NativeAd> nativeAds = new ArrayList<NativeAd>();
	private static final String DEVICE_ID_HASH_PREFS_KEY = "deviceIdHash";
	private static final String PREFS_NAME = "FBAdPrefs";

	public FacebookGamewallListener adsReceived;

	public FacebookGamewallAdsSource(Context context, String placementId)
	{
		this.placementId = placementId;

		if (isInTestMode())
		{
			String deviceIdHash = getTestID(context);
			if (deviceIdHash !=null)
			{
				AdSettings.addTestDevice(deviceIdHash);
			}
			// The fixed id replaces whatever id was passed in, so the id argument has no effect in
			// test mode.
			this.placementId = "YOUR_PLACEMENT_ID";
		}
	}

	public void setFacebookGamewallListener(FacebookGamewallListener listener)
	{
		adsReceived = listener;
	}

	public static String getTestID(Context context)
	{
		SharedPreferences prefs =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns null when no hash has been stored, in which case no test device is registered.
		return prefs.getString("deviceIdHash", null);
	}

	boolean isInTestMode()
	{
		// Reads the global ad manager callback, which must already be available when this object
		// is constructed.
		return AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
	}

	public void requestNewAds(Context context, int adsCount)
	{
		// A null id reports the failure straight to the listener, so the listener has to be set
		// before this call.
		if (placementId == null)
		{
			Logger.error(TAG, "Missing id for Bee7 Gamewall Facebook ads.", new Exception());
			adsReceived.onAdsFailed("Missing id for Bee7 Gamewall Facebook ads.");
		}
		else
		{
			// Each request replaces the previous manager, and its results arrive in onAdsLoaded or
			// onAdError.
			manager= new NativeAdsManager(context, placementId, adsCount);
			manager.setListener(this);
			manager.loadAds();
		}
	}

	public List<NativeAd> getAds()
	{
		return nativeAds;
	}


	@Override
	public void onAdsLoaded()
	{
		// A new list is built rather than the old one being cleared, so lists handed out earlier
		// by getAds keep their old contents.
		nativeAds = new ArrayList<NativeAd>();

		for(int i=0; i< manager.getUniqueNativeAdCount(); i++)
		{
			NativeAd nativeAd = manager.nextNativeAd();
			nativeAds.add(nativeAd);
		}

		if (adsReceived != null)
		{
			adsReceived.onAdsLoaded();
		}
	}

	@Override
	public void onAdError(AdError error)
	{
		Logger.error(TAG, "onAdError: " + error.getErrorMessage());


		if (adsReceived != null)
		{
			adsReceived.onAdsFailed(error.getErrorMessage());
		}
	}

	public static Drawable loadImageFromWeb(String url)
	{
		try
		{
			InputStream is = (InputStream) new URL(url).getContent();
			try
			{
				// Any failure while opening or decoding the stream gives null, and the stream is
				// closed either way.
				return Drawable.createFromStream(is, "src name");
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

}
