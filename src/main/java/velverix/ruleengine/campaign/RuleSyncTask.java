/*
 * Syncs campaigns for a registered device and stores campaign JSON arrays that are passed in as
 * strings. On its background thread the task reads the RuleId, RuleAction and Forced intent extras
 * and hands them to CombinedSync.doCombineGetRequest. A static processing flag keeps a second task
 * from starting that work while one is in progress. applyCampaigns merges regular campaigns into
 * CampaignDatabase: it drops duplicates, applies delete flags and user conditions, tracks received
 * events and records the latest pull time. applyAtRiskCampaigns and applyFunnelCampaigns instead
 * empty their own table and insert the whole new list.
 */
package velverix.ruleengine.campaign;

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
import velverix.context.device.Prefs;
import velverix.context.rule.CampaignDatabase;
import velverix.context.rule.CampaignRecord;
import velverix.context.rule.Rule;
import velverix.context.ui.UIEventsHandler;
import velverix.util.analytics.types.CampaignEventType;
import velverix.util.analytics.types.TriggerType;

public class RuleSyncTask extends AsyncTask<Void, Void, Void> {

    Context context = null;
    Intent intent = null;
    /**
     * Shared by all tasks: run sets it before calling processIntent, and processIntent's finally
     * block clears it.
     */
    private static boolean processing = false;
    /**
     * Set at construction when another task is processing, which makes this task's run do nothing.
     */
    private boolean pending = false;

    public RuleSyncTask(Intent intent, Context context) {
        this.context = context;
        this.intent = intent;
        if (processing) {
            pending = true;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return this.run(params);
    }

    /**
     * Only a task that was built and run while no other task was processing goes on to
     * processIntent; any other task returns without syncing.
     */
    protected Void run(Void... params) {
        try {
            if (processing == false && pending == false) {
                processing = true;
                this.processIntent(intent);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The early return for an unregistered device still passes through finally, so processing is
     * cleared on every path out.
     */
    public void processIntent(Intent intent) {
        try {
            boolean registered = Api.isDeviceRegistered(context);
            if (!registered) {
                return;
            }
            // A null intent, or a missing or empty extra, leaves each of the three values as the
            // empty string.
            String ruleId = "";
            if (intent != null) {
                String ruleIdExtra = intent.getStringExtra("RuleId");
                if (ruleIdExtra != null && !ruleIdExtra.isEmpty()) {
                    ruleId = ruleIdExtra;
                }
            }

            String ruleAction = "";
            if (intent != null) {
                String ruleActionExtra = intent.getStringExtra("RuleAction");
                if (ruleActionExtra != null && !ruleActionExtra.isEmpty()) {
                    ruleAction = ruleActionExtra;
                }
            }

            String forced = "";
            if (intent != null) {
                String forcedExtra = intent.getStringExtra("Forced");
                if (forcedExtra != null && !forcedExtra.isEmpty()) {
                    forced = forcedExtra;
                }
            }

            // Only a "deleted" action, in any letter case, skips the request; an empty action
            // still syncs.
            if (!ruleAction.equalsIgnoreCase("deleted")) {
                CombinedSync.doCombineGetRequest(context, ruleId, ruleAction, forced);
            }
        } catch (Exception e) {
        } finally {
            processing = false;
        }
    }

    /**
     * If campaigns is not a valid JSON array, the outer catch ends the call before anything is
     * stored. Each element is handled in its own try, so one bad campaign is skipped while the
     * rest are still processed.
     */
    public void applyCampaigns(String campaigns) {
        try {
            JSONArray ja = new JSONArray(campaigns);
            if (ja != null) {
                CampaignDatabase db = CampaignDatabase.getInstance(context);
                ContextSdk contextHelper = new ContextSdk(context);
                ContextData lc = contextHelper.getCurrentContext();
                List<String> nonImmediateCampaigns = new ArrayList<String>();
                // Holds the largest "st" among campaigns other than "xxxxx"; for example, st
                // values 100, 250 and 180 leave 250, which is saved after the loop. It stays -1 if
                // no campaign has a readable "st".
                long pullTime = -1;
                campaignLoop:
                for (int k = 0; k < ja.length(); k++) {
                    try {
                        JSONObject jsonCmpgn = ja.getJSONObject(k);
                        String tableName = jsonCmpgn.getString("t");
                        String id = jsonCmpgn.getString("_id");
                        try {
                            if (id.equalsIgnoreCase("xxxxx") == false) {
                                long st = jsonCmpgn.getLong("st");
                                if (st > pullTime) {
                                    pullTime = st;
                                }
                            }
                        } catch (Exception e) {
                        }

                        // A "xxxxx" campaign is dropped entirely, before any delete or condition
                        // check, when the feedback table already holds a record with that _id.
                        if (id.equalsIgnoreCase("xxxxx")) {
                            boolean feedbackFormExists = false;
                            List<CampaignRecord> feedbackCmpgns = db.getCampaigns(CampaignDatabase.CampaignTable.EAppFeedbackCmpTbl, 0, "");
                            if (feedbackCmpgns != null && feedbackCmpgns.size() > 0) {
                                for (CampaignRecord cr : feedbackCmpgns) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(cr.getData());
                                        if (jsonObject != null) {
                                            String crId = jsonObject.getString("_id");
                                            if (crId.equalsIgnoreCase("xxxxx")) {
                                                feedbackFormExists = true;
                                                break;
                                            }
                                        }
                                    } catch (Exception e2) {
                                    }
                                }
                            }
                            if (feedbackFormExists) {
                                continue;
                            }
                        }
                        //check whether existing campaign
                        boolean convertCampaign = true;
                        boolean insertCampaign = true;
                        try {
                            // getBoolean throws when "d" is absent. The catch below then skips
                            // both the delete and the duplicate check, so the campaign goes on to
                            // the condition check and the insert.
                            List<CampaignRecord> campaignRecords = db.getAllCampaigns();
                            boolean deleted = jsonCmpgn.getBoolean("d");
                            // Deletes every stored record whose _id matches, ignoring case, then
                            // moves on without inserting the deleted campaign.
                            if (deleted) {//remove the campaign
                                if (campaignRecords != null && campaignRecords.size() > 0) {
                                    for (CampaignRecord cr : campaignRecords) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(cr.getData());
                                            if (jsonObject != null) {
                                                String crId = jsonObject.getString("_id");
                                                if (crId.equalsIgnoreCase(id)) {
                                                    db.deleteCampaign(cr);
                                                }
                                            }
                                        } catch (Exception e2) {
                                        }
                                    }
                                }
                                continue;
                            }

                            // A campaign already stored under the same _id, ignoring case, is
                            // skipped with no insert and no received event.
                            if (campaignRecords != null && campaignRecords.size() > 0) {
                                for (CampaignRecord cr : campaignRecords) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(cr.getData());
                                        if (jsonObject != null) {
                                            String crId = jsonObject.getString("_id");
                                            if (crId.equalsIgnoreCase(id)) {
                                                convertCampaign = false;
                                                insertCampaign = false;
                                                // already stored: skip this campaign
                                                continue campaignLoop;
                                            }
                                        }
                                    } catch (Exception e2) {
                                    }
                                }
                            }
                        } catch (Exception e1) {
                        }
                        // User condition results: 0 inserts and converts, -1 drops the campaign,
                        // and -2 inserts without converting. Any other value, a rule with no user
                        // conditions, or a failure building the rule keeps both flags true.
                        try {
                            Rule rule = new Rule(jsonCmpgn.toString());
                            if (rule != null && rule.hasUserConditions()) {
                                int result = rule.getUserConditionResult(lc);
                                if (insertCampaign == false) {
                                } else if (result == 0) {
                                    convertCampaign = true;
                                    insertCampaign = true;
                                } else if (result == -1) {
                                    continue;
                                } else if (result == -2) {
                                    convertCampaign = false;
                                    insertCampaign = true;
                                }
                            }
                        } catch (Exception e3) {
                        }
                        // Converting sets status 1 and, for ids other than "xxxxx", tracks a
                        // received event and counts the id. Unconverted campaigns are stored
                        // without a status being set.
                        CampaignRecord cr = new CampaignRecord();
                        if (convertCampaign) {
                            if (id.equalsIgnoreCase("xxxxx") == false) {
                                nonImmediateCampaigns.add(id);
                                EventTracker.trackAsyncWithContext(CampaignEventType.EventType.CmpTypeReceived.getValue(), id, null, context);
                            }
                            cr.setStatus(1);
                        }
                        // Maps the "t" type to a table, ignoring case; a type outside these five
                        // leaves the table name unset when the record is inserted.
                        if (tableName.equalsIgnoreCase("FEEDBACK")) {
                            cr.setTableName(CampaignDatabase.CampaignTable.EAppFeedbackCmpTbl.toString());
                        } else if (tableName.equalsIgnoreCase("PUSH")) {
                            cr.setTableName(CampaignDatabase.CampaignTable.EAppPushCmpTbl.toString());
                        } else if (tableName.equalsIgnoreCase("IN-APP")) {
                            cr.setTableName(CampaignDatabase.CampaignTable.EAppInAppCmpTbl.toString());
                        } else if (tableName.equalsIgnoreCase("RATING")) {
                            cr.setTableName(CampaignDatabase.CampaignTable.EAppRatingCmpTbl.toString());
                        } else if (tableName.equalsIgnoreCase("SURVEY")) {
                            cr.setTableName(CampaignDatabase.CampaignTable.EAppSurveyCmpTbl.toString());
                        }

                        cr.setData(jsonCmpgn.toString());
                        db.insertCampaign(cr);
                    } catch (Exception e) {
                    }
                }
                if (pullTime != -1) {
                    Prefs.putLong("lastCampaignPullTime", pullTime, context);
                }

                // Tracks one event for the whole batch, and only when at least one id was counted
                // above and UIEventsHandler.isCmpgVisible is false.
                if (nonImmediateCampaigns != null && nonImmediateCampaigns.size() > 0) {
                    if (UIEventsHandler.isCmpgVisible == false) {
                        try {
                            Api.getInstance().trackEvent("votingmgr_already_voted", "votingmgr_voting_type", TriggerType.ApiEventType.TIME.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // After any parsed array, even an empty one, feedback handling runs on API 19 and
                // below, and the time tick receiver is set up.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    PackageChangeReceiver.showFeedbackForm(context);
                }
                TimeTickReceiver.setupTimeTickReceiver(context, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the at-risk table. The array is parsed first, so invalid JSON leaves the old
     * records in place; then the table is emptied and every element is stored there, whatever its
     * "t" value.
     */
    public void applyAtRiskCampaigns(String campaigns) {
        try {
            JSONArray ja = new JSONArray(campaigns);
            if (ja != null) {
                CampaignDatabase db = CampaignDatabase.getInstance(context);
                clearAtRiskCampaigns(db);

                for (int k = 0; k < ja.length(); k++) {
                    try {
                        JSONObject jsonCmpgn = ja.getJSONObject(k);
                        CampaignRecord cr = new CampaignRecord();
                        // getString throws when "t" or "_id" is missing, which skips just that
                        // element with no insert and no event.
                        String tableName = jsonCmpgn.getString("t");
                        String id = jsonCmpgn.getString("_id");
                        cr.setTableName(CampaignDatabase.CampaignTable.EAppAtRiskCmpTbl.toString());
                        cr.setData(jsonCmpgn.toString());
                        db.insertCampaign(cr);
                        EventTracker.trackAsyncWithContext(CampaignEventType.EventType.CmpTypeReceived.getValue(), id, null, context);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every record in the at-risk table. A failure part way stops the deletes and is
     * ignored, so later inserts land beside whatever records remain.
     */
    private void clearAtRiskCampaigns(CampaignDatabase db) {
        try {
            List<CampaignRecord> ar = db.getCampaigns(CampaignDatabase.CampaignTable.EAppAtRiskCmpTbl, 0, "");
            if (ar != null && ar.size() > 0) {
                for (CampaignRecord cr : ar) {
                    db.deleteCampaign(cr);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same replace-all scheme as applyAtRiskCampaigns for the funnel table, except that
     * only "_id" is required; an element without it is skipped.
     */
    public void applyFunnelCampaigns(String campaigns) {
        try {
            JSONArray ja = new JSONArray(campaigns);
            if (ja != null) {
                CampaignDatabase db = CampaignDatabase.getInstance(context);
                clearFunnelCampaigns(db);

                for (int k = 0; k < ja.length(); k++) {
                    try {
                        JSONObject jsonCmpgn = ja.getJSONObject(k);
                        CampaignRecord cr = new CampaignRecord();
                        String id = jsonCmpgn.getString("_id");
                        cr.setTableName(CampaignDatabase.CampaignTable.EAppFunnelCmpTbl.toString());
                        cr.setData(jsonCmpgn.toString());
                        db.insertCampaign(cr);
                        EventTracker.trackAsyncWithContext(CampaignEventType.EventType.CmpTypeReceived.getValue(), id, null, context);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empties the funnel table the same way clearAtRiskCampaigns empties the at-risk one.
     */
    private void clearFunnelCampaigns(CampaignDatabase db) {
        try {
            List<CampaignRecord> ar = db.getCampaigns(CampaignDatabase.CampaignTable.EAppFunnelCmpTbl, 0, "");
            if (ar != null && ar.size() > 0) {
                for (CampaignRecord cr : ar) {
                    db.deleteCampaign(cr);
                }
            }
        } catch (Exception e) {
        }
    }
}
