package com.ixtenix.vessel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.EventBus;
import com.unity3d.player.UnityPlayer;

/**
 * The launcher activity: runs the game engine's player inside the vessel activity.
 */
public class VesselActivity extends O7VesselActivity {

    private UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        // The theme brings an action bar (the vessel measures its top from it); the game hides it.
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    /** A new intent is handed on to the ad managers that wait for one (event -13). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EventBus.getInstance().fireEvent(-13);
    }

    /** The back key closes news shown over the game before it reaches the engine. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && O7SDK.isNewsShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                O7SDK.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    View engineGetView() {
        return mUnityPlayer;
    }

    @Override
    void initEngine() {
        mUnityPlayer = new UnityPlayer(this);
    }

    @Override
    void quitEngine() {
        mUnityPlayer.quit();
    }

    @Override
    void pauseEngine() {
        mUnityPlayer.pause();
    }

    @Override
    void resumeEngine() {
        mUnityPlayer.resume();
    }

    @Override
    boolean engineInjectEvent(InputEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    void engineWindowFocusChanged(boolean hasFocus) {
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    void engineRequestFocus() {
        mUnityPlayer.requestFocus();
    }

    @Override
    void engineConfigurationChanged(Configuration newConfig) {
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    void alertEngine(String gameObj, String method, String param) {
        UnityPlayer.UnitySendMessage(gameObj, method, param);
    }
}
