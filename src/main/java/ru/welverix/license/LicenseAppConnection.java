/*
 * Binds to a licence app's service by an action made from its package name, and when the binder
 * arrives runs the subclass's OnConnected with pooled Parcels that are recycled afterwards. Every
 * path (refused bind, connection, disconnect, null binding) ends in Finish, which unbinds and
 * calls OnDone once per instance. An instance is single-use: after Finish, m_Done stays true and
 * further callbacks do nothing.
 */
package ru.welverix.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ru.welverix.App;
import ru.welverix.util.Util;

/**
 * One call to the service of the separate licence app: bind, run OnConnected with two fresh
 * Parcels, unbind, then OnDone. OnDone also follows a failed or lost bind.
 */
public abstract class LicenseAppConnection implements ServiceConnection
{
	// Action of the licence app's service; the intent is bound to the package
	private static final String ACTION_SUFFIX = ".CHECK";

	private Context m_Ctx;
	private String m_Package;
	/**
	 * Set by the first Finish.
	 */
	private boolean m_Done = false;

	public LicenseAppConnection(Context ctx, String packageName)
	{
		m_Ctx = ctx;
		m_Package = packageName;
	}

	public abstract void OnConnected(IBinder service, Parcel request, Parcel reply) throws RemoteException;

	public void OnDone()
	{
	}

	public boolean Connect()
	{
		boolean ok = Bind(m_Package);
		if (!ok)
			Finish();
		return ok;
	}

	// Tries the licence apps of this build variant in turn (no package given).
	public boolean ConnectEx()
	{
		// ".license" is tried before ".semester", and the first bind that succeeds wins; if
		// neither does, Finish still runs OnDone.
		String base = App.LANG("ru.welverix", "com.jishop_software.jishop");
		for (String p : new String[] { base + ".license", base + ".semester" })
			if (Bind(p))
				return true;
		Finish();
		return false;
	}

	private boolean Bind(String pkg)
	{
		try
		{
			// The action is the package plus ".CHECK", and setPackage limits the intent to that
			// package.
			if (m_Ctx.bindService(new Intent(pkg + ACTION_SUFFIX).setPackage(pkg), this, Context.BIND_AUTO_CREATE))
				return true;
		}
		catch (RuntimeException e)
		{
		}
		// Unbinding after a refused or throwing bind leaves no half-made binding behind.
		Util.SafeUnbind(m_Ctx, this);
		return false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		if (service != null)
		{
			// Parcels come from the pool; the finally below returns them even when OnConnected
			// throws.
			Parcel request = Parcel.obtain(), reply = Parcel.obtain();
			try
			{
				OnConnected(service, request, reply);
			}
			catch (RemoteException e)
			{
			}
			finally
			{
				request.recycle();
				reply.recycle();
			}
		}
		Finish();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Finish();
	}

	@Override
	public void onNullBinding(ComponentName name)
	{
		Finish();
	}

	// Once only: unbinding may itself report a disconnect.
	private void Finish()
	{
		if (m_Done)
			return;
		m_Done = true;
		Util.SafeUnbind(m_Ctx, this);
		OnDone();
	}
}
