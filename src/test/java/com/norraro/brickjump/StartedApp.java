package com.norraro.brickjump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;

import com.norraro.brickjump.platform.ActivityCallback;
import com.norraro.brickjump.statistics.StatisticsUploader;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests run on the app as its manifest starts it. GamingCallback's clock is Robolectric's, so
 * that a test can let minutes of play pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norraro.brickjump.levels")
public abstract class StartedApp {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Launches GameActivity through the manifest's launcher intent, with the given action if any.
     */
    ActivityController<GameActivity> launch(String action) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (action != null) intent.setAction(action);
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * The records that reached the statistics SDK stand-in.
     */
    static List<String> records() {
        return logs("StatisticsManager");
    }

    static int count(List<String> lines, String part) {
        int n = 0;
        for (String line : lines) {
            if (line.contains(part)) n++;
        }
        return n;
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

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A callback that notes what reaches it, and handles what it is made to handle.
     */
    static class Recorder extends ActivityCallback {
        final String name;
        final List<String> seen;
        final boolean handles;

        Recorder(String name, List<String> seen, boolean handles) {
            this.name = name;
            this.seen = seen;
            this.handles = handles;
        }

        @Override
        public boolean handleMessage(Activity activity, Message msg) {
            seen.add(name + ":" + msg.what + "," + msg.arg1 + "," + msg.arg2 + "," + msg.obj);
            return handles;
        }

        @Override
        protected void onDetach() {
            seen.add(name + " detached");
        }
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * The app's flags and the uploader are static and outlive a test in Robolectric; they are put
     * back as a new process has them, so that the next test starts as a first launch.
     */
    @After
    public void newProcess() throws Exception {
        Field prefsLoaded = GameApplication.class.getDeclaredField("prefsLoaded");
        prefsLoaded.setAccessible(true);
        prefsLoaded.setBoolean(null, false);
        GameApplication.clearNewUser();
        GameApplication.advertisingId = "UNABLE-TO-RETRIEVE";
        StatisticsUploader.resetInstance();
    }
}
