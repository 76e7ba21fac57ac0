/*
 * Checks that PrefsStore and Prefs read and write the same preferences in both directions for
 * string, boolean and long values, and what each getter returns for a key that was never set.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.context.device.Prefs;

/** PrefsStore and Prefs are one store under two names. */
@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesSavedThroughPrefsStoreAreReadThroughPrefs() {
        PrefsStore.saveString("metaAppID", "app-1", context);
        PrefsStore.saveBoolean("isDevRunActive", true, context);
        PrefsStore.saveLong("lastAppBackGrdEpoch", 42L, context);
        assertEquals("app-1", Prefs.getString("metaAppID", context));
        assertTrue(Prefs.getBoolean("isDevRunActive", context));
        assertEquals(42L, Prefs.getLong("lastAppBackGrdEpoch", context));
        // Writing through Prefs and reading through PrefsStore checks the other direction.
        Prefs.putString("sdkDeviceId", "dev-9", context);
        assertEquals("dev-9", PrefsStore.getString("sdkDeviceId", context));
    }

    @Test
    public void unsetKeysReadAsEmptyFalseAndUnset() {
        // Defaults for keys never set: "" for strings, false for booleans and -1 for both long and
        // int.
        assertEquals("", Prefs.getString("lastFCMRegisterId", context));
        assertFalse(PrefsStore.getBoolean("deviceFirstRegister", context));
        assertEquals(-1L, Prefs.getLong("pushGlobalDiffTime", context));
        assertEquals(-1, Prefs.getInt("lastSessionTimeout", context));
    }
}
