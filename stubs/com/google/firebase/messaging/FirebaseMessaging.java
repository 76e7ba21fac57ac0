/*
 * Stand-in for Firebase Cloud Messaging's client class (the real one needs Google Play services
 * and Google's servers): topic subscriptions, plus the helpers an app or test uses to push a
 * message to the app's messaging service.
 * - subscribeToTopic adds the topic to the set in the FirebaseApp.STUB_PREFS preference file
 *   under "topics" and returns a completed Task (a "/topics/" prefix is dropped).
 *   subscribedTopics(Context) reads the set back.
 * - messageIntent builds the intent the messaging service receives (action
 *   FirebaseMessagingService.ACTION_MESSAGING_EVENT, the data as string extras and "from");
 *   deliver sends it with Context.startService. Under Robolectric, start the
 *   service with that intent instead (Robolectric.buildService(cls, intent)...startCommand).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final String KEY_TOPICS = "topics";
    private static final String TOPIC_PREFIX = "/topics/";

    private static FirebaseMessaging instance;

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Needs FirebaseApp.initializeApp first (IllegalStateException otherwise). */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String name = topic.startsWith(TOPIC_PREFIX) ? topic.substring(TOPIC_PREFIX.length()) : topic;
        boolean stored;
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = app.stubPreferences();
            Set<String> topics = new TreeSet<>(prefs.getStringSet(KEY_TOPICS, Collections.emptySet()));
            topics.add(name);
            stored = prefs.edit().putStringSet(KEY_TOPICS, topics).commit();
        }
        if (stored) {
            source.setResult(null);
        } else {
            source.setException(new IllegalStateException("could not store the topics"));
        }
        return source.getTask();
    }

    /** The topics the app's install is subscribed to, sorted. */
    public static Set<String> subscribedTopics(Context context) {
        synchronized (FirebaseMessaging.class) {
            Set<String> topics = context.getSharedPreferences(FirebaseApp.STUB_PREFS, Context.MODE_PRIVATE)
                    .getStringSet(KEY_TOPICS, Collections.emptySet());
            return Collections.unmodifiableSet(new TreeSet<>(topics));
        }
    }

    /** The intent that delivers a message with these data to the given messaging service. */
    public static Intent messageIntent(Context context, Class<? extends Service> service, Map<String, String> data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(context, service);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        intent.putExtra(RemoteMessage.EXTRA_FROM, "stub-sender");
        return intent;
    }

    /** Delivers a message with these data to the given messaging service, as a push would. */
    public static ComponentName deliver(Context context, Class<? extends Service> service, Map<String, String> data) {
        return context.startService(messageIntent(context, service, data));
    }
}
