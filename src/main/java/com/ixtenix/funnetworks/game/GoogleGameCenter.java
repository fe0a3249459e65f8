package com.ixtenix.funnetworks.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GoogleApiClient;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Google Play Games: sign-in, leaderboards and achievements. Every signIn and signOut ends in
 * EventBus -501 (signed in) or -500 (signed out). Numeric achievement and leaderboard ids are
 * passed to Play Games as their decimal text.
 */
public class GoogleGameCenter extends GameCenter {

    private static final String TAG = GoogleGameCenter.class.getSimpleName();
    private static final int REQUEST_GAMES_UI = 9002;

    private GoogleApiClient apiClient;

    public GoogleGameCenter(Activity activity, EventBus eventBus) {
        super(activity, eventBus);
    }

    public void onCreate() {
        apiClient = new GoogleApiClient(activity, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected() {
                Logger.debug(TAG, "signed in");
                fireSignInChanged(true);
            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed() {
                fireSignInChanged(false);
            }
        });
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    public String getPlayerId() {
        return isSignedIn() ? Games.Players.getCurrentPlayerId(apiClient) : null;
    }

    /** Starts the sign-in; when already signed in, just tells -501 again. */
    public boolean signIn() {
        if (isSignedIn()) {
            fireSignInChanged(true);
        } else {
            apiClient.connect();
        }
        return true;
    }

    public void signOut() {
        apiClient.disconnect();
        fireSignInChanged(false);
    }

    /** Submits to leaderboard {@code category}; {@code reward} is not used by Play Games. */
    public void submitScore(int category, long score, long reward) {
        if (isSignedIn()) {
            Games.Leaderboards.submitScore(apiClient, String.valueOf(category), score);
        }
    }

    public void getScore(final String leaderboardId, final GameCenterCallback callback) {
        final long score = isSignedIn() ? Games.Leaderboards.loadCurrentPlayerScore(apiClient, leaderboardId) : -1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onScoreLoaded(leaderboardId, score);
            }
        });
    }

    public boolean openLeaderboards(String leaderboardId) {
        return isSignedIn() && startGamesUi(Games.Leaderboards.getLeaderboardIntent(apiClient, leaderboardId));
    }

    public boolean openAchievements() {
        return isSignedIn() && startGamesUi(Games.Achievements.getAchievementsIntent(apiClient));
    }

    public void unlockAchievement(int achievementId) {
        if (isSignedIn()) {
            Games.Achievements.unlock(apiClient, String.valueOf(achievementId));
        }
    }

    /** Play Games counts steps; the percentage is for percent-based game centers. */
    public void incrementAchievement(int achievementId, int numStepsToIncrement, float percentsToIncrement) {
        if (isSignedIn()) {
            Games.Achievements.increment(apiClient, String.valueOf(achievementId), numStepsToIncrement);
        }
    }

    /** Play Games counts steps; {@code currentSteps} is for percent-based game centers. */
    public void setAchievementSteps(int achievementId, int numSteps, float currentSteps) {
        if (isSignedIn()) {
            Games.Achievements.setSteps(apiClient, String.valueOf(achievementId), numSteps);
        }
    }

    private boolean startGamesUi(Intent intent) {
        try {
            activity.startActivityForResult(intent, REQUEST_GAMES_UI);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "cannot open the Play Games screen", e);
            return false;
        }
    }
}
