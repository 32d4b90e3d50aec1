/*
 * Collects key/value pairs in insertion order and encodes them as an
 * application/x-www-form-urlencoded body such as a=1&b=2. The charset is chosen by the caller and
 * defaults to UTF-8.
 */
package ru.welverix.util;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class HTTPFormBuilder
{
	private static class Pair
	{
		public String k;
		public String v;
		public Pair( String szKey, String szValue )
		{
			k = szKey; v = szValue;
		}
	}
	
	/**
	 * Duplicate keys are kept, because each Add appends another pair.
	 */
	private final ArrayList<Pair> m_List = new ArrayList<Pair>(10);
	
	public HTTPFormBuilder Add( String key, String value )
	{
		m_List.add( new Pair(key, value) );
		return this;
	}

	public HTTPFormBuilder Add( String key, int value )
	{
		return Add( key, Integer.toString(value) );
	}
	
	public HTTPFormBuilder Add( String key, boolean bValue )
	{
		// A true flag is sent as the key with an empty value, such as "flag="; false adds nothing.
		return bValue ? Add(key, "") : this;
	}
	
	public byte[] ToData()
	{
		return ToData(Util.s_UTF8);
	}
	
	public byte[] ToData( Charset cs )
	{
		StringBuilder sb = new StringBuilder(1000);
		boolean bFirst = true;
		for ( Pair p : m_List )
		{
			// Puts '&' between pairs but not before the first one.
			if ( bFirst )
				bFirst = false;
			else
				sb.append('&');
			
			sb.append( Util.URLEncode( p.k, cs ) );
			sb.append('=');
			sb.append( Util.URLEncode( p.v, cs ) );
		}
		return sb.toString().getBytes(cs);
	}
}
