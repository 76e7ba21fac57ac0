package velverix.activitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.campaign.UserDataStore;
import standin.SdkBackendServer;
import velverix.context.device.ContextHelper;

/** What a host app and the system do around the SDK in a test: keys, the server, the service start. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Clears the process-wide state the SDK keeps between tests and points it at a new server. */
    public static SdkBackendServer freshSdk() throws Exception {
        // background work of an earlier test ends before its state is cleared
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 100 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        Field uploader = velverix.analytics.handler.AnalyticsSender.class.getDeclaredField("uploader");
        uploader.setAccessible(true);
        ((java.util.concurrent.ExecutorService) uploader.get(null)).submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        // and so do the combined PUTs it started, each on a thread of its own
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (java.util.Arrays.toString(thread.getValue()).contains("DataSyncReceiver")) thread.getKey().join(10000);
        }
        Api.deviceIdVal = "";
        Api.advertisingIdVal = "";
        Api.androidIdVal = "";
        Api.userIdVal = "";
        ContextSdk.mAnalyticsAppId = "";
        ContextSdk.mAnalyticsAppKey = "";
        ContextSdk.mAnalyticsApiKey = "";
        setStatic(Api.class, "instance", null);
        setStatic(DeviceRegistrationTask.class, "isRunning", false);
        setStatic(UserDataStore.class, "instance", null);
        setStatic(ContextHelper.class, "appInfo", null);
        setStatic(app.device.DeviceUtils.class, "appInfo", null);
        app.session.video.VideoSessionRecorder.videoRecordingEnabled = false;
        app.session.video.ActivityWindowCallback.screenResumePending = false;
        setStatic(velverix.analytics.handler.AnalyticsManager.class, "instance", null);
        velverix.analytics.handler.AppSessionTracker.instance = null;
        velverix.analytics.handler.AppSessionTracker.sessionActive = false;
        velverix.analytics.handler.AppSessionTracker.sessionSuspended = false;
        velverix.util.settings.SdkConfig.useJsonRequests = true;
        setStatic(velverix.ruleengine.campaign.CampaignManager.class, "busy", false);
        setStatic(velverix.ruleengine.campaign.CampaignManager.class, "timers", new java.util.HashMap<String, java.util.Timer>());
        setStatic(velverix.context.rule.Rule.class, "segmentMatches", new java.util.HashMap<String, java.util.List<String>>());
        setStatic(velverix.context.rule.Rule.class, "matchedOperands", new java.util.LinkedList<String>());
        velverix.context.ui.UIEventsHandler.isCmpgVisible = false;
        setStatic(app.device.ServerLauncher.class, "started", false);
        setStatic(ContextSdk.class, "excludedActivities", null);
        setStatic(campaign.sync.CampaignSyncTask.class, "running", false);
        for (String list : new String[]{"unreadList", "readList", "viewedList", "deletedList"}) {
            setStatic(velverix.context.ui.appInbox.InboxWorker.class, list, new java.util.ArrayList<String>());
        }
        setStatic(velverix.context.ui.appInbox.InboxWorker.class, "messageCache", new java.util.HashMap<String, Object>());
        com.google.android.gms.common.GoogleApiAvailability.availability = com.google.android.gms.common.ConnectionResult.SUCCESS;
        velverix.ruleengine.pushmanager.PushRegistrar.errorEventSent = false;
        velverix.ruleengine.pushmanager.FcmTokenHelper.token = null;
        velverix.context.counthandler.NotificationEventReceiver.ruleIds.clear();
        return new SdkBackendServer().useFor();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The keys an app puts in its manifest's application meta-data. */
    public static void putManifestKeys(String appId, String appKey, String apiKey) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
        Bundle metaData = new Bundle();
        metaData.putString("com.velverix.analytics.appid", appId);
        metaData.putString("com.velverix.analytics.appkey", appKey);
        metaData.putString("com.velverix.analytics.apikey", apiKey);
        info.metaData = metaData;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Does what the system does with the service start the SDK asked for; returns the service. */
    public static Api runStartedApiService() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started == null) {
                throw new AssertionError("the Api service was not started");
            }
        } while (!Api.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildService(Api.class, started).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
