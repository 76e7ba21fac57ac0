package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.start;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.SdkBackendServer;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;
import velverix.context.ui.appInbox.FenraNexInboxConstant;
import velverix.context.ui.appInbox.FenraNexInboxMessage;
import velverix.context.ui.appInbox.InboxWorker;

/** The app inbox: messages the combined GET brought, read through ContextSdk by status, and status updates sent as events. */
public class InboxTest extends SdkTestCase {
    private static JSONObject message(String id, String status, long expiry) throws Exception {
        return new JSONObject().put("nid", id).put("st", status).put("et", expiry).put("nt", "Title " + id)
                .put("nm", "Body " + id).put("ct", "promo").put("ln", "en").put("cdata", new JSONObject().put("k", "v-" + id));
    }

    /** The keys of the events the server was sent. */
    private List<String> sentEventKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        for (SdkBackendServer.Request request : server.requests("/i/V1/events")) {
            Object events = request.values().opt("events");
            JSONArray list = events instanceof JSONArray ? (JSONArray) events : new JSONArray(String.valueOf(events));
            for (int i = 0; i < list.length(); i++) {
                keys.add(list.getJSONObject(i).optString("key"));
            }
        }
        return keys;
    }

    @Test
    public void syncedMessagesAreReadByStatusWithoutExpiredOnesAndUpdatesAreSent() throws Exception {
        long later = System.currentTimeMillis() / 1000 + 3600;
        server.giveInbox(new JSONArray().put(message("m1", "unread", later)).put(message("m2", "read", later))
                .put(message("m3", "viewed", later)).put(message("m4", "deleted", later))
                .put(message("m5", "unread", System.currentTimeMillis() / 1000 - 60)));

        // the rule manager's combined GET brings the inbox
        start();
        assertTrue(waitFor(() -> ContextSdk.getMessageCount(FenraNexInboxConstant.ALL, app) == 4, 20));

        assertEquals(1, ContextSdk.getMessageCount(FenraNexInboxConstant.UNREAD, app));
        assertEquals(1, ContextSdk.getMessageCount(FenraNexInboxConstant.READ, app));
        assertEquals(1, ContextSdk.getMessageCount(FenraNexInboxConstant.VIEWED, app));
        assertEquals(1, ContextSdk.getMessageCount(FenraNexInboxConstant.DELETED, app));
        List<FenraNexInboxMessage> unread = ContextSdk.getInboxMessage(FenraNexInboxConstant.UNREAD, app);
        assertEquals(1, unread.size());
        assertEquals("m1", unread.get(0).getMessageId());
        assertEquals("Title m1", unread.get(0).getMessageTitle());
        assertEquals("v-m1", unread.get(0).getCustomData().get("k"));
        assertEquals(4, ContextSdk.getInboxMessage(FenraNexInboxConstant.ALL, app).size());
        // passed on as a parcelable, a message keeps all it holds
        Parcel parcel = Parcel.obtain();
        unread.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FenraNexInboxMessage passed = FenraNexInboxMessage.CREATOR.createFromParcel(parcel);
        assertEquals(later, passed.getMessageExpiryTime());
        assertEquals("unread", passed.getMessageStatus());
        assertEquals("en", passed.getMessageLanguage());
        assertEquals("v-m1", passed.getCustomData().get("k"));

        assertEquals("Body m2", ContextSdk.getInboxMessageForId("m2", app).getMessageBody());
        // an expired message and an unknown id give a blank message
        assertNull(ContextSdk.getInboxMessageForId("m5", app).getMessageId());
        assertNull(ContextSdk.getInboxMessageForId("m9", app).getMessageId());

        assertTrue(ContextSdk.updateInboxMessage("m1", FenraNexInboxConstant.READ, app));
        assertFalse(ContextSdk.updateInboxMessage("m1", FenraNexInboxConstant.ALL, app));
        assertFalse(ContextSdk.updateInboxMessage("", FenraNexInboxConstant.READ, app));
        assertTrue(waitFor(() -> {
            try {
                return sentEventKeys().contains("Inbox_Read");
            } catch (Exception e) {
                return false;
            }
        }, 20));
    }

    @Test
    public void theSavedInboxIsReadInANewProcessWithoutTheServer() throws Exception {
        long later = System.currentTimeMillis() / 1000 + 3600;
        Prefs.putString("saveMessageData", new JSONArray().put(message("m1", "unread", later)).put(message("m2", "read", later))
                .put(message("m3", "unread", later)).toString(), app);
        server.setDown(true);

        start();
        assertTrue(waitFor(() -> ContextSdk.getMessageCount(FenraNexInboxConstant.ALL, app) == 3, 20));
        assertEquals(2, ContextSdk.getMessageCount(FenraNexInboxConstant.UNREAD, app));
        assertEquals("m2", ContextSdk.getInboxMessage(FenraNexInboxConstant.READ, app).get(0).getMessageId());
    }

    @Test
    public void aWorkerParsesTheInboxItIsGivenAndEachRunReplacesTheLast() throws Exception {
        long later = System.currentTimeMillis() / 1000 + 3600;
        Prefs.putString("saveMessageData", new JSONArray().put(message("old", "unread", later)).toString(), app);

        new InboxWorker(new JSONArray().put(message("m1", "unread", later)).put(message("m2", "unread", later)), app);
        assertTrue(waitFor(() -> ContextSdk.getMessageCount(FenraNexInboxConstant.UNREAD, app) == 2, 20));
        new InboxWorker(new JSONArray().put(message("m1", "read", later)).put(message("m2", "unread", later)), app);
        assertTrue(waitFor(() -> ContextSdk.getMessageCount(FenraNexInboxConstant.READ, app) == 1
                && ContextSdk.getMessageCount(FenraNexInboxConstant.ALL, app) == 2, 20));
    }
}
