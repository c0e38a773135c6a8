/*
 * Application startup that configures statistics reporting and gathers the data a basic-info
 * upload needs. onCreate creates the CallbackHandler, initialises StatisticsManager and reports an
 * install flag. It then starts two background threads: one reads the "BrickJump" preferences and
 * one fetches the advertising id. Those threads set static flags that uploadWhenReady polls on the
 * main thread before it sends basic info. killAfterDelay lets an activity shut the statistics
 * manager and end the process after a pause.
 */
package com.norraro.brickjump;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.norraro.brickjump.platform.AppInfo;
import com.norraro.brickjump.platform.CallbackHandler;
import com.norraro.brickjump.statistics.StatisticsUploader;
import com.cs.statistic.StatisticsManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GameApplication extends MultiDexApplication implements Handler.Callback {
    /**
     * These static flags are written by the startup threads and read by the polling runnable in
     * uploadWhenReady.
     */
    public static boolean initialized = false;
    private static boolean prefsLoaded = false;
    private static boolean adIdReady = false;
    private static boolean newUser = false;
    private static String buyChannel;

    /**
     * "UNABLE-TO-RETRIEVE" marks a missing id. hasAdvertisingId compares against it ignoring case,
     * and getAdvertisingId returns it on failure or when the id is empty.
     */
    public static String advertisingId = "UNABLE-TO-RETRIEVE";
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards the preference read, so the prefsLoaded check and the writes that follow it run as
     * one step.
     */
    private Object prefsLock = new Object();
    private static Context appContext;
    private int abTestId;

    private String packageName;

    @Override
    public void onCreate() {
        super.onCreate();

        // The application is passed as both context and Handler.Callback; handleMessage below
        // declines every message.
        CallbackHandler.getInstance(this, this);

        packageName = getPackageName();
        appContext = getApplicationContext();
        // initStatistics sets initialized, one of the three conditions uploadWhenReady waits for.
        initStatistics();
        uploadFacebookInstall();
        Log.d("GameApplication", "GameApplication.onCreate " + this + " package=" + packageName + " isMainProcess=" + AppInfo.isMainProcess(appContext));

        loadSharedPreferences();
        fetchAdvertisingIdAsync(this);
    }

    @Override
    public void onTerminate() {
        Log.d("GameApplication", "GameApplication.onTerminate " + this + " isMainProcess=" + AppInfo.isMainProcess(appContext));

        CallbackHandler.release(this);
        super.onTerminate();
    }

    private void initStatistics() {
        StatisticsManager.initBasicInfo(packageName, "200", "0", "com.norraro.brickjump.staticsdkprovider");
        // Logging from the statistics library is switched on unconditionally.
        StatisticsManager.getInstance(appContext).enableLog(true);

        initialized = true;
    }

    public static boolean hasAdvertisingId() {
        return !advertisingId.equalsIgnoreCase("UNABLE-TO-RETRIEVE");
    }

    private static void fetchAdvertisingIdAsync(final Context context) {
        // The lookup blocks, and getAdvertisingIdInfo must not be called on the main thread, so it
        // runs on a new thread. The method returns at once if an id is already cached.
        if (hasAdvertisingId()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                advertisingId = getAdvertisingId(context);
                // adIdReady is set even when the lookup returned the sentinel. This lets
                // uploadWhenReady tell a failed fetch, which it restarts, from one still running.
                adIdReady = true;
                Log.d("GameApplication", "GameApplication.getGoogleAdvertisingIdAsync: " + advertisingId + " context=" + context);
            }
        }).start();
    }

    public static String getAdvertisingId(Context context) {
        String adId = "UNABLE-TO-RETRIEVE";
        // A cached id is returned without a new lookup. Any Throwable from the lookup is printed,
        // and the sentinel is returned instead.
        if (hasAdvertisingId()) return advertisingId;
        try {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (idInfo != null) {
                adId = idInfo.getId();
                // TextUtils.isEmpty treats both null and "" as no id.
                if (TextUtils.isEmpty(adId)) adId = "UNABLE-TO-RETRIEVE";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return adId;
    }

    public static boolean isNewUser() {
        return newUser;
    }

    public static void clearNewUser() {
        newUser = false;
    }

    public static void uploadWhenReady(final Context context, final String src) {
        // The fetch restarts only after an earlier one has finished without an id. While a fetch
        // is still running, adIdReady is false and no second thread starts.
        if (adIdReady && !hasAdvertisingId()) {
            fetchAdvertisingIdAsync(context);
        }

        final long startTime = SystemClock.elapsedRealtime();
        // Retries every 5 s for up to 30 s until the id and preferences are ready
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once the window has passed, the upload goes ahead with whatever is there. For
                // example, if the id never arrives, the runs at 0, 5 and so on up to about 30 s
                // repost, and the first run more than 30000 ms after the call uploads the sentinel
                // id.
                boolean withinTime = SystemClock.elapsedRealtime() - startTime <= 30000;
                if (withinTime && (!hasAdvertisingId() || !initialized || !prefsLoaded)) {
                    mainHandler.postDelayed(this, 5000);
                } else {
                    Log.d("GameApplication", "GameApplication.upload19Statistics: id=" + advertisingId + " src=" + src + " context=" + context);
                    // newUser holds the value read before the preferences were updated, so a first
                    // launch reports true. If the preferences have not loaded by the time of the
                    // upload, the field still holds its default of false.
                    StatisticsUploader.getInstance(context).uploadBasicInfo(newUser, -1);
                }
            }
        });
    }

    private void loadSharedPreferences() {
        Thread t = new Thread() {
            public void run() {
                synchronized (prefsLock) {
                    if (!prefsLoaded) {
                        SharedPreferences prefs = getSharedPreferences("BrickJump", MODE_PRIVATE);

                        newUser = prefs.getBoolean("new_user", true);
                        // Both keys are written on the first run. Later launches then read newUser
                        // as false and skip the write, unless the "assemble_buy_channel_sdk" key
                        // is missing. apply() writes to disk asynchronously.
                        boolean isInvalid = newUser || !prefs.contains("assemble_buy_channel_sdk");
                        if (isInvalid) {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("new_user", false);
                            ed.putBoolean("assemble_buy_channel_sdk", true);
                            ed.apply();
                        }
                        // When the keys are absent, abTestId and buyChannel fall back to -1 and
                        // "200"; nothing here writes those keys.
                        abTestId = prefs.getInt("abtest_id", -1);
                        buyChannel = prefs.getString("buy_channel", "200");
                        // Set last and inside the lock, so the load body runs at most once;
                        // uploadWhenReady's poll waits on this flag.
                        prefsLoaded = true;
                    }
                }
                Log.d("GameApplication", "checkSharedPreferences: newUser=" + newUser + " abTestId=" + abTestId + " buyChannel=" + buyChannel);
            }
        };
        t.start();
    }

    public void uploadFacebookInstall() {
        // The event value is 1 when the AppInfo check is true and 0 otherwise.
        int installed = AppInfo.hasFacebook(appContext) ? 1 : 0;
        StatisticsUploader.getInstance(appContext).upload101Statistics("brick_facebook_install", "", "", installed, true);
    }

    public static void killAfterDelay(Context context, final long delayMillis) {
        final StatisticsManager manager = StatisticsManager.getInstance(context);
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is only printed. The manager is then destroyed and the
                    // process killed earlier than requested.
                    sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("GameApplication", "GameApplication.killOnActivityDestroy: run");
                manager.destory();
                // Killing the process ends every thread and any pending uploadWhenReady poll.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        t.start();
    }

    @Override
    public boolean handleMessage(Message m) {
        // Returning false makes the Handler fall back to its own handleMessage for every message.
        return false;
    }
}
