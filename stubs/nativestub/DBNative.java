/*
 * Stand-in for the DB natives of the native library "welverix" (not in the project)
 * (shared/native-contract.md §4, §6, §7, §8.5, §11–§14). DB.MiscInfo and DB.SODInfo are not
 * public outside ru.welverix, so they arrive as Object and are filled by reflection.
 */
package nativestub;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import ru.welverix.RadDecomp;

public final class DBNative
{
	// next index for GetRandomKanji (cycles through the data kanji)
	static int s_RandomNext;

	private DBNative() {}

	public static boolean OpenDB(ByteBuffer mb)
	{
		return Data.Load(mb);
	}

	// entry i = code point of nomer i+1; holes get 0xF0000 + n
	public static int[] NomerUniMap()
	{
		int[] map = new int[Data.NUM_ALL_KANJI];
		for (int i = 0; i < map.length; i++)
			map[i] = 0xF0000 + i + 1;
		for (Data.Kanji k : Data.s_Kanji)
			map[k.Nomer - 1] = k.Ch;
		return map;
	}

	public static short[] AstralRadicals()
	{
		return new short[0];
	}

	public static boolean CheckTHash(long hash)
	{
		return Data.WordByHash(hash) != null;
	}

	// 1 meaning, 2 kun readings, 4 on readings
	public static int GetKanjiDataMask(int Nomer)
	{
		Data.Kanji k = Data.KanjiByNomer(Nomer);
		if (k == null)
			return 0;
		return (k.Meaning.isEmpty() ? 0 : 1) | (k.Kun.length > 0 ? 2 : 0) | (k.On.length > 0 ? 4 : 0);
	}

	// radical page: glyph, name, strokes, kanji with it (k://), radicals sharing them (r://)
	public static String RenderRadical(int Nomer)
	{
		Data.Radical r = Data.RadicalById(Nomer);
		if (r == null)
			return Data.Page("<div>Unknown radical " + Nomer + "</div>\n");
		StringBuilder sb = new StringBuilder();
		sb.append("<div id=\"radical\">").append(Data.Esc(String.valueOf(r.Glyph))).append("</div>\n");
		sb.append("<div>").append(Data.Esc(r.Name)).append("</div>\n");
		sb.append("<div>").append(r.Strokes).append(r.Strokes == 1 ? " stroke" : " strokes").append("</div>\n");
		sb.append("<div>Kanji:");
		ArrayList<Integer> others = new ArrayList<>();
		for (Data.Kanji k : Data.s_Kanji)
			if (Has(k.Rids, r.Rid))
			{
				sb.append(" <a href=\"k://").append(k.Nomer).append("\">").append(Data.Esc(String.valueOf(k.Ch))).append("</a>");
				for (int rid : k.Rids)
					if (rid != r.Rid && !others.contains(rid) && Data.RadicalById(rid) != null)
						others.add(rid);
			}
		sb.append("</div>\n");
		if (!others.isEmpty())
		{
			sb.append("<div>With:");
			for (int rid : others)
				sb.append(" <a href=\"r://").append(rid).append("\">").append(Data.Esc(String.valueOf(Data.RadicalById(rid).Glyph))).append("</a>");
			sb.append("</div>\n");
		}
		return Data.Page(sb.toString());
	}

	static boolean Has(int[] a, int v)
	{
		for (int x : a)
			if (x == v)
				return true;
		return false;
	}

	// one decomposition: the kanji's RIDs in file order, repeats kept
	public static RadDecomp[] GetDecompositions(int Nomer)
	{
		Data.Kanji k = Data.KanjiByNomer(Nomer);
		if (k == null || k.Rids.length == 0)
			return null;
		RadDecomp d = new RadDecomp();
		d.Decomp = new short[k.Rids.length];
		for (int i = 0; i < k.Rids.length; i++)
			d.Decomp[i] = (short)k.Rids[i];
		d.Altern = false;
		return new RadDecomp[] { d };
	}

	public static RadDecomp[] GetRadicalDecomposition(int Nomer)
	{
		return new RadDecomp[0];
	}

	// the kanji's distinct RIDs that are in the menu
	public static short[] GetUnfolds(int Nomer)
	{
		Data.Kanji k = Data.KanjiByNomer(Nomer);
		if (k == null)
			return new short[0];
		short[] a = new short[k.Rids.length];
		int n = 0;
		for (int rid : Render.Rads(k))
			if (Data.PosID(rid) >= 0)
				a[n++] = (short)rid;
		return java.util.Arrays.copyOf(a, n);
	}

	public static String GetNick(int Nomer)
	{
		Data.Kanji k = Data.KanjiByNomer(Nomer);
		return k != null ? k.Meaning : "";
	}

	public static String TangoJText(int Nomer)
	{
		Data.Word w = Data.WordByCode(Nomer);
		return w != null && !w.Written.isEmpty() ? w.Written : "?";
	}

	public static int GetRadicalDecompDepth(int nomer)
	{
		return 0;
	}

	public static void CheckNomer(int Nomer)
	{
	}

	// data kanji in order, one per call; 0 when no data
	public static int GetRandomKanji()
	{
		Data.Kanji[] ks = Data.s_Kanji;
		if (ks.length == 0)
			return 0;
		int i = s_RandomNext % ks.length;
		s_RandomNext = i + 1;
		return ks[i].Nomer;
	}

	public static boolean HasSODs(int Nomer)
	{
		Data.Kanji k = Data.KanjiByNomer(Nomer);
		return k != null && !k.NoSOD;
	}

	// 0 meaning, 1 kun, 2 on, 10 "on / kun"; "" otherwise
	public static String GetKanjiForDrill(int Nomer, int Drill)
	{
		Data.Kanji k = Data.KanjiByNomer(Nomer);
		if (k == null)
			return "";
		switch (Drill)
		{
		case 0:
			return k.Meaning;
		case 1:
			return Data.Join(k.Kun, ", ");
		case 2:
			return Data.Join(k.On, ", ");
		case 10:
			return Data.Join(k.On, ", ") + " / " + Data.Join(k.Kun, ", ");
		default:
			return "";
		}
	}

	// packing 0xUUUUNNNN (see Data.GlyphEx); unknown RID throws
	public static int GetRadicalGlyphEx(int Nomer)
	{
		Data.Radical r = Data.RadicalById(Nomer);
		if (r == null)
			throw new IllegalArgumentException("unknown radical " + Nomer);
		return Data.GlyphEx(r);
	}

	public static String FetchRadicalName(int Nomer)
	{
		Data.Radical r = Data.RadicalById(Nomer);
		return r != null ? r.Name : null;
	}

	public static String FetchRadicalShortName(int Nomer)
	{
		Data.Radical r = Data.RadicalById(Nomer);
		return r != null ? r.Short : null;
	}

	// Info is a DB.SODInfo: only source 0 (by code point) for data kanji
	public static void GetSODInfo(int NKanji, Object Info)
	{
		Data.Kanji k = Data.KanjiByNomer(NKanji);
		Data.Set(Info, "Nomer", NKanji);
		Data.Set(Info, "Uni", k != null ? (int)k.Ch : 0);
		Data.Set(Info, "Map", k != null && !k.NoSOD ? 1 : 0);
		Data.Set(Info, "Halpern", 0);
		Data.Set(Info, "KJFlag", 0);
		Data.Set(Info, "KJValue", 0);
		Data.Set(Info, "bJLPT", false);
		Data.Set(Info, "Kakijun", null);
	}

	// Info is a DB.MiscInfo: strokes, Bushu1 from the first radical, codes from the JIS code
	public static void GetMiscKanjiInfo(int nKanji, Object Info)
	{
		Data.Kanji k = Data.KanjiByNomer(nKanji);
		Object b;
		try
		{
			Method m = Info.getClass().getDeclaredMethod("CreateBushu", int.class);
			m.setAccessible(true);
			b = m.invoke(Info, 1);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		Data.Radical r = k != null && k.Rids.length > 0 ? Data.RadicalById(k.Rids[0]) : null;
		Data.Set(b, "Uni", r != null ? (int)r.Glyph : 0x20);
		Data.Set(b, "n", r != null ? r.Rid : 0);
		Data.Set(b, "nStrokes", r != null ? r.Strokes : 0);
		Data.Set(b, "Name", r != null ? r.Name : "");
		Data.Set(Info, "nStrokes", k != null ? k.Strokes : 0);
		Data.Set(Info, "DictCodes", null);
		int jis = k != null ? k.Jis : 0, j1 = jis >> 8, j2 = jis & 0xFF;
		boolean has = jis != 0;
		Data.Set(Info, "JIS_c1", has ? j1 >> 4 : 0);
		Data.Set(Info, "JIS_c2", has ? j1 & 15 : 0);
		Data.Set(Info, "JIS_n", has ? j2 - 32 : 0);
		Data.Set(Info, "EUC_c1", has ? j1 | 0x80 : 0);
		Data.Set(Info, "EUC_c2", has ? j2 | 0x80 : 0);
		Data.Set(Info, "SJIS_c1", has ? ((j1 + 1) >> 1) + (j1 <= 0x5E ? 0x70 : 0xB0) : 0);
		Data.Set(Info, "SJIS_c2", has ? j2 + ((j1 & 1) != 0 ? (j2 >= 0x60 ? 0x20 : 0x1F) : 0x7E) : 0);
	}
}
