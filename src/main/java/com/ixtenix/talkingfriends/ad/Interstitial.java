/*
 * Registers interstitial ad providers under string keys and forwards activity lifecycle events to
 * two helper managers created in the constructor. Each lifecycle override calls the base version
 * first and skips the managers when haveInterstitials is false. Only the first manager receives
 * start, stop and destroy; both receive onNewIntent.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.interstitials.AdmobInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ApplifierInterstitials;
import com.ixtenix.talkingfriends.ad.interstitials.ApplovinInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.FacebookInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.MillennialmediaInterstitial;

public class Interstitial extends BaseInterstitial {
    
    public ChartboostInterstitialManager cbManager;
    public LeadboltInterstitialManager lbManager;
    
    public Interstitial(BaseAdManager.AdManagerCallback adManagerCb) {
        super(adManagerCb);
        // Both managers are handed this instance and are created here, so they exist by the time
        // the lifecycle overrides use them.
        cbManager = new ChartboostInterstitialManager(this);
        lbManager = new LeadboltInterstitialManager(this);
    }
    
    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        
        // The base call always runs; the managers are reached only when haveInterstitials is true.
        if (!haveInterstitials) {
            return;
        }
        
        cbManager.onStart();
    }
    
    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
        
        if (!haveInterstitials) {
            return;
        }
        
        cbManager.onStop();
    }
    
    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        
        if (!haveInterstitials) {
            return;
        }
        
        cbManager.onDestroy();
    }
    
    @Override
    public void onNewIntent() {
        super.onNewIntent();
        
        if (!haveInterstitials) {
            return;
        }
        
        // This is the only event forwarded to the second manager.
        cbManager.onNewIntent();
        lbManager.onNewIntent();
    }
    
    @Override
    protected void setupProviders() {
        // Runs after the base providers are set up, then adds fourteen keys. Several keys share
        // one class and are told apart by a type argument; admob, adx, adx-2nd and adx-13plus are
        // one class in four modes.
        super.setupProviders();
        adProviders.put("admob", new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADMOB));
        adProviders.put("adx", new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADX));
        adProviders.put("adx-2nd", new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADX_2ND));
        adProviders.put("adx-13plus", new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADX_13PLUS));
        adProviders.put("chartboost", new ChartboostInterstitial(this));
        adProviders.put("facebook", new FacebookInterstitial(this));
        adProviders.put("leadbolt", new LeadboltInterstitial(this));
        adProviders.put("millenialmedia", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.MMEDIA));
        adProviders.put("millenialmedia-premium", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.MMEDIA_PREMIUM));
        adProviders.put("nexage", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.NEXAGE));
        adProviders.put("nexage-rtb", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.NEXAGE_RTB));
        // These two keys differ only by the boolean passed to the same class.
        adProviders.put("applovin", new ApplovinInterstitial(this, false));
        adProviders.put("applovin-13plus", new ApplovinInterstitial(this, true));
        adProviders.put("applifier", new ApplifierInterstitials(this));
    }
    
}
