/*
 * Passes every broadcast it receives to a new PushNotificationHandler, which decides what the
 * intent means, and swallows any exception so the receiver itself never throws.
 */
package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.ruleengine.pushmanager.PushNotificationHandler;

public class ActionEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PushNotificationHandler pushNotificationHandler = new PushNotificationHandler();
            pushNotificationHandler.handleIntent(context, intent);
        }catch (Exception err){

        }
    }
}
