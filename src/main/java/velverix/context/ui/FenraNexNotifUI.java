/*
 * A short-lived activity with no layout that reads campaign extras from its launch intent and
 * tracks received and viewed events for a campaign id. It then repacks the values under short keys
 * into a new intent for PushNotificationHandler. It always finishes inside onCreate, so the user
 * never sees a screen.
 */
package velverix.context.ui;

import app.fenranex.model.CampaignType;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLEncoder;

import velverix.analytics.handler.EventTracker;
import velverix.ruleengine.pushmanager.PushNotificationHandler;

public class FenraNexNotifUI extends Activity {
    /**
     * Only four string extras are copied and other keys are ignored; a null bundle does nothing.
     */
    private void processExtras(Bundle extras) {
        String et = "", eurl = "", cdata = "", camp_id = "";

        if (extras != null) {
            try {
                // Bundle.getString returns null when a key holds a non-string value, which is why
                // every value is checked for null below.
                for (String key : extras.keySet()) {
                    switch (key) {
                        case "eurl":
                            eurl = extras.getString(key);
                            break;
                        case "et":
                            et = extras.getString(key);
                            break;
                        case "cdata":
                            cdata = extras.getString(key);
                            break;
                        case "camp_id":
                            camp_id = extras.getString(key);
                            break;
                    }
                }
            } catch (Exception err) {

            }

            try{
                if(camp_id!=null && camp_id.length()>0){
                    // Received and viewed events are tracked only for a non-empty campaign id,
                    // each when its extra is true (FCM data come as the string "true"); a missing
                    // extra reads as false.
                    boolean showCmpTracker = "true".equalsIgnoreCase(String.valueOf(extras.get("rec")));
                    if(showCmpTracker){
                        EventTracker.trackAsyncWithContext(CampaignType.CmpTypeReceived.getEventName(), camp_id, null, getApplicationContext());
                    }

                    showCmpTracker = "true".equalsIgnoreCase(String.valueOf(extras.get("view")));
                    if(showCmpTracker){
                        EventTracker.trackAsyncWithContext(CampaignType.CmpTypeViewed.getEventName(), camp_id, null, getApplicationContext());
                    }
                }
            }catch (Exception err){}

            try {
                // The handler is called only if at least one of the four values is non-empty; if
                // all are empty or null, nothing is forwarded.
                if ((et != null && et.length() > 0) || (eurl != null && eurl.length() > 0) || (cdata != null && cdata.length() > 0) || (camp_id != null && camp_id.length() > 0)) {
                    Bundle extra = new Bundle();

                    extra.putString("f", "c");
                    // "r" is set to "exturl" only for a non-empty URL and to an empty string
                    // otherwise, while "u" is still added for an empty, non-null URL.
                    extra.putString("r", eurl != null && eurl.length() >0 ?"exturl":"");
                    // URL and custom data are URL-encoded as UTF-8; a null eurl is left out.
                    if(eurl!=null){
                        extra.putString("u", URLEncoder.encode(eurl, "UTF-8"));
                    }

                    if(cdata!=null && cdata.length()>0){
                        extra.putString("ex", URLEncoder.encode(cdata, "UTF-8"));
                    }
                    if(camp_id!=null && camp_id.length()>0){
                        extra.putString("i", camp_id);
                    }
                    if (et != null && et.length() > 0) {
                        extra.putString("x", et);
                    }
                    // "n" carries PushNotificationHelper.notificationId plus one, read at this
                    // moment.
                    extra.putInt("n", PushNotificationHelper.notificationId + 1);

                    // The new intent has no action or component, so its extras carry everything
                    // the handler gets.
                    Intent handlerIntent = new Intent();
                    handlerIntent.putExtras(extra);

                    PushNotificationHandler pushNotificationHandler = new PushNotificationHandler();
                    pushNotificationHandler.handleIntent(getApplicationContext(), handlerIntent);
                }
            } catch (Exception err) {
                // Only this block prints its stack trace, while the other catches stay silent.
                err.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            if (intent != null) {
                processExtras(intent.getExtras());
            }
        } catch (Exception err) {

        }

        // finish runs even when processing fails, so the activity never stays open.
        finish();
    }
}
