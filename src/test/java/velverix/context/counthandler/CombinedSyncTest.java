package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.campaign.UserDataStore.TableName;
import campaign.sync.CampaignSyncTask;
import standin.SdkBackendServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;

/** The combined GET: campaigns, at-risk and funnel campaigns, inbox and settings from the server. */
public class CombinedSyncTest extends SdkTestCase {
    private void startApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.initSdk("app-1", "key-1", "api-1", activity);
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        Api.startContext(activity, config);
        runStartedApiService();
    }

    private static JSONObject campaign(String id, String type, long st) throws Exception {
        return new JSONObject().put("_id", id).put("t", type).put("st", st).put("d", false).put("data", new JSONObject());
    }

    /** The ids of the campaigns stored in a table. */
    private List<String> ids(TableName table) {
        List<String> ids = new ArrayList<>();
        for (UsageRecord record : UserDataStore.getInstance(app).queryTable(table, 0, "")) {
            try {
                ids.add(new JSONObject(record.getPackageName()).getString("_id"));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return ids;
    }

    @Test
    public void afterRegistrationTheGetStoresCampaignsInboxAndSettings() throws Exception {
        server.giveCampaigns(new JSONArray().put(campaign("c1", "IN-APP", 100)).put(campaign("c2", "PUSH", 250)));
        server.giveAtRiskCampaigns(new JSONArray().put(campaign("r1", "PUSH", 0)));
        server.giveFunnelCampaigns(new JSONArray().put(campaign("f1", "IN-APP", 0)));
        JSONArray inbox = new JSONArray().put(new JSONObject().put("nid", "m1").put("nt", "Hello").put("st", "unread")
                .put("et", System.currentTimeMillis() / 1000 + 3600));
        server.giveInbox(inbox);
        server.giveSettings(new JSONObject().put("videoSessionRecordState", true).put("videoSessionRecordQuality", "low")
                .put("pushGlobalDiffTime", 60000).put("profileAttributionInfo", "partner-7")
                .put("competingAppLastRecv", new JSONArray().put(new JSONObject().put("id", "a1").put("package", "com.rival"))));

        startApp();
        // two GETs run (registration's and the rule sync's); each replaces the at-risk and funnel rows
        assertTrue(waitFor(() -> ids(TableName.EAppInAppCmpTbl).equals(List.of("c1")) && ids(TableName.EAppPushCmpTbl).equals(List.of("c2"))
                && ids(TableName.EAppAtRiskCmpTbl).equals(List.of("r1")) && ids(TableName.EAppFunnelCmpTbl).equals(List.of("f1"))
                && Prefs.getLong("pushGlobalDiffTime", app) == 60000
                && !Prefs.getString("competingAppLastRecv", app).isEmpty() && !Prefs.getString("profileAttributionInfo", app).isEmpty(), 20));

        assertEquals(250, Prefs.getLong("lastCampaignPullTime", app));
        assertEquals(inbox.toString(), Prefs.getString("saveMessageData", app));
        assertTrue(Prefs.getBoolean("videoSessionRecordState", app));
        assertEquals("low", Prefs.getString("videoSessionRecordQuality", app));
        assertEquals("partner-7", Prefs.getString("profileAttributionInfo", app));
        assertEquals("com.rival", new JSONArray(Prefs.getString("competingAppLastRecv", app)).getJSONObject(0).getString("package"));

        JSONObject asked = server.requests("/i/V1/combineGet").get(0).values();
        assertEquals(Api.getDeviceId(app), asked.getString("device_id"));
        assertEquals("key-1", asked.getString("app_key"));
        assertTrue(waitFor(() -> receivedCampaigns().containsAll(List.of("c1", "c2", "r1", "f1")), 20));
    }

    /** The campaign ids of the Campaign_Received events the server was sent. */
    private List<String> receivedCampaigns() {
        List<String> ids = new ArrayList<>();
        try {
            for (SdkBackendServer.Request request : server.requests("/i/V1/events")) {
                JSONArray events = request.values().getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    if (events.getJSONObject(i).optString("key").equals("Campaign_Received")) {
                        ids.add(events.getJSONObject(i).optString("campid"));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    @Test
    public void aLaterGetAsksForNewCampaignsOnlyAndDeletesThoseTheServerMarksDeleted() throws Exception {
        server.giveCampaigns(new JSONArray().put(campaign("c1", "IN-APP", 100)).put(campaign("c2", "PUSH", 250)));
        startApp();
        // one GET after registration, one from the rule manager's start
        assertTrue(waitFor(() -> server.requests("/i/V1/combineGet").size() == 2, 20));
        assertTrue(waitFor(() -> ids(TableName.EAppPushCmpTbl).size() == 1 && Prefs.getLong("lastCampaignPullTime", app) == 250, 20));

        server.giveCampaigns(new JSONArray().put(campaign("c1", "IN-APP", 100)).put(campaign("c2", "PUSH", 300).put("d", true))
                .put(campaign("c3", "SURVEY", 310)));
        CombinedSync.doCombineGetRequest(app);
        // the pull time is kept once every campaign of the answer is stored
        assertTrue(waitFor(() -> ids(TableName.EAppSurveyCmpTbl).size() == 1 && Prefs.getLong("lastCampaignPullTime", app) == 310, 20));
        assertTrue(ids(TableName.EAppPushCmpTbl).isEmpty());
        assertEquals(List.of("c1"), ids(TableName.EAppInAppCmpTbl));
        assertEquals(310, Prefs.getLong("lastCampaignPullTime", app));

        JSONObject asked = server.requests("/i/V1/combineGet").get(2).values();
        assertEquals("", asked.getString("forced"));
        assertEquals(250, asked.getLong("last_pull_time"));
    }

    @Test
    public void aSyncTaskThatFoundTheDeviceUnregisteredDoesNotBlockTheNextOne() throws Exception {
        Api.initSdk("app-1", "key-1", "api-1", app);
        Intent intent = new Intent().putExtra("RuleId", "").putExtra("RuleAction", "").putExtra("Forced", "true");
        new CampaignSyncTask(intent, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        assertTrue(server.requests("/i/V1/combineGet").isEmpty());

        Prefs.putBoolean("deviceFirstRegister", true, app);
        new CampaignSyncTask(intent, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        assertEquals(1, server.requests("/i/V1/combineGet").size());
        assertEquals("true", server.requests("/i/V1/combineGet").get(0).values().getString("forced"));
    }

    @Test
    public void aGetTheServerNeverAnswersIsGivenUpSoTheNextOneIsSent() throws Exception {
        Api.initSdk("app-1", "key-1", "api-1", app);
        Prefs.putBoolean("deviceFirstRegister", true, app);
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(20000);
            velverix.util.settings.SdkConfig.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            CombinedSync.doCombineGetRequest(app);
            try (Socket stalled = silent.accept()) {
                velverix.util.settings.SdkConfig.baseUrl = server.baseUrl();
                CombinedSync.doCombineGetRequest(app);
                assertTrue(waitFor(() -> server.requests("/i/V1/combineGet").size() == 1, 30));
            }
        }
    }

    @Test
    public void queryModeSendsTheSameValuesAsAGet() throws Exception {
        velverix.util.settings.SdkConfig.useJsonRequests = false;
        try {
            server.giveCampaigns(new JSONArray().put(campaign("c1", "RATING", 100)));
            startApp();
            assertTrue(waitFor(() -> ids(TableName.EAppRatingCmpTbl).size() == 1, 20));
            SdkBackendServer.Request get = server.requests("/i/V1/combineGet").get(0);
            assertEquals("GET", get.method);
            assertEquals("key-1", get.params.get("app_key"));
            assertFalse(get.params.get("device_id").isEmpty());
        } finally {
            velverix.util.settings.SdkConfig.useJsonRequests = true;
        }
    }
}
