/*
 * Runs the SDK's start-up against the backend server each SdkTestCase gets. startApp builds an
 * activity, passes keys through initSdk and starts the SDK with analytics and the rule engine
 * allowed. runStartedApiService then performs the service start the SDK asked for. Registration is
 * watched by running the main looper until the deviceFirstRegister preference turns true, and the
 * server's request log shows what each initialize call carried. Other tests cover device ids,
 * where keys come from, the service check, and retries after a failed or unanswered registration.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.fenranex.model.ApiType;
import app.fenranex.model.HttpMethod;
import app.fenranex.model.SdkSettings;
import standin.SdkBackendServer;
import velverix.context.counthandler.DeviceBootReceiver;
import velverix.context.device.Prefs;

/** An app whose Application is ContextApplication starts the SDK, which registers with its server. */
public class ApiStartTest extends SdkTestCase {
    /**
     * The second-start test reads these three flags back through getSdkConfigInfo, so each value
     * here is the one it expects.
     */
    private SdkConfig config() {
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        config.setDebuggingStateAllowed(false);
        return config;
    }

    private Activity startApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.initSdk("app-1", "key-1", "api-1", activity);
        Api.startContext(activity, config());
        return activity;
    }

    private boolean registered() throws InterruptedException {
        // Registration is also counted as done only once a user id is set, which the first test
        // checks against the id the server gave the device.
        return waitFor(() -> Prefs.getBoolean("deviceFirstRegister", app) && !Api.getUserId(app).isEmpty(), 20);
    }

    private boolean registersWithin(int seconds) throws InterruptedException {
        // Checks only the flag and takes a caller-chosen wait, so a test can show that no
        // registration happens within a short time.
        return waitFor(() -> Prefs.getBoolean("deviceFirstRegister", app), seconds);
    }

    /** The initialize calls a failed registration kept for later. */
    private List<UsageRecord> cachedInitializeCalls() {
        // Cached calls are selected by the cached-calls kind in name and by the initialize
        // ApiType's value in lastused.
        return UserDataStore.getInstance(app).query("name = ? AND lastused = ? ",
                new String[]{UserDataStore.TableName.ECachedApiCallsTbl.toString(), "" + ApiType.FRST_INITIALIZE_API.getValue()}, null);
    }

    @Test
    public void firstStartRegistersTheDeviceAndStartsEveryModule() throws Exception {
        startApp();
        Api api = runStartedApiService();
        assertTrue(registered());

        // A first start sends exactly one initialize call.
        List<SdkBackendServer.Request> calls = server.requests("/i/V1/initialize");
        assertEquals(1, calls.size());
        JSONObject sent = calls.get(0).values();
        assertEquals("app-1", sent.getString("app_id"));
        assertEquals("key-1", sent.getString("app_key"));
        assertEquals("api-1", sent.getString("api_key"));
        String deviceId = sent.getString("device_id");
        assertEquals(Api.getDeviceId(app), deviceId);
        assertEquals(server.userIdOf(deviceId), Api.getUserId(app));
        // The app key is also sent in a header.
        assertEquals("key-1", calls.get(0).headers.get("X-fenranex-auth-appkey"));

        // The rule manager is waited for, while the other modules are asserted at once.
        assertTrue(waitFor(() -> api.getRuleManager() != null, 10));
        assertNotNull(api.getVotingManager());
        assertNotNull(api.getPushManager());
        assertNotNull(api.getCountHandler());
        assertNotNull(api.getSessionTracker());
        assertNotNull(api.getActivityTracker());
    }

    @Test
    public void aSecondStartSkipsRegistrationAndStartsTheModules() throws Exception {
        // With the flag already set, the start treats the device as registered: the modules still
        // start, but no initialize call is sent.
        Prefs.putBoolean("deviceFirstRegister", true, app);
        startApp();
        Api api = runStartedApiService();
        assertNotNull(api.getRuleManager());
        assertNotNull(api.getSessionTracker());
        assertTrue(server.requests("/i/V1/initialize").isEmpty());
        // The config that startContext was given is read back.
        SdkConfig read = Api.getSdkConfigInfo(app);
        assertTrue(read.getAnalyticsTrackingStateAllowed());
        assertTrue(read.getRuleEngineEventAllowedState());
        assertFalse(read.getDebuggingStateAllowed());
    }

    @Test
    public void stopContextShutsTheModulesDownAndBootStartsTheServiceAgain() throws Exception {
        Prefs.putBoolean("deviceFirstRegister", true, app);
        Activity activity = startApp();
        runStartedApiService();
        // The flag is true while the service runs and turns false after stopContext.
        assertTrue(Prefs.getBoolean("isDevRunActive", app));

        Api.stopContext(activity);
        assertFalse(Prefs.getBoolean("isDevRunActive", app));

        // runStartedApiService throws AssertionError if no start of Api was requested, so that
        // call is this test's check that the boot broadcast starts the service again.
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedApiService();
    }

    @Test
    public void isVelverixSensingTellsWhetherTheApiServiceRuns() {
        // The answer comes from the ActivityManager's running services: false before any are
        // listed, true once the shadow lists the Api component.
        assertFalse(ContextSdk.isVelverixSensing(app));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app.getPackageName(), Api.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        assertTrue(ContextSdk.isVelverixSensing(app));
    }

    @Test
    public void theDeviceIdIsMadeOnceAndKept() throws Exception {
        // The test waits for the preference instead of assuming this first call already stored the
        // id.
        Api.getDeviceId(app);
        assertTrue(waitFor(() -> !Prefs.getString("sdkDeviceId", app).isEmpty(), 5));
        String first = Api.getDeviceId(app);
        assertEquals(Prefs.getString("sdkDeviceId", app), first);
        // Clearing the in-memory copy shows that getInternalId falls back to the stored
        // preference.
        Api.deviceIdVal = "";
        assertEquals(first, ContextSdk.getInternalId(app));

        // getAndroidId returns the ANDROID_ID value from Settings.Secure.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", new ContextSdk(app).getAndroidId());
    }

    @Test
    public void aNewDeviceIdRegistersAgainWithTheOldOne() throws Exception {
        startApp();
        Api api = runStartedApiService();
        assertTrue(registered());
        assertTrue(waitFor(() -> api.getRuleManager() != null, 10));
        String oldId = Api.getDeviceId(app);
        String userId = Api.getUserId(app);

        // The new id is stored at once. A new initialize call then sends it together with the
        // previous id as old_device_id, and the server maps it to the same user id.
        ContextSdk.setDeviceId(app, "custom-device-7");
        assertEquals("custom-device-7", Prefs.getString("sdkDeviceId", app));
        assertTrue(waitFor(() -> server.userIdOf("custom-device-7") != null, 10));
        JSONObject sent = null;
        // Only requests sent with the new id are kept, the last one winning.
        for (SdkBackendServer.Request request : server.requests("/i/V1/initialize")) {
            if (request.values().optString("device_id").equals("custom-device-7")) {
                sent = request.values();
            }
        }
        assertEquals(oldId, sent.getString("old_device_id"));
        assertEquals(userId, server.userIdOf("custom-device-7"));
    }

    @Test
    public void aNewDeviceIdSetBeforeTheKeysKeepsTheOldOneThroughTheRetries() throws Exception {
        // With no keys from initSdk or the manifest, nothing registers for 2 seconds. Once initSdk
        // gives keys, the first initialize call ever sent carries both the new id and the older
        // one.
        Prefs.putString("sdkDeviceId", "old-device-1", app);
        ContextSdk.setDeviceId(app, "custom-device-8");
        assertFalse(registersWithin(2));

        Api.initSdk("app-1", "key-1", "api-1", app);
        assertTrue(registersWithin(10));
        JSONObject sent = server.requests("/i/V1/initialize").get(0).values();
        assertEquals("custom-device-8", sent.getString("device_id"));
        assertEquals("old-device-1", sent.getString("old_device_id"));
    }

    @Test
    public void keysComeFromInitSdkThenPreferencesThenTheManifest() throws Exception {
        // The manifest meta-data is read when nothing else is set. initSdk's keys then take over,
        // and they still come back after the in-memory key is cleared.
        SdkTestSupport.putManifestKeys("meta-app", "meta-key", "meta-api");
        ContextSdk sdk = new ContextSdk(app);
        assertEquals("meta-app", sdk.getAppId());
        assertEquals("meta-key", sdk.getAppKey());
        assertEquals("meta-api", sdk.getApiKey());

        Api.initSdk("app-2", "key-2", "api-2", app);
        assertEquals("key-2", sdk.getAppKey());
        ContextSdk.mAnalyticsAppKey = "";
        assertEquals("key-2", sdk.getAppKey());

        // The SDK's base URL is the test server's, and the version string is fixed.
        assertEquals(server.baseUrl(), sdk.getBaseUrl());
        assertEquals("SDK_v2.4.17", ContextSdk.getSdkVersion());
    }

    @Test
    public void withoutKeysRegistrationWaitsUntilInitSdkGivesThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.startContext(activity, config());
        runStartedApiService();
        // Without keys, no initialize request is sent at all during three seconds.
        assertFalse(registersWithin(3));
        assertTrue(server.requests("/i/V1/initialize").isEmpty());

        Api.initSdk("app-3", "key-3", "api-3", activity);
        assertTrue(registered());
        assertEquals(1, server.requests("/i/V1/initialize").size());
    }

    @Test
    public void aFailedRegistrationIsTriedAgain() throws Exception {
        // With the server down, the one initialize call fails, and its body is kept as a cached
        // call.
        server.setDown(true);
        Activity activity = startApp();
        runStartedApiService();
        assertTrue(waitFor(() -> server.requests("/i/V1/initialize").size() == 1, 20));
        assertFalse(registersWithin(1));
        // the JSON body it kept is marked as a POST
        assertTrue(waitFor(() -> !cachedInitializeCalls().isEmpty(), 5));
        assertEquals(HttpMethod.POST_UrlType.getValue(), cachedInitializeCalls().get(0).getFirstInstall());

        server.setDown(false);
        // Starting again with the server back up sends the kept registration and succeeds.
        Api.startContext(activity, config());
        runStartedApiService();
        assertTrue(registered());
    }

    @Test
    public void aRegistrationTheServerNeverAnswersIsGivenUpAndTriedAgain() throws Exception {
        // A loopback socket that accepts but never answers. The accept timeout makes the test fail
        // if the SDK never connects within 20 seconds, and the base URL is switched back once a
        // connection arrives. The stalled call must then be given up and cached within 30 seconds,
        // so a restart can register.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(20000);
            SdkSettings.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            Activity activity = startApp();
            runStartedApiService();
            try (Socket stalled = silent.accept()) {
                SdkSettings.baseUrl = server.baseUrl();
                assertTrue(waitFor(() -> !cachedInitializeCalls().isEmpty(), 30));
            }
            Api.startContext(activity, config());
            runStartedApiService();
            assertTrue(registered());
        }
    }
}
