package velverix.ruleengine.campaign;

import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import standin.SdkBackendServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.context.device.Prefs;

/** What the campaign tests share: an app started against the stand-in server, campaigns as the server sends them. */
public final class CampaignApp {
    private CampaignApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A registered app's activity comes up and starts the SDK; the service syncs the campaigns the server holds. */
    public static Activity start() throws Exception {
        return start(Activity.class);
    }

    public static Activity start(Class<? extends Activity> activityClass) throws Exception {
        Prefs.putBoolean("deviceFirstRegister", true, app());
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        Api.initSdk("app-1", "key-1", "api-1", activity);
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        Api.startContext(activity, config);
        Api api = runStartedApiService();
        if (!waitFor(() -> api.getSessionTracker() != null, 20)) {
            throw new AssertionError("the modules did not start");
        }
        return activity;
    }

    /** A campaign as the server sends it: shown always, any day and hour, with the given data. */
    public static JSONObject campaign(String id, String type, JSONObject data) throws Exception {
        return new JSONObject().put("_id", id).put("t", type).put("st", 1000).put("d", false)
                .put("fre", new JSONObject().put("show", "always")).put("allweek", true).put("allday", true)
                .put("data", data);
    }

    public static JSONArray list(JSONObject... campaigns) {
        JSONArray list = new JSONArray();
        for (JSONObject campaign : campaigns) {
            list.put(campaign);
        }
        return list;
    }

    /** The stored campaign (push, in-app, rating, survey) with that id, or null. */
    public static UsageRecord stored(String id) {
        for (UsageRecord record : UserDataStore.getInstance(app()).getPendingCampaigns()) {
            if (record.getPackageName().contains("\"_id\":\"" + id + "\"")) {
                return record;
            }
        }
        return null;
    }

    /** Waits until the campaign is stored and no evaluation pass runs. */
    public static boolean storedAndIdle(String id) throws Exception {
        return waitFor(() -> stored(id) != null, 20) && idle();
    }

    /** Waits until the campaign is stored and the evaluation pass its sync triggered has run. */
    public static boolean evaluated(String id) throws Exception {
        return waitFor(() -> stored(id) != null
                && !UserDataStore.getInstance(app()).queryTable(UserDataStore.TableName.ECampaignHistoryTbl, 0L, "").isEmpty(), 20) && idle();
    }

    /** Waits until no evaluation pass runs. */
    public static boolean idle() throws Exception {
        Field busy = CampaignManager.class.getDeclaredField("busy");
        busy.setAccessible(true);
        return waitFor(() -> {
            try {
                return !busy.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 20);
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notifications whose title is the given one. */
    public static long notificationsTitled(String title) {
        return notifications().stream().filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).count();
    }

    /** The next activity the SDK started, or null. */
    public static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the next activity the SDK starts. */
    public static Intent awaitActivity() throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextActivity()) != null, 20);
        return started[0];
    }

    /** Whether the server got the campaign event (Campaign_Viewed...) for that campaign from this device. */
    public static boolean sent(SdkBackendServer server, String key, String campaignId) {
        return server.eventsOf(Api.getDeviceId(app())).stream()
                .anyMatch(event -> key.equals(event.optString("key")) && campaignId.equals(event.optString("campid")));
    }

    /** A small PNG of one colour, as a campaign's image on the server. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
