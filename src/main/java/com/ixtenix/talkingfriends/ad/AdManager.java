/*
 * Extends BaseAdManager with banner providers for a fixed set of ad networks. A static initializer
 * appends those network names to availableProviders when the class loads. registerProviders first
 * lets the base class register its own providers, then builds one list per network and stores it
 * in registeredProviders under the network name lowercased with Locale.US. A 728-wide provider is
 * added ahead of the 320-wide one only when getAdWidthLP() is at least 728. The nexage,
 * nexage-rtb, MillenialMedia and MillenialMedia-premium lists are registered only when
 * MMAdProvider.isMillennialMediaSupported() returns true.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.SmaatoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdManager extends BaseAdManager {

	/**
	 * These names are mixed case, but registerProviders stores the map keys lowercased, so any
	 * lookup must lowercase the name first.
	 */
	private static String[] googleProviders = { "adMob", "InMobi",
			"InMobi-13plus", "MillenialMedia", "MillenialMedia-premium",
			"mopub", "mopub-twitter", "nexage", "nexage-rtb", "facebook", "adx",
			"adx-2nd", "adx-13plus", "iqzone", "smaato", "smaato-13plus", "smaato-2nd" };

	private static String[] cdnProviders = { "jinke" };

	static {
		// Runs once per class load and appends these names after the entries already in
		// availableProviders.
		availableProviders = Util
				.concatArray(availableProviders, googleProviders);
	}

	private static final String TAG = "AdManagerGoogle";

	public AdManager(BaseAdManager.AdManagerCallback managerCallback, int adWidthLP,
			int adHeightLP) {
		super(managerCallback, adWidthLP, adHeightLP);
	}

	@Override
	void registerProviders() {
		// The base class registers first, so a put below that reuses one of its keys replaces the
		// base list.
		super.registerProviders();

		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			// With an adWidthLP of 800, the list is [728, 320]; with 480, it holds only the 320
			// provider, which always comes last.
			if (getAdWidthLP() >= 728)
				l.add(new AmAdProvider(this, 728, 0));
			l.add(new AmAdProvider(this, 320, 0));

			registeredProviders.put("adMob".toLowerCase(Locale.US), l);
		}
		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new AmAdProvider(this, 728, 1));
			l.add(new AmAdProvider(this, 320, 1));

			registeredProviders.put("adx".toLowerCase(Locale.US), l);
		}
		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new AmAdProvider(this, 728, 2));
			l.add(new AmAdProvider(this, 320, 2));

			registeredProviders.put("adx-2nd".toLowerCase(Locale.US), l);
		}
		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new AmAdProvider(this, 728, 3));
			l.add(new AmAdProvider(this, 320, 3));

			registeredProviders.put("adx-13plus".toLowerCase(Locale.US), l);
		}
		// When this check fails, none of the four keys is put into the map, yet their names were
		// already added to availableProviders.
		if (MMAdProvider.isMillennialMediaSupported()) {
			{
				List<AdProvider> l = new ArrayList<AdProvider>();
				if (getAdWidthLP() >= 728)
					l.add(new MMAdProvider(this, 728,
							MMAdProvider.MMType.NEXAGE));
				l.add(new MMAdProvider(this, 320, MMAdProvider.MMType.NEXAGE));

				registeredProviders.put("nexage".toLowerCase(Locale.US), l);
			}
			{
				List<AdProvider> l = new ArrayList<AdProvider>();
				if (getAdWidthLP() >= 728)
					l.add(new MMAdProvider(this, 728,
							MMAdProvider.MMType.NEXAGE_RTB));
				l.add(new MMAdProvider(this, 320, MMAdProvider.MMType.NEXAGE_RTB));

				registeredProviders.put("nexage-rtb".toLowerCase(Locale.US), l);
			}
			{
				List<AdProvider> l = new ArrayList<AdProvider>();
				if (getAdWidthLP() >= 728)
					l.add(new MMAdProvider(this, 728,
							MMAdProvider.MMType.MMEDIA));
				l.add(new MMAdProvider(this, 320, MMAdProvider.MMType.MMEDIA));

				registeredProviders
						.put("MillenialMedia".toLowerCase(Locale.US), l);
			}
			{
				List<AdProvider> l = new ArrayList<AdProvider>();
				if (getAdWidthLP() >= 728)
					l.add(new MMAdProvider(this, 728,
							MMAdProvider.MMType.MMEDIA_PREMIUM));
				l.add(new MMAdProvider(this, 320,
						MMAdProvider.MMType.MMEDIA_PREMIUM));

				registeredProviders.put("MillenialMedia-premium"
						.toLowerCase(Locale.US), l);
			}
		}

		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			// InMobi has only a 320-wide provider at any width; the boolean is false here and true
			// for the InMobi-13plus key.
			l.add(new InMobiAdProvider(this, 320, false));

			registeredProviders.put("InMobi".toLowerCase(Locale.US), l);
		}

		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			l.add(new InMobiAdProvider(this, 320, true));

			registeredProviders.put("InMobi-13plus".toLowerCase(Locale.US), l);
		}

		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new MoPubAdProvider(this, 728));
			l.add(new MoPubAdProvider(this, 320));

			registeredProviders.put("mopub".toLowerCase(Locale.US), l);
		}
		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new MoPubAdProvider(this, 728, true));
			l.add(new MoPubAdProvider(this, 320, true));

			registeredProviders.put("mopub-twitter".toLowerCase(Locale.US), l);
		}
		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new FBAdProvider(this, 728, 0));
			l.add(new FBAdProvider(this, 320, 0));

			registeredProviders.put("facebook".toLowerCase(Locale.US), l);
		}

		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new IQzoneAdProvider(this, 728));
			l.add(new IQzoneAdProvider(this, 320));

			registeredProviders.put("iqzone".toLowerCase(Locale.US), l);
		}

		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			// The three Smaato keys differ only in the SmaatoManager constant passed to each
			// provider.
			if (getAdWidthLP() >= 728)
				l.add(new SmaatoAdProvider(this, 728,
						SmaatoManager.SMAATO));
			l.add(new SmaatoAdProvider(this, 320,
					SmaatoManager.SMAATO));

			registeredProviders.put("smaato".toLowerCase(Locale.US), l);
		}

		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new SmaatoAdProvider(this, 728,
						SmaatoManager.SMAATO_13PLUS));
			l.add(new SmaatoAdProvider(this, 320,
					SmaatoManager.SMAATO_13PLUS));

			registeredProviders.put("smaato-13plus".toLowerCase(Locale.US), l);
		}

		{
			List<AdProvider> l = new ArrayList<AdProvider>();
			if (getAdWidthLP() >= 728)
				l.add(new SmaatoAdProvider(this, 728,
						SmaatoManager.SMAATO_2ND));
			l.add(new SmaatoAdProvider(this, 320,
					SmaatoManager.SMAATO_2ND));

			registeredProviders.put("smaato-2nd".toLowerCase(Locale.US), l);
		}
	}
}
