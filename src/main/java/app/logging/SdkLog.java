package app.logging;

import java.util.Date;
import java.util.Vector;

/**
 * Static logger. An entry prints when its level is at or below logLevel; for example, logLevel 1
 * prints info (1) but not level 2.
 */
public class SdkLog 
{				
    private static LogWriter writer = null;
    private static int logLevel = 1; 
	
	private static int bufferSize = 1024;
	private static Vector buffer = null;
	private static int writeIndex = 0;
	private static int readIndex = 0;
	private static boolean ready = true;
	private static int bufferThreshold = 3;
	private static boolean initialized = false;

			
	public static void init(LogWriter writer, int logLevel)
	{
		SdkLog.writer = writer;
		SdkLog.writer.flush();
		SdkLog.buffer = new Vector(bufferSize);
		SdkLog.readIndex = 0;
		SdkLog.writeIndex = 0;
		SdkLog.ready = false;
		SdkLog.initialized = false;
		setLogLevel(logLevel);
	}
    
	public static void setLogLevel(int value)
	{
		// The new level applies only while initialized is false.
		if(!SdkLog.initialized) 
		{
			SdkLog.logLevel = value;
		
			if(SdkLog.writer != null)
				SdkLog.writer.setLogLevel(SdkLog.logLevel);
		}
	}
		
	public static void info(String entry)
	{
		log(1, "INFO", entry);											
	}
	
	private synchronized static void log(int level, String name, String entry)
	{
		if(SdkLog.ready)
		{
			try
			{
				bufferEntry(level, name, entry);
			}
			catch(Exception e)
			{	
			}
		}
        try
        {
			output(level, name, entry);
        }
        catch(Exception e)
        {
        }
	}
	
	private static void output(int entryLevel, String name, String entry)
	{
		if(logLevel >= entryLevel)
		{		
	        try
	        {
				if(SdkLog.writer != null)
				{					
					SdkLog.writer.write(name, entry);
				}
				else
				{
			        final Date now = new Date();
			        
			        System.out.print(now.toString());
			                
			        System.out.print(" [" + name + "] ");
			        
			        System.out.println(entry);
				}
	        }
	        catch(Exception e)
	        {
	        }			
		}
	}
	
	private static void bufferEntry(int level, String name, String entry)
	{
		if(SdkLog.buffer == null) return;
		// No context is buffered once logLevel reaches bufferThreshold (3).
		if(SdkLog.logLevel >= SdkLog.bufferThreshold) return;
		
		// A level-0 entry dumps the buffered context instead of being stored.
		if(level == 0)
		{
			flushBuffer();
		}
		else
		{
			// This is a circular buffer of bufferSize slots. The Vector grows until it is full,
			// and after that slots are overwritten. When writing catches up with reading, the read
			// index advances and the oldest entry is lost. For example, the 1025th entry replaces
			// slot 0.
			if(writeIndex >= SdkLog.buffer.size())
	        {
	        	SdkLog.buffer.addElement(entry);
	        }
	        else
	        {
	        	SdkLog.buffer.setElementAt(entry, writeIndex);
	        }
	    	writeIndex++;
	    	if(writeIndex == bufferSize)
	    	{
	    		writeIndex = 0;
	    	}
	    	if(writeIndex == readIndex)
	    	{
	    		readIndex++;
	    	}
	    	if(readIndex == bufferSize)
	    	{
	    		readIndex = 0;
	    	}
		}
	}
	
	/**
	 * Prints the buffered entries oldest first between separator lines, then empties the buffer by
	 * resetting both indexes.
	 */
	private static void flushBuffer()
	{
		int index = SdkLog.readIndex;
		if(index != SdkLog.writeIndex)
			SdkLog.output(0, "[Error Context]", SdkLog.SEPARATOR);
		
		while(index != writeIndex)
		{
			// The index wraps before reading, because index++ can land on bufferSize.
			if(index == bufferSize)
			{
				index = 0;
			}				
			
			SdkLog.output(0, "[Error Context]", (String)buffer.elementAt(index));			
		
			index++;			
		}
					
		if(SdkLog.readIndex != SdkLog.writeIndex)
			SdkLog.output(0, "[Error Context]", SdkLog.SEPARATOR);
		
		SdkLog.readIndex = 0;
		SdkLog.writeIndex = 0;
	}
	
	private static final String SEPARATOR = "==================================================";
}
