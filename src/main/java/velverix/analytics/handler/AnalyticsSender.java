package velverix.analytics.handler;

import android.content.Context;

import org.json.JSONArray;

import velverix.activitysdk.Api;

/**
 * AnalyticsManager's sender: holds the app keys and ids, the queue (a ConnectionDatabase) and
 * the session seconds, and is to turn each event array into a request, queue it and upload the
 * queue to the server. The request format, the queue and the upload are not written yet: for now
 * the send and session methods keep the keys and the seconds and send nothing.
 */
public class AnalyticsSender {
    private boolean enabled = false;
    private AnalyticsManager callback = null;
    private Context context = null;
    private String sessionToken = "";
    private String appKey = "";
    private String appId = "";
    private String apiKey = "";
    private String deviceId = "";
    private String appUserId = "";
    private String androidId = "";
    private ConnectionDatabase store = null;
    /** Session seconds counted since the last report. */
    private int durationSeconds = 0;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCallback(AnalyticsManager callback) {
        this.callback = callback;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setStore(ConnectionDatabase store) {
        this.store = store;
    }

    /** Re-reads the device, user and android ids, which may still be empty when init runs. */
    public void loadIdentifiers() {
        if (context == null) {
            return;
        }
        deviceId = Api.getDeviceId(context);
        appUserId = Api.getUserId(context);
        androidId = Api.getAndroidId(context);
    }

    public void accumulateDuration(int seconds) {
        durationSeconds += seconds;
    }

    /** Not written yet: a session left unfinished by a previous run is to be reported here. */
    public void resumePendingSession() {
    }

    /** Not written yet: the session's seconds are to be reported here. */
    public void endSession(int seconds) {
    }

    /** Not written yet (request, queue, upload). */
    public void sendSessionEnd(JSONArray events, int duration) {
    }

    /** Not written yet (request, queue, upload). */
    public void sendEvents(JSONArray events) {
    }

    /** Not written yet (request, queue, upload). */
    public void sendDurationEvents(JSONArray events, int duration) {
    }

    /** Not written yet (request, queue, upload). */
    public void sendBackgroundSession(JSONArray events, int foregroundSeconds) {
    }

    /** Not written yet (request, queue, upload). */
    public void sendSessionMetadata(String events) {
    }

    /** Not written yet (request, queue, upload). */
    public void sendEventBatch(JSONArray events, String key) {
    }

    /** Not written yet: uploads what is queued. */
    public void flush() {
    }
}
