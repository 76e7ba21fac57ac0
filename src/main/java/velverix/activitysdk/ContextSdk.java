/*
 * Exposes the SDK's static and instance entry points and routes each call into shared preferences,
 * the campaign database or background work. Identity values are read from and written to
 * preferences. These include the device id, the app, api and app-id keys, the cached user and
 * custom variables, and each write is followed by a combined sync request and a variables trigger.
 * Events, including screen start and end pairs and inbox status changes, are sanitized and passed
 * through chained AsyncTasks to the session tracker or the analytics manager. Inbox queries parse
 * stored messages and drop expired ones. Touch, swipe and screen payloads become screen events,
 * and an exclusion list from manifest meta-data is matched against the weakly held current
 * activity.
 */
package velverix.activitysdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.annotation.Nullable;

import app.campaign.UsageRecord;
import app.campaign.UserDataStore;
import app.context.rules.EventsContextNotifier;
import app.session.video.VideoSessionRecorder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.counthandler.CombinedSync;
import velverix.context.device.ContextHelper;
import velverix.context.device.MapSanitizer;
import velverix.context.device.Prefs;
import velverix.context.ui.appInbox.FenraNexInboxMessage;
import velverix.context.ui.appInbox.InboxWorker;
import velverix.analytics.handler.AnalyticsManager;
import velverix.analytics.handler.AppSessionTracker;
import velverix.analytics.handler.DeviceInfo;
import velverix.ruleengine.pushmanager.PushManager;
import velverix.ruleengine.pushmanager.PushRegistrar;
import velverix.util.settings.SdkConfig;
import velverix.util.settings.SdkEnums;

/**
 * Public entry points of the SDK.
 */

public class ContextSdk {
  /**
   * Context used by the instance getters; the static methods take their own context argument
   * instead.
   */
  Context context = null;
  /**
   * Keys cached process-wide once resolved by getAppKey, getApiKey and getAppId; a non-empty value
   * here skips the preference and manifest lookups for every instance.
   */
  public static String mAnalyticsAppKey = "";
  public static String mAnalyticsApiKey = "";
  public static String mAnalyticsAppId = "";
  /**
   * Name and start time in milliseconds of the screen opened by tagScreenStart; null and 0 mean no
   * screen is open. Being static, only one open screen is tracked for the whole process.
   */
  private static String currentScreen = null;
  private static long screenStartTime = 0;
  /**
   * Raw comma-separated exclusion text from manifest meta-data, set by loadInAppExclusion and
   * parsed by loadExcludedActivities.
   */
  private static String inAppExcludeList;

  /**
   * Constructs a new ContextSdk Object
   *
   * @param context The context.
   */
  public ContextSdk(Context context) {
    this.context = context;
  }

  /**
   * Return true if the SDK service is running on device.
   *
   * @param context The context.
   * @return boolean returning true or false.
   */
  public static boolean isVelverixSensing(Context context) {
    boolean isRunning = false;
    // Any failure in the service check is reported as not running.
    try {
      isRunning = Api.isServiceRunning(Api.class.getName(), context);
    } catch (Exception exe) {
    }
    return isRunning;
  }

  /**
   * setAsTestDevice
   *
   * @param setTestDevice whether this device is a test device
   * @param context context
   */
  public static void setAsTestDevice(boolean setTestDevice, Context context) {
    // Only a true flag is stored; passing false leaves an earlier true value in place, so this
    // call cannot clear the flag.
    if (setTestDevice) {
      setCustomVariable("_test_device", setTestDevice, context);
    }
  }

  /**
   * getIsTestDevice
   *
   * @param context context
   */
  public static boolean getIsTestDevice(Context context) {
    Object propVal = getCustomVariable("_test_device", context);
    // A missing key or a value of another type reads as false.
    if (propVal instanceof Boolean && (Boolean) propVal) {
      return true;
    }
    return false;
  }

  /**
   * setSessionID
   *
   * @param context context
   */
  public void setSessionID(Context context) {
    // Each call replaces the stored session id with a fresh random UUID; getCurrentSessionId reads
    // this same key.
    Prefs.putString("sessionUniqueIDValue", UUID.randomUUID().toString(), context);
  }

  /** openPlayServiceUpdate */
  public static void openPlayServiceUpdate(Context context) {
    // The registrar's errorEventSent flag is reset before the store page opens, even when context
    // is null.
    PushRegistrar.errorEventSent = false;
    try {
      if (context != null) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.google.android.gms"));
        // NEW_TASK lets startActivity run from a non-activity context such as the application
        // context; if no activity can handle the link, the exception is swallowed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    } catch (Exception ex) {
    }
  }

  /** @return The SDK version. */
  public static String getSdkVersion() {
    return "SDK_v2.4.17";
  }

  /**
   * @return The SDK version as an integer.
   */
  public static int getSdkIntVersion() {
    // Digits of getSdkVersion joined as one number: 2.4.17 becomes 2417.
    return 2417;
  }

  /**
   * Sets DeviceID
   *
   * @param context The context.
   * @param deviceID Device ID
   */
  public static void setDeviceId(Context context, String deviceID) {
    try {
      // Null or empty ids are ignored and nothing is stored.
      if (deviceID != null && deviceID.length() > 0) {
        String oldDeviceId = Prefs.getString("sdkDeviceId", context);
        boolean isDifferent = true;
        if (oldDeviceId != null && oldDeviceId.length() > 0) {
          // Ids that differ only in letter case count as the same, and then nothing is stored or
          // registered.
          if (deviceID.equalsIgnoreCase(oldDeviceId)) {
            isDifferent = false;
          }
        }
        if (isDifferent) {
          // save deviceID in shared preferences
          Api.deviceIdVal = deviceID;
          Prefs.putString("sdkDeviceId", deviceID, context);
          Prefs.putBoolean("sdkCustomDeviceId", true, context);
          Api.setDefaultInstallRef(context);

          DeviceRegistrationTask runner = null;
          // When an earlier id existed, it is passed to the registration task along with the new
          // one; the first id ever set uses the two-argument form.
          if (oldDeviceId != null && oldDeviceId.length() > 0) {
            runner = new DeviceRegistrationTask(false, context, oldDeviceId);
          } else {
            runner = new DeviceRegistrationTask(false, context);
          }

          // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is named to
          // let registration run alongside other tasks.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            runner.execute();
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * @return The device id.
   */
  public String getDeviceId() {
    String deviceID = "";
    try {
      // Returns an empty string if the lookup throws.
      deviceID = Api.getDeviceId(context);
    } catch (Exception ex) {
    }
    return deviceID;
  }

  /**
   * @return The Android id.
   */
  public String getAndroidId() {
    String deviceID = "";
    try {
      deviceID = Api.getAndroidId(context);
    } catch (Exception ex) {
    }
    return deviceID;
  }

  /**
   * @return The current server base URL.
   */
  public String getBaseUrl() {
    return SdkConfig.baseUrl;
  }

  /**
   * @return The app key.
   */
  public String getAppKey() {
    // Check if App key is set
    try {
      // Lookup order is the static cache, then the metaAppKey preference, then the manifest
      // meta-data entry; each value read is kept in the static field for later calls.
      if (mAnalyticsAppKey != null && mAnalyticsAppKey.length() > 0) {
        return mAnalyticsAppKey;
      }
    } catch (Exception ex1) {
    }
    // Check in Preferences
    try {
      mAnalyticsAppKey = Prefs.getString("metaAppKey", context);
      if (mAnalyticsAppKey != null && mAnalyticsAppKey.length() > 0) {
        return mAnalyticsAppKey;
      }
    } catch (Exception ex1) {
    }

    // Check in Meta Data
    try {
      ApplicationInfo appInfo = ContextHelper.getAppInfo(context);
      // If the manifest has no meta-data bundle, metaData is null. The exception is swallowed, and
      // the field keeps whatever the preference read returned.
      mAnalyticsAppKey = appInfo.metaData.getString("com.velverix.analytics.appkey");
    } catch (Exception ex1) {
    }
    return mAnalyticsAppKey;
  }

  /**
   * @return The api key.
   */
  public String getApiKey() {
    // Check if Api key is set
    try {
      // Same three-step lookup as getAppKey, using the metaApiKey preference and the api key
      // meta-data entry.
      if (mAnalyticsApiKey != null && mAnalyticsApiKey.length() > 0) {
        return mAnalyticsApiKey;
      }
    } catch (Exception ex1) {
    }
    // Check in Preferences
    try {
      mAnalyticsApiKey = Prefs.getString("metaApiKey", context);
      if (mAnalyticsApiKey != null && mAnalyticsApiKey.length() > 0) {
        return mAnalyticsApiKey;
      }
    } catch (Exception ex1) {
    }

    // Check in Meta Data
    try {
      ApplicationInfo appInfo = ContextHelper.getAppInfo(context);
      mAnalyticsApiKey = appInfo.metaData.getString("com.velverix.analytics.apikey");
    } catch (Exception ex1) {
    }
    return mAnalyticsApiKey;
  }

  /**
   * @return The app id.
   */
  public String getAppId() {
    // Check if App id is set
    try {
      // Same three-step lookup as getAppKey, using metaAppID; unlike the key getters, failures
      // here are printed.
      if (mAnalyticsAppId != null && mAnalyticsAppId.length() > 0) {
        return mAnalyticsAppId;
      }
    } catch (Exception ex1) {
    }

    // Check in Preferences
    try {
      mAnalyticsAppId = Prefs.getString("metaAppID", context);
      if (mAnalyticsAppId != null && mAnalyticsAppId.length() > 0) {
        return mAnalyticsAppId;
      }
    } catch (Exception ex1) {
      ex1.printStackTrace();
    }

    // Check in Meta Data
    try {
      ApplicationInfo appInfo = ContextHelper.getAppInfo(context);
      mAnalyticsAppId = appInfo.metaData.getString("com.velverix.analytics.appid");
    } catch (Exception ex1) {
      ex1.printStackTrace();
    }

    return mAnalyticsAppId;
  }

  /**
   * @return The cached context data.
   */
  public ContextData getCurrentContext() {
    // Each section below fills the snapshot on its own, and most have their own try, so one bad
    // record leaves the others intact. An outer failure still returns the partly filled object.
    ContextData ctx = new ContextData();
    try {
      UserDataStore dbHelper = UserDataStore.getInstance(context);
      // get location object
      List<UsageRecord> records =
          dbHelper.queryTable(UserDataStore.TableName.ELocationCachedTbl, 0L, "");
      // All location rows are applied in order, so the last parsable row wins. A row missing type,
      // conf or provider stops partway, possibly after the time has been set.
      for (UsageRecord rec : records) {
        try {
          String data = rec.getData();
          JSONObject jsonData = new JSONObject(data);
          ctx.setLocationTime(rec.getTimestamp());
          ctx.setLocationType(jsonData.getString("type"));
          ctx.setLocationConfidence(jsonData.getString("conf"));
          ctx.setLocationProvider(jsonData.getString("provider"));
        } catch (Exception ex2) {
        }
      }

      // get current event
      records = dbHelper.queryTable(UserDataStore.TableName.EEventsFrequentTbl, 0L, "");
      if (records != null && records.size() > 0) {
        try {
          // Only the first frequent-event row is used: its package column is the event name and
          // its extra column the event data.
          for (UsageRecord rec : records) {
            String data = rec.getData();
            ctx.setEventData(data, rec.getExtra());
            break;
          }
        } catch (Exception ex2) {
        }
      }

      // get custom variables
      SharedPreferences prefs = context.getSharedPreferences("AnalyticsCustomData", 0);
      Editor ed = prefs.edit();

      // Every custom variable written by setCustomValue is handed over with its typed value.
      Map<String, ?> prefMap = prefs.getAll();
      ctx.setVariablesData(prefMap);

      // get device metrics
      ctx.setDeviceMetricsData(DeviceInfo.buildLegacyParams(context));

      // get geo information
      records = dbHelper.queryTable(UserDataStore.TableName.EGeoFrequentTbl, 0L, "");
      if (records != null && records.size() > 0) {
        try {
          // Only the first geo row is read; a row that is not valid JSON leaves geo data unset.
          String data = records.get(0).getData();
          JSONObject geoJson = new JSONObject(data);
          ctx.setGeoMetricsData(geoJson);
        } catch (Exception ex) {
        }
      }

      // get other network details
      try {
        TelephonyManager tm =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming state comes from the telephony service; if that call throws, the network status
        // is left unset.
        boolean isRoaming = tm.isNetworkRoaming();
        ctx.setNetworkStatus(isRoaming);
      } catch (Exception ex) {
      }

      try {
        ctx.setNetworkType(ContextHelper.getNetworkType(context).getDescription());
      } catch (Exception ex) {
      }

      // get profile information
      records = dbHelper.queryTable(UserDataStore.TableName.EUserProfileTbl, 0L, "");
      // This parse has no inner try, so a malformed profile row ends the method early and
      // competing apps and interests stay unset.
      if (records != null && records.size() > 0) {
        String data = records.get(0).getData();
        JSONObject profileJson = new JSONObject(data);
        ctx.setProfileData(profileJson);
      }

      // get competing apps
      String competingAppJson = Prefs.getString("competingAppLastRecv", context);
      ctx.setCompetingApps(competingAppJson);

      // get interest categories detected
      records = dbHelper.queryTable(UserDataStore.TableName.EInterestFrequentTbl, 0L, "");
      if (records != null) {
        try {
          // Only the first interest row is used, and it must parse as a JSON array.
          for (UsageRecord rec : records) {
            String data = rec.getData();
            JSONArray interestData = new JSONArray(data);
            ctx.setInterestData(interestData);
            break;
          }
        } catch (Exception ex2) {
        }
      }
    } catch (Exception ex) {
    }
    return ctx;
  }

  /**
   * @param alias alias
   * @param context context
   */
  public static void setAlias(String alias, Context context) {
    try {
      // Stored as the _alias custom variable, so it syncs and fires the variables trigger like any
      // other variable.
      setCustomVariable("_alias", alias, context);
    } catch (Exception ex) {
    }
  }

  /**
   * @param context context
   * @return String
   */
  public static String getAlias(Context context) {
    String ret = "";
    try {
      // A stored non-string value makes the cast throw, which leaves the empty default.
      ret = (String) getCustomVariable("_alias", context);
      if (ret == null) {
        ret = "";
      }
    } catch (Exception ex) {
    }
    return ret;
  }

  /**
   * setUser
   *
   * @param user user
   * @param context context
   */
  public static void setUser(User user, Context context) {
    try {
      JSONObject userJson = new JSONObject();
      // Short keys keep the cached JSON compact; getUser reads the same keys, so both methods must
      // change together.
      userJson.put("n", user.getName());
      userJson.put("e", user.getEmail());
      userJson.put("p", user.getPhone());
      userJson.put("g", user.getGender());
      userJson.put("d", user.getDob());
      userJson.put("em", user.isEmployed());
      userJson.put("emt", user.getEmploymentType());
      userJson.put("edt", user.getEducationType());
      userJson.put("m", user.isMarried());
      userJson.put("a", user.getAge());
      // save to userInfoCache
      Prefs.putString("cacheUserInfoDataSet", userJson.toString(), context);
      // A combined sync is requested only after the cache has been updated.
      CombinedSync.doCombinePutRequest(context);
    } catch (Exception ex) {
    }
  }

  /**
   * getUser
   *
   * @param context context
   * @return User
   */
  public static User getUser(Context context) {
    User user = new User();
    try {
      // Reads the JSON written by setUser. Absent keys get the defaults below, and a missing cache
      // returns a blank User.
      String data = Prefs.getString("cacheUserInfoDataSet", context);
      if (data != null && data.length() > 0) {
        JSONObject userJson = new JSONObject(data);
        user.setName(userJson.optString("n", ""));
        user.setEmail(userJson.optString("e", ""));
        user.setPhone(userJson.optString("p", ""));
        user.setGender(userJson.optString("g", ""));
        user.setDob(userJson.optLong("d", 0));
        user.setEmployed(userJson.optBoolean("em", false));
        user.setEmploymentType(userJson.optString("emt", ""));
        user.setEducationType(userJson.optString("edt", ""));
        user.setMarried(userJson.optBoolean("m", false));
        user.setAge(userJson.optInt("a", 0));
      }
    } catch (Exception ex) {
    }
    return user;
  }

  /**
   * @param childId childId
   * @param context context
   */
  public static void setChildId(String childId, Context context) {
    try {
      setCustomVariable("_childId", childId, context);
    } catch (Exception ex) {
    }
  }

  /**
   * @param context context
   * @return String
   */
  public static String getChildId(Context context) {
    String ret = "";
    try {
      ret = (String) getCustomVariable("_childId", context);
      if (ret == null) {
        ret = "";
      }
    } catch (Exception ex) {
    }
    return ret;
  }

  /**
   * @param referrerName referrerName
   * @param context context
   */
  public static void setReferrer(String referrerName, Context context) {
    try {
      setCustomVariable("_ref", referrerName, context);
    } catch (Exception ex) {
    }
  }

  /**
   * @param context context
   * @return String
   */
  public static String getReferrer(Context context) {
    String ret = "";
    try {
      // Unlike getAlias, a missing key returns null here; the empty string is returned only if the
      // cast fails.
      ret = (String) getCustomVariable("_ref", context);
    } catch (Exception ex) {
    }
    return ret;
  }

  /**
   * @param referrerName referrerName
   * @param context context
   */
  public static void setInstallReferrer(String referrerName, Context context) {
    try {
      setCustomVariable("_installAtt", referrerName, context);
    } catch (Exception ex) {
    }
  }

  /**
   * @param context context
   * @return String
   */
  public static String getInstallReferrer(Context context) {
    String ret = "";
    try {
      // Like getReferrer: null when unset, and an empty string only if the cast fails.
      ret = (String) getCustomVariable("_installAtt", context);
    } catch (Exception ex) {
    }
    return ret;
  }

  /**
   * @param installerPkg installerPkg
   * @param context context
   */
  public static void setInstaller(String installerPkg, Context context) {
    try {
      setCustomVariable("_installer", installerPkg, context);
    } catch (Exception ex) {
    }
  }

  /**
   * @param context context
   * @return String
   */
  public static String getInstaller(Context context) {
    String ret = "";
    try {
      // Like getReferrer: null when unset, and an empty string only if the cast fails.
      ret = (String) getCustomVariable("_installer", context);
    } catch (Exception ex) {
    }
    return ret;
  }

  /**
   * setCustomVariable
   *
   * @param key key
   * @param value value
   * @param context context
   */
  public static void setCustomVariable(String key, Integer value, Context context) {
    try {
      // Each typed overload boxes its value into setCustomValue, so the set of overloads decides
      // which types can be stored.
      setCustomValue(key, value, context);
    } catch (Exception ex) {
    }
  }

  /**
   * setCustomVariable
   *
   * @param key key
   * @param value value
   * @param context context
   */
  public static void setCustomVariable(String key, Float value, Context context) {
    try {
      setCustomValue(key, value, context);
    } catch (Exception ex) {
    }
  }

  /**
   * setCustomVariable
   *
   * @param key key
   * @param value value
   * @param context context
   */
  public static void setCustomVariable(String key, Long value, Context context) {
    try {
      setCustomValue(key, value, context);
    } catch (Exception ex) {
    }
  }

  /**
   * setCustomVariable
   *
   * @param key key
   * @param value value
   * @param context context
   */
  public static void setCustomVariable(String key, String value, Context context) {
    try {
      setCustomValue(key, value, context);
    } catch (Exception ex) {
    }
  }

  /**
   * setCustomVariable
   *
   * @param key key
   * @param value value
   * @param context context
   */
  public static void setCustomVariable(String key, Boolean value, Context context) {
    try {
      setCustomValue(key, value, context);
    } catch (Exception ex) {
    }
  }

  /**
   * setCustomValue used internally
   *
   * @param key key
   * @param value value
   * @param context context
   */
  private static void setCustomValue(String key, Object value, Context context) {
    try {
      // All custom variables share the AnalyticsCustomData preference file, which
      // getCustomVariable, removeCustomVariable and getCurrentContext also read.
      SharedPreferences prefs = context.getSharedPreferences("AnalyticsCustomData", 0);
      Editor ed = prefs.edit();
      boolean setValue = false;
      boolean newKey = false;
      // For an existing key, the stored type is compared by class name. A value of a different
      // type is removed first, so the put below replaces it. Example: key score stored as Integer
      // 5 and new value Long 7L gives a remove, then putLong.
      if (prefs.contains(key) == true) {
        try {
          Map<String, ?> prefMap = prefs.getAll();
          for (Entry<String, ?> entry : prefMap.entrySet()) {
            if (entry.getKey().equals(key)) {
              if (value.getClass().getName()
                  .equals(entry.getValue().getClass().getName())) {
                setValue = true;
              } else {
                ed.remove(key);
                setValue = true;
              }
              break;
            }
          }
        }
        catch (Exception ex) {
        }
      } else {
        newKey = true;
      }

      try {
        // If the key was reported present but was not found in getAll, both flags stay false and
        // nothing is written.
        if (newKey || setValue) {
          // A null value throws here and nothing is written; only String, Integer, Float, Long and
          // Boolean values are stored.
          Class<?> className = value.getClass();
          if (className.getName().equals(String.class.getName())) {
            ed.putString(key, (String) value);
          } else {
            if (className.getName().equals(Integer.class.getName())) {
              ed.putInt(key, (Integer) value);
            } else {
              if (className.getName().equals(Float.class.getName())) {
                ed.putFloat(key, (Float) value);
              } else {
                if (className.getName().equals(Long.class.getName())) {
                  ed.putLong(key, (Long) value);
                } else {
                  if (className.getName().equals(Boolean.class.getName())) {
                    ed.putBoolean(key, (Boolean) value);
                  }
                }
              }
            }
          }
          // commit finishes the write before the combined sync request is made.
          ed.commit();
          CombinedSync.doCombinePutRequest(context);
        }
      }
      catch (Exception ex) {
      }

      try {
        // The variables trigger is sent after every call, whether or not a value was written.
        String eventType = SdkEnums.TriggerType.ApiEventType.VARIABLES.toString();
        Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", eventType);
      }
      catch (NullPointerException npex) {
      }
      catch (Exception ex3) {
      }
    } catch (Exception ex) {
    }
  }

  /**
   * getCustomVariable used internally
   *
   * @param key key
   * @param context context
   * @return Object
   */
  public static Object getCustomVariable(String key, Context context) {
    Object result = null;
    try {
      SharedPreferences prefs = context.getSharedPreferences("AnalyticsCustomData", 0);
      // The value's runtime class picks the cast. Double is accepted here even though
      // setCustomValue never writes one, and any other type, such as a string set, returns null.
      if (prefs.contains(key) == true) {
        Map<String, ?> prefMap = prefs.getAll();
        for (Entry<String, ?> entry : prefMap.entrySet()) {
          if (entry.getKey().equals(key)) {
            String className = entry.getValue().getClass().getName();
            if (className.equals(String.class.getName())) {
              result = (String) entry.getValue();
            } else {
              if (className.equals(Integer.class.getName())) {
                result = (Integer) entry.getValue();
              } else {
                if (className.equals(Float.class.getName())) {
                  result = (Float) entry.getValue();
                } else {
                  if (className.equals(Long.class.getName())) {
                    result = (Long) entry.getValue();
                  } else {
                    if (className.equals(Double.class.getName())) {
                      result = (Double) entry.getValue();
                    } else {
                      if (className.equals(Boolean.class.getName())) {
                        result = (Boolean) entry.getValue();
                      } else {
                        result = null;
                      }
                    }
                  }
                }
              }
            }
            break;
          }
        }
      } else {
        result = null;
      }
    } catch (Exception ex) {
      // Any failure, including a null context, returns null.
      result = null;
    }
    return result;
  }

  /**
   * removeCustomVariable used internally
   *
   * @param key key
   * @param context context
   */
  public static void removeCustomVariable(String key, Context context) {
    try {
      SharedPreferences prefs = context.getSharedPreferences("AnalyticsCustomData", 0);
      // Sync is requested only when a key was actually removed; apply writes in the background.
      if (prefs.contains(key)) {
        Editor ed = prefs.edit();
        ed.remove(key);
        ed.apply();

        CombinedSync.doCombinePutRequest(context);
      }
    } catch (Exception ex) {
    }

    try {
      String eventType = SdkEnums.TriggerType.ApiEventType.VARIABLES.toString();
      // The variables trigger fires even when the key was absent.
      Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", eventType);
    } catch (Exception ex2) {
    }
  }

  ////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////

  /**
   * Deprecated. Use tagEventObj(). Tag Event.
   *
   * @param eventName eventName
   * @param dataMaps event properties
   * @param context context
   */
  @Deprecated
  public static void tagEvent(String eventName, Map<String, String> dataMaps, Context context) {
    try {

      // The map is sanitized first, then copied into an Object-valued map so it can go to
      // tagEventObj.
      Map<String, String> dupMap = MapSanitizer.sanitize(dataMaps);
      // Convert again
      Map<String, Object> limitDataMaps = new HashMap<String, Object>();

      if (dupMap != null) {
        Set<String> keySet = dupMap.keySet();
        if (keySet != null) {
          Iterator<String> iter = keySet.iterator();
          while (iter.hasNext()) {
            String key = iter.next();
            limitDataMaps.put(key, dupMap.get(key));
          }
        }
      }

      // Routed to the context overload, which runs the event in the background.
      tagEventObj(eventName, limitDataMaps, context);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Tag screen start event
   *
   * @param screenName screenName
   * @param context context
   */
  public static void tagScreenStart(String screenName, Context context) {
    try {
      ContextHelper.logInfo("tagScreen start : a1 : " + currentScreen + " , "
          + screenStartTime);
      // Starting a new screen while one is open first ends the open one, so every start gets a
      // matching end.
      if (currentScreen != null && currentScreen.length() > 0
          && screenStartTime > 0) {
        tagScreenEnd(currentScreen, context);
      }
      ContextHelper.logInfo("tagScreen start : a2 : " + screenName);
      // A null or empty name ends any open screen but does not start a new one.
      if (screenName != null && screenName.length() > 0) {
        currentScreen = screenName;
        // The start time is kept for the duration computed in tagScreenEnd.
        screenStartTime = System.currentTimeMillis();
        ContextHelper.logInfo("tagScreen start : a3 : " + currentScreen + " , "
            + screenStartTime);
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("name", screenName);
        eventMap.put("time", System.currentTimeMillis());
        tagEventObj("Screen_Start", eventMap, context);
        ContextHelper.logInfo("tagScreen send start : " + screenName);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Tag screen end event
   *
   * @param screenName screenName
   * @param context context
   */
  public static void tagScreenEnd(String screenName, Context context) {
    try {
      ContextHelper.logInfo("tagScreen end : b1 : " + screenName);
      // Only the currently open screen can be ended, matched without regard to case; any other
      // name is ignored.
      if (screenName != null && screenName.length() > 0
          && screenName.equalsIgnoreCase(currentScreen)) {
        long endTime = System.currentTimeMillis();
        // Whole seconds by integer division: a start at 1,000,000 ms and an end at 1,095,500 ms
        // give 95.
        long totalDuration = (endTime - screenStartTime) / 1000;
        ContextHelper.logInfo("tagScreen end : b2 : " + endTime + " , "
            + screenStartTime + " , " + totalDuration);
        // cap the duration at three hours
        if (totalDuration >= 10800L) {
          totalDuration = 10800L;
        }
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("name", screenName);
        eventMap.put("time", endTime);
        eventMap.put("duration", totalDuration);
        tagEventObj("Screen_End", eventMap, context);
        ContextHelper.logInfo("tagScreen send end : " + screenName + " , "
            + totalDuration);
        // Cleared so that a repeated end call finds no open screen and does nothing.
        currentScreen = null;
        screenStartTime = 0;
        ContextHelper.logInfo("tagScreen end : b3 : " + currentScreen + " , "
            + screenStartTime);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Tag event
   *
   * @param eventName eventName
   * @param dataMaps event properties
   * @param context context
   */
  public static void tagEventObj(final String eventName, final Map<String, Object> dataMaps,
      final Context context) {
    try {
      // The map is sanitized on the calling thread before it is handed to the background task.
      Map<String, Object> dupMap = MapSanitizer.sanitize(dataMaps);
      AsyncTask<Object, Void, Void> runner = new AsyncTask<Object, Void, Void>() {

        @Override
        protected Void doInBackground(Object... params) {
          try {
            String eventName = (String) params[0];
            final Map<String, Object> dataMaps = (Map<String, Object>) params[1];
            Context context = (Context) params[2];
            try {
              // Sets the shared application context if it is not yet set, because sendEvent reads
              // it.
              if (ContextApplication.appContext == null) {
                ContextApplication.appContext = context.getApplicationContext();
              }
              // Hands off to the two-argument overload, which queues a second background task.
              tagEventObj(eventName, dataMaps);
            } catch (Exception ex2) {
              ex2.printStackTrace();
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return null;
        }
      };

      // The thread pool is named so that events run in parallel instead of on the serial default
      // executor.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventName, dupMap, context);
      } else {
        runner.execute(eventName, dupMap, context);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deprecated. Use tagEventObj(). Tag Event.
   *
   * @param eventName eventName
   * @param dataMaps event properties
   */
  @Deprecated
  public static void tagEvent(String eventName, Map<String, String> dataMaps) {
    try {

      Map<String, String> dupMap = MapSanitizer.sanitize(dataMaps);
      // Convert again
      Map<String, Object> limitDataMaps = new HashMap<String, Object>();

      if (dupMap != null) {
        Set<String> keySet = dupMap.keySet();
        if (keySet != null) {
          Iterator<String> iter = keySet.iterator();
          while (iter.hasNext()) {
            String key = iter.next();
            limitDataMaps.put(key, dupMap.get(key));
          }
        }
      }

      tagEventObj(eventName, limitDataMaps);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Tag Event.
   *
   * @param eventName eventName
   * @param dataMaps event properties
   */
  @Deprecated
  public static void tagEventObj(final String eventName, final Map<String, Object> dataMaps) {
    try {
      // The map is sanitized again here, so events that come through the context overload pass
      // through MapSanitizer twice.
      Map<String, Object> dupMap = MapSanitizer.sanitize(dataMaps);
      AsyncTask<Object, Void, Void> runner = new AsyncTask<Object, Void, Void>() {
        @Override
        protected Void doInBackground(Object... params) {
          try {
            String eventName = (String) params[0];
            Map<String, Object> dataMaps = (Map<String, Object>) params[1];
            // Runs on a pool thread; sendEvent relies on ContextApplication.appContext already
            // being set.
            sendEvent(eventName, dataMaps);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return null;
        }
      };

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventName, dupMap);
      } else {
        runner.execute(eventName, dupMap);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * @param eventName event name
   * @param dataMaps event properties
   */
  @Deprecated
  private static void sendEvent(final String eventName, final Map<String, Object> dataMaps) {
    try {
      // There are three routes. With a session tracker, the event goes to it. Without one, it goes
      // to the analytics manager: directly when a device id exists, and through one more
      // background task when it does not.
      AppSessionTracker sessionTracker = Api.getInstance().getSessionTracker();
      Context context = ContextApplication.appContext;
      EventsContextNotifier.storeEvent(context, eventName, dataMaps);
      if (sessionTracker != null) {
        AppSessionTracker.initSdk(context);
        sessionTracker.trackEvent(eventName, dataMaps);
      } else {
        String deviceId = Api.getDeviceId(context);
        if (deviceId == null || deviceId.length() <= 0) {
          AsyncTask<Object, Void, Void> runner = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
              Context context = (Context) params[0];
              String eventName = (String) params[1];
              Map<String, Object> dataMaps = (Map<String, Object>) params[2];
              AppSessionTracker.initSdk(context);
              AnalyticsManager analyticsMngr = AnalyticsManager.getInstance(context);
              // A count of 1 and a value of 1.0 are passed for every event on this route.
              analyticsMngr.trackEvent(eventName, dataMaps, 1, 1.0);
              return null;
            }
          };

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, eventName, dataMaps);
          } else {
            runner.execute(context, eventName, dataMaps);
          }
        } else {
          AppSessionTracker.initSdk(context);
          AnalyticsManager analyticsMngr = AnalyticsManager.getInstance(context);
          analyticsMngr.trackEvent(eventName, dataMaps, 1, 1.0);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * @param iconName name of the notification small icon
   * @param context context
   */
  public static void setSmallIcon(String iconName, Context context) {
    try {
      // Stored as a custom variable, so it is synced and fires the variables trigger like any
      // other.
      setCustomVariable("notificationSmallIcon", iconName, context);
    } catch (Exception ex) {
    }
  }

  /**
   * @param intent Intent
   * @return Query parameters of the deep link carried by the intent
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static HashMap<String, Object> gatherDeepLinkData(final Intent intent) {
    HashMap<String, Object> data = null;
    try {
      // A null intent, or an intent without data, returns null.
      if (null != intent) {
        final Uri deepLinkData = intent.getData();
        data = gatherDeepLinkData(deepLinkData);
      }
    } catch (Exception ex) {
    }
    return data;
  }

  /**
   * @param deepLinkData Uri
   * @return Query parameters of the deep link
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static HashMap<String, Object> gatherDeepLinkData(final Uri deepLinkData) {
    HashMap<String, Object> data = null;
    try {
      // getPath is null for opaque URIs such as mailto:, and getQueryParameterNames throws on
      // them, so such links give null.
      if (null != deepLinkData && deepLinkData.toString().length() > 0
          && deepLinkData.getPath() != null) {
        Set<String> keySet = deepLinkData.getQueryParameterNames();
        if (keySet != null && keySet.size() > 0) {
          data = new HashMap<String, Object>();
          for (String key : keySet) {
            data.put(key, deepLinkData.getQueryParameter(key));
          }
        }
      }
    } catch (Exception ex) {
    }
    return data;
  }

  /**
   * @param deepLinkData Uri
   * @return Path of the deep link
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static String gatherDeepLinkPath(final Uri deepLinkData) {
    String data = "";
    try {
      if (null != deepLinkData && deepLinkData.toString().length() > 0
          && deepLinkData.getPath() != null) {
        data = deepLinkData.getPath();
      }
    } catch (Exception ex) {
    }
    return data;
  }

  /**
   * @return Session unique id
   */
  public static String getCurrentSessionId(Context context) {
    String sessionId = "";
    try {
      // Reads the id written by setSessionID; the empty default is returned only if the read
      // throws.
      sessionId = Prefs.getString("sessionUniqueIDValue", context);
    } catch (Exception ex) {
    }
    return sessionId;
  }

  /**
   * @param timeout Sets session timeout
   * @param context context
   * @return True or False
   */
  public static boolean setSessionTimeout(int timeout, Context context) {
    boolean result = false;
    try {
      // Negative timeouts are stored as 0; the result is true unless the write throws.
      if (timeout < 0) {
        timeout = 0;
      }
      Prefs.putInt("lastSessionTimeout", timeout, context);
      result = true;
    } catch (Exception ex) {
    }
    return result;
  }

  /**
   * @param context context
   * @return session timeout
   */
  public static int getSessionTimeout(Context context) {
    int sessionTimeout = 30;
    try {
      // The default of 30 is kept only when the read throws or the stored value is negative;
      // otherwise the stored value is returned as is.
      sessionTimeout = Prefs.getInt("lastSessionTimeout", context);
      if (sessionTimeout < 0) {
        sessionTimeout = 30;
      }
    } catch (Exception ex) {
    }
    return sessionTimeout;
  }

  /**
   * @param context context
   * @param ignorePkgName ignorePkgName
   * @return String
   */
  public static String getForegroundAppPkgs(Context context, String ignorePkgName) {
    String result = "";
    try {

      // API 24 and up read the most recently used package; 21 to 23 use running launchable
      // packages, skipping ignorePkgName; 20 and below use the top activity.
      if (Build.VERSION.SDK_INT >= 24) {
        result = AppSessionTracker.getRecentUsedPackage(context);
      } else {
        if (Build.VERSION.SDK_INT > 20) {
          result = AppSessionTracker.getRunningLaunchablePackage(context, ignorePkgName);
        } else {
          result = AppSessionTracker.getTopActivityPackage(context);
        }
      }

    } catch (Exception ex) {
    }
    return result;
  }


  public static void markViewAsSensitive(View view) {
    try {
      if (view != null) {
        // Null views are ignored; the marking is delegated to a new VideoSessionRecorder on each call.
        new VideoSessionRecorder().addMaskedView(view);
      }
    } catch (Exception ex) {
    }
  }


  public static void unmarkViewAsSensitive(View view) {
    try {
      if (view != null) {
        // Mirrors markViewAsSensitive: null views are ignored, and a new VideoSessionRecorder does the work.
        new VideoSessionRecorder().addUnmaskedView(view);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Plain holder for one touch, swipe or screen payload, filled from short JSON keys and passed to
   * VideoSessionRecorder.recordEvent.
   */
  public static class TouchEventData {
    public String type;
    public String id;
    public String name;
    public double width;
    public double height;
    public double pageX;
    public double pageY;
    public double pageWidth;
    public double pageHeight;
    public JSONArray items;
  }

  /**
   * @param jsonObj JSONObject
   * @param context context
   * @param userRoot View
   * @param userActivity Activity
   */
  public static void trackTouches(final JSONObject jsonObj, final Context context,
      final View userRoot, final Activity userActivity) {
    try {
      TouchEventData ted = new TouchEventData();
      ted.type = jsonObj.optString("type");
      ted.id = jsonObj.optString("id");
      ted.name = jsonObj.optString("name");
      // Sizes are read with optInt, so fractional values are truncated and missing keys become 0.
      ted.width = jsonObj.optInt("w");
      ted.height = jsonObj.optInt("h");
      ted.pageX = jsonObj.optInt("px");
      ted.pageY = jsonObj.optInt("py");
      ted.pageWidth = jsonObj.optInt("pw");
      ted.pageHeight = jsonObj.optInt("ph");

      // Calculate TouchEvent
      double x = jsonObj.optDouble("x");
      // A missing x or y gives NaN from optDouble, which the int cast below turns into 0.
      double y = jsonObj.optDouble("y");
      ted.items = jsonObj.optJSONArray("arr");

      // Nothing is tracked while screen sensing is off; the touch point is truncated to whole
      // pixels.
      if (VideoSessionRecorder.videoRecordingEnabled) {
        new VideoSessionRecorder()
            .recordEvent(userRoot, VideoSessionRecorder.EventType.Touch_Event,
                ted, new Point((int) x, (int) y), null, userActivity,
                userActivity.getApplicationContext());
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * @param jsonObj JSONObject
   * @param context context
   * @param userRoot View
   * @param userActivity Activity
   */
  public static void trackSwipes(final JSONObject jsonObj, final Context context,
      final View userRoot, final Activity userActivity) {
    try {
      TouchEventData ted = new TouchEventData();
      ted.type = jsonObj.optString("type");
      VideoSessionRecorder.EventType eventType = VideoSessionRecorder.EventType.NO_Event;
      // optString gives an empty string for a missing type, so the switch never sees null; any
      // value other than up, down, left or right stays NO_Event.
      switch (ted.type) {
        case "up":
          eventType = VideoSessionRecorder.EventType.Scroll_Up_Event;
          break;
        case "down":
          eventType = VideoSessionRecorder.EventType.Scroll_Down_Event;
          break;
        case "left":
          eventType = VideoSessionRecorder.EventType.Scroll_Left_Event;
          break;
        case "right":
          eventType = VideoSessionRecorder.EventType.Scroll_Right_Event;
          break;
      }
      ted.width = jsonObj.optInt("w");
      ted.height = jsonObj.optInt("h");

      // Calculate TouchEvent
      double x1 = jsonObj.optDouble("x1");
      double y1 = jsonObj.optDouble("y1");
      double x2 = jsonObj.optDouble("x2");
      double y2 = jsonObj.optDouble("y2");
      ted.items = jsonObj.optJSONArray("arr");
      if (VideoSessionRecorder.videoRecordingEnabled) {
        // Start and end points are truncated to ints, and missing coordinates become 0.
        new VideoSessionRecorder()
            .recordEvent(userRoot, eventType, ted,
                new Point((int) x1, (int) y1),
                new Point((int) x2, (int) y2), userActivity,
                userActivity.getApplicationContext());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * @param jsonObj JSONObject
   * @param context context
   * @param userRoot View
   * @param userActivity Activity
   */
  public static void trackScreens(final JSONObject jsonObj, final Context context,
      final View userRoot, final Activity userActivity) {
    try {
      TouchEventData ted = new TouchEventData();
      // Screen payloads carry their type under loc rather than type.
      ted.type = jsonObj.optString("loc");
      ted.width = jsonObj.optInt("w");
      ted.height = jsonObj.optInt("h");

      ted.items = jsonObj.optJSONArray("arr");

      // Always a screen-create event, passed with the screen's data and no points.
      VideoSessionRecorder.EventType eventType = VideoSessionRecorder.EventType.Screen_Create_Event;
      if (VideoSessionRecorder.videoRecordingEnabled) {
        new VideoSessionRecorder()
            .recordEvent(userRoot, eventType, ted, null, null, userActivity,
                userActivity.getApplicationContext());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * @param throwable Throwable
   * @param appPkg appPkg
   * @param thread Thread
   */
  public static void saveNativeException(Throwable throwable, String appPkg, Thread thread) {
    try {
      // Errors from the handler are swallowed, so crash reporting does not throw into the caller.
      ContextApplication.saveNativeException(throwable, appPkg, thread);
    } catch (Exception ex) {
    }
  }

  /**
   * @param throwable Throwable
   * @param thread Thread
   */
  public static void saveManagedException(Throwable throwable, Thread thread) {
    try {
      ContextApplication.saveManagedException(throwable, thread);
    } catch (Exception ex) {
    }
  }

  /**
   * @param context context
   * @param throwable String
   * @param message String
   */
  public static void saveUnityException(Context context, String throwable, String message) {
    try {
      ContextApplication.saveUnityException(context, throwable, message);
    } catch (Exception ex) {
    }
  }

  /**
   * @param context context
   * @param campaignId campaignId
   */
  public static void forceCampaign(Context context, final String campaignId) {
    try {
      // Triggers the campaign by id through a new PushManager; failures are printed, not thrown.
      PushManager pushMngr = new PushManager();
      pushMngr.triggerCampaign(campaignId, context);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static int getMessageCount(int messageType, Context ctx) {

    // Each status check is independent. A type that matches none of the InboxStatus values returns
    // 0, and only non-expired messages are counted.
    InboxWorker inboxWorker = new InboxWorker(ctx);
    int messageCount = 0;
    try {
      List<String> listMsg = new ArrayList<String>();

      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.ALL.getValue())) {
        listMsg = inboxWorker.getAllMessages();
        messageCount = countValidInboxMessages(listMsg, ctx);
      }
      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.UNREAD.getValue())) {
        listMsg = inboxWorker.getUnreadMessages();
        messageCount = countValidInboxMessages(listMsg, ctx);
      }
      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.READ.getValue())) {
        listMsg = inboxWorker.getReadMessages();
        messageCount = countValidInboxMessages(listMsg, ctx);
      }
      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.VIEWED.getValue())) {
        listMsg = inboxWorker.getViewedMessages();
        messageCount = countValidInboxMessages(listMsg, ctx);
      }
      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.DELETED.getValue())) {
        listMsg = inboxWorker.getDeletedMessages();
        messageCount = countValidInboxMessages(listMsg, ctx);
      }
    } catch (Exception ex) {
      messageCount = 0;
    }

    return messageCount;

  }

  /**
   * Same status dispatch as getMessageCount, but returns the parsed non-expired messages; an
   * unmatched type or a failure gives an empty list.
   */
  public static List<FenraNexInboxMessage> getInboxMessage(int messageType, Context ctx) {
    InboxWorker inboxWorker = new InboxWorker(ctx);
    List<FenraNexInboxMessage> messages = new ArrayList<>();
    try {
      List<String> listMsg = new ArrayList<String>();

      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.ALL.getValue())) {
        listMsg = inboxWorker.getAllMessages();
        messages = toInboxMessages(listMsg, ctx);
      }
      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.UNREAD.getValue())) {
        listMsg = inboxWorker.getUnreadMessages();
        messages = toInboxMessages(listMsg, ctx);
      }
      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.READ.getValue())) {
        listMsg = inboxWorker.getReadMessages();
        messages = toInboxMessages(listMsg, ctx);
      }
      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.VIEWED.getValue())) {
        listMsg = inboxWorker.getViewedMessages();
        messages = toInboxMessages(listMsg, ctx);
      }
      if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.DELETED.getValue())) {
        listMsg = inboxWorker.getDeletedMessages();
        messages = toInboxMessages(listMsg, ctx);
      }

    } catch (Exception e) {
      ContextHelper.logInfo("print exception for getMessageBody : " + e);
    }

    return messages;
  }

  public static FenraNexInboxMessage getInboxMessageForId(String messageId, Context ctx) {
    InboxWorker inboxWorker = new InboxWorker(ctx);
    // Starts as a blank message object and is returned unchanged when the id is empty, the message
    // is missing or it has expired; any exception returns null instead.
    FenraNexInboxMessage inboxMessage = new FenraNexInboxMessage();
    String msgData = "";
    try {
      if (messageId != null && messageId.length() > 0) {
        msgData = inboxWorker.getMessageJson(messageId);

        if (msgData != null && msgData.length() > 0) {
          FenraNexInboxMessage parsedMessage = inboxWorker.parseInboxItem(msgData);
          boolean isMessageExpired = inboxWorker.isValidTime(parsedMessage.getMessageExpiryTime());
          if (!isMessageExpired) {
            inboxMessage = parsedMessage;
          }

        }
      }
    } catch (Exception e) {
      inboxMessage = null;
      ContextHelper.logInfo("print exception for getInboxMessageForId : " + e);
    }

    return inboxMessage;
  }

  /**
   * Status changes are sent as inbox events rather than written to the local store here. True
   * means the id was non-empty and the type matched READ, VIEWED, DELETED or UNREAD; ALL or any
   * other value gives false.
   */
  public static boolean updateInboxMessage(String messageId, int messageType, Context ctx) {
    boolean isSuccess = false;
    try {
      if (messageId != null && messageId.length() > 0) {
        if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.READ.getValue())) {
          sendInboxEvent("Inbox_Read", messageId, ctx);
          isSuccess = true;
        }
        if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.VIEWED.getValue())) {
          sendInboxEvent("Inbox_Viewed", messageId, ctx);
          isSuccess = true;
        }
        if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.DELETED.getValue())) {
          sendInboxEvent("Inbox_Deleted", messageId, ctx);
          isSuccess = true;
        }
        if (Integer.valueOf(messageType).equals(SdkEnums.InboxFilters.InboxStatus.UNREAD.getValue())) {
          sendInboxEvent("Inbox_Unread", messageId, ctx);
          isSuccess = true;
        }
      }
    } catch (Exception e) {
      isSuccess = false;
      ContextHelper.logInfo("print exception for updateInboxMessage : " + e);
    }
    return isSuccess;
  }

  private static void sendInboxEvent(String eventName, String messageId, Context ctx) {
    try {
      // Each inbox event carries the device id under did and the message id under mid, and goes
      // through the background event path.
      Map<String, Object> eventMap = new HashMap<String, Object>();
      String deviceId = Api.getDeviceId(ctx);
      eventMap.put("did", deviceId);
      eventMap.put("mid", messageId);
      tagEventObj(eventName, eventMap, ctx);
    } catch (Exception e) {
      ContextHelper.logInfo("print exception for sendEventWithDid : " + e);
    }
  }

  /**
   * Parses every stored string in order and keeps those not yet expired; a null or empty list
   * gives an empty list. A parse that throws is not caught here and reaches the caller's catch.
   */
  private static List<FenraNexInboxMessage> toInboxMessages(List<String> listMsg, Context ctx) {
    InboxWorker inboxWorker = new InboxWorker(ctx);
    List<FenraNexInboxMessage> messages = new ArrayList<FenraNexInboxMessage>();
    if (listMsg != null && listMsg.size() > 0) {
      for (int i = 0; i < listMsg.size(); i++) {
        FenraNexInboxMessage parsedMessage = inboxWorker.parseInboxItem(listMsg.get(i));
        boolean isMessageExpired = inboxWorker.isValidTime(parsedMessage.getMessageExpiryTime());
        if (!isMessageExpired) {
          messages.add(parsedMessage);
        }
      }
    }
    return messages;
  }

  /**
   * Same expiry filter as toInboxMessages, but only counts. Example: three stored messages with
   * one expired give 2.
   */
  private static int countValidInboxMessages(List<String> listMsg, Context ctx) {
    InboxWorker inboxWorker = new InboxWorker(ctx);
    List<Boolean> validMessages = new LinkedList<Boolean>();
    int messageCount = 0;
    if (listMsg != null && listMsg.size() > 0) {
      for (int i = 0; i < listMsg.size(); i++) {
        FenraNexInboxMessage parsedMessage = inboxWorker.parseInboxItem(listMsg.get(i));
        boolean isMessageExpired = inboxWorker.isValidTime(parsedMessage.getMessageExpiryTime());
        if (!isMessageExpired) {
          validMessages.add(true);
        }
      }
      messageCount = validMessages.size();
    }
    return messageCount;
  }

  /**
   * Get the device id generated by the SDK
   *
   * @param context context
   */
  public static String getInternalId(Context context) {
    // Same value as the instance getDeviceId, but without its catch.
    return Api.getDeviceId(context);
  }

  public void registerInboxUpdatedBlock(){

  }

  //*****************************************
  // In-app exclusion
  //*****************************************

  protected static void loadInAppExclusion(final Context context) {
    // Reads the application's manifest meta-data; a failed lookup or an absent bundle is replaced
    // by an empty bundle, so the read below then yields null.
    Bundle appBundle = null;
    try {
      ApplicationInfo ai = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(),
              PackageManager.GET_META_DATA);
      appBundle = ai.metaData;
    } catch (Exception ex) {
    }
    // Must run before the first canShowInAppOnActivity call, because the parsed set is built once
    // and a later reload does not rebuild it.
    if (appBundle == null) {
      appBundle = new Bundle();
    }

    // Load exclude list for in-app messages
    inAppExcludeList = getBundleString(appBundle, "FENRANEX_INAPP_EXCLUDE");
  }

  private static String getBundleString(final Bundle bundle, final String key) {

    String result = null;
    try {
      // Any value type is accepted and turned into text, so a numeric or boolean meta-data value
      // becomes its string form.
      Object value = bundle.get(key);
      if (value != null) {
        result = value.toString();
      }
    } catch (Exception ex) {
      result = null;
    }
    return result;
  }

  /**
   * Parsed exclusion set, built on first use and reused for the life of the process.
   */
  private static HashSet<String> excludedActivities = null;

  /**
   * Held weakly, so the tracked activity can still be collected after it is destroyed.
   */
  private static WeakReference<Activity> currentActivityRef;

  private static void loadExcludedActivities() {
    // Built only on the first call; a null list gives an empty set, which allows every activity.
    // Example: "Login, Pay" gives {Login, Pay}.
    if (excludedActivities == null) {
      excludedActivities = new HashSet<String>();
      try {
        if (inAppExcludeList != null) {
          final String[] inAppExcludeListSplit = inAppExcludeList.split(",");
          for (String item : inAppExcludeListSplit) {
            // Items are trimmed. An empty item, from a blank value or a leading comma, stays in
            // the set and matches every name through contains.
            excludedActivities.add(item.trim());
          }
        }
      } catch (Exception exe) {

      }
    }
  }

  public static boolean canShowInAppOnActivity() {
    boolean result = true;

    loadExcludedActivities();

    // Substring match on the local class name, so an entry Login blocks ui.LoginActivity. With no
    // current activity, the result stays true.
    for (String activityName : excludedActivities) {
      if (getCurrentActivityName() != null && getCurrentActivityName().contains(activityName)) {
        result = false;
        break;
      }
    }

    return result;
  }

  @Nullable
  private static String getCurrentActivityName() {
    String name = null;
    final Activity currentActivity = getCurrentActivity();
    if (currentActivity != null) {
      // getLocalClassName drops the app's package prefix, so exclusion entries are matched against
      // that shortened form.
      name = currentActivity.getLocalClassName();
    }
    return name;
  }

  @Nullable
  private static Activity getCurrentActivity() {
    // Null when no activity was set or the activity has been collected.
    return (currentActivityRef == null) ? null : currentActivityRef.get();
  }

  static void setCurrentActivity(@Nullable Activity activity) {
    // Null clears the reference. Activities whose local name contains UIEventsHandler are skipped,
    // and the previous activity stays current.
    if (activity == null) {
      currentActivityRef = null;
    } else {
      String localClassName = activity.getLocalClassName();
      if (!localClassName.contains("UIEventsHandler")) {
        currentActivityRef = new WeakReference<Activity>(activity);
      }
    }
  }


}
