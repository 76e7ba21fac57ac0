package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import velverix.context.device.ContextHelper;
import velverix.ruleengine.campaign.CampaignManager;

/**
 * Entry for push payloads (SdkFcmListenerService) and campaigns shown by id (ContextSdk).
 * handleMessage shows a pushed message through CampaignManager; triggerCampaign shows the stored
 * campaign with that id through CampaignManager.
 */
public class PushManager {

    /**
     * Shows the FCM "message" JSON at once: a message carrying a campaign ({_id, t, data}, as the
     * combined GET sends them) shows that campaign; any other message is the data of a PUSH
     * campaign (nh, nd, ni, eni, actions, ty..., id camp_id) posted by FenranexNotifier, with its images
     * fetched first. Either way Campaign_Received and Campaign_Viewed are sent, tagged transactional
     * for a "#transactional" message. Runs on the caller's thread (FCM's worker thread).
     */
    public void handleMessage(String message, Context context) {
        try {
            JSONObject msg = new JSONObject(message);
            boolean transactional = message.contains("#transactional");
            if (msg.has("t") && msg.has("data")) {
                new CampaignManager(context).showCampaign(msg.getString("t"), msg.getJSONObject("data").toString(),
                        msg.optString("_id"), null, false, true, false, false, null, context, transactional);
            } else {
                new CampaignManager(context).showCampaign("PUSH", message, msg.optString("camp_id"),
                        null, false, true, false, false, null, context, transactional);
            }
        } catch (Exception e) {
            ContextHelper.logInfo("PushManager.handleMessage: " + e);
        }
    }

    /**
     * Shows the stored push, in-app, rating or survey campaign whose _id is campaignId at once,
     * whatever its rules say, without counting the show; an unknown id shows nothing. Runs off the
     * main thread, since showing loads the campaign's images.
     */
    public void triggerCampaign(final String campaignId, final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    for (UsageRecord record : UserDataStore.getInstance(context).getPendingCampaigns()) {
                        JSONObject campaign = new JSONObject(record.getPackageName());
                        if (campaign.optString("_id").equalsIgnoreCase(campaignId)) {
                            new CampaignManager(context).showCampaign(campaign.getString("t"), campaign.getJSONObject("data").toString(),
                                    campaignId, null, false, true, false, false, record, context, false);
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
