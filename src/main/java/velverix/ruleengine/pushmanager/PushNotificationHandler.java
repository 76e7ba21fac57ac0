/*
 * Reads the extras of a campaign notification intent and, for a tap ("c") or a dismissal ("d"),
 * records an analytics event, may send a button response and may open a URL or the app's launcher
 * activity. It then hands a "com.fenranex.campaignEvent" intent to this app's own components.
 * handleIntent does all parsing and launching and builds that command intent, adding "tap", "url"
 * and "cdata" extras. scheduleOrBroadcast delivers it, either at the end of handleIntent or from a
 * background task once remote data has been fetched. Exceptions are caught and printed at each
 * level, so a malformed payload stops handling without reaching the caller.
 */
package velverix.ruleengine.pushmanager;

import campaign.sync.BulkResponseTask;
import app.network.ApiClient;
import app.fenranex.model.CampaignType;
import app.device.DeviceUtils;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import velverix.analytics.handler.EventTracker;

/**
 * Turns the extras of a tapped or dismissed campaign notification into analytics events, an app or
 * URL launch, and a "com.fenranex.campaignEvent" intent for this app's own components.
 */
public class PushNotificationHandler {

    /**
     * The "f" extra picks the path: "c" for a tap and "d" for a dismissal. Any other non-empty
     * value skips both branches but still delivers the command intent, with no "tap" extra. An
     * intent with no extras fails on the first getString and ends in the outer catch.
     */
    public void handleIntent(Context context, Intent inIntent) {
        try {
            Bundle data = inIntent.getExtras();

            String campaignId = null;
            String fcmField = data.getString("f");

            // A missing or empty "f" returns before any event, launch or delivery.
            if (fcmField == null || fcmField.isEmpty()) return; // no fcm api call

            campaignId = data.getString("i");
            HashMap<String, String> eventProperties = new HashMap<>();
            try {
                String cmpType = data.getString("t");
                // Only the presence of "t" matters, not its value: "t"="promo" and "t"="x" both
                // set camp_type to transactional.
                if (cmpType != null && cmpType.length() > 0)
                    eventProperties.put("camp_type", "transactional");
            } catch (Exception ex) {
            }

            Intent cmdIntent = new Intent();

            String newUrl = inIntent.getStringExtra("u");

            if (newUrl != null && newUrl.length() > 0) {
                try {
                    newUrl = URLDecoder.decode(newUrl, "UTF-8");
                } catch (Exception ex) {
                }
            }

            String newData = inIntent.getStringExtra("ex");

            if (newData != null && newData.length() > 0) {
                try {
                    // "ex" is decoded the same way and later becomes either the "cdata" text
                    // itself or the URL it is fetched from.
                    newData = URLDecoder.decode(newData, "UTF-8");
                } catch (Exception ex) {
                }
            }

            if (fcmField.equalsIgnoreCase("c")) {
                if (campaignId != null && campaignId.length() > 0) {
                    EventTracker.trackAsyncWithContext(CampaignType.CmpTypeClicked.getEventName(), campaignId, eventProperties, context);
                }
                String r = data.getString("r");
                String x = data.getString("x");
                int notifyId = -1;
                try {
                    notifyId = data.getInt("n", -1);
                    // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade,
                    // so the screen opened below is not hidden behind it. The notifiers put the id
                    // after the one they post under in "n".
                    if (notifyId != -1 | notifyId > 0) {
                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // With "n"=5 this cancels notification 4. A missing "n" reads as -1 and
                        // skips cancelling.
                        notificationManager.cancel(notifyId - 1);
                        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        context.sendBroadcast(it);
                    }
                } catch (Exception ex) {

                }
                try {
                    int buttonId = -1;
                    // Without a default, a missing "bi" reads as 0, which passes the check below.
                    // Ids other than 2001–2003 keep the Btn1 type.
                    buttonId = data.getInt("bi");
                    if (buttonId != -1 | buttonId > 0) {
                        CampaignType buttonType = CampaignType.CmpPushTypeBtn1;
                        switch (buttonId) {
                            case 2001:
                                buttonType = CampaignType.CmpPushTypeBtn1;
                                break;
                            case 2002:
                                buttonType = CampaignType.CmpPushTypeBtn2;
                                break;
                            case 2003:
                                buttonType = CampaignType.CmpPushTypeBtn3;
                                break;
                        }
                        String bt = data.getString("bt");
                        // A response task is created only when the button text "bt" is non-empty.
                        if (bt != null && bt.length() > 0) {

                            ArrayList<String> campaignIds = new ArrayList<>();
                            // The task receives a one-element list holding this campaign id, which
                            // may be null.
                            campaignIds.add(campaignId);

                            BulkResponseTask responseTask = new BulkResponseTask(context, campaignIds, buttonType, bt);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // Runs on the shared thread pool rather than the serial default
                                // executor, so it does not wait behind other AsyncTasks.
                                responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                responseTask.execute();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Routing on "r": empty or missing starts the app, "exturl" opens the decoded URL,
                // "expand" launches nothing, and any other value starts the app.
                boolean needToStart = false;
                if (r == null || r.isEmpty()) {
                    needToStart = true;
                } else if (r.equalsIgnoreCase("exturl")) {

                    Intent intent = null;
                    try {
                        if (x != null && x.length() > 0) {
                            if (x.equalsIgnoreCase("lp")) {
                                // "lp" opens the decoded URL with a plain VIEW intent.
                                intent = new Intent("android.intent.action.VIEW", Uri.parse(newUrl));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else if (x.equalsIgnoreCase("dl")) {
                                // "dl" treats the URL as a deep link and first checks that some
                                // activity resolves it.
                                Uri uri = Uri.parse(newUrl);
                                intent = new Intent("android.intent.action.VIEW", uri);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PackageManager pckManager = context.getPackageManager();
                                List<ResolveInfo> activities = null;
                                boolean isIntentSafe = false;
                                try {
                                    activities = pckManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
                                    if (activities != null) {
                                        isIntentSafe = activities.size() > 0;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (!isIntentSafe) {
                                    // When no activity handles the deep link, the app's own
                                    // launcher activity opens instead.
                                    intent = pckManager.getLaunchIntentForPackage(context.getPackageName());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                }
                            }
                        } else {
                            // Without "x", http and https URLs are opened directly, and other
                            // schemes only when they contain "://". A null URL throws here and is
                            // caught, so the intent stays null and nothing is launched.
                            if (newUrl.startsWith("http://") || newUrl.startsWith("https://")) {
                                intent = new Intent("android.intent.action.VIEW", Uri.parse(newUrl));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                if (newUrl != null && newUrl.length() > 0 && newUrl.contains("://")) {
                                    Uri uri = Uri.parse(newUrl);
                                    intent = new Intent("android.intent.action.VIEW", uri);
                                    intent.setData(uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (intent != null) {
                        try {
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            try {
                                String fallbackUrl = "http://" + newUrl;
                                intent = new Intent("android.intent.action.VIEW", Uri.parse(fallbackUrl));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                } else if (!r.equalsIgnoreCase("expand")) needToStart = true;

                if (needToStart) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    // NEW_TASK is needed because the context may not be an activity;
                    // RESET_TASK_IF_NEEDED brings an existing task to its starting state.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(launchIntent);
                }

                // "tap" travels as the string "true" or "false", not as a boolean.
                cmdIntent.putExtra("tap", "true");
            } else if (fcmField.equalsIgnoreCase("d")) {
                if (campaignId != null && campaignId.length() > 0) {
                    EventTracker.trackAsyncWithContext(CampaignType.CmpTypeDeleted.getEventName(), campaignId, eventProperties, context);
                }
                cmdIntent.putExtra("tap", "false");
            }


            try {
                // The stopped-packages flag lets the intent match components of an app in the
                // stopped state; setPackage limits resolution to this app.
                cmdIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                cmdIntent.setAction("com.fenranex.campaignEvent");
                cmdIntent.setPackage(context.getPackageName());

                try {
                    if (newUrl != null && newUrl.length() > 0)
                        cmdIntent.putExtra("url", newUrl.replaceAll("\\\"", ""));
                } catch (Exception ex) {
                }

                // When "ex" is an http or https URL, the fetched body becomes "cdata" and the
                // background task delivers the intent. The synchronous path then returns early so
                // the intent is not delivered twice.
                boolean needToBroadcast = true;
                try {
                    if (newData != null && newData.length() > 0) {
                        if (newData.startsWith("http://") || newData.startsWith("https://")) {
                            needToBroadcast = false;
                            AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
                                @Override
                                protected Void doInBackground(Object... params) {
                                    try {
                                        // The parameter order must match the execute call: intent,
                                        // context, URL.
                                        Intent intent = (Intent) params[0];
                                        Context context = (Context) params[1];
                                        String url = (String) params[2];
                                        String respStr = new ApiClient(context).get(url, "", null);
                                        // If the fetch or the delivery throws, the empty catch
                                        // drops this event's delivery entirely.
                                        intent.putExtra("cdata", respStr.replaceAll("\\\"", ""));
                                        scheduleOrBroadcast(context, intent);
                                    } catch (Exception ex) {
                                    }
                                    return null;
                                }
                            };
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmdIntent, context, newData);
                            } else {
                                task.execute(cmdIntent, context, newData);
                            }
                        } else {
                            // Otherwise the decoded text itself, with quotes removed, becomes
                            // "cdata".
                            cmdIntent.putExtra("cdata", newData.replaceAll("\\\"", ""));
                        }
                    }
                } catch (Exception ex) {
                }
                if (!needToBroadcast) return;
                scheduleOrBroadcast(context, cmdIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On API 26 and later, delivery resolves the intent to one of the app's services and schedules
     * a job for it. Earlier versions broadcast the intent, but only when a receiver matches.
     */
    private void scheduleOrBroadcast(Context context, Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ComponentName component = null;
                List<ResolveInfo> info = packageManager.queryIntentServices(intent, 0);
                // Only the first matching service is used; if none matches, nothing is scheduled.
                for (ResolveInfo resolveInfo : info) {
                    component = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
                    break;
                }
                if (component != null) {
                    // The job id is always 0, so scheduling again replaces a pending job from an
                    // earlier event. The 3000 ms override deadline makes the job run within three
                    // seconds.
                    JobInfo.Builder builder = new JobInfo.Builder(0, component);
                    builder.setOverrideDeadline(3000);
                    // JobInfo carries only a PersistableBundle, so the intent's extras are
                    // converted before scheduling.
                    builder.setExtras(DeviceUtils.toPersistableBundle(intent.getExtras()));
                    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                    jobScheduler.schedule(builder.build());
                }
            } else {
                List<ResolveInfo> info = packageManager.queryBroadcastReceivers(intent, 0);
                // Without a matching receiver nothing is sent, and there is no other delivery
                // route.
                if (info != null && info.size() > 0) {
                    Context ac = context.getApplicationContext();
                    ac.sendBroadcast(intent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
