// Stand-in for the natives of ru.welverix.Compounds in the missing native library "welverix"
// (called through stubs/native/welverix.c): word search by kanji cells or text, word list pages and
// the current set (Data.s_CurSet) they leave behind, previews and speech text.
package nativestub;

import java.util.ArrayList;

import ru.welverix.util.SearchResults;
import ru.welverix.util.Util;

public class CompoundsNative
{
	/** Whether the current set's page links its kanji (for Rerender). */
	private static volatile boolean s_Clickable = true;

	/** Makes ids the current set and fills ret with its page (Flags 0, a null). */
	private static SearchResults Fill(SearchResults ret, int[] ids, boolean clickable)
	{
		Data.s_CurSet = ids;
		s_Clickable = clickable;
		ret.Flags = SearchResults.TRES_COMPOUNDS;
		ret.a = null;
		ret.s = Render.WordList(ids, clickable);
		ret.n = ids.length;
		return ret;
	}

	/**
	 * Word ids matching kanji cells. Positional: cell i holds a nomer (character i is that kanji),
	 * 0 (word at most i long) or -1 (anything). Otherwise every nomer is required and the word is at
	 * most 4 - numEmpty long when numEmpty > 0.
	 */
	private static int[] MatchKanji(short[] cells, int count, boolean positional, int numEmpty)
	{
		final ArrayList<Integer> l = new ArrayList<Integer>();
		for (Data.Word w : Data.s_Words)
		{
			boolean ok = count > 0;
			for (int i = 0; ok && i < count; ++i)
			{
				final int v = cells[i];
				if (v > 0)
				{
					final Data.Kanji k = Data.KanjiByNomer(v);
					ok = k != null && (positional ? i < w.Written.length() && w.Written.charAt(i) == k.Ch : w.Written.indexOf(k.Ch) >= 0);
				}
				else if (v == 0 && positional) { ok = w.Written.length() <= i; }
			}
			if (ok && !positional && numEmpty > 0) { ok = w.Written.length() <= 4 - numEmpty; }
			if (ok) { l.add(w.T); }
		}
		return Util.Unbox(l);
	}

	/** Writes up to results.length word codes of ids; returns the count. */
	private static int Preview(int[] ids, int[] results)
	{
		final int n = Math.min(ids.length, results.length);
		for (int i = 0; i < n; ++i) { results[i] = Data.RESF_TANGO | ids[i]; }
		return n;
	}

	/** Word pop-up fragment of word id T; null if unknown. */
	public static String LoadOne(int nomer) { return Render.Fragment(Data.WordById(nomer)); }

	public static SearchResults RenderTangoSet(int[] set, SearchResults ret)
	{
		final ArrayList<Integer> l = new ArrayList<Integer>();
		if (set != null) { for (int t : set) { if (Data.WordById(t) != null) { l.add(t); } } }
		return Fill(ret, Util.Unbox(l), true);
	}

	private static String One(Data.Word w, boolean bClickable)
	{
		if (w == null) { return null; }
		final SearchResults r = Fill(new SearchResults(), new int[] { w.T }, bClickable);
		return r.s;
	}

	public static String RenderOne(long hash, boolean bClickable) { return One(Data.WordByHash(hash), bClickable); }

	public static String RenderTOffset(int tangoOffset, boolean bClickable) { return One(Data.WordByCode(tangoOffset), bClickable); }

	public static SearchResults SearchByKanji(short[] nomer, int count, boolean bColoring, int numEmpty, SearchResults ret)
	{
		final int[] ids = MatchKanji(nomer, count, bColoring, numEmpty);
		return ids.length == 0 ? null : Fill(ret, ids, true);
	}

	public static SearchResults SearchByText(String rb, byte[] meaning, SearchResults ret)
	{
		ret.a = null; ret.s = null; ret.n = 0;
		ret.Flags = Data.Classify(rb);
		if (ret.Flags != 0) { return ret; }
		final int[] ids = Data.MatchWords(rb, Data.DecodeCP1251(meaning));
		if (ids.length > 0) { return Fill(ret, ids, true); }
		if (Data.AllDataKanji(rb))
		{
			ret.Flags = SearchResults.TRES_KANJI;
			ret.a = Data.KanjiIn(rb);
			ret.n = ret.a.length;
		}
		return ret;
	}

	/** The current set again (concise flag as it is now); null if there is none. */
	public static SearchResults Rerender(SearchResults ret)
	{
		final int[] cur = Data.s_CurSet;
		return cur == null ? null : Fill(ret, cur, s_Clickable);
	}

	/** Speech text of the word at set index: reading (0) or written form (1, 2); null when out of range. */
	public static String RenderCompoundForTTS(int index, int mode) { return Render.WordTTS(Data.WordById(At(index)), mode); }

	private static int At(int index)
	{
		final int[] cur = Data.s_CurSet;
		return cur != null && index >= 0 && index < cur.length ? cur[index] : 0;
	}

	public static int[] GetTangoSet()
	{
		final int[] cur = Data.s_CurSet;
		return cur == null ? new int[0] : cur.clone();
	}

	public static long GetHash(int index)
	{
		final Data.Word w = Data.WordById(At(index));
		return w == null ? 0 : w.Hash;
	}

	/** Page of the known hashes in the given order; null if none is known. */
	public static String RenderHashes(long[] hashes)
	{
		final ArrayList<Integer> l = new ArrayList<Integer>();
		for (long h : hashes)
		{
			final Data.Word w = Data.WordByHash(h);
			if (w != null) { l.add(w.T); }
		}
		return l.isEmpty() ? null : Fill(new SearchResults(), Util.Unbox(l), true).s;
	}

	public static int KanjiPreview(boolean bColoring, short k1, short k2, short k3, short k4, int[] results)
	{
		final short[] cells = { k1, k2, k3, k4 };
		if (bColoring) { return Preview(MatchKanji(cells, 4, true, 0), results); }
		final short[] req = new short[4];
		int n = 0, empty = 0;
		for (short v : cells)
		{
			if (v > 0) { req[n++] = v; }
			else if (v == 0) { ++empty; }
		}
		return Preview(MatchKanji(req, n, false, empty), results);
	}

	public static int TextPreview(String rb, byte[] meaning, int[] results)
	{
		if (Data.Classify(rb) != 0) { return 0; }
		return Preview(Data.MatchWords(rb, Data.DecodeCP1251(meaning)), results);
	}
}
