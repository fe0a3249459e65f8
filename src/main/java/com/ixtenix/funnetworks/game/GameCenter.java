package com.ixtenix.funnetworks.game;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Base of a game center (leaderboards, achievements, sign-in): holds the activity it works
 * against and tells sign-in changes on the {@link EventBus}, on the main thread.
 */
public abstract class GameCenter {

    /** EventBus id fired when the player is signed out (or sign-in failed). */
    public static final int EVENT_SIGNED_OUT = -500;
    /** EventBus id fired when the player is signed in. */
    public static final int EVENT_SIGNED_IN = -501;

    /** Gets the player's score of a leaderboard. */
    public interface GameCenterCallback {
        /** {@code score} is -1 when the player has none or it could not be loaded. */
        void onScoreLoaded(String leaderboardId, long score);
    }

    protected final Activity activity;
    private final EventBus eventBus;

    protected GameCenter(Activity activity, EventBus eventBus) {
        this.activity = activity;
        this.eventBus = eventBus;
    }

    protected void fireSignInChanged(final boolean signedIn) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventBus.fireEvent(signedIn ? EVENT_SIGNED_IN : EVENT_SIGNED_OUT);
            }
        });
    }
}
