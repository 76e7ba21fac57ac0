/*
 * Contract implemented by the Logcat, rolling-file and fan-out log writers.
 */
package app.logging;

public interface LogWriter
{
	public void write(String logLevel, String entry);
	public void flush();
	public void setLogLevel(int logLevel);
}
