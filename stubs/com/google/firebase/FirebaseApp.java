/*
 * Stand-in for Firebase's FirebaseApp (the real one reads the project's Google services settings
 * and starts the Firebase components that talk to Google's servers): holds the application
 * context the other Firebase stand-ins work with (the token and the topics live in its
 * SharedPreferences file STUB_PREFS).
 *
 * initializeApp binds the default app to the given context's application; a call with another
 * application (as each Robolectric test brings) binds to that one, so no stale context is kept.
 */
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseApp {

    /** The stand-ins' SharedPreferences file: the install's token and the subscribed topics. */
    public static final String STUB_PREFS = "firebase_stub";

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (defaultApp == null || defaultApp.applicationContext != app) {
            defaultApp = new FirebaseApp(app);
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /** The STUB_PREFS file of this app. */
    public SharedPreferences stubPreferences() {
        return applicationContext.getSharedPreferences(STUB_PREFS, Context.MODE_PRIVATE);
    }
}
