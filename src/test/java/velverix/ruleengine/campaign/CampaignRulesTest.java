/*
 * Robolectric tests of how server campaigns are filtered and shown. Each test builds campaign
 * JSON, hands it to the fake `server`, and calls `start()`. Some tests then trigger evaluation
 * through time ticks, custom variables or tagged events. Visible results are counted as posted
 * notifications by title. Progress that is hidden is read from the stored campaign record, the
 * events table, preferences or scheduled alarms. Most checks wait on `waitFor` and then on
 * `idle()`, so a later assertion of "nothing shown" runs only after the SDK has finished its work.
 */
package velverix.ruleengine.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.app;
import static velverix.ruleengine.campaign.CampaignApp.campaign;
import static velverix.ruleengine.campaign.CampaignApp.evaluated;
import static velverix.ruleengine.campaign.CampaignApp.idle;
import static velverix.ruleengine.campaign.CampaignApp.list;
import static velverix.ruleengine.campaign.CampaignApp.notifications;
import static velverix.ruleengine.campaign.CampaignApp.notificationsTitled;
import static velverix.ruleengine.campaign.CampaignApp.start;
import static velverix.ruleengine.campaign.CampaignApp.storedAndIdle;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rule.Rule;

/** Campaigns the server sends are evaluated on each trigger and shown when their rules allow. */
public class CampaignRulesTest extends SdkTestCase {
    /**
     * A PUSH campaign titled `title`; `campaign` adds the rest, including the "fre" object later
     * tests edit.
     */
    private static JSONObject push(String id, String title) throws Exception {
        return campaign(id, "PUSH", new JSONObject().put("nh", title).put("nd", "Text of " + title));
    }

    @Test
    public void aPushWithAShortIntervalIsShownAgainOnEachTimeTick() throws Exception {
        JSONObject tick = push("c-tick", "Tick");
        // One "ss" unit gives a one-second interval, which the test expects back as a 1000 ms
        // repeating alarm.
        tick.getJSONObject("fre").put("interval", 1).put("iUnit", "ss");
        // a push without an interval does not set the tick's
        server.giveCampaigns(list(tick, push("c-plain", "Plain")));
        start();
        assertTrue(waitFor(() -> notificationsTitled("Tick") == 1, 20));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Finds the repeating alarm aimed at TimeTickReceiver, among any others the SDK keeps.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(scheduled -> new ComponentName(app(), TimeTickReceiver.class)
                .equals(shadowOf(scheduled.operation).getSavedIntent().getComponent())).findFirst().orElse(null);
        assertNotNull(alarm);
        assertEquals(1000L, alarm.interval);
        Intent tickIntent = shadowOf(alarm.operation).getSavedIntent();

        assertTrue(idle());
        // Waits a little over the one-second interval, so the tick that follows falls after it and
        // the push is due again.
        Thread.sleep(1100);
        new TimeTickReceiver().onReceive(app(), tickIntent);
        assertTrue(waitFor(() -> notificationsTitled("Tick") == 2, 20));
    }

    @Test
    public void aPushForAUserWithACustomVariableIsShownWhenTheVariableIsSet() throws Exception {
        JSONObject gold = push("c-gold", "Gold");
        // Shown only when the custom variable "tier" equals "gold".
        gold.put("aud", new JSONObject().put("who", new JSONArray().put(new JSONObject()
                .put("category", "Custom Vars").put("operand", "tier").put("operator", "eq").put("value", "gold"))));
        JSONObject recent = push("c-recent", "Recent");
        // Shown only when "fs", read as epoch seconds, lies within the last 10 minutes.
        recent.put("aud", new JSONObject().put("who", new JSONArray().put(new JSONObject()
                .put("category", "Custom Vars").put("operand", "fs").put("operator", "minutes").put("value", 10))));
        server.giveCampaigns(list(gold, recent));
        start();
        assertTrue(storedAndIdle("c-gold"));

        // A non-matching value: once the SDK is idle, no "Gold" notification may exist.
        ContextSdk.setCustomVariable("tier", "silver", app());
        assertTrue(idle());
        assertEquals(0, notificationsTitled("Gold"));

        ContextSdk.setCustomVariable("tier", "gold", app());
        assertTrue(waitFor(() -> notificationsTitled("Gold") == 1, 20));
        // "Recent" has stayed hidden because "fs" has not been set yet.
        assertEquals(0, notificationsTitled("Recent"));
        assertTrue(idle());

        // a time in seconds within the last 10 minutes, set as a Long
        ContextSdk.setCustomVariable("fs", System.currentTimeMillis() / 1000, app());
        assertTrue(waitFor(() -> notificationsTitled("Recent") == 1, 20));
    }

    /**
     * An event condition on `event`. In these tests, "h" is met when the event is tagged, and "hn"
     * shows the push when a follow-up does not come within the `since` time.
     */
    private static JSONObject what(String event, String have) throws Exception {
        return new JSONObject().put("operand", event).put("since", new JSONObject().put("have", have));
    }

    /** A campaign shown on app events only: no schedule, the given event conditions. */
    private static JSONObject onEvents(String id, String title, JSONObject... conditions) throws Exception {
        // Removing the week and day flags leaves the campaign with no schedule, so only its event
        // conditions decide when it shows.
        JSONObject campaign = push(id, title);
        campaign.remove("allweek");
        campaign.remove("allday");
        JSONArray what = new JSONArray();
        for (JSONObject condition : conditions) {
            what.put(condition);
        }
        return campaign.put("aud", new JSONObject().put("what", what));
    }

    @Test
    public void aPushForASequenceOfAppEventsIsShownWhenTheLastEventComes() throws Exception {
        server.giveCampaigns(list(onEvents("c-seq", "Sequence", what("open", "h"), what("buy", "h"))));
        start();
        assertTrue(evaluated("c-seq"));

        ContextSdk.tagEventObj("open", new HashMap<String, Object>(), app());
        // Sequence progress is kept as JSON text in the stored record's package-name field. A
        // "ccount" key there shows the first step was counted.
        assertTrue(waitFor(() -> CampaignApp.stored("c-seq").getPackageName().contains("ccount"), 20));
        assertTrue(idle());
        assertEquals(0, notificationsTitled("Sequence"));
        // The tagged event is also written to the frequent-events table.
        UsageRecord event = UserDataStore.getInstance(app()).queryTable(UserDataStore.TableName.EEventsFrequentTbl, 0L, "").get(0);
        assertEquals("open", event.getData());
        // the first event again does not complete the sequence
        ContextSdk.tagEventObj("open", new HashMap<String, Object>(), app());
        // A repeated first event raises "ccount" to 2 but still does not show the push; the used
        // count stays 0.
        assertTrue(waitFor(() -> CampaignApp.stored("c-seq").getPackageName().contains("\"ccount\":2"), 20));
        assertTrue(idle());
        assertEquals(0, CampaignApp.stored("c-seq").getUsedCount());

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("price", 20);
        ContextSdk.tagEventObj("buy", data, app());
        assertTrue(waitFor(() -> notificationsTitled("Sequence") == 1, 20));
        // After "buy" completes the sequence, the table holds a single row: the "buy" event with
        // its data as JSON extra. The earlier "open" rows are no longer there.
        List<UsageRecord> events = UserDataStore.getInstance(app()).queryTable(UserDataStore.TableName.EEventsFrequentTbl, 0L, "");
        assertEquals(1, events.size());
        assertEquals("buy", events.get(0).getData());
        assertEquals(20, new JSONObject(events.get(0).getExtra()).getInt("price"));
    }

    @Test
    public void aRuleThatRecordedAnEventStillMatchesIt() throws Exception {
        // Checks the Rule class directly, without the SDK running: an event it has recorded must
        // still satisfy its own condition.
        Rule rule = new Rule(onEvents("c-one", "One", what("buy", "h")).toString());
        ContextData data = new ContextData();
        data.setEventData("buy", "{}");
        rule.recordEvent(data);
        assertTrue(rule.isEligible(data, app()));
    }

    @Test
    public void aPushOnAnEventIsNotShownForAValueItExcludes() throws Exception {
        // The condition excludes events whose "color" is in [red, blue].
        JSONObject buy = what("buy", "h").put("segment", new JSONObject().put("check", new JSONObject()
                .put("color", new JSONObject().put("op", "nin").put("v", new JSONArray().put("red").put("blue")))));
        server.giveCampaigns(list(onEvents("c-nin", "Not red", buy)));
        start();
        assertTrue(evaluated("c-nin"));

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("color", "red");
        ContextSdk.tagEventObj("buy", data, app());
        // A red "buy" is counted toward the campaign but not shown. A green one afterwards shows
        // it.
        assertTrue(waitFor(() -> CampaignApp.stored("c-nin").getPackageName().contains("ccount"), 20));
        assertTrue(idle());
        assertEquals(0, CampaignApp.stored("c-nin").getUsedCount());

        data.put("color", "green");
        ContextSdk.tagEventObj("buy", data, app());
        assertTrue(waitFor(() -> notificationsTitled("Not red") == 1, 20));
    }

    @Test
    public void eachCampaignCountsOnlyTheEventsOfItsOwnSequence() throws Exception {
        // Both campaigns watch "open". The single "open" shows c-open and also advances c-seq, so
        // one "buy" then completes c-seq.
        server.giveCampaigns(list(onEvents("c-seq", "Sequence", what("open", "h"), what("buy", "h")),
                onEvents("c-open", "Opened", what("open", "h"))));
        start();
        assertTrue(evaluated("c-open"));

        ContextSdk.tagEventObj("open", new HashMap<String, Object>(), app());
        assertTrue(waitFor(() -> notificationsTitled("Opened") == 1, 20));
        assertTrue(idle());
        ContextSdk.tagEventObj("buy", new HashMap<String, Object>(), app());
        assertTrue(waitFor(() -> notificationsTitled("Sequence") == 1, 20));
    }

    @Test
    public void aPushIsShownWhenAFollowUpEventDoesNotComeInTime() throws Exception {
        // After an "open", the push shows if no "buy" follows within 1 second.
        JSONObject noBuy = what("buy", "hn");
        noBuy.getJSONObject("since").put("time", 1).put("type", "s").put("event", "open");
        server.giveCampaigns(list(onEvents("c-since", "Come back", what("open", "h"), noBuy)));
        start();
        assertTrue(evaluated("c-since"));

        ContextSdk.tagEventObj("open", new HashMap<String, Object>(), app());
        // The running flag is set while the 1-second timer is pending. It is cleared once the push
        // has shown.
        assertTrue(waitFor(() -> Prefs.getBoolean("c-since_isRunning", app()), 20));
        assertTrue(waitFor(() -> notificationsTitled("Come back") == 1, 20));
        assertFalse(Prefs.getBoolean("c-since_isRunning", app()));
    }

    @Test
    public void aSinceTimerThatEndedWhileTheAppWasGoneShowsItsPushOnTheNextEvent() throws Exception {
        JSONObject noBuy = what("buy", "hn");
        noBuy.getJSONObject("since").put("time", 60).put("type", "s").put("event", "open");
        server.giveCampaigns(list(onEvents("c-late", "Late", noBuy)));
        // Simulates a timer the SDK left running, with its execution time one second in the past,
        // as if it ran out while the app was not running.
        Prefs.putBoolean("c-late_isRunning", true, app());
        Prefs.putLong("c-late_timerExecution", System.currentTimeMillis() - 1000, app());
        start();
        assertTrue(evaluated("c-late"));

        // an event the campaign does not name: a "buy" completes its only condition and shows it once more
        ContextSdk.tagEventObj("look", new HashMap<String, Object>(), app());
        assertTrue(waitFor(() -> notificationsTitled("Late") == 1, 20));
        assertFalse(Prefs.getBoolean("c-late_isRunning", app()));
    }

    private static boolean storedIn(UserDataStore.TableName table, int rows) throws Exception {
        return waitFor(() -> UserDataStore.getInstance(app()).queryTable(table, 0L, "").size() == rows, 20);
    }

    @Test
    public void atRiskAndFunnelCampaignsAreShownOnTheNextTrigger() throws Exception {
        // At-risk and funnel campaigns come from their own server lists and are stored in their
        // own tables. They have no schedule and show on every trigger.
        JSONObject atRisk = new JSONObject().put("_id", "c-risk").put("t", "PUSH").put("fre", new JSONObject().put("show", "always"))
                .put("data", new JSONObject().put("nh", "We miss you"));
        JSONObject funnel = new JSONObject().put("_id", "c-funnel").put("t", "PUSH").put("fre", new JSONObject().put("show", "always"))
                .put("data", new JSONObject().put("nh", "Finish your order"));
        server.giveAtRiskCampaigns(list(atRisk));
        server.giveFunnelCampaigns(list(funnel));
        start();
        assertTrue(storedIn(UserDataStore.TableName.EAppAtRiskCmpTbl, 1));
        assertTrue(storedIn(UserDataStore.TableName.EAppFunnelCmpTbl, 1));
        assertTrue(idle());

        // Stored at-risk and funnel campaigns are expected to be shown on the next time tick, not
        // at start.
        new TimeTickReceiver().onReceive(app(), new Intent(app(), TimeTickReceiver.class));
        assertTrue(waitFor(() -> notificationsTitled("We miss you") == 1 && notificationsTitled("Finish your order") == 1, 20));
    }

    @Test
    public void onlyPushesInsideTheirDateWindowDaysAndHoursAreShown() throws Exception {
        // Five pushes: one ended two days ago, one starts in two days, one is running now, one is
        // limited to another weekday, and one is limited to other hours. Only "Current" may show.
        long day = 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        JSONObject past = push("c-past", "Past").put("sd", now - 3 * day).put("ed", now - 2 * day);
        JSONObject later = push("c-later", "Later").put("sd", now + 2 * day).put("ed", now + 3 * day);
        JSONObject current = push("c-current", "Current").put("sd", now - 2 * day).put("ed", now + 2 * day);
        // Calendar numbers Sunday 1 through Saturday 7. If "days" counts Sunday as 0, `% 7` gives
        // tomorrow: for example, Saturday 7 becomes 0.
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
        JSONObject otherDay = push("c-other-day", "Other day").put("allweek", false).put("days", new JSONArray().put(tomorrow));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        JSONObject otherHours = push("c-other-hours", "Other hours").put("allday", false)
                .put("time", new JSONObject().put("start", (hour + 2) % 24).put("end", (hour + 3) % 24));
        server.giveCampaigns(list(past, later, current, otherDay, otherHours));
        start();

        assertTrue(waitFor(() -> notificationsTitled("Current") == 1, 20));
        assertTrue(idle());
        assertEquals(1, notifications().size());
    }

    @Test
    public void aPushIsNotShownMoreOftenThanItsShowLimitOrItsDailyRangeAllows() throws Exception {
        // "always" with range "lt" 1 over 1 past day; in this test it shows on the first trigger
        // and not on the second tick. "Once" has a show limit of 1, and "Always" has none.
        JSONObject firstToday = push("c-first-today", "First today").put("fre", new JSONObject().put("show", "always")
                .put("interval", 0).put("iUnit", "ss").put("rangeStatus", "lt").put("rangeValue", "1").put("pastDays", "1"));
        JSONObject once = push("c-once", "Once").put("fre", new JSONObject().put("show", "1").put("interval", 0).put("iUnit", "ss"));
        JSONObject always = push("c-always", "Always").put("fre", new JSONObject().put("show", "always").put("interval", 0).put("iUnit", "ss"));
        server.giveCampaigns(list(firstToday, once, always));
        start();
        assertTrue(waitFor(() -> notificationsTitled("First today") == 1 && notificationsTitled("Once") == 1
                && notificationsTitled("Always") == 1, 20));
        assertTrue(idle());

        // A second trigger: only "Always" may show again, while the used count of "Once" stays at
        // 1.
        new TimeTickReceiver().onReceive(app(), new Intent(app(), TimeTickReceiver.class));
        assertTrue(waitFor(() -> notificationsTitled("Always") == 2, 20));
        assertTrue(idle());
        assertEquals(1, notificationsTitled("Once"));
        assertEquals(1, CampaignApp.stored("c-once").getUsedCount());
        assertEquals(1, notificationsTitled("First today"));
    }
}
