/*
 * Stand-in for the App natives of the native library "welverix" (not in the project);
 * stubs/native/welverix.c forwards ru.welverix.App's natives here.
 */
package nativestub;

import ru.welverix.App;

public final class AppNative
{
	private AppNative() {}

	public static int CPUType()
	{
		String a = System.getProperty("os.arch", "");
		if (a.equals("amd64") || a.equals("x86_64"))
			return 5;
		if (a.equals("aarch64") || a.equals("arm64"))
			return 4;
		if (a.equals("x86") || a.matches("i[3-6]86"))
			return 2;
		if (a.startsWith("mips"))
			return 3;
		if (a.startsWith("arm"))
			return 1;
		return 0;
	}

	// resets all native state; touches no file under dataPath
	public static void NativeStartup(App app, String dataPath, int appversion, int sdk)
	{
		Data.Reset();
		DBNative.s_RandomNext = 0;
	}

	// only bEnableTTS is honoured: it switches tts:// links on pages
	public static void SetPrefs(int nTransmode, int nDlgTransMode, boolean bChoon, boolean bEnableTTS, int nDlgScope, int nDictSize, boolean bCutByKanjisOnly)
	{
		Data.s_TTS = bEnableTTS;
	}

	public static void SetGlobalCrashState(String pwszState)
	{
		Data.s_CrashState = pwszState;
	}

	public static String GetGlobalCrashState()
	{
		return Data.s_CrashState;
	}

	// true when both are hex numbers and start < end
	public static boolean NoteSection(int sec, String start, String end)
	{
		try
		{
			return Long.compareUnsigned(Long.parseUnsignedLong(start, 16), Long.parseUnsignedLong(end, 16)) < 0;
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return false;
		}
	}

	public static void NativeCrash()
	{
	}

	// display-only device tag: FNV-1a-64 of the bytes, 0 for none
	public static long SetDeviceTag(byte[] devid)
	{
		return Data.Fnv(devid);
	}
}
