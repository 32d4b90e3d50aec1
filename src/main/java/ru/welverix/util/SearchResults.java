/*
 * A mutable holder for one search outcome: an int array, a string, a count and flags. It also
 * defines constants that name the kinds of result.
 */
package ru.welverix.util;

public class SearchResults
{
	public int a[];
	public String s;
	public int n;
	public int Flags;
	
	public static final int TRES_COMPOUNDS = 0;
	public static final int TRES_KANJI = 1;
	public static final int TRES_BADKANJI = 2;
	public static final int TRES_BADREADING = 3;
	public static final int TRES_MAYBEMEANING = 4;
	
	public void Reset()
	{
		a = null;
		s = null;
		n = 0;
	}
}
