/*
 * Campaign event kinds, each with a lowercase text returned by toString, an integer code and an
 * event name. The codes fall into three ranges: 100 to 400 in steps of 100 for the four message
 * states, 1000 and 1001 for rating and survey, and 2001 to 2003 for the push buttons.
 */
package app.fenranex.model;

/**
 * Enum: Enum to hold the different campaign types
 * 
 */

public enum CampaignType 
{   
	CmpTypeReceived("received", 100, "Campaign_Received"),
	CmpTypeViewed("viewed", 200, "Campaign_Viewed"),
	CmpTypeClicked("clicked", 300, "Campaign_Clicked"),
	CmpTypeDeleted("deleted", 400, "Campaign_Deleted"),	
	CmpTypeRating("rating", 1000, "Campaign_Rating"),
	CmpTypeSurvey("survey", 1001, "Campaign_Survey"),
	CmpPushTypeBtn1("PushBtn1", 2001, "Campaign_PushBtn1"),
	CmpPushTypeBtn2("PushBtn2", 2002, "Campaign_PushBtn2"),	
	CmpPushTypeBtn3("PushBtn3", 2003, "Campaign_PushBtn3");
	
    private final String serverName;
    private final int code;
    private final String eventName;
    
    CampaignType(final String text, final int code, final String eventName) {
        this.serverName = text;
        this.code = code;
        this.eventName = eventName;
    }

    /**
     * Returns the lowercase text, not the constant name, so CmpTypeViewed prints "viewed". Lookups
     * with valueOf still need "CmpTypeViewed".
     */
    @Override
    public String toString() {
        return serverName;
    }
    
    public int getCode() 
    {
    	return code;
    }
    
    public String getEventName() {
		return eventName;
	}
   
}
