/*
 * Collects static helpers that an SDK uses to read device and app state, launch its in-app message
 * screens, fill message templates, compare JSON payloads, convert bundles and unpack zip archives.
 * The device readers cover permissions, network state and type, storage, memory, screen, hotspot
 * and CPU ABI, and are called on demand with a Context. The four show methods each build an Intent
 * for one activity, carrying campaign id, campaign data, a layout resource id and PNG-encoded
 * images. Most methods catch every exception and return a fallback such as false, 0, null or the
 * unchanged input, so callers should read a fallback as "unknown" rather than expect an error. The
 * only shared state is the public logging flag and the cached ApplicationInfo, which is filled on
 * the first successful getAppInfo call and then reused for the life of the process.
 */
package velverix.context.device;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import app.logging.SdkLog;
import velverix.context.ui.FenranexNotifier;
import velverix.context.ui.UIEventsHandler;
import velverix.util.settings.SdkEnums.NetworkStatus.NetworkType;

/**
 * Has only static members, so every caller in the process sees the same logging flag and the same
 * cached application info.
 */
public class ContextHelper {

    /**
     * Process-wide switch; setLoggingEnabled writes it, and because it is public, code can also
     * read or set it directly.
     */
    public static boolean loggingEnabled = false;

    public static void setLoggingEnabled(boolean newLoggingEnabled) {
        loggingEnabled = newLoggingEnabled;
    }

    /**
     * Applies form encoding with UTF-8, so a space becomes '+' and reserved characters become
     * percent escapes; "a b&c" becomes "a+b%26c". If the encoding throws, the input comes back
     * unchanged.
     */
    public static String urlEncode(String strValue) {
        try {
            strValue = URLEncoder.encode(strValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return strValue;
    }

    /**
     * Starts from false and keeps it if any call throws, so a missing PackageManager or an unknown
     * permission name reads as "not granted".
     */
    public static boolean hasPermission(Context c, String permissionName) {
        boolean granted = false;
        try {
            granted = (c.getPackageManager().checkPermission(permissionName, c.getPackageName()) == PackageManager.PERMISSION_GRANTED);
            // From Marshmallow on, the runtime check overwrites the PackageManager answer, so a
            // permission that is declared but not yet granted by the user comes out false.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = (ContextCompat.checkSelfPermission(c, permissionName) == PackageManager.PERMISSION_GRANTED);
            }
        } catch(Exception e) {
        }
        return granted;
    }

    /**
     * Scans every network the ConnectivityManager reports and returns true at the first one in the
     * CONNECTED state. A missing service, a null or empty array, or any exception all give false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(conMgr!=null) {
                NetworkInfo[] networkInfos = conMgr.getAllNetworkInfo();
                if(networkInfos!=null && networkInfos.length > 0) {
                    for (NetworkInfo networkInfo : networkInfos) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Wi-Fi wins whenever it is connected. Otherwise the telephony radio type is mapped to a
     * generation bucket, and NO_NETWORK stays the result when a service lookup fails and throws.
     */
    public static NetworkType getNetworkType(Context context) {
        NetworkType networkType = NetworkType.NO_NETWORK;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork.isConnected()) {
                networkType = NetworkType.WIFI_NETWORK;
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int mobileNetworkType = telephonyManager.getNetworkType();
                switch (mobileNetworkType) {
                    // An unknown radio type is treated the same as having no network at all.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        networkType = NetworkType.NO_NETWORK;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GSM://2G
                    case TelephonyManager.NETWORK_TYPE_GPRS://2G
                    case TelephonyManager.NETWORK_TYPE_EDGE://2G
                    case TelephonyManager.NETWORK_TYPE_CDMA://2G
                    case TelephonyManager.NETWORK_TYPE_1xRTT://2G
                    case TelephonyManager.NETWORK_TYPE_IDEN://2G
                        networkType = NetworkType.TWOG_NETWORK;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS://3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_0://3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_A://3G
                    case TelephonyManager.NETWORK_TYPE_HSDPA://3G
                    case TelephonyManager.NETWORK_TYPE_HSUPA://3G
                    case TelephonyManager.NETWORK_TYPE_HSPA://3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_B://3G
                    case TelephonyManager.NETWORK_TYPE_EHRPD://3G
                    case TelephonyManager.NETWORK_TYPE_HSPAP://3G
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA://3G
                        networkType = NetworkType.THREEG_NETWORK1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE://4G
                    case TelephonyManager.NETWORK_TYPE_NR://5G, reported as 4G
                        networkType = NetworkType.FOURG_NETWORK1;
                        break;
                    // Any radio code not listed above, such as a type the switch does not name,
                    // falls back to NO_NETWORK instead of guessing a generation.
                    default:
                        networkType = NetworkType.NO_NETWORK;
                }
            }
        } catch (Exception e) {
        }
        return networkType;
    }

    /**
     * Expands markers of the form <<name>> or <<name:default>> from left to right. The name is
     * looked up with ContextSdk.getCustomVariable. A found value is inserted as text, otherwise
     * the default is used, and with no default the marker is removed. For example, "Hi
     * <<user:friend>>!" becomes "Hi Ann!" when user is "Ann" and "Hi friend!" when user is unset.
     * On any exception, the text as expanded so far is returned.
     */
    public static String replaceCustomVariables(String message, Context context) {
        String replacedMessage = message;
        try {
            // Starting at -2 makes the first search begin at index -1, which indexOf treats as 0,
            // so a marker at the very start of the message is found.
            int tempOpenIndex = -2;
            int openIndex = -1;
            int closeIndex = -1;
            do {
                openIndex = replacedMessage.indexOf("<<", tempOpenIndex+1);
                if(tempOpenIndex == openIndex) {
                    tempOpenIndex = openIndex;
                    continue;
                }
                if(openIndex!=-1) {
                    // the next search starts after this marker, so a marker left unreplaced is not found again
                    tempOpenIndex = openIndex;
                    // The closing ">>" is searched only after the opening pair, so "<<>>" yields
                    // an empty name and is left in place, and an unclosed "<<" is skipped.
                    closeIndex = replacedMessage.indexOf(">>", openIndex+2);
                    if(closeIndex!=-1) {
                        // After a replacement, the next search starts one character past where the
                        // marker began, so a substituted value that itself contains a full marker
                        // is expanded in turn.
                        String customVariableRaw = replacedMessage.substring(openIndex+2, closeIndex);
                        if(customVariableRaw!=null && customVariableRaw.length()>0) {
                            // Only the part before the first colon is the name and only the part
                            // after it is the default, so "<<t:a:b>>" uses default "a". "<<t:>>"
                            // splits to just ["t"], so with no value it is removed.
                            String[] customVariableParts = customVariableRaw.split(":");
                            if(customVariableParts!=null && customVariableParts.length>0) {
                                Object variableValue = ContextSdk.getCustomVariable(customVariableParts[0], context);
                                String messageReplaceKey = "<<" + customVariableRaw + ">>";
                                if(variableValue != null) {
                                    // Both sides are quoted so that regex symbols in the marker
                                    // and '$' or '\' in the value are taken literally instead of
                                    // as pattern syntax or group references.
                                    replacedMessage = replacedMessage.replaceFirst(Pattern.quote(messageReplaceKey), Matcher.quoteReplacement(variableValue + ""));
                                } else if(customVariableParts.length>1){
                                    replacedMessage = replacedMessage.replaceFirst(Pattern.quote(messageReplaceKey), Matcher.quoteReplacement(customVariableParts[1]));
                                } else {
                                    replacedMessage = replacedMessage.replaceFirst(Pattern.quote(messageReplaceKey), "");
                                }
                            }
                        }
                    }
                }
            } while(openIndex!=-1);
        } catch (Exception e) {
        }
        return replacedMessage;
    }

    /**
     * Launches the full-view screen: the activity receives the campaign id, the raw message data,
     * the layout id looked up by name, optional PNG bytes for the small and big images, and the
     * app icon bytes as given. Any failure, including a SecurityException from startActivity, ends
     * silently with nothing shown.
     */
    public static void showFullViewActivity(Context context, String campaignId, String messageData,
                                            Bitmap smallImgBitmap, Bitmap bigImageBitmap, byte[] appIcon) {
        try {
            //show full custom pop up activity
            Intent pushIntent = new Intent(context, UIEventsHandler.class);
            // The layout is resolved by name at runtime, so renaming the layout resource changes
            // the id passed in "resid" without any compile error here.
            int fullViewResId = FenranexNotifier.getResourceId(context, "layout", "fenranex_sdk_inappfullview");
            if(smallImgBitmap!=null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect; the bitmap is
                // turned into bytes because the Intent carries byte arrays, not Bitmap objects.
                smallImgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArraySmallImage = stream.toByteArray();
                pushIntent.putExtra("cmpimg1", byteArraySmallImage);
            }
            if(bigImageBitmap!=null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bigImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArrayBigImage = stream.toByteArray();
                pushIntent.putExtra("cmpimg2", byteArrayBigImage);
            }
            pushIntent.putExtra("cmpimg3", appIcon);
            pushIntent.putExtra("cmpid", campaignId);
            pushIntent.putExtra("cmpdata", messageData);
            pushIntent.putExtra("resid", fullViewResId);
            // The new-task flag lets startActivity work when the given Context is not an Activity,
            // such as an application or service context.
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pushIntent);
        } catch (SecurityException se) {
        } catch (Exception e) {
        }
        return;
    }

    /**
     * Chooses the layout from type, ignoring case: "Mini", "Header" or "Footer". Any other type
     * leaves the resource id at 0, which is not a valid resource id, while the activity is still
     * launched. A null type throws inside the try, so nothing is launched.
     */
    public static void showInAppView(Context context, String type, String campaignId, String messageData,
                                     Bitmap smallImgBitmap, Bitmap bigImageBitmap) {
        try {
            //show custom pop up activity
            Intent pushIntent = new Intent(context, UIEventsHandler.class);
            int miniViewResId = 0;
            if(type.equalsIgnoreCase("Mini")) {
                miniViewResId = FenranexNotifier.getResourceId(context, "layout", "fenranex_sdk_inappminiview");
            } else if(type.equalsIgnoreCase("Header")) {
                miniViewResId = FenranexNotifier.getResourceId(context, "layout", "fenranex_sdk_inappheaderview");
            } else if(type.equalsIgnoreCase("Footer")) {
                miniViewResId = FenranexNotifier.getResourceId(context, "layout", "fenranex_sdk_inappfooterview");
            }
            if(smallImgBitmap!=null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                smallImgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArraySmallImage = stream.toByteArray();
                pushIntent.putExtra("cmpimg1", byteArraySmallImage);
            }
            if(bigImageBitmap!=null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bigImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArrayBigImage = stream.toByteArray();
                pushIntent.putExtra("cmpimg2", byteArrayBigImage);
            }
            pushIntent.putExtra("cmpid", campaignId);
            pushIntent.putExtra("cmpdata", messageData);
            pushIntent.putExtra("resid", miniViewResId);
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pushIntent);
        } catch (SecurityException se) {
        } catch (Exception e) {
        }
        return;
    }

    /**
     * Builds the same intent as the in-app view but with the rating layout and no app icon.
     * Failures print a stack trace instead of being silently dropped.
     */
    public static void showRatingView(Context context, String campaignId, String messageData,
                                      Bitmap smallImgBitmap, Bitmap bigImageBitmap) {
        try {
            //show rating view activity
            Intent pushIntent = new Intent(context, UIEventsHandler.class);
            int ratingViewResId = FenranexNotifier.getResourceId(context, "layout", "fenranex_sdk_ratingview");
            if(smallImgBitmap!=null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                smallImgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArraySmallImage = stream.toByteArray();
                pushIntent.putExtra("cmpimg1", byteArraySmallImage);
            }
            if(bigImageBitmap!=null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bigImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArrayBigImage = stream.toByteArray();
                pushIntent.putExtra("cmpimg2", byteArrayBigImage);
            }
            pushIntent.putExtra("cmpid", campaignId);
            pushIntent.putExtra("cmpdata", messageData);
            pushIntent.putExtra("resid", ratingViewResId);
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pushIntent);
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes only the id, the campaign data and the survey layout id; no images are attached, so
     * the screen must build everything from the data.
     */
    public static void showSurveyView(Context context, String campaignId, String campaignData) {
        try {
            //show pop up activity
            Intent pushIntent = new Intent(context, UIEventsHandler.class);
            int surveyActResId = FenranexNotifier.getResourceId(context, "layout", "fenranex_sdk_inappsurveyview");
            pushIntent.putExtra("cmpid", campaignId);
            pushIntent.putExtra("cmpdata", campaignData);
            pushIntent.putExtra("resid", surveyActResId);
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pushIntent);
        } catch (SecurityException se) {
        } catch (Exception e) {
        }
    }


    /**
     * Free space is the count of available blocks times the block size, in bytes, and the result
     * is then divided by 1024; for example, 1,000,000 blocks of 4096 bytes give 4,000,000 KB.
     * NoSuchMethodError is caught because the Long variants need API 18. On any failure, -1/1024
     * truncates to 0 in Java.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableStorageKb(boolean isInternal) {
        long freeStorage = -1;
        try {
            StatFs stat = null;
            if(isInternal) {
                // true reads the internal data partition; false reads the primary external storage
                // directory.
                stat = new StatFs(Environment.getDataDirectory().getPath());
            } else {
                stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            }
            freeStorage = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch(NoSuchMethodError nse) {
        } catch(Exception e){
        }
        return freeStorage/1024;
    }

    /**
     * Reports total capacity of the same two locations in KB, with the same failure behaviour: -1
     * divided by 1024 returns 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getTotalStorageKb(boolean isInternal) {
        long totalStorage = -1;
        try {
            StatFs stat = null;
            if(isInternal) {
                stat = new StatFs(Environment.getDataDirectory().getPath());
            } else {
                stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            }
            totalStorage = stat.getTotalBytes();
        } catch(NoSuchMethodError nse) {
        } catch(Exception e){
        }
        return totalStorage/1024;
    }

    /**
     * request picks the figure: 0 is available, 1 is total, 2 is used, and any other value returns
     * 0. For example, totalMem 3,000,000,000 and availMem 1,000,000,000 give 1,953,125 KB for
     * request 2. On Jelly Bean and later the figures are system-wide RAM. Earlier versions use
     * this process's Java heap, so the numbers are on a very different scale.
     */
    public static long getMemoryKb(int request, Context context) {
        long availableQty = 0;
        long totalQty = 0;
        long usedQty = -1;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                availableQty = mi.availMem;
                totalQty = mi.totalMem;
                // Used memory is derived as total minus available, not read directly.
                usedQty = mi.totalMem - mi.availMem;
             } else {
                Runtime info = Runtime.getRuntime();
				availableQty = info.freeMemory();
                totalQty = info.totalMemory();
                usedQty = totalQty - availableQty;
            }
        } catch(Exception e) {

        }
        // After an exception, available and total stay 0 and used stays -1, and all three come out
        // as 0 after the integer division.
        if(request == 0) {
            return availableQty/1024;
        } else if(request == 1) {
            return totalQty/1024;
        } else if(request == 2) {
            return usedQty/1024;
        }
        return 0;
    }

    /**
     * Finds isWifiApEnabled by name at runtime, because it is not part of the public WifiManager
     * API. It only looks at methods declared on the concrete class, so a method inherited from a
     * superclass is not found. A name match whose invoke throws is skipped and the search goes on,
     * and when nothing matches the result is false.
     */
    public static boolean isHotspotEnabled(Context context) {
        boolean isWifiApEnabled = false;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            for(Method m : wifiManager.getClass().getDeclaredMethods())
                if(m.getName().equals("isWifiApEnabled")){
                    try{
                        // The method is invoked with no arguments, and the result is unboxed to
                        // boolean.
                        isWifiApEnabled = (boolean) m.invoke(wifiManager);
                        return isWifiApEnabled;
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignore) {

                    }
                }
        } catch (Exception e) {
        }
        return isWifiApEnabled;
    }

    /**
     * Returns the keys of json2 that are missing from json1 or whose values differ, so keys that
     * exist only in json1 never appear. For example, {"a":1,"b":"x"} against
     * {"a":2,"b":"x","c":true} gives {"a":2,"c":true}. When json1 is null or empty, json2 itself
     * is returned, not a copy. Values of a type the chain does not list are skipped. An exception
     * such as a type mismatch stops the scan and returns the keys gathered so far.
     */
    public static JSONObject diffJson(JSONObject json1, JSONObject json2) {
        JSONObject diffJson = new JSONObject();
        try {
            if(json1==null || json1.length()<=0) {
                diffJson = json2;
            } else {
                Iterator<String> keysItr = json2.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();

                    if (!json1.has(key)) {
                        diffJson.put(key, json2.get(key));
                    } else if (json2.get(key).getClass() == String.class) { //for string types
                        String val2 = (String) json2.get(key);
                        // getString turns a non-string value in json1 into text, so a number 5 in
                        // json1 and the string "5" in json2 count as equal.
                        if (!val2.equals(json1.getString(key))) {
                            diffJson.put(key, json2.get(key));
                        }
                    } else if (json2.get(key).getClass() == Long.class) {  //for numeric types
                        long val2 = (Long) json2.get(key);
                        long val1 = json1.getLong(key);
                        if (val2 != val1) {
                            diffJson.put(key, json2.get(key));
                        }
                    } else if (json2.get(key).getClass() == Integer.class) {
                        int val2 = (Integer) json2.get(key);
                        int val1 = json1.getInt(key);
                        if (val2 != val1) {
                            diffJson.put(key, json2.get(key));
                        }
                    } else if (json2.get(key).getClass() == Float.class) {
                        float val2 = (Float) json2.get(key);
                        double val1 = json1.getDouble(key);
                        if (val2 != val1) {
                            diffJson.put(key, json2.get(key));
                        }
                    } else if (json2.get(key).getClass() == Double.class) {
                        double val2 = (Double) json2.get(key);
                        double val1 = json1.getDouble(key);
                        if (val2 != val1) {
                            diffJson.put(key, json2.get(key));
                        }
                    } else if (json2.get(key).getClass() == Boolean.class) {
                        boolean val2 = (Boolean) json2.get(key);
                        boolean val1 = json1.getBoolean(key);
                        if (val2 != val1) {
                            diffJson.put(key, json2.get(key));
                        }
                    } else if (json2.get(key).getClass() == JSONArray.class) {
                        try {
                            JSONArray val2 = (JSONArray) json2.get(key);
                            JSONArray val1 = json1.getJSONArray(key);
                            if (val2 != null && val1 != null) {
                                // Arrays of different length count as changed at once. Arrays of
                                // the same length are compared by their serialized text with case
                                // ignored, and the whole json2 array is stored when they differ.
                                if (val2.length() != val1.length()) {
                                    diffJson.put(key, val2);
                                } else { //try string compare
                                    String valJson2 = val2.toString();
                                    String valJson1 = val1.toString();
                                    if (!valJson2.equalsIgnoreCase(valJson1)) {
                                        diffJson.put(key, val2);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else if (json2.get(key).getClass() == JSONObject.class) {
                        try {
                            JSONObject val2 = (JSONObject) json2.get(key);
                            JSONObject val1 = json1.getJSONObject(key);
                            if (val2 != null && val1 != null) {
                                // Nested objects are diffed recursively, and only the inner
                                // changed keys are stored. An empty inner diff adds nothing, so an
                                // unchanged nested object leaves no trace in the result.
                                JSONObject difference = diffJson(val1, val2);
                                if (difference != null && difference.length() > 0) {
                                    diffJson.put(key, difference);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                }
            }
        } catch(Exception e) {
        }
        return diffJson;
    }

    /**
     * Cuts the message at the first "zipdata" before logging, so "upload zipdata=..." is logged as
     * "upload ". A null message throws inside the try and nothing is logged.
     */
    public static void logInfo(String message) {
        try {
            if(true) {
                String indexTxt = "zipdata";
                if (message.contains(indexTxt)) {
                    int index = message.indexOf(indexTxt);
                    message = message.substring(0, index);
                }
                SdkLog.info(message);
            } else {
                SdkLog.info(message);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Prefers the primary ABI and falls back to the secondary one only when the primary is null or
     * empty.
     */
    public static String getCpuAbi() {
        String cpuAbi = "";
        try {
            String cpuAbi1 = android.os.Build.CPU_ABI;
            String cpuAbi2 = android.os.Build.CPU_ABI2;
            cpuAbi = cpuAbi1;
            if(cpuAbi1==null || cpuAbi1.length()<=0)
                cpuAbi = cpuAbi2;
        } catch(Exception e) {}
        return cpuAbi;
    }

    /**
     * Cache shared by all callers. Once it is set, getAppInfo returns it no matter which Context
     * is passed.
     */
    private static ApplicationInfo appInfo = null;
    private static PackageInfo packageInfo = null;

    /**
     * Looks the app up with GET_META_DATA so that the manifest metaData bundle is filled in. If
     * the lookup fails or the context is null, the cache stays null and the next call tries again.
     */
    public static ApplicationInfo getAppInfo(Context context) {
        try {
            if(appInfo==null && context!=null) {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
        } catch(Exception e) { }
        return appInfo;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * The result has the form "<epoch millis>-<random UUID>". The time prefix orders ids by
     * creation time, and the UUID keeps two ids made in the same millisecond apart.
     */
    public static String generateUniqueId() {
        String uniqueId = "";
        try {
            uniqueId = System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        } catch(Exception e){}
        return uniqueId;
    }

    /**
     * Searches depth-first in child index order and returns the first leaf view whose on-screen
     * bounds contain the point, or null. x and y must be screen coordinates, because the bounds
     * come from getLocationOnScreen. Rect.contains leaves out the right and bottom edges, so a
     * point exactly at left plus width misses the view.
     */
    public static View findViewAt(ViewGroup root, int x, int y) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                View foundView = findViewAt((ViewGroup) child, x, y);
                // A match found inside a nested group is used only if it is actually shown.
                // Otherwise the search moves on to the next sibling.
                if (foundView != null && foundView.isShown()) {
                    return foundView;
                }
            } else {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1]
                        + child.getHeight());
                if (rect.contains(x, y)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Defaults to true, so a missing PowerManager or an exception counts as the screen being on.
     * Up to Lollipop, isScreenOn is used; on later versions, isInteractive is used.
     */
    public static boolean isScreenOn(Context context)
    {
        boolean screenState = true;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(powerManager!=null)
            {
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                {
                    screenState = powerManager.isScreenOn();
                }
                else
                {
                    screenState = powerManager.isInteractive();
                }
            }
        }
        catch (Exception e)
        {

        }
        return screenState;
    }

    /**
     * Copies only the values a PersistableBundle can hold and drops the rest without notice,
     * including nested plain Bundles. It returns null for a null bundle, before Lollipop, or on
     * any exception. On API 21, Booleans pass the type check but are then dropped by
     * putObjectInBundle, which needs API 22 for them.
     */
    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        try {
            if(bundle==null)
                return null;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return null;
            PersistableBundle pb = new PersistableBundle();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (isSupportedBundleValue(value)) {
                    putObjectInBundle(pb, key, value);
                }
            }
            return pb;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Lists the value types a PersistableBundle accepts. A null value fails every instanceof check
     * and gives false.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isSupportedBundleValue(Object value) {
        try {
            return value instanceof PersistableBundle ||
                    value instanceof Integer ||
                    value instanceof int[] ||
                    value instanceof Long ||
                    value instanceof long[] ||
                    value instanceof Double ||
                    value instanceof double[] ||
                    value instanceof String ||
                    value instanceof String[] ||
                    value instanceof Boolean ||
                    value instanceof boolean[];
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Dispatches on the runtime type of value to the matching typed put. Null values and
     * unsupported types raise an IllegalArgumentException that is caught right here, so such a
     * call simply stores nothing. Booleans and boolean arrays are written only from API 22 on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static void putObjectInBundle(BaseBundle bundle, String key,  Object value) {
        try {
            if (value == null) {
                throw new IllegalArgumentException("Unable to determine type of null values");
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(key, (String[]) value);
            } else if (value instanceof Boolean && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof boolean[] && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                bundle.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof PersistableBundle) {
                ((PersistableBundle) bundle).putPersistableBundle(key, (PersistableBundle) value);
            } else {
                throw new IllegalArgumentException("Objects of type " + value.getClass().getSimpleName() +
                        " can not be put into a " + BaseBundle.class.getSimpleName());
            }
        } catch(Exception e)
        {
        }
    }

    /**
     * Opens the archive and hands each entry in turn to extractEntry. It returns true once the
     * loop ends, even if single entries failed, because extractEntry swallows its own errors.
     * false means the archive could not be opened or read. The setReadable and setWritable calls
     * with ownerOnly false give those permissions to all users, and try-with-resources closes the
     * ZipFile.
     */
    public static boolean unzip(String zipFilePath, String targetLocation){
        try{
            //create object of Zip File
            File zipFile = new File(zipFilePath);
            zipFile.setReadable(true, false);
            zipFile.setWritable(true, false);
            try (ZipFile zip = new ZipFile(zipFile)) {
                //get the zip file content
                Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

                //iterate through each entry
                while (zipFileEntries.hasMoreElements())
                {
                    //get the entry
                    extractEntry(zip, zipFileEntries.nextElement(), targetLocation);
                }
                return true;
            }catch (Exception e){

            }
        }catch(Exception e){

        }
        return false;
    }

    /**
     * Directory entries only create their folder. File entries are copied byte by byte into
     * target, with missing parent folders created first. Errors are printed and not passed on, so
     * the caller cannot tell that an entry failed.
     */
    public static void extractEntry(ZipFile zipfile, ZipEntry entry, String target) {
        try {
            if (entry.isDirectory()) {
                createDirectory(new File(target, entry.getName()));
                return;
            }
            File outputFile = new File(target, entry.getName());
            // only write entries that stay inside the target directory
            String canonicalTarget = new File(target).getCanonicalPath();
            // Adding the separator means a sibling such as "/x/out2" does not pass as inside
            // "/x/out". An entry that resolves to the target folder itself is also skipped.
            if (!outputFile.getCanonicalPath().startsWith(canonicalTarget + File.separator)) {
                return;
            }

            // Parent folders are made here because a file entry may come before, or without, the
            // directory entry for its folder.
            if (!outputFile.getParentFile().exists()) {
                createDirectory(outputFile.getParentFile());
            }

            BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            try {
                try {
                    // The buffered streams keep these single-byte reads and writes from turning
                    // into one system call per byte.
                    for(int c = inputStream.read(); c != -1; c = inputStream.read()) {
                        outputStream.write(c);
                    }
                }
                finally {
                    outputStream.close();
                }
            }
            finally {
                outputStream.close();
                inputStream.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * mkdirs also creates any missing parents. An existing path returns early even when it is a
     * file. A failed create throws, and the exception is caught and printed right here, so the
     * caller cannot tell whether it worked.
     */
    public static void createDirectory(File file) {
        try {
            if (file.exists()) {
                return;
            }
            if (file.mkdirs()) {
                return;
            } else {
                throw new RuntimeException("Can not create dir " + file);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drops the first five characters of the literal and returns what follows.
     */
    public static String getSdkVersion() {
        return "SDK_v2.4.17".substring(5);
    }

    /**
     * Only null and the empty string count as empty; whitespace such as " " counts as not empty.
     */
    public static boolean isNotEmpty(String data) {
        if(data!=null && data.length()>0)
            return true;
        return false;
    }
}
