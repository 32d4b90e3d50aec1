/*
 * Helpers that write a request body to an HttpURLConnection and read its reply, each closing the
 * stream it opens.
 */
package ru.welverix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

// Some sub-operations for HTTP-related tasks
public class HTTPUtil
{
	public static void PostForm( HttpURLConnection c, HTTPFormBuilder Form ) throws IOException
	{
		PostData( c, "application/x-www-form-urlencoded", Form.ToData() );
	}

	public static void PostData( HttpURLConnection c, String szCType, byte[] data ) throws IOException
	{
		// Output must be enabled before getOutputStream is called, and the Content-Type header is
		// set here as well.
		c.setDoOutput(true);
		c.setRequestProperty( "Content-Type", szCType );
		OutputStream os = null;
		try 
		{
			os = c.getOutputStream();
			os.write(data);
		} 
		finally 
		{
			// The stream is closed even when writing throws, and the exception still propagates.
			Util.SafeClose(os);
		}
	}
	
	public static int Read( HttpURLConnection c, byte[] buffer ) throws IOException
	{
		InputStream inpS = null;
		try
		{
			inpS = c.getInputStream();
			// Returns the count that Util.ReadBuffer reports for the bytes placed in buffer.
			return Util.ReadBuffer( inpS, buffer );
		}
		finally
		{
			Util.SafeClose(inpS);			
		}
	}
}
