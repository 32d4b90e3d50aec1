/*
 * Holds a shared, mutable language index that starts at 0.
 */
package ru.welverix;

class Lang
{
	public static int Language = 0;
}
