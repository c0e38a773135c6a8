/*
 * Checks the rules under the jobs: which callbacks a MessageDispatcher reaches and in what order,
 * how GamingCallback times a session, how record fields are joined, the Encoding helpers, and
 * AppInfo's package and launcher lookups. It shares StartedApp's launch and its reading of
 * statistics records from Logcat.
 */
package com.norraro.brickjump;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Message;

import com.norraro.brickjump.levels.GamingCallback;
import com.norraro.brickjump.platform.AppInfo;
import com.norraro.brickjump.platform.Encoding;
import com.norraro.brickjump.platform.MessageDispatcher;
import com.norraro.brickjump.statistics.StatisticsUploader;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest extends StartedApp {
    @Test
    public void dispatcherSendsGlobalMessagesToAllAndOthersToTheFirstInRangeThatHandles() {
        GameActivity activity = launch(null).get();
        List<String> seen = new ArrayList<>();
        // A dispatcher of its own, apart from the activity's bridge, so only the callbacks
        // registered here receive messages.
        MessageDispatcher dispatcher = new MessageDispatcher(activity, activity);
        dispatcher.register(new Recorder("a", seen, false), 4000, 5000);
        dispatcher.register(new Recorder("b", seen, true), 4000, 5000);
        dispatcher.register(new Recorder("c", seen, true), 4000, 5000);
        dispatcher.register(new Recorder("d", seen, false), 0, 0);
        // 3999 reaches every callback, d with its 0..0 range included; 4000 and 4999 pass a, which
        // does not handle, and stop at b, so c never sees them; 5000 lies on the excluded upper
        // bound and reaches none, yet handleMessage still returns true.
        for (int what : new int[] {3999, 4000, 4999, 5000}) {
            assertTrue(dispatcher.handleMessage(Message.obtain(null, what)));
        }
        // Release detaches each callback in registration order.
        dispatcher.release();
        assertEquals(List.of("a:3999,0,0,null", "b:3999,0,0,null", "c:3999,0,0,null", "d:3999,0,0,null",
                "a:4000,0,0,null", "b:4000,0,0,null", "a:4999,0,0,null", "b:4999,0,0,null",
                "a detached", "b detached", "c detached", "d detached"), seen);
    }

    @Test
    public void gamingTimeIgnoresAClockThatWentBackAndNeedsAResume() throws Exception {
        GameActivity activity = launch(null).get();
        MessageDispatcher dispatcher = new MessageDispatcher(activity, activity);
        dispatcher.register(new GamingCallback(), 0, 0);
        // Released without any message, the callback sends no quit record.
        dispatcher.release();
        assertEquals(0, count(records(), "brick_quit"));

        GamingCallback gaming = new GamingCallback();
        dispatcher.register(gaming, 0, 0);
        dispatcher.handleMessage(Message.obtain(null, 13));
        Field resumeTime = GamingCallback.class.getDeclaredField("resumeTime");
        resumeTime.setAccessible(true);
        // Moved a minute past the wall clock, the start lies after the time read at message 12, as
        // after a clock that went back; the quit record must then carry 0 seconds, not a negative
        // time.
        resumeTime.setLong(gaming, System.currentTimeMillis() + 60000);
        dispatcher.handleMessage(Message.obtain(null, 12));
        dispatcher.release();
        assertEquals(1, count(records(), "data=1395||0||brick_quit||"));
    }

    @Test
    public void joinKeepsTheSeparatorsOfEmptyItems() {
        // null and empty items both give empty fields and keep their separators; no items give an
        // empty string.
        assertEquals("a||||||d", StatisticsUploader.join("a", null, "", "d"));
        assertEquals("", StatisticsUploader.join());
    }

    @Test
    public void encoding() {
        // Two upper-case digits per byte, bytes read unsigned, so 0x80 gives 80.
        assertEquals("80A07F", Encoding.toHex(new byte[] {(byte) 0x80, (byte) 0xA0, 0x7F}));
        String text = "Brick-09az";
        assertNotEquals(text, Encoding.substituteChars(text));
        // The substitution changes the text and, applied twice, gives it back.
        assertEquals(text, Encoding.substituteChars(Encoding.substituteChars(text)));
    }

    @Test
    public void appInfoReportsMissingArgumentsAndTheSystemHomeAsAbsent() {
        assertFalse(AppInfo.isPackageInstalled(null, "com.android.vending"));
        // A null context or package name counts as not installed.
        assertFalse(AppInfo.isPackageInstalled(context, null));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // A home activity of the "android" package counts as no launcher, giving null; another
        // package's home is returned by name.
        packages.addResolveInfoForIntent(home, homeActivity("android"));
        assertNull(AppInfo.getLauncherPackage(context));
        packages.removeResolveInfosForIntent(home, "android");
        packages.addResolveInfoForIntent(home, homeActivity("com.example.home"));
        assertEquals("com.example.home", AppInfo.getLauncherPackage(context));
    }

    /**
     * A ResolveInfo naming a package and its .Home activity, enough for the package manager shadow
     * to resolve the home intent to it.
     */
    static ResolveInfo homeActivity(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Home";
        return info;
    }
}
