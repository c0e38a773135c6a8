/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine is not
 * rebuilt here: this view holds no scene and renders nothing. It has only the members that the
 * project calls, and writes one Logcat line under tag "UnityPlayer" for each call, so a run sees
 * what reached the player.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context) {
        super(context);
        // The player takes key input when it has focus.
        setFocusable(true);
        setFocusableInTouchMode(true);
        Log.d(TAG, "created");
    }

    /**
     * The player's settings: the application's manifest meta-data, empty where it has none.
     */
    public Bundle getSettings() {
        Bundle settings = null;
        try {
            Context context = getContext();
            settings = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return settings != null ? settings : new Bundle();
    }

    /**
     * Ends the player through kill().
     */
    public void quit() {
        Log.d(TAG, "quit");
        kill();
    }

    /**
     * Ends the process.
     */
    protected void kill() {
        Log.d(TAG, "kill");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(KeyEvent event) {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }
}
