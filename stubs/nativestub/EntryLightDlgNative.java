// Stand-in for the natives of ru.welverix.EntryLightDlg in the missing native library "welverix"
// (called through stubs/native/welverix.c): the flash-card light dialog's pages and speech text.
package nativestub;

public class EntryLightDlgNative
{
	/** Word page by hash (minimal page if unknown); remembered as the last item. */
	public static String RenderTango(long hash)
	{
		Data.s_LastLightHash = hash;
		return Render.WordPage(Data.WordByHash(hash));
	}

	/** Kanji page; a "no data" page for an unknown nomer. */
	public static String RenderEntry(int entry, String Note)
	{
		Data.s_LastLightHash = 0;
		final Data.Kanji k = Data.KanjiByNomer(entry);
		return k == null ? Render.NoData("No data for this kanji.") : Render.KanjiPage(k, Note);
	}

	/** The last word item again; a minimal page if there is none. */
	public static String RerenderTango() { return Render.WordPage(Data.WordByHash(Data.s_LastLightHash)); }

	public static String RerenderEntry(int entry, String Note) { return RenderEntry(entry, Note); }

	public static String RenderCompoundForTTS(int wnomer, int k) { return Render.WordTTS(Data.WordById(wnomer), k); }

	public static String RenderKanjiCompoundForTTS(int wnomer, int k) { return Render.WordTTS(Data.WordById(wnomer), k); }

	public static String RenderKunForTTS(int entry, int knomer, int k) { return Render.KunTTS(entry, knomer, k); }
}
