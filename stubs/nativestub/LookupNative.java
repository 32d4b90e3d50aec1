// Stand-in for the natives of ru.welverix.Lookup in the missing native library "welverix"
// (called through stubs/native/welverix.c): look-up of shared text as kanji or word reading.
package nativestub;

import ru.welverix.util.SearchResults;

public class LookupNative
{
	/** Kanji in the term: Flags 1 with their nomers; kana: Flags 0 with the folded reading when words have it. */
	public static SearchResults Search(String term, SearchResults res)
	{
		final String t = term.trim();
		res.a = null; res.s = null; res.n = 0;
		res.Flags = Data.Classify(t);
		if (t.isEmpty() || res.Flags != 0) { return res; }
		if (Data.HasIdeograph(t))
		{
			res.Flags = SearchResults.TRES_KANJI;
			res.a = Data.KanjiIn(t);
			res.n = res.a.length;
			return res;
		}
		final int[] ids = Data.MatchWords(t, null);
		Data.s_LookupWords = ids;
		if (ids.length > 0)
		{
			res.s = Data.FoldKana(t);
			res.n = ids.length;
		}
		return res;
	}

	/** {"On: …", "Kun: …"}, each "" when the kanji has none (or is unknown). */
	public static String[] RenderKanji(int nomer)
	{
		final Data.Kanji k = Data.KanjiByNomer(nomer);
		if (k == null) { return new String[] { "", "" }; }
		return new String[] { k.On.length > 0 ? "On: " + Data.Join(k.On, ", ") : "", k.Kun.length > 0 ? "Kun: " + Data.Join(k.Kun, ", ") : "" };
	}

	/** Hash of the last look-up word at index; 0 when out of range. */
	public static long THash(int index)
	{
		final int[] ids = Data.s_LookupWords;
		final Data.Word w = index >= 0 && index < ids.length ? Data.WordById(ids[index]) : null;
		return w == null ? 0 : w.Hash;
	}
}
