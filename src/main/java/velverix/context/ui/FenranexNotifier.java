/*
 * Builds and posts Android notifications from a JSON payload, either as standard notifications or
 * as custom RemoteViews layouts, some of them animated by reposting frames read from PNG files.
 * Each public entry method stores the Context and then starts an AsyncTask; each task takes a
 * fresh id from the shared static counter and calls showNotification or showRemoteView.
 * showNotification runs a fixed pipeline: createBuilder, setTitleAndText, addActions,
 * applyVisibility, applyStyle, setContentIntents, then postNotification, which sets sound,
 * vibration and lights defaults and calls notify. Taps, action buttons and dismissals come back as
 * broadcasts to ActionEventReceiver and NotificationEventReceiver, and the frame tasks stop once
 * their rule id leaves NotificationEventReceiver.ruleIds.
 */
package velverix.context.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.ActionEventReceiver;
import velverix.context.counthandler.NotificationEventReceiver;
import velverix.context.device.ContextHelper;
import velverix.util.settings.SdkConfig;

public class FenranexNotifier {
    /**
     * Context shared by every task and helper of this instance. It is assigned by each public
     * entry method before its task is built, because the task constructors already read it, and
     * showNotification assigns it again from its argument.
     */
    private Context context = null;
    /**
     * Static, so ids stay distinct across all instances in the process; incrementAndGet means the
     * first notification posted gets id 10343.
     */
    public static AtomicInteger notificationCounter = new AtomicInteger(10342);
    /**
     * Static source of PendingIntent request codes, incremented once per PendingIntent created;
     * the first one gets 91000.
     */
    public static AtomicInteger requestCode = new AtomicInteger(90999);

    /**
     * Looks up a resource of the given type by name in the app's own package.
     * Resources.getIdentifier returns 0 when nothing matches, and a thrown exception also leaves
     * 0.
     */
    public static int getResourceId(Context context, String resourceType, String name) {
        int resourceId = 0;
        try {
            resourceId = context.getResources().getIdentifier(name, resourceType, context.getPackageName());
        } catch (Exception e) {
        }
        // Both a missing resource and a failed lookup are reported as -1 rather than 0.
        return resourceId != 0 ? resourceId : -1;
    }

    /**
     * Background task for a standard notification: it holds the payload and optional bitmaps, and
     * on the worker thread takes the next id and hands everything to showNotification.
     */
    class NotificationTask extends AsyncTask<Void, Void, Void> {

        private String json = "";
        private String ruleId = "";
        private Bitmap image = null;
        private Bitmap bigImage = null;

        public NotificationTask(String json, String ruleId, Bitmap image, Bitmap bigImage) {
            // Custom variables are substituted here, on the calling thread, using the outer
            // context, so that field must already be set when the task is constructed.
            this.json = ContextHelper.replaceCustomVariables(json, context);
            this.ruleId = ruleId;
            this.image = image;
            this.bigImage = bigImage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                int notificationId = notificationCounter.incrementAndGet();
                showNotification(context, json, ruleId, image, bigImage, notificationId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Background task for a single custom-layout notification; viewType is the layout resource
     * name that showRemoteView resolves, and image is put into its headerImg view.
     */
    class RemoteViewTask extends AsyncTask<Void, Void, Void> {

        private String viewType = "";
        private String json = "";
        private String campaignId = "";
        private Bitmap image = null;

        public RemoteViewTask(String viewType, String json, String campaignId, Bitmap image) {
            this.viewType = viewType;
            this.json = ContextHelper.replaceCustomVariables(json, context);
            this.campaignId = campaignId;
            this.image = image;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                int notificationId = notificationCounter.incrementAndGet();
                JSONObject jsonObj = new JSONObject(json);
                // A payload that parses to an empty object posts nothing; text that is not valid
                // JSON throws and is only logged.
                if (jsonObj != null && jsonObj.length() > 0) {
                    showRemoteView(viewType, image, jsonObj, campaignId, notificationId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Background task that animates a custom-layout notification by reposting it under one id with
     * a new header frame each time. Timing comes from the "and" object: diff is the pause before
     * each frame, gap the pause after each pass, loop the pass count, all read with optInt so a
     * missing key counts as 0.
     */
    class FrameLoopTask extends AsyncTask<Void, Void, Void> {

        private String viewType = "";
        private String json = "";
        private String ruleId = "";
        private String framesDir = "";

        public FrameLoopTask(String viewType, String json, String ruleId, String framesDir) {
            this.viewType = viewType;
            this.json = ContextHelper.replaceCustomVariables(json, context);
            this.ruleId = ruleId;
            this.framesDir = framesDir;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // each frame replaces this notification's own id, not the counter's latest value
                int notificationId = notificationCounter.incrementAndGet();
                // Registers the rule as playing; the check inside the loop ends playback once some
                // other code removes this id from the set.
                NotificationEventReceiver.ruleIds.add(ruleId);
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj != null && jsonObj.length() > 0) {
                    JSONObject andObj = jsonObj.optJSONObject("and");
                    if (andObj != null && andObj.length() > 0) {
                        // Example: diff 100, gap 500, loop 2 and three files in the folder show f0
                        // to f2 twice, each after 100 ms, with 500 ms after each pass, about 1.6 s
                        // in total. With loop 0 or an empty or missing folder, nothing is posted.
                        int diff = andObj.optInt("diff");
                        int loop = andObj.optInt("loop");
                        int gap = andObj.optInt("gap");
                        // framesDir is concatenated directly, so it has to end with a path
                        // separator for the camp_id folder to sit inside it.
                        String framesFolder = framesDir + jsonObj.optString("camp_id") + File.separator;
                        int maxFrames = 0;
                        File dirFile = new File(framesFolder);
                        if (dirFile.exists() && dirFile.isDirectory()) {
                            // The frame count is the number of entries in the folder, and frames
                            // are then read by index as f0.png, f1.png and so on.
                            maxFrames = dirFile.list().length;
                        }
                        for (int i = 0; i < loop; i++) {
                            for (int j = 0; j < maxFrames; j++) {
                                // The pause comes before each frame, so even the first frame
                                // appears only after diff milliseconds.
                                Thread.sleep(diff);
                                try {
                                    // Checked before every frame, so a removed rule id stops the
                                    // task within one diff interval, without posting further
                                    // frames.
                                    if (!NotificationEventReceiver.ruleIds.contains(ruleId)) {
                                        return null;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // BitmapFactory.decodeFile returns null when the file is missing
                                // or cannot be decoded, and that null is passed on to
                                // showRemoteView.
                                Bitmap currentFrame = BitmapFactory.decodeFile(framesFolder + "f" + j + ".png");
                                showRemoteView(viewType, currentFrame, jsonObj, ruleId, notificationId);
                            }
                            Thread.sleep(gap);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Same timing and stop logic as FrameLoopTask, but each frame is posted as a standard
     * notification with the frame as its big picture, so title, text, actions and intents are
     * rebuilt for every frame.
     */
    class FrameSequenceTask extends AsyncTask<Void, Void, Void> {

        private String json = "";
        private String ruleId = "";
        private String framesDir = "";

        public FrameSequenceTask(String json, String ruleId, String framesDir) {
            this.json = ContextHelper.replaceCustomVariables(json, context);
            this.ruleId = ruleId;
            this.framesDir = framesDir;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // each frame replaces this notification's own id, not the counter's latest value
                int notificationId = notificationCounter.incrementAndGet();
                NotificationEventReceiver.ruleIds.add(ruleId);
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj != null && jsonObj.length() > 0) {
                    JSONObject andObj = jsonObj.optJSONObject("and");
                    if (andObj != null && andObj.length() > 0) {
                        int diff = andObj.optInt("diff");
                        int loop = andObj.optInt("loop");
                        int gap = andObj.optInt("gap");
                        String framesFolder = framesDir + jsonObj.optString("camp_id") + File.separator;
                        int maxFrames = 0;
                        File dirFile = new File(framesFolder);
                        if (dirFile.exists() && dirFile.isDirectory()) {
                            maxFrames = dirFile.list().length;
                        }
                        for (int i = 0; i < loop; i++) {
                            for (int j = 0; j < maxFrames; j++) {
                                Thread.sleep(diff);
                                try {
                                    if (!NotificationEventReceiver.ruleIds.contains(ruleId)) {
                                        return null;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Bitmap currentFrame = BitmapFactory.decodeFile(framesFolder + "f" + j + ".png");
                                // a non-empty "eni" makes the frame show as big picture
                                jsonObj.put("eni", "https://media.example");
                                // No large icon is passed; the frame goes in as bigImage, which
                                // applyStyle uses only while "eni" is non-empty.
                                showNotification(context, jsonObj.toString(), ruleId, null, currentFrame, notificationId);
                            }
                            Thread.sleep(gap);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs on a worker thread. The steps share one builder and must run in this order, because
     * postNotification builds the Notification and then overwrites its defaults. Any failure is
     * logged and nothing is posted.
     */
    private void showNotification(Context context, String json, String ruleId, Bitmap image, Bitmap bigImage, int notificationId) {
        try {
            // Reassigns the shared field, so every helper below reads the Context passed in here.
            this.context = context;
            JSONObject jsonObj = new JSONObject(json);
            NotificationCompat.Builder notificationBuilder = createBuilder(jsonObj, image);
            setTitleAndText(jsonObj, notificationBuilder);
            addActions(jsonObj, ruleId, notificationId, notificationBuilder);
            applyVisibility(jsonObj, notificationBuilder);
            applyStyle(jsonObj, bigImage, notificationBuilder);
            setContentIntents(jsonObj, notificationId, ruleId, notificationBuilder);
            postNotification(jsonObj, notificationId, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the builder with channel, auto-cancel, small icon and optional large icon. The whole
     * method is wrapped in a catch, so a failure leaves a partly set up builder, or null if
     * construction itself failed.
     */
    private NotificationCompat.Builder createBuilder(JSONObject jsonObj, Bitmap image) {
        try {
            NotificationCompat.Builder notificationBuilder = null;
            // From Android O a notification must name a registered channel, so the shared channel
            // id is created before the builder refers to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "fenranex_default_channel_name";
                String description = "fenranex_default_channel_description";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel("fenranex_default_channel", name, importance);
                notificationChannel.setDescription(description);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            /* Notification Builder start */
            try {
                // The two-argument constructor is not present in every support library;
                // NoSuchMethodError falls back to the constructor without a channel.
                notificationBuilder = new NotificationCompat.Builder(context, "fenranex_default_channel");
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
                try {
                    notificationBuilder = new NotificationCompat.Builder(context);
                } catch (NoSuchMethodError e2) {
                    e2.printStackTrace();
                }
            }
            /* auto cancel trigger setup starts */
            try {
                try {
                    // setOnlyAlertOnce keeps updates posted under an id that is already showing,
                    // such as animation frames, from sounding or vibrating again.
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setOnlyAlertOnce(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* Small icon setup start */
            try {
                // Fallback chain for the default icon: the app icon, then the banner on API 20 and
                // later, then a drawable named ic_notification, then one named avatar; each step
                // is tried only when the previous one gave 0.
                ApplicationInfo applicationInfo = ContextHelper.getAppInfo(context);
                int iconOfApp = applicationInfo.icon;
                if (iconOfApp == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        iconOfApp = applicationInfo.banner;
                    }
                    if (iconOfApp == 0) {
                        iconOfApp = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
                        if (iconOfApp == 0) {
                            iconOfApp = context.getResources().getIdentifier("avatar", "drawable", context.getPackageName());
                        }
                    }
                }
                /*small icon setup Start*/
                String smallIconName = (String) ContextSdk.getCustomVariable("notificationSmallIcon", context);
                int smallIconId = 0;
                // A non-empty notificationSmallIcon custom variable is looked up as a drawable,
                // then as a mipmap, and when found it replaces the default icon.
                if (smallIconName != null && smallIconName.length() > 0) {
                    smallIconId = context.getResources().getIdentifier(smallIconName, "drawable", context.getPackageName());
                    if (smallIconId == 0) {
                        smallIconId = context.getResources().getIdentifier(smallIconName, "mipmap", context.getPackageName());
                    }
                }
                /*small icon setup End*/
                if (smallIconId != 0) {
                    notificationBuilder.setSmallIcon(smallIconId);
                } else {
                    notificationBuilder.setSmallIcon(iconOfApp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* small icon setup end */
            try {
                String largeImageURL = null;
                try {
                    // optString returns an empty string when "ni" is absent. A relative value is
                    // prefixed with SdkConfig.baseUrl, but only whether it is non-empty matters
                    // below.
                    largeImageURL = jsonObj.optString("ni");
                    if (largeImageURL != null && largeImageURL.length() > 0 && !largeImageURL.startsWith("http")) {
                        largeImageURL = SdkConfig.baseUrl + largeImageURL;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A large icon is set only when "ni" is non-empty and the caller supplied a
                // bitmap; the bitmap itself is never fetched here.
                if (largeImageURL != null && largeImageURL.length() > 0) {
                    if (image != null) {
                        notificationBuilder.setLargeIcon(image);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return notificationBuilder;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Ticker and title both come from "nh", and the content text from "nd".
     */
    private void setTitleAndText(JSONObject jsonObj, NotificationCompat.Builder notificationBuilder) {
        try {
            String notificationHeading = "";
            String notificationDescription = "";
            try {
                // getString throws when the key is missing; the catch leaves the empty default, so
                // a notification without "nh" or "nd" still posts with blank text.
                notificationHeading = jsonObj.getString("nh");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                notificationDescription = jsonObj.getString("nd");
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* Title setup start */
            notificationBuilder.setTicker(notificationHeading);
            notificationBuilder.setContentTitle(notificationHeading);
            notificationBuilder.setContentText(notificationDescription);
            /* Title Setup End*/
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one button per entry of the "actions" array. Each button fires a broadcast to
     * ActionEventReceiver carrying the rule id, the URL and type from the action, and the button
     * position.
     */
    private void addActions(JSONObject jsonObj, String ruleId, int notificationId, NotificationCompat.Builder notificationBuilder) {
        try {
            try {
                JSONArray actionsArray = jsonObj.optJSONArray("actions");
                if (actionsArray != null && actionsArray.length() > 0) {
                    for (int i = 0; i < actionsArray.length(); i++) {
                        JSONObject action = actionsArray.getJSONObject(i);
                        // getString throws when "nh", "et" or "eurl" is missing. The outer catch
                        // then ends the loop, so buttons added earlier stay and later ones are
                        // dropped.
                        String actionName = action.getString("nh");
                        Intent actionIntent = new Intent(context, ActionEventReceiver.class);
                        actionIntent.putExtra("f", "c");
                        String extType = action.getString("et");
                        String urlStr = action.getString("eurl");
                        if (urlStr != null && urlStr.length() > 0) {
                            actionIntent.putExtra("r", "exturl");
                        } else {
                            actionIntent.putExtra("r", "");
                        }
                        actionIntent.putExtra("u", URLEncoder.encode(urlStr, "UTF-8"));
                        actionIntent.putExtra("i", ruleId);
                        actionIntent.putExtra("x", extType);
                        // The extra holds one more than the posted id: a notification posted as
                        // 10343 sends 10344.
                        actionIntent.putExtra("n", notificationId + 1);
                        // Button number derived from the array index: the first action sends 2001,
                        // the second 2002.
                        actionIntent.putExtra("bi", 2000 + (i + 1));
                        actionIntent.putExtra("bt", actionName);
                        // A fresh request code per PendingIntent matters because PendingIntents
                        // with equal request codes and matching intents are the same object, and
                        // FLAG_UPDATE_CURRENT would then overwrite one button's extras with
                        // another's.
                        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, requestCode.incrementAndGet(), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.addAction(0, actionName, actionPendingIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* Actions Setup End*/
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyVisibility(JSONObject jsonObj, NotificationCompat.Builder notificationBuilder) {
        try {
            /* visibility setup start */
            try {
                // "vi" defaults to public when absent, and any value other than private, public or
                // secret also maps to public.
                String visibilityString = jsonObj.optString("vi", "public");
                switch (visibilityString) {
                    case "private":
                        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                        break;
                    case "public":
                        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                        break;
                    case "secret":
                        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                        break;
                    default:
                        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                        break;
                }
            } catch (Exception e) {
            }
            // Maximum priority is set for every notification, whatever the payload says.
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            /* visibility setup end */
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the expanded style. A non-empty "eni" together with a supplied bitmap gives a big
     * picture, with "end" as the summary or "nd" when "end" is empty. Otherwise a non-empty "end"
     * gives big text, and with neither no style is set.
     */
    private void applyStyle(JSONObject jsonObj, Bitmap bigImage, NotificationCompat.Builder notificationBuilder) {
        try {
            /* Style setup start */
            try {
                String longText = jsonObj.optString("end");
                String desc = jsonObj.optString("nd");
                String bigImageURL = null;
                try {
                    // A missing "eni" throws and leaves the URL null, which rules out the big
                    // picture style.
                    bigImageURL = jsonObj.getString("eni");
                    if (bigImageURL != null && bigImageURL.length() > 0 && !bigImageURL.startsWith("http")) {
                        bigImageURL = SdkConfig.baseUrl + bigImageURL;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The resolved URL is only tested for being non-empty; the picture shown is always
                // the bigImage bitmap passed in.
                if (bigImageURL != null && bigImageURL.length() > 0 && bigImage != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    if (longText != null && longText.length() > 0) {
                        bigPictureStyle.setSummaryText(longText);
                    } else {
                        bigPictureStyle.setSummaryText(desc);
                    }
                    try {
                        bigPictureStyle.bigPicture(bigImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    notificationBuilder.setStyle(bigPictureStyle);
                } else if (longText != null && longText.length() > 0) {
                    // Reached when no big picture applies, for example "eni" is set but no bitmap
                    // was supplied; "end" then becomes the expanded text.
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    try {
                        bigTextStyle.bigText(longText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    notificationBuilder.setStyle(bigTextStyle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* Style setup end */
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the tap and dismiss PendingIntents, both broadcasts to NotificationEventReceiver.
     * They are told apart by the "f" extra, "c" for a tap and "d" for a dismissal, and both carry
     * the rule id.
     */
    private void setContentIntents(JSONObject jsonObj, int notificationId, String ruleId, NotificationCompat.Builder notificationBuilder) {
        try {
            boolean isTransaction = false;
            try {
                String command = jsonObj.optString("cmd");
                // Only the exact command "#transactional", compared ignoring case, marks the
                // notification as transactional; it then adds "t" to both intents.
                if (command != null && command.length() > 0 && command.equalsIgnoreCase("#transactional")) {
                    isTransaction = true;
                }
            } catch (Exception e) {
                //ignore
            }
            try {
                /* Content intent start */
                String urlStr = "";
                String responseType = "";
                String extType = "";
                try {
                    // Without "eurl" the URL stays empty and "r" is sent as an empty string
                    // instead of "exturl".
                    urlStr = jsonObj.getString("eurl");
                    if (urlStr != null && urlStr.length() > 0) {
                        responseType = "exturl";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    extType = jsonObj.getString("et");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent contentIntent = new Intent(context, NotificationEventReceiver.class);
                Bundle bd = new Bundle();
                bd.putString("f", "c");
                bd.putString("r", responseType);
                // The URL, and "cdata" when present, are URL-encoded as UTF-8 before they go into
                // the extras; an empty URL encodes to an empty string.
                bd.putString("u", URLEncoder.encode(urlStr, "UTF-8"));
                String customData = jsonObj.optString("cdata");
                if (customData != null && customData.length() > 0) {
                    bd.putString("ex", URLEncoder.encode(customData, "UTF-8"));
                }
                bd.putString("i", ruleId);
                bd.putString("x", extType);
                bd.putInt("n", notificationId + 1);
                if (isTransaction) {
                    bd.putString("t", "t");
                }
                contentIntent.putExtras(bd);
                PendingIntent contentPendingIntent = PendingIntent.getBroadcast(context, requestCode.incrementAndGet(), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentPendingIntent);
                /* content Intent end */
            } catch (Exception e) {
                e.printStackTrace();
            }

            /* Delete Intent start */
            try {
                // The dismiss intent carries only the flag, the rule id and the optional
                // transactional marker, with its own request code.
                Intent deleteIntent = new Intent(context, NotificationEventReceiver.class);
                deleteIntent.putExtra("f", "d");
                deleteIntent.putExtra("i", ruleId);
                if (isTransaction) {
                    deleteIntent.putExtra("t", "t");
                }
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, requestCode.incrementAndGet(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setDeleteIntent(deletePendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* Delete Intent end */
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies sound, vibration and lights defaults to the built Notification and posts it. Setting
     * defaults on the built object replaces whatever defaults the builder had.
     */
    private void postNotification(JSONObject jsonObj, int notificationId, Notification notification) {
        try {

            /* Sound and vibration setup start */
            boolean soundEnable = true;
            boolean vibrationEnable = true;
            try {
                // Both flags default to true, so a payload without "sound" or "vibrate" gets sound
                // and, when permitted, vibration.
                soundEnable = jsonObj.getBoolean("sound");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                vibrationEnable = jsonObj.getBoolean("vibrate");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Lights are always on. Vibration is added only when "vibrate" is true and the app
            // holds VIBRATE, so sound true, vibrate true without the permission gives sound and
            // lights only.
            if (vibrationEnable) {
                if (ContextHelper.hasPermission(context, "android.permission.VIBRATE") && soundEnable) {
                    notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                } else if (soundEnable) {
                    notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                } else {
                    notification.defaults = ContextHelper.hasPermission(context, "android.permission.VIBRATE") ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS;
                }
            } else {
                if (soundEnable) {
                    notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                } else {
                    notification.defaults = Notification.DEFAULT_LIGHTS;
                }
            }
            /* Sound and vibration setup end */
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Registers the same channel id that createBuilder uses, with a high importance
                // and a different name.
                NotificationChannel notificationChannel = new NotificationChannel("fenranex_default_channel",
                        "default", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Posting again with an id that is already showing updates that notification in place,
            // which the frame tasks rely on.
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a notification whose collapsed and expanded views are the same inflated layout. Title,
     * text, actions and style are not set, so the layout carries all visible content.
     */
    private void showRemoteView(String viewType, Bitmap image, JSONObject jsonObj, String ruleId, int notificationId) {
        try {

            // viewType is a layout name resolved at runtime; a name that does not exist resolves
            // to -1 through getResourceId.
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), getResourceId(context, "layout", viewType));
            remoteView.setImageViewBitmap(getResourceId(context.getApplicationContext(), "id", "headerImg"), image);

            // A null image means no large icon is set, whatever "ni" holds.
            NotificationCompat.Builder notificationBuilder = createBuilder(jsonObj, null);
            notificationBuilder.setCustomContentView(remoteView);
            notificationBuilder.setCustomBigContentView(remoteView);
            applyVisibility(jsonObj, notificationBuilder);
            setContentIntents(jsonObj, notificationId, ruleId, notificationBuilder);
            postNotification(jsonObj, notificationId, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a standard notification with no bitmaps. The payload becomes the JSON text given to
     * NotificationTask; tag and id are not read.
     */
    public void showNotificationAsync(Context context, String tag, String json, String ruleId, int id) {
        this.context = context;
        try {
            NotificationTask notificationTask = new NotificationTask(json, ruleId, null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // THREAD_POOL_EXECUTOR lets tasks run side by side, so a long frame animation does
                // not hold up other notifications; the plain execute branch runs only below
                // Honeycomb.
                notificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                notificationTask.execute();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Like showNotificationAsync but with caller-supplied bitmaps: image becomes the large icon
     * when "ni" is non-empty, and bigImage the big picture when "eni" is non-empty.
     */
    public void showImageNotification(Context context, String ruleId, String json, Bitmap image, Bitmap bigImage) {
        this.context = context;
        try {
            NotificationTask notificationTask = new NotificationTask(json, ruleId, image, bigImage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                notificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                notificationTask.execute();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Posts a single static frame using the fenranex_sdk_collapsedview layout; showExpandedView
     * does the same with the expanded layout.
     */
    public void showCollapsedView(Context context, String campaignId, String json, Bitmap image) {
        this.context = context;
        try {
            RemoteViewTask remoteViewTask = new RemoteViewTask("fenranex_sdk_collapsedview", json, campaignId, image);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                remoteViewTask.execute();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    public void showExpandedView(Context context, String campaignId, String json, Bitmap image) {
        this.context = context;
        try {
            RemoteViewTask remoteViewTask = new RemoteViewTask("fenranex_sdk_expandedview", json, campaignId, image);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                remoteViewTask.execute();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Starts frame animation in the collapsed layout; dirName is the parent folder that holds one
     * subfolder per camp_id. playExpandedFrames differs only in the layout used.
     */
    public void playCollapsedFrames(Context context, String ruleId, String json, String dirName) {
        this.context = context;
        try {
            FrameLoopTask frameLoopTask = new FrameLoopTask("fenranex_sdk_collapsedview", json, ruleId, dirName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                frameLoopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                frameLoopTask.execute();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    public void playExpandedFrames(Context context, String ruleId, String json, String dirName) {
        this.context = context;
        try {
            FrameLoopTask frameLoopTask = new FrameLoopTask("fenranex_sdk_expandedview", json, ruleId, dirName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                frameLoopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                frameLoopTask.execute();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Starts frame animation as big-picture standard notifications instead of a custom layout,
     * reading frames from the same folder structure.
     */
    public void showFrameSequence(Context context, String ruleId, String json, String dirName) {
        this.context = context;
        try {
            FrameSequenceTask frameLoopTask = new FrameSequenceTask(json, ruleId, dirName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                frameLoopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                frameLoopTask.execute();
            }
        } catch (Exception e) {
            //ignore
        }
    }
}
