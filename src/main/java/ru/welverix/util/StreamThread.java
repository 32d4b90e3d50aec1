/*
 * On a thread named GroupImportStream, writes a byte array into a ParcelFileDescriptor in a single
 * call. Write errors are logged, and the descriptor is closed whatever the outcome.
 */
package ru.welverix.util;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import ru.welverix.App;

public class StreamThread extends SafeThread
{
	private Context m_Ctxt;
	private byte[] m_Data;
	private ParcelFileDescriptor m_pfd;
	
	public StreamThread(App Ctxt, byte[] data, ParcelFileDescriptor pfd)
	{
		super(Ctxt, "GroupImportStream");
		m_Ctxt = Ctxt;
		m_Data = data;
		m_pfd = pfd;
	}
	
	public void run()
	{
		try
		{
			OutputStream ostm = new ParcelFileDescriptor.AutoCloseOutputStream(m_pfd);
			// The whole array is written in one call. An empty array writes nothing and falls
			// straight through to the close.
			ostm.write(m_Data, 0, m_Data.length);
		}
		catch (IOException e)
		{
			Log.e("Welverix", "Stream error: " + e.toString());
		}
		finally
		{
			Util.SafeFlush(null);
			// Because the close is in the finally block, the descriptor is released both after
			// success and after an IOException.
			Util.SafeClose(null, m_pfd);
		}
	}
}
