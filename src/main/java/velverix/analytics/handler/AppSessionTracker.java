package velverix.analytics.handler;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The app's session tracker (also named AnalyticsSession, AnalyticsHandler and SessionTracker in
 * other versions; Api holds it as its analytics handler): session state that campaigns read, the
 * events of a running session handed to AnalyticsManager, and the foreground-package helpers.
 * Session start/end events, the 30 s timer, background suspension and the session-expiry alarm to
 * SessionReceiver are not written yet: for now the session methods only keep the state flags.
 */
public class AppSessionTracker {

    /** The last tracker created; SessionReceiver ends its session. */
    public static AppSessionTracker instance = null;
    public static boolean sessionActive = false;
    public static boolean sessionSuspended = false;
    /** In-app campaigns shown in this session. */
    public static int sessionMetricOne = 0;
    /** Push campaigns shown during this session. */
    public static int sessionMetricTwo = 0;
    /** Automated push campaigns: shown while no session was active. */
    public static int sessionMetricThree = 0;
    /** Name of the last push campaign shown. */
    public static String cachedValue = "";

    private Context context = null;
    private boolean enabled = false;

    public AppSessionTracker(Context context) {
        this.context = context;
        instance = this;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void startSession() {
        sessionMetricOne = 0;
        sessionMetricTwo = 0;
        sessionSuspended = false;
        sessionActive = true;
    }

    public void stopSession() {
        sessionActive = false;
    }

    public void endSession(boolean expired) {
        sessionActive = false;
    }

    public void endSessionWithContext(boolean expired, Context context) {
        this.context = context;
        endSession(expired);
    }

    /** Called when the screen goes off during a session; suspension is not written yet. */
    public static void stopActiveTracking() {
    }

    /** Called before every event; the one-time AnalyticsManager.init is not written yet. */
    public static void initSdk(Context context) {
    }

    public void trackEvent(String eventName, Map<String, Object> segmentation) {
        AnalyticsManager.getInstance(context).trackEvent(eventName, segmentation, 1, 1.0);
    }

    public void trackCampaignEvent(String eventName, String campaignId, Map<String, Object> segmentation) {
        AnalyticsManager.getInstance(context).trackCampaignEvent(eventName, campaignId, segmentation, 1, 1.0);
    }

    public void trackAppEvent(String eventName, String appId, int count) {
        AnalyticsManager.getInstance(context).trackCampaignCount(eventName, appId, count);
    }

    /**
     * Used from API 24: the package used last in the past day, from UsageStatsManager (needs the
     * PACKAGE_USAGE_STATS access). "" when none is known.
     */
    public static String getRecentUsedPackage(Context context) {
        String recentPkg = "";
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 24 * 60 * 60 * 1000L, now);
            long lastUsed = 0;
            if (stats != null) {
                for (UsageStats usage : stats) {
                    if (usage.getLastTimeUsed() > lastUsed) {
                        lastUsed = usage.getLastTimeUsed();
                        recentPkg = usage.getPackageName();
                    }
                }
            }
        } catch (Exception e) {
        }
        return recentPkg;
    }

    /**
     * The first package of a foreground process that has a launch intent, skipping ignorePkg.
     * "" when none.
     */
    public static String getRunningLaunchablePackage(Context context, String ignorePkg) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || process.pkgList == null) {
                        continue;
                    }
                    for (String pkg : process.pkgList) {
                        if (pkg != null && !pkg.equalsIgnoreCase(ignorePkg)
                                && context.getPackageManager().getLaunchIntentForPackage(pkg) != null) {
                            return pkg;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /** The package of the top running task's activity; "" when none is reported. */
    public static String getTopActivityPackage(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am.getRunningTasks(1).get(0).topActivity.getPackageName();
        } catch (Exception e) {
        }
        return "";
    }
}
