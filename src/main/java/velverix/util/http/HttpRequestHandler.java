/*
 * Sends HTTP and HTTPS GET and POST requests, fetches images as Bitmaps and copies remote files to
 * disk. The constructor picks connect and read timeouts from the current network type and builds a
 * map of authentication headers once. The bitmap, GET and POST methods then apply those timeouts
 * and headers to each connection. The public entry points loadBitmap, postRequest and getRequest
 * choose the HTTPS or plain variant by the URL prefix, and each variant stores its status in
 * responseCode for getResponseCode. Every public method catches its own failures and returns null,
 * an empty string or false instead of throwing.
 */
package velverix.util.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.device.ContextHelper;
import velverix.util.settings.SdkEnums.NetworkStatus;

public class HttpRequestHandler {

    private static String TAG = "HttpRequestHandler";
    /**
     * Holds the status of the most recent bitmap, GET or POST call on this instance. It starts at
     * 0 and is overwritten only once a status has been read. A call that fails before that point
     * leaves the previous call's value here. downloadFile never sets it.
     */
    private int responseCode = 0;
    private int defaultTimeout = 60000;
    /**
     * Values are in milliseconds. 60000 stays in force for any network type that none of the
     * constructor's branches matches.
     */
    private int readTimeout = 60000;
    private int connectTimeout = 60000;
    private Context context = null;

    /**
     * Filled once by buildAuthHeaders. The request methods apply it after the caller's headers, so
     * an auth key with the same name as a caller key replaces the caller's value.
     */
    HashMap<String, String> headers = null;

    public static boolean loggingEnabled = false;

    /**
     * The flag is static, so setting it affects every instance at once.
     */
    public static void setLoggingEnabled(boolean enable) {
        loggingEnabled = enable;
    }
    /**
     * Network types are compared by getValue() rather than by identity. For example, WIFI gives
     * 5000/5000, a 3G type gives read 15000 and connect 10000, and an unmatched type keeps
     * 60000/60000.
     */
    public HttpRequestHandler(Context ctx) {
        context = ctx;
        // Timeouts depend on the current network type
        NetworkStatus.NetworkType networkType = ContextHelper.getNetworkType(ctx);
        if(networkType.getValue() == NetworkStatus.NetworkType.WIFI_NETWORK.getValue()) {
            readTimeout = 5000;
            connectTimeout = 5000;
        }
        else if(networkType.getValue() == NetworkStatus.NetworkType.TWOG_NETWORK.getValue()) {
            readTimeout = 15000;
            connectTimeout = 15000;
        }
        else if(networkType.getValue() == NetworkStatus.NetworkType.THREEG_NETWORK1.getValue()) {
            readTimeout = 15000;
            connectTimeout = 10000;
        }
        else if(networkType.getValue() == NetworkStatus.NetworkType.FOURG_NETWORK1.getValue()) {
            readTimeout = 10000;
            connectTimeout = 10000;
        }
        else if(networkType.getValue() == NetworkStatus.NetworkType.NO_NETWORK.getValue()) {
            readTimeout = 15000;
            connectTimeout = 15000;
        }
        // This must run after context is assigned, because buildAuthHeaders reads context to
        // create the ContextSdk and look up the user id.
        buildAuthHeaders();
    }

    /**
     * Builds the map only when it is null or empty. Each of the five values is added only if it is
     * non-null and non-empty. If none is present the map stays empty, so a later call would try
     * again.
     */
    private void buildAuthHeaders() {
        if(headers == null || headers.size() <= 0) {
            headers = new HashMap<>();
            ContextSdk sdk = new ContextSdk(context);
            if(sdk.getAppId() != null && sdk.getAppId().length() > 0)
                headers.put("X-FenraNex-Auth-AppID", sdk.getAppId());
            if(sdk.getAppKey() != null && sdk.getAppKey().length() > 0)
                headers.put("X-FenraNex-Auth-AppKey", sdk.getAppKey());
            if(sdk.getApiKey() != null && sdk.getApiKey().length() > 0)
                headers.put("X-FenraNex-Auth-ApiKey", sdk.getApiKey());
            if(sdk.getDeviceId() != null && sdk.getDeviceId().length() > 0)
                headers.put("X-FenraNex-Auth-DeviceId", sdk.getDeviceId());
            if(Api.getUserId(context) != null && Api.getUserId(context).length() > 0)
                headers.put("X-FenraNex-Auth-UserId", Api.getUserId(context));
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Bitmap loadBitmap(String requestURL) {
        Bitmap bitmap = null;
        try {
            if(requestURL.startsWith("https")) {
                bitmap = loadBitmapHttps(requestURL);
            }
            else {
                bitmap = loadBitmapHttp(requestURL);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private Bitmap loadBitmapHttps(String requestURL) {
        SSLContext sc = null;
        Bitmap bitmap = null;
        HttpsURLConnection urlConnection = null;
        InputStream inStreamBuff = null;
        try {
            ContextHelper.logInfo("Acme BitmapRequest : "+requestURL);
            URL url = new URL(requestURL);
            // Passing null key and trust managers to init makes the TLSv1.2 context use the
            // platform's default managers.
            sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestMethod("GET");
            // Header problems are swallowed here so that the request still goes out without them.
            try {
                if (headers != null && headers.size() > 0) {
                    Set<String> hKeySet = headers.keySet();
                    if(hKeySet != null && hKeySet.size() > 0) {
                        for(String headerKey : hKeySet) {
                            urlConnection.setRequestProperty(headerKey, headers.get(headerKey));
                        }
                    }
                }
            }
            catch (Exception e) {}
            // The status is read before the body. For an error status getInputStream throws, which
            // leaves bitmap null while responseCode keeps the server's code.
            responseCode = urlConnection.getResponseCode();
            inStreamBuff = urlConnection.getInputStream();
            if(inStreamBuff != null) {
                // decodeStream returns null when the bytes are not a decodable image, so a 200
                // response can still yield null.
                bitmap = BitmapFactory.decodeStream(inStreamBuff, null, null);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The stream is closed before the connection is disconnected. Each step sits in its
            // own try so that one failure does not skip the other.
            if (inStreamBuff != null) {
                try {inStreamBuff.close();}catch (Exception e){}
            }
            if (urlConnection != null) {
                try {urlConnection.disconnect();}catch (Exception e){}
            }
        }
        ContextHelper.logInfo("Acme BitmapResponse : StatusCode: "+responseCode+" , "+bitmap);
        return bitmap;

    }

    /**
     * Follows the same steps as loadBitmapHttps, except that no socket factory is set on the
     * connection.
     */
    private Bitmap loadBitmapHttp(String requestURL) {
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        InputStream inStreamBuff = null;
        try {
            ContextHelper.logInfo("Acme BitmapRequest : "+requestURL);
            URL url = new URL(requestURL);
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestMethod("GET");
            try {
                if (headers != null && headers.size() > 0) {
                    Set<String> hKeySet = headers.keySet();
                    if(hKeySet != null && hKeySet.size() > 0) {
                        for(String headerKey : hKeySet) {
                            urlConnection.setRequestProperty(headerKey, headers.get(headerKey));
                        }
                    }
                }
            }
            catch (Exception e) {}

            responseCode = urlConnection.getResponseCode();
            inStreamBuff = urlConnection.getInputStream();
            if(inStreamBuff != null) {
                bitmap = BitmapFactory.decodeStream(inStreamBuff, null, null);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (inStreamBuff != null) {
                try {inStreamBuff.close();}catch (Exception e){}
            }
            if (urlConnection != null) {
                try {urlConnection.disconnect();}catch (Exception e){}
            }
        }
        ContextHelper.logInfo("Acme BitmapResponse : StatusCode: "+responseCode);
        return bitmap;
    }

    /**
     * Uses neither the instance timeouts nor the auth headers. Any exception returns false. A file
     * that was opened before the failure may already exist at destinationPath.
     */
    public boolean downloadFile(String pathURL, String destinationPath) {
        try {
            URL url = new URL(pathURL);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream inStreamBuff = new BufferedInputStream(url.openStream());
            OutputStream oStream = new FileOutputStream(destinationPath);
            byte dataBuff[] = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte body is
            // written as 1024, 1024 and 452 bytes.
            while ((len = inStreamBuff.read(dataBuff)) != -1) {
                oStream.write(dataBuff, 0, len);
            }
            oStream.flush();
            oStream.close();
            inStreamBuff.close();
            // True is returned only after the output has been flushed and both streams closed.
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Dispatches by URL prefix like loadBitmap. It returns "" when the variant fails or when
     * URL_STR is null.
     */
    public String postRequest(String URL_STR, String postStr, HashMap<String, String> pHeaders) {
        String result = "";
        try {
            if(URL_STR.startsWith("https")) {
                result = postHttps(URL_STR, postStr, pHeaders);
            }
            else {
                result = postHttp(URL_STR, postStr, pHeaders);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private String postHttps(String URL_STR, String postStr, HashMap<String, String> pHeaders) {
        // The nanoTime value is not a duration. It tags the request, exception and response log
        // lines so the lines from one call can be matched.
        long rTime = System.nanoTime();

        SSLContext sc = null;
        BufferedReader bReader = null;
        HttpsURLConnection httpConnection = null;
        InputStream is = null;
        OutputStream os = null;
        StringBuffer buffer = new StringBuffer("");
        String resStr = "";
        try {
            ContextHelper.logInfo("RTime : "+rTime+" , Acme Https PostRequest : "+URL_STR+" , PostData : "+postStr);
            URL url = new URL(URL_STR);
            sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());
            httpConnection = (HttpsURLConnection) url.openConnection();
            httpConnection.setSSLSocketFactory(sc.getSocketFactory());
            httpConnection.setConnectTimeout(connectTimeout);
            httpConnection.setReadTimeout(readTimeout);
            httpConnection.setRequestMethod("POST");

            // Caller headers go on first, then the auth headers. setRequestProperty replaces a
            // value under the same key, so the auth values win.
            if (pHeaders != null && pHeaders.size() > 0) {
                Set<String> hKeySet = pHeaders.keySet();
                if(hKeySet != null && hKeySet.size() > 0) {
                    for(String headerKey : hKeySet) {
                        httpConnection.setRequestProperty(headerKey, pHeaders.get(headerKey));
                    }
                }
            }
            try {
                if (headers != null && headers.size() > 0) {
                    Set<String> hKeySet = headers.keySet();
                    if(hKeySet != null && hKeySet.size() > 0) {
                        for(String headerKey : hKeySet) {
                            httpConnection.setRequestProperty(headerKey, headers.get(headerKey));
                        }
                    }
                }
            }
            catch (Exception e) {}


            // Output must be enabled before getOutputStream is called. The body is sent as UTF-8
            // bytes, so a null postStr throws and the method returns "".
            httpConnection.setDoOutput(true);
            os = httpConnection.getOutputStream();
            DataOutputStream writer = new DataOutputStream(os);
            writer.write(postStr.getBytes("UTF-8"));
            // The writer and stream are closed before the status is read, so the whole body has
            // been handed over first.
            writer.flush(); writer.close(); os.close();

            // For an error status getInputStream throws. The catch then leaves resStr as "" while
            // responseCode holds the status.
            responseCode = httpConnection.getResponseCode();
            is = httpConnection.getInputStream();

            bReader = new BufferedReader(new InputStreamReader(is));
            // Each line gets the system line separator appended, and then every "\n" is removed.
            // With a "\n" separator, "a\nb" becomes "a\nb\n" and then "ab".
            String line = "", newLine = System.getProperty("line.separator");
            while ((line = bReader.readLine()) != null) {
                buffer.append(line + newLine);
            }
            resStr = buffer.toString();
            if(resStr.contains("\n")) {
                resStr = resStr.replaceAll("\n", "");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Only the exception's message is logged, under the StatusCode label, and the method
            // goes on to return "".
            ContextHelper.logInfo("RTime : "+rTime+" , Acme Https PostException : StatusCode: "+ex.getLocalizedMessage());
        }
        finally {
            // The reader, then the raw stream, then the connection are released, each in its own
            // try so that all three run.
            if (bReader != null) {
                try {bReader.close();}catch (Exception e){}
            }
            if (is != null) {
                try {is.close();}catch (Exception e){}
            }
            if (httpConnection != null) {
                try {httpConnection.disconnect();}catch (Exception e){}
            }
        }
        // This line also runs after a failure, where it logs whatever status and body the instance
        // holds at that point.
        ContextHelper.logInfo("RTime : "+rTime+" , Acme Https PostResponse : StatusCode: "+responseCode+" , Res : "+resStr);
        return resStr;
    }

    /**
     * Mirrors postHttps over a plain connection, with no socket factory. The method is set before
     * the timeouts, and this order has no effect because all settings come before the connection
     * opens.
     */
    private String postHttp(String URL_STR, String postStr, HashMap<String, String> pHeaders) {
        long rTime = System.nanoTime();

        BufferedReader bReader = null;
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        OutputStream os = null;
        StringBuffer buffer = new StringBuffer("");
        String resStr = "";
        try {
            ContextHelper.logInfo("RTime : "+rTime+" , Acme Http PostRequest : "+URL_STR+" , PostData : "+postStr);
            URL url = new URL(URL_STR);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setConnectTimeout(connectTimeout);
            httpConnection.setReadTimeout(readTimeout);
            if (pHeaders != null && pHeaders.size() > 0) {
                Set<String> hKeySet = pHeaders.keySet();
                if(hKeySet != null && hKeySet.size() > 0) {
                    for(String headerKey : hKeySet) {
                        httpConnection.setRequestProperty(headerKey, pHeaders.get(headerKey));
                    }
                }
            }
            try {
                if (headers != null && headers.size() > 0) {
                    Set<String> hKeySet = headers.keySet();
                    if(hKeySet != null && hKeySet.size() > 0) {
                        for(String headerKey : hKeySet) {
                            httpConnection.setRequestProperty(headerKey, headers.get(headerKey));
                        }
                    }
                }
            }
            catch (Exception e) {}


            httpConnection.setDoOutput(true);
            os = httpConnection.getOutputStream();
            DataOutputStream writer = new DataOutputStream(os);
            writer.write(postStr.getBytes("UTF-8"));
            writer.flush(); writer.close(); os.close();

            responseCode = httpConnection.getResponseCode();
            is = httpConnection.getInputStream();

            bReader = new BufferedReader(new InputStreamReader(is));
            String line = "", newLine = System.getProperty("line.separator");
            while ((line = bReader.readLine()) != null) {
                buffer.append(line + newLine);
            }
            resStr = buffer.toString();
            if(resStr.contains("\n")) {
                resStr = resStr.replaceAll("\n", "");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ContextHelper.logInfo("RTime : "+rTime+" , Acme Http PostException : StatusCode: "+ex.getLocalizedMessage());
        }
        finally {
            if (bReader != null) {
                try {bReader.close();}catch (Exception e){}
            }
            if (is != null) {
                try {is.close();}catch (Exception e){}
            }
            if (httpConnection != null) {
                try {httpConnection.disconnect();}catch (Exception e){}
            }
        }
        ContextHelper.logInfo("RTime : "+rTime+" , Acme Http PostResponse : StatusCode: "+responseCode+" , Res : "+resStr);
        return resStr;
    }

    public String getRequest(String URL_STR, String getParam, HashMap<String, String> pHeaders) {
        String result = "";
        try {
            if(URL_STR.startsWith("https")) {
                result = getHttps(URL_STR, getParam, pHeaders);
            }
            else {
                result = getHttp(URL_STR, getParam, pHeaders);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the same steps as postHttps with a GET and no body.
     */
    private String getHttps(String URL_STR, String getParam, HashMap<String, String> pHeaders) {
        long rTime = System.nanoTime();

        SSLContext sc = null;
        InputStream is = null;
        BufferedReader bReader = null;
        HttpsURLConnection httpConnection = null;
        StringBuffer buffer = new StringBuffer("");
        String resStr = "";
        try {
            ContextHelper.logInfo("RTime : "+rTime+" , Acme Https GetRequest : "+URL_STR+" , Data : "+getParam);
            // Concatenation happens before parsing. A malformed result throws at once, so no
            // connection is made and "" is returned.
            URL url = new URL(URL_STR + getParam);
            sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());
            httpConnection = (HttpsURLConnection) url.openConnection();
            httpConnection.setSSLSocketFactory(sc.getSocketFactory());
            httpConnection.setConnectTimeout(connectTimeout);
            httpConnection.setReadTimeout(readTimeout);
            httpConnection.setRequestMethod("GET");
            if (pHeaders != null && pHeaders.size() > 0) {
                Set<String> hKeySet = pHeaders.keySet();
                if(hKeySet != null && hKeySet.size() > 0) {
                    for(String headerKey : hKeySet) {
                        httpConnection.setRequestProperty(headerKey, pHeaders.get(headerKey));
                    }
                }
            }
            try {
                if (headers != null && headers.size() > 0) {
                    Set<String> hKeySet = headers.keySet();
                    if(hKeySet != null && hKeySet.size() > 0) {
                        for(String headerKey : hKeySet) {
                            httpConnection.setRequestProperty(headerKey, headers.get(headerKey));
                        }
                    }
                }
            }
            catch (Exception e) {}
            // As in the POST methods, an error status makes getInputStream throw, so the body
            // stays "" and responseCode keeps the code.
            responseCode = httpConnection.getResponseCode();
            is = httpConnection.getInputStream();
            bReader = new BufferedReader(new InputStreamReader(is));
            String line = "", newLine = System.getProperty("line.separator");
            while ((line = bReader.readLine()) != null) {
                buffer.append(line + newLine);
            }
            resStr = buffer.toString();
            if(resStr.contains("\n")) {
                resStr = resStr.replaceAll("\n", "");
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (bReader != null) {
                try {bReader.close();}catch (Exception e){}
            }
            if (is != null) {
                try {is.close();}catch (Exception e){}
            }
            if (httpConnection != null) {
                try {httpConnection.disconnect();}catch (Exception e){}
            }
        }
        ContextHelper.logInfo("RTime : "+rTime+" , Acme Https GetResponse : StatusCode: "+responseCode+" , Res : "+resStr);
        return resStr;
    }

    /**
     * Mirrors getHttps over a plain connection without setting a socket factory. Header order,
     * body joining and the empty result on failure are the same.
     */
    private String getHttp(String URL_STR, String getParam, HashMap<String, String> pHeaders) {
        long rTime = System.nanoTime();

        InputStream is = null;
        BufferedReader bReader = null;
        HttpURLConnection httpConnection = null;
        StringBuffer buffer = new StringBuffer("");
        String resStr = "";
        try {
            ContextHelper.logInfo("RTime : "+rTime+" , Acme Http GetRequest : "+URL_STR+" , Data : "+getParam);
            URL url = new URL(URL_STR + getParam);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(connectTimeout);
            httpConnection.setReadTimeout(readTimeout);
            httpConnection.setRequestMethod("GET");
            if (pHeaders != null && pHeaders.size() > 0) {
                Set<String> hKeySet = pHeaders.keySet();
                if(hKeySet != null && hKeySet.size() > 0) {
                    for(String headerKey : hKeySet) {
                        httpConnection.setRequestProperty(headerKey, pHeaders.get(headerKey));
                    }
                }
            }
            try {
                if (headers != null && headers.size() > 0) {
                    Set<String> hKeySet = headers.keySet();
                    if(hKeySet != null && hKeySet.size() > 0) {
                        for(String headerKey : hKeySet) {
                            httpConnection.setRequestProperty(headerKey, headers.get(headerKey));
                        }
                    }
                }
            }
            catch (Exception e) {}

            // The status is read before getInputStream, so responseCode is set even when the body
            // read fails.
            responseCode = httpConnection.getResponseCode();
            is = httpConnection.getInputStream();
            bReader = new BufferedReader(new InputStreamReader(is));
            String line = "", newLine = System.getProperty("line.separator");
            while ((line = bReader.readLine()) != null) {
                buffer.append(line + newLine);
            }
            resStr = buffer.toString();
            if(resStr.contains("\n")) {
                resStr = resStr.replaceAll("\n", "");
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (bReader != null) {
                try {bReader.close();}catch (Exception e){}
            }
            if (is != null) {
                try {is.close();}catch (Exception e){}
            }
            if (httpConnection != null) {
                try {httpConnection.disconnect();}catch (Exception e){}
            }
        }
        // Logs the tag, status and flattened body whether the call succeeded or not.
        ContextHelper.logInfo("RTime : "+rTime+" , Acme Http GetResponse : StatusCode: "+responseCode+" , Res : "+resStr);
        return resStr;

    }

}
