/*
 * Gathers device, app, locale and carrier facts from Android APIs and assembles them into several
 * JSON shapes for analytics requests. Small static getters each read one fact and fall back to a
 * default on failure. The build methods call those getters in a fixed order, add the time-zone
 * offset in seconds, and merge entries from the "AnalyticsCustomData" shared preferences.
 * buildContextJson adds a nested who/when/where/what context, and the static lastGpsLocation field
 * carries the last location fix from one call to the next. The builders catch exceptions around
 * their steps, so a failed step leaves its keys out instead of reaching the caller.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.device.ContextHelper;
import velverix.context.device.Prefs;
import velverix.context.network.BatteryInfo;
import velverix.context.network.NetworkInfoCollector;
import velverix.ruleengine.pushmanager.PushRegistrar;

public class DeviceInfo {
	/**
	 * Upper-cases the first character of each space-separated word and leaves the rest untouched,
	 * so "samsung SM-G960F" becomes "Samsung SM-G960F". Double spaces give empty words that add
	 * only a separator, so "a  b" becomes "A  B". split drops trailing empty words, so "lg "
	 * returns "Lg". Null or empty input is returned unchanged.
	 */
	public static String capitalizeWords(String inputStr) {
		String capitalizedStr = inputStr;
		try {
			if (inputStr != null && inputStr.length() > 0) {
				String strArray[] = inputStr.split(" ");
				if (strArray != null && strArray.length > 0) {
					StringBuilder builder = new StringBuilder("");
					for (int i = 0; i < strArray.length; i++) {
						String curWord = strArray[i];
						if (curWord.length() > 0) {
							builder.append(curWord.substring(0, 1)
									.toUpperCase());
						}
						if (curWord.length() > 1) {
							builder.append(curWord.substring(1));
						}
						if (i != strArray.length - 1) {
							builder.append(" ");
						}
					}
					capitalizedStr = builder.toString();
				}

			}
		} catch (Exception e) {
			capitalizedStr = inputStr;
		}
		return capitalizedStr;
	}

	public static String getPlatform() {
		return "Android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Replaces each dot in the release string with a colon and prefixes "a", e.g. "8.1.0" gives
	 * "a8:1:0"; if the replace fails, the unmodified release is used.
	 */
	public static String getOsVersionTag() {
		String versionStr = Build.VERSION.RELEASE;
		try {
			versionStr = versionStr.replaceAll("\\.", ":");

		} catch (Exception e) {
			versionStr = Build.VERSION.RELEASE;
		}
		return "a" + versionStr;
	}

	public static String getDeviceName() {
		return capitalizeWords(Build.MANUFACTURER + " " + Build.MODEL);
	}

	public static String getManufacturer() {
		return capitalizeWords(Build.MANUFACTURER);
	}

	public static String getModel() {
		return capitalizeWords(Build.MODEL);
	}

	/**
	 * If the window service lookup throws, the freshly created DisplayMetrics keeps its zero
	 * fields and the result is "0x0".
	 */
	public static String getResolution(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();

		try {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		} catch (Exception exp) {

		}

		return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
	}

	/**
	 * Prefers the network operator name and checks the SIM only when that name is empty or the
	 * call throws. With a ready SIM it still returns "No Sim" unless both the SIM serial and the
	 * operator name are non-empty. Any exception, including a SecurityException from reading the
	 * serial, also yields "No Sim".
	 */
	public static String getCarrierName(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				String nwOpName = manager.getNetworkOperatorName();
				if (nwOpName != null && nwOpName.length() > 0) {
					return capitalizeWords(nwOpName);
				}
			} catch (Exception e) {
			}

			if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String carrierName = "No Sim";
				String simSerial = manager.getSimSerialNumber();
				if (simSerial != null && simSerial.length() > 0) {
					String nwOpName = manager.getNetworkOperatorName();
					if (nwOpName != null && nwOpName.length() > 0)
						carrierName = nwOpName;
				}

				return capitalizeWords(carrierName);
			} else {
				return "No Sim";
			}
		} catch (SecurityException expSecurity) {
			return "No Sim";
		} catch (NullPointerException expNull) {
			return "No Sim";
		} catch (Exception exp) {
			return "No Sim";
		}
	}

	public static String getLocale() {
		Locale current = Locale.getDefault();
		// Joins language and country, e.g. "en_US"; capitalizeWords changes only the first
		// character, so this becomes "En_US".
		return capitalizeWords(current.getLanguage() + "_" + current.getCountry());
	}
	
	public static String getCountryCode() {
		Locale current = Locale.getDefault();
		// Empty when the default locale has no country.
		return current.getCountry();
	}

	/**
	 * Falls back to "1.0" only when the package is not found; a package without a versionName
	 * yields null.
	 */
	public static String getAppVersion(Context context) {
		String version = "1.0";
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;
	}

	/**
	 * Same lookup as getAppVersion but with dots replaced by colons, e.g. "2.3.1" becomes "2:3:1".
	 */
	public static String getAppVersionEncoded(Context context) {
		String version = "1.0";

		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = packageInfo.versionName;
			if (version != null && version.length() > 0) {
				version = version.replaceAll("\\.", ":");
			}

		} catch (PackageManager.NameNotFoundException e) {

		}

		return version;
	}

	/**
	 * The int versionCode is converted to text; "0" is returned when the package lookup fails.
	 */
	public static String getAppVersionCode(Context context) {
		String versionCode = "0";
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = packageInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = "0";
		}

		return versionCode;
	}

	/**
	 * Returns "1.0" if getPackageName throws, the same fallback text the version getters use.
	 */
	public static String getAppPackage(Context context) {
		String packageName = "1.0";
		try {
			packageName = context.getPackageName();
		} catch (Exception e) {
			packageName = "1.0";
		}

		return packageName;
	}

	/**
	 * Builds the flat "_"-prefixed device and app keys plus a "_custom" object, with no context,
	 * permissions or push data.
	 */
	public static JSONObject buildDeviceProperties(Context context) {
		JSONObject jsonProperties = new JSONObject();
		try {
			jsonProperties.put("_device",
					DeviceInfo.getDeviceName());
			jsonProperties.put("_make",
					DeviceInfo.getManufacturer());
			jsonProperties.put("_model",
					DeviceInfo.getModel());

			jsonProperties.put("_os",
					DeviceInfo.getPlatform());
			jsonProperties.put("_os_version",
					DeviceInfo.getOsVersion());
			jsonProperties.put("_carrier",
					DeviceInfo.getCarrierName(context));
			jsonProperties.put("_resolution",
					DeviceInfo.getResolution(context));
			jsonProperties.put("_locale",
					DeviceInfo.getLocale());

			// getOffset returns milliseconds, including any daylight saving in effect now.
			// Dividing by 1000 gives seconds, e.g. UTC+05:30 is 19800000 ms, sent as 19800.
			int dt = (int) TimeZone.getDefault().getOffset(
					System.currentTimeMillis());
			dt = dt / 1000;
			jsonProperties.put("_tz", dt);
			jsonProperties.put("_app_version",
					DeviceInfo.getAppVersion(context));
			jsonProperties.put("_app_code",
					DeviceInfo.getAppVersionCode(context));
			jsonProperties.put("_app_package",
					DeviceInfo.getAppPackage(context));

			// keys starting with "_" go to the top level, the rest under "_custom"
			JSONObject jsonCustomData = new JSONObject();
			// Stored preferences are merged after the built-in keys, so a stored "_carrier"
			// replaces the computed carrier, while a key such as "plan" lands inside "_custom".
			SharedPreferences sp = context.getSharedPreferences(
					"AnalyticsCustomData",
					Context.MODE_PRIVATE);
			Map<String, ?> data = null;
			data = sp.getAll();
			if (data != null && data.entrySet() != null
					&& data.entrySet().size() > 0) {
				for (Map.Entry<String, ?> rec : data.entrySet()) {
					if (rec.getKey().startsWith("_")) {
						jsonProperties.put(rec.getKey(), rec.getValue());
					} else {
						jsonCustomData.put(rec.getKey(), rec.getValue());
					}

				}
			}
			jsonProperties.put("_custom",
					jsonCustomData);
		} catch (JSONException e) {
		}

		return jsonProperties;
	}

	/**
	 * Builds the fullest property set: the base keys and custom split of buildDeviceProperties,
	 * plus push id, declared permissions, Play services status, cached user info and interests,
	 * installed competing apps and a heartbeat stamp. With stringify set, the JSON text is
	 * returned, URL-encoded if shouldEncode is also set. Otherwise the JSONObject itself is
	 * returned and shouldEncode has no effect.
	 */
	public static Object buildPayload(Context context, boolean shouldEncode,
			boolean stringify) {
		String strProperties = "";
		JSONObject jsonProperties = new JSONObject();
		try {
			jsonProperties.put("_device",
					DeviceInfo.getDeviceName());
			jsonProperties.put("_make",
					DeviceInfo.getManufacturer());
			jsonProperties.put("_model",
					DeviceInfo.getModel());

			jsonProperties.put("_os",
					DeviceInfo.getPlatform());
			jsonProperties.put("_os_version",
					DeviceInfo.getOsVersion());
			jsonProperties.put("_carrier",
					DeviceInfo.getCarrierName(context));
			jsonProperties.put("_resolution",
					DeviceInfo.getResolution(context));
			jsonProperties.put("_locale",
					DeviceInfo.getLocale());

			int dt = (int) TimeZone.getDefault().getOffset(
					System.currentTimeMillis());
			dt = dt / 1000;
			jsonProperties.put("_tz", dt);
			jsonProperties.put("_app_version",
					DeviceInfo.getAppVersion(context));
			jsonProperties.put("_app_code",
					DeviceInfo.getAppVersionCode(context));
			jsonProperties.put("_app_package",
					DeviceInfo.getAppPackage(context));

			JSONObject customDataJson = new JSONObject();
			SharedPreferences sp = context.getSharedPreferences(
					"AnalyticsCustomData",
					Context.MODE_PRIVATE);
			Map<String, ?> data = null;
			data = sp.getAll();
			if (data != null && data.entrySet() != null
					&& data.entrySet().size() > 0) {
				for (Map.Entry<String, ?> rec : data.entrySet()) {
					if (rec.getKey().startsWith("_")) {
						jsonProperties.put(rec.getKey(), rec.getValue());
					} else {
						customDataJson.put(rec.getKey(), rec.getValue());
					}

				}
			}
			jsonProperties.put("_custom",
					customDataJson);
			String fcmPushId = Prefs.getString(
					"lastFCMRegisterId", context);
			if (fcmPushId != null && fcmPushId.length() > 0) {
				jsonProperties.put(
						"fcmid",
						fcmPushId);
			}
			JSONObject permissionsJson = new JSONObject();
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_PERMISSIONS);
				if (pi != null) {
					try {
						// declared permissions, keyed by the short name after the last dot
						PermissionInfo permissions[] = pi.permissions;
						if (permissions != null && permissions.length > 0) {
							for (PermissionInfo permission : permissions) {
								String permissionName = permission.name;
								// "com.example.permission.C2D_MESSAGE" becomes the key
								// "C2D_MESSAGE". A name without a dot gives lastIndexOf -1, so the
								// whole name is kept. Names that share a last segment collapse
								// into one key.
								permissionsJson.put(permissionName.substring(permissionName
										.lastIndexOf(".") + 1), true);
							}
						}
					} catch (Exception idx) {
					}
				}
			} catch (Exception exp) {

			}

			jsonProperties.put("permissions", permissionsJson);

			jsonProperties.put("playservice",
					PushRegistrar.getPlayServicesStatus(context));

			try {
				// The cached text is parsed as a JSON object; text that fails to parse is skipped
				// without affecting the other keys.
				String userInfoPref = Prefs.getString(
						"cacheUserInfoDataSet", context);
				if (userInfoPref != null && userInfoPref.length() > 0) {
					jsonProperties.put("userinfo",
							new JSONObject(userInfoPref));
				}
			} catch (Exception e1) {
			}

			try {
				String interestPref = Prefs.getString(
						"cacheInterestDataSet", context);
				if (interestPref != null && interestPref.length() > 0) {
					jsonProperties.put("interests",
							new JSONArray(interestPref));
				}
			} catch (Exception e1) {
			}

			try {
				// ids of received competing apps that are installed on the device
				JSONArray competingAppArr = new JSONArray();
				String competingAppsStr = Prefs.getString(
						"competingAppLastRecv", context);
				if (competingAppsStr != null && competingAppsStr.length() > 0) {
					// The cached list is a JSON array of objects with "package" and "id". An app
					// counts as installed when the package manager returns a launch intent for it,
					// so packages without a launchable activity are skipped. A missing "package"
					// or "id" makes getString throw, which ends the loop and leaves
					// "competingapps" out entirely.
					JSONArray competingApps = new JSONArray(competingAppsStr);
					if (competingApps != null && competingApps.length() > 0) {
						for (int idx = 0; idx < competingApps.length(); idx++) {
							JSONObject competingApp = competingApps
									.getJSONObject(idx);
							if (competingApp != null) {
								String packageStr = competingApp
										.getString("package");
								if (packageStr != null
										&& packageStr.length() > 0) {
									Intent launchIntent = context.getPackageManager()
											.getLaunchIntentForPackage(packageStr);
									if (launchIntent != null) {
										String appId = competingApp
												.getString("id");
										if (appId != null && appId.length() > 0) {
											competingAppArr.put(appId);
										}
									}
								}
							}
						}
					}
					jsonProperties
							.put("competingapps", competingAppArr);
				}

			} catch (Exception e) {
			}

			try {
				// 15 * 60 * 1000 = 900000 ms. "hb" (current epoch seconds) is added only when the
				// stored heartbeat time is positive and less than 15 minutes old; a heartbeat 10
				// minutes ago is 600000 ms and qualifies.
				long heartBeatTimeOut = 15 * 60 * 1000;
				long lastHbEpoch = Prefs.getLong("lastHeartBeatEpoch",
						context);
				long currentTime = System.currentTimeMillis();
				if (lastHbEpoch > 0 && (currentTime - lastHbEpoch) < heartBeatTimeOut) {
					jsonProperties.put("hb", (System.currentTimeMillis() / 1000));
				}
			} catch (Exception e1) {
			}
		} catch (JSONException e) {
		}

		// Serialised after every step, so the string and the returned object carry the same keys.
		strProperties = jsonProperties.toString();

		try {
			if (shouldEncode) {
				strProperties = URLEncoder.encode(strProperties, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
		}

		if (stringify) {
			return strProperties;
		} else {
			return jsonProperties;
		}
	}

	/**
	 * Nests the full context JSON under "context" and merges every custom preference at the top
	 * level whatever its prefix, then always URL-encodes the text. Because it calls
	 * buildContextJson, it can also start location updates.
	 */
	public static String buildEncodedProperties(Context context) {
		String properties = "";
		JSONObject jsonProperties = new JSONObject();
		try {
			jsonProperties.put("_device",
					DeviceInfo.getDeviceName());
			jsonProperties.put("_make",
					DeviceInfo.getManufacturer());
			jsonProperties.put("_model",
					DeviceInfo.getModel());

			jsonProperties.put("_os",
					DeviceInfo.getPlatform());
			jsonProperties.put("_os_version",
					DeviceInfo.getOsVersion());
			jsonProperties.put("_carrier",
					DeviceInfo.getCarrierName(context));
			jsonProperties.put("_resolution",
					DeviceInfo.getResolution(context));
			jsonProperties.put("_locale",
					DeviceInfo.getLocale());

			int dt = (int) TimeZone.getDefault().getOffset(
					System.currentTimeMillis());
			dt = dt / 1000;
			jsonProperties.put("_tz", dt);
			jsonProperties.put("_app_version",
					DeviceInfo.getAppVersion(context));
			jsonProperties.put("_app_code",
					DeviceInfo.getAppVersionCode(context));
			jsonProperties.put("_app_package",
					DeviceInfo.getAppPackage(context));

			try {
				JSONObject jsonContext = buildContextJson(context);
				jsonProperties.put("context",
						jsonContext);
			} catch (JSONException e) {

			}

			SharedPreferences sp = context.getSharedPreferences(
					"AnalyticsCustomData",
					Context.MODE_PRIVATE);
			Map<String, ?> data = null;
			data = sp.getAll();
			if (data != null && data.entrySet() != null
					&& data.entrySet().size() > 0) {
				// Both branches put at the top level, so a custom key can overwrite a built-in key
				// of the same name, including "context".
				for (Map.Entry<String, ?> rec : data.entrySet()) {
					if (rec.getKey().startsWith("_")) {
						jsonProperties.put(rec.getKey(), rec.getValue());
					} else {
						jsonProperties.put(rec.getKey(), rec.getValue());
					}

				}
			}

		} catch (JSONException e) {
		}

		properties = jsonProperties.toString();
		try {
			// UTF-8 is always supported, so this catch is not expected to run.
			properties = URLEncoder.encode(properties, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return properties;
	}

	/**
	 * Same keys as buildEncodedProperties, returned as a JSONObject without encoding.
	 */
	public static JSONObject buildBaseProperties(Context context) {
		JSONObject jsonProperties = new JSONObject();
		try {
			jsonProperties.put("_device",
					DeviceInfo.getDeviceName());
			jsonProperties.put("_make",
					DeviceInfo.getManufacturer());
			jsonProperties.put("_model",
					DeviceInfo.getModel());

			jsonProperties.put("_os",
					DeviceInfo.getPlatform());
			jsonProperties.put("_os_version",
					DeviceInfo.getOsVersion());
			jsonProperties.put("_carrier",
					DeviceInfo.getCarrierName(context));
			jsonProperties.put("_resolution",
					DeviceInfo.getResolution(context));
			jsonProperties.put("_locale",
					DeviceInfo.getLocale());

			int dt = (int) TimeZone.getDefault().getOffset(
					System.currentTimeMillis());
			dt = dt / 1000;
			jsonProperties.put("_tz", dt);
			jsonProperties.put("_app_version",
					DeviceInfo.getAppVersion(context));
			jsonProperties.put("_app_code",
					DeviceInfo.getAppVersionCode(context));
			jsonProperties.put("_app_package",
					DeviceInfo.getAppPackage(context));

			try {
				JSONObject jsonContext = buildContextJson(context);
				jsonProperties.put("context",
						jsonContext);
			} catch (JSONException e) {

			}

			SharedPreferences sp = context.getSharedPreferences(
					"AnalyticsCustomData",
					Context.MODE_PRIVATE);
			Map<String, ?> data = null;
			data = sp.getAll();
			if (data != null && data.entrySet() != null
					&& data.entrySet().size() > 0) {
				for (Map.Entry<String, ?> rec : data.entrySet()) {
					if (rec.getKey().startsWith("_")) {
						jsonProperties.put(rec.getKey(), rec.getValue());
					} else {
						jsonProperties.put(rec.getKey(), rec.getValue());
					}

				}
			}

		} catch (JSONException e) {
		}

		return jsonProperties;
	}

	/**
	 * Short-key variant that adds the device id, the colon-encoded OS and app versions, country
	 * code, and memory and storage figures. A single catch wraps every put, so the first failure,
	 * for example in a ContextHelper call, leaves out every later key.
	 */
	public static JSONObject buildLegacyParams(Context context) {
		JSONObject jsonParams = new JSONObject();

		try {
			jsonParams.put("did",
					Api.getDeviceId(context));

			jsonParams.put("d",
					DeviceInfo.getDeviceName());
			jsonParams.put("ma",
					DeviceInfo.getManufacturer());
			jsonParams.put("mo",
					DeviceInfo.getModel());

			jsonParams.put("p",
					DeviceInfo.getPlatform());
			jsonParams.put("pv",
					DeviceInfo.getOsVersion());
			

			jsonParams.put("pva",
					DeviceInfo.getOsVersionTag());
			
			
			jsonParams.put("c",
					DeviceInfo.getCarrierName(context));
			jsonParams.put("r",
					DeviceInfo.getResolution(context));
			jsonParams.put("cc",
					DeviceInfo.getCountryCode());
			jsonParams.put("l",
					DeviceInfo.getLocale());

			int dt = (int) TimeZone.getDefault().getOffset(
					System.currentTimeMillis());
			dt = dt / 1000;
			jsonParams.put("tz", dt);

			jsonParams.put("av",
					DeviceInfo.getAppVersion(context));
			jsonParams.put("ava",
					DeviceInfo.getAppVersionEncoded(context));
			jsonParams.put("ac",
					DeviceInfo.getAppVersionCode(context));
			jsonParams.put("ap",
					DeviceInfo.getAppPackage(context));

			
			// The same two getMemoryKb calls that feed "ram" in buildContextJson; here the values
			// are stored as returned, not converted to strings.
			jsonParams.put("rf",
					ContextHelper.getMemoryKb(
							0, context));
			jsonParams.put("rt",
					ContextHelper.getMemoryKb(
							1, context));
			
			

			// true and false select the two storage areas that buildContextJson reports separately
			// under "i_" and "e_".
			jsonParams.put("sif",
					ContextHelper
							.getAvailableStorageKb(true));

			jsonParams.put("sit",
					ContextHelper
							.getTotalStorageKb(true));
			
			
			jsonParams.put("sef",
					ContextHelper
							.getAvailableStorageKb(false));

			jsonParams.put("set",
					ContextHelper
							.getTotalStorageKb(false));

		} catch (Exception e) {

		}

		return jsonParams;
	}

	/**
	 * Last location fetched by buildContextJson, kept for the life of the process and reused when
	 * no refresh is due. Each refresh replaces it, even with null.
	 */
	private static JSONObject lastGpsLocation = null;

	/**
	 * Decides whether buildContextJson should fetch a fresh location, and starts location updates
	 * as a side effect when the answer is yes. A refresh is due when no time is stored or the
	 * elapsed time reaches refreshIntervalMs. With that interval at 0, any non-negative elapsed
	 * time is due, so only a stored time in the future skips the refresh.
	 */
	private static boolean shouldRefreshLocation(Context context) {
		boolean shouldRefresh = false;
		try {
			long refreshIntervalMs = 0L;
			long lastLocationTime = Prefs.getLong(
					"appLastLocationTime", context);
			long currentTime = System.currentTimeMillis();
			boolean due = true;
			if (lastLocationTime <= 0) {
				due = true;
			} else if ((currentTime - lastLocationTime) >= refreshIntervalMs) {
				due = true;
			} else if ((currentTime - lastLocationTime) < refreshIntervalMs) {
				due = false;
			}
			if (due) {
				shouldRefresh = true;
			}

		} catch (Exception exp) {
			shouldRefresh = false;
		}
		try {
			// only refresh when the play services location classes are present
			if (shouldRefresh) {
				shouldRefresh = false;
				String playServiceName = "com.google.android.gms.location.LocationListener";
				Class<?> play = Class.forName(playServiceName);
				if (play.getSimpleName().equals("LocationListener")) {
					shouldRefresh = true;
					LocationHelper.startLocationUpdates(context);
				}
			}
		} catch (Exception e) {
		}
		return shouldRefresh;
	}

	/**
	 * Assembles the "who", "when", "where" and "what" sections, each in its own try, so one
	 * failure drops only its part. The location check runs first, so a due refresh has already
	 * started updates before the fix is read below.
	 */
	private static JSONObject buildContextJson(Context context) {
		boolean refreshLocation = shouldRefreshLocation(context);
		JSONObject jsonContext = new JSONObject();
		try {
			JSONObject jsonWho = new JSONObject();

			try {
				JSONObject jsonDevice = new JSONObject();
				jsonDevice
						.put("d",
								getDeviceName());
				jsonDevice
						.put("ma",
								getManufacturer());
				jsonDevice.put("mo",
						getModel());

				jsonDevice.put("p",
						getPlatform());
				jsonDevice.put("pv",
						getOsVersion());
				jsonDevice.put("sdkv",
						"SDK_v2.4.17");
				jsonDevice.put(
						"sdkiv",
						2417);
				jsonDevice.put("c",
						getCarrierName(context));
				jsonDevice.put("r",
						getResolution(context));

				jsonDevice.put("cc",
						getCountryCode());

				jsonDevice.put("l",
						getLocale());
				jsonDevice.put("av",
						getAppVersion(context));
				jsonDevice.put("ac",
						getAppVersionCode(context));

				jsonDevice.put("ap",
						getAppPackage(context));

				jsonWho.put("device", jsonDevice);
			} catch (Exception e) {

			}

			try {
				JSONObject jsonRam = new JSONObject();

				// Memory figures are stored as strings here, unlike in buildLegacyParams.
				jsonRam.put("f",
						ContextHelper.getMemoryKb(0, context) + "");
				jsonRam.put("t",
						ContextHelper.getMemoryKb(1, context) + "");

				jsonWho.put("ram", jsonRam);
			} catch (Exception e) {

			}

			try {
				JSONObject jsonBattery = BatteryInfo.getBatteryInfo(context);
				if (jsonBattery != null) {
					jsonWho.put("battery", jsonBattery);
				}
			} catch (Exception e) {

			}

			try {
				JSONObject jsonStorage = new JSONObject();

				jsonStorage
						.put("i_f",
								ContextHelper
										.getAvailableStorageKb(true)
										+ "");
				jsonStorage
						.put("i_t",
								ContextHelper
										.getTotalStorageKb(true)
										+ "");

				jsonStorage
						.put("e_f",
								ContextHelper
										.getAvailableStorageKb(false)
										+ "");
				jsonStorage
						.put("e_t",
								ContextHelper
										.getTotalStorageKb(false)
										+ "");

				jsonWho.put("space", jsonStorage);
			} catch (Exception e) {

			}

			try {
				JSONObject jsonNwInfo = NetworkInfoCollector
						.collectNetworkInfo(context);
				if (jsonNwInfo != null) {
					jsonWho.put("network", jsonNwInfo);
				}
			} catch (Exception e) {

			}
			
			
			
			try {
				String profileAttrib=  Prefs.getString( "profileAttributionInfo", context);
				if (profileAttrib != null && profileAttrib.length() > 0) {
					jsonWho.put("refname", profileAttrib);
				}
			} catch (Exception e) {

			}

			jsonContext.put("who", jsonWho);
		} catch (Exception exp) {

		}

		try {
			JSONObject jsonWhen = new JSONObject();
			// Seconds since the epoch, truncated.
			jsonWhen.put("timestamp", (System.currentTimeMillis() / 1000));
			jsonContext.put("when", jsonWhen);
		} catch (Exception exp) {

		}

		try {
			JSONObject jsonWhere = new JSONObject();
			// If getCurrentContext returns null, each geo put fails on its own and "geo" stays
			// empty. The location lookup then throws a NullPointerException, which the
			// JSONException catch does not take, so the outer catch skips "where" entirely.
			ContextSdk contextSdk = new ContextSdk(context);
			ContextData contextData = contextSdk.getCurrentContext();
			try {
				JSONObject jsonGeo = new JSONObject();

				try {
					jsonGeo.put("cty", contextData.getGeoMetricsData().get(
							"cty"));
				} catch (Exception e) {

				}
				try {
					jsonGeo.put("cc", contextData.getGeoMetricsData().get(
							"cc"));
				} catch (Exception e) {

				}
				jsonWhere.put("geo", jsonGeo);
			} catch (JSONException e) {

			}

			try {
				JSONObject jsonLocation = new JSONObject();

				jsonLocation.put("place", contextData.getLocationType()
						.toString());
				jsonWhere.put("location", jsonLocation);
			} catch (JSONException e) {

			}

			try {
				// a fresh location is fetched only when due; otherwise the cached one is reused
				if (refreshLocation) {
					lastGpsLocation = LocationHelper.getLocationJson(context);
					if (lastGpsLocation != null && lastGpsLocation.length() > 0) {
						jsonWhere.put("gpsloc", lastGpsLocation);
						Prefs.putLong("appLastLocationTime",
								System.currentTimeMillis(), context);
					}
				} else {
					if (lastGpsLocation != null && lastGpsLocation.length() > 0) {
						jsonWhere.put("gpsloc", lastGpsLocation);
					}
				}
			} catch (IllegalStateException illExp) {
			} catch (Exception exp) {

			}

			jsonContext.put("where", jsonWhere);
		} catch (Exception exp) {

		}

		try {
			JSONObject jsonWhat = new JSONObject();

			// "what" is always sent as an empty object.
			jsonContext.put("what", jsonWhat);
		} catch (Exception exp) {

		}

		return jsonContext;
	}

	/**
	 * Puts the context under "context" only when it has at least one key, then adds "_tz" in
	 * seconds, and URL-encodes the text when asked.
	 */
	public static String buildContextString(Context context, boolean shouldEncode) {
		JSONObject jsonParams = new JSONObject();
		JSONObject jsonContext = buildContextJson(context);
		try {
			if (jsonContext != null && jsonContext.keys().hasNext())
				jsonParams.put(
						"context",
						jsonContext);
			int dt = (int) TimeZone.getDefault().getOffset(
					System.currentTimeMillis());
			dt = dt / 1000;
			jsonParams.put("_tz", dt);
			

		} catch (Exception exp) {

		}
		String contextStr = "";
		try {
			contextStr = jsonParams.toString();
			if (shouldEncode) {
				contextStr = URLEncoder.encode(contextStr, "UTF-8");
			}
		} catch (UnsupportedEncodingException expUe) {

		} catch (Exception exp) {

		}
		return contextStr;
	}

	/**
	 * Same as buildContextString, but returns the JSONObject without serialising it.
	 */
	public static JSONObject buildContextObject(Context context) {
		JSONObject jsonParams = new JSONObject();
		JSONObject jsonContext = buildContextJson(context);
		try {
			if (jsonContext != null && jsonContext.keys().hasNext())
				jsonParams.put(
						"context",
						jsonContext);
			int dt = (int) TimeZone.getDefault().getOffset(
					System.currentTimeMillis());
			dt = dt / 1000;
			jsonParams.put("_tz", dt);
			
		} catch (Exception exp) {

		}
		return jsonParams;
	}
}
