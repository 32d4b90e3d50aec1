// Stand-in for the natives of ru.welverix.Entry in the missing native library "welverix"
// (called through stubs/native/welverix.c): kanji and word pages, word ids and speech text.
package nativestub;

public class EntryNative
{
	/** Word page of T; a minimal page if unknown. */
	public static String RenderCompound(int compoundIndex) { return Render.WordPage(Data.WordById(compoundIndex)); }

	public static String CompoundJText(int compoundIndex)
	{
		final Data.Word w = Data.WordById(compoundIndex);
		return w == null ? "" : w.Written;
	}

	/** Kanji page; IllegalArgumentException for a hole or an out-of-range nomer. */
	public static String FetchRender(int hisCode, String comment)
	{
		final Data.Kanji k = Data.KanjiByNomer(hisCode);
		if (k == null) { throw new IllegalArgumentException("no kanji " + hisCode); }
		return Render.KanjiPage(k, comment);
	}

	public static String RenderKunForTTS(int histCode, int iKun, int iRadical) { return Render.KunTTS(histCode, iKun, iRadical); }

	public static String RenderCompoundForTTS(int iKomp, int iRad) { return Render.WordTTS(Data.WordById(iKomp), iRad); }

	public static String RenderCompoundEntryForTTS(int iKomp, int iRad) { return Render.WordTTS(Data.WordById(iKomp), iRad); }

	public static long THash(int index)
	{
		final Data.Word w = Data.WordById(index);
		return w == null ? 0 : w.Hash;
	}

	public static int TOffset(int index) { return Data.WordById(index) == null ? 0 : index; }

	/** History code without the word bit to T. */
	public static int ResolveTOffset(int comphash) { return comphash & 0x7FFFFF; }
}
