/*
 * Removes the campaign id carried in extra "i" from the shared ruleIds list, then hands the whole
 * intent to PushNotificationHandler.
 */
package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import velverix.ruleengine.pushmanager.PushNotificationHandler;

public class NotificationEventReceiver extends BroadcastReceiver {
    /**
     * The copy-on-write list lets threads read and remove without locking; remove drops only the
     * first matching id, and a null id matches a stored null.
     */
    public static List<String> ruleIds = new CopyOnWriteArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String cmpId = extras.getString("i");
                ruleIds.remove(cmpId);
            }
        }catch (Exception err){}

        try{
            PushNotificationHandler pushNotificationHandler = new PushNotificationHandler();
            pushNotificationHandler.handleIntent(context, intent);
        }catch (Exception err){

        }
    }
}
