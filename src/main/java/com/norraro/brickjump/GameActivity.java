/*
 * Game screen built on the Unity host activity. On creation it queues a basic-info statistics
 * upload, creates a MessageDispatcher and the CallbackHandler, and registers a GamingCallback
 * through the dispatcher. Lifecycle changes and activity results become handler messages, and the
 * @Keep sendMessage/postMessage methods give outside callers the same route into the handler. A
 * launch or new intent whose action is "action.notification" records a statistics event. On
 * destroy it releases the dispatcher and handler, resets the uploader and schedules the process to
 * be killed.
 */
package com.norraro.brickjump;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;

import com.norraro.brickjump.levels.GamingCallback;
import com.norraro.brickjump.platform.CallbackHandler;
import com.norraro.brickjump.platform.MessageDispatcher;
import com.norraro.brickjump.statistics.StatisticsUploader;

public class GameActivity extends UnityPlayerActivity {
    MessageDispatcher bridge;
    CallbackHandler handler;
    int pendingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameApplication.uploadWhenReady(getApplicationContext(), "GameActivity.onCreate");

        // The activity is passed as both arguments. The dispatcher must exist before
        // CallbackHandler.getInstance, which receives it, and before startScene, which registers
        // through it.
        bridge = new MessageDispatcher(this, this);
        handler = CallbackHandler.getInstance(this, bridge);

        startScene();
        // The null checks cover an activity started without an intent or an action; only the
        // notification action is counted.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("action.notification")) {
            StatisticsUploader.getInstance(this).upload103Statistics("brick_enter", "", 0, "2");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        if (intent != null && intent.getAction() != null && intent.getAction().equals("action.notification")) {
            StatisticsUploader.getInstance(this).upload103Statistics("brick_enter", "", 0, "2");
        }
    }

    @Override
    protected void onDestroy() {
        // These releases run before super.onDestroy, whose base class quits the Unity player. The
        // kill waits 500 ms on its own thread, so the destroy sequence can finish first.
        bridge.release();

        CallbackHandler.release(this);
        StatisticsUploader.resetInstance();

        GameApplication.killAfterDelay(this, 500);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky mode needs API 19 (KITKAT). It is applied again each time the window
        // regains focus.
        if (hasFocus && hideStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private static volatile Boolean resumed = false;

    @Override
    protected void onPause() {
        // Code 12 is sent before the base class pauses the Unity player, and code 13 only after it
        // resumes the player.
        handler.sendEmptyMessage(12);
        super.onPause();
    }

    @Override
    protected void onResume() {
        synchronized (resumed) {
            resumed = true;
        }
        super.onResume();
        handler.sendEmptyMessage(13);
    }

    @Override
    protected void onStop() {
        synchronized (resumed) {
            resumed = false;
        }
        Log.d("GameActivity", "onDestroy: word_quit");
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes travel as arg1 and arg2, and the Intent travels as the
        // message object.
        sendMessage(14, requestCode, resultCode, data);
    }

    @Keep public void sendMessage(int what, int arg1, int arg2) {
        handler.enqueue(what, arg1, arg2);
    }

    @Keep public void sendMessage(int what, int arg1, int arg2, Object obj) {
        handler.enqueueWithData(what, arg1, arg2, obj);
    }

    @Keep public void postMessage(int what, int arg1, int arg2, long delayMillis) {
        handler.enqueueDelayed(what, arg1, arg2, delayMillis);
    }

    @Keep public void postMessage(int what, int arg1, int arg2, Object obj, long delayMillis) {
        handler.enqueueDelayedWithData(what, arg1, arg2, obj, delayMillis);
    }

    private void startScene() {
        bridge.register(new GamingCallback(), 0, 0);
    }
}
