/*
 * Stand-in for the Search natives of the native library "welverix" (not in the project):
 * matches readings, meanings, radicals and
 * stroke counts of the stand-in data.
 */
package nativestub;

import java.util.ArrayList;

import ru.welverix.util.Util;

public final class SearchNative
{
	private SearchNative() {}

	public static void NativeDebug()
	{
	}

	// data kanji that meet every criterion given, by nomer
	static int[] Match(String szReading, byte[] mean, int[] aRIDs, int nNumRIDs, int nStrokes, boolean bOn, boolean bKun)
	{
		String m = Data.DecodeCP1251(mean);
		boolean hasR = szReading != null && !szReading.isEmpty();
		ArrayList<Integer> l = new ArrayList<>();
		for (Data.Kanji k : Data.s_Kanji)
		{
			if (hasR && !Data.KanjiReadingMatches(k, szReading, bOn, bKun))
				continue;
			if (!Data.MeaningHas(k.Meaning, m))
				continue;
			boolean rads = true;
			for (int i = 0; i < nNumRIDs && aRIDs != null && i < aRIDs.length; i++)
				rads &= DBNative.Has(k.Rids, aRIDs[i]);
			if (!rads || (nStrokes > 0 && k.Strokes != nStrokes))
				continue;
			l.add(k.Nomer);
		}
		return Util.Unbox(l);
	}

	public static int[] KanjiSearch(String szReading, byte[] mean, int[] aRIDs, int nNumRIDs, boolean bInclFreq, boolean bDeepSearch, boolean bNonStd, int nStrokes, boolean bFilterE, boolean bFilterO)
	{
		return Match(szReading, mean, aRIDs, nNumRIDs, nStrokes, bFilterE, bFilterO);
	}

	public static int KanjiSearchPreview(String szReading, byte[] mean, int[] aRIDs, int nNumRIDs, boolean bInclFreq, boolean bDeepSearch, boolean bNonStd, int nStrokes, boolean bIncludeONReadings, boolean bIncludeKUNReadings, int[] aDest)
	{
		int[] r = Match(szReading, mean, aRIDs, nNumRIDs, nStrokes, bIncludeONReadings, bIncludeKUNReadings);
		int n = Math.min(r.length, aDest.length);
		System.arraycopy(r, 0, aDest, 0, n);
		return n;
	}

	// kanji whose meaning contains the text; null if none
	public static int[] KanjiSearchMeaningFallback(String in)
	{
		if (in == null || in.isEmpty())
			return null;
		ArrayList<Integer> l = new ArrayList<>();
		for (Data.Kanji k : Data.s_Kanji)
			if (Data.MeaningHas(k.Meaning, in))
				l.add(k.Nomer);
		return l.isEmpty() ? null : Util.Unbox(l);
	}

	// word codes of the words matching reading and meaning; null if none
	public static int[] TangoSearch(String reading, byte[] mean, int[] aKanjiIDs)
	{
		int[] t = Data.MatchWords(reading, Data.DecodeCP1251(mean));
		if (t.length == 0)
			return null;
		for (int i = 0; i < t.length; i++)
			t[i] |= Data.RESF_TANGO;
		return t;
	}

	// data kanji in the text, or null when it has none
	public static int[] SearchWithKanji(String szReading)
	{
		return Data.HasIdeograph(szReading) ? Data.KanjiIn(szReading) : null;
	}

	// the posID, then the posIDs of menu radicals sharing a data kanji with its radical
	public static short[] GetRadicalCollapseSet(short posID)
	{
		int rid = Data.RidAt(posID);
		if (rid == 0)
			return new short[0];
		ArrayList<Integer> l = new ArrayList<>();
		l.add((int)posID);
		for (Data.Radical r : Data.s_Radicals)
		{
			if (r.Rid == rid)
				continue;
			for (Data.Kanji k : Data.s_Kanji)
				if (DBNative.Has(k.Rids, rid) && DBNative.Has(k.Rids, r.Rid))
				{
					l.add(Data.PosID(r.Rid));
					break;
				}
		}
		return Util.EnnarrowArray(Util.Unbox(l));
	}

	// never a single character (Java would take that for a kana)
	public static String DecodeKanaPartDesc(int rid)
	{
		return "kana part " + rid;
	}

	public static String DecodeAlmostKana(char c)
	{
		return null;
	}
}
