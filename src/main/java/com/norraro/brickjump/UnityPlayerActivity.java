/*
 * Activity that hosts a Unity player view and forwards lifecycle, configuration, focus, key, touch
 * and generic motion events to it. onCreate builds the player, stores its "hide_status_bar"
 * setting in a field that subclasses read, and makes the player the content view. It also
 * implements Host through @Keep methods that return the internal storage path, digests, hex
 * strings, substituted text, store and network checks and the version name. Each of these
 * delegates to Encoding, AppInfo or the package manager.
 */
package com.norraro.brickjump;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.norraro.brickjump.platform.AppInfo;
import com.norraro.brickjump.platform.Encoding;
import com.norraro.brickjump.platform.Host;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import org.json.JSONObject;

public class UnityPlayerActivity extends Activity implements Host {
    protected UnityPlayer unityPlayer;
    protected boolean hideStatusBar;
    /**
     * Holds one JSONObject per thread, created on first get; initialValue delegates to
     * createObject.
     */
    private static ThreadLocal<JSONObject> jsonHolder = new ThreadLocal<JSONObject>() {
        @Override
        protected JSONObject initialValue() {
            return createObject();
        }

        protected JSONObject createObject() {
            return new JSONObject();
        }
    };

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before content is added, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // RGBX_8888 gives the window a 32-bit surface with no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Using the GamePlayer subclass means its empty kill override is in effect.
        unityPlayer = new GamePlayer(this);
        Bundle settings = unityPlayer.getSettings();
        // Fullscreen stays on unless the player settings hold "hide_status_bar" false.
        // GameActivity checks the same flag before applying immersive mode.
        hideStatusBar = settings.getBoolean("hide_status_bar", true);
        if (hideStatusBar) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(unityPlayer);
        // Focus goes to the player view so that key input reaches it first.
        unityPlayer.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // The player quits before super.onDestroy. Subclasses that release their own objects
        // before calling super therefore do so while the player still exists.
        unityPlayer.quit();
        super.onDestroy();
    }

    // onPause()/onResume() are forwarded to UnityPlayer.
    @Override
    protected void onPause() {
        super.onPause();
        unityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        unityPlayer.resume();
    }

    // Pass any configuration change to the unity player
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        unityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        unityPlayer.windowFocusChanged(hasFocus);
    }

    // Force event injection of multiple-key events by overriding dispatchKeyEvent().
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every other action takes the normal dispatch route. When no view consumes the event, it
        // reaches onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return unityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Activity defaults are never called, so the back key and every other key are left to
        // the player. Its return value decides whether the event counts as handled.
        return unityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return unityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return unityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return unityPlayer.injectEvent(event);
    }

    static class GamePlayer extends UnityPlayer {
        public GamePlayer(ContextWrapper context) {
            super(context);
        }

        /**
         * For GameActivity, ending the process is done by GameApplication.killAfterDelay.
         */
        @Override
        protected void kill() {
            // Intentionally does nothing.
        }
    }

    @Keep
    public final void isHost() {
    }

    @Keep
    public String getInternalStorage() {
        // getCanonicalPath resolves links and can throw IOException; the absolute path is the
        // fallback.
        String dir;
        try {
            dir = getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            dir = getFilesDir().getAbsolutePath();
        }
        return dir;
    }

    /**
     * dt, bths and sds pass their arguments straight to Encoding, so their results and any failure
     * handling come from those helpers.
     */
    @Keep
    public byte[] dt(byte[] data, String algorithm) {
        return Encoding.digest(data, algorithm);
    }

    @Keep
    public String bths(byte[] bytes) {
        return Encoding.toHex(bytes);
    }

    @Keep
    public String sds(String text) {
        return Encoding.substituteCharsCompat(text);
    }

    @Keep
    public boolean hasMarket() {
        return AppInfo.hasPlayStore(this);
    }

    @Keep
    public boolean hasNetwork() {
        return AppInfo.isNetworkConnected(this);
    }

    @Keep
    public String getVersionName() {
        // Stays empty if the package's own info cannot be found.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
