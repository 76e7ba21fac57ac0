/*
 * Parses a JSON array of inbox messages on an AsyncTask background thread, using either the array
 * handed in or the one saved in prefs under "saveMessageData". Each message's JSON text goes into
 * a static list chosen by its "st" status, and the message object is cached under its "nid" id.
 * The lists and the cache are static, so every instance's getters see the last parse; the getters
 * copy under the class lock that parseMessages also holds. The two-argument constructor starts a
 * parse at once, while the one-argument one gives an instance for reading results.
 */
package velverix.context.ui.appInbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;

public class InboxWorker extends AsyncTask<Void, Void, Void> {

    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Each list holds the message JSON strings for one status; parseMessages empties and refills
     * all four.
     */
    private static List<String> unreadList = new ArrayList<>();
    private static List<String> readList = new ArrayList<>();
    private static List<String> viewedList = new ArrayList<>();
    private static List<String> deletedList = new ArrayList<>();
    private JSONArray inboxJson;

    /**
     * Maps "nid" to the parsed JSONObject. parseMessages adds or replaces entries but never
     * removes them, so ids from earlier arrays stay readable.
     */
    private static Map<String, Object> messageCache = new HashMap<>();

    public InboxWorker(Context context) {
        this.context = context;
    }

    /**
     * This object is not executed itself: startWorker builds a new instance, copies inboxJson onto
     * it and runs that one.
     */
    public InboxWorker(JSONArray inboxJson, Context context) {
        this.context = context;
        this.inboxJson = inboxJson;
        this.startWorker(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return process(voids);
    }

    /**
     * A non-empty array passed in wins; otherwise the prefs copy is parsed. With neither, nothing
     * is parsed and the lists keep their last contents. Any failure, such as bad JSON in prefs, is
     * only logged.
     */
    protected Void process(Void... voids) {

        try {

            if (inboxJson != null && inboxJson.length() > 0) {
                parseMessages(inboxJson);
            } else {
                // fall back to the inbox saved in prefs

                String inboxStr = Prefs.getString("saveMessageData", context);
                if (inboxStr != null && inboxStr.length() > 0) {
                    JSONArray jsonArray = new JSONArray(inboxStr);
                    parseMessages(jsonArray);
                }
            }
        } catch (Exception e) {
            ContextHelper.logInfo("print exception for inboxWorker doInBackground : " + e);
        }
        return null;
    }

    private static void clearList(List<String> list) {
        if (list != null && list.size() > 0) {
            list.clear();
        }
    }

    // Holds the class lock, as the readers below do, so they never see a parse half done.
    private static synchronized void parseMessages(JSONArray inboxArray) {
        try {
            // each parse replaces the lists of the last one
            clearList(readList);
            clearList(unreadList);
            clearList(viewedList);
            clearList(deletedList);

            // For example {"nid":"7","st":"READ"} is cached under "7" and its text is added to
            // readList. A status outside the four is cached but listed nowhere, and a message with
            // an empty "nid" is listed but not cached.
            for (int i = 0; i < inboxArray.length(); i++) {
                // For an element that is not an object, optJSONObject returns null. The exception
                // that follows ends the loop through the outer catch, keeping only the messages
                // before it.
                JSONObject message = inboxArray.optJSONObject(i);
                String id = message.optString("nid", "");
                if (id != null && id.length() > 0) {
                    messageCache.put(id, message);
                }

                String status = message.optString("st", "");
                if (status != null && status.length() > 0) {
                    if (status.equalsIgnoreCase("unread")) {
                        unreadList.add(message.toString());
                    }

                    if (status.equalsIgnoreCase("read")) {
                        readList.add(message.toString());
                    }
                    if (status.equalsIgnoreCase("viewed")) {
                        viewedList.add(message.toString());
                    }

                    if (status.equalsIgnoreCase("deleted")) {
                        deletedList.add(message.toString());
                    }
                }

            }

        } catch (Exception e) {
            ContextHelper.logInfo("print exception for parseMessageInbox : " + e);
        }
    }

    public List<String> getViewedMessages() {
        synchronized (InboxWorker.class) {
            return new ArrayList<>(viewedList);
        }
    }

    public List<String> getDeletedMessages() {
        synchronized (InboxWorker.class) {
            return new ArrayList<>(deletedList);
        }
    }

    public List<String> getUnreadMessages() {
        synchronized (InboxWorker.class) {
            return new ArrayList<>(unreadList);
        }
    }

    /**
     * The result is ordered by status group (read, then unread, viewed and deleted), not by the
     * order of the parsed array.
     */
    public List<String> getAllMessages() {
        List<String> messages = new ArrayList<>();
        synchronized (InboxWorker.class) {
            messages.addAll(readList);
            messages.addAll(unreadList);
            messages.addAll(viewedList);
            messages.addAll(deletedList);
        }
        return messages;
    }

    public List<String> getReadMessages() {
        synchronized (InboxWorker.class) {
            return new ArrayList<>(readList);
        }
    }

    /**
     * Returns the empty string for a null, empty or unknown id.
     */
    public String getMessageJson(String id) {
        synchronized (InboxWorker.class) {
            if (id != null && id.length() > 0 && messageCache.containsKey(id)) {
                return messageCache.get(id).toString();
            }
        }
        return "";
    }

    /**
     * Maps the short keys nt, nm, ni, nid, st, ct, et, ln and cdata onto the message; absent keys
     * become "", 0 or null custom data. If stringJson does not parse, the error is logged and an
     * item with all fields null is returned.
     */
    public FenraNexInboxMessage parseInboxItem(String stringJson) {
        FenraNexInboxMessage item = new FenraNexInboxMessage();

        try {

            JSONObject jsonObject = new JSONObject(stringJson);
            item.setMessageTitle(jsonObject.optString("nt", ""));
            item.setMessageBody(jsonObject.optString("nm", ""));
            item.setMessageIcon(jsonObject.optString("ni", ""));
            item.setMessageId(jsonObject.optString("nid", ""));
            item.setMessageStatus(jsonObject.optString("st", ""));
            item.setMessageCampType(jsonObject.optString("ct", ""));
            item.setMessageExpiryTime(jsonObject.optLong("et", 0));
            item.setMessageLanguage(jsonObject.optString("ln", ""));
            item.setCustomData(jsonObject.optJSONObject("cdata"));

        } catch (Exception e) {
            ContextHelper.logInfo("print exception for setInboxItem : " + e);
        }
        return item;
    }

    /**
     * Returns false only when time lies ahead of now. With now at 1000 seconds, a time of 1500
     * gives false, and 500 or 1000 give true.
     */
    public boolean isValidTime(long time) {
        boolean check = true;
        try {
            // time is in seconds
            if (System.currentTimeMillis() / 1000 < time) {
                check = false;
            }

        } catch (Exception ex) {
        }
        System.out.println("notification : test : " + check);
        return check;
    }

    private void startWorker(Context context) {
        InboxWorker worker = new InboxWorker(context);
        worker.inboxJson = inboxJson;
        try {

            // From API 11 the thread pool executor is used, so this parse can run alongside other
            // AsyncTasks instead of waiting in the serial queue.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                worker.executeOnExecutor(InboxWorker.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                worker.execute(new Void[0]);
            }

        } catch (Exception e) {
            System.out.println("Exception arise in invokeInboxWorker : " + e);
        }
    }

}
