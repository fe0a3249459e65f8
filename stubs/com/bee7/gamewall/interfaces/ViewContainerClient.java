// Stand-in for the bee7 game-wall SDK's ViewContainerClient (an outside service): the native-ad
// hooks a publisher manager offers to the game wall's view container.
package com.bee7.gamewall.interfaces;

import android.view.View;

import java.util.Map;

public interface ViewContainerClient {

    void closeNativeAd();

    boolean showNativeAdInViews(Map<String, View> adViews, Map<String, Object> customData);

    boolean isNativeAdValid();

    void startLoadingNativeAd();
}
