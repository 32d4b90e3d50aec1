/*
 * Robolectric tests of the Results tab's entry page, run against the stub server m_Srv from
 * Run.WithServer. Most tests search, then act through Run.Menu or by handing a URL straight to the
 * WebView client's shouldOverrideUrlLoading. They check the HTML from Run.EntryPage, or the last
 * javascript: URL found by LastJS. Speech, stroke-order and network tests count recorded requests
 * or posts on m_Srv. Run.WaitFor is used where the work ends on another thread.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import ru.welverix.util.MovieView;
import serverstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Results tab and the entry page (jobs 17-26): entries, links, history, speech, decomposition, strokes, info, notes. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest extends Run.WithServer
{
	private Main m;

	@Before
	public void SetUp() throws Exception
	{
		// The stroke-order cache goes to the phone's private directory (no external storage here).
		Run.Prefs().edit().putBoolean("CachePhone", true)
			.putString("TTSURL", m_Srv.URL() + "cognitiveservices/v1").commit();
		// The prefs written above, including TTSURL on the stub server, are committed before
		// StartMain so the new Main reads them; remote speech then goes to m_Srv and is recorded.
		m = Run.StartMain(null).get();
	}

	@After
	public void TearDown()
	{
		// Speech is stopped through its static method after every test, passed or failed, since it
		// is not reached through m.
		Speech.Stop();
	}

	private String LastJS()
	{
		// The app drives the page with javascript: URLs passed to loadUrl, so the last loaded URL
		// is the last script call.
		return shadowOf(Run.EntryView(m)).getLastLoadedUrl();
	}

	/** A tap on a link of the entry page. */
	private void Link(String url)
	{
		WebView wv = Run.EntryView(m);
		// Calling the client directly runs the app's URL handling synchronously. Run.Idle then
		// drains what that handling posted.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		Run.Idle();
	}

	// Job 17, 18: several hits are listed as kanji and nickname; a tap opens the native page of that kanji
	@Test
	public void SearchHitOpensEntry() throws Exception
	{
		Run.Search(m, "日本");
		ListView list = (ListView)m.getTabHost().getCurrentView().findViewById(R.id.TheList);
		// "日本" gives two hits, one row per kanji, each with the kanji and its nickname on separate
		// lines.
		assertEquals(2, list.getAdapter().getCount());
		String rows = Run.ScreenText(list);
		assertTrue(rows, rows.contains("日\nday, sun\n") && rows.contains("本\nbook, origin\n"));

		// Position 1 is 本. The click loads its page with loadDataWithBaseURL rather than a URL.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		Run.Idle();
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(Run.EntryView(m)).getLastLoadDataWithBaseURL();
		// The asset base URL lets the relative src and href of the script and style resolve to
		// files under web/ in the assets.
		assertEquals("file:///android_asset/web/", d.baseUrl);
		assertTrue(d.data, d.data.contains("<div id=\"kanji\">本</div><div>book, origin</div>"));
		assertTrue(d.data, d.data.contains("<a href=\"tts://kun/0\">もと</a>"));
		// The page uses the script and style of the assets
		assertTrue(d.data.contains("src=\"welverix.js\"") && d.data.contains("href=\"welverix.css\""));
		assertNotNull(m.getAssets().open("web/welverix.js"));
	}

	// Job 17: the first visit to an empty Results tab shows a random kanji with a toast
	@Test
	public void RandomEntryOnFirstVisit() throws Exception
	{
		// Tab 1 is Results. Going there with nothing searched makes the app pick an entry and show
		// the toast.
		m.getTabHost().setCurrentTab(1);
		Run.Idle();
		assertEquals(m.getString(R.string.ISC_RANDOMENTRY), ShadowToast.getTextOfLatestToast());
		assertTrue(Run.EntryPage(m), Run.EntryPage(m).contains("<div id=\"kanji\">"));
	}

	// Job 18: a k: link opens the linked entry; Back and Forward walk the history; the word pop-up closes on Back
	@Test
	public void LinkAndHistory() throws Exception
	{
		Run.Search(m, "明");
		assertTrue(Run.EntryPage(m).contains("<a href=\"k://1\">日</a>"));
		Link("k://1");
		assertTrue(Run.EntryPage(m).contains("<div id=\"kanji\">日</div>"));
		Run.Menu(m, R.id.Back);
		assertTrue(Run.EntryPage(m).contains("<div id=\"kanji\">明</div>"));
		Run.Menu(m, R.id.Forward);
		assertTrue(Run.EntryPage(m).contains("<div id=\"kanji\">日</div>"));

		// The page fills the pop-up from FetchTango; Back closes it and stays on the entry
		Object js = shadowOf(Run.EntryView(m)).getJavascriptInterface("welverix");
		assertTrue(((JSHelper)js).FetchTango(6).contains("1 word found."));
		// With the pop-up open, Back runs tpaway in the page instead of leaving, so the tab stays
		// 1.
		Run.Back(m);
		assertEquals("javascript:tpaway()", LastJS());
		assertEquals(1, m.getTabHost().getCurrentTab());
	}

	// Job 18, 24: a word hit opens the word page; kanji-only items are disabled; Copy takes the word
	@Test
	public void WordEntry() throws Exception
	{
		Run.Search(m, "にほんじん");
		assertTrue(Run.EntryPage(m), Run.EntryPage(m).contains("1 word found."));
		// A RoboMenu is filled by onCreateOptionsMenu, then RefreshMenu(true) sets the item states
		// for the word page on screen.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		m.RefreshMenu(true);
		// Decompose and Notes act on a single kanji, so they are off on a word page; Copy stays
		// on.
		assertFalse(menu.findItem(R.id.Decompose).isEnabled());
		assertFalse(menu.findItem(R.id.Notes).isEnabled());
		assertTrue(menu.findItem(R.id.Copy).isEnabled());
		Run.Menu(m, R.id.Copy);
		assertEquals("日本人", ((ClipboardManager)m.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	// Job 19, local engine: a tts: link speaks what the native side renders for it, and highlights it
	@Test
	public void SpeakLocal() throws Exception
	{
		Run.Search(m, "明");
		// The k=1 parameter changes what is spoken. The spoken text has the kanji, 明るい, where
		// SpeakRemote's plain link gives kana, and the element kunttsa0 gets class hl.
		Link("tts://kun/0?k=1");
		assertEquals("javascript:ttshl('kunttsa0','hl');", LastJS());
		// The shadow engine's init is completed by hand with Japanese marked available, so the app
		// takes the local voice.
		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Run.Idle();
		assertEquals("明るい", shadowOf(tts).getLastSpokenText());
	}

	// Job 19, remote engine: without a Japanese voice the text goes to the speech server with a token, and its audio plays
	@Test
	public void SpeakRemote() throws Exception
	{
		AtomicInteger bytes = new AtomicInteger();
		// Counts every byte written to any AudioTrack. The listener is registered statically, so
		// finally removes it.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (t, b, f) -> bytes.addAndGet(b.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try
		{
			Run.Search(m, "明");
			Link("tts://kun/0");
			// Japanese is not marked available here, unlike in SpeakLocal, so a successful init
			// still leads to the remote path.
			shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			Run.WaitFor(() -> bytes.get() >= 4 * StubServer.TTS_SAMPLES_PER_CHAR * 2);
			// Four kana times TTS_SAMPLES_PER_CHAR samples, at two bytes a sample, means the whole
			// reply was played and nothing more.
			assertEquals(4 * StubServer.TTS_SAMPLES_PER_CHAR * 2, bytes.get()); // あかるい
			// Exactly one token request precedes the speech post, whose SSML holds the kana.
			assertEquals(1, m_Srv.Requests().stream().filter(r -> r.Script.equals("azttstoken.php")).count());
			String ssml = m_Srv.Posts("cognitiveservices/v1").get(0).Text();
			assertTrue(ssml, ssml.contains("<voice name=\"ja-JP-NanamiNeural\">あかるい</voice>"));
		}
		finally
		{
			ShadowAudioTrack.removeAudioDataListener(l);
		}
	}

	// Job 19, remote engine: a token that reaches the app in two parts is read whole, and the speech plays
	@Test
	public void SpeakRemoteTokenInParts() throws Exception
	{
		byte[] token = java.nio.file.Files.readAllBytes(new File(m_Srv.DataDir(), "azttstoken.txt").toPath());
		// A second loopback server declares the full length of the stub's token. It sends 4 bytes,
		// pauses 300 ms, then sends the rest, so a reader that stopped after its first read would
		// get a cut token.
		HttpServer ts = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ts.createContext("/", ex -> {
			ex.sendResponseHeaders(200, token.length);
			ex.getResponseBody().write(token, 0, 4);
			ex.getResponseBody().flush();
			try { Thread.sleep(300); } catch(InterruptedException e) { }
			ex.getResponseBody().write(token, 4, token.length - 4);
			ex.close();
		});
		ts.start();
		try
		{
			// RemoteTTS forces the remote path. ServerURL sends token requests to this server, and
			// Proto.SetPrefs hands it the changed preferences. Speech itself still goes to m_Srv
			// through TTSURL from SetUp.
			Run.Prefs().edit().putBoolean("RemoteTTS", true).putString("ServerURL", "http://127.0.0.1:" + ts.getAddress().getPort() + "/").commit();
			ru.welverix.license.Proto.SetPrefs(Run.Prefs());
			Run.Search(m, "明");
			Link("tts://kun/0");
			// The highlight cleared with an empty class marks the end of speaking. One speech
			// post, and no LONG_PRESS haptic, show it ended in success.
			Run.WaitFor(() -> "javascript:ttshl('kunttsa0','');".equals(LastJS()));
			assertEquals(1, m_Srv.Posts("cognitiveservices/v1").size());
			assertNotEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(Run.EntryView(m)).lastHapticFeedbackPerformed());
		}
		finally
		{
			ts.stop(0);
		}
	}

	// Job 19, remote engine by preference: a failing speech request ends in a haptic signal and clears the highlight
	@Test
	public void SpeakRemoteFails() throws Exception
	{
		// TTSURL points at the path "none" on the stub server, so the speech request fails.
		Run.Prefs().edit().putBoolean("RemoteTTS", true)
			.putString("TTSURL", m_Srv.URL() + "none").commit();
		Run.Search(m, "明");
		Link("tts://kun/0");
		Run.WaitFor(() -> "javascript:ttshl('kunttsa0','');".equals(LastJS()));
		assertEquals("javascript:ttshl('kunttsa0','');", LastJS());
		// A failure shows in two ways: the highlight is cleared as on success, and a LONG_PRESS
		// haptic is performed on the entry WebView.
		assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(Run.EntryView(m)).lastHapticFeedbackPerformed());
		// Exactly one request is made, so the failure is not retried.
		assertEquals(1, m_Srv.Requests().stream().filter(r -> r.Script.equals("none")).count());
	}

	// Job 20: the radicals of a kanji, repeats counted; a radical's own parts and their variants; a kanji's
	// variants; a kanji without decomposition gives IDS_NODECOMP
	@Test
	public void Decompose() throws Exception
	{
		Run.Search(m, "林");
		Run.Menu(m, R.id.Decompose);
		View tab = m.getTabHost().getCurrentView();
		String s = Run.ScreenText(tab);
		// ScreenText joins visible texts with newlines. 木 shows the count x2 because 林 holds it
		// twice.
		assertTrue(s, s.contains("\n木\nx2\ntree\n"));
		tab.findViewById(R.id.ExpandPale).performClick();
		s = Run.ScreenText(tab);
		assertTrue(s, s.contains("\n十\nten\n人\nman\n"));
		// Button "2" in the RLinePanel selects the second variant of the parts, which replaces 人
		// with 八.
		Run.Find(tab.findViewById(R.id.RLinePanel), Button.class, "2").performClick();
		s = Run.ScreenText(tab);
		assertTrue(s, s.contains("\n十\nten\n八\neight\n") && !s.contains("man"));

		Run.Search(m, "本");
		Run.Menu(m, R.id.Decompose);
		tab = m.getTabHost().getCurrentView();
		// 本's first decomposition lacks 一. VariantsPanel button 2 switches to the other one.
		assertFalse(Run.ScreenText(tab).contains("一"));
		Run.Find(tab.findViewById(R.id.VariantsPanel), Button.class, "2").performClick();
		s = Run.ScreenText(tab);
		assertTrue(s, s.contains("\n木\ntree\n") && s.contains("\n一\none\n"));
		ViewGroup panel = (ViewGroup)tab.findViewById(R.id.ThePanel);
		boolean bushu = false; // the other variant's tree marks its classifier 木 too
		// m_Bushu is a private field of the LeftPart views, read by reflection. Any row with it
		// set makes the check pass.
		for(int i = 0; i < panel.getChildCount(); i++)
			bushu |= (Boolean)ReflectionHelpers.getField(panel.getChildAt(i).findViewById(R.id.LeftPart), "m_Bushu");
		assertTrue(bushu);

		Run.Search(m, "乙");
		Run.Menu(m, R.id.Decompose);
		assertEquals(m.getString(R.string.IDS_NODECOMP), Run.AlertText());
	}

	// Job 21: the stroke-order GIF comes from the server, is cached and plays; a kanji's other sources play their
	// own diagrams (Kakijun's file names of each form); without diagrams IDS_NOSOD
	@Test
	public void Strokes() throws Exception
	{
		Run.Search(m, "日");
		Run.Menu(m, R.id.Strokes);
		Dialog d = Run.Shown(SODDlg.class);
		// The test waits for the cached file 0_1.gif to exist before comparing frames.
		File cached = new File(m.getDir("SOD", Context.MODE_PRIVATE), "0_1.gif");
		Run.WaitFor(cached::exists);
		Run.Idle();
		File gif = new File(m_Srv.DataDir(), "sodgif/yosida.com/images/kanji/65E5.gif");
		// One request for the diagram of U+65E5 (日) from the first source.
		assertEquals(1, m_Srv.Requests().stream().filter(r -> r.Script.equals("sodgif/yosida.com/images/kanji/65E5.gif")).count());
		// Run.Frames compares the frames decoded from the served file with those the MovieView was
		// given.
		assertEquals(Run.Frames(gif), Run.Frames((MovieView)d.findViewById(R.id.TheMovie)));
		Source(R.id.WWWJDIC, "nihongo.monash.edu/cgi-bin/dispgif/0002");
		Source(R.id.Kakijun, "kakijun.jp/gif/0123.gif");
		d.dismiss();

		// Again: played from the cache
		Run.Menu(m, R.id.Strokes);
		Run.Idle();
		// There are still three sodgif requests, one per source tried above, so the reopened
		// dialog played from the cache.
		assertEquals(3, m_Srv.Requests().stream().filter(r -> r.Script.startsWith("sodgif/")).count());
		d = Run.Shown(SODDlg.class);
		assertEquals(Run.Frames(gif), Run.Frames((MovieView)d.findViewById(R.id.TheMovie)));
		d.dismiss();

		Run.Search(m, "木");
		Run.Menu(m, R.id.Strokes);
		// 木 has no diagram from the second source, so that source's button is disabled.
		assertFalse(Run.Shown(SODDlg.class).findViewById(R.id.WWWJDIC).isEnabled());
		// Each kanji has its own path at this source: a number for 日 and 木, and a code-point name
		// for 明 (660E).
		Source(R.id.Kakijun, "kakijun.jp/gif/456.gif");
		Run.Shown(SODDlg.class).dismiss();
		Run.Search(m, "明");
		Run.Menu(m, R.id.Strokes);
		Source(R.id.Kakijun, "kakijun.jp/gif/u660e.gif");

		Run.Search(m, "乙");
		Run.Menu(m, R.id.Strokes);
		assertEquals(m.getString(R.string.IDS_NOSOD), Run.AlertText());
	}

	// Job 21: a downloaded diagram too large to decode in memory ends in IDS_OOM, as one from the cache does
	@Test
	public void StrokesOutOfMemory() throws Exception
	{
		String path = "sodgif/yosida.com/images/kanji/65E5.gif";
		byte[] gif = java.nio.file.Files.readAllBytes(new File(m_Srv.DataDir(), path).toPath());
		// A logical screen of 46340 x 46340
		gif[6] = gif[8] = (byte)0x04;
		// Bytes 6-9 of a GIF hold the logical screen width and height, each little-endian, so 0x04
		// at 6 and 8 with 0xB5 at 7 and 9 make 0xB504 each. 46340 squared is 2,147,395,600, below
		// Integer.MAX_VALUE.
		gif[7] = gif[9] = (byte)0xB5;
		// The altered bytes are served at the diagram's usual path, so the app downloads them as
		// it normally would.
		ServeFiles(path, gif);
		Run.Search(m, "日");
		Run.Menu(m, R.id.Strokes);
		// The decoding failure is reported by toast, not by alert.
		Run.WaitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(m.getString(R.string.IDS_OOM), ShadowToast.getTextOfLatestToast());
	}

	/** Picks an enabled source of the stroke-order dialog and waits until it plays the server's diagram of that path. */
	private void Source(int id, String path) throws Exception
	{
		Dialog d = Run.Shown(SODDlg.class);
		assertTrue(d.findViewById(id).isEnabled());
		d.findViewById(id).performClick();
		// The expected count comes from decoding the stub's own file, so the wait ends once the
		// MovieView holds that many frames.
		int frames = Run.Frames(new File(m_Srv.DataDir(), "sodgif/" + path));
		MovieView mv = d.findViewById(R.id.TheMovie);
		Run.WaitFor(() -> Run.Frames(mv) == frames);
		assertEquals(frames, Run.Frames(mv));
		// A request for this exact path shows the diagram was fetched from the server for this
		// source.
		assertTrue(m_Srv.Requests().stream().anyMatch(r -> r.Script.equals("sodgif/" + path)));
	}

	// Job 22: the stroke count past the classifier radical and past a second radical, the codes of the kanji in its
	// encodings, its dictionary codes (S&H takes two numbers); a kanji without them has the button disabled
	@Test
	public void KanjiInfo() throws Exception
	{
		Run.Search(m, "明");
		Run.Menu(m, R.id.KanjiInfo);
		Dialog info = ShadowDialog.getLatestDialog();
		String t = Run.ScreenText(info.getWindow().getDecorView());
		assertTrue(t, t.contains("72 (\"sun, day\")") && t.contains("72.4"));
		info.findViewById(R.id.Codes).performClick();
		Run.Idle();
		String s = Run.ScreenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Expected codes are computed with Java's own Shift_JIS and EUC-JP charsets and formatted
		// by Hex.
		assertTrue(s, s.contains("Shift-JIS:    " + Hex("明".getBytes(Charset.forName("Shift_JIS")))));
		assertTrue(s, s.contains("EUC:    " + Hex("明".getBytes(Charset.forName("EUC-JP")))));
		assertTrue(s, s.contains("Unicode:    660E"));
		// t is the info dialog's text captured before Codes was pressed, and it must also hold the
		// second radical's line.
		assertTrue(t, t.contains("74 (\"moon, month\")") && t.contains("74.4"));
		// 明 has no dictionary codes, so the button is disabled.
		assertFalse(info.findViewById(R.id.DictCodes).isEnabled());

		Run.Search(m, "日");
		Run.Menu(m, R.id.KanjiInfo);
		ShadowDialog.getLatestDialog().findViewById(R.id.DictCodes).performClick();
		Run.Idle();
		s = Run.ScreenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Every code line ends in a newline, so both order and format are checked exactly.
		assertTrue(s, s.contains("Nelson:    2097\nS&H:    4c0.1\nHeisig:    12\n"));

		Run.Search(m, "乙");
		Run.Menu(m, R.id.KanjiInfo);
		t = Run.ScreenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(t, t.contains("5 (\"second\")") && t.contains("5.0"));
	}

	/**
	 * Writes two uppercase hex digits per byte. The & 0xFF keeps a negative byte such as
	 * (byte)0x96 from printing as FFFFFF96.
	 */
	private static String Hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	// Job 25: a note is stored, shown in the page, and an emptied note deletes it
	@Test
	public void Note() throws Exception
	{
		Run.Search(m, "日");
		Run.Menu(m, R.id.Notes);
		Dialog d = ShadowDialog.getLatestDialog();
		// The note holds markup characters so escaping can be checked later.
		Run.Find(d.getWindow().getDecorView(), EditText.class, null).setText("sun <day>");
		Run.Find(d.getWindow().getDecorView(), android.widget.Button.class, m.getString(android.R.string.ok)).performClick();
		// Kanji number 1 is 日. The note is stored at once, and the page is patched with
		// ReplaceNote instead of being reloaded.
		assertEquals("sun <day>", m.UserDB().GetComment(1));
		assertTrue(LastJS(), LastJS().startsWith("javascript:ReplaceNote("));
		Link("k://7");
		Run.Menu(m, R.id.Back);
		assertTrue(Run.EntryPage(m).contains("sun &lt;day&gt;"));

		Link("knote://edit");
		d = ShadowDialog.getLatestDialog();
		Run.Find(d.getWindow().getDecorView(), EditText.class, null).setText("");
		Run.Find(d.getWindow().getDecorView(), android.widget.Button.class, m.getString(android.R.string.ok)).performClick();
		assertNull(m.UserDB().GetComment(1));
		assertEquals("javascript:DeleteNote();", LastJS());
	}

	// Job 23, 24: add to group reaches the Groups tab; Copy puts the kanji on the clipboard
	@Test
	public void AddToGroupAndCopy() throws Exception
	{
		Run.Search(m, "明");
		Run.Menu(m, R.id.AddToGroup);
		// AddToGroup's first visible step is the GetKanjiCharBounds script call. The kanji is then
		// in the group on tab 3.
		assertEquals("javascript:GetKanjiCharBounds();", LastJS());
		Run.Menu(m, R.id.Copy);
		assertEquals("明", ((ClipboardManager)m.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		m.ActivateTab(3);
		Run.Idle();
		String s = Run.ScreenText(m.getTabHost().getCurrentView());
		assertTrue(s, s.contains("明"));
	}

	// Job 23: a long press on a results row adds that row's kanji or word to the current group
	@Test
	public void LongPressAddsRow() throws Exception
	{
		// "bright" matches the kanji 明 and the word 明るい, in that order.
		Run.Search(m, "bright");
		ListView list = (ListView)m.getTabHost().getCurrentView().findViewById(R.id.TheList);
		assertEquals(2, list.getCount());
		// The listener is called directly with a null view, so it has to work from the position
		// and id alone.
		for (int i = 0; i < 2; i++)
			list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getItemIdAtPosition(i));
		m.ActivateTab(3);
		Run.Idle();
		java.util.List<String> rows = GroupsTest.Rows(m);
		assertTrue(rows.toString(), rows.size() == 2 && rows.get(0).startsWith("明 ") && rows.get(1).startsWith("明るい "));
	}
}
