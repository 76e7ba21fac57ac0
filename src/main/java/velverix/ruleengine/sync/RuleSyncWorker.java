/*
 * Runs a rule sync in the background: if the device is registered, it reads the RuleId, RuleAction
 * and Forced extras and passes them to CombinedSync.doCombineGetRequest, unless the action is
 * "deleted". A static flag lets only one worker process an intent at a time; a worker built while
 * another is running does nothing. The sync methods write campaign JSON arrays into
 * CampaignDatabase: syncCampaigns merges with the stored campaigns, while the at-risk and funnel
 * syncs replace their whole tables. Errors are caught per element, so one bad element does not
 * stop the rest.
 */
package velverix.ruleengine.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.EventTracker;
import velverix.analytics.handler.BackgroundScheduler;
import velverix.context.campaign.CampaignDatabase;
import velverix.context.campaign.CampaignDatabase.CampaignTable;
import velverix.context.campaign.CampaignEntry;
import velverix.context.campaign.CampaignRule;
import velverix.context.counthandler.CombinedSync;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.ui.UIEventsHandler;
import velverix.context.utils.VelverixStorage;
import velverix.util.common.constants.EventConstants.EventType;
import velverix.util.common.constants.VotingConstants;

public class RuleSyncWorker extends AsyncTask<Void, Void, Void> {

    Context context = null;
    Intent intent = null;

    /**
     * Shared by all workers: runTask sets it, and the finally block of processRuleIntent resets
     * it.
     */
    private static boolean running = false;
    /**
     * Decided only at construction, from whether another worker was running at that moment; a
     * queued worker's runTask skips processing.
     */
    private boolean queued = false;


    public RuleSyncWorker(Intent intent, Context context) {
        this.context = context;
        this.intent = intent;

        if (running) {
            queued = true;
        }
    }

    protected Void runTask(Void... voids) {

        try {
            if (!running && !queued) {

                running = true;
                processRuleIntent(this.intent);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void processRuleIntent(Intent intent) {
        try {
            // Returning here still runs the finally block, so running is reset.
            if (!Api.isDeviceRegistered(context)) {
                return;
            }



            // Each extra falls back to "" when the intent is null or the extra is missing or
            // empty.
            String ruleId = "";
            if (intent != null) {
                String r = intent.getStringExtra("RuleId");
                if (r != null && !r.isEmpty()) {
                    ruleId = r;
                }
            }

            String ruleAction = "";
            if (intent != null) {
                String r = intent.getStringExtra("RuleAction");
                if (r != null && !r.isEmpty()) {
                    ruleAction = r;
                }
            }

            String forced = "";
            if (intent != null) {
                String r = intent.getStringExtra("Forced");
                if (r != null && !r.isEmpty()) {
                    forced = r;
                }
            }


            // "deleted" in any case skips the request; any other action, including "", sends all
            // three values.
            if (!ruleAction.equalsIgnoreCase("deleted")) {
                CombinedSync.doCombineGetRequest(context, ruleId, ruleAction, forced);
            }

        } catch (Exception e) {
        } finally {
            // Because the reset is in finally, an exception or early return cannot leave the flag
            // set and block later workers.
            running = false;
        }
    }

    /**
     * For each element: skip a "xxxxx" entry already in the feedback table, delete stored copies
     * when "d" is true, skip ids already stored, then evaluate the rule and insert it into the
     * table for its type. After the loop it saves the latest start time, may run the voting
     * manager, and sets up scheduling.
     */
    public void syncCampaigns(String campaignsJson){
        try
        {
            JSONArray ja_data = new JSONArray(campaignsJson);
            if (ja_data != null)
            {
                CampaignDatabase cDb = CampaignDatabase.getInstance(context);
                ContextSdk contextSdk = new ContextSdk(context);
                ContextData contextData = contextSdk.getCurrentContext();

                ArrayList<String> campaignIds = new ArrayList<String>();
                // Starts at -1 as "none seen". The maximum is taken before the skip and delete
                // checks, so skipped elements count too; for "st" values 100, 250 and 180 it saves
                // 250.
                long maxStartTime = -1;

                campaignLoop:
                for (int i = 0; i < ja_data.length(); i++)
                {
                    try
                    {
                        // An element missing "t" or "_id" throws here and is skipped by the outer
                        // per-element catch.
                        JSONObject c = ja_data.getJSONObject(i);

                        String campaignType = c.getString("t");
                        String sid = c.getString("_id");

                        try {
                            if (!sid.equalsIgnoreCase("xxxxx")) {
                                long startTime = c.getLong("st");
                                if (startTime > maxStartTime) {
                                    maxStartTime = startTime;
                                }
                            }
                        }
                        catch (Exception ex) {};


                        // the placeholder campaign is stored only once
                        if (sid.equalsIgnoreCase("xxxxx")) {
                            List<CampaignEntry> feedbackList = cDb.getCampaigns(CampaignTable.EAppFeedbackCmpTbl, 0, "");
                            boolean feedbackStored = false;
                            if (feedbackList != null && feedbackList.size() > 0) {
                                for (CampaignEntry ce : feedbackList) {
                                    try
                                    {
                                        JSONObject json = new JSONObject(ce.getData());
                                        if (json != null && json.getString("_id").equalsIgnoreCase("xxxxx")) {
                                            feedbackStored = true;
                                            break;
                                        }

                                    }
                                    catch (Exception ex) {};
                                }
                            }
                            if (feedbackStored) {
                                continue;
                            }

                        }


                        boolean storeCampaign = true;
                        try {

                            // If "d" is missing, getBoolean throws into the catch below, which
                            // skips both the delete and the duplicate check, so the element goes
                            // on to rule evaluation with storeCampaign still true.
                            List<CampaignEntry> campaignList = cDb.getAllCampaigns();
                            boolean isDeleted = c.getBoolean("d");

                            // Removes every stored entry in any table whose "_id" matches
                            // case-insensitively, then moves to the next element without
                            // inserting.
                            if (isDeleted) {
                                if (campaignList != null && campaignList.size() > 0) {
                                    for (CampaignEntry ce : campaignList) {
                                        try
                                        {
                                            JSONObject json = new JSONObject(ce.getData());
                                            if (json != null && json.getString("_id").equalsIgnoreCase(sid)) {
                                                cDb.deleteCampaign(ce);
                                            }

                                        }
                                        catch (Exception ex) {};
                                    }
                                }
                                continue;
                            }

                            if (campaignList != null && campaignList.size() > 0) {
                                for (CampaignEntry ce : campaignList) {
                                    try
                                    {
                                        JSONObject json = new JSONObject(ce.getData());
                                        if (json != null && json.getString("_id").equalsIgnoreCase(sid)) {
                                            // already stored, skip this campaign
                                            storeCampaign = false;
                                            continue campaignLoop;
                                        }

                                    }
                                    catch (Exception ex) {};
                                }
                            }

                        }
                        catch (Exception ex) {};


                        try {
                            // Result 0 keeps the campaign, -1 drops the element, -2 inserts it
                            // without status 1, and any other value leaves storeCampaign
                            // unchanged. An invalid rule or an exception also leaves it to be
                            // stored.
                            CampaignRule cb = new CampaignRule(c.toString());
                            if (cb != null && cb.isValid()) {
                                int ruleCheck = cb.evaluate(contextData);
                                if (storeCampaign) {
                                    if (ruleCheck == 0) {
                                        storeCampaign = true;
                                    } else if (ruleCheck == -1) {
                                        continue;
                                    }
                                    else if (ruleCheck == -2) {
                                        storeCampaign = false;
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {};


                        // The entry is inserted even when storeCampaign is false; if the type
                        // matches none of the five names, no table name is set on it.
                        CampaignEntry entry = new CampaignEntry();
                        if (storeCampaign) {
                            if (!sid.equalsIgnoreCase("xxxxx")) {
                                // Only ids other than "xxxxx" that are stored with status 1 are
                                // collected and reported with a CmpTypeReceived event.
                                campaignIds.add(sid);

                                EventTracker.trackEvent(EventType.CmpTypeReceived.getValue(), sid, null, context);
                            }

                            entry.setStatus(1);
                        }
                        if (campaignType.equalsIgnoreCase("FEEDBACK"))
                        {
                            entry.setTableName(CampaignTable.EAppFeedbackCmpTbl.toString());
                        }
                        else if (campaignType.equalsIgnoreCase("PUSH"))
                        {
                            entry.setTableName(CampaignTable.EAppPushCmpTbl.toString());
                        }
                        else if (campaignType.equalsIgnoreCase("IN-APP"))
                        {
                            entry.setTableName(CampaignTable.EAppInAppCmpTbl.toString());
                        }
                        else if (campaignType.equalsIgnoreCase("RATING"))
                        {
                            entry.setTableName(CampaignTable.EAppRatingCmpTbl.toString());
                        }
                        else if (campaignType.equalsIgnoreCase("SURVEY"))
                        {
                            entry.setTableName(CampaignTable.EAppSurveyCmpTbl.toString());
                        }
                        entry.setData(c.toString());
                        cDb.insertCampaign(entry);
                    }
                    catch (Exception ex) {}
                }


                // Saved only when at least one element other than "xxxxx" had a readable "st".
                if (maxStartTime != -1) {
                    VelverixStorage.saveLong("lastCampaignPullTime", maxStartTime, context);
                }

                // The voting manager runs only when this sync stored at least one new campaign and
                // no campaign is currently visible.
                if (campaignIds != null && campaignIds.size() > 0 && !UIEventsHandler.isCmpgVisible) {
                    try {
                        Api.getInstance().runVotingManager("votingmgr_already_voted", "votingmgr_voting_type", VotingConstants.VotingType.TIME.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Background scheduling is set up here only on API level 19 and below.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    BackgroundScheduler.schedule(context);
                }

                // Runs after every array that parses, even an empty one.
                TimeTickReceiver.setupTimeTickReceiver(context, true);



            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Replaces the whole at-risk table. If campaignsJson does not parse, the exception comes before
     * clearing, so the table is left as it was.
     */
    public void syncAtRiskCampaigns(String campaignsJson){
        try
        {
            JSONArray ja_data = new JSONArray(campaignsJson);
            if (ja_data != null)
            {
                CampaignDatabase cDb = CampaignDatabase.getInstance(context);

                // Clearing happens after parsing succeeds and before any insert, so the table ends
                // up holding only this array's valid elements.
                clearAtRiskCampaigns(cDb);

                for (int i = 0; i < ja_data.length(); i++)
                {
                    try
                    {
                        JSONObject c = ja_data.getJSONObject(i);

                        CampaignEntry entry = new CampaignEntry();

                        // entries without a type are skipped
                        c.getString("t");

                        // Reading "_id" before the insert means an element without it is never
                        // stored.
                        String cmpId = c.getString("_id");
                        entry.setTableName(CampaignTable.EAppAtRiskCmpTbl.toString());

                        entry.setData(c.toString());
                        cDb.insertCampaign(entry);


                        // The event is sent after the insert, so if tracking throws the stored
                        // entry stays.
                        EventTracker.trackEvent(EventType.CmpTypeReceived.getValue(), cmpId, null, context);
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Deletes each entry read from the at-risk table; a failure stops the remaining deletions
     * without any report.
     */
    private void clearAtRiskCampaigns(CampaignDatabase cDb) {
        try {
            List<CampaignEntry> entries = cDb.getCampaigns(CampaignTable.EAppAtRiskCmpTbl, 0, "");
            if (entries != null && entries.size() > 0) {
                for (CampaignEntry ce : entries) {
                    cDb.deleteCampaign(ce);
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Replaces the funnel table the way the at-risk sync does, but needs only "_id", not "t". An
     * array that fails to parse throws before clearing, so the table stays as it was.
     */
    public void syncFunnelCampaigns(String campaignsJson){
        try
        {
            JSONArray ja_data = new JSONArray(campaignsJson);
            if (ja_data != null)
            {
                CampaignDatabase cDb = CampaignDatabase.getInstance(context);

                clearFunnelCampaigns(cDb);

                for (int i = 0; i < ja_data.length(); i++)
                {
                    try
                    {
                        JSONObject c = ja_data.getJSONObject(i);

                        CampaignEntry entry = new CampaignEntry();

                        String cmpId = c.getString("_id");
                        entry.setTableName(CampaignTable.EAppFunnelCmpTbl.toString());

                        entry.setData(c.toString());
                        cDb.insertCampaign(entry);


                        EventTracker.trackEvent(EventType.CmpTypeReceived.getValue(), cmpId, null, context);
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Deletes each entry read from the funnel table; a failure stops the remaining deletions
     * without any report.
     */
    private void clearFunnelCampaigns(CampaignDatabase cDb) {
        try {
            List<CampaignEntry> entries = cDb.getCampaigns(CampaignTable.EAppFunnelCmpTbl, 0, "");
            if (entries != null && entries.size() > 0) {
                for (CampaignEntry ce : entries) {
                    cDb.deleteCampaign(ce);
                }
            }
        }
        catch (Exception ex) {}
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return runTask(voids);
    }
}
