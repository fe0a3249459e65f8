/*
 * Serves banner ads from the Google Mobile Ads SDK for one of four unit types: an ordinary type
 * and three exchange variants, one of which is limited to users who passed the 13+ age gate. setup
 * builds the AdView on the UI thread while the calling thread blocks on a lock condition.
 * requestFreshAd reuses that lock and view, so it must come after setup. It posts a load to the UI
 * thread and waits for the listener callbacks, which record the time of the last loaded ad and
 * then signal. Comparing that time with the last one handed out tells whether a new ad is ready.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AmAdProvider extends AdProviderBase<AmAdProvider.GridParams> {
    
    private static final String TAG = "AdmobAdProvider";
    /**
     * Type codes given to the constructor; they select the provider name, the name suffix and the
     * fallback unit id, and codes 2 and 3 also get their own fingerprint. Code 3 also marks the
     * provider as 13+.
     */
    static final int ADTYPE_ORDINARY = 0;
    static final int ADTYPE_ADX = 1;
    static final int ADTYPE_ADX_2ND = 2;
    
    static final int ADTYPE_ADX_13PLUS = 3;
    
    private int adType;
    private AdView adView;
    /**
     * Time in milliseconds of the last successful load, written by the listener on the UI thread,
     * hence volatile; it stays 0 until an ad loads.
     */
    private volatile long lastAdReceived;
    /**
     * Value of lastAdReceived when an ad was last reported as fresh; when the two differ, a loaded
     * ad has not yet been handed out.
     */
    private long lastAdDelivered;
    /**
     * Signalled once the UI thread has built the view, and on every load success or failure; the
     * waiters in setup and requestFreshAd hold adReceivedLock.
     */
    private Condition adReceivedCond;
    
    private ReentrantLock adReceivedLock;
    
    /**
     * Cached test device id, shared by all instances; it is null until getAndSetDeviceIdinMD5
     * computes it.
     */
    private static volatile String DEVICE_ID = null;
    
    @Override
    public void setup() {
        // Once the view exists, later calls only run the base setup and build nothing new.
        if (adView != null) {
            super.setup();
            return;
        }
        
        final String unitId = getUnitId();
        // getUnitId returns null for an unknown type, which isEmpty treats as empty, so such a
        // provider fails here.
        if (TextUtils.isEmpty(unitId)) {
            throw new MissingAdProviderIdException(this);
        }
        
        // check if we're ok older than 13+
        if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
            throw new AgeGateNotPassedException(this);
        }
        
        // check if age and gender can be passed down
        if (is13plus && BaseAdManager.canUseOver13AdPositions()) {
            canPassAge = AgeGenderCheckHelper.canPassAge(AdManager.getAdManagerCallback().getActivity());
            canPassGender = AgeGenderCheckHelper.canPassGender(AdManager.getAdManagerCallback().getActivity());
        }
        
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        // The lock is taken before the runnable is posted, so the UI thread cannot signal until
        // await has released it; otherwise the signal could come first and await would block
        // forever.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                
                public void run() {
                    adView = new AdView(adManager.getActivity());
                    // A requested width of 728 gets the leaderboard size; any other width gets the
                    // standard banner.
                    adView.setAdSize(width == 728 ? AdSize.LEADERBOARD : AdSize.BANNER);
                    adView.setAdUnitId(unitId);
                    
                    adView.setAdListener(new AdListener() {
                        
                        @Override
                        public void onAdOpened() {
                            // Opening the ad is reported as a click.
                            adClicked();
                        }
                        
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Only no-fill is told apart from other errors. The reason is set
                            // before the signal, and lastAdReceived stays unchanged, so the
                            // waiting requestFreshAd returns false.
                            if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                                failReason = "fail-nofill";
                            } else {
                                failReason = "fail-other";
                            }
                            
                            adReceivedLock.lock();
                            try {
                                adReceivedCond.signal();
                            } finally {
                                // Make sure to unlock so that we don't cause a deadlock
                                adReceivedLock.unlock();
                            }
                        }
                        
                        @Override
                        public void onAdLoaded() {
                            adReceivedLock.lock();
                            try {
                                // Written under the lock before signalling, so the woken requester
                                // sees a value different from lastAdDelivered.
                                lastAdReceived = System.currentTimeMillis();
                                adReceivedCond.signal();
                            } finally {
                                // Make sure to unlock so that we don't cause a deadlock
                                adReceivedLock.unlock();
                            }
                        }
                        
                        @Override
                        public void onAdClosed() {
                        	//nothing
                        }
                    });
                    
                    setupLayout(adView);
                    // Wakes the await in setup once setupLayout has run.
                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        // Make sure to unlock so that we don't cause a deadlock
                        adReceivedLock.unlock();
                    }
                    
                }
            });
            // Releases the lock while waiting and takes it back before returning; this waits only
            // for the UI runnable, not for an ad.
            adReceivedCond.await();
        } catch (InterruptedException e) {
        } finally {
            adReceivedLock.unlock();
        }
    }
    
    public AmAdProvider(AdManager adManager, int num, int adType) {
        super(adManager, num);
        this.adType = adType;
        
        switch (adType) {
            case ADTYPE_ORDINARY:
                name = "adMob";
                break;
                
            case ADTYPE_ADX:
                name = "adx";
                break;
                
            case ADTYPE_ADX_2ND:
                name = "adx-2nd";
                break;
                
            case ADTYPE_ADX_13PLUS:
                name = "adx-13plus";
                is13plus = true;
                break;
        }
    }
    
    @Override
    protected View getAdView() {
        return adView;
    }
    
    private boolean canPassAge;
    private boolean canPassGender;
    
    @Override
    public boolean requestFreshAd() {
        // A load that arrived since the last delivery is handed out without a new request:
        // delivered 1000 and received 5000 sets delivered to 5000 and returns true.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }
        
        // The age gate is checked again on every request, not only in setup.
        if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
            Logger.warning(TAG, "not fetching new AdmobAdProvider 13+ banner ad as we are not allowed to use 13+ banners.");
            return false;
        }
        
        // Held until the end so the callback's signal cannot slip in before the await below.
        adReceivedLock.lock();
        try {
            Bundle networkExtras = new Bundle();
            if (adManager.useCMAds()) {
                // Marks the request for child-directed treatment through the network extras.
                networkExtras.putInt("tag_for_child_directed_treatment", 1);
            }
            
            AdMobExtras admobExtras = new AdMobExtras(networkExtras);
            
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addNetworkExtras(admobExtras);
            
            if (isTestMode()) {
                adRequestBuilder.addTestDevice(getAndSetDeviceIdinMD5());
            }
            
            // Only the year is known, so the birthday is fixed at February 1 of that year; a year
            // of 0 or less sends no birthday.
            if (canPassAge && AdManager.getAgeGateYearOfBirth(adManager.getActivity()) > 0) {
                adRequestBuilder.setBirthday(new GregorianCalendar(AdManager.getAgeGateYearOfBirth(adManager.getActivity()), Calendar.FEBRUARY, 1).getTime());
            }
            if (canPassGender) {
	            int userGender = AdManager.getAgeGateUserGender(adManager.getActivity());
	            // Codes 1, 2 and 0 map to male, female and unknown; any other code leaves the
	            // gender unset.
	            if (userGender == 1) {
	                adRequestBuilder.setGender(AdRequest.GENDER_MALE);
	            }
	            if (userGender == 2) {
	                adRequestBuilder.setGender(AdRequest.GENDER_FEMALE);
	            }
	            if (userGender == 0) {
	                adRequestBuilder.setGender(AdRequest.GENDER_UNKNOWN);
	            }
            }
            final AdRequest adRequest = adRequestBuilder.build();
            
            adManager.getActivity().runOnUiThread(new Runnable() {
                
                public void run() {
                    try {
                        adView.loadAd(adRequest);
                    } catch (NoClassDefFoundError e) {
                        adReceivedLock.lock();
                        try {
                            failReason = "fail-other";
                            adReceivedCond.signal();
                        } finally {
                            // Make sure to unlock so that we don't cause a deadlock
                            adReceivedLock.unlock();
                        }
                    }
                }
            });
            
            // No signal within AD_REFRESH_TIMEOUT milliseconds counts as a timeout failure.
            if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                failReason = "fail-timeout";
                return false;
            }
            // A signal without a new timestamp came from a failure path, which has already set
            // failReason.
            if (lastAdDelivered == lastAdReceived) {
                return false;
            }
            
            // A new ad arrived, so the recursive call returns from its first branch, before it
            // would take the lock, and syncs lastAdDelivered and returns true.
            return requestFreshAd();
            
        } catch (InterruptedException e) {
            return false;
        } finally {
            adReceivedLock.unlock();
        }
    }
    
    /**
     * Computes md5 of the device's ANDROID_ID once, upper-cases it and caches it. If anything
     * throws, the cache stays null, null is returned, and the next call tries again.
     */
    public static String getAndSetDeviceIdinMD5() {
        if (DEVICE_ID == null) {
            try {
                String android_id = Settings.Secure.getString(AdManager.getAdManagerCallback().getActivity().getContentResolver(),
                                                     Settings.Secure.ANDROID_ID);
                DEVICE_ID = md5(android_id).toUpperCase(Locale.US);
                Logger.debug("==1433==", "AdMob test device ID = " + DEVICE_ID);
            } catch (Exception e) {
            }
        }
        return DEVICE_ID;
    }
    
    @Override
    public String getName() {
        // The ordinary type adds no suffix; ADTYPE_ADX yields the base name plus -adx.
        String an = "";
        switch (adType) {
        	case ADTYPE_ADX:
                an = "-adx";
                break;
                
            case ADTYPE_ADX_2ND:
                an = "-adx-2nd";
                break;
                
            case ADTYPE_ADX_13PLUS:
                an = "-adx-13plus";
                break;
        }
        return super.getName() + an;
    }
    
    private String getUnitId() {
        // A placement from the grid params overrides the per-type id from AdParams.
        if (getGridParams().placement != null) {
            return getGridParams().placement;
        }
        
        switch (adType) {
            case ADTYPE_ORDINARY:
                return AdParams.AdMob.licenceKey;
                
            case ADTYPE_ADX:
                return AdParams.AdMob.adXBannerID;
                
            case ADTYPE_ADX_2ND:
                return AdParams.AdMob.adX_2nd_BannerID;
            
            case ADTYPE_ADX_13PLUS:
                return AdParams.AdMob.adXBannerId13Plus;
        }
        
        return null;
    }
    
    @Override
    public int getFingerPrint() {
        // Types 0 and 1 keep the base fingerprint; only the second exchange type and the 13+ type
        // override it.
        if (adType == ADTYPE_ADX_2ND) {
            return 36;
        } else if (adType == ADTYPE_ADX_13PLUS) {
            return 44;
        }
        return super.getFingerPrint();
    }
    
    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
    
    /**
     * Per-provider parameters. When placement is set it replaces the built-in unit id; while it is
     * unset, getParams renders placement=null.
     */
    public static class GridParams extends com.ixtenix.talkingfriends.ad.BaseAdManager.GridParams implements NonObfuscatable {
        
        public String placement;
        
        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
