package app.fenranex.model;

/**
 * Enum to hold the different types of places
 */

public enum PlaceType 
{   
	HOME ("home"),
	OFFICE ("office"),
	TRANSPORT ("transit"),
	OTHER ("other");
		
    private final String value;

    PlaceType(String mVal)
    {
        this.value = mVal;
    }

    /**
     * Returns the lowercase label, so TRANSPORT prints as "transit".
     */
    @Override
    public String toString() 
    {
    	return value;
    }
     
}
