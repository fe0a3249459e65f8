/*
 * Stand-in for the game engine's player (the engine itself is not part of this project): a plain
 * view that keeps the engine's pause/resume/quit state and prints every message the native layer
 * sends it, one "ENGINE <gameObject>.<method>(<param>)" line each.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.InputEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {

    private static UnityPlayer current;

    private boolean paused = true;
    private boolean quit;

    public UnityPlayer(Context context) {
        super(context);
        current = this;
        setBackgroundColor(Color.rgb(40, 90, 60));
        TextView label = new TextView(context);
        label.setText("Game");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The player most recently created, or null. */
    public static UnityPlayer currentPlayer() {
        return current;
    }

    public static void UnitySendMessage(String gameObject, String method, String param) {
        System.out.println("ENGINE " + gameObject + "." + method + "(" + param + ")");
    }

    public void pause() {
        if (!paused) System.out.println("ENGINE pause");
        paused = true;
    }

    public void resume() {
        if (paused) System.out.println("ENGINE resume");
        paused = false;
    }

    public void quit() {
        quit = true;
        System.out.println("ENGINE quit");
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean injectEvent(InputEvent event) {
        return !paused && !quit;
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void configurationChanged(Configuration newConfig) {
    }
}
