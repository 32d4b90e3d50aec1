/*
 * Unchecked exception for an invalid id, with the message "kind=id", for example "Kanji=42".
 */
package ru.welverix.util;

public class BogusIDException extends RuntimeException
{
	public enum Kind
	{
		Kanji,
		Tango,
		Radical,
		TOffset
	}
	
	public BogusIDException(int id, Kind k, Throwable cause)
	{
		super(String.format("%s=%d", k, id), cause);
	}
}
