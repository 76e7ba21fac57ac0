/*
 * Starts and stops an upload scheduler and an event counter as a pair, keeping both between start
 * and stop; the static enabled flag is shared by every instance.
 */
package velverix.context.counthandler;

import android.content.Context;

public class CountHandler {

    public static boolean enabled = false;

    private Context context = null;
    private EventCounter eventCounter = null;
    private UploadScheduler uploader = null;

    public CountHandler(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enable){
        CountHandler.enabled = enable;
    }

    public void start() {
        try{
                // The uploader starts before the counter, so if it throws, the catch skips the
                // counter and the counter stays null.
                uploader = new UploadScheduler(context);
                uploader.start();

                eventCounter = new EventCounter(context);
                eventCounter.startCounting();
        }catch (Exception err){

        }
    }

    public void stop() {
        try{
            // Calling stop before start throws on the null uploader, and the catch absorbs it; an
            // uploader failure also skips stopping the counter.
            uploader.stop();
            uploader = null;

            eventCounter.stopCounting();
            eventCounter = null;
        }catch (Exception err){

        }
    }
}
