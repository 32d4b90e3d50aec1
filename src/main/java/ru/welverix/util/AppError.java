/*
 * Unchecked Error that wraps another throwable as its cause.
 */
package ru.welverix.util;

public class AppError extends Error
{
	public AppError( Throwable cause )
	{
		super( cause );		
	}
}
