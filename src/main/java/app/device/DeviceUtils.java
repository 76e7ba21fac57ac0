/*
 * Collects static device and app helpers: network and permission checks, storage and memory sizes,
 * placeholder substitution in text, JSON diffing, Bundle conversion and ZIP extraction, plus
 * launchers that pack campaign data and images into an Intent for the UIEventsHandler activity.
 * Nearly every method catches its own exceptions and falls back to a default (false, null, -1, 0,
 * an empty string or the input unchanged) instead of throwing, so callers must read those defaults
 * as failure. The only shared state is a lazily cached ApplicationInfo and a public enabled flag.
 * unzip calls extractEntry for each archive entry, which uses ensureDir for missing folders, and
 * toPersistableBundle filters values through isSupportedBundleValue before copying them with
 * putValue.
 */
package app.device;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.util.settings.SdkEnums.NetworkStatus.NetworkType;
import app.logging.SdkLog;
import velverix.context.ui.PushNotificationHelper;
import velverix.context.ui.UIEventsHandler;

public class DeviceUtils {
	/**
	 * Filled by getAppInfo on its first successful lookup and then returned for every later call,
	 * whatever context is passed.
	 */
	private static ApplicationInfo appInfo=null;
	public static boolean enabled = false;
	public static void setEnabled(boolean flag){
		enabled = flag;
	}
	
	/**
	 * Encodes in form style with UTF-8, so "a b&c" becomes "a+b%26c". Only the encoding exception
	 * is caught, so str must not be null.
	 */
	public static String urlEncode(String str){
	    try{
	    	return URLEncoder.encode(str,"UTF-8");
	    }catch(UnsupportedEncodingException uee){
	    }
	    // UTF-8 support is required of every Java platform, so in practice this fallback to the
	    // raw input is not reached.
	    return str;
	}
	
	/**
	 * Returns true as soon as any network of any type reports CONNECTED. A missing service, an
	 * empty list or any exception gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		try{
			boolean connected = false;
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm!=null) {
                NetworkInfo[] info = cm.getAllNetworkInfo();
                if(info!=null&&info.length>0){
                	for(NetworkInfo inf : info) {
                	    if (inf.getState() == NetworkInfo.State.CONNECTED){
                	    		connected = true;
                	    		break;
                	    }
                	}
                }
            }
        return connected;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * The package manager check is made first, and on API 23 and later its result is replaced by
	 * ContextCompat.checkSelfPermission so runtime grants decide. An exception keeps whatever the
	 * last finished check produced, which is false if none finished.
	 */
	public static boolean hasPermission(Context context,String permName){
		boolean flag = false;
		try{
		    PackageManager pm = context.getPackageManager();
		    flag = (pm.checkPermission(permName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			    flag = android.support.v4.content.ContextCompat.checkSelfPermission(context, permName) == PackageManager.PERMISSION_GRANTED;
		    }
		}catch(Exception e){
		}
		return flag;
	}
	
	/**
	 * Wi-Fi takes precedence over cellular. Cellular types not listed below map to NO_NETWORK,
	 * and so does any exception.
	 */
	public static NetworkType getNetworkType(Context context){
	     // Stays NO_NETWORK if anything below throws, for example when no Wi-Fi NetworkInfo is
	     // returned and isConnected is called on null.
	     NetworkType networkType =  NetworkType.NO_NETWORK;
	      try{
	    	  ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		      NetworkInfo mobWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		      // A connected Wi-Fi link ends the lookup, and the telephony service is never
		      // queried.
		      if (mobWifi.isConnected()){
		   	      networkType = NetworkType.WIFI_NETWORK;
		      }else{
				  TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		          int mobileNetworkType = telephonyManager.getNetworkType();
		           switch(mobileNetworkType)
		           {
		           	  // GSM, GPRS, EDGE, CDMA, 1xRTT and iDEN all map to the 2G value.
		           	  case TelephonyManager.NETWORK_TYPE_GSM:
		           	  case TelephonyManager.NETWORK_TYPE_GPRS:
		       			  networkType =  NetworkType.TWOG_NETWORK;
		                 break;

		           	  case TelephonyManager.NETWORK_TYPE_EDGE:
		       			  networkType =  NetworkType.TWOG_NETWORK;
		                 break;

		              case TelephonyManager.NETWORK_TYPE_CDMA:
		       			  networkType =  NetworkType.TWOG_NETWORK;
		                  break;

		              case TelephonyManager.NETWORK_TYPE_1xRTT:
		       			  networkType =  NetworkType.TWOG_NETWORK;
		                  break;

		              case TelephonyManager.NETWORK_TYPE_IDEN:
		            	  networkType =  NetworkType.TWOG_NETWORK;
		                  break;

		              // EHRPD, the EVDO revisions, HSDPA, HSPA, HSUPA, UMTS, TD-SCDMA and HSPA+
		              // all map to the 3G value.
		              case TelephonyManager.NETWORK_TYPE_EHRPD:
		            	  	networkType =  NetworkType.THREEG_NETWORK1;
		       			  break;

		              case TelephonyManager.NETWORK_TYPE_EVDO_0:
		            	  	networkType =  NetworkType.THREEG_NETWORK1;
		       			  break;

		              case TelephonyManager.NETWORK_TYPE_EVDO_A:
		            	  	networkType =  NetworkType.THREEG_NETWORK1;
		                  break;

		              case TelephonyManager.NETWORK_TYPE_EVDO_B:
		            	  	networkType =  NetworkType.THREEG_NETWORK1;
		                  break;

		              case TelephonyManager.NETWORK_TYPE_HSDPA:
		            	  networkType =  NetworkType.THREEG_NETWORK1;
		                 break;

		              case TelephonyManager.NETWORK_TYPE_HSPA:
		            	  networkType =  NetworkType.THREEG_NETWORK1;
		                  break;

		              case TelephonyManager.NETWORK_TYPE_HSUPA:
		            	  networkType =  NetworkType.THREEG_NETWORK1;
		                  break;

		              case TelephonyManager.NETWORK_TYPE_UMTS:
		            	  networkType =  NetworkType.THREEG_NETWORK1;
		                  break;

		              case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
		              case TelephonyManager.NETWORK_TYPE_HSPAP:
		            	  	networkType =  NetworkType.THREEG_NETWORK1;
		                  break;

		              case TelephonyManager.NETWORK_TYPE_NR: // 5G, reported as 4G
		              case TelephonyManager.NETWORK_TYPE_LTE:
		            	  	networkType =  NetworkType.FOURG_NETWORK1;
		                  break;
		              default:
		            	    networkType =  NetworkType.NO_NETWORK;
		           }
		      }
	      }
	      catch(Exception e){
	      }
	      return networkType;
	}
	
	/**
	 * Replaces each "<<name>>" or "<<name:default>>" with the stored custom variable, or else the
	 * default, or else nothing. With no stored name, "Hi <<name:friend>>!" becomes "Hi friend!".
	 * If "Ann" is stored it becomes "Hi Ann!". Any exception returns the text as substituted so
	 * far.
	 */
	public static String replaceVariables(String message,Context context){
		String text = message;
		try{
			int fromIndex = 0;
			int prevIndex = -2;
			while(true){
				// Each pass searches from the start of the already substituted text, so a value
				// that itself contains a complete placeholder is expanded on the next pass.
				int openIndex = text.indexOf("<<", fromIndex);
				if(prevIndex==openIndex){
					fromIndex = openIndex+1;
					continue;
				}
				// The closing marker is searched only after the opening one. Text with no complete
				// "<<...>>" pair ends the loop at the else branch below.
				int closeIndex = text.indexOf(">>", openIndex+2);
				if(openIndex!=-1 && closeIndex != -1){
				 String key = text.substring(openIndex+2,closeIndex);
				 if(key!=null && key.length()>0){
				 // Splits on ":" so the part before it is the variable name and the second part is
				 // the default. Further segments, as in "a:b:c", are ignored.
				 String parts[] = key.split(":");
				 if(!(parts!=null && parts.length>0)){
					 return text;
				 }
				 Object variableValue = velverix.activitysdk.ContextSdk.getCustomVariable(parts[0], context);
				 String placeholder = "<<"+key+">>";
				 String replaceValue=placeholder;
				 if(variableValue != null){
					 // A non-null value of any type is turned into text by concatenation, so an
					 // Integer 5 becomes "5".
					 replaceValue = variableValue + "";
				 }else if(parts.length > 1){
					 replaceValue = parts[1];
				 }else{
					 // A missing variable with no default removes the placeholder entirely.
					 replaceValue = "";
				 }
				  // placeholder and value are taken literally, not as regex syntax
				  text = text.replaceFirst(Pattern.quote(placeholder), Matcher.quoteReplacement(replaceValue));
				 }else{
					 // An empty key, as in "<<>>", stops substitution and returns the text with
					 // any later placeholders left as they are.
					 return text;
				 }
				}else{
					return text;
				}
				if(openIndex==-1){
					return text;
				}
			}
		}catch(Exception e){
			return text;
		}
	}
	
	/**
	 * Builds an explicit Intent for UIEventsHandler with the campaign id, data, the full-view
	 * layout id and up to three images, then starts it. Every failure, SecurityException included,
	 * is swallowed, so the caller gets no signal that nothing was shown.
	 */
	public static void showInAppFullView(Context context,String campaignId,String data,Bitmap icon,Bitmap banner,byte imageBytes[]){
		try{
		 Intent iwindow = new Intent(context,UIEventsHandler.class);
		 // The layout is resolved by name at runtime and passed to the activity as the "resid"
		 // extra.
		 int resId = PushNotificationHelper.getResourceId(context, "layout","fenranex_sdk_inappfullview");
		 if(icon != null){
		 ByteArrayOutputStream stream = new ByteArrayOutputStream();
		 // Bitmaps are sent as PNG bytes, for which the quality argument has no effect. A null
		 // image leaves its extra unset.
		 icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
		 byte[] byteArr = stream.toByteArray();
		 iwindow.putExtra("cmpimg1", byteArr);
		 }
		 if(banner != null){
			 ByteArrayOutputStream stream = new ByteArrayOutputStream();
			 banner.compress(Bitmap.CompressFormat.PNG, 100, stream);
			 byte[] byteArr2 = stream.toByteArray();
			 iwindow.putExtra("cmpimg2", byteArr2);
		 }
		 // The raw bytes are passed as given, even when null.
		 iwindow.putExtra("cmpimg3", imageBytes);
		 iwindow.putExtra("cmpid", campaignId);
		 iwindow.putExtra("cmpdata", data);
		 iwindow.putExtra("resid", resId);
		 // NEW_TASK is required when starting an activity from a context that is not an Activity,
		 // such as an application or service context.
		 iwindow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 context.startActivity(iwindow);
		}catch(SecurityException se){
		}catch(Exception e){
		}
	}
	
	/**
	 * Picks the layout by type, ignoring case: "Mini", "Header" or "Footer". Any other type still
	 * starts the activity with resid 0. A null type throws inside the try, and nothing is
	 * launched.
	 */
	public static void showInAppView(Context context, String type,String campaignId, String data, Bitmap image, Bitmap logo ){
		try{
		 Intent iwindow = new Intent(context,UIEventsHandler.class);
		 int resId=0;
		 if(type.equalsIgnoreCase("Mini")){
			 resId = PushNotificationHelper.getResourceId(context, "layout","fenranex_sdk_inappminiview");
		 }else if(type.equalsIgnoreCase("Header")){
			 resId = PushNotificationHelper.getResourceId(context, "layout","fenranex_sdk_inappheaderview");
		 }else if(type.equalsIgnoreCase("Footer")){
			 resId = PushNotificationHelper.getResourceId(context, "layout","fenranex_sdk_inappfooterview"); 
		 }
		 if(image != null){
		 ByteArrayOutputStream stream = new ByteArrayOutputStream();
		 image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		 byte[] byteArr = stream.toByteArray();
		 iwindow.putExtra("cmpimg1", byteArr);
		 }
		 if(logo != null){
			 ByteArrayOutputStream stream = new ByteArrayOutputStream();
			 logo.compress(Bitmap.CompressFormat.PNG, 100, stream);
			 byte[] byteArr2 = stream.toByteArray();
			 iwindow.putExtra("cmpimg2", byteArr2);
		 }
		 iwindow.putExtra("cmpid", campaignId);
		 iwindow.putExtra("cmpdata", data);
		 iwindow.putExtra("resid", resId);
		 iwindow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 context.startActivity(iwindow);
		}catch(SecurityException se){
		}catch(Exception e){
		}
	}
	
	/**
	 * Uses the same extras as showInAppView but always the rating layout. Unlike the other
	 * launchers, failures here print a stack trace.
	 */
	public static void showRatingView(Context context, String campaignId, String data, Bitmap image, Bitmap logo ){
		try{
		 Intent iwindow = new Intent(context,UIEventsHandler.class);
		 int resId = PushNotificationHelper.getResourceId(context, "layout","fenranex_sdk_ratingview");
		 if(image != null){
		 ByteArrayOutputStream stream = new ByteArrayOutputStream();
		 image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		 byte[] byteArr = stream.toByteArray();
		 iwindow.putExtra("cmpimg1", byteArr);
		 }
		 if(logo != null){
			 ByteArrayOutputStream stream = new ByteArrayOutputStream();
			 logo.compress(Bitmap.CompressFormat.PNG, 100, stream);
			 byte[] byteArr2 = stream.toByteArray();
			 iwindow.putExtra("cmpimg2", byteArr2);
		 }
		 iwindow.putExtra("cmpid", campaignId);
		 iwindow.putExtra("cmpdata", data);
		 iwindow.putExtra("resid", resId);
		 iwindow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 context.startActivity(iwindow);
		}catch(SecurityException se){
			se.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends only the id, the data and the survey layout id, with no images.
	 */
	public static void showSurveyView(Context context, String campaignId, String data ){
		try{
		 Intent iwindow = new Intent(context,UIEventsHandler.class);
		 int resId = PushNotificationHelper.getResourceId(context, "layout","fenranex_sdk_inappsurveyview");
		 iwindow.putExtra("cmpid", campaignId);
		 iwindow.putExtra("cmpdata", data);
		 iwindow.putExtra("resid", resId);
		 iwindow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 context.startActivity(iwindow);
		}catch(SecurityException se){
		}catch(Exception e){
		}
	}
	
	/**
	 * Available bytes are available blocks times block size, so 1000 blocks of 4096 bytes give
	 * 4,096,000 bytes, or 4000 KB. On failure val stays -1, and -1/1024 is 0 in integer division,
	 * so errors show up as 0 KB. The long-valued StatFs methods exist only from API 18, which is
	 * why NoSuchMethodError is caught.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getAvailableStorageKb(boolean internal){
	    long val = -1;
		try{
			android.os.StatFs statFs = null;
			if(internal){
				// internal measures the data partition. Otherwise the primary external storage
				// directory is measured.
				statFs = new android.os.StatFs(Environment.getDataDirectory().getPath());
			}else{
				statFs = new android.os.StatFs(Environment.getExternalStorageDirectory().getPath());
			}
			val = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		}catch(NoSuchMethodError err){
		}catch(Exception e){
		}
		return val/1024;
	}
	
	/**
	 * Same layout and error handling as getAvailableStorageKb but reports capacity through
	 * getTotalBytes, so a failure also returns 0 KB.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getTotalStorageKb(boolean internal){
	    long val = -1;
		try{
			android.os.StatFs statFs = null;
			if(internal){
				statFs = new android.os.StatFs(Environment.getDataDirectory().getPath());
			}else{
				statFs = new android.os.StatFs(Environment.getExternalStorageDirectory().getPath());
			}
			val = statFs.getTotalBytes();
		}catch(NoSuchMethodError err){
		}catch(Exception e){
		}
		return val/1024;
	}
	// 1 - Total
	// 2 - Used
	// 0 - Free
	public static long getMemoryKb(int opCode,Context context){
		// On API 16 and later the figures are system-wide RAM from ActivityManager.MemoryInfo.
		// Below that they fall back to this process's Java heap from Runtime, so the meaning
		// depends on the API level.
		long freeMem=0;
		long totalMem = 0;
		long usedMem=-1;
		try{
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                freeMem = mi.availMem ;
                if(totalMem==0){
                	totalMem = mi.totalMem;
                }
                if(usedMem==-1){
                	// For example, 3,000,000,000 bytes total and 1,000,000,000 available give
                	// 2,000,000,000 used, returned as 1,953,125 KB.
                	usedMem = (mi.totalMem - mi.availMem) ;
                }
            }else{
            	Runtime rt = Runtime.getRuntime();
                freeMem = rt.freeMemory();
                totalMem = rt.totalMemory();
                usedMem = totalMem-freeMem;
            }
		}catch(Exception e){
		}
		// Any other opCode returns 0. An exception before assignment also ends up as 0, because
		// -1/1024 truncates to 0.
		if(opCode==0){
		 return freeMem/1024;
		}else if(opCode==1){
			return totalMem/1024;
		}else if(opCode==2){
			return usedMem/1024;
		}
	    return 0;
	}
	
	/**
	 * Looks up the non-public isWifiApEnabled by reflection among the methods the runtime
	 * WifiManager class declares, and invokes it with no arguments. If the method is absent or
	 * every call fails, the result is false.
	 */
	public static boolean isWifiApEnabled(Context context){
        try{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wifiManager != null){
				Method[] methods = wifiManager.getClass().getDeclaredMethods();
				for(Method method: methods){
					if(method.getName().equals("isWifiApEnabled")){
						try {
							return (Boolean)method.invoke(wifiManager);
						} catch (IllegalArgumentException e) {
						} catch (IllegalAccessException e) {
						} catch (Exception e) {
						}
					}
				}
			}			
		}catch(Exception e){
		}
		return false;
	}
	
	/**
	 * Returns the keys of the mobile object whose values are absent on the server or differ from
	 * it. Keys found only on the server are ignored. With server {"a":1,"b":"x"} and mobile
	 * {"a":2,"b":"x","c":true} the result is {"a":2,"c":true}. A null or empty server object
	 * returns the mobile object itself.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject diffJson(JSONObject personJsonServer, JSONObject personJsonMobile){
		JSONObject changedJson = new JSONObject();
		 try{
		   if(personJsonServer!=null && personJsonServer.length() > 0){
		  Iterator<String> keysMobile = personJsonMobile.keys();
		  while(keysMobile.hasNext()){
			  String key = keysMobile.next();
			   if(!personJsonServer.has(key)){
				   changedJson.put(key, personJsonMobile.get(key));
			   }else{
				   Object value = personJsonMobile.get(key);
				   // Matches exact classes only. Values of any other type, such as
				   // JSONObject.NULL, are never reported.
				   if(value.getClass()==String.class){
					   if(((String)value).equals(personJsonServer.getString(key))){
						   continue;
					   }else{
						   changedJson.put(key, personJsonMobile.get(key));
						   continue;
					   }
				   }else if(value.getClass()==Long.class){
					   if(((Long)value).longValue()==personJsonServer.getLong(key)){
						   continue;
					   }else{
						   changedJson.put(key, personJsonMobile.get(key));
						   continue;
					   }
				   }else if(value.getClass()==Integer.class){
					   if(((Integer)value).intValue()==personJsonServer.getInt(key)){
						   continue;
					   }else{
						   changedJson.put(key, personJsonMobile.get(key));
						   continue;
					   }
				   }else if(value.getClass()==Float.class){
					   // The Float is widened to double before comparing, so 0.1f becomes
					   // 0.10000000149011612, which does not equal a server value of 0.1, and the
					   // key is reported.
					   if(((Float)value).floatValue()==personJsonServer.getDouble(key)){
						   continue;
					   }else{
						   changedJson.put(key, personJsonMobile.get(key));
						   continue;
					   }
				   }else if(value.getClass()==Double.class){
					   if(((Double)value).doubleValue()==personJsonServer.getDouble(key)){
						   continue;
					   }else{
						   changedJson.put(key, personJsonMobile.get(key));
						   continue;
					   }
				   }else if(value.getClass()==Boolean.class){
					   if(((Boolean)value).booleanValue()==personJsonServer.getBoolean(key)){
						   continue;
					   }else{
						   changedJson.put(key, personJsonMobile.get(key));
						   continue;
					   }
				   }else if(value.getClass()==JSONArray.class){
					   try{
					   JSONArray arr = (JSONArray)value;
					   JSONArray arrServer = personJsonServer.getJSONArray(key);
					   if(arr!=null && arrServer!=null){
						   if(arr.length()==arrServer.length()){
							   String strArr1 = arr.toString();
							   String strArr2 = arrServer.toString();
							   // Arrays compare by their JSON text ignoring case, so ["A"] equals
							   // ["a"] but ["a","b"] differs from ["b","a"].
							   if(strArr1.equalsIgnoreCase(strArr2)){
								   continue;
							   }
						   }
						   // Reached on a length or text mismatch. The whole mobile array is sent,
						   // not just the changed elements.
						   changedJson.put(key, arr);
					   }
					   }catch(Exception ex){
					   }
				   }else if(value.getClass()==JSONObject.class){
					   try{
					    JSONObject jsonMobile = (JSONObject)value; 
					    JSONObject jsonServer = personJsonServer.getJSONObject(key);
					    if(jsonMobile!=null && jsonServer!=null){
					    	// Recurses with the server object first. Only a non-empty nested diff
					    	// is added, so an unchanged sub-object produces no key.
					    	JSONObject subDiff = diffJson(jsonServer, jsonMobile);
							   if(subDiff != null && subDiff.length() > 0){
						       changedJson.put(key, subDiff);
							   }
					    }
					   }catch(Exception ex){
					   }
				   }
			   }
		  }
		   }
		}catch(Exception e){
		}
		 return ((personJsonServer==null || personJsonServer.length() <= 0)? personJsonMobile : changedJson);
	}
	
	/**
	 * Logs the message cut just before the first "zipdata", for example "/x/y/zipdata/z" logs "/x/y/".
	 */
	public static void logInfo(String message){
		// A null message throws inside the try, and nothing is logged.
		try{
			if(message.contains("zipdata")){
				message = message.substring(0, message.indexOf("zipdata"));
			}
			SdkLog.info(message);
		}catch(Exception e){}
		
	}
	
	public static boolean isNotEmpty(String str){
		if(str!=null && str.length()>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Prefers the primary ABI and uses the secondary one only when the primary is null or empty.
	 * An exception returns an empty string.
	 */
	public static String getCpuAbi(){
		String cpuAbi = "";
		try{
		String primaryAbi = android.os.Build.CPU_ABI;
		if( primaryAbi!=null && primaryAbi.length()>0){
			cpuAbi = primaryAbi;
		}else{
			cpuAbi = android.os.Build.CPU_ABI2;
		}
		}catch(Exception e){
		}
		return cpuAbi;
	}
	
	public static String getOsVersion(){
	    return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Joins the current epoch milliseconds and a random UUID with "-". The UUID keeps ids distinct
	 * within the same millisecond. An empty string is returned only if something throws.
	 */
	public static String generateUniqueId(){
		try{
			long curTimeStamp = System.currentTimeMillis();
			String rCode = java.util.UUID.randomUUID().toString();
			return curTimeStamp + "-" +rCode;
		}catch(Exception e){
			
		}
		return "";
	}
	
	/**
	 * Walks the children depth-first in index order. x and y must be screen coordinates, because
	 * leaf bounds come from getLocationOnScreen. A match inside a child group is returned only if
	 * it is shown. Leaf views are tested only against their bounds. A ViewGroup itself is never
	 * returned, and null means no leaf contains the point.
	 */
	public static View findViewAt(ViewGroup viewGroup, int x, int y) {
	    for(int i = 0; i < viewGroup.getChildCount(); i++) {
	        View child = viewGroup.getChildAt(i);
	        if(child instanceof ViewGroup) {
	            View foundView = findViewAt((ViewGroup) child, x, y);
	            if(foundView != null && foundView.isShown()) {
	                return foundView;
	            }
	        } else {
	            int[] location = new int[2];
	            child.getLocationOnScreen(location);
	            Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
	            if(rect.contains(x, y)) {
	                return child;
	            }
	        }
	    }
	    return null;
	}
	
	public static boolean isScreenOn(Context context){
		 try{
		 android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
		 if(pm!=null){
			 // Uses isScreenOn up to API 21 and isInteractive after that. A missing service or any
			 // exception falls through to true.
			 if(android.os.Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP){
				 return pm.isScreenOn();
			 }else{
				 return pm.isInteractive();
			 }
		 }
		 }catch(Exception e){
		 }
		return true;
	}
	
	public static String getSdkVersion(){
		// Drops the five-character prefix before the version number.
		return "SDK_v2.4.18".substring(5);
	}
	
	/**
	 * A lookup failure leaves the cache null, so the next call retries. A null context returns
	 * whatever is cached. GET_META_DATA makes the metaData field populated.
	 */
	public static ApplicationInfo getAppInfo(Context context){
		if(appInfo==null && context!=null){
			try{
				  appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			}catch(Exception e){}
		}
		return appInfo;
	}
	
	/**
	 * Available only on API 21 and later. Older levels, or any exception, return null. Values that
	 * isSupportedBundleValue rejects, such as Parcelables, floats or plain nested Bundles, are
	 * dropped without notice. On API 21 booleans pass the filter but putValue does not write them.
	 */
	public static PersistableBundle toPersistableBundle(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		try{
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
		PersistableBundle persistableBundle = new PersistableBundle();
		for (String key : bundle.keySet()) {
			Object o = bundle.get(key);
			if (isSupportedBundleValue(o)) {
				putValue(persistableBundle, key, o);
			}
		}
		return persistableBundle;
		}
		}catch(Exception e){}
		return null;
	}

	/**
	 * Accepts exactly the types putValue handles. null and every other type give false.
	 */
	@android.support.annotation.RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static boolean isSupportedBundleValue(Object o) {
		try{
		if (o instanceof PersistableBundle) return (true);
		else if (o instanceof Integer) return (true);
		else if (o instanceof int[]) return (true);
		else if (o instanceof Long) return (true);
		else if (o instanceof long[]) return (true);
		else if (o instanceof Double) return (true);
		else if (o instanceof double[]) return (true);
		else if (o instanceof String) return (true);
		else if (o instanceof String[]) return (true);
		else if (o instanceof Boolean) return (true);
		else if (o instanceof boolean[]) return (true);
		}catch(Exception e){}
		return false;
	}

	/**
	 * Chooses the put method from the runtime type. A null value, an unsupported type, a boolean
	 * below API 22 or a nested PersistableBundle put into a non-persistable bundle all throw
	 * inside the try and are caught here, so the key is not written.
	 */
	@android.annotation.TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	public static void putValue(android.os.BaseBundle editBundle, String key,Object value) {
		try{
		if (value == null) {
			throw new IllegalArgumentException("Unable to determine type of null values");
		} else if (value instanceof Integer) {
			editBundle.putInt(key, (Integer) value);
		} else if (value instanceof int[]) {
			editBundle.putIntArray(key, (int[]) value);
		} else if (value instanceof Long) {
			editBundle.putLong(key, (Long) value);
		} else if (value instanceof long[]) {
			editBundle.putLongArray(key, (long[]) value);
		} else if (value instanceof Double) {
			editBundle.putDouble(key, (Double) value);
		} else if (value instanceof double[]) {
			editBundle.putDoubleArray(key, (double[]) value);
		} else if (value instanceof String) {
			editBundle.putString(key, (String) value);
		} else if (value instanceof String[]) {
			editBundle.putStringArray(key, (String[]) value);
		} else if (value instanceof Boolean && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			editBundle.putBoolean(key, (Boolean) value);
		} else if (value instanceof boolean[] && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			editBundle.putBooleanArray(key, (boolean[]) value);
		} else if (value instanceof PersistableBundle) {
			((PersistableBundle) editBundle).putPersistableBundle(key, (PersistableBundle) value);
		} else {
			throw new IllegalArgumentException("Objects of type " + value.getClass().getSimpleName()+ " can not be put into a " +BaseBundle.class.getSimpleName());
		}
		}catch(Exception e){}
	}
	
	/**
	 * Opens the archive and extracts its entries in order under location. true means only that the
	 * archive opened and was enumerated. extractEntry swallows its own failures, so some files may
	 * still be missing.
	 */
	public static boolean unzip(String zipFile, String location){
		try {
			File f = new File(zipFile);
				f.setReadable(true, false);
				f.setWritable(true, false);
			    ZipFile zip = new ZipFile(f);
		        for (Enumeration e = zip.entries(); e.hasMoreElements();) {
		        	ZipEntry zipEntry = (ZipEntry) e.nextElement();
		        	extractEntry(zip,zipEntry, location);
		        }
			zip.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void extractEntry(ZipFile zip,ZipEntry zipEntry,String location){
	        InputStream in = null;
	        BufferedOutputStream out = null;
	        try{
		          // Directory entries only create their folder.
		          if (zipEntry.isDirectory()) {
		             ensureDir(new File(location, zipEntry.getName()));
		             return;
		          }
		          File outFile = new File(location, zipEntry.getName());
		          // skip entries that would end up outside the target directory
		          String targetDir = new File(location).getCanonicalPath() + File.separator;
		          // Names such as "../x.txt" resolve outside the target and are skipped. The
		          // trailing separator keeps "/data/out2/f" from passing as inside "/data/out".
		          if(!outFile.getCanonicalPath().startsWith(targetDir)){
		        	  return;
		          }
		          // Files may be listed before their folder entry, so parent folders are created
		          // on demand.
		          if(!outFile.getParentFile().exists()){
		        	  ensureDir(outFile.getParentFile());
		          }	  
		          in = new BufferedInputStream(zip.getInputStream(zipEntry));
		          out = new BufferedOutputStream(new FileOutputStream(outFile));
		          // Copies one byte at a time through buffered streams, overwriting any existing
		          // file.
		          for ( int b=-1; (b=in.read())!=-1; ) {
		             out.write(b);
		          }
	        }catch(Exception e){
	        	e.printStackTrace();
	        }finally {
			    try{ 
			    	if(out != null){
						out.close();
						in.close();
			    	}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}

		/**
		 * Creates the folder and any missing parents. A mkdirs failure throws inside the try and
		 * is only printed, so the caller continues and a later write into the folder fails
		 * instead.
		 */
		public static void ensureDir(File dir){
			try{
			     if(!dir.exists()){ 
			     if(!dir.mkdirs()){
			        throw new RuntimeException("Can not create dir " + dir);
			     }
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
}
