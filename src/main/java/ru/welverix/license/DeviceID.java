/*
 * Joins the mode number, the Android ID and four Build fields with NUL separators, appends a
 * mode-dependent extra, and hashes the string with SHA-1 into a 20-byte ID. The mode is the first
 * field, so one device gives a different ID in each mode; SetMode must run before Get for the
 * chosen mode to apply.
 */
package ru.welverix.license;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import ru.welverix.util.Util;

/**
 * The device ID that licences are bound to: SHA-1 of the Android ID and build fields, plus the
 * Wi-Fi MAC in mode 0 or a random install UUID (kept in the Data folder) in mode 2. Mode 1 leaves
 * the MAC out. The mode is chosen once by App and kept, so the ID stays stable.
 */
public class DeviceID
{
	/**
	 * Mode 1 holds until SetMode is called.
	 */
	private static int s_Mode = 1;

	public static void SetMode(int mode)
	{
		s_Mode = mode;
	}

	public static byte[] Get(Context ctx) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// The NUL separators keep adjacent fields from running together, so "ab"+"c" and "a"+"bc"
		// hash differently.
		sb.append(s_Mode).append('\0')
			.append(Util.IfNull(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID))).append('\0')
			.append(Build.MANUFACTURER).append('\0').append(Build.BRAND).append('\0')
			.append(Build.DEVICE).append('\0').append(Build.MODEL);
		if (s_Mode == 0)
			sb.append('\0').append(GetMAC(ctx));
		else if (s_Mode == 2)
			sb.append('\0').append(GetInstallUUID(ctx));
		try
		{
			// A fixed UTF-8 encoding keeps the bytes, and so the ID, the same regardless of the
			// platform's default charset.
			return MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(Util.s_UTF8));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Wrapped so callers deal only with IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Never null: when the ID cannot be read, 20 zero bytes stand for it.
	 */
	public static byte[] SafeGet(Context ctx)
	{
		try
		{
			return Get(ctx);
		}
		catch (Exception e)
		{
			return new byte[20];
		}
	}

	/**
	 * Yields "" when the Wi-Fi service, its connection info or the address is missing or throws,
	 * so the ID can still be hashed.
	 */
	private static String GetMAC(Context ctx)
	{
		try
		{
			WifiManager wm = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
			return wi == null ? "" : Util.IfNull(wi.getMacAddress());
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	// Created on first use
	private static String GetInstallUUID(Context ctx)
	{
		// A null read means the file is absent; a fresh UUID is then appended and reused by every
		// later call.
		File f = new File(ctx.getDir("Data", Context.MODE_PRIVATE), "DeviceUUID");
		String id = Util.ReadFile(f);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			Util.AppendToFile(f, id);
		}
		return id;
	}
}
