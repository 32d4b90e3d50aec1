/*
 * Checked exception whose message is built by String.format from a pattern and arguments.
 */
package ru.welverix.util;

public class AppException extends Exception
{
	public AppException( String sz, Object... args )
	{
		super( String.format(sz, args) );
	}
}
