package velverix.context.counthandler;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import campaign.sync.CampaignSyncTask;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.DeviceInfo;
import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;
import velverix.context.ui.appInbox.InboxWorker;
import velverix.util.http.HttpRequestHandler;
import velverix.util.settings.SdkConfig;

/**
 * The combined sync with the server: a PUT of the device's user data (user info, custom
 * variables, push token) to {baseUrl}/i/V1/combinePut and a GET of what the server holds for the
 * device (campaigns, at-risk and funnel campaigns, inbox, settings) from {baseUrl}/i/V1/combineGet.
 * Both need a registered device and go as a JSON POST, or as a query GET when
 * SdkConfig.useJsonRequests is off. The calls without a rule run on their own thread; the rule
 * form is called from the campaign sync task's background thread and runs there.
 */
public class CombinedSync {

    /** Settings the SDK reads from its preferences, stored as the server sends them. */
    private static final String[] SETTINGS = {"videoSessionRecordState", "videoSessionRecordQuality",
            "videoSessionRecordHover", "videoSessionKeyboardShow", "pushGlobalDiffTime",
            "competingAppLastRecv", "profileAttributionInfo", "lastHeartBeatEpoch"};

    /** One PUT at a time, so the last one sent carries the newest values. */
    private static final Object putLock = new Object();

    public static void doCombinePutRequest(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (putLock) {
                    try {
                        if (!Api.isDeviceRegistered(context)) return;

                        JSONObject values = new JSONObject();
                        String userInfo = Prefs.getString("cacheUserInfoDataSet", context);
                        values.put("userinfo", userInfo.length() > 0 ? new JSONObject(userInfo) : new JSONObject());

                        JSONObject variables = new JSONObject();
                        SharedPreferences sp = context.getSharedPreferences("AnalyticsCustomData", 0);
                        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                            variables.put(entry.getKey(), entry.getValue());
                        }
                        values.put("variables", variables);
                        values.put("fcmid", Prefs.getString("lastFCMRegisterId", context));

                        send(context, "combinePut", values);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    public static void doCombineGetRequest(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doCombineGetRequest(context, "", "", "");
            }
        }).start();
    }

    /**
     * The GET asked for one rule: ruleAction as the campaign sync got it, forced "true" or "".
     * Forced asks for every campaign; otherwise the server sends those changed since the newest
     * start time stored (lastCampaignPullTime). A rule id asks for that campaign only. One GET is
     * handled at a time, so two answers do not store the same campaign twice.
     */
    public static synchronized void doCombineGetRequest(Context context, String ruleId, String ruleAction, String forced) {
        try {
            if (!Api.isDeviceRegistered(context)) return;

            JSONObject values = new JSONObject();
            values.put("rule_id", ruleId);
            values.put("rule_action", ruleAction);
            values.put("forced", forced);
            values.put("last_pull_time", Prefs.getLong("lastCampaignPullTime", context));
            values.put("last_transactional_pull_time", Prefs.getLong("lastTransactionalPullTime", context));

            String answer = send(context, "combineGet", values);
            if (answer == null || answer.trim().length() <= 2) return;
            JSONObject json = new JSONObject(answer);

            // Each part is handled only when the server sends it.
            CampaignSyncTask task = new CampaignSyncTask(null, context);
            if (json.has("campaigns")) task.processCampaigns(json.getJSONArray("campaigns").toString());
            if (json.has("atrisk")) task.processAtRiskCampaigns(json.getJSONArray("atrisk").toString());
            if (json.has("funnel")) task.processFunnelCampaigns(json.getJSONArray("funnel").toString());

            JSONArray inbox = json.optJSONArray("inbox");
            if (inbox != null) {
                // The worker parses the messages it is given into its lists.
                Prefs.putString("saveMessageData", inbox.toString(), context);
                new InboxWorker(inbox, context);
            }

            JSONObject settings = json.optJSONObject("settings");
            if (settings != null) {
                for (String key : SETTINGS) {
                    Object value = settings.opt(key);
                    if (value instanceof Boolean) {
                        Prefs.putBoolean(key, (Boolean) value, context);
                    } else if (value instanceof Number) {
                        Prefs.putLong(key, ((Number) value).longValue(), context);
                    } else if (value != null) {
                        Prefs.putString(key, value.toString(), context);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends {baseUrl}/i/V1/name? with the common keys and the given values: JSON POST, or query
     * GET with URL-encoded values. Returns the answer on HTTP 200, else null.
     */
    public static String send(Context context, String name, JSONObject values) throws Exception {
        ContextSdk sdk = new ContextSdk(context);
        JSONObject args = new JSONObject();
        args.put("app_key", sdk.getAppKey());
        args.put("app_id", sdk.getAppId());
        args.put("api_key", sdk.getApiKey());
        args.put("device_id", Api.getDeviceId(context));
        args.put("appuserid", Api.getUserId(context));
        args.put("android_id", Api.getAndroidId(context));
        args.put("childAppId", ContextSdk.getChildId(context));
        args.put("timestamp", System.currentTimeMillis() / 1000);
        args.put("sdk_version", ContextSdk.getSdkVersion());
        args.put("sdk_i_version", ContextSdk.getSdkIntVersion());
        args.put("app_version", DeviceInfo.getAppVersion(context));
        args.put("app_package", DeviceInfo.getAppPackage(context));
        args.put("message_id", ContextHelper.generateUniqueId());
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            args.put(key, values.get(key));
        }

        String url = SdkConfig.baseUrl + "/i/V1/" + name + "?";
        HttpRequestHandler http = new HttpRequestHandler(context);
        String answer;
        if (SdkConfig.useJsonRequests) {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            answer = http.postRequest(url, args.toString(), headers);
        } else {
            StringBuilder query = new StringBuilder();
            for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (query.length() > 0) query.append("&");
                query.append(key).append("=").append(URLEncoder.encode(String.valueOf(args.get(key)), "UTF-8"));
            }
            answer = http.getRequest(url, query.toString(), null);
        }
        return http.getResponseCode() == 200 ? answer : null;
    }
}
