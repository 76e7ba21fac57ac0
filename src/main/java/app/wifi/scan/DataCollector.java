package app.wifi.scan;

import android.content.Context;

/**
 * The activity tracker module of Api: created with the other modules, disabled and released at
 * once by initModules, stopped by shutdownServices. It gathers nothing while disabled.
 */
public class DataCollector {
    private Context context;
    private boolean enabled;

    public DataCollector(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void release() {
        enabled = false;
        context = null;
    }

    public void stop() {
        enabled = false;
    }
}
