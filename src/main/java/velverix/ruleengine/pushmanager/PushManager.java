package velverix.ruleengine.pushmanager;

import android.content.Context;

import velverix.context.device.ContextHelper;

/**
 * Entry for push payloads (SdkFcmListenerService) and campaigns shown by id (ContextSdk).
 * Not done yet: handleMessage must turn the FCM "message" JSON into a notification (or show a
 * "#transactional" campaign at once) and triggerCampaign must load the stored campaign with that id
 * and show it through CampaignManager. Both only log the call for now; nothing is shown.
 */
public class PushManager {

    public void handleMessage(String message, Context context) {
        ContextHelper.forwardData("PushManager.handleMessage: not handled yet: " + message);
    }

    public void triggerCampaign(String campaignId, Context context) {
        ContextHelper.forwardData("PushManager.triggerCampaign: not handled yet: " + campaignId);
    }
}
