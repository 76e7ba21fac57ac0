/*
 * Stand-in for Firebase's FirebaseInstanceId (the real one gets a push registration token from
 * Google's servers through Google Play services): gives each install a token of its own.
 * The first request makes a random UUID, keeps it in the FirebaseApp.STUB_PREFS preference file
 * under "token" and returns it ever after. When it is new, the app's messaging service (the
 * service that answers "com.google.firebase.MESSAGING_EVENT") is started with action
 * FirebaseMessagingService.ACTION_NEW_TOKEN, so that its onNewToken runs, as with the real
 * library. The returned Task is already complete (see Task for why listeners run synchronously).
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /** Needs FirebaseApp.initializeApp first (IllegalStateException otherwise). */
    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        String token;
        try {
            token = token();
        } catch (RuntimeException e) {
            source.setException(e);
            return source.getTask();
        }
        source.setResult(new InstanceIdResult(token));
        return source.getTask();
    }

    private String token() {
        String token;
        boolean created = false;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = app.stubPreferences();
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null || token.isEmpty()) {
                token = UUID.randomUUID().toString();
                if (!prefs.edit().putString(KEY_TOKEN, token).commit()) {
                    throw new IllegalStateException("could not store the token");
                }
                created = true;
            }
        }
        if (created) {
            announceNewToken(app.getApplicationContext(), token);
        }
        return token;
    }

    /** Starts the app's messaging service with the new token; skipped when the app has none or may not start it now. */
    private static void announceNewToken(Context context, String token) {
        try {
            Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
            if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
                return;
            }
            ServiceInfo service = services.get(0).serviceInfo;
            Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(service.packageName, service.name)
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
            context.startService(intent);
        } catch (RuntimeException e) {
            // e.g. IllegalStateException for a service start while the app is in the background
        }
    }
}
