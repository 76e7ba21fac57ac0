package velverix.ruleengine.pushmanager;

import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.waitFor;
import static velverix.ruleengine.campaign.CampaignApp.app;
import static velverix.ruleengine.campaign.CampaignApp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the push tests share: what Firebase and the system deliver to the app, and what the host app supplies. */
public final class PushApp {
    private PushApp() {
    }

    /** A data message whose "message" is this JSON reaches the app's messaging service, as FCM delivers it. */
    public static void deliver(JSONObject message) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message.toString());
        Intent intent = FirebaseMessaging.messageIntent(app(), SdkFcmListenerService.class, data);
        Robolectric.buildService(SdkFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /** Firebase tells the app's messaging service that the install has a new token. */
    public static void newToken() {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).setClass(app(), SdkFcmListenerService.class)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, firebaseToken());
        Robolectric.buildService(SdkFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /** The install's token as Firebase (the stand-in) keeps it, or null. */
    public static String firebaseToken() {
        return app().getSharedPreferences(FirebaseApp.STUB_PREFS, 0).getString("token", null);
    }

    /** Waits for the posted notification with that title; null if none comes. */
    public static Notification awaitPosted(String title) throws Exception {
        Notification[] found = new Notification[1];
        waitFor(() -> (found[0] = posted(title)) != null, 20);
        return found[0];
    }

    public static Notification posted(String title) {
        return notifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .findFirst().orElse(null);
    }

    /** The system hands the intent of a notification's tap, dismiss or button to its receiver. */
    public static Intent sent(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** The host app has a launcher activity and a service that takes com.fenranex.campaignEvent. */
    public static void appWithLauncherAndCampaignEventService() {
        PackageManager pm = app().getPackageManager();
        ComponentName main = new ComponentName(app().getPackageName(), "com.example.MainActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        ComponentName events = new ComponentName(app().getPackageName(), "com.example.CampaignEventService");
        shadowOf(pm).addServiceIfNotPresent(events);
        shadowOf(pm).addIntentFilterForService(events, new IntentFilter("com.fenranex.campaignEvent"));
    }

    /** The extras of the com.fenranex.campaignEvent job handed to the app's service, or null. */
    public static PersistableBundle handedOver() {
        for (JobInfo job : app().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals("com.example.CampaignEventService")) {
                return job.getExtras();
            }
        }
        return null;
    }

    /** Drops the job handed over so far (the SDK schedules it under id 0). */
    public static void clearHandedOver() {
        app().getSystemService(JobScheduler.class).cancel(0);
    }
}
