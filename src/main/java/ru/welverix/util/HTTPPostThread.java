/*
 * Posts a form to a URL on a SafeThread, retrying until it gets HTTP 200 or runs out of attempts.
 * The content type and response text go to an optional callback. PostForm starts an anonymous
 * subclass whose run method calls Run.
 */
package ru.welverix.util;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.welverix.App;

public class HTTPPostThread extends SafeThread
{
	/**
	 * The first 10 failed attempts each wait 1 s and later ones wait 60 s, over at most 20
	 * attempts.
	 */
	private static final int LONG_WAIT_THRESHOLD = 10;
	private static final int LONG_WAIT_MS = 60*1000;
	private static final int SHORT_WAIT_MS = 1*1000;
	private static final int WAIT_LIMIT = 20;

	public HTTPPostThread(App app)
	{
		super(app);
	}

	public HTTPPostThread(App app, String szThreadName)
	{
		super(app, szThreadName);
	}
	
	public static void PostForm(final App app, String szThreadName, final String URL, final HTTPFormBuilder Form, final Callback2<String, String> OnSuccess )
	{
		new HTTPPostThread(app, szThreadName)
		{
			@Override
			public void run()
			{
				Run( URL, Form, OnSuccess );
			}			
		}.start();		
	}

	public static void PostForm(final App app, String szThreadName, final String URL, final HTTPFormBuilder Form )
	{
		PostForm( app, szThreadName, URL, Form, null );
	}

	/* Override to build a specific form */
	protected HTTPFormBuilder Form()
	{
		return new HTTPFormBuilder();
	}

	protected boolean Run( final String szURL, final HTTPFormBuilder Form, final Callback2<String, String> OnSuccess )
	{
		try
		{
			URL url = new URL(szURL);
			// The body is encoded once and reused by every attempt.
			final byte[] rgForm = Form.ToData();
			// The response is read into this fixed 4096-byte buffer.
			final byte[] rgResp = new byte[4096];
			for ( int i = 0; i < WAIT_LIMIT; ++ i )
			{
				HttpURLConnection c = null;
				try
				{
					c = (HttpURLConnection)url.openConnection();
					HTTPUtil.PostData( c, "application/x-www-form-urlencoded", rgForm );
					int httpCode = c.getResponseCode();
					String szCType = c.getContentType();

					if ( httpCode == HttpURLConnection.HTTP_OK )
					{
						int nRead = HTTPUtil.Read( c, rgResp );
						// Decoded as UTF-8 whatever charset the content type names.
						String szResp = new String( rgResp, 0, nRead, Util.s_UTF8 );
						if ( OnSuccess != null )
							OnSuccess.Call( szCType, szResp );
						
						return true;
					}

					// A non-200 response pauses before the next attempt; an exception skips this
					// pause, is logged, and the loop goes on to the next attempt.
					Thread.sleep( i < LONG_WAIT_THRESHOLD ? SHORT_WAIT_MS : LONG_WAIT_MS );
				}
				catch( Exception e )
				{
					Log.e( "Welverix", "HTTPPost", e );
				}
				finally
				{
					// The connection is closed after each attempt, whether it succeeded, failed or
					// threw.
					if ( c != null )
						c.disconnect();
				}
			}
		}
		catch( Exception e )
		{			
		}
		// False once every attempt has failed, or when the URL or form could not be built.
		return false;
	}
}
