/*
 * Groups the SDK's fixed value sets as nested enums. All but PushChannel pair each constant with a
 * label or numeric code, which callers read through toString, getValue or getCode rather than
 * name() or ordinal(). Most enums sit inside static final holder classes, so a reference reads
 * SdkEnums.Holder.Enum.CONSTANT. Each constant's data is set once, when the enum class loads.
 */
package velverix.util.settings;

public class SdkEnums {

    public static final class InboxFilters {
        public enum InboxStatus {
            /**
             * Codes start at 1 rather than 0, so getValue is one more than ordinal():
             * READ.getValue() is 3 while READ.ordinal() is 2.
             */
            ALL(1),
            UNREAD(2),
            READ(3),
            VIEWED(4),
            DELETED(5);

            int value;

            InboxStatus(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    /**
     * Carries no label or code, so name() is its only string form, and that form keeps the mixed
     * case shown.
     */
    public enum PushChannel {
        None,
        All,
        FCM
    }

    public static final class LocationTypes {
        public enum PlaceType {
            HOME("home"),
            OFFICE("office"),
            /**
             * TRANSPORT's label is "transit", not its own name, so toString() and name() give
             * different words for it.
             */
            TRANSPORT("transit"),
            OTHER("other");

            private final String label;

            PlaceType(String s) {
                label = s;
            }

            /**
             * Returns the lowercase label, so concatenation yields "home" where name() gives
             * "HOME"; valueOf still needs the constant name, not this label.
             */
            @Override
            public String toString() {
                return label;
            }
        }
    }

    public static final class TriggerType {
        public enum ApiEventType {
            GENDER("gender"),
            HEIGHT("height"),
            WEIGHT("weight"),
            INTEREST("interest"),
            ACTIVITY("activity"),
            LOCATION("location"),
            TIME("time"),
            STEPCOUNT("stepcount"),
            EVENTS("events"),
            VARIABLES("variables");

            private final String label;

            ApiEventType(String s) {
                label = s;
            }

            @Override
            public String toString() {
                return label;
            }
        }
    }

    public static final class CampaignEvents {
        public enum CampaignEventType {
            /**
             * Codes are grouped by kind: lifecycle events run from 100 to 400 in steps of 100,
             * rating and survey use 1000 and 1001, and push buttons use 2001 to 2003, ending in
             * the button number. The tracking name is "Campaign_" plus the label with its first
             * letter raised, so "received" becomes "Campaign_Received".
             */
            CmpTypeReceived("received", 100, "Campaign_Received"),
            CmpTypeViewed("viewed", 200, "Campaign_Viewed"),
            CmpTypeClicked("clicked", 300, "Campaign_Clicked"),
            CmpTypeDeleted("deleted", 400, "Campaign_Deleted"),
            CmpTypeRating("rating", 1000, "Campaign_Rating"),
            CmpTypeSurvey("survey", 1001, "Campaign_Survey"),
            CmpPushTypeBtn1("PushBtn1", 2001, "Campaign_PushBtn1"),
            CmpPushTypeBtn2("PushBtn2", 2002, "Campaign_PushBtn2"),
            CmpPushTypeBtn3("PushBtn3", 2003, "Campaign_PushBtn3");

            private final String label;
            private final int code;
            private final String trackingName;

            CampaignEventType(String s, int i, String track) {
                label = s;
                code = i;
                trackingName = track;
            }

            @Override
            public String toString() {
                return label;
            }

            public int getCode() {
                return code;
            }

            public String getTrackingName() {
                return trackingName;
            }
        }
    }

    public static final class NetworkStatus {
        public enum NetworkType {

            NO_NETWORK(0),
            WIFI_NETWORK(1),
            TWOG_NETWORK(2),
            THREEG_NETWORK1(3),
            FOURG_NETWORK1(4);

            private final int value;

            NetworkType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /**
             * Switches on the stored value rather than the constant. For example, THREEG_NETWORK1
             * holds 3 and yields "3G". The five values cover 0 to 4, so no constant here reaches
             * the "Unknown" branch.
             */
            public String getDescription() {
                String networkType = "";
                switch (value) {
                    case 0:
                        networkType = "No Network";
                        break;
                    case 1:
                        networkType = "WIFI";
                        break;
                    case 2:
                        networkType = "2G";
                        break;
                    case 3:
                        networkType = "3G";
                        break;
                    case 4:
                        networkType = "4G";
                        break;
                    default:
                        networkType = "Unknown";
                        break;
                }
                return networkType;
            }
        }
    }

    public static final class ApiTypes {
        public enum ApiType {
            /**
             * Zero marks the "no type" case, as NO_NETWORK and NO_UrlType do in their enums.
             */
            NO_APIType(0),
            CMP_REPORTAPI(1),
            FRST_INITIALIZE_API(2);

            private final int value;

            ApiType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    public static final class UrlTypes {
        public enum UrlType {
            /**
             * Codes 1 and 2 stand for GET and POST, with 0 for no URL type.
             */
            NO_UrlType(0),
            GET_UrlType(1),
            POST_UrlType(2);

            private final int value;

            UrlType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}
