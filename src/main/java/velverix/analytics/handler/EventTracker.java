/*
 * Queues analytics events onto background AsyncTasks so the caller returns at once. The
 * context-taking entry points first make sure the static ContextApplication.appContext is set,
 * then hand off to trackAsync or trackAsyncInt, which queue a second task running dispatch or
 * dispatchInt. Those read appContext and send the event through the session tracker when one
 * exists, otherwise through AnalyticsManager. When no device id is available, they defer to yet
 * another task, initialising the SDK first on every route. The public and dispatch methods catch
 * exceptions, so failures don't reach the caller.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Map;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextApplication;

public class EventTracker {

	/**
	 * Runs dispatchWithContext on a pool thread; the arguments travel through the untyped params
	 * array in this order and are cast back in doInBackground.
	 */
	public static void trackAsyncWithContext(String eventCategory,
			String eventName, Map<String, String> customProperties,
			Context context) {
		try {
			AsyncTask<Object, Void, Void> trackTask = new AsyncTask<Object, Void, Void>() {
				protected Void doInBackground(Object... params) {
					try {
						dispatchWithContext((String) params[0],
								(String) params[1],
								(Map<String, String>) params[2],
								(Context) params[3]);
					} catch (Exception e) {
					}
					return null;
				}
			};

			// From API 11, plain execute() runs tasks one at a time, so THREAD_POOL_EXECUTOR lets
			// events run in parallel; their order is therefore not guaranteed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				trackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						eventCategory, eventName, customProperties, context);
			} else {
				trackTask.execute(eventCategory, eventName, customProperties,
						context);
			}
		} catch (Exception e) {

		}
	}


	/**
	 * appContext is set only while still null, so the first caller's application context is kept.
	 * It must be set before dispatch runs, because dispatch reads it rather than taking a context.
	 */
	private static void dispatchWithContext(String eventCategory,
			String eventName, Map<String, String> customProperties,
			Context context) {
		try {
			if (ContextApplication.appContext == null) {
				ContextApplication.appContext = context.getApplicationContext();
			}
			trackAsync(eventCategory, eventName, customProperties);

		} catch (Exception exp) {

		}

	}

	/**
	 * Callers without a Context rely on appContext having been set earlier, e.g. by
	 * trackAsyncWithContext.
	 */
	public static void trackAsync(String eventCategory, String eventName,
			Map<String, String> customProperties) {

		try {
			AsyncTask<Object, Void, Void> trackTask = new AsyncTask<Object, Void, Void>() {
				protected Void doInBackground(Object... params) {
					try {
						// The String-valued map from the public methods is cast to Map<String,
						// Object>; generics are erased, so the entries are not checked.
						dispatch((String) params[0], (String) params[1],
								(Map<String, Object>) params[2]);
					} catch (Exception e) {
					}
					return null;
				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				trackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						eventCategory, eventName, customProperties);
			} else {
				trackTask.execute(eventCategory, eventName, customProperties);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Chooses one of three routes. An existing session tracker sends the event directly.
	 * Otherwise, if a device id exists, AnalyticsManager sends it on this thread. If not, a
	 * further task initialises the SDK and sends the event through AnalyticsManager without
	 * checking the id again.
	 */
	@SuppressWarnings("unchecked")
	private static void dispatch(String category, String eventName,
			Map<String, Object> customProperties) {
		try {
			AppSessionTracker sessionTracker = Api.getInstance()
					.getSessionTracker();
			Context appContext = ContextApplication.appContext;
			if (sessionTracker != null) {
				AppSessionTracker.initSdk(appContext);
				sessionTracker.trackCampaignEvent(category, eventName,
						customProperties);
			} else {
				String deviceId = Api.getDeviceId(appContext);
				if (deviceId != null && deviceId.length() > 0) {
					AppSessionTracker.initSdk(appContext);
					AnalyticsManager.getInstance(appContext).trackCampaignEvent(category,
							eventName, customProperties,
							1, 1.0);

				} else {
					// no device id yet: initialise and send from a separate task
					AsyncTask<Object, Void, Void> installSessionTask = new AsyncTask<Object, Void, Void>() {
						protected Void doInBackground(Object... data) {

							Context context = (Context) data[0];
							String eventCategory = (String) data[1];
							String eventName = (String) data[2];
							Map<String, Object> customData = (Map<String, Object>) data[3];
							AppSessionTracker.initSdk(context);
							
							AnalyticsManager.getInstance(context).trackCampaignEvent(
									eventCategory, eventName, customData,
									1, 1.0);
							return null;
						}
					};
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						installSessionTask
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										appContext, category, eventName,
										customProperties);
					} else {
						installSessionTask.execute(appContext, category,
								eventName, customProperties);
					}
				}
			}

		} catch (Exception exp) {

		}

	}

	/**
	 * Integer counterpart of trackAsyncWithContext; value is boxed to Integer to pass through the
	 * params array and unboxed in doInBackground.
	 */
	public static void trackAsyncWithContextInt(String eventCategory,
			String eventName, int value, Context context) {
		try {
			AsyncTask<Object, Void, Void> trackTask = new AsyncTask<Object, Void, Void>() {
				protected Void doInBackground(Object... params) {
					try {
						dispatchWithContextInt((String) params[0],
								(String) params[1], (Integer) params[2],
								(Context) params[3]);
					} catch (Exception e) {
					}
					return null;
				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				trackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						eventCategory, eventName, value, context);
			} else {
				trackTask.execute(eventCategory, eventName, value, context);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Same appContext rule as dispatchWithContext, then hands off to trackAsyncInt.
	 */
	private static void dispatchWithContextInt(String eventCategory,
			String eventName, int value, Context context) {
		try {
			if (ContextApplication.appContext == null) {
				ContextApplication.appContext = context.getApplicationContext();
			}
			trackAsyncInt(eventCategory, eventName, value);
		} catch (Exception exp) {

		}

	}

	public static void trackAsyncInt(String category, String eventName,
			int value) {
		try {
			AsyncTask<Object, Void, Void> trackTask = new AsyncTask<Object, Void, Void>() {
				protected Void doInBackground(Object... params) {
					try {
						dispatchInt((String) params[0], (String) params[1],
								(Integer) params[2]);
					} catch (Exception e) {
					}
					return null;
				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				trackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						category, eventName, value);
			} else {
				trackTask.execute(category, eventName, value);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Mirrors dispatch, but the session tracker route calls trackAppEvent, while both
	 * AnalyticsManager routes call trackCampaignCount with the value.
	 */
	private static void dispatchInt(String eventCategory, String eventName,
			int value) {
		try {
			AppSessionTracker sessionTracker = Api.getInstance()
					.getSessionTracker();
			Context appContext = ContextApplication.appContext;
			if (sessionTracker != null) {
				AppSessionTracker.initSdk(appContext);
				sessionTracker.trackAppEvent(eventCategory, eventName, value);
			} else {
				String deviceId = Api.getDeviceId(appContext);
				if (deviceId != null && deviceId.length() > 0) {
					AppSessionTracker.initSdk(appContext);
					AnalyticsManager.getInstance(appContext).trackCampaignCount(eventCategory,
							eventName, value);

				} else {
					// no device id yet: initialise and send from a separate task
					AsyncTask<Object, Void, Void> installSessionTask = new AsyncTask<Object, Void, Void>() {
						protected Void doInBackground(Object... data) {

							Context context = (Context) data[0];
							String eventCategory = (String) data[1];
							String eventName = (String) data[2];
							int value = (Integer) data[3];
							AppSessionTracker.initSdk(context);
							

							AnalyticsManager.getInstance(context).trackCampaignCount(
									eventCategory, eventName, value);
							return null;
						}
					};
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						installSessionTask
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										appContext, eventCategory, eventName,
										value);
					} else {
						installSessionTask.execute(appContext, eventCategory,
								eventName, value);
					}
				}
			}

		} catch (Exception exp) {

		}

	}

}
