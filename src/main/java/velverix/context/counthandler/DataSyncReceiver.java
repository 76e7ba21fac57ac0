package velverix.context.counthandler;

import android.content.Context;

/**
 * The combined sync with the server: a PUT of the device's user data (user info, custom
 * variables, push token) and a GET of what the server holds for the device (campaigns, at-risk
 * and funnel campaigns, inbox, settings). The requests are not written yet: for now the calls do
 * nothing.
 */
public class DataSyncReceiver {

    public static void doCombinePutRequest(Context context) {
    }

    public static void doCombineGetRequest(Context context) {
    }

    /** The GET asked for one rule: ruleAction as the campaign sync got it, forced "true" or "". */
    public static void doCombineGetRequest(Context context, String ruleId, String ruleAction, String forced) {
    }
}
