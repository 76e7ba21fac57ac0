/*
 * Keeps one shared instance that builds JSON event records and passes them to an AnalyticsSender,
 * and measures session time in whole seconds. init or refreshConfig gives the sender a context and
 * a ConnectionDatabase. startTimer replaces any running Timer with one that ticks every 30 seconds
 * and opens a session. Each tick, while the session is active and the screen is on, passes the
 * seconds since sessionStartSeconds to the sender. stopTimer cancels the timer and reports the
 * rest through endSession. sendEvent merges device context, session id, timestamps and campaign
 * fields into one record and picks the sender call by event key.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;
import velverix.util.settings.SdkConfig;
import velverix.util.settings.SdkEnums;

public class AnalyticsManager {
    private final String tag = "TSD";
    /**
     * Static and overwritten by both getInstance and init, so the context from the latest call is
     * the one read by ticks and by sendEvent.
     */
    public  static  Context appContext = null;
    private static AnalyticsManager instance = null;
    private ConnectionDatabase store;
    private AnalyticsSender sender;

    /**
     * Seconds measured but not yet handed to the sender; each hand-off subtracts the int-cast
     * amount, so it returns to zero unless the total passes the int range.
     */
    private long accumulatedSeconds;
    private int elapsedCounter;
    /**
     * Epoch seconds from which the next measurement counts; startSession sets it and each counted
     * tick moves it forward to the tick time.
     */
    private long sessionStartSeconds;
    // When the session began (Session_Start); the ticks move sessionStartSeconds, not this
    private long sessionBeginSeconds;
    /**
     * Set by startSession and cleared by endSession; a tick does nothing while it is false.
     */
    private boolean sessionActive;
    private Timer timer = null;

    // Foreground timestamp, used to compute the time spent before going to background
    private static long lastForegroundEpoch = 0;
    private static String lastForegroundTag = "";

    /**
     * The sender exists from construction, but it gets its context and store only later, when init
     * or refreshConfig runs.
     */
    private AnalyticsManager() {
        try {
            sender = new AnalyticsSender();
            sessionActive = false;
            accumulatedSeconds = 0L;
            elapsedCounter = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get Instance
     */
    public static AnalyticsManager getInstance(Context context) {
        try {
            // Context is replaced even when the instance already exists, so every caller shares
            // the most recent one.
            appContext = context;
            if (instance == null) {
                instance = new AnalyticsManager();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return instance;
    }

    /**
     * Init
     */
    public void init(Context context, String appKey, String appID, String apiKey, String sessionToken, String deviceID, String appUserId, String androidKey, boolean enabled) {
        try {
            appContext = context;
            // Each init call creates a new ConnectionDatabase and hands it to the sender,
            // replacing any earlier one.
            store = new ConnectionDatabase(context);
            // The keys, ids, token and flag go unused: CombinedSync.send adds the current keys
            // and ids to each request the sender makes.
            sender.setContext(context);
            sender.setStore(store);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void refreshConfig() {
        try {
            // Rebuilds the store from the static appContext, which getInstance or init must have
            // set beforehand.
            store = new ConnectionDatabase(appContext);
            sender.setStore(store);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Start timer and session
     */
    public void startTimer() {
        try {
            // Cancelling and purging the old timer first means repeated startTimer calls leave
            // only one ticking task.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            timer = new Timer();
            // The first tick fires 30 seconds after scheduling, then every 30 seconds on the
            // Timer's own background thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 30000, 30000);
        } catch (Exception ext) {
            ext.printStackTrace();
        }
        // Kept in its own try so the session still starts if scheduling throws.
        try {
            startSession();
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Stop timer
     */
    public void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception ext) {
            ext.printStackTrace();
        }
        // Runs even when no timer existed, so a stop with no earlier start still reports a
        // duration to the sender.
        try {
            endSession();
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Start session
     */
    private void startSession() {
        try {
            sessionStartSeconds = System.currentTimeMillis() / 1000;
            // The sender resumes any pending session first, then is credited one second at once,
            // before any tick has run.
            sender.resumePendingSession();
            sender.accumulateDuration(1);
            sessionActive = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * END SESSION
     */
    private void endSession() {
        try {
            // Example: session started at 1000, last tick at 1030 moved the start to 1030, stop at
            // 1045 adds 15; duration 15 goes to sender.endSession and the accumulator drops back
            // to 0.
            long elapsed = System.currentTimeMillis() / 1000;
            accumulatedSeconds += (elapsed - sessionStartSeconds);

            int duration = (int) accumulatedSeconds;
            sender.endSession(duration);
            accumulatedSeconds -= duration;

            sessionActive = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Timer tick
     */
    private void onTimerTick() {
        try {
            // The return leaves the whole method, even though it sits inside a try.
            if (!sessionActive) return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // When the screen is off, tracking stops and sessionStartSeconds is not advanced, so
            // if ticks continue, the whole gap is counted by the next tick with the screen on. Any
            // error in this check is swallowed, and counting goes ahead.
            if (!ContextHelper.isScreenOn(appContext)) {
                AppSessionTracker.stopActiveTracking();
                return;
            }
        } catch (Exception ex) {
        }
        try {
            long currentTime = System.currentTimeMillis() / 1000;
            // Example: start 1000, tick at 1030 adds 30 and moves the start to 1030, so the next
            // tick at 1060 counts only its own 30.
            accumulatedSeconds += (currentTime - sessionStartSeconds);
            sessionStartSeconds = currentTime;

            int duration = (int) accumulatedSeconds;
            sender.accumulateDuration(duration);
            accumulatedSeconds -= duration;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendEvent(EventData velverixEvent) {
        try {
            // If a JSONException stops the record part way, the partly built object (or null)
            // still goes into the array and is routed below.
            JSONObject serverEventJson = null;
            JSONArray eventJsonArray = new JSONArray();
            // Seconds to subtract from the session end duration
            int removeSeconds = 0;

            try {
                serverEventJson = new JSONObject(DeviceInfo.buildContextString(appContext, false));
                serverEventJson.put("key", velverixEvent.key);
                // Add session id in event
                try {
                    // The stored session id wins; the segmentation's sid is used only when no id
                    // is stored, and it also stays inside segmentation.
                    String sessionid = Prefs.getString("sessionUniqueIDValue", appContext);
                    if (sessionid != null && sessionid.length() > 0) {
                        serverEventJson.put("sid", sessionid);
                    } else {
                        // Fall back to the session id carried in the segmentation
                        if (velverixEvent.segmentation != null && velverixEvent.segmentation.containsKey("sid")) {
                            serverEventJson.put("sid", velverixEvent.segmentation.get("sid"));
                        }
                    }
                } catch (Exception ex){
                }
                // Session_End is stamped with the last background time, not its own time.
                // App_Background stores its seconds times 1000, so the value is whole seconds:
                // timestamp 1200 is stored as 1200000, giving Session_End timestamp 1200 and
                // mtimestamp 1200000.
                if (velverixEvent.key.equalsIgnoreCase("Session_End")) {
                    long lastSeenTime = Prefs.getLong("lastAppBackGrdEpoch", appContext);
                    serverEventJson.put("timestamp", (lastSeenTime / 1000));
                    serverEventJson.put("mtimestamp", lastSeenTime);
                } else if (velverixEvent.key.equalsIgnoreCase("App_Background")) {
                    serverEventJson.put("timestamp", velverixEvent.timestamp);
                    if (velverixEvent.milliTimestamp > 0) {
                        serverEventJson.put("mtimestamp", velverixEvent.milliTimestamp);
                    }
                    Prefs.putLong("lastAppBackGrdEpoch", velverixEvent.timestamp * 1000, appContext);
                } else {
                    serverEventJson.put("timestamp", velverixEvent.timestamp);
                    if (velverixEvent.milliTimestamp > 0) {
                        serverEventJson.put("mtimestamp", velverixEvent.milliTimestamp);
                    }
                }

                // Session end may carry a duration to remove
                try {
                    if (velverixEvent.key.equalsIgnoreCase("Session_End")) {
                        if (velverixEvent.segmentation != null) {
                            // A non-String value or a non-numeric string throws, is swallowed, and
                            // leaves removeSeconds at 0 with segmentation kept. On success the
                            // whole segmentation is dropped, not only this key.
                            String removeDuration = (String) velverixEvent.segmentation.get("_remove_duration");
                            if (removeDuration != null && removeDuration.length() > 0) {
                                removeSeconds = Integer.parseInt(removeDuration);
                                velverixEvent.segmentation.remove("_remove_duration");
                                velverixEvent.segmentation = null;
                            }
                        }
                    }
                } catch (Exception ex) {

                }

                // Put common campaign information
                try {
                    // For the four campaign tracking names, camp_type moves to the top level, and
                    // the whole segmentation is then dropped from the record.
                    if (velverixEvent.key.equalsIgnoreCase(SdkEnums.CampaignEvents.CampaignEventType.CmpTypeReceived.getTrackingName()) || velverixEvent.key.equalsIgnoreCase(SdkEnums.CampaignEvents.CampaignEventType.CmpTypeViewed.getTrackingName()) ||
                            velverixEvent.key.equalsIgnoreCase(SdkEnums.CampaignEvents.CampaignEventType.CmpTypeClicked.getTrackingName()) || velverixEvent.key.equalsIgnoreCase(SdkEnums.CampaignEvents.CampaignEventType.CmpTypeDeleted.getTrackingName())) {
                        if (velverixEvent.segmentation != null) {
                            // Get campaign type information
                            String campType = (String) velverixEvent.segmentation.get("camp_type");
                            if (campType != null && campType.length() > 0) {
                                serverEventJson.put("camp_type", campType);
                                velverixEvent.segmentation.remove("camp_type");
                                velverixEvent.segmentation = null;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                try {
                    if (velverixEvent.campaignId != null)
                        serverEventJson.put("campid", velverixEvent.campaignId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (velverixEvent.appId != null)
                        serverEventJson.put("appid", velverixEvent.appId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Whatever segmentation survives the steps above is nested as a JSON object under
                // "segmentation".
                if (velverixEvent.segmentation != null)
                    serverEventJson.put("segmentation", new JSONObject(velverixEvent.segmentation));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            eventJsonArray.put(serverEventJson);

            /******************************************************* Event Encode ****************************************************/
            String eventsStr = eventJsonArray.toString();
            // encode events
            if (SdkConfig.sdkEnabled) {
                try {
                    eventsStr = URLEncoder.encode(eventsStr, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Keys match case-insensitively; a key not matched by any branch is sent through
            // sendEventBatch along with its key.
            try {
                // Remember when the app came to foreground, a session's first time included
                if(velverixEvent.key.equalsIgnoreCase("App_Foreground") || velverixEvent.key.equalsIgnoreCase("Session_Start")) {
                    // Static, so it holds across instances, and no background event resets it; two
                    // background events in a row both measure from the same foreground time.
                    lastForegroundEpoch = System.currentTimeMillis() / 1000;
                }

                // Special case for app_onSession
                if (velverixEvent.key.equalsIgnoreCase("Session_End")) {
                    // Calculate session time
                    long endTime = System.currentTimeMillis();
                    // sessionBeginSeconds comes from the last Session_Start timestamp. Example:
                    // begin 1000, end at 1600.7 seconds gives 600; with _remove_duration "50", 550
                    // is sent.
                    int duration = (int) (endTime / 1000.0 - sessionBeginSeconds);
                    duration -= removeSeconds;
                    sender.sendSessionEnd(eventJsonArray, duration);
                } else if (velverixEvent.key.equalsIgnoreCase("Session_Start")) {
                    // Send all event now
                    sessionBeginSeconds = velverixEvent.timestamp;
                    // Records the Session_Start time, which a later Session_End uses to compute
                    // its duration.
                    sender.sendEvents(eventJsonArray);
                } else if (velverixEvent.key.equalsIgnoreCase("CSession_Start")){
                    // Send all events now
                    sender.sendDurationEvents(eventJsonArray, velverixEvent.duration);
                }else if (velverixEvent.key.equalsIgnoreCase("CSession_End")){
                    // Send all events now
                    sender.sendDurationEvents(eventJsonArray, velverixEvent.duration);
                } else if (velverixEvent.key.equalsIgnoreCase("App_Background")) {
                    // Seconds since the app came to foreground
                    int backgroundTime = 0;
                    // Stays 0 until an App_Foreground or Session_Start has been seen in this
                    // process, and in that case 0 is sent.
                    if (lastForegroundEpoch > 0) {
                        backgroundTime = (int) (System.currentTimeMillis() / 1000 - lastForegroundEpoch);
                    }
                    sender.sendBackgroundSession(eventJsonArray, backgroundTime);
                }else if (velverixEvent.key.equalsIgnoreCase("Session_Record")){
                    // Send session metadata
                    sender.sendSessionMetadata(eventJsonArray.toString());
                } else {
                    // Send All events now
                    sender.sendEventBatch(eventJsonArray, velverixEvent.key);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Generate Event
     *
     * @param eventName
     * @param deviceevent
     * @param count
     * @param sum
     */
    public void trackEvent(String eventName, Map<String, Object> deviceevent, int count, double sum) {
        try {
            // count and sum are not used; the event gets both second and millisecond timestamps
            // from one clock read.
            EventData se = new EventData();
            se.key = eventName;
            se.segmentation = deviceevent;
            long currentTime = System.currentTimeMillis();
            se.timestamp = currentTime / 1000;
            se.milliTimestamp = currentTime;
            sendEvent(se);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track campaign event
     *
     * @param eventName
     * @param campaignId
     * @param deviceevent
     * @param count
     * @param sum
     */
    public void trackCampaignEvent(String eventName, String campaignId, Map<String, Object> deviceevent, int count, double sum) {
        try {
            // milliTimestamp is left unset here; sendEvent adds mtimestamp only when that value is
            // positive.
            EventData se = new EventData();
            se.key = eventName;
            se.campaignId = campaignId;
            se.segmentation = deviceevent;
            long currentTime = System.currentTimeMillis();
            se.timestamp = currentTime/1000;
            sendEvent(se);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track app event with a count
     *
     * @param eventName
     * @param appId
     * @param count
     */
    public void trackCampaignCount(String eventName, String appId, int count) {
        try {
            // The count travels in duration, which sendEvent passes on only for the CSession_Start
            // and CSession_End keys.
            EventData se = new EventData();
            se.key = eventName;
            se.appId = appId;
            se.duration = count;
            long currentTime = System.currentTimeMillis();
            se.timestamp = currentTime/1000;
            sendEvent(se);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flush to storage
     */
    public void flush() {
        try {
            // Pushes whatever the sender holds to storage; this manager keeps no event queue of
            // its own.
            sender.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
