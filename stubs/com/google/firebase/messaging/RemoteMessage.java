/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (the real one wraps a message pushed by
 * Google's servers): a message built from the extras of the intent that delivered it (see
 * FirebaseMessaging.messageIntent). The data are the string extras other than the reserved ones
 * ("from", "collapse_key", "message_type" and keys starting with "google." or "gcm.");
 * "from" is the sender.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    static final String EXTRA_FROM = "from";

    private final Bundle extras;
    private Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? new Bundle(extras) : new Bundle();
    }

    @SuppressWarnings("deprecation") // Bundle.get: the value's type is tested here
    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !isReserved(key)) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    public String getFrom() {
        return extras.getString(EXTRA_FROM);
    }

    private static boolean isReserved(String key) {
        return key.equals(EXTRA_FROM) || key.equals("collapse_key") || key.equals("message_type")
                || key.startsWith("google.") || key.startsWith("gcm.");
    }
}
