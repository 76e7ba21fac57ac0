package velverix.context.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONObject;

/**
 * Battery state for the device context ("who.battery"), read from the sticky
 * ACTION_BATTERY_CHANGED broadcast: level in percent, status and plug state as BatteryManager
 * reports them. Null when the system has no battery broadcast to give.
 */
public class BatteryInfo {

    public static JSONObject getBatteryInfo(Context context) {
        try {
            Intent battery = context.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return null;
            }
            JSONObject jsonBattery = new JSONObject();
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                jsonBattery.put("level", level * 100 / scale);
            }
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            jsonBattery.put("status", status);
            jsonBattery.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
            jsonBattery.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
            return jsonBattery;
        } catch (Exception e) {
            return null;
        }
    }
}
