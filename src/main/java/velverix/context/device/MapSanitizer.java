package velverix.context.device;

import java.util.HashMap;
import java.util.Map;

/**
 * Cleans the property map of an event before it is queued: a copy without null keys or null
 * values, so the caller's map is never shared with the background task. Null gives null.
 */
public class MapSanitizer {

    public static <V> Map<String, V> sanitize(Map<String, V> dataMaps) {
        if (dataMaps == null) {
            return null;
        }
        Map<String, V> dupMap = new HashMap<String, V>();
        try {
            for (Map.Entry<String, V> entry : dataMaps.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    dupMap.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dupMap;
    }
}
