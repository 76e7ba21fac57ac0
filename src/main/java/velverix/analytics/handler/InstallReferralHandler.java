/*
 * Handles an install referrer broadcast. It stores the referrer and the installer package as
 * custom variables, takes a click id out of the decoded referrer and then passes the same intent
 * to each other receiver in this app that is registered for the install referrer action. This work
 * runs only when no referrer is stored yet or the incoming one differs from it, ignoring case; a
 * repeat of the stored value does nothing, forwarding included.
 */
package velverix.analytics.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import app.device.DeviceUtils;
import velverix.activitysdk.ContextSdk;

public class InstallReferralHandler extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean callReceiver = false;
		try{
			// If reading the stored value throws, callReceiver stays false and nothing is done.
			String registeredReferrer = (String) ContextSdk.getCustomVariable("_ref", context);
			if(registeredReferrer == null || registeredReferrer.length() <= 0){
				callReceiver = true;
			} else {
				String currentReferrer = intent.getStringExtra("referrer");
				if(currentReferrer != null && currentReferrer.length() > 0){
					// only a new, different referrer is processed again
					if(!currentReferrer.equalsIgnoreCase(registeredReferrer)) {
						callReceiver = true;
					}
				}
			}
		} catch (Exception e){}
		
		if(callReceiver){
			try{
				String referrer = intent.getStringExtra("referrer");
				DeviceUtils.logInfo("Quillon Current Referrer info : "+referrer);
				if(referrer != null){
					ContextSdk.setCustomVariable("_ref", referrer, context);
				}
				
				String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				if(installerPackageName != null && installerPackageName.length() > 0){
					ContextSdk.setCustomVariable("_installer", installerPackageName, context);
				} else {
					// When no installer name is available, the value self is stored.
					ContextSdk.setCustomVariable("_installer", "self", context);
				}
			}catch(Exception e){}
			
			try{
				// The click id comes from the first pair containing clickId, taking everything
				// after its first equals sign; for example, a=1&clickId=xyz gives xyz.
				String referrerDecoded = URLDecoder.decode(ContextSdk.getReferrer(context), "UTF-8");

				String[] referrerKeyVals = referrerDecoded.split("&");
				for (String referrerKeyVal : referrerKeyVals) {
					if (referrerKeyVal.contains("clickId")) {

						String clickId = referrerKeyVal.substring(referrerKeyVal.indexOf("=") + 1);
						ContextSdk.setChildId(clickId, context);
						break;
					}
				}
			} catch (Exception e){}
			
				
			// The other receivers are created by reflection and called directly with the original
			// intent, and any failure in one of them is ignored.
			Intent nextIntent = new Intent("com.android.vending.INSTALL_REFERRER");
			try {
				List<ResolveInfo> infoList = context.getPackageManager().queryBroadcastReceivers(nextIntent, 0);
				for (Iterator<ResolveInfo> it = infoList.iterator(); it.hasNext();) {
					ResolveInfo info = it.next();
					String action = intent.getAction();
					// Forwarding needs the incoming action to be the install referrer action and
					// the receiver to belong to this app's package.
					if (info.activityInfo.packageName.equals(context.getPackageName()) && 
							"com.android.vending.INSTALL_REFERRER".equals(action)) {
						// This class is skipped by name, so it never calls itself.
						boolean isMe = getClass().getName().equals(info.activityInfo.name);
						if (!isMe) {
							try {
								DeviceUtils.logInfo("Quillon Passing install referrer to : "+info.activityInfo.name);
								Class<?> receiverClass = Class.forName(info.activityInfo.name);
								BroadcastReceiver receiver = (BroadcastReceiver) receiverClass.newInstance();
								receiver.onReceive(context, intent);
							} catch (Throwable t) {
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
