/*
 * Holds one context string per thread, formatted on Set and read back on the same thread by Get.
 */
package ru.welverix.util;

public class CrashContext
{
	private static final ThreadLocal<String> s_Ctxt = new ThreadLocal<String>();
	
	public static void Set( String szFmt, Object... args )
	{
		// With no arguments the text is stored as is, so a '%' in it is never treated as a format
		// specifier.
		s_Ctxt.set( (args == null || args.length <= 0) ? szFmt : String.format(szFmt, args) );
	}
	
	public static String Get()
	{
		return s_Ctxt.get();
	}
}
