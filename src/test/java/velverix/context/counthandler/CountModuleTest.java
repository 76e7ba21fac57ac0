package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.activitysdk.SdkTestSupport.runStartedApiService;
import static velverix.activitysdk.SdkTestSupport.waitFor;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowUsageStatsManager;

import app.campaign.UserDataStore;
import app.device.PrefsStore;
import app.sync.SyncJob;
import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.activitysdk.SdkTestCase;
import velverix.context.device.Prefs;

/** The count module: usage counting and the upload job the system runs. */
public class CountModuleTest extends SdkTestCase {
    private static final long HOUR = 3600000L;
    private JobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void startSchedulesTheUploadJobWhoseRunSendsTheCountedUsageAndStopCancelsIt() throws Exception {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.maps")
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());
        Prefs.putBoolean("deviceFirstRegister", true, app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Api.initSdk("app-1", "key-1", "api-1", activity);
        Api.startContext(activity, new SdkConfig());
        runStartedApiService();

        assertTrue(waitFor(() -> jobs.getAllPendingJobs().size() == 2, 10));
        assertEquals(10000, jobs.getPendingJob(SyncJob.EXACT_JOB_ID).getMinLatencyMillis());
        JobInfo periodic = jobs.getPendingJob(SyncJob.PERIODIC_JOB_ID);
        assertTrue(periodic.isPeriodic());
        assertEquals(3 * HOUR, periodic.getIntervalMillis());
        // the counter has sampled the app in the foreground
        assertTrue(waitFor(() -> UserDataStore.getInstance(app).queryTable(UserDataStore.TableName.EAppUsageTbl, 0, "").size() == 1, 10));

        // the system runs the job
        Robolectric.buildService(SyncJob.class).create().get().onStartJob(null);
        assertTrue(waitFor(() -> server.requests("/i/V1/appUsage").size() == 1, 20));
        JSONObject usage = server.requests("/i/V1/appUsage").get(0).values().getJSONArray("usage").getJSONObject(0);
        assertEquals("com.maps", usage.getString("package"));
        assertEquals(1, usage.getInt("counts"));
        assertEquals(now / 86400000 * 86400, usage.getLong("day"));
        assertTrue(PrefsStore.getLong("appLastTickedTime", app) >= now);

        Api.stopContext(activity);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    /** The exact job's delay for a last run at the given time. */
    private long delayAfterLastRunAt(long lastRun) throws Exception {
        PrefsStore.saveLong("appLastTickedTime", lastRun, app);
        CountHandler counts = new CountHandler(app);
        counts.start();
        assertTrue(waitFor(() -> jobs.getPendingJob(SyncJob.EXACT_JOB_ID) != null, 10));
        long delay = jobs.getPendingJob(SyncJob.EXACT_JOB_ID).getMinLatencyMillis();
        counts.stop();
        return delay;
    }

    @Test
    public void theExactJobWaitsForWhatIsLeftOfTheThreeHours() throws Exception {
        long now = System.currentTimeMillis();
        long delay = delayAfterLastRunAt(now - HOUR);
        assertTrue(delay > 2 * HOUR - 60000 && delay <= 2 * HOUR);
        assertEquals(10000, delayAfterLastRunAt(now - 4 * HOUR));
        // a last run in the future (clock set back) runs it now
        assertEquals(0, delayAfterLastRunAt(now + HOUR));
    }
}
