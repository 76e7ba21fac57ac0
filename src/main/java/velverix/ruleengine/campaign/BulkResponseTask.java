/*
 * Reports one response per campaign id to the campaigns bulkResponse endpoint on a background
 * thread, or stores the request to send later. The constructors keep the context, ids, event type
 * and either a string value or a ready-made JSON array. doInBackground builds an args object,
 * wraps it with app keys and device details as a JSON body or a query string, depending on
 * SdkConfig.useJsonRequests, and sends it. When the device is not registered or the reply is not
 * 200, cacheRequest saves the built query to the cached API calls table.
 */
package velverix.ruleengine.campaign;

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
import velverix.context.device.ContextHelper;
import velverix.context.rule.CampaignDatabase;
import velverix.context.rule.CampaignRecord;
import velverix.util.config.SdkConfig;
import velverix.util.config.constants.ApiConstants;
import velverix.util.config.constants.CampaignConstants.CampaignEventType;
import velverix.util.config.constants.UrlConstants;
import velverix.util.http.HttpRequestHandler;

public class BulkResponseTask extends AsyncTask<Void, Void, Void> {

    /**
     * Inputs kept by the constructors and read only in doInBackground; campaignIds yields one
     * entry per id, and data is used only when the type's value is 1001.
     */
    ArrayList<String> campaignIds = null;
    CampaignEventType responseType = null;
    String value = "";
    JSONArray data = null;

    Context context = null;

    /**
     * String form: value goes into each per-campaign response, except for types that fall into the
     * final else branch.
     */
    public BulkResponseTask(Context _context, ArrayList<String> _ids, CampaignEventType _type, String _value) {
        context = _context;
        campaignIds = _ids;
        responseType = _type;
        value = _value;
    }

    /**
     * Array form: value is reset to empty, and data is sent unchanged only for type 1001; for any
     * other type the array is ignored and responses are built from the ids.
     */
    public BulkResponseTask(Context _context, ArrayList<String> _ids, CampaignEventType _type, JSONArray data) {
        context = _context;
        campaignIds = _ids;
        responseType = _type;
        value = "";
        this.data = data;
    }

    @Override
    protected void onPostExecute(Void result) {
        Runtime.getRuntime().gc();
    }

    @Override
    protected Void doInBackground(Void... v) {

        // These start empty so the request can still be built when reading the SDK credentials
        // fails, since the inner catch swallows that failure.
        String appId = "";
        String apiKey = "";
        String app_key = "";
        try {
            String rulesUrl = "";
            try {
                ContextSdk sdk = new ContextSdk(context);
                appId = sdk.getAppId();
                apiKey = sdk.getApiKey();
                app_key = sdk.getAppKey();
            } catch (Exception ex) {
            }

            // rulesUrl is empty, so the URL is SdkConfig.baseUrl followed by
            // /i/V1/campaigns/bulkResponse?.
            String base_url = SdkConfig.baseUrl + rulesUrl;

            String apiVersion = "V1";
            String urlResource = "campaigns";
            StringBuilder urlsb = new StringBuilder();

            urlsb.append(base_url).append("/i/").append(apiVersion).append("/").append(urlResource).append("/").append("bulkResponse?");
            String url = urlsb.toString();

            // If filling args throws, the catch swallows it, and the request goes out with only
            // what was added before the failure.
            JSONObject args = new JSONObject();
            try {
                // This is the default zone's current UTC offset in seconds, daylight saving
                // included; a zone three hours ahead gives 10800000 ms / 1000 = 10800.
                args.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);

                // type 1001 sends the prepared data array as it is
                if (responseType.getValue() == 1001) {
                    args.put("data", data);


                } else {

                    /*
                    data = [{
                        "campid":"<campaign-id>",
                        "response" : [{
                            "qid":"<question-id>",
                            "value": "<answer-string>",
                            "extra" : "<any-extra-info-in-string>"
                            }, ...]
                        }, ...]
                    */


                    JSONArray campaignArray = new JSONArray();
                    // Each id becomes one object with a single response whose qid is the type's
                    // number; for ids [a, b], type 1000 and value "yes", data holds two entries,
                    // each with value "yes", an empty extra and qid 1000.
                    for (String id : campaignIds) {

                        JSONObject campaignObject = new JSONObject();
                        campaignObject.put("campid", id);

                        JSONArray responseArray = new JSONArray();
                        JSONObject responseObject = new JSONObject();

                        int type = responseType.getValue();

                        // Types 1000, 2001, 2002 and 2003 send the caller's value, and every other
                        // type sends the enum's toString().
                        if (type == 1000) {
                            responseObject.put("value", value);
                        } else if (type == 2001 || type == 2002 || type == 2003) {
                            // event responses carry the given value as well
                            responseObject.put("value", value);
                        } else {
                            responseObject.put("value", responseType.toString());
                        }
                        responseObject.put("extra", "");
                        responseObject.put("qid", type);
                        responseArray.put(responseObject);
                        campaignObject.put("response", responseArray);
                        campaignArray.put(campaignObject);
                    }

                    args.put("data", campaignArray);
                }
            } catch (Exception e) {
            }
            ;

            String query = "";

            // In JSON mode args stays a nested object and metrics comes from getMetricsJson. In
            // query mode only args is URL-encoded and metrics comes from getMetrics(context,
            // true).
            if (SdkConfig.useJsonRequests) {
                JSONObject qpArgs = new JSONObject();

                qpArgs.put("app_key", app_key);
                qpArgs.put("app_id", appId);
                qpArgs.put("api_key", apiKey);
                qpArgs.put("timestamp", System.currentTimeMillis() / 1000);
                qpArgs.put("device_id", Api.getDeviceId(context));
                qpArgs.put("appuserid", Api.getUserId(context));
                qpArgs.put("android_id", Api.getAndroidId(context));
                qpArgs.put("childAppId", ContextSdk.getChildId(context));
                qpArgs.put("app_version", DeviceInfo.getAppVersion(context));
                qpArgs.put("app_package", DeviceInfo.getAppPackage(context));
                qpArgs.put("metrics", DeviceInfo.getMetricsJson(context));
                qpArgs.put("sdk_version", "SDK_v2.4.17");
                qpArgs.put("sdk_i_version", 2417);
                qpArgs.put("message_id", ContextHelper.getMessageId());

                qpArgs.put("args", args);

                query = qpArgs.toString();

            } else {
                query += "app_key=" + app_key;
                query += "&app_id=" + appId;
                query += "&api_key=" + apiKey;
                query += "&timestamp=" + System.currentTimeMillis() / 1000;
                query += "&device_id=" + Api.getDeviceId(context);
                query += "&appuserid=" + Api.getUserId(context);
                query += "&android_id=" + Api.getAndroidId(context);
                query += "&childAppId=" + ContextSdk.getChildId(context);
                query += "&app_version=" + DeviceInfo.getAppVersion(context);
                query += "&app_package=" + DeviceInfo.getAppPackage(context);
                query += "&metrics=" + DeviceInfo.getMetrics(context, true);
                query += "&sdk_version=" + "SDK_v2.4.17";
                query += "&sdk_i_version=" + 2417;
                query += "&message_id=" + ContextHelper.getMessageId();

                query += "&args=" + URLEncoder.encode(args.toString(), "UTF-8");
            }

            // A registered device POSTs the body with a JSON content type in JSON mode and
            // otherwise sends the query with a GET.
            if (Api.isDeviceRegistered(context)) {
                HttpRequestHandler httpRequest = new HttpRequestHandler(this.context);

                if (SdkConfig.useJsonRequests) {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    httpRequest.postRequest(url, query, headers);
                } else {
                    httpRequest.getRequest(url, query, null);
                }
                // Any code other than 200 stores the exact query built above so it can be sent
                // again later.
                if (httpRequest.getResponseCode() != 200) {
                    cacheRequest(query);
                }

            } else {
                // device not registered yet, store the call for later
                cacheRequest(query);
            }

        } catch (Exception e) {

        }
        // Failures while building or sending are swallowed, so the task always ends with a null
        // result.
        return null;
    }

    /**
     * Saves the query with the current time in seconds, a method chosen from
     * SdkConfig.useJsonRequests at the moment of caching, and the CMP_REPORTAPI name in the
     * lastShown field. A failed insert is swallowed and the request is lost.
     */
    private void cacheRequest(String query) {
        try {
            CampaignDatabase database = CampaignDatabase.getInstance(this.context);
            CampaignRecord data = new CampaignRecord();

            data.setTimestamp(System.currentTimeMillis() / 1000);

            data.setTable(CampaignDatabase.CampaignTable.ECachedApiCallsTbl.toString());

            data.setMethod((SdkConfig.useJsonRequests ? UrlConstants.UrlType.POST_UrlType : UrlConstants.UrlType.GET_UrlType).getValue());
            data.setLastShown(ApiConstants.ApiName.CMP_REPORTAPI.getValue());
            data.setData(query);

            database.insert(data);

        } catch (Exception ex) {
        }
    }
}
