package app.fenranex.model;

/**
 * Enum: Enum for the API type call 
 * 
 */

public enum ApiType 
{   
    /**
     * Each constant carries a fixed int code, which getValue returns.
     */
    NO_APIType(0),    
    CMP_REPORTAPI(1),
    FRST_INITIALIZE_API(2);
	
	private final int value;
    private ApiType(int mVal)
    {
        this.value = mVal;
    }

    public int getValue()
    {
        return value; 
    }	
}
