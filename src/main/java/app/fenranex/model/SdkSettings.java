package app.fenranex.model;

/**
 * Process-wide mutable static flags; both booleans start as true.
 */
public class SdkSettings {
    public static boolean trackingEnabled=true;
	
    public static boolean encryptionEnabled=true;

    /// base URL for SDK calls
    public static String baseUrl="https://a.nimbus.example";
    
}
