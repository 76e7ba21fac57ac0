package app.usage.sync;

import android.content.Context;

/**
 * Collects the app install, removal and usage records kept in UserDataStore for upload; started
 * after a package change once the device is registered. The collection is not written yet: for
 * now startCollection does nothing.
 */
public class AppUsageCollector {
    private Context context = null;

    public AppUsageCollector(Context context) {
        this.context = context;
    }

    public void startCollection() {
    }
}
