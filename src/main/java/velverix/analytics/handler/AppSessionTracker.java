package velverix.analytics.handler;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.device.Prefs;

/**
 * The app's session tracker (also named AnalyticsSession, AnalyticsHandler and SessionTracker in
 * other versions; Api holds it as its analytics handler): session state that campaigns read, the
 * events of a running session handed to AnalyticsManager, and the foreground-package helpers.
 * A session starts when the app comes to the foreground (Session_Start, a new session id) or when
 * Api starts its modules; going to the background (or the screen going off) sends App_Background,
 * stops the 30 s timer and sets an alarm to SessionReceiver after ContextSdk.getSessionTimeout
 * seconds; coming back before it sends App_Foreground and keeps the session; the alarm ends it
 * (Session_End, with the timeout as "_remove_duration").
 */
public class AppSessionTracker {

    /** The last tracker created; SessionReceiver ends its session. */
    public static AppSessionTracker instance = null;
    public static boolean sessionActive = false;
    public static boolean sessionSuspended = false;
    /** In-app campaigns shown in this session. */
    public static int inAppCampaignsShown = 0;
    /** Push campaigns shown during this session. */
    public static int pushCampaignsShown = 0;
    /** Automated push campaigns: shown while no session was active. */
    public static int automatedPushesShown = 0;
    /** Name of the last push campaign shown. */
    public static String lastPushCampaign = "";
    /** The AnalyticsManager that initSdk has set up. */
    private static AnalyticsManager initializedManager = null;

    private Context context = null;
    private boolean enabled = false;

    public AppSessionTracker(Context context) {
        this.context = context;
        instance = this;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The app is in the foreground: a suspended session goes on (App_Foreground), else a new one
     * starts (Session_Start) unless one runs; a running one only has its queue sent.
     */
    public void startSession() {
        try {
            initSdk(context);
            AnalyticsManager manager = AnalyticsManager.getInstance(context);
            if (sessionSuspended) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(expiryIntent(context));
                sessionSuspended = false;
                Prefs.putBoolean("sessionEndExpire", false, context);
                manager.startTimer();
                trackEvent("App_Foreground", null);
            } else if (!sessionActive) {
                new ContextSdk(context).setSessionID(context);
                inAppCampaignsShown = 0;
                pushCampaignsShown = 0;
                automatedPushesShown = 0;
                lastPushCampaign = "";
                sessionActive = true;
                manager.startTimer();
                trackEvent("Session_Start", null);
            } else {
                manager.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The Api service shuts down: the session ends now. */
    public void stopSession() {
        endSession(false);
    }

    /**
     * Ends the session with Session_End; expired (the alarm fired) adds the timeout as
     * "_remove_duration", the seconds spent waiting in the background.
     */
    public void endSession(boolean expired) {
        try {
            if (!sessionActive && !Prefs.getBoolean("sessionEndExpire", context)) {
                return;
            }
            initSdk(context);
            AnalyticsManager manager = AnalyticsManager.getInstance(context);
            if (!expired && !sessionSuspended) {
                manager.stopTimer();
            }
            Map<String, Object> segmentation = null;
            if (expired) {
                segmentation = new HashMap<String, Object>();
                segmentation.put("_remove_duration", String.valueOf(ContextSdk.getSessionTimeout(context)));
            }
            trackEvent("Session_End", segmentation);
            sessionActive = false;
            sessionSuspended = false;
            Prefs.putBoolean("sessionEndExpire", false, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endSessionWithContext(boolean expired, Context context) {
        this.context = context;
        endSession(expired);
    }

    /**
     * The app went to the background or the screen went off: App_Background, the timer stops and
     * the session waits ContextSdk.getSessionTimeout seconds for SessionReceiver to end it.
     */
    public static void stopActiveTracking() {
        try {
            if (instance == null || !sessionActive || sessionSuspended) {
                return;
            }
            Context context = instance.context;
            initSdk(context);
            instance.trackEvent("App_Background", null);
            AnalyticsManager.getInstance(context).stopTimer();
            sessionSuspended = true;
            Prefs.putBoolean("sessionEndExpire", true, context);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + ContextSdk.getSessionTimeout(context) * 1000L, expiryIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent expiryIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SessionReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Called before every event: sets AnalyticsManager up with the keys and ids, once per manager. */
    public static void initSdk(Context context) {
        try {
            AnalyticsManager manager = AnalyticsManager.getInstance(context);
            if (initializedManager == manager) {
                return;
            }
            ContextSdk sdk = new ContextSdk(context);
            manager.init(context, sdk.getAppKey(), sdk.getAppId(), sdk.getApiKey(), ContextSdk.getCurrentSessionId(context),
                    Api.getDeviceId(context), Api.getUserId(context), Api.getAndroidId(context),
                    Prefs.getBoolean("debugallowedstate", context));
            initializedManager = manager;
        } catch (Exception e) {
            e.printStackTrace();
        }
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
