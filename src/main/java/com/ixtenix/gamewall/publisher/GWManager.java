/*
 * Extends the game wall publisher manager so that showing and hiding it also turns the game wall's
 * notification banner on or off. Show and hide move a shared counter up or down. Each change posts
 * a main-thread task that runs 500 ms later and shows the banner while the counter is above zero,
 * hiding it otherwise.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bee7.gamewall.interfaces.ViewContainerClient;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Map;

public abstract class GWManager extends GameWallPublisherManagerV3
                                implements ViewContainerClient {

  private int reentered;
  private volatile int nGWBannerOK;
  private Handler uiHandler = new Handler(Looper.getMainLooper());

  public GWManager(Activity activity, ViewGroup adContainer) {
    super(activity, adContainer);
  }

  @Override
  protected void showInternal() {
    super.showInternal();
    enableGWBanner();
  }

  @Override
  protected void hideInternal() {
    // If super.hideInternal() calls back into hideInternal, the nested call returns at once, so
    // one outer hide decrements the banner counter only once.
    if (reentered != 0) {
      return;
    }
    reentered++;
    try {
      super.hideInternal();

      disableGWBanner();
    }
    finally {
      reentered--;
    }
  }

  @Override
  public void closeNativeAd() {

  }

  @Override
  public boolean showNativeAdInViews(Map<String, View> adViews,
      Map<String, Object> customData) {
    return false;
  }

  @Override
  public boolean isNativeAdValid() {
    return false;
  }

  @Override
  public void startLoadingNativeAd() {

  }

  public void enableGWBanner() {
    // enable GW banner
    nGWBannerOK++;
    toggleGWBannerMaybe();
  }

  public void disableGWBanner() {
    // disable GW banner
    nGWBannerOK--;
    toggleGWBannerMaybe();
  }

  private void toggleGWBannerMaybe() {
    uiHandler.postDelayed(new Runnable() {

      @Override
      public void run() {
        if (this == null) {
          return;
        }
        if (getGameWall() == null) {
          return;
        }

        // The counter is read when the delayed task runs, not when it was posted. For example, a
        // show and then a hide within 500 ms leave it at 0, so both queued tasks hide the banner.
        if (nGWBannerOK > 0) {
          getGameWall().toggleNotificationShowing(true);
          Logger.debug("==1420==", "showGWBanner");
        } else {
          getGameWall().toggleNotificationShowing(false);
          Logger.debug("==1420==", "hideGWBanner");
        }
      }
    }, 500);
  }
}
