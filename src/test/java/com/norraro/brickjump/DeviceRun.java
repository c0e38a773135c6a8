package com.norraro.brickjump;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the device that hosts the app, and no more. Surefire's default includes leave
 * it out of the tests; README's start command runs it with -Dtest=DeviceRun. It launches GameActivity
 * through the manifest's launcher intent (-Dbrickjump.action=action.notification gives the launch
 * that action), lets 40 s of the app's time pass, then pauses, resumes and finishes the activity.
 * The app's Logcat is printed on the terminal. GamingCallback keeps the app's time, as the tests
 * have it.
 */
public class DeviceRun extends StartedApp {
    @Test
    public void run() throws Exception {
        // What the app logged while it started, then the rest as it comes.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;

        ActivityController<GameActivity> controller = launch(System.getProperty("brickjump.action"));
        passTime(40);
        controller.pause();
        passTime(1);
        controller.resume();
        passTime(1);
        controller.get().finish();
        controller.pause().stop().destroy();
        // The process is killed 500 ms after the activity is destroyed.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
