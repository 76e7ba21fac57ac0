package velverix.context.counthandler;

import android.content.Context;

/**
 * The usage counter of the count module (CountHandler starts and stops it with the upload
 * scheduler). The counting is not written yet: for now start and stop do nothing.
 */
public class EventCounter {
    private Context context = null;

    public EventCounter(Context context) {
        this.context = context;
    }

    public void startCounting() {
    }

    public void stopCounting() {
    }
}
