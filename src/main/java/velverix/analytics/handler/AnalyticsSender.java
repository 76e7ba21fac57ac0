package velverix.analytics.handler;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.counthandler.CombinedSync;

/**
 * AnalyticsManager's sender: every event array it is handed becomes one request kept in the
 * queue (ConnectionDatabase, oldest first) and the queue is uploaded to {baseUrl}/i/V1/events?
 * on one background thread: a JSON POST or a query GET by SdkConfig.useJsonRequests, with the
 * keys and ids of the other calls added when it is sent. A request leaves the queue only on HTTP
 * 200; on any other answer the upload stops and the queue is kept for the next one. Nothing is
 * uploaded before the device is registered. The session seconds the timer counts go with the next
 * request as "session_duration"; the durations AnalyticsManager passes go as "duration".
 */
public class AnalyticsSender {
    /** One thread uploads, so a queued request is never sent twice at once. */
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

    private Context context = null;
    private ConnectionDatabase store = null;
    /** Session seconds counted and not yet sent. */
    private int durationSeconds = 0;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setStore(ConnectionDatabase store) {
        this.store = store;
    }

    public synchronized void accumulateDuration(int seconds) {
        durationSeconds += seconds;
    }

    /** A session starts or comes back: what an earlier run or a refused upload left queued is sent. */
    public void resumePendingSession() {
        flush();
    }

    /** The timer stopped: its last seconds are counted (they go with the next request) and the queue is sent. */
    public void endSession(int seconds) {
        accumulateDuration(seconds);
        flush();
    }

    public void sendSessionEnd(JSONArray events, int duration) {
        queue(events, "duration", duration);
    }

    public void sendEvents(JSONArray events) {
        queue(events, null, 0);
    }

    public void sendDurationEvents(JSONArray events, int duration) {
        queue(events, "duration", duration);
    }

    public void sendBackgroundSession(JSONArray events, int foregroundSeconds) {
        queue(events, "duration", foregroundSeconds);
    }

    public void sendSessionMetadata(String events) {
        try {
            queue(new JSONArray(events), null, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendEventBatch(JSONArray events, String key) {
        queue(events, null, 0);
    }

    /** Keeps one request in the queue, then uploads the queue. */
    private synchronized void queue(JSONArray events, String durationKey, int duration) {
        try {
            JSONObject request = new JSONObject();
            request.put("events", events);
            if (durationKey != null) {
                request.put(durationKey, duration);
            }
            if (durationSeconds > 0) {
                request.put("session_duration", durationSeconds);
                durationSeconds = 0;
            }
            store.insertConnection(request.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        flush();
    }

    /** Uploads what is queued, oldest first, on the upload thread. */
    public void flush() {
        if (store == null || context == null) {
            return;
        }
        uploader.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private void upload() {
        try {
            if (!Api.isDeviceRegistered(context)) {
                return;
            }
            String[] first = store.getFirstConnection();
            while (first[0] != null) {
                if (CombinedSync.send(context, "events", new JSONObject(first[1])) == null) {
                    return;
                }
                store.deleteConnection(first[0]);
                first = store.getFirstConnection();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
