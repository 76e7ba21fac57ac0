/*
 * Merges stored location fixes into one cached location, then announces a location change.
 * mergeLocationFixes takes the last GPS match and the last Wi-Fi match and keeps the newer one. It
 * tags that fix's JSON with its provider and a confidence of 1.0 and writes it into the
 * cached-location table's first row.
 */
package app.context.rules;

import app.fenranex.model.UserAttribute;
import app.campaign.UsageRecord;
import app.campaign.UserDataStore;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

import velverix.activitysdk.Api;

public class LocationContextNotifier
{
	Context context = null;
	
	public LocationContextNotifier(Context context)
	{
		this.context = context;
	}	
	
	public void mergeLocationFixes()
	{
		try
		{	
			UserDataStore userDataStore = UserDataStore.getInstance(context);

			List<UsageRecord> matchedGpsLocations = userDataStore.queryTable(UserDataStore.TableName.ELocationMatchedtbl, 0L, "");
			UsageRecord gpsUsageRecord = null;
			// Only the last row of each list is considered; earlier matches are ignored.
			if(matchedGpsLocations != null && matchedGpsLocations.size() > 0)
				gpsUsageRecord = matchedGpsLocations.get(matchedGpsLocations.size() - 1);
		
			List<UsageRecord> matchedWifiLocations = userDataStore.queryTable(UserDataStore.TableName.EWifiMatchedTbl, 0L, "");
			UsageRecord wifiUsageRecord = null;
			if(matchedWifiLocations != null && matchedWifiLocations.size() > 0)
				wifiUsageRecord = matchedWifiLocations.get(matchedWifiLocations.size() - 1);
			
			boolean bGpsRecent = false;
			boolean bWifiRecent = false;
			
			// With both fixes present, the strictly newer one wins and a tie goes to Wi-Fi: GPS
			// and Wi-Fi both at 1000 sets bWifiRecent. If one is missing, the other wins. With
			// neither, both flags stay false and the cache is untouched.
			if(gpsUsageRecord != null && wifiUsageRecord != null)
			{
				if(gpsUsageRecord.getTimestamp() > wifiUsageRecord.getTimestamp())
					bGpsRecent = true;
				else
					bWifiRecent = true;
			}
			else if(gpsUsageRecord == null)
			{
				if(wifiUsageRecord != null)
					bWifiRecent = true;
			}
			else
				bGpsRecent = true;
			
			if(bGpsRecent)
			{
				List<UsageRecord> cachedLocations = userDataStore.queryTable(UserDataStore.TableName.ELocationCachedTbl, 0L, "");
				// A package name that isn't valid JSON throws here. This inner catch skips the
				// cache write, but the clear and sendEvent below still run.
				try
				{
					String gpsPackage = gpsUsageRecord.getPackageName();
					JSONObject packageObject = new JSONObject(gpsPackage);
			
					// The cache is one row: an empty table gets a new row inserted, otherwise row
					// 0 is overwritten in place. The Wi-Fi block below does the same with its own
					// record.
					if(cachedLocations == null || cachedLocations.size() <= 0)	
					{		
						UsageRecord record = new UsageRecord();
						record.setName(UserDataStore.TableName.ELocationCachedTbl.toString());
						record.setTimestamp(gpsUsageRecord.getTimestamp());
						packageObject.put("provider", "GPS");
						packageObject.put("conf", 1.0);
						record.setPackageName(packageObject.toString());
						userDataStore.insert(record);
					}
					else
					{
						UsageRecord record = cachedLocations.get(0);
						record.setName(UserDataStore.TableName.ELocationCachedTbl.toString());
						record.setTimestamp(gpsUsageRecord.getTimestamp());
						packageObject.put("provider", "GPS");
						packageObject.put("conf", 1.0);
						record.setPackageName(packageObject.toString());
						userDataStore.update(record);
					}
				}
				catch(Exception ex)
				{

				}
			}
			
			if(bWifiRecent)
			{
				List<UsageRecord> cachedLocations = userDataStore.queryTable(UserDataStore.TableName.ELocationCachedTbl, 0L, "");
				try
				{
					String wifiPackage = wifiUsageRecord.getPackageName();
					JSONObject packageObject = new JSONObject(wifiPackage);
					if(cachedLocations == null || cachedLocations.size() <= 0)
					{
						UsageRecord record = new UsageRecord();
						record.setName(UserDataStore.TableName.ELocationCachedTbl.toString());
						record.setTimestamp(wifiUsageRecord.getTimestamp());
						packageObject.put("provider", "WIFI");
						packageObject.put("conf", 1.0);
						record.setPackageName(packageObject.toString());
						userDataStore.insert(record);
					}
					else
					{
						UsageRecord record = cachedLocations.get(0);
						record.setName(UserDataStore.TableName.ELocationCachedTbl.toString());
						record.setTimestamp(wifiUsageRecord.getTimestamp());
						packageObject.put("provider", "WIFI");
						packageObject.put("conf", 1.0);
						record.setPackageName(packageObject.toString());
						userDataStore.update(record);
					}
				}
				catch(Exception ex)
				{
		
				}				
			}
			// Both lists must be non-null here. If either query returned null, the exception lands
			// in the outer catch and no event is sent.
			matchedGpsLocations.clear();
			matchedWifiLocations.clear();
			
			sendEvent();
		}
		catch(Exception exception)
		{
		}
	}

	public void sendEvent()
	{
		try
		{
			if(!Api.isApiServiceStopped){
				Api.getInstance().dispatchEvent("rulemgr_context_change_event",
						"rulemgr_context_change_type",
						UserAttribute.LOCATION.toString());
			}
		}
		catch(Exception exception)
		{
		}
	}
}
