/*
 * Tests for the device context the SDK gathers. store() inserts rows into UserDataStore shaped
 * like its collectors' output, and Robolectric shadows set network, telephony, battery and
 * location state. ContextSdk.getCurrentContext reads the stored rows, the custom variables and the
 * network back into a ContextData. DeviceInfo.buildContextObject builds the payload with battery,
 * network and a location fix. The location trigger tests start the SDK and, through reflection,
 * swap Api's rule manager for a CampaignManager that only records the triggers it receives. A
 * trigger dispatched through Api caches the newest matched location and reaches that recorder.
 */
package velverix.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.fenranex.model.PlaceType;
import app.fenranex.model.UserAttribute;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.activitysdk.SdkTestCase;
import velverix.analytics.handler.DeviceInfo;
import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;
import velverix.ruleengine.campaign.CampaignManager;

/** The device context the SDK gathers: the stored context rows, the device payload and location fixes. */
public class DeviceContextTest extends SdkTestCase {
    /** A row as the SDK's collectors store it: kind, JSON in the package column, extra, time. */
    private void store(UserDataStore.TableName kind, String data, String extra, long time) {
        UsageRecord record = new UsageRecord();
        // The row's name is the enum constant's string form, which selects the kind of context
        // row.
        record.setName(kind.toString());
        // The JSON payload goes in the package-name column.
        record.setPackageName(data);
        record.setExtra(extra);
        record.setTimestamp(time);
        UserDataStore.getInstance(app).insert(record);
    }

    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, marked available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as the system names it
        // Set both as the Wi-Fi entry and as the active network, so either lookup finds it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The started SDK's service, its rule manager replaced by one that keeps the triggers it gets. */
    private List<String> startSdkKeepingRuleTriggers() throws Exception {
        // Marks the device as registered before the SDK starts.
        Prefs.putBoolean("deviceFirstRegister", true, app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.initSdk("app-1", "key-1", "api-1", activity);
        Api.startContext(activity, new SdkConfig());
        Api api = runStartedApiService();
        // A thread-safe list, because the SDK adds to it while the test polls it.
        List<String> triggers = new CopyOnWriteArrayList<>();
        // The field is private, so it is replaced through reflection after the service has
        // started.
        Field rules = Api.class.getDeclaredField("ruleManager");
        rules.setAccessible(true);
        // The subclass only records each trigger; no rule is evaluated.
        rules.set(api, new CampaignManager(app) {
            @Override
            public void evaluateRules(String trigger) {
                triggers.add(trigger);
            }
        });
        return triggers;
    }

    @Test
    public void theCurrentContextGathersStoredRowsVariablesAndTheNetwork() throws Exception {
        // The cached location row holds the type, a confidence of 0.8 and the provider; its time
        // comes back as getLocationTime.
        store(UserDataStore.TableName.ELocationCachedTbl, "{\"type\":\"office\",\"conf\":0.8,\"provider\":\"WIFI\"}", "", 1700000000000L);
        // An event row: its name goes in the package column and its data in extra.
        store(UserDataStore.TableName.EEventsFrequentTbl, "Purchase", "{\"price\":20}", 1700000001000L);
        // A time of 0 for rows whose time is not checked.
        store(UserDataStore.TableName.EGeoFrequentTbl, "{\"cty\":\"Pune\",\"cc\":\"IN\"}", "", 0);
        store(UserDataStore.TableName.EUserProfileTbl, "{\"gender\":\"f\"}", "", 0);
        store(UserDataStore.TableName.EInterestFrequentTbl, "[\"MovieBuff\"]", "", 0);
        ContextSdk.setCustomVariable("plan", "gold", app);
        onWifi();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setIsNetworkRoaming(true);

        // A new ContextSdk reads everything stored above into a single ContextData.
        ContextData data = new ContextSdk(app).getCurrentContext();

        assertEquals(PlaceType.OFFICE, data.getLocationType());
        assertEquals("WIFI", data.getLocationProvider());
        assertEquals(0.8f, data.getLocationConfidence(), 0.0001f);
        assertEquals(1700000000000L, data.getLocationTime());
        assertEquals("Purchase", data.getEventName());
        assertEquals("{\"price\":20}", data.getEventData());
        assertEquals("Pune", data.getGeoMetricsData().getString("cty"));
        assertEquals("f", data.getProfileData().getString("gender"));
        assertEquals("MovieBuff", data.getUserInterestData().getString(0));
        assertEquals("gold", data.getVariablesData().get("plan"));
        assertEquals(DeviceInfo.getModel(), data.getDeviceMetricsData().getString("mo"));
        // The type name set in onWifi is the one reported.
        assertEquals("WIFI", data.getNetworkType());
        assertTrue(data.getNetworkStatus());
    }

    @Test
    public void aPhoneOn5GWithoutWifiHasAMobileNetwork() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        // With no Wi-Fi set up, NETWORK_TYPE_NR is reported as "4G".
        assertEquals("4G", new ContextSdk(app).getCurrentContext().getNetworkType());
    }

    @Test
    public void aNestedPersistableBundleStaysUnderItsKey() {
        PersistableBundle nested = new PersistableBundle();
        nested.putString("a", "1");
        Bundle bundle = new Bundle();
        bundle.putParcelable("nested", nested);
        // A PersistableBundle stored as a parcelable stays nested under its own key.
        PersistableBundle converted = ContextHelper.toPersistableBundle(bundle);
        assertEquals("1", converted.getPersistableBundle("nested").getString("a"));
        // Its inner key "a" is not copied to the top level.
        assertFalse(converted.containsKey("a"));
    }

    @Test
    public void theDevicePayloadCarriesBatteryNetworkAndTheLatestFix() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Level 45 on a scale of 100, charging on AC; the sticky broadcast is what the payload
        // reads, so the level comes out as 45.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendStickyBroadcast(battery);
        onWifi();
        // The cached row supplies the "place" in the payload.
        store(UserDataStore.TableName.ELocationCachedTbl, "{\"type\":\"home\",\"conf\":1.0,\"provider\":\"GPS\"}", "", 1700000000000L);
        // Both location permissions are granted, so the SDK may ask for a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The first payload asks the fused provider for a fix, which comes after it.
        DeviceInfo.buildContextObject(app);
        // Runs the location request posted by the first build.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is delivered once the main looper idles again.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The second build includes the fix that arrived after the first.
        JSONObject context = DeviceInfo.buildContextObject(app).getJSONObject("context");
        JSONObject who = context.getJSONObject("who");
        assertEquals(45, who.getJSONObject("battery").getInt("level"));
        assertTrue(who.getJSONObject("battery").getBoolean("charging"));
        assertEquals("WIFI", who.getJSONObject("network").getString("type"));
        JSONObject where = context.getJSONObject("where");
        assertEquals(18.52, where.getJSONObject("gpsloc").getDouble("Lat"), 0.0001);
        assertEquals(73.85, where.getJSONObject("gpsloc").getDouble("Lng"), 0.0001);
        // The place comes from the cached row's type, "home".
        assertEquals("home", where.getJSONObject("location").getString("place"));
    }

    @Test
    public void withoutLocationPermissionThePayloadHasNoFix() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is on, but no permission is granted in this test.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DeviceInfo.buildContextObject(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        JSONObject where = DeviceInfo.buildContextObject(app).getJSONObject("context").getJSONObject("where");
        // Without permission no fix is kept, even though one was simulated.
        assertFalse(where.has("gpsloc"));
        // With no cached row the place is "other".
        assertEquals("other", where.getJSONObject("location").getString("place"));
    }

    @Test
    public void aLocationTriggerCachesTheNewestFixAndReachesTheRules() throws Exception {
        List<String> triggers = startSdkKeepingRuleTriggers();
        // A Wi-Fi match for home at 1700000000000 and a GPS match for office five seconds later.
        store(UserDataStore.TableName.EWifiMatchedTbl, "{\"type\":\"home\"}", "", 1700000000000L);
        store(UserDataStore.TableName.ELocationMatchedtbl, "{\"type\":\"office\"}", "", 1700000005000L);

        // The voting type LOCATION makes the SDK update the cached location and pass the trigger
        // to the rule manager.
        Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", UserAttribute.LOCATION.toString());

        ContextData data = new ContextSdk(app).getCurrentContext();
        assertEquals(PlaceType.OFFICE, data.getLocationType());
        assertEquals("GPS", data.getLocationProvider());
        assertEquals(1.0f, data.getLocationConfidence(), 0.0001f);
        // The newer GPS row wins, cached with provider GPS and confidence 1.0 at its own time.
        assertEquals(1700000005000L, data.getLocationTime());
        // The recording manager receives the LOCATION trigger, possibly after this thread moves
        // on, hence the wait.
        assertTrue(waitFor(() -> triggers.contains(UserAttribute.LOCATION.toString()), 10));
    }

    @Test
    public void aNewerWifiFixReplacesTheOneCachedLocation() throws Exception {
        startSdkKeepingRuleTriggers();
        store(UserDataStore.TableName.ELocationMatchedtbl, "{\"type\":\"office\"}", "", 1700000005000L);
        // The first trigger caches the office fix.
        Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", UserAttribute.LOCATION.toString());
        // a Wi-Fi fix as recent as the GPS one wins
        store(UserDataStore.TableName.EWifiMatchedTbl, "{\"type\":\"home\"}", "", 1700000005000L);
        // The second trigger sees a Wi-Fi row with the same time and replaces the cached row.
        Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", UserAttribute.LOCATION.toString());

        // Two triggers leave one row in the cached table; a new fix replaces the old one rather
        // than adding to it.
        assertEquals(1, UserDataStore.getInstance(app).queryTable(UserDataStore.TableName.ELocationCachedTbl, 0L, "").size());
        ContextData data = new ContextSdk(app).getCurrentContext();
        assertEquals(PlaceType.HOME, data.getLocationType());
        assertEquals("WIFI", data.getLocationProvider());
    }
}
