// Stand-in for the bee7 game-wall SDK's banner notification interface (an outside service).
package com.bee7.gamewall.interfaces;

public interface Bee7BannerNotificationInterface {

    /** Shows or hides the game wall's banner notification. */
    void toggleNotificationShowing(boolean show);
}
