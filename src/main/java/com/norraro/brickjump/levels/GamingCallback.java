/*
 * Measures play time from pause and resume messages and reports it through the shared
 * StatisticsUploader. Message 12 closes the span since the last resume into accumulatedTime, and
 * message 13 opens a new span. After a gap of more than ten minutes, message 13 reports the
 * accumulated seconds as "brick_quit" and starts a fresh "brick_enter". Detaching adds any
 * still-open span and reports it. onAttach must run before any message, because both handlers use
 * the uploader it fetches.
 */
package com.norraro.brickjump.levels;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.norraro.brickjump.platform.ActivityCallback;
import com.norraro.brickjump.statistics.StatisticsUploader;

public class GamingCallback extends ActivityCallback {
    private StatisticsUploader statisticsUploader;
    private long accumulatedTime;
    /**
     * Wall-clock milliseconds of the latest resume; 0 means no resume has happened yet.
     */
    private long resumeTime;
    private long pauseTime;

    @Override
    protected void onAttach() {
        statisticsUploader = StatisticsUploader.getInstance(activity);
    }

    @Override
    public boolean handleMessage(Activity activity, Message msg) {
        // Messages 12 and 13 are below 4000, so MessageDispatcher hands them to every registered
        // callback whatever its range.
        switch (msg.what) {
            case 12: {
                onPause();
                return true;
            }
            case 13: {
                onResume();
                return true;
            }
        }
        return false;
    }

    private void onPause() {
        pauseTime = System.currentTimeMillis();
        long gamingTime = 0;
        // Counts only after a resume and when the clock moved forward, e.g. a resume at 1000 and a
        // pause at 61000 adds 60000 ms.
        if (resumeTime > 0 && pauseTime > resumeTime) {
            gamingTime = pauseTime - resumeTime;
            accumulatedTime += gamingTime;
        }
        Log.d("DWM", "GameCallbackGaming.onPause: gamingTime=" + gamingTime + " accGamingTime=" + accumulatedTime);
    }

    private void onResume() {
        boolean firstResume = (resumeTime == 0);
        resumeTime = System.currentTimeMillis();
        long lostTime = pauseTime > 0 ? resumeTime - pauseTime : 0;
        // Away for more than ten minutes: close the previous session and start a new one
        boolean returnToGaming = lostTime > 10 * 60 * 1000;
        Log.d("DWM", "GameCallbackGaming.onResume: first=" + firstResume + " lostTime=" + lostTime);

        // Example: a pause at 0 and a resume at 700000 give lostTime 700000, above the 600000
        // limit, so 90000 accumulated ms is sent as "90" seconds.
        if (returnToGaming && accumulatedTime > 0) {
            Log.d("DWM", "GameCallbackGaming.onResume: upload accGamingTime=" + (accumulatedTime / 1000) + "s");
            statisticsUploader.upload103Statistics("brick_quit", "" + (accumulatedTime / 1000), 0, "");
            statisticsUploader.upload103Statistics("brick_enter", "", 0, "1");
            accumulatedTime = 0;
        }
        // firstResume was read before resumeTime was overwritten, so this fires only on this
        // instance's first resume.
        if (firstResume) {
            statisticsUploader.upload103Statistics("brick_enter", "", 0, "1");
        }
    }

    @Override
    protected void onDetach() {
        if (resumeTime > 0) {
            // A pause since the last resume has already counted that span.
            long gamingTime = pauseTime < resumeTime ? System.currentTimeMillis() - resumeTime : 0;
            accumulatedTime += Math.max(gamingTime, 0);
            Log.d("DWM", "GameCallbackGaming.onDestroy: upload accGamingTime=" + (accumulatedTime / 1000) + "s");
            // Integer division sends whole seconds, e.g. 59999 ms as 59.
            statisticsUploader.upload103Statistics("brick_quit", "" + (accumulatedTime / 1000), 0, "");
            accumulatedTime = 0;
        }
        super.onDetach();
    }
}
