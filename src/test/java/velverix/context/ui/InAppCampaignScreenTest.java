/*
 * Checks that IN-APP, RATING and SURVEY campaigns synced from the test server start the
 * UIEventsHandler screen, and that its views and buttons behave. Covered are fullscreen images and
 * GIFs, mini, header and footer bars, star ratings and paged surveys, along with link clicks,
 * closing, and answers posted to /i/V1/campaigns/bulkResponse. Each test builds campaigns with the
 * CampaignApp helpers and hands them to the server, then starts the app. awaitActivity catches the
 * Intent the SDK fires, and screen() builds the activity from it. setUp registers the images
 * before any start so the SDK's downloads find them.
 */
package velverix.context.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.app;
import static velverix.ruleengine.campaign.CampaignApp.awaitActivity;
import static velverix.ruleengine.campaign.CampaignApp.campaign;
import static velverix.ruleengine.campaign.CampaignApp.evaluated;
import static velverix.ruleengine.campaign.CampaignApp.idle;
import static velverix.ruleengine.campaign.CampaignApp.list;
import static velverix.ruleengine.campaign.CampaignApp.nextActivity;
import static velverix.ruleengine.campaign.CampaignApp.png;
import static velverix.ruleengine.campaign.CampaignApp.sent;
import static velverix.ruleengine.campaign.CampaignApp.start;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velverix.appicesdk.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.fenranex.model.ApiType;
import app.fenranex.model.CampaignType;
import app.fenranex.model.HttpMethod;
import campaign.sync.BulkResponseTask;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;

/** IN-APP, RATING and SURVEY campaigns open the campaign screen; its buttons open links, close it and send the answers. */
public class InAppCampaignScreenTest extends SdkTestCase {
    /** A 1x1 GIF, as a fullscreen campaign's animation on the server. */
    private static final byte[] GIF = new BigInteger("474946383961010001008000000000" + "00ffffff21f90401000000002c00000000010001000002024401003b", 16).toByteArray();

    @Before
    public void setUp() throws Exception {
        // Only sale.png and sale.gif are served; lost.gif is left out on purpose for the
        // missing-GIF test.
        server.putFile("/img/sale.png", png(Color.RED));
        server.putFile("/img/sale.gif", GIF);
    }

    /** The campaign screen the SDK started, as the system creates it. */
    private static UIEventsHandler screen(Intent started) {
        // Checks the target first, so an Intent for another activity fails here with a clear
        // message instead of building the wrong screen.
        assertEquals(UIEventsHandler.class.getName(), started.getComponent().getClassName());
        // Robolectric records started activities but does not launch them; building from the
        // captured Intent runs create, start and resume with the campaign's extras.
        return Robolectric.buildActivity(UIEventsHandler.class, started).setup().get();
    }

    private static JSONObject fullscreen(String id, String image) throws Exception {
        // nh becomes the header title, at the action button's text and aurl the link it opens, as
        // the assertions below check; ni is the image path on the server.
        return campaign(id, "IN-APP", new JSONObject().put("mode", "Fullscreen").put("nh", "Big sale").put("nd", "All week")
                .put("ni", image).put("aurl", "https://shop.example/sale").put("at", "Shop now").put("sa", true));
    }

    @Test
    public void aFullscreenCampaignShowsItsImageAndItsButtonOpensTheLink() throws Exception {
        server.giveCampaigns(list(fullscreen("c-full", "/img/sale.png")));
        start();
        UIEventsHandler screen = screen(awaitActivity());
        // isCmpgVisible is a static flag that reads true while the campaign screen is up.
        assertTrue(UIEventsHandler.isCmpgVisible);
        assertEquals("Big sale", ((TextView) screen.findViewById(R.id.headerTitle)).getText().toString());
        // With the PNG, the static image view shows and the GIF view is gone; the GIF test checks
        // the reverse.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.expandedImg).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.expandedGif).getVisibility());
        Button action = screen.findViewById(R.id.actionButton);
        assertEquals("Shop now", action.getText().toString());

        // The click opens the link and finishes the screen; the next started activity is the
        // ACTION_VIEW Intent for aurl.
        action.performClick();
        Intent link = awaitActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/sale", link.getDataString());
        assertTrue(screen.isFinishing());
        // The click is reported asynchronously as a Campaign_Clicked event with the campaign id,
        // hence the wait.
        assertTrue(waitFor(() -> sent(server, "Campaign_Clicked", "c-full"), 20));
    }

    @Test
    public void aFullscreenCampaignPlaysItsGifAndClosingItSendsDeleted() throws Exception {
        server.giveCampaigns(list(fullscreen("c-gif", "/img/sale.gif")));
        start();
        UIEventsHandler screen = screen(awaitActivity());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.expandedGif).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.expandedImg).getVisibility());

        // Closing finishes the screen and is reported as Campaign_Deleted.
        screen.findViewById(R.id.cancelButton).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(waitFor(() -> sent(server, "Campaign_Deleted", "c-gif"), 20));
    }

    @Test
    public void aFullscreenCampaignWhoseGifTheServerLacksIsNotShown() throws Exception {
        server.giveCampaigns(list(fullscreen("c-lost", "/img/lost.gif")));
        start();
        // Waits until the SDK has asked for the GIF the server lacks and evaluation is idle, so
        // the null check below is not made too early.
        assertTrue(waitFor(() -> !server.requests("/img/lost.gif").isEmpty(), 20) && idle());
        assertNull(nextActivity());
    }

    @Test
    public void aCampaignIsNotShownOverAnotherApp() throws Exception {
        // The only running task's top activity belongs to another package, so the SDK sees the app
        // as not in front.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
        server.giveCampaigns(list(fullscreen("c-away", "/img/sale.png")));
        start();
        // The campaign is still stored and evaluated, but its image is never fetched and no screen
        // starts.
        assertTrue(evaluated("c-away"));
        assertTrue(server.requests("/img/sale.png").isEmpty());
        assertNull(nextActivity());
    }

    @Test
    public void miniHeaderAndFooterScreensShowTheirBarWhichOpensTheLinkOrCloses() throws Exception {
        // Two days ahead, 2*24*60*60*1000 = 172800000 ms, with each window lasting 60000 ms; the
        // sync's own pass stays outside the window, so each screen below comes from forceCampaign.
        long later = System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000L;
        JSONArray bars = new JSONArray();
        for (String mode : new String[] {"Mini", "Header", "Footer"}) {
            bars.put(campaign("c-" + mode, "IN-APP", new JSONObject().put("mode", mode).put("nd", mode + " offer")
                    .put("aurl", "https://shop.example/" + mode)).put("sd", later).put("ed", later + 60000));
        }
        server.giveCampaigns(bars);
        start();
        // c-Footer is the last of the three, so its evaluation means the list has been handled.
        assertTrue(evaluated("c-Footer"));

        for (String mode : new String[] {"Mini", "Header", "Footer"}) {
            // Forcing opens the campaign outside its date window.
            ContextSdk.forceCampaign(app(), "c-" + mode);
            UIEventsHandler screen = screen(awaitActivity());
            assertEquals(mode + " offer", ((TextView) screen.findViewById(R.id.headerTitle)).getText().toString());
            // A footer bar closes when its root layout is tapped and reports Campaign_Deleted;
            // mini and header bars open their link when the info layout is tapped.
            if (mode.equals("Footer")) {
                screen.findViewById(R.id.rootlayout).performClick();
                assertTrue(waitFor(() -> sent(server, "Campaign_Deleted", "c-Footer"), 20));
            } else {
                screen.findViewById(R.id.infolayout).performClick();
                assertEquals("https://shop.example/" + mode, awaitActivity().getDataString());
            }
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aRatingCampaignSendsTheChosenStarsToTheServer() throws Exception {
        JSONArray texts = new JSONArray();
        // Ten texts are sent although starCount is 5; the screen shows five stars.
        for (String text : new String[] {"Bad", "Poor", "Okay", "Good", "Great", "6", "7", "8", "9", "10"}) {
            texts.put(text);
        }
        // no background colour: the screen keeps its own
        server.giveCampaigns(list(campaign("c-rate", "RATING", new JSONObject().put("starRatingText", texts)
                .put("q", "How do you like the app?").put("starCount", "5").put("starClr", "#ff9800")
                .put("m", "Thanks!").put("at", "Rate").put("sbtnClr", "#2196f3").put("sbtnTxt", "Send"))));
        start();
        UIEventsHandler screen = screen(awaitActivity());
        assertEquals("How do you like the app?", ((TextView) screen.findViewById(R.id.headerTitle)).getText().toString());
        // With starCount "5", button4 is visible and button5 is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button4).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.button5).getVisibility());

        // button3 shows the third text, "Okay".
        screen.findViewById(R.id.button3).performClick();
        assertEquals("Okay", ((TextView) screen.findViewById(R.id.headerRateTxt)).getText().toString());
        // the last star shown is the fifth
        screen.findViewById(R.id.button10).performClick();
        assertEquals("Great", ((TextView) screen.findViewById(R.id.headerRateTxt)).getText().toString());
        Button send = screen.findViewById(R.id.actionButton);
        assertEquals("Send", send.getText().toString());
        send.performClick();
        // Sending shows the campaign's m text as a toast.
        assertEquals("Thanks!", ShadowToast.getTextOfLatestToast());

        assertTrue(waitFor(() -> !server.requests("/i/V1/campaigns/bulkResponse").isEmpty(), 20));
        // The answer is read from args.data[0] of the first bulk response body.
        JSONObject answer = server.requests("/i/V1/campaigns/bulkResponse").get(0).values().getJSONObject("args").getJSONArray("data").getJSONObject(0);
        assertEquals("c-rate", answer.getString("campid"));
        // A rating's single answer has the numeric qid 1000 and, as a string, the value of the
        // star chosen last.
        assertEquals(1000, answer.getJSONArray("response").getJSONObject(0).getInt("qid"));
        assertEquals("5", answer.getJSONArray("response").getJSONObject(0).getString("value"));
    }

    @Test
    public void anAnswerOfAnUnregisteredDeviceIsKeptAsTheCallItWouldHaveBeen() throws Exception {
        // Runs the task on the thread pool and blocks on get() until it ends; the SDK is never
        // started, so the device is unregistered.
        new BulkResponseTask(app(), new ArrayList<String>(List.of("c-rate")), CampaignType.CmpTypeRating, "4")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        // The unsent call is kept in ECachedApiCallsTbl. In the returned UsageRecord,
        // getFirstInstall holds the HTTP method, getLastUsed the API type and getPackageName the
        // JSON body, as the assertions show.
        UsageRecord kept = UserDataStore.getInstance(app()).queryTable(UserDataStore.TableName.ECachedApiCallsTbl, 0L, "").get(0);
        // a JSON body, to be posted
        assertEquals(HttpMethod.POST_UrlType.getValue(), kept.getFirstInstall());
        assertEquals(ApiType.CMP_REPORTAPI.getValue(), kept.getLastUsed());
        assertEquals("c-rate", new JSONObject(kept.getPackageName()).getJSONObject("args").getJSONArray("data").getJSONObject(0).getString("campid"));
    }

    @Test
    public void aSurveyPagesThroughItsQuestionsAndSendsTheAnswers() throws Exception {
        // A radio question with the options Yes and No, followed by a free-text question whose st
        // is its hint.
        JSONArray questions = new JSONArray()
                .put(new JSONObject().put("qt", "Do you like it?").put("t", "radiobuttonchoice").put("oo", false).put("st", "")
                        .put("qo", new JSONArray().put(new JSONObject().put("ot", "Yes")).put(new JSONObject().put("ot", "No"))))
                .put(new JSONObject().put("qt", "What would you change?").put("t", "textinput").put("oo", true).put("st", "Your answer")
                        .put("qo", new JSONArray()));
        // no background colour: the screen keeps its own
        server.giveCampaigns(list(campaign("c-survey", "SURVEY", new JSONObject().put("q", questions).put("nt", "Next").put("st", "Send")
                .put("txclr", "#000000").put("bobgclr", "#cccccc").put("isSurvey", true))));
        start();
        UIEventsHandler screen = screen(awaitActivity());
        ViewPager pager = screen.findViewById(R.id.questionPager);
        Button next = screen.findViewById(R.id.nextButton);
        Button send = screen.findViewById(R.id.actionButton);
        // One page per question, and the send button is hidden until the last page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, send.getVisibility());

        View first = pager.getChildAt(0);
        assertEquals("Do you like it?", ((TextView) first.findViewById(R.id.headerTitle)).getText().toString());
        ((RadioGroup) first.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        // Next moves to page 1, the last one, so next is hidden and send appears.
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        ((EditText) pager.getChildAt(1).findViewById(R.id.editText)).setText("Fewer ads");

        send.performClick();
        assertTrue(waitFor(() -> !server.requests("/i/V1/campaigns/bulkResponse").isEmpty(), 20));
        JSONObject answer = server.requests("/i/V1/campaigns/bulkResponse").get(0).values().getJSONObject("args").getJSONArray("data").getJSONObject(0);
        assertEquals("c-survey", answer.getString("campid"));
        JSONArray response = answer.getJSONArray("response");
        // Answers come in question order, and a survey's qid is the question text rather than a
        // number.
        assertEquals("No", response.getJSONObject(0).getString("value"));
        assertEquals("Do you like it?", response.getJSONObject(0).getString("qid"));
        assertEquals("Fewer ads", response.getJSONObject(1).getString("value"));
        assertEquals("What would you change?", response.getJSONObject(1).getString("qid"));
    }
}
