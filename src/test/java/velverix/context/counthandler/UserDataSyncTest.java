/*
 * Checks that the SDK's user profile, custom variables and the setters that wrap variables are
 * stored locally and read back, that a registered device sends them all in the combined PUT with
 * the push token, and that setting or removing a variable passes the "variables" trigger to the
 * rule engine. startRegistered marks the device registered, initialises and starts the SDK from a
 * live activity, then runs the started Api service. The sync and trigger tests depend on that
 * order. The null-and-empty test never starts the SDK, so nothing may reach the server.
 */
package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.activitysdk.SdkTestCase;
import velverix.activitysdk.User;
import velverix.context.device.Prefs;
import velverix.ruleengine.campaign.CampaignManager;

/** User profile, custom variables and their wrappers: stored, sent by the combined PUT, and the variables trigger. */
public class UserDataSyncTest extends SdkTestCase {
    /** A registered device starts the SDK as an app does. */
    private Api startRegistered() {
        // Set before initSdk and startContext so the SDK starts as an already registered device;
        // the sync assertions depend on it.
        Prefs.putBoolean("deviceFirstRegister", true, app);
        // setup() drives the activity through create, start and resume, so initSdk and
        // startContext get a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.initSdk("app-1", "key-1", "api-1", activity);
        SdkConfig config = new SdkConfig();
        // Analytics and the rule engine are both switched on; the trigger test relies on the rule
        // manager the started service holds.
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        Api.startContext(activity, config);
        // Returns the running Api, which the trigger test reaches into by reflection.
        return runStartedApiService();
    }

    @Test
    public void userVariablesAndWrappersAreStoredThenSentWithThePushToken() throws Exception {
        startRegistered();
        User user = new User();
        user.setName("Ada");
        user.setEmail("ada@example.org");
        user.setAge(36);
        ContextSdk.setUser(user, app);
        ContextSdk.setCustomVariable("visits", 3, app);
        ContextSdk.setCustomVariable("ratio", 0.5f, app);
        // Set here and removed below, so neither the local read nor the sent variables may contain
        // "since".
        ContextSdk.setCustomVariable("since", 99L, app);
        ContextSdk.setCustomVariable("plan", "gold", app);
        ContextSdk.setCustomVariable("vip", true, app);
        ContextSdk.setAlias("ada", app);
        ContextSdk.setChildId("child-1", app);
        ContextSdk.setReferrer("ref-1", app);
        ContextSdk.setInstallReferrer("att-1", app);
        ContextSdk.setInstaller("com.android.vending", app);
        ContextSdk.setAsTestDevice(true, app);
        // The icon is stored as the custom variable notificationSmallIcon, as the reads and the
        // payload below check.
        ContextSdk.setSmallIcon("ic_small", app);
        ContextSdk.removeCustomVariable("since", app);

        assertEquals("Ada", ContextSdk.getUser(app).getName());
        assertEquals(36, ContextSdk.getUser(app).getAge());
        assertEquals(3, ContextSdk.getCustomVariable("visits", app));
        // 0.5f boxes to a Float, so equals holds only if the stored value is still a Float; a
        // Double 0.5 would not match.
        assertEquals(0.5f, ContextSdk.getCustomVariable("ratio", app));
        assertEquals("gold", ContextSdk.getCustomVariable("plan", app));
        assertEquals(true, ContextSdk.getCustomVariable("vip", app));
        assertNull(ContextSdk.getCustomVariable("since", app));
        assertEquals("ada", ContextSdk.getAlias(app));
        assertEquals("child-1", ContextSdk.getChildId(app));
        assertEquals("ref-1", ContextSdk.getReferrer(app));
        assertEquals("att-1", ContextSdk.getInstallReferrer(app));
        assertEquals("com.android.vending", ContextSdk.getInstaller(app));
        assertTrue(ContextSdk.getIsTestDevice(app));
        assertEquals("ic_small", ContextSdk.getCustomVariable("notificationSmallIcon", app));

        // the last PUT carries every value and the push token the push module keeps
        String deviceId = Api.getDeviceId(app);
        // Polls until the latest body reflects the final state: the removed key is gone, the icon
        // set last is present, and the token is non-empty and equals the one stored under
        // lastFCMRegisterId. 20 is the limit handed to waitFor.
        assertTrue(waitFor(() -> {
            JSONObject sent = server.syncedOf(deviceId);
            return sent != null && !sent.optJSONObject("variables").has("since")
                    && sent.optJSONObject("variables").has("notificationSmallIcon")
                    && !sent.optString("fcmid").isEmpty()
                    && sent.optString("fcmid").equals(Prefs.getString("lastFCMRegisterId", app));
        }, 20));
        JSONObject sent = server.syncedOf(deviceId);
        assertEquals("key-1", sent.getString("app_key"));
        // userinfo uses short keys: n holds the name and e the email.
        assertEquals("Ada", sent.getJSONObject("userinfo").getString("n"));
        assertEquals("ada@example.org", sent.getJSONObject("userinfo").getString("e"));
        JSONObject variables = sent.getJSONObject("variables");
        assertEquals(3, variables.getInt("visits"));
        // After JSON encoding, the float comes back as a double, so it is compared within a
        // tolerance.
        assertEquals(0.5, variables.getDouble("ratio"), 0.0001);
        assertEquals("gold", variables.getString("plan"));
        assertTrue(variables.getBoolean("vip"));
        // The wrapper setters appear in variables under underscore-prefixed keys, for example
        // setAlias as _alias and setInstallReferrer as _installAtt.
        assertEquals("ada", variables.getString("_alias"));
        assertEquals("child-1", variables.getString("_childId"));
        assertEquals("ref-1", variables.getString("_ref"));
        assertEquals("att-1", variables.getString("_installAtt"));
        assertEquals("com.android.vending", variables.getString("_installer"));
        assertTrue(variables.getBoolean("_test_device"));
        assertEquals("ic_small", variables.getString("notificationSmallIcon"));
        // The child id is also copied to the top-level childAppId.
        assertEquals("child-1", sent.getString("childAppId"));
    }

    /** The rule engine the Api service started, recording the triggers it is asked to evaluate. */
    static class RecordingRuleManager extends CampaignManager {
        /**
         * A copy-on-write list, so the test can read it while any thread the engine runs on adds
         * to it.
         */
        final List<String> triggers = new CopyOnWriteArrayList<>();

        RecordingRuleManager(Context context) {
            super(context);
        }

        @Override
        public void evaluateRules(String trigger) {
            // The trigger is recorded before the real evaluation runs, so each call is kept
            // whatever the evaluation does.
            triggers.add(trigger);
            super.evaluateRules(trigger);
        }
    }

    @Test
    public void theVariablesTriggerReachesTheRuleEngine() throws Exception {
        Api api = startRegistered();
        RecordingRuleManager rules = new RecordingRuleManager(app);
        // ruleManager is private, so reflection swaps the recorder into the running Api returned
        // by startRegistered; later SDK calls then reach the recorder.
        Field field = Api.class.getDeclaredField("ruleManager");
        field.setAccessible(true);
        field.set(api, rules);

        ContextSdk.setCustomVariable("plan", "gold", app);
        // Asserted without waiting: one set produces exactly one "variables" trigger by the time
        // it returns.
        assertEquals(Collections.singletonList("variables"), rules.triggers);
        ContextSdk.removeCustomVariable("plan", app);
        // Removing a variable fires the same trigger, making two.
        assertEquals(Arrays.asList("variables", "variables"), rules.triggers);
    }

    @Test
    public void nullAndEmptyKeysAndValuesDoWhatTheCodeDoes() throws Exception {
        // The SDK is not started, so these calls touch only local storage.
        ContextSdk.setCustomVariable("plan", "gold", app);
        // The cast selects the String overload; a null value leaves the stored "gold" in place.
        ContextSdk.setCustomVariable("plan", (String) null, app);
        assertEquals("gold", ContextSdk.getCustomVariable("plan", app));
        // An empty string does replace the value.
        ContextSdk.setCustomVariable("plan", "", app);
        assertEquals("", ContextSdk.getCustomVariable("plan", app));
        // A key may change type: the Integer 7 replaces the String.
        ContextSdk.setCustomVariable("plan", 7, app);
        assertEquals(7, ContextSdk.getCustomVariable("plan", app));
        // An empty key is stored and read back like any other.
        ContextSdk.setCustomVariable("", "empty-key", app);
        assertEquals("empty-key", ContextSdk.getCustomVariable("", app));
        assertNull(ContextSdk.getCustomVariable(null, app));
        // A null alias reads back as "" rather than null.
        ContextSdk.setAlias(null, app);
        assertEquals("", ContextSdk.getAlias(app));
        // The referrer was never set and reads null; the test-device flag defaults to false.
        assertNull(ContextSdk.getReferrer(app));
        assertFalse(ContextSdk.getIsTestDevice(app));
        // not registered: nothing goes to the server
        Thread.sleep(500);
        assertTrue(server.requests("/i/V1/combinePut").isEmpty());
    }
}
