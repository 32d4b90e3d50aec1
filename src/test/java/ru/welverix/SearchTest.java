package ru.welverix;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Search tab (issue 6): kanji search, preview, radical menu, pad, typed commands, tabs and saved state. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	private Main m;

	private Main Start() throws Exception
	{
		return m = Run.StartMain(null).get();
	}

	private void Type(int id, String s)
	{
		((EditText)m.findViewById(id)).setText(s);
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
		ListAdapter a = ((ListView)m.findViewById(R.id.TheList)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < a.getCount(); i++)
		{
			View v = a.getView(i, null, null);
			sb.append(((TextView)v.findViewById(R.id.TheKanji)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	/** The page of the entry shown on the Results tab. */
	private String EntryPage()
	{
		WebView wv = (WebView)m.getWindow().getDecorView().findViewWithTag("Entry");
		return wv == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	private int Tab()
	{
		return m.getTabHost().getCurrentTab();
	}

	private String LatestAlert()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void ReadingKanaOpensEntry() throws Exception
	{
		Start();
		Type(R.id.Reading, "やま");
		Click(R.id.Search);
		assertEquals(1, Tab());
		assertTrue(EntryPage().contains("山"));
	}

	@Test
	public void ReadingRomajiOpensEntry() throws Exception
	{
		Start();
		Type(R.id.Reading, "hayashi");
		Click(R.id.Search);
		assertEquals(1, Tab());
		assertTrue(EntryPage().contains("林"));
	}

	@Test
	public void MeaningListsKanjiThenWords() throws Exception
	{
		Start();
		Click(R.id.More);
		Type(R.id.Meaning, "mo");
		Click(R.id.Search);
		assertEquals(1, Tab());
		assertEquals("山 口 山林 明日 山村", ResultsList());
	}

	@Test
	public void SearchAlerts() throws Exception
	{
		Start();
		Click(R.id.Search);
		assertEquals(m.getString(R.string.IDS_NEEDSEARCH), LatestAlert());
		Type(R.id.Reading, "猫");
		Click(R.id.Search);
		assertEquals(m.getString(R.string.IDS_UNKNOWNKANJI), LatestAlert());
		Type(R.id.Reading, "ねこ");
		Click(R.id.Search);
		assertEquals(m.getString(R.string.IDS_KANJINOTFOUND), LatestAlert());
		Type(R.id.Reading, "");
		Click(R.id.More);
		Type(R.id.Meaning, "xyz");
		Click(R.id.Search);
		assertEquals(m.getString(R.string.IDS_KANJINOTFOUNDMEAN), LatestAlert());
		assertEquals(0, Tab());
	}
}
