package velverix.activitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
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
