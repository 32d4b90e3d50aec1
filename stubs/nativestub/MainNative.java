/*
 * Stand-in for the Main natives of the native library "welverix" (not in the project).
 */
package nativestub;

public final class MainNative
{
	private MainNative() {}

	// concise (no word content on pages); starts on at NativeStartup, only Java clears it
	public static void SetConcise(boolean noCompounds)
	{
		Data.s_Concise = noCompounds;
	}

	// the stand-in logs nothing
	public static void SetLogger(boolean enable)
	{
	}
}
