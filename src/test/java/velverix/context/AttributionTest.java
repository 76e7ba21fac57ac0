/*
 * Tests for where a user came from. When a tracking key is set in the manifest meta-data and an
 * activity opens from a VIEW intent with a link, the SDK stores attribution JSON as the
 * "Attribution_Branch" custom variable. With no key, an empty key or no link, that variable stays
 * null. The deep link helpers return a link's query values as a map and its path as a string, or
 * null and "" when there are none.
 */
package velverix.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.setStatic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.device.DeviceUtils;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;

/** Where a user came from: Branch attribution of the opening link, and the link's own data. */
public class AttributionTest extends SdkTestCase {
    /**
     * One link, with a two-segment path and two query values, serves the attribution and deep link
     * tests.
     */
    private static final String LINK = "https://example.app.link/offer/spring?campaign=spring&channel=mail";

    private void putTrackingKey(String key) throws Exception {
        setStatic(DeviceUtils.class, "appInfo", null); // the SDK reads the manifest once
        Bundle metaData = new Bundle();
        metaData.putString("com.velverix.analytics.trackingKey", key);
        // The meta-data goes on the package info the shadow package manager keeps, so the next
        // manifest read finds the key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    private void open(Uri link) {
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        // Idling the main looper runs the work the launch posted, so anything stored is there
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anActivityOpenedFromABranchLinkStoresTheAttribution() throws Exception {
        putTrackingKey("key_live_123");
        open(Uri.parse(LINK));

        JSONObject attribution = new JSONObject((String) ContextSdk.getCustomVariable("Attribution_Branch", app));
        assertTrue(attribution.getBoolean("+clicked_branch_link"));
        assertEquals("spring", attribution.getString("campaign"));
        // The referring link is the full link the activity was opened with.
        assertEquals(LINK, attribution.getString("~referring_link"));
    }

    @Test
    public void noTrackingKeyOrNoLinkStoresNothing() throws Exception {
        // No tracking key has been put yet.
        open(Uri.parse(LINK));
        assertNull(ContextSdk.getCustomVariable("Attribution_Branch", app));

        putTrackingKey("");
        open(Uri.parse(LINK));
        assertNull(ContextSdk.getCustomVariable("Attribution_Branch", app));

        putTrackingKey("key_live_123");
        // The key is present but the activity's intent carries no link.
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ContextSdk.getCustomVariable("Attribution_Branch", app));
    }

    @Test
    public void aDeepLinkGivesItsQueryValuesAndPath() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        HashMap<String, Object> data = ContextSdk.gatherDeepLinkData(intent);
        // Only the two query values are in the map; the path is not.
        assertEquals(2, data.size());
        assertEquals("spring", data.get("campaign"));
        assertEquals("mail", data.get("channel"));
        assertEquals("/offer/spring", ContextSdk.gatherDeepLinkPath(intent.getData()));
    }

    @Test
    public void linksWithoutQueryValuesGiveNoData() {
        assertNull(ContextSdk.gatherDeepLinkData((Intent) null));
        assertNull(ContextSdk.gatherDeepLinkData(new Intent(Intent.ACTION_MAIN)));
        // A custom-scheme link with no query gives null.
        assertNull(ContextSdk.gatherDeepLinkData(Uri.parse("myapp://open/home")));
        // An opaque mailto URI gives null even though it has a ?subject part.
        assertNull(ContextSdk.gatherDeepLinkData(Uri.parse("mailto:someone@example.com?subject=hi")));
        assertEquals("", ContextSdk.gatherDeepLinkPath(Uri.parse("mailto:someone@example.com")));
        assertEquals("", ContextSdk.gatherDeepLinkPath(null));
    }
}
