/*
 * Builds a fixed-layout binary licence request from device, locale, display, OS and CPU details,
 * optionally carrying an AES-encrypted pickup key or a SHA-1 pickup proof. A caller constructs it
 * with a Context, which captures the device ID and display metrics, picks a request kind with one
 * of the Set methods, supplies a challenge for e-mail pickups, and then calls Write. Write
 * serialises every field in a fixed order through the StructWriter helpers into one ByteBuffer.
 * Fields that depend on the request kind are zero-filled when unused, so every later field keeps
 * its offset. SaveReg uses this path to write a registration request to external storage.
 */
package ru.welverix.license;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.welverix.App;
import ru.welverix.Main;
import ru.welverix.util.Util;

public final class LicenseRequest extends StructWriter
{
	/**
	 * LIC_REQUEST_MAGIC and LICREQ_VERSION open every request written by Write; the REQ_ values
	 * are the request kinds stored in Type and written later as a 4-byte int.
	 */
	public static final int LIC_REQUEST_MAGIC = 35659816;
	public static final int LICREQ_VERSION = 4;
	public static final int REQ_REGISTER = 0;
	public static final int REQ_PICKUP = 1;
	public static final int REQ_MANUAL = 3;
	public static final int REQ_ACTIVATE = 4;
	public static final int REQ_PICKUPBYKEY = 5;
	public static final int REQ_PICKUPBYGOOGLEORDER = 6;
	
	/**
	 * Null when DeviceID.Get failed in the constructor, which makes Write throw IOException before
	 * writing anything.
	 */
	private byte[] DeviceIDBytes;
	/**
	 * Email holds the e-mail for REQ_PICKUP but also the licence key or the order ID for the two
	 * pickup-by-key kinds; Password is only read for REQ_PICKUP.
	 */
	private String Email;
	private String Password;
	/**
	 * Left at its default of 0, which is REQ_REGISTER, until a setter changes it.
	 */
	private int Type;
	private byte[] Challenge;
	/**
	 * Display size in pixels and density; they stay 0 if the device ID lookup throws, because they
	 * are read after it.
	 */
	private int cx, cy, dpi;

	public LicenseRequest(Context ctx)
	{
		try
		{
			DeviceIDBytes = DeviceID.Get(ctx);
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			cx = dm.widthPixels;
			cy = dm.heightPixels;
			dpi = dm.densityDpi;
		}
		catch (IOException e)
		{
			DeviceIDBytes = null;
		}
	}
	
	//Big-endian bytes of the UUID
	private static byte[] ToRawBytes(UUID uuid)
	{
		long MSB = uuid.getMostSignificantBits(), LSB = uuid.getLeastSignificantBits();
		byte[] Result = new byte[16];
		
		for (int i = 0; i < 8; i++)
			Result[i] = (byte)(MSB >>> ((7 - i) * 8));
		
		// Java masks long shift counts to six bits, so for i = 8 the count (7 - 8) * 8 = -8 acts
		// as 56, and i = 15 gives 0. The LSB bytes are therefore taken from the top down, just
		// like the MSB loop.
		for(int i = 8; i < 16; i++)
			Result[i] = (byte)(LSB >>> ((7 - i) * 8));
  
		return Result;
	}
	
	//Windows GUID layout: the first three fields are little-endian
	public static byte[] ToBytes(UUID uuid)
	{
		// Reverses bytes 0-3, 4-5 and 6-7 of the big-endian form and copies bytes 8-15 unchanged;
		// a UUID starting 00112233-4455-6677 yields bytes 33 22 11 00 55 44 77 66.
		byte[] Src = ToRawBytes(uuid);
		byte[] Result = new byte[16];
		
		Result[0] = Src[3];
		Result[1] = Src[2];
		Result[2] = Src[1];
		Result[3] = Src[0];
		Result[4] = Src[5];
		Result[5] = Src[4];
		Result[6] = Src[7];
		Result[7] = Src[6];
		
		for(int i = 8; i < 16; i++)
			Result[i] = Src[i];
		
		return Result;
	}
	
	/**
	 * WinLangCodes and ISOLangCodes are parallel arrays, so index i maps an ISO language code to
	 * its Windows primary language code; the lookup stops at the first matching index.
	 */
	private static final int[] WinLangCodes = new int[] {0x11,0x19,0x9,0x22,0x4,0x5,0x2c,0x14,0xd,0xc,0x2,0x7,0xa,0x10,0x13,0x1f,0x27,0x1,0xe,0x6,0xb,0x1e,0x24,0x16,0x1a,0x25,0x37,0x8,0xf,0x26,0x2f,0x15,0x18,0x1a,0x1b,0x1c,0x1d,0x12,0x43,0x6,0x36,0x44,0x2a,0x22,0x5,0x21,0x14,0x3f,0x23,0xd,0x20,0x3e,0x3,0x53,0x64,0x21};
	private static final String[] ISOLangCodes = new String[] {"ja","ru","en","uk","zh","cs","az","no","he","fr","bg","de","es","it","nl","tr","lt","ar","hu","da","fi","th","sl","pt","hr","et","ka","el","is","lv","mk","pl","ro","sr","sk","sq","sv","ko","uz","da","af","tt","vi","uk","cs","in","nb","kk","be","iw","ur","ms","ca","km","tl","id"};
	/**
	 * Each set lists country codes for one primary language in sublanguage order, so position ss
	 * stands for sublanguage ss + 1; "_" entries hold a slot that no Locale country matches.
	 */
	private static final SublangSet[] Sublangs = new SublangSet[] {
		new SublangSet(0x9, new String[] {"US","UK","AU","CA","NZ","IE","ZA","JA","_","BZ","TT","ZW","PI"}),
		new SublangSet(0x4, new String[] {"TW","CN","HK","SG","MO"}),
		new SublangSet(0xc, new String[] {"FR","BE","CA","CH","LU","MC"}),
		new SublangSet(0xa, new String[] {"ES","MX","_","GT","CR","PA","DM","VE","CO","PE","RA","EC","CL","UY","PY","BO","SV","HN","NI","PR","US"}),
		new SublangSet(0x7, new String[] {"DE","CH","AT","LU","_"}),
		new SublangSet(0x16, new String[] {"BR","PT"}),
		new SublangSet(0x1, new String[] {"SA","IQ","EG","LY","DZ","MA","TN","OM","YE","SY","JO","LB","KW","AE","BH","QA"}),
		new SublangSet(0x1d, new String[] {"SE","FI"}),
		new SublangSet(0x20, new String[] {"PK","IN"}),
		new SublangSet(0x3e, new String[] {"MY","BN"})
	};
	
	//Windows LANGID: primary language in the low bits, sublanguage from bit 10 up
	private static int GetSysLanguage()
	{
		// For en_CA, "en" finds 0x9 and the English set has "CA" at index 3, giving 0x9 | (4 <<
		// 10) = 0x1009; a country not in the set, such as en_IN, falls to 0x9 | (1 << 10) = 0x409.
		Locale l = Locale.getDefault();
		String sLang = l.getLanguage(), sCountry = l.getCountry();
		
		for(int i = 0; i < WinLangCodes.length; i++)
		{
			if(ISOLangCodes[i].equals(sLang))
			{
				int LangCode = WinLangCodes[i];
				
				for(int s = 0; s < Sublangs.length; s++)
				{
					if(Sublangs[s].Lang == LangCode)
					{
						String[] ISOSublangCodes = Sublangs[s].ISOCodes;
						for(int ss = 0; ss < ISOSublangCodes.length; ss++)
							if(sCountry.equals(ISOSublangCodes[ss]))
								return LangCode | ((ss + 1) << 10);
						
						// A language that has a set but no matching country stops scanning the
						// sets and takes SUBLANG_DEFAULT below.
						break;
					}
				}
				
				return LangCode | (1 << 10); //SUBLANG_DEFAULT
			}
		}
		
		return 0; //LANG_NEUTRAL
	}
	
	//Null-terminated ASCII e-mail followed by random bytes
	private byte[] PadInstaKey(SecureRandom rand)
	{
		// 240 bytes is 15 AES blocks, which the NoPadding cipher in Write needs; the ASCII e-mail
		// must be at most 239 bytes to leave room for the zero terminator.
		byte[] Result = new byte[240];
		
		byte[] AscEmail = Email.getBytes(Util.s_ASCII);
		int EmailLen = AscEmail.length;
		System.arraycopy(AscEmail, 0, Result, 0, EmailLen);
		Result[EmailLen] = 0;
		
		// Random bytes fill everything after the terminator, so the plaintext differs between
		// requests even for the same key.
		byte[] Rand = new byte[Result.length - EmailLen - 1];
		rand.nextBytes(Rand);
		System.arraycopy(Rand, 0, Result, EmailLen + 1, Rand.length);
		return Result;
	}
	
	private static String GetLocaleString()
	{
		Locale l = Locale.getDefault();
		// Language en, country US and no variant give en_US; an empty country or variant is
		// skipped, leaving only the parts that are present.
		String Result = l.getLanguage(), Country = l.getCountry();
		if(Country != null && Country.length() > 0)
			Result = Result + "_" + Country;
		
		String Variant = l.getVariant();
		if(Variant != null && Variant.length() > 0)
			Result = Result + "_" + Variant;
		
		return Result;
	}
	
	public byte[] Write()
		throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException
	{
		if(DeviceIDBytes == null)
			throw new IOException();
		
		// The allocation covers the fixed part plus the variable-length device ID that is appended
		// last.
		ByteBuffer bb = allocate(1688 + DeviceIDBytes.length);
		byte[] InstaIV = null;
		SecretKey InstaKey = null;
		
		bb.putInt(LIC_REQUEST_MAGIC);
		bb.putInt(LICREQ_VERSION);
		// Application language, then the system LANGID from GetSysLanguage, then a zero int.
		bb.putInt(App.GetLanguage());
		bb.putInt(GetSysLanguage());
		bb.putInt(0);
		
		// This 252-byte field holds the trimmed e-mail for REQ_PICKUP, or the 240-byte ciphertext
		// plus 12 zero bytes for key or order pickups, or zeros otherwise. Each branch fills
		// exactly 63 * 4 bytes so that later offsets do not move.
		if(Type == REQ_PICKUP)
			WriteString(bb, Email.trim(), 63 * 4);
		else if(Type == REQ_PICKUPBYKEY || Type == REQ_PICKUPBYGOOGLEORDER)
		{
			// A fresh AES-128 key and a random 16-byte IV encrypt the padded key text; both are
			// kept in InstaKey and InstaIV because the RSA-wrapped field below needs them again.
			SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(128);
			InstaKey = kgen.generateKey();

			InstaIV = new byte[16];
			rand.nextBytes(InstaIV);
			// NoPadding works here because PadInstaKey always returns 240 bytes, a multiple of the
			// 16-byte block, so the ciphertext is also 240 bytes.
			Cipher ZIP = Cipher.getInstance("AES/CBC/NoPadding");
			ZIP.init(Cipher.ENCRYPT_MODE, InstaKey, new IvParameterSpec(InstaIV));
			bb.put(ZIP.doFinal(PadInstaKey(rand)));
			WriteZeroBlock(bb, 12);
		} else
			WriteZeroBlock(bb, 63 * 4);
			
		WriteZeroBlock(bb, 104);
		
		if(Type == REQ_PICKUPBYKEY || Type == REQ_PICKUPBYGOOGLEORDER)
		{
			// The IV and the 16-byte AES key are joined into 32 bytes and encrypted with the RSA
			// public key from Proto.PwdKey. The PKCS#1 ciphertext is as long as the key's modulus,
			// and the rest of the 140-byte slot is zero-filled.
			byte[] SecretKeyBytes = InstaKey.getEncoded();
			byte[] RawInstaKey = new byte[16 + SecretKeyBytes.length];
			System.arraycopy(InstaIV, 0, RawInstaKey, 0, 16);
			System.arraycopy(SecretKeyBytes, 0, RawInstaKey, 16, SecretKeyBytes.length);

			KeyFactory kf = KeyFactory.getInstance("RSA");
			Cipher RSA = Cipher.getInstance("RSA/None/PKCS1Padding");
			RSA.init(Cipher.ENCRYPT_MODE, kf.generatePublic(Proto.PwdKey));
			byte[] EncryptedKey = RSA.doFinal(RawInstaKey);
			bb.put(EncryptedKey);
			WriteZeroBlock(bb, 140 - EncryptedKey.length);
		} else
			WriteZeroBlock(bb, 140);
			
		// Pickup proof is SHA1(Challenge + SHA1("WelverixCE" + lowercased trimmed e-mail +
		// password)). SetChallenge must be called before Write.
		if(Type == REQ_PICKUP)
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			sha1.update(("WelverixCE" + Email.toLowerCase().trim() + Password).getBytes(Util.s_ASCII));
			
			MessageDigest isha1 = MessageDigest.getInstance("SHA1");
			isha1.update(Challenge);
			isha1.update(sha1.digest());
			bb.put(isha1.digest());
		} else
			WriteZeroBlock(bb, 20);
			
		bb.putInt(Type);//4 bytes enum
		
		// Subtracting the zone offset, daylight saving included, shifts the instant so that the
		// local-time getters of Date read UTC wall-clock values; at UTC+3 this takes 10800000 ms
		// off.
		Calendar CurCal = new GregorianCalendar();
		CurCal.add(Calendar.MILLISECOND, -CurCal.getTimeZone().getOffset(CurCal.getTimeInMillis()));
		Date d = CurCal.getTime();
		// Eight shorts in SYSTEMTIME order: year, month counted from 1, day of week with Sunday as
		// 0, day of month, hour, minute, second, and a zero millisecond field.
		bb.putShort((short)(d.getYear() + 1900));bb.putShort((short)(d.getMonth() + 1));bb.putShort((short)d.getDay());bb.putShort((short)d.getDate());
		bb.putShort((short)d.getHours());bb.putShort((short)d.getMinutes());bb.putShort((short)d.getSeconds());bb.putShort((short)0);
		
		// The app GUID is written in Windows byte order through ToBytes.
		bb.put(ToBytes(App.GetGUID()));
		bb.putShort((short)0);
		WriteWideStringSafe(bb, App.CPUName(), 40);
		bb.putShort((short)0x02);
		WriteWideStringSafe(bb, GetCPUName(), 40);
		WriteZeroBlock(bb, 2);//padding
		
		// The locale string, device name and product name are joined by NUL characters in one
		// 100-unit wide field, followed by 210 zero bytes.
		WriteWideStringSafe(bb, GetLocaleString() + "\0" + android.os.Build.DEVICE + "\0" + android.os.Build.PRODUCT, 100);
		WriteZeroBlock(bb, 210);
		
		// A release such as 4.4.2-abc is cut at the dash and split on dots, so major 4 and minor 4
		// are written; a missing or non-numeric part, including a non-numeric INCREMENTAL, becomes
		// 0 through the length checks and SafeParse.
		String[] VerSeq = Build.VERSION.RELEASE.split("-")[0].split("\\.");
		
		bb.putInt(69 * 4);
		bb.putInt((VerSeq.length > 0) ? SafeParse(VerSeq[0]) : 0);
		bb.putInt((VerSeq.length > 1) ? SafeParse(VerSeq[1]) : 0);
		bb.putInt(SafeParse(Build.VERSION.INCREMENTAL));
	  bb.putInt(0);
		
		WriteWideString(bb, "Android " + Build.VERSION.RELEASE + " " + Build.TAGS, 128);
		
		bb.putInt(cx);bb.putInt(cy);bb.putInt(dpi);//display
		
		// The device ID goes last because its length varies; the allocation above adds exactly
		// DeviceIDBytes.length for it.
		WriteString(bb, Build.MODEL, 63*4);
		bb.put(DeviceIDBytes);
		
		return bb.array();
	}
	
	private static String GetCPUName()
	{
		try
		{
			// Keys are case-insensitive and containsKey keeps the first value stored, so on
			// multi-core devices only the first block's entries count.
			TreeMap<String, String> CPUInfo = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"));
			for(String s; (s = r.readLine()) != null;)
			{
				int i = s.indexOf(':');
				if(i > 0)
				{
					// substring(0, i - 1) drops the character just before the colon, the tab in
					// lines like "model name\t: value", before trimming.
					String k = s.substring(0, i - 1).trim();
					if(!CPUInfo.containsKey(k))
						CPUInfo.put(k, s.substring(i + 1).trim());
				}
			}
			r.close();
			
			String processor = CPUInfo.containsKey("processor") ? CPUInfo.get("processor") : "";
			String modelname = CPUInfo.containsKey("model name") ? CPUInfo.get("model name") : "";
			String cpumodel = CPUInfo.containsKey("cpu model") ? CPUInfo.get("cpu model") : "";
			
			// Returns the longest of the three values, with ties going to the value checked later.
			// Equal processor and model name lengths pick model name unless cpu model is at least
			// as long, and when all three are empty the result is the empty cpu model.
			if(processor.length() > modelname.length())
			{
				if(processor.length() > cpumodel.length())
					return processor;
			}
			else if(modelname.length() > cpumodel.length())
				return modelname;
			
			return cpumodel;
		}
		catch(IOException e)
		{
		}
		
		// Returned when /proc/cpuinfo cannot be read.
		return "";
	}
	
	private static int SafeParse(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Each setter only assigns Type and its own fields and clears nothing, so an earlier Password
	 * or Challenge can remain; Write ignores them unless Type is REQ_PICKUP.
	 */
	public void SetRegister() { Type = REQ_REGISTER; }
	public void SetPickupByKey(String Key) { Type = REQ_PICKUPBYKEY; Email = Key; }
	public void SetPickupByGoogleOrder(String Order) { Type = REQ_PICKUPBYGOOGLEORDER; Email = Order; }
	public void SetDownload(String Email, String Password) { Type = REQ_PICKUP; this.Email = Email; this.Password = Password; }
	public void SetChallenge(byte[] a) { Challenge = a; }

	public boolean IsPickup() { return Type == REQ_PICKUP; }
	
	private static class SublangSet {
		private SublangSet(int Lg, String[] Cd) { Lang = Lg; ISOCodes = Cd; }
		
		public int Lang;
		public String[] ISOCodes;
	}
	
	public static void SaveReg(final Main ctx)
	{
		// Nothing is written without external storage; otherwise the work is handed to
		// Util.RequestStorageWrite as a callback.
		if(!Util.HaveExternalStorage())
			return;
		
		Util.RequestStorageWrite(ctx, () ->
		{
			File f = new File(Environment.getExternalStorageDirectory(), App.LANG("WelverixReg.dat","JishopReg.dat"));
			try
			{
				// Any failure, including Write throwing for a missing device ID, is caught and
				// dropped without a message.
				LicenseRequest req = new LicenseRequest(ctx);

				req.SetRegister();
				FileOutputStream fs = new FileOutputStream(f);

				fs.write(req.Write());
				fs.close();
			} catch (Exception e)
			{
			}
		});
	}
}
