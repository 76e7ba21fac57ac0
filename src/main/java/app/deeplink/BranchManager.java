/*
 * Connects the Branch deep-link library to the analytics SDK. It detects whether Branch is on the
 * classpath, starts it, and at session start saves the referring link data as a custom variable.
 * Both init paths read the tracking key from the app's manifest meta-data through getTrackingKey,
 * and every failure is swallowed.
 */
package app.deeplink;

import app.device.DeviceUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;

public class BranchManager {

    /**
     * Looks the class up by name, so a missing library raises ClassNotFoundException, which is
     * caught and gives false.
     */
    public static boolean isBranchPresent() {
        boolean present = false;
        try {
            present = Class.forName("io.branch.referral.Branch").getSimpleName()
                    .equalsIgnoreCase("Branch");
        } catch (Exception e) {
        }
        return present;
    }

    /**
     * Starts Branch's automatic instance only when a key exists. Unlike initSession, an empty key
     * still passes here, and the key value itself is not handed to Branch.
     */
    public static void initBranch(Application context) {
        try {
            String key = getTrackingKey(context.getApplicationContext());
            if (key != null) {
                Branch.getAutoInstance(context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the com.velverix.analytics.trackingKey meta-data entry. The result is null when the
     * entry is absent, or when the app info or its meta-data is missing, since any such failure
     * lands in the catch.
     */
    private static String getTrackingKey(Context context) {
        String key = null;
        try {
            ApplicationInfo ai = DeviceUtils.getAppInfo(context);
            key = ai.metaData.getString("com.velverix.analytics.trackingKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    public static void initSession(final Activity activity) {
        try {
            String key = getTrackingKey(activity.getApplicationContext());
            // Requires a non-empty key, which is passed to Branch.getInstance together with the
            // application context.
            if (key != null && key.length() > 0) {
                final Branch branch = Branch.getInstance(
                        activity.getApplicationContext(), key);

                branch.initSession(new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams,
                                               BranchError error) {
                        // Stores nothing unless there is no error, the parameters are non-empty,
                        // and +clicked_branch_link is true. In that case the whole parameter JSON
                        // is saved as the Attribution_Branch custom variable.
                        if (error == null && referringParams != null
                                && referringParams.length() > 0) {
                            try {
                                if (referringParams
                                        .optBoolean("+clicked_branch_link")) {
                                    ContextSdk.setCustomVariable(
                                            "Attribution_Branch",
                                            referringParams.toString(),
                                            activity.getApplicationContext());
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }, activity.getIntent().getData(), activity);
            }
        } catch (Exception e) {
        }
    }
}
