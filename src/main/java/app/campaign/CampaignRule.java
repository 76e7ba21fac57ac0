/*
 * Turns one campaign's JSON definition into fields and decides, for a snapshot of device and event
 * context, whether the campaign may fire and be shown. The constructor parses once; isEligible
 * then requires every audience section the campaign defines to pass: what (event sequences matched
 * against event data, with delayed follow-ups handed to CampaignManager and timer state read
 * from PrefsStore), where (location, geo and network), when (weekday, hour window and time ranges)
 * and who (profile, device, custom-variable and competing-app checks). canShow then applies the
 * date window, the foreground-app test, the show limit and the recent show-count range. Matched
 * event operands are kept in static collections shared by every instance, so the order of events
 * across calls decides whether a sequence matches.
 */
package app.campaign;

import app.device.DeviceUtils;
import app.device.PrefsStore;
import velverix.ruleengine.campaign.CampaignManager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextApplication;
import velverix.activitysdk.ContextData;

/**
 * Each instance holds one parsed campaign. parse writes its fields once, and recordEvent later
 * rewrites whatRules; every other member only reads them.
 */
public class CampaignRule {

    /**
     * Maps a what-rule key, which is the campaign id that parse puts in, to that rule's own list
     * of matched operands: across calls, the operand names of that rule's events that passed their
     * segment check (a repeated event adds its operand again). Entries are removed only when a
     * full sequence matches in matchesEvents.
     */
    private static Map<String, List<String>> segmentMatches = new HashMap<>();

    private long timestamp = -1;

    //Rule Params
    private String segmentName = "";
    /**
     * Holds the whole parsed definition, which getSource returns. It stays null when the text is
     * not valid JSON.
     */
    private JSONObject source = null;
    /**
     * Each one is the empty string when its key is absent or cannot be read as a string.
     * getCampaignId and getType return these values unchanged.
     */
    private String campaignId = "", trackingId = "", type = "";
    /**
     * A value in milliseconds. canShow and isWithinDateRange compare it with the current time plus
     * the default zone offset. -1, or any value not above zero, means unset.
     */
    private long endDate = -1;
    private long startDate = -1;
    /**
     * These come from the "fre" object. showLimit is either "always" or a decimal count.
     * rangeStatus ("lt" or "gt"), rangeValue and pastDays drive the recent-shows test in canShow,
     * and an empty one disables that test.
     */
    private String showLimit = "", rangeStatus = "", rangeValue = "", pastDays = "";
    /**
     * Paired with intervalUnit ("hh", "mm" or "ss") in getIntervalMillis. They stay 0 and empty
     * when "fre" lacks them.
     */
    private int interval = 0;
    private String intervalUnit = "";
    /**
     * allWeek bypasses the weekday list in isInSchedule, and allDay bypasses the hour window.
     */
    private boolean allWeek = false;
    /**
     * Weekday numbers from "days". isInSchedule adds one to each before comparing with
     * Calendar.DAY_OF_WEEK, so 0 stands for Calendar.SUNDAY and 6 for Calendar.SATURDAY. The list
     * stays null unless the array is present and non-empty.
     */
    private ArrayList<Integer> days = null;
    private boolean allDay = false;
    /**
     * Hours of day from the "time" object, compared inclusively with HOUR_OF_DAY. -1 means the
     * hour was not given.
     */
    private int startTime = -1;
    private int endTime = -1;

    //Rule Params Data
    private JSONArray whenRules = null, whereRules = null, whatRules = null, whoRules = null;
    /**
     * Holds the JSON text of the "data" object, kept only when that object is non-empty. It stays
     * empty when "data" is missing or is a plain string.
     */
    private String data = "";

    /**
     * Never throws. Malformed or partial JSON leaves the affected fields at their defaults, so
     * callers must test hasWhatRules and the other has methods rather than wait for an exception.
     */
    public CampaignRule(String json) {
        parse(json);
    }

    /**
     * Every key is read in its own try block. A missing or wrongly typed value resets only its own
     * field, and the rest of the definition still loads.
     */
    private void parse(String json) {
        try {
            // The JSONObject constructor throws on text that is not a JSON object. The outer catch
            // then returns with source still null and every field at its default.
            JSONObject obj = new JSONObject(json);
            this.source = obj;
            // obj cannot be null after construction succeeds. The length test makes an empty
            // object skip all reads.
            if (obj != null && obj.length() > 0) {
                try {
                    this.campaignId = obj.getString("_id");
                } catch (Exception e) {
                }
                try {
                    this.trackingId = obj.getString("tid");
                } catch (Exception e) {
                }
                try {
                    this.type = obj.getString("t");
                } catch (Exception e) {
                }
                try {
                    this.startDate = obj.getLong("sd");
                } catch (Exception e) {
                }
                try {
                    this.endDate = obj.getLong("ed");
                } catch (Exception e) {
                }
                try {
                    // A missing or non-object "fre" throws here and leaves all frequency fields at
                    // their defaults.
                    JSONObject freObj = obj.getJSONObject("fre");
                    if (freObj != null && freObj.length() > 0) {
                        try {
                            this.showLimit = freObj.getString("show");
                        } catch (Exception e) {
                        }
                        try {
                            this.rangeStatus = freObj.getString("rangeStatus");
                        } catch (Exception e) {
                        }
                        try {
                            this.rangeValue = freObj.getString("rangeValue");
                        } catch (Exception e) {
                        }
                        try {
                            this.pastDays = freObj.getString("pastDays");
                        } catch (Exception e) {
                        }
                        try {
                            this.interval = freObj.getInt("interval");
                        } catch (Exception e) {
                        }
                        try {
                            this.intervalUnit = freObj.getString("iUnit");
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    this.allWeek = obj.getBoolean("allweek");
                } catch (Exception e) {
                }
                try {
                    this.allDay = obj.getBoolean("allday");
                } catch (Exception e) {
                }
                try {
                    // Both hours stay -1 unless "time" is an object whose "start" and "end" can be
                    // read as ints.
                    JSONObject timeObj = obj.getJSONObject("time");
                    if (timeObj != null && timeObj.length() > 0) {
                        try {
                            this.startTime = timeObj.getInt("start");
                        } catch (Exception e) {
                        }
                        try {
                            this.endTime = timeObj.getInt("end");
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    // days is created before the loop. An element that cannot be read as an int
                    // stops the loop and keeps only the values added before it.
                    JSONArray daysObj = obj.getJSONArray("days");
                    if (daysObj != null && daysObj.length() > 0) {
                        days = new ArrayList<Integer>();
                        for (int ic = 0; ic < daysObj.length(); ic++) {
                            days.add(new Integer(daysObj.getInt(ic)));
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    // Each audience array is stored only when it is present and non-empty, which
                    // is exactly what the has...Rules methods test. An empty array therefore
                    // counts as no rule.
                    JSONObject audObj = obj.getJSONObject("aud");
                    if (audObj != null && audObj.length() > 0) {
                        try {
                            JSONArray where = audObj.getJSONArray("where");
                            if (where != null && where.length() > 0) {
                                whereRules = where;
                            }
                        } catch (Exception e) {
                        }
                        try {
                            JSONArray when = audObj.getJSONArray("when");
                            if (when != null && when.length() > 0) {
                                whenRules = when;
                            }
                        } catch (Exception e) {
                        }
                        try {
                            JSONArray who = audObj.getJSONArray("who");
                            if (who != null && who.length() > 0) {
                                whoRules = who;
                            }
                        } catch (Exception e) {
                        }
                        // Wraps the "what" array as [{"<campaign id>": what, "t": type, "data":
                        // data text}]; the local type shadows the field and holds the same value.
                        // matchesEvents and recordEvent take the first key from keys() as the id,
                        // and the id is inserted before "t" and "data". Example:
                        // {"_id":"c1","t":"IN-APP","aud":{"what":[{"operand":"buy"}]}} gives
                        // [{"c1":[{"operand":"buy"}],"t":"IN-APP","data":""}].
                        try {
                            JSONArray what = audObj.getJSONArray("what");
                            String rdata = obj.optString("data");
                            String type = obj.optString("t", "");
                            String id = obj.optString("_id", "");
                            if (what != null && what.length() > 0) {
                                JSONArray events = new JSONArray();
                                JSONObject event = new JSONObject();
                                event.put(id, what);
                                event.put("t", type);
                                event.put("data", rdata);
                                events.put(event);
                                whatRules = events;
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    // A "data" given as a string throws here and leaves the field empty.
                    JSONObject dataObj = obj.getJSONObject("data");
                    if (dataObj != null && dataObj.length() > 0) {
                        data = dataObj.toString();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * An any-of test over the when rules. It returns true when at least one parsed range holds
     * now, or when the array is empty or no range could be parsed. It returns false when every
     * produced result is false or the setup throws.
     */
    private boolean matchesTime(JSONArray time) {
        try {
            List<Boolean> results = new ArrayList<Boolean>();
            Calendar calendar = Calendar.getInstance();
            int dow = calendar.get(Calendar.DAY_OF_WEEK);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            if (time != null && time.length() > 0) {
                for (int ic = 0; ic < time.length(); ic++) {
                    try {
                        JSONObject rule = time.getJSONObject(ic);
                        if (rule != null) {
                            String operand = rule.getString("operand");
                            String operator = rule.getString("operator");
                            // A "time" rule carries an array of "start-end" hour ranges, and each
                            // range is checked on its own.
                            if (operand.equalsIgnoreCase("time")) {
                                JSONArray ans = rule.getJSONArray("value");
                                if (ans != null && ans.length() > 0) {
                                    boolean matchStatus = false;
                                    // "in" selects the inside test and "nin" the outside test. Any
                                    // other operator leaves matchStatus false and so also gets the
                                    // outside test.
                                    if (operator.equalsIgnoreCase("in")) {
                                        matchStatus = true;
                                    } else if (operator.equalsIgnoreCase("nin")) {
                                        matchStatus = false;
                                    }
                                    for (int ec = 0; ec < ans.length(); ec++) {
                                        String timerange = ans.getString(ec);
                                        // Example: "9-17" splits into the start hour 9 and the end
                                        // hour 17. A part that is not an integer throws into the
                                        // per-rule catch, which drops the remaining ranges of that
                                        // rule only.
                                        String[] ts = timerange.split("-");
                                        if (ts != null && ts.length >= 2) {
                                            Boolean r = checkTimeRange(operand, operator, matchStatus, hour, Integer.parseInt(ts[0]), minute,
                                                    second, Integer.parseInt(ts[1]));
                                            results.add(r);
                                        }
                                    }
                                }
                            } else if (operand.equalsIgnoreCase("custom")) {
                                // A "custom" rule holds a single "start-end" string and always
                                // gets the inside test, whatever its operator.
                                boolean matchStatus = true;
                                String ans = rule.getString("value");
                                if (ans != null && ans.length() > 0) {
                                    String[] ts = ans.split("-");
                                    if (ts != null && ts.length >= 2) {
                                        Boolean r = checkTimeRange(operand, operator, matchStatus, hour, Integer.parseInt(ts[0]), minute,
                                                second, Integer.parseInt(ts[1]));
                                        results.add(r);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // eq counts the true results, and a single true is enough.
            if (results.size() > 0) {
                int eq = 0;
                for (Boolean r : results) {
                    if (r) {
                        eq++;
                    }
                }
                if (eq > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * off and noff are the start and end hours of one range, and matchStatus selects the inside
     * test (true) or the outside test (false). The method returns false when operand or operator
     * is empty or when anything throws. Example, the inside test at 10:30 with range 9-17: 10 >=
     * 9, 30 >= 1, 10 <= 17 and 10 != 17, so the result is true. The outside test at the same
     * moment gives false, because 10 is neither <= 9 nor >= 17.
     */
    private Boolean checkTimeRange(String operand, String operator, boolean matchStatus, int hour, int off, int min, int sec, int noff) {
        try {
            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0) {
                if (matchStatus) {
                    if (hour >= off && min >= 1 && sec >= 0 && hour <= noff && (hour != noff || min <= 0) && sec <= 59) {
                        return new Boolean(true);
                    } else {
                        return new Boolean(false);
                    }
                } else {
                    if (hour <= off && (hour != off || min <= 0) && sec <= 59 || hour >= noff && min >= 1 && sec >= 0) {
                        return new Boolean(true);
                    } else {
                        return new Boolean(false);
                    }
                }
            }
        } catch (Exception e) {
        }
        return new Boolean(false);
    }


    /**
     * An all-of test over the where rules, in which every recorded result must be true. A rule
     * that records nothing is ignored, such as an unknown category or operator, a geo key that is
     * not present, or a malformed rule. No results at all means true.
     */
    private boolean matchesContext(JSONArray where, ContextData data) {
        try {
            List<Boolean> results = new ArrayList<Boolean>();
            // getLocationType() is called before any rule is read. A null location type throws to
            // the outer catch, which returns false. An empty one skips every rule, Geo and Network
            // included, so the method returns true.
            String locType = data.getLocationType().toString();
            if (where != null && where.length() > 0 && locType != null && locType.length() > 0) {
                for (int ic = 0; ic < where.length(); ic++) {
                    try {
                        JSONObject rule = where.getJSONObject(ic);
                        if (rule != null) {
                            String operand = rule.getString("operand");
                            String operator = rule.getString("operator");
                            String category = rule.getString("category");
                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0) {
                                // A Location rule compares the context's location type with the
                                // listed values, ignoring case. "in" needs a hit and "nin" needs
                                // no hit. Example: type "a" with value ["a","b"] gives true for
                                // "in" and false for "nin".
                                if (category.equalsIgnoreCase("Location")) {
                                    JSONArray ans = rule.getJSONArray("value");
                                    locType = data.getLocationType().toString();
                                    if (locType == null || locType.length() <= 0 || ans == null || ans.length() <= 0) {
                                        continue;
                                    }
                                    boolean matchLocType = false;
                                    boolean unMatchLocType = true;
                                    for (int ec = 0; ec < ans.length(); ec++) {
                                        String value = ans.getString(ec);
                                        if (operator.equalsIgnoreCase("in")) {
                                            if (locType.equalsIgnoreCase(value)) {
                                                matchLocType = true;
                                                break;
                                            }
                                        } else if (operator.equalsIgnoreCase("nin")) {
                                            if (locType.equalsIgnoreCase(value)) {
                                                unMatchLocType = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (operator.equalsIgnoreCase("in")) {
                                        if (matchLocType) {
                                            results.add(new Boolean(true));
                                        } else {
                                            results.add(new Boolean(false));
                                        }
                                    } else if (operator.equalsIgnoreCase("nin")) {
                                        if (unMatchLocType) {
                                            results.add(new Boolean(true));
                                        } else {
                                            results.add(new Boolean(false));
                                        }
                                    }
                                } else if (category.equalsIgnoreCase("Geo")) {
                                    // A Geo rule looks up the geo metrics key that equals the
                                    // operand, ignoring case, and tests that key's string value
                                    // against the list the same way. A non-string value throws and
                                    // is skipped, and an absent key records nothing.
                                    JSONArray ans = rule.getJSONArray("value");
                                    Iterator<String> geoItr = null;
                                    JSONObject geoData = null;
                                    geoData = data.getGeoMetricsData();
                                    if (geoData != null && geoData.length() > 0) {
                                        geoItr = geoData.keys();
                                        if (geoItr != null && geoItr.hasNext()) {
                                            while (geoItr.hasNext()) {
                                                String geokey = geoItr.next();
                                                if (geokey.equalsIgnoreCase(operand)) {
                                                    try {
                                                        String geoValue = (String) geoData.get(geokey);
                                                        if (ans != null && ans.length() > 0 && geoValue != null) {
                                                            boolean matchGeo = false;
                                                            boolean unMatchGeo = true;
                                                            for (int ec = 0; ec < ans.length(); ec++) {
                                                                String value = ans.getString(ec);
                                                                if (operator.equalsIgnoreCase("in")) {
                                                                    if (value.equalsIgnoreCase(geoValue)) {
                                                                        matchGeo = true;
                                                                        break;
                                                                    }
                                                                } else if (operator.equalsIgnoreCase("nin")) {
                                                                    if (value.equalsIgnoreCase(geoValue)) {
                                                                        unMatchGeo = false;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (operator.equalsIgnoreCase("in")) {
                                                                if (matchGeo) {
                                                                    results.add(new Boolean(true));
                                                                } else {
                                                                    results.add(new Boolean(false));
                                                                }
                                                            } else if (operator.equalsIgnoreCase("nin")) {
                                                                if (unMatchGeo) {
                                                                    results.add(new Boolean(true));
                                                                } else {
                                                                    results.add(new Boolean(false));
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                    } else if (ans != null && ans.length() > 0) {
                                        // When there are no geo metrics at all, a geo rule that
                                        // lists values counts as a failure instead of being
                                        // ignored.
                                        results.add(new Boolean(false));
                                    }
                                } else if (category.equalsIgnoreCase("Network")) {
                                    // "roaming" compares getNetworkStatus() with the rule's
                                    // boolean under "eq" or "ne". Any other operator skips the
                                    // rule.
                                    if (operand.equalsIgnoreCase("roaming")) {
                                        if (operator.equalsIgnoreCase("eq")) {
                                            boolean value = rule.getBoolean("value");
                                            if (data.getNetworkStatus() == value) {
                                                results.add(new Boolean(true));
                                            } else {
                                                results.add(new Boolean(false));
                                            }
                                        } else if (operator.equalsIgnoreCase("ne")) {
                                            boolean value = rule.getBoolean("value");
                                            if (data.getNetworkStatus() != value) {
                                                results.add(new Boolean(true));
                                            } else {
                                                results.add(new Boolean(false));
                                            }
                                        } else {
                                            continue;
                                        }
                                    } else if (operand.equalsIgnoreCase("connection")) {
                                        // "connection" matches the network type against the listed
                                        // values with "in" or "nin". A null network type records
                                        // no result.
                                        JSONArray ans = rule.getJSONArray("value");
                                        String nwtype = data.getNetworkType();
                                        if (ans != null && ans.length() > 0 && nwtype != null) {
                                            boolean matchType = false;
                                            boolean unMatchType = true;
                                            for (int ic1 = 0; ic1 < ans.length(); ic1++) {
                                                String val = ans.getString(ic1);
                                                if (operator.equalsIgnoreCase("in")) {
                                                    if (val.equalsIgnoreCase(nwtype)) {
                                                        matchType = true;
                                                        break;
                                                    }
                                                } else if (operator.equalsIgnoreCase("nin")) {
                                                    if (val.equalsIgnoreCase(nwtype)) {
                                                        unMatchType = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (operator.equalsIgnoreCase("in")) {
                                                if (matchType) {
                                                    results.add(new Boolean(true));
                                                } else {
                                                    results.add(new Boolean(false));
                                                }
                                            } else if (operator.equalsIgnoreCase("nin")) {
                                                if (unMatchType) {
                                                    results.add(new Boolean(true));
                                                } else {
                                                    results.add(new Boolean(false));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // eq equals the size only when no false result was recorded.
            if (results.size() > 0) {
                int eq = 0;
                for (Boolean r : results) {
                    if (r) {
                        eq++;
                    }
                }
                if (eq == results.size()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Checks the current event against the rule's event sequence. An event named like an operand,
     * whose data passes the segment check, adds that operand to the rule's matchedOperands. For
     * since "hn", the key's pending work is first stopped through CampaignManager. An "hn"
     * operand that the event does not match gets a delayed follow-up scheduled instead. The rule
     * passes once its list holds every operand name of the rule. Example, operands A ("h") then
     * B ("hn"): event A records A and schedules B; B is missing, so false. A later event B
     * records B; both are there, so true and the list is dropped.
     */
    private boolean matchesEvents(JSONArray what, String eventName, String eventData, Context context) {
        boolean matchStatus = false;
        boolean sinceMatchStatus = false;
        boolean isEligible = false;
        // isCountMatching and curState are overwritten for every operand, so only the last
        // operand's values reach the check after the loop.
        boolean isCountMatching = true;
        boolean curState = false;
        List<Boolean> whatMatches = new ArrayList<Boolean>();
        // This map lives for one call only. An "hn" operand can find a stored name only when an
        // earlier "h" operand of the same rule matched the current event.
        Map<String, String> segmentEventNames = new HashMap<>();
        try {
            for (int i = 0; i < what.length(); i++) {
                JSONObject whatObj = what.optJSONObject(i);

                String segType = whatObj.optString("t", "");
                String eventJsonData = whatObj.optString("data", "");

                Iterator<String> keyItr = whatObj.keys();
                if (keyItr.hasNext()) {
                    String key = keyItr.next();

                    // This rule's own list of matched operands, kept across calls under its key.
                    List<String> matchedOperands = segmentMatches.getOrDefault(key, new LinkedList<String>());

                    // Timer Start
                    if (PrefsStore.getBoolean(key + "_isRunning", context)) {
                        // A timer that PrefsStore marks as running under "<key>_isRunning" is
                        // reconciled before matching. checkTimer receives the rule's "t" value as
                        // its third argument.
                        checkTimer(key, eventJsonData, segType, context);
                    }
                    // Timer End

                    JSONArray operands = whatObj.optJSONArray(key);
                    // operands is null when the first key does not hold an array, and a missing
                    // "since" object makes optString throw. Either case ends the whole scan in the
                    // catch below.
                    for (int j = 0; j < operands.length(); j++) {
                        JSONObject operandsDataObj = operands.optJSONObject(j);
                        String eventOperand = operandsDataObj.optString("operand", "");
                        boolean isProcess = operandsDataObj.optBoolean("process", true);
                        curState = operandsDataObj.optBoolean("state", false);
                        JSONObject segmentDataObj = operandsDataObj.optJSONObject("segment");
                        JSONObject sinceDataObj = operandsDataObj.optJSONObject("since");
                        String since = sinceDataObj.optString("have", "");
                        // count adds "scount" and "ccount", and recordEvent increments "ccount".
                        // The operand meets its count once that sum reaches "count": for example,
                        // 2 + 1 = 3 passes against a count of 3 and fails against 4.
                        int eventCount = operandsDataObj.optInt("count", 0);
                        int count = operandsDataObj.optInt("scount", 0) + operandsDataObj.optInt("ccount", 0);

                        isCountMatching = false;
                        if (count >= eventCount) {
                            isCountMatching = true;
                        }

                        if (isProcess) {
                            if (eventName.equalsIgnoreCase(eventOperand)) {
                                // matchesCheck returns false for a null segment. The null checks
                                // below therefore treat a missing segment as an automatic pass.
                                boolean segmentMatch = matchesCheck(segmentDataObj, eventData);
                                if (since.equalsIgnoreCase("h")) {
                                    if (segmentDataObj == null) {
                                        segmentMatch = true;
                                    }
                                    if (segmentMatch) {
                                        segmentEventNames.put(key, eventOperand);
                                        matchedOperands.add(eventOperand);
                                    }
                                    matchStatus = segmentMatch;
                                } else if (since.equalsIgnoreCase("hn")) {
                                    // An arriving "hn" event first stops whatever
                                    // CampaignManager holds for this key, then its match is
                                    // recorded.
                                    CampaignManager.cancelTimer(key, context);
                                    if (segmentDataObj == null) {
                                        segmentMatch = true;
                                    }
                                    if (segmentMatch) {
                                        matchedOperands.add(eventOperand);
                                    }
                                    sinceMatchStatus = segmentMatch;
                                }

                                // Stores this rule's list under its key for the calls that follow.
                                CampaignRule.segmentMatches.put(key, matchedOperands);
                            } else if (since.equalsIgnoreCase("hn")) {
                                // The current event is not this "hn" operand, so the operand's
                                // follow-up is scheduled after the "since" delay. With a named
                                // "since.event", scheduling happens only when an earlier "h"
                                // operand in this call matched that name, and the stored name is
                                // then removed. Without a name, scheduling happens when nothing
                                // was stored for the key. Either way the operand does not count as
                                // matched now.
                                int time = sinceDataObj.optInt("time", 0);
                                String type = sinceDataObj.optString("type", "");
                                long delay = toMillis(type, time);

                                String event = sinceDataObj.optString("event", "");
                                String storedEventName = segmentEventNames.get(key);
                                if (DeviceUtils.isNotEmpty(event)) {
                                    if (storedEventName != null && storedEventName.equalsIgnoreCase(event)) {
                                        CampaignManager.startTimer(key, delay, context, eventJsonData, segType);
                                        segmentEventNames.remove(key);
                                    }
                                } else if (event == null || storedEventName == null) {
                                    CampaignManager.startTimer(key, delay, context, eventJsonData, segType);
                                }
                                sinceMatchStatus = false;
                            }
                        } else {
                            // An operand with "process" false counts as passed without looking at
                            // the event.
                            whatMatches.add(new Boolean(true));
                        }
                    }
                    // matchValues is the list stored under the key, and eventValues holds every
                    // operand name of this rule. Every name must have matched.
                    List<String> matchValues = segmentMatches.get(key);
                    Map<String, List<String>> eventMap = collectOperands(operands, key);
                    List<String> eventValues = eventMap.get(key);

                    // The block is skipped when the last operand's "state" is true or its count
                    // has not been reached yet.
                    if (!curState && isCountMatching) {
                        // Both flags can be true only when the current event matched both an "h"
                        // and an "hn" operand of this rule.
                        if (matchStatus && sinceMatchStatus) {
                            whatMatches.add(new Boolean(true));
                        }

                        if (matchValues != null && matchValues.size() > 0 && eventValues != null) {
                            // A complete sequence marks the rule as passed and drops its list,
                            // so the next sequence starts empty.
                            if (eventValues.size() > 0 && matchValues.containsAll(eventValues)) {
                                whatMatches.add(new Boolean(true));
                                DeviceUtils.logInfo("segmentValue : addMatchStsus  : true");
                                CampaignRule.segmentMatches.remove(key);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // a malformed rule stops the scan; the results collected so far are still evaluated
        }

        // Only true values are ever added, so the rule is eligible exactly when at least one pass
        // was recorded.
        if (whatMatches.size() > 0) {
            int eq = 0;
            for (Boolean r : whatMatches) {
                if (r) {
                    eq++;
                }
            }
            if (whatMatches.size() == eq) {
                isEligible = true;
            }
        }

        DeviceUtils.logInfo("segmentValue : main : " + isEligible);
        return isEligible;
    }

    /**
     * Returns a one-entry map from mainKey to the rule's operand names in array order. A null
     * array gives an empty list. An element without "operand" stops the collection and keeps the
     * names gathered before it.
     */
    private Map<String, List<String>> collectOperands(JSONArray operatorArray, String mainKey) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        List<String> keys = new LinkedList<>();
        if (operatorArray != null) {
            try {
                for (int i = 0; i < operatorArray.length(); i++) {
                    keys.add(operatorArray.optJSONObject(i).getString("operand"));
                }
            } catch (Exception e) {
            }
        }
        map.put(mainKey, keys);
        return map;
    }

    /**
     * Reconciles a timer stored in PrefsStore. If the execution time stored in
     * "<key>_timerExecution" has been reached, the campaign is shown. If that time is in the
     * future, the timer is rescheduled for the time left; for example, a time 10,000 ms ahead
     * gives timeleft 10,000. Returns false when it acted and true otherwise.
     */
    private boolean checkTimer(String key, String eventData, String eventName, Context context) {
        boolean flag = true;
        if (PrefsStore.getBoolean(key + "_isRunning", context)) {
            try {
                long remaining = PrefsStore.getLong(key + "_timerExecution", context);
                long currentTimestamp = System.currentTimeMillis();
                if (currentTimestamp >= remaining) {
                    CampaignManager.showIfNotRunning(key, context, eventData, eventName);
                    flag = false;
                }
                if (remaining > currentTimestamp) {
                    long timeleft = remaining - currentTimestamp;
                    CampaignManager.scheduleTask(key, eventData, eventName, timeleft, context);
                    flag = false;
                }
            } catch (Exception e) {
            }
        }
        return flag;
    }

    /**
     * Converts a "since" delay to milliseconds for the units "s", "m" or "h" in any case, and
     * returns 0 for other units. The product is formed in int and widened afterwards, so value
     * must keep it within Integer.MAX_VALUE, which is about 596 hours. Example: 2 with "h" gives
     * 7,200,000.
     */
    private long toMillis(String type, int value) {
        if (type.equalsIgnoreCase("s")) {
            return value * 1000;
        } else if (type.equalsIgnoreCase("m")) {
            return value * 60 * 1000;
        } else if (type.equalsIgnoreCase("h")) {
            return value * 60 * 60 * 1000;
        } else {
            return 0;
        }
    }

    /**
     * Checks one condition from segment.check against the event data. The event data text is split
     * on braces, colons and commas, and quotes are stripped. The first token that names a
     * non-empty object in check supplies the operator "op" and the expected value "v"; value
     * tokens are tried as names too. Example: data {"color":"red","qty":3} with check
     * {"qty":{"op":"gt","v":2}} gives the tokens "", color, red, qty and 3. "qty" matches,
     * findValue returns 3, and 3 > 2 gives true.
     */
    private boolean matchesCheck(JSONObject jsonObject, String jsonString) {
        String[] splitKeys = jsonString.split("[{:,}]");

        String operator = null;
        Object value = null;
        boolean flag = false;
        String keyValue = "";

        if (jsonObject != null) {
            try {
                if (jsonObject.length() <= 0) {
                    return false;
                }

                // A segment without a "check" object leaves checkObject null. The lookup below
                // then throws, and the method returns false.
                JSONObject checkObject = jsonObject.optJSONObject("check");
                for (String key : splitKeys) {

                    key = key.replace("\"", "");

                    JSONObject data = checkObject.optJSONObject(key);
                    if (data != null && data.length() > 0) {
                        operator = data.optString("op", "");
                        value = data.opt("v");
                        keyValue = key;
                        break;
                    }
                }

                // The segment fails when no token names a condition or when the condition has no
                // "v".
                if (operator == null || operator.length() <= 0 || value == null) {
                    return false;
                }

                Object mainValue = findValue(jsonString, keyValue, value);
                DeviceUtils.logInfo("segmentValue : value : " + mainValue + ", operator : " + operator + ", v : " + value);
                flag = compareValues(operator, mainValue, value);
                DeviceUtils.logInfo("segmentValue = " + flag);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Looks for key among the top-level entries of the event data, ignoring case; a matching entry
     * wins wherever it stands. If no entry matches, the first non-empty array decides instead. The
     * result is val when one of that array's elements, as text, equals val, and the string "false"
     * otherwise. Returns null when nothing applies or when the text is not JSON.
     */
    private Object findValue(String jsonString, String key, Object val) {
        Object value = null;
        List<String> valueList = new LinkedList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {

                String tempKey = keys.next();
                // keeps the value found so far unless this key matches
                Object current = value;
                try {
                    Object found = jsonObject.opt(tempKey);
                    if (found != null && key.equalsIgnoreCase(tempKey)) {
                        current = found;
                    }
                } catch (Exception e) {

                }

                // Arrays are examined only while nothing has been found yet. After the first
                // non-empty array, value is non-null and only a key match can change it.
                if (current == null) {

                    try {
                        JSONArray valueArray = jsonObject.optJSONArray(tempKey);
                        if (valueArray != null && valueArray.length() > 0) {
                            for (int i = 0; i < valueArray.length(); i++) {
                                String sValue = valueArray.get(i).toString();
                                valueList.add(sValue);
                            }

                            if (valueList.size() > 0) {
                                // val must be a String here. Any other type throws, is caught, and
                                // leaves current null.
                                if (valueList.contains((String) val)) {
                                    current = val;
                                } else {
                                    current = "false";
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                value = current;
            }
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * The Java type of subValue picks the branch, and mainValue is cast to that same type. A type
     * mismatch, such as an Integer event value against a Double expected value, throws and yields
     * false. An unknown operator leaves the result false.
     */
    private boolean compareValues(String operator, Object mainValue, Object subValue) {
        boolean flag = false;
        try {

            if (subValue instanceof Integer) {
                if (operator.equalsIgnoreCase("eq") && ((Integer) mainValue).intValue() == ((Integer) subValue).intValue()) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("neq") && ((Integer) mainValue).intValue() != ((Integer) subValue).intValue()) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("lt") && (Integer) mainValue < (Integer) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("lte") && (Integer) mainValue <= (Integer) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("gt") && (Integer) mainValue > (Integer) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("gte") && (Integer) mainValue >= (Integer) subValue) {
                    flag = true;
                }
            } else if (subValue instanceof Float || subValue instanceof Double) {
                if (operator.equalsIgnoreCase("eq") && ((Double) mainValue).doubleValue() == ((Double) subValue).doubleValue()) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("neq") && ((Double) mainValue).doubleValue() != ((Double) subValue).doubleValue()) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("lt") && (Double) mainValue < (Double) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("lte") && (Double) mainValue <= (Double) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("gt") && (Double) mainValue > (Double) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("gte") && (Double) mainValue >= (Double) subValue) {
                    flag = true;
                }
            } else if (subValue instanceof Long) {
                if (operator.equalsIgnoreCase("eq") && ((Long) mainValue).longValue() == ((Long) subValue).longValue()) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("neq") && ((Long) mainValue).longValue() != ((Long) subValue).longValue()) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("lt") && (Long) mainValue < (Long) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("lte") && (Long) mainValue <= (Long) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("gt") && (Long) mainValue > (Long) subValue) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("gte") && (Long) mainValue >= (Long) subValue) {
                    flag = true;
                }
            } else if (subValue instanceof Boolean) {
                if (operator.equalsIgnoreCase("eq") && ((Boolean) mainValue).booleanValue() == ((Boolean) subValue).booleanValue()) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("neq") && ((Boolean) mainValue).booleanValue() != ((Boolean) subValue).booleanValue()) {
                    flag = true;
                }
            } else if (subValue instanceof String) {
                // String equality ignores case, while startsWith, endsWith and contains are
                // case-sensitive.
                if (operator.equalsIgnoreCase("eq") && ((String) mainValue).equalsIgnoreCase((String) subValue)) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("neq") && !((String) mainValue).equalsIgnoreCase((String) subValue)) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("startsWith") && ((String) mainValue).startsWith((String) subValue)) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("endsWith") && ((String) mainValue).endsWith((String) subValue)) {
                    flag = true;
                } else if (operator.equalsIgnoreCase("contains") && ((String) mainValue).contains((String) subValue)) {
                    flag = true;
                }
            } else if (subValue instanceof JSONArray) {
                // Each element is turned into text and checked against mainValue with equals, so
                // an Integer mainValue never matches. Example: v ["red","blue"] with event value
                // "red" under "in" gives true.
                System.out.println("segmentValue : in : array " + subValue);
                JSONArray arr = ((JSONArray) subValue);
                for (int i = 0; i < arr.length(); i++) {
                    String sValue = arr.get(i).toString();
                    List<String> valueList = new LinkedList<>();
                    valueList.add(sValue);
                    if (operator.equalsIgnoreCase("in") && valueList.contains(mainValue)) {
                        flag = true;
                    } else if (operator.equalsIgnoreCase("nin")) {
                        // nin holds only while no element equals mainValue.
                        flag = !valueList.contains(mainValue);
                        if (!flag) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("segmentValue : in : " + e);
            return false;
        }
        return flag;
    }


    /**
     * Evaluates one who rule in two stages. First it gathers the context value for the operand.
     * That value is a string constraintLabel (the fixed "True" for "atrisk", the device metric
     * named by the operand, or the competing-apps JSON text), or an object constraintValue (the
     * profile entry for "App Usage", or the custom variable for "Custom Vars"). Then the operator
     * compares it with value. An exception, a missing context value or an unsupported type gives
     * false.
     */
    private boolean matchesOperand(ContextData data, String operand, String operator, String category, Object value) {
        String constraintLabel = null;
        try {
            if (operand.equalsIgnoreCase("atrisk")) {
                constraintLabel = "True";
            }
            if (category.equalsIgnoreCase("Device")) {
                JSONObject minfo = data.getDeviceMetricsData();
                if (minfo != null && (minfo.length() > 0)) {
                    Iterator<String> keys = minfo.keys();
                    if (keys != null && keys.hasNext()) {
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equalsIgnoreCase(operand)) {
                                // A non-string metric throws on the cast, which leaves
                                // constraintLabel as it was: null, or "True" for "atrisk".
                                try {
                                    constraintLabel = (String) minfo.get(key);
                                } catch (Exception e) {
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        Object constraintValue = null;
        try {
            // The profile entry whose key equals the operand, ignoring case, becomes
            // constraintValue and keeps its own type.
            if (category.equalsIgnoreCase("App Usage")) {
                JSONObject prof;
                try {
                    prof = data.getProfileData();
                } catch (Exception e) {
                    return false;
                }
                if (prof != null && prof.length() > 0) {
                    Iterator<String> keys = null;
                    keys = prof.keys();
                    if (keys != null && keys.hasNext()) {
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equalsIgnoreCase(operand)) {
                                constraintValue = prof.get(key);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        boolean flag = false;
        try {
            if (category.equalsIgnoreCase("Competing Apps")) {
                String competingApps = data.getCompetingApps();
                if (competingApps != null && competingApps.length() > 0) {
                    constraintLabel = competingApps;
                }
            }
            // A custom variable named by operand is looked up in this order: "_" + operand, then
            // "_custom_" + operand, then operand without a leading "_custom_", then operand
            // itself. Example: operand "level" with variables {"_custom_level": 4} finds only the
            // second form, so constraintValue is 4.
            if (category.equalsIgnoreCase("Custom Vars")) {
                HashMap<String, Object> cvars = data.getVariablesData();
                if (cvars != null && cvars.keySet() != null && cvars.keySet().size() > 0) {
                    boolean hasPrefix = cvars.containsKey("_" + operand);
                    boolean hasCustomPrefix = cvars.containsKey("_custom_" + operand);
                    boolean hasIsCustom = false;
                    boolean hasExact = cvars.containsKey(operand);
                    String operandReplaceIsCustom = "";
                    if (operand.startsWith("_custom_")) {
                        operandReplaceIsCustom = operand.substring(8);
                        hasIsCustom = cvars.containsKey(operandReplaceIsCustom);
                    }
                    if (hasPrefix || hasCustomPrefix || hasIsCustom || hasExact) {
                        if (hasPrefix) {
                            try {
                                constraintValue = cvars.get("_" + operand);
                            } catch (Exception e) {
                            }
                        } else if (hasCustomPrefix) {
                            try {
                                constraintValue = cvars.get("_custom_" + operand);
                            } catch (Exception e) {
                            }
                        } else if (hasIsCustom) {
                            try {
                                constraintValue = cvars.get(operandReplaceIsCustom);
                            } catch (Exception e) {
                            }
                        } else if (hasExact) {
                            try {
                                constraintValue = cvars.get(operand);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            // minutes, hours and days treat constraintValue as epoch seconds, and time is now
            // minus value units. "fs" passes when the stored second is at or after time, and "ls"
            // passes when it is at or before. Example: now 1,000,000 s and value 30 minutes give
            // time 998,200. A stored 999,000 then passes "fs" and fails "ls".
            if (operator.equalsIgnoreCase("minutes")) {
                if (constraintValue.getClass() != Integer.class && constraintValue.getClass() != Long.class) {
                    return false;
                }
                Number cv = (Number) constraintValue;
                Integer compareValue = (Integer) value;
                long currentTime = (int) (System.currentTimeMillis() / 1000);
                long time = currentTime - compareValue.intValue() * 60;
                if (operand.equalsIgnoreCase("fs")) {
                    if (cv.longValue() >= time) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (operand.equalsIgnoreCase("ls")) {
                    if (cv.longValue() <= time) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    return false;
                }
            } else if (operator.equalsIgnoreCase("hours")) {
                Number cv = (Number) constraintValue;
                Integer compareValue = (Integer) value;
                long currentTime = (int) (System.currentTimeMillis() / 1000);
                long time = currentTime - compareValue.intValue() * 60 * 60;
                if (operand.equalsIgnoreCase("fs")) {
                    if (cv.longValue() >= time) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (operand.equalsIgnoreCase("ls")) {
                    if (cv.longValue() <= time) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    return false;
                }
            } else if (operator.equalsIgnoreCase("days")) {
                Number cv = (Number) constraintValue;
                Integer compareValue = (Integer) value;
                long currentTime = (int) (System.currentTimeMillis() / 1000);
                long time = currentTime - compareValue.intValue() * 60 * 60 * 24;
                if (operand.equalsIgnoreCase("fs")) {
                    if (cv.longValue() >= time) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (operand.equalsIgnoreCase("ls")) {
                    if (cv.longValue() <= time) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    return false;
                }
            } else if (operator.equalsIgnoreCase("gt")) {
                // Numeric thresholds are compared in constraintValue's own class, and value must
                // be of the same class or the cast throws. For operand "tsd" the threshold is
                // first multiplied by 60. Example: gt with value 5 and a stored 400 compares 400 >
                // 300, which passes.
                if (constraintValue == null) {
                    return false;
                }
                if (constraintValue.getClass() == Integer.class) {
                    Integer cv = (Integer) constraintValue;
                    Integer compareValue = (Integer) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.intValue() > compareValue.intValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Long.class) {
                    Long cv = (Long) constraintValue;
                    Long compareValue = (Long) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.longValue() > compareValue.longValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Float.class) {
                    Float cv = (Float) constraintValue;
                    Float compareValue = (Float) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.floatValue() > compareValue.floatValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Double.class) {
                    Double cv = (Double) constraintValue;
                    Double compareValue = (Double) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60.0;
                    }
                    if (cv.doubleValue() > compareValue.doubleValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    return false;
                }
            } else if (operator.equalsIgnoreCase("lt")) {
                if (constraintValue == null) {
                    return false;
                }
                if (constraintValue.getClass() == Integer.class) {
                    Integer cv = (Integer) constraintValue;
                    Integer compareValue = (Integer) value;

                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.intValue() < compareValue.intValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Long.class) {
                    Long cv = (Long) constraintValue;
                    Long compareValue = (Long) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.longValue() < compareValue.longValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Float.class) {
                    Float cv = (Float) constraintValue;
                    Float compareValue = (Float) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.floatValue() < compareValue.floatValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Double.class) {
                    Double cv = (Double) constraintValue;
                    Double compareValue = (Double) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60.0;
                    }
                    if (cv.doubleValue() < compareValue.doubleValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    return false;
                }
            } else if (operator.equalsIgnoreCase("gte")) {
                if (constraintValue == null) {
                    return false;
                }
                if (constraintValue.getClass() == Integer.class) {
                    Integer cv = (Integer) constraintValue;
                    Integer compareValue = (Integer) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.intValue() >= compareValue.intValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Long.class) {
                    Long cv = (Long) constraintValue;
                    Long compareValue = (Long) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.longValue() >= compareValue.longValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Float.class) {
                    Float cv = (Float) constraintValue;
                    Float compareValue = (Float) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.floatValue() >= compareValue.floatValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Double.class) {
                    Double cv = (Double) constraintValue;
                    Double compareValue = (Double) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60.0;
                    }
                    if (cv.doubleValue() >= compareValue.doubleValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    return false;
                }
            } else if (operator.equalsIgnoreCase("lte")) {
                if (constraintValue == null) {
                    return false;
                }
                if (constraintValue.getClass() == Integer.class) {
                    Integer cv = (Integer) constraintValue;
                    Integer compareValue = (Integer) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.intValue() <= compareValue.intValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Long.class) {
                    Long cv = (Long) constraintValue;
                    Long compareValue = (Long) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.longValue() <= compareValue.longValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Float.class) {
                    Float cv = (Float) constraintValue;
                    Float compareValue = (Float) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60;
                    }
                    if (cv.floatValue() <= compareValue.floatValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (constraintValue.getClass() == Double.class) {
                    Double cv = (Double) constraintValue;
                    Double compareValue = (Double) value;
                    if (operand.equalsIgnoreCase("tsd")) {
                        compareValue = compareValue * 60.0;
                    }
                    if (cv.doubleValue() <= compareValue.doubleValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    return false;
                }
            } else if (operator.equalsIgnoreCase("eq")) {
                // A string label takes precedence. For "atrisk", eq therefore compares value with
                // "True", ignoring case, so a value of "true" passes. Otherwise the stored object
                // is compared in its own class, and value must be of that class.
                if (constraintLabel != null) {
                    String sValue = (String) value;
                    flag = sValue.equalsIgnoreCase(constraintLabel);
                } else {
                    if (constraintValue == null) {
                        return false;
                    }
                    if (constraintValue.getClass() == String.class) {
                        flag = ((String) constraintValue).equalsIgnoreCase((String) value);
                    } else if (constraintValue.getClass() == Integer.class) {
                        Integer cv = (Integer) constraintValue;
                        Integer compareValue = (Integer) value;
                        if (cv.intValue() == compareValue.intValue()) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (constraintValue.getClass() == Long.class) {
                        Long cv = (Long) constraintValue;
                        Long compareValue = (Long) value;
                        if (cv.longValue() == compareValue.longValue()) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (constraintValue.getClass() == Float.class) {
                        Float cv = (Float) constraintValue;
                        Float compareValue = (Float) value;
                        if (cv.floatValue() == compareValue.floatValue()) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (constraintValue.getClass() == Double.class) {
                        Double cv = (Double) constraintValue;
                        Double compareValue = (Double) value;
                        if (cv.doubleValue() == compareValue.doubleValue()) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }
            } else if (operator.equalsIgnoreCase("ne")) {
                // Uses the same lookup as eq with the result inverted. The string cases return at
                // once.
                if (constraintLabel != null) {
                    String sValue = (String) value;
                    return !sValue.equalsIgnoreCase(constraintLabel);
                } else {
                    if (constraintValue == null) {
                        return false;
                    }
                    if (constraintValue.getClass() == String.class) {
                        return !((String) constraintValue).equalsIgnoreCase((String) value);
                    } else if (constraintValue.getClass() == Long.class) {
                        Long cv = (Long) constraintValue;
                        Long compareValue = (Long) value;
                        if (cv.longValue() != compareValue.longValue()) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (constraintValue.getClass() == Integer.class) {
                        Integer cv = (Integer) constraintValue;
                        Integer compareValue = (Integer) value;
                        if (cv.intValue() != compareValue.intValue()) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (constraintValue.getClass() == Float.class) {
                        Float cv = (Float) constraintValue;
                        Float compareValue = (Float) value;
                        if (cv.floatValue() != compareValue.floatValue()) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (constraintValue.getClass() == Double.class) {
                        Double cv = (Double) constraintValue;
                        Double compareValue = (Double) value;
                        if (cv.doubleValue() != compareValue.doubleValue()) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }
            } else if (operator.equalsIgnoreCase("exists")) {
                // Only the operand "competingapps.apps.0" is handled here; exists on any other
                // operand leaves false. The list is JSON text of objects carrying "package". A
                // value of true passes when getLaunchIntentForPackage returns an intent for at
                // least one listed package. A value of false passes when it returns none, or when
                // there is no list at all.
                if (operand.equalsIgnoreCase("competingapps.apps.0")) {
                    boolean exists = (Boolean) value;
                    if (exists) {
                        if (constraintLabel != null && constraintLabel.length() > 0) {
                            JSONArray compapps = new JSONArray(constraintLabel);
                            for (int jc = 0; jc < compapps.length(); jc++) {
                                JSONObject compapp = compapps.getJSONObject(jc);
                                PackageManager pm = ContextApplication.appContext.getPackageManager();
                                Intent launchIntent = pm.getLaunchIntentForPackage(compapp.getString("package"));
                                if (launchIntent != null) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    } else if (constraintLabel != null) {
                        if (constraintLabel.length() > 0) {
                            JSONArray compapps = new JSONArray(constraintLabel);
                            flag = true;
                            for (int jc = 0; jc < compapps.length(); jc++) {
                                JSONObject compapp = compapps.getJSONObject(jc);
                                PackageManager pm = ContextApplication.appContext.getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(compapp.getString("package"));
                                if (intent != null) {
                                    flag = false;
                                    break;
                                }
                            }
                            return flag;
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            } else if (operator.equalsIgnoreCase("in")) {
                // value must be a JSONArray of names. For "competingapps.apps.id", each name is
                // looked up by "id" in the competing-apps list and passes when that app's package
                // has a launch intent. For other operands, the name is compared with
                // constraintLabel or a String constraintValue, ignoring case. The first hit
                // returns true. No hit, or an empty array, falls through to false.
                JSONArray ans = ((JSONArray) value);
                boolean matches = false;
                if (ans != null && ans.length() > 0) {
                    for (int ic = 0; ic < ans.length(); ic++) {
                        try {
                            String listedName = (String) ans.get(ic);
                            if (listedName != null && listedName.length() > 0) {
                                JSONArray compapps = null;
                                if (operand.equalsIgnoreCase("competingapps.apps.id")) {
                                    boolean match = false;
                                    String packageName = "";
                                    compapps = new JSONArray(constraintLabel);
                                    for (int jc = 0; jc < compapps.length(); jc++) {
                                        JSONObject compapp = compapps.getJSONObject(jc);
                                        String code = compapp.getString("id");
                                        if (code.equalsIgnoreCase(listedName)) {
                                            match = true;
                                            packageName = compapp.getString("package");
                                            break;
                                        }
                                    }
                                    if (match && packageName != null && packageName.length() > 0) {
                                        PackageManager pm = ContextApplication.appContext.getPackageManager();
                                        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                                        if (launchIntent != null) {
                                            matches = true;
                                            break;
                                        }
                                    }
                                } else {
                                    if (constraintLabel != null) {
                                        matches = listedName.equalsIgnoreCase(constraintLabel);
                                    } else if (constraintValue != null && constraintValue.getClass() == String.class) {
                                        matches = listedName.equalsIgnoreCase((String) constraintValue);
                                    }
                                    if (matches) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (matches == true) {
                        return true;
                    }
                }
            } else if (operator.equalsIgnoreCase("nin")) {
                // The inverse of "in": it returns true unless a listed name matches. For operands
                // other than "competingapps.apps.id", only constraintLabel is consulted. A null or
                // empty array falls through and returns false.
                JSONArray ans = ((JSONArray) value);
                boolean matches = true;
                if (ans != null && ans.length() > 0) {
                    for (int ic = 0; ic < ans.length(); ic++) {
                        try {
                            String listedName = (String) ans.get(ic);
                            if (listedName != null && listedName.length() > 0) {
                                JSONArray compapps = null;
                                if (operand.equalsIgnoreCase("competingapps.apps.id")) {
                                    boolean match = false;
                                    String packageName = "";
                                    compapps = new JSONArray(constraintLabel);
                                    for (int jc = 0; jc < compapps.length(); jc++) {
                                        JSONObject compapp = compapps.getJSONObject(jc);
                                        String code = compapp.getString("id");
                                        if (code.equalsIgnoreCase(listedName)) {
                                            match = true;
                                            packageName = compapp.getString("package");
                                            break;
                                        }
                                    }
                                    if (match && packageName != null && packageName.length() > 0) {
                                        PackageManager pm = ContextApplication.appContext.getPackageManager();
                                        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                                        if (launchIntent != null) {
                                            matches = false;
                                            break;
                                        }
                                    }
                                } else if (constraintLabel != null && listedName.equalsIgnoreCase(constraintLabel)) {
                                    matches = false;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (matches == true) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return flag;
    }

    /**
     * An all-of test over the who rules, each one run through matchesOperand. A rule missing
     * "operand", "operator", "value" or "category" throws and is skipped. No results at all means
     * true.
     */
    private boolean matchesOperands(JSONArray operands, ContextData data) {
        try {
            List<Boolean> results = new ArrayList<Boolean>();
            if (operands != null && operands.length() > 0 && data != null) {
                for (int ic = 0; ic < operands.length(); ic++) {
                    try {
                        JSONObject rule = operands.getJSONObject(ic);
                        if (rule != null) {
                            String operand = rule.getString("operand");
                            String operator = rule.getString("operator");
                            Object value = rule.get("value");
                            String category = rule.getString("category");
                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0) {
                                boolean result = matchesOperand(data, operand, operator, category, value);
                                results.add(new Boolean(result));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (results.size() > 0) {
                int eq = 0;
                for (Boolean r : results) {
                    if (r) {
                        eq++;
                    }
                }
                if (results.size() == eq) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Works like matchesOperands but returns a code instead of a boolean. It returns 0 when every
     * evaluated rule passes or none was evaluated, and -1 when one fails or the setup throws. It
     * returns -2 as soon as a rule names an operand outside did, d, p, pv, r, av, ap and ac,
     * whatever the earlier results were.
     */
    private int evaluateOperands(JSONArray operands, ContextData data) {
        try {
            List<Boolean> results = new ArrayList<Boolean>();
            if (operands != null && operands.length() > 0 && data != null) {
                for (int ic = 0; ic < operands.length(); ic++) {
                    try {
                        JSONObject rule = operands.getJSONObject(ic);
                        if (rule != null) {
                            String operand = rule.getString("operand");
                            String operator = rule.getString("operator");
                            Object value = rule.get("value");
                            String category = rule.getString("category");
                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0) {
                                if (!operand.equalsIgnoreCase("did") && !operand.equalsIgnoreCase("d")
                                        && !operand.equalsIgnoreCase("p") && !operand.equalsIgnoreCase("pv")
                                        && !operand.equalsIgnoreCase("r") && !operand.equalsIgnoreCase("av")
                                        && !operand.equalsIgnoreCase("ap") && !operand.equalsIgnoreCase("ac")) {
                                    return -2;
                                }
                                boolean result = matchesOperand(data, operand, operator, category, value);
                                results.add(new Boolean(result));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (results.size() > 0) {
                int eq = 0;
                for (Boolean r : results) {
                    if (r) {
                        eq++;
                    }
                }
                if (results.size() == eq) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns the package of the top running task's activity, or "" when no task is reported or
     * the call throws.
     */
    private String getTopPackage(Context context) {
        String packagename = "";
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
            packagename = componentInfo.getPackageName();
        } catch (Exception e) {
            return "";
        }
        return packagename;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Empty when the definition had no readable "_id".
     */
    public String getCampaignId() {
        return this.campaignId;
    }

    /**
     * Converts interval to milliseconds using the unit "hh", "mm" or "ss", matched with case. It
     * returns -1 when the unit is empty or unknown. The product is computed in int before being
     * widened. Example: 5 with "mm" gives 300,000.
     */
    public long getIntervalMillis() {
        long intervalTime = -1;
        try {
            if (this.intervalUnit != null && this.intervalUnit.length() > 0) {
                switch (this.intervalUnit) {
                    case "hh":
                        intervalTime = this.interval * 60 * 60 * 1000;
                        break;
                    case "mm":
                        intervalTime = this.interval * 60 * 1000;
                        break;
                    case "ss":
                        intervalTime = this.interval * 1000;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        return intervalTime;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }


    /**
     * Empty when the definition had no readable "t".
     */
    public String getType() {
        return this.type;
    }

    /**
     * Null when the constructor's text was not valid JSON.
     */
    public JSONObject getSource() {
        return this.source;
    }

    /**
     * Marks the current event on every what operand that carries its name. It sets "cstate",
     * increments "ccount" (counting from 0 when missing) and stores "ctime" in epoch seconds.
     * matchesEvents later adds ccount to scount when testing an operand's "count".
     */
    public void recordEvent(ContextData data) {
        try {
            if (!this.hasWhatRules()) {
                return;
            }
            if (this.whatRules == null) {
                return;
            }
            if (this.whatRules.length() <= 0) {
                return;
            }
            JSONArray valueArray = new JSONArray();
            for (int i = 0; i < whatRules.length(); i++) {
                // The operand objects are changed in place. These updates stay even if a later
                // element throws and whatRules is therefore not replaced.
                JSONObject mainObj = this.whatRules.getJSONObject(i);
                Iterator<String> iterator = mainObj.keys();
                if (iterator.hasNext()) {
                    String keyString = iterator.next();
                    JSONArray whatArray = mainObj.optJSONArray(keyString);
                    for (int jc = 0; jc < whatArray.length(); jc++) {
                        JSONObject event = whatArray.optJSONObject(jc);
                        if (event != null) {
                            String name = event.getString("operand");
                            if (name.equalsIgnoreCase(data.getEventName())) {
                                event.put("cstate", true);
                                int count = 0;
                                try {
                                    count = event.getInt("ccount");
                                } catch (Exception e) {
                                }
                                event.put("ccount", count + 1);
                                event.put("ctime", (System.currentTimeMillis() / 1000));
                            }
                        }
                    }
                }
                valueArray.put(mainObj);
            }
            // whatRules keeps the {id: [...], "t", "data"} wrappers that parse built, which
            // matchesEvents reads, now holding the marked operands.
            this.whatRules = valueArray;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Counts only the sections the campaign defines and passes when all of them match, so a
     * campaign with none passes. The what section runs first, and its side effects on timers and
     * the shared match lists happen even when a later section fails. Example: with what and where
     * defined, what passing and where failing gives 1 of 2, so false.
     */
    public boolean isEligible(ContextData data, Context context) {
        try {
            int totalCriterias = 0;
            int passedCriterias = 0;
            boolean hasWhat = hasWhatRules();
            boolean hasWhere = hasWhereRules();
            boolean hasWhen = hasTimeRule();
            boolean hasWho = hasWhoRules();
            if (hasWhat) {
                totalCriterias++;
                if (matchesWhat(data, context)) {
                    passedCriterias++;
                }
            }
            if (hasWhere) {
                totalCriterias++;
                if (matchesWhere(data)) {
                    passedCriterias++;
                }
            }
            if (hasWhen) {
                totalCriterias++;
                if (isInSchedule()) {
                    passedCriterias++;
                }
            }
            if (hasWho) {
                totalCriterias++;
                if (matchesWho(data)) {
                    passedCriterias++;
                }
            }
            if (totalCriterias == passedCriterias) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true as soon as when rules exist or allWeek or allDay is set. Otherwise the result
     * depends on days and the hour pair, and any exception while testing them yields false.
     */
    public boolean hasTimeRule() {
        try {
            if ((this.whenRules == null || this.whenRules.length() <= 0) &&
                    !this.allWeek &&
                    !this.allDay &&
                    (this.allWeek || this.days.size() <= 0) &&
                    !this.allDay &&
                    (this.startTime == -1 || this.endTime == -1)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Three checks must all hold. Today must be in days (or allWeek must be set), the hour must
     * lie in startTime..endTime inclusive (or allDay must be set), and matchesTime must pass any
     * when rules. Example: startTime 9 and endTime 17 accept 9:00 through 17:59 and reject 18:05.
     * An unset bound rejects every hour unless allDay is set. Any exception, including days being
     * null without allWeek, gives false.
     */
    public boolean isInSchedule() {
        try {
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            boolean withDaysRange = false;
            if (allWeek) {
                withDaysRange = true;
            } else {
                Iterator<Integer> itr = days.iterator();
                while (itr.hasNext()) {
                    // Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7). A stored 0
                    // therefore means Sunday, and a stored 3 means Wednesday.
                    int dow = itr.next().intValue() + 1;
                    if (dayOfWeek == dow) {
                        withDaysRange = true;
                        break;
                    }
                }
            }
            boolean withHoursRange = false;
            if (allDay) {
                withHoursRange = true;
            } else if (startTime == -1 || hour < startTime) {
            } else if (endTime == -1 || hour > endTime) {
            } else {
                withHoursRange = true;
            }
            boolean withSpecificTime = false;
            if (whenRules == null || whenRules.length() <= 0) {
                withSpecificTime = true;
            } else if (whenRules != null && whenRules.length() > 0) {
                withSpecificTime = matchesTime(whenRules);
            }
            if (withDaysRange && withHoursRange && withSpecificTime) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean hasWhereRules() {
        try {
            if (this.whereRules == null) {
                return false;
            } else {
                if (this.whereRules.length() <= 0) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Having no where rules counts as a pass. Otherwise matchesContext decides.
     */
    public boolean matchesWhere(ContextData data) {
        try {
            if (this.whereRules == null) {
                return true;
            }
            if (this.whereRules.length() <= 0) {
                return true;
            }
            if (this.whereRules != null && this.whereRules.length() > 0) {
                return matchesContext(this.whereRules, data);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean hasWhatRules() {
        try {
            if (this.whatRules == null) {
                return false;
            } else {
                if (this.whatRules.length() <= 0) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Hands the context's current event name and event data text to matchesEvents. Having no what
     * rules counts as a pass.
     */
    public boolean matchesWhat(ContextData data, Context context) {
        try {
            if (this.whatRules == null) {
                return true;
            }
            if (this.whatRules.length() <= 0) {
                return true;
            }
            if (this.whatRules != null && this.whatRules.length() > 0) {
                String eventName = data.getEventName();
                String eventJsonData = data.getEventData();
                return matchesEvents(this.whatRules, eventName, eventJsonData, context);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean hasWhoRules() {
        try {
            if (this.whoRules == null) {
                return false;
            } else {
                if (this.whoRules.length() <= 0) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Having no who rules counts as a pass. Otherwise every who rule must hold.
     */
    public boolean matchesWho(ContextData data) {
        try {
            if (this.whoRules == null) {
                return true;
            }
            if (this.whoRules.length() <= 0) {
                return true;
            }
            if (this.whoRules != null && this.whoRules.length() > 0) {
                return matchesOperands(this.whoRules, data);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the code from evaluateOperands (0, -1 or -2). It also returns 0 when no who rules
     * exist.
     */
    public int countMatchingWho(ContextData data) {
        try {
            if (this.whoRules == null) {
                return 0;
            }
            if (this.whoRules.length() <= 0) {
                return 0;
            }
            if (this.whoRules != null && this.whoRules.length() > 0) {
                return evaluateOperands(this.whoRules, data);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns true only when both dates are set and the current time, shifted by the default
     * zone's offset, is already past endDate. It returns false before that, or when either date is
     * unset. Example: at UTC+1 the offset adds 3,600,000 ms.
     */
    public boolean isWithinDateRange() {
        try {
            long et = this.endDate;
            long st = this.startDate;
            if (et <= 0 || st <= 0) {
                return false;
            }
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            long ct = System.currentTimeMillis();
            ct = ct + offset;
            if (ct > et) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * "always" gives -1, a decimal string gives its value, and anything else, empty included,
     * gives 0. The result is also written to CampaignManager.shownCount.
     */
    public int parseShowLimit() {
        int max = 0;
        try {
            if (!this.showLimit.equalsIgnoreCase("always")) {
                max = Integer.parseInt(this.showLimit);
            } else {
                max = -1;
            }
        } catch (Exception e) {
        }
        CampaignManager.shownCount = max;
        return max;
    }

    /**
     * Decides whether the campaign may be displayed now, given showCount and the per-day show
     * counts. The steps run in order: the date window, the foreground check for IN-APP, RATING and
     * SURVEY types, the show limit, and then the recent-show range. The first failing step returns
     * false, and missing range settings return true at once.
     */
    public boolean canShow(String type, Context context, int showCount, JSONObject campLastShowDatesData) {
        boolean status = false;
        try {
            long st = this.startDate;
            long et = this.endDate;
            // The window is checked only when startDate is set. endDate is then required as well,
            // because an unset -1 is always below the current time and returns false.
            if (st > 0) {
                int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                if ((System.currentTimeMillis() + offset) < st) {
                    return false;
                }
                if ((System.currentTimeMillis() + offset) > et) {
                    return false;
                }
            }
            String currTopPackage = this.getTopPackage(context);
            // For these types, display needs this app in front. When getTopPackage returns "", the
            // check neither blocks the display nor sets status.
            if (type.equalsIgnoreCase("IN-APP") || type.equalsIgnoreCase("RATING") || type.equalsIgnoreCase("SURVEY")) {
                if (currTopPackage != null && currTopPackage.length() > 0) {
                    if (currTopPackage.equalsIgnoreCase(context.getPackageName())) {
                        status = true;
                    } else {
                        return false;
                    }
                }
            }
            int max = 0;
            // Example: a limit of "3" with showCount 3 returns false, while showCount 2 continues.
            // "always", 0 and unparsable limits never block.
            if (this.showLimit.equalsIgnoreCase("always")) {
                status = true;
            } else {
                try {
                    max = Integer.parseInt(this.showLimit);
                    CampaignManager.shownCount = max;
                } catch (Exception e) {
                }
                if (max > 0 && showCount >= max) {
                    return false;
                }
            }
            {
                if (this.rangeStatus == null || this.rangeStatus.length() <= 0) {
                    return true;
                }
                if (this.rangeValue == null || this.rangeValue.length() <= 0) {
                    return true;
                }
                if (this.pastDays == null || this.pastDays.length() <= 0) {
                    return true;
                }
                {
                    // rV holds rangeValue and rP holds pastDays as ints. If parsing fails, they
                    // keep 0 and -1, and that disables the range test.
                    int rV = 0;
                    int rP = -1;
                    try {
                        rV = Integer.parseInt(this.rangeValue);
                        rP = Integer.parseInt(this.pastDays);
                    } catch (Exception e) {
                    }
                    if (rV != 0 && rP != -1) {
                        if (campLastShowDatesData != null) {
                            // Keys are read as epoch milliseconds and compared with local
                            // midnights, and their int values are summed. An empty object means
                            // there is no history, so the check passes.
                            if (campLastShowDatesData.keys() != null && campLastShowDatesData.keys().hasNext()) {
                                boolean all = false;
                                Date dStart = null;
                                Date dEnd = null;
                                boolean trimDates = true;
                                // pastDays 0 counts every stored day.
                                if (rP == 0) {
                                    all = true;
                                }
                                if (all == false) {
                                    // Example: pastDays 3 with today's midnight T gives dStart = T
                                    // minus 2 days, so keys from T-2d onward, today included, are
                                    // summed. pastDays 1 makes dStart equal dEnd, so only a key
                                    // exactly at T counts.
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(new Date());
                                    cal.set(Calendar.HOUR_OF_DAY, 0);
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    dEnd = cal.getTime();
                                    cal.add(Calendar.DAY_OF_MONTH, (rP - 1) * -1);
                                    dStart = cal.getTime();
                                    if (dStart.getTime() == dEnd.getTime()) {
                                        trimDates = false;
                                    }
                                }
                                int count = 0;
                                Iterator<String> iterator = campLastShowDatesData.keys();
                                while (iterator.hasNext()) {
                                    // A key that is not a number throws, and the method falls back
                                    // to returning status.
                                    long key = Long.parseLong(iterator.next());
                                    boolean dateStatus = false;
                                    if (all == true || key == dEnd.getTime()) {
                                        dateStatus = true;
                                    } else if (trimDates == true) {
                                        if (key >= dStart.getTime()) {
                                            dateStatus = true;
                                        }
                                    }
                                    if (dateStatus) {
                                        try {
                                            count += campLastShowDatesData.getInt(key + "");
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                // Example: rangeStatus "lt" with rangeValue 5 and a sum of 4
                                // passes, while "gt" with the same sum fails. Any other status
                                // passes.
                                if (this.rangeStatus.equalsIgnoreCase("lt")) {
                                    if (count < rV) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                } else if (this.rangeStatus.equalsIgnoreCase("gt")) {
                                    if (count > rV) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                } else {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached only after an exception. status is true if the foreground check or an "always"
        // limit had already set it.
        return status;
    }
}
