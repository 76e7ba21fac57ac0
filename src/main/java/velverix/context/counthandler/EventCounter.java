package velverix.context.counthandler;

import android.content.Context;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import velverix.activitysdk.ContextSdk;

/**
 * The usage counter of the count module (CountHandler starts and stops it with the upload
 * scheduler): once a minute it samples the app in the foreground and counts it in the usage row
 * of that package and day (UserDataStore "time" rows, found by EAppUsageSearch: timestamp_epoch is
 * the day's start in seconds, counts the samples, lastused the last sample in ms). The rows are
 * uploaded by AppUsageCollector.
 */
public class EventCounter {
    /** 60000 ms is one minute. */
    private static final long SAMPLE_PERIOD_MS = 60000L;

    private Context context = null;
    private Timer timer = null;

    public EventCounter(Context context) {
        this.context = context;
    }

    public void startCounting() {
        stopCounting();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                count();
            }
        }, 0, SAMPLE_PERIOD_MS);
    }

    public void stopCounting() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void count() {
        try {
            String pkg = ContextSdk.getForegroundAppPkgs(context, "");
            if (pkg == null || pkg.length() <= 0) return;

            long now = System.currentTimeMillis();
            long day = now / 1000 / 86400 * 86400;
            UserDataStore store = UserDataStore.getInstance(context);
            List<UsageRecord> rows = store.queryTable(UserDataStore.TableName.EAppUsageSearch, day, pkg);
            if (rows.isEmpty()) {
                UsageRecord record = new UsageRecord();
                record.setName(UserDataStore.TableName.EAppUsageTbl.toString());
                record.setPackageName(pkg);
                record.setTimestamp(day);
                record.setUsedCount(1);
                record.setLastUsed(now);
                store.insert(record);
            } else {
                UsageRecord record = rows.get(0);
                record.setUsedCount(record.getUsedCount() + 1);
                record.setLastUsed(now);
                store.update(record);
            }
        } catch (Exception e) {
        }
    }
}
