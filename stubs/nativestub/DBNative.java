/*
 * Stand-in for the DB natives of the native library "welverix" (not in the project).
 * DB.MiscInfo and DB.SODInfo are not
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

	// the kanji's RIDs in file order (repeats kept), then its alternative decompositions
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
		ArrayList<RadDecomp> l = new ArrayList<>(k.Alt);
		l.add(0, d);
		return l.toArray(new RadDecomp[0]);
	}

	// the radical's decompositions into other radicals, from the data
	public static RadDecomp[] GetRadicalDecomposition(int Nomer)
	{
		Data.Radical r = Data.RadicalById(Nomer);
		return r != null ? r.Decomps.toArray(new RadDecomp[0]) : new RadDecomp[0];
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

	// levels of parts below the radical: 0 for none, else 1 + the deepest part's depth
	public static int GetRadicalDecompDepth(int nomer)
	{
		Data.Radical r = Data.RadicalById(nomer);
		int depth = 0;
		if (r != null)
			for (RadDecomp d : r.Decomps)
				for (short rid : d.Decomp)
					depth = Math.max(depth, 1 + GetRadicalDecompDepth(rid));
		return depth;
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

	// Info is a DB.SODInfo: source 0 (by code point) for data kanji with diagrams, 1 with a Halpern
	// number, 2 with a Kakijun name ("0123" gives KJFlag 1 and 123, digits KJFlag 0, else KJFlag 2)
	public static void GetSODInfo(int NKanji, Object Info)
	{
		Data.Kanji k = Data.KanjiByNomer(NKanji);
		boolean sod = k != null && !k.NoSOD, kj = sod && k.KJ != null, digits = kj && k.KJ.matches("\\d+");
		Data.Set(Info, "Nomer", NKanji);
		Data.Set(Info, "Uni", k != null ? (int)k.Ch : 0);
		Data.Set(Info, "Map", !sod ? 0 : 1 | (k.Halpern > 0 ? 2 : 0) | (kj ? 4 : 0));
		Data.Set(Info, "Halpern", sod ? k.Halpern : 0);
		Data.Set(Info, "KJFlag", !kj ? 0 : !digits ? 2 : k.KJ.startsWith("0") ? 1 : 0);
		Data.Set(Info, "KJValue", digits ? Integer.parseInt(k.KJ) : 0);
		Data.Set(Info, "bJLPT", false);
		Data.Set(Info, "Kakijun", kj && !digits ? k.KJ : null);
	}

	// Info is a DB.MiscInfo: strokes, Bushu1 from the first radical (or the classifier), Bushu2 and dictionary codes
	// from the data, encoding codes from the JIS code
	public static void GetMiscKanjiInfo(int nKanji, Object Info)
	{
		Data.Kanji k = Data.KanjiByNomer(nKanji);
		Bushu(Info, 1, k == null ? null : Data.RadicalById(k.Rids.length > 0 ? k.Rids[0] : k.Bushu));
		if (k != null && k.Bushu2 != 0)
			Bushu(Info, 2, Data.RadicalById(k.Bushu2));
		Data.Set(Info, "nStrokes", k != null ? k.Strokes : 0);
		Data.Set(Info, "DictCodes", k != null ? k.DictCodes : null);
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

	// MiscInfo.CreateBushu(n) filled from radical r (a blank one for null)
	static void Bushu(Object Info, int n, Data.Radical r)
	{
		Object b;
		try
		{
			Method m = Info.getClass().getDeclaredMethod("CreateBushu", int.class);
			m.setAccessible(true);
			b = m.invoke(Info, n);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		Data.Set(b, "Uni", r != null ? (int)r.Glyph : 0x20);
		Data.Set(b, "n", r != null ? r.Rid : 0);
		Data.Set(b, "nStrokes", r != null ? r.Strokes : 0);
		Data.Set(b, "Name", r != null ? r.Name : "");
	}
}
