package app.context.rules;

import app.fenranex.model.UserAttribute;
import app.campaign.UsageRecord;
import app.campaign.UserDataStore;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import velverix.activitysdk.Api;

public class EventsContextNotifier
{	
	Context context = null;
	
	public EventsContextNotifier(Context context)
	{
		this.context = context;
	}	
	
	public void trigger()
	{	
		sendEvent();
	}

	/**
	 * Keeps an app event where ContextSdk.getCurrentContext reads it, the one events row (name in
	 * package, data JSON in extra; a newer event overwrites it), then sends the events trigger
	 * through the dispatcher, which hands it to sendEvent.
	 */
	public static void storeEvent(Context context, String eventName, Map<String, Object> data)
	{
		try
		{
			UserDataStore userDataStore = UserDataStore.getInstance(context);
			List<UsageRecord> events = userDataStore.queryTable(UserDataStore.TableName.EEventsFrequentTbl, 0L, "");
			UsageRecord record = (events != null && events.size() > 0) ? events.get(0) : new UsageRecord();
			record.setName(UserDataStore.TableName.EEventsFrequentTbl.toString());
			record.setTimestamp(System.currentTimeMillis());
			record.setPackageName(eventName);
			record.setExtra(new JSONObject(data != null ? data : new HashMap<String, Object>()).toString());
			if (events != null && events.size() > 0)
				userDataStore.update(record);
			else
				userDataStore.insert(record);

			Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", UserAttribute.EVENTS.toString());
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * Sends the events context change unless the API service is stopped. Any exception is silently
	 * swallowed.
	 */
	public void sendEvent()
	{
		try
		{
			if(!Api.isApiServiceStopped){
				Api.getInstance().dispatchEvent("rulemgr_context_change_event",
						"rulemgr_context_change_type",
						UserAttribute.EVENTS.toString());
			}
		}
		catch(Exception exception)
		{
		}
	}
}
