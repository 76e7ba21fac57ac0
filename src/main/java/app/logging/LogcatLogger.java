/*
 * Sends entries to Logcat under a fixed tag, each prefixed with the current Date's toString.
 * Exactly ERROR, INFO and DEBUG map to e, i and d. Anything else, such as WARN or lowercase error,
 * is logged as verbose.
 */
package app.logging;

import android.util.Log;

import java.util.Date;

public class LogcatLogger implements LogWriter
{
	private String tag = null;
	
	public LogcatLogger(String tag)
	{
		this.tag = tag;
	}
	
	@Override
	public void write(String logLevel, String entry)
	{
    	Date now = new Date();
    	    	
    	StringBuffer sb = new StringBuffer(now.toString());
        sb.append(" ").append(entry);
        
        String out = sb.toString();
		if(logLevel.equals("ERROR"))
			Log.e(tag, out);
		else if(logLevel.equals("INFO"))
			Log.i(tag, out);
		else if(logLevel.equals("DEBUG"))
	 		Log.d(tag, out);
		else 
			Log.v(tag, out);
	}
	
	@Override
	public void flush()
	{
		//Stub
	}
	
	@Override
	public void setLogLevel(int logLevel)
	{
		//Stub		
	}
}
