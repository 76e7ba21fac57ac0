/*
 * Drives the SDK's push handling end to end: each test starts the SDK, feeds it FCM data messages
 * through PushApp.deliver, and checks the notifications posted, the images fetched from the test
 * server, the events the server records and the activity an in-app message opens. Messages are
 * built as JSON objects with the keys the SDK reads. The checks poll with waitFor or awaitPosted
 * rather than asserting at once, so results that arrive after deliver returns are still seen.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.app;
import static velverix.ruleengine.campaign.CampaignApp.awaitActivity;
import static velverix.ruleengine.campaign.CampaignApp.png;
import static velverix.ruleengine.campaign.CampaignApp.sent;
import static velverix.ruleengine.campaign.CampaignApp.start;
import static velverix.ruleengine.pushmanager.PushApp.awaitPosted;
import static velverix.ruleengine.pushmanager.PushApp.deliver;
import static velverix.ruleengine.pushmanager.PushApp.posted;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;
import velverix.context.ui.UIEventsHandler;

/** A push message that reaches the app is posted as a notification, or shows the campaign it carries. */
public class PushMessageTest extends SdkTestCase {
    @Before
    public void setUp() throws Exception {
        // Both paths are served as PNGs for the picture message, which names icon.png under "ni"
        // and big.png under "eni".
        server.putFile("/img/icon.png", png(Color.RED));
        server.putFile("/img/big.png", png(Color.BLUE));
    }

    /**
     * Builds the common FCM message: the campaign id goes under "camp_id", the title under "nh"
     * (the value awaitPosted matches) and "Text of " plus the title under "nd", so "Plain" gives
     * the text "Text of Plain".
     */
    private static JSONObject push(String id, String title) throws Exception {
        return new JSONObject().put("channel", "FCM").put("camp_id", id).put("nh", title).put("nd", "Text of " + title);
    }

    @Test
    public void messagesArePostedPlainWithImagesWithButtonsOrShowTheirCampaign() throws Exception {
        start();
        deliver(push("p-plain", "Plain"));
        deliver(push("p-picture", "Picture").put("ni", "/img/icon.png").put("eni", "/img/big.png"));
        // The two actions are in order, and the test later expects the second one, "No", at
        // actions[1], so the posted notification must keep the array's order.
        deliver(push("p-buttons", "Buttons").put("actions", new JSONArray()
                .put(new JSONObject().put("nh", "Yes").put("et", "").put("eurl", ""))
                .put(new JSONObject().put("nh", "No").put("et", "").put("eurl", ""))));

        Notification plain = awaitPosted("Plain");
        assertEquals("Text of Plain", String.valueOf(plain.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Notification picture = awaitPosted("Picture");
        assertNotNull(picture.getLargeIcon());
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        // The large picture must be fetched from the server exactly once.
        assertEquals(1, server.requests("/img/big.png").size());
        Notification buttons = awaitPosted("Buttons");
        assertEquals(2, buttons.actions.length);
        assertEquals("No", String.valueOf(buttons.actions[1].title));
        // Waits until sent reports both events: a view event for the plain message and a receive
        // event for the button message.
        assertTrue(waitFor(() -> sent(server, "Campaign_Viewed", "p-plain") && sent(server, "Campaign_Received", "p-buttons"), 20));

        // An in-app message uses "_id" and "t" = "IN-APP" instead of the notification keys, and
        // its "data" block is shown by an activity instead of being posted.
        deliver(new JSONObject().put("channel", "FCM").put("_id", "c-header").put("t", "IN-APP")
                .put("data", new JSONObject().put("mode", "Header").put("nd", "A deal for you")));
        Intent shown = awaitActivity();
        // The campaign opens UIEventsHandler, with the id from "_id" as its "cmpid" extra.
        assertEquals(UIEventsHandler.class.getName(), shown.getComponent().getClassName());
        assertEquals("c-header", shown.getStringExtra("cmpid"));
    }

    @Test
    public void anotherChannelIsDroppedAndATransactionalMessageKeepsItsTime() throws Exception {
        start();
        // put replaces the "FCM" value that push set, so this message's channel is "HMS".
        deliver(push("p-other", "Other").put("channel", "HMS"));
        // "cmd" = "#transactional" marks the message as transactional, and its "st" value
        // 1700000123 must end up unchanged in the "lastTransactionalPullTime" pref.
        deliver(push("p-deal", "Deal").put("cmd", "#transactional").put("st", 1700000123L));

        assertNotNull(awaitPosted("Deal"));
        // posted checks once without waiting; it runs only after Deal was seen, and Other was
        // delivered before Deal.
        assertNull(posted("Other"));
        assertEquals(1700000123L, Prefs.getLong("lastTransactionalPullTime", app()));
        // The view event must also carry "transactional" as camp_type, and no event of any kind
        // may name the dropped campaign's id.
        assertTrue(waitFor(() -> server.eventsOf(Api.getDeviceId(app())).stream().anyMatch(e -> "Campaign_Viewed".equals(e.optString("key"))
                && "p-deal".equals(e.optString("campid")) && "transactional".equals(e.optString("camp_type"))), 20));
        assertTrue(server.eventsOf(Api.getDeviceId(app())).stream().noneMatch(e -> "p-other".equals(e.optString("campid"))));
    }
}
