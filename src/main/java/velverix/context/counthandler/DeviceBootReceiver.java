/*
 * On any broadcast it restarts the SDK context from the stored SDK config, then logs the action;
 * errors, including a null intent, are swallowed.
 */
package velverix.context.counthandler;

import app.device.DeviceUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.activitysdk.Api;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String broadcastEvent = intent.getAction();

            Api.startContext(context, Api.getSdkConfigInfo(context));

            DeviceUtils.logInfo("Fenranex got restart-event : " + broadcastEvent);
        } catch (Exception err) {

        }
    }
}
