/*
 * Checks the SDK's push token handling. The token Firebase holds must reach both the server's
 * device record and the "lastFCMRegisterId" pref, the app must be subscribed to its topics, and a
 * new token must be registered after a change. With Play services made unusable through
 * GoogleApiAvailability.availability, the second test checks the ErrorEvent broadcasts the app
 * gets, that no token is registered, and that the update call opens the Play store page. Both
 * tests poll with waitFor, comparing firebaseToken against syncedToken.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.app;
import static velverix.ruleengine.campaign.CampaignApp.nextActivity;
import static velverix.ruleengine.campaign.CampaignApp.start;
import static velverix.ruleengine.pushmanager.PushApp.firebaseToken;
import static velverix.ruleengine.pushmanager.PushApp.newToken;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;

/** The push token is registered at start and again when it changes; without usable Play services the app is told. */
public class PushRegistrationTest extends SdkTestCase {
    /** The push token the server got with the last combined PUT of this device, or "". */
    private String syncedToken() {
        // Null until the server has received a combined PUT for this device; mapping that to ""
        // keeps the waitFor conditions false instead of throwing.
        JSONObject synced = server.syncedOf(Api.getDeviceId(app()));
        return synced == null ? "" : synced.optString("fcmid");
    }

    private static List<Intent> errorEvents() {
        // Robolectric keeps every broadcast sent so far, so this list grows over a test and its
        // counts are cumulative.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.velverix.ErrorEvent".equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void theTokenIsKeptSubscribedAndSentAndANewOneRegistersAgain() throws Exception {
        start();
        // firebaseToken is checked for null first because no token may exist yet when polling
        // starts.
        assertTrue(waitFor(() -> firebaseToken() != null && firebaseToken().equals(syncedToken()), 20));
        String token = firebaseToken();
        assertEquals(token, Prefs.getString("lastFCMRegisterId", app()));
        // Four topics are expected: the bare "android-app-1", and that prefix followed by "-av-"
        // and the app's version code, by "-pv-" and the OS release, and by "-sv-2417".
        assertTrue(FirebaseMessaging.subscribedTopics(app()).containsAll(List.of("android-app-1", "android-app-1-av-"
                + PushRegistrar.getAppVersionCode(app()), "android-app-1-pv-" + Build.VERSION.RELEASE, "android-app-1-sv-2417")));

        // Firebase drops the token and makes a new one
        app().getSharedPreferences(FirebaseApp.STUB_PREFS, 0).edit().remove("token").commit();
        // With the kept token removed, the intent newToken sends carries a null token. The checks
        // after it show that a token is made anew, differs from the old one, and is synced and
        // stored again.
        newToken();
        assertTrue(waitFor(() -> firebaseToken() != null && firebaseToken().equals(syncedToken()), 20));
        assertNotEquals(token, firebaseToken());
        assertEquals(firebaseToken(), Prefs.getString("lastFCMRegisterId", app()));
    }

    @Test
    public void unusablePlayServicesAreToldOnceAndTheStorePageOpens() throws Exception {
        // availability is a static field, so this code holds for every availability check until it
        // is set again below.
        GoogleApiAvailability.availability = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        start();
        assertTrue(waitFor(() -> errorEvents().size() == 1, 20));
        Intent error = errorEvents().get(0);
        assertEquals("PlayService", error.getStringExtra("EventType"));
        assertEquals("UpdateRequired", error.getStringExtra("EventVal"));
        // A further token event under the same code must not send a second ErrorEvent, and nothing
        // may be stored as the registered token.
        newToken();
        assertEquals(1, errorEvents().size());
        assertEquals("", Prefs.getString("lastFCMRegisterId", app()));

        ContextSdk.openPlayServiceUpdate(app());
        Intent store;
        // Skips activities started before the store intent; if the queue runs out, assertNotNull
        // ends the loop with a failure instead of looping forever.
        do {
            store = nextActivity();
            assertNotNull(store);
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());

        // the next check tells again; once Play services work the token is registered
        GoogleApiAvailability.availability = ConnectionResult.SERVICE_DISABLED;
        newToken();
        // The new event sits at index 1 because the list is cumulative, and the SERVICE_DISABLED
        // code maps to "EnableRequired".
        assertEquals(2, errorEvents().size());
        assertEquals("EnableRequired", errorEvents().get(1).getStringExtra("EventVal"));
        // Back at SUCCESS, the field's initial value, a token event must register the token and
        // sync it to the server.
        GoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        newToken();
        assertTrue(waitFor(() -> firebaseToken() != null && firebaseToken().equals(syncedToken()), 20));
    }
}
