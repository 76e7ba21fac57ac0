package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.campaign.UserDataStore;
import standin.SdkBackendServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;

/** Broadcasts the system delivers to the SDK's receivers: install referrer and package changes. */
public class SystemBroadcastTest extends SdkTestCase {
    @Test
    public void theInstallReferrerSetsReferrerInstallerAndChildId() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dmail%26clickId%3Dclick-42"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source%3Dmail%26clickId%3Dclick-42", ContextSdk.getReferrer(app));
        // no installer known to the package manager
        assertEquals("self", ContextSdk.getInstaller(app));
        assertEquals("click-42", ContextSdk.getChildId(app));
    }

    @Test
    public void aPackageChangeIsStoredAndSentWithACombinedGet() throws Exception {
        Prefs.putBoolean("deviceFirstRegister", true, app);
        Api.initSdk("app-1", "key-1", "api-1", app);
        server.giveCampaigns(new JSONArray().put(new JSONObject().put("_id", "c1").put("t", "PUSH").put("st", 5).put("d", false)));

        // delivered as the system does (Robolectric drops the manifest filter's package scheme)
        new DataBackupReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        assertTrue(waitFor(() -> server.requests("/i/V1/appUsage").size() == 1, 20));
        JSONObject install = server.requests("/i/V1/appUsage").get(0).values().getJSONArray("installs").getJSONObject(0);
        assertEquals("com.other.app", install.getString("package"));
        assertEquals("install", install.getString("action"));
        assertTrue(waitFor(() -> UserDataStore.getInstance(app).queryTable(UserDataStore.TableName.EAppPushCmpTbl, 0, "").size() == 1, 20));
        // sent rows are not sent again
        assertTrue(waitFor(() -> UserDataStore.getInstance(app).queryTable(UserDataStore.TableName.EAppInstallTbl, 0, "").isEmpty(), 10));

        new DataBackupReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app")));
        assertTrue(waitFor(() -> server.requests("/i/V1/appUsage").size() == 2, 20));
        assertEquals("remove", server.requests("/i/V1/appUsage").get(1).values().getJSONArray("installs").getJSONObject(0).getString("action"));
        assertTrue(waitFor(() -> server.requests("/i/V1/combineGet").size() == 2, 20));

        // a replaced package is ignored
        new DataBackupReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        Thread.sleep(500);
        assertEquals(2, server.requests("/i/V1/combineGet").size());
        assertEquals(2, server.requests("/i/V1/appUsage").size());
    }

    @Test
    public void packageChangesCloseTogetherSendEachRowOnce() throws Exception {
        Prefs.putBoolean("deviceFirstRegister", true, app);
        Api.initSdk("app-1", "key-1", "api-1", app);
        new DataBackupReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:net.chess.club")));
        new DataBackupReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:net.go.club")));
        assertTrue(waitFor(() -> UserDataStore.getInstance(app).queryTable(UserDataStore.TableName.EAppInstallTbl, 0, "").isEmpty(), 20));
        Thread.sleep(500);

        int installsSent = 0;
        for (SdkBackendServer.Request request : server.requests("/i/V1/appUsage")) {
            installsSent += request.values().getJSONArray("installs").length();
        }
        assertEquals(2, installsSent);
    }
}
