// Stand-in for the natives of ru.welverix.LearnKanjiProv (home-screen widget) in the missing native
// library "welverix" (called through stubs/native/welverix.c): word texts, never null.
package nativestub;

public class LearnKanjiProvNative
{
	/** Meaning (full) or reading of the word; "" for an unknown hash. */
	public static String RenderTango(long hash, boolean full)
	{
		final Data.Word w = Data.WordByHash(hash);
		return w == null ? "" : full ? w.Meaning : w.Reading;
	}

	public static String RenderTangoJText(long hash)
	{
		final Data.Word w = Data.WordByHash(hash);
		return w == null ? "" : w.Written;
	}
}
