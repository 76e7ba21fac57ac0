package velverix.activitysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.deeplink.BranchManager;
import app.session.video.VideoSessionRecorder;
import velverix.analytics.handler.AppSessionTracker;

/**
 * The application class an app names in its manifest (or extends). It keeps the application
 * context for the SDK, follows the activities for the in-app exclusion list, and turns crashes
 * handed to ContextSdk into crash events. It starts Branch attribution for each started activity
 * and attaches the screen recorder to the resumed one.
 */
public class ContextApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static Context appContext;
    /** Activities started and not stopped: the app is in the foreground while there are any. */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(this);
        ContextSdk.loadInAppExclusion(this);
        BranchManager.initBranch(this);
    }

    public static void saveNativeException(Throwable throwable, String appPkg, Thread thread) {
        saveCrash(appContext, "native", String.valueOf(throwable), Log.getStackTraceString(throwable), thread, appPkg);
    }

    public static void saveManagedException(Throwable throwable, Thread thread) {
        saveCrash(appContext, "managed", String.valueOf(throwable), Log.getStackTraceString(throwable), thread, null);
    }

    public static void saveUnityException(Context context, String throwable, String message) {
        saveCrash(context, "unity", throwable, message, null, null);
    }

    private static void saveCrash(Context context, String kind, String exception, String detail, Thread thread, String appPkg) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", kind);
        data.put("exception", exception);
        data.put("stack", detail);
        if (thread != null) {
            data.put("thread", thread.getName());
        }
        if (appPkg != null) {
            data.put("package", appPkg);
        }
        ContextSdk.tagEventObj(VideoSessionRecorder.EventType.App_Crash_Event.toString(), data, context);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            (AppSessionTracker.instance != null ? AppSessionTracker.instance : new AppSessionTracker(this)).startSession();
        }
        BranchManager.initSession(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ContextSdk.setCurrentActivity(activity);
        VideoSessionRecorder.attach(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        VideoSessionRecorder.detach(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            AppSessionTracker.stopActiveTracking();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
