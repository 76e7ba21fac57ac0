/*
 * Checks that PUSH campaigns synced from the test server are posted as notifications in each
 * style: plain, big picture, big text, custom collapsed and expanded views, and frame sequences. A
 * last test checks that PushNotificationHelper's frame loops end on their last frame. setUp serves
 * the PNGs the payloads point at. push() limits each campaign to one showing an hour, so a later
 * evaluation does not post it twice; the exact counts depend on that. Posting runs in the
 * background, so checks poll the shadow NotificationManager with waitFor, and describe()
 * summarises what was posted for failure messages.
 */
package velverix.context.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.app;
import static velverix.ruleengine.campaign.CampaignApp.campaign;
import static velverix.ruleengine.campaign.CampaignApp.list;
import static velverix.ruleengine.campaign.CampaignApp.notifications;
import static velverix.ruleengine.campaign.CampaignApp.png;
import static velverix.ruleengine.campaign.CampaignApp.sent;
import static velverix.ruleengine.campaign.CampaignApp.start;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;

/** PUSH campaigns the server sends are posted as notifications in each of their styles, with the server's images. */
public class PushCampaignNotificationTest extends SdkTestCase {
    @Before
    public void setUp() throws Exception {
        server.putFile("/img/icon.png", png(Color.RED));
        server.putFile("/img/big.png", png(Color.BLUE));
        server.putFile("/img/f0.png", png(Color.GREEN));
        server.putFile("/img/f1.png", png(Color.YELLOW));
    }

    /** A PUSH campaign shown at most once an hour, so that a second trigger does not post it again. */
    private static JSONObject push(String id, JSONObject data) throws Exception {
        JSONObject push = campaign(id, "PUSH", data);
        // Adds an interval to the frequency object campaign() created with show set to always.
        push.getJSONObject("fre").put("interval", 60).put("iUnit", "mm");
        return push;
    }

    private static int layout(String name) {
        // Looks the layout id up by name, so RemoteViews can be compared without the SDK's R
        // constants.
        return FenranexNotifier.getResourceId(app(), "layout", name);
    }

    private static boolean posted(Predicate<Notification> matching) {
        return notifications().stream().anyMatch(matching);
    }

    private static boolean titled(Notification notification, String title) {
        // String.valueOf turns a missing title into "null", so it never matches a real title and
        // needs no null check.
        return title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** The posted notifications, for a failure message. */
    private String describe() {
        StringBuilder posted = new StringBuilder("posted:");
        for (Notification n : notifications()) {
            // Each entry shows the title, the content layout id or "-" when there is no custom
            // view, and whether a big picture is attached.
            posted.append(" [").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(' ')
                    .append(n.contentView == null ? "-" : n.contentView.getLayoutId()).append(' ').append(n.extras.get(Notification.EXTRA_PICTURE) != null).append(']');
        }
        return posted.append(" requests: ").append(server.requests().size()).toString();
    }

    private static boolean showsLayout(RemoteViews view, String layout) {
        // Plain and style notifications carry no RemoteViews, hence the null check.
        return view != null && view.getLayoutId() == layout(layout);
    }

    @Test
    public void plainBigPictureBigTextAndCustomViewPushesArePosted() throws Exception {
        // Set before start, so "Just <<price>>" is expanded to "Just $5" when the plain push is
        // built.
        ContextSdk.setCustomVariable("price", "$5", app);
        server.giveCampaigns(list(
                push("c-plain", new JSONObject().put("nh", "Plain").put("nd", "Just <<price>>")),
                push("c-picture", new JSONObject().put("nh", "Picture").put("nd", "Look").put("ni", "/img/icon.png").put("eni", "/img/big.png")),
                push("c-long", new JSONObject().put("nh", "Long").put("nd", "Short").put("end", "The whole long story")),
                push("c-collapsed", new JSONObject().put("ty", "ssb").put("sbi", "/img/big.png")),
                push("c-expanded", new JSONObject().put("ty", "seb").put("sbi", "/img/big.png"))));
        start();

        // The plain push has no style template; the picture push carries both a big picture and a
        // large icon; the long push holds the end text as its big text; the ssb and seb pushes use
        // the collapsed and expanded layouts.
        boolean allPosted = waitFor(() -> posted(n -> titled(n, "Plain") && "Just $5".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        && n.extras.getString(Notification.EXTRA_TEMPLATE) == null)
                && posted(n -> titled(n, "Picture") && n.extras.get(Notification.EXTRA_PICTURE) != null && n.getLargeIcon() != null)
                && posted(n -> titled(n, "Long") && "The whole long story".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT))))
                && posted(n -> showsLayout(n.contentView, "fenranex_sdk_collapsedview"))
                && posted(n -> showsLayout(n.bigContentView, "fenranex_sdk_expandedview")), 20);
        assertTrue(describe(), allPosted);
        // Five campaigns give exactly five notifications.
        assertEquals(describe(), 5, notifications().size());
        // icon.png is used only by c-picture's ni, so one fetch. big.png is c-picture's eni and
        // the sbi of c-collapsed and c-expanded, so three fetches.
        assertEquals(1, server.requests("/img/icon.png").size());
        assertEquals(3, server.requests("/img/big.png").size());

        // Delivery and display are each reported as events with the campaign id.
        assertTrue(waitFor(() -> sent(server, "Campaign_Received", "c-plain") && sent(server, "Campaign_Viewed", "c-plain"), 20));
    }

    private JSONObject frames(String id, String style) throws Exception {
        // Frame URLs are absolute, built on the server's base URL.
        JSONObject and = new JSONObject().put("imgs", new JSONArray().put(server.baseUrl() + "/img/f0.png").put(server.baseUrl() + "/img/f1.png"))
                .put("diff", 10).put("loop", 1).put("gap", 0);
        // camp_id names the folder campaigns/anim-<style> in which the fetched frames are saved,
        // as checked below.
        return push(id, new JSONObject().put("nh", "Frames " + style).put("ty", style).put("camp_id", "anim-" + style).put("and", and));
    }

    @Test
    public void frameSequencePushesPlayTheFramesFetchedFromTheServer() throws Exception {
        server.giveCampaigns(list(frames("c-asb", "asb"), frames("c-aeb", "aeb"), frames("c-afb", "afb")));
        start();

        // The three styles together must give a collapsed-view notification, one with the expanded
        // layout as its content view, and a big-picture notification titled "Frames afb".
        boolean allPosted = waitFor(() -> posted(n -> showsLayout(n.contentView, "fenranex_sdk_collapsedview"))
                && posted(n -> showsLayout(n.contentView, "fenranex_sdk_expandedview"))
                && posted(n -> titled(n, "Frames afb") && n.extras.get(Notification.EXTRA_PICTURE) != null), 20);
        assertTrue(describe(), allPosted);
        for (String style : new String[] {"asb", "aeb", "afb"}) {
            File dir = new File(app().getFilesDir(), "campaigns/anim-" + style);
            assertTrue(new File(dir, "f0.png").exists());
            assertTrue(new File(dir, "f1.png").exists());
        }
        // Each of the three campaigns fetches f1.png once.
        assertEquals(3, server.requests("/img/f1.png").size());
    }

    /** Frames f0.png and f1.png of 8 pixels for PushNotificationHelper's loops, and a loop payload with that gap between frames. */
    private String loopPayload(String title, int diff) throws Exception {
        // The frames are written under frames/anim, matching camp_id "anim" below framesDir, so
        // the helper reads them without the network.
        File dir = new File(app.getFilesDir(), "frames/anim");
        dir.mkdirs();
        for (int i = 0; i < 2; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "f" + i + ".png"))) {
                out.write(png(Color.GREEN));
            }
        }
        return new JSONObject().put("nh", title).put("camp_id", "anim").put("and", new JSONObject().put("diff", diff).put("loop", 1).put("gap", 0)).toString();
    }

    @Test
    public void pushNotificationHelperLoopsKeepTheirIdAndEndOnTheLastFrame() throws Exception {
        String framesDir = app.getFilesDir() + "/frames/";
        PushNotificationHelper helper = new PushNotificationHelper();
        // A slow loop of 1000 per frame; the wait makes sure its first collapsed frame is up
        // before the second loop starts.
        helper.showCollapsedRule(app, "r-rule", loopPayload("Rule", 1000), framesDir);
        assertTrue(waitFor(() -> posted(n -> showsLayout(n.contentView, "fenranex_sdk_collapsedview")), 20));
        // another loop posts all its frames while the first one waits for its next frame
        helper.showFrameNotification(app, "r-loop", loopPayload("Loop", 100), framesDir);

        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // An idle thread pool with an empty queue means both loops have finished.
        assertTrue(waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 20));
        assertTrue(describe(), posted(n -> showsLayout(n.contentView, "fenranex_sdk_collapsedview")));
        // the frame loop ends on its last frame (Robolectric decodes a file that is not there to 100 pixels)
        assertTrue(describe(), posted(n -> titled(n, "Loop") && n.extras.get(Notification.EXTRA_PICTURE) != null
                && ((Bitmap) n.extras.get(Notification.EXTRA_PICTURE)).getWidth() == 8));
        // Each loop updates one notification id instead of adding one per frame, so there are two
        // in all.
        assertEquals(describe(), 2, notifications().size());
    }
}
