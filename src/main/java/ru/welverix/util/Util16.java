/*
 * Wraps platform calls that need API 16, plus network service discovery. One static NsdManager,
 * fetched on first use, is shared by registration, discovery, resolving and stopping.
 * RegisterService and LookForServices each return a Runnable that undoes what they started.
 * Discovery resolves the services it finds one at a time through a queue and passes each resolved
 * name, host and port to the sink.
 */
package ru.welverix.util;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import ru.welverix.NetSearchDlg;

public class Util16
{
	/**
	 * This is set by the first call to RegisterService or LookForServices. The listeners' run
	 * methods and Resolve depend on it already being set.
	 */
	static private NsdManager s_Mgr;
	
    @android.annotation.SuppressLint(value = { "NewApi" })
	public static void ViewSetSystemUiVisibility(View view, boolean full)
    {
    	// Passing full=true clears all flags and shows the system UI. Passing full=false hides the
    	// status bar.
    	int flags = 0;
    	if (!full)
    		flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        view.setSystemUiVisibility(flags);
    }
    
    @android.annotation.SuppressLint(value = { "NewApi" })
    public static Runnable RegisterService(Context ctxt, String proto, String name, int port)
    {
        NsdServiceInfo svc = new NsdServiceInfo();
        
        svc.setServiceType(proto);
        svc.setServiceName(name);
        svc.setPort(port);
        
        if (s_Mgr == null)
        	s_Mgr = (NsdManager)ctxt.getSystemService(Context.NSD_SERVICE);
        
        NsdReg reg = new NsdReg();
        
        // Registration is asynchronous, and NsdReg only logs whether it succeeded. Running the
        // returned Runnable unregisters the service.
        s_Mgr.registerService(svc, NsdManager.PROTOCOL_DNS_SD, reg);
        return reg;
    }
    
    @android.annotation.SuppressLint(value = { "NewApi" })
    public static Runnable LookForServices(Context ctxt, String proto, Callback<NetSearchDlg.ServiceEntry> sink)
    {
        if (s_Mgr == null)
        	s_Mgr = (NsdManager)ctxt.getSystemService(Context.NSD_SERVICE);
        
        NsdDisco disco = new NsdDisco(sink);
        // Running the returned Runnable stops this discovery.
        s_Mgr.discoverServices(proto, NsdManager.PROTOCOL_DNS_SD, disco);
        return disco;
	}

    @android.annotation.SuppressLint(value = { "NewApi" })
    public static void NotificationBuilderSetHighPriority(Notification.Builder b)
    {
        b.setPriority(Notification.PRIORITY_HIGH);
    }
    
    @android.annotation.SuppressLint(value = { "NewApi" })
    public static Notification NotificationBuilderBuild(Notification.Builder b)
    {
        return b.build();
    }

    @android.annotation.SuppressLint(value = { "NewApi" })
    public static Bundle AppWidgetManagerGetAppWidgetOptions (AppWidgetManager awm, int id)
    {
        return awm.getAppWidgetOptions(id);
    }
    
    @android.annotation.SuppressLint(value = { "NewApi" })
    public static void IntentSetClipData(Intent i, String s)
    {
        // The plain-text clip uses the same string as both its label and its text.
        i.setClipData(ClipData.newPlainText(s, s));
    }
    
	/**
	 * Serves both as the registration listener and as the handle that undoes the registration.
	 */
	@android.annotation.SuppressLint(value = { "NewApi" })
	static class NsdReg implements NsdManager.RegistrationListener, Runnable
	{
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo)
        {
            Log.d("NSD", "Announced");            
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
        {
            Log.d("NSD", "Announce fail");
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo)
        {

        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
        {

        }

        @Override
        public void run()
        {
        	try {
                // Any exception is swallowed, for example when the listener is not registered
                // because registration failed or run was already called.
                s_Mgr.unregisterService(this);
        	}
        	catch (Exception e)
        	{}
        }		
	}
	
	/**
	 * Listens for discovery events and resolves each found service in turn, passing the results to
	 * the sink. Running it stops discovery.
	 */
	static class NsdDisco implements NsdManager.DiscoveryListener, Runnable
	{
		private Callback<NetSearchDlg.ServiceEntry> m_Sink;
		/**
		 * Holds the services found while a resolve is in progress. m_Resolving stays true from the
		 * start of a resolve until the queue is empty.
		 */
		private ArrayList<NsdServiceInfo> m_Queue = new ArrayList<NsdServiceInfo>();
		boolean m_Resolving = false;
		
		public NsdDisco(Callback<NetSearchDlg.ServiceEntry> sink)
		{
			m_Sink = sink;
		}
		
        @Override
        public void onDiscoveryStarted(String serviceType)
        {
            Log.d("NSD", "Discovery start");
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo)
        {
            Log.d("NSD", "Found: " + serviceInfo.getServiceName());
          
            // Only one resolve is outstanding at a time. Later finds wait in the queue.
            if (m_Resolving)
            	m_Queue.add(serviceInfo);
            else
            {
            	m_Resolving = true;
	            Resolve(serviceInfo);
            }
        }

        private void ResolveNext()
        {
        	// When the queue is empty, the flag is cleared so that the next service found is
        	// resolved at once.
        	if (!m_Queue.isEmpty())
        	{
	            // The head is resolved and then removed, so services are handled in the order they
	            // were found.
	            Resolve(m_Queue.get(0));
	            m_Queue.remove(0);        		
        	}
        	else
        		m_Resolving = false;
        }
        
		private void Resolve(NsdServiceInfo serviceInfo)
		{
			// A new listener is created for each resolve, and it chains to the next queued service
			// when it finishes.
			s_Mgr.resolveService(serviceInfo, new NsdManager.ResolveListener() {

				@Override
				public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
				{
		            Log.d("NSD", String.format("Resolve fail: %s, code %d", serviceInfo.getServiceName(), errorCode));
		            // A failure still moves on to the next service, so one unresolvable entry does
		            // not block the rest.
		            ResolveNext();
				}

				@Override
				public void onServiceResolved(NsdServiceInfo serviceInfo)
				{
		            Log.d("NSD", String.format("Resolved: %s at %s:%d", serviceInfo.getServiceName(), serviceInfo.getHost(), serviceInfo.getPort()));
		            // In the reported name, a backslash pair followed by 009 is replaced with a
		            // tab, and one followed by 032 is replaced with a space. The result is sent to
		            // the sink together with the host and port.
		            m_Sink.Call(new NetSearchDlg.ServiceEntry(serviceInfo.getServiceName().replace("\\\\009", "\t").replace("\\\\032", " "), serviceInfo.getHost(), serviceInfo.getPort()));
		            ResolveNext();
				}
				
			});
		}

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo)
        {

        }

        @Override
        public void onDiscoveryStopped(String serviceType)
        {
            Log.d("NSD", "Discovery stop");
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode)
        {

        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode)
        {

        }

		@Override
		public void run()
		{
			try {
				// A discovery that failed to start has no listener registered to stop.
				s_Mgr.stopServiceDiscovery(this);
			}
			catch (IllegalArgumentException e)
			{}
		}
		
	}
}
