package app.sync;

import android.content.Context;

/**
 * The periodic upload job of the count module: UploadScheduler schedules one run after a delay
 * and a repeating run every three hours, and cancels both on stop. The scheduling and the run are
 * not written yet: for now the calls do nothing.
 */
public class SyncJob {

    public static void scheduleExactJob(long delayMs) {
    }

    public static void schedulePeriodicJob(Context context) {
    }

    public static void cancelJob(Context context) {
    }
}
