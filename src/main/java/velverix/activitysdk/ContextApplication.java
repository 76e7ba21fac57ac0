package velverix.activitysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.session.video.VideoSessionRecorder;

/**
 * The application class an app names in its manifest (or extends). It keeps the application
 * context for the SDK, follows the activities for the in-app exclusion list, and turns crashes
 * handed to ContextSdk into crash events.
 */
public class ContextApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(this);
        ContextSdk.loadInAppExclusion(this);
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
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ContextSdk.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
