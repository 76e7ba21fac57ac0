/*
 * Stand-in for Branch's attribution client (the real one asks Branch's servers which link opened
 * the app): answers from the link the activity was opened with.
 * initSession calls the listener back on the main thread (posted, as the real answer comes later)
 * with a JSONObject:
 * - opened with a data Uri: "+clicked_branch_link": true, "~referring_link": the Uri, and each
 *   query parameter of the Uri as a key with its (decoded) value;
 * - no data Uri: "+clicked_branch_link": false.
 * The key passed to getInstance is not used.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static synchronized Branch getInstance(Context context, String branchKey) {
        return getAutoInstance(context);
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params;
        BranchError error = null;
        try {
            params = referringParams(data);
        } catch (JSONException | RuntimeException e) {
            params = new JSONObject();
            error = new BranchError("Trouble reading the link: " + e.getMessage());
        }
        if (callback != null) {
            final JSONObject answer = params;
            final BranchError answerError = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(answer, answerError));
        }
        return true;
    }

    private static JSONObject referringParams(Uri link) throws JSONException {
        JSONObject params = new JSONObject();
        if (link == null) {
            params.put("+clicked_branch_link", false);
            return params;
        }
        if (link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                String value = link.getQueryParameter(name);
                params.put(name, value != null ? value : "");
            }
        }
        params.put("+clicked_branch_link", true);
        params.put("~referring_link", link.toString());
        return params;
    }
}
