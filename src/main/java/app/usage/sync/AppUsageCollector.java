package app.usage.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import velverix.context.counthandler.CombinedSync;

/**
 * Collects the app install, removal and usage records kept in UserDataStore and uploads them to
 * {baseUrl}/i/V1/appUsage on its own thread; started after a package change once the device is
 * registered, and by the periodic SyncJob. Rows the server took (HTTP 200) are deleted, so each is
 * sent once.
 */
public class AppUsageCollector {
    private Context context = null;

    public AppUsageCollector(Context context) {
        this.context = context;
    }

    public void startCollection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // one collection at a time, so rows read by one are deleted before another reads
                synchronized (AppUsageCollector.class) {
                    try {
                        UserDataStore store = UserDataStore.getInstance(context);
                        List<UsageRecord> sent = new ArrayList<UsageRecord>();

                        // install/remove rows: package, action, timestamp in seconds
                        JSONArray installs = new JSONArray();
                        for (UsageRecord record : store.queryTable(UserDataStore.TableName.EAppInstallTbl, 0, "")) {
                            installs.put(new JSONObject().put("package", record.getPackageName())
                                    .put("action", record.getName()).put("timestamp", record.getTimestamp()));
                            sent.add(record);
                        }

                        // usage rows the event counter keeps: foreground samples per package and day
                        JSONArray usage = new JSONArray();
                        for (UsageRecord record : store.queryTable(UserDataStore.TableName.EAppUsageTbl, 0, "")) {
                            usage.put(new JSONObject().put("package", record.getPackageName())
                                    .put("day", record.getTimestamp()).put("counts", record.getUsedCount())
                                    .put("lastused", record.getLastUsed()));
                            sent.add(record);
                        }

                        if (sent.isEmpty()) return;

                        JSONObject values = new JSONObject();
                        values.put("installs", installs);
                        values.put("usage", usage);
                        if (CombinedSync.send(context, "appUsage", values) != null) {
                            for (UsageRecord record : sent) {
                                store.delete(record);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }
}
