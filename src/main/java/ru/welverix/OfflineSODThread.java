/*
 * Downloads offline data on a background thread, one instance at a time. Start launches a thread
 * only when none is running, and run clears the singleton on every exit. run reads the chunk count
 * from a JSON descriptor, then fetches chunks 0 to count-1. Each chunk is a little-endian
 * directory followed by records that SODBase.WriteSODFileIfNeeded stores. Progress goes to the
 * SetListener callback through a Handler. The SODMode preference ends at 2 on success and 0 on
 * failure.
 */
package ru.welverix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import ru.welverix.license.Proto;
import ru.welverix.util.Callback;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

public class OfflineSODThread extends SafeThread
{
	/**
	 * Created on the thread that constructs the object, which is the thread calling Start, so
	 * posted work runs there rather than on the download thread.
	 */
	private Handler m_Ha = new Handler();
	/**
	 * The same array is handed to the listener, which reads it on the Handler's thread while the
	 * download writes it.
	 */
	private final int[]	m_Progress = new int[] { 0, 0 }; // cur, total
	/**
	 * Set when LoadChunk sees an interrupt or a full disk. run then returns without posting any
	 * mode.
	 */
	private boolean m_bBreak = false;
	private byte[] m_Buf;
	/**
	 * Shared read buffer wrapped by m_bb. When a larger size is needed, both are replaced and the
	 * byte order is set again, because a fresh wrap starts big-endian.
	 */
	private ByteBuffer m_bb = ByteBuffer.wrap(m_Buf = new byte[1000]);
	private Context m_Ctxt;
	File m_CachePath;


	private final Runnable m_SendProgress = () -> {
		if (s_Listener != null)
			s_Listener.Call(m_Progress);
	};

	private static Callback<int[]> s_Listener;
	public static void SetListener(Callback<int[]> c)
	{
		s_Listener = c;
		// A listener that attaches mid-download gets the current progress at once.
		if (s_TheThread != null && c != null)
			c.Call(s_TheThread.m_Progress);
	}


	private static OfflineSODThread s_TheThread; // Singleton
	public static void Start(Activity ctxt)
	{
		if (s_TheThread == null)
			(s_TheThread = new OfflineSODThread(ctxt)).start();
	}

	public static void Stop()
	{
		// The thread clears s_TheThread when it ends, so hold on to it locally
		OfflineSODThread thr = s_TheThread;
		if (thr != null)
		{
			thr.interrupt();
			try	{
			thr.join();
			System.out.println("Thread shutdown detected");
			} catch(InterruptedException e) { }
		}
	}

	private OfflineSODThread(Activity ctxt)
	{
		super((App)ctxt.getApplication(), "SODDownload");
		m_Progress[0] = m_Progress[1] = 0;
		m_Ctxt = ctxt;
		m_CachePath = new File(ctxt.getDir("SOD", Context.MODE_PRIVATE), "SODCache.txt");
		m_bb.order(ByteOrder.LITTLE_ENDIAN);
	}

	public static void ClearCache(Context ctxt)
	{
		try
		{
			File f = new File(ctxt.getDir("SOD", Context.MODE_PRIVATE), "SODCache.txt");
			if (f.exists())
				f.delete();
		} catch (Exception ex) { }
	}

	@Override
	public void run()
	{
		int chunk, count;
		try
		{
			count = m_Progress[1] = LoadDesc();
			m_Progress[0] = 0; // force initial view call

			if (isInterrupted())
				return;

			for (chunk = 0; chunk < count; ++chunk)
			{
				SendProgress(chunk);
				LoadChunk(chunk);
				if (m_bBreak)
					return;
			}

			// Posts count as done, e.g. 5 of 5 after five chunks, before marking the mode
			// complete.
			SendProgress(chunk);
			m_Ha.post(() -> SetMode(2));
		}
		catch (Exception ex)
		{
			Log.d(TAG, "Exception on top level:" + ex.toString());
			// Sets total and current to 1, so the listener sees a finished 1 of 1 before the mode
			// resets to 0.
			m_Progress[1] = 1;
			SendProgress(1);
			m_Ha.post(() -> SetMode(0));
			return;
		}
		finally
		{
			s_TheThread = null;
		}
	}

	private void SendProgress(int v)
	{
		m_Progress[0] = v;
		m_Ha.post(m_SendProgress);
	}

	private void SetMode(int which)
	{
		Util.Prefs(m_Ctxt).edit().putInt("SODMode", which).apply();
	}

	private static int LoadDesc() throws Exception
	{
		InputStream net = null;
		InputStreamReader reader = null;
		try
		{
			URL url = new URL(Proto.SODBaseURL() + "desc_json.txt");
			HttpURLConnection hurl = (HttpURLConnection)url.openConnection();
			if (hurl.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("Can't load desc file");
			net = hurl.getInputStream();
			reader = new InputStreamReader(net, Util.s_UTF8);

			char[] buf = new char[512];
			StringBuilder sb = new StringBuilder();
			for (;;)
			{
				int rd = reader.read(buf, 0, buf.length);
				if (rd <= 0)
					break;
				sb.append(buf, 0, rd);
			}
			reader.close(); reader = null;
			JSONObject obj = new JSONObject(sb.toString());
			int count = obj.getInt("Count");
			if (count <= 0)
				throw new Exception("Invalid count in desc file");

			return count;
		}
		finally
		{
			Util.SafeClose(reader, net);
		}
	}

	private void LoadChunk(int which) throws IOException
	{
		InputStream net = null, decomp = null;
		BufferedInputStream is = null;

		try
		{
			URL url = new URL(Proto.SODBaseURL() + Integer.toString(which));
			HttpURLConnection hurl = (HttpURLConnection)url.openConnection();
			hurl.addRequestProperty("Accept-Encoding", "gzip");
			if (hurl.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Can't load chunk " + which);

			String hdr = hurl.getHeaderField("Content-Encoding");
			net = hurl.getInputStream();
			// The body is unpacked only when the server reports gzip encoding. decomp is kept so
			// finally can close it.
			InputStream feed = (hdr != null && hdr.equalsIgnoreCase("gzip")) ? 
				(decomp = new GZIPInputStream(net)) : net;								

			is = new BufferedInputStream(feed);

			SODDesc[] descs = ReadDir(is);
			if (descs == null)
				return;

			if (isInterrupted())
			{
				m_bBreak = true;
				return;
			}
			for (SODDesc desc : descs)
			{
				if (m_Buf.length < desc.Length)
					(m_bb = ByteBuffer.wrap(m_Buf = new byte[desc.Length])).order(ByteOrder.LITTLE_ENDIAN);
				// ReadBuffer must return exactly desc.Length bytes, or the whole chunk counts as
				// truncated.
				if (desc.Length != Util.ReadBuffer(is, m_Buf, desc.Length))
					throw new IOException("Chunk " + which + " cut short");

				SODBase.WriteSODFileIfNeeded(m_Ctxt, m_Buf, desc.Length, desc.Nomer, desc.Prov);

				if (isInterrupted())
				{
					m_bBreak = true;
					return;
				}
			}
		}
		catch (IOException ex)
		{
			Log.d(TAG, "IOExc in LoadChunk:\n" + ex.toString());
			// A full disk stops the download with a toast instead of failing it, so SODMode stays
			// unchanged. Other I/O errors reach run and set the mode to 0.
			if (Util.IsOutOfSpaceError(ex))
			{
				m_Ha.post(() -> { Toast.makeText(m_Ctxt, R.string.IDS_OUTOFSPACE, Toast.LENGTH_SHORT).show(); });
				m_bBreak = true;
			}
			else
				throw ex;
		}
		finally
		{
			Util.SafeClose(is, net, decomp);
		}
	}

	private SODDesc[] ReadDir(BufferedInputStream is) throws IOException
	{
		// The directory count is the first 4 bytes, read little-endian. A count of zero or less
		// makes the chunk be skipped.
		m_bb.rewind();
		if (is.read(m_Buf, 0, 4) < 4)
			return null;

		int count = m_bb.getInt();
		if (count <= 0)
			return null;

		// Each directory entry takes SIZE bytes, so 3 entries need 24. m_bb is rewound afterwards
		// so the entries parse from the start.
		if (m_Buf.length < count * SODDesc.SIZE)
			(m_bb = ByteBuffer.wrap(m_Buf = new byte[count * SODDesc.SIZE])).order(ByteOrder.LITTLE_ENDIAN);
		if (Util.ReadBuffer(is, m_Buf, count * SODDesc.SIZE) != count * SODDesc.SIZE)
			throw new IOException("Chunk directory cut short");

		m_bb.rewind();
		SODDesc[] ret = new SODDesc[count];
		for (int i = 0; i < count; ++i)
			ret[i] = new SODDesc(m_bb);

		return ret;
	}


	private static class SODDesc
	{
		public int Nomer;
		public int Prov;
		public int Length;

		public static final int SIZE = 8;

		/**
		 * Reads two shorts and an int, 2+2+4 = SIZE bytes, advancing the shared buffer's position.
		 */
		public SODDesc(ByteBuffer bb)
		{
			Nomer = bb.getShort();
			Prov = bb.getShort();
			Length = bb.getInt();
		}
	}

	private static final String TAG = "offlinesod";
}
