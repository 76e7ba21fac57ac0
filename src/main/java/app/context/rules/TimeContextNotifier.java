/*
 * Announces a time context change with the shared rule-manager change event tagged TIME. trigger
 * only calls sendEvent, which stays silent while Api.isApiServiceStopped is set.
 */
package app.context.rules;

import app.fenranex.model.UserAttribute;

import android.content.Context;

import velverix.activitysdk.Api;

public class TimeContextNotifier
{
	Context context = null;
	
	public TimeContextNotifier(Context context)
	{
		this.context = context;
	}	
	
	public void trigger()
	{
		sendEvent();
	}

	public void sendEvent()
	{
		try
		{
			if(!Api.isApiServiceStopped){
				Api.getInstance().dispatchEvent("rulemgr_context_change_event",
						"rulemgr_context_change_type",
						UserAttribute.TIME.toString());
			}
		}
		catch(Exception exception)
		{
		}
	}
}
