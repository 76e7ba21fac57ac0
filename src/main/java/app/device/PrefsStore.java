package app.device;

import android.content.Context;

import velverix.context.device.Prefs;

/** The other version's names for {@link Prefs}: the same preference file. */
public class PrefsStore {
    public static String getString(String key, Context context) {
        return Prefs.getString(key, context);
    }

    public static void saveString(String key, String value, Context context) {
        Prefs.putString(key, value, context);
    }

    public static boolean getBoolean(String key, Context context) {
        return Prefs.getBoolean(key, context);
    }

    public static void saveBoolean(String key, boolean value, Context context) {
        Prefs.putBoolean(key, value, context);
    }

    public static long getLong(String key, Context context) {
        return Prefs.getLong(key, context);
    }

    public static void saveLong(String key, long value, Context context) {
        Prefs.putLong(key, value, context);
    }
}
