/*
 * Routes a context source name to one of five notifiers, all built in the constructor around the
 * same Context. trigger lets a notifier do its own work before it announces a change, while
 * sendEvent goes straight to the announcement. Names are matched against the toString of
 * UserAttribute values. An unknown name does nothing, and any exception, including the one from a
 * null name, is swallowed.
 */
package app.context.rules;

import app.fenranex.model.UserAttribute;

import android.content.Context;

public class ContextChangeDispatcher
{
	/**
	 * Static, so setEnabled on any instance changes it for every dispatcher at once.
	 */
	public static boolean enabled = false;
	
	Context context = null;
	LocationContextNotifier locationNotifier = null;
	InterestContextNotifier interestNotifier = null;
	EventsContextNotifier eventsNotifier = null;
	VariablesContextNotifier variablesNotifier = null;
	TimeContextNotifier timeNotifier = null;
	
	public ContextChangeDispatcher(Context context)
	{
		this.context = context;
		
		locationNotifier = new LocationContextNotifier(this.context);
		interestNotifier = new InterestContextNotifier(this.context);
		eventsNotifier = new EventsContextNotifier(this.context);
		variablesNotifier = new VariablesContextNotifier(this.context);
		timeNotifier = new TimeContextNotifier(this.context);
	}
	
	public void setEnabled(boolean value)
	{		
		enabled = value;
	}
	
	public void reset()
	{
		start();
	}
	
	public void start()
	{
	}
	
	public void trigger(String sourceType)
	{
		try
		{
			// Location is the one source whose trigger does more than announce. It first merges
			// the newest GPS or Wi-Fi fix into the cached location, and that merge sends the
			// announcement itself when it ends.
			if(sourceType.equals(UserAttribute.LOCATION.toString()))
			{
				locationNotifier.mergeLocationFixes();
			}
			else if(sourceType.equals(UserAttribute.INTEREST.toString()))
			{
				interestNotifier.trigger();
			}
			else if(sourceType.equals(UserAttribute.EVENTS.toString()))
			{
				eventsNotifier.trigger();
			}
			else if(sourceType.equals(UserAttribute.VARIABLES.toString()))
			{
				variablesNotifier.trigger();
			}
			else if(sourceType.equals(UserAttribute.TIME.toString()))
			{
				timeNotifier.trigger();
			}
		}
		catch(Exception exception)
		{
		}
	}
	
	public void sendEvent(String sourceType)
	{
		try
		{
			if(sourceType.equals(UserAttribute.LOCATION.toString()))
			{
				locationNotifier.sendEvent();
			}
			else if(sourceType.equals(UserAttribute.INTEREST.toString()))
			{
				interestNotifier.sendEvent();
			}
			else if(sourceType.equals(UserAttribute.EVENTS.toString()))
			{
				eventsNotifier.sendEvent();
			}
			else if(sourceType.equals(UserAttribute.VARIABLES.toString()))
			{
				variablesNotifier.sendEvent();
			}
			else if(sourceType.equals(UserAttribute.TIME.toString()))
			{
				timeNotifier.sendEvent();
			}
		}
		catch(Exception exception)
		{
		}
	}
}
