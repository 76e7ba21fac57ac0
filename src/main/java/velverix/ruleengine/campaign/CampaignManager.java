/*
 * Decides which stored campaigns to show and renders them as notifications, in-app views, rating
 * prompts or surveys. start waits briefly for a device id and then launches a rule sync.
 * evaluateRules runs RuleEvaluationTask off the main thread, which filters campaigns by limits,
 * eligibility, push delay and session state and passes the survivors through tryShow to
 * showCampaign. showCampaign preloads assets, updates counters and a per-day history JSON, tracks
 * events and opens the UI. All instances share the static busy flag, the campaign cache read by
 * timer callbacks, and the label-to-Timer map, which the label_isRunning preference mirrors.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AppSessionTracker;
import velverix.analytics.handler.EventTracker;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;
import app.campaign.UserDataStore;
import app.campaign.UsageRecord;
import campaign.sync.CampaignSyncTask;
import velverix.context.rule.Rule;
import velverix.context.ui.FenranexNotifier;
import velverix.context.ui.UIEventsHandler;
import velverix.util.http.HttpRequestHandler;
import velverix.util.settings.SdkConfig;
import velverix.util.settings.SdkEnums;

public class CampaignManager   {

    //======================================================
    //                INSTANCE DATA
    //======================================================

    private Context context = null;
    /**
     * Static, so calling setEnabled on any instance changes the flag for every CampaignManager in
     * the process.
     */
    public static boolean enabled = false;
    public void setEnabled(boolean isEnable){
        enabled  = isEnable;
    }

    public static int         shownCount    = 0;

    //======================================================
    //               GLOBAL CACHE FOR CAMPAIGNS
    //======================================================

    private static Map<String,UsageRecord>   campaignCache  = new HashMap<String,UsageRecord>();
    /**
     * Set by evaluateRules before it launches a RuleEvaluationTask and cleared in that task's
     * onPostExecute, so a trigger that arrives while a pass is running is dropped rather than
     * queued.
     */
    private static volatile boolean      busy            = false;
    /**
     * Holds one Timer per campaign label. scheduleTask adds a label only when it is absent and
     * cancelTimer removes it, so at most one delayed show is pending per label.
     */
    private static HashMap<String, Timer> timers          = new HashMap<String, Timer>();

    //========================================================================================================================================================================
    //                                OBJECT LIFECYCLE
    //========================================================================================================================================================================

    public CampaignManager(Context context) {
        // The context is kept for preferences, database access, HTTP helpers and UI calls made by
        // the methods and the inner task below.
        this.context = context;
    }

    //========================================================================================================================================================================
    //                                INITIALIZATION
    //========================================================================================================================================================================

    public void start () {
        runWhenDeviceReady();
    }

    /**
     * Gating is a single check, not a loop: the rule sync starts now when a device id exists, and
     * otherwise once after a fixed wait.
     */
    public void runWhenDeviceReady() {
        try {
            //check when device id is generated then start...
            String deviceId = Api.getDeviceId(context);
            // An absent or empty device id gets one 2000 ms grace period, and the timer then
            // launches the sync task without checking the id again.
            if(deviceId == null || deviceId.length() <= 0) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        launchRuleTask();
                    }
                }, 2000);
            }else{
                launchRuleTask();
            }
        }catch(Exception e){}
    }

    /**
     * Builds an Intent with empty RuleId and RuleAction and Forced set to the string "true", then
     * hands it to RuleSyncTask. Any exception is swallowed, so start never throws.
     */
    private void launchRuleTask(){
        try {
            Intent i = new Intent();
            i.putExtra("RuleId","");
            i.putExtra("RuleAction","");
            i.putExtra("Forced","true");
            CampaignSyncTask ruleTasks  = new CampaignSyncTask(i,context);

            // From API 11 a plain execute() runs tasks one at a time on a shared serial executor,
            // so the thread pool is named to keep this task from waiting behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ruleTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                ruleTasks.execute();
            }
        }catch(Exception e){}
    }


    //========================================================================================================================================================================
    //                                SHUTDOWN / DESTROY
    //========================================================================================================================================================================

    public void release() {
    }

    //========================================================================================================================================================================
    //                                CAMPAIGN STATE CHECKS
    //========================================================================================================================================================================

    private boolean isBlocked(){
        // Any exception here counts as not blocked, letting the in-app campaign through.
        try {
            //=======================================================================
            //   CAMPAIGN CANNOT BE SHOWN, IF:
            //   1: A CAMPAIGN IS CURRENTLY SHOWN. PREVENT OVERLAPS...
            //   2: THE SESSION IS NOT ACTIVE OR A CAMPAIGN WAS ALREADY SHOWN IN IT
            //=======================================================================
            if(UIEventsHandler.isCmpgVisible){
                return true;
            }else if(!AppSessionTracker.sessionActive || AppSessionTracker.inAppCampaignsShown>0){
                return true;
            }else {
                return false;
            }
        }catch (Exception e){
            return false;
        }
    }

    private boolean isAnalyticsEnabled(){
        return AppSessionTracker.sessionActive;
    }

    /**
     * Compares case-insensitively with AppSessionTracker.lastPushCampaign, which showCampaign sets to
     * the name of the last push it showed. With no cached value the result is false.
     */
    private boolean isCurrentCampaign(String ruleId){
        boolean isCurrentCampaign = false;
        try{
            if(AppSessionTracker.lastPushCampaign !=null && AppSessionTracker.lastPushCampaign.length()>0) {
                if (AppSessionTracker.lastPushCampaign.equalsIgnoreCase(ruleId)) {
                    isCurrentCampaign = true;
                }
            }else isCurrentCampaign=false;
        }catch(Exception e){}
        return isCurrentCampaign;
    }

    private boolean hasNoCurrentCampaign(){
        boolean isCurrentCampaign = false;
        try {
            if (AppSessionTracker.lastPushCampaign == null || AppSessionTracker.lastPushCampaign.length() <= 0) {
                isCurrentCampaign = false;
            }
        }catch(Exception e){}
        return isCurrentCampaign;
    }

    //========================================================================================================================================================================
    //                                QUERY AND EVALUATE ALL RULES
    //========================================================================================================================================================================

    public synchronized void evaluateRules(String trigger) {
        try {
            // The busy check and set let only one evaluation pass run at a time. A second call
            // while a pass is in progress returns without doing anything.
            if (busy == false) {
                busy = true;
                RuleEvaluationTask task = new RuleEvaluationTask(trigger);

                // Same executor choice as launchRuleTask, so a pass runs in parallel with the sync
                // task instead of queueing behind it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }catch(Exception e){
        }
    }

    //=======================================================================================
    //  HELPER TO LOAD BITMAP
    //=======================================================================================
    private Bitmap loadBitmap (String url) {
        try {
            Bitmap bitmap = null;
            if (url != null && url.length() > 0) {
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    url = SdkConfig.baseUrl + url;
                }
                try {
                    HttpRequestHandler httpHandler = new HttpRequestHandler(context);
                    bitmap = httpHandler.loadBitmap(url);

                } catch (Exception e) {
                }
            }
            return bitmap;

        } catch (Exception e) {
        }
        return null;
    }

    //========================================================================================================================================================================
    //                                ASYNC RULE EVALUATOR HELPER CLASS
    //========================================================================================================================================================================

    class RuleEvaluationTask extends AsyncTask<Void, Void, Void> {

        private String  triggerType = "";
        public RuleEvaluationTask(String trigger){
            triggerType = trigger;
        }

        protected void onPreExecute() {
            return;
        }

        /**
         * Every exception is caught here, so the task always completes normally and onPostExecute
         * runs to clear busy.
         */
        protected Void doInBackground(Void... params) {
            try {
                evaluateForTrigger(triggerType);
            } catch (Exception e) {
            }
            return null;
        }

        public void evaluateForTrigger (String trigger) {
            // LOAD CAMPAIGN  DATA
            try {

                boolean hasUserConditions       = false;
                boolean hasEventConditions      = false;
                boolean hasAudienceConditions   = false;
                boolean hasScheduleConditions   = false;

                ContextSdk sdkContext = new ContextSdk(context);
                ContextData data = sdkContext.getCurrentContext();

                // The trigger selects which condition groups are consulted for normal campaigns.
                // Each listed trigger enables the user, schedule and audience groups, and only
                // EVENTS also enables event conditions. A trigger that matches none leaves all
                // four false, so no normal campaign can get a scenario in that pass.
                if(SdkEnums.TriggerType.ApiEventType.LOCATION.toString().equals(trigger)) {
                    hasAudienceConditions = true;
                    hasUserConditions = true;
                    hasScheduleConditions = true;
                }else if(SdkEnums.TriggerType.ApiEventType.TIME.toString().equals(trigger)){
                    hasScheduleConditions = true;
                    hasUserConditions = true;
                    hasAudienceConditions = true;
                }else if(SdkEnums.TriggerType.ApiEventType.INTEREST.toString().equals(trigger)){
                    hasUserConditions = true;
                    hasScheduleConditions = true;
                    hasAudienceConditions = true;
                }else if(SdkEnums.TriggerType.ApiEventType.EVENTS.toString().equals(trigger)){
                    hasEventConditions = true;
                    hasUserConditions = true;
                    hasScheduleConditions = true;
                    hasAudienceConditions = true;
                }else if(SdkEnums.TriggerType.ApiEventType.VARIABLES.toString().equals(trigger)) {
                    hasUserConditions = true;
                    hasScheduleConditions = true;
                    hasAudienceConditions = true;
                }

                UserDataStore db=UserDataStore.getInstance(context);
                //========================================================
                // LOAD THE CAMPAIGN HISTORY
                //========================================================
                List<UsageRecord> history = db.queryTable(UserDataStore.TableName.ECampaignHistoryTbl, 0, "");
                // The history is a JSON object keyed by local-midnight timestamps in milliseconds,
                // each holding that day's show count. It is threaded through every tryShow call so
                // shouldShow sees shows made earlier in this same pass, and it is written back at
                // the end.
                JSONObject eventsHistory = null;
                if (history != null && history.size()>0) {
                    String config = history.get(0).getPackageName();
                    if (config != null && config.length() > 0) {
                        try{
                            eventsHistory = new JSONObject(config);
                        }catch(Exception e){}
                    }
                }
                else {
                    // On the first pass no history row exists, so an empty one is inserted.
                    // eventsHistory stays null until showCampaign creates the object on its first
                    // show, and the rewrite at the end then finds a row to update.
                    UsageRecord zeroth = new UsageRecord();
                    zeroth.setName(UserDataStore.TableName.ECampaignHistoryTbl.toString());
                    zeroth.setPackageName("");
                    db.insert(zeroth);
                }

                //========================================================
                // LOAD ALL DATA INTO IN-MEMORY  LIST
                //========================================================
                List<UsageRecord> pushList     = db.queryTable(UserDataStore.TableName.EAppPushCmpTbl, 0, "");
                // pushList is used only for its size, in the push-ticket decision below.
                List<UsageRecord> atRiskList   = db.queryTable(UserDataStore.TableName.EAppAtRiskCmpTbl, 0, "");
                List<UsageRecord> funnelList   = db.queryTable(UserDataStore.TableName.EAppFunnelCmpTbl, 0, "");
                List<UsageRecord> normalList   = db.getPendingCampaigns();
                UsageRecord pushTicket = null;
                Boolean keepAlive = false;

                //========================================================
                // FIRST, CHECK FOR ANY PRIORITY CAMPAIGN - ATRISK
                //========================================================
                if(atRiskList != null && atRiskList.size() > 0) {

                    // At-risk campaigns are offered first, before any rule records the current
                    // context. They go straight to tryShow without the trigger, push-delay or
                    // session-block filters applied to the main list.
                    for (UsageRecord camp : atRiskList) {
                        String config = camp.getPackageName();
                        Rule rule = new Rule(config);
                        eventsHistory = tryShow(rule, camp, data, eventsHistory, true);
                    }
                }

                //========================================================
                // FIRST, CHECK FOR ANY PRIORITY CAMPAIGN - FUNNEL
                //========================================================
                if(funnelList != null && funnelList.size() > 0) {

                    // Funnel campaigns follow the same path, so both priority lists may show
                    // something before any normal campaign is considered, and their history
                    // updates count against the limits below.
                    for (UsageRecord camp : funnelList) {
                        String config = camp.getPackageName();
                        Rule rule = new Rule(config);
                        eventsHistory = tryShow(rule, camp, data, eventsHistory, true);
                    }
                }

                //========================================================
                //    RECORD EVENTS FOR ALL CAMPAIGNS
                //========================================================
                for (UsageRecord camp:normalList) {
                    // Every rule records the current context and its raw config is saved back
                    // first. Eligibility checks in the next loop and in later passes then see the
                    // updated state even when nothing is shown.
                    String config = camp.getPackageName();
                    Rule rule = new Rule(config);
                    rule.recordEvent(data);
                    camp.setPackageName(rule.getRawConfig().toString());
                    db.update(camp);
                }

                //========================================================
                //  ITERATE THROUGH ALL EVENTS/CAMPAIGNS AT ONCE
                //========================================================
                for (UsageRecord camp:normalList) {
                    String      config  = camp.getPackageName();
                    Rule        rule    = new Rule(config);
                    // shouldShow receives the stored shown count and the day history, and
                    // isEligible tests the context data. Both must pass before the type-specific
                    // gates.
                    boolean     limit   = rule.shouldShow(rule.getType(), context, camp.getUsedCount(), eventsHistory);
                    boolean     match   = rule.isEligible(data, context);

                    if(limit && match) {
                        if(rule.getType().equalsIgnoreCase("PUSH")){
                            //Calculate delay time
                            long delay = getCampaignExpirationTime(rule, camp);

                            long lastShown = camp.getLastUsed();
                            long now = System.currentTimeMillis();
                            boolean expired = false;
                            // A lastShown of zero or less means the push was never shown, which
                            // always counts as expired, whatever the delay.
                            if(lastShown <= 0) expired = true;
                            else{//has delay
                                if((now-lastShown) >= delay) expired = true;
                                else if((now-lastShown) < delay) expired = false;
                            }

                            if(expired==false) continue;

                        }else{//NORMAL IN-APPS
                            // Non-push campaigns need an active session and must not be blocked,
                            // meaning no campaign is visible and none has been shown this session.
                            boolean analyticsEnabled = isAnalyticsEnabled();
                            boolean blocked = isBlocked();
                            if(!(analyticsEnabled && !blocked)) continue;
                        }
                        // Label and timestamp come from the database record rather than the config
                        // JSON, so the rule carries the stored values into the checks that follow.
                        rule.setLabel(camp.getExtra());
                        rule.setTimestamp(camp.getTimestamp());
                        boolean scheduleMatch   = false;
                        boolean audienceMatch   = false;
                        boolean userMatch       = false;
                        boolean eventMatch      = false;

                        // Only groups enabled by the trigger are queried, and a disabled group
                        // counts as no match.
                        if(hasUserConditions)       userMatch       = rule.hasUserConditions();
                        if(hasEventConditions)      eventMatch      = rule.hasEventConditions();
                        if(hasAudienceConditions)   audienceMatch   = rule.hasAudienceConditions();
                        if(hasScheduleConditions)   scheduleMatch   = rule.hasScheduleConditions();

                        boolean hasScenario = false;
                        // A campaign qualifies when at least one enabled group reports conditions
                        // and the rule has not expired. For example, under a TIME trigger a rule
                        // with only event conditions does not qualify.
                        if ((scheduleMatch || audienceMatch || userMatch || eventMatch) && !rule.isExpired()) {
                            hasScenario = true;
                        }

                        if (hasScenario) {
                            // The ticket logic defers the push that was shown last, matched
                            // through isCurrentCampaign, so other eligible pushes get a turn.
                            // keepAlive records that the last-shown push was seen and parked.
                            if(rule.getType().equalsIgnoreCase("PUSH") && !hasNoCurrentCampaign()) {
                                boolean isCurrentCamp = isCurrentCampaign(rule.getRuleId());
                                // With more than one push campaign stored, the last-shown push is
                                // parked as the ticket instead of being shown now, and the loop
                                // moves on.
                                if (isCurrentCamp && pushList.size() > 1 && pushTicket == null) {
                                    pushTicket = camp;
                                    keepAlive = true;
                                    continue;
                                }
                                if (keepAlive == false && pushTicket == null) {
                                    pushTicket = camp;
                                } else {
                                    if (isCurrentCamp && pushTicket!=null) {
                                        keepAlive = true;
                                        continue;
                                    }
                                    if(pushTicket!=null && keepAlive == false) continue;
                                }
                            }
                            eventsHistory = tryShow(rule, camp, data, eventsHistory, false);
                            // Showing any push clears the ticket. A parked push therefore reaches
                            // the queued step below only when no later push was shown in this
                            // pass.
                            if(rule.getType().equalsIgnoreCase("PUSH")) pushTicket = null;
                        }
                    }
                }

                //========================================================
                //  QUEUED PUSH CAMPAIGN
                //========================================================
                if(pushTicket!=null){
                    // The parked push is rebuilt from its stored config and goes through tryShow's
                    // own checks, without repeating the delay and eligibility tests done in the loop.
                    String config = pushTicket.getPackageName();
                    Rule rule = new Rule(config);
                    eventsHistory = tryShow(rule, pushTicket, data, eventsHistory, false);
                }

                //========================================================
                //  RE-WRITE HISTORY in DATABASE
                //========================================================

                List<UsageRecord> campaigns = db.queryTable(UserDataStore.TableName.ECampaignHistoryTbl, 0, "");
                // The history row is re-queried because it may have been inserted earlier in this
                // pass. When eventsHistory is null the row is still updated, keeping its previous
                // config.
                if(campaigns!=null && campaigns.size()>0){
                    UsageRecord campaignsHistory = campaigns.get(0);
                    if(campaignsHistory!=null && eventsHistory!=null){
                        campaignsHistory.setPackageName(eventsHistory.toString());
                    }
                    db.update(campaignsHistory);
                }

                // Called after every pass that reaches this point, whether or not anything was
                // shown.
                TimeTickReceiver.setupTimeTickReceiver(context, false);
            }
            catch (Exception e) {
            }
        }

        //=======================================================================================
        //   GET DIFF. TIME GLOBAL/LOCAL
        //=======================================================================================
        private long getCampaignExpirationTime(Rule rule, UsageRecord camp){
            // Returns the minimum gap in milliseconds between two shows of a push. An interval of
            // -1 means unset, and any exception gives 0, which lets the push through.
            try {
                long delay = 0;
                boolean isCurrentCamp = isCurrentCampaign(rule.getRuleId());

                // The global gap is read from preferences. The per-rule interval from the config
                // takes precedence over it.
                long dndGlobalDiff = Prefs.getLong("pushGlobalDiffTime", context);//GLOBAL
                long dndTimeDiff = rule.getIntervalMillis();//LOCAL

                // The last-shown push falls back from its own interval to the global gap, then to
                // 300000 ms. Example: interval -1 and global 60000 gives 60000. Any other push
                // uses only its own interval, so -1 gives 0 and no waiting at all.
                if(isCurrentCamp) {
                    if (dndTimeDiff != -1) delay = dndTimeDiff;
                    else if (dndGlobalDiff != -1) delay = dndGlobalDiff;
                    else delay = 5 * 60 * 1000;//5min default delay
                }else{
                    if(dndTimeDiff==-1) delay = 0;
                    else delay = dndTimeDiff;
                }

                return delay;

            }catch(Exception e){
            }
            return 0;
        }

        //=======================================================================================
        //   SHOW A CAMPAIGN IF ITS RULE ALLOWS IT, RETURNS THE UPDATED HISTORY
        //=======================================================================================
        private JSONObject tryShow(Rule rule, UsageRecord camp, ContextData data, JSONObject history, boolean checkEligible) {
            try {
                  // Shared entry point for priority, normal and queued campaigns. It returns the
                  // history unchanged unless showCampaign runs and returns an updated one.
                  // isEligible is checked here only for the priority campaigns: the loop already
                  // checked the others, and a second call would find a completed event sequence
                  // cleared by the first.
                  int shownCount = camp.getUsedCount();
                  boolean canShow = rule.shouldShow(rule.getType(), context, shownCount, history);

                // The activity-level gate from ContextSdk applies to every campaign type, push
                // included.
                if(canShow && ContextSdk.canShowInAppOnActivity()){
                    //show campaign only when schedule and scope is valid
                    String type = rule.getType();
                    JSONObject realData = new JSONObject(camp.getPackageName());
                    // The "data" object is what showCampaign renders. If it is missing,
                    // optJSONObject returns null, toString throws, and the catch below returns the
                    // history unchanged.
                    String campaignData = realData.optJSONObject("data").toString();
                    String label = realData.optString("_id","");
                    // The single "dbo" slot always holds the last record tried here.
                    // showIfNotRunning reads it later when a delayed push timer fires.
                    campaignCache.put("dbo", camp);

                    if(!checkEligible || rule.isEligible(data, context)) {

                        //..................................
                        // check current camp. is running...
                        //..................................
                        boolean isRunning = Prefs.getBoolean(label + "_isRunning", context);
                        // A label with a pending timer, marked by startTimer through the
                        // _isRunning preference, is skipped. This stops a second immediate show
                        // while a delayed one is waiting.
                        if(isRunning) {
                            return history;
                        }else{
                            // The call tracks metrics, does not force the show, completes the
                            // schedule and updates the record, so a show through this path updates
                            // session metrics, the database row and the history.
                            return showCampaign(type, campaignData, label, history, true, false, true, true, camp, context, false);
                        }
                    }
                }else{
                    return history;
                }
            } catch (Exception e) {
            }
            return history;
        }


        @Override
        protected void onPostExecute(Void result) {
            busy = false;
        }
    }

    //========================================================================================================================================================================
    //
    //                                package level utilites
    //
    //========================================================================================================================================================================
    public JSONObject showCampaign(String campType, String data, String campaignName, JSONObject eventsHistory, boolean addTrackMetric, boolean isCampDebug, boolean scheduleComplete, boolean isUpdate, UsageRecord campData, Context context, boolean isAutoQStop){
        // Preloads whatever each campaign type needs and shows the campaign only when every asset
        // loaded, unless isCampDebug forces it. It returns the history with today's count
        // incremented when shown, and unchanged otherwise. addTrackMetric makes non-push types
        // return early when no session is active, isUpdate writes counts to the record, and
        // isAutoQStop tags tracked events as transactional.
        try {
            boolean  loadedAllImages = false, loadedNotifIcon = false, loadedNotifImage = false, loadedFullScreenImage = false, loadedInAppicon = false, loadedExpandInAppBtnicon = false;
            Bitmap   nimg = null, icn= null;
            byte[]   bytesImage = null;
            JSONObject js = null;

            // For push, the "ty" value picks a styled layout. When "ty" is empty, the older keys
            // "ni" and "eni" are used instead.
            if(campType.equalsIgnoreCase("PUSH")){
                try {
                    js = new JSONObject(data);
                    String pushType = "";
                    try{
                        pushType = js.optString("ty");
                        if (pushType != null && pushType.length()>0) {
                            switch (pushType) {
                                case "ssb":
                                    // An empty "sbi" means there is no image to wait for.
                                    // Otherwise the image must decode for the flag to be set. The
                                    // icon is never needed for these two styles.
                                    if (!(js.optString("sbi").length()>0)) loadedNotifImage = true;
                                    else {
                                        nimg = loadBitmap(js.optString("sbi"));
                                        if(nimg!= null) loadedNotifImage = true;
                                    }
                                    loadedNotifIcon = true;
                                    break;
                                case "seb":
                                    if (!(js.optString("sbi").length()>0)) loadedNotifImage = true;
                                    else {
                                        nimg = loadBitmap(js.optString("sbi"));
                                        if(nimg!= null) loadedNotifImage = true;
                                    }
                                    loadedNotifIcon = true;
                                    break;
                                // Asset styles fetch files from the "and" object, either a "zip"
                                // archive or an "imgs" list, into a folder named by "camp_id"
                                // under the campaigns directory.
                                case "asb":
                                case "aeb":
                                case "afb":
                                    JSONObject android = js.optJSONObject("and");
                                    if(android != null && android.length()>0) {
                                        String zipUrl = android.optString("zip");
                                        if(zipUrl != null && zipUrl.length()>0) {
                                            HttpRequestHandler httpHandler = new HttpRequestHandler(context);
                                            try {
                                                // The campaigns directory is created first so the
                                                // download below has somewhere to write, and a
                                                // failure here is only printed.
                                                File campdir = new File(getCampaignsDir(context));
                                                if (!campdir.exists()) campdir.mkdirs();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            //download zip file...
                                            String cachePath = getCampaignsDir(context) + js.optString("camp_id");
                                            String imageUrl = zipUrl;//url to download file
                                            // Both the folder path and the .zip path must resolve
                                            // inside the campaigns directory before the download
                                            // is attempted. If either check fails, nothing is
                                            // fetched.
                                            boolean loaded = isInsideCampaignsDir(context, cachePath)
                                                    && isInsideCampaignsDir(context, cachePath + ".zip")
                                                    && httpHandler.downloadFile(imageUrl, cachePath + ".zip");
                                            if(loaded) {
                                                try {
                                                    // The archive is deleted only when unzip reports
                                                    // success, so a failed extraction leaves the .zip on
                                                    // disk.
                                                    boolean sts = ContextHelper.unzip(cachePath+ ".zip", cachePath);
                                                    if (sts) {
                                                        File tmpfile = new File(cachePath + ".zip");
                                                        if (tmpfile.exists()) tmpfile.delete();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }else{
                                            JSONArray assets = android.optJSONArray("imgs");
                                            if(assets!=null){
                                                HttpRequestHandler httpHandler = new HttpRequestHandler(context);
                                               try {
                                                    File campdir = new File(getCampaignsDir(context)+js.optString("camp_id"));
                                                    // The folder is created only when it resolves inside
                                                    // the campaigns directory. Each asset path is
                                                    // checked again before its download.
                                                    if (!campdir.exists() && isInsideCampaignsDir(context, campdir.getPath())) campdir.mkdirs();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                //download folder of assets
                                                String cachePath = getCampaignsDir(context) + js.optString("camp_id");
                                                try {
                                                    for(int indx=0;indx<assets.length();indx++){
                                                        String asset = assets.getString(indx);
                                                        String imageUrl = asset;//url to download file
                                                        // The extension is kept from the last dot in the
                                                        // URL. A URL without a dot makes substring throw,
                                                        // which ends the loop through the catch below.
                                                        String ext = asset.substring(asset.lastIndexOf("."));
                                                        // Files are renamed by position. Example: the asset
                                                        // at index 2 ending in ".png" is saved as f2.png
                                                        // inside the campaign's folder.
                                                        String assetPath = cachePath + File.separator+"f"+indx+ext;
                                                        if (isInsideCampaignsDir(context, assetPath)) {
                                                            httpHandler.downloadFile(imageUrl, assetPath);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }
                                    // Both flags are set whatever the downloads returned, so asset
                                    // styles never wait on download success before showing.
                                    loadedNotifImage = true;
                                    loadedNotifIcon = true;
                                    break;
                            }
                        } else {
                            //Older Push Message. Normal One notification Layout type applied here...
                            if(!(js.optString("ni").length()>0)) loadedNotifImage = true;
                            else {
                                // Each older-style image is needed only when its key is non-empty.
                                // A failed load of either image keeps the push from showing unless
                                // isCampDebug forces it.
                                nimg = loadBitmap(js.optString("ni"));
                                if(nimg!= null) loadedNotifImage = true;
                            }

                            if(!(js.optString("eni").length()>0)) loadedNotifIcon = true;
                            else {
                                icn = loadBitmap(js.optString("eni"));
                                if(icn != null) loadedNotifIcon = true;
                            }
                        }
                    }catch(Exception e){
                    }
                }catch(Exception e){}

                // The flags are combined only on this path, so a push that is missing an image
                // leaves loadedAllImages false.
                if (loadedNotifImage && loadedNotifIcon) loadedAllImages=true;
            }else if(campType.equalsIgnoreCase("IN-APP")) {
                try {
                    js = new JSONObject(data);
                }catch(Exception e){}

                String type = "";
                try {
                    // A missing or unparsable "mode" leaves type empty, so no image is loaded, and
                    // the show step later matches no in-app layout.
                    type = js.getString("mode");
                }catch(Exception e){}

                if (type.equalsIgnoreCase("Fullscreen")) {
                    try {
                        String url = "";
                        if (js != null) {
                            try {
                                url = js.getString("ni");
                            } catch (Exception e) {
                            }
                        }
                        // Fullscreen has no button icon to load, so that flag is preset, leaving
                        // the fullscreen image as the only requirement.
                        loadedExpandInAppBtnicon=true;
                        //if exist, then only DOWNLOAD...
                        if(!(url!=null && url.length()>0)) loadedFullScreenImage = true;
                        else {
                        if (!(url.startsWith("http"))) {
                            // A relative path (starting with a separator) gets SdkConfig.baseUrl
                            // in front.
                            url = SdkConfig.baseUrl + url;
                        }
                        try {
                            // GIFs are read fully into bytes, not decoded to a Bitmap, and those
                            // bytes go to the fullscreen activity.
                            if (url.contains(".gif")) {
                                URL gif = new URL(url);
                                InputStream is = gif.openStream();
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // Bytes are copied in chunks of up to 65535 until read returns -1
                                // at the end of the stream.
                                byte[] buffer = new byte[65535];
                                int len = 0;
                                while ((len = is.read(buffer)) != -1) {
                                    bos.write(buffer, 0, len);
                                }
                                bos.flush();
                                bytesImage = bos.toByteArray();
                                if (bytesImage != null) loadedFullScreenImage = true;
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                    } catch (Exception e) {
                                    }
                                }
                            } else {//main statics image. - just load
                                HttpRequestHandler httpHandler = new HttpRequestHandler(context);
                                nimg = httpHandler.loadBitmap(url);

                                // A static image counts only if a bitmap came back and the
                                // response code was 200. A 404, for example, keeps the fullscreen
                                // campaign from showing.
                                if (nimg != null && httpHandler.getResponseCode() == 200)
                                    loadedFullScreenImage = true;
                                if (httpHandler.getResponseCode() != 200)
                                    loadedFullScreenImage = false;//WRONG URL
                            }
                        } catch (Exception e) {
                        }
                    }
                    } catch (Exception e) {
                    }
                    // Without an active session, tracked in-app shows stop here, before any
                    // counter or UI change.
                    if(addTrackMetric && (isAnalyticsEnabled()==false)){
                       return eventsHistory;
                    }
                    if(loadedFullScreenImage && loadedExpandInAppBtnicon) loadedAllImages =true;
                }else if (type.equalsIgnoreCase("Mini") || type.equalsIgnoreCase("Header") || type.equalsIgnoreCase("Footer")) {
                    // Mini, Header and Footer need only the "ii" icon, and an empty key means no
                    // wait.
                    if(!(js.optString("ii").length()>0)) loadedInAppicon = true;
                    else {
                        nimg = loadBitmap(js.optString("ii"));
                        if (nimg != null) loadedInAppicon = true;
                    }
                    loadedExpandInAppBtnicon = true;
                }

                // Same session gate for the other in-app modes. A mode that matched no branch also
                // ends here when tracking is on and no session is active.
                if(addTrackMetric && (isAnalyticsEnabled()==false)){
                    return eventsHistory;
                }

                //Count Assets Image Downloaded
                if(loadedInAppicon && loadedExpandInAppBtnicon)
                    loadedAllImages = true;

            }else if(campType.equalsIgnoreCase("RATING")) {
                try {
                    js = new JSONObject(data);
                }catch(Exception e){}

                // Rating images come from "di" and "ai". Each one counts as loaded when its key is
                // empty or its bitmap decodes.
                if(!(js.optString("di").length()>0)) loadedNotifImage = true;
                else {
                    nimg = loadBitmap(js.optString("di"));
                    if(nimg!= null) loadedNotifImage = true;
                }

                if(!(js.optString("ai").length()>0)) loadedNotifIcon = true;
                else {
                    icn = loadBitmap(js.optString("ai"));
                    if(icn != null) loadedNotifIcon = true;
                }

                if(addTrackMetric && (isAnalyticsEnabled()==false)){
                    return eventsHistory;
                }

                if (loadedNotifImage && loadedNotifIcon) loadedAllImages=true;
            }else if(campType.equalsIgnoreCase("SURVEY")) {
                if(addTrackMetric && (isAnalyticsEnabled()==false)){
                    return eventsHistory;
                }
               // Surveys have no assets, so they are always ready once the session gate passes.
               loadedAllImages=true;
            }

            // =============================================================================================================
            //                  SETTER TO TRACK CAMPAIGN METRIC
            // =============================================================================================================
            if (isCampDebug || loadedAllImages) {

                // Session metrics change only when scheduleComplete is true. Timer-fired shows
                // pass false and leave them untouched.
                if (scheduleComplete) {
                    if(campType.equalsIgnoreCase("PUSH")){
                        if(isAnalyticsEnabled()==true){//Shown Push
                            AppSessionTracker.pushCampaignsShown++;
                        }else{//Automated Push
                            AppSessionTracker.automatedPushesShown++;
                        }
                        // The push name stored here is what isCurrentCampaign later compares
                        // against.
                        AppSessionTracker.lastPushCampaign = campaignName;
                    }else{
                        // This increment is what makes isBlocked refuse further in-app campaigns
                        // for the rest of the session.
                        AppSessionTracker.inAppCampaignsShown++;
                    }
                }

                //=======================================================================================
                //                UPDATE THE  TABLE    times count shown...
                //=======================================================================================
                boolean isFirstView=false;
                // The record gets the current time as lastShown and its shown count plus one, and
                // that data drives both the push gap and shouldShow on later passes.
                if (isUpdate) {
                    UserDataStore db = UserDataStore.getInstance(context);
                    campData.setLastUsed(System.currentTimeMillis());
                    campData.setUsedCount(campData.getUsedCount() + 1);
                    if (campType.equalsIgnoreCase("PUSH")) {
                        // For push, firstShown is only a flag that changes from 0 to 1, not a
                        // timestamp.
                        if (campData.getFirstInstall() == 0) campData.setFirstInstall(1);//Flag campaign shown
                    }

                    // A view count of zero or less marks the first view. It enables the received
                    // event once and is then set to 1.
                    if (campData.getLastUpdate() <= 0) {
                        isFirstView = true;
                        campData.setLastUpdate(1);
                    }
                    db.update(campData);
                } else {
                    // Without a table update, every show is treated as a first view for event
                    // purposes.
                    isFirstView = true;
                }

                //=======================================================================================
                //                UPDATE  the  JSON   times count shown...
                //=======================================================================================
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                // The key is today's local midnight in milliseconds. Two shows on the same day
                // both increment the same key, giving a count of 2.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date startDate = calendar.getTime();
                int oldVal = 0;

                if (eventsHistory == null) eventsHistory = new JSONObject();
                try {
                    // A missing key throws and leaves oldVal at 0, so the first show of a day
                    // stores 1.
                    oldVal = eventsHistory.getInt(startDate.getTime() + "");
                } catch (Exception e) {
                }
                try {
                    eventsHistory.put(startDate.getTime() + "", oldVal + 1);
                } catch (Exception e) {
                }

                //received is tracked only on the first view or without table update
                if (isFirstView) {
                    HashMap<String, String> hmap = new HashMap<String, String>();
                    if(isAutoQStop)
                        hmap.put("camp_type","transactional");
                    // The received event is sent only on the first view, or whenever the table is
                    // not updated.
                    EventTracker.trackAsyncWithContext(SdkEnums.CampaignEvents.CampaignEventType.CmpTypeReceived.getTrackingName(), campaignName, hmap , context);
                }

                // ==============================================================================================
                //                           TRACK METHOD FOR - REPORT
                // ==============================================================================================
                HashMap<String, String> hmap = new HashMap<String, String>();
                if(isAutoQStop)
                    hmap.put("camp_type","transactional");
                // A viewed event is sent for every show that gets this far, even if the UI call
                // below does not match any layout.
                EventTracker.trackAsyncWithContext(SdkEnums.CampaignEvents.CampaignEventType.CmpTypeViewed.getTrackingName(), campaignName, hmap , context);


                //=======================================================================================
                //
                //                SHOW THE CAMPAIGN
                //
                //=======================================================================================
                if (campType.equalsIgnoreCase("PUSH")) {

                    // The same "ty" value chooses the notifier method. The asset styles get the
                    // campaigns directory instead of a bitmap, and a "ty" matching no case shows
                    // nothing.
                    FenranexNotifier notify = new FenranexNotifier();
                    String styleType="";
                    if(js!=null) {
                        styleType = js.optString("ty");
                        if (styleType != null && styleType.length() > 0) {
                            switch (styleType) {
                                case "ssb":
                                    notify.showCollapsedView(context, campaignName, data, nimg);
                                    break;
                                case "seb":
                                    notify.showExpandedView(context, campaignName, data, nimg);
                                    break;
                                case "asb":
                                    notify.playCollapsedFrames(context, campaignName, data, getCampaignsDir(context));
                                    break;
                                case "aeb":
                                    notify.playExpandedFrames(context, campaignName, data, getCampaignsDir(context));
                                    break;
                                case "afb":
                                    notify.showFrameSequence(context, campaignName, data,getCampaignsDir(context));
                                    break;
                            }
                        } else {
                            // Without "ty", the older layout gets the "ni" image and the "eni"
                            // icon loaded earlier, either of which may be null when isCampDebug
                            // forced the show.
                            notify.showImageNotification(context, campaignName, data, nimg, icn);
                        }
                    }

                } else if (campType.equalsIgnoreCase("IN-APP")) {
                    String type="";
                    try {
                        JSONObject camps = new JSONObject(data);
                        type = camps.getString("mode");
                    }catch(Exception e){}

                    // The mode is parsed again from the raw data because js may be null if the
                    // earlier parse failed.
                    if (type.equalsIgnoreCase("Fullscreen")) {
                        System.out.println("live : fullscreen : ");
                        ContextHelper.showFullViewActivity(context, campaignName,data,nimg,icn, bytesImage);
                    }else if(type.equalsIgnoreCase("Mini") || type.equalsIgnoreCase("Header") || type.equalsIgnoreCase("Footer")) {
                        ContextHelper.showInAppView(context, type, campaignName,data,nimg,icn);
                    }
                }else if(campType.equalsIgnoreCase("RATING")) {
                    //detect the type of rendering ui, judged by 'starRatingText'
                    if(hasStarRatings(data)) {
                        // Only data with a starRatingText array opens the rating view. Otherwise
                        // no view opens, although the counters and events above were already
                        // recorded.
                        ContextHelper.showRatingView(context, campaignName, data, nimg, icn);
                    }
                }else if(campType.equalsIgnoreCase("SURVEY")) {
                    // Surveys get only the raw data and no images.
                    ContextHelper.showSurveyView(context, campaignName, data);
                }

            }//loadedAllImages
        }catch(Exception e){}
        // Any exception returns the history as it stood, including an increment made before the
        // failure.
        return eventsHistory;
    }

    //==========================================
    //            UTILITIES
    //==========================================

    private boolean hasStarRatings(String data){
        // Custom variables are replaced before parsing, so the array check runs on the final text.
        // Any parse failure answers false.
        boolean hasStarRatings=false;
        try{
            String val = ContextHelper.replaceCustomVariables(data, context);
            JSONObject dto = new JSONObject(val);
            JSONArray array = dto.optJSONArray("starRatingText");
            if(array!=null) return true;
        }catch (Exception e){}
        return hasStarRatings;
    }

    /**
     * Returns the app files directory plus "campaigns" with a trailing separator, so a camp_id can
     * be appended directly. It returns an empty string if the files directory cannot be read.
     */
    private  static String   getCampaignsDir(Context context) {
        String   outpath = "";
        try {
            outpath = (context.getFilesDir() + File.separator + "campaigns" + File.separator);
        } catch(Exception e) {
        }
        return outpath;
    }

    /**
     * Both paths are made canonical before comparing, which resolves ".." segments and links.
     * Example: a camp_id of "../x" resolves outside the campaigns directory and returns false. An
     * IOException also returns false.
     */
    private static boolean isInsideCampaignsDir(Context context, String path) {
        try {
            String base = new File(getCampaignsDir(context)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling folder whose name starts with "campaigns"
            // from passing the prefix test.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //=============================================
    //
    //     GENERIC TIMER FOR PUSH MESSAGE
    //
    //=============================================
    public static void startTimer(String label, long delay, Context context, String data, String type) {

        // Any earlier timer for the label is cancelled first, so restarting replaces the pending
        // show instead of adding a second one.
        cancelTimer(label, context);

        try {

            // The due time in absolute milliseconds is stored so the pending show can be
            // identified across restarts of this process.
            long execution = System.currentTimeMillis() + delay;

            // Setting _isRunning makes tryShow skip this label until the timer fires or is
            // cancelled.
            Prefs.putBoolean(label + "_isRunning", true, context);
            Prefs.putLong(label + "_timerExecution", execution, context);

            scheduleTask(label, data, type, delay, context);

        }catch(Exception e){}
    }


    //=============================================
    //
    //              TIMER UTILITIES
    //
    //=============================================
    public static synchronized void scheduleTask(final String label, final String data, final String type, final long delay, final Context context){

        // Cancelling again makes this method usable without startTimer. When startTimer already
        // cancelled, nothing is found, and _isRunning keeps the true value just written.
        cancelTimer(label, context);

                try {
                    Timer timer = new Timer();
                    // The timer is registered in the map before scheduling, so cancelTimer can
                    // stop it by label until it fires.
                    if (!timers.containsKey(label)) {
                        timers.put(label, timer);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                showIfNotRunning(label, context, data, type);
                            }
                        }, delay);
                    }


                }catch(Exception e){
                }
    }

    /**
     * Cancels and forgets the label's timer and clears its _isRunning flag. With no timer
     * registered, it leaves the preference untouched.
     */
    public static synchronized void cancelTimer(String label, Context context) {

        try {
        Timer tm = timers.get(label);
        if (tm != null) {
            tm.cancel();
            timers.remove(label);
            Prefs.putBoolean(label + "_isRunning", false, context);
        }
        }catch(Exception e){}
    }

    /**
     * Runs on the Timer thread when the delay ends. It shows the campaign at most once per label,
     * because nothing in this class clears the _campData flag.
     */
    public static void showIfNotRunning(String label, Context context, String data, String type){

        // Removing the fired timer from the map also clears _isRunning through cancelTimer.
        cancelTimer(label, context);

       // The flag is set before showing, so a second timer for the same label finds it and does
       // nothing.
       boolean campRead = Prefs.getBoolean(label + "_campData", context);
        try {
        if(campRead==false && ContextSdk.canShowInAppOnActivity()) {
                Prefs.putBoolean(label + "_campData", true, context);
                // The record comes from the single "dbo" slot, meaning whichever campaign tryShow
                // handled most recently, not necessarily the one for this label.
                UsageRecord camp = campaignCache.get("dbo");
            CampaignManager manager = new CampaignManager(context);
                // The call passes null history, no metric tracking, no forcing, no schedule
                // completion and no table update. Every show through this path therefore sends a
                // received event, and session metrics and the database row stay unchanged.
                manager.showCampaign(type,data, label, null, false, false, false, false, camp, context, false);
                // The flag is cleared again after the show so later evaluation passes do not skip
                // this label.
                Prefs.putBoolean(label + "_isRunning", false, context);
          }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
