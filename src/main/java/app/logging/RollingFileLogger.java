/*
 * Appends lines with a date and level tag to one file and rotates it once it grows past maxSize.
 * write returns at once until flush has opened the stream. A single lock guards every write and
 * reopen.
 */
package app.logging;

import java.io.OutputStream;
import java.util.Date;

public class RollingFileLogger implements LogWriter
{	
	private String defaultFileName = "allsynclog.txt";
	private String rootDir = "file:///root1/";
	private String baseDir = rootDir;
	private String logFilePath = "file:///root1/synclog.txt";
	private String logFileName = "synclog.txt";
	private String rotatedSuffix = ".sav.txt";	
	private OutputStream outputStream = null;
	private LogFile currentFile = null;
	private long maxSize = 1024 * 512;
	private boolean rotationEnabled = false;
	private Object lock = new Object();
	
	public RollingFileLogger(String rootDir, String fileName)
	{
		if(rootDir != null && fileName != null)
		{				
			if(rootDir.endsWith("/"))
			{
				this.logFilePath = rootDir + fileName;
				this.rootDir = rootDir;
			}
			else
			{
				this.logFilePath = rootDir + "/" + fileName;				
				this.rootDir = rootDir + "/";
			}			
			this.logFileName = fileName;
			this.baseDir = this.rootDir;	
		}
		outputStream = null;
	}
	
	public void setMaxSize(long size)
	{
		// The default limit is 512 KiB (524288 bytes). Sizes of 1024 or less are ignored: 1024
		// keeps the old limit, 2048 replaces it.
		if(size > 1024)
			this.maxSize = size;
	}
	
	public void setRotationEnabled(boolean enable)
	{
		rotationEnabled = enable;
	}
	
	@Override
	public void write(String logLevel, String entry)
	{		
		synchronized(lock)
		{
			if(outputStream == null) return;
    	    	
	    	Date now = new Date();
	    	
	        StringBuffer sb = new StringBuffer(now.toString());
	        sb.append(" [").append(logLevel).append("] ");
	        sb.append(entry);
	        sb.append("\r\n");
	        
	        try
	        {
	            outputStream.write(sb.toString().getBytes());
	            outputStream.flush();
	    		
	    		// Size is checked after the line is flushed, so the file can exceed maxSize by up
	    		// to one entry.
	    		if(currentFile.length() > maxSize)
	    		{
	    			try
	    			{
		    			String rotatedFileName = logFilePath + rotatedSuffix;
		    			LogFile rotatedFile = new LogFile(rotatedFileName);
		    			if(rotatedFile.exists())
		    				rotatedFile.delete();
		    			// The full file moves to the .sav.txt path, replacing any earlier copy.
		    			// flush then opens a fresh file at logFilePath and closes the stream that
		    			// wrote the renamed file.
		    			currentFile.renameTo(rotatedFileName);
		    			currentFile.release();
		    			flush();
	    			}
	    			catch(Exception e)
	    			{
	    			}
	    		}
	        }
	        catch (Exception e) 
	        {
	        	// After a write failure, flush tries to reopen the file, so logging resumes once
	        	// the path is writable again.
	        	try
	        	{
	        		currentFile.release();
	        	}
	        	catch(Exception cleanupExp)
	        	{
	        	}
	        	finally
	        	{
	        		flush();
	        	}
			}
		}
	}

	/**
	 * Reopens the log file for appending and closes the previous stream. On failure the previous
	 * stream stays in place.
	 */
	@Override
	public void flush()
	{
		synchronized(lock)
		{
			try
			{
				currentFile = new LogFile(logFilePath);
				OutputStream previousStream = outputStream;
				outputStream = currentFile.openOutputStream(true);
				if(previousStream != null)
					previousStream.close();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
	public void setLogLevel(int logLevel)
	{
		//Stub		
	}

}
