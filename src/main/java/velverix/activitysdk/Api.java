package velverix.activitysdk;

import app.network.ApiClient;
import app.campaign.UserDataStore;
import app.context.rules.ContextChangeDispatcher;
import app.device.AdvertisingInfoProvider;
import app.device.DeviceUtils;
import app.device.PrefsStore;
import app.wifi.scan.DataCollector;
import app.logging.ExternalStorage;
import app.logging.SdkLog;
import app.logging.LogcatLogger;
import app.logging.MultiLogWriter;
import app.logging.RollingFileLogger;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.UUID;

import velverix.analytics.handler.AppSessionTracker;
import velverix.analytics.handler.PackageChangeReceiver;
import velverix.context.counthandler.CountHandler;
import velverix.context.ui.appInbox.InboxWorker;
import velverix.ruleengine.campaign.CampaignManager;
import velverix.ruleengine.pushmanager.PushRegistrar;
import velverix.util.settings.SdkEnums.PushChannel;

/**
 * Android service holding the module instances, with shared identifiers and state kept in statics.
 * startContext starts it, and onStartCommand returns START_STICKY.
 */
public class Api extends Service
{
	public static boolean DEBUG = false;
	private static Context appContext = null;
	private static Api instance = null;
	public static boolean isApiServiceStopped=true;
	/**
	 * Cached identifiers; an empty string means not loaded yet, and the getters fill them from
	 * preferences.
	 */
	public static String deviceIdVal="";
	public static String advertisingIdVal="";
	 public static String androidIdVal="";
	public static String userIdVal="";
	  /**
	   * Written by the advertising-id thread, read by getIsLimitedTracking.
	   */
	  private static boolean limitedTracking = false;
	public static boolean isLimitedTrackingFound = false;
	public static int buildType = -1; //1 - Android, 2- Cordova Plugin
	
	
	private ContextChangeDispatcher votingManager = null;		//	Voting engine instance
	private PushRegistrar pushManager = null;		//	Push messages manager instance
	private CampaignManager ruleManager = null;		//	Rule engine instance
	private CountHandler countHandler = null;		//	Count manager instance
	private AppSessionTracker analyticsHandler = null;	//	Analytics manager instance
	private DataCollector activityTracker = null;	//	Activity tracker instance

	public Api()
	{
	}

	/**
	 * Returns the cached id, or else the one stored under "sdkDeviceId". Otherwise it starts the
	 * advertising-id thread and returns at once, so a first call can still return an empty string.
	 */
	synchronized public static String getDeviceId(Context context) {
		try {
			if (deviceIdVal == null || deviceIdVal.length() <= 0) {
				String storedId = PrefsStore.getString("sdkDeviceId", context);
				if(storedId !=null && storedId.length() > 0){
					deviceIdVal = storedId;
					return deviceIdVal;
				}

				if ((deviceIdVal == null || deviceIdVal.length() <= 0)) {
					getAdvertisingId(context);
					return deviceIdVal;

				}

			}
		}catch(Exception ignored){}
		return deviceIdVal;
	}

	/**
	 * Get advertising id as string
	 * @param context current activity context
	 * @return String
	 */

	synchronized public static String getAdvertisingId(final Context context) {
		try {
			// Create Thread to fetch advertising Id
			if (advertisingIdVal != null && advertisingIdVal.length() > 0) {
				return advertisingIdVal;
			}
			// The lookup runs off the caller's thread; its results reach the statics after this
			// method has returned.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Class.forName throws when the advertising identifier client is not on
						// the classpath, which skips the lookup.
						if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getSimpleName()
								.equalsIgnoreCase("AdvertisingIdClient")) {
							AdvertisingInfoProvider.AdInfo aInfo = AdvertisingInfoProvider.getInfo(context);
							if (aInfo != null) {
								advertisingIdVal = aInfo.getAdvertisingId();
								limitedTracking = aInfo.isLimitedTracking();
							}
						}

					}catch(Exception e){

						// The finally block still runs after this return, so a device id is still
						// chosen and stored.
						return;
					}finally{
						if ((advertisingIdVal == null || advertisingIdVal.length() <= 0 )) {
							try {
								if(deviceIdVal == null || deviceIdVal.length() <= 0) {
									deviceIdVal = UUID.randomUUID().toString();
								}
							} catch (Exception e) {

							}

						}else{
							// An advertising id, when present, becomes the device id.
							deviceIdVal = advertisingIdVal;
						}
						// Only a non-empty id is persisted; getDeviceId reads it back under
						// "sdkDeviceId".
						if(deviceIdVal !=null && deviceIdVal.length() > 0) {
							PrefsStore.saveString("sdkDeviceId", deviceIdVal, context);
						}
					}
				}
			}).start();
		} catch (Exception e) {
		}
		return advertisingIdVal;
	}






	/**
	 * Returns the id stored under "sdkAndroidId", cached in androidIdVal; when none is stored, the
	 * device's ANDROID_ID, which is then stored, or an empty string when the device has none.
	 */
	public static String getAndroidId(Context context)
	{
		try
		{
			if(androidIdVal == null || androidIdVal.length() <= 0)
			{
				androidIdVal = PrefsStore.getString("sdkAndroidId", context);
				if(androidIdVal != null && androidIdVal.length() > 0)
				{
					return androidIdVal;
				}

				if(androidIdVal == null || androidIdVal.length() <= 0)
				{
					String secureId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					androidIdVal = secureId == null ? "" : secureId;
					if(androidIdVal != null && androidIdVal.length() > 0)
					{
						PrefsStore.saveString("sdkAndroidId", androidIdVal, context);
						return androidIdVal;
					}
				}
			}
		}
		catch(Exception ignored){}
		return androidIdVal;
	}

	/**
	 * Reads the server user id from "deviceServerUserId". A missing value becomes "", so it is
	 * read again on the next call.
	 */
	public static String getUserId(Context context) {
		try
		{
			if(userIdVal == null || userIdVal.length() <= 0)
			{
				userIdVal = PrefsStore.getString("deviceServerUserId", context);
				if(userIdVal != null && userIdVal.length() > 0)
				{
					return userIdVal;
				}
				userIdVal = "";
			}
		}
		catch(Exception ignored){}
		return userIdVal;
	}

	/**
	 * Stays false until the advertising-id thread has set it.
	 */
	public static boolean getIsLimitedTracking (Context context) {

		return limitedTracking;
	}
	
	/**
	 * Any read failure counts as not registered.
	 */
	synchronized public static boolean isDeviceRegistered(Context context)
	{
		boolean val=false;
		try {
			val = PrefsStore.getBoolean("deviceFirstRegister", context);
		} catch (Exception e) {
		}
		return val;
	}

	
	// Initialize logging
	private void initLogging(boolean initializeDefault)
	{
		String logPath="";
		int logLevel = 3;
		MultiLogWriter multiLog;
		try
		{
			String logFileName = "nimbussdk" + "_" + appContext.getPackageName() + ".txt";
			// External storage is used when mounted, else the app files directory; either way the
			// file goes in a nimbus_log_fld subfolder.
			logPath = ExternalStorage.isExternalStorageMounted() ? 
					Environment.getExternalStorageDirectory().getPath() + System.getProperty("file.separator")
					: appContext.getFilesDir().getAbsolutePath() + System.getProperty("file.separator");
			logPath = logPath + "nimbus_log_fld" + System.getProperty("file.separator");
			RollingFileLogger fileLog = new RollingFileLogger(logPath, logFileName);
			
			// Rotation is on only for internal storage. The 1 MB max size is set in both cases.
			if(ExternalStorage.isExternalStorageMounted() == false)
				fileLog.setRotationEnabled(true);
			else
				fileLog.setRotationEnabled(false);
				
				fileLog.setMaxSize(1024*1024); // 1 MB
			
			multiLog = new MultiLogWriter();
			multiLog.addWriter(fileLog);
		}
		catch(Exception e)
		{
			// When the file writer cannot be built, SdkLog.init is never called and logging stays
			// uninitialized.
			return;
		}
		// When true, log lines are also mirrored to logcat under the tag "Nimbus".
		if(initializeDefault == true)
		{
			try
			{
				multiLog.addWriter(new LogcatLogger("Nimbus"));
			}
			catch(Exception ignored){}
		}
		try
		{
			SdkLog.init(multiLog, logLevel);
		}
		catch(Exception ignored){}
	}

	/**
	 * Check if the service i.e. Api is running or not
	 * @param serviceName name of the service that needs to be checked if it is running or not
	 * @param context current context
	 * 
	 * @return boolean true if the service is running else false
	 */
	public static boolean isServiceRunning(String serviceName, Context context)
	{
		try
		{
			String packageName = context.getApplicationContext().getPackageName();
			ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			{
				// Both class name and package must match, so a service with the same name in
				// another app does not count. Any exception yields false.
				if (serviceName.equals(service.service.getClassName()) && packageName.equals(service.service.getPackageName()))
					return true;
			}
		}
		catch(Exception ignored){}
		return false;
	}
	
	/**
	 * Save the SDK configuration details. SDK configuration details include Analytics state,
	 * campaign state and debugging state
	 * 
	 * @param config Object holding current SDK configuration
	 * @param context Application context.
	 */
	private static void saveSdkConfig(SdkConfig config, Context context)
	{
		try
		{
			// These keys must match the ones read back in getSdkConfigInfo and onStartCommand.
			PrefsStore.saveBoolean("analyticsallowedstate", config.getAnalyticsTrackingStateAllowed(), context);
			PrefsStore.saveBoolean("ruleallowedstate", config.getRuleEngineEventAllowedState(), context);
			PrefsStore.saveBoolean( "debugallowedstate", config.getDebuggingStateAllowed(), context);
		}
		catch(Exception ignored){}
	}
	
	
	/**
	 * Get current SDK configuration
	 * @param context current application context
	 * @return Object holding current SDK configuration
	 */
	public static SdkConfig getSdkConfigInfo(Context context)
	{
		SdkConfig config = new SdkConfig();
		try
		{
			config.setAnalyticsTrackingAllowedState(PrefsStore.getBoolean("analyticsallowedstate", context));
			config.setRuleEngineEventStateAllowed(PrefsStore.getBoolean("ruleallowedstate", context));
			config.setDebuggingStateAllowed(PrefsStore.getBoolean("debugallowedstate", context));
		}
		catch(Exception e)
		{
			// A read failure returns the config as filled so far.
			return config;
		}
		return config;
	}

	/**
	 * Start the SDK context and the API service
	 * @param context current activity context
	 * @param config current SDK configuration
	 * @see SdkConfig
	 */
	public static void startContext(Context context, SdkConfig config)
	{
		// onCreate and onStartCommand later overwrite this with the application context.
		appContext = context;
		try
		{
			// buildType becomes 2 when the Cordova plugin class is on the classpath, else 1.
			try
			{
				Class.forName("com.fenranex.cordova.FenraNexPlugin");
				buildType = 2;
			} catch (Exception e)
			{
				try
				{
					buildType = 1;
				} catch (Exception e1)
				{
					return;
				}
			}
			// A null config keeps the previously saved flags.
			if(config != null){
				saveSdkConfig(config, context);
			}

			// The feedback check runs only on API 19 and below.
			if(Build.VERSION.SDK_INT <= 19)
			{
				PackageChangeReceiver.checkFeedback(context);
			}

			Intent i = new Intent(context, Api.class);
			context.startService(i);	//	Start the API service
			Api.setDefaultInstallRef(context);
			ContextSdk.loadInAppExclusion(context);
			// While this flag is true, isIdle reports false, which keeps onDestroy from shutting
			// modules down. stopContext clears it.
			PrefsStore.saveBoolean("isDevRunActive", true, context);
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	/**
	 * Initialization setup functions for the API. 
	 * @param mAnalyticsAppId ID of the application
	 * @param mAnalyticsAppKey app key for the application
	 * @param mAnalyticsApiKey API key for the account this application belongs to
	 * @param context current activity context where this function was invoked
	 */
	public static void initSdk(String mAnalyticsAppId, String mAnalyticsAppKey, String mAnalyticsApiKey, Context context)
	{
		appContext = context;
		try
		{
			// A null or empty argument leaves both the stored value and the ContextSdk field
			// unchanged.
			if(mAnalyticsAppId != null && mAnalyticsAppId.length() > 0)
			{
				PrefsStore.saveString("metaAppID", mAnalyticsAppId, context);
				ContextSdk.mAnalyticsAppId = mAnalyticsAppId;
			}
			
			if(mAnalyticsAppKey != null && mAnalyticsAppKey.length() > 0)
			{
				PrefsStore.saveString("metaAppKey", mAnalyticsAppKey, context);
				ContextSdk.mAnalyticsAppKey = mAnalyticsAppKey;
			}
			
			if(mAnalyticsApiKey != null && mAnalyticsApiKey.length() > 0)
			{
				PrefsStore.saveString("metaApiKey", mAnalyticsApiKey, context);
				ContextSdk.mAnalyticsApiKey = mAnalyticsApiKey;
			}
		}
		catch(Exception e){e.printStackTrace();}
		DeviceUtils.logInfo("Api - initSdk : done commit");

	}
	
	/**
	 * Setup the default install details of the applicaiton
	 * @param context current application context
	 */
	public static void setDefaultInstallRef(Context context)
	{
		// "_ref" and "_installer" are written only when empty, so the first recorded values
		// persist.
		try
		{
			String refOfApp = (String)ContextSdk.getCustomVariable("_ref", context);
			if(refOfApp == null || refOfApp.length() <= 0)
			{
				ContextSdk.setCustomVariable("_ref","self", context);
			}
		}
		catch(Exception e){}
		
		try
		{
			String installerInfo = (String)ContextSdk.getCustomVariable("_installer", context);
			if(installerInfo != null && installerInfo.length() > 0)
				return;
			
			PackageManager pm = context.getPackageManager();
			// This is null when no installer is recorded (e.g. a side-loaded app), and then "self"
			// is stored.
			String installerPackage = pm.getInstallerPackageName(context.getPackageName());
			if(installerPackage != null && installerPackage.length() > 0)
			{
				ContextSdk.setCustomVariable("_installer",installerPackage, context);
			}
			else
			{
				ContextSdk.setCustomVariable("_installer", "self", context);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * When there is no instance, one is created with new and its onStartCommand is called
	 * directly. The stopped flag ends true when this call created the instance, and false when one
	 * already existed.
	 */
	public static Api getInstance()
	{
		try
		{
			if(instance == null)
			{
				instance = new Api();
				instance.onStartCommand(null, 0, 0);
				isApiServiceStopped = true;
			}
			else
			{
				isApiServiceStopped = false;
			}
		}
		catch(Exception ignored){}
		return instance;
	}
	
	/**
	 * Stop the SDK context.
	 * @param context Application context from where SDK was invoked
	 */
	public static void stopContext(Context context)
	{
		try
		{
			isApiServiceStopped = true;
			appContext = context;
			if(appContext != null)
			{
				// Clearing isDevRunActive lets isIdle report true. Modules are then shut down
				// whatever isIdle says.
				PrefsStore.saveBoolean("isDevRunActive", false, appContext);
				Api.getInstance().shutdownServices();
			}
		}
		catch(Exception ignored){}
	}


	/**
	 * Handle the after phone restart scenario
	 * @param context Application context
	 */
	public static void handlePhoneRestartState(Context context)
	{
		try
		{
			// This string must stay equal to Api's fully qualified name. If it differs, the check
			// never finds the service and starts it again.
			boolean isRunnning = isServiceRunning("velverix.activitysdk.Api",context);
			if(isRunnning == false)
				startContext(context,Api.getSdkConfigInfo(context));
		}
		catch(Exception e){}
	}
	
	// Stop the API only if there are no other modules running
	private void stopIfIdle()
	{
		try
		{
			if(instance != null)
			{
				// The flag is set even when the service is not idle and modules keep running.
				isApiServiceStopped = true;
				if(Api.getInstance().isIdle()==true)
				shutdownServices();
			}
		}
		catch(Exception e){}
	}
	
	// shutdown all the modules and stop the service
	private void shutdownServices()
	{
		// Each module stops in its own try, so one failure does not skip the rest.
		try
		 {
			 Api.getInstance().getSessionTracker().stopSession();
		 } catch (Exception e1) {}
		
		 //	Stop all currently running modules
		 try
		 {
			 Api.getInstance().getVotingManager().start();
		 } catch (Exception e1) {}
		 try
		 {
			 Api.getInstance().getActivityTracker().stop();
		 } catch (Exception e1) {}
		 try
		 {
			 Api.getInstance().getPushManager().unregister(PushChannel.All);
		 } catch (Exception e1) {}
		 try
		 {
			 Api.getInstance().getCountHandler().stop();
		 } catch (Exception e1) {}
		 try
		 {
			 Api.getInstance().getRuleManager().release();	//	Release the rule engine resources
		 } catch (Exception e1) {}
		 try
		 {
			 Api.this.stopSelf();	//	Stop the API
			 // instance is cleared only when stopSelf does not throw.
			 instance = null;
		 } catch (Exception e1) {}
	}
	
	
	/**
	 * When the system starts the service this runs before onStartCommand, so instance points at
	 * the system-created object.
	 */
	@Override
	public void onCreate()
	{
		try
		{
			appContext = getApplicationContext();
			instance = this;
		}
		catch(Exception E){}
	}
	
	public void onDestroy()
	{
		try
		{
			// Modules are shut down only when isIdle allows it.
			stopIfIdle();
		}
		catch(Exception e){}
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
    	super.onTaskRemoved(rootIntent);
		try
		{
			DeviceUtils.logInfo("Nimbus : Task removed, attempting restart in 3 seconds");
   	     	Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
   	     	restartServiceIntent.setPackage(getPackageName());
   	     	// One-shot, request code 1. The restart fires 3000 ms after the task is removed,
   	     	// measured in elapsed time, so wall-clock changes do not shift it. ELAPSED_REALTIME
   	     	// does not wake a sleeping device.
   	     	PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
   	     	AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
   	     	alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, restartServicePendingIntent);	
		}
		catch(Exception e){}
	}
	
    @Override
    public IBinder onBind(Intent intent) {    	
        // A plain Binder with no interface, so bound clients have nothing to call.
        return new Binder();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			appContext = getApplicationContext();
			instance = this;
			// Logging is re-initialized on every start command, with the logcat writer included.
			initLogging(true);
			
			DeviceUtils.logInfo("Nimbus Service invoked : " + flags + " , " + startId);
			// The debug flag is re-read on every start and pushed to the network client and the
			// stores.
			boolean isDebuggingAllowed = PrefsStore.getBoolean("debugallowedstate", appContext);
			
			ApiClient.setDebug(isDebuggingAllowed);
			DeviceUtils.setEnabled(isDebuggingAllowed);
			UserDataStore.setEnabled(isDebuggingAllowed);
			
			isApiServiceStopped = false;
			registerDevice();
		}
		catch(Exception e){}
		// START_STICKY makes the system recreate the service after it is killed and call this
		// again, possibly with a null intent.
		return START_STICKY;
	}

	/**
	 * Initialize all the modules that shall be used by the application. 
	 */

	
	public void initModules()
	{
		try{
			// On first run this also starts the background advertising-id lookup.
			Api.getDeviceId(appContext);
		}catch(Exception e){
			e.printStackTrace();
		}
		// One try covers every module, so an exception leaves the later ones null. Each module is
		// created only once per Api object and is disabled before it starts.
		try
		{
			//	Initialize voting module
			if(votingManager == null)
			{
				votingManager = new ContextChangeDispatcher(appContext);
				votingManager.setEnabled(false);
				votingManager.reset();
			}
			
			//	Initialize push messages module
			if(pushManager == null)
			{
				pushManager = PushRegistrar.getInstance(appContext);
				pushManager.setEnabled(false);
				pushManager.registerFor(PushChannel.All, false);
			}
			
			//	Initialize count handler module
			if(countHandler == null)
			{
				countHandler = new CountHandler(appContext);
				countHandler.setEnabled(false);
				countHandler.start();
			}
			
			//	Initialize rule engine module
			if(ruleManager == null)
			{
				ruleManager = new CampaignManager(appContext);
				ruleManager.setEnabled(false);
				ruleManager.start();
			}
			
			//	Initialize the Analytics module
			if(analyticsHandler == null)
			{
				analyticsHandler = new AppSessionTracker(appContext);
				analyticsHandler.setEnabled(false);
				analyticsHandler.startSession();
			}
				
			//	Initialize activity tracker
			if (activityTracker == null)
			{
				activityTracker = new DataCollector(appContext);
				activityTracker.setEnabled(false);
				activityTracker.release();
			}
			
			//	Read back the inbox an earlier process saved
			new InboxWorker(null, appContext);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}	
		return;
	}
	
	/**
	 * Register the current device with the server. 
	 * This is required only when the application is installed on the device for the very first time
	 */
	public void registerDevice()
	{
		try
		{
			// On first run registration goes to DeviceRegistrationTask; once registered, modules
			// start directly.
			boolean isDeviceRegistered = PrefsStore.getBoolean("deviceFirstRegister", appContext);
			if(isDeviceRegistered == false)
			{
				DeviceUtils.logInfo("Nimbus register device");
				DeviceRegistrationTask task = new DeviceRegistrationTask(appContext, instance);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// From API 11, execute() runs tasks one at a time; the thread pool lets this
					// task run alongside others.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					task.execute();
				}
			}
			else
			{
				DeviceUtils.logInfo("Nimbus device registered");
				initModules();
			}
		}
		catch(Exception e){}
	}
	
	public ContextChangeDispatcher getVotingManager()
	{
		// The getters read from the static instance, not this object, and throw
		// NullPointerException while instance is null.
		return instance.votingManager;
	}
	
	public PushRegistrar getPushManager()
	{
		return instance.pushManager;
	}
	
	public CampaignManager getRuleManager()
	{
		return instance.ruleManager;
	}
	
	public CountHandler getCountHandler()
	{
		return instance.countHandler;		
	}

	public AppSessionTracker getSessionTracker()
	{
		return instance.analyticsHandler;
	}
	
	public DataCollector getActivityTracker()
	{
		return instance.activityTracker;
	}
	
	/**
	 * Check if the Api service can be stopped, i.e. none of the demo cache,
	 * rules or developer run flags is active.
	 */	
	public boolean isIdle()
	{
		// A read failure returns false, so errors keep the service running.
		boolean isIdle = false;
		try
		{
			boolean isBackgroundServicesAlreadyRunning = (PrefsStore.getBoolean("isDemoCacheFull", appContext) ||
									PrefsStore.getBoolean("isRulesActive", appContext) || 
									PrefsStore.getBoolean("isDevRunActive", appContext));	
			isIdle = !isBackgroundServicesAlreadyRunning;
		}
		catch(Exception e){}
		return isIdle;
	}

	/**
	 * Interface to dispatch the events to our services
	 * @param source originator of the event
	 * @param type type of event dispatched
	 * @param data data related to event
	 */
	public void dispatchEvent(String source, String type, String data)
	{
		try
		{
			// Matching ignores case and unknown sources are ignored. A null source throws, and the
			// exception is swallowed.
			if(source.equalsIgnoreCase("votingmgr_start_voting"))
			{
				getVotingManager().trigger(data);
			}
			else if(source.equalsIgnoreCase("votingmgr_already_voted"))
			{
				getVotingManager().sendEvent(data);
			}
			else if(source.equalsIgnoreCase("rulemgr_context_change_event"))
			{
				getRuleManager().evaluateRules(data);
			}
		}
		catch(Exception e){}
	}
}
