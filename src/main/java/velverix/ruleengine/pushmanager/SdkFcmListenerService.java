/*
 * Receives Firebase messages and token changes. An incoming message first has its pull time
 * recorded when the payload contains "#transactional", then goes to the two-argument handler. That
 * handler runs the phone restart handling, drops payloads whose channel is not FCM and passes the
 * rest to PushManager. A new token leads to a forced FCM registration through PushRegistrar.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;
import velverix.util.settings.SdkEnums.PushChannel;

public class SdkFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try{
            // If the "message" entry is missing, the exception is printed and the message is still
            // handled below. For a transactional payload the "st" value is saved as a long, or 0
            // when absent.
            String msg = message.getData().get("message").toString();
            ContextHelper.logInfo("step 1 FCM message remote notification recieved  " + msg);
            if(msg.contains("#transactional")){
                JSONObject msgObj = new JSONObject(msg);
                Prefs.putLong("lastTransactionalPullTime", msgObj.optLong("st"), this.getApplicationContext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        onMessageReceived(message, this.getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ContextHelper.logInfo("step 4 notification token received " + token);
        // The token argument is not passed on; the registration fetches the token again through
        // FcmTokenHelper.
        onTokenRefresh(this.getApplicationContext());
    }

    public void onMessageReceived(RemoteMessage remoteMessage, Context context) {
        ContextHelper.logInfo("step 2 FCM message : " + remoteMessage.getData());

        try{
            Api.handlePhoneRestartState (context);
        }catch(Exception e){

        }
        try {
            String from = remoteMessage.getFrom();
            String msg = remoteMessage.getData().get("message").toString();

            ContextHelper.logInfo("step 3 FCM message received: " + from + " , " + remoteMessage);

            // messages meant for another channel are ignored
            try {

                // A payload that is not JSON or has no channel key throws here and is handled as
                // FCM. Only a channel other than FCM, compared without regard to case, stops
                // processing.
                JSONObject messageObject = new JSONObject(msg);
                if (messageObject != null && messageObject.length() > 0
                        && messageObject.getString("channel") != null && messageObject.getString("channel").equalsIgnoreCase("FCM") == false) {
                    return;
                }

            } catch (Exception e) {
            }
            PushManager pushManager = new PushManager();
            pushManager.handleMessage(msg, context);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Registers for FCM push again after the token has changed.
     */
    public void onTokenRefresh(Context context) {
        try{
            Api.handlePhoneRestartState (context);
        }catch(Exception e){

        }
        ContextHelper.logInfo("step 5 Acme - Fcm onToken referesh Listener service");
        try {
            // forceRegistration is true, so when Play services are available the new token is
            // saved without being compared with the stored one.
            PushRegistrar.getInstance(context).registerFor(PushChannel.FCM, true);
        }catch(Exception e){ }
    }

}
