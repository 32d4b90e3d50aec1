/*
 * Builds hiragana and katakana tables at class load from one compact kana string and head/tail
 * combining rules, aligned index by index with the romaji table. GetLikelies uses them for the
 * drill to pick kana that may be confused with a given one: those sharing a base kana once voicing
 * marks are stripped, or sharing a hand-made shape group. IsKana and KanaToReading answer
 * questions about single characters, folding katakana onto hiragana by a fixed code-point offset.
 */
package ru.welverix;

import java.text.Normalizer;
import java.util.TreeMap;

/**
 * Kana tables for the kana drill and the pad. Hiragana, Katakana and Reading are parallel:
 * 0..68 the basic kana (46 plain, 23 voiced without ぢ and づ), 69..101 the compound kana.
 */
public class Kana
{
	/**
	 * Count of basic kana and also the first compound index in all three parallel arrays.
	 */
	private static final int BASIC = 69;
	private static final String BASIC_HIRA =
		"あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをん" +
		"がぎぐげござじずぜぞだでどばびぶべぼぱぴぷぺぽ";
	/**
	 * Each of the 11 heads combines with each of the 3 small tails, giving the 33 compounds at
	 * 69..101 in head-major order.
	 */
	private static final String COMPOUND_HEADS = "きしちにひみりぎじびぴ";
	private static final String COMPOUND_TAILS = "ゃゅょ";

	public static final String[] Reading = {
		"a", "i", "u", "e", "o", "ka", "ki", "ku", "ke", "ko", "sa", "shi", "su", "se", "so",
		"ta", "chi", "tsu", "te", "to", "na", "ni", "nu", "ne", "no", "ha", "hi", "fu", "he", "ho",
		"ma", "mi", "mu", "me", "mo", "ya", "yu", "yo", "ra", "ri", "ru", "re", "ro", "wa", "wo", "n",
		"ga", "gi", "gu", "ge", "go", "za", "ji", "zu", "ze", "zo", "da", "de", "do",
		"ba", "bi", "bu", "be", "bo", "pa", "pi", "pu", "pe", "po",
		"kya", "kyu", "kyo", "sha", "shu", "sho", "cha", "chu", "cho", "nya", "nyu", "nyo",
		"hya", "hyu", "hyo", "mya", "myu", "myo", "rya", "ryu", "ryo", "gya", "gyu", "gyo",
		"ja", "ju", "jo", "bya", "byu", "byo", "pya", "pyu", "pyo" };

	public static final String[] Hiragana = new String[Reading.length];
	public static final String[] Katakana = new String[Reading.length];

	/**
	 * Compound index i takes head (i-69)/3 and tail (i-69)%3, e.g. 75 gives head 2 (ち) and tail 0
	 * (ゃ), so "ちゃ", matching Reading[75] "cha".
	 */
	static
	{
		for (int i = 0; i < BASIC; i++)
			Hiragana[i] = BASIC_HIRA.substring(i, i + 1);
		for (int i = BASIC; i < Reading.length; i++)
			Hiragana[i] = "" + COMPOUND_HEADS.charAt((i - BASIC) / 3) + COMPOUND_TAILS.charAt((i - BASIC) % 3);
		for (int i = 0; i < Reading.length; i++)
			Katakana[i] = ToKatakana(Hiragana[i]);
	}

	// Basic kana that look alike, by shape.
	private static final String[] s_HiraLike = { "あおめぬ", "いりこ", "うらつ", "さちき", "るろそ", "ねれわ",
		"はほまけ", "くへ", "たな", "ゆよ" };
	private static final String[] s_KataLike = { "シツ", "ソンノ", "クケタ", "ウワフラ", "スヌヤ", "チテ", "アマ",
		"コユロ", "ハヘ", "メナ", "セサ", "ルレ", "オホ" };
	/**
	 * Weight each confusable kana adds to the map and to total.n.
	 */
	private static final int LIKELY_WEIGHT = 4;

	/**
	 * Mutable holder so GetLikelies can hand back the total alongside the map.
	 */
	public static class RefInt
	{
		public int n;
	}

	/**
	 * Kana easily confused with kana #index, with their weights (the other kana weigh 1), or null
	 * when there are none; total.n gets the sum of the weights. A basic kana lists only basic kana.
	 */
	public static TreeMap<String, Integer> GetLikelies(int index, boolean katakana, RefInt total)
	{
		String[] set = katakana ? Katakana : Hiragana;
		String[] like = katakana ? s_KataLike : s_HiraLike;
		String me = set[index];
		// A basic kana is compared only with indices below 69; a compound is compared with all
		// 102, so "きゃ" can match "き" and "ぎゅ".
		int end = index < BASIC ? BASIC : set.length;
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();
		// Reset first, so total.n is 0 when null comes back.
		total.n = 0;

		for (int i = 0; i < end; i++)
			if (i != index && Likely(me, set[i], like))
			{
				map.put(set[i], LIKELY_WEIGHT);
				total.n += LIKELY_WEIGHT;
			}

		return map.isEmpty() ? null : map;
	}

	// Same base kana (か/が, きゃ/き/ぎゅ) or, for two basic kana, the same shape group
	private static boolean Likely(String a, String b, String[] like)
	{
		// Only first characters are compared, so a compound is judged by its head.
		if (Base(a.charAt(0)) == Base(b.charAt(0)))
			return true;
		// Shape groups apply only when both are single kana; a compound's head is never looked up
		// in them.
		if (a.length() == 1 && b.length() == 1)
			for (String g : like)
				if (g.indexOf(a.charAt(0)) >= 0 && g.indexOf(b.charAt(0)) >= 0)
					return true;
		return false;
	}

	// The kana without its voicing mark
	private static char Base(char c)
	{
		// NFD splits a voiced kana into its plain kana plus a combining mark, e.g. ぱ into は and
		// U+309A; charAt(0) keeps the plain kana, and unvoiced kana come back unchanged.
		return Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
	}

	/**
	 * Hiragana and katakana blocks lie 0x60 apart in Unicode (ぁ U+3041, ァ U+30A1), so each char is
	 * shifted, small kana included.
	 */
	private static String ToKatakana(String s)
	{
		char[] a = s.toCharArray();
		for (int i = 0; i < a.length; i++)
			a[i] += 0x60;
		return new String(a);
	}

	public static boolean IsKana(char c)
	{
		// The voicing-mark characters U+3099..309C and the katakana middle dot U+30FB fall outside
		// these ranges.
		return (c >= 0x3041 && c <= 0x3096) || (c >= 0x30A1 && c <= 0x30FA) || c == 0x30FC;
	}

	/**
	 * Romaji of one kana; a character with no reading comes back as itself (never null).
	 */
	public static String KanaToReading(char c)
	{
		// Katakana are shifted down to hiragana so one table serves both, e.g. ヴ U+30F4 becomes ゔ;
		// ヷ..ヺ are not shifted and come back as themselves.
		if (c >= 0x30A1 && c <= 0x30F6)
			c -= 0x60;

		int i = BASIC_HIRA.indexOf(c);
		if (i >= 0)
			return Reading[i];

		// Small kana, ぢ and づ (absent from BASIC_HIRA) and rarer kana, each with its reading at
		// the same index of the array below, e.g. っ at 8 gives "tsu".
		i = "ぁぃぅぇぉゃゅょっゎぢづゔゕゖ".indexOf(c);
		if (i >= 0)
			return new String[] { "a", "i", "u", "e", "o", "ya", "yu", "yo", "tsu", "wa", "ji", "zu", "vu", "ka", "ke" }[i];

		// The long-vowel mark.
		if (c == 0x30FC)
			return "-";

		return String.valueOf(c);
	}
}
