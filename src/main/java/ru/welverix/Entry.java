/*
 * Shows one kanji or compound entry as HTML in a WebView, keeps a back and forward history of
 * displayed codes, and handles the entry menu. A code with the RESF_TANGO bit set is a compound,
 * any other a kanji; native methods build the HTML, and the page reports back through custom URL
 * schemes in EntryClient and through a JavaScript helper. Adding to a group is a round trip:
 * AddToGroup() stores the item and asks the page for bounds, the helper posts them to
 * AddToGroup(int[]), and a two-phase animation follows.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.welverix.util.AniUtil;
import ru.welverix.util.BiparabolicAnimation;
import ru.welverix.util.BogusIDException;
import ru.welverix.util.HistoryBase;
import ru.welverix.util.SlideToTabAnimation;
import ru.welverix.util.TwoPhaseAnimationHost;
import ru.welverix.util.Util;

public class Entry extends ContextWrapper implements TwoPhaseAnimationHost {

	/**
	 * RESF_TANGO is the sign bit, so compound codes are negative; the initial -1 also has it set,
	 * so RefreshMenu disables the kanji-only items before anything is shown.
	 */
	private static final int RESF_TANGO = 0x80000000, RESF_ISOFFSET = 0x40000000,
		RESF_INTEMP = 0x04000000;
	private WebView m_TheEntry;
	/**
	 * m_HistCode stays -1 until something is shown; m_RenderNo counts renders so speech callbacks
	 * can tell whether their page is still current.
	 */
	private int m_HistCode = -1, m_TangoIndex = -1, m_RenderNo = 0;
	private String m_Notes = null;

	private boolean m_Ani = false;
	private TextView m_KanjiAni1 = null, m_KanjiAni2 = null;
	private AbsoluteLayout m_EntryFrame = null;
	private EntryJSHelper m_JSHelper = null;

	private static native String RenderCompound(int compoundIndex);
	private static native String CompoundJText(int compoundIndex);
	private static native String FetchRender(int histCode, String comment);
	private static native String RenderKunForTTS(int histCode, int iKun,
			int iRadical);
	private static native String RenderCompoundForTTS(int iKomp, int iRad);
	private static native String RenderCompoundEntryForTTS(int iKomp,
			int iRad);

	protected Main Main() {
		return (Main) getBaseContext();
	}

	public Entry(Main main) {
		super (main);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

		m_EntryFrame = new AbsoluteLayout(main);
		m_EntryFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		AbsoluteLayout.LayoutParams absLp = new AbsoluteLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0);
		// May return null, and every later use of m_TheEntry checks for that, so nothing is
		// rendered and group adds are skipped.
		m_TheEntry = Util.TryCreateWebView(main, absLp, m_EntryFrame);
		if (m_TheEntry != null) {
			m_TheEntry.setTag("Entry");
			m_TheEntry.setWebViewClient(new EntryClient());
			m_TheEntry.setLayoutParams(absLp);
			m_TheEntry.getSettings().setJavaScriptEnabled(true);
			m_TheEntry.addJavascriptInterface(m_JSHelper = new EntryJSHelper(), "welverix");
			m_TheEntry.getSettings().setBuiltInZoomControls(prefs.getBoolean("ZoomControls", true));

			m_EntryFrame.addView(m_TheEntry);
		}

		OnPrefsUpdate(prefs);
	}

	private void Feature(Feat feature) {
		Main().Feature(feature);
	}

	/*
	 * Called back from JavaScript with the on-page bounds of the current
	 * kanji or compound; animates a copy of it flying to the group tab.
	 */
	public void AddToGroup(int[] bounds) {
		Feature(Feat.GROUPADDK);
		// Only one flight runs at a time: m_Ani is cleared in OnSecondAnimationEnd, and calls
		// arriving meanwhile are dropped after the feature is recorded.
		if (!m_Ani) {
			m_Ani = true;
			if (m_KanjiAni1 == null) {
				Util.SetJFont(m_KanjiAni1 = (TextView)Main().findViewById(R.id.kanjiani1));

				/*
				 * Move m_KanjiAni1 into the entry frame so that it is
				 * positioned over the entry during the animation
				 */
				((ViewGroup)m_KanjiAni1.getParent()).removeView(m_KanjiAni1);
				m_EntryFrame.addView(m_KanjiAni1);
			}
			if (m_KanjiAni2 == null)
				Util.SetJFont(m_KanjiAni2 = (TextView)Main().findViewById(R.id.kanjiani2));

			String text;
			boolean isKanji = (m_HistCode & RESF_TANGO) == 0;
			if (isKanji)
				text = DB.StringByNomer(m_HistCode);
			else
				text = CompoundJText(m_TangoIndex);
			m_KanjiAni1.setText(text);
			m_KanjiAni2.setText(text);

			int textSize = isKanji ? 60 : 11;
			m_KanjiAni1.setTextSize(textSize);
			m_KanjiAni2.setTextSize(textSize);

			AbsoluteLayout.LayoutParams params = AniUtil.RepositionToHTML(
					m_KanjiAni1, bounds);
			int x = params.x, y = params.y, w = params.width, h = params.height;
			boolean fLand = Util.IsLandscape(this);

			AbsoluteLayout frame = m_EntryFrame;
			// mid is a quarter of the frame's width in landscape or height in portrait, minus half
			// the view's size; a portrait frame 800 tall with h of 60 gives 800 / 4 - 30 = 170.
			int mid = fLand ? frame.getWidth() / 4 - w / 2
					: frame.getHeight() / 4 - h / 2, offs = 0;
			View entryFrame = Main().findViewById(
					R.id.EntryFrame);
			if (entryFrame != null)
				offs = Util.GetOffset(entryFrame);

			View groupButton = Main().GetTabButton(3);
			// shift is the distance along the tab strip's axis from the centre of the text to the
			// centre of tab button 3; in portrait the frame offset offs is subtracted from the
			// button's offset.
			int shift = Util.GetOffset(groupButton) - (fLand ? 0 : offs)
					+ (fLand ? groupButton.getHeight()
							: groupButton.getWidth()) / 2
					- (fLand ? y + h / 2 : x + w / 2);
			AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams) m_KanjiAni2
					.getLayoutParams();
			int tabSize = Main().TabOffset();
			// Along the strip the target is the start moved by shift, across it the TabOffset()
			// value, and offs is added to x in either orientation.
			params2.x = offs + (fLand ? tabSize : x + shift);
			params2.y = fLand ? y + shift : tabSize;

			/*
			 * params are constructed for the target position
			 */
			params2.width = w;
			params2.height = h;
			m_KanjiAni2.setLayoutParams(params2);
			// When this first phase on m_KanjiAni1 finishes, OnFirstAnimationEnd slides
			// m_KanjiAni2 into the tab button, and OnSecondAnimationEnd then releases m_Ani.
			BiparabolicAnimation.Animate(m_KanjiAni1, 500, shift, mid, this);
		}
	}

	public void OnFirstAnimationEnd() {
		SlideToTabAnimation.Animate(m_KanjiAni2, Main().GetTabButton(
				3),
				250, this);
	}

	public void OnSecondAnimationEnd() {
		m_Ani = false;
	}

	public View GetView() {
		return m_EntryFrame;
	}

	void EntryDisplayInternal(int histCode) {
		String text;
		// Incremented before rendering, even when a kanji render then fails, so a pending speech
		// callback for the previous page skips its unhighlight.
		++m_RenderNo;

		if ((histCode & RESF_TANGO) != 0) {
			// Clearing the flag gives the value passed to ResolveTOffset, e.g. 0x80000005 gives 5;
			// the resolved index is kept for copying, hashing and speech.
			int tangoIndex = ResolveTOffset(histCode & ~RESF_TANGO);
			text = RenderCompound(tangoIndex);
			m_TangoIndex = tangoIndex;
		} else {
			String notes = Main().UserDB().GetComment(histCode);
			try {
				text = FetchRender(histCode, notes);
			} catch (IllegalArgumentException ex) {
				// The throw comes before m_HistCode and m_Notes are set, so they keep the previous
				// entry's values.
				throw new BogusIDException(histCode, BogusIDException.Kind.Kanji, ex);
			}
			m_Notes = notes;
		}

		m_HistCode = histCode;
		// The asset base URL lets relative references in the generated HTML resolve under the
		// app's web assets.
		if (m_TheEntry != null)
			m_TheEntry.loadDataWithBaseURL("file:///android_asset/web/", text, "text/html", "UTF-8", null);
	}

	public void EntryDisplay(int histCode) {
		// Showing the current code again does nothing, so repeated clicks add no duplicate history
		// entries.
		if (m_HistCode != histCode) {
			EntryDisplayInternal(histCode);
			// m_HistPos.Add() supplies the slot in m_History; only this path records history,
			// while Back, Forward and Rerender display without adding.
			m_History[m_HistPos.Add()] = histCode;

			Main().RefreshMenu();
		}
	}

	/**
	 * Returns false for ids it does not handle so the caller can process them; handled ids return
	 * true even when their action is skipped.
	 */
	public boolean OnMenu(MenuItem item, Main.TabContentContainer menu) {
		int id = item.getItemId();

		if (id == R.id.Back) {
			if (m_HistPos.CanGoBack()) {
				EntryDisplayInternal(m_History[m_HistPos.Back()]);
				Main().RefreshMenu();
			}
		} else if (id == R.id.Forward) {
			if (m_HistPos.CanGoForward()) {
				EntryDisplayInternal(m_History[m_HistPos.Forward()]);
				Main().RefreshMenu();
			}
		} else if (id == R.id.Decompose) {
			Feature(Feat.DECOMPOSE);
			RadDecomp[] rd = DB.GetDecompositions(m_HistCode);
			if (rd != null)
				menu.AddPanel(new Decomp(Main(), m_HistCode, menu.GetFrame(), rd));
			else Alert(R.string.IDS_NODECOMP);
		} else if (id == R.id.Words) {
			Main().AddKanjiToCompounds(m_HistCode);
		} else if (id == R.id.Strokes) {
			/*
			 * Stroke orders are only available for kanji
			 */
			if ((m_HistCode & RESF_TANGO) == 0) {
				Feature(Feat.STROKES);
				if (DB.HasSODs(m_HistCode))
					new SODDlg(Main(), m_HistCode).show();
				else
					Alert(R.string.IDS_NOSOD);
			}
		} else if (id == R.id.KanjiInfo) {
			Feature(Feat.KINFO);
			new InfoDlg(this, m_HistCode).show();
		} else if (id == R.id.AddToGroup) {
			AddToGroup();
		} else if (id == R.id.Copy) {
			ClipboardManager cbmgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if ((m_HistCode & RESF_TANGO) == 0)
				cbmgr.setText(DB.StringByNomer(m_HistCode));
			else
				cbmgr.setText(CompoundJText(m_TangoIndex));
		} else if (id == R.id.Notes) {
			Feature(Feat.KCOMMENT);
			new NotesDlg(this, m_Notes).show();
		} else
			return false; // Unhandled case

		return true;
	}

	private static void Alert(AlertDialog.Builder b) {
		b.setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton("OK", null).create().show();
	}

	protected void Alert(int id) {
		Alert(new AlertDialog.Builder(this).setMessage(id));
	}

	private void AddToGroup() {
		// Adds the current item, then asks the page for its bounds so that
		// the animation can start from there (see OnKBounds/OnTBounds)
		if (m_TheEntry != null) {
			if ((m_HistCode & RESF_TANGO) == 0) {
				// The group is updated before the page is asked for bounds, so the add stands even
				// if no bounds come back; compounds are stored by THash of the resolved index.
				Main().AddToGroup((short) m_HistCode,
						GroupFile.Fave.Origin.AddedFromEntry);
				m_TheEntry.loadUrl("javascript:GetKanjiCharBounds();");
			} else {
				Main().AddTangoToGroup(THash(m_TangoIndex), GroupFile.Fave.Origin.AddedFromEntry);
				m_TheEntry.loadUrl("javascript:GetTangoJTextBounds(0);");
			}
		}
	}

	private static void EnableMenuItem(Menu menu, int id, boolean enabled) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem != null)
			menuItem.setEnabled(enabled);
	}

	public void RefreshMenu(Menu menu) {
		EnableMenuItem(menu, R.id.Back, m_HistPos.CanGoBack());
		EnableMenuItem(menu, R.id.Forward, m_HistPos.CanGoForward());

		boolean kanji = (m_HistCode & RESF_TANGO) == 0;
		EnableMenuItem(menu, R.id.Decompose, kanji);
		EnableMenuItem(menu, R.id.Strokes, kanji);
		EnableMenuItem(menu, R.id.Notes, kanji);
		EnableMenuItem(menu, R.id.Words, kanji);
	    EnableMenuItem(menu, R.id.KanjiInfo, kanji);
	}

	public void Rerender() {
		if (m_HistCode != -1)
			EntryDisplayInternal(m_HistCode);
	}

	public void RestoreState(Bundle b) {
		// A missing key yields -1, for which Rerender draws nothing; the history array is replaced
		// only if one was saved.
		m_HistCode = b.getInt("HistoryCode", -1);
		Rerender();
		int[] h = b.getIntArray("History");
		if (h != null) {
			m_History = h;
		}
		m_HistPos.Restore(b);
	}

	public void SaveState(Bundle b) {
		if (m_HistCode != -1)
			b.putInt("HistoryCode", m_HistCode);
		b.putIntArray("History", m_History);
		m_HistPos.Save(b);
	}

	public void OnPrefsUpdate(SharedPreferences prefs) {
		if (m_TheEntry != null)
			m_TheEntry.getSettings().setBuiltInZoomControls(prefs.getBoolean("ZoomControls", true));
	}

	private UserDB UserDB() {
		return Main().UserDB();
	}

	public void OnNotesChange(String newNotes) {
		// There are four cases: (1) null -> null, (2) null ->
		// non-null, (3) non-null -> null, (4) non-null ->
		// non-null
		if (newNotes != null) {
			// The four cases map to update, add, delete, or nothing for null to null, always keyed
			// by the current m_HistCode.
			if (m_Notes != null)
				UserDB().UpdateComment(m_HistCode, newNotes);
			else
				UserDB().AddComment(m_HistCode, newNotes);
		} else if (m_Notes != null)
			UserDB().DeleteComment(m_HistCode);

		m_Notes = newNotes;
		if (m_TheEntry != null) {
			// Notes are JS-encoded because they are spliced into a double-quoted JavaScript string
			// literal.
			String func = newNotes == null ? "javascript:DeleteNote();"
				: ("javascript:ReplaceNote(\"" + Util.JSEncode(newNotes) + "\");");
			m_TheEntry.loadUrl(func);
		}
	}

	/**
	 * Acts like the Decompose menu item, but only for kanji and without an alert when no
	 * decomposition exists; other commands are ignored.
	 */
	public void ProcessCommand(String command, Main.TabContentContainer menu) {
		if (command.equals("decompose")
				&& (m_HistCode & RESF_TANGO) == 0) {
			Feature(Feat.DECOMPOSE);
			RadDecomp[] rd = DB.GetDecompositions(m_HistCode);
			if (rd != null)
				menu.AddPanel(new Decomp(Main(), m_HistCode, menu.GetFrame(), rd));
		}
	}

	public boolean OnTryDismiss() {
		// Returns true when it used the dismiss to close the page's popup, false to let the caller
		// go on.
		if (m_JSHelper != null && m_JSHelper.TPopupIsOn() && m_TheEntry != null) {
			m_JSHelper.OnTPOff();
			m_TheEntry.loadUrl("javascript:tpaway()");
			return true;
		}
		return false;
	}

	/*
	 * Handles the custom link schemes used in the rendered entry page
	 */
	class EntryClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String action = uri.getScheme(), host = uri.getHost();
			// k shows another entry here, thekan adds a kanji to compounds, l starts the licence
			// purchase, tts speaks, knote edits notes and sf opens an external viewer; javascript
			// URLs load normally and every other URL returns true, so the WebView does not
			// navigate.
			if (action.equalsIgnoreCase("k")) {
				EntryDisplay(Integer.parseInt(host));
			} else if (action.equalsIgnoreCase("thekan")) {
				Feature(Feat.KSELECT);
				Main().AddKanjiToCompounds(
						Integer.parseInt(host));
			} else if (action.equalsIgnoreCase("l")) {
				Main().BuyLicense();
			} else if (action.equalsIgnoreCase("javascript"))
				return false;
			else if (action.equalsIgnoreCase("tts")) {
				String kanji = uri.getQueryParameter("k");
				boolean forKanji = kanji != null;
				// The first path segment is the item index, and a k query parameter selects 1
				// instead of 0 for the last native argument; an unknown host leaves text null, so
				// nothing is spoken.
				int iComp = Integer.parseInt(uri.getPathSegments().get(0));
				String text = null;
				if (host.compareToIgnoreCase("kun") == 0)
					text = RenderKunForTTS(m_HistCode, iComp,
							forKanji ? 1 : 0);
				else if (host.compareToIgnoreCase("ktango") == 0)
					text = RenderCompoundForTTS(iComp,
							forKanji ? 1 : 0);
				else if (host.compareToIgnoreCase("tango") == 0)
					text = RenderCompoundEntryForTTS(
							m_TangoIndex, forKanji ? 1 : 0);
				if (text != null)
					Speech.Speak(Main(), text, new OnTTSDone(host.toLowerCase(), iComp), view);
			} else if (action.equalsIgnoreCase("knote")) {
				Feature(Feat.KCOMMENT);
				new NotesDlg(Entry.this, m_Notes).show();

			} else if (action.equalsIgnoreCase("sf")) {
				// The host is a day offset from 2000-01-01
				int offset = Integer.parseInt(host);
				GregorianCalendar cal = new GregorianCalendar(2000, 0, 1);
				cal.add(Calendar.DATE, offset);
				String s = String.format("http://www.sinfest.net/view.php?date=%d-%02d-%02d", 
						cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
						cal.get(Calendar.DATE));
				// If no activity can view the link, the exception is swallowed and the tap does
				// nothing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(s)));
				} catch (ActivityNotFoundException ex) {

				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.startsWith("file://"))
				shouldOverrideUrlLoading(view, url);
		}

	}

	private class EntryJSHelper extends JSHelper {
		// This is called on a background thread, so the UI work is posted
		// with runOnUiThread.
		@JavascriptInterface
		public void OnKBounds(final int[] bounds) {
			Entry.this.Main().runOnUiThread(() -> Entry.this.AddToGroup(bounds));
		}

		@JavascriptInterface
		public void OnTBounds(int startPos, final int[] bounds) {
			Entry.this.Main().runOnUiThread(() -> Entry.this.AddToGroup(bounds));
		}
	}

	private HistoryBase m_HistPos = new HistoryBase();
	/**
	 * Holds 20 codes by default; SaveState writes the whole array and RestoreState replaces it.
	 */
	int m_History[] = new int[/* Default history size */20];

	private class OnTTSDone extends Speech.OnTTSDoneBase {

		/**
		 * Field initializers run after the super call, so this captures m_RenderNo at the moment
		 * the speech request is made.
		 */
		private int m_SavedRenderNo = m_RenderNo;

		public OnTTSDone(String utteranceId, int tag) {
			super(m_TheEntry, utteranceId, tag);
		}

		@Override
		public void run() {
			// If the entry was re-rendered since, the highlight belonged to the replaced page, so
			// Unhighlight is skipped.
			if (m_SavedRenderNo == m_RenderNo)
				Unhighlight();
		}

	}

	static native long THash(int index);
	private static native int TOffset(int index);
	static native int ResolveTOffset(int comphash);

}
