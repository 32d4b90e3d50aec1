/*
 * Watches a process given by the PID extra. onStart points the service at that process's /proc
 * entry, and run re-posts itself on a Handler every PERIOD milliseconds while the entry exists.
 * Once the entry disappears, run dumps the logcat buffer to external storage if storage is
 * present, then stops the service.
 */
package ru.welverix;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ru.welverix.util.Util;

public class LogcatWatcher extends Service implements Runnable
{	
	private Handler	m_h = new Handler();
	private static final int PERIOD = 1000;

	@Override public IBinder onBind(Intent intent) {	return null; }

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d("LogcatWatcher", "Started");
		// A missing extra yields 0, which stops the service without watching anything.
		int PID = intent.getIntExtra("PID", 0);
		if (PID == 0)
			stopSelf(startId);
		else
		{
			m_ProcFile = new File("/proc/" + Integer.toString(PID));
			run();
		}
		super.onStart(intent, startId);
	}

	private File m_ProcFile;
	public void run()
	{
		if (m_ProcFile == null)
			return;

		if (m_ProcFile.exists())
		{
			// Removing first keeps a single pending callback, even when onStart runs again for
			// another PID.
			m_h.removeCallbacks(this);
			m_h.postDelayed(this, PERIOD);
		}
		else // Event: crash
		{
			Log.d("LogcatWatcher", "Crash detected");
			if (Util.HaveExternalStorage()) // Dump
			{
				String logPath = new File(Environment.getExternalStorageDirectory(), 
					App.LANG/*welverix*/("/welverix_logcat.txt", "/jishop_logcat.txt")).getAbsolutePath();

				try
				{
					Runtime.getRuntime().exec(new String[] {"logcat","-d","-f",logPath});
					Log.d("LogcatWatcher", "Dumped to " + logPath.toString());
				}
				catch (IOException ex)
				{
					Log.d("LogcatWatcher", "Error dumping Logcat\n" + ex.toString());
				}
			}
			m_ProcFile = null;
			m_h.removeCallbacks(this);
			stopSelf();
		}
	}
}
