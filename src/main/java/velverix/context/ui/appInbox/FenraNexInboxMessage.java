/*
 * Holds one inbox message (title, body, id, icon, campaign type, expiry time, status, language and
 * a JSON object of custom data) and lets Android pass it between components as a Parcelable.
 * writeToParcel and the parcel constructor move the fields in one fixed order. Custom data travels
 * as a JSON string and is parsed again on read. getCustomData flattens that JSON into a map of
 * string values for callers.
 */
package velverix.context.ui.appInbox;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FenraNexInboxMessage implements Parcelable {

    private String title = null;
    private String body = null;
    private String id = null;
    private String icon = null;
    private String campType = null;
    private long expiryTime = 0L;
    private String status = null;
    private String language = null;
    /**
     * May be null; getCustomData then returns an empty map and writeToParcel writes a null string.
     */
    private JSONObject customData;

    /**
     * Android uses this to rebuild messages from a parcel, through the protected parcel
     * constructor, and to size arrays of them.
     */
    public static final Creator<FenraNexInboxMessage> CREATOR = new Creator<FenraNexInboxMessage>() {
        public FenraNexInboxMessage createFromParcel(Parcel parcel) {
            return new FenraNexInboxMessage(parcel);
        }

        public FenraNexInboxMessage[] newArray(int size) {
            return new FenraNexInboxMessage[size];
        }
    };

    /**
     * Leaves every field null or zero; InboxWorker.parseInboxItem starts from this and fills the
     * fields through the setters.
     */
    public FenraNexInboxMessage() {
        this(null, null, null, null, null, 0L,null, null, null);
    }

    public FenraNexInboxMessage(String title, String body, String id,
                              String icon, String campType, long expiryTime, String status, String language, JSONObject data) {
        this.title = title;
        this.body = body;
        this.id = id;
        this.icon = icon;
        this.campType = campType;
        this.expiryTime = expiryTime;
        this.status = status;
        this.language = language;
        this.customData = data;
    }

    private JSONObject getCustomDataJson() {
        return customData;
    }

    /**
     * Builds a new map on each call. Every value comes from optString, so non-string values arrive
     * as text: custom data {"a":1,"b":{"c":2}} yields a -> "1" and b -> "{\"c\":2}". Null or empty
     * custom data yields an empty map.
     */
    public Map<String, Object> getCustomData() {
        Map<String, Object> result  = new HashMap();
        JSONObject jsonObject = this.getCustomDataJson();
        if (jsonObject != null && jsonObject.length() > 0) {
            Iterator keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                Object value = this.getCustomValue(key);
                result.put(key, value);
            }
        }
        return result;
    }
    /**
     * Returns null for a null or empty key, or for a key the JSON lacks; getCustomData only passes
     * keys taken from the JSON itself.
     */
    private Object getCustomValue(String key) {
        Object value = null;
        JSONObject jsonObject = this.getCustomDataJson();
        if (key != null && key.length() > 0) {
            if(jsonObject.has(key)){
                value = jsonObject.optString(key, "");
            }
        }
        return value;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public String getMessageLanguage() { return language; }
    public void setMessageLanguage( String language ) { this.language = language; }

    public long getMessageExpiryTime() { return expiryTime; }
    /**
     * Protected, so only this package and subclasses set the expiry; InboxWorker does so while
     * parsing.
     */
    protected void setMessageExpiryTime( long expiryTime ) { this.expiryTime = expiryTime; }

    public String getMessageStatus() { return status; }
    public void setMessageStatus( String status ) { this.status = status; }

    public void setMessageTitle( String title ) { this.title = title; }
    public void setMessageBody( String body ) { this.body = body; }
    public void setMessageId( String id ) { this.id = id; }
    public void setMessageIcon( String icon ) { this.icon = icon; }
    public void setMessageCampType( String campType ) { this.campType = campType; }


    public String getMessageTitle() { return title; }
    public String getMessageBody() { return body; }
    public String getMessageId() { return id; }
    public String getMessageIcon() { return icon; }
    public String getMessageCampType() { return campType; }


    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the parcel constructor, so adding a field
     * means changing both.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.body);
        parcel.writeString(this.id);
        parcel.writeString(this.icon);
        parcel.writeString(this.campType);
        parcel.writeLong(this.expiryTime);
        parcel.writeString(this.status);
        parcel.writeString(this.language);
        parcel.writeString(this.customData != null ? this.customData.toString() : null);
    }

    protected FenraNexInboxMessage(Parcel parcel) {
        this.title = parcel.readString();
        this.body = parcel.readString();
        this.id = parcel.readString();
        this.icon = parcel.readString();
        this.campType = parcel.readString();
        this.expiryTime = parcel.readLong();
        this.status = parcel.readString();
        this.language = parcel.readString();
        // A string that fails to parse leaves customData null, because the exception is dropped.
        String data = parcel.readString();
        try {
            this.customData = data != null ? new JSONObject(data) : null;
        } catch (Exception e) {
        }
    }
}
