package velverix.util.settings;

public class SdkConfig {

    public static boolean sdkEnabled;

    public static boolean trackingEnabled;

    public static String baseUrl;

    static {
        SdkConfig.sdkEnabled = true;
        SdkConfig.trackingEnabled = true;
        SdkConfig.baseUrl = "https://api.sdk-service.example";
    }
}
