/*
 * Application subclass that holds app-wide state for the rest of the program. Startup in the main
 * process loads the native library, passes it the data directory, version and preferences,
 * installs a global cookie store, fixes the device ID mode and opens the databases, recording a
 * failure reason instead of throwing. It caches the license state and the live Main activity, so
 * license changes, preference updates, lookups and group additions go to Main when one exists and
 * are handled directly otherwise. It also builds crash and debug reports and mails them, appending
 * a report to a file when sending fails.
 */
package ru.welverix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Iterator;
import java.util.UUID;

import ru.welverix.license.DeviceID;
import ru.welverix.license.LicenseCheck;
import ru.welverix.license.OrderCookies;
import ru.welverix.util.Callback2;
import ru.welverix.util.CrashContext;
import ru.welverix.util.CrashData;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.OnCrash;
import ru.welverix.util.Util;

public class App extends Application
{
	/**
	 * Set at the start of onCreate; static report helpers read it, so they need onCreate to have
	 * run.
	 */
	public static App s_TheApp;
	private static int s_Language;
	private static CookieManager s_Cookies;

	/**
	 * Device ID mode; stays -1 until onCreate reads or picks it, and also in secondary processes,
	 * which return early.
	 */
	private static int s_Mode = -1;

	/**
	 * Null until ReadLicense, a successful OnGotLicenseByKey or ExpireLicense stores a state;
	 * LicState() returns it without loading.
	 */
	private LicenseCheck.LicenseState m_LicState = null;
	private Main m_Main = null;
	private PackageInfo m_pi = null;
	private UserDB m_UserDB = null;
	/**
	 * 0 means startup succeeded; otherwise FAIL_LIBLOAD or FAIL_DATABASE.
	 */
	private int m_FailReason = 0;

	private static UUID s_GUID;
	/**
	 * Tag returned by native SetDeviceTag; stays 0 if startup stopped before that call.
	 */
	private long m_DeviceTag = 0;

	static final String[] s_CPUNames = new String[]{ "ARM", "ARMv7", "Intel", "MIPS", "ARM64", "AMD64" };

	////////////////////////////////////////////////////////////////

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before OnCrash.Install and before the early returns, so s_TheApp is valid in every
		// process.
		s_TheApp = this;
		s_GUID = BuildGUID._GUID;
		s_Language = Lang.Language;
		OnCrash.Install(this);
		boolean bUpdatedDBVersion = false;
		try
		{
			m_pi = getPackageManager().getPackageInfo(getPackageName(), 0); // get static data on our application
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		String curproc = CurrentProcessName(android.os.Process.myPid()); // who are we?
		// A null name (pid not listed) makes this false, so the process is treated as secondary.
		boolean bMainProcess = getPackageName().equals(curproc); // we're the main process of the app if name is the same as package
		if(!bMainProcess)
			return; // other processes skip the rest of the startup
		// Load the native library; without it nothing else can be initialized
		if (!TryLoad("welverix"))
		{
			m_FailReason = FAIL_LIBLOAD;
			return;
		}

		// Needs the library loaded above. DumpLibs then hands the library's mapped address ranges
		// to native NoteSection.
		NativeStartup(getDir("Data", MODE_PRIVATE).getAbsolutePath(), m_pi.versionCode, Util.SDKLevel());
		DumpLibs();
		LogFile.Init(this);
		// A null store means an in-memory store; as the default CookieHandler it makes java.net
		// HTTP connections keep and send cookies for all hosts.
		s_Cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(s_Cookies);

		FirebaseApp.initializeApp(this);

		final SharedPreferences prefs = Prefs();
		LogFile.SetVerbose(prefs.getBoolean("VerboseLog", false));
		// pick the device ID mode once and remember it
		s_Mode = Integer.parseInt(prefs.getString("DeviceIDMode", "-1"));
		// -1 means no stored mode. A first launch without a license file gets mode 2; a licensed
		// one gets 1 if NoWiFiID is set, else 0. The choice is saved, so later launches keep it
		// even if the license changes.
		if(s_Mode == -1)
		{
			final boolean bPaid = LicenseCheck.GetLicensePath(this).exists();
			if(!bPaid)
				s_Mode = 2;
			else
				s_Mode = prefs.getBoolean("NoWiFiID", false) ?  1 : 0;

			prefs.edit().putString("DeviceIDMode", Integer.toString(s_Mode)).apply();
		}

		SetPrefs(prefs);

		// SafeGet is called only after the mode is set; the resulting tag appears in the Device
		// tag line of every report.
		DeviceID.SetMode(s_Mode);
		m_DeviceTag = SetDeviceTag(DeviceID.SafeGet(this));

		OrderCookies.Load(this, prefs);
		m_UserDB = new UserDB(this);

		// Computed before opening; the stored DBVersion is written only when DB.Open succeeds, so
		// after a failed open the next launch still sees the version as changed.
		bUpdatedDBVersion = prefs.getInt("DBVersion", -1) != m_pi.versionCode;
		if(!DB.Open(this))
			m_FailReason = FAIL_DATABASE;
		else if(bUpdatedDBVersion)
			prefs.edit().putInt("DBVersion", m_pi.versionCode).apply();
	}

	/**
	 * Tries the normal library lookup first, then an explicit file: TryLoad("welverix") falls back
	 * to /data/data/<package>/lib/libwelverix.so. Returns false only when both loads fail.
	 */
	private boolean TryLoad(String libname)
	{
		try {
			System.loadLibrary(libname);
		}
		catch(UnsatisfiedLinkError e)
		{
			try
			{
				System.load("/data/data/" + getPackageName() + "/lib/lib" + libname + ".so");
			}
			catch(UnsatisfiedLinkError e2)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Linear search of the running processes; returns null when the pid is not listed.
	 */
	private String CurrentProcessName(int pid)
	{
		final Iterator<ActivityManager.RunningAppProcessInfo> iterator = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().iterator();

		while (iterator.hasNext())
		{
			ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
			if (processInfo.pid == pid)
				return processInfo.processName;
		}

		return null;
	}

	public void SetPrefs(SharedPreferences prefs)
	{
		// List preferences are stored as strings, hence parseInt; a non-numeric stored value
		// throws here.
		SetPrefs(Integer.parseInt(prefs.getString("WordTransMode", "0")),
			 Integer.parseInt(prefs.getString("OnTransMode", "0")),
			 prefs.getBoolean("Choon", false),
			 prefs.getBoolean("EnableTTS", true),
			 GetScope(prefs),
			 Util.GetDeclaredSize(),
			 prefs.getBoolean("NeverCut", false)
			);

	}

	private static int GetScope(SharedPreferences prefs)
	{
		// Preference ScopeN enables masks[N]. MASK(6, 9): -1 << 6 keeps bits 6 and up, ~(-1 << 10)
		// keeps bits 0..9, and their AND is 0x3C0. Scope0..Scope5 default on, so untouched
		// preferences give bits 0..22, 0x7FFFFF.
		final int[] masks =
		{
			MASK(0, 5),
			MASK(6, 9),
			MASK(10, 17),
			MASK(18, 20),
			MASK(21, 21),
			MASK(22, 22),
			MASK(23, 23),
			MASK(24, 24)
		};
		int n, mask = 0;
		for(n = 0; n < masks.length; ++n)
			if(prefs.getBoolean(String.format("Scope%d", n),
					n < 6))
				mask |= masks[n];
		return mask;
	}

	// bits lo..hi inclusive
	private static int MASK(int lo, int hi) { return  (-1 << lo) & ~(-1 << hi + 1); }

	// default shared preferences of the application
	private SharedPreferences Prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Runs a full check on each call and caches the result, which may be null.
	 */
	public LicenseCheck.LicenseState ReadLicense()
	{
		m_LicState = LicenseCheck.Check(this);
		return m_LicState;
	}

	public LicenseCheck.LicenseState LicState()
	{
		return m_LicState;
	}

	public void SetMain(Main main)
	{
		if (m_Main == null || main == null)  // replace with NULL, but do not replace with another living instance
			m_Main = main;
	}

	/**
	 * Only key types 0, 1 and 10 trigger a re-check; other types return null and change nothing. A
	 * null check result also leaves the cache and Main untouched, and type 1 clears stored order
	 * cookies only after a successful check.
	 */
	public LicenseCheck.LicenseState OnGotLicenseByKey(int keytype)
	{
		LicenseCheck.LicenseState lic = null;
		if(keytype == 0 || keytype == 1 || keytype == 10)
		{
			lic = LicenseCheck.Check(this);
			if(lic != null)
			{
				m_LicState = lic;
				if(m_Main != null)
					m_Main.OnUpgradedLicense(lic);
				if(keytype == 1)
					OrderCookies.Clear(this);
			}
		}
		return lic;
	}

	public void ExpireLicense()
	{
		m_LicState = LicenseCheck.Expire(this);
		if(m_Main != null)
		{
			// Runs Main's handler directly on the UI thread; from other threads it is posted, and
			// the lambda tests m_Main again because SetMain(null) may clear it before the post
			// runs.
			if(Looper.getMainLooper().getThread() == Thread.currentThread())
			{
				m_Main.OnExpiredLicense();
			}
			else
			{
				m_Main.runOnUiThread(() -> { if(m_Main != null) m_Main.OnExpiredLicense(); });
			}
		}
	}

	public void BringMainToFront()
	{
		if(m_Main != null)
		{
			Intent intent = new Intent(m_Main, Main.class);
			// CLEAR_TOP with SINGLE_TOP brings the existing Main forward, finishing activities
			// above it, instead of starting a second instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_Main.startActivity(intent);
		}
	}

	public boolean NeedPickup()
	{
		// Loads lazily, so the first call may run a full license check.
		if(m_LicState == null)
			ReadLicense();

		return m_LicState == null || m_LicState.Expired || m_LicState.SecLeft >= 0; // no license, expired or time-limited
	}

	public void OnPrefsUpdate()
	{
		SharedPreferences prefs = Prefs();
		SetPrefs(prefs);
		if(m_Main != null)
			m_Main.OnPrefsUpdate(prefs);
		// Native settings are refreshed first, then Main, SODBase and Speech receive the same
		// preferences.
		SODBase.OnPrefsUpdate(prefs);
		Speech.OnPrefsUpdate(prefs);
	}

	public static int GetLanguage() { return s_Language; }

	public static UUID GetGUID()
	{
		return s_GUID;
	}

	/**
	 * Returns the first value when s_Language is 0 and the second for any other language.
	 */
	public static <T> T LANG(T welverix, T jishop)
	{
		return s_Language != 0 ? jishop : welverix;
	}

	public PackageInfo GetPackage() { return m_pi; }

	//////////////////////////////////////////

	// Reports the address ranges where the native library is mapped
	private static void DumpLibs()
	{
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream("/proc/self/maps");
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String strLine = null;
			// Every line naming the library is offered, each with section 0.
			while( (strLine = br.readLine()) != null)
			{
				ProcessSectionLine(strLine, "libwelverix.so", 0);
			}
		}
		catch (IOException e)
		{
		}
		// Closed outside the try, so the stream is also released after a read error.
		if(inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Parses the /proc/self/maps layout "start-end perms ...": for "7f00-7f80 r-xp ...
	 * libwelverix.so" start is "7f00" and end "7f80". Returns true only when both are hex and
	 * native NoteSection accepts them.
	 */
	private static boolean ProcessSectionLine(String line, String libname, int section)
	{
		// Pass the address range of a mapping of the library to native code.
		if(line.contains(libname))
		{
			String start, end;
			final int hy = line.indexOf('-');
			if(hy > 0)
			{
				start = line.substring(0, hy);
				line = line.substring(hy + 1);
				final int sp = line.indexOf(' ');
				if(sp > 0)
				{
					end = line.substring(0, sp);
					if(Util.IsHexNumber(start) && Util.IsHexNumber(end) && NoteSection(section, start, end))
					{
						Log.d("Welverix", libname + " at 0x" + start + "-0x" + end);
						return true;
					}
				}
			}
		}
		return false;
	}

	///////////////////////////////////////////////////////////

	public static final int FAIL_DATABASE = 1;
	public static final int FAIL_LIBLOAD = 2;

	public UserDB UserDB() { return m_UserDB; }
	public int FailReason() { return m_FailReason; }
	public int VersionCode() { return m_pi.versionCode; }
	public static String VersionName(PackageInfo pi)
	{
		// Two decimal digits each for minor and patch: 10203 gives 1.2.3 (10203 / 10000 = 1, 102 %
		// 100 = 2, 10203 % 100 = 3).
		final int n = pi.versionCode;
		return String.format("%d.%d.%d", n / 10000, (n / 100) % 100, n % 100);
	}
	public String VersionName() { return VersionName(m_pi); }

	public static native int CPUType();

	/**
	 * CPUType must return 0..5; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static String CPUName() { return s_CPUNames[CPUType()]; }

	public void EntryDisplay(Activity source, short ent) { EntryDisplay(source, ent, null); }
	public void EntryDisplay(Activity source, short ent, String command)
	{
		EntriesDisplay(source, new short[] { ent }, command);
	}

	private Intent CreateIntentForMain()
	{
		// SINGLE_TOP lets a Main already on top receive the extras through onNewIntent rather than
		// being recreated.
		return new Intent(this, Main.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	public void EntriesDisplay(Activity source, short[] ents, String command)
	{
		final Intent intent = CreateIntentForMain();
		// The intent is started from the live Main if there is one, else from the calling
		// activity.
		intent.putExtra("Entries", ents);
		if(null != command)
			intent.putExtra("Command", command);
		((m_Main != null) ? m_Main : source).startActivity(intent);
	}

	public void TangoByReadingDisplay(Activity source, String reading, byte[] meaning)
	{
		final Intent intent = CreateIntentForMain();
		// Only non-null parts are added, so Main finds a missing part as an absent extra.
		if(reading != null)
			intent.putExtra("ReadingForTangoSearch", reading);
		if(meaning != null)
			intent.putExtra("MeaningForTangoSearch", meaning);
		((m_Main != null) ? m_Main : source).startActivity(intent);
	}

	private native void NativeStartup(final String dataPath, int appversion, int sdk);
	private static native void SetPrefs(int nTransmode, int nDlgTransMode, boolean bChoon, boolean bEnableTTS, int nDlgScope, int nDictSize, boolean bCutByKanjisOnly);
	public static native void SetGlobalCrashState(String pwszState);
	public static native String GetGlobalCrashState();
	private static native boolean NoteSection(int sec, String start, String end);
	public static native void NativeCrash();
	private static native long SetDeviceTag(byte[] devid);

	// Writes the current logcat buffer into the given file
	public static void DumpLogcatInto(File fileLog) throws IOException
	{
		// -d dumps the current buffer and exits instead of following it; -f writes the dump to the
		// file.
		Process proc = Runtime.getRuntime().exec(new String[]{ "logcat", "-d", "-f", fileLog.getAbsolutePath() });
		try {
			// An interrupt is swallowed, so the file may be incomplete when this returns.
			proc.waitFor();
		} catch(InterruptedException e)
		{
		}
	}

	public static void SafeDumpLogcatInto(File fileLog)
	{
		try {
			DumpLogcatInto(fileLog);
		} catch (IOException e) { }
	}

	private String DumpLogcat(int maxlines)
	{
		// Temporary file in the private Data dir, deleted whether reading succeeds or fails.
		File fileLog = new File(getDir("Data", MODE_PRIVATE), "logcat");

		try {
			DumpLogcatInto(fileLog);
			String s = Util.ReadBottom(fileLog, maxlines);
			fileLog.delete();
			return s;
		}
		catch(IOException e)
		{
			if(fileLog.exists())
				fileLog.delete();

			return null;
		}
	}

	/**
	 * Walks to the root cause, then reports the first frame in a ru.welverix class, else the top
	 * frame.
	 */
	private static String GetErrorLocation(Throwable exception)
	{
		for(;;)
		{
			Throwable t = exception.getCause();
			if(t != null)
				exception = t;
			else
				break;
		}

		final StackTraceElement[] ste = exception.getStackTrace();
		if (ste == null || ste.length == 0)
			return "(unknown)";

		for (StackTraceElement st : ste)
		{
			if (st.getClassName().startsWith("ru.welverix"))
				return String.format("%s:%d", st.getFileName(), st.getLineNumber());
		}

		return String.format("%s:%d", ste[0].getFileName(), ste[0].getLineNumber());
	}

	private static String GetJavaStack()
	{
		return TextUtils.join("\n", new Error().getStackTrace());
	}

	private static String GetThreadName() { return Thread.currentThread().getName(); }

	public static String ProductVersionLine(PackageInfo pi)
	{
		return String.format("%s %s on %s\n", LANG("WELVERIX", "JISHOP"), VersionName(pi), Build.CPU_ABI);
	}

	public String ProductVersionLine()
	{
		return ProductVersionLine(m_pi);
	}

	public static String AndroidVersionLine()
	{
		return String.format("Android %s on %s/%s/%s\n", Build.VERSION.RELEASE, Build.MODEL, Build.DEVICE, Build.PRODUCT);
	}

	public static String MakeExceptionReport(Throwable exception)
	{
		StringBuilder s = new StringBuilder();
		// Header with the exception class and location, then product, Android, device tag and
		// thread lines, the full stack, numbered causes and the optional JContext, crash log and
		// logcat sections.
		s.append(String.format("***REPORT***\nException %s at %s\n", exception.getClass().getName(), App.GetErrorLocation(exception)));
		s.append(ProductVersionLine(s_TheApp.m_pi));
		s.append(AndroidVersionLine());
		s.append("Device tag: ");
		s.append(s_TheApp.GetDeviceTagString());
		s.append('\n');
		s.append("Thread: ");
		s.append(App.GetThreadName());
		s.append('\n');
		s.append(String.format("\nException:\n%s\n%s\n", exception.toString().trim(), TextUtils.join("\n", exception.getStackTrace())));

		// Causes are numbered from 1 starting at the direct cause, so a wrapper around an
		// IOException lists the IOException as Cause (1).
		int level = 1; Throwable e = exception.getCause();
		while(e != null)
		{
			s.append(String.format("\nCause (%d):\n%s\n%s%n",
					level,
					e.toString().trim(),
					TextUtils.join("\n", e.getStackTrace())
			));
			e = e.getCause(); level += 1;
		}
		String jcontext = CrashContext.Get();
		{
			if(jcontext != null && jcontext.length() > 0)
				s.append(String.format("\nJContext:\n%s\n", jcontext));
		}
		String sLog = CrashData.Dump();
		if(sLog != null)
		{
			s.append("\nLog:\n");
			s.append(sLog);
		}
		// The logcat section is omitted when dumping fails.
		String logcat = s_TheApp.DumpLogcat(100);
		if(logcat != null)
		{
			s.append("\nLogcat:\n");
			s.append(logcat);
			s.append('\n');
		}
		return s.toString();
	}

	public String MakeDebugReport(String text, String context)
	{
		// Same header as exception reports, followed by the caller's data instead of stacks and
		// logs.
		return String.format("***REPORT***\nDebugReport %s\n", text) + ProductVersionLine(m_pi) +
				AndroidVersionLine() + "Device tag: " + GetDeviceTagString() + "\n" + "Thread: " + GetThreadName() + "\n" +
				String.format("\nData:\n%s\n", context);
	}

	public void SendReport(String subject, String text)
	{
		// Only a non-null error passed to the callback appends the report text to the crash file
		// in the private Data dir.
		HTTPMail.Mail(subject, text, e ->
		{
			if(e != null)
			{
				File fileCrash = new File(getDir("Data", MODE_PRIVATE), "crash");
				Util.AppendToFile(fileCrash, text);
			}
		});
	}

	public void SendExceptionReport(Throwable exception)
	{
		SendReport("[android][crash][javaexception]",
			MakeExceptionReport(exception)
		);
	}

	public void SendDebugReport(String text, Throwable exception)
	{
		// The caller's text is appended to the subject; the body is the full exception report.
		SendReport("[android][javaexception][debug]" + text, MakeExceptionReport(exception));
	}

	public void SendDebugReport(String text, String context)
	{
		SendDebugReport(text, context, "");
	}

	public void SendDebugReport(String text, String context, String suffix)
	{
		// The suffix extends the subject; the two-argument overload passes an empty one.
		SendReport("[android][debug]" + suffix, MakeDebugReport(text, context));
	}

	//////////////////////////////////////////

	public Main Main()
	{
		return m_Main;
	}

	public boolean NeedLicenseExtension()
	{
		// SecLeft > 0 excludes permanent licenses (negative) and zero, with 62400 seconds as the
		// threshold. Unlike NeedPickup, a null state never asks for extension.
		return m_LicState != null && (m_LicState.Expired ||
			(m_LicState.SecLeft > 0 && m_LicState.SecLeft < 62400)); // expired, or the trial is about to run out
	}

	public boolean Welverix() { return s_Language == 0; }

	public String GetDeviceTagString()
	{
		// Prints 16 hex digits, high word then low; the masks keep the shifted high half from sign
		// extension, so tag 0x1A gives 000000000000001A.
		return String.format("%08X%08X", (m_DeviceTag >> 32) & 0xffffffffl, m_DeviceTag & 0xffffffffl);
	}

	public void AddTangoToGroup(long groupword)
	{
		// With Main alive it performs the add; otherwise the group file on disk is edited
		// directly.
		if (m_Main != null)
			m_Main.AddTangoToGroup(groupword, GroupFile.Fave.Origin.AddedFromLookup);
		else
			ChangeGroupFile((group, n) -> group.AddTango(n, groupword, GroupFile.Fave.Flags.Normal, GroupFile.Fave.Origin.AddedFromLookup));
	}

	public void AddKanjiToGroup(short kanji)
	{
		if(m_Main != null)
			m_Main.AddToGroup(kanji, GroupFile.Fave.Origin.AddedFromLookup);
		else
			ChangeGroupFile((group, n) -> group.AddKanji(n, kanji, GroupFile.Fave.Flags.Normal, GroupFile.Fave.Origin.AddedFromLookup));
	}

	private void ChangeGroupFile(Callback2<GroupFile, Integer> addFunc)
	{
		GroupFile group = new GroupFile();
		File fileGroup = Groups.GroupFilePath(this);
		// A missing, unloadable or empty file is replaced by a newly created set before adding.
		if (!fileGroup.exists() || !group.Load(fileGroup, true, GroupFile.Fave.Origin.Loaded) || group.NumGroups() == 0)
			group.CreateNew(this);
		int n = Util.Prefs(this).getInt("GroupNo", 0);
		// A stored GroupNo outside 0..NumGroups-1 falls back to group 0, so 5 with 3 groups gives
		// 0.
		addFunc.Call(group, (n >= 0 && n < group.NumGroups()) ? n : 0);
		try
		{
			// Save errors are swallowed; the caller gets no signal.
			group.Save(fileGroup);
		} catch (IOException e)
		{}
	}
}
