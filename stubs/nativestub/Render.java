// Shared HTML and speech text of the stand-in for the missing native library "welverix": kanji page,
// word page, word list and word fragment, built from nativestub.Data.
package nativestub;

final class Render
{
	// The page script and style are the assets web/welverix.js and web/welverix.css (base URL file:///android_asset/web/).
	private static final String HEAD = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"/>"
		+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"welverix.css\"/><script src=\"welverix.js\"></script></head><body>";

	private Render() {}

	/** Complete document around body. */
	static String Doc(String body) { return HEAD + body + "</body></html>"; }

	/** Complete document around body, whose body element has class cls. */
	static String Doc(String body, String cls) { return Doc(body).replace("<body>", "<body class=\"" + cls + "\">"); }

	/** Minimal page saying text. */
	static String NoData(String text) { return Doc("<div>" + Data.Esc(text) + "</div>"); }

	/** Written form, each data kanji a k:// link when clickable. */
	static String Written(String written, boolean clickable)
	{
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < written.length(); ++i)
		{
			final Data.Kanji k = clickable ? Data.KanjiByChar(written.charAt(i)) : null;
			final String c = Data.Esc(written.substring(i, i + 1));
			sb.append(k != null ? "<a href=\"k://" + k.Nomer + "\">" + c + "</a>" : c);
		}
		return sb.toString();
	}

	/** Speech span id="<head>ttsa<i>", with a tts:// link (query k=1 when kanji) while tts links are on. */
	static String Tts(String head, int i, String inner, boolean kanji)
	{
		final String a = Data.s_TTS ? "<a href=\"tts://" + head + "/" + i + (kanji ? "?k=1" : "") + "\">" + inner + "</a>" : inner;
		return "<span id=\"" + head + "ttsa" + i + "\">" + a + "</span>";
	}

	/** Concise replacement for word content: the count and the licence link. */
	static String Buy(int n) { return "<div>" + n + (n == 1 ? " word" : " words") + " found. <a href=\"l://buy\">Full version</a></div>"; }

	/** Kanji page (Entry.FetchRender, EntryLightDlg.RenderEntry). */
	static String KanjiPage(Data.Kanji k, String note)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("<div id=\"kanji\">").append(k.Ch).append("</div><div>").append(Data.Esc(k.Meaning)).append("</div>");
		sb.append("<div>On: ").append(Data.Esc(Data.Join(k.On, ", "))).append("</div><div>Kun: ");
		for (int i = 0; i < k.Kun.length; ++i)
		{
			sb.append(i > 0 ? ", " : "").append(Tts("kun", i, Data.Esc(k.Kun[i]), false));
			if (Data.s_TTS && k.Kun[i].indexOf('.') >= 0) { sb.append(" (<a href=\"tts://kun/").append(i).append("?k=1\">").append(Data.Esc(Data.KunWritten(k, k.Kun[i]))).append("</a>)"); }
		}
		sb.append("</div><div>").append(k.Strokes).append(" strokes; radicals:");
		for (int rid : Rads(k))
		{
			final Data.Radical r = Data.RadicalById(rid);
			if (r != null) { sb.append(' ').append(Written(String.valueOf(r.Glyph), true)); }
		}
		sb.append("</div><div id=\"note\"><a href=\"knote://edit\"><span id=\"notetext\">")
			.append(note != null ? Data.EscNote(note) : "(add a note)").append("</span></a></div>");
		sb.append("<div><a href=\"thekan://").append(k.Nomer).append("\">Words with ").append(k.Ch).append("</a></div>");
		final int[] ws = WordsWith(k);
		if (Data.s_Concise) { sb.append(Buy(ws.length)); }
		else
		{
			for (int t : ws)
			{
				final Data.Word w = Data.WordById(t);
				sb.append("<div>").append(Written(w.Written, true)).append(' ').append(Tts("ktango", t, Data.Esc(w.Reading), false))
					.append(" <span onclick=\"tp(").append(t).append(")\">").append(Data.Esc(w.Meaning)).append("</span></div>");
			}
		}
		return Doc(sb.toString());
	}

	/** The kanji's RIDs without repeats, in file order. */
	static int[] Rads(Data.Kanji k)
	{
		final int[] a = new int[k.Rids.length];
		int n = 0;
		for (int rid : k.Rids)
		{
			boolean dup = false;
			for (int j = 0; j < n; ++j) { dup |= a[j] == rid; }
			if (!dup) { a[n++] = rid; }
		}
		return java.util.Arrays.copyOf(a, n);
	}

	/** Ids of the words whose written form holds the kanji, in file order. */
	static int[] WordsWith(Data.Kanji k)
	{
		final java.util.ArrayList<Integer> l = new java.util.ArrayList<Integer>();
		for (Data.Word w : Data.s_Words) { if (w.Written.indexOf(k.Ch) >= 0) { l.add(w.T); } }
		return ru.welverix.util.Util.Unbox(l);
	}

	/** Word page (Entry.RenderCompound, EntryLightDlg.RenderTango); minimal page for null. */
	static String WordPage(Data.Word w)
	{
		if (w == null) { return NoData("No such word."); }
		if (Data.s_Concise) { return Doc(Buy(1)); }
		return Doc("<div id=\"tjtext\">" + Written(w.Written, true) + "</div><div>"
			+ Tts("tango", w.T, Data.Esc(w.Reading), false) + "</div><div>" + Data.Esc(w.Meaning) + "</div>");
	}

	/** Word list page (Compounds tab): set index I per word, with tts://tango/I and tadd://I. */
	static String WordList(int[] ids, boolean clickable)
	{
		if (Data.s_Concise) { return Doc(Buy(ids.length), "comp"); }
		if (ids.length == 0) { return NoData("No words."); }
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.length; ++i)
		{
			final Data.Word w = Data.WordById(ids[i]);
			sb.append("<div onclick=\"welverix.OnSel(").append(i).append(")\"><span id=\"tj").append(i).append("\">").append(Written(w.Written, clickable))
				.append("</span> ").append(Tts("tango", i, Data.Esc(w.Reading), false)).append(' ').append(Data.Esc(w.Meaning))
				.append(" <a href=\"tadd://").append(i).append("\">[+]</a></div>");
		}
		return Doc(sb.toString(), "comp");
	}

	/** Word pop-up fragment (Compounds.LoadOne); null for an unknown word. */
	static String Fragment(Data.Word w)
	{
		if (w == null) { return null; }
		if (Data.s_Concise) { return Buy(1); }
		return "<div>" + Data.Esc(w.Written) + " " + Data.Esc(w.Reading) + " " + Data.Esc(w.Meaning) + "</div>";
	}

	/** Kun reading i of kanji nomer for speech: kana (mode 0) or kanji plus okurigana (else); null if unknown. */
	static String KunTTS(int nomer, int i, int mode)
	{
		final Data.Kanji k = Data.KanjiByNomer(nomer);
		if (k == null || i < 0 || i >= k.Kun.length) { return null; }
		return mode == 0 ? Data.KunPlain(k.Kun[i]) : Data.KunWritten(k, k.Kun[i]);
	}

	/** Word speech text: reading (mode 0) or written form (else); null for null. */
	static String WordTTS(Data.Word w, int mode)
	{
		return w == null ? null : mode == 0 ? w.Reading : w.Written;
	}
}
