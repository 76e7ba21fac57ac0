package app.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Feedback form of a running feedback campaign (PackageChangeReceiver.checkFeedback): start opens
 * the form URL with an ACTION_VIEW intent, once until stop; stop is called when no feedback campaign
 * runs any more. A page opened in another app cannot be closed from here, so stop only ends this
 * launcher's "started" state, and the next start opens the form again.
 */
public class ServerLauncher {
    private static boolean started = false;

    public static void start(Context ctx, String url) {
        if (started) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        started = true;
    }

    public static void stop() {
        started = false;
    }
}
