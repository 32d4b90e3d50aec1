/*
 * StringLog that discards everything appended and returns itself so chained calls still work.
 * Dummy hands out one shared instance, created lazily.
 */
package ru.welverix.util;

public class DummyStringLog implements StringLog
{
	private static DummyStringLog s_Dummy = null;
	
	public static StringLog Dummy()
	{
		if ( s_Dummy == null )
			s_Dummy = new DummyStringLog();
		return s_Dummy;
	}
	
	@Override
	public StringLog append(String msg)
	{
		return this;
	}

	@Override
	public StringLog append(int n)
	{
		return this;
	}

	@Override
	public StringLog append(char ch)
	{
		return this;
	}

	@Override
	public StringLog append(Throwable exc)
	{
		return this;
	}	
}
