package velverix.context.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

/**
 * Network state for the device context ("who.network"), from ConnectivityManager's active
 * network: connected, and when there is one its type and subtype names (e.g. WIFI, MOBILE/LTE)
 * and roaming. Null when the state cannot be read (no ACCESS_NETWORK_STATE permission).
 */
public class NetworkInfoCollector {

    public static JSONObject collectNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            NetworkInfo active = cm.getActiveNetworkInfo();
            JSONObject jsonNetwork = new JSONObject();
            jsonNetwork.put("connected", active != null && active.isConnected());
            if (active != null) {
                jsonNetwork.put("type", active.getTypeName());
                jsonNetwork.put("subtype", active.getSubtypeName());
                jsonNetwork.put("roaming", active.isRoaming());
            }
            return jsonNetwork;
        } catch (Exception e) {
            return null;
        }
    }
}
