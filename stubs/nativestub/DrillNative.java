// Stand-in for the natives of ru.welverix.Drill in the missing native library "welverix"
// (called through stubs/native/welverix.c): word texts for drills.
package nativestub;

public class DrillNative
{
	/** Meaning (nick) or reading of the word; null for an unknown hash. */
	public static String RenderTango(long hash, boolean nick)
	{
		final Data.Word w = Data.WordByHash(hash);
		return w == null ? null : nick ? w.Meaning : w.Reading;
	}

	public static String RenderTangoJText(long hash)
	{
		final Data.Word w = Data.WordByHash(hash);
		return w == null ? null : w.Written;
	}
}
