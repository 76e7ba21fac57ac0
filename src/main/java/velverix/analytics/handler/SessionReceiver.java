/*
 * Ends the tracked session when its broadcast arrives, using the live AppSessionTracker or a new
 * one built from the receiving context.
 */
package velverix.analytics.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.context.device.Prefs;

public class SessionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (AppSessionTracker.instance != null) {
                // Clears the suspended flag before ending the session. sessionEndExpire is reset
                // on both paths, and any failure is swallowed.
                AppSessionTracker.sessionSuspended = false;
                AppSessionTracker.instance.endSession(true);
            } else {
                new AppSessionTracker(context).endSessionWithContext(true, context);
            }
            Prefs.putBoolean("sessionEndExpire", false, context);
        } catch (Exception ex) {
        }
    }
}
