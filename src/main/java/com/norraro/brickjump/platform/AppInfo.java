/*
 * Static device and package queries used when building statistics records. Version name and code
 * are read together from PackageManager on first use and cached in static fields, with versionCode
 * -1 meaning not yet read. The Android ID is cached the same way once a non-null value is read.
 * Package presence is tested by asking PackageManager for the package's info and treating any
 * exception as absent.
 */
package com.norraro.brickjump.platform;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.List;

public class AppInfo {
    /**
     * -1 marks not loaded; a failed load leaves 0, so it is not retried.
     */
    private static int versionCode = -1;
    private static String versionName;
    private static String androidId;

    /**
     * Check whether the Play Store package is installed on this device.
     */
    public static boolean hasPlayStore(Context ctx) {
        return isPackageInstalled(ctx, "com.android.vending");
    }

    /**
     * Check whether the package is installed on this device.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        boolean installed = false;
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws when the package is absent, which lands in the catch and gives
            // false.
            pm.getPackageInfo(packageName, PackageManager.GET_SHARED_LIBRARY_FILES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns the name of the running process whose pid matches this one, or an empty string when
     * the ActivityManager, its process list or a matching entry is missing.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = null;

        if (activityManager != null) {
            runningApps = activityManager.getRunningAppProcesses();
        }

        if (runningApps != null) {
            for (ActivityManager.RunningAppProcessInfo info : runningApps) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    public static boolean isMainProcess(Context ctx) {
        String processName = getProcessName(ctx);
        // An app's default process is named after its package, so any other process, or the empty
        // name from a failed lookup, gives false.
        return processName.equals(ctx.getPackageName());
    }

    public static String getAndroidId(Context ctx) {
        // Only a non-null value stops later reads; a null result is read again on the next call.
        if (androidId == null) {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    private static void loadVersionInfo(Context ctx) {
        // With a null context nothing changes and versionCode stays -1, so the next getter call
        // tries again.
        if (ctx != null) {
            try {
                PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                versionName = pkgInfo.versionName;
                versionCode = pkgInfo.versionCode;

            }
            catch (Exception e) {
                e.printStackTrace();
                // If the lookup throws, versionName keeps its old value, null on a first load.
                versionCode = 0;
            }
        }
    }

    public static int getVersionCode(Context ctx) {
        if (versionCode < 0) {
            loadVersionInfo(ctx);
        }
        return versionCode;
    }

    public static String getVersionName(Context ctx) {
        // Tests versionCode because one load fills both fields; a null versionName alone does not
        // trigger a reload.
        if (versionCode < 0) {
            loadVersionInfo(ctx);
        }
        return versionName;
    }

    public static String getLauncherPackage(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // No home activity, or one from the "android" package, is reported as no launcher and
        // returns null.
        if (res == null || res.activityInfo == null || res.activityInfo.packageName.equals("android")) {
            return null;
        } else {
            return res.activityInfo.packageName;
        }
    }

    public static boolean hasFacebook(Context ctx) {
        // True if either of two package names is installed; the second is checked only when the
        // first is absent.
        boolean ret = isPackageInstalled(ctx, "com.facebook.katana");
        if (!ret) {
            ret = isPackageInstalled(ctx, "com.facebook.lite");
        }
        return ret;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields null and therefore false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
