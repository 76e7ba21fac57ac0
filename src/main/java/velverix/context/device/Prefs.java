package velverix.context.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preference store: one SharedPreferences file. {@link app.device.PrefsStore} is the
 * same store under the other version's names. An unset key reads as "", false, or -1 (unset for
 * longs and ints, as CampaignManager and ContextSdk.getSessionTimeout expect).
 */
public class Prefs {
    public static final String FILE_NAME = "VelverixSdkPrefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, Context context) {
        return prefs(context).getLong(key, -1L);
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(String key, Context context) {
        return prefs(context).getInt(key, -1);
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
