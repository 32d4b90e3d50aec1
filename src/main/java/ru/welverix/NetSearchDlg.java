/*
 * Dialog that finds peer services of type m_SrvType on the local network and lists them. Picking
 * one hands its address and port to Groups.ExportTo. Below Lollipop, discovery runs through JmDNS
 * on a background thread under a Wi-Fi multicast lock. From M on, Util16.LookForServices does the
 * discovery and returns a Runnable that stops it. Both paths end in AddService, which drops this
 * device's own service and adds the rest on the UI thread. dismiss tears down whichever discovery
 * is active.
 */
package ru.welverix;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import ru.welverix.util.Callback;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;
import ru.welverix.util.Util16;

public class NetSearchDlg extends DialogBase implements ServiceListener, 
AdapterView.OnItemClickListener, Callback<NetSearchDlg.ServiceEntry>
{
	private JmDNS 	 		m_DNS = null;
	private Runnable 		m_Disco = null;
	private WifiManager.MulticastLock m_WiFiLock = null;
	/**
	 * m_Cookie identifies this device and is compared with each found service's cookie, so the
	 * device never lists itself.
	 */
	private Groups m_Groups; private String m_Cookie;
	private ArrayAdapter<ServiceEntry> m_Ada;
	final String 			m_SrvType = App.LANG/*welverix*/("_x-welverix._tcp.", "_x-jishop._tcp.");

	protected NetSearchDlg(Main w, Groups groups, String cookie)
	{
		super(w);
		m_Groups = groups; m_Cookie = cookie;
		setCancelable(true);
		setTitle(R.string.IDSC_SEARCHING);
		setContentView(getLayoutInflater().inflate(R.layout.netsearch, null));
		m_Ada = new ArrayAdapter<ServiceEntry>(w, android.R.layout.simple_list_item_1);
		ListView lst = (ListView)findViewById(R.id.TheList);
		lst.setOnItemClickListener(this);
		lst.setAdapter(m_Ada);

		if (Util.SDKLevel() < Build.VERSION_CODES.LOLLIPOP)
			StartJmDNSDiscovery();
		else if (Util.SDKLevel() >= Build.VERSION_CODES.M)
			m_Disco = Util16.LookForServices(getContext(), m_SrvType, this);
	}

	private void StartJmDNSDiscovery()
	{
		WifiManager wifiMgr = (WifiManager)getContext().getApplicationContext().
			getSystemService(Context.WIFI_SERVICE);
		m_WiFiLock = wifiMgr.createMulticastLock("WelverixLock");
		// Reference counted, so each acquire needs one release. dismiss does the single release
		// and then nulls the field, which the discovery thread reads as a sign the dialog is gone.
		m_WiFiLock.setReferenceCounted(true);
		m_WiFiLock.acquire();

		SafeThread thr = new SafeThread(App(), () -> {
				try
				{
					JmDNS dns = JmDNS.create();
					// Locks the same monitor as the synchronized dismiss, so storing m_DNS and
					// adding the listener can't interleave with teardown.
					synchronized (NetSearchDlg.this)
					{
						// A dismiss while it was made has released the multicast lock: it is closed unused.
						if (m_WiFiLock == null)
						{
							dns.close();
							return;
						}
						m_DNS = dns;
						m_DNS.addServiceListener(m_SrvType + "local.", NetSearchDlg.this);
					}
				} catch (IOException e)
				{
					Log.d("Welverix", "JmDNS exception: " + e.toString());
					// On failure the dialog closes from the UI thread, and that also releases the
					// multicast lock.
					Main().runOnUiThread(() -> NetSearchDlg.this.dismiss());
				}
		}, "JmDNSsearch");
		thr.start();
	}

	// Misc
	@Override
	public synchronized void dismiss()
	{
		// The constructor sets at most one of m_DNS and m_Disco, so these branches don't overlap.
		// m_Disco is the stopper returned by Util16.
		if (m_DNS != null)
		{
			m_DNS.removeServiceListener(m_SrvType + "local.", this);
			try {
				m_DNS.close();
			} catch (IOException e) { }
			m_DNS = null;
		}
		else if (m_Disco != null)
		{
			m_Disco.run();
			m_Disco = null;
		}

		if (m_WiFiLock != null)
		{
			m_WiFiLock.release();
			m_WiFiLock = null;
		}

		super.dismiss();
	}

	@Override
	public void serviceAdded(final ServiceEvent event)
	{
		Log.d("welverix", "Added " + event.getName() + " at " + TextUtils.join(
				",", event.getInfo().getHostAddresses()) + " port " + event.getInfo().getPort());
		// The added event may not yet carry addresses. Requesting the service info with a timeout
		// of 10 makes JmDNS deliver serviceResolved, where the entry is built.
		event.getDNS().requestServiceInfo(event.getType(), event.getName(), 10); // Trigger serviceResolved
	}

	@Override
	public void serviceRemoved(ServiceEvent event) { }

	@Override
	public void serviceResolved(ServiceEvent event)
	{
		Log.d("welverix", "Resolved " + event.getName() + " at " + 
			TextUtils.join(",", event.getInfo().getHostAddresses()) + 
			" port " + event.getInfo().getPort());

		ServiceEntry entry = new ServiceEntry(event);
		// Entries without any address are dropped, since GetHost would return null for them.
		if (event.getInfo().getInetAddresses().length > 0)
			AddService(entry);
	}

	public static class ServiceEntry
	{
		private String 		m_Name;
		private String 		m_Cookie;
		private int	   	    m_Port;
		private InetAddress	m_Addr;

		public ServiceEntry(ServiceEvent event)
		{
			// The name holds a display name and an optional cookie separated by a tab. For
			// example, "Desk\tab12" gives name Desk and cookie ab12; with no tab the cookie is
			// empty.
			String[] parts = event.getName().split("\t");
			m_Name = parts[0];
			m_Cookie = parts.length > 1 ? parts[1] : "";
			m_Port = event.getInfo().getPort();
			m_Addr = event.getInfo().getInetAddresses().length > 0 ? event.getInfo().getInetAddresses()[0] : null;
		}

		public ServiceEntry(String name, InetAddress addr, int port)
		{
			String[] parts = name.split("\t");
			m_Name = parts[0];
			m_Cookie = parts.length > 1 ? parts[1] : "";
			m_Port = port;
			m_Addr = addr;
		}

		public String toString() { return m_Name; }

		// Returns true (and excludes self from the list)
		// in case that this is our (welverix) own service
		public boolean IsSelf(String Cookie)
		{
			// The comparison ignores case, and an argument of null never matches.
			return m_Cookie.equalsIgnoreCase(Cookie);
		}

		public InetAddress GetHost()
		{
			return m_Addr;
		}

		public int GetPort()
		{
			return m_Port;
		}
	}

	@Override 
	public void Call(ServiceEntry entry)
	{
		AddService(entry);
	}

	private void AddService(final ServiceEntry entry)
	{
		if (!entry.IsSelf(m_Cookie))
		{
			// Discovery callbacks arrive on other threads, while the adapter must be changed on
			// the UI thread.
			Main().runOnUiThread(() -> m_Ada.add(entry));
		}
	}

	// List item selected
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ServiceEntry e = m_Ada.getItem(position);
		m_Groups.ExportTo(e.GetHost(), e.GetPort(), this);
	}
}
