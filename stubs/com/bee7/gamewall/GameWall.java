// Stand-in for the bee7 game wall (an outside service): a plain panel in the publisher's ad
// container, and a small notification strip that toggleNotificationShowing shows or hides.
package com.bee7.gamewall;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bee7.gamewall.interfaces.Bee7BannerNotificationInterface;

public class GameWall implements Bee7BannerNotificationInterface {

    private final ViewGroup container;
    private final TextView wall;
    private final TextView notification;

    public GameWall(Activity activity, ViewGroup container) {
        this.container = container;
        wall = new TextView(activity);
        wall.setText("Game wall");
        wall.setGravity(Gravity.CENTER);
        wall.setBackgroundColor(Color.DKGRAY);
        wall.setTextColor(Color.WHITE);
        notification = new TextView(activity);
        notification.setText("New games");
        notification.setBackgroundColor(Color.rgb(0, 120, 0));
        notification.setTextColor(Color.WHITE);
        notification.setVisibility(View.GONE);
        container.addView(notification);
    }

    public void show() {
        if (wall.getParent() == null) {
            container.addView(wall, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hide() {
        container.removeView(wall);
    }

    @Override
    public void toggleNotificationShowing(boolean show) {
        notification.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
