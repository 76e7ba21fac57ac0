/*
 * User attribute kinds, each carrying a lowercase label that toString returns.
 */
package app.fenranex.model;

/**
 * Enum: To hold the different types of user attributes
 * 
 */
public enum UserAttribute
{
	GENDER("gender"), HEIGHT("height"), WEIGHT("weight"),
	INTEREST("interest"), ACTIVITY("activity"),	LOCATION("location"), 
	TIME("time"), STEPCOUNT("stepcount"), EVENTS("events"), 
	VARIABLES("variables");
	
    private final String label;
    
    UserAttribute(String text) {
        this.label = text;
    }

    /**
     * STEPCOUNT prints "stepcount". valueOf("stepcount") fails because it needs the constant name.
     */
    @Override
    public String toString() {
        return label;
    }
}
