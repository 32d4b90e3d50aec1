/*
 * Process-wide uncaught exception handler. It appends a report for each crash to a file named
 * "crash" in the app's private Data directory, then hands the exception to the handler that was
 * the default before it.
 */
package ru.welverix.util;

import android.content.Context;

import java.io.File;

import ru.welverix.App;

public class OnCrash implements Thread.UncaughtExceptionHandler
{
	private static Object s_Lock = new Object();	
	/**
	 * Read when the handler is constructed, so this is the default handler that Install replaces.
	 */
	private Thread.UncaughtExceptionHandler m_PrevHandler = Thread.getDefaultUncaughtExceptionHandler();
	private File m_CrashFile;
	
	public static void Install(App app)
	{
		if ( app != null )
			Thread.setDefaultUncaughtExceptionHandler( new OnCrash(app) );
	}
	
	private OnCrash( App app )
	{
		m_CrashFile = new File( app.getDir("Data", Context.MODE_PRIVATE), "crash" );
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// This system exception is swallowed without logging
		if ( e.getClass().getName().equals("android.app.RemoteServiceException$CannotDeliverBroadcastException") )
		{
			// This one exception class is dropped entirely: no report is written and the previous
			// handler is not called.
			return;
		}

		LogException(e, m_CrashFile);
		// The previous handler runs only after the report has been written.
		m_PrevHandler.uncaughtException(t, e);
	}
	
	public static void LogException(Throwable e, final File crashFile)
	{
		final String report = App.MakeExceptionReport(e);
		// The lock is static, so reports from several threads or handler instances never
		// interleave in the file.
		synchronized( s_Lock )
		{
			Util.AppendToFile(crashFile, report);
		}
	}
}
