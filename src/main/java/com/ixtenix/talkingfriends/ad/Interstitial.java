package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitialManager;

/**
 * Adds Chartboost and Leadbolt managers to BaseInterstitial and passes lifecycle calls to them
 * after the base handling.
 */
public class Interstitial extends BaseInterstitial {
    
    public ChartboostInterstitialManager cbManager;
    public LeadboltInterstitialManager lbManager;
    
    public Interstitial(BaseAdManager.AdManagerCallback adManagerCb) {
        super(adManagerCb);
        cbManager = new ChartboostInterstitialManager(this);
        lbManager = new LeadboltInterstitialManager(this);
    }
    
    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        
        // Without interstitials, the managers get no lifecycle calls.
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
        
        // Only onNewIntent reaches Leadbolt; the other lifecycle calls go to Chartboost alone.
        cbManager.onNewIntent();
        lbManager.onNewIntent();
    }
    
    @Override
    protected void setupProviders() {
        super.setupProviders();
    }
    
}
