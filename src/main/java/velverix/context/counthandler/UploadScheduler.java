package velverix.context.counthandler;

import app.device.DeviceUtils;
import app.device.PrefsStore;
import app.sync.SyncJob;

import android.content.Context;

import java.sql.Date;
import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.Api;

public class UploadScheduler {
	/**
	 * Static, so each new instance replaces the context that every instance and pending retry
	 * uses.
	 */
	private static Context appContext = null;

    public UploadScheduler(Context ctx) {
        this.appContext = ctx;
    }

    public void start() {
        try{
            String  deviceId = Api.getDeviceId(appContext);

            if (deviceId == null || deviceId.length() <= 0) {
                // retry until a device id is available
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        start();
                    }
                }, 1000);
                return;
            }

            // 10800000 ms is three hours.
            long intervalMs= 10800000L;

            long lastUploadTime = PrefsStore.getLong("appLastTickedTime", appContext);
            long curTime = System.currentTimeMillis();
            long delay = 0;
            // On a first run, or once the interval has passed, the exact job runs in 10 s;
            // otherwise the delay is the time left until the interval is up. For example, a tick
            // one hour ago gives 7200000 ms. A tick in the future (clock set back) runs it now.
            if(lastUploadTime <= 0){
                delay = 10000;
            }else{
                delay = intervalMs - (curTime - lastUploadTime);
                if(delay <= 0){
                    delay = 10000;
                }else if(delay > intervalMs){
                    delay = 0;
                }
            }

            DeviceUtils.logInfo("FenraNex startUploadProcess data repeat time : "
                    + delay + " , " + intervalMs + " , " + (curTime-lastUploadTime)
                    + " , " + new Date(lastUploadTime).toLocaleString()
                    + " , " + new Date(curTime).toLocaleString());

            // The exact job fires once after delay ms; the periodic job is scheduled alongside it.
            // The periodic job is scheduled first: it gives SyncJob the context the exact job uses.
            SyncJob.schedulePeriodicJob(appContext);
            SyncJob.scheduleExactJob(delay);
        }catch (Exception err){

        }
    }
	
	public void stop() {
        try{
            SyncJob.cancelJob(appContext);
        }catch (Exception err){}
	}
}
