/*
 * Accepts analytics events from any thread and records them on AsyncTask background threads.
 * trackWithContext and trackIntWithContext first store an application context when none is stored
 * yet, then pass to track and trackInt. Those hand campaign events and duration events to send and
 * sendInt. There the AnalyticsHandler from Api is used when it exists; otherwise AnalyticsTracker
 * records the event, on yet another task when no device id is available. Every step catches and
 * drops its exceptions, so callers get no result or error.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Map;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextApplication;

/*
 * Hands analytics events over to background tasks which record them
 * through the analytics handler or the analytics tracker.
 */
public class UsageReporter
{
    /**
     * Returns at once; the arguments travel to the task in order key, objectId, value, ctx, and
     * doInBackground reads them back by position, so the two lists must stay in step.
     */
    public static void trackWithContext(final String key, final String objectId, final Map<String, String> value, final Context ctx)
    {
        try
        {
            AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>()
            {
                @Override
                protected Void doInBackground(Object... props)
                {
                    try
                    {
                        // The Map<String, String> is passed on unchanged; a failed cast or a
                        // failure in sendWithContext is dropped here.
                        sendWithContext((String) props[0], (String) props[1], (Map<String, String>) props[2], (Context) props[3]);
                    }
                    catch (Exception ex)
                    {

                    }
                    return null;
                }
            };

            /*
                ---------------------------------------------------------------
                use the thread pool executor on API 11 (Honeycomb) and above.
                ---------------------------------------------------------------
            */
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                // On the thread pool, events from separate calls can be handled concurrently, so
                // they may reach the handler in a different order than they were tracked.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key, objectId, value, ctx);
            }
            else
            {
                asyncTask.execute(key, objectId, value, ctx);
            }
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Runs on a background thread and only stores the context; the event itself is sent by another
     * task started through track.
     */
    private static void sendWithContext(String category, String action, Map<String, String> value, final Context ctx)
    {
        try
        {

                /*
                    if no application context is stored yet, keep the one
                    derived from the context passed in
                 */

            if (ContextApplication.appContext == null)
            {
                // Only the application context is stored, and only the first time, so later calls
                // with other contexts do not change it.
                ContextApplication.appContext = ctx.getApplicationContext();
            }

            track(category, action, value);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Works only if ContextApplication.appContext is already set, since send reads the context
     * from there and not from the caller.
     */
    public static void track(final String key, final String objectId, final Map<String, String> value)
    {
        try
        {
            AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>()
            {
                @Override
                protected Void doInBackground(Object... props)
                {
                    try
                    {
                        // The map is read as Map<String, Object> through an unchecked cast, which
                        // lets a Map<String, String> from trackWithContext pass through unchanged.
                        send((String) props[0], (String) props[1], (Map<String, Object>) props[2]);
                    }
                    catch (Exception ex)
                    {

                    }
                    return null;
                }
            };

            /*
                ---------------------------------------------------------------
                use the thread pool executor on API 11 (Honeycomb) and above.
                ---------------------------------------------------------------
            */
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key, objectId, value);
            }
            else
            {
                asyncTask.execute(key, objectId, value);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Sends one campaign event, preferring the AnalyticsHandler held by Api and falling back to
     * AnalyticsTracker when there is none.
     */
    private static void send(String category, final String action, final Map<String, Object> appData)
    {
        try
        {
            AnalyticsHandler serviceHandler = Api.getInstance().getAnalyticsHandler();

            // If no *WithContext call has stored a context yet, ctx is null here, and the calls
            // below receive null.
            Context ctx = ContextApplication.appContext;



            // Either path calls AnalyticsHandler.startSession first, so a session exists before
            // the event is sent or recorded.
            if (serviceHandler != null)
            {
                AnalyticsHandler.startSession(ctx);
                serviceHandler.sendCampaignEvent(category, action, appData);
            }
            else
            {
                String deviceId = Api.getDeviceId(ctx);
                // A null or empty device id sends recording to another background task; with an
                // id, recording runs directly on the current task. Both paths record the same
                // event with count 1 and value 1.0.
                if (deviceId == null || deviceId.length() <= 0)
                {
                    AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Object[] params)
                        {
                            Context ctx = (Context) params[0];
                            String category = (String) params[1];
                            String action = (String) params[2];
                            Map<String, Object> appData = (Map<String, Object>) params[3];
                            AnalyticsHandler.startSession(ctx);
                            AnalyticsTracker serviceHandler = AnalyticsTracker.getInstance(ctx);
                            // The count 1 and value 1.0 are fixed; the only event-specific data is
                            // category, action and appData.
                            serviceHandler.recordCampaignEvent(category, action, appData, 1, 1.0);

                            return null;
                        }
                    };

                    /*
                        ---------------------------------------------------------------
                        use the thread pool executor on API 11 (Honeycomb) and above.
                        ---------------------------------------------------------------
                      */
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    {
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctx, category, action, appData);
                    }
                    else
                    {
                        asyncTask.execute(ctx, category, action, appData);
                    }
                }
                else
                {
                    // The device id was already read just above, and this code already runs on a
                    // background task, so no extra task is started here.
                    AnalyticsHandler.startSession(ctx);
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx);
                    tracker.recordCampaignEvent(category, action, appData, 1, 1.0);

                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The int value is boxed into an Integer in the varargs array and unboxed by the cast in
     * doInBackground.
     */
    public static void trackIntWithContext(final String key, final String objectId, final int value, final Context ctx)
    {
        try
        {
            AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>()
            {
                @Override
                protected Void doInBackground(Object... props)
                {
                    try
                    {
                        // Argument positions match the execute call below: key, objectId, value,
                        // ctx.
                        sendIntWithContext((String) props[0], (String) props[1], (int) props[2], (Context) props[3]);
                    }
                    catch (Exception ex)
                    {

                    }
                    return null;
                }
            };

            /*
                ---------------------------------------------------------------
                use the thread pool executor on API 11 (Honeycomb) and above.
                ---------------------------------------------------------------
            */
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key, objectId, value, ctx);
            }
            else
            {
                asyncTask.execute(key, objectId, value, ctx);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Stores the application context if none is stored yet, then goes through trackInt, which
     * starts yet another task; the event is sent two tasks after the caller's call.
     */
    private static void sendIntWithContext(String category, String action, int value, final Context ctx)
    {
        try
        {

                /*
                    if no application context is stored yet, keep the one
                    derived from the context passed in
                 */
            if (ContextApplication.appContext == null)
            {
                ContextApplication.appContext = ctx.getApplicationContext();
            }

            trackInt(category, action, value);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Like track, it relies on ContextApplication.appContext already being set.
     */
    public static void trackInt(final String category, final String action, final int value)
    {
        try
        {
            AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>()
            {
                @Override
                protected Void doInBackground(Object... params)
                {
                    try
                    {
                        // params[2] is the boxed Integer from the execute call and is unboxed by
                        // the cast.
                        sendInt((String) params[0], (String) params[1], (int) params[2]);
                    }
                    catch (Exception ex)
                    {

                    }
                    return null;
                }
            };

            /*
                ---------------------------------------------------------------
                use the thread pool executor on API 11 (Honeycomb) and above.
                ---------------------------------------------------------------
            */
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category, action, value);
            }
            else
            {
                asyncTask.execute(category, action, value);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Same routing as send but for duration events: the value is the recorded amount, with no
     * fixed count or weight.
     */
    private static void sendInt(String category, String action, int value)
    {
        try
        {
            AnalyticsHandler serviceHandler = Api.getInstance().getAnalyticsHandler();
            Context ctx = ContextApplication.appContext;

            if (serviceHandler != null)
            {
                AnalyticsHandler.startSession(ctx);
                serviceHandler.sendDurationEvent(category, action, value);
            }
            else
            {
                String deviceId = Api.getDeviceId(ctx);
                // As in send, a missing device id moves recording to a separate task; otherwise it
                // runs directly on this one.
                if (deviceId == null || deviceId.length() <= 0)
                {
                    AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Object[] params)
                        {
                            Context ctx = (Context) params[0];
                            String category = (String) params[1];
                            String action = (String) params[2];
                            int value = (int) params[3];
                            AnalyticsHandler.startSession(ctx);
                            AnalyticsTracker serviceHandler = AnalyticsTracker.getInstance(ctx);
                            serviceHandler.recordDurationEvent(category, action, value);

                            return null;
                        }
                    };

                    /*
                        ---------------------------------------------------------------
                        use the thread pool executor on API 11 (Honeycomb) and above.
                        ---------------------------------------------------------------
                      */
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    {
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctx, category, action, value);
                    }
                    else
                    {
                        asyncTask.execute(ctx, category, action, value);
                    }
                }
                else
                {
                    // Starts a session before recording, the same as the handler path.
                    AnalyticsHandler.startSession(ctx);
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx);
                    tracker.recordDurationEvent(category, action, value);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

}
