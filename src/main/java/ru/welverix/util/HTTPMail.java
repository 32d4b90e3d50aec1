/*
 * Sends a mail message by posting a form to a mail endpoint on a background thread and reporting
 * the outcome through a callback. The overloads lead to the Callback<Exception> version. It builds
 * the form on the calling thread, including a random 32-character id and a SHA-1 hash of that id
 * joined with a constant, then posts it on a new thread.
 */
package ru.welverix.util;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.welverix.license.Proto;

public class HTTPMail
{
	private static final String MAIL_SECRET = "MAIL_SECRET_PLACEHOLDER";

	public static void Mail( final String szSubj, final String szBody )
	{
		// No completion action; the wrapper below ignores a null Runnable.
		Mail( szSubj, szBody, (Runnable)null );
	}

	public static void Mail( final String szSubj, final String szBody, final Runnable OnSuccess )
	{
		Mail( szSubj, szBody, new Callback<Exception>() 
		{
			@Override
			public void Call(Exception exc)
			{
				// OnSuccess runs only when the post finished without an error; failures are
				// dropped silently.
				if ( exc == null && OnSuccess != null )
					OnSuccess.run();
			}
		} );
	}

	public static void Mail( final String szSubj, final String szBody, final Callback<Exception> OnCompletion )
	{
		try 
		{
			final String id = MakeMailID();
			final HTTPFormBuilder SendList = new HTTPFormBuilder()
				.Add( "to", "support@mail.example" )
				.Add( "from", "\"WELVERIX Android\"<support@mail.example>" )
				.Add( "subj", szSubj )
				.Add( "body", szBody )
				.Add( "id", id )
				.Add( "enc", "UTF-8" )
				.Add( "hash", Util.SHA1( id + MAIL_SECRET ) );
			
			// OnCompletion is called on this worker thread, not on the caller's thread.
			new Thread( () -> {
				try 
				{
					URL url				= new URL( Proto.MailURL() );
					HttpURLConnection c = (HttpURLConnection)url.openConnection();
					HTTPUtil.PostData( c, "application/x-www-form-urlencoded", SendList.ToData(Util.s_UTF8) );
					
					// Get server response
					int httpCode = c.getResponseCode();
					c.disconnect();
					// Any status other than 200 becomes an exception naming the code; null means
					// success.
					OnCompletion.Call( httpCode == HttpURLConnection.HTTP_OK ? null : new Exception( "HTTP code " + Integer.toString(httpCode) ) );
				} 
				catch (Exception e) 
				{
					OnCompletion.Call(e);
				}
			}, "HTTPMail" ).start();
		}
		catch ( Exception e )
		{
			// Failures while building the form are reported synchronously on the calling thread.
			OnCompletion.Call(e);
		}
	}

	private static String MakeMailID()
	{
		return Util.MakeRandomString(32);
	}
}
