/*
 * Accepts group data pushed from other devices over TCP. The constructor opens a server socket on
 * a system-chosen port and starts a listener thread. Below Lollipop the thread advertises the port
 * through JmDNS; on M and later it uses Util16 unless the "DisableNSD" preference is set, and in
 * between it advertises nothing. Each client receives a one-byte protocol version. If the client
 * answers 'e', the rest of its stream goes to Groups.ProcessImport on the UI thread. Close stops
 * the thread and then withdraws the advertisement.
 */
package ru.welverix;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;
import ru.welverix.util.Util16;

public class ImportServer
{
	private final int PROTO_VERSION = 1;
	final private String m_SrvType = App.LANG("_x-welverix._tcp.", "_x-jishop._tcp.");

	private static String s_Cookie;
	
	private ServerSocket m_LisSock;
	private Main m_Main;
	private Groups m_Groups;
	private Thread m_Thread;
	private JmDNS m_DNS = null;
	private Runnable m_NsdReg = null;

	class ListenThread extends SafeThread
	{
		private Context m_Ctxt;
		private final int BUF_SIZE = 1024;

		public ListenThread(Activity ctxt)
		{
			super((App)ctxt.getApplication());
			m_Ctxt = ctxt;
		}
		@Override
		public void run()
		{
			try
			{
				setName("Group import listener");
				
				ServerSocket s = m_LisSock; //copy ref to guard against other thread pulling rug from under us
				if (s == null)
					return;

				int port = s.getLocalPort();
				// The advertised name is the device model, a tab, then the cookie.
				String serviceName = Build.MODEL+'\t'+s_Cookie;
				
 				if (Util.SDKLevel() < Build.VERSION_CODES.LOLLIPOP)
 				{
 					m_DNS = JmDNS.create();
 					m_DNS.registerService(ServiceInfo.create(m_SrvType+"local.", serviceName, port, ""));
				}
				else if (Util.SDKLevel() >= Build.VERSION_CODES.M && !Util.BoolPref(m_Ctxt, "DisableNSD"))
				{
					m_NsdReg = Util16.RegisterService(m_Ctxt, m_SrvType, serviceName, port);
				}

				Socket sock;

				// Close nulls m_LisSock and closes it, which makes accept throw, so the loop exits
				// through the IOException handler.
				while ((s = m_LisSock) != null)
				{
					// Clients are served one after another on this thread.
					sock = s.accept();
					DealWithClient(sock);
					sock.close();
				}
			}
			catch (IOException e)
			{
				Log.d("welverix", "Exception in listener thread");
			}
		}
		private void DealWithClient(Socket sock)
		{
			try
			{
				OutputStream os = sock.getOutputStream();
				os.write(PROTO_VERSION);

				InputStream is = sock.getInputStream();
				if (is.read() == 'e')
				{
					byte[] buf = new byte[BUF_SIZE];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int have;

					// Collects bytes until the client shuts down its side and read returns -1.
					while ((have = is.read(buf)) > 0)
						baos.write(buf, 0, have);

					os.close();
					is.close();
					baos.close();
					
					final byte[] data = baos.toByteArray();
					
					m_Main.runOnUiThread(()->m_Groups.ProcessImport(data));
				}
			}
			catch (IOException e)
			{
				Log.d("welverix", "Exception receiving groups: " + e);
			}
		}
	}

	public ImportServer(Main ctxt, Groups grp)
	{
		try
		{
			// The cookie is static, so every server instance in the process advertises the same
			// value.
			if (s_Cookie == null)
				s_Cookie = Util.MakeRandomString(10);

			m_Main = ctxt;
			m_Groups = grp;
			// Port 0 lets the system choose a free port, which is then read back for the
			// advertisement.
			m_LisSock = new ServerSocket(0);
			m_Thread = new ListenThread(ctxt);
			
			m_Thread.start();
		}
		catch (IOException e)
		{
			// Releases whatever was created before the failure.
			Close();
		}
		catch (AssertionError e)
		{
			Close();
		}
	}
	public void Close()
	{
		if (m_LisSock != null)
		{
			try
			{
				m_LisSock.close();
			}
			catch (IOException e)
			{}
			catch (AssertionError e)
			{}
			m_LisSock = null;
		}
		// The join depends on the socket already being closed so that accept unblocks. It also
		// makes the m_DNS and m_NsdReg values set by the listener visible before they are cleaned
		// up.
		if (m_Thread != null && m_Thread.isAlive())
		{
			try
			{
				m_Thread.join();
			}
			catch (InterruptedException e)
			{}
			m_Thread = null;
		}
		
		// Only one advertisement method is ever registered, so else-if is enough.
		if (m_DNS != null)
		{
			m_DNS.unregisterAllServices();
			try
			{
				m_DNS.close();
			}
			catch (IOException e)
			{}
			m_DNS = null;
		}
		else if (m_NsdReg != null)
		{
			m_NsdReg.run();
			m_NsdReg = null;
		}
	}
	public String Cookie()
	{
		return s_Cookie;
	}
}
