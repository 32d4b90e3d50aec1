/*
 * Keeps the last 20 formatted log messages in a ring buffer whose slots come from a HistoryBase,
 * and dumps them newest first.
 */
package ru.welverix.util;

public class CrashData
{
	/**
	 * Must equal HistoryBase.HISTORY_LEN, because the slot indexes come from HistoryBase modulo
	 * that length.
	 */
	private static final int CRASH_LOG_SIZE = 20;
	
	private static String[] s_Log = new String[CRASH_LOG_SIZE]; // Wrap around array
	private static HistoryBase s_LogPos = new HistoryBase();
	
	public static void Log( String format, Object... args )
	{
		String msg = String.format(format, args);
		s_Log[ s_LogPos.Add() ] = msg;
	}
	
	public static String Dump()
	{
		if ( s_LogPos.NotEmpty() )
		{
			StringBuilder sb = new StringBuilder();
			int nTail = s_LogPos.Tail();
			int nCur = s_LogPos.Current();
			// Unwraps a wrapped range: with tail 5 and current 4, current becomes 24, and slots 4
			// down to 0 and then 19 down to 5 are read.
			if ( nCur < nTail )
				nCur += CRASH_LOG_SIZE;
			while ( nCur >= nTail )
			{
				sb.append(s_Log[nCur % CRASH_LOG_SIZE]);
				sb.append('\n');
				nCur--;
			}
			return sb.toString();
		}
		// Null when nothing has been logged.
		return null; 
	}
}
