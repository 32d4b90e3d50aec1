/*
 * Shared WebChromeClient that forwards web page console messages to the Android log under the tag
 * "WebView", with the log level taken from the message level.
 */
package ru.welverix.util;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class LoggingChromeClient extends WebChromeClient
{
	public static LoggingChromeClient The = new LoggingChromeClient();

	private LoggingChromeClient()
	{
	}

	@Override
    public boolean onConsoleMessage(ConsoleMessage msg)
    {
    	String szMsg = msg.message();
    	switch ( msg.messageLevel() )
    	{
    	case DEBUG:
    		Log.d( "WebView", szMsg );
    		break;
    	case ERROR:
    		Log.e( "WebView", szMsg );
    		break;
    	case LOG:
    		Log.i( "WebView", szMsg );
    		break;
    	// TIP messages go to the verbose level.
    	case TIP:
    		Log.v( "WebView", szMsg );
    		break;
    	case WARNING:
    		Log.w( "WebView", szMsg );
    		break;
    	}
		// Returning true marks every message as handled, including any level not listed above.
		return true;    	
    }	
}
