/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the real one receives pushes
 * from Google's servers through Google Play services): the base of the app's messaging service.
 * Messages arrive the way the real service gets them, as an Intent with action
 * ACTION_MESSAGING_EVENT started on the app's service (FirebaseMessaging.deliver builds and sends
 * one); onStartCommand turns the intent's extras into a RemoteMessage, calls
 * onMessageReceived and stops itself. An intent with ACTION_NEW_TOKEN (sent by
 * FirebaseInstanceId when it makes a token) calls onNewToken with the "token" extra.
 *
 * The handlers run on the thread of onStartCommand (the main thread), not on a worker thread as
 * in the real service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_NEW_TOKEN.equals(action)) {
                    onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                } else if (action == null || ACTION_MESSAGING_EVENT.equals(action)) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Called for each message delivered to the service. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the install gets a new token. */
    public void onNewToken(String token) {
    }
}
