/*
 * Stand-in for the statistics SDK's manager (com.cs.statistic.StatisticsManager). No served package
 * does its work and its server is not rebuilt: instead of sending, each upload writes one Logcat
 * line under tag "StatisticsManager" with its function id, log id and data as the caller built
 * them, while logging is on. Only the members that the project calls are here.
 */
package com.cs.statistic;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cs.statistic.beans.OptionBean;

import java.util.Arrays;

public class StatisticsManager {
    private static final String TAG = "StatisticsManager";
    /**
     * Function id of the basic-info record.
     */
    private static final int BASIC_INFO_FUN_ID = 19;

    /**
     * The device IMEI where one could be read, else null.
     */
    public static String sIMEI;

    private static StatisticsManager instance;
    private static String packageName;
    private static String channel;

    private boolean logEnabled;
    private boolean destroyed;

    private StatisticsManager(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sIMEI = tm != null ? tm.getImei() : null;
        } catch (SecurityException e) {
            // Reading the IMEI needs READ_PHONE_STATE.
            sIMEI = null;
        }
    }

    /**
     * Keeps the basic info that the basic-info record carries.
     */
    public static synchronized void initBasicInfo(String packageName, String channel, String flag, String providerAuthority) {
        StatisticsManager.packageName = packageName;
        StatisticsManager.channel = channel;
    }

    /**
     * One manager per process; a destroyed one is replaced on the next call.
     */
    public static synchronized StatisticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatisticsManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public void uploadStaticData(int funId, int logId, String data) {
        send("funId=" + funId + " logId=" + logId + " data=" + data);
    }

    public void uploadStaticDataForOptions(int funId, int logId, String data, Object callback, OptionBean... options) {
        send("funId=" + funId + " logId=" + logId + " data=" + data + " options=" + Arrays.toString(options));
    }

    public void upLoadBasicInfoStaticData(String appId, boolean first, boolean second, String retry, boolean isNew, String extInfo) {
        send("funId=" + BASIC_INFO_FUN_ID + " package=" + packageName + " channel=" + channel + " appId=" + appId
                + " " + first + " " + second + " retry=" + retry + " isNew=" + isNew + " extInfo=" + extInfo);
    }

    public void upLoadStaticData(String data) {
        send("data=" + data);
    }

    /**
     * Shuts the manager down: later uploads through it are dropped.
     */
    public void destory() {
        send("destory");
        synchronized (this) {
            destroyed = true;
        }
        synchronized (StatisticsManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private synchronized void send(String record) {
        if (logEnabled && !destroyed) {
            Log.d(TAG, record);
        }
    }
}
