package app.context.rules;

import app.fenranex.model.UserAttribute;

import android.content.Context;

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
