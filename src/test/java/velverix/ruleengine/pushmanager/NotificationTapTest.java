/*
 * Robolectric tests for what happens after a push is posted. Pushes are injected with `deliver`
 * and awaited by title. The content, delete or action PendingIntent of the posted notification is
 * then replayed into the matching receiver through `sent`. Each test checks which notification is
 * cancelled, which activity starts, what bundle `handedOver` received and which events or answers
 * reached the fake `server`. The setup registers a launcher and a campaign event service
 * beforehand, because the fallback launch and the handover both go through them.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.app;
import static velverix.ruleengine.campaign.CampaignApp.nextActivity;
import static velverix.ruleengine.campaign.CampaignApp.sent;
import static velverix.ruleengine.campaign.CampaignApp.start;
import static velverix.ruleengine.pushmanager.PushApp.appWithLauncherAndCampaignEventService;
import static velverix.ruleengine.pushmanager.PushApp.awaitPosted;
import static velverix.ruleengine.pushmanager.PushApp.clearHandedOver;
import static velverix.ruleengine.pushmanager.PushApp.deliver;
import static velverix.ruleengine.pushmanager.PushApp.handedOver;
import static velverix.ruleengine.pushmanager.PushApp.posted;
import static velverix.ruleengine.pushmanager.PushApp.sent;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PersistableBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.activitysdk.SdkTestCase;
import velverix.context.counthandler.ActionEventReceiver;
import velverix.context.counthandler.NotificationEventReceiver;
import velverix.context.ui.FenraNexNotifUI;

/** A tap, a dismiss or a button on a push notification is reported, opens what the push says and is handed to the app. */
public class NotificationTapTest extends SdkTestCase {
    @Before
    public void setUp() throws Exception {
        // Registers the launcher activity (com.example.MainActivity) and the campaign event
        // service before each test. Links that cannot open fall back to that launcher.
        appWithLauncherAndCampaignEventService();
    }

    private static JSONObject push(String id, String title) throws Exception {
        // A push payload: campaign id, title and text; tests add a link, link type, custom data or
        // buttons.
        return new JSONObject().put("camp_id", id).put("nh", title).put("nd", "Text");
    }

    /** The next activity started, skipping none; fails when none was started. */
    private static Intent started() {
        Intent intent = nextActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void aTapADismissAndAButtonAreReportedAndHandedToTheApp() throws Exception {
        start();
        deliver(push("p-link", "Link").put("eurl", "https://shop.example/offer?id=7").put("et", "lp").put("cdata", "promo=7"));
        Notification link = awaitPosted("Link");
        deliver(push("p-buttons", "Buttons").put("actions", new JSONArray()
                .put(new JSONObject().put("nh", "Yes").put("et", "").put("eurl", ""))
                .put(new JSONObject().put("nh", "No").put("et", "").put("eurl", ""))));
        Notification buttons = awaitPosted("Buttons");
        deliver(push("p-later", "Later"));
        Notification later = awaitPosted("Later");

        // Tapping cancels only the tapped notification and opens its "eurl" as a VIEW intent.
        new NotificationEventReceiver().onReceive(app(), sent(link.contentIntent));
        assertNull(posted("Link"));
        assertNotNull(posted("Buttons"));
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/offer?id=7", opened.getDataString());
        // The app receives the tap as a bundle holding "tap", the URL and the custom data.
        // Clearing it afterwards makes the next read show the dismiss alone.
        PersistableBundle event = handedOver();
        assertEquals("true", event.getString("tap"));
        assertEquals("https://shop.example/offer?id=7", event.getString("url"));
        assertEquals("promo=7", event.getString("cdata"));
        clearHandedOver();

        // A dismiss is handed over with tap set to "false".
        new NotificationEventReceiver().onReceive(app(), sent(later.deleteIntent));
        assertEquals("false", handedOver().getString("tap"));

        // The second button ("No") has an empty link, so it opens the launcher. It also posts an
        // answer to bulkResponse naming the campaign and the button's text.
        new ActionEventReceiver().onReceive(app(), sent(buttons.actions[1].actionIntent));
        assertNull(posted("Buttons"));
        assertEquals("com.example.MainActivity", started().getComponent().getClassName());
        assertTrue(waitFor(() -> !server.requests("/i/V1/campaigns/bulkResponse").isEmpty(), 20));
        JSONObject answer = server.requests("/i/V1/campaigns/bulkResponse").get(0).values().getJSONObject("args").getJSONArray("data").getJSONObject(0);
        assertEquals("p-buttons", answer.getString("campid"));
        assertEquals(2002, answer.getJSONArray("response").getJSONObject(0).getInt("qid"));
        assertEquals("No", answer.getJSONArray("response").getJSONObject(0).getString("value"));

        // Clicks and the dismiss are reported to the server per campaign id, in the background, so
        // the test waits for all three.
        assertTrue(waitFor(() -> sent(server, "Campaign_Clicked", "p-link") && sent(server, "Campaign_Deleted", "p-later")
                && sent(server, "Campaign_Clicked", "p-buttons"), 20));
    }

    @Test
    public void aButtonOpensItsLinkAsThePushGaveIt() throws Exception {
        start();
        // The link contains "+" and an encoded slash. It must reach the started intent exactly as
        // given, without being decoded.
        String cart = "https://shop.example/cart?q=red+box&ref=a%2Fb";
        deliver(push("p-cart", "Cart").put("actions", new JSONArray().put(new JSONObject().put("nh", "Open").put("et", "").put("eurl", cart))));

        new ActionEventReceiver().onReceive(app(), sent(awaitPosted("Cart").actions[0].actionIntent));
        assertEquals(cart, started().getDataString());
    }

    @Test
    public void aDeepLinkOpensItsActivityOrElseTheLauncher() throws Exception {
        // Registers an app activity that handles "shop" links. A "dl" push with such a link opens
        // it as a browsable VIEW intent.
        ComponentName item = new ComponentName(app().getPackageName(), "com.example.ItemActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(item);
        IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.addCategory(Intent.CATEGORY_DEFAULT);
        link.addDataScheme("shop");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(item, link);
        start();
        deliver(push("p-deep", "Deep").put("eurl", "shop://item/7").put("et", "dl"));
        // No activity handles "gone", so this deep link opens the launcher instead. The third push
        // has no link type, and its URL is opened as given.
        deliver(push("p-gone", "Gone").put("eurl", "gone://item/7").put("et", "dl"));
        deliver(push("p-scheme", "Scheme").put("eurl", "other://item/7"));

        new NotificationEventReceiver().onReceive(app(), sent(awaitPosted("Deep").contentIntent));
        Intent opened = started();
        assertEquals("shop://item/7", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        new NotificationEventReceiver().onReceive(app(), sent(awaitPosted("Gone").contentIntent));
        assertEquals("com.example.MainActivity", started().getComponent().getClassName());
        new NotificationEventReceiver().onReceive(app(), sent(awaitPosted("Scheme").contentIntent));
        assertEquals("other://item/7", started().getDataString());
    }

    @Test
    public void aTapOnATrayNotificationTracksItAndHandsOn() throws Exception {
        start();
        // A tray tap arrives as the "com.fenranex.notificationClick" intent, which the manifest
        // routes to FenraNexNotifUI.
        Intent tap = new Intent("com.fenranex.notificationClick").setPackage(app().getPackageName())
                .putExtra("camp_id", "p-tray").putExtra("eurl", "https://shop.example/tray").putExtra("et", "lp")
                .putExtra("cdata", "from=tray").putExtra("rec", "true").putExtra("view", "true");
        assertEquals(FenraNexNotifUI.class.getName(),
                app().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // Starting that activity opens the link and hands the custom data to the app. With "rec"
        // and "view" set, the test expects Received and Viewed events as well as Clicked.
        Robolectric.buildActivity(FenraNexNotifUI.class, tap).setup();

        Intent opened = started();
        assertEquals("https://shop.example/tray", opened.getDataString());
        assertEquals("from=tray", handedOver().getString("cdata"));
        assertTrue(waitFor(() -> sent(server, "Campaign_Received", "p-tray") && sent(server, "Campaign_Viewed", "p-tray")
                && sent(server, "Campaign_Clicked", "p-tray"), 20));
    }
}
