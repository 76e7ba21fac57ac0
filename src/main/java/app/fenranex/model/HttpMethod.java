package app.fenranex.model;

public enum HttpMethod
{   
	/**
	 * Codes 0 to 2 happen to equal the ordinals; callers read getValue.
	 */
	NO_UrlType(0),
	GET_UrlType(1),
	POST_UrlType(2);		
    private final int value;

    HttpMethod(int mVal)
    {
        this.value = mVal;
    }

    public int getValue()
    {
        return value; 
    }	
}
