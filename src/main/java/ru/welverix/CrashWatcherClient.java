/*
 * Hands this process's id to LogcatWatcher in the "PID" extra, which tells it which process to
 * watch; Stop addresses the same service class.
 */
package ru.welverix;

import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops LogcatWatcher, which dumps logcat when this process dies.
 */
public class CrashWatcherClient
{
	/**
	 * The watcher runs in a process of its own and watches this one.
	 */
	public static void Start(Context ctx)
	{
		ctx.startService(new Intent(ctx, LogcatWatcher.class).putExtra("PID", android.os.Process.myPid()));
	}

	/**
	 * Harmless when the watcher is not running.
	 */
	public static void Stop(Context ctx)
	{
		ctx.stopService(new Intent(ctx, LogcatWatcher.class));
	}
}
