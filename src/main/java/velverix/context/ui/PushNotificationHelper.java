/*
 * Builds and posts Android notifications from a JSON payload whose short keys drive each step: nh
 * title, nd text, ni and eni images, actions, vi visibility, eurl and et click data, cmd, sound
 * and vibrate. Each public show method stores the Context in the shared context field, then starts
 * one of four AsyncTasks on the thread pool. Each task takes the next id from the static
 * notificationId counter and calls either showNotification, a standard builder pipeline, or
 * showCustomNotification, a RemoteViews layout named by channelId. The two loop tasks repost under
 * one id with frame bitmaps until their rule id leaves NotificationEventReceiver.ruleIds.
 */
package velverix.context.ui;

import app.fenranex.model.SdkSettings;
import app.device.DeviceUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.ActionEventReceiver;
import velverix.context.counthandler.NotificationEventReceiver;

public class PushNotificationHelper {
	
	/**
	 * Shared by every instance and task; tasks pre-increment it, so the first notification posted
	 * uses 10343, and the intents built for it carry n = 10344.
	 */
	public static int notificationId = 10342;
	/**
	 * Incremented before every PendingIntent so each button, click and dismiss intent gets its own
	 * request code; with FLAG_UPDATE_CURRENT a reused code would overwrite the extras of an
	 * earlier pending intent.
	 */
	public static int requestCode = 90999;
	/**
	 * Read by every builder step and by the task constructors, so a show method must set it before
	 * building its task.
	 */
	private Context context = null;

	/**
	 * getIdentifier returns 0 for a missing resource, and any exception also leaves resId at 0, so
	 * callers get 0 on every failure.
	 */
	public static int getResourceId(Context cx, String type, String name){
    	int resId = 0;
		try {

			resId = cx.getResources().getIdentifier(name, type,
							cx.getPackageName());

		} catch (Exception e) {
		}

		return resId;
    }
	
	/**
	 * Order matters: the builder must exist before the steps that change it, and setSoundAndNotify
	 * comes last because it needs the built Notification. If createBuilder returns null, each step
	 * swallows its own failure, builder.build() then throws, and the catch below means nothing is
	 * posted.
	 */
	private void showNotification(Context cx, String payload, String ruleId, Bitmap icon, Bitmap bigPicture, int notificationId) {
		try {
			
			context = cx;
			JSONObject payloadJson = new JSONObject(payload);
			NotificationCompat.Builder builder = createBuilder(payloadJson, icon);
			setTitleAndText(payloadJson, builder);
			addActions(payloadJson, ruleId, notificationId, builder);
			setVisibilityAndPriority(payloadJson, builder);
			setBigStyle(payloadJson, bigPicture, builder);
			setClickIntents(payloadJson, notificationId, ruleId, builder);
			setSoundAndNotify(payloadJson, notificationId, builder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private NotificationCompat.Builder createBuilder(JSONObject payloadJson, Bitmap icon) {
		NotificationCompat.Builder builder = null;
		try {
			// On Android O and later a notification posts only to an existing channel, so the
			// channel is created before the builder that names it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel("fenranex_default_channel", "sample_default_channel_name", NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.setDescription("sample_default_channel_description");
				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			// Older support libraries lack the two-argument constructor, so the one-argument form
			// is tried next; if both fail, builder stays null and each later call here fails
			// inside its own catch.
			try {
				builder = new NotificationCompat.Builder(context, "fenranex_default_channel");
			}catch (NoSuchMethodError e){
				e.printStackTrace();
				try {
					builder = new NotificationCompat.Builder(context);
				}catch (NoSuchMethodError no){
					no.printStackTrace();
				}
			}

			try{
				builder.setAutoCancel(true);
				builder.setOnlyAlertOnce(true);

			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			// Small icon fallback chain: the app icon, then the banner (API 20 and up), then
			// drawable ic_notification, then drawable avatar. A notificationSmallIcon custom
			// variable overrides it when it resolves as a drawable or, failing that, a mipmap; for
			// example "ic_push" present only as mipmap/ic_push uses that mipmap id.
			int appIcon = 0;
			try {
				ApplicationInfo appInfo = DeviceUtils.getAppInfo(context);
				appIcon = appInfo.icon;
				if(appIcon == 0){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
						appIcon = appInfo.banner;
					}
					if(appIcon == 0) {
						appIcon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
					}
					if(appIcon == 0) {
						appIcon = context.getResources().getIdentifier("avatar", "drawable", context.getPackageName());
					}
				}
				String smallIcon = (String)ContextSdk.getCustomVariable("notificationSmallIcon", context);
				if(smallIcon != null && smallIcon.length() > 0) {
					int smallIconId = context.getResources().getIdentifier(smallIcon, "drawable", context.getPackageName());
					if(smallIconId == 0){
						smallIconId = context.getResources().getIdentifier(smallIcon, "mipmap", context.getPackageName());
					}
					if(smallIconId != 0) {
						builder.setSmallIcon(smallIconId);
					} else {
						builder.setSmallIcon(appIcon);
					}
				} else {
					builder.setSmallIcon(appIcon);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// optString returns "" when ni is missing. A relative value is prefixed with
				// SdkSettings.baseUrl, but the large icon comes from the icon parameter; ni only
				// has to be non-empty, and icon non-null, for it to be set.
				String iconUrl = payloadJson.optString("ni");
				if (iconUrl != null && iconUrl.length() > 0) {
					if(iconUrl.startsWith("http")) {
						
					} else {
						iconUrl = SdkSettings.baseUrl + iconUrl;
					}
				}
				if(iconUrl != null && iconUrl.length() > 0 && icon != null) {
					builder.setLargeIcon(icon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return builder;
	}
	
	/**
	 * getString throws when a key is missing, so the title or text stays "" instead of aborting
	 * the notification.
	 */
	private void setTitleAndText(JSONObject payloadJson, NotificationCompat.Builder builder) {
		try {
			String title = "" ;
			try {
				title = payloadJson.getString("nh");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String text = "";
			try {
				text = payloadJson.getString("nd");
			} catch (Exception e) {
				e.printStackTrace();
			}

			builder.setTicker(title);
			builder.setContentTitle(title);
			builder.setContentText(text);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each action needs nh, et and eurl; a missing key throws JSONException, which ends the loop
	 * at the outer catch but keeps the buttons already added. Extra r is "exturl" only when eurl
	 * is non-empty.
	 */
	private void addActions(JSONObject payloadJson, String ruleId, int notificationId, NotificationCompat.Builder builder) {
		try {
			JSONArray actions = payloadJson.optJSONArray("actions");
			if(actions != null && actions.length() > 0) {
				for(int i = 0;i < actions.length(); i++) {
					JSONObject action = actions.getJSONObject(i);

					String btnTxt = action.getString("nh");
					Intent actionIntent = new Intent(context, ActionEventReceiver.class);
					actionIntent.putExtra("f", "c");
					String extType = action.getString("et");
					String extUrl = action.getString("eurl");
					if(extUrl != null && extUrl.length() > 0) {
						actionIntent.putExtra("r", "exturl");
					} else {
						actionIntent.putExtra("r", "");
					}
					actionIntent.putExtra("u", extUrl);
					actionIntent.putExtra("i", ruleId);
					actionIntent.putExtra("x", extType);
					// Worked example: for notificationId 10343, n is 10344; the third button (i =
					// 2) gets bi = 2003.
					actionIntent.putExtra("n", notificationId + 1);
					actionIntent.putExtra("bi", 2000+i+1);
					actionIntent.putExtra("bt", btnTxt);

					requestCode = requestCode + 1;
					PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder.addAction(0, btnTxt, actionPendingIntent);
				}
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * A missing or unrecognised vi value falls back to public visibility.
	 */
	private void setVisibilityAndPriority(JSONObject payloadJson, NotificationCompat.Builder builder) {
		try {
			String visible = payloadJson.optString("vi", "public");
			switch (visible) {
				case "public":
					builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
					break;
				case "private":
					builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
					break;
				case "secret":
					builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
					break;
				default:
					builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
					break;
			}
		} catch (Exception e1) {
		}
		try {
			// Priority is always set to the maximum, whatever the payload says.
			builder.setPriority(Notification.PRIORITY_MAX);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Picks one expanded style. A big picture is used only when eni is non-empty and a bitmap was
	 * supplied; its summary is end if present, otherwise nd. Without a picture, big text is used
	 * only when end is non-empty, otherwise no style is set.
	 */
	private void setBigStyle(JSONObject payloadJson, Bitmap bigPicture, NotificationCompat.Builder builder) {
		try {
			String expand = payloadJson.optString("end");
			String summary = payloadJson.optString("nd");
			String expandImage = null;
			try {
				// getString throws when eni is missing, leaving expandImage null, so the picture
				// style is skipped even when a bitmap is supplied.
				expandImage = payloadJson.getString("eni");
				if(expandImage != null && expandImage.length() > 0) {
					if(expandImage.startsWith("http")) {

					} else {
						expandImage = SdkSettings.baseUrl + expandImage;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (expandImage != null && expandImage.length() > 0 && bigPicture != null) {
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
				if(expand != null && expand.length() > 0) {
					bigPictureStyle.setSummaryText(expand);
				} else {
					bigPictureStyle.setSummaryText(summary);
				}
				try {
					bigPictureStyle.bigPicture(bigPicture);
				}catch (Exception e){
					e.printStackTrace();
				}

				builder.setStyle(bigPictureStyle);
			} else {
				if(expand != null && expand.length() > 0) {
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					try {
						bigTextStyle.bigText(expand);
					}catch (Exception e){
						e.printStackTrace();
					}
					builder.setStyle(bigTextStyle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the click and delete broadcasts to NotificationEventReceiver, each using a fresh
	 * requestCode. The click intent carries f = "c", the rule id, et, the encoded URL and cdata;
	 * the dismiss intent carries only f = "d" and the rule id. The transactional marker t is added
	 * to both.
	 */
	private void setClickIntents(JSONObject payloadJson, int notificationId, String ruleId, NotificationCompat.Builder builder) {
		try {
			boolean transactional = false;
			try{
				String command = payloadJson.optString("cmd");
				// equalsIgnoreCase means "#TRANSACTIONAL" also counts.
				if(command != null && command.length() > 0 && command.equalsIgnoreCase("#transactional")){
					transactional = true;
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			String clickRType = "";
			String clickUrl = "";
			try {
				clickUrl = payloadJson.getString("eurl");
				if (clickUrl != null && clickUrl.length() > 0) {
					clickRType = "exturl";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			String clickExtType = "";
			try {
				clickExtType = payloadJson.getString("et");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Intent contentIntentBack = new Intent(context, NotificationEventReceiver.class);
				contentIntentBack.putExtra("f", "c");
				contentIntentBack.putExtra("r", clickRType);

				// URLEncoder with UTF-8 turns "a b/c" into "a+b%2Fc", so the receiver has to
				// decode u and ex before use.
				if (clickUrl != null && clickUrl.length() > 0) {
					contentIntentBack.putExtra("u", URLEncoder.encode(clickUrl, "UTF-8"));
				} else {
					contentIntentBack.putExtra("u", clickUrl);
				}
				String udata = payloadJson.optString("cdata");
				if(udata != null && udata.length() > 0) {
					contentIntentBack.putExtra("ex", URLEncoder.encode(udata, "UTF-8"));
				}
				contentIntentBack.putExtra("i", ruleId);
				contentIntentBack.putExtra("x", clickExtType);
				contentIntentBack.putExtra("n", notificationId + 1);
				if(transactional){
					contentIntentBack.putExtra("t", "t");
				}

				requestCode = requestCode + 1;
				PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, contentIntentBack, PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setContentIntent(contentIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Intent dismissIntentBack = new Intent(context, NotificationEventReceiver.class);
				dismissIntentBack.putExtra("f", "d");
				dismissIntentBack.putExtra("i", ruleId);

				if(transactional){
					dismissIntentBack.putExtra("t", "t");
				}

				requestCode = requestCode + 1;

				PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, requestCode, dismissIntentBack, PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setDeleteIntent(dismissPendingIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * sound and vibrate default to true when the keys are missing or not boolean. Lights are
	 * always on. Vibration is added only when the VIBRATE permission is held; for example sound
	 * false and vibrate true gives LIGHTS|VIBRATE with the permission and LIGHTS alone without it.
	 */
	private void setSoundAndNotify(JSONObject payloadJson, int notificationId, Notification notification) {
		try {
			boolean sound = true;
			try {
				sound = payloadJson.getBoolean("sound");
			} catch (Exception e) {
				e.printStackTrace();
			}
			boolean vibrate = true;
			try {
				vibrate = payloadJson.getBoolean("vibrate");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (vibrate) {
				if (DeviceUtils.hasPermission(context, "android.permission.VIBRATE") && sound) {
					notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
				} else {
					if (sound) {
						notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
					} else {
						notification.defaults = DeviceUtils.hasPermission(context, "android.permission.VIBRATE") ? Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE : Notification.DEFAULT_LIGHTS;
					}
				}

			} else {
				if (sound) {
					notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
				} else {
					notification.defaults = Notification.DEFAULT_LIGHTS;
				}
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				// Uses the same channel id as createBuilder, so the notification lands on that
				// channel.
				NotificationChannel ch = new NotificationChannel("fenranex_default_channel", "default", NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(ch);
			}
			// Posting again with an id already shown replaces that notification, which the loop
			// tasks rely on to swap frames in place.
			notificationManager.notify(notificationId, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The layout resource is named by channelId, and the bitmap goes into the view with id
	 * headerImg. The same RemoteViews serves as both the collapsed and expanded view, and no
	 * title, text, actions or style are added. It reads the context field, which must already be
	 * set.
	 */
	private void showCustomNotification(String channelId, Bitmap bm, JSONObject payloadJson, String ruleId, int notificationId) {
		try {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					getResourceId(context, "layout", channelId));
			remoteViews.setImageViewBitmap(getResourceId(context.getApplicationContext(),
					"id", "headerImg"), bm);
			NotificationCompat.Builder builder = createBuilder(payloadJson, null);
			builder.setCustomContentView(remoteViews);
			builder.setCustomBigContentView(remoteViews);

			setVisibilityAndPriority(payloadJson, builder);
			setClickIntents(payloadJson, notificationId, ruleId, builder);
			setSoundAndNotify(payloadJson, notificationId, builder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs BitmapTask with no bitmaps, so no large icon or big picture can appear; the id used
	 * comes from the shared counter inside the task.
	 */
	public void showPushNotification(Context context, String channelId, String payload, String ruleId, int notificationId) {
		// Set before the task is built because the task constructor passes context to
		// replaceVariables.
		this.context = context;
		try {
			AsyncTask<Void, Void, Void> bitmapTask = new BitmapTask(payload, ruleId,  null,null);
	
			// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool is
			// used to keep a long frame loop from delaying other notifications.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				bitmapTask.execute();
			}
	
		} catch (Exception e) {
		}
	}

	/**
	 * Same as showPushNotification, but the given bitmaps can become the large icon and the big
	 * picture.
	 */
	public void showBitmapNotification(Context context, String ruleId, String payload, Bitmap icon, Bitmap bigPicture) {
		this.context = context;
		try {

			AsyncTask<Void, Void, Void> bitmapTask = new BitmapTask(payload, ruleId, icon, bigPicture);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				bitmapTask.execute();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Posts one custom notification using the collapsed-view layout, with bm as the header image.
	 */
	public void showCollapsedNotification(Context context, String ruleId, String payload, Bitmap bm) {
		this.context = context;
		try {

			AsyncTask<Void, Void, Void> payloadTask = new PayloadTask("fenranex_sdk_collapsedview", payload, ruleId, bm);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				payloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				payloadTask.execute();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Posts one custom notification using the expanded-view layout, with bm as the header image.
	 */
	public void showExpandedNotification(Context context, String ruleId, String payload, Bitmap bm) {
		this.context = context;
		try {

			AsyncTask<Void, Void, Void> payloadTask = new PayloadTask("fenranex_sdk_expandedview", payload, ruleId, bm);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				payloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				payloadTask.execute();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Starts a looping custom-layout animation from frame files under campDir, using the
	 * collapsed-view layout.
	 */
	public void showCollapsedRule(Context context, String ruleId, String payload, String campDir) {
		this.context = context;
		try {

			AsyncTask<Void, Void, Void> payloadTask = new RuleLoopTask("fenranex_sdk_collapsedview", payload, ruleId, campDir);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				payloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				payloadTask.execute();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Same as showCollapsedRule, but uses the expanded-view layout.
	 */
	public void showExpandedRule(Context context, String ruleId, String payload, String campDir) {
		this.context = context;
		try {

			AsyncTask<Void, Void, Void> payloadTask = new RuleLoopTask("fenranex_sdk_expandedview", payload, ruleId, campDir);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				payloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				payloadTask.execute();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Starts a looping standard notification whose big picture cycles through the frame files
	 * under campDir.
	 */
	public void showFrameNotification(Context context, String ruleId, String payload, String campDir) {
		this.context = context;
		try {

			AsyncTask<Void, Void, Void> payloadTask = new FrameLoopTask(payload, ruleId, campDir);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				payloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				payloadTask.execute();
			}

		} catch (Exception e) {
		}
	}
	
	/**
	 * Posts a single custom-layout notification in the background.
	 */
	class PayloadTask extends AsyncTask<Void, Void, Void> {
		
		private String channelId = "";
		private String payload = "";
		private String ruleId = "";
		private Bitmap bm = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// Pre-increment, so 10342 becomes 10343 and that value is the id used here.
				int notificationId = ++PushNotificationHelper.notificationId;
				JSONObject payloadJson = new JSONObject(payload);
				// An empty object {} posts nothing.
				if(payloadJson.length() > 0) {
					showCustomNotification(channelId, bm, payloadJson, ruleId, notificationId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			return null; 
		}
		
		public PayloadTask(String channelId, String payload, String ruleId, Bitmap bm) {
			this.channelId = channelId;
			// Variable substitution runs on the calling thread, using the outer context set by the
			// show method.
			this.payload = DeviceUtils.replaceVariables(payload, context);
			this.ruleId = ruleId;
			this.bm = bm;
		}
		
	}
	
	/**
	 * Runs showNotification once in the background with whatever bitmaps were supplied.
	 */
	class BitmapTask extends AsyncTask<Void, Void, Void> {
		
		private String payload = "";
		private String ruleId = "";
		private Bitmap icon = null;
		private Bitmap bigPicture = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				int notificationId = ++PushNotificationHelper.notificationId;
				showNotification(context, payload, ruleId, icon, bigPicture, notificationId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	
			return null;
		}
		
		public BitmapTask(String payload, String ruleId, Bitmap icon, Bitmap bigPicture) {
			this.payload = DeviceUtils.replaceVariables(payload, context);
			this.ruleId = ruleId;
			this.icon = icon;
			this.bigPicture = bigPicture;
		}
		
	}

	/**
	 * Animates a standard notification by reposting it under one id with each frame as its big
	 * picture.
	 */
	class FrameLoopTask extends AsyncTask<Void, Void, Void> {

		private String payload = "";
		private String ruleId = "";
		private String campDir = "";

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int notificationId = ++PushNotificationHelper.notificationId;

				// Registers the rule as active; whoever removes it from ruleIds stops the loop at
				// the next frame check.
				NotificationEventReceiver.ruleIds.add(ruleId);
				JSONObject payloadJson = new JSONObject(payload);
				if(payloadJson.length() <= 0) {
					return null;
				}
				JSONObject ext = payloadJson.optJSONObject("and");
				if(ext == null){
					return null;
				}
				if(ext.length() <= 0) {
					return null;
				}
				// optInt gives 0 for missing keys, so a payload without loop shows no frames. diff
				// is the delay in ms before each frame and gap the pause after each pass; for
				// example diff 500, 4 frames, loop 2 and gap 1000 makes 8 posts over about 6000
				// ms.
				int diff = ext.optInt("diff");
				int loop = ext.optInt("loop");
				int gap = ext.optInt("gap");
				// campDir is joined to camp_id directly, so it has to end with a separator.
				String folder = campDir + payloadJson.optString("camp_id") + File.separator;
				int frameCount = 0;
				File f = new File(folder);
				if(f.exists() && f.isDirectory()){
					// Every entry in the folder counts as a frame, so frames are expected to be
					// named f0.png up to f(n-1).png.
					frameCount = f.list().length;
				}

				// Shows the frames f0.png, f1.png, ... in turn until the rule is removed
				for(int i = 0;i < loop; i++) {
					for (int c = 0; c < frameCount; c++ ) {
						Thread.sleep(diff);
						boolean ruleActive = true;
						try {
							// Checked before each frame, so removing the rule stops the animation
							// within about diff ms.
							ruleActive = NotificationEventReceiver.ruleIds.contains(ruleId);
						}catch (Exception e){
							e.printStackTrace();
						}
						if(!ruleActive){
							return null;
						}
						// decodeFile returns null for a missing or unreadable file, and
						// setBigStyle then falls back to the text style.
						Bitmap bm = BitmapFactory.decodeFile(folder + "f"+c+".png");
						// eni only needs to be non-empty for setBigStyle to choose the picture
						// style; the value starts with http, so no base URL is prefixed.
						payloadJson.put("eni", "https://a.sample.example");
						// Every frame reuses the same notificationId, so each post replaces the
						// previous one.
						showNotification(context, payloadJson.toString(), ruleId, null, bm, notificationId);
					}
					Thread.sleep(gap);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		public FrameLoopTask(String payload, String ruleId, String dir) {
			this.payload = DeviceUtils.replaceVariables(payload, context);
			this.ruleId = ruleId;
			this.campDir = dir;
		}

	}

	/**
	 * Same loop and timing rules as FrameLoopTask, but each frame is drawn into the custom layout
	 * named by channelId.
	 */
	class RuleLoopTask extends AsyncTask<Void, Void, Void> {
		
		private String channelId = "";
		private String payload = "";
		private String ruleId = "";
		private String campDir = "";
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				int notificationId = ++PushNotificationHelper.notificationId;
				
				// The loop ends early once this rule id is removed from the shared set.
				NotificationEventReceiver.ruleIds.add(ruleId);
				JSONObject payloadJson = new JSONObject(payload);
				if(payloadJson.length() <= 0) {
					return null;
				}
				JSONObject ext = payloadJson.optJSONObject("and");
				if(ext == null){
					return null;
				}
				if(ext.length() <= 0) {
					return null;
				}
				int diff = ext.optInt("diff");
				int loop = ext.optInt("loop");
				int gap = ext.optInt("gap");
				String folder = campDir + payloadJson.optString("camp_id") + File.separator;
				int frameCount = 0;
				File f = new File(folder);
				if(f.exists() && f.isDirectory()){
					// The frame count is every entry in the folder. If the folder is missing, frameCount
					// stays 0, no frame is posted, and the task still sleeps gap ms per loop.
					frameCount = f.list().length;
				}

				for(int i = 0;i < loop; i++) {
					for (int c = 0; c < frameCount; c++ ) {
						Thread.sleep(diff);
						boolean ruleActive = true;
						try {
							ruleActive = NotificationEventReceiver.ruleIds.contains(ruleId);
						}catch (Exception e){
							e.printStackTrace();
						}
						if(!ruleActive){
							return null;
						}
						// A missing frame file yields a null bitmap, which is handed on to the
						// header image view as is.
						Bitmap bm = BitmapFactory.decodeFile(folder + "f"+c+".png");
						// Reuses one notificationId, so each frame replaces the custom
						// notification in place.
						showCustomNotification(channelId, bm, payloadJson, ruleId, notificationId);
					}
					Thread.sleep(gap);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			return null; 
		}
		
		/**
		 * Variables are replaced once here, so every frame shows the same text.
		 */
		public RuleLoopTask(String channelId, String payload, String ruleId, String dir) {
			this.channelId = channelId;
			this.payload = DeviceUtils.replaceVariables(payload, context);
			this.ruleId = ruleId;
			this.campDir = dir;
		}
		
	}
}
