package app.device;

import android.content.Context;

/**
 * Reads the advertising id through Google Play services' advertising id client, when an app ships
 * it (Api checks that the class is present before it calls getInfo).
 */
public class AdvertisingInfoProvider {

    public static class AdInfo {
        private final String advertisingId;
        private final boolean limitedTracking;

        AdInfo(String advertisingId, boolean limitedTracking) {
            this.advertisingId = advertisingId;
            this.limitedTracking = limitedTracking;
        }

        public String getAdvertisingId() {
            return advertisingId;
        }

        public boolean isLimitedTracking() {
            return limitedTracking;
        }
    }

    public static AdInfo getInfo(Context context) throws Exception {
        Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
        return new AdInfo((String) info.getClass().getMethod("getId").invoke(info),
                (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info));
    }
}
