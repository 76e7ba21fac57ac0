package app.fenranex.model;

/**
 * Enum: Enum to hold the different message filters
 * 
 */

public enum MessageFilter 
{   
	
	/**
	 * Codes run 1 to 5, so getValue differs from ordinal(), which starts at 0.
	 */
	ALL(1),
	UNREAD(2),
	READ(3),
	VIEWED(4),
	DELETED(5);
			
    int value;

    MessageFilter(int mVal)
    {
        this.value = mVal;
    }


    public int getValue() 
    {
    	return value;
    }    
}
