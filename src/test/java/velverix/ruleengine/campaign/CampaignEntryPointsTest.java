/*
 * Robolectric tests for ways campaigns reach the user besides the normal show-on-trigger path.
 * Each test loads campaigns into the fake `server`, calls `start()`, waits until the SDK has
 * evaluated or stored them, and then fires an entry point directly. The entry points are a time
 * tick, `forceCampaign`, `checkFeedback` and a boot broadcast. Results are read back as the next
 * started activity, scheduled alarms or requests the server recorded.
 */
package velverix.ruleengine.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.app;
import static velverix.ruleengine.campaign.CampaignApp.awaitActivity;
import static velverix.ruleengine.campaign.CampaignApp.campaign;
import static velverix.ruleengine.campaign.CampaignApp.evaluated;
import static velverix.ruleengine.campaign.CampaignApp.idle;
import static velverix.ruleengine.campaign.CampaignApp.list;
import static velverix.ruleengine.campaign.CampaignApp.nextActivity;
import static velverix.ruleengine.campaign.CampaignApp.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import app.campaign.UserDataStore;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;
import velverix.analytics.handler.PackageChangeReceiver;
import velverix.context.counthandler.DeviceBootReceiver;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.ui.FenranexNotifier;
import velverix.context.ui.UIEventsHandler;

/** Campaigns shown or held back through the SDK's other ways in: excluded activities, forced ids, feedback forms. */
public class CampaignEntryPointsTest extends SdkTestCase {
    /** An activity the app names in FENRANEX_INAPP_EXCLUDE. */
    public static class CheckoutActivity extends Activity {
    }

    /**
     * Builds an in-app campaign shown in Mini mode, with the given text and a link URL.
     */
    private static JSONObject mini(String id, String text) throws Exception {
        return campaign(id, "IN-APP", new JSONObject().put("mode", "Mini").put("nd", text).put("aurl", "https://shop.example/offer"));
    }

    /**
     * Resolves a layout id the same way the SDK does, so it can be compared with the "resid" extra
     * of a shown in-app screen.
     */
    private static int layout(String name) {
        return FenranexNotifier.getResourceId(app(), "layout", name);
    }

    @Test
    public void noInAppScreenComesOverAnActivityTheAppExcludes() throws Exception {
        // The exclude list is read from the application meta-data, so it has to be placed on the
        // package info before `start()` runs.
        Bundle metaData = new Bundle();
        metaData.putString("FENRANEX_INAPP_EXCLUDE", "CheckoutActivity");
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
        server.giveCampaigns(list(mini("c-mini", "Ten percent off")));
        start(CheckoutActivity.class);
        assertTrue(evaluated("c-mini"));
        // The campaign was evaluated while CheckoutActivity was in front, yet no screen was
        // started.
        assertNull(nextActivity());

        // Once a plain activity is current, a time tick makes the SDK evaluate again, and the
        // held-back campaign is shown over it.
        Robolectric.buildActivity(Activity.class).setup();
        new TimeTickReceiver().onReceive(app(), new Intent(app(), TimeTickReceiver.class));
        Intent shown = awaitActivity();
        assertEquals(UIEventsHandler.class.getName(), shown.getComponent().getClassName());
        assertEquals("c-mini", shown.getStringExtra("cmpid"));
    }

    @Test
    public void forceCampaignShowsTheStoredCampaignWithThatIdAndNothingForAnUnknownId() throws Exception {
        // The start date is two days ahead, so normal evaluation keeps the campaign hidden; only
        // forcing can show it.
        long day = 24 * 60 * 60 * 1000L;
        JSONObject header = campaign("c-header", "IN-APP", new JSONObject().put("mode", "Header").put("nd", "Later offer"))
                .put("sd", System.currentTimeMillis() + 2 * day).put("ed", System.currentTimeMillis() + 3 * day);
        server.giveCampaigns(list(header));
        start();
        assertTrue(evaluated("c-header"));
        assertNull(nextActivity());

        // The unknown id is forced first: after the known one is shown and the SDK is idle, no
        // second activity appears, so the unknown id started nothing.
        ContextSdk.forceCampaign(app(), "c-unknown");
        ContextSdk.forceCampaign(app(), "c-header");
        Intent shown = awaitActivity();
        assertEquals("c-header", shown.getStringExtra("cmpid"));
        assertEquals(layout("fenranex_sdk_inappheaderview"), shown.getIntExtra("resid", 0));
        assertTrue(idle());
        assertNull(nextActivity());
    }

    /**
     * A feedback campaign with template id "t-" plus its id, active between `start` and `end` in
     * epoch milliseconds.
     */
    private static JSONObject feedback(String id, long start, long end) throws Exception {
        return new JSONObject().put("_id", id).put("t", "FEEDBACK").put("tid", "t-" + id).put("st", 1000).put("d", false)
                .put("sd", start).put("ed", end);
    }

    /**
     * Waits until exactly one feedback campaign sits in its table, which shows the server list was
     * stored.
     */
    private static boolean feedbackStored() throws Exception {
        return waitFor(() -> UserDataStore.getInstance(app()).queryTable(UserDataStore.TableName.EAppFeedbackCmpTbl, 0L, "").size() == 1, 20);
    }

    @Test
    public void aRunningFeedbackCampaignOpensItsFormFromTheServer() throws Exception {
        long now = System.currentTimeMillis();
        // The window runs from one minute before now to one minute after, so the campaign counts
        // as running.
        server.giveCampaigns(list(feedback("f-now", now - 60000, now + 60000)));
        server.putFile("/feedbackform", "<form>How do you like the app?</form>".getBytes(StandardCharsets.UTF_8));
        start();
        assertTrue(feedbackStored());

        // For a running campaign, `checkFeedback` opens a VIEW intent whose URL points at the fake
        // server's form. Reading that URL returns the stored bytes unchanged.
        PackageChangeReceiver.checkFeedback(app());
        Intent browser = awaitActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        try (InputStream page = new URL(browser.getDataString()).openStream()) {
            assertEquals("<form>How do you like the app?</form>", new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The form request names the template, campaign, device and app key.
        JSONObject asked = server.requests("/feedbackform").get(0).values();
        assertEquals("t-f-now", asked.getString("tid"));
        assertEquals("f-now", asked.getString("cid"));
        assertEquals(Api.getDeviceId(app()), asked.getString("did"));
        assertEquals("key-1", asked.getString("app_key"));
    }

    @Test
    public void theNextFeedbackCampaignSetsAnAlarmThatRestartsTheSdkAtItsStart() throws Exception {
        // The campaign starts in one hour, so it is not yet running and only an alarm can be
        // expected.
        long start = System.currentTimeMillis() + 60 * 60 * 1000L;
        server.giveCampaigns(list(feedback("f-next", start, start + 60000)));
        start();
        assertTrue(feedbackStored());

        PackageChangeReceiver.checkFeedback(app());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Picks out the alarm set for exactly the campaign's start time, among any others the SDK
        // has scheduled.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (scheduled.triggerAtTime == start) {
                alarm = scheduled;
            }
        }
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DeviceBootReceiver.class.getName(), wake.getComponent().getClassName());

        // The SDK is stopped first, so a started API service afterwards can only come from the
        // alarm's boot intent.
        Api.stopContext(app());
        new DeviceBootReceiver().onReceive(app(), wake);
        assertNotNull(runStartedApiService());
    }
}
