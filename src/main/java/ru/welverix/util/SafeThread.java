/*
 * A Thread subclass whose four constructors each call OnCrash.Install with the application.
 */
package ru.welverix.util;

import ru.welverix.App;

public class SafeThread extends Thread
{
	public SafeThread(App Ctxt)
	{
		// Install runs on the thread that constructs this object, not on the new thread.
		OnCrash.Install(Ctxt);
	}
	
	public SafeThread(App Ctxt, Runnable runnable)
	{
		super(runnable);
		OnCrash.Install(Ctxt);
	}
	
	public SafeThread(App Ctxt, String threadName)
	{
		super(threadName);
		OnCrash.Install(Ctxt);
	}

	public SafeThread(App Ctxt, Runnable runnable, String threadName)
	{
		super(runnable, threadName);
		OnCrash.Install(Ctxt);
	}
}
