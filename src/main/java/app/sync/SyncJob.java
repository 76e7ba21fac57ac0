package app.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import app.device.PrefsStore;
import app.usage.sync.AppUsageCollector;
import velverix.activitysdk.Api;

/**
 * The periodic upload job of the count module (a JobService run by JobScheduler): UploadScheduler
 * schedules one run after a delay and a repeating run every three hours, and cancels both on stop.
 * A run uploads the usage rows (AppUsageCollector) of a registered device and records its time in
 * appLastTickedTime, from which UploadScheduler computes the next delay.
 */
public class SyncJob extends JobService {
    public static final int EXACT_JOB_ID = 2417001;
    public static final int PERIODIC_JOB_ID = 2417002;
    /** 10800000 ms is three hours. */
    private static final long PERIOD_MS = 10800000L;

    /** The context-less exact schedule uses the context the periodic schedule was given. */
    private static Context context = null;

    public static void scheduleExactJob(long delayMs) {
        try {
            JobInfo job = new JobInfo.Builder(EXACT_JOB_ID, new ComponentName(context, SyncJob.class))
                    .setMinimumLatency(delayMs)
                    .setOverrideDeadline(delayMs)
                    .build();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
        } catch (Exception e) {
        }
    }

    public static void schedulePeriodicJob(Context ctx) {
        context = ctx.getApplicationContext();
        try {
            JobInfo job = new JobInfo.Builder(PERIODIC_JOB_ID, new ComponentName(context, SyncJob.class))
                    .setPeriodic(PERIOD_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
        } catch (Exception e) {
        }
    }

    public static void cancelJob(Context ctx) {
        try {
            JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(EXACT_JOB_ID);
            scheduler.cancel(PERIODIC_JOB_ID);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            if (Api.isDeviceRegistered(this)) {
                new AppUsageCollector(this).startCollection();
                PrefsStore.saveLong("appLastTickedTime", System.currentTimeMillis(), this);
            }
        } catch (Exception e) {
        }
        // The upload goes on in the collector's own thread; nothing is left for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
