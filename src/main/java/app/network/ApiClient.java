/*
 * Sends HTTP and HTTPS requests for the SDK. It makes POST and GET calls that return the response
 * body as one string, fetches images decoded to Bitmap, and downloads raw files to a path. The
 * constructor picks connect and read timeouts from the device's network type and builds a map of
 * auth headers from the SDK context once. The private request methods then apply those timeouts
 * and headers to each connection, and the public post, get and loadBitmap choose the TLS or plain
 * path by whether the URL starts with "https". Every request stores its response code in one
 * instance field that getStatusCode reads, so a shared instance reports only the most recent call.
 */
package app.network;

import velverix.util.settings.SdkEnums.NetworkStatus.NetworkType;
import app.device.DeviceUtils;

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

public class ApiClient {

    public static boolean debug = false;
    /**
     * Last HTTP response code recorded by any request on this instance. It is 0 until a response
     * arrives and is never reset, so after a call that fails before getting a response it still
     * shows the previous call's code.
     */
    private int statusCode = 0;

    private int defaultTimeout = 60000;
    /**
     * Milliseconds. The 60000 defaults for both timeouts stay only when the network type matches
     * none of the constructor's cases.
     */
    private int readTimeout = 60000;
    private int connectTimeout = 60000;

    private Context context = null;

    HashMap<String, String> headers = null;

    /**
     * Sets a static flag, so it applies to every ApiClient at once.
     */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public ApiClient(Context context) {
        this.context = context;

        // Timeouts depend on the current network type
        NetworkType networkType = DeviceUtils.getNetworkType(context);
        // Types are compared by getValue, not by reference. Example: on Wi-Fi both timeouts become
        // 5000 ms. On 3G connect becomes 10000 ms and read 15000 ms. Any unlisted type keeps 60000
        // ms for both.
        if (networkType.getValue() == NetworkType.WIFI_NETWORK.getValue()) {
            readTimeout = 5000;
            connectTimeout = 5000;
        } else if (networkType.getValue() == NetworkType.TWOG_NETWORK.getValue()) {
            readTimeout = 15000;
            connectTimeout = 15000;
        } else if (networkType.getValue() == NetworkType.THREEG_NETWORK1.getValue()) {
            readTimeout = 15000;
            connectTimeout = 10000;
        } else if (networkType.getValue() == NetworkType.FOURG_NETWORK1.getValue()) {
            readTimeout = 10000;
            connectTimeout = 10000;
        } else if (networkType.getValue() == NetworkType.NO_NETWORK.getValue()) {
            readTimeout = 15000;
            connectTimeout = 15000;
        }

        // Runs after the timeouts so the auth map exists before any request method can use it.
        initHeaders();
    }

    /**
     * Fills headers only while the map is null or empty, so a second call after a successful first
     * one changes nothing. Each value is added only when it is non-null and non-empty. If every id
     * is empty, the map stays empty and the request methods skip it.
     */
    private void initHeaders() {
        if (headers == null || headers.size() <= 0) {
            headers = new HashMap<>();
            // Built from the same context, it supplies the app id, both keys and the device id.
            // The user id comes from Api instead.
            ContextSdk sdkContext = new ContextSdk(context);
            if (sdkContext.getAppId() != null && sdkContext.getAppId().length() > 0) {
                headers.put("X-FenraNex-Auth-AppID", sdkContext.getAppId());
            }
            if (sdkContext.getAppKey() != null && sdkContext.getAppKey().length() > 0) {
                headers.put("X-FenraNex-Auth-AppKey", sdkContext.getAppKey());
            }
            if (sdkContext.getApiKey() != null && sdkContext.getApiKey().length() > 0) {
                headers.put("X-FenraNex-Auth-ApiKey", sdkContext.getApiKey());
            }
            if (sdkContext.getDeviceId() != null && sdkContext.getDeviceId().length() > 0) {
                headers.put("X-FenraNex-Auth-DeviceId", sdkContext.getDeviceId());
            }
            if (Api.getUserId(context) != null && Api.getUserId(context).length() > 0) {
                headers.put("X-FenraNex-Auth-UserId", Api.getUserId(context));
            }
        }
    }

    /**
     * Fetches an image over a TLSv1.2 context using the instance timeouts and auth headers. It
     * returns null on any exception, and statusCode is set before the body is read.
     */
    private Bitmap fetchHttpsBitmap(String urlString) {
        Bitmap result = null;
        HttpsURLConnection conn = null;
        InputStream inputStream = null;

        try {
            DeviceUtils.logInfo("Fenranex " + "BitmapRequest : " + urlString);
            URL url = new URL(urlString);
            // Null key and trust managers make init use the platform defaults for this TLSv1.2
            // context.
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, new SecureRandom());

            // The cast needs an https URL. loadBitmap only sends URLs starting with "https" here,
            // and a failed cast would land in the catch below.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sslcontext.getSocketFactory());
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("GET");

            // Header errors are swallowed so the request still goes out, just without those
            // headers.
            try {
                if (headers != null) {
                    if (headers.size() > 0) {
                        Set<String> keys = headers.keySet();
                        if (keys != null && keys.size() > 0) {
                            for (String key : keys) {
                                conn.setRequestProperty(key, headers.get(key));
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Reading the code first records it even when getInputStream then throws for an error
            // status, which leaves result null.
            statusCode = conn.getResponseCode();
            inputStream = conn.getInputStream();
            if (inputStream != null) {
                // decodeStream returns null for data it cannot decode, so a reachable URL that
                // serves no image also yields null.
                result = BitmapFactory.decodeStream(inputStream, null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }
        DeviceUtils.logInfo("Fenranex " + "BitmapResponse : StatusCode: " + statusCode + " , " + result);
        return result;
    }

    /**
     * Plain-HTTP counterpart of fetchHttpsBitmap with the same header, status-code and
     * null-on-failure rules. Its closing log line reports only the status code.
     */
    private Bitmap fetchHttpBitmap(String urlString) {
        Bitmap result = null;

        HttpURLConnection conn = null;
        InputStream inputStream = null;

        try {
            DeviceUtils.logInfo("Fenranex " + "BitmapRequest : " + urlString);
            URL url = new URL(urlString);
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, new SecureRandom());

            // HttpURLConnection is the superclass of HttpsURLConnection, so this cast also
            // succeeds for an https URL that reaches this method.
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("GET");

            try {
                if (headers != null) {
                    if (headers.size() > 0) {
                        Set<String> keys = headers.keySet();
                        if (keys != null && keys.size() > 0) {
                            for (String key : keys) {
                                conn.setRequestProperty(key, headers.get(key));
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            statusCode = conn.getResponseCode();
            inputStream = conn.getInputStream();
            if (inputStream != null) {
                result = BitmapFactory.decodeStream(inputStream, null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }
        DeviceUtils.logInfo("Fenranex " + "BitmapResponse : StatusCode: " + statusCode);
        return result;
    }

    /**
     * Sends postData as UTF-8 over a TLSv1.2 context and returns the body as one string, or "" on
     * any failure. rTime tags the request, exception and response log lines so they can be matched
     * to each other.
     */
    private String postHttps(String urlString, String postData, HashMap<String, String> headers_) {

        long rTime = System.nanoTime();

        HttpsURLConnection conn = null;
        BufferedReader reader = null;
        String value = "";
        InputStream is = null;
        DataOutputStream wr = null;
        StringBuffer sb = new StringBuffer("");


        try {
            DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Https PostRequest : " + urlString + " , " + "PostData : " + postData);
            URL url = new URL(urlString);

            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, new SecureRandom());

            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sslcontext.getSocketFactory());

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");

            // Per-call headers first, then the SDK auth headers
            if (headers_ != null) {
                if (headers_.size() > 0) {
                    Set<String> keys = headers_.keySet();
                    if (keys != null && keys.size() > 0) {
                        for (String key : keys) {
                            conn.setRequestProperty(key, headers_.get(key));
                        }
                    }
                }
            }

            // setRequestProperty replaces an existing value, so an auth header with the same name
            // as a caller header overrides the caller's value.
            try {
                if (headers != null) {
                    if (headers.size() > 0) {
                        Set<String> keys = headers.keySet();
                        if (keys != null && keys.size() > 0) {
                            for (String key : keys) {
                                conn.setRequestProperty(key, headers.get(key));
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }

            // Every header must be set before getOutputStream, because that call connects.
            // setDoOutput must also come first so a request body is allowed.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            wr = new DataOutputStream(os);
            // A null postData throws here, and the catch turns that into an empty result.
            wr.write(postData.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            os.close();

            // For an error status getInputStream throws, so value stays "" while statusCode still
            // holds the code.
            statusCode = conn.getResponseCode();
            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            // readLine drops line endings, so each line gets the platform separator back before
            // every "\n" is stripped. Example with a "\n" separator: the body "ok\nyes" is read as
            // "ok" and "yes", joined as "ok\nyes\n", and returned as "okyes".
            String separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line + separator);
            }

            value = sb.toString();
            if (value.contains("\n")) {
                value = value.replaceAll("\n", "");
            }

        } catch (Exception e) {
            // The failure is printed and logged under the same rTime, and value is still returned,
            // usually as "".
            e.printStackTrace();
            DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Https PostException : StatusCode: " + e.getLocalizedMessage());
        } finally {

            // Closes the reader, then the stream, then the connection, each in its own try so one
            // failure does not skip the others.
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
            try {
                if (is != null)
                    is.close();
            } catch (Exception ex) {
            }
            try {
                if (conn != null)
                    conn.disconnect();
            } catch (Exception ex) {
            }

        }

        DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Https PostResponse : StatusCode: " + statusCode + " , " + "Res : " + value);
        return value;
    }

    /**
     * Plain-HTTP version of postHttps. It has the same header order, UTF-8 body, joined-line
     * result and "" on failure, with no SSL setup.
     */
    private String postHttp(String urlString, String postData, HashMap<String, String> headers_) {

        long rTime = System.nanoTime();

        BufferedReader reader = null;
        String value = "";
        InputStream is = null;
        HttpURLConnection conn = null;
        StringBuffer sb = new StringBuffer("");

        try {
            DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Http PostRequest : " + urlString + " , " + "PostData : " + postData);
            URL url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            if (headers_ != null) {
                if (headers_.size() > 0) {
                    Set<String> keys = headers_.keySet();
                    if (keys != null && keys.size() > 0) {
                        for (String key : keys) {
                            conn.setRequestProperty(key, headers_.get(key));
                        }
                    }
                }
            }

            try {
                if (headers != null) {
                    if (headers.size() > 0) {
                        Set<String> keys = headers.keySet();
                        if (keys != null && keys.size() > 0) {
                            for (String key : keys) {
                                conn.setRequestProperty(key, headers.get(key));
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }

            // As in postHttps, this must stay after all header and method setup, because
            // getOutputStream connects.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            wr.write(postData.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            os.close();

            // An error status makes the next line throw, so the caller gets "" and must check
            // getStatusCode to tell a failure from an empty body.
            statusCode = conn.getResponseCode();
            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            String separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line + separator);
            }

            value = sb.toString();
            if (value.contains("\n")) {
                value = value.replaceAll("\n", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
            DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Http PostException : StatusCode: " + e.getLocalizedMessage());
        } finally {

            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
            try {
                if (is != null)
                    is.close();
            } catch (Exception ex) {
            }
            try {
                if (conn != null)
                    conn.disconnect();
            } catch (Exception ex) {
            }

        }

        DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Http PostResponse : StatusCode: " + statusCode + " , " + "Res : " + value);
        return value;
    }

    /**
     * Appends dataString straight onto urlString, so dataString must already carry any "?" and URL
     * encoding. A null dataString appends the text "null". Exceptions are neither printed nor
     * logged on their own, and only the final response line records the call.
     */
    private String getHttps(String urlString, String dataString, HashMap<String, String> headers_) {

        long rTime = System.nanoTime();

        InputStream is = null;
        HttpsURLConnection conn = null;
        BufferedReader reader = null;
        String value = "";
        StringBuffer sb = new StringBuffer("");

        try {
            DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Https GetRequest : " + urlString + " , " + "Data : " + dataString);
            URL url = new URL(urlString + dataString);
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, new SecureRandom());

            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sslcontext.getSocketFactory());
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("GET");


            if (headers_ != null) {
                if (headers_.size() > 0) {
                    Set<String> keys = headers_.keySet();
                    if (keys != null && keys.size() > 0) {
                        for (String key : keys) {
                            conn.setRequestProperty(key, headers_.get(key));
                        }
                    }
                }
            }

            // Applied after the per-call headers, so the auth values win on any shared header
            // name.
            try {
                if (headers != null) {
                    if (headers.size() > 0) {
                        Set<String> keys = headers.keySet();
                        if (keys != null && keys.size() > 0) {
                            for (String key : keys) {
                                conn.setRequestProperty(key, headers.get(key));
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // As in the POST methods, the code is stored before the body is read, so an error
            // status still leaves the code behind even though value stays "".
            statusCode = conn.getResponseCode();
            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            String separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line + separator);
            }

            // Same joining as in postHttps: lines come back with no line breaks between them when
            // the separator is "\n".
            value = sb.toString();
            if (value.contains("\n")) {
                value = value.replaceAll("\n", "");
            }

        } catch (Exception e) {
        } finally {

            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
            try {
                if (is != null)
                    is.close();
            } catch (Exception ex) {
            }
            try {
                if (conn != null)
                    conn.disconnect();
            } catch (Exception ex) {
            }

        }

        DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Https GetResponse : StatusCode: " + statusCode + " , " + "Res : " + value);
        return value;
    }

    /**
     * Plain-HTTP version of getHttps with the same URL joining, header order and silent "" on
     * failure.
     */
    private String getHttp(String urlString, String dataString, HashMap<String, String> headers_) {

        long rTime = System.nanoTime();

        InputStream is = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        String value = "";
        StringBuffer sb = new StringBuffer("");

        try {
            DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Http GetRequest : " + urlString + " , " + "Data : " + dataString);
            // The query is not encoded here, so any reserved characters in dataString must be
            // encoded by the caller.
            URL url = new URL(urlString + dataString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("GET");

            if (headers_ != null) {
                if (headers_.size() > 0) {
                    Set<String> keys = headers_.keySet();
                    if (keys != null && keys.size() > 0) {
                        for (String key : keys) {
                            conn.setRequestProperty(key, headers_.get(key));
                        }
                    }
                }
            }

            try {
                if (headers != null) {
                    if (headers.size() > 0) {
                        Set<String> keys = headers.keySet();
                        if (keys != null && keys.size() > 0) {
                            for (String key : keys) {
                                conn.setRequestProperty(key, headers.get(key));
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Set before getInputStream, so it reflects error responses whose body this method
            // then does not return.
            statusCode = conn.getResponseCode();
            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            String separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line + separator);
            }

            value = sb.toString();
            if (value.contains("\n")) {
                value = value.replaceAll("\n", "");
            }
        } catch (Exception e) {
        } finally {

            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
            try {
                if (is != null)
                    is.close();
            } catch (Exception ex) {
            }
            try {
                if (conn != null)
                    conn.disconnect();
            } catch (Exception ex) {
            }

        }

        DeviceUtils.logInfo("RTime : " + rTime + " , " + "Fenranex " + "Http GetResponse : StatusCode: " + statusCode + " , " + "Res : " + value);
        return value;
    }

    /**
     * Reports the code from the last request made on this instance by any method, not from a
     * particular call. Read it right after the call it belongs to.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public Bitmap loadBitmap(String imgUrl) {
        Bitmap result = null;
        try {
            if (imgUrl.startsWith("https")) {
                result = fetchHttpsBitmap(imgUrl);
            } else {
                result = fetchHttpBitmap(imgUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the URL's bytes to savePath and returns true only if the copy and both closes finish.
     * It uses neither the instance timeouts nor the auth headers, and it leaves statusCode
     * unchanged.
     */
    public boolean downloadFile(String imgUrl, String savePath) {
        boolean result = false;
        try {
            URL url = new URL(imgUrl);

            // Connecting first means an unreachable host fails here, before any file is created.
            // The data itself is read through url.openStream, which opens its own connection.
            URLConnection ucon = url.openConnection();
            ucon.connect();

            BufferedInputStream inputStream = new BufferedInputStream(url.openStream());
            // FileOutputStream creates savePath or truncates an existing file there.
            FileOutputStream outputStream = new FileOutputStream(savePath);

            byte data[] = new byte[1024];
            int count;
            // read returns -1 at the end of the stream and may fill fewer than 1024 bytes, so only
            // count bytes are written each time.
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

            outputStream.flush();

            outputStream.close();
            inputStream.close();

            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Sends to postHttps or postHttp by the "https" prefix. A null urlString is caught here and
     * gives "".
     */
    public String post(String urlString, String postData, HashMap<String, String> headers_) {
        String result = "";
        try {
            if (urlString.startsWith("https")) {
                result = postHttps(urlString, postData, headers_);
            } else {
                result = postHttp(urlString, postData, headers_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends to getHttps or getHttp by the same case-sensitive "https" prefix. It returns "" when
     * the URL is null or the request fails, with the failure's status, if any, left in
     * getStatusCode.
     */
    public String get(String urlString, String dataString, HashMap<String, String> headers_) {
        String result = "";
        try {
            if (urlString.startsWith("https")) {
                result = getHttps(urlString, dataString, headers_);
            } else {
                result = getHttp(urlString, dataString, headers_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
