package com.norraro.brickjump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the device that hosts the app, and no more. Surefire's default includes leave
 * it out of the tests; README's start command runs it with -Dtest=DeviceRun. It launches the
 * manifest's launcher activity (-Dbrickjump.action=action.notification gives the launch that
 * action), lets 40 s of the app's time pass, then pauses, resumes and finishes the activity. The
 * app's Logcat is printed on the terminal. GamingCallback keeps the app's time, as the tests have it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norraro.brickjump.levels")
public class DeviceRun {
    @Test
    public void run() throws Exception {
        // What the app logged while it started, then the rest as it comes.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.setAction(System.getProperty("brickjump.action", launch.getAction()));
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();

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

    /**
     * Runs the main looper through the given seconds of the app's time, a second at a time, giving
     * the app's own threads real time beside it as a device would.
     */
    static void passTime(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
