// Stand-in for the game-wall publisher library's manager, a wrapper over the bee7 game wall (an
// outside service): show()/hide() put the wall up and take it down through the overridable
// showInternal()/hideInternal().
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.view.ViewGroup;

import com.bee7.gamewall.GameWall;

public abstract class GameWallPublisherManagerV3 {

    private final GameWall gameWall;
    private boolean shown;

    public GameWallPublisherManagerV3(Activity activity, ViewGroup adContainer) {
        gameWall = new GameWall(activity, adContainer);
    }

    public void show() {
        if (!shown) {
            shown = true;
            showInternal();
        }
    }

    public void hide() {
        if (shown) {
            shown = false;
            hideInternal();
        }
    }

    protected void showInternal() {
        gameWall.show();
    }

    protected void hideInternal() {
        gameWall.hide();
    }

    public GameWall getGameWall() {
        return gameWall;
    }
}
