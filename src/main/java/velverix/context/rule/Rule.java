/*
 * Evaluates one campaign rule, built from a JSON config string, against the device's current
 * context to decide whether the rule's content may be shown. The constructor fills the fields from
 * the config. isEligible then combines up to four condition groups: events, location and network,
 * schedule, and user attributes. Every group that is present must pass. isExpired, getShowLimit
 * and shouldShow add date bounds and display-frequency caps. Event matching keeps progress across
 * calls in two static collections shared by every Rule instance, and it starts, cancels or
 * schedules timers through CampaignManager and Prefs, so the order in which events arrive changes
 * the outcome.
 */
package velverix.context.rule;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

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
import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;
import velverix.ruleengine.campaign.CampaignManager;

public class Rule
{
    private long timestamp = -1;
    private String label = "";
    /**
     * Parsed form of the constructor's config string. It stays null when the string is not valid
     * JSON, and every other field then keeps the default written here.
     */
    private JSONObject rawConfig = null;

    /**
     * Filled from the top-level keys _id, tid, t, sd and ed. A missing or mistyped key leaves the
     * default shown, so -1 for either date means unset, which isExpired and shouldShow test with a
     * greater-than-zero check.
     */
    private String ruleId = "";
    private String templateId = "";
    private String type = "";
    private long endDate = -1;
    private long startDate = -1;
    /**
     * Frequency setting from fre.show: either the text always, meaning no cap, or a decimal count
     * that getShowLimit and shouldShow parse. Any other text yields a limit of 0, which shouldShow
     * treats as no cap.
     */
    private String showMode = "";

    /**
     * Range filter from the fre object: rangeStatus is lt or gt, rangeValue the threshold and
     * pastDays the look-back window in days. All three are kept as text and parsed in shouldShow,
     * which applies the filter only when all three are non-empty.
     */
    private String rangeStatus = "";
    private String rangeValue = "";
    private String pastDays = "";

    /**
     * Repeat interval from fre.interval, with its unit from fre.iUnit (ss, mm or hh), converted to
     * milliseconds by getIntervalMillis.
     */
    private int interval = 0;
    private String intervalUnit = "";

    /**
     * Weekly schedule. allWeek skips the day check; otherwise weekDays lists zero-based days,
     * where isScheduleMatch matches 0 to Sunday. weekDays stays null when the config has no
     * non-empty days array.
     */
    private boolean allWeek = false;
    private ArrayList<Integer> weekDays = null;
    /**
     * Daily schedule. allDay skips the hour check; otherwise startHour and endHour, inclusive
     * 24-hour values, must both be set. -1 means unset.
     */
    private boolean allDay = false;
    private int startHour = -1;
    private int endHour = -1;

    /**
     * Audience arrays from aud.when, aud.where and aud.who, each kept only when non-empty so that
     * a null field means no conditions. eventConditions is built from aud.what in parseConfig and
     * wrapped as described there.
     */
    private JSONArray timeConditions = null;
    private JSONArray locationConditions = null;
    private JSONArray eventConditions = null;
    private JSONArray userConditions = null;

    /**
     * Holds the string form of the config's data object, and only when that object is non-empty.
     */
    private String data = "";
    /**
     * Static, so shared by every Rule instance for the life of the process. segmentMatches maps a
     * group key to that group's own list of matched operands, which collects operands whose events
     * matched in matchSegments until the group completes and its entry is removed.
     */
    private static Map<String, List<String>> segmentMatches = new HashMap<>();

    /**
     * Parsing never throws. A malformed config yields a rule whose has-condition checks all return
     * false, so isEligible returns true for it.
     */
    public Rule(String ruleConfig)
    {
        parseConfig(ruleConfig);
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getRuleId()
    {
        return ruleId;
    }

    /**
     * Converts interval to milliseconds by unit; for example, interval 5 with unit mm gives 5 * 60
     * * 1000 = 300000. An empty, null or unrecognised unit leaves the result at -1.
     */
    public long getIntervalMillis()
    {
        long intervalMillis = -1;
        try
        {
            if (intervalUnit != null && intervalUnit.length() > 0)
            {
                switch (intervalUnit)
                {
                    case "ss":
                        intervalMillis = interval * 1000;
                        break;

                    case "mm":
                        intervalMillis = interval * 60 * 1000;
                        break;

                    case "hh":
                        intervalMillis = interval * 60 * 60 * 1000;
                        break;
                }
            }
        }
        catch (Exception e)
        {
        }
        return intervalMillis;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getType()
    {
        return type;
    }

    public JSONObject getRawConfig()
    {
        return this.rawConfig;
    }

    /**
     * Reads each setting in its own try block so that one missing or mistyped key never stops the
     * rest from loading. getString, getLong, getInt and getBoolean throw when a key is absent or
     * of the wrong type, and the field then keeps its default.
     */
    private void parseConfig(String ruleConfig)
    {
        try
        {
            // An invalid JSON string throws here, and the outer catch leaves every field at its
            // default.
            this.rawConfig = new JSONObject(ruleConfig);

            // An empty object skips all reads, giving the same result as a config without any
            // keys.
            if (this.rawConfig != null && this.rawConfig.length() > 0)
            {
                try
                {
                    this.ruleId = this.rawConfig.getString("_id");
                }
                catch (Exception e)
                {
                }

                try
                {
                    this.templateId = this.rawConfig.getString("tid");
                }
                catch (Exception e)
                {
                }

                try
                {
                    this.type = this.rawConfig.getString("t");
                }
                catch (Exception e)
                {
                }

                try
                {
                    this.startDate = this.rawConfig.getLong("sd");
                }
                catch (Exception e)
                {
                }

                try
                {
                    this.endDate = this.rawConfig.getLong("ed");
                }
                catch (Exception e)
                {
                }

                try
                {
                    // The fre object carries all display-frequency settings. If it is absent or
                    // not an object, getJSONObject throws and all six keep their defaults
                    // together.
                    JSONObject frequencyJSON = this.rawConfig.getJSONObject("fre");

                    if (frequencyJSON != null && frequencyJSON.length() > 0)
                    {
                        try
                        {
                            this.showMode = frequencyJSON.getString("show");
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            this.rangeStatus = frequencyJSON.getString("rangeStatus");
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            this.rangeValue = frequencyJSON.getString("rangeValue");
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            this.pastDays = frequencyJSON.getString("pastDays");
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            this.interval = frequencyJSON.getInt("interval");
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            this.intervalUnit = frequencyJSON.getString("iUnit");
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                }

                // allweek and allday must be JSON booleans; a string such as "true" throws and the
                // flag stays false.
                try
                {
                    this.allWeek = this.rawConfig.getBoolean("allweek");
                }
                catch (Exception e)
                {
                }

                try
                {
                    this.allDay = this.rawConfig.getBoolean("allday");
                }
                catch (Exception e)
                {
                }

                try
                {
                    // time holds the start and end hours that isScheduleMatch uses when allday is
                    // false. Either key may be missing on its own, and the missing hour stays -1.
                    JSONObject timeJSON = this.rawConfig.getJSONObject("time");

                    if (timeJSON != null && timeJSON.length() > 0)
                    {
                        try
                        {
                            this.startHour = timeJSON.getInt("start");
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            this.endHour = timeJSON.getInt("end");
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    // days must be an array of integers. A non-integer entry throws inside the
                    // loop and stops it, keeping the days already read.
                    JSONArray daysJSON = this.rawConfig.getJSONArray("days");

                    if (daysJSON != null && daysJSON.length() > 0)
                    {
                        try
                        {
                            // weekDays is created only here, so it stays null for a config without
                            // days.
                            this.weekDays = new ArrayList<>();

                            for (int i = 0; i < daysJSON.length(); i++)
                            {
                                this.weekDays.add(new Integer(daysJSON.getInt(i)));
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    // aud splits the audience into where (location, geo and network, used by
                    // matchAudience), when (time windows), who (user attributes) and what
                    // (events). Each array is read in its own try block, so one bad entry does not
                    // drop the others.
                    JSONObject audienceJSON = this.rawConfig.getJSONObject("aud");

                    if (audienceJSON != null && audienceJSON.length() > 0)
                    {
                        try
                        {
                            JSONArray whereAudience = audienceJSON.getJSONArray("where");

                            if (whereAudience != null && whereAudience.length() > 0)
                            {
                                this.locationConditions = whereAudience;
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            JSONArray timeAudience = audienceJSON.getJSONArray("when");

                            if (timeAudience != null && timeAudience.length() > 0)
                            {
                                this.timeConditions = timeAudience;
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            JSONArray userAudience = audienceJSON.getJSONArray("who");

                            if (userAudience != null && userAudience.length() > 0)
                            {
                                this.userConditions = userAudience;
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            // The what array is not stored directly. It is wrapped in a
                            // one-element array whose single object maps the rule id to the event
                            // conditions and also carries the rule's t and data values.
                            // matchSegments and recordEvent take the first key returned by keys()
                            // as the group key, which is why the rule id is put before t and data.
                            JSONArray eventAudience = audienceJSON.getJSONArray("what");
                            // optString returns the data object's JSON text, or an empty string
                            // when data is absent. matchSegments later hands this text to
                            // CampaignManager timers.
                            String data = this.rawConfig.optString("data");
                            String ruleType = this.rawConfig.optString("t", "");
                            String ruleId = this.rawConfig.optString("_id", "");
                            if (eventAudience != null && eventAudience.length() > 0)
                            {
                                JSONArray eventAnds = new JSONArray();
                                JSONObject filter = new JSONObject();
                                filter.put(ruleId, eventAudience);
                                filter.put("t", ruleType);
                                filter.put("data", data);
                                eventAnds.put(filter);
                                this.eventConditions = eventAnds;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    // This overwrites the default only for a non-empty object. A string or array
                    // under data throws here and is ignored.
                    JSONObject dataJson = this.rawConfig.getJSONObject("data");

                    if (dataJson != null && dataJson.length() > 0)
                    {
                        this.data=dataJson.toString();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Marks every event condition whose operand equals the current event name, ignoring case. For
     * a match, cstate becomes true, ccount grows by one (starting from 0 when absent or
     * non-numeric), and ctime is set to the current Unix time in seconds. matchSegments later adds
     * ccount to scount and compares the sum with count.
     */
    public void recordEvent(ContextData contextData)
    {
        try
        {
            if (this.hasEventConditions())
            {
                if (this.eventConditions != null && this.eventConditions.length() > 0)
                {
                    JSONArray newArray = new JSONArray();

                    for (int i = 0; i < this.eventConditions.length(); i++)
                    {
                        JSONObject item = this.eventConditions.getJSONObject(i);
                        // Only the first key of each item is read, which is the group key that
                        // parseConfig put first.
                        Iterator<String> ors = item.keys();

                        if (ors.hasNext())
                        {
                            String key = ors.next();
                            JSONArray conditions = item.optJSONArray(key);

                            for (int j = 0; j < conditions.length(); j++)
                            {
                                JSONObject condition = conditions.optJSONObject(j);

                                // The event name is compared with every condition of the group, so
                                // several conditions with the same operand are all counted for one
                                // event.
                                if (condition != null && condition.getString("operand").equalsIgnoreCase(contextData.getEventName()))
                                {
                                    condition.put("cstate", true);

                                    int count = 0;

                                    try
                                    {
                                        count = condition.getInt("ccount");
                                    }
                                    catch (Exception e)
                                    {
                                    }

                                    condition.put("ccount", count + 1);
                                    // Time is stored in whole seconds, as the division by 1000
                                    // drops the milliseconds.
                                    condition.put("ctime", System.currentTimeMillis() / 1000);
                                }
                            }
                        }

                        // Every item, its conditions updated in place, is carried into newArray
                        // in its original order, so newArray, which then replaces
                        // eventConditions, keeps the group keys that matchSegments reads.
                        newArray.put(item);
                    }

                    this.eventConditions = newArray;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Counts the condition groups that exist in groupCount and those that pass in
     * passedGroupCount, and is eligible only when the two counts are equal. For example, with
     * event and schedule groups present, a passing event match and a failing schedule give 2
     * against 1, so false. A rule with no groups gives 0 against 0, so true. Any exception returns
     * false.
     */
    public boolean isEligible(ContextData contextData,Context context)
    {
        boolean eligibleForCurrentContext = false;

        try
        {
            int groupCount = 0;
            int passedGroupCount = 0;

            boolean createEventGroup = this.hasEventConditions();
            boolean createEnvironmentGroup = this.hasAudienceConditions();
            boolean createTimeGroup = this.hasScheduleConditions();
            boolean createUserGroup = hasUserConditions();

            boolean eventsOkay = false;
            boolean environmentOkay = false;
            boolean timeOkay = false;
            boolean userOkay = false;

            // The event group runs first. Each call of matchEvents can start, cancel or schedule
            // CampaignManager timers and change the static match lists, even when a later group
            // then fails.
            if (createEventGroup)
            {
                groupCount++;

                if (this.matchEvents(contextData,context))
                {
                    passedGroupCount++;
                }
            }

            if (createEnvironmentGroup)
            {
                groupCount++;

                if (this.matchAudience(contextData))
                {
                    passedGroupCount++;
                }
            }

            if (createTimeGroup)
            {
                groupCount++;

                if (this.isScheduleMatch())
                {
                    passedGroupCount++;
                }
            }

            if (createUserGroup)
            {
                groupCount++;

                if (this.matchUsers(contextData))
                {
                    passedGroupCount++;
                }
            }

            // All groups are always evaluated, with no early exit, so the side effects of every
            // group happen on each call.
            if (groupCount == passedGroupCount)
            {
                eligibleForCurrentContext = true;
            }
        }
        catch (Exception e)
        {
        }
        return eligibleForCurrentContext;
    }

    /**
     * Checks the when conditions. Each range yields one result, and the window matches when at
     * least one result is true, unlike the other matchers, which need every result. When no range
     * could be evaluated, the window passes. A time condition carries an array of ranges written
     * as start-end hours, such as 9-17, and a custom condition carries a single such string.
     */
    private boolean isInTimeWindow(JSONArray timeArray)
    {
        boolean isInTimeWindow = false;
        try
        {
            ArrayList<Boolean> timeArrayIterationResults = new ArrayList<Boolean>();
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);
            int currentSecond = calendar.get(Calendar.SECOND);

            if (timeArray != null && timeArray.length() > 0)
            {
                for (int i = 0; i < timeArray.length(); i++)
                {
                    try
                    {
                        JSONObject condition = timeArray.getJSONObject(i);

                        if (condition != null)
                        {
                            boolean result = false;
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");

                            // For time, the operator picks the test in checkTimeRange: in selects
                            // the inside test and nin the outside test. Any other operator also
                            // leaves result false and so uses the outside test.
                            if (operand.equalsIgnoreCase("time"))
                            {
                                JSONArray values = condition.getJSONArray("value");

                                if (values != null && values.length() > 0)
                                {
                                    if (operator.equalsIgnoreCase("in"))
                                    {
                                        result = true;
                                    }
                                    else if (operator.equalsIgnoreCase("nin"))
                                    {
                                        result = false;
                                    }

                                    // Each range in the array adds its own result, so a time
                                    // condition with two ranges counts as two chances to match.
                                    for (int j = 0; j < values.length(); j++)
                                    {
                                        String timeValue = values.getString(j);
                                        String[] times = timeValue.split("-");

                                        // A value without a dash gives one piece and is skipped. A
                                        // non-numeric piece makes parseInt throw, which skips the
                                        // remaining ranges of this condition.
                                        if (times != null && times.length >= 2)
                                        {
                                            Boolean itemResult = checkTimeRange(operand, operator, result, currentHour, Integer.parseInt(times[0]), currentMinute, currentSecond, Integer.parseInt(times[1]));
                                            timeArrayIterationResults.add(itemResult);
                                        }
                                    }
                                }
                            }
                            else if (operand.equalsIgnoreCase("custom"))
                            {
                                String timeValue = condition.getString("value");

                                try
                                {
                                    if (timeValue != null && timeValue.length() > 0)
                                    {
                                        String[] times = timeValue.split("-");

                                        if (times != null && times.length >= 2)
                                        {
                                            // custom always uses the inside test, whatever its
                                            // operator.
                                            Boolean itemResult = checkTimeRange(operand, operator, true, currentHour, Integer.parseInt(times[0]), currentMinute, currentSecond, Integer.parseInt(times[1]));
                                            timeArrayIterationResults.add(itemResult);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // One true result among all the ranges is enough; for example, ranges 6-8 and 18-20 at
            // 19:30 pass through the second range.
            if (timeArrayIterationResults.size() > 0)
            {
                int successCount = 0;

                for (boolean match : timeArrayIterationResults)
                {
                    if (match)
                    {
                        successCount++;
                    }
                }

                if (successCount > 0)
                {
                    isInTimeWindow = true;
                }
            }
            else
            {
                isInTimeWindow = true;
            }
        }
        catch (Exception e)
        {
        }
        return isInTimeWindow;
    }

    /**
     * Returns the outcome of one of two tests on the current time against initialHour and
     * finalHour: the inside test when result is true, otherwise the outside test. For example, at
     * 10:30:00 with range 9-17 the inside test holds, because hour 10 lies between 9 and 17,
     * minute 30 is at least 1, and the hour is not 17. An empty operand or operator returns false.
     */
    private Boolean checkTimeRange(String operand, String operator, boolean result, int currentHour, int initialHour, int currentMinute, int currentSecond, int finalHour)
    {
        try
        {
            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0)
            {
                if (result)
                {
                    if ((currentHour >= initialHour && currentMinute >= 1 && currentSecond >= 0) && (currentHour <= finalHour && (currentHour != finalHour || currentMinute <= 0) && currentSecond <= 59))
                    {
                        return new Boolean(true);
                    }
                    else
                    {
                        return new Boolean(false);
                    }
                }
                else
                {
                    if ((currentHour <= initialHour && (currentHour != initialHour || currentMinute <= 0) && currentSecond <= 59) || (currentHour >= finalHour && currentMinute >= 1 && currentSecond >= 0))
                    {
                        return new Boolean(true);
                    }
                    else
                    {
                        return new Boolean(false);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return new Boolean(false);
    }

    /**
     * Reports whether a schedule group exists: any when conditions, either the all-week or the
     * all-day flag, a day list, or both hours set while allDay is false. Reading the size of a
     * null weekDays while allWeek is false throws, and the method then returns false.
     */
    public boolean hasScheduleConditions()
    {
        boolean hasScheduleConditions = false;
        try
        {
            if (this.timeConditions != null && this.timeConditions.length() > 0)
            {
                hasScheduleConditions = true;
            }
            else if (this.allWeek || this.allDay || (!this.allWeek && this.weekDays.size() > 0) || (!this.allDay && this.startHour != -1 && this.endHour != -1))
            {
                hasScheduleConditions = true;
            }
        }
        catch (Exception e)
        {
        }
        return hasScheduleConditions;
    }

    /**
     * The day, the hour and the time window must all match. Each weekDays entry plus one is
     * compared with Calendar.DAY_OF_WEEK, where Sunday is 1, so entry 0 matches Sunday and entry 6
     * matches Saturday. With allWeek false and weekDays null, the loop throws and the result is
     * false.
     */
    public boolean isScheduleMatch()
    {
        boolean isTimeMatched = false;
        try
        {
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            boolean isDayMatched = false;

            if (this.allWeek)
            {
                isDayMatched = true;
            }
            else
            {
                for (int day : this.weekDays)
                {
                    int currentDay = day + 1;

                    if (dayOfWeek == currentDay)
                    {
                        isDayMatched = true;
                        break;
                    }
                }
            }

            boolean isHourMatched = false;

            // Hours are inclusive at both ends. With start 9 and end 17, any time from 9:00
            // through 17:59 matches. If allDay is false and either hour is -1, no hour matches.
            if (this.allDay)
            {
                isHourMatched = true;
            }
            else if (this.startHour != -1 && hour >= this.startHour && this.endHour != -1 && hour <= this.endHour)
            {
                isHourMatched = true;
            }

            boolean isTimeWindowMatched = false;

            // Without when conditions the window check passes, so only the day and hour decide.
            if (this.timeConditions != null && this.timeConditions.length() > 0)
            {
                if (this.timeConditions != null && this.timeConditions.length() > 0)
                {
                   isTimeWindowMatched = this.isInTimeWindow(this.timeConditions);
                }
            }
            else
            {
                isTimeWindowMatched = true;
            }

            // The three checks combine with AND; for example, a matching day and hour still fail
            // when every when range misses.
            if (isDayMatched && isHourMatched && isTimeWindowMatched)
            {
                isTimeMatched = true;
            }

        }
        catch (Exception e)
        {
        }

        return isTimeMatched;
    }

    /**
     * Evaluates the where conditions. Each handled condition adds one result, and the group passes
     * only when every result is true. A condition with an unhandled category, operator or operand
     * adds nothing, and an empty result list passes. A condition missing operand, operator or
     * category throws inside its own try and is skipped.
     */
    private boolean matchEnvironment(JSONArray environmentArray, ContextData contextData)
    {
        boolean environmentOkay = false;
        try
        {
            ArrayList<Boolean> environmentIterationResults = new ArrayList<Boolean>();
            // The location type is converted with toString before anything else. An exception here
            // reaches the outer catch, and the group fails.
            String currentLocationType = contextData.getLocationType().toString();

            // When the current location type string is empty, no condition is evaluated at all, so
            // the group passes through the empty-list rule below.
            if (environmentArray != null && environmentArray.length() > 0 && currentLocationType != null && currentLocationType.length() > 0)
            {
                for (int i = 0; i < environmentArray.length(); i++)
                {
                    try
                    {
                        JSONObject condition = environmentArray.getJSONObject(i);

                        if (condition != null)
                        {
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");
                            String category = condition.getString("category");

                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0)
                            {
                                // Location: in passes when the device's location type equals any
                                // listed value, and nin passes when it equals none, both ignoring
                                // case. For example, a type equal to the second of three listed
                                // values passes in and fails nin.
                                if (category.equalsIgnoreCase("Location"))
                                {
                                    JSONArray locationArray = condition.getJSONArray("value");
                                    String locationType = contextData.getLocationType().toString();

                                    if (locationType != null && locationType.length() > 0 && locationArray != null && locationArray.length() > 0)
                                    {
                                        boolean itemMatched = false;
                                        boolean mismatch = true;

                                        // The loop stops at the first equal value, since one hit
                                        // already decides both in and nin.
                                        for (int j = 0; j < locationArray.length(); j++)
                                        {
                                            String locationValue = locationArray.getString(j);

                                            if (operator.equalsIgnoreCase("in"))
                                            {
                                                if (locationType.equalsIgnoreCase(locationValue))
                                                {
                                                    itemMatched = true;
                                                    break;
                                                }
                                            }
                                            else if (operator.equalsIgnoreCase("nin"))
                                            {
                                                if (locationType.equalsIgnoreCase(locationValue))
                                                {
                                                    mismatch = false;
                                                    break;
                                                }
                                            }
                                        }

                                        if (operator.equalsIgnoreCase("in"))
                                        {
                                            if (itemMatched)
                                            {
                                                environmentIterationResults.add(new Boolean(true));
                                            }
                                            else
                                            {
                                                environmentIterationResults.add(new Boolean(false));
                                            }
                                        }
                                        else if (operator.equalsIgnoreCase("nin"))
                                        {
                                            if (mismatch)
                                            {
                                                environmentIterationResults.add(new Boolean(true));
                                            }
                                            else
                                            {
                                                environmentIterationResults.add(new Boolean(false));
                                            }
                                        }
                                    }
                                }
                                else if (category.equalsIgnoreCase("Geo"))
                                {
                                    // Geo: the operand names a key of the device's geo data,
                                    // matched ignoring case. The value under that key must be a
                                    // String, or the cast throws and the condition adds nothing.
                                    // It is then tested against the listed values with in or nin,
                                    // as for Location.
                                    JSONArray locationArray = condition.getJSONArray("value");
                                    JSONObject geoData = contextData.getGeoMetricsData();

                                    if (geoData != null && geoData.length() > 0)
                                    {
                                        Iterator<String> iterator = geoData.keys();

                                        if (iterator != null && iterator.hasNext())
                                        {
                                            while (iterator.hasNext())
                                            {
                                                String key = iterator.next();

                                                if (key.equalsIgnoreCase(operand))
                                                {
                                                    try
                                                    {
                                                        String keyValue = (String) geoData.get(key);

                                                        if (locationArray != null && locationArray.length() > 0 && keyValue != null)
                                                        {
                                                            boolean itemMatched = false;
                                                            boolean mismatch = true;

                                                            for (int j = 0; j < locationArray.length(); j++)
                                                            {
                                                                String locationValue = locationArray.getString(j);

                                                                if (operator.equalsIgnoreCase("in"))
                                                                {
                                                                    if (locationValue.equalsIgnoreCase(keyValue))
                                                                    {
                                                                        itemMatched = true;
                                                                        break;
                                                                    }
                                                                }
                                                                else if (operator.equalsIgnoreCase("nin"))
                                                                {
                                                                    if (locationValue.equalsIgnoreCase(keyValue))
                                                                    {
                                                                        mismatch = false;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            if (operator.equalsIgnoreCase("in"))
                                                            {
                                                                if (itemMatched)
                                                                {
                                                                    environmentIterationResults.add(new Boolean(true));
                                                                }
                                                                else
                                                                {
                                                                    environmentIterationResults.add(new Boolean(false));
                                                                }
                                                            }
                                                            else if (operator.equalsIgnoreCase("nin"))
                                                            {
                                                                if (mismatch)
                                                                {
                                                                    environmentIterationResults.add(new Boolean(true));
                                                                }
                                                                else
                                                                {
                                                                    environmentIterationResults.add(new Boolean(false));
                                                                }
                                                            }
                                                        }
                                                    }
                                                    catch (Exception e)
                                                    {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else if (locationArray != null && locationArray.length() > 0)
                                    {
                                        environmentIterationResults.add(new Boolean(false));
                                    }
                                }
                                else if (category.equalsIgnoreCase("Network"))
                                {
                                    // Network roaming compares the boolean value with
                                    // getNetworkStatus, eq requiring equality and ne inequality. A
                                    // non-boolean value throws, and the condition is skipped.
                                    if (operand.equalsIgnoreCase("roaming"))
                                    {
                                        if (operator.equalsIgnoreCase("eq"))
                                        {
                                            boolean value = condition.getBoolean("value");

                                            if (contextData.getNetworkStatus() == value)
                                            {
                                                environmentIterationResults.add(new Boolean(true));
                                            }
                                            else
                                            {
                                                environmentIterationResults.add(new Boolean(false));
                                            }
                                        }
                                        else if (operator.equalsIgnoreCase("ne"))
                                        {
                                            boolean value = condition.getBoolean("value");

                                            if (contextData.getNetworkStatus() != value)
                                            {
                                                environmentIterationResults.add(new Boolean(true));
                                            }
                                            else
                                            {
                                                environmentIterationResults.add(new Boolean(false));
                                            }
                                        }
                                    }
                                    else if (operand.equalsIgnoreCase("connection"))
                                    {
                                        // connection tests getNetworkType against the listed
                                        // values with in or nin, ignoring case. A null network
                                        // type or an empty list adds no result.
                                        JSONArray connectionArray = condition.getJSONArray("value");
                                        String networkType = contextData.getNetworkType();

                                        if (connectionArray != null && connectionArray.length() > 0 && networkType != null)
                                        {
                                            boolean itemMatched = false;
                                            boolean mismatch = true;

                                            for (int j = 0; j < connectionArray.length(); j++)
                                            {
                                                String connectionValue = connectionArray.getString(j);

                                                if (operator.equalsIgnoreCase("in"))
                                                {
                                                    if (networkType.equalsIgnoreCase(connectionValue))
                                                    {
                                                        itemMatched = true;
                                                        break;
                                                    }
                                                }
                                                else if (operator.equalsIgnoreCase("nin"))
                                                {
                                                    if (networkType.equalsIgnoreCase(connectionValue))
                                                    {
                                                        mismatch = false;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (operator.equalsIgnoreCase("in"))
                                            {
                                                if (itemMatched)
                                                {
                                                    environmentIterationResults.add(new Boolean(true));
                                                }
                                                else
                                                {
                                                    environmentIterationResults.add(new Boolean(false));
                                                }
                                            }
                                            else if (operator.equalsIgnoreCase("nin"))
                                            {
                                                if (mismatch)
                                                {
                                                    environmentIterationResults.add(new Boolean(true));
                                                }
                                                else
                                                {
                                                    environmentIterationResults.add(new Boolean(false));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // All results must be true, so one false condition fails the whole where group.
            if (environmentIterationResults.size() > 0)
            {
                int successCount = 0;

                for (boolean match : environmentIterationResults)
                {
                    if (match)
                    {
                        successCount++;
                    }
                }

                if (environmentIterationResults.size() == successCount)
                {
                    environmentOkay = true;
                }
            }
            else
            {
                environmentOkay = true;
            }
        }
        catch (Exception e)
        {
        }
        return environmentOkay;
    }

    /**
     * Only the where array counts toward this group; geo and network conditions live in the same
     * array as location ones.
     */
    public boolean hasAudienceConditions()
    {
        boolean hasEnvironmentConditions = false;
        try
        {
            if (this.locationConditions != null && this.locationConditions.length() > 0)
            {
                hasEnvironmentConditions = true;
            }
        }
        catch (Exception e)
        {
        }
        return hasEnvironmentConditions;
    }

    /**
     * Passes when there are no where conditions; otherwise it delegates to matchEnvironment.
     */
    public boolean matchAudience(ContextData contextData)
    {
        boolean hasEnvironmentOkay = false;
        try
        {
            if (this.locationConditions != null && this.locationConditions.length() > 0)
            {
                if (this.locationConditions != null && this.locationConditions.length() > 0)
                {
                    hasEnvironmentOkay = matchEnvironment(this.locationConditions, contextData);
                }
            }
            else
            {
                hasEnvironmentOkay = true;
            }
        }
        catch (Exception e)
        {
        }
        return hasEnvironmentOkay;
    }

    /**
     * Decides the event group. Each entry of segmentArrays is the wrapper built by parseConfig, so
     * its first key is the group key, and its t and data are handed to timers. eventName is the
     * current event name and eventData the event's data text. Unlike the other matchers, an empty
     * result list fails. Any exception, for example a filter without a since object, stops the
     * loop and keeps the results gathered so far.
     */
    private boolean matchSegments(JSONArray segmentArrays, String eventName,String eventData,Context context){
        boolean isSegmentMatch = false;
        boolean matchingStatus = false;
        // matchingStatus and removeSinceStatus are declared outside the loops, so they keep their
        // values across all filters and groups of one call.
        boolean removeSinceStatus = false;
        boolean addMatchStatus = false;
        boolean checkListValue = true;
        List<Boolean> segmentArrayIterationResults = new ArrayList<>();
        Map<String, String> eventKeyValue = new HashMap<>();
        try
        {
            for (int i = 0; i < segmentArrays.length(); i++) {
                JSONObject condition = segmentArrays.optJSONObject(i);
                String data=condition.optString("data","");
                String ruleType=condition.optString("t","");
                Iterator filters = condition.keys();
                if (filters.hasNext()) {
                    String groupKey = (String) filters.next();
                    // The group's own list of matched operands, kept across calls under its key.
                    List<String> matchedOperands = segmentMatches.getOrDefault(groupKey, new LinkedList<String>());
                    // A timer left running for this group, as recorded in Prefs, is resumed or
                    // fired before the event itself is matched.
                    boolean isTimerRunning=Prefs.getBoolean(groupKey+"_isRunning",context);
                    if(isTimerRunning)
                    {
                        checkRunningTimer(groupKey,data,ruleType,context);
                    }
                    JSONArray filterArray = condition.optJSONArray(groupKey);
                    for (int j = 0; j < filterArray.length(); j++) {
                        JSONObject filterCondition= filterArray.optJSONObject(j);
                        String operand=filterCondition.optString("operand","");
                        // A filter with process false skips all matching and adds a passing
                        // result.
                        boolean process=filterCondition.optBoolean("process",true);
                        // state and checkListValue are overwritten by each filter, so only the
                        // last filter's values reach the group test after the loop.
                        addMatchStatus=filterCondition.optBoolean("state",false);
                        JSONObject segmentObject = filterCondition.optJSONObject("segment");
                        JSONObject sinceObject = filterCondition.optJSONObject("since");
                        String status = sinceObject.optString("have", "");
                        int count= filterCondition.optInt("count",0);
                        // previousCount adds a stored scount to the ccount counted by recordEvent.
                        // checkListValue becomes true once the sum reaches count; for example,
                        // scount 1 plus ccount 2 against count 3 gives true.
                        int previousCount= filterCondition.optInt("scount",0) + filterCondition.optInt("ccount",0);
                        checkListValue=previousCount>=count;
                        if (process) {
                            // Only the filter naming the current event, ignoring case, is matched
                            // here, and its optional segment check must pass too. A missing
                            // segment counts as matched.
                            if (eventName.equalsIgnoreCase(operand)) {
                                boolean segmentMatched = matchSegmentCheck(segmentObject,eventData);
                                // For h, the operand is remembered in eventKeyValue for this call
                                // only, and it is added to the group's matchedOperands list.
                                if (status.equalsIgnoreCase("h")) {
                                    matchingStatus = (segmentObject==null || segmentMatched);
                                    if (matchingStatus) {
                                        eventKeyValue.put(groupKey, operand);
                                        matchedOperands.add(operand);
                                    }

                                } else if (status.equalsIgnoreCase("hn")) {
                                    // For hn, any running timer for the group is cancelled first,
                                    // even when the segment check then fails. The operand is added
                                    // to the list only on a match.
                                    CampaignManager.cancelTimer(groupKey, context);
                                    removeSinceStatus = (segmentObject==null || segmentMatched);
                                    if (removeSinceStatus) {
                                        matchedOperands.add(operand);
                                    }
                                }
                                // segmentMatches keeps the group's list for the calls that follow.
                                segmentMatches.put(groupKey, matchedOperands);
                            } else {
                                // For an hn filter whose operand is not the current event, a
                                // since-timer of time units of type s, m or h is started through
                                // CampaignManager. When the since object names an event, the timer
                                // starts only if that event was matched as h earlier in this same
                                // call, and the entry is then removed so the timer starts once.
                                // Otherwise, the timer starts when no h match for the group was
                                // stored in this call.
                                if (status.equalsIgnoreCase("hn")) {
                                    int time = sinceObject.optInt("time", 0);
                                    long timer = toMillis(sinceObject.optString("type", ""), time);
                                    String eventvalue = eventKeyValue.get(groupKey);
                                    String keyEvent = sinceObject.optString("event", "");
                                    if (ContextHelper.isNotEmpty(keyEvent)) {
                                        if (eventvalue != null && eventvalue.equalsIgnoreCase(keyEvent)) {
                                            CampaignManager.startTimer(groupKey, timer, context, data, ruleType);
                                            eventKeyValue.remove(groupKey);
                                        }
                                    } else if (keyEvent == null || eventvalue == null) {
                                        CampaignManager.startTimer(groupKey, timer, context, data, ruleType);
                                    }
                                    // Starting a timer clears removeSinceStatus, so a later group
                                    // test in this call does not count an hn match for it.
                                    removeSinceStatus = false;
                                }
                            }
                        }else{
                            segmentArrayIterationResults.add(new Boolean(true));
                        }
                    }
                    // Compares the operands matched so far with all operands of the group's
                    // filters. This happens only while the last filter's state is false and its
                    // count is reached. Every operand must have matched. For example, filters
                    // open and buy complete after an open event in one call and a buy event in a
                    // later call. Completion adds a passing result and removes the group key
                    // with its list.
                    List<String> groupKeys = segmentMatches.get(groupKey);
                    List<String> eventKeys = buildSegmentMap(filterArray, groupKey).get(groupKey);
                    if(!addMatchStatus && checkListValue) {
                        // An h match and an hn match both seen in this call also add a passing
                        // result.
                        if (matchingStatus && removeSinceStatus) {
                            segmentArrayIterationResults.add(new Boolean(true));
                        }
                        if (groupKeys != null && groupKeys.size() > 0 && eventKeys != null && eventKeys.size() > 0) {
                            if (groupKeys.containsAll(eventKeys)) {
                                segmentArrayIterationResults.add(new Boolean(true));
                                ContextHelper.logInfo("segmentValue : addMatchStsus  : true");
                                segmentMatches.remove(groupKey);
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
        }
        // All results must be true, and at least one must exist, for the event group to pass.
        if (segmentArrayIterationResults.size() > 0) {
            int successCount = 0;
            for (boolean match : segmentArrayIterationResults) {
                if (match) {
                    successCount++;
                }
            }
            if (segmentArrayIterationResults.size() == successCount) {
                isSegmentMatch = true;
            }
        }
        ContextHelper.logInfo("segmentValue : main : "+isSegmentMatch);
        return isSegmentMatch;
    }

    /**
     * Builds a one-entry map from id to the operands of segmentFilters, in order. A filter without
     * a string operand stops the loop and keeps the operands read before it. Null segmentFilters
     * give an empty list under id.
     */
    private Map<String,List<String>> buildSegmentMap(JSONArray segmentFilters, String id) {
        List<String> keyValues = new LinkedList<>();
        Map<String,List<String>> keyValueMap = new LinkedHashMap<>();
        try {
            if (segmentFilters != null) {
                for (int i = 0; i < segmentFilters.length(); i++) {
                    JSONObject jo = segmentFilters.optJSONObject(i);
                    keyValues.add(jo.getString("operand"));
                }
            }
        } catch (Exception e){
        }
        keyValueMap.put(id,keyValues);
        return keyValueMap;
    }
    /**
     * Handles a since-timer stored in Prefs under id plus _isRunning and _timerExecution. If its
     * end time has been reached, for example by a timer still pending when the process ended, the
     * content is shown through CampaignManager.showIfNotRunning. If the end lies ahead, the
     * remaining time is scheduled; for example, an end 5000 ms from now schedules 5000. Returns
     * false whenever the timer was handed on, and true otherwise.
     */
    private boolean checkRunningTimer(String id, String data, String ruleType, Context mContext) {
        boolean sufficientSinceEvents = true;
        boolean isAlreadyRunning = Prefs.getBoolean(id+"_isRunning",mContext);
        try {
            if (isAlreadyRunning) {
                long endTime = Prefs.getLong(id+"_timerExecution",mContext);
                long currentTime = System.currentTimeMillis();
                if (currentTime >= endTime) {
                    CampaignManager.showIfNotRunning(id, mContext, data, ruleType);
                    sufficientSinceEvents = false;
                }
                if (endTime > currentTime) {
                    long remainingTime = endTime - currentTime;
                    CampaignManager.scheduleTask(id, data, ruleType, remainingTime, mContext);
                    sufficientSinceEvents = false;
                }
            }
        } catch (Exception e) {
        }
        return sufficientSinceEvents;
    }

    /**
     * Converts a since time to milliseconds for the units s, m or h, ignoring case; for example, 2
     * with m gives 120000. Any other unit, including an empty one, gives 0.
     */
    private long toMillis(String timetype,int timer){
        long timerInMillis=0;
        if(timetype.equalsIgnoreCase("s")){
            timerInMillis=timer*1000;
        }
        else if(timetype.equalsIgnoreCase("m")){
            timerInMillis=timer*60*1000;
        }
        else if(timetype.equalsIgnoreCase("h")){
            timerInMillis=timer*60* 60*1000;
        }
        return timerInMillis;
    }

    /**
     * Finds which check applies to the event data and tests it. valueString must not be null,
     * because the split runs before the try block.
     */
    private boolean matchSegmentCheck(JSONObject segmentObject,String valueString){
        boolean segmentMatch=false;
        // Splitting on braces, colons and commas, then stripping quotes, turns data {"price":20}
        // into an empty first token, price and 20. The first token that names a non-empty object
        // under segment.check supplies the key, the operator op and the expected value v.
        String[] tokens = valueString.split("[{:,}]");
        String operator=null;
        String key="";
        Object value=null;
        try{
            if(segmentObject != null && segmentObject.length() > 0){
                JSONObject checkObject = segmentObject.optJSONObject("check");
                // A segment without a check object makes optJSONObject throw here, and the method
                // returns false after printing the trace.
                for(String token:tokens){
                    String groupKey = token.replace("\"","");
                    JSONObject group = checkObject.optJSONObject(groupKey);
                    if (group != null && group.length() > 0) {
                        key=groupKey;
                        operator = group.optString("op", "");
                        value = group.opt("v");
                        break;
                    }
                }
                // Without a usable operator or expected value, the result stays false.
                if (operator != null && operator.length() > 0 && value != null) {
                    Object contextValue = extractSegmentValue(valueString,key,value);
                    ContextHelper.logInfo("segmentValue : value : "+contextValue+", operator : "+operator+", v : "+value);
                    segmentMatch=compareValues(operator,contextValue,value);
                    ContextHelper.logInfo("segmentValue = "+segmentMatch);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return segmentMatch;
    }

    /**
     * Reads the value for key from the event data parsed as JSON, matching key names ignoring
     * case. While no key has matched, each array-valued entry is scanned instead. Its items,
     * gathered as strings into one list across all keys, either contain value, which gives value
     * back, or do not, which gives the text false. Returns null when neither path applies or the
     * data is not valid JSON.
     */
    private Object extractSegmentValue(String segmentData,String key,Object value) {
        Object segmentValue = null;
        List<String> values=new LinkedList<>();
        try {
            JSONObject segmentJSONObject = new JSONObject(segmentData);
            Iterator keys = segmentJSONObject.keys();
            while(keys.hasNext()) {
                String entryKey = (String) keys.next();
                try {
                    Object in = segmentJSONObject.opt(entryKey);
                    if (in != null) {
                        // A matching key wins even when an earlier array already set a result,
                        // because it overwrites segmentValue.
                        if(key.equalsIgnoreCase(entryKey)) {
                            segmentValue = in;
                        }
                    }
                }catch (Exception e){
                }
                if(segmentValue==null) {
                    try {
                        JSONArray valueArray = segmentJSONObject.optJSONArray(entryKey);
                        if (valueArray != null && valueArray.length() > 0) {
                            for (int i = 0; i < valueArray.length(); i++) {
                                values.add(valueArray.get(i).toString());
                            }
                            if (values != null && values.size() > 0) {
                                // When value is not a String, the cast throws and this key's array
                                // is skipped.
                                if(values.contains((String)value)) {
                                    segmentValue = value;
                                }else{
                                    segmentValue="false";
                                }
                            }
                        }
                    }catch (Exception e){
                    }
                }
            }
        }catch(Exception e){
        }
        return segmentValue;
    }

    /**
     * Compares value, taken from the event, against v, taken from the rule, using op, and picks
     * the arithmetic by the type of v. value is cast to the same type, so a mismatch throws and
     * returns false. Examples are an event Integer against a Double v, or the text false from
     * extractSegmentValue against a number. As a passing case, gt with value 12 and v 10, both
     * Integer, gives true. Unknown operators give false.
     */
    private boolean compareValues(String operator, Object value, Object v) {
        boolean operatorCompare = false;
        try {
            String opValue = operator;
            if (v instanceof Integer) {
                if (opValue.equalsIgnoreCase("eq") && (int) value == (int) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("neq") && (int) value != (int) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("lt") && (int) value < (int) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("lte") && (int) value <= (int) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("gt") && (int) value > (int) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("gte") && (int) value >= (int) v) {
                    operatorCompare = true;
                }
            } else if (v instanceof Float || v instanceof Double) {
                // Float and Double share one branch, but value must be a Double for the cast to
                // succeed.
                if (opValue.equalsIgnoreCase("eq") && (double) value == (double) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("neq") && (double) value != (double) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("lt") && (double) value < (double) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("lte") && (double) value <= (double) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("gt") && (double) value > (double) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("gte") && (double) value >= (double) v) {
                    operatorCompare = true;
                }
            } else if (v instanceof Long) {
                if (opValue.equalsIgnoreCase("eq") && (long) value == (long) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("neq") && (long) value != (long) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("lt") && (long) value < (long) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("lte") && (long) value <= (long) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("gt") && (long) value > (long) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("gte") && (long) value >= (long) v) {
                    operatorCompare = true;
                }
            } else if (v instanceof Boolean) {
                // Booleans support only eq and neq; ordering operators give false.
                if (opValue.equalsIgnoreCase("eq") && (boolean) value == (boolean) v) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("neq") && (boolean) value != (boolean) v) {
                    operatorCompare = true;
                }
            } else if (v instanceof String) {
                // eq and neq ignore case, while startsWith, endsWith and contains are
                // case-sensitive.
                if (opValue.equalsIgnoreCase("eq") && ((String) value).equalsIgnoreCase((String) v)) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("neq") && !((String) value).equalsIgnoreCase((String) v)) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("startsWith") && ((String) value).startsWith((String) v)) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("endsWith") && ((String) value).endsWith((String) v)) {
                    operatorCompare = true;
                } else if (opValue.equalsIgnoreCase("contains") && ((String) value).contains((String) v)){
                    operatorCompare = true;
                }
            }else if (v instanceof JSONArray ) {
                System.out.println("segmentValue : in : array "+v);
                // For an array v, each element is turned into a one-element list of its string
                // form and checked on its own. For in, the result becomes true when some element
                // equals value. List.contains uses equals, so value must be a String with the same
                // case.
                JSONArray jsonArray = (JSONArray) v;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String keyValue = jsonArray.get(i).toString();
                    List<String> valueList = new LinkedList<>();
                    valueList.add(keyValue);
                    if (opValue.equalsIgnoreCase("in") && valueList.contains(value)) {
                        operatorCompare=true;
                    } else if (opValue.equalsIgnoreCase("nin")) {
                        // nin holds only while no element equals value.
                        operatorCompare = !valueList.contains(value);
                        if (!operatorCompare) {
                            break;
                        }
                    }
                }
            }

        }catch (Exception e){
            System.out.println("segmentValue : in : "+e);
        }
        return operatorCompare;
    }

    /**
     * True only when parseConfig built the wrapped what array.
     */
    public boolean hasEventConditions()
    {
        boolean hasEventConditions = false;
        try
        {
            if (this.eventConditions != null && this.eventConditions.length() > 0)
            {
                hasEventConditions = true;
            }
        }
        catch (Exception e)
        {
        }
        return hasEventConditions;
    }

    /**
     * Passes when there are no event conditions; otherwise it runs matchSegments with the current
     * event name and event data.
     */
    public boolean matchEvents(ContextData contextData,Context context)
    {
        boolean matched = false;
        try
        {
            if (this.eventConditions != null && this.eventConditions.length() > 0)
            {
                if (this.eventConditions != null && this.eventConditions.length() > 0)
                {
                    matched = matchSegments(this.eventConditions, contextData.getEventName(), contextData.getEventData(),context);
                }
            }
            else
            {
                matched = true;
            }
        }
        catch (Exception e)
        {
        }
        return matched;
    }

    /**
     * Evaluates one who condition against the context data. The category first chooses where the
     * actual value comes from: device metrics and competing apps fill stringValue, while profile
     * data and custom variables fill intLongFloatValue. The operator then compares that value with
     * value from the rule. Casts that do not fit the stored types, or a missing actual value where
     * it is dereferenced, throw into the outer catch and give false.
     */
    private boolean matchCondition(ContextData contextData, String operand, String operator, String category, Object value)
    {
        boolean isEligible = false;
        try
        {
            String stringValue = null;
            JSONArray jsonArrayValue = null;
            Object intLongFloatValue = null;

            // The atrisk operand starts from the text True, so eq or ne compare against it unless
            // a Device metric of the same name replaces it.
            if (operand.equalsIgnoreCase("atrisk"))
            {
                stringValue = "True";
            }

            if (category.equalsIgnoreCase("Device"))
            {
                JSONObject deviceData = contextData.getDeviceMetricsData();

                if (deviceData != null && deviceData.length() > 0)
                {
                    Iterator<String> iterator = deviceData.keys();

                    if (iterator != null && iterator.hasNext())
                    {
                        while (iterator.hasNext())
                        {
                            String key = iterator.next();

                            // Device keys match the operand ignoring case. A metric that is not a
                            // String fails the cast and leaves stringValue as it was.
                            if (key.equalsIgnoreCase(operand))
                            {
                                try
                                {
                                    stringValue = (String) deviceData.get(key);
                                }
                                catch (Exception e)
                                {
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // App Usage keeps the profile value with its own JSON type, such as Integer, Long,
            // Double or String, for the numeric and time operators.
            if (category.equalsIgnoreCase("App Usage"))
            {
                JSONObject actionData = contextData.getProfileData();

                if (actionData != null && actionData.length() > 0)
                {
                    try
                    {
                        Iterator<String> iterator = actionData.keys();

                        if (iterator != null && iterator.hasNext())
                        {
                            while (iterator.hasNext())
                            {
                                String key = iterator.next();

                                if (key.equalsIgnoreCase(operand))
                                {
                                    try
                                    {
                                        intLongFloatValue = actionData.get(key);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // Competing Apps takes the whole competing-apps text. The exists and in operators
            // later parse it as a JSON array of objects with id and package.
            if (category.equalsIgnoreCase("Competing Apps"))
            {
                String competingAppData = contextData.getCompetingApps();

                if (competingAppData != null && competingAppData.length() > 0)
                {
                    stringValue = competingAppData;
                }
            }

            // Custom variables are looked up in this order: underscore plus operand, _custom_ plus
            // operand, the operand without a leading _custom_ (eight characters), then the operand
            // itself. For example, operand _custom_age tries __custom_age, _custom__custom_age,
            // age and _custom_age, and takes the first key present.
            if (category.equalsIgnoreCase("Custom Vars"))
            {
                HashMap<String, Object> varData = contextData.getVariablesData();

                if (varData != null && varData.keySet() != null && varData.keySet().size() > 0)
                {
                    boolean containsKey = varData.containsKey("_" + operand);
                    boolean containsCustom = varData.containsKey("_custom_" + operand);
                    boolean containsCustomPlain = false;
                    boolean containsKeyPlain = varData.containsKey(operand);
                    String operandPlain = "";

                    if (operand.startsWith("_custom_"))
                    {
                        operandPlain = operand.substring(8);
                        containsCustomPlain = varData.containsKey(operandPlain);
                    }

                    if (containsKey || containsCustom || containsCustomPlain || containsKeyPlain)
                    {
                        if (containsKey)
                        {
                            intLongFloatValue = varData.get("_" + operand);
                        }
                        else if (containsCustom)
                        {
                            intLongFloatValue = varData.get("_custom_" + operand);
                        }
                        else if (containsCustomPlain)
                        {
                            intLongFloatValue = varData.get(operandPlain);
                        }
                        else if (containsKeyPlain)
                        {
                            intLongFloatValue = varData.get(operand);
                        }
                    }
                }
            }

            // minutes, hours and days test a stored Unix time in seconds against a cut-off of now
            // minus the given span. fs passes when the stored time is at or after the cut-off,
            // meaning within the span, and ls passes when it is at or before the cut-off. For
            // example, with now at 1,000,000 s and 10 minutes, the cut-off is 999,400, so fs
            // passes for 999,700.
            if (operator.equalsIgnoreCase("minutes"))
            {
                // A missing actual value makes getClass throw, and the condition fails.
                if (intLongFloatValue.getClass() == Integer.class)
                {
                    Integer variableValue = (Integer) intLongFloatValue;
                    Integer givenTime = (Integer) value;

                    long timeBefore = (long) (int) (System.currentTimeMillis() / 1000) - (givenTime * 60);

                    if (operand.equalsIgnoreCase("fs"))
                    {
                        if (variableValue >= timeBefore)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (operand.equalsIgnoreCase("ls"))
                    {
                        if (variableValue <= timeBefore)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                }
                else if (intLongFloatValue.getClass() == Long.class)
                {
                    Long variableValue = (Long) intLongFloatValue;
                    Integer givenTime = (Integer) value;

                    long timeBefore = (long) (int) (System.currentTimeMillis() / 1000) - (givenTime * 60);

                    if (operand.equalsIgnoreCase("fs"))
                    {
                        if (variableValue >= timeBefore)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (operand.equalsIgnoreCase("ls"))
                    {
                        if (variableValue <= timeBefore)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                }
            }
            else if (operator.equalsIgnoreCase("hours"))
            {
                Long variableValue = ((Number) intLongFloatValue).longValue();
                Integer givenTime = (Integer) value;

                // hours and days read the stored value as a number, Integer or Long; a missing one
                // throws and gives false.
                long timeBefore = (long) (int) (System.currentTimeMillis() / 1000) - (givenTime * 60 * 60);

                if (operand.equalsIgnoreCase("fs"))
                {
                    if (variableValue >= timeBefore)
                    {
                        isEligible = true;
                    }
                    else
                    {
                        isEligible = false;
                    }
                }
                else if (operand.equalsIgnoreCase("ls"))
                {
                    if (variableValue <= timeBefore)
                    {
                        isEligible = true;
                    }
                    else
                    {
                        isEligible = false;
                    }
                }
            }
            else if (operator.equalsIgnoreCase("days"))
            {
                Long variableValue = ((Number) intLongFloatValue).longValue();
                Integer givenTime = (Integer) value;

                // One day counts as 86,400 seconds; for example, 2 days move the cut-off back
                // 172,800 seconds.
                long timeBefore = (long) (int) (System.currentTimeMillis() / 1000) - (givenTime * 60 * 60 * 24);

                if (operand.equalsIgnoreCase("fs"))
                {
                    if (variableValue >= timeBefore)
                    {
                        isEligible = true;
                    }
                    else
                    {
                        isEligible = false;
                    }
                }
                else if (operand.equalsIgnoreCase("ls"))
                {
                    if (variableValue <= timeBefore)
                    {
                        isEligible = true;
                    }
                    else
                    {
                        isEligible = false;
                    }
                }
            }
            else if (operator.equalsIgnoreCase("gt"))
            {
                // gt, lt, gte and lte compare only the App Usage or custom-variable value, with
                // value from the rule cast to the same boxed type. For operand tsd, the rule value
                // is multiplied by 60 first; for example, gt 5 against a stored Integer 400
                // compares 400 with 300 and passes. A missing stored value leaves the result
                // false.
                if (intLongFloatValue != null)
                {
                    if (intLongFloatValue.getClass() == Integer.class)
                    {
                        Integer variableValue = (Integer) intLongFloatValue;
                        Integer givenTime = (Integer) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue > givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Long.class)
                    {
                        Long variableValue = (Long) intLongFloatValue;
                        Long givenTime = (Long) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue > givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Float.class)
                    {
                        Float variableValue = (Float) intLongFloatValue;
                        Float givenTime = (Float) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue > givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Double.class)
                    {
                        Double variableValue = (Double) intLongFloatValue;
                        Double givenTime = (Double) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue > givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                }
            }
            else if (operator.equalsIgnoreCase("lt"))
            {
                // Same typed comparison as gt, with strict less-than.
                if (intLongFloatValue != null)
                {
                    if (intLongFloatValue.getClass() == Integer.class)
                    {
                        Integer variableValue = (Integer) intLongFloatValue;
                        Integer givenTime = (Integer) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue < givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Long.class)
                    {
                        Long variableValue = (Long) intLongFloatValue;
                        Long givenTime = (Long) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue < givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Float.class)
                    {
                        Float variableValue = (Float) intLongFloatValue;
                        Float givenTime = (Float) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue < givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Double.class)
                    {
                        Double variableValue = (Double) intLongFloatValue;
                        Double givenTime = (Double) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue < givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                }
            }
            else if (operator.equalsIgnoreCase("gte"))
            {
                // Same typed comparison as gt, with the bound itself included.
                if (intLongFloatValue != null)
                {
                    if (intLongFloatValue.getClass() == Integer.class)
                    {
                        Integer variableValue = (Integer) intLongFloatValue;
                        Integer givenTime = (Integer) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue >= givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Long.class)
                    {
                        Long variableValue = (Long) intLongFloatValue;
                        Long givenTime = (Long) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue >= givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Float.class)
                    {
                        Float variableValue = (Float) intLongFloatValue;
                        Float givenTime = (Float) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue >= givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Double.class)
                    {
                        Double variableValue = (Double) intLongFloatValue;
                        Double givenTime = (Double) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue >= givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                }
            }
            else if (operator.equalsIgnoreCase("lte"))
            {
                // Same typed comparison as lt, with the bound itself included.
                if (intLongFloatValue != null)
                {
                    if (intLongFloatValue.getClass() == Integer.class)
                    {
                        Integer variableValue = (Integer) intLongFloatValue;
                        Integer givenTime = (Integer) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue <= givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Long.class)
                    {
                        Long variableValue = (Long) intLongFloatValue;
                        Long givenTime = (Long) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue <= givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Float.class)
                    {
                        Float variableValue = (Float) intLongFloatValue;
                        Float givenTime = (Float) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue <= givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Double.class)
                    {
                        Double variableValue = (Double) intLongFloatValue;
                        Double givenTime = (Double) value;

                        if (operand.equalsIgnoreCase("tsd"))
                        {
                            givenTime = givenTime * 60;
                        }

                        if (variableValue <= givenTime)
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                }
            }

            else if (operator.equalsIgnoreCase("eq"))
            {
                // eq prefers stringValue and compares it ignoring case. Otherwise, it compares
                // intLongFloatValue by that value's own type, casting the rule value to match.
                // With neither present, the result stays false.
                if (stringValue != null)
                {
                    if (((String) value).equalsIgnoreCase(stringValue))
                    {
                        isEligible = true;
                    }
                    else
                    {
                        isEligible = false;
                    }
                }
                else if (intLongFloatValue != null)
                {
                    if (intLongFloatValue.getClass() == String.class)
                    {
                        if (((String) intLongFloatValue).equalsIgnoreCase((String) value))
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Integer.class)
                    {
                        if (((Integer) intLongFloatValue).intValue() == ((Integer) value).intValue())
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Long.class)
                    {
                        if (((Long) intLongFloatValue).longValue() == ((Long) value).longValue())
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Float.class)
                    {
                        if (((Float) intLongFloatValue).floatValue() == ((Float) value).floatValue())
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Double.class)
                    {
                        if (((Double) intLongFloatValue).doubleValue() == ((Double) value).doubleValue())
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                }
            }
            else if (operator.equalsIgnoreCase("ne"))
            {
                // ne mirrors eq with the comparison inverted. With no actual value, it also stays
                // false.
                if (stringValue != null)
                {
                    if (!((String) value).equalsIgnoreCase(stringValue))
                    {
                        isEligible = true;
                    }
                    else
                    {
                        isEligible = false;
                    }
                }
                else if (intLongFloatValue != null)
                {
                    if (intLongFloatValue.getClass() == String.class)
                    {
                        if (!((String) intLongFloatValue).equalsIgnoreCase((String) value))
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Long.class)
                    {
                        if (((Long) intLongFloatValue).longValue() != ((Long) value).longValue())
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Integer.class)
                    {
                        if (((Integer) intLongFloatValue).intValue() != ((Integer) value).intValue())
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Float.class)
                    {
                        if (((Float) intLongFloatValue).floatValue() != ((Float) value).floatValue())
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                    else if (intLongFloatValue.getClass() == Double.class)
                    {
                        if (((Double) intLongFloatValue).doubleValue() != ((Double) value).doubleValue())
                        {
                            isEligible = true;
                        }
                        else
                        {
                            isEligible = false;
                        }
                    }
                }
            }
            else if (operator.equalsIgnoreCase("exists"))
            {
                // exists is handled only for competingapps.apps.0. With value true, it passes as
                // soon as one listed package has a launch intent from PackageManager. With value
                // false, it passes only when none has one. An empty competing-apps text fails for
                // true and passes for false.
                if (operand.equalsIgnoreCase("competingapps.apps.0"))
                {
                    if ((boolean) value)
                    {
                        if (stringValue != null && stringValue.length() > 0)
                        {
                            JSONArray arr = new JSONArray(stringValue);

                            for (int i = 0; i < arr.length(); i++)
                            {
                                JSONObject obj = arr.getJSONObject(i);

                                // getLaunchIntentForPackage returns null for a package that is not
                                // installed or has no launcher entry, so a non-null intent counts
                                // as present.
                                Intent intent = ContextApplication.appContext.getPackageManager().getLaunchIntentForPackage(obj.getString("package"));

                                if (intent != null)
                                {
                                    return true;
                                }
                            }
                        }
                        else
                        {
                            return isEligible;
                        }
                    }
                    else
                    {
                        if (stringValue != null && stringValue.length() > 0)
                        {
                            JSONArray arr = new JSONArray(stringValue);

                            // Starts from a pass and turns to a fail at the first launchable
                            // package.
                            isEligible = true;

                            for (int i = 0; i < arr.length(); i++)
                            {
                                JSONObject obj = arr.getJSONObject(i);

                                Intent intent = ContextApplication.appContext.getPackageManager().getLaunchIntentForPackage(obj.getString("package"));

                                if (intent != null)
                                {
                                    return false;
                                }
                            }
                        }
                        else
                        {
                            isEligible = true;
                        }
                    }
                }
            }
            else if (operator.equalsIgnoreCase("in"))
            {
                // in passes when any non-empty rule value matches. For competingapps.apps.id, that
                // means an entry with that id whose package has a launch intent; otherwise, it
                // means stringValue, or a String intLongFloatValue, equal ignoring case. An empty
                // or missing value array leaves the result false.
                boolean itemMatched = false;
                JSONArray array = (JSONArray) value;

                if (array != null && array.length() > 0)
                {
                    for (int i = 0; i < array.length(); i++)
                    {
                        try
                        {
                            String valueToCompare = (String) array.get(i);

                            if (valueToCompare != null && valueToCompare.length() > 0)
                            {
                                if (operand.equalsIgnoreCase("competingapps.apps.id"))
                                {
                                    try
                                    {
                                        boolean found = false;
                                        String myPackage = "";
                                        // Each rule value re-parses the competing-apps text. A
                                        // null or invalid text throws inside this try, and that
                                        // value is skipped.
                                        JSONArray arr = new JSONArray(stringValue);

                                        for (int j = 0; j < arr.length(); j++)
                                        {
                                            JSONObject obj = arr.getJSONObject(j);
                                            String id = obj.getString("id");

                                            if (id.equalsIgnoreCase(valueToCompare))
                                            {
                                                found = true;
                                                myPackage = obj.getString("package");
                                                break;
                                            }
                                        }

                                        if (found)
                                        {
                                            if (myPackage != null && myPackage.length() > 0)
                                            {
                                                Intent intent = ContextApplication.appContext.getPackageManager().getLaunchIntentForPackage(myPackage);

                                                if (intent != null)
                                                {
                                                    itemMatched = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                else if (stringValue != null)
                                {
                                    if (valueToCompare.equalsIgnoreCase(stringValue))
                                    {
                                        itemMatched = true;
                                        break;
                                    }
                                }
                                else if (jsonArrayValue != null)
                                {
                                    for (int k = 0; k < jsonArrayValue.length(); k++)
                                    {
                                        String itemToCompare = (String) jsonArrayValue.get(k);

                                        if (valueToCompare.equalsIgnoreCase(itemToCompare))
                                        {
                                            itemMatched = true;
                                            break;
                                        }
                                    }
                                }
                                else if (intLongFloatValue != null)
                                {
                                    if (intLongFloatValue.getClass() == String.class)
                                    {
                                        String itemToCompare = (String) intLongFloatValue;

                                        if (valueToCompare.equalsIgnoreCase(itemToCompare))
                                        {
                                            itemMatched = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    // One matching rule value is enough for in.
                    if (itemMatched)
                    {
                        isEligible = true;
                    }
                    else
                    {
                        isEligible = false;
                    }
                }
            }
            else if (operator.equalsIgnoreCase("nin"))
            {
                // nin starts as matched and turns false at the first hit, using the same
                // competing-app and text lookups as in. An empty value array still gives false,
                // because isEligible is set only inside the length check.
                boolean itemMatched = true;
                JSONArray array = (JSONArray) value;

                if (array != null && array.length() > 0)
                {
                    for (int i = 0; i < array.length(); i++)
                    {
                        try
                        {
                            String valueToCompare = (String) array.get(i);

                            if (valueToCompare != null && valueToCompare.length() > 0)
                            {
                                if (operand.equalsIgnoreCase("competingapps.apps.id"))
                                {
                                    try
                                    {
                                        boolean found = false;
                                        String myPackage = "";
                                        JSONArray arr = new JSONArray(stringValue);

                                        for (int j = 0; j < arr.length(); j++)
                                        {
                                            JSONObject obj = arr.getJSONObject(j);
                                            String id = obj.getString("id");

                                            if (id.equalsIgnoreCase(valueToCompare))
                                            {
                                                found = true;
                                                myPackage = obj.getString("package");
                                                break;
                                            }
                                        }

                                        if (found)
                                        {
                                            if (myPackage != null && myPackage.length() > 0)
                                            {
                                                Intent intent = ContextApplication.appContext.getPackageManager().getLaunchIntentForPackage(myPackage);

                                                if (intent != null)
                                                {
                                                    itemMatched = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                else if (stringValue != null)
                                {
                                    if (valueToCompare.equalsIgnoreCase(stringValue))
                                    {
                                        itemMatched = false;
                                        break;
                                    }
                                }
                                else if (jsonArrayValue != null)
                                {
                                    for (int k = 0; k < jsonArrayValue.length(); k++)
                                    {
                                        String itemToCompare = (String) jsonArrayValue.get(k);

                                        if (valueToCompare.equalsIgnoreCase(itemToCompare))
                                        {
                                            itemMatched = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    if (itemMatched)
                    {
                        isEligible = true;
                    }
                    else
                    {
                        isEligible = false;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return isEligible;
    }

    /**
     * Every who condition must pass, and an empty list passes.
     */
    private boolean matchConditions(JSONArray contextArray, ContextData contextData)
    {
        boolean contextOkay = false;
        try
        {
            ArrayList<Boolean> contextIterationResults = new ArrayList<Boolean>();

            if (contextArray != null && contextArray.length() > 0 && contextData != null)
            {
                for (int i = 0; i < contextArray.length(); i++)
                {
                    try
                    {
                        JSONObject condition = contextArray.getJSONObject(i);

                        if (condition != null)
                        {
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");
                            // A condition missing operand, operator, value or category throws
                            // inside its own try and is left out of the count instead of failing.
                            Object value = condition.get("value");
                            String category = condition.getString("category");

                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0)
                            {
                                boolean result = matchCondition(contextData, operand, operator, category, value);
                                contextIterationResults.add(new Boolean(result));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if (contextIterationResults.size() > 0)
            {
                int successCount = 0;

                for (boolean match : contextIterationResults)
                {
                    if (match)
                    {
                        successCount++;
                    }
                }

                if (contextIterationResults.size() == successCount)
                {
                    contextOkay = true;
                }
            }
            else
            {
                contextOkay = true;
            }
        }
        catch (Exception e)
        {
        }
        return contextOkay;
    }

    // Returns 0 when all conditions match, -1 when some fail, -2 when an operand is not supported here
    private int evaluateWhoConditions(JSONArray contextArray, ContextData contextData)
    {
        boolean contextOkay = false;
        try
        {
            ArrayList<Boolean> contextIterationResults = new ArrayList<Boolean>();

            if (contextArray != null && contextArray.length() > 0 && contextData != null)
            {
                for (int i = 0; i < contextArray.length(); i++)
                {
                    try
                    {
                        JSONObject condition = contextArray.getJSONObject(i);

                        if (condition != null)
                        {
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");
                            Object value = condition.get("value");
                            String category = condition.getString("category");

                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0)
                            {
                                // Only these operands are evaluated here. The first other operand
                                // returns -2 at once, even if earlier conditions already failed.
                                if (operand.equalsIgnoreCase("did") ||
                                        operand.equalsIgnoreCase("d") ||
                                        operand.equalsIgnoreCase("p") ||
                                        operand.equalsIgnoreCase("pv") ||
                                        operand.equalsIgnoreCase("r") ||
                                        operand.equalsIgnoreCase("av") ||
                                        operand.equalsIgnoreCase("ap") ||
                                        operand.equalsIgnoreCase("ac"))
                                {
                                    boolean result = matchCondition(contextData, operand, operator, category, value);
                                    contextIterationResults.add(new Boolean(result));
                                }
                                else
                                {
                                    return -2;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // The same all-must-pass rule as matchConditions applies, then it is mapped to 0 or -1
            // below.
            if (contextIterationResults.size() > 0)
            {
                int successCount = 0;

                for (boolean match : contextIterationResults)
                {
                    if (match)
                    {
                        successCount++;
                    }
                }

                if (contextIterationResults.size() == successCount)
                {
                    contextOkay = true;
                }
            }
            else
            {
                contextOkay = true;
            }
        }
        catch (Exception e)
        {
        }

        if (contextOkay)
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

    public boolean hasUserConditions()
    {
        boolean hasUserConditions = false;
        try
        {
            // True only when aud.who was a non-empty array.
            if (this.userConditions != null && this.userConditions.length() > 0)
            {
                hasUserConditions = true;
            }
        }
        catch (Exception e)
        {
        }
        return hasUserConditions;
    }

    /**
     * Passes when there are no who conditions; otherwise every condition must pass through
     * matchConditions, which, unlike getUserConditionResult, accepts any operand.
     */
    public boolean matchUsers(ContextData contextData)
    {
        boolean hasUserOkay = false;
        try
        {
            if (this.userConditions != null && this.userConditions.length() > 0)
            {
                if (this.userConditions != null && this.userConditions.length() > 0)
                {
                    hasUserOkay = matchConditions(this.userConditions, contextData);
                }
            }
            else
            {
                hasUserOkay = true;
            }
        }
        catch (Exception e)
        {
        }
        return hasUserOkay;
    }

    /**
     * Returns 0 when there are no who conditions; otherwise it returns the code from
     * evaluateWhoConditions.
     */
    public int getUserConditionResult(ContextData contextData)
    {
        int userConditionsOkay = 0;
        try
        {
            if (this.userConditions != null && this.userConditions.length() > 0)
            {
                if (this.userConditions != null && this.userConditions.length() > 0)
                {
                    userConditionsOkay = evaluateWhoConditions(this.userConditions, contextData);
                }
            }
            else
            {
                userConditionsOkay = 0;
            }
        }
        catch (Exception e)
        {
        }
        return userConditionsOkay;
    }

    /**
     * Treats endDate as local wall-clock milliseconds. Both dates must be positive; otherwise the
     * rule never expires.
     */
    public boolean isExpired()
    {
        boolean isExpired = false;
        try
        {
            long endDateMillis = this.endDate;
            long startDateMillis = this.startDate;
            if (endDateMillis > 0 && startDateMillis > 0)
            {
                // The time zone offset is added to the UTC clock before comparing; for example, in
                // a zone 5.5 hours ahead, 19,800,000 ms are added.
                long millisecondsFromGreenwich = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                long newMillis = System.currentTimeMillis() + millisecondsFromGreenwich;
                if (newMillis > endDateMillis)
                {
                    isExpired = true;
                }
            }
        }
        catch (Exception e)
        {
        }
        return isExpired;
    }

    /**
     * Returns the package of the top running task's activity. Any failure, such as missing task
     * information, gives an empty string.
     */
    private String getTopAppPackage(Context context)
    {
        String currentApp = "";

        try
        {
            try
            {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(1);
                currentApp = taskInfo.get(0).topActivity.getPackageName();
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
        }

        return currentApp;
    }

    /**
     * Maps showMode to a limit: always gives -1, a number gives itself, and anything else gives 0.
     * As a side effect, the result is also stored in CampaignManager.shownCount.
     */
    public int getShowLimit()
    {
        int showLimit = 0;

        try
        {
            if (this.showMode.equalsIgnoreCase("always"))
            {
                showLimit = -1;
            }
            else
            {
                try
                {
                    showLimit = Integer.parseInt(this.showMode);
                }
                catch (Exception e)
                {
                }
            }

        }
        catch(Exception e)
        {
        }

        CampaignManager.shownCount = showLimit;
        return showLimit;
    }

    /**
     * Checks the display bounds in order: the date window, the foreground app for IN-APP, RATING
     * and SURVEY, the show limit, and then the range filter over past days. Each failing step
     * returns false at once, and the range filter decides last, overriding an earlier pass. An
     * exception, such as a non-numeric key in frequencyMap, gives false.
     */
    public boolean shouldShow(String type, Context context, int shownCount, JSONObject frequencyMap)
    {
        boolean frequencyOkay = false;

        try
        {
            long startDateMillis = this.startDate;
            long endDateMillis = this.endDate;

            // Once startDate is positive, both bounds apply, using local wall-clock time as
            // isExpired does. An unset endDate of -1 is then always exceeded, so the rule is not
            // shown.
            if (startDateMillis > 0)
            {
                long millisecondsFromGreenwich = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                long newMillis = System.currentTimeMillis() + millisecondsFromGreenwich;

                if (newMillis < startDateMillis || newMillis > endDateMillis)
                {
                    return false;
                }
            }

            // getTopAppPackage returns empty when it cannot tell which app is on top. For these
            // types, another app on top blocks the show.
            String currentApp = getTopAppPackage(context);

            if (type.equalsIgnoreCase("IN-APP") || type.equalsIgnoreCase("RATING") || type.equalsIgnoreCase("SURVEY"))
            {
                if (currentApp != null && currentApp.length() > 0)
                {
                    if (!currentApp.equalsIgnoreCase(context.getPackageName()))
                    {
                        return false;
                    }
                    else
                    {
                        frequencyOkay = true;
                    }
                }
            }

            if (this.showMode.equalsIgnoreCase("always"))
            {
                frequencyOkay = true;
            }
            else
            {
                // A showMode that is not a number leaves the limit at 0, meaning no cap. With a
                // limit of 3 and shownCount 3, the rule is not shown.
                int showLimit = 0;

                try
                {
                    showLimit = Integer.parseInt(this.showMode);
                    CampaignManager.shownCount = showLimit;
                }
                catch (Exception e)
                {
                }

                if (showLimit > 0 && shownCount >= showLimit)
                {
                    return false;
                }
            }

            // The range filter applies only when all three settings are present, rangeValue parses
            // to a non-zero number and pastDays parses. frequencyMap keys are compared with local
            // midnights, so they are read as start-of-day timestamps in milliseconds stored as
            // text, and each value holds the count for that day.
            if (this.rangeStatus != null && this.rangeStatus.length() > 0 && this.rangeValue != null && this.rangeValue.length() > 0 && this.pastDays != null && this.pastDays.length() > 0)
            {
                int range = 0;
                int pastDaysInt = -1;

                try
                {
                    range = Integer.parseInt(this.rangeValue);
                    pastDaysInt = Integer.parseInt(this.pastDays);
                }
                catch (Exception e)
                {
                }

                if (range != 0 && pastDaysInt != -1)
                {
                    if (frequencyMap != null && frequencyMap.keys() != null && frequencyMap.keys().hasNext())
                    {
                        boolean countAllDays = false;
                        Calendar calendar = null;
                        Date today = null;
                        Date pastDay = null;
                        boolean rollBack = true;

                        // pastDays 0 counts every entry in the map, whatever its day.
                        if (pastDaysInt == 0)
                        {
                            countAllDays = true;
                        }

                        if (!countAllDays)
                        {
                            calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            // pastDay is the local midnight pastDays - 1 days before today, so
                            // pastDays 3 covers today and the two days before it. pastDays 1 gives
                            // today itself, which switches off rollBack and counts only the entry
                            // for today.
                            today = calendar.getTime();
                            calendar.add(Calendar.DATE, -1 * (pastDaysInt - 1));
                            pastDay = calendar.getTime();

                            if (pastDay.getTime() == today.getTime())
                            {
                                rollBack = false;
                            }
                        }

                        int matchCount = 0;
                        Iterator<String> iterator = frequencyMap.keys();
                        while (iterator.hasNext())
                        {
                            String key = iterator.next();
                            // A non-numeric key throws here, and the outer catch makes the whole
                            // method return false.
                            long oldTimestamp = Long.parseLong(key);
                            boolean include = false;

                            if (countAllDays)
                            {
                                include = true;
                            }
                            else
                            {
                                if (oldTimestamp == today.getTime())
                                {
                                    include = true;
                                }
                                else if (rollBack == true && oldTimestamp >= pastDay.getTime())
                                {
                                    include = true;
                                }
                            }

                            if (include)
                            {
                                try
                                {
                                    // A non-integer count is skipped without failing the check.
                                    matchCount += frequencyMap.getInt(oldTimestamp + "");
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }

                        // lt passes while the total is below the range, and gt passes when it is
                        // above. For example, counts 1 and 1 under lt 3 give 2, which passes. Any
                        // other status passes.
                        if (this.rangeStatus.equalsIgnoreCase("lt"))
                        {
                            if (matchCount < range)
                            {
                                frequencyOkay = true;
                            }
                            else
                            {
                                frequencyOkay = false;
                            }
                        }
                        else if (this.rangeStatus.equalsIgnoreCase("gt"))
                        {
                            if (matchCount > range)
                            {
                                frequencyOkay = true;
                            }
                            else
                            {
                                frequencyOkay = false;
                            }
                        }
                        else
                        {
                            frequencyOkay = true;
                        }

                    }
                    else
                    {
                        // An empty frequency map passes, because there are no past displays to
                        // count.
                        frequencyOkay = true;
                    }
                }
                else
                {
                    frequencyOkay = true;
                }

            }
            else
            {
                frequencyOkay = true;
            }
        }
        catch (Exception e)
        {
        }

        return frequencyOkay;
    }
}
