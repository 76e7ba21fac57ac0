/*
 * Builds one bulk campaign-response report and sends it from a background thread. doInBackground
 * reads the app credentials and builds an args object, which holds the device's UTC offset and a
 * data array. For most CampaignType codes that array is built per campaign id; for code 1001 it is
 * the array given to the second constructor. The args are then wrapped with device and app
 * identifiers, either as a JSON body when encryption is enabled or as a URL-encoded query string.
 * An unregistered device or a non-200 response sends the body to cacheApiCall instead of dropping
 * it.
 */
package campaign.sync;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.device.DeviceUtils;
import app.network.ApiClient;
import app.fenranex.model.ApiType;
import app.fenranex.model.CampaignType;
import app.fenranex.model.HttpMethod;
import app.fenranex.model.SdkSettings;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.DeviceInfo;

public class BulkResponseTask extends AsyncTask<Void, Void, Void> {

    ArrayList<String> campaignIds = null;
    CampaignType type = null;
    /**
     * Sent as the response value only for type codes 1000 and 2001 to 2003; the second constructor
     * leaves it empty.
     */
    String value = "";
    /**
     * Set only by the second constructor and sent unchanged when the type code is 1001.
     */
    JSONArray dataArray = null;
    Context context = null;

    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignType type, String value) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.type = type;
        this.value = value;
    }

    /**
     * The array is used only when the type code is 1001. With any other code, campaignIds is
     * iterated instead, and a null list throws inside the loop; that exception is caught, so args
     * goes out without a data field.
     */
    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignType type, JSONArray dataArray) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.type = type;
        this.value = "";
        this.dataArray = dataArray;
    }

    /**
     * Stores the finished request body with a timestamp in seconds and the marker of the method it
     * goes with: POST for the JSON body, GET for the query string.
     */
    private void cacheApiCall(String url) {
        try {
            UserDataStore us = UserDataStore.getInstance(context);
            // The UsageRecord fields carry cache data here: firstInstall holds the HTTP method
            // marker, lastUsed holds the API type and packageName holds the whole body.
            UsageRecord record = new UsageRecord();
            record.setTimestamp(System.currentTimeMillis() / 1000);
            record.setName(UserDataStore.TableName.ECachedApiCallsTbl.toString());
            record.setFirstInstall((SdkSettings.encryptionEnabled ? HttpMethod.POST_UrlType : HttpMethod.GET_UrlType).getValue());
            record.setLastUsed(ApiType.CMP_REPORTAPI.getValue());
            record.setPackageName(url);

            us.insert(record);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(final Void result) {
        // Runs on the UI thread after doInBackground, whose result is always null, and only
        // requests a garbage collection.
        Runtime.getRuntime().gc();
    }

    @Override
    protected Void doInBackground(Void... params) {
        String urlAPI = "";
        String appId = "";
        String apiKey = "";
        String appKey = "";

        // If ContextSdk fails, the three credentials stay empty strings and the request is still
        // built and sent with them.
        try {
            ContextSdk sdk = new ContextSdk(context);
            appId = sdk.getAppId();
            apiKey = sdk.getApiKey();
            appKey = sdk.getAppKey();
        } catch (Exception e) {
        }

        try {

            urlAPI = SdkSettings.baseUrl  + "" + "/i/V1/campaigns/bulkResponse?";
            JSONObject parentObject = new JSONObject();

            try {
                TimeZone tz = TimeZone.getDefault();
                // The offset includes daylight saving and is converted from milliseconds to
                // seconds, for example UTC+5:30 gives 19800000 / 1000 = 19800.
                int time_zone = tz.getOffset(System.currentTimeMillis())/1000;
                parentObject.put("_tz", time_zone);

                // Every code except 1001 gets one data entry per campaign id, each holding a
                // single response object.
                if (type.getCode() != 1001) {
                    JSONArray dataarr = new JSONArray();
                    for (String c : campaignIds) {
                        JSONObject o = new JSONObject();

                        o.put("campid", c);
                        JSONArray responseArray = new JSONArray();
                        JSONObject response = new JSONObject();

                        int qid = type.getCode();

                        // Codes 1000 and 2001 to 2003 send the caller's value, and any other code
                        // sends the enum's own name. For example, qid 2002 with value "4" yields
                        // {"value":"4","extra":"","qid":2002}.
                        if (qid == 1000) {
                            response.put("value", value);
                        } else if (qid == 2001 || qid == 2002 || qid == 2003) {
                            response.put("value", value);
                        } else {
                            response.put("value", type.toString());
                        }

                        response.put("extra", "");
                        response.put("qid", qid);

                        responseArray.put(response);

                        o.put("response", responseArray);
                        dataarr.put(o);
                    }
                    parentObject.put("data", dataarr);
                } else { //premade bulk answer data
                    parentObject.put("data", dataArray);
                }
            } catch(Exception ir) {
            }

            String body = "";
            // The JSON form nests args as an object and uses buildContextObject for metrics. The
            // query form uses buildContextString and URL-encodes args.
            if(SdkSettings.encryptionEnabled) {
                JSONObject jo = new JSONObject();
                jo.put("app_key", appKey);
                jo.put("app_id", appId);
                jo.put("api_key", apiKey);
                jo.put("timestamp", System.currentTimeMillis() / 1000);
                jo.put("device_id", Api.getDeviceId(context));
                jo.put("appuserid", Api.getUserId(context));
                jo.put("android_id", Api.getAndroidId(context));
                jo.put("childAppId", ContextSdk.getChildId(context));
                jo.put("app_version", DeviceInfo.getAppVersion(context));
                jo.put("app_package", DeviceInfo.getAppPackage(context));
                jo.put("metrics", DeviceInfo.buildContextObject(context));
                jo.put("sdk_version", "SDK_v2.4.18");
                jo.put("sdk_i_version", 2418);
                jo.put("message_id", DeviceUtils.generateUniqueId());
                jo.put("args", parentObject);
                body = jo.toString();
            } else {

                StringBuilder sb = new StringBuilder("");

                sb.append("app_key=").append(appKey);
                sb.append("&app_id=").append(appId);
                sb.append("&api_key=").append(apiKey);

                sb.append("&timestamp=").append(System.currentTimeMillis() / 1000);
                sb.append("&device_id=").append(Api.getDeviceId(context));
                sb.append("&appuserid=").append(Api.getUserId(context));
                sb.append("&android_id=").append(Api.getAndroidId(context));
                sb.append("&childAppId=").append(ContextSdk.getChildId(context));

                sb.append("&app_version=").append(DeviceInfo.getAppVersion(context));
                sb.append("&app_package=").append(DeviceInfo.getAppPackage(context));
                sb.append("&metrics=").append(DeviceInfo.buildContextString(context, true));

                sb.append("&sdk_version=").append("SDK_v2.4.18");
                sb.append("&sdk_i_version=").append(2418);
                sb.append("&message_id=").append(DeviceUtils.generateUniqueId());

                body = sb.toString();
                // Only args is URL-encoded, as UTF-8, so the braces and quotes of its JSON survive
                // in the query string; the other values are appended raw.
                body = body + "&args=" + URLEncoder.encode(parentObject.toString(), "UTF-8");
            }

            // An unregistered device makes no network call; the request is stored for later.
            if(!Api.isDeviceRegistered(context)) {
                cacheApiCall(body);
                return null;
            }

            ApiClient api = new ApiClient(context);

            if(SdkSettings.encryptionEnabled) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                api.post(urlAPI, body, headers);
            } else {
                api.get(urlAPI, body, null);
            }

            // If post or get throws, the outer catch skips this check and the body is not cached.
            if(api.getStatusCode() != 200) {
                cacheApiCall(body);
            }

        } catch (Exception e) {
        }

        return null;
    }

}
