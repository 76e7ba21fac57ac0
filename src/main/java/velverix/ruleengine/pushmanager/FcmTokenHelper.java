package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import velverix.activitysdk.ContextSdk;
import velverix.context.device.ContextHelper;

public class FcmTokenHelper {

    public static String token = null;
    /** Counted down when the token request of the last register call is answered. */
    private static CountDownLatch answered = new CountDownLatch(0);

    public static void register(Context context) {
        // Get token
        final CountDownLatch latch = answered = new CountDownLatch(1);
        try {
            FirebaseApp.initializeApp(context);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            // Get new Instance ID token
                            token = instanceIdResult.getToken();
                            ContextHelper.forwardData("FCM token in Fcm handler  : " + token);
                            latch.countDown();

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ContextHelper.forwardData("FCM exception : " + e.getLocalizedMessage());
                            latch.countDown();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            latch.countDown();
        }
    }

    /**
     * Waits at most the given seconds for the answer to the last register call; Firebase answers
     * on the main thread, so this is called off it.
     */
    public static void awaitToken(int seconds) throws InterruptedException {
        answered.await(seconds, TimeUnit.SECONDS);
    }

    public static void subscribeTopics(Context context) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId());
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-av-" + PushRegistrar.getAppVersionCode(context));  //app version
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-pv-" + ContextHelper.getOsVersion());  // phone version
            FirebaseMessaging.getInstance().subscribeToTopic("android-" + new ContextSdk(context).getAppId() + "-sv-" + 2417);  // sdk version
        }catch(NoSuchMethodError | Exception e){
            e.printStackTrace();
        }
    }

}
