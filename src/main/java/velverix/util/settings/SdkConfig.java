package velverix.util.settings;

public class SdkConfig {

    public static boolean sdkEnabled;

    public static boolean trackingEnabled;

    public static String baseUrl;

    /** Requests go as JSON POST when true, as query-string GET when false (as SdkSettings.encryptionEnabled). */
    public static boolean useJsonRequests = true;

    static {
        SdkConfig.sdkEnabled = true;
        SdkConfig.trackingEnabled = true;
        SdkConfig.baseUrl = "https://api.sdk-service.example";
    }
}
