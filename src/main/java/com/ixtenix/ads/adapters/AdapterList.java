/*
 * Builds the fixed catalogue of ad adapters. getAdapters creates one empty HashSet and passes it,
 * with the caller's Context, to one register method per network. Each register method constructs
 * adapters from an id string and an O7AdType and adds them to that shared set, sometimes chaining
 * setFingerPrint, setNetworkName, enableIBAMode or enableMopubFirstMode onto the new adapter
 * first. The set is the only state these methods share, and the class keeps no static fields, so
 * every getAdapters call builds fresh instances. createS2SAdapter stands apart from the catalogue:
 * it builds one banner or full-page adapter on demand from two placement strings, or returns null.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Final and without fields; every member is static, so callers use it without creating an
 * instance.
 */
public final class AdapterList {

    /**
     * Calls seventeen register methods in sequence on one new set and returns it, so the caller
     * owns a mutable set that later calls never see or change.
     */
    public static Set<BaseAdapter> getAdapters(Context context) {
        // A HashSet does not keep insertion order, so the order of the register calls below only
        // decides the order in which constructors run, not the order adapters come out when
        // iterated. Whether two adapters with equal id and type collapse into one entry depends on
        // BaseAdapter's equals and hashCode.
        Set<BaseAdapter> adapterList = new HashSet<BaseAdapter>();
        registerAdmobAdapters(context, adapterList);
        registerAdxAdapters(context, adapterList);
        registerInmobiAdapters(context, adapterList);
        registerFacebookAdapters(context, adapterList);
        registerVungleAdapters(context, adapterList);
        registerSupersonicAdapters(context, adapterList);
        registerSmaatoAdapters(context, adapterList);
        registerMopubAdapters(context, adapterList);
        registerApplovinAdapters(context, adapterList);
        registerMillennialmediaAdapters(context, adapterList);
        registerApplifierAdapters(context, adapterList);
        registerIqzoneAdapters(context, adapterList);
        registerChartboostAdapters(context, adapterList);
        registerMobvistaAdapters(context, adapterList);
        registerBee7Adapters(context, adapterList);
        registerLeadboltAdapters(context, adapterList);
        registerO7Adapters(context, adapterList);

        return adapterList;
    }

    /**
     * Registered last. One banner under "o7offline" with fingerprint 5, plus NoBannerBannerAdapter
     * as BANNER and NoRewardedAdapter as REWARDED. NoBannerBannerAdapter is the only banner in
     * this file added without a setFingerPrint call.
     */
    private static void registerO7Adapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // O7OFFLINE
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new O7OfflineBannerAdapter(
                        context, "o7offline", O7AdType.BANNER)
                .setFingerPrint(5));


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // NO BANNER
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new NoBannerBannerAdapter(context, "NoBanner", O7AdType.BANNER));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // NO CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new NoRewardedAdapter(context, "NoClips", O7AdType.REWARDED));

    }

    /**
     * Two adapters of different classes and types, "leadbolt" as INTERSTITIAL and "LeadboltClips"
     * as REWARDED; neither chains any configuration call, so both keep whatever defaults their
     * constructors set.
     */
    private static void registerLeadboltAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // LEADBOLT INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new LeadboltNonRewardedAdapter(
                context, "leadbolt", O7AdType.INTERSTITIAL));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // LEADBOLT CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new LeadboltRewardedAdapter(
                        context, "LeadboltClips", O7AdType.REWARDED));
    }

    /**
     * Both entries share class, context and type and differ only in id and the final boolean:
     * false for "Bee7Clips", true for "Bee7Clips-2nd". A third entry would need its own id and a
     * flag value the constructor accepts.
     */
    private static void registerBee7Adapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // BEE7 CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new Bee7RewardedAdapter(
                context, "Bee7Clips", O7AdType.REWARDED, false));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // BEE7 CLIPS - 2ND
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new Bee7RewardedAdapter(
                context, "Bee7Clips-2nd", O7AdType.REWARDED, true));
    }

    /**
     * The banner and the plain interstitial share the id "mobvista" and are told apart only by
     * class and O7AdType. The video interstitial has the same type as the plain one and differs
     * from it by class and the id "mobvista-video". MobvistaNativeBannerAdapter is registered as
     * BANNER, not NATIVE_AD, and carries fingerprint 65.
     */
    private static void registerMobvistaAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MOBVISTA BANNERS - (NATIVE)
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new MobvistaNativeBannerAdapter(
                context, "mobvista", O7AdType.BANNER)
                .setFingerPrint(65));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MOBVISTA INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new MobvistaInterstitialAdapter(
                context, "mobvista", O7AdType.INTERSTITIAL));


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MOBVISTA VIDEO INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new MobvistaNonRewardedAdapter(
                context, "mobvista-video", O7AdType.INTERSTITIAL));


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MOBVISTA CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new MobvistaRewardedAdapter(
                context, "mobvistaclips", O7AdType.REWARDED));
    }

    /**
     * One interstitial and one rewarded entry with different ids and no chained configuration;
     * there is no "-2nd" variant for this network.
     */
    private static void registerChartboostAdapters(Context context, Set<BaseAdapter> set) {
         ///////////////////////////////////////////////////////////////////////////////////////////////
        // CHARTBOOST INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new ChartboostNonRewardedAdapter(
                context, "chartboost", O7AdType.INTERSTITIAL));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // CHARTBOOST CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new ChartboostRewardedAdapter(
                context, "ChartboostClips", O7AdType.REWARDED));

    }

    /**
     * Banner, interstitial and rewarded each get a main entry and a "-2nd" entry built from the
     * same class. The banner pair is separated by fingerprints 31 and 32. The native adapter
     * reuses the plain id "iqzone" with type NATIVE_AD and has no second entry.
     */
    private static void registerIqzoneAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // IQZONE BANNERS - MAIN
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new IQZoneBannerAdapter(
                context, "iqzone", O7AdType.BANNER)
                .setFingerPrint(31));
        // Same class and type as the entry above; only the id and the fingerprint differ.
        set.add(new IQZoneBannerAdapter(
                context, "iqzone-2nd", O7AdType.BANNER)
                .setFingerPrint(32));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // IQZONE INTERSTITIALS - MAIN
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new IQZoneNonRewardedAdapter(
                context, "iqzone", O7AdType.INTERSTITIAL));
        // Second interstitial with the same class; unlike the banners, interstitials take no
        // fingerprint.
        set.add(new IQZoneNonRewardedAdapter(
                context, "iqzone-2nd", O7AdType.INTERSTITIAL));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // IQZONE CLIPS - MAIN
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new IQZoneRewardedAdapter(
                context, "IqzoneClips", O7AdType.REWARDED));
        // The rewarded ids use "IqzoneClips" rather than the lower-case "iqzone" used for the
        // other formats.
        set.add(new IQZoneRewardedAdapter(
                context, "IqzoneClips-2nd", O7AdType.REWARDED));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // IQZONE NATIVE
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new IQZoneNativeAdapter(context,
                "iqzone", O7AdType.NATIVE_AD));
    }

    /**
     * Interstitial and rewarded each have a main and a "-2nd" entry; nothing is chained onto any
     * of the four constructors.
     */
    private static void registerApplifierAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // APPLIFIER INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new ApplifierNonRewardedAdapter(
                context, "applifier", O7AdType.INTERSTITIAL));
        // Differs from the entry above only by its "-2nd" id.
        set.add(new ApplifierNonRewardedAdapter(
                context, "applifier-2nd", O7AdType.INTERSTITIAL));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // APPLIFIER CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new ApplifierRewardedAdapter(
                context, "ApplifierClips", O7AdType.REWARDED));
        set.add(new ApplifierRewardedAdapter(
                context, "ApplifierClips-2nd", O7AdType.REWARDED));
    }

    /**
     * Each of the four ids is registered twice, once as a banner and once as an interstitial. Each
     * adapter passes a constant from its own class's MMType, MillennialMediaBannerAdapter.MMType
     * or MillennialMediaNonRewardedAdapter.MMType, so these are separate enums, and a new variant
     * needs a constant in whichever enum its adapter uses.
     */
    private static void registerMillennialmediaAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MILLENNIALMEDIA BANNERS - MAIN
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new MillennialMediaBannerAdapter(
                context, "MillenialMedia",
                O7AdType.BANNER, MillennialMediaBannerAdapter.MMType.MMEDIA)
                .setFingerPrint(3));
         // Premium banner variant; the four banners in this method carry fingerprints 3, 4, 10 and
         // 11.
         set.add(new MillennialMediaBannerAdapter(
                        context, "MillenialMedia-premium",
                        O7AdType.BANNER, MillennialMediaBannerAdapter.MMType.MMEDIA_PREMIUM)
                        .setFingerPrint(4));
        // Same class as the first two banners; only the id, the MMType constant NEXAGE and
        // fingerprint 10 set it apart.
        set.add(
                new MillennialMediaBannerAdapter(
                context, "nexage",
                O7AdType.BANNER, MillennialMediaBannerAdapter.MMType.NEXAGE)
                .setFingerPrint(10));

         // Kept apart from the plain nexage banner by the id "nexage-rtb", the constant NEXAGE_RTB
         // and fingerprint 11.
         set.add(
                         new MillennialMediaBannerAdapter(
                                 context, "nexage-rtb",
                                 O7AdType.BANNER, MillennialMediaBannerAdapter.MMType.NEXAGE_RTB)
                                 .setFingerPrint(11));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MILLENNIALMEDIA INTERSTITIALS - MAIN
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(
                new MillennialMediaNonRewardedAdapter(
                        context, "MillenialMedia",
                        O7AdType.INTERSTITIAL, MillennialMediaNonRewardedAdapter.MMType.MMEDIA));
        // The interstitials reuse the banner ids one for one and take no fingerprint; the MMType
        // constant passed in must come from MillennialMediaNonRewardedAdapter.
        set.add(
                new MillennialMediaNonRewardedAdapter(
                        context, "MillenialMedia-premium",
                        O7AdType.INTERSTITIAL, MillennialMediaNonRewardedAdapter.MMType.MMEDIA_PREMIUM));
        // Interstitial counterpart of the "nexage" banner above, using the NEXAGE constant from
        // the non-rewarded adapter's enum.
        set.add(
                new MillennialMediaNonRewardedAdapter(
                        context, "nexage",
                        O7AdType.INTERSTITIAL, MillennialMediaNonRewardedAdapter.MMType.NEXAGE));

        // Interstitial counterpart of the "nexage-rtb" banner above.
        set.add(
                new MillennialMediaNonRewardedAdapter(
                        context, "nexage-rtb",
                        O7AdType.INTERSTITIAL, MillennialMediaNonRewardedAdapter.MMType.NEXAGE_RTB));
    }

    /**
     * Banners carry fingerprints 73 and 74. Only the "-13plus" interstitial and rewarded entries
     * call enableIBAMode, and no banner here has a "-13plus" entry.
     */
    private static void registerApplovinAdapters(Context context, Set<BaseAdapter> set) {
         ///////////////////////////////////////////////////////////////////////////////////////////////
        // APPLOVIN BANNERS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new ApplovinBannerAdapter(
                context, "applovin", O7AdType.BANNER)
                .setFingerPrint(73));
        // Second banner, told apart from the first by id and fingerprint 74.
        set.add(new ApplovinBannerAdapter(
                context, "applovin-2nd", O7AdType.BANNER)
                .setFingerPrint(74));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // APPLOVIN INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new ApplovinNonRewardedAdapter(
                context, "applovin", O7AdType.INTERSTITIAL));
        // Plain second interstitial with no chained call.
        set.add(new ApplovinNonRewardedAdapter(
                context, "applovin-2nd", O7AdType.INTERSTITIAL));
        // enableIBAMode is chained onto the constructor, so the set receives whatever
        // enableIBAMode returns. That return value must stay assignable to BaseAdapter for this
        // line to compile.
        set.add(new ApplovinNonRewardedAdapter(
                context, "applovin-13plus", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.APPLOVIN));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // APPLOVIN CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new ApplovinRewardedAdapter(
                context, "ApplovinClips", O7AdType.REWARDED));
        // Plain second rewarded entry.
        set.add(new ApplovinRewardedAdapter(
                context, "ApplovinClips-2nd", O7AdType.REWARDED));
        // Rewarded counterpart of "applovin-13plus", configured with the same network constant.
        set.add(new ApplovinRewardedAdapter(
                        context, "ApplovinClips-13plus", O7AdType.REWARDED)
                        .enableIBAMode(AdNetworkName.APPLOVIN));
    }

    /**
     * Five interstitial ids, three rewarded ids and three banners. enableIBAMode(MOPUB) is called
     * only for the "-twitter" ids and "MopubClips-13plus". enableMopubFirstMode is applied only to
     * the "mopub-first" banner; the "mopub-first" interstitial and "MopubClips-first" rewarded
     * entries are built without it.
     */
    private static void registerMopubAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MOPUB INTERSTITIALS - MAIN
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new MoPubNonRewardedAdapter(
                context, "mopub", O7AdType.INTERSTITIAL));
        // The "mopub-first" interstitial is built without any chained call, unlike the banner of
        // the same id below.
        set.add(new MoPubNonRewardedAdapter(
                context, "mopub-first", O7AdType.INTERSTITIAL));
        // Same class and type as the other interstitials here; the id alone separates this video
        // entry from "mopub".
        set.add(new MoPubNonRewardedAdapter(
                context, "mopub-video", O7AdType.INTERSTITIAL));
        // The two "-twitter" interstitials are the only interstitials in this method that call
        // enableIBAMode.
        set.add(new MoPubNonRewardedAdapter(
                context, "mopub-twitter", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.MOPUB));
        // Video twin of "mopub-twitter" with the same IBA setting.
        set.add(new MoPubNonRewardedAdapter(
                context, "mopub-twitter-video", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.MOPUB));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MOPUB CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new MoPubRewardedAdapter(
                context, "MopubClips", O7AdType.REWARDED));
        // The only rewarded entry here configured with enableIBAMode.
        set.add(new MoPubRewardedAdapter(
                context, "MopubClips-13plus", O7AdType.REWARDED)
                .enableIBAMode(AdNetworkName.MOPUB));
        // Built with no chained call, like the "mopub-first" interstitial.
        set.add(new MoPubRewardedAdapter(
                context, "MopubClips-first", O7AdType.REWARDED));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // MOPUB BANNERS - MAIN
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new MoPubBannerAdapter(
                        context, "mopub", O7AdType.BANNER)
                        .setFingerPrint(9));

        // Chained as setFingerPrint then enableIBAMode, so the value setFingerPrint returns must
        // offer enableIBAMode, which the compiler checks.
        set.add(new MoPubBannerAdapter(
                context, "mopub-twitter", O7AdType.BANNER)
                .setFingerPrint(29)
                .enableIBAMode(AdNetworkName.MOPUB));

        // Calls enableMopubFirstMode before setFingerPrint, so its return type must offer
        // setFingerPrint. This is the only use of enableMopubFirstMode in the file, and it carries
        // fingerprint 62.
        set.add(new MoPubBannerAdapter(
                context, "mopub-first", O7AdType.BANNER)
                .enableMopubFirstMode().setFingerPrint(62));
    }

    /**
     * All three formats follow one pattern: a plain id, a "-2nd" id, and a "-13plus" id that calls
     * enableIBAMode(SMAATO). Banner fingerprints are 52, 60 and 61.
     */
    private static void registerSmaatoAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // SMAATO INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new SmaatoNonRewardedAdapter(
                context, "smaato", O7AdType.INTERSTITIAL));
        // Plain second interstitial with no chained call.
        set.add(new SmaatoNonRewardedAdapter(
                context, "smaato-2nd", O7AdType.INTERSTITIAL));
        // The "-13plus" interstitial is the only interstitial here that calls enableIBAMode.
        set.add(new SmaatoNonRewardedAdapter(
                context, "smaato-13plus", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.SMAATO));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // SMAATO CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new SmaatoRewardedAdapter(
                context, "SmaatoClips", O7AdType.REWARDED));
        // Plain second rewarded entry.
        set.add(new SmaatoRewardedAdapter(
                context, "SmaatoClips-2nd", O7AdType.REWARDED));
        // Rewarded "-13plus" entry with the same IBA call as the interstitial one.
        set.add(new SmaatoRewardedAdapter(
                context, "SmaatoClips-13plus", O7AdType.REWARDED)
                .enableIBAMode(AdNetworkName.SMAATO));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // SMAATO BANNERS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new SmaatoBannerAdapter(
                context, "smaato", O7AdType.BANNER)
                .setFingerPrint(52));
        // Second banner, fingerprint 60.
        set.add(new SmaatoBannerAdapter(
                context, "smaato-2nd", O7AdType.BANNER)
                .setFingerPrint(60));
        // The one banner here that both takes a fingerprint (61) and enables IBA mode, in that
        // order.
        set.add(new SmaatoBannerAdapter(
                        context, "smaato-13plus", O7AdType.BANNER)
                        .setFingerPrint(61)
                        .enableIBAMode(AdNetworkName.SMAATO));

    }

    /**
     * Every Facebook adapter, including the plain ids, is registered with enableIBAMode(FACEBOOK),
     * and there are no "-13plus" ids. Each of the four formats has a main and a "-2nd" entry, and
     * the banners carry fingerprints 12 and 71.
     */
    private static void registerFacebookAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // FACEBOOK BANNERS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new FacebookBannerAdapter(
                context, "facebook", O7AdType.BANNER)
                .setFingerPrint(12)
                .enableIBAMode(AdNetworkName.FACEBOOK));
        // Same chain as the first banner; only the id and fingerprint 71 differ.
        set.add(new FacebookBannerAdapter(
                context, "facebook-2nd", O7AdType.BANNER)
                .setFingerPrint(71)
                .enableIBAMode(AdNetworkName.FACEBOOK));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // FACEBOOK INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new FacebookNonRewardedAdapter(
                context, "facebook", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.FACEBOOK));
        // Interstitial "-2nd" entry, also with IBA mode enabled.
        set.add(new FacebookNonRewardedAdapter(
                context, "facebook-2nd", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.FACEBOOK));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // FACEBOOK CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new FacebookRewardedAdapter(
                context, "FacebookClips", O7AdType.REWARDED)
                .enableIBAMode(AdNetworkName.FACEBOOK));
        // Rewarded "-2nd" entry, configured like the main one.
        set.add(new FacebookRewardedAdapter(
                context, "FacebookClips-2nd", O7AdType.REWARDED)
                .enableIBAMode(AdNetworkName.FACEBOOK));


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // FACEBOOK NATIVE
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new FacebookNativeAdapter( context,
                "facebook", O7AdType.NATIVE_AD)
                .enableIBAMode(AdNetworkName.FACEBOOK));
        // Second native entry; native adapters take no fingerprint.
        set.add(new FacebookNativeAdapter( context,
                "facebook-2nd", O7AdType.NATIVE_AD)
                .enableIBAMode(AdNetworkName.FACEBOOK));
    }

	/**
	 * Banner ids use mixed case ("InMobi", "InMobi-13plus") while interstitial ids are lower case
	 * ("inmobi", "inmobi-13plus"), so any case-sensitive comparison treats them as different
	 * strings. Rewarded has three entries, banner and interstitial two each, and each "-13plus"
	 * entry calls enableIBAMode(INMOBI).
	 */
	private static void registerInmobiAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // INMOBI BANNERS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new InMobiBannerAdapter(
                context, "InMobi", O7AdType.BANNER)
                .setFingerPrint(2));
        // The "-13plus" banner takes fingerprint 35 and then enables IBA mode.
        set.add(new InMobiBannerAdapter(
                context, "InMobi-13plus", O7AdType.BANNER)
                .setFingerPrint(35)
                .enableIBAMode(AdNetworkName.INMOBI));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // INMOBI INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new InMobiNonRewardedAdapter(
                context, "inmobi", O7AdType.INTERSTITIAL));
        // Interstitial "-13plus" entry; there is no "-2nd" interstitial for this network.
        set.add(new InMobiNonRewardedAdapter(
                context, "inmobi-13plus", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.INMOBI));


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // INMOBI CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new InMobiRewardedAdapter(
                context, "InmobiClips", O7AdType.REWARDED));
        // Plain second rewarded entry, without IBA mode.
        set.add(new InMobiRewardedAdapter(
                context, "InmobiClips-2nd", O7AdType.REWARDED));
        // Rewarded "-13plus" entry, the third rewarded adapter in this method.
        set.add(new InMobiRewardedAdapter(
                context, "InmobiClips-13plus", O7AdType.REWARDED)
                .enableIBAMode(AdNetworkName.INMOBI));
    }

    /**
     * Registered first. Plain and "-2nd" entries call setNetworkName(ADMOB), while every "-13plus"
     * entry calls enableIBAMode(ADMOB) instead, and no entry calls both. Banners use fingerprints
     * 1, 69 and 70. The first banner id is spelled "adMob", whereas the interstitial and native
     * ids use "admob".
     */
    private static void registerAdmobAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // ADMOB BANNERS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new AdmobBannerAdapter(
                context, "adMob", O7AdType.BANNER)
                .setFingerPrint(1)
                .setNetworkName(AdNetworkName.ADMOB));
        // Takes enableIBAMode in place of setNetworkName, like every "-13plus" entry in this
        // method.
        set.add(new AdmobBannerAdapter(
                context, "admob-13plus", O7AdType.BANNER)
                .setFingerPrint(69)
                .enableIBAMode(AdNetworkName.ADMOB));
        // Returns to setNetworkName; fingerprint 70.
        set.add(new AdmobBannerAdapter(
                context, "admob-2nd", O7AdType.BANNER)
                .setFingerPrint(70)
                .setNetworkName(AdNetworkName.ADMOB));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // ADMOB INTERSTITIALS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new AdmobNonRewardedAdapter(
                context, "admob", O7AdType.INTERSTITIAL)
                .setNetworkName(AdNetworkName.ADMOB));
        // Interstitial "-13plus" entry, using enableIBAMode and no setNetworkName.
        set.add(new AdmobNonRewardedAdapter(
                context, "admob-13plus", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.ADMOB));
        // Plain second interstitial, named with setNetworkName.
        set.add(new AdmobNonRewardedAdapter(
                context, "admob-2nd", O7AdType.INTERSTITIAL)
                .setNetworkName(AdNetworkName.ADMOB));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // ADMOB CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new AdmobRewardedAdapter(
                context, "AdMobClips", O7AdType.REWARDED)
                .setNetworkName(AdNetworkName.ADMOB));
        // Rewarded "-2nd" entry with setNetworkName, matching the main rewarded entry.
        set.add(new AdmobRewardedAdapter(
                context, "AdMobClips-2nd", O7AdType.REWARDED)
                .setNetworkName(AdNetworkName.ADMOB));
        // Rewarded "-13plus" entry with IBA mode.
        set.add(new AdmobRewardedAdapter(
                context, "AdMobClips-13plus", O7AdType.REWARDED)
                .enableIBAMode(AdNetworkName.ADMOB));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // ADMOB NATIVE
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new AdmobNativeAdapter(
                context, "admob", O7AdType.NATIVE_AD)
                .setNetworkName(AdNetworkName.ADMOB));
        // Native "-2nd" entry with setNetworkName.
        set.add(new AdmobNativeAdapter(
                context, "admob-2nd", O7AdType.NATIVE_AD)
                .setNetworkName(AdNetworkName.ADMOB));
        // Native "-13plus" entry, following the same enableIBAMode pattern as the other formats.
        set.add(new AdmobNativeAdapter(
                context, "admob-13plus", O7AdType.NATIVE_AD)
                .enableIBAMode(AdNetworkName.ADMOB));
    }

    /**
     * Follows the same pattern as the admob registrations: plain and "-2nd" ids call
     * setNetworkName(ADX), the "-13plus" id calls enableIBAMode(ADX). Banners carry fingerprints
     * 13, 36 and 44. Only banners and interstitials are registered.
     */
    private static void registerAdxAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // ADX BANNERS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new AdxBannerAdapter(
                context, "adx", O7AdType.BANNER)
                .setFingerPrint(13)
                .setNetworkName(AdNetworkName.ADX));
        // Second banner, fingerprint 36.
        set.add(new AdxBannerAdapter(
                context, "adx-2nd", O7AdType.BANNER)
                .setFingerPrint(36)
                .setNetworkName(AdNetworkName.ADX));
        // "-13plus" banner with fingerprint 44 and IBA mode.
        set.add(new AdxBannerAdapter(context,
                "adx-13plus", O7AdType.BANNER)
                .setFingerPrint(44)
                .enableIBAMode(AdNetworkName.ADX));


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // ADX INTER
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new AdxNonRewardedAdapter(
                context, "adx", O7AdType.INTERSTITIAL)
                .setNetworkName(AdNetworkName.ADX));

        // Second interstitial, named with setNetworkName.
        set.add(new AdxNonRewardedAdapter(
                context, "adx-2nd", O7AdType.INTERSTITIAL)
                .setNetworkName(AdNetworkName.ADX));

        // "-13plus" interstitial with IBA mode and no setNetworkName.
        set.add(new AdxNonRewardedAdapter(
                context, "adx-13plus", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.ADX));
    }

    /**
     * A single class, VungleAdapter, serves both interstitial and rewarded entries; apart from the
     * id, the O7AdType passed in is what separates the two roles.
     */
    private static void registerVungleAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // VUNGLE INTER AND CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new VungleAdapter(
                context, "vungle", O7AdType.INTERSTITIAL));
        // Second interstitial entry, same class and type as "vungle".
        set.add(new VungleAdapter(
                context, "vungle-2nd", O7AdType.INTERSTITIAL));
        // The same class registered as REWARDED under a "Clips" id.
        set.add(new VungleAdapter(
                context, "VungleClips", O7AdType.REWARDED));
        // Second rewarded entry.
        set.add(new VungleAdapter(
                context, "VungleClips-2nd", O7AdType.REWARDED));
    }

    /**
     * Interstitial and rewarded each have a main and a "-2nd" entry, all without chained
     * configuration.
     */
    private static void registerSupersonicAdapters(Context context, Set<BaseAdapter> set) {
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // SUPERSONIC INTERSTITIAL
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new SupersonicNonRewardedAdapter(
                context, "supersonic", O7AdType.INTERSTITIAL));
        // Second interstitial entry.
        set.add(new SupersonicNonRewardedAdapter(
                context, "supersonic-2nd", O7AdType.INTERSTITIAL));

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // SUPERSONIC CLIPS
        ///////////////////////////////////////////////////////////////////////////////////////////////
        set.add(new SupersonicRewardedAdapter(
                context, "SupersonicClips", O7AdType.REWARDED));
        // Second rewarded entry.
        set.add(new SupersonicRewardedAdapter(
                context, "SupersonicClips-2nd", O7AdType.REWARDED));
    }

    /**
     * Builds one adapter on demand and never touches the catalogue. Both placement strings must be
     * non-null, or the method returns null, which callers must handle. BANNER maps to
     * S2SBannerAdapter, and every other O7AdType, including a null type, falls through to
     * S2SFullpageAdapter. For example, REWARDED with both placements set yields an
     * S2SFullpageAdapter.
     */
    public static BaseAdapter createS2SAdapter(
            Context context, Handler handler, BaseConfig baseConfig, DeviceSizeProvider
            deviceSizeProvider, String appPlacement, String s2sPlacement, O7AdType type) {
        if (appPlacement != null && s2sPlacement != null) {
            // appPlacement takes the adapter-id position used by the catalogue constructors;
            // handler, s2sPlacement, baseConfig and deviceSizeProvider are passed in the same
            // order to both classes.
            return type == O7AdType.BANNER ?
                    new S2SBannerAdapter(context, appPlacement, type, handler,
                            s2sPlacement, baseConfig, deviceSizeProvider)
                    : new S2SFullpageAdapter(context, appPlacement, type, handler,
                    s2sPlacement, baseConfig, deviceSizeProvider);
        }

        else return null;

    }
}
