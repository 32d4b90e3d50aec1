package ru.welverix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import serverstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the Groups tab and study (jobs 31-44). Kanji numbers: 1 日 2 本 3 人 4 木 5 山 6 口 7 明 8 林 9 村. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest
{
	static final long SANRIN = -7785714231589773124L; // hash of the word 山林 さんりん
	StubServer m_Srv;

	@Before
	public void SetUp() throws Exception
	{
		m_Srv = StubServer.Start();
		Prefs().edit().putString("ServerURL", m_Srv.URL()).commit();
	}

	@After
	public void TearDown()
	{
		m_Srv.Stop();
	}

	static android.content.SharedPreferences Prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the program and opens the Groups tab. */
	static Main StartGroups() throws Exception
	{
		Main m = Run.StartMain(null).get();
		m.getTabHost().setCurrentTab(3);
		Run.Idle();
		return m;
	}

	static void Menu(Main m, int id)
	{
		m.onOptionsItemSelected(new RoboMenuItem(id));
		Run.Idle();
	}

	/** The rows of the Groups list as "kanji nick", read through its adapter. */
	static List<String> Rows(Main m)
	{
		ListView lv = m.getTabHost().getCurrentView().findViewById(R.id.TheList);
		ListAdapter a = lv.getAdapter();
		List<String> res = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
		{
			View v = a.getView(i, null, lv);
			TextView k = v.findViewById(R.id.TheKanji);
			res.add(k == null ? ((TextView)v.findViewById(R.id.Message)).getText().toString()
				: k.getText() + " " + ((TextView)v.findViewById(R.id.TheNick)).getText());
		}
		return res;
	}

	static String GroupName(Main m)
	{
		Spinner sp = m.getTabHost().getCurrentView().findViewById(R.id.Group);
		return ((TextView)sp.getAdapter().getView(sp.getSelectedItemPosition(), null, sp).findViewById(R.id.TheName)).getText().toString();
	}

	static String AlertText()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** Types a name into the open PromptDlg and presses OK. */
	static Dialog Prompt(String name)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView)d.findViewById(R.id.TheName)).setText(name);
		d.findViewById(R.id.OK).performClick();
		Run.Idle();
		return d;
	}

	static void Clip(Main m, String text)
	{
		((ClipboardManager)m.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	// Job 31, 32: kanji and a word added to a group, the group renamed; the autosave after a minute
	// keeps them for the next start.
	@Test
	public void AddRenameAutosave() throws Exception
	{
		Main m = StartGroups();
		assertEquals(List.of(m.getString(R.string.IDS_EMPTYGROUP)), Rows(m));
		m.AddToGroup((short)1, GroupFile.Fave.Origin.AddedFromEntry);
		m.AddToGroup((short)5, GroupFile.Fave.Origin.AddedFromResults);
		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		Run.Idle();
		Menu(m, R.id.RenameGroup);
		Dialog d = Prompt("  ");
		assertTrue(d.isShowing()); // a blank name keeps the dialog open
		Prompt("Nature");
		assertFalse(d.isShowing());
		List<String> rows = Rows(m);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).startsWith("日 "));
		assertTrue(rows.get(1).startsWith("山 "));
		assertTrue(rows.get(2).startsWith("山林 "));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Main m2 = StartGroups();
		assertEquals(rows, Rows(m2));
		assertEquals("Nature", GroupName(m2));
	}

	// Job 32: a new group is added and selected; deleting it leaves the one group, which cannot go.
	@Test
	public void NewAndDeleteGroup() throws Exception
	{
		Main m = StartGroups();
		Menu(m, R.id.NewGroup);
		Prompt("Second");
		Spinner sp = m.getTabHost().getCurrentView().findViewById(R.id.Group);
		assertEquals(2, sp.getCount());
		assertEquals("Second", GroupName(m));
		Menu(m, R.id.DeleteGroup);
		assertEquals(1, sp.getCount());
		Menu(m, R.id.DeleteGroup);
		assertEquals(1, sp.getCount());
		assertNotEquals("Second", GroupName(m));
	}

	// Job 34: pasted text adds its kanji; copy all, clear and paste bring the group back; a text
	// without kanji gives IDS_NOKANJI.
	@Test
	public void Paste() throws Exception
	{
		Main m = StartGroups();
		Clip(m, "山と村の林");
		Menu(m, R.id.Paste);
		List<String> rows = Rows(m);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).startsWith("山 ") && rows.get(1).startsWith("村 ") && rows.get(2).startsWith("林 "));

		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		rows = Rows(m);
		Menu(m, R.id.CopyAll);
		Menu(m, R.id.Clear);
		assertEquals(List.of(m.getString(R.string.IDS_EMPTYGROUP)), Rows(m));
		Menu(m, R.id.Paste);
		assertEquals(rows, Rows(m));

		Clip(m, "no kanji here");
		Menu(m, R.id.Paste);
		assertEquals(m.getString(R.string.IDS_NOKANJI), AlertText());
	}

	// Job 35: a group's words go to Compounds; a group with kanji only gives IDS_NOWORDSINGROUP.
	@Test
	public void ShowWords() throws Exception
	{
		Main m = StartGroups();
		m.AddToGroup((short)2, GroupFile.Fave.Origin.AddedFromEntry);
		Menu(m, R.id.ExpandWords);
		assertEquals(m.getString(R.string.IDS_NOWORDSINGROUP), ShadowToast.getTextOfLatestToast());
		assertEquals(3, m.getTabHost().getCurrentTab());

		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		Menu(m, R.id.ExpandWords);
		assertEquals(2, m.getTabHost().getCurrentTab());
	}
}
