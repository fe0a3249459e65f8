/*
 * Stand-in for the Play Games leaderboard and achievement screens: a plain activity that lists
 * the best score of the leaderboard it is started for, or the achievements kept by Games, and
 * closes on back.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

public class GamesActivity extends Activity {

    static final String EXTRA_LEADERBOARD = "leaderboardId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        String leaderboardId = getIntent().getStringExtra(EXTRA_LEADERBOARD);
        if (leaderboardId != null) {
            text.append("Leaderboard ").append(leaderboardId).append("\nYour best: ");
            synchronized (Games.scores) {
                Long best = Games.scores.get(leaderboardId);
                text.append(best == null ? "no score yet" : String.valueOf(best));
            }
        } else {
            text.append("Achievements");
            synchronized (Games.achievements) {
                for (Map.Entry<String, Integer> e : Games.achievements.entrySet()) {
                    text.append('\n').append(e.getKey()).append(": ")
                            .append(e.getValue() == Integer.MAX_VALUE ? "unlocked" : e.getValue() + " steps");
                }
            }
        }
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        view.setText(text);
        setContentView(view);
    }
}
