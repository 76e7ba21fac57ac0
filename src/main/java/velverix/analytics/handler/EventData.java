/*
 * Carries one event's fields from the tracker's record methods to processEvent; timestamp is in
 * seconds and milliTimestamp in milliseconds, with 0 meaning unset, and toString lists every field
 * except segmentation.
 */
package velverix.analytics.handler;

import java.util.Map;

class EventData {
  public String key = null;
  public String campaignId = null;
  public String appId = null;
  public int duration = 0;
  public Map<String, Object> segmentation = null;
  public long timestamp = 0;
  public long milliTimestamp = 0;

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("key= ").append(key);
    builder.append(", cid= ").append(campaignId);
    builder.append(", appid= ").append(appId);
    builder.append(", duration= ").append(duration);
    builder.append(", timestamp= ").append(timestamp);
    builder.append(", mili= ").append(milliTimestamp);

    return builder.toString();


  }
}
