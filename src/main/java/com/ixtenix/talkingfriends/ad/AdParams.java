package com.ixtenix.talkingfriends.ad;

/**
 * Ids of the ad networks the old ad managers use, grouped per network. The app sets them at start
 * (they are mutable statics); a null id disables the network unless the grid gives one.
 */
public interface AdParams {

    class AdMob {
        public static String licenceKey;
        public static String adXBannerID;
        public static String adX_2nd_BannerID;
        public static String adXBannerId13Plus;
        public static String interstitialLicenceKey;
        public static String adXInterstitialID;
        public static String adX_2nd_InterstitialID;
        public static String adXInterstitialId13Plus;
        public static String prerollVideoUrl;
        public static String testPrerollVideoUrl;
    }

    class Applifier {
        public static String appID;
    }

    class ChartBoost {
        public static String appID;
        public static String appSignature;
        public static String testAppID;
        public static String testAppSignature;
    }

    class FBAds {
        public static String bannerID;
        public static String interstitialID;
        public static String rewardedVideoID;
    }

    class IGAWorks {
        public static String mediaKey;
        public static String country;
        public static String language;
    }

    class LeadBolt {
        public static String appID;
        public static String testAppID;
        public static String interstitialPosition;
        /** Never null: module callbacks are routed by comparing their position with it. */
        public static String videoPosition = "";
    }

    class MillennialMedia {
        public static String licenceKey;
        public static String licenceKeyPremium;
        public static String testBannerID;
        public static String interstitialID;
        public static String interstitialIDPremium;
        public static String testInterstitialID;
    }

    class Nexage {
        public static String DCN;
        public static String headerPosition;
        public static String headerRTBPosition;
        public static String interstitialPosition;
        public static String interstitialRTBPosition;
    }

    class O7Offline {
        /** Drawables the offline banner cycles through; none means it never shows. */
        public static int[] bgndRes = new int[0];
    }

    class SponsorPay {
        public static String appID;
        public static String testAppID;
        public static String apiKey;
        public static String testApiKey;
    }

    class TNKFactory {
        public static String pid;
        public static String testPid;
        public static String testAppPackage;
    }

    class TokenAds {
        public static String appID;
        public static String testAppID;
        public static String testAppPackage;
    }
}
