/*
 * Fans each log call out to every added writer, in the order they were added. A writer added twice
 * receives each call twice. An exception from one writer ends the loop, so later writers miss that
 * call.
 */
package app.logging;

import java.util.Vector;

public class MultiLogWriter implements LogWriter
{
	/**
	 * Holds LogWriter instances untyped; each loop casts elements back to LogWriter.
	 */
	private Vector writers = new Vector();
	
	public MultiLogWriter()
	{
		
	}
	
	public void addWriter(LogWriter writer)
	{
		writers.addElement(writer);		
	}
	
    @Override
    public void flush()
    {
    	for(int i = 0; i < this.writers.size(); i++)
    	{
    		((LogWriter)this.writers.elementAt(i)).flush();
    	}
    }
    
    @Override
    public void setLogLevel(int logLevel)
    {    	
    	for(int i = 0; i < this.writers.size(); i++)
    	{
    		((LogWriter)this.writers.elementAt(i)).setLogLevel(logLevel);
    	}    
    }
	
	@Override
	public void write(String logLevel, String entry)
	{
    	for(int i = 0; i < this.writers.size(); i++)
    	{
    		((LogWriter)this.writers.elementAt(i)).write(logLevel, entry);
    	}
	}
}
