/*
 * Robolectric tests drive the SDK through its public calls and check what the backend test server
 * `server` receives. They cover tagged events, events queued before start or while the server
 * refuses, screen and session events, campaign and crash events, and foreground package lookup.
 * Most tests start an activity, call initSdk and startContext, and run the started service. They
 * then poll with waitFor until the awaited events appear. The helpers filter the server's events
 * by key, find the request that carried an event, read the pending rows from the connections table
 * in insertion order, and find the alarm aimed at SessionReceiver. Static fields of
 * AppSessionTracker are set and read directly to see session state.
 */
package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import standin.SdkBackendServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;

/** An app tags events, screens and crashes and goes to the background and back; all of it reaches the server. */
public class EventsAndSessionsTest extends SdkTestCase {
    /**
     * The SDK's connection database, opened on the same app context; queued() reads it to see
     * which requests still wait to be sent.
     */
    private ConnectionDatabase queue;

    @Before
    public void setUp() throws Exception {
        // A new handle before each test, over the same tables the SDK writes.
        queue = new ConnectionDatabase(app);
    }

    /** The app's activity comes up, gives its keys and starts the SDK; the service registers and starts the modules. */
    private ActivityController<Activity> startApp() throws Exception {
        // setup() takes the activity through create, start and resume, so the SDK starts with the
        // app in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Api.initSdk("app-1", "key-1", "api-1", activity.get());
        SdkConfig config = new SdkConfig();
        // Both flags are turned on before startContext, so the config they are in is the one the
        // start call receives.
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        Api.startContext(activity.get(), config);
        // The service launched by startContext is run here, and its Api is returned; the session
        // tracker exists only once the modules have started, so the wait below makes later tags
        // fall inside a session.
        Api api = runStartedApiService();
        assertTrue(waitFor(() -> api.getSessionTracker() != null, 20));
        return activity;
    }

    /**
     * Keeps the server's events for this device whose "key" equals the given key, in the server's
     * order; an empty list only means none has arrived yet.
     */
    private List<JSONObject> events(String key) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.eventsOf(Api.getDeviceId(app))) {
            if (key.equals(event.optString("key"))) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * True once every given key has at least one event, false if waitFor gives up first; with no
     * keys it is true at once.
     */
    private boolean arrive(String... keys) throws InterruptedException {
        return waitFor(() -> {
            for (String key : keys) {
                if (events(key).isEmpty()) {
                    return false;
                }
            }
            return true;
        }, 20);
    }

    /** The values of the events request that carried the event. */
    private JSONObject requestOf(String key) throws Exception {
        // Only the first event of each request's array is compared, so an event sent behind
        // another in the same batch is not found; null when no request matches.
        for (SdkBackendServer.Request request : server.requests("/i/V1/events")) {
            JSONObject values = request.values();
            Object events = values.opt("events");
            // The events value can come already parsed or as text, for example from a query
            // string, so anything that is not a JSONArray is parsed from its string form.
            JSONArray list = events instanceof JSONArray ? (JSONArray) events : new JSONArray(String.valueOf(events));
            if (key.equals(list.getJSONObject(0).optString("key"))) {
                return values;
            }
        }
        return null;
    }

    private List<String> queued() {
        List<String> rows = new ArrayList<>();
        // Ordering by ID gives insertion order; try-with-resources closes the cursor even if a
        // read fails.
        try (Cursor cursor = queue.getReadableDatabase().rawQuery("SELECT CONNECTION FROM CONNECTIONS ORDER BY ID", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    private ShadowAlarmManager.ScheduledAlarm sessionAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matched on the class name of the saved intent's component; null when no alarm
            // targets SessionReceiver, as after the app returns to the foreground.
            if (SessionReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void taggedEventsReachTheServerWithTheirDataTheContextAndTheSession() throws Exception {
        Activity activity = startApp().get();
        Map<String, Object> data = new HashMap<>();
        data.put("plan", "gold");
        data.put("items", 3);
        // A null value, which the checks below expect to be left out of the segmentation.
        data.put("none", null);
        Map<String, String> oldData = new HashMap<>();
        oldData.put("plan", "silver");
        oldData.put("none", null);
        // Both tagEventObj and tagEvent are called, each with and without an activity, so every
        // overload is covered.
        ContextSdk.tagEventObj("Buy", data, activity);
        ContextSdk.tagEventObj("BuyAgain", data);
        ContextSdk.tagEvent("Look", oldData, activity);
        ContextSdk.tagEvent("LookAgain", oldData);
        assertTrue(arrive("Buy", "BuyAgain", "Look", "LookAgain"));

        JSONObject buy = events("Buy").get(0);
        assertEquals("gold", buy.getJSONObject("segmentation").getString("plan"));
        assertEquals(3, buy.getJSONObject("segmentation").getInt("items"));
        // The key with a null value is dropped rather than sent as JSON null.
        assertFalse(buy.getJSONObject("segmentation").has("none"));
        assertTrue(buy.getJSONObject("context").has("who"));
        assertTrue(buy.has("_tz"));
        assertEquals(ContextSdk.getCurrentSessionId(app), buy.getString("sid"));
        assertEquals("gold", events("BuyAgain").get(0).getJSONObject("segmentation").getString("plan"));
        // Comparing the whole string shows that only "plan" remains once the null entry is
        // removed.
        assertEquals("{\"plan\":\"silver\"}", events("Look").get(0).getJSONObject("segmentation").toString());
        assertEquals("{\"plan\":\"silver\"}", events("LookAgain").get(0).getJSONObject("segmentation").toString());

        JSONObject sent = requestOf("Buy");
        assertEquals("key-1", sent.getString("app_key"));
        assertEquals(Api.getUserId(app), sent.getString("appuserid"));
        // The header is read from the first events request, which need not be the one that carried
        // Buy.
        assertEquals("key-1", server.requests("/i/V1/events").get(0).headers.get("X-fenranex-auth-appkey"));
        // Delivered rows are removed from the queue, so it drains once the server has accepted
        // them.
        assertTrue(waitFor(() -> queued().isEmpty(), 10));
    }

    @Test
    public void eventsTaggedBeforeTheServiceStartedTheModulesAreKeptAndSentOnceTheDeviceIsRegistered() throws Exception {
        // Only initSdk is called, so the modules have not started when the event is tagged.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.initSdk("app-1", "key-1", "api-1", activity);
        ContextSdk.tagEventObj("Early", Collections.singletonMap("step", (Object) "one"), activity);
        // The event is stored in the connections table and waits there; nothing has yet gone to
        // the events endpoint.
        assertTrue(waitFor(() -> queued().toString().contains("Early"), 10));
        assertTrue(server.requests("/i/V1/events").isEmpty());

        Api.startContext(activity, new SdkConfig());
        runStartedApiService();
        // Once the device registers and the modules start, the queued event is sent along with the
        // new Session_Start.
        assertTrue(arrive("Session_Start", "Early"));
        assertEquals("one", events("Early").get(0).getJSONObject("segmentation").getString("step"));
        // The early event carries the id of the session that started after it was tagged.
        assertEquals(ContextSdk.getCurrentSessionId(app), events("Early").get(0).getString("sid"));
        assertTrue(waitFor(() -> queued().isEmpty(), 10));
    }

    @Test
    public void theQueueIsKeptWhileTheServerRefusesAndSentInOrderAfter() throws Exception {
        Activity activity = startApp().get();
        assertTrue(arrive("Session_Start"));
        server.setDown(true);
        // The count of attempts so far, so the waits below can see new attempts made against the
        // refusing server.
        int tried = server.requests("/i/V1/events").size();
        ContextSdk.tagEventObj("Offline1", null, activity);
        // Waiting for a refused attempt before tagging the second event makes each event its own
        // queued row; the next wait expects two rows and a further attempt.
        assertTrue(waitFor(() -> server.requests("/i/V1/events").size() > tried, 20));
        ContextSdk.tagEventObj("Offline2", null, activity);
        assertTrue(waitFor(() -> queued().size() == 2 && server.requests("/i/V1/events").size() > tried + 1, 20));
        // The server records no event from a refused request.
        assertTrue(events("Offline1").isEmpty());

        server.setDown(false);
        // A new event after recovery prompts a flush of the queue together with it.
        ContextSdk.tagEventObj("Online", null, activity);
        assertTrue(arrive("Offline1", "Offline2", "Online"));
        List<String> order = new ArrayList<>();
        for (JSONObject event : server.eventsOf(Api.getDeviceId(app))) {
            order.add(event.getString("key"));
        }
        // The list is the failure message, so a wrong order shows itself; Offline1 must come
        // before Offline2, and Offline2 before Online.
        assertTrue(order.toString(), order.indexOf("Offline1") < order.indexOf("Offline2") && order.indexOf("Offline2") < order.indexOf("Online"));
        assertTrue(waitFor(() -> queued().isEmpty(), 10));
    }

    @Test
    public void screensSendTheirStartAndTheirEndWithTheDuration() throws Exception {
        Activity activity = startApp().get();
        ContextSdk.tagScreenStart("Home", activity);
        // Slightly over a second, so Home's duration comes to at least 1.
        Thread.sleep(1100);
        // Starting Settings ends Home, which gives two Screen_End events, Home's implicit end and
        // Settings' explicit one.
        ContextSdk.tagScreenStart("Settings", activity);
        ContextSdk.tagScreenEnd("Settings", activity);
        assertTrue(waitFor(() -> events("Screen_Start").size() == 2 && events("Screen_End").size() == 2, 20));

        JSONObject homeEnd = null;
        for (JSONObject end : events("Screen_End")) {
            if (end.getJSONObject("segmentation").getString("name").equals("Home")) {
                homeEnd = end.getJSONObject("segmentation");
            }
        }
        // If no Home end arrived, homeEnd stays null and this line throws rather than failing the
        // assert.
        assertTrue(homeEnd.getLong("duration") >= 1);
        assertTrue(homeEnd.getLong("time") > 0);
    }

    @Test
    public void theForegroundStartsASessionTheBackgroundSuspendsItAndTheAlarmEndsIt() throws Exception {
        // A stored session id and campaign counters from an earlier session, to check that a new
        // session resets them.
        Prefs.putString("sessionUniqueIDValue", "earlier-session", app);
        AppSessionTracker.inAppCampaignsShown = 1;
        AppSessionTracker.pushCampaignsShown = 2;
        AppSessionTracker.lastPushCampaign = "earlier-push";
        ActivityController<Activity> activity = startApp();
        String sid = ContextSdk.getCurrentSessionId(app);
        assertNotEquals("earlier-session", sid);
        assertTrue(AppSessionTracker.sessionActive);
        // The two counters, set to 1 and 2 above, are both back to 0.
        assertEquals(0, AppSessionTracker.inAppCampaignsShown + AppSessionTracker.pushCampaignsShown);
        assertEquals("", AppSessionTracker.lastPushCampaign);
        assertTrue(arrive("Session_Start"));
        assertEquals(sid, events("Session_Start").get(0).getString("sid"));

        // Read just before the stop; the suspend alarm is expected exactly 30 s after this
        // reading.
        long now = SystemClock.elapsedRealtime();
        activity.pause().stop();
        assertTrue(AppSessionTracker.sessionSuspended);
        ShadowAlarmManager.ScheduledAlarm alarm = sessionAlarm();
        assertEquals(now + 30 * 1000L, alarm.triggerAtTime);
        assertTrue(arrive("App_Background"));

        // Firing the scheduled alarm ends the session without waiting out the timeout.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        assertTrue(arrive("Session_End"));
        JSONObject end = events("Session_End").get(0);
        JSONObject background = events("App_Background").get(0);
        assertEquals(sid, end.getString("sid"));
        // Session_End takes the time of App_Background, and its mtimestamp is that value times
        // 1000, so 1700000000 would give 1700000000000.
        assertEquals(background.getLong("timestamp"), end.getLong("timestamp"));
        assertEquals(background.getLong("timestamp") * 1000, end.getLong("mtimestamp"));
        // A session end is sent with no segmentation; its length goes in the request's "duration".
        assertFalse(end.has("segmentation"));
        assertTrue(requestOf("Session_End").has("duration"));
        assertFalse(AppSessionTracker.sessionActive);
        assertFalse(Prefs.getBoolean("sessionEndExpire", app));
    }

    @Test
    public void backInTimeTheSessionGoesOnAndItsLengthCountsFromItsStart() throws Exception {
        // A 1 s timeout, so the alarm below is set 1000 ms after the stop.
        ContextSdk.setSessionTimeout(1, app);
        ActivityController<Activity> activity = startApp();
        String sid = ContextSdk.getCurrentSessionId(app);
        assertTrue(arrive("Session_Start"));
        // Three seconds pass, so the session is over 3 s old before the first background.
        Thread.sleep(3000);

        long now = SystemClock.elapsedRealtime();
        activity.pause().stop();
        assertEquals(now + 1000L, sessionAlarm().triggerAtTime);
        // Returning before the alarm fires cancels it, and the same session goes on.
        activity.restart().resume();
        assertNull(sessionAlarm());
        assertTrue(arrive("App_Background", "App_Foreground"));
        // the first background of the session counts from Session_Start, over 3 s before
        int background = requestOf("App_Background").getInt("duration");
        // 3 to 5 s allows for scheduling delay on top of the 3 s sleep.
        assertTrue("background " + background, background >= 3 && background <= 5);
        assertEquals(sid, ContextSdk.getCurrentSessionId(app));
        assertEquals(sid, events("App_Foreground").get(0).getString("sid"));
        assertTrue(AppSessionTracker.sessionActive && !AppSessionTracker.sessionSuspended);
        // A single Session_Start shows that returning to the foreground opened no new session.
        assertEquals(1, events("Session_Start").size());

        activity.pause().stop();
        // The 1 s timeout elapses before the alarm is fired by hand.
        Thread.sleep(1000);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(sessionAlarm());
        assertTrue(arrive("Session_End"));
        // over 4 s since Session_Start, less the 1 s timeout; counted from the return it would be about 1
        int duration = requestOf("Session_End").getInt("duration");
        // The upper bound of 60 only guards against a length counted from some far earlier time.
        assertTrue("duration " + duration, duration >= 3 && duration <= 60);
    }

    @Test
    public void campaignEventsReachTheServerWithTheCampaignIdBeforeAndAfterTheModulesStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.initSdk("app-1", "key-1", "api-1", activity);
        // The device counts as registered without startContext, and getDeviceId produces the
        // stored sdkDeviceId that the wait below checks.
        Prefs.putBoolean("deviceFirstRegister", true, app);
        Api.getDeviceId(app);
        assertTrue(waitFor(() -> !Prefs.getString("sdkDeviceId", app).isEmpty(), 5));
        Map<String, String> transactional = new HashMap<>();
        transactional.put("camp_type", "transactional");
        // Sent before the modules start; the camp_type entry of the map is expected as a top-level
        // field next to campid.
        EventTracker.trackAsyncWithContext("Campaign_Received", "cmp-1", transactional, activity);
        // The package name is expected as the event's appid.
        EventTracker.trackAsyncInt("App_Used", "com.other.app", 4);
        assertTrue(arrive("Campaign_Received", "App_Used"));

        Api.startContext(activity, new SdkConfig());
        Api api = runStartedApiService();
        assertTrue(waitFor(() -> api.getSessionTracker() != null, 20));
        // After the modules start; this map has no camp_type, so none appears and "button" goes
        // into the segmentation.
        EventTracker.trackAsync("Campaign_Clicked", "cmp-2", Collections.singletonMap("button", "ok"));
        EventTracker.trackAsyncWithContextInt("App_Opened", "com.other.app", 2, activity);
        assertTrue(arrive("Campaign_Clicked", "App_Opened"));

        JSONObject received = events("Campaign_Received").get(0);
        assertEquals("cmp-1", received.getString("campid"));
        assertEquals("transactional", received.getString("camp_type"));
        JSONObject clicked = events("Campaign_Clicked").get(0);
        assertEquals("cmp-2", clicked.getString("campid"));
        assertFalse(clicked.has("camp_type"));
        assertEquals("ok", clicked.getJSONObject("segmentation").getString("button"));
        assertEquals("com.other.app", events("App_Used").get(0).getString("appid"));
        assertEquals("com.other.app", events("App_Opened").get(0).getString("appid"));
    }

    @Test
    public void crashesHandedToTheSdkReachTheServerAsEvents() throws Exception {
        Activity activity = startApp().get();
        // Three crash sources; they may arrive in any order, so their kinds are sorted before
        // comparing.
        ContextSdk.saveManagedException(new IllegalStateException("managed"), Thread.currentThread());
        ContextSdk.saveNativeException(new RuntimeException("native"), "com.host.app", Thread.currentThread());
        ContextSdk.saveUnityException(activity, "NullReferenceException", "at Player.Update()");
        assertTrue(waitFor(() -> events("AppCrashEvent").size() == 3, 20));
        List<String> kinds = new ArrayList<>();
        for (JSONObject crash : events("AppCrashEvent")) {
            kinds.add(crash.getJSONObject("segmentation").getString("type") + ":" + crash.getJSONObject("segmentation").getString("exception"));
        }
        Collections.sort(kinds);
        // The managed and native entries hold the Throwable's toString of class and message; the
        // Unity entry holds the name as given.
        assertEquals("[managed:java.lang.IllegalStateException: managed, native:java.lang.RuntimeException: native, "
                + "unity:NullReferenceException]", kinds.toString());
    }

    @Test
    public void theForegroundAppPackageComesFromUsageStatsTasksOrProcesses() {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Both packages share the same window; com.older.app was last used at now - 4000 and
        // com.recent.app at now - 2000.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.older.app").setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 4000).build());
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.recent.app").setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 2000).build());
        // The package with the later last use is returned.
        assertEquals("com.recent.app", ContextSdk.getForegroundAppPkgs(app, "com.recent.app"));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.top.app", "com.top.app.Main");
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A single running task whose top activity belongs to com.top.app.
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
        assertEquals("com.top.app", AppSessionTracker.getTopActivityPackage(app));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // A foreground process listing two packages, of which only com.other.app gets a launcher
        // activity below.
        process.pkgList = new String[] {"com.no.launcher", "com.other.app"};
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        ComponentName launcher = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // With the app's own package as the second argument, the listed package with a
        // MAIN/LAUNCHER activity is returned.
        assertEquals("com.other.app", AppSessionTracker.getRunningLaunchablePackage(app, app.getPackageName()));
        // With com.other.app as the second argument, no other listed package has a launcher, so
        // the result is empty.
        assertEquals("", AppSessionTracker.getRunningLaunchablePackage(app, "com.other.app"));
    }

    @Test
    public void aNullNameIsDroppedAndMissingDataSendsTheEventWithout() throws Exception {
        Activity activity = startApp().get();
        // An event with a null name is dropped; the loop at the end checks that every event that
        // arrived has a key.
        ContextSdk.tagEventObj(null, Collections.singletonMap("a", (Object) "b"), activity);
        ContextSdk.tagEventObj("NoData", null, activity);
        ContextSdk.tagEvent("EmptyData", new HashMap<String, String>(), activity);
        assertTrue(arrive("NoData", "EmptyData"));
        assertFalse(events("NoData").get(0).has("segmentation"));
        // An empty map gives an empty segmentation object, while null data leaves the field out.
        assertEquals(0, events("EmptyData").get(0).getJSONObject("segmentation").length());
        assertTrue(waitFor(() -> queued().isEmpty(), 10));
        for (JSONObject event : server.eventsOf(Api.getDeviceId(app))) {
            assertTrue(event.has("key"));
        }
    }

    @Test
    public void withoutJsonRequestsTheEventsGoAsAQueryGet() throws Exception {
        // This static switch lives in velverix.util.settings, not in the activitysdk SdkConfig
        // imported above, and is set before start so the first events request already uses it.
        velverix.util.settings.SdkConfig.useJsonRequests = false;
        Activity activity = startApp().get();
        ContextSdk.tagEventObj("Query", Collections.singletonMap("text", (Object) "a&b=c d"), activity);
        assertTrue(arrive("Query"));
        // The &, = and space in the value come through the query encoding unchanged.
        assertEquals("a&b=c d", events("Query").get(0).getJSONObject("segmentation").getString("text"));
        SdkBackendServer.Request sent = server.requests("/i/V1/events").get(0);
        assertEquals("GET", sent.method);
        // The app key goes as a query parameter of the GET.
        assertEquals("key-1", sent.params.get("app_key"));
    }
}
