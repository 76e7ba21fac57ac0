/*
 * Three message targets that carry no fields or codes.
 */
package app.fenranex.model;

public enum MessageTarget 
{
	None, All, FCM
}
