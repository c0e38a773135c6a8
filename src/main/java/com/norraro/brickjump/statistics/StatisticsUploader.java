/*
 * Builds "||"-separated records and hands them to StatisticsManager. One process-wide instance is
 * made on first getInstance. It reads app version, launcher package, Android ID, language and SIM
 * country once and reuses them for every upload. The 101 and 103 methods place their arguments at
 * fixed positions behind a statistics id. upload59Statistics sends a longer record with a
 * timestamp and device fields.
 */
package com.norraro.brickjump.statistics;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.norraro.brickjump.GameApplication;
import com.norraro.brickjump.platform.AppInfo;
import com.cs.statistic.StatisticsManager;
import com.cs.statistic.beans.OptionBean;
import com.cs.statistic.utiltool.Machine;

public class StatisticsUploader {
    private static StatisticsUploader instance;

    private String appId = "200";
    private String versionCodeText;
    private String versionName;
    private String language;
    private String countryIso;

    private String launcherPackage;
    private String androidId;

    private Context context;

    private StatisticsUploader(Context ctx) {
        // Keeps the application context, so the singleton holds no activity.
        this.context = ctx.getApplicationContext();
        versionCodeText = "" + AppInfo.getVersionCode(ctx);
        versionName = AppInfo.getVersionName(ctx);

        // May be null, which join turns into an empty field.
        launcherPackage = AppInfo.getLauncherPackage(ctx);

        androidId = AppInfo.getAndroidId(ctx);

        language = Machine.getLanguage(ctx);
        countryIso = Machine.getSimCountryIso(ctx, true);
    }

    @Keep
    public static synchronized StatisticsUploader getInstance(Context ctx) {
        if (instance == null) {
            instance = new StatisticsUploader(ctx);
        }
        return instance;
    }

    /**
     * The next getInstance builds a new instance and reads the device fields again.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    @Keep
    public void upload101Statistics(String eventId, String entryId, String leaveId, int value, boolean isLogin) {
        // Values 0 to 9 come from DIGITS and larger ones from concatenation, e.g. 12 becomes "12".
        String valueStr = value < DIGITS.length ? DIGITS[value] : "" + value;
        upload101Statistics(eventId, entryId, leaveId, valueStr, isLogin);
    }

    @Keep
    public void upload101Statistics(String eventId, String entryId, String leaveId, String value, boolean isLogin) {
        final String STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING = "1394";

        // Field order: id, entryId, eventId, login flag "1" or "0", leaveId, value, then three
        // empty fields.
        String logstring = StatisticsUploader.join(STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING, entryId, eventId, isLogin ? "1" : "0", leaveId, value, null, null, null);
        Log.d("DWM", "upload101Statistics " + logstring);
        StatisticsManager.getInstance(context).uploadStaticData(101, 1394, logstring);
    }

    @Keep
    public void upload103Statistics(String eventId, String eventId2, int value){
        String STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING = "1395";
        String valueStr = value < DIGITS.length ? DIGITS[value] : "" + value;

        // Nine fields with eventId2 before eventId; value 3 gives "1395||e2||e||1||||3||||||".
        String logstring = StatisticsUploader.join(STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING, eventId2, eventId, "1", null, valueStr, null, null, null);
        StatisticsManager.getInstance(context).uploadStaticDataForOptions(103, 1395, logstring, null, new OptionBean(0, true));
    }
    @Keep
    public void upload103Statistics(String eventId, String eventId2){
        String STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING = "1395";

        String logstring = StatisticsUploader.join(STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING, eventId2, eventId, "1", null, null, null, null, null);
        StatisticsManager.getInstance(context).uploadStaticDataForOptions(103, 1395, logstring, null, new OptionBean(0, true));
    }

    @Keep
    public void upload103Statistics(String eventId, String eventId2, String eventId3){
        String STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING = "1395";

        String logstring = StatisticsUploader.join(STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING, eventId2, eventId, "1", eventId3, null, null, null, null);
        StatisticsManager.getInstance(context).uploadStaticDataForOptions(103, 1395, logstring, null, new OptionBean(0, true));
    }


    @Keep
    public void upload103Statistics(String eventId, String eventId2, int value, String eventId3){
        String STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING = "1395";
        String valueStr = value < DIGITS.length ? DIGITS[value] : "" + value;

        // GamingCallback's call ("brick_quit", "42", 0, "") becomes
        // "1395||42||brick_quit||1||||0||||||".
        String logstring = StatisticsUploader.join(STATISTICS_ID_FOR_GAME_ENTERING_AND_LEAVING, eventId2, eventId, "1", eventId3, valueStr, null, null, null);
        Log.d("DWM", "upload103Statistics " + logstring);
        StatisticsManager.getInstance(context).uploadStaticDataForOptions(103, 1395, logstring, null, new OptionBean(0, true));
    }
    public void uploadBasicInfo( boolean isAutoLaunch, int retryCount) {
        String extInfo = StatisticsUploader.join(GameApplication.advertisingId, language, launcherPackage);

        boolean isNew = GameApplication.isNewUser();
        Log.d("StatisticsManager", "upload19Statistics -> isNew ?" + isNew);
        // retryCount is sent as text.
        StatisticsManager.getInstance(context).upLoadBasicInfoStaticData(appId, false, false, retryCount + "", isNew, extInfo);

        // clearNewUser runs only when this upload reported a new user.
        if (isNew) {
            GameApplication.clearNewUser();
        }
    }

    @Keep
    public void upload59Statistics(String switchType, String component, String appVerName, String appPkgName) {
        String statisticsId = "1393";
        // Eighteen fields. The timestamp call also sets the process default time zone to GMT+8
        // (see DateFormatter).
        String logstring = StatisticsUploader.join(
                "59", androidId, DateFormatter.formatTimestamp("yyyy-MM-dd HH:mm:ss"), statisticsId,
                switchType, component, appVerName, countryIso, appId, versionCodeText,
                versionName, "", "", appPkgName, StatisticsManager.sIMEI, GameApplication.advertisingId, "", ""
        );
        StatisticsManager.getInstance(context).upLoadStaticData(logstring);
    }

    public static String join(String... items) {
        String result = "";
        if (items != null && items.length > 0) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < items.length; i += 1) {
                // Separators go before every item but the first, and empty or null items still
                // keep their separator. So join("a", null, "b") gives "a||||b", and no items give
                // "".
                String sep = i > 0 ? "||" : null;
                if (sep != null) {
                    s.append(sep);
                }
                if (!TextUtils.isEmpty(items[i])) {
                    s.append(items[i]);
                }
            }
            result = s.toString();
        }
        return result;
    }

    public static final String[] DIGITS = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };
}
