/*
 * Keeps the device registered for Firebase push and remembers the last token together with the app
 * version it was saved under. registerFor checks that the Firebase instance ID class loads.
 * startRegistration checks Play services and starts a RegisterTask, which fetches the token,
 * subscribes topics and saves the token through Prefs, either always or only when it differs from
 * the stored one. A failed task schedules a fresh one after five minutes, and a successful one
 * triggers CombinedSync.doCombinePutRequest. The single shared instance keeps the context from the
 * latest getInstance call.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import velverix.context.counthandler.CombinedSync;
import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;
import velverix.util.settings.SdkEnums.PushChannel;

public class PushRegistrar {

    private Context context = null;
    public static boolean enabled = false;
    private static PushRegistrar instance = null;

    /**
     * Process-wide flag that allows the Play services error broadcast to be sent only once.
     */
    public static boolean errorEventSent = false;

    private PushRegistrar() {
    }

    /**
     * Creates the instance on first use and replaces its context on each call, so later tasks use
     * the most recently passed context.
     */
    public static PushRegistrar getInstance(Context context) {

        if (instance == null) {
            instance = new PushRegistrar();
        }
        instance.context = context;
        return instance;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void registerFor(PushChannel registrationType, boolean forceRegistration) {

        // Only All and FCM start a registration, and any other channel does nothing. The catch
        // turns a missing Firebase class into a silent no-op.
        if (registrationType == PushChannel.All || registrationType == PushChannel.FCM ) {
            try {
                // the lookup throws when Firebase is not available
                if (Class.forName("com.google.firebase.iid.FirebaseInstanceId").getSimpleName().equals("FirebaseInstanceId")) {
                    this.startRegistration(PushChannel.FCM, forceRegistration);
                }
            } catch (Exception t) {

            }
        }
    }

    public void unregister(PushChannel registrationType) {
    }


    /**
     * Nothing happens when Play services are unavailable. With no valid stored token, or when
     * forced, the task saves whatever token it gets; otherwise it runs with checkStored set. From
     * API 11 on, tasks run on the shared thread pool instead of the serial default executor.
     */
    private void startRegistration(PushChannel registrationType, boolean forceRegistration) {
        try {
            if (checkPlayServices(this.context) == true) {
                if (loadRegistration(registrationType, this.context).isEmpty() == true || forceRegistration == true) {
                    try {
                        RegisterTask task = new RegisterTask(registrationType);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    } catch (Exception ex) {

                    }
                } else {
                    // Already registered
                    try {
                        RegisterTask task = new RegisterTask(registrationType, true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Registers one channel in the background; checkStored makes it compare with the stored token
     * before saving instead of always saving.
     */
    class RegisterTask extends AsyncTask<String, String, String> {
        private PushChannel registrationType = PushChannel.None;
        private boolean checkStored = false;

        public RegisterTask(PushChannel registrationType) {
            this.registrationType = registrationType;
        }

        public RegisterTask(PushChannel registrationType, boolean checkAlreadyExist) {
            this.registrationType = registrationType;
            this.checkStored = checkAlreadyExist;
        }

        @Override
        protected String doInBackground(String... sParams) {
            return this.registerInBackground(sParams);
        }

        @Override
        protected void onPostExecute(String error) {
            this.onRegistrationResult(error);
        }

        /**
         * Returns "Device registered" unless an exception occurs, in which case the message starts
         * with "Register Error :", which onRegistrationResult looks for. Channels other than FCM
         * do no work and still report success.
         */
        protected String registerInBackground(String... params) {
            String msg = "";

            try {
                msg = "Device registered";
                if (this.registrationType == PushChannel.FCM) {
                    try {
                        FcmTokenHelper.register(context);

                        // register only starts an asynchronous request, so this wait gives the
                        // listener time to fill FcmTokenHelper.token. If the token is still null
                        // or empty afterwards, nothing is saved and the result still reads as
                        // success.
                        Thread.sleep(1000); // 1 second

                        FcmTokenHelper.subscribeTopics(context);  //subscribe the topics

                        if (FcmTokenHelper.token != null && !FcmTokenHelper.token.isEmpty()) {
                            if (this.checkStored == true) {
                                String checkRegId = loadRegistration(PushChannel.FCM, context);
                                // The comparison ignores case. loadRegistration returns empty when
                                // the app version changed, so after an upgrade the token is always
                                // saved again.
                                if (FcmTokenHelper.token.equalsIgnoreCase(checkRegId) == false) {
                                    saveRegistration(PushChannel.FCM, context, FcmTokenHelper.token);
                                }
                            } else {
                                saveRegistration(PushChannel.FCM, context, FcmTokenHelper.token);
                            }
                        }
                    } catch (Exception ex) {
                        msg = "Register Error :" + ex.getMessage();
                    }
                }
            } catch (Exception ex) {
                msg = "Register Error :" + ex.getMessage();
            }
            return msg;
        }

        protected void onRegistrationResult(String result) {
            try {
                // An error result schedules a fresh task after 300000 ms, with checkStored false
                // and a new Timer each time, so every failure schedules another attempt. A success
                // runs the combined sync request.
                if (result.contains("Error :")) {
                    Timer timer = new Timer();
                    timer.schedule (new TimerTask() {
                        @Override
                        public void run() {
                            RegisterTask task = new RegisterTask(registrationType);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                        }
                    },300000);  //5 min
                } else {
                    CombinedSync.doCombinePutRequest(context);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Gets the version code from the package manager, or 0 if the package is not found; it is
     * stored with the token to tell whether the token predates the current version.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    /**
     * Stores the FCM token and the current version code. The context parameter is used only for
     * the version code, and the Prefs writes use the instance's context.
     */
    private void saveRegistration(PushChannel registrationType, Context context, String regId) {
        try {
            int appVersion = PushRegistrar.getAppVersionCode(context);

            if (registrationType == PushChannel.FCM) {
                Prefs.putString("lastFCMRegisterId", regId, this.context);
            }

            Prefs.putInt("lastPushAppVersion", appVersion, this.context);

        } catch (Exception ex) {

        }
    }

    /**
     * Returns the stored FCM token only when one exists and was saved under the current version
     * code. Otherwise it returns empty, which startRegistration treats as not yet registered.
     */
    private String loadRegistration(PushChannel registrationType, Context context) {
        String regId = "";
        try {

            if (registrationType == PushChannel.FCM) {
                regId = Prefs.getString("lastFCMRegisterId", this.context);
            }

            if (regId.isEmpty() == true) {
                return "";
            }
            // Checking for app version.
            int registeredVersion = Prefs.getInt("lastPushAppVersion", this.context);
            int currentVersion = getAppVersionCode(context);
            if (registeredVersion != currentVersion) {
                return "";
            }
        } catch (Exception ex) {

        }
        return regId;
    }

    /**
     * Returns true on SUCCESS, and also when the check itself throws; any other code returns
     * false. For the four user-resolvable codes listed below, one broadcast per process carries
     * EventType PlayService and a matching EventVal, for example EnableRequired for
     * SERVICE_DISABLED.
     */
    private boolean checkPlayServices(Context context) {
        try {

            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int errorCode = googleAPI.isGooglePlayServicesAvailable(context);

            if (errorCode == ConnectionResult.SUCCESS) {
                return true;
            } else {
                ContextHelper.logInfo("PlayService error : " + errorCode + " , " + googleAPI.isUserResolvableError(errorCode));

                if (googleAPI.isUserResolvableError(errorCode)) {
                    boolean errorEvent = false;
                    String errorMessage = "";
                    if (errorCode == ConnectionResult.SERVICE_MISSING) {
                        errorEvent = true;
                        errorMessage = "InstallRequired";
                    } else if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        errorEvent = true;
                        errorMessage = "UpdateRequired";
                    } else if (errorCode == ConnectionResult.SERVICE_DISABLED) {
                        errorEvent = true;
                        errorMessage = "EnableRequired";
                    } else if (errorCode == ConnectionResult.SERVICE_INVALID) {
                        errorEvent = true;
                        errorMessage = "ReInstallRequired";
                    }

                    if(errorEvent == true){
                        if (errorEventSent == false) {  // throw intent only once
                            errorEventSent = true;
                            Intent errorEventIntent = new Intent();
                            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach
                            // receivers in apps that are in the stopped state.
                            errorEventIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            errorEventIntent.setAction("com.velverix.ErrorEvent");
                            errorEventIntent.putExtra("EventType", "PlayService");
                            errorEventIntent.putExtra("EventVal", errorMessage);
                            context.sendBroadcast(errorEventIntent);
                        }
                        errorEventSent = true;
                        return false;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * Reports the raw availability code, its text from getErrorString and whether the user can
     * resolve it, for example err 0 and res false when services are available. Returns null if the
     * lookup throws.
     */
    public static JSONObject getPlayServicesStatus(Context context) {
        try {
            JSONObject result = new JSONObject();
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int errorCode = googleAPI.isGooglePlayServicesAvailable(context);
            result.put("err", errorCode);
            result.put("str", googleAPI.getErrorString(errorCode));
            result.put("res", googleAPI.isUserResolvableError(errorCode));
            return result;
        } catch (Exception ex) {

        }
        return null;
    }
}
