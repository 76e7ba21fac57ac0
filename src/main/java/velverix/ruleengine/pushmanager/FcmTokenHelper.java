/*
 * Fetches the Firebase instance ID token and subscribes the device to topics built from the app
 * id. register initializes Firebase and starts an asynchronous token request, and its success
 * listener writes the static token field, so code that reads token right after register may still
 * see null or an older value. subscribeTopics adds four topics that all begin with "android-" plus
 * the app id.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import velverix.activitysdk.ContextSdk;
import velverix.context.device.ContextHelper;

public class FcmTokenHelper {

    /**
     * Holds the last token delivered by the success listener; PushRegistrar's task reads it to
     * decide what to save.
     */
    public static String token = null;
    public static void register(Context context) {
        // Get token
        try {
            // Firebase is initialized before the instance ID is requested. Any exception during
            // setup is printed and then ignored.
            FirebaseApp.initializeApp(context);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            // Get new Instance ID token
                            token = instanceIdResult.getToken();
                            ContextHelper.logInfo("FCM token in Fcm handler  : " + token);

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ContextHelper.logInfo("FCM exception : " + e.getLocalizedMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void subscribeTopics(Context context) {
        try {
            // For app id 42, version code 7 and OS version 10, the topics are android-42,
            // android-42-av-7, android-42-pv-10 and android-42-sv-2417. NoSuchMethodError is
            // caught as well, so the caller does not crash.
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId());
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-av-" + PushRegistrar.getAppVersionCode(context));  //app version
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-pv-" + ContextHelper.getOsVersion());  // phone version
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-sv-" + 2417);  // sdk version
        }catch(NoSuchMethodError | Exception e){
            e.printStackTrace();
        }
    }

}
