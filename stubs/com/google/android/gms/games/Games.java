/*
 * Stand-in for the Play Games API entry points (leaderboards, achievements, player). Scores and
 * achievement progress are kept in memory for the process; the leaderboard and achievement
 * screens are GamesActivity, a plain activity that lists them.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class Games {

    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final PlayersApi Players = new PlayersApi();

    static final Map<String, Long> scores = new TreeMap<String, Long>();
    /** Steps per achievement; Integer.MAX_VALUE = unlocked. */
    static final Map<String, Integer> achievements = new TreeMap<String, Integer>();

    private Games() {
    }

    static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    public static final class LeaderboardsApi {
        /** Keeps the player's best score of the leaderboard. */
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            synchronized (scores) {
                Long best = scores.get(leaderboardId);
                if (best == null || score > best) scores.put(leaderboardId, score);
            }
        }

        /** The player's best score, or -1 when none was submitted. */
        public long loadCurrentPlayerScore(GoogleApiClient client, String leaderboardId) {
            checkConnected(client);
            synchronized (scores) {
                Long best = scores.get(leaderboardId);
                return best == null ? -1 : best;
            }
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            checkConnected(client);
            return new Intent(client.context, GamesActivity.class).putExtra(GamesActivity.EXTRA_LEADERBOARD, leaderboardId);
        }
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            synchronized (achievements) {
                achievements.put(id, Integer.MAX_VALUE);
            }
        }

        public void increment(GoogleApiClient client, String id, int steps) {
            checkConnected(client);
            synchronized (achievements) {
                Integer now = achievements.get(id);
                if (now == null || now != Integer.MAX_VALUE) achievements.put(id, (now == null ? 0 : now) + steps);
            }
        }

        /** Raises the steps to at least {@code steps}; they never go down. */
        public void setSteps(GoogleApiClient client, String id, int steps) {
            checkConnected(client);
            synchronized (achievements) {
                Integer now = achievements.get(id);
                if (now == null || now < steps) achievements.put(id, steps);
            }
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent(client.context, GamesActivity.class);
        }
    }

    public static final class PlayersApi {
        /** A player id made once per install. */
        public String getCurrentPlayerId(GoogleApiClient client) {
            checkConnected(client);
            android.content.SharedPreferences prefs = client.context.getSharedPreferences("gms_games_stand_in", Context.MODE_PRIVATE);
            String id = prefs.getString("playerId", null);
            if (id == null) {
                id = "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
                prefs.edit().putString("playerId", id).apply();
            }
            return id;
        }
    }
}
