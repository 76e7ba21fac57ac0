/*
 * Builds analytics events as JSON and hands them to an EventDispatcher, while a 30-second timer
 * counts active session time. getInstance keeps one shared instance and stores the application
 * context statically. initialize must run before events are processed, since it creates the
 * ConnectionDatabase and configures the dispatcher. The three record methods fill an EventData and
 * pass it to processEvent, which loads a JSON template from EventJsonStore, adds the key, session
 * id, timestamps, campaign and segmentation fields, flushes the dispatcher's queue and then routes
 * by key to a dispatcher send method. startTimer and stopTimer bracket a session;
 * updateSessionTime passes elapsed whole seconds to the dispatcher on each tick, and exceptions
 * are caught and printed or ignored inside each method.
 */
package velverix.analytics.handler;

import app.fenranex.model.CampaignType;
import app.fenranex.model.SdkSettings;
import app.device.DeviceUtils;
import app.device.PrefsStore;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
  private static AnalyticsTracker instance = null;
  public static Context appContext = null;
  private EventDispatcher dispatcher;
  private Timer timer = null;

  private static long foregroundTime = 0;

  /**
   * Each call overwrites the static context, even when the instance already exists; the instance
   * itself is created only on the first call.
   */
  public static AnalyticsTracker getInstance(Context appContext) {
    try{
      AnalyticsTracker.appContext = appContext;
      if (instance == null) {
        instance = new AnalyticsTracker();
      }
    } catch (Exception e){
      e.printStackTrace();
    }

    return instance;
  }

  private ConnectionDatabase database;
  private boolean sessionActive;
  private long sessionStart;
  // When the session began (Session_Start); the ticks move sessionStart, not this
  private long sessionBeginSeconds;
  /**
   * Seconds measured since the last handoff to the dispatcher; each handoff subtracts the amount
   * it passed on, which leaves 0 whenever the value fits in an int.
   */
  private long sessionSeconds;
  private int pendingSeconds;

  private AnalyticsTracker() {
    try{
      dispatcher = new EventDispatcher();
      sessionActive = false;
      sessionSeconds = 0;
      pendingSeconds = 0;
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  private void startSession() {
    try{
      // sessionStart is the time of the last tick, not the session's start: updateSessionTime
      // moves it forward every 30 s. The Session_End duration in processEvent is measured from
      // sessionBeginSeconds.
      sessionStart = System.currentTimeMillis() / 1000L;
      // The dispatcher's count is cleared and seeded with one second at every start.
      dispatcher.reset();
      dispatcher.accumulateSeconds(1);
      sessionActive = true;
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Adds the seconds since the last tick and hands the total to flushSeconds; for example, a last
   * tick at 1000 and a stop at 1012 pass 12.
   */
  private void endSession() {
    try{
      long sessionEnd = System.currentTimeMillis() / 1000L;
      sessionSeconds = sessionSeconds + (sessionEnd - sessionStart);
      int sessionSecondsLocal = (int) sessionSeconds;
      dispatcher.flushSeconds(sessionSecondsLocal);
      sessionSeconds = sessionSeconds - sessionSecondsLocal;
      sessionActive = false;
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  private final String sdkKey = "TSD";

  /**
   * Runs on the Timer thread every 30 s; while the screen is off it stops SessionTracker and
   * counts nothing, and if the screen check itself throws, counting goes on.
   */
  private void updateSessionTime() {
    try{
      if (sessionActive) {
        try{
          if (!DeviceUtils.isScreenOn(appContext)) {
            SessionTracker.stop();
            return;
          }
        }catch(Exception e){}

        // Example: a tick at 1030 after sessionStart 1000 adds 30, and sessionStart becomes 1030,
        // so the next tick counts from there.
        long sessionUpdate = System.currentTimeMillis() / 1000L;
        sessionSeconds = sessionSeconds + (sessionUpdate - sessionStart);
        sessionStart = sessionUpdate;
        int sessionSecondsLocal = (int) sessionSeconds;
        dispatcher.accumulateSeconds(sessionSecondsLocal);
        sessionSeconds = sessionSeconds - sessionSecondsLocal;
      }
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Must run before any event is processed, since the dispatcher needs its database, URL and
   * identifiers; the osResolution argument is what becomes the device id.
   */
  public void initialize(final Context appContext, final String codeReference, final String appIdentifier,
                         final String appName, final String serviceUrl, final String versionName, final String platform,
                         final String osResolution, final boolean trackingFlag) {
    try{
      AnalyticsTracker.appContext = appContext;
      database = new ConnectionDatabase(appContext);
      dispatcher.setDebugMode(trackingFlag);
      dispatcher.setTracker(this);
      dispatcher.setContext(appContext);
      dispatcher.setServerUrl(serviceUrl);
      dispatcher.setSdkKey(codeReference);
      dispatcher.setAppId(appIdentifier);
      dispatcher.setAppName(appName);
      dispatcher.setVersion(versionName);
      dispatcher.setPlatform(platform);
      dispatcher.setDeviceId(osResolution);
      dispatcher.setDatabase(database);
    } catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Opens a fresh ConnectionDatabase on the stored context and gives it to the dispatcher; it
   * needs appContext to have been set by getInstance or initialize.
   */
  public void resetDatabase() {
    try{
      database = new ConnectionDatabase(appContext);
      dispatcher.setDatabase(database);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Cancels any earlier timer first, so only one ticker is scheduled; the first tick comes 30 s
   * after the start, and startSession runs even if scheduling failed.
   */
  public void startTimer() {
    try{
      if (timer != null) {
        timer.cancel();
        timer.purge();
        timer = null;
      }

      timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          updateSessionTime();
        }
      }, 30000, 30000);
    } catch (Exception e){
      e.printStackTrace();
    }

    try{
      startSession();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Cancels the ticker and then counts the seconds since the last tick through endSession, which
   * runs even when no timer existed.
   */
  public void stopTimer() {
    try{
      if (timer != null) {
        timer.cancel();
        timer.purge();
        timer = null;
      }
    } catch (Exception e){
      e.printStackTrace();
    }

    try{
      endSession();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Builds a one-element JSON array from the event and routes it by key, comparing keys without
   * regard to case; removeDuration holds seconds to subtract from a Session_End duration.
   */
  public void processEvent(EventData mdEvent) {
    try {
      int removeDuration = 0;
      JSONArray eventArray = new JSONArray();
      JSONObject event = null;
      try {
        // If the template fails to parse or a put throws, the inner catch leaves event null or
        // partly filled, and the array is still built and routed below.
        event = new JSONObject(EventJsonStore.load(appContext, false));
        event.put("key", mdEvent.key);
        //add userUniqueId
        try {
          // A stored session id wins; the segmentation's sid is used only when none is stored.
          String sessionId = PrefsStore.getString("sessionUniqueIDValue", appContext);
          if (sessionId != null && sessionId.length() > 0) {
            event.put("sid", sessionId);
          } else if (mdEvent.segmentation != null) {
            if (mdEvent.segmentation.containsKey("sid")) {
              event.put("sid", mdEvent.segmentation.get("sid"));
            }
          }
        } catch (Exception e) {
        }

        // Session_End takes its timestamps from the stored last background time, in milliseconds,
        // rather than from the event.
        if (mdEvent.key.equalsIgnoreCase("Session_End")) {
          long last_background = PrefsStore.getLong("lastAppBackGrdEpoch", appContext);
          event.put("timestamp", last_background/1000L);
          event.put("mtimestamp", last_background);
        } else if (mdEvent.key.equalsIgnoreCase("App_Background")) {
          event.put("timestamp", mdEvent.timestamp);
          if (mdEvent.milliTimestamp > 0) {
            event.put("mtimestamp", mdEvent.milliTimestamp); //Mili
          }

          // Stored in milliseconds built from the seconds timestamp, so 1700 becomes 1700000, and
          // the Session_End branch reads it back as 1700 and 1700000.
          PrefsStore.saveLong("lastAppBackGrdEpoch", mdEvent.timestamp * 1000, appContext);
        } else {
          event.put("timestamp", mdEvent.timestamp);
          if (mdEvent.milliTimestamp > 0) {
            event.put("mtimestamp", mdEvent.milliTimestamp); //Mili
          }
        }

        try {
          if (mdEvent.key.equalsIgnoreCase("Session_End") && mdEvent.segmentation != null) {
            // The cast expects a String; any other value throws, the throw is swallowed and
            // removeDuration stays 0.
            String temp = (String) mdEvent.segmentation.get("_remove_duration");
            if (temp != null && temp.length() > 0) {
              removeDuration = Integer.parseInt(temp);
              try {
                mdEvent.segmentation.remove("_remove_duration");
                // Clearing segmentation here means that Session_End is sent with no segmentation
                // object.
                mdEvent.segmentation = null;
              } catch (Exception e) {
              }
            }
          }
        } catch (Exception e) {
        }

        try {
          // For the four campaign keys, a non-empty String camp_type moves to the top level and
          // the rest of the segmentation is dropped.
          if (mdEvent.key.equalsIgnoreCase(CampaignType.CmpTypeReceived.getEventKey())
              || mdEvent.key.equalsIgnoreCase(CampaignType.CmpTypeViewed.getEventKey())
              || mdEvent.key.equalsIgnoreCase(CampaignType.CmpTypeClicked.getEventKey())
              || mdEvent.key.equalsIgnoreCase(CampaignType.CmpTypeDeleted.getEventKey())) {
            if (mdEvent.segmentation != null && mdEvent.segmentation.get("camp_type") != null) {
              String campType = (String) mdEvent.segmentation.get("camp_type");
              if (campType != null && campType.length() > 0) {
                event.put("camp_type", campType);
                mdEvent.segmentation.remove("camp_type");
                mdEvent.segmentation = null;
              }
            }
          }
        } catch (Exception e) {
        }


        try {
          if (mdEvent.campaignId != null) {
            event.put("campid", mdEvent.campaignId);
          }

        } catch (Exception exc) {
          exc.printStackTrace();
        }
        try {
          if (mdEvent.appId != null) {
            event.put("appid", mdEvent.appId);
          }

        } catch (Exception exc) {
          exc.printStackTrace();
        }

        try {
          if (mdEvent.segmentation != null) {
            // Any segmentation still set is copied in as a nested object.
            event.put("segmentation", new JSONObject(mdEvent.segmentation));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }

      eventArray.put(event);
      String eventsJson = eventArray.toString();

      if (SdkSettings.trackingEnabled) {
        try {
          eventsJson = URLEncoder.encode(eventsJson, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      try {
        // The queue is flushed before the new event is sent, and any failure of the flush is
        // ignored.
        dispatcher.flushQueue();
      } catch (Exception e) {

      }

      if(mdEvent.key.equalsIgnoreCase("App_Foreground") || mdEvent.key.equalsIgnoreCase("Session_Start")) {
        // Static, so it survives across instances. It is never reset, so each App_Background is
        // measured from the latest App_Foreground or Session_Start.
        foregroundTime = System.currentTimeMillis() / 1000L;
      }

      if (mdEvent.key.equalsIgnoreCase("Session_End")) {
        long sessionend = System.currentTimeMillis() / 1000L;
        double sessionendnew = (double) sessionend;
        // Example: sessionBeginSeconds 1000, now 1045, _remove_duration 5 gives 40.
        int duration = (int) (sessionendnew - sessionBeginSeconds) - removeDuration;
        dispatcher.sendSessionEnd(eventArray, duration);
      } else if (mdEvent.key.equalsIgnoreCase("Session_Start")) {
        // The event's own timestamp, in seconds, becomes the base that the Session_End branch
        // subtracts from.
        sessionBeginSeconds = mdEvent.timestamp;
        dispatcher.sendSessionStart(eventArray);
      } else if (mdEvent.key.equalsIgnoreCase("CSession_Start")
          || mdEvent.key.equalsIgnoreCase("CSession_End")) {
        // Custom session keys pass the duration given to recordDurationEvent; the other recorders
        // leave it at 0.
        dispatcher.sendCustomSession(eventArray, mdEvent.duration);
      } else if (mdEvent.key.equalsIgnoreCase("App_Background")) {
        int duration = 0;
        // Until the first App_Foreground or Session_Start, the background duration is 0.
        // Example: foreground 200, background 260 gives 60.
        if(foregroundTime > 0) {
          double backgroundTime = System.currentTimeMillis() / 1000L;
          duration = (int) (backgroundTime - foregroundTime);
        }
        dispatcher.sendBackground(eventArray, duration);
      } else if(mdEvent.key.equalsIgnoreCase("Session_Record")) {
        // Session_Record is sent as a JSON string, not as an array.
        dispatcher.sendRecord(eventArray.toString());
      } else {
        dispatcher.sendEvents(eventArray, mdEvent.key);
      }

    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * count and sum are not stored; of the three recorders only this one sets milliTimestamp, so
   * events from the other two get mtimestamp only on the Session_End path.
   */
  public void recordEvent(final String key, final Map<String, Object> segmentation, final int count, final double sum) {
    try{
      EventData mdEvent = new EventData();

      mdEvent.key = key;
      mdEvent.segmentation = segmentation;

      long milliSec = System.currentTimeMillis();
      mdEvent.timestamp = milliSec / 1000L;
      mdEvent.milliTimestamp = milliSec;

      processEvent(mdEvent);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * The campaign id is sent as campid.
   */
  public void recordCampaignEvent(final String key, final String campaignId, final Map<String, Object> segmentation, final int count,
                                  final double sum) {
    try{
      EventData mdEvent = new EventData();
      mdEvent.key = key;
      mdEvent.campaignId = campaignId;
      mdEvent.segmentation = segmentation;
      mdEvent.timestamp = System.currentTimeMillis() / 1000L;

      processEvent(mdEvent);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * The id is sent as appid, and duration reaches the dispatcher only for the custom session keys.
   */
  public void recordDurationEvent(final String key, final String id, final int duration) {
    try{
      EventData mdEvent = new EventData();
      mdEvent.key = key;
      mdEvent.appId = id;
      mdEvent.duration = duration;
      mdEvent.timestamp = System.currentTimeMillis() / 1000L;


      processEvent(mdEvent);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Delegates to the dispatcher's stop method.
   */
  public void flush() {
    try{
      dispatcher.stop();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

}
