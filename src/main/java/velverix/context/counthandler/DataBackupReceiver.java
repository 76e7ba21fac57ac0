/*
 * Acts only on package added and removed broadcasts: it hands them to PackageChangeReceiver, runs
 * a combined sync, then starts app usage collection for a registered device. Each step has its own
 * catch, so a failure in one does not stop the next.
 */
package velverix.context.counthandler;

import app.device.DeviceUtils;
import app.usage.sync.AppUsageCollector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.activitysdk.Api;
import velverix.analytics.handler.PackageChangeReceiver;

public class DataBackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String broadcastEvent = intent.getAction();
            DeviceUtils.logInfo("Fenranex got b-event : " + broadcastEvent);

            // Replacements and any other action return here, so sync and usage collection run only
            // after an add or a remove.
            if(broadcastEvent.equalsIgnoreCase("android.intent.action.PACKAGE_REPLACED")){
                return;
            }else if(broadcastEvent.equalsIgnoreCase("android.intent.action.PACKAGE_ADDED")
                    || broadcastEvent.equalsIgnoreCase("android.intent.action.PACKAGE_REMOVED")){
                try{
                    PackageChangeReceiver packageHandler = new PackageChangeReceiver();
                    packageHandler.onReceive(context, intent);
                }catch (Exception err){}
            }else{
                return;
            }

            try{
                CombinedSync.doCombineGetRequest(context);
            }catch (Exception err){}


            try{
                // Usage collection needs a registered device, while the sync above runs either
                // way.
                if(Api.isDeviceRegistered(context)){
                    new AppUsageCollector(context).startCollection();
                }
            }catch (Exception err){

            }

        }catch (Exception err){

        }
    }
}
