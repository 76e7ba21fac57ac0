/*
 * Fetches campaign rules and stores received campaigns in UserDataStore tables, one table per
 * kind. doInBackground runs only while a static flag shows no other sync is running. It calls
 * requestRuleSync, which reads the RuleId, RuleAction and Forced extras from the Intent and passes
 * them to CombinedSync.doCombineGetRequest unless the action is "deleted". processCampaigns parses
 * a JSON array of campaigns, removes or skips ones already stored, filters by who-rules against
 * the current context and inserts each new one into a table chosen by its "t" type. It then saves
 * the newest "st" timestamp and announces the received ids. processAtRiskCampaigns and
 * processFunnelCampaigns instead empty their own table and insert every entry they are given.
 */
package campaign.sync;

import app.campaign.CampaignRule;
import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.device.PrefsStore;
import app.fenranex.model.CampaignType;
import app.fenranex.model.UserAttribute;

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
import velverix.analytics.handler.PackageChangeReceiver;
import velverix.context.counthandler.CombinedSync;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.ui.UIEventsHandler;

public class CampaignSyncTask extends AsyncTask<Void, Void, Void> {
    Context context = null;
    Intent intent = null;

    /**
     * This is static, so every instance shares it. doInBackground sets it and requestRuleSync
     * clears it when it ends, whether or not it fetched.
     */
    private static boolean running = false;
    /**
     * Set when another task was running at construction time. Such a task never syncs, even if the
     * other task finishes before this one executes.
     */
    private boolean skipRun = false;

    public CampaignSyncTask(Intent intent, Context context) {
        this.context = context;
        this.intent = intent;

        if (running) {
            this.skipRun = true;
        }
    }

    /**
     * Deletes each row the query returns. A null or empty result does nothing, and an exception
     * partway through leaves the remaining rows in place.
     */
    private void deleteAtRiskCampaigns(UserDataStore us) {
        try {
            List<UsageRecord> atRiskCampaigns = us.queryTable(UserDataStore.TableName.EAppAtRiskCmpTbl,0, "");
            if (atRiskCampaigns != null) {
                if (atRiskCampaigns.size() > 0) {
                    for (UsageRecord at : atRiskCampaigns) {
                        us.delete(at);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as deleteAtRiskCampaigns, applied to the funnel table.
     */
    private void deleteFunnelCampaigns(UserDataStore us) {
        try {
            List<UsageRecord> funnelCampaigns = us.queryTable(UserDataStore.TableName.EAppFunnelCmpTbl,0, "");
            if (funnelCampaigns != null) {
                if (funnelCampaigns.size() > 0) {
                    for (UsageRecord at : funnelCampaigns) {
                        us.delete(at);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The flag set here is cleared only in requestRuleSync's finally block, which this
            // call always reaches.
            if (!running && !skipRun) {
                running = true; // we start the campaign thread

                this.requestRuleSync(this.intent);
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * This method is public. A direct call also clears the running flag when it ends, including on
     * the early return for an unregistered device.
     */
    public void requestRuleSync(Intent intent) {
        try {
            boolean registered = Api.isDeviceRegistered(context);

            if (!registered) return;

            // A null Intent, or a missing or empty extra, leaves the value as "", so the request
            // can go out with all three fields empty.
            String id = "";
            if (intent != null) {
                String idTemp = intent.getStringExtra("RuleId");
                if (idTemp != null && !idTemp.isEmpty()) {
                    id = idTemp;
                }
            }

            String act = "";
            if (intent != null) {
                String actTemp = intent.getStringExtra("RuleAction");
                if (actTemp != null && !actTemp.isEmpty()) {
                    act = actTemp;
                }
            }

            String forced = "";
            if (intent != null) {
                String forcedTemp = intent.getStringExtra("Forced");
                if (forcedTemp != null && !forcedTemp.isEmpty()) {
                    forced = forcedTemp;
                }
            }

            // The comparison ignores case, so "Deleted" also skips the request.
            if (!act.equalsIgnoreCase("deleted")) { // rule deleted
                CombinedSync.doCombineGetRequest(context, id, act, forced);
            }
        } catch (Exception re) {
        } finally {
            // Clearing the flag on every way out lets the next task start a sync.
            running = false;
        }

    }

    public void processCampaigns(String campaignList) {
        try {
            JSONArray campaigns = new JSONArray(campaignList);
            UserDataStore us = UserDataStore.getInstance(context);
            ContextData data = new ContextSdk(context).getCurrentContext();

            ArrayList<String> campaignIds = new ArrayList<String>();
            // Stays -1 when no campaign carries a numeric st, so the saved pull time is left
            // unchanged. For example, st values 100 and 250 save 250.
            long highest = -1;

            for (int icamp = 0; icamp < campaigns.length(); icamp++) {
                try {
                    String cmpid = "", type = "";
                    long campTimestamp = 0;

                    JSONObject jsonCampaign = campaigns.getJSONObject(icamp);
                    type = jsonCampaign.getString("t");
                    cmpid = jsonCampaign.getString("_id");

                    try {
                        //ignore feedback trigger
                        if (cmpid.equalsIgnoreCase("xxxxx") == false) {
                            // getLong throws on a missing or non-numeric st; that leaves
                            // campTimestamp at 0 and does not change highest.
                            campTimestamp = jsonCampaign.getLong("st");
                            if (campTimestamp > highest)
                                highest = campTimestamp;
                        }
                    } catch (Exception c) {
                        //not a timestamp
                    }

                    //skip the feedback trigger if it is already stored
                    boolean feedbackStored = false;
                    // Only stored feedback rows are scanned, by parsing the JSON kept in
                    // packageName. Rows that fail to parse are passed over, and a failing query
                    // skips this campaign through the continue below.
                    try {
                        if (cmpid.equalsIgnoreCase("xxxxx") == true) {
                            List<UsageRecord> entries = us.queryTable(UserDataStore.TableName.EAppFeedbackCmpTbl,0, "");
                            if (entries != null) {
                                if (entries.size() > 0) {
                                    for (UsageRecord at : entries) {
                                        try {
                                            JSONObject obj = new JSONObject(at.getPackageName());
                                            String cid = obj.getString("_id");

                                            if (cid.equalsIgnoreCase("xxxxx")) { //feedback trigger is already there
                                                feedbackStored = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        continue;
                    }

                    if (feedbackStored) {
                        continue;
                    }

                    boolean alreadyStored = false;
                    try {
                        List<UsageRecord> campaignsInDb = us.getPendingCampaigns();
                        // If "d" is missing, getBoolean throws and the catch leaves alreadyStored
                        // false. The campaign is then inserted without the duplicate check.
                        boolean deleteCampaign = jsonCampaign.getBoolean("d");

                        // Removes every pending row whose stored "_id" matches, ignoring case. A
                        // delete request is never inserted itself.
                        if (deleteCampaign) {
                            //delete campaign request
                            //delete all the campaigns with id found in packageName
                            if (campaignsInDb != null) {
                                if (campaignsInDb.size() > 0) {
                                    for (UsageRecord at : campaignsInDb) {
                                        try {
                                            JSONObject obj = new JSONObject(at.getPackageName());
                                            String cid = obj.getString("_id");

                                            if (cid.equalsIgnoreCase(cmpid) == true) {
                                                us.delete(at);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                            continue;
                        } else {
                            //look for a stored campaign with the same id
                            if (campaignsInDb != null)
                                if (campaignsInDb.size() > 0) {
                                    for (UsageRecord at : campaignsInDb) {
                                        try {
                                            JSONObject obj = new JSONObject(at.getPackageName());
                                            String cid = obj.getString("_id");

                                            if (cid.equalsIgnoreCase(cmpid) == true) { // campaign already there, don't add
                                                alreadyStored = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                        }
                    } catch (Exception e) {
                    }

                    if (alreadyStored) {
                        continue;
                    }

                    // if who rules are not defined then show the campaign to every one
                    boolean firstInstall = true;
                    // A match of 0 keeps firstInstall true, -1 drops the campaign and -2 clears
                    // firstInstall. Any other value, or an exception from CampaignRule, keeps it
                    // true.
                    try {
                        CampaignRule cpr = new CampaignRule(jsonCampaign.toString());
                        if (cpr.hasWhoRules()) {
                            int match = cpr.countMatchingWho(data);
                            if (match == 0) {
                                firstInstall = true;
                            } else {
                                if (match == -1) { // don't need to process further
                                    continue;
                                } else
                                if (match == -2) { // should process further
                                    firstInstall = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    UsageRecord record = new UsageRecord();

                    // Only first-install campaigns are collected and tracked as received, with the
                    // feedback trigger excluded; for other campaigns the flag is not set.
                    if (firstInstall) {
                        if (!cmpid.equalsIgnoreCase("xxxxx")) {

                            campaignIds.add(cmpid);
                            //send analytics for this campaign id
                            EventTracker.trackAsyncWithContext(CampaignType.CmpTypeReceived.getEventName(), cmpid, null, context);
                        }
                        record.setFirstInstall(1);
                    }

                    // Types are matched ignoring case. A type outside these five leaves the name
                    // unset, and the record is still inserted.
                    if (type.equalsIgnoreCase("FEEDBACK")) {
                        record.setName(UserDataStore.TableName.EAppFeedbackCmpTbl.toString());
                    } else if (type.equalsIgnoreCase("PUSH")) {
                        record.setName(UserDataStore.TableName.EAppPushCmpTbl.toString());
                    } else if (type.equalsIgnoreCase("IN-APP")) {
                        record.setName(UserDataStore.TableName.EAppInAppCmpTbl.toString());
                    } else if (type.equalsIgnoreCase("RATING")) {
                        record.setName(UserDataStore.TableName.EAppRatingCmpTbl.toString());
                    } else if (type.equalsIgnoreCase("SURVEY")) {
                        record.setName(UserDataStore.TableName.EAppSurveyCmpTbl.toString());
                    }

                    record.setPackageName(jsonCampaign.toString());
                    us.insert(record);

                } catch (Exception ce) {
                }
            }

            // The newest st across the batch is saved, not the time of this call.
            if (highest != -1) {
                PrefsStore.saveLong("lastCampaignPullTime", highest, context);
            }

            // The event fires only when at least one campaign id was collected and no campaign is
            // shown on screen.
            if (campaignIds.size() > 0) {
                if (!UIEventsHandler.isCmpgVisible) {
                    try {
                        Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", UserAttribute.TIME.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs only on API level 19 (KitKat) or lower.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                PackageChangeReceiver.checkFeedback(context);
            }

            // Reached whenever the list parses and the store opens, even for an empty array.
            TimeTickReceiver.setupTimeTickReceiver(context, true);

        } catch (Exception e) {
        }
    }

    /**
     * Replaces the at-risk table's contents. A campaignList that is not a JSON array throws before
     * the delete, so the old rows survive. Each entry needs both "t" and "_id" or it is skipped.
     * No duplicate check or who-rule check is applied.
     */
    public void processAtRiskCampaigns(String campaignList) {
        try {
            JSONArray campaigns = new JSONArray(campaignList);
            UserDataStore us = UserDataStore.getInstance(context);

            deleteAtRiskCampaigns(us);

            for (int icamp = 0; icamp < campaigns.length(); icamp++) {
                try {
                    String cmpid = "", type = "";
                    JSONObject jsonCampaign = campaigns.getJSONObject(icamp);
                    type = jsonCampaign.getString("t");
                    cmpid = jsonCampaign.getString("_id");

                    UsageRecord record = new UsageRecord();

                    record.setName(UserDataStore.TableName.EAppAtRiskCmpTbl.toString());
                    record.setPackageName(jsonCampaign.toString());
                    us.insert(record);
                    EventTracker.trackAsyncWithContext(CampaignType.CmpTypeReceived.getEventName(), cmpid, null, context);
                } catch (Exception ce) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works like processAtRiskCampaigns, but on the funnel table and with only "_id" required per
     * entry.
     */
    public void processFunnelCampaigns(String campaignList) {
        try {
            JSONArray campaigns = new JSONArray(campaignList);
            UserDataStore us = UserDataStore.getInstance(context);

            deleteFunnelCampaigns(us);

            for (int icamp = 0; icamp < campaigns.length(); icamp++) {
                try {
                    String cmpid = "";
                    JSONObject jsonCampaign = campaigns.getJSONObject(icamp);
                    cmpid = jsonCampaign.getString("_id");

                    UsageRecord record = new UsageRecord();

                    record.setName(UserDataStore.TableName.EAppFunnelCmpTbl.toString());
                    record.setPackageName(jsonCampaign.toString());
                    us.insert(record);
                    EventTracker.trackAsyncWithContext(CampaignType.CmpTypeReceived.getEventName(), cmpid, null, context);
                } catch (Exception ce) {
                }
            }
        } catch (Exception e) {
        }
    }

}
