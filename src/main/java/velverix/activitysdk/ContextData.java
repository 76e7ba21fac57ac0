package velverix.activitysdk;

import app.fenranex.model.PlaceType;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to get SDK data
 */
public class ContextData {

    private long date;

    private String appId = "";
    private JSONArray interestData = new JSONArray();

    private String eventName = "";
    private String eventData = "";
    private HashMap<String, Object> variablesData = null;

    private JSONObject deviceMetricsData = null;
    private JSONObject geoMetricsData = null;
    private JSONObject profileData = null;

    private String competingApps = "";

    private String locationProvider = "";
    private String locationAddress = "";
    private String locationLabel = "";
    private String locationType = "";
    private long locationTime = 0;
    private String locationConfidence = "";

    private Location homeLocation;
    private Location officeLocation;

    private boolean networkStatus = false;
    private String networkType = "";


    /**
     * set user interests
     *
     * @param interestData : interests tags array
     */
    public void setInterestData(JSONArray interestData) {
        this.interestData = interestData;
    }

    /**
     * get user interests
     *
     * @return JSONArray interests tags array
     */
    public JSONArray getUserInterestData() {
        return this.interestData;
    }

    public void setEventData(String eventName, String eventData) {
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getEventData() {
        return this.eventData;
    }

    /**
     * set variables
     *
     * @param variablesData : variables
     */
    public void setVariablesData(Map<String, ?> variablesData) {
        // Replaces any earlier map rather than merging, and copies the entries so later changes to
        // the caller's map do not show here. A null argument throws NullPointerException from
        // entrySet().
        this.variablesData = new HashMap<>();
        for (Map.Entry<String, ?> entry : variablesData.entrySet()) {
            this.variablesData.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * get variables
     *
     * @return variables
     */
    public HashMap<String, Object> getVariablesData() {
        // Returns the internal map itself, not a copy, and null if setVariablesData was never
        // called.
        return this.variablesData;
    }

    public void setDeviceMetricsData(JSONObject deviceMetricsData) {
        this.deviceMetricsData = deviceMetricsData;
    }

    public JSONObject getDeviceMetricsData() {
        return this.deviceMetricsData;
    }

    public void setGeoMetricsData(JSONObject geoMetricsData) {
        this.geoMetricsData = geoMetricsData;
    }

    public JSONObject getGeoMetricsData() {
        return this.geoMetricsData;
    }

    /**
     * set network status of device (connected to internet or not) true : connected to net. false : not connected.
     *
     * @param networkStatus : network status
     */
    public void setNetworkStatus(boolean networkStatus) {
        this.networkStatus = networkStatus;
    }

    public boolean getNetworkStatus() {
        return this.networkStatus;
    }

    /**
     * set network type
     *
     * @param networkType : network type
     */
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    /**
     * get network type
     *
     * @return network type
     */
    public String getNetworkType() {
        return this.networkType;
    }

    public void setProfileData(JSONObject profileData) {
        this.profileData = profileData;
    }

    public JSONObject getProfileData() {
        return this.profileData;
    }

    public void setCompetingApps(String installedAppPackages) {
        this.competingApps = installedAppPackages;
    }

    public String getCompetingApps() {
        return this.competingApps;
    }


    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    public Location getHomeLocation() {
        return this.homeLocation;
    }

    public void setOfficeLocation(Location officeLocation) {
        this.officeLocation = officeLocation;
    }

    public Location getOfficeLocation() {
        return this.officeLocation;
    }


    /**
     * set provider of the user location update
     *
     * @param locationProvider : name of location provider
     */
    public void setLocationProvider(String locationProvider) {
        this.locationProvider = locationProvider;
    }

    /**
     * get location provider
     *
     * @return locationProvider : name of location provider, empty if not set
     */
    public String getLocationProvider() {
        // Null and empty both come back as "", so callers never get null from this getter.
        String locationProvider = "";
        if (null != this.locationProvider && this.locationProvider.length() > 0) {
            locationProvider = this.locationProvider;
        }
        return locationProvider;
    }

    /**
     * set location update time
     *
     * @param locationTime : update time
     */
    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    /**
     * get location update time
     *
     * @return locationTime : update time
     */
    public long getLocationTime() {
        return this.locationTime;
    }

    /**
     * set location type
     *
     * @param locationType : "home", "office", "other" or "transit"
     */
    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    /**
     * get location type
     *
     * @return place type, OTHER when unknown
     */
    public PlaceType getLocationType() {
        // Writes "" back into the field when it is null, so this getter can change state. Matching
        // ignores case, so "Office" gives OFFICE and "transit" gives TRANSPORT. Any other value,
        // including "", gives OTHER.
        if (null == this.locationType)
            this.locationType = "";
        PlaceType placeType = PlaceType.OTHER;
        if (this.locationType.equalsIgnoreCase("home"))
            placeType = PlaceType.HOME;
        else if (this.locationType.equalsIgnoreCase("office"))
            placeType = PlaceType.OFFICE;
        else if (this.locationType.equalsIgnoreCase("other"))
            placeType = PlaceType.OTHER;
        else if (this.locationType.equalsIgnoreCase("transit"))
            placeType = PlaceType.TRANSPORT;
        return placeType;
    }

    public void setLocationConfidence(String locationConfidence) {
        this.locationConfidence = locationConfidence;
    }

    public float getLocationConfidence() {
        float locationConfidence = 0;
        // Null, empty or unparsable text such as "high" yields 0, so 0 cannot be told apart from a
        // missing value. For example, "0.75" yields 0.75f.
        if (null != this.locationConfidence && this.locationConfidence.length() > 0) {
            try {
                locationConfidence = Float.parseFloat(this.locationConfidence);
            } catch (Exception e) {
            }
        }
        return locationConfidence;
    }

    public void setDate(long currentTimeStamp) {
        this.date = currentTimeStamp;
    }

    public long getDate() {
        return this.date;
    }


}
