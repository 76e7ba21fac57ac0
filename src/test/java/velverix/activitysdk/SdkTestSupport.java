package velverix.activitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.device.DeviceUtils;
import app.device.ServerLauncher;
import app.session.video.ActivityWindowCallback;
import app.session.video.VideoSessionRecorder;
import campaign.sync.CampaignSyncTask;
import standin.SdkBackendServer;
import velverix.analytics.handler.AnalyticsManager;
import velverix.analytics.handler.AnalyticsSender;
import velverix.analytics.handler.AppSessionTracker;
import velverix.context.counthandler.NotificationEventReceiver;
import velverix.context.device.ContextHelper;
import velverix.context.rule.Rule;
import velverix.context.ui.UIEventsHandler;
import velverix.context.ui.appInbox.InboxWorker;
import velverix.ruleengine.campaign.CampaignManager;
import velverix.ruleengine.pushmanager.FcmTokenHelper;
import velverix.ruleengine.pushmanager.PushRegistrar;

/** What a host app and the system do around the SDK in a test: keys, the server, the service start. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Clears the process-wide state the SDK keeps between tests and points it at a new server. */
    public static SdkBackendServer freshSdk() throws Exception {
        // background work of an earlier test ends before its state is cleared
        endBackgroundWork();
        // what it posted after the last test was torn down (Robolectric keeps them in a static)
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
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
        setStatic(DeviceUtils.class, "appInfo", null);
        VideoSessionRecorder.videoRecordingEnabled = false;
        ActivityWindowCallback.screenResumePending = false;
        setStatic(AnalyticsManager.class, "instance", null);
        AppSessionTracker.instance = null;
        AppSessionTracker.sessionActive = false;
        AppSessionTracker.sessionSuspended = false;
        velverix.util.settings.SdkConfig.useJsonRequests = true;
        setStatic(CampaignManager.class, "busy", false);
        setStatic(CampaignManager.class, "campaignCache", new HashMap<String, UsageRecord>());
        setStatic(CampaignManager.class, "timers", new HashMap<String, Timer>());
        setStatic(Rule.class, "segmentMatches", new HashMap<String, List<String>>());
        UIEventsHandler.isCmpgVisible = false;
        setStatic(ServerLauncher.class, "started", false);
        setStatic(ContextSdk.class, "excludedActivities", null);
        setStatic(CampaignSyncTask.class, "running", false);
        for (String list : new String[]{"unreadList", "readList", "viewedList", "deletedList"}) {
            setStatic(InboxWorker.class, list, new ArrayList<String>());
        }
        setStatic(InboxWorker.class, "messageCache", new HashMap<String, Object>());
        GoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        PushRegistrar.errorEventSent = false;
        FcmTokenHelper.token = null;
        // the test's tearDown stops the server: its background work ends first, against the live
        // server (a request cut by the stop can be left unanswered for ever), and before Robolectric
        // resets the app (a preference write cut by that reset would hang for ever)
        return new SdkBackendServer() {
            @Override
            public void stop() {
                try {
                    endBackgroundWork();
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    super.stop();
                }
            }
        }.useFor();
    }

    /**
     * Ends the SDK's background work a test started: the tasks of its java.util.Timers
     * (registration retries, session ticks, campaign timers...) are cancelled as Timer.cancel()
     * does, the analytics uploader's queue is drained, and every other thread (AsyncTasks,
     * CombinedSync threads, frame loops...) has left the SDK's code for a while.
     */
    private static void endBackgroundWork() throws Exception {
        NotificationEventReceiver.ruleIds.clear(); // frame loops end once their campaign no longer runs
        Field uploader = AnalyticsSender.class.getDeclaredField("uploader");
        uploader.setAccessible(true);
        Future<?> uploaded = ((ExecutorService) uploader.get(null)).submit(() -> { });
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
            String busy = uploaded.isDone() ? "" : "the analytics uploader";
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey().getClass().getName().equals("java.util.TimerThread") && thread.getKey().getName().matches("Timer-\\d+")) {
                    cancelTimer(thread.getKey());
                }
                for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
                    if (frame.getClassName().matches("(velverix|app|campaign)\\..*|android\\.os\\.AsyncTask.*")) busy = thread.getKey() + " " + Arrays.toString(thread.getValue());
                }
            }
            quiet = busy.isEmpty() ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end) throw new AssertionError("background work of an earlier test did not end: " + busy);
        }
        // the results its AsyncTasks posted to the main thread are not delivered into this test
        Method mainHandler = AsyncTask.class.getDeclaredMethod("getMainHandler");
        mainHandler.setAccessible(true);
        ((Handler) mainHandler.invoke(null)).removeCallbacksAndMessages(null);
    }

    /** What Timer.cancel() does, for a timer thread whose Timer the SDK did not keep. */
    private static void cancelTimer(Thread timerThread) throws Exception {
        Field queueField = timerThread.getClass().getDeclaredField("queue");
        Field mayBeScheduled = timerThread.getClass().getDeclaredField("newTasksMayBeScheduled");
        queueField.setAccessible(true);
        mayBeScheduled.setAccessible(true);
        Object queue = queueField.get(timerThread);
        Method clear = queue.getClass().getDeclaredMethod("clear");
        clear.setAccessible(true);
        synchronized (queue) {
            mayBeScheduled.setBoolean(timerThread, false);
            clear.invoke(queue);
            queue.notify();
        }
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
