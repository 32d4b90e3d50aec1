/*
 * Robolectric tests of Main's Search tab, each run against the local StubServer that
 * Run.WithServer provides. Each test starts Main, types and taps through helpers that end with
 * Run.Idle, then checks the tab index, the shown entry page, alerts, toasts, radical slots or pad
 * candidates. The radical menu and the handwriting pad are driven by raw MotionEvents at
 * coordinates computed for a window laid out at 320x470 with density 1, so those tests call Layout
 * first. Pad candidates come from a background engine, which Stroke waits for through Run.WaitFor.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Search tab (issue 6): kanji search, preview, radical menu, pad, typed commands, tabs and saved state. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends Run.WithServer
{
	/**
	 * The activity under test, set by Start or taken from a controller; all view lookups go
	 * through it.
	 */
	private Main m;

	private Main Start() throws Exception
	{
		return m = Run.StartMain(null).get();
	}

	private void Type(int id, String s)
	{
		((EditText)m.findViewById(id)).setText(s);
		// setText fires text watchers at once, and Idle runs what they post, such as the preview
		// bar.
		Run.Idle();
	}

	private void Click(int id)
	{
		m.findViewById(id).performClick();
		Run.Idle();
	}

	/** Characters listed on the Results tab, one a row, in order. */
	private String ResultsList()
	{
		// Each row view is built fresh from the adapter without a parent, only to read its
		// TheKanji text.
		ListAdapter a = ((ListView)m.findViewById(R.id.TheList)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < a.getCount(); i++)
		{
			View v = a.getView(i, null, null);
			sb.append(((TextView)v.findViewById(R.id.TheKanji)).getText()).append(' ');
		}
		// Rows are joined by single spaces: rows 山 and 口 give "山 口".
		return sb.toString().trim();
	}

	private int Tab()
	{
		return m.getTabHost().getCurrentTab();
	}

	/** The radical menu, shown and laid out. */
	private MenuView RadicalMenu()
	{
		// Opened through the ToJiPad option only when its ruler block is not already visible.
		// Layout then gives the menu a real size before the first child of MenuHFrame is taken.
		if(m.findViewById(R.id.MenuRulerBlock).getVisibility() != View.VISIBLE)
			Run.Menu(m, R.id.ToJiPad);
		Layout();
		return (MenuView)((ViewGroup)m.findViewById(R.id.MenuHFrame)).getChildAt(0);
	}

	/** Presses the button at (column, row) of the shown menu page or grid (density 1) for ms, then lifts. */
	private void Press(MenuView mv, int col, int row, long ms)
	{
		int per = mv.GetMode() == 0 ? (mv.getWidth() - 6) / 50 : 1; // wide: the page of the column, rows wrapped
		// The offset of 19 puts the touch inside the button. In other modes per is 1, so the
		// column alone sets x and the row alone sets y.
		int x = 6 + (mv.GetMode() == 0 ? row % per : col) * 50 + 19, y = 2 + row / per * 50 + 19;
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the looper clock by ms while the finger is down, so 1100 ms counts as a long
		// press while 10 ms is a tap.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		Run.Idle();
	}

	/** Lays the window out at the default screen size (320x470 dp, density 1). */
	private void Layout()
	{
		View d = m.getWindow().getDecorView();
		// Exact measure specs force the decor view to 320x470 whatever its content wants.
		d.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, 320, 470);
		// One draw runs onDraw work that some views need before they accept touches; the pad, for
		// instance, hands its restored strokes to the engine at its first draw.
		d.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
	}

	/** Draws a stroke (or an eraser pass) on the pad from (x0, y0) to (x1, y1), then waits for the engine. */
	private void Stroke(int x0, int x1, int y0, int y1) throws Exception
	{
		View pad = m.findViewById(R.id.ThePad);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// The arguments are both x values, then both y values. Four moves follow at quarter steps:
		// from 20 to 200, x goes 65, 110, 155, 200, at times t+1 to t+4.
		for(int i = 1; i <= 4; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, x1, y1, 0));
		// A fixed pause before polling, so the wait below cannot end on Progress being hidden
		// before the engine has taken the stroke.
		Thread.sleep(300);
		Run.WaitFor(() -> m.findViewById(R.id.Progress).getVisibility() != View.VISIBLE);
	}

	/** The candidates under the pad. */
	private String Candidates()
	{
		// Candidate texts are joined with no separator, so startsWith checks the first ones in
		// order.
		ViewGroup g = (ViewGroup)m.findViewById(R.id.PadResults);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < g.getChildCount(); i++)
			sb.append(((TextView)g.getChildAt(i)).getText());
		return sb.toString();
	}

	private String Slots()
	{
		StringBuilder sb = new StringBuilder();
		// The slots K1 to K4 in order. Empty slots add nothing, so two filled slots read as two
		// characters.
		for(int id : new int[] { R.id.K1, R.id.K2, R.id.K3, R.id.K4 })
			sb.append(((TextView)m.findViewById(id)).getText());
		return sb.toString();
	}

	@Test
	public void ReadingKanaAndRomajiOpenEntry() throws Exception
	{
		Start();
		Type(R.id.Reading, "やま");
		Click(R.id.Search);
		// Tab 1 is Results, and with a single kanji found its entry page is shown too.
		assertEquals(1, Tab());
		assertTrue(Run.EntryPage(m).contains("山"));
		m.getTabHost().setCurrentTab(0);
		// Romaji is accepted for the reading just like kana.
		Type(R.id.Reading, "hayashi");
		Click(R.id.Search);
		assertEquals(1, Tab());
		assertTrue(Run.EntryPage(m).contains("林"));
	}

	@Test
	public void MeaningListsKanjiThenWords() throws Exception
	{
		Start();
		Click(R.id.More);
		Type(R.id.Meaning, "mo");
		Click(R.id.Search);
		assertEquals(1, Tab());
		// The kanji come first, then the words.
		assertEquals("山 口 山林 明日 山村", ResultsList());
		m.getTabHost().setCurrentTab(0);
		Type(R.id.Meaning, "");
		Type(R.id.Reading, "forest"); // no reading matches, so the text is retried as a meaning
		Click(R.id.Search);
		assertEquals("山林", ResultsList());
	}

	@Test
	public void UnifiedSearchOffAtStart() throws Exception
	{
		// Set before Start, so Main reads it while it is created.
		Run.Prefs().edit().putBoolean("UnifiedSearch", false).commit();
		Start();
		Click(R.id.More);
		Type(R.id.Meaning, "mo");
		Click(R.id.Search);
		// With unified search off, only the kanji are listed.
		assertEquals("山 口", ResultsList());
	}

	@Test
	public void SearchAlerts() throws Exception
	{
		Start();
		Click(R.id.Search);
		// Both fields are empty, so the search is refused with this alert.
		assertEquals(m.getString(R.string.IDS_NEEDSEARCH), Run.AlertText());
		Type(R.id.Reading, "猫");
		Click(R.id.Search);
		// A kanji typed into the reading box that the data does not hold gets its own alert.
		assertEquals(m.getString(R.string.IDS_UNKNOWNKANJI), Run.AlertText());
		Type(R.id.Reading, "ねこ");
		Click(R.id.Search);
		assertEquals(m.getString(R.string.IDS_KANJINOTFOUND), Run.AlertText());
		Type(R.id.Reading, "");
		Click(R.id.More);
		Type(R.id.Meaning, "xyz");
		Click(R.id.Search);
		assertEquals(m.getString(R.string.IDS_KANJINOTFOUNDMEAN), Run.AlertText());
		Type(R.id.Meaning, "");
		MenuView mv = RadicalMenu();
		// PageLeft and PageRight move between column pages before each press; see Press.
		Click(R.id.PageLeft);
		Press(mv, 1, 0, 10); // 人
		Click(R.id.PageRight);
		Press(mv, 2, 0, 10); // 口: no kanji has both
		Click(R.id.Search);
		assertEquals(m.getString(R.string.IDS_KANJINOTFOUNDRAD), Run.AlertText());
		// Taps on K1 and K2 empty both filled slots, so only the stroke count set below constrains
		// the search.
		Click(R.id.K1);
		Click(R.id.K2);
		Click(R.id.SearchEx);
		// The latest dialog is the one SearchEx opened. Its Strokes bar is set directly, and the
		// dialog is dismissed before searching.
		Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar)d.findViewById(R.id.Strokes)).setProgress(6);
		d.dismiss();
		Run.Idle();
		Click(R.id.Search);
		assertEquals(m.getString(R.string.IDS_KANJINOTFOUNDGEN), Run.AlertText());
		// None of these failed searches leaves the Search tab.
		assertEquals(0, Tab());
	}

	@Test
	public void StrokeCountFromOptions() throws Exception
	{
		Start();
		Click(R.id.SearchEx);
		Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar)d.findViewById(R.id.Strokes)).setProgress(8);
		d.dismiss();
		Run.Idle();
		Click(R.id.Search);
		// With only a stroke count, every kanji of that count is listed.
		assertEquals("明 林", ResultsList());
	}

	@Test
	public void TwoRadicalsFromMenu() throws Exception
	{
		Start();
		MenuView mv = RadicalMenu();
		Click(R.id.PageRight); // page 3: the 4-stroke radicals 日 月 木
		Press(mv, 3, 0, 10);
		Press(mv, 3, 1, 10);
		// The two presses fill the slots left to right.
		assertEquals("日月", Slots());
		Click(R.id.K2); // a tap on a filled slot empties it
		assertEquals("日", Slots());
		// The radical pressed again takes the freed slot.
		Press(mv, 3, 1, 10);
		Click(R.id.Search);
		assertEquals(1, Tab());
		assertTrue(Run.EntryPage(m).contains("明"));
	}

	@Test
	public void RadicalsKeptOnSizeChange() throws Exception
	{
		Start();
		MenuView mv = RadicalMenu();
		Click(R.id.PageRight);
		Press(mv, 3, 0, 10);
		Press(mv, 3, 1, 10);
		Run.Prefs().edit().putString("UISize", "3").commit();
		m.OnPrefsUpdate(Run.Prefs()); // the tab is rebuilt at the new size
		// The filled slots survive the rebuild of the tab.
		assertEquals("日月", Slots());
		Click(R.id.Search);
		assertEquals(1, Tab());
		assertTrue(Run.EntryPage(m).contains("明"));
	}

	@Test
	public void RadicalInfo() throws Exception
	{
		Start();
		MenuView mv = RadicalMenu();
		// With Info chosen, a press opens the radical's information instead of filling a slot,
		// hence the empty slots checked below.
		Run.Menu(m, R.id.Info);
		Press(mv, 2, 0, 10); // page 2: 口 寸 山
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof RadicalInfoDlg);
		String page = shadowOf((WebView)d.findViewById(R.id.TheWeb)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("mouth"));
		assertEquals("", Slots());
		((ViewGroup)d.findViewById(R.id.TheWeb).getParent()).getChildAt(1).performClick(); // corner button
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the RadCollapse item, as a tap on that item
		// would.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(R.id.RadCollapse));
		Run.Idle();
		assertEquals(View.VISIBLE, m.findViewById(R.id.MenuRulerBlock).getVisibility()); // the narrowed menu stays shown
		// Mode 1 is the narrowed menu, laid out column by column; see Press.
		assertEquals(1, mv.GetMode());
	}

	@Test
	public void CollapseAndUncollapse() throws Exception
	{
		Start();
		MenuView mv = RadicalMenu();
		Click(R.id.PageRight);
		Press(mv, 3, 2, 1100); // long press on 木: only radicals sharing a kanji with it stay
		assertEquals(1, mv.GetMode());
		Press(mv, 2, 0, 10);
		assertEquals("寸", Slots()); // 寸 is now first in the 3-stroke column (口 is gone)
		Run.Back(m); // hides the preview of 寸
		assertEquals(View.GONE, m.findViewById(R.id.KanjiPreviewBar).getVisibility());
		Run.Back(m); // uncollapses
		mv = RadicalMenu();
		Press(mv, 2, 0, 10);
		// After uncollapsing, 口 is first in its column again and goes into the next free slot.
		assertEquals("寸口", Slots());
	}

	@Test
	public void CategoryNarrowsMenu() throws Exception
	{
		Start();
		MenuView mv = RadicalMenu();
		Run.Menu(m, R.id.Categories);
		Dialog d = ShadowDialog.getLatestDialog();
		// The category list is the first child of the dialog's content, and choosing Nature closes
		// the dialog.
		Run.ClickItem((ListView)((ViewGroup)d.findViewById(android.R.id.content)).getChildAt(0), "Nature");
		assertFalse(d.isShowing());
		mv = RadicalMenu();
		Press(mv, 2, 0, 10);
		Press(mv, 3, 1, 10);
		assertEquals("山月", Slots()); // 口 and 寸 are gone; 日 月 stay, 木 not
		// Uncollapse also lifts the category filter, so 口 can be pressed again.
		Run.Menu(m, R.id.Uncollapse);
		mv = RadicalMenu();
		Press(mv, 2, 0, 10);
		assertEquals("山月口", Slots());
	}

	@Test
	public void ClearIconOfField() throws Exception
	{
		Run.Prefs().edit().putString("UISize", "3").commit(); // the meaning box stands right of the reading box
		Start();
		View d = m.getWindow().getDecorView();
		// Laid out at 800x600 instead of the usual 320x470, so the field has a real width to tap
		// in.
		d.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, 800, 600);
		EditText e = (EditText)m.findViewById(R.id.Meaning);
		Type(R.id.Meaning, "tree");
		// Compound drawable 2 is the right-hand one, and icon is the x where it starts. A 200 px
		// field with a 30 px icon gives 170, so a tap at 168 hits the text and one at 172 hits the
		// icon.
		int icon = e.getWidth() - e.getCompoundDrawables()[2].getBounds().width();
		Tap(e, icon - 2); // on the text, next to the icon
		assertEquals("tree", e.getText().toString());
		Tap(e, icon + 2);
		assertEquals("", e.getText().toString());
	}

	/** A tap at x in the view, as the window hands it on (raw coordinates are the screen's). */
	private void Tap(View v, int x)
	{
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		for(int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
		{
			// The coordinates are built in screen terms, then offsetLocation moves the local ones
			// back into the view. getX is thus view-relative while getRawX keeps the screen value,
			// as in a real dispatch.
			MotionEvent ev = MotionEvent.obtain(t, t, a, at[0] + x, at[1] + v.getHeight() / 2, 0);
			ev.offsetLocation(-at[0], -at[1]);
			v.dispatchTouchEvent(ev);
		}
		Run.Idle();
	}

	@Test
	public void PreviewWhileTyping() throws Exception
	{
		Start();
		ViewGroup bar = (ViewGroup)m.findViewById(R.id.KanjiPreviewBar);
		Type(R.id.Reading, "ki");
		// Typing alone shows a preview: the matching kanji first, with the second child hidden.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("木", ((TextView)bar.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, bar.getChildAt(1).getVisibility());
		Type(R.id.Reading, "..");
		// Text that cannot be a reading hides the bar.
		assertEquals(View.GONE, bar.getVisibility());
		Type(R.id.Reading, "ねこ");
		// A kana reading with no kanji in the data hides it too.
		assertEquals(View.GONE, bar.getVisibility());
		Type(R.id.Reading, "やま");
		// A tap on the preview opens that kanji's entry.
		bar.getChildAt(0).performClick();
		Run.Idle();
		assertEquals(1, Tab());
		assertTrue(Run.EntryPage(m).contains("山"));
	}

	@Test
	public void PadCandidates() throws Exception
	{
		Start();
		Layout();
		Stroke(50, 50, 180, 180); // a tap: no stroke, and no engine slot
		// Four horizontal strokes from x 20 to 200, at y 20, 60, 100 and 140.
		for(int y = 20; y <= 140; y += 40)
			Stroke(20, 200, y, y);
		assertTrue(Candidates(), Candidates().startsWith("日木")); // 4 strokes
		// Back removes the last stroke, and the candidates are recomputed in the background, hence
		// the wait.
		Click(R.id.Back);
		Run.WaitFor(() -> Candidates().startsWith("山"));
		assertTrue(Candidates(), Candidates().startsWith("山口")); // 3 strokes
		Click(R.id.Eraser);
		Stroke(100, 100, 90, 110); // erases the third stroke
		assertTrue(Candidates(), Candidates().startsWith("人")); // 2 strokes
		Click(R.id.Reset);
		// Reset clears both the strokes and the candidates.
		assertEquals("", Candidates());
		Stroke(20, 200, 20, 20);
		Stroke(20, 200, 60, 60);
		Stroke(20, 200, 100, 100);
		((ViewGroup)m.findViewById(R.id.PadResults)).getChildAt(0).performClick();
		Run.Idle();
		assertEquals(1, Tab());
		assertTrue(Run.EntryPage(m).contains("山"));
		assertEquals("", Candidates()); // the pad is cleared
	}

	@Test
	public void PadStrokeTakenWithoutGenerated() throws Exception
	{
		Start();
		Layout();
		Stroke(20, 200, 20, 20);
		// the engine takes the stroke in whole and draws none in its place
		PadView pad = (PadView)m.findViewById(R.id.ThePad);
		// Calls the pad's engine callbacks by hand with no generated points. The test then checks
		// that the next stroke still counts as the second.
		pad.OnGeneratedStrokes(0, true, new int[0], 0, 0);
		pad.MarkStroke(0, 1);
		// Laid out and drawn again, so the pad handles the callback's result before the next
		// stroke.
		Layout();
		Stroke(20, 200, 60, 60);
		assertTrue(Candidates(), Candidates().startsWith("人")); // 2 strokes
	}

	@Test
	public void PadDrawingCentredOnResize() throws Exception
	{
		Start();
		Layout();
		Stroke(20, 200, 20, 20);
		Stroke(150, 200, 120, 120); // two strokes far apart
		View pad = m.findViewById(R.id.ThePad);
		// Only the pad is laid out again, at 300x300, which sets off its resize handling.
		pad.layout(pad.getLeft(), pad.getTop(), pad.getLeft() + 300, pad.getTop() + 300); // the pad is redrawn at a new size
		// GetWksm is the engine's log text. The wait lasts until its header shows the new size and
		// the log splits into three parts at "|".
		Run.WaitFor(() -> PadThread.GetWksm().startsWith("w:300 h:300") && PadThread.GetWksm().split("\\|").length == 3);
		int x0 = 999, x1 = -999, y0 = 999, y1 = -999;
		// Points are read from everything after the first line: each x,y pair starts the text or
		// follows "-" or a newline. Their minimum and maximum bound the whole drawing.
		java.util.regex.Matcher pt = java.util.regex.Pattern.compile("(?:^|[-\\n])(-?\\d+),(-?\\d+)").matcher(PadThread.GetWksm().split("\n", 2)[1]);
		while(pt.find())
		{
			int x = Integer.parseInt(pt.group(1)), y = Integer.parseInt(pt.group(2));
			x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
		}
		// The midpoint of that box, within 1, must be 150, the centre of the 300 px pad.
		assertEquals(150, (x0 + x1) / 2.0, 1); // the whole drawing, not its last stroke, is centred in the engine
		assertEquals(150, (y0 + y1) / 2.0, 1);
	}

	@Test
	public void HelpOpensPage() throws Exception
	{
		Start();
		Click(R.id.Help);
		Intent i = shadowOf((Activity)m).getNextStartedActivity();
		assertEquals(Help.class.getName(), i.getComponent().getClassName());
		Help h = Robolectric.buildActivity(Help.class, i).setup().get();
		WebView wv = (WebView)((ViewGroup)h.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/web/macros.html", shadowOf(wv).getLastLoadedUrl());
		assertTrue(new String(h.getAssets().open("web/macros.html").readAllBytes(), "UTF-8").contains("Handwriting pad"));
	}

	@Test
	public void BackFromResults() throws Exception
	{
		Start();
		Type(R.id.Reading, "やま");
		Click(R.id.Search);
		assertEquals(1, Tab());
		Run.Back(m); // the entry goes, the list stays
		assertEquals(1, Tab());
		Run.Back(m);
		assertEquals(0, Tab());
	}

	@Test
	public void RecreateRestoresState() throws Exception
	{
		ActivityController<Main> ac = Run.StartMain(null);
		m = ac.get();
		Layout();
		Stroke(20, 200, 20, 20);
		Stroke(20, 200, 60, 60);
		Type(R.id.Reading, "やま");
		// Tab 3 is current when the activity is recreated, to check that the tab index is
		// restored.
		m.getTabHost().setCurrentTab(3);
		Run.Idle();
		// recreate saves the instance state, destroys Main and builds a new one, so m must be
		// fetched again.
		m = ac.recreate().get();
		Run.Idle();
		assertEquals(3, Tab());
		m.getTabHost().setCurrentTab(0);
		Run.Idle();
		assertEquals("やま", ((EditText)m.findViewById(R.id.Reading)).getText().toString());
		assertTrue(Candidates(), Candidates().startsWith("人")); // 2 strokes
		Layout(); // the strokes go back to the engine at the first draw
		Stroke(20, 200, 100, 100);
		assertTrue(Candidates(), Candidates().startsWith("山口")); // 2 restored + 1
	}

	// Job 2: a rotation moves the tab strip to the side, and the tab keeps its room beside it
	@Test
	public void RotationKeepsContent() throws Exception
	{
		ActivityController<Main> ac = Run.StartMain(null);
		m = ac.get();
		// Switches the qualifiers to landscape and passes the new configuration to the running
		// activity, as a rotation would.
		RuntimeEnvironment.setQualifiers("+land");
		ac.configurationChange(m.getResources().getConfiguration());
		Run.Idle();
		Layout();
		// The tab strip's LinearLayout turns vertical and becomes a column at the side.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout)m.findViewById(android.R.id.tabs)).getOrientation());
		View content = m.findViewById(android.R.id.tabcontent);
		assertTrue(content.getHeight() > 400);
		// The content starts right of the strip and reaches the full 320 px width that Layout set.
		assertTrue(content.getLeft() > 0 && content.getRight() == 320);
	}

	@Test
	public void TypedCommandOpensEntryNumber() throws Exception
	{
		Start();
		// A reading that starts with # is a command, and #5 opens entry number 5 directly.
		Type(R.id.Reading, "#5");
		Click(R.id.Search);
		assertEquals(1, Tab());
		assertTrue(Run.EntryPage(m).contains("山"));
		Type(R.id.Reading, "#nothing");
		m.getTabHost().setCurrentTab(0);
		Click(R.id.Search);
		assertEquals(0, Tab()); // a # text is never searched
		assertNull(Run.AlertText());
	}

	@Test
	public void ReportPadFailure() throws Exception
	{
		Start();
		Layout();
		Stroke(20, 200, 20, 20);
		// The option asks for confirmation first; its positive button sends the report in the
		// background, and a toast follows.
		Run.Menu(m, R.id.ReportPadFail);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.IDS_JIPADCOMPLAIN), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.WaitFor(() -> m.getString(R.string.IDS_REPORTSENT).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(m.getString(R.string.IDS_REPORTSENT), ShadowToast.getTextOfLatestToast());
		// The first POST to mail.php on the stub server carries the report in its body form field.
		String mail = m_Srv.Posts("mail.php").get(0).Form().get("body");
		// the engine's log of the horizontal 5-point stroke (moved when the pad shrank for the candidates)
		assertTrue(mail, mail.endsWith(PadThread.GetWksm()));
		// Matches a line of five x,y points joined by "-", all with the same y (the backreference
		// \2) and ending in "|": the horizontal stroke as the engine received it.
		assertTrue(mail, java.util.regex.Pattern.compile("\\n(\\d+,(\\d+)-){4}\\d+,\\2\\|").matcher(mail).find());
		// the worksheet part before it holds the stroke as restored on the resized pad
		assertTrue(mail, java.util.regex.Pattern.compile("\\nPad \\d+x\\d+\\n(\\d+/(\\d+),){4}\\d+/\\2\\n\\.\\n").matcher(mail).find());
	}

	@Test
	public void ShakeClearsInputs() throws Exception
	{
		// The accelerometer is registered before Start, so Main finds it when it registers its
		// listener.
		SensorManager sm = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		Start();
		Layout();
		Stroke(20, 200, 20, 20);
		Type(R.id.Reading, "やま");
		for(int i = 0; i < 8; i++)
		{
			Thread.sleep(150); // the detector reads the wall clock
			// Eight readings, 150 ms apart, alternate x between 0 and 20 with the other axes at
			// zero; that back and forth counts as a shake.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { i % 2 * 20, 0, 0 }).build());
		}
		Run.Idle();
		// The shake clears the reading box, the pad and the preview bar.
		assertEquals("", ((EditText)m.findViewById(R.id.Reading)).getText().toString());
		assertEquals("", Candidates());
		assertEquals(View.GONE, m.findViewById(R.id.KanjiPreviewBar).getVisibility());
	}

	@Test
	public void LikeUsLink() throws Exception
	{
		Run.Prefs().edit().putString("UISize", "3").commit();
		Start();
		// The label is read first, because the link that opens depends on which label the app
		// chose to show.
		String label = ((TextView)m.findViewById(R.id.LikeUs)).getText().toString();
		Click(R.id.LikeUs);
		Intent i = shadowOf((Activity)m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		String uri = label.equals(m.getString(R.string.IDSC_LIKEUS_FB)) ? "https://www.facebook.com/kanjidict"
			: label.equals(m.getString(R.string.IDSC_LIKEUS_VK)) ? "https://vk.com/kanjidict" : "https://blog.kanjidict.example/";
		assertEquals(label, uri, i.getDataString());
	}

	// 15. #padtest replays the WKS files of Data/WKS_archive.zip (all, or those named) and reports the first failure
	@Test
	public void PadAutotest() throws Exception
	{
		Start();
		// The archive is written into the app's Data folder, where #padtest reads it.
		try(ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(m.getDir("Data", 0), "WKS_archive.zip"))))
		{
			// k<number>.wks: the kanji of that number must be among the candidates of the strokes; 99 is none of the data
			for(String name : new String[] { "k4.wks", "k99.wks" })
			{
				z.putNextEntry(new ZipEntry("wks/" + name));
				// Each file holds one stroke from 10/10 to 100/10 on a 300x300 pad, closed by a
				// line holding a single dot.
				z.write("JiPad\nv1\nPad 300x300\nStroke 1\n10/10,100/10\n.\n".getBytes("US-ASCII"));
			}
		}
		// #padtest followed by a file name replays only that file.
		Type(R.id.Reading, "#padtestk4");
		Click(R.id.Search);
		Run.WaitFor(() -> Run.AlertText() != null);
		assertEquals("Autotest completed", Run.AlertText());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Type(R.id.Reading, "#padtest");
		Click(R.id.Search);
		Run.WaitFor(() -> Run.AlertText() != null);
		// Without a name every file is replayed, and the alert names the file that failed, with
		// its exception.
		assertEquals("Autotest error at i 2 on k99.wks\njava.lang.Exception: Kanji not recognized", Run.AlertText());
	}

	// 16. #savegroups copies the group file to storage (after the permission), #grabdlgroups brings a picked copy back
	@Test
	public void GroupsFileOutAndBack() throws Exception
	{
		// External storage is reported as mounted, so #savegroups has somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Main> ac = Run.StartMain(null);
		m = ac.get();
		File groups = new File(m.getDir("Data", 0), "Groups.ksg"), out = new File(Environment.getExternalStorageDirectory(), "Groups.ksg");
		// The groups are changed before they are saved, so the saved file reflects this addition.
		m.AddToGroup((short)8, GroupFile.Fave.Origin.AddedFromEntry);
		ac.pause().resume(); // leaving saves the groups
		byte[] saved = Files.readAllBytes(groups.toPath());
		Type(R.id.Reading, "#savegroups");
		Click(R.id.Search);
		// The command first requests a permission. The grant is delivered by hand here, and only
		// then is the file copied and the folder path shown in a toast.
		ShadowActivity.PermissionsRequest pr = shadowOf((Activity)m).getLastRequestedPermission();
		m.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Run.Idle();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(saved, Files.readAllBytes(out.toPath()));

		// The local file is overwritten with a single byte, so the equality check below proves it
		// was restored from the copy.
		Files.write(groups.toPath(), new byte[] { 1 });
		Type(R.id.Reading, "#grabdlgroups");
		Click(R.id.Search);
		// #grabdlgroups opens a document picker, and the copy written above is returned as the
		// picked file.
		Run.PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(out));
		assertEquals("Grabbed", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(saved, Files.readAllBytes(groups.toPath()));
	}
}
