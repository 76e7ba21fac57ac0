/*
 * Registers the device with the server by sending one initialize call that carries app keys,
 * device and user ids, install and update times and device metrics. doInBackground first claims a
 * process-wide running flag. If the device id or any of the three app keys is still empty, it
 * schedules a fresh task one second later and marks itself deferred; otherwise it calls
 * sendInitialize, which builds the payload and records success. onPostExecute acts only for a
 * non-deferred task: it frees the flag, caches the payload when registration failed, saves device
 * properties and, when sync is enabled, starts modules and the combined get and put sync.
 */
package velverix.activitysdk;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.device.DeviceUtils;
import app.device.PrefsStore;
import app.fenranex.model.ApiType;
import app.fenranex.model.HttpMethod;
import app.fenranex.model.SdkSettings;
import app.network.ApiClient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import velverix.analytics.handler.DeviceInfo;
import velverix.context.counthandler.CombinedSync;

/**
 * This class is used to make initialize call to register device.
 * initialize call : app info and device id.
 */
public class DeviceRegistrationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Shared by every instance in the process. It is set when a run starts, and cleared when a
     * retry is scheduled or the run has ended, so a failed registration can be tried again.
     */
    private static boolean isRunning = false;

    /**
     * Built once by sendInitialize, either as a JSON body or as a query string; onPostExecute
     * caches its text when registration fails, so the cached call matches what was sent.
     */
    private StringBuilder payload = new StringBuilder();
    /**
     * Set only when the server answers with status 200 and a result of "Success", compared
     * ignoring case.
     */
    private boolean registered = false;
    /**
     * Decides whether onPostExecute initializes modules and runs combined sync after the call.
     */
    private boolean syncEnabled = true;

    private Context context = null;

    /**
     * Used in onPostExecute to initialize modules when sync is enabled.
     */
    private Api api = null;

    /**
     * Sent as old_device_id only when it is non-null and non-empty.
     */
    private String oldDeviceId = null;

    /**
     * Marks a run that did no registration work, either because another run held the flag or
     * because a retry was scheduled; onPostExecute does nothing for such a run.
     */
    private boolean deferred = false;

    /**
     * @param context  : activity context
     * @param syncEnabled : used to sync data after registration
     */
    public DeviceRegistrationTask(boolean syncEnabled, Context context) {
        this.syncEnabled = syncEnabled;
        this.context = context;
    }

    /**
     * @param context  : activity context
     * @param oldDeviceId : old stored device id
     * @param syncEnabled : used to sync data after registration
     */
    public DeviceRegistrationTask(boolean syncEnabled, Context context, String oldDeviceId) {
        this.syncEnabled = syncEnabled;
        this.context = context;
        this.oldDeviceId = oldDeviceId;
    }

    /**
     * @param context  : activity context
     * @param api      : api class
     */
    public DeviceRegistrationTask(Context context, Api api) {
        // This is the only constructor that sets api, and it always enables sync. Scheduled
        // retries keep the sync flag, old device id and api of the task they repeat.
        this.syncEnabled = true;
        this.context = context;
        this.api = api;
    }


    /**
     * Sends the initialize call with app keys, device ids, install times and metrics
     */
    private void sendInitialize() {

        // Keys start empty so that a failed lookup still yields empty values, rather than "null"
        // text in the query string or keys dropped from the JSON object.
        String sdkAppKey = "";
        String sdkAppId = "";
        String sdkApiKey = "";


        // a failing key lookup leaves it and all later keys empty
        try {
            ContextSdk sdk = new ContextSdk(context);
            sdkAppId = sdk.getAppId();
            sdkApiKey = sdk.getApiKey();
            sdkAppKey = sdk.getAppKey();
        } catch (Exception exception) {
        }


        DeviceUtils.logInfo("SendFirDeviceData - startInitAnalytics : " + sdkAppId);

        // The value -1 stays in the payload when package info cannot be read.
        long firstInstallTime = -1;
        long updateTime = -1;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (null != packageInfo) {
                firstInstallTime = packageInfo.firstInstallTime;
                updateTime = packageInfo.lastUpdateTime;
            }
        } catch (Exception e) {
        }

        try {

            // The encrypted mode sends a JSON object by POST, while the plain mode builds a query
            // string for GET; the plain mode also sends app version and package, and asks
            // buildPayload for metrics with both flags true, where the JSON mode passes both
            // false.
            if (SdkSettings.encryptionEnabled) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("app_key", sdkAppKey);
                jsonObject.put("app_id", sdkAppId);
                jsonObject.put("api_key", sdkApiKey);
                jsonObject.put("device_id", Api.getDeviceId(context));
                jsonObject.put("appuserid", Api.getUserId(context));
                jsonObject.put("android_id", Api.getAndroidId(context));
                jsonObject.put("childAppId", ContextSdk.getChildId(context));

                if (oldDeviceId != null && oldDeviceId.length() > 0) {
                    jsonObject.put("old_device_id", oldDeviceId);
                }
                // Seconds since the epoch: dividing the millisecond clock by 1000.0 and casting
                // drops the fraction, so 12345 ms gives 12.
                jsonObject.put("timestamp", (long) (System.currentTimeMillis() / 1000.0));
                jsonObject.put("sdk_version", "SDK_v2.4.18");
                jsonObject.put("sdk_i_version", 2418);

                jsonObject.put("inittime", firstInstallTime);
                jsonObject.put("updatetime", updateTime);
                jsonObject.put("metrics", DeviceInfo.buildPayload(context, false, false));

                payload.append(jsonObject.toString());
            } else {

                payload.append("app_key=").append(sdkAppKey);
                payload.append("&app_id=").append(sdkAppId);
                payload.append("&api_key=").append(sdkApiKey);
                payload.append("&device_id=").append(Api.getDeviceId(context));
                payload.append("&appuserid=").append(Api.getUserId(context));
                payload.append("&android_id=").append(Api.getAndroidId(context));
                payload.append("&childAppId=").append(ContextSdk.getChildId(context));


                if (oldDeviceId != null && oldDeviceId.length() > 0) {
                    payload.append("&old_device_id=").append(oldDeviceId);
                }
                payload.append("&timestamp=").append((long) (System.currentTimeMillis() / 1000.0));
                payload.append("&sdk_version=").append("SDK_v2.4.18");
                payload.append("&sdk_i_version=").append(2418);
                payload.append("&app_version=").append(DeviceInfo.getAppVersion(context));
                payload.append("&app_package=").append(DeviceInfo.getAppPackage(context));
                payload.append("&inittime=").append(firstInstallTime);
                payload.append("&updatetime=").append(updateTime);
                payload.append("&metrics=").append(DeviceInfo.buildPayload(context, true, true));
            }

            StringBuilder url = new StringBuilder();
            url.append(SdkSettings.baseUrl).append("/i/V1/initialize?");

            ApiClient client = new ApiClient(context);
            String json = null;
            if (SdkSettings.encryptionEnabled) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                json = client.post(url.toString(), payload.toString(), headers);
            } else {
                json = client.get(url.toString(), payload.toString(), null);
            }

            // A length above 2 rules out an empty body and bare braces such as {}. getString
            // throws when result is absent, so the catch below then skips the user id too and
            // registered stays false.
            if (client.getStatusCode() == 200 && json != null && json.length() > 2) {
                JSONObject jsonObject = new JSONObject(json);
                String result = jsonObject.getString("result").trim();
                if (result != null && result.length() > 0 && result.equalsIgnoreCase("Success")) {
                    registered = true;
                    // Stored flag recording that a registration succeeded at least once.
                    PrefsStore.saveBoolean("deviceFirstRegister", true, context);
                }
                // A server-assigned user id is saved whenever it is non-empty, even if the result
                // was not Success.
                String serverUserId = jsonObject.optString("user_id", "");
                if (serverUserId != null && serverUserId.length() > 0) {
                    PrefsStore.saveString("deviceServerUserId", serverUserId, context);
                }
            }

        } catch (Exception e) {
        }
    }


    /**
     * Caches the initialize call data unless an initialize call is already cached
     *
     * @param callData : initialize call payload
     */
    private void cacheInitializeCall(String callData) {

        // Finds earlier cached initialize calls by table name and by the initialize API type value
        // stored in the last-used column.
        try {
            UserDataStore userDataStore = UserDataStore.getInstance(context);
            List<UsageRecord> usageRecords = userDataStore.query("name = ? AND lastused = ? ",
                    new String[]{UserDataStore.TableName.ECachedApiCallsTbl.toString(), "" + ApiType.FRST_INITIALIZE_API.getValue()}, null);
            // This method never adds a second cached initialize call: when one already exists,
            // nothing is inserted and the older payload stays.
            if (usageRecords != null && usageRecords.size() > 0) {

            } else {
                // The record's general fields carry the cached call: first-install holds the HTTP
                // method matching the current encryption mode, last-used holds the API type,
                // package name holds the payload, and timestamp holds the time in seconds.
                UsageRecord usageRecord = new UsageRecord();
                usageRecord.setTimestamp(System.currentTimeMillis() / 1000);
                usageRecord.setName(UserDataStore.TableName.ECachedApiCallsTbl.toString());
                usageRecord.setFirstInstall((SdkSettings.encryptionEnabled ? HttpMethod.POST_UrlType : HttpMethod.GET_UrlType).getValue());
                usageRecord.setLastUsed(ApiType.FRST_INITIALIZE_API.getValue());
                usageRecord.setPackageName(callData);

                userDataStore.insert(usageRecord);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // stop multiple calls to send register
            synchronized (DeviceRegistrationTask.class) {
                if (isRunning) {
                    DeviceUtils.logInfo("Already Running device Registration");
                    deferred = true;
                    return null;
                }
                // set registered running flag so that block multiple calls
                isRunning = true;
            }
            String deviceId = Api.getDeviceId(context);
            DeviceUtils.logInfo("Kestrel register device id : " + deviceId);
            String appId = "";
            String apiKey = "";
            String appKey = "";
            // a failing key lookup leaves it and all later keys empty
            try
            {
                ContextSdk sdk = new ContextSdk(context);
                appId = sdk.getAppId();
                apiKey = sdk.getApiKey();
                appKey = sdk.getAppKey();

            }catch (Exception exception){}

            if (deviceId != null && deviceId.length() > 0) {

                // All three keys must be non-empty; if any one is empty, the task retries instead
                // of sending.
                if (appId != null && appId.length() > 0 && apiKey != null && apiKey.length() > 0 && appKey != null && appKey.length() > 0) {

                    // we have device id and app keys, send initialize
                    DeviceUtils.logInfo("Kestrel send register init");
                    sendInitialize();

                } else {
                    // app keys not available yet, retry after 1s

                    DeviceUtils.logInfo("Kestrel send register re-scheduling with 1s delay");
                    // A new task is needed because an AsyncTask instance can run only once.
                    Timer responseTimer = new Timer();
                    responseTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            DeviceUtils.logInfo("Kestrel send scheduled register call");
                            DeviceRegistrationTask asyncTask = new DeviceRegistrationTask(syncEnabled, context, oldDeviceId);
                            asyncTask.api = api;
                            // On API 11 and later the task goes to the thread pool executor, so it
                            // does not queue behind other AsyncTasks on the default serial
                            // executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                asyncTask.execute();
                        }
                    }, 1000);
                    // Setting deferred keeps onPostExecute from caching an empty payload or
                    // starting sync; clearing the flag lets the scheduled task claim it instead of
                    // being turned away.
                    deferred = true;
                    isRunning = false;
                }

            } else {

                // device id not available yet, retry after 1s
                DeviceUtils.logInfo("Kestrel send register re-scheduling with 1s delay");
                // The same one-second retry as above, taken when the device id is still empty.
                Timer responseTimer = new Timer();
                responseTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        DeviceUtils.logInfo("Kestrel send scheduled register call");
                        DeviceRegistrationTask asyncTask = new DeviceRegistrationTask(syncEnabled, context, oldDeviceId);
                        asyncTask.api = api;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            asyncTask.execute();
                    }
                }, 1000);
                deferred = true;
                isRunning = false;
            }
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // Runs on the main thread after doInBackground; a deferred task skips everything, because
        // the run holding the flag or the scheduled retry finishes the work.
        if (!deferred) {
            // The flag is cleared here rather than in doInBackground, so a second task stays
            // deferred until this run's result has been handled.
            isRunning = false;
            DeviceUtils.logInfo("Kestrel register end : " + registered + " , " + syncEnabled);
            if (!registered) {
                try {
                    // Stores the payload of the failed or unconfirmed initialize call in the
                    // cached API call table.
                    cacheInitializeCall(payload.toString());
                } catch (Exception ex) {
                }
            }
            try {
                // Device properties are saved whether or not registration succeeded.
                PrefsStore.saveString("lastDeviceMetaDataSaved", DeviceInfo.buildDeviceProperties(context).toString(), context);
                if (syncEnabled) {
                    // Modules are initialized first, then the combined get request runs, then the
                    // combined put request.
                    api.initModules();

                    CombinedSync.doCombineGetRequest(context);
                    CombinedSync.doCombinePutRequest(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
