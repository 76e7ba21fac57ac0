package example;

import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SdkBackendServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextApplication;
import velverix.activitysdk.SdkConfig;
import velverix.context.device.Prefs;

/**
 * The host's part, under Robolectric: an app with ContextApplication and one activity that starts
 * the SDK against the stand-in server; prints what the server received. Run with the README's
 * second command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContextApplication.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        SdkBackendServer server = new SdkBackendServer().useFor();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.initSdk("example-app", "example-app-key", "example-api-key", activity);
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        Api.startContext(activity, config);
        runStartedApiService();
        waitFor(() -> Prefs.getBoolean("deviceFirstRegister", activity), 20);

        for (SdkBackendServer.Request request : server.requests()) {
            System.out.println(request.method + " " + request.path + " " + request.values());
        }
        System.out.println("registered: " + Api.isDeviceRegistered(activity) + ", user id: " + Api.getUserId(activity));
        server.stop();
    }
}
