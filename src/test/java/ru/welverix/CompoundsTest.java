/*
 * Robolectric tests of the Compounds tab, each on a fresh Main started through Run.StartMain, in a
 * class that extends Run.WithServer. The helpers read the current tab's view. Page takes the HTML
 * last loaded into the WebView tagged "Compounds". Preview joins the texts of the preview bar's
 * visible items. Tests either send kanji over from Search or type into the reading field, then
 * click a search button. They call Run.Idle so posted work finishes, and compare page text and
 * preview items.
 */
package ru.welverix;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Compounds tab (jobs 26-30): words by kanji cells and by reading, preview bar, history and panels. */
@RunWith(RobolectricTestRunner.class)
public class CompoundsTest extends Run.WithServer
{
	private Main m;

	@Before
	public void SetUp() throws Exception
	{
		m = Run.StartMain(null).get();
	}

	private View Tab()
	{
		return m.getTabHost().getCurrentView();
	}

	/** Opens the entry of kanji k from the Search tab and takes it to Compounds with the menu item Words. */
	private void KanjiToCompounds(String k)
	{
		Run.Search(m, k);
		Run.Menu(m, R.id.Words);
	}

	/** The reading field of the Compounds tab's search by text. */
	private EditText ByText()
	{
		// Tab index 2 is Compounds, as ByKanjiCells asserts after Words.
		m.ActivateTab(2);
		Run.Menu(m, R.id.ByText);
		return (EditText)Tab().findViewById(R.id.Reading);
	}

	private String Page()
	{
		return shadowOf((WebView)Tab().findViewWithTag("Compounds")).getLastLoadDataWithBaseURL().data;
	}

	/** Texts of the visible preview items. */
	private String Preview()
	{
		ViewGroup bar = (ViewGroup)Tab().findViewById(R.id.KanjiPreviewBar);
		StringBuilder sb = new StringBuilder();
		// isShown is checked before each child, so a hidden bar yields an empty string.
		for (int i = 0; bar.isShown() && i < bar.getChildCount(); i++)
			if (bar.getChildAt(i).getVisibility() == View.VISIBLE)
				sb.append(((TextView)bar.getChildAt(i)).getText()).append(' ');
		return sb.toString().trim();
	}

	// Jobs 26, 27, 29: Words puts each kanji into a cell; two cells preview and find the words holding both
	@Test
	public void ByKanjiCells() throws Exception
	{
		KanjiToCompounds("日");
		assertEquals(2, m.getTabHost().getCurrentTab());
		// Cells are found by integer tags 0 and 1, in the order the kanji were sent.
		assertEquals("日", ((TextView)Tab().findViewWithTag(0)).getText().toString());
		assertEquals("", Preview());
		KanjiToCompounds("本");
		assertEquals("本", ((TextView)Tab().findViewWithTag(1)).getText().toString());
		// 日本, 日本人, 本日, 日本 (longer words cut to two characters)
		assertEquals("日本 日本\u2026 本日 日本", Preview());

		Tab().findViewById(R.id.SearchByKanji).performClick();
		// Run.Idle lets the search posted to the main looper finish before the page is read.
		Run.Idle();
		// Concise mode (no licence): the count and the buy link, no words
		assertTrue(Page(), Page().contains("4 words found. <a href=\"l://buy\">"));
		// A finished search also empties the preview bar.
		assertEquals("", Preview());
	}

	// Job 28: a reading lists its words; a Latin reading and one with other characters are refused
	@Test
	public void ByReading() throws Exception
	{
		EditText reading = ByText();
		reading.setText("にほん");
		assertEquals("日本", Preview());
		Tab().findViewById(R.id.SearchByText).performClick();
		Run.Idle();
		assertTrue(Page(), Page().contains("1 word found."));

		// The same field and button are reused. Refused input raises an alert instead of a page,
		// read through Run.AlertText.
		reading.setText("nihon");
		Tab().findViewById(R.id.SearchByText).performClick();
		assertEquals(m.getString(R.string.IDS_BADTANGOREADING), Run.AlertText());
		reading.setText("にほん!");
		Tab().findViewById(R.id.SearchByText).performClick();
		assertEquals(m.getString(R.string.IDS_INVALIDCHARSINREADING), Run.AlertText());
	}

	// Jobs 29, 30: a preview tap shows the word; Back and Forward walk the word pages; the panels switch
	@Test
	public void PreviewHistoryPanels() throws Exception
	{
		EditText reading = ByText();
		reading.setText("日本");
		Tab().findViewById(R.id.SearchByText).performClick();
		Run.Idle();
		String first = Page();
		assertTrue(first, first.contains("3 words found."));
		// Typing updates the preview bar, as ByReading shows. Its first item is then tapped,
		// giving the one-word page.
		reading.setText("さんりん");
		((ViewGroup)Tab().findViewById(R.id.KanjiPreviewBar)).getChildAt(0).performClick();
		Run.Idle();
		String second = Page();
		assertTrue(second, second.contains("1 word found."));
		// Back and Forward must restore exactly the HTML strings saved as first and second.
		Run.Menu(m, R.id.Back);
		assertEquals(first, Page());
		Run.Menu(m, R.id.Forward);
		assertEquals(second, Page());

		assertEquals(View.VISIBLE, Tab().findViewById(R.id.Reading).getVisibility());
		Run.Menu(m, R.id.ByKanji);
		assertTrue(Tab().findViewWithTag(0).isShown());
		assertFalse(Tab().findViewById(R.id.SearchByText).isShown());
	}
}
