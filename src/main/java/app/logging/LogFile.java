/*
 * Wraps a java.io.File for the file logger. openOutputStream first creates the file and any
 * missing parent directories, then opens it for appending or overwriting. Other methods pass
 * straight to File. After release, every further call throws NullPointerException. After renameTo,
 * the object still points at its old path.
 */
package app.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogFile
{
	private File file;
	
	public LogFile(String path)
	{
		this(path, false);

	}

	public LogFile(String path, boolean write)
	{
		file = new File(path);
	}
	
	public OutputStream openOutputStream(boolean append) throws IOException
	{
		if(!exists())
			createFile();
		return new FileOutputStream(file, append);
	}
	
	public void release()
	{
		file = null;
	}
	
	public void createFile() throws IOException
	{
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	public void delete()
	{
		file.delete();
	}
	
	public void renameTo(String path)
	{
		File dest = new File(path);
		file.renameTo(dest);
	}
	
	public boolean exists()
	{
		return file.exists();
	}
	
	public long length()
	{
		return file.length();
	}
	
}
