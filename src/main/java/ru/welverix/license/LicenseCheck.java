/*
 * Parses the licence file with a little-endian ByteBuffer, verifies the signature over the header
 * bytes, compares the embedded device ID with DeviceID.Get, and turns end time and kind into a
 * LicenseState. Every failure (missing file, bad magic or version, short buffer, bad signature,
 * another device) ends as null. Expire stores the SHA-1 of the current file in preferences, and
 * Check treats a file with that hash as expired, so a newly stored licence file, having another
 * hash, is not affected.
 */
package ru.welverix.license;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import ru.welverix.util.Util;

/**
 * Reads and verifies the licence file. Layout (little-endian): int magic, int version, short
 * length and bytes of the device ID it was issued to, long start and long end (Unix seconds),
 * int kind; then the licence server's SHA1withRSA signature of all that, checked with
 * Proto.PwdKey. A licence for another device, or with a bad signature, counts as none.
 */
public class LicenseCheck
{
	public static final int LIC_MAGIC = 0x43494C57; // "WLIC"
	public static final int LIC_VERSION = 1;
	public static final int KIND_TRIAL = 0;
	public static final int KIND_TERM = 1; // semester and other long time-limited licences
	public static final int KIND_PERMANENT = 2;

	// SHA-1 (hex) of the licence file that a push marked as expired
	private static final String PREF_EXPIRED = "ExpiredLicense";

	/**
	 * Computed once from the clock at construction; SecLeft does not count down afterwards.
	 */
	public static class LicenseState
	{
		public boolean Expired;
		/**
		 * Seconds left; negative for a permanent licence, 0 once expired.
		 */
		public long SecLeft;
		private long m_End;
		private int m_Kind;

		private LicenseState(long end, int kind, boolean expired)
		{
			m_End = end;
			m_Kind = kind;
			// E.g. an end 1000 s after now gives SecLeft 1000; an end in the past clamps to 0,
			// which marks a non-permanent licence expired below.
			SecLeft = kind == KIND_PERMANENT ? -1 : Math.max(0, end - Util.Now() / 1000);
			Expired = expired || (kind != KIND_PERMANENT && SecLeft == 0);
			// A forced expiry also zeroes a permanent licence's -1, so Permanent() turns false.
			if (Expired)
				SecLeft = 0;
		}

		public boolean Permanent() { return !Expired && SecLeft < 0; }

		/**
		 * Decided by kind, not by time left.
		 */
		public boolean IsLongTerm() { return !Expired && (m_Kind == KIND_TERM || m_Kind == KIND_PERMANENT); }

		// Local date of the licence's end
		public String ExpDate() { return DateFormat.getDateInstance().format(new Date(m_End * 1000)); }
	}

	public static File GetLicensePath(Context ctx)
	{
		return new File(ctx.getDir("Data", Context.MODE_PRIVATE), "License.dat");
	}

	public static byte[] ReadLicense(Context ctx) throws IOException
	{
		byte[] b = Util.ReadBinaryFile(GetLicensePath(ctx));
		if (b == null)
			throw new IOException("No licence file");
		return b;
	}

	/**
	 * Null when there is no valid licence for this device.
	 */
	public static LicenseState Check(Context ctx)
	{
		try
		{
			byte[] lic = ReadLicense(ctx);
			ByteBuffer bb = ByteBuffer.wrap(lic).order(ByteOrder.LITTLE_ENDIAN);
			if (bb.getInt() != LIC_MAGIC || bb.getInt() != LIC_VERSION)
				return null;
			// The length is a signed short; a negative or too-large value throws, which the catch
			// turns into null.
			byte[] dev = new byte[bb.getShort()];
			bb.get(dev);
			long start = bb.getLong(), end = bb.getLong();
			int kind = bb.getInt();
			// Everything read so far is signed; the remaining bytes are the signature.
			int signedLen = bb.position();

			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(Proto.PwdKey));
			sig.update(lic, 0, signedLen);
			if (!sig.verify(Arrays.copyOfRange(lic, signedLen, lic.length)))
				return null;
			// The device check comes after the signature check; both must pass.
			if (!Arrays.equals(dev, DeviceID.Get(ctx)))
				return null;

			// With no stored hash the lookup yields null and equals gives false.
			boolean expired = Hash(lic).equals(Util.Prefs(ctx).getString(PREF_EXPIRED, null));
			return new LicenseState(end, kind, expired);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Marks the stored licence as expired (a push from the server said so).
	 */
	public static LicenseState Expire(Context ctx)
	{
		try
		{
			Util.Prefs(ctx).edit().putString(PREF_EXPIRED, Hash(ReadLicense(ctx))).apply();
		}
		catch (Exception e)
		{
		}
		LicenseState st = Check(ctx);
		// With no valid licence left, an expired trial state with end 0 is returned, so this never
		// yields null.
		return st != null ? st : new LicenseState(0, KIND_TRIAL, true);
	}

	private static String Hash(byte[] b) throws Exception
	{
		// Lowercase hex SHA-1 of the whole file, signature included.
		return Util.ToHexLower(MessageDigest.getInstance("SHA-1").digest(b));
	}
}
