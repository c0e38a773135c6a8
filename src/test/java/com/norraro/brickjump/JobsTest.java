/*
 * Drives the app under Robolectric through the jobs, one test each, and judges it by the Logcat
 * lines it leaves: records() holds those under the StatisticsManager tag and logs("UnityPlayer")
 * those of the player view, so most checks count matching substrings. Tests launch GameActivity
 * through the launcher intent and move the main looper with passTime or idleFor to let play time
 * pass, while await polls for up to about five seconds for work that lands later. StartedApp's
 * newProcess resets static app state after each test, and job1 also calls it mid-test to start a
 * second process.
 */
package com.norraro.brickjump;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.norraro.brickjump.statistics.StatisticsUploader;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of ../shared/JOBS.md, numbered as there.
 */
public class JobsTest extends StartedApp {
    /**
     * Prefix of the install-check record; the field appended after it is 0 while none of the
     * checked packages is installed and 1 once one is, as job1 expects.
     */
    static final String FACEBOOK_INSTALL = "funId=101 logId=1394 data=1394||||brick_facebook_install||1||||";
    /**
     * Entry record of a launcher start; count uses contains, so this also matches the same record
     * followed by an options suffix, which job4 relies on.
     */
    static final String ENTER = "funId=103 logId=1395 data=1395||||brick_enter||1||1||0||||||";
    /**
     * Kept without the funId and logId prefix; the field after brick_enter||1|| is 2 here where a
     * launcher start has 1.
     */
    static final String NOTIFICATION_ENTER = "data=1395||||brick_enter||1||2||0||||||";

    @Test
    public void job1AppStart() throws Exception {
        // The runner creates the manifest's application before the test, so its start-up install
        // check has already written one record with 0.
        assertTrue(context instanceof GameApplication);
        assertEquals(1, count(records(), FACEBOOK_INSTALL + "0||||||"));
        GameApplication app = (GameApplication) context;
        install("com.facebook.lite");
        app.uploadFacebookInstall();
        shadowOf(context.getPackageManager()).removePackage("com.facebook.lite");
        install("com.facebook.katana");
        app.uploadFacebookInstall();
        // Each check uploads again, and one package swapped for the other still counts as
        // installed, so both records carry 1.
        assertEquals(2, count(records(), FACEBOOK_INSTALL + "1||||||"));

        // Mode 0 is MODE_PRIVATE; the polls below read through this same object.
        SharedPreferences prefs = context.getSharedPreferences("BrickJump", 0);
        // Polled rather than checked at once, since the key may be written after onCreate returns;
        // by then new_user must already be false.
        await(() -> prefs.contains("assemble_buy_channel_sdk"));
        assertFalse(prefs.getBoolean("new_user", true));
        // With no advertising-id service in the test, the lookup must log its failure and keep the
        // static id at UNABLE-TO-RETRIEVE.
        await(() -> count(logs("GameApplication"), "getGoogleAdvertisingIdAsync: UNABLE-TO-RETRIEVE") > 0);
        assertEquals("UNABLE-TO-RETRIEVE", GameApplication.advertisingId);

        // A second start of the process finds the preferences written: not a new user.
        newProcess();
        // newProcess cleared prefsLoaded and the new-user flag, so this onCreate reads the
        // preferences again instead of keeping the first start's flags.
        app.onCreate();
        await(() -> count(logs("GameApplication"), "checkSharedPreferences: newUser=false") > 0);
    }

    @Test
    public void job2GameScreen() throws Exception {
        GameActivity activity = launch(null).get();
        // The launch must leave a title-less, full-screen window whose content view holds the
        // player first, focused so it takes key input.
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.unityPlayer, content.getChildAt(0));
        assertTrue(activity.unityPlayer.isFocused());
        // GamingCallback took the first resume.
        assertEquals(1, count(records(), ENTER));

        // The basic-info record, function id 19, is due between 29 and 35 s of app time after
        // launch; passTime moves one second per step, so the window is this narrow.
        passTime(29);
        assertEquals(0, count(records(), "funId=19 "));
        passTime(6);
        // On a first launch isNew is true and extInfo carries the unavailable advertising id and
        // the locale language, en under Robolectric.
        assertEquals(1, count(records(), "funId=19 package=com.norraro.brickjump channel=200 appId=200 false false retry=-1 isNew=true extInfo=UNABLE-TO-RETRIEVE||en||"));
        passTime(30);
        // Another 30 s bring no second record within this run.
        assertEquals(1, count(records(), "funId=19 "));
        // With the id, statistics and preferences ready, the first check uploads; no longer new.
        GameApplication.advertisingId = "ad-id";
        GameApplication.uploadWhenReady(context, "test");
        // Runs whatever the check left on the main looper before the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(records(), "isNew=false extInfo=ad-id||en||"));
    }

    @Test
    public void job3NotificationEntry() {
        // A notification action on the launch intent gives a notification entry record in place of
        // a launcher one.
        ActivityController<GameActivity> controller = launch("action.notification");
        assertEquals(1, count(records(), NOTIFICATION_ENTER));
        // A later intent counts only with the notification action: ACTION_VIEW adds nothing, so
        // the total is two.
        controller.newIntent(new Intent("action.notification"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(2, count(records(), NOTIFICATION_ENTER));
    }

    @Test
    public void job4PlayTime() throws Exception {
        ActivityController<GameActivity> controller = launch(null);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Exactly ten minutes away keeps the session; a millisecond more closes it.
        looper.idleFor(Duration.ofMillis(95400));
        controller.pause();
        looper.idleFor(Duration.ofMinutes(10));
        controller.resume();
        looper.idleFor(Duration.ofSeconds(60));
        controller.pause();
        // 10 * 60 * 1000 + 1 = 600001 ms, one past the limit, so the next resume closes the
        // session.
        looper.idleFor(Duration.ofMillis(10 * 60 * 1000 + 1));
        controller.resume();
        looper.idle();

        List<String> records = records();
        // The play time is 155: 95.4 s before the first pause plus 60 s after the kept resume
        // gives 155.4 s in whole seconds, the paused ten minutes not counted.
        int quit = records.indexOf("funId=103 logId=1395 data=1395||155||brick_quit||1||||0|||||| options=[0:true]");
        assertTrue(quit > 0);
        assertEquals(1, count(records, "brick_quit"));
        // Two entry records: the launch, and the session opened by the late resume, which must
        // come right after the quit and carry the options suffix.
        assertEquals(2, count(records, ENTER));
        assertEquals(quit + 1, records.lastIndexOf(ENTER + " options=[0:true]"));
    }

    @Test
    public void job5Exit() throws Exception {
        ActivityController<GameActivity> controller = launch(null);
        GameActivity activity = controller.get();
        StatisticsUploader uploader = StatisticsUploader.getInstance(activity);
        // Three seconds of play, then two paused; the quit record must carry 3, so paused time is
        // left out.
        passTime(3);
        // The ordinary close order: the pause reaches GamingCallback, then time passes paused.
        controller.pause();
        passTime(2);
        activity.finish();
        controller.stop().destroy();

        assertEquals(1, count(records(), "data=1395||3||brick_quit||1||||0||||||"));
        // The player's quit is logged once with no kill line, yet the process is killed later,
        // within await's polling and not by the time destroy returns.
        assertEquals(1, count(logs("UnityPlayer"), "quit"));
        assertEquals(0, count(logs("UnityPlayer"), "kill"));
        // After destroy, getInstance hands out a new uploader, not the one of the launch.
        assertNotSame(uploader, StatisticsUploader.getInstance(activity));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
        // destory writes its own record before marking the manager destroyed, so exactly one such
        // line shows the shutdown.
        assertEquals(1, count(records(), "destory"));
    }

    @Test
    public void job6ImmersiveMode() {
        // The three system UI flags immersive mode must set once the window has focus; the mask
        // ignores any other flags present.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        GameActivity activity = launch(null).windowFocusChanged(true).get();
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);

        // The player's settings turn full screen and immersive mode off.
        Bundle settings = new Bundle();
        settings.putBoolean("hide_status_bar", false);
        // UnityPlayer.getSettings reads the application's meta-data, so replacing it here changes
        // only what the next launch sees.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = settings;
        activity = launch(null).windowFocusChanged(true).get();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    @Test
    public void job7InputToTheEngine() {
        ActivityController<GameActivity> controller = launch(null);
        GameActivity activity = controller.get();
        long now = SystemClock.uptimeMillis();
        // Each dispatch must return true, as the player's injectEvent does once an event reaches
        // it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // This constructor builds an ACTION_MULTIPLE event carrying the characters "ab".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        controller.windowFocusChanged(false);
        controller.pause();

        // Each prefix must appear exactly once in the player's log; the class names keep key and
        // touch ACTION_DOWN apart, and resume and pause come from the launch and the pause above.
        for (String call : new String[] {"KeyEvent { action=ACTION_DOWN", "KeyEvent { action=ACTION_UP", "ACTION_MULTIPLE",
                "MotionEvent { action=ACTION_DOWN", "ACTION_HOVER_MOVE", "configurationChanged", "windowFocusChanged false", "resume", "pause"}) {
            assertEquals(call, 1, count(logs("UnityPlayer"), call));
        }
    }

    @Test
    public void job8MessageBridge() {
        GameActivity activity = launch(null).get();
        List<String> seen = new ArrayList<>();
        // first takes 5000 up to 6000 and second 5000 up to 7000, the upper bound excluded as
        // RulesTest shows, so 6001 passes first by and reaches second.
        activity.bridge.register(new Recorder("first", seen, true), 5000, 6000);
        activity.bridge.register(new Recorder("second", seen, true), 5000, 7000);
        Intent data = new Intent("result");
        activity.sendMessage(5001, 1, 2);
        activity.sendMessage(6001, 3, 4, "obj");
        // Posted with a 1000 ms delay, these wait for the second idle.
        activity.postMessage(5002, 5, 6, 1000);
        activity.postMessage(6002, 7, 8, "later", 1000);
        // The result reaches both recorders as message 14, with request code, result code and data
        // in arg1, arg2 and obj.
        activity.onActivityResult(9, 10, data);
        shadowOf(Looper.getMainLooper()).idle();
        // In order: 5001 stops at first, which handles it; 6001 goes to second; the result message
        // goes to every recorder.
        assertEquals(List.of("first:5001,1,2,null", "second:6001,3,4,obj", "first:14,9,10," + data, "second:14,9,10," + data), seen);
        seen.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("first:5002,5,6,null", "second:6002,7,8,later"), seen);
    }

    @Test
    public void job9Helpers() throws Exception {
        GameActivity activity = launch(null).get();
        // Only called; its result is not checked.
        activity.isHost();
        assertEquals(activity.getFilesDir().getCanonicalPath(), activity.getInternalStorage());
        byte[] data = "brick".getBytes(StandardCharsets.UTF_8);
        // dt digests with the named MessageDigest algorithm and gives null for an unknown one.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), activity.dt(data, "SHA-256"));
        assertNull(activity.dt(data, "NO-SUCH-DIGEST"));
        // Upper-case hex, two digits per byte: 10 is 0A and -1, read as 255, is FF.
        assertEquals("0AFF", activity.bths(new byte[] {10, -1}));
        // sds maps a to z, 1 to 8 and Z to A and leaves - as it is.
        assertEquals("z8A-", activity.sds("a1Z-"));
        assertFalse(activity.hasMarket());
        // hasMarket turns true once that package is installed.
        install("com.android.vending");
        assertTrue(activity.hasMarket());
        assertTrue(activity.hasNetwork());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as connected; with none set, hasNetwork is
        // false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.hasNetwork());
        assertEquals("1.0", activity.getVersionName());
    }

    @Test
    public void job10StatisticsCalls() {
        StatisticsUploader uploader = StatisticsUploader.getInstance(context);
        // The 101 record orders its fields in, e, the boolean as 0 or 1, out, then the value, 12
        // or v, as the records checked below show.
        uploader.upload101Statistics("e", "in", "out", 12, false);
        uploader.upload101Statistics("e", "in", "out", "v", true);
        // Each 103 form puts e2 before e, then a fixed 1, then e3 and the number in their slots
        // when given and empty otherwise, plus options [0:true]; so (e, e2, 10, e3) gives
        // 1395||e2||e||1||e3||10||||||.
        uploader.upload103Statistics("e", "e2");
        uploader.upload103Statistics("e", "e2", 3);
        uploader.upload103Statistics("e", "e2", "e3");
        uploader.upload103Statistics("e", "e2", 10, "e3");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // Country and Android id are set before the reset, so the uploader built by the next
        // getInstance meets them.
        StatisticsUploader.resetInstance();
        StatisticsUploader.getInstance(context).upload59Statistics("switch", "comp", "verName", "pkg");

        List<String> records = records();
        assertTrue(records.contains("funId=101 logId=1394 data=1394||in||e||0||out||12||||||"));
        assertTrue(records.contains("funId=101 logId=1394 data=1394||in||e||1||out||v||||||"));
        assertTrue(records.contains("funId=103 logId=1395 data=1395||e2||e||1|||||||||| options=[0:true]"));
        assertTrue(records.contains("funId=103 logId=1395 data=1395||e2||e||1||||3|||||| options=[0:true]"));
        assertTrue(records.contains("funId=103 logId=1395 data=1395||e2||e||1||e3|||||||| options=[0:true]"));
        assertTrue(records.contains("funId=103 logId=1395 data=1395||e2||e||1||e3||10|||||| options=[0:true]"));
        String record = records.get(records.size() - 1);
        // The 59 record, written last, holds the Android id, a timestamp, the arguments, the SIM
        // country upper-cased to DE, the version name and the still unavailable advertising id,
        // and has no funId or logId.
        assertTrue(record, record.matches("data=59\\|\\|a1b2\\|\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|\\|1393\\|\\|switch\\|\\|comp\\|\\|verName\\|\\|DE\\|\\|200\\|\\|1\\|\\|1.0\\|\\|\\|\\|\\|\\|pkg\\|\\|\\|\\|UNABLE-TO-RETRIEVE\\|\\|\\|\\|"));
    }
}
