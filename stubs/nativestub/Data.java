/*
 * Stand-in for the data side of the native library "welverix" (whose code and data are not in the
 * project): parses the stand-in data file (asset welverix.mp3) and
 * holds the state and helpers every nativestub class shares. A type not public outside ru.welverix
 * (DB.MiscInfo, DB.SODInfo, MenuView.Extra, FlashCardsDlg.FlashCardData) reaches the stand-ins as
 * Object (arrays of it as Object[]).
 */
package nativestub;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import ru.welverix.Kana;
import ru.welverix.RadDecomp;
import ru.welverix.util.Util;

public final class Data
{
	/** One kanji row (K). */
	public static final class Kanji
	{
		/** Kanji number, 1…13108. */
		public int Nomer;
		/** The character (BMP). */
		public char Ch;
		/** Stroke count. */
		public int Strokes;
		/** RIDs in file order, classifier first, repeats kept. */
		public int[] Rids;
		/** RID marked as the phonetic part, or 0. */
		public int Phonetic;
		/** On readings (katakana), never null. */
		public String[] On;
		/** Kun readings (hiragana, '.' before okurigana, '-' marks), never null. */
		public String[] Kun;
		/** Meaning ("nick"), never null. */
		public String Meaning;
		/** JIS X 0208 code (e.g. 0x467C), or 0. */
		public int Jis;
		/** No stroke-order diagrams (field "nosod"). */
		public boolean NoSOD;
		/** Alternative decompositions (fields "alt="), Altern set. */
		public ArrayList<RadDecomp> Alt = new ArrayList<>();
		/** Classifier radical of a kanji without radicals (field "bushu="), or 0. */
		public int Bushu;
		/** Second radical (field "bushu2="), or 0. */
		public int Bushu2;
		/** Dictionary codes (field "dict=", shorts in hex), or null. */
		public short[] DictCodes;
		/** Halpern number of the WWWJDIC diagram (field "halpern="), or 0. */
		public int Halpern;
		/** Name of the Kakijun diagram without ".gif" (field "kj="), or null. */
		public String KJ;
	}

	/** One radical row (R). */
	public static final class Radical
	{
		/** Radical id, 1…5999. */
		public int Rid;
		/** Glyph character (BMP). */
		public char Glyph;
		/** Stroke count. */
		public int Strokes;
		/** Full name. */
		public String Name;
		/** Short name. */
		public String Short;
		/** Decompositions into other radicals (fields "parts=", then "alt=" with Altern set). */
		public ArrayList<RadDecomp> Decomps = new ArrayList<>();
		/** Not in the menu: only a part of other radicals or a classifier (field "nomenu"). */
		public boolean NoMenu;
	}

	/** One word row (W). */
	public static final class Word
	{
		/** Word id: 1-based position among the W rows. */
		public int T;
		/** Written form. */
		public String Written;
		/** Reading (hiragana). */
		public String Reading;
		/** Meaning. */
		public String Meaning;
		/** Word hash, FNV-1a-64 of written + TAB + reading (1 if 0). */
		public long Hash;
	}

	/** Number of nomers (DB.NUM_ALL_KANJI). */
	public static final int NUM_ALL_KANJI = 13108;
	/** Word bit of a word code. */
	public static final int RESF_TANGO = 0x80000000;

	/** Kanji rows, nomer ascending; empty until Load succeeds. */
	public static volatile Kanji[] s_Kanji = new Kanji[0];
	/** Radical rows, RID ascending. */
	public static volatile Radical[] s_Radicals = new Radical[0];
	/** Word rows in file order (index T-1). */
	public static volatile Word[] s_Words = new Word[0];

	/** Concise flag: on at NativeStartup, only Main.SetConcise changes it. */
	public static volatile boolean s_Concise = true;
	/** tts-links flag (4th argument of App.SetPrefs): off means no tts:// links on pages. */
	public static volatile boolean s_TTS = true;
	/** Last App.SetGlobalCrashState string, or null. */
	public static volatile String s_CrashState;
	/** Compounds current set (word ids in page order), or null when there is none. */
	public static volatile int[] s_CurSet;
	/** Word ids found by the last Lookup.Search. */
	public static volatile int[] s_LookupWords = new int[0];
	/** Hash of the word EntryLightDlg last rendered, or 0. */
	public static volatile long s_LastLightHash;
	/** Bumped by Reset (NativeStartup): classes with state of their own clear it when it changes. */
	public static volatile int s_Epoch;

	private Data() {}

	/** Resets every flag and set to its initial value (NativeStartup); keeps the loaded data. */
	public static void Reset()
	{
		s_Concise = true;
		s_TTS = true;
		s_CrashState = null;
		s_CurSet = null;
		s_LookupWords = new int[0];
		s_LastLightHash = 0;
		s_Epoch++;
	}

	/** Parses the data file in mb (replacing earlier data, clearing the current set and lookup words); false if malformed. */
	public static boolean Load(ByteBuffer mb)
	{
		if (mb == null || !mb.isDirect())
			return false;
		ByteBuffer b = mb.duplicate();
		b.clear();
		byte[] bytes = new byte[b.remaining()];
		b.get(bytes);
		String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n");
		if (lines.length == 0 || !lines[0].trim().equals("WELVERIX-STANDIN 1"))
			return false;
		ArrayList<Kanji> ks = new ArrayList<>();
		ArrayList<Radical> rs = new ArrayList<>();
		ArrayList<Word> ws = new ArrayList<>();
		try
		{
			for (int i = 1; i < lines.length; i++)
			{
				String line = lines[i].replace("\r", "");
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\t");
				if (f[0].equals("R") && f.length >= 6)
				{
					Radical r = new Radical();
					r.Rid = Integer.parseInt(f[1]);
					r.Glyph = f[2].charAt(0);
					r.Strokes = Integer.parseInt(f[3]);
					r.Name = f[4];
					r.Short = f[5];
					for (int j = 6; j < f.length; j++)
						if (f[j].startsWith("parts=") || f[j].startsWith("alt="))
							r.Decomps.add(Decomp(f[j]));
						else
							r.NoMenu |= f[j].equals("nomenu");
					rs.add(r);
				}
				else if (f[0].equals("K") && f.length >= 8)
				{
					Kanji k = new Kanji();
					k.Nomer = Integer.parseInt(f[1]);
					if (k.Nomer < 1 || k.Nomer > NUM_ALL_KANJI)
						return false;
					k.Ch = f[2].charAt(0);
					k.Strokes = Integer.parseInt(f[3]);
					String[] rids = List(f[4]);
					k.Rids = new int[rids.length];
					for (int j = 0; j < rids.length; j++)
					{
						boolean ph = rids[j].startsWith("+");
						k.Rids[j] = Integer.parseInt(ph ? rids[j].substring(1) : rids[j]);
						if (ph)
							k.Phonetic = k.Rids[j];
					}
					k.On = List(f[5]);
					k.Kun = List(f[6]);
					k.Meaning = f[7];
					for (int j = 8; j < f.length; j++)
						if (f[j].startsWith("jis="))
							k.Jis = Integer.parseInt(f[j].substring(4), 16);
						else if (f[j].startsWith("alt="))
							k.Alt.add(Decomp(f[j]));
						else if (f[j].startsWith("bushu="))
							k.Bushu = Integer.parseInt(f[j].substring(6));
						else if (f[j].startsWith("bushu2="))
							k.Bushu2 = Integer.parseInt(f[j].substring(7));
						else if (f[j].startsWith("dict="))
						{
							String[] c = List(f[j].substring(5));
							k.DictCodes = new short[c.length];
							for (int n = 0; n < c.length; n++)
								k.DictCodes[n] = (short)Integer.parseInt(c[n], 16);
						}
						else if (f[j].startsWith("halpern="))
							k.Halpern = Integer.parseInt(f[j].substring(8));
						else if (f[j].startsWith("kj="))
							k.KJ = f[j].substring(3);
						else
							k.NoSOD |= f[j].equals("nosod");
					ks.add(k);
				}
				else if (f[0].equals("W") && f.length == 4)
				{
					Word w = new Word();
					w.T = ws.size() + 1;
					w.Written = f[1];
					w.Reading = f[2];
					w.Meaning = f[3];
					w.Hash = Hash(w.Written, w.Reading);
					ws.add(w);
				}
				else
					return false;
			}
		}
		catch (NumberFormatException | StringIndexOutOfBoundsException e)
		{
			return false;
		}
		if (ks.isEmpty())
			return false;
		Kanji[] ka = ks.toArray(new Kanji[0]);
		Arrays.sort(ka, (x, y) -> x.Nomer - y.Nomer);
		Radical[] ra = rs.toArray(new Radical[0]);
		Arrays.sort(ra, (x, y) -> x.Rid - y.Rid);
		s_Kanji = ka;
		s_Radicals = ra;
		s_Words = ws.toArray(new Word[0]);
		s_CurSet = null;
		s_LookupWords = new int[0];
		return true;
	}

	// "parts=<rids>" or "alt=<rids>" (an alternative: Altern set)
	private static RadDecomp Decomp(String field)
	{
		String[] rids = List(field.substring(field.indexOf('=') + 1));
		RadDecomp d = new RadDecomp();
		d.Decomp = new short[rids.length];
		for (int i = 0; i < rids.length; i++)
			d.Decomp[i] = Short.parseShort(rids[i]);
		d.Altern = field.startsWith("alt=");
		return d;
	}

	// comma list; "" gives an empty array
	private static String[] List(String s)
	{
		return s.isEmpty() ? new String[0] : s.split(",");
	}

	/** Kanji with nomer n, or null for a hole / out of range / no data. */
	public static Kanji KanjiByNomer(int n)
	{
		for (Kanji k : s_Kanji)
			if (k.Nomer == n)
				return k;
		return null;
	}

	/** Data kanji whose character is code point cp, or null. */
	public static Kanji KanjiByChar(int cp)
	{
		for (Kanji k : s_Kanji)
			if (k.Ch == cp)
				return k;
		return null;
	}

	/** Radical with that RID, or null. */
	public static Radical RadicalById(int rid)
	{
		for (Radical r : s_Radicals)
			if (r.Rid == rid)
				return r;
		return null;
	}

	/** Word with id T, or null. */
	public static Word WordById(int t)
	{
		Word[] ws = s_Words;
		return t >= 1 && t <= ws.length ? ws[t - 1] : null;
	}

	/** Word of a word code (or of a bare T): id = code & 0x7FFFFF; null if unknown. */
	public static Word WordByCode(int code)
	{
		return WordById(code & 0x7FFFFF);
	}

	/** Word with that hash, or null. */
	public static Word WordByHash(long h)
	{
		for (Word w : s_Words)
			if (w.Hash == h)
				return w;
		return null;
	}

	/** FNV-1a-64 over bytes; 0 for null or empty input. */
	public static long Fnv(byte[] b)
	{
		if (b == null || b.length == 0)
			return 0;
		long h = 0xcbf29ce484222325L;
		for (byte x : b)
		{
			h ^= (x & 0xFF);
			h *= 0x100000001b3L;
		}
		return h;
	}

	/** Word hash: FNV-1a-64 over UTF-8 of written + TAB + reading, 1 if that is 0. */
	public static long Hash(String written, String reading)
	{
		long h = Fnv((written + "\t" + reading).getBytes(StandardCharsets.UTF_8));
		return h == 0 ? 1 : h;
	}

	/** Decodes CP1251 meaning bytes; bytes outside ASCII/Cyrillic become U+FFFF (matches nothing); null stays null. */
	public static String DecodeCP1251(byte[] b)
	{
		if (b == null)
			return null;
		StringBuilder sb = new StringBuilder(b.length);
		for (byte x : b)
		{
			int c = x & 0xFF;
			sb.append(c < 0x80 ? (char)c : c >= 0xC0 ? (char)(c - 0xC0 + 0x410) : c == 0xA8 ? 'Ё' : c == 0xB8 ? 'ё' : '\uFFFF');
		}
		return sb.toString();
	}

	// case folding for meanings: ASCII and Cyrillic only
	private static char FoldCase(char c)
	{
		if (c >= 'A' && c <= 'Z')
			return (char)(c + 32);
		if (c >= 'А' && c <= 'Я')
			return (char)(c + 32);
		return c == 'Ё' ? 'ё' : c;
	}

	/** True when query is null/empty or a case-folded substring of meaning. */
	public static boolean MeaningHas(String meaning, String query)
	{
		if (query == null || query.isEmpty())
			return true;
		if (meaning == null)
			return false;
		StringBuilder m = new StringBuilder(), q = new StringBuilder();
		for (int i = 0; i < meaning.length(); i++)
			m.append(FoldCase(meaning.charAt(i)));
		for (int i = 0; i < query.length(); i++)
			q.append(FoldCase(query.charAt(i)));
		return m.indexOf(q.toString()) >= 0;
	}

	/** Folds katakana U+30A1–U+30F6 to hiragana. */
	public static String FoldKana(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			sb.append(c >= 0x30A1 && c <= 0x30F6 ? (char)(c - 0x60) : c);
		}
		return sb.toString();
	}

	/** Reading match: equality after kana folding, '.' in query matches any one character; a romaji query is read as kana. */
	public static boolean ReadingIs(String query, String reading)
	{
		query = RomajiToKana(query);
		if (query == null || reading == null || query.length() != reading.length())
			return false;
		String q = FoldKana(query), r = FoldKana(reading);
		for (int i = 0; i < q.length(); i++)
			if (q.charAt(i) != '.' && q.charAt(i) != r.charAt(i))
				return false;
		return true;
	}

	/**
	 * Hiragana of a Hepburn romaji text (the app's Kana tables) (n before a consonant or at the end is ん, a doubled consonant
	 * is っ; other characters are kept); s itself when it has no Latin letter; null when a part does
	 * not convert.
	 */
	public static String RomajiToKana(String s)
	{
		boolean latin = false;
		for (int i = 0; s != null && i < s.length(); i++)
			latin |= IsLatin(s.charAt(i));
		if (!latin)
			return s;
		String r = s.toLowerCase(java.util.Locale.ROOT);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r.length(); )
		{
			char c = r.charAt(i);
			char next = i + 1 < r.length() ? r.charAt(i + 1) : 0;
			if (!IsLatin(c))
			{
				sb.append(c);
				i++;
				continue;
			}
			if (c == 'n' && "aiueoy".indexOf(next) < 0)
			{
				sb.append('ん');
				i += next == '\'' ? 2 : 1;
				continue;
			}
			if (c == next && "aiueo".indexOf(c) < 0)
			{
				sb.append('っ');
				i++;
				continue;
			}
			int n = sb.length();
			for (int l = 3; l > 0 && sb.length() == n; l--)
				for (int j = 0; j < Kana.Reading.length && i + l <= r.length(); j++)
					if (Kana.Reading[j].equals(r.substring(i, i + l)))
					{
						sb.append(Kana.Hiragana[j]);
						i += l;
						break;
					}
			if (sb.length() == n)
				return null;
		}
		return sb.toString();
	}

	/** Kun reading without its '.' and '-' marks (あか.るい → あかるい). */
	public static String KunPlain(String kun)
	{
		return kun.replace(".", "").replace("-", "");
	}

	/** Kun reading as written with the kanji: kanji plus okurigana (あか.るい → 明るい). */
	public static String KunWritten(Kanji k, String kun)
	{
		int dot = kun.indexOf('.');
		return k.Ch + (dot >= 0 ? kun.substring(dot + 1).replace("-", "") : "");
	}

	/** True when query matches the kun reading whole (without marks) or its stem before '.'. */
	public static boolean KunMatches(String query, String kun)
	{
		int dot = kun.indexOf('.');
		return ReadingIs(query, KunPlain(kun)) || (dot >= 0 && ReadingIs(query, kun.substring(0, dot).replace("-", "")));
	}

	/** True when query matches an on reading (if on) or a kun reading (if kun) of k. */
	public static boolean KanjiReadingMatches(Kanji k, String query, boolean on, boolean kun)
	{
		if (on)
			for (String s : k.On)
				if (ReadingIs(query, s))
					return true;
		if (kun)
			for (String s : k.Kun)
				if (KunMatches(query, s))
					return true;
		return false;
	}

	/** Joins a with sep ("" for null or empty). */
	public static String Join(String[] a, String sep)
	{
		return a == null ? "" : String.join(sep, a);
	}

	/** Ideograph: CJK ext. A, unified, compatibility, or a surrogate (astral). */
	public static boolean IsIdeograph(char c)
	{
		return (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF) || Character.isSurrogate(c);
	}

	/** Latin letter A–Z, a–z. */
	public static boolean IsLatin(char c)
	{
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	/** True when s holds an ideograph. */
	public static boolean HasIdeograph(String s)
	{
		if (s != null)
			for (int i = 0; i < s.length(); i++)
				if (IsIdeograph(s.charAt(i)))
					return true;
		return false;
	}

	/** SearchResults.Flags class of a text: 2 unknown kanji, 3 invalid characters, 4 Latin, else 0. */
	public static int Classify(String s)
	{
		if (s == null)
			return 0;
		for (int i = 0; i < s.length(); i++)
			if (IsIdeograph(s.charAt(i)) && KanjiByChar(s.charAt(i)) == null)
				return 2;
		boolean latin = false;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (IsLatin(c))
				latin = true;
			else if (!Kana.IsKana(c) && !IsIdeograph(c) && c != ' ' && c != '.')
				return 3;
		}
		return latin ? 4 : 0;
	}

	/** Nomers of the data kanji in s, in text order without repeats; null if there is none. */
	public static int[] KanjiIn(String s)
	{
		if (s == null)
			return null;
		int[] a = new int[s.length()];
		int n = 0;
		for (int i = 0; i < s.length(); i++)
		{
			Kanji k = KanjiByChar(s.charAt(i));
			if (k == null)
				continue;
			boolean dup = false;
			for (int j = 0; j < n; j++)
				dup |= a[j] == k.Nomer;
			if (!dup)
				a[n++] = k.Nomer;
		}
		return n == 0 ? null : Arrays.copyOf(a, n);
	}

	/** True when s is non-empty and every character is a data kanji. */
	public static boolean AllDataKanji(String s)
	{
		if (s == null || s.isEmpty())
			return false;
		for (int i = 0; i < s.length(); i++)
			if (KanjiByChar(s.charAt(i)) == null)
				return false;
		return true;
	}

	/**
	 * Word ids (file order) matching text rb and meaning (both optional, at least one needed):
	 * with an ideograph in rb the written form must contain rb, else the reading must equal rb;
	 * the meaning must contain the meaning text.
	 */
	public static int[] MatchWords(String rb, String meaning)
	{
		boolean hasRb = rb != null && !rb.isEmpty(), hasM = meaning != null && !meaning.isEmpty();
		if (!hasRb && !hasM)
			return new int[0];
		boolean written = HasIdeograph(rb);
		ArrayList<Integer> l = new ArrayList<>();
		for (Word w : s_Words)
			if ((!hasRb || (written ? FoldKana(w.Written).contains(FoldKana(rb)) : ReadingIs(rb, w.Reading))) && MeaningHas(w.Meaning, meaning))
				l.add(w.T);
		return Util.Unbox(l);
	}

	/** HTML escape of & < > " (null gives ""). */
	public static String Esc(String s)
	{
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Complete self-contained HTML document around body (utf-8 meta, viewport). */
	public static String Page(String body)
	{
		return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"/></head><body>\n" + body + "</body></html>";
	}

	/** HTML escape of a user note, newlines as <br/>. */
	public static String EscNote(String s)
	{
		return Esc(s).replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
	}

	/** Menu column of a radical: min(strokes, 10) - 1 (at least 0); -1 for a radical not in the menu. */
	public static int MenuColumn(Radical r)
	{
		return r.NoMenu ? -1 : Math.max(0, Math.min(r.Strokes, 10) - 1);
	}

	/** Menu posID (column << 8 | row) of a RID, or -1 when it is not in the menu. */
	public static int PosID(int rid)
	{
		Radical r = RadicalById(rid);
		if (r == null || r.NoMenu)
			return -1;
		int col = MenuColumn(r), row = 0;
		for (Radical x : s_Radicals)
			if (x.Rid < rid && MenuColumn(x) == col)
				row++;
		return (col << 8) | row;
	}

	/** RID at a posID, or 0 when the cell is empty. */
	public static int RidAt(int posID)
	{
		if (posID < 0)
			return 0;
		int col = (posID >> 8) & 0xFF, row = posID & 0xFF, n = 0;
		for (Radical x : s_Radicals)
			if (MenuColumn(x) == col && n++ == row)
				return x.Rid;
		return 0;
	}

	/** DB.GetRadicalGlyphEx packing: the nomer when the glyph is a data kanji, else ((cp - 0xC0C0) & 0xFFFF) << 16. */
	public static int GlyphEx(Radical r)
	{
		Kanji k = KanjiByChar(r.Glyph);
		return k != null ? k.Nomer : ((r.Glyph - 0xC0C0) & 0xFFFF) << 16;
	}

	/** Sets a field (any access) of o by name; for Java objects whose classes are not public here. */
	public static void Set(Object o, String field, Object value)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(o, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
