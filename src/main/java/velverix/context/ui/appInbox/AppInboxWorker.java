/*
 * Parses inbox notifications in the background, from either the JSON array given to the
 * constructor or the array saved in storage under "saveNotificationData". It sorts them into
 * static lists by their "st" value and indexes them by "nid". Because the lists, the id map and
 * the expiry time are static, every worker's getters show the result of the most recent parse by
 * any worker, so execute must finish before they return current data. parseInboxItem turns one
 * stored notification string into a FenraNexInboxMessage.
 */
package velverix.context.ui.appInbox;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.utils.Logger;
import velverix.context.utils.VelverixStorage;

public class AppInboxWorker extends AsyncTask<Void, Void, Void> {
    private Context context;
    private JSONArray jsonData;
    /**
     * Each parse overwrites these per-instance fields element by element, so afterwards each holds
     * the last non-empty value seen across the array.
     */
    private String campaignType;
    private String title;
    private String message;
    private String icon;
    private String notificationId;

    /**
     * Holds the "st" text exactly as written, for example "ALL", from the last element whose
     * status matched "all" in any case.
     */
    private static String allStatus;
    /**
     * These lists and the id map are static, so every worker shares them. Each parse clears the
     * lists before it appends the entries it reads.
     */
    private static List<String> allNotifications = new ArrayList<>();

    private static String unreadStatus;
    private static List<String> unreadNotifications = new ArrayList<>();
    /**
     * Never cleared, so ids from earlier parses stay, and a repeated "nid" is replaced by the
     * newer object.
     */
    private static Map<String,Object> notificationsById = new HashMap<>();

    /**
     * Holds the last positive "et" seen across all parses; elements with a missing or non-positive
     * value leave the previous value in place.
     */
    private static long expiryTime;


    public AppInboxWorker(Context context){
        this.context = context;

    }

    public AppInboxWorker(JSONArray notifications, Context context){
        this.context = context;
        this.jsonData = notifications;

    }

    protected Void fetchInbox(Void... params) {
        try {
            // An empty array counts as no data and falls back to storage; if the saved string is
            // missing or not a JSON array, the constructor throws, the error is logged and the
            // shared state keeps its old contents.
            if (jsonData != null && jsonData.length()> 0) {
                parseNotifications(jsonData);

            }else {
                String savedData = VelverixStorage.getString("saveNotificationData", context);

                JSONArray notifications = new JSONArray(savedData);
                parseNotifications(notifications);
            }

        } catch (Exception e) {
            Logger.error("print exception for inboxWorker doInBackground : " + e);
        }
        return null;
    }

    private void parseNotifications(JSONArray notifications){
        try {
            // Both lists are cleared before the loop, so an exception partway through leaves them
            // holding only the elements parsed before it.
            unreadNotifications.clear();
            allNotifications.clear();
            for (int i = 0; i < notifications.length(); i++) {
                // An element that is not an object makes notification null. The resulting exception is
                // caught outside the loop, so the remaining elements are not parsed.
                JSONObject notification = notifications.optJSONObject(i);
                String tempVal = notification.optString("ct","");

                if (tempVal != null && tempVal.length() > 0) {
                    campaignType = tempVal;
                }

                tempVal = notification.optString("nt","");
                if ( tempVal != null && tempVal.length() >0 ) {
                    title = tempVal;
                }

                tempVal = notification.optString("nm","");
                if (tempVal != null && tempVal.length() > 0 ) {
                    message = tempVal;
                }

                tempVal = notification.optString("ni","");
                if (tempVal != null && tempVal.length() > 0) {
                    icon = tempVal;
                }

                tempVal = notification.optString("nid","");
                if (tempVal != null && tempVal.length() > 0 ) {
                    notificationId = tempVal;
                    notificationsById.put(notificationId, notification);
                }

                tempVal = notification.optString("st","");
                if (tempVal != null && tempVal.length() > 0 ) {
                    // A status other than "unread" or "all" puts the element in neither list,
                    // though it is still indexed by id above.
                    if (tempVal.equalsIgnoreCase("unread")){
                        unreadStatus = tempVal;
                        unreadNotifications.add(notification.toString());
                    }else if (tempVal.equalsIgnoreCase("all")){
                        allStatus = tempVal;
                        allNotifications.add(notification.toString());
                    }
                }

                // optLong gives 0 when "et" is missing or not numeric, so such elements keep the
                // earlier expiry.
                long tempLong = notification.optLong("et");
                if (tempLong > 0) {
                    expiryTime = tempLong;
                }
            }

        }catch (Exception e){
            Logger.error("print exception for parseNotificationInbox : "+ e);
        }

    }

    /**
     * Returns the status string, not notifications: at most one element. For example, with
     * expiryTime one minute ahead this gives ["unread"]; with expiryTime 0 it gives [].
     */
    public List<String> getUnreadNotifications(){
        List<String> unreadNotificationByStatus = new ArrayList<>();
        if (isNotExpired(expiryTime)) {
            unreadNotificationByStatus.add(unreadStatus);
        }
        return unreadNotificationByStatus;
    }

    /**
     * Returns the shared static list itself, so the next parse clears and refills the list a
     * caller already holds.
     */
    public List<String> getUnreadNotificationList(){
        return unreadNotifications;
    }

    public List<String> getAllNotifications(){
        List<String> allNotificationByStatus = new ArrayList<>();
        if (isNotExpired(expiryTime)) {
            allNotificationByStatus.add(allStatus);
        }
        return allNotificationByStatus;
    }

    public List<String> getAllNotificationList(){
        return allNotifications;
    }

    /**
     * Returns "" for a null, empty or unknown id; otherwise returns the stored object's JSON text.
     */
    public String getNotificationJson(String id){
        if (id != null && id.length() > 0 && notificationsById.containsKey(id)){

            return notificationsById.get(id).toString();
        }
        return "";
    }

    /**
     * Missing keys give "" or 0; if jsonData does not parse, the error is logged and a message
     * with no setter called is returned.
     */
    public FenraNexInboxMessage parseInboxItem(String jsonData){
        FenraNexInboxMessage itemInfo = new FenraNexInboxMessage();
        try {
            JSONObject notification = new JSONObject(jsonData);

            itemInfo.setNotificationTitle(notification.optString("nt", ""));
            itemInfo.setNotificationMessage(notification.optString("nm", ""));
            itemInfo.setNotificationIcon(notification.optString("ni", ""));
            itemInfo.setNotificationId(notification.optString("nid", ""));
            itemInfo.setNotificationStatus(notification.optString("st",""));
            itemInfo.setNotificationCampType(notification.optString("ct", ""));
            itemInfo.setExpiryTime(notification.optLong("et", 0));
            itemInfo.setNotificationLanguage(notification.optString("ln", ""));

        }catch (Exception e){
            Logger.error("print exception for setInboxItem : "+ e);
        }

        return itemInfo;
    }

    /**
     * The comparison is strict, so a time equal to the current millisecond counts as expired.
     */
    public boolean isNotExpired(long timeInMilli){

        if (timeInMilli > System.currentTimeMillis()){

            return true;
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return fetchInbox(voids);
    }
}
