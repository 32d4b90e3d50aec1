/*
 * Robolectric tests of the Groups tab and of the drills, flash cards, presets, file exports and
 * network exchange reached from it; its static helpers are also used by EntryTest. Rows and
 * GroupName read state through adapters, while Prompt and Answer work the dialogs. The Docs
 * provider, backed by a temp directory, answers the document picker. Discover plays the
 * service-discovery network by feeding ShadowNsdManager's listeners. Tests that mimic old systems
 * set Util.s_SDKLevel by reflection and put 35 back in finally. Work on other threads is awaited
 * with Run.WaitFor or by polling.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ru.welverix.util.Util;
import serverstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the Groups tab and study (jobs 31-44). Kanji numbers: 1 日 2 本 3 人 4 木 5 山 6 口 7 明 8 林 9 村. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends Run.WithServer
{
	/**
	 * The same number follows T in a copied word's link, as FaveMenu shows.
	 */
	static final long SANRIN = -7785714231589773124L; // hash of the word 山林 さんりん

	/** Starts the program and opens the Groups tab. */
	static Main StartGroups() throws Exception
	{
		// Tab 3 is Groups. Run.Idle lets the tab fill its list before callers read it.
		Main m = Run.StartMain(null).get();
		m.getTabHost().setCurrentTab(3);
		Run.Idle();
		return m;
	}

	/** The rows of the Groups list as "kanji nick", read through its adapter. */
	static List<String> Rows(Main m)
	{
		ListView lv = m.getTabHost().getCurrentView().findViewById(R.id.TheList);
		ListAdapter a = lv.getAdapter();
		List<String> res = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
		{
			// getView with a null convertView builds a fresh row, so every row is read without a
			// layout pass.
			View v = a.getView(i, null, lv);
			TextView k = v.findViewById(R.id.TheKanji);
			// A row without TheKanji is a message row, such as IDS_EMPTYGROUP or IDS_NONEINFILTER,
			// so its Message text is taken whole.
			res.add(k == null ? ((TextView)v.findViewById(R.id.Message)).getText().toString()
				: k.getText() + " " + ((TextView)v.findViewById(R.id.TheNick)).getText());
		}
		return res;
	}

	static String GroupName(Main m)
	{
		Spinner sp = m.getTabHost().getCurrentView().findViewById(R.id.Group);
		// Builds the selected row through the spinner's adapter, which needs no layout of the
		// spinner.
		return ((TextView)sp.getAdapter().getView(sp.getSelectedItemPosition(), null, sp).findViewById(R.id.TheName)).getText().toString();
	}

	/** Main's shadow (shadowOf(Main) would pick the TabActivity one). */
	static ShadowActivity Sh(Activity a)
	{
		return Shadow.extract(a);
	}

	/** Types a name into the open PromptDlg and presses OK. */
	static Dialog Prompt(String name)
	{
		// Acts on the latest dialog, so the PromptDlg must be the last one shown.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView)d.findViewById(R.id.TheName)).setText(name);
		d.findViewById(R.id.OK).performClick();
		Run.Idle();
		// The dialog is returned so the caller can check whether OK closed it.
		return d;
	}

	static void Clip(Main m, String text)
	{
		((ClipboardManager)m.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	/** The document UI's side for the tests: content://docs/<path> is a file in s_Dir. */
	public static class Docs extends ContentProvider
	{
		/**
		 * Each test sets this before setupContentProvider; every Docs instance shares it.
		 */
		static File s_Dir;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort)
		{
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			// Only the display name is served, taken from the URI's last segment.
			c.addRow(new Object[] { uri.getLastPathSegment() });
			return c;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(s_Dir, uri.getPath()), ParcelFileDescriptor.parseMode(mode));
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Answers the document request the last menu action started with content://docs/<name>. */
	static void PickDocument(Main m, String action, String name)
	{
		// The action must match the request the last menu item started: CREATE for exports, OPEN
		// for imports.
		Run.PickDocument(m, action, Uri.parse("content://docs/" + name));
	}

	static String Read(InputStream is) throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Reads to the end of the stream, closes it, and decodes the bytes as UTF-8.
		is.transferTo(bo);
		is.close();
		return bo.toString(StandardCharsets.UTF_8);
	}

	/** Waits for a report mailed through the server stand-in whose body holds the text. */
	static boolean Mailed(StubServer srv, String text) throws InterruptedException
	{
		// The stub records every mail.php post. Any post whose body form field contains the text
		// counts, so earlier reports do not hide it.
		BooleanSupplier got = () -> srv.Posts("mail.php").stream().anyMatch(r -> r.Form().get("body").contains(text));
		Run.WaitFor(got);
		// The condition is checked again after WaitFor, so the caller's assertion sees the final
		// state.
		return got.getAsBoolean();
	}

	/**
	 * Counts requests for groups/group.php, used to show that a preset group is downloaded only
	 * once.
	 */
	static int GroupGets(StubServer srv)
	{
		int n = 0;
		for (StubServer.Request r : srv.Requests())
			n += r.Script.equals("groups/group.php") ? 1 : 0;
		return n;
	}

	/**
	 * The service type the app announces and searches for; discovery listeners are looked up under
	 * this exact string.
	 */
	static final String SRV_TYPE = "_x-welverix._tcp.";

	/** The announcement the app registered for its cookie, or null; tries every 50 ms (its listener thread registers it). */
	static NsdServiceInfo Announced(Main m, String cookie, int tries) throws InterruptedException
	{
		ShadowNsdManager nsd = Shadow.extract(m.getSystemService(Context.NSD_SERVICE));
		NsdServiceInfo key = new NsdServiceInfo();
		// Registrations are keyed by name and type. The name is the device model and the cookie
		// separated by a tab, the same form NetworkErrors builds by hand.
		key.setServiceName(Build.MODEL + "\t" + cookie);
		key.setServiceType(SRV_TYPE);
		// Polls every 50 ms, at most tries - 1 times. For example, tries = 100 waits up to about 5
		// s, and tries = 10 under half a second.
		for (int i = 1; i < tries && nsd.getRegistrationListener(key) == null; i++)
			Thread.sleep(50);
		NsdManager.RegistrationListener l = nsd.getRegistrationListener(key);
		return l == null ? null : nsd.getRegisteredServiceInfo(l);
	}

	/**
	 * Robolectric's NsdManager only records announcements and searches; this plays the network
	 * between them: the sender's search finds the service and resolves it to loopback.
	 */
	static void Discover(Main m, NsdServiceInfo svc) throws Exception
	{
		ShadowNsdManager nsd = Shadow.extract(m.getSystemService(Context.NSD_SERVICE));
		// Only the first discovery listener for the type is fed. The found service is then
		// resolved to loopback with its announced port, so the sender connects to the receiver's
		// real socket.
		nsd.getDiscoveryListeners(SRV_TYPE).get(0).onServiceFound(svc);
		NsdServiceInfo res = new NsdServiceInfo();
		res.setServiceName(svc.getServiceName());
		res.setServiceType(SRV_TYPE);
		res.setHost(InetAddress.getLoopbackAddress());
		res.setPort(svc.getPort());
		nsd.getResolveListeners(svc).get(0).onServiceResolved(res);
		Run.Idle();
	}

	/** Picks the option with the given text (right) or another one (wrong). */
	static void Answer(Dialog d, String right, boolean correct)
	{
		// With correct true, clicks the option whose text equals right; with false, clicks the
		// first option that differs. Fails when no option qualifies.
		for (int id : new int[] { R.id.R0, R.id.R1, R.id.R2, R.id.R3 })
			if (Run.Text(d, id).equals(right) == correct)
			{
				d.findViewById(id).performClick();
				Run.Idle();
				return;
			}
		fail("no option");
	}

	/** Long-press of a row: the window's context menu for it, as Main's list builds it. */
	static Menu RowMenu(Main m, int row)
	{
		ListView lv = m.getTabHost().getCurrentView().findViewById(R.id.TheList);
		// The list must be measured and laid out at 480x800 for getChildAt(row) to return a child,
		// so the row must fit on that screen.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(row)));
		// The menu is read from the window's private mContextMenu field, which
		// showContextMenuForChild has just filled.
		return ReflectionHelpers.getField(m.getWindow(), "mContextMenu");
	}

	static void RowAction(Main m, int row, int id)
	{
		RowMenu(m, row).performIdentifierAction(id, 0);
		Run.Idle();
	}

	/** A peer that speaks the exchange protocol by hand: checks the version byte, sends 'e' and the data. */
	static void RawSend(int port, byte[] data) throws Exception
	{
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			// The receiver speaks first with a version byte that must be 1. Then 'e' and the raw
			// bytes follow, and try-with-resources closes the socket after the write.
			assertEquals(1, s.getInputStream().read());
			s.getOutputStream().write('e');
			s.getOutputStream().write(data);
		}
	}

	// Job 31, 32: kanji and a word added to a group, the group renamed; the autosave after a minute
	// keeps them for the next start.
	@Test
	public void AddRenameAutosave() throws Exception
	{
		Main m = StartGroups();
		// A fresh start has one empty group, shown as the IDS_EMPTYGROUP message row.
		assertEquals(List.of(m.getString(R.string.IDS_EMPTYGROUP)), Rows(m));
		// Each favourite records its origin, and rows come out in the order they were added.
		m.AddToGroup((short)1, GroupFile.Fave.Origin.AddedFromEntry);
		m.AddToGroup((short)5, GroupFile.Fave.Origin.AddedFromResults);
		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		Run.Idle();
		Run.Menu(m, R.id.RenameGroup);
		Dialog d = Prompt("  ");
		assertTrue(d.isShowing()); // a blank name keeps the dialog open
		Prompt("Nature");
		assertFalse(d.isShowing());
		List<String> rows = Rows(m);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).startsWith("日 "));
		assertTrue(rows.get(1).startsWith("山 "));
		assertTrue(rows.get(2).startsWith("山林 "));

		// Advancing the main looper 61 s runs the autosave due after a minute. A second Main then
		// reads back the saved rows and the new name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Main m2 = StartGroups();
		assertEquals(rows, Rows(m2));
		assertEquals("Nature", GroupName(m2));
	}

	// Job 31: a click on a favourite whose kanji the dictionary lacks is reported (BogusIDException
	// from the entry page).
	@Test
	public void BogusKanjiFave() throws Exception
	{
		Main m = StartGroups();
		// Number 100 is past the kanji the dictionary holds, so clicking its row mails an error
		// report through mail.php.
		m.AddToGroup((short)100, GroupFile.Fave.Origin.AddedFromEntry);
		Run.Idle();
		ListView lv = m.getTabHost().getCurrentView().findViewById(R.id.TheList);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
		assertTrue(Mailed(m_Srv, "ClickOnBogusKanjiFave"));
	}

	// Job 32: a new group is added and selected; deleting it leaves the one group, which cannot go.
	@Test
	public void NewAndDeleteGroup() throws Exception
	{
		Main m = StartGroups();
		Run.Menu(m, R.id.NewGroup);
		Prompt("Second");
		Spinner sp = m.getTabHost().getCurrentView().findViewById(R.id.Group);
		assertEquals(2, sp.getCount());
		assertEquals("Second", GroupName(m));
		Run.Menu(m, R.id.DeleteGroup);
		assertEquals(1, sp.getCount());
		// With only one group left, deleting changes nothing, so the count stays 1.
		Run.Menu(m, R.id.DeleteGroup);
		assertEquals(1, sp.getCount());
		assertNotEquals("Second", GroupName(m));
	}

	// Job 34: pasted text adds its kanji; copy all, clear and paste bring the group back; a text
	// without kanji gives IDS_NOKANJI; a link that is no group data pastes its text.
	@Test
	public void Paste() throws Exception
	{
		Main m = StartGroups();
		// Only kanji are taken, in text order: 山, 村 and 林. The kana と and の are skipped.
		Clip(m, "山と村の林");
		Run.Menu(m, R.id.Paste);
		List<String> rows = Rows(m);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).startsWith("山 ") && rows.get(1).startsWith("村 ") && rows.get(2).startsWith("林 "));

		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		rows = Rows(m);
		// CopyAll puts the whole group, words included, on the clipboard in a form that Paste
		// restores exactly.
		Run.Menu(m, R.id.CopyAll);
		Run.Menu(m, R.id.Clear);
		assertEquals(List.of(m.getString(R.string.IDS_EMPTYGROUP)), Rows(m));
		Run.Menu(m, R.id.Paste);
		assertEquals(rows, Rows(m));

		Clip(m, "no kanji here");
		Run.Menu(m, R.id.Paste);
		// Text without kanji adds nothing and raises an alert.
		assertEquals(m.getString(R.string.IDS_NOKANJI), Run.AlertText());

		// a link without a scheme, or the app's own without group data, pastes as text
		for (String link : new String[] { "notes/1", "welverix://group" })
		{
			Run.Menu(m, R.id.Clear);
			((ClipboardManager)m.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
				new ClipData("", new String[] { "text/plain" }, new ClipData.Item("林", null, Uri.parse(link))));
			// Each clip has the text 林 plus a URI. A URI without a scheme, or the app's scheme
			// without group data, is ignored, and the text alone gives one row.
			Run.Menu(m, R.id.Paste);
			assertEquals(List.of(rows.get(2)), Rows(m));
		}
	}

	// Job 35: a group's words go to Compounds; a group with kanji only gives IDS_NOWORDSINGROUP.
	@Test
	public void ShowWords() throws Exception
	{
		Main m = StartGroups();
		m.AddToGroup((short)2, GroupFile.Fave.Origin.AddedFromEntry);
		Run.Menu(m, R.id.ExpandWords);
		assertEquals(m.getString(R.string.IDS_NOWORDSINGROUP), ShadowToast.getTextOfLatestToast());
		// With no words the tab stays 3; with a word Main switches to tab 2, Compounds.
		assertEquals(3, m.getTabHost().getCurrentTab());

		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		Run.Menu(m, R.id.ExpandWords);
		assertEquals(2, m.getTabHost().getCurrentTab());
	}

	// Jobs 36, 38: the groups exported in the three formats; the mobile and Windows files merge back
	// in (also when read a few bytes at a time), a text file is refused.
	@Test
	public void ExportImportFiles() throws Exception
	{
		Docs.s_Dir = Files.createTempDirectory("docs").toFile();
		Robolectric.setupContentProvider(Docs.class, "docs");
		Main m = StartGroups();
		m.AddToGroup((short)1, GroupFile.Fave.Origin.AddedFromEntry);
		m.AddToGroup((short)2, GroupFile.Fave.Origin.AddedFromEntry);
		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		List<String> rows = Rows(m);

		Run.Menu(m, R.id.ExportFile);
		PickDocument(m, Intent.ACTION_CREATE_DOCUMENT, "g.ksg");
		assertEquals(m.getString(R.string.IDS_EXPORTOK), ShadowToast.getTextOfLatestToast());
		Run.Menu(m, R.id.ExportWin);
		PickDocument(m, Intent.ACTION_CREATE_DOCUMENT, "g.kdg");
		Run.Menu(m, R.id.ExportTxt);
		PickDocument(m, Intent.ACTION_CREATE_DOCUMENT, "g.txt");
		// The text export has one line per row: kanji and nick split by a tab, each line ending in
		// \n, encoded as UTF-8.
		assertEquals(rows.get(0).replaceFirst(" ", "\t") + "\n" + rows.get(1).replaceFirst(" ", "\t") + "\n" + rows.get(2).replaceFirst(" ", "\t") + "\n",
			new String(Files.readAllBytes(new File(Docs.s_Dir, "g.txt").toPath()), StandardCharsets.UTF_8));

		Run.Menu(m, R.id.Clear);
		Run.Menu(m, R.id.ImportFromFile);
		PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, "g.kdg");
		assertEquals(m.getString(R.string.IDS_MERGEOK), ShadowToast.getTextOfLatestToast());
		assertEquals(rows.subList(0, 2), Rows(m)); // the Windows format keeps kanji only
		Run.Menu(m, R.id.Clear);
		Run.Menu(m, R.id.ImportFromFile);
		PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, "g.ksg");
		// The mobile file restores the word as well as the kanji.
		assertEquals(rows, Rows(m));
		Run.Menu(m, R.id.ImportFromFile);
		PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, "g.txt");
		assertEquals(m.getString(R.string.IDS_NOTAGROUPFILE), Run.AlertText());

		// a document that arrives a few bytes a read, as through a pipe, loads the same
		byte[] ksg = Files.readAllBytes(new File(Docs.s_Dir, "g.ksg").toPath());
		// The registered stream serves this URI in place of the file, and each read returns at
		// most 5 bytes, so the import must loop until the end of the stream.
		shadowOf(m.getContentResolver()).registerInputStream(Uri.parse("content://docs/g.ksg"), new FilterInputStream(new ByteArrayInputStream(ksg))
		{
			@Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 5)); }
		});
		Run.Menu(m, R.id.Clear);
		Run.Menu(m, R.id.ImportFromFile);
		PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, "g.ksg");
		assertEquals(rows, Rows(m));
	}

	// Job 37: the share answer of older systems has the provider serve the current group as text,
	// with its name and size; any other URI gets null.
	@Test
	public void ProviderServesExport() throws Exception
	{
		Main m = StartGroups();
		m.AddToGroup((short)3, GroupFile.Fave.Origin.AddedFromEntry);
		String row = Rows(m).get(0);
		// SDK level 18 takes the older share path, which first asks where to export. The neutral
		// button chooses sharing.
		ReflectionHelpers.setStaticField(Util.class, "s_SDKLevel", 18);
		try
		{
			Run.Menu(m, R.id.ExportTxt);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(m.getString(R.string.IDS_EXPORTWHERE), shadowOf(d).getMessage().toString());
			d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Run.Idle();
		}
		finally
		{
			// Restored in finally so a failed assertion does not leave later steps on the old
			// path.
			ReflectionHelpers.setStaticField(Util.class, "s_SDKLevel", 35);
		}
		Intent chooser = Sh(m).getNextStartedActivity();
		// The chooser wraps the send intent, and its EXTRA_STREAM is the provider URI for the text
		// format.
		Uri uri = ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://ru.welverix.groupexport/text/0", uri.toString());

		Cursor c = m.getContentResolver().query(uri, null, null, null, null);
		assertTrue(c.moveToFirst());
		// The display name joins a fixed prefix, the group's name and .txt.
		assertEquals("WelverixGroup_" + m.getString(R.string.IDS_GROUP1) + ".txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		// The stream is opened first; the loop below then joins any thread named
		// GroupImportStream, waiting at most 5 s each.
		InputStream is = m.getContentResolver().openInputStream(uri);
		// Robolectric's pipe is a plain file: let the provider's writer thread finish before reading.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("GroupImportStream"))
				t.join(5000);
		String text = Read(is);
		assertEquals(row.replaceFirst(" ", "\t") + "\n", text);
		// SIZE must equal the UTF-8 byte count, not the char count; 人, for example, takes 3 bytes.
		assertEquals(text.getBytes(StandardCharsets.UTF_8).length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		// A URI outside the text path gets a null cursor.
		assertNull(m.getContentResolver().query(Uri.parse("content://ru.welverix.groupexport/mobile/"), null, null, null, null));
	}

	// Job 39 from the flash-card group picker: the stand-in's catalog, one preset group downloaded
	// (once) into a new group that the picker then lists, every item of it shown; Back returns to the categories.
	@Test
	public void PresetImport() throws Exception
	{
		Main m = Run.StartMain(null).get();
		Run.Menu(m, R.id.FlashCards);
		FlashCardsDlg picker = Run.Shown(FlashCardsDlg.class);
		picker.findViewById(R.id.Import).performClick();
		ImportDlg d = Run.Shown(ImportDlg.class);
		ListView lv = d.findViewById(R.id.TheList);
		// The catalog arrives in the background; the adapter appears once it does, listing two
		// categories.
		Run.WaitFor(() -> lv.getAdapter() != null);
		assertEquals(2, lv.getCount());
		assertEquals("Nature", lv.getItemAtPosition(1).toString());
		Run.ClickItem(lv, "Basics");
		ListView gl = d.findViewById(R.id.TheList);
		Run.ClickItem(gl, "Today and tomorrow");
		// A downloaded group's row becomes checked. Clicking it again does not fetch it a second
		// time, as GroupGets shows.
		Run.WaitFor(() -> ((CheckedTextView)gl.getAdapter().getView(1, null, gl)).isChecked());
		Run.ClickItem(gl, "Today and tomorrow");
		assertEquals(1, GroupGets(m_Srv));
		ListView pl = picker.findViewById(R.id.TheList);
		// The picker lists the new group with its item count, 5.
		assertEquals("Today and tomorrow (5)", pl.getItemAtPosition(1).toString());
		// Back inside a category returns to the category list instead of closing the dialog.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Basics", ((ListView)d.findViewById(R.id.TheList)).getItemAtPosition(0).toString());

		m.getTabHost().setCurrentTab(3);
		Spinner sp = m.getTabHost().getCurrentView().findViewById(R.id.Group);
		// The new group is second in the spinner, after the default group.
		sp.setSelection(1);
		Run.Idle();
		assertEquals("Today and tomorrow", GroupName(m));
		List<String> rows = Rows(m);
		assertEquals(5, rows.size());
		assertTrue(rows.toString(), rows.get(0).startsWith("日 ") && rows.get(1).startsWith("明 ") && rows.get(2).startsWith("本 ")
			&& rows.get(3).startsWith("本日 ") && rows.get(4).startsWith("明日 "));
	}

	// Job 39: no server gives IDS_INETERROR, and cancelling it closes the import dialog.
	@Test
	public void PresetNoServer() throws Exception
	{
		// With the stub stopped, the catalog request fails.
		m_Srv.Stop();
		Main m = StartGroups();
		Run.Menu(m, R.id.Import);
		ImportDlg d = Run.Shown(ImportDlg.class);
		Run.WaitFor(() -> m.getString(R.string.IDS_INETERROR).equals(Run.AlertText()));
		assertEquals(m.getString(R.string.IDS_INETERROR), Run.AlertText());
		// Cancelling the error alert, not only pressing one of its buttons, must close the import
		// dialog too.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Run.Idle();
		assertFalse(d.isShowing());
	}

	// Jobs 40, 41: one app instance announces its receiver; another (its own cookie, as a second
	// process has) lists it but not itself, sends its groups, and the first merges them once the
	// user agrees. After OnDisableNSD nothing is announced.
	@Test
	public void SendOverNetwork() throws Exception
	{
		Main recv = StartGroups();
		// s_Cookie holds this process's cookie and is read to find the receiver's announcement.
		NsdServiceInfo svcRecv = Announced(recv, ReflectionHelpers.getStaticField(ImportServer.class, "s_Cookie"), 100);
		assertNotNull(svcRecv);

		// Clearing it makes the next Main get its own cookie, so two instances in one JVM act as
		// separate devices.
		ReflectionHelpers.setStaticField(ImportServer.class, "s_Cookie", null);
		Main send = StartGroups();
		NsdServiceInfo svcSend = Announced(send, ReflectionHelpers.getStaticField(ImportServer.class, "s_Cookie"), 100);
		send.AddToGroup((short)7, GroupFile.Fave.Origin.AddedFromEntry);
		send.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		List<String> rows = Rows(send);
		Run.Menu(send, R.id.ExportTCP);
		NetSearchDlg d = Run.Shown(NetSearchDlg.class);
		// Both services are fed to the sender's search, and the one carrying its own cookie is
		// dropped from the list.
		Discover(send, svcSend);
		Discover(send, svcRecv);
		ListView lv = d.findViewById(R.id.TheList);
		assertEquals(1, lv.getCount()); // its own service is left out
		// The row text is the part of the service name before the tab, Build.MODEL.
		Run.ClickItem(lv, Build.MODEL);

		Run.WaitFor(() -> recv.getString(R.string.IDS_RECEIVEDGROUPS).equals(Run.AlertText()));
		assertEquals(recv.getString(R.string.IDS_RECEIVEDGROUPS), Run.AlertText());
		// The search dialog has closed by the time the receiver asks.
		assertFalse(d.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.Idle();
		assertEquals(rows, Rows(recv));

		// The OnDisableNSD activity sets DisableNSD. A later start announces nothing, checked with
		// only 10 tries.
		Robolectric.buildActivity(OnDisableNSD.class).setup();
		assertTrue(Run.Prefs().getBoolean("DisableNSD", false));
		ReflectionHelpers.setStaticField(ImportServer.class, "s_Cookie", null);
		Main quiet = StartGroups();
		assertNull(Announced(quiet, ReflectionHelpers.getStaticField(ImportServer.class, "s_Cookie"), 10));
	}

	// Job 42: a two-kana drill, one right and one wrong answer: 50 % and the miss listed.
	@Test
	public void KanaDrill() throws Exception
	{
		// A drill size of 2 gives two questions.
		Run.Prefs().edit().putString("KanaDrillSize", "2").commit();
		Main m = Run.StartMain(null).get();
		Run.Menu(m, R.id.Drill);
		Drill d = Run.Shown(Drill.class);
		d.findViewById(R.id.Hiragana).performClick();
		String first = Run.Text(d, R.id.Guess);
		// Kana.Hiragana and Kana.Reading are parallel arrays, and the options show the reading in
		// upper case.
		Answer(d, Kana.Reading[List.of(Kana.Hiragana).indexOf(first)].toUpperCase(), true);
		String second = Run.Text(d, R.id.Guess);
		assertFalse(d.findViewById(R.id.Next).isEnabled()); // Finish waits for the last answer
		Answer(d, Kana.Reading[List.of(Kana.Hiragana).indexOf(second)].toUpperCase(), false);
		// One of two answers right: 1/2 = 50%.
		assertEquals("50%", Run.Text(d, R.id.Result));
		ListView misses = d.findViewById(R.id.TheList);
		assertEquals(1, misses.getCount());
		assertEquals(second, misses.getItemAtPosition(0).toString());
	}

	// Job 43: three kanji and a word without Japanese text give IDS_NOFOURKANJIINGROUP and the
	// report BadTangoFaveInDrill; with four kanji, three right answers score 75 % and Mark hard
	// marks the miss.
	@Test
	public void GroupDrill() throws Exception
	{
		Main m = StartGroups();
		for (short n : new short[] { 1, 2, 3 })
			m.AddToGroup(n, GroupFile.Fave.Origin.AddedFromEntry);
		((ClipboardManager)m.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
			new ClipData("", new String[] { "text/plain" }, new ClipData.Item("?", null, Uri.parse("welverix://group/T12345"))));
		// The clip's URI is the app's group scheme with T and a number, so Paste adds a word
		// favourite that has no Japanese text.
		Run.Menu(m, R.id.Paste); // a word the dictionary does not know
		Run.Menu(m, R.id.Drill);
		Run.Shown(Drill.class).findViewById(R.id.Nick).performClick();
		Run.Idle();
		assertEquals(m.getString(R.string.IDS_NOFOURKANJIINGROUP), Run.AlertText());
		assertTrue(Mailed(m_Srv, "BadTangoFaveInDrill"));
		Run.Shown(Drill.class).dismiss();
		// Row 3 is that word. Deleting it leaves three kanji, and the next line makes four.
		RowAction(m, 3, R.id.KanjiDelete);

		m.AddToGroup((short)5, GroupFile.Fave.Origin.AddedFromEntry);
		// Rows read "kanji nick", so the first character is the kanji and the nick starts at index
		// 2.
		Map<String, String> nicks = new HashMap<>();
		for (String r : Rows(m))
			nicks.put(r.substring(0, 1), r.substring(2));
		Run.Menu(m, R.id.Drill);
		Drill d = Run.Shown(Drill.class);
		d.findViewById(R.id.Nick).performClick();
		Run.Idle();
		String missed = null;
		for (int i = 0; i < 4; i++)
		{
			String k = Run.Text(d, R.id.Guess);
			if (i == 2)
				missed = k;
			// The third question is answered wrong: 3 of 4 right = 75%.
			Answer(d, nicks.get(k), i != 2);
		}
		assertEquals("75%", Run.Text(d, R.id.Result));
		d.findViewById(R.id.MarkHard).performClick();
		Run.Idle();
		assertEquals(m.getString(R.string.IDS_MARKED), ShadowToast.getTextOfLatestToast());
		ListView lv = m.getTabHost().getCurrentView().findViewById(R.id.TheList);
		for (int i = 0; i < 4; i++)
		{
			View v = lv.getAdapter().getView(i, null, lv);
			// A hard favourite's nick is drawn in 0xffb00000, and only the missed kanji may have
			// that colour after Mark hard.
			boolean hard = ((TextView)v.findViewById(R.id.TheNick)).getCurrentTextColor() == 0xffb00000;
			assertEquals(((TextView)v.findViewById(R.id.TheKanji)).getText().toString().equals(missed), hard);
		}
	}

	// Job 44: the group's cards in turn, wrapping round, and the light entry of one; a filter that
	// leaves nothing gives IDS_NOKANJIINGROUP in the picker.
	@Test
	public void FlashCards() throws Exception
	{
		Main m = StartGroups();
		m.AddToGroup((short)4, GroupFile.Fave.Origin.AddedFromEntry);
		m.AddToGroup((short)6, GroupFile.Fave.Origin.AddedFromEntry);
		List<String> rows = Rows(m);
		Run.Menu(m, R.id.FlashCards);
		FlashCardsDlg d = Run.Shown(FlashCardsDlg.class);
		List<String> seen = new ArrayList<>();
		// Three steps through two cards: the first two are both rows, in either order, and the
		// third repeats the first.
		for (int i = 0; i < 3; i++)
		{
			seen.add(Run.Text(d, R.id.Guess) + " " + Run.Text(d, R.id.Line2));
			d.findViewById(R.id.Go).performClick();
		}
		assertEquals(Set.copyOf(rows), Set.copyOf(seen.subList(0, 2)));
		assertEquals(seen.get(0), seen.get(2));
		d.findViewById(R.id.Entry).performClick();
		WebView wv = Run.Shown(EntryLightDlg.class).findViewById(R.id.TheWeb);
		// The light entry's page must hold the card now showing.
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains(Run.Text(d, R.id.Guess)));
		d.dismiss();

		// No card is hard, so this filter leaves the group empty, yet the picker still lists it
		// with its full count (2).
		Run.Prefs().edit().putString("FlashCardFilter", "2").commit(); // hard only
		m.getTabHost().setCurrentTab(0);
		Run.Menu(m, R.id.FlashCards);
		Run.ClickItem(Run.Shown(FlashCardsDlg.class).findViewById(R.id.TheList), m.getString(R.string.IDS_GROUP1) + " (2)");
		assertEquals(m.getString(R.string.IDS_NOKANJIINGROUP), Run.AlertText());
	}

	// Job 33 with the view filters of job 31: move, rename a word (an empty name is not stored),
	// mark hard, filter, delete, copy.
	@Test
	public void FaveMenu() throws Exception
	{
		Main m = StartGroups();
		m.AddToGroup((short)1, GroupFile.Fave.Origin.AddedFromEntry);
		m.AddToGroup((short)2, GroupFile.Fave.Origin.AddedFromEntry);
		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		List<String> rows = Rows(m);
		// The first row cannot move up, and Rename is hidden for a kanji; it is offered on the
		// word row below.
		Menu menu = RowMenu(m, 0);
		assertFalse(menu.findItem(R.id.MoveUp).isVisible());
		assertFalse(menu.findItem(R.id.Rename).isVisible());
		menu.performIdentifierAction(R.id.MoveDown, 0);
		Run.Idle();
		// MoveDown swaps rows 0 and 1.
		assertEquals(List.of(rows.get(1), rows.get(0), rows.get(2)), Rows(m));

		menu = RowMenu(m, 2);
		assertFalse(menu.findItem(R.id.MoveDown).isVisible());
		menu.performIdentifierAction(R.id.Rename, 0);
		Dialog d = Run.Shown(FaveRename.class);
		((TextView)d.findViewById(R.id.TheName)).setText("");
		// The dialog stores its text on dismiss, and an empty name leaves the nick as it was.
		d.dismiss();
		assertEquals(rows.get(2), Rows(m).get(2));
		RowAction(m, 2, R.id.Rename);
		d = Run.Shown(FaveRename.class);
		((TextView)d.findViewById(R.id.TheName)).setText("woods");
		d.dismiss();
		assertEquals("山林 woods", Rows(m).get(2));

		RowAction(m, 0, R.id.MarkHard);
		Run.Menu(m, R.id.ViewHardOnly);
		// After the move row 0 is 本, and it is the only hard favourite.
		assertEquals(List.of(rows.get(1)), Rows(m));
		RowAction(m, 0, R.id.KanjiDelete);
		// Deleting the only visible row empties the filter, which then shows IDS_NONEINFILTER.
		assertEquals(List.of(m.getString(R.string.IDS_NONEINFILTER)), Rows(m));
		Run.Menu(m, R.id.ViewAll);
		assertEquals(List.of(rows.get(0), "山林 woods"), Rows(m));

		RowAction(m, 1, R.id.Copy);
		ClipData.Item clip = ((ClipboardManager)m.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0);
		assertEquals("山林", clip.getText().toString());
		// A copied word carries its text and a link of the app's scheme, with T and the word's
		// number.
		assertEquals("welverix://group/T" + SANRIN, clip.getUri().toString());
	}

	// Jobs 36, 38: a file that cannot be opened or written gives IDS_EXPORTERROR; a bad mobile file
	// IDS_BADGROUPFILE, a bad Windows file IDS_BADKDG, a file that cannot be read IDS_IMPORTERROR.
	@Test
	public void FileErrors() throws Exception
	{
		Docs.s_Dir = Files.createTempDirectory("docs").toFile();
		Robolectric.setupContentProvider(Docs.class, "docs");
		Files.write(new File(Docs.s_Dir, "bad.ksg").toPath(), "not groups".getBytes(StandardCharsets.UTF_8));
		// The .kdg file begins with the Windows header, but its entry line fails to parse; that
		// failure also mails a report.
		Files.write(new File(Docs.s_Dir, "bad.kdg").toPath(), "JISHOP DRILL GROUPS\r\n.G\r\n\r\n1,x2.\r\n".getBytes(StandardCharsets.UTF_8));
		Main m = StartGroups();
		Run.Menu(m, R.id.ExportFile);
		// nodir does not exist under s_Dir, so Docs cannot open the target file.
		PickDocument(m, Intent.ACTION_CREATE_DOCUMENT, "nodir/g.ksg");
		assertEquals(m.getString(R.string.IDS_EXPORTERROR), Run.AlertText());

		Run.Menu(m, R.id.ImportFromFile);
		PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, "bad.ksg");
		assertEquals(m.getString(R.string.IDS_BADGROUPFILE), Run.AlertText());
		Run.Menu(m, R.id.ImportFromFile);
		PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, "bad.kdg");
		assertEquals(String.format(m.getString(R.string.IDS_BADKDG), "bad.kdg"), Run.AlertText());
		assertTrue(Mailed(m_Srv, "Error parsing Windows group file"));
		Run.Menu(m, R.id.ImportFromFile);
		PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, "missing.ksg");
		assertEquals(m.getString(R.string.IDS_IMPORTERROR), Run.AlertText());
		// None of the failed imports added anything.
		assertEquals(List.of(m.getString(R.string.IDS_EMPTYGROUP)), Rows(m));

		// a group's text exported to a document that takes no more bytes (a full disk)
		m.AddToGroup((short)1, GroupFile.Fave.Origin.AddedFromEntry);
		shadowOf(m.getContentResolver()).registerOutputStream(Uri.parse("content://docs/full.txt"), new OutputStream()
		{
			// Every write throws, so the text export reports an error.
			@Override public void write(int b) throws IOException { throw new IOException("No space left on device"); }
		});
		Run.Menu(m, R.id.ExportTxt);
		PickDocument(m, Intent.ACTION_CREATE_DOCUMENT, "full.txt");
		assertEquals(m.getString(R.string.IDS_EXPORTERROR), Run.AlertText());
	}

	// Jobs 40, 41: the receiver's user can refuse, bad data gives IDS_BADGROUPFILE; a peer that
	// does not answer gives IDS_EXPORTERROR and the search stays open; a search that failed to start
	// closes.
	@Test
	public void NetworkErrors() throws Exception
	{
		Main m = StartGroups();
		NsdServiceInfo svc = Announced(m, ReflectionHelpers.getStaticField(ImportServer.class, "s_Cookie"), 100);
		// The receiver accepts any bytes and asks the user before parsing them.
		RawSend(svc.getPort(), "not groups".getBytes(StandardCharsets.UTF_8));
		Run.WaitFor(() -> m.getString(R.string.IDS_RECEIVEDGROUPS).equals(Run.AlertText()));
		assertEquals(m.getString(R.string.IDS_RECEIVEDGROUPS), Run.AlertText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Run.Idle();
		// Refusing leaves no further alert.
		assertNull(Run.AlertText());
		RawSend(svc.getPort(), "not groups".getBytes(StandardCharsets.UTF_8));
		Run.WaitFor(() -> m.getString(R.string.IDS_RECEIVEDGROUPS).equals(Run.AlertText()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.Idle();
		// Only accepted data is parsed, and this data then fails as a bad group file.
		assertEquals(m.getString(R.string.IDS_BADGROUPFILE), Run.AlertText());

		// Binding a socket and closing it gives a port with no listener, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		NsdServiceInfo gone = new NsdServiceInfo();
		gone.setServiceName("Other\tcookie2");
		gone.setServiceType(SRV_TYPE);
		gone.setPort(closed.getLocalPort());
		Run.Menu(m, R.id.ExportTCP);
		NetSearchDlg d = Run.Shown(NetSearchDlg.class);
		Discover(m, gone);
		Run.ClickItem(d.findViewById(R.id.TheList), "Other");
		Run.WaitFor(() -> m.getString(R.string.IDS_EXPORTERROR).equals(Run.AlertText()));
		assertEquals(m.getString(R.string.IDS_EXPORTERROR), Run.AlertText());
		assertTrue(d.isShowing());
		d.dismiss();

		// a search that failed to start (the system drops its listener) closes all the same
		Run.Menu(m, R.id.ExportTCP);
		d = Run.Shown(NetSearchDlg.class);
		NsdManager nsd = (NsdManager)m.getSystemService(Context.NSD_SERVICE);
		NsdManager.DiscoveryListener l = ((ShadowNsdManager)Shadow.extract(nsd)).getDiscoveryListeners(SRV_TYPE).get(0);
		// The listener is removed before the failure is reported, and dismissing must still close
		// the dialog.
		nsd.stopServiceDiscovery(l);
		l.onStartDiscoveryFailed(SRV_TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
		d.dismiss();
		assertFalse(d.isShowing());
	}

	// Job 41 before API 21: a search closed before its JmDNS instance is made leaves none open.
	@Test
	public void JmDNSSearchClosed() throws Exception
	{
		Main m = StartGroups();
		ReflectionHelpers.setStaticField(Util.class, "s_SDKLevel", 18);
		NetSearchDlg d;
		try
		{
			Run.Menu(m, R.id.ExportTCP);
			d = Run.Shown(NetSearchDlg.class);
			// Dismissed at once, before the background search has made its JmDNS instance.
			d.dismiss();
		}
		finally
		{
			ReflectionHelpers.setStaticField(Util.class, "s_SDKLevel", 35);
		}
		// Waits up to 200 x 50 ms = 10 s for the JmDNSsearch thread to end; m_DNS must then be
		// null.
		for (int i = 0; i < 200 && Run.Alive("JmDNSsearch"); i++)
			Thread.sleep(50);
		assertNull(ReflectionHelpers.getField(d, "m_DNS"));
	}

	// Jobs 36, 38 before API 19: export to the card (the group's text too), then import through the
	// card list (none: IDS_NOKDG; several: ChooseDlg).
	@Test
	public void CardExportImport() throws Exception
	{
		Main m = StartGroups();
		m.AddToGroup((short)8, GroupFile.Fave.Origin.AddedFromEntry);
		m.AddTangoToGroup(SANRIN, GroupFile.Fave.Origin.AddedFromCompounds);
		List<String> rows = Rows(m);
		// A mounted card together with SDK level 18 sends file exports and imports to external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReflectionHelpers.setStaticField(Util.class, "s_SDKLevel", 18);
		try
		{
			Run.Menu(m, R.id.ImportFromFile);
			// With no files on the card yet, import gives IDS_NOKDG.
			assertEquals(m.getString(R.string.IDS_NOKDG), Run.AlertText());
			int[][] exports = { { R.id.ExportFile, R.string.IDS_EXPORTEDTOCARD }, { R.id.ExportTxt, R.string.IDS_EXPORTOK }, { R.id.ExportWin, R.string.IDS_EXPORTOK } };
			for (int[] e : exports)
			{
				Run.Menu(m, e[0]);
				// Each export asks for confirmation first, and the positive button writes to the
				// card.
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				Run.Idle();
				assertEquals(m.getString(e[1]), ShadowToast.getTextOfLatestToast());
			}
			assertTrue(new File(Environment.getExternalStorageDirectory(), "WelverixGroups.ksg").isFile());

			Run.Menu(m, R.id.Clear);
			Run.Menu(m, R.id.ImportFromFile);
			ChooseDlg c = Run.Shown(ChooseDlg.class);
			// The card holds two importable files, so a chooser appears.
			assertEquals(2, Run.Find(c.getWindow().getDecorView(), ListView.class, null).getCount());
			Run.ClickItem(Run.Find(c.getWindow().getDecorView(), ListView.class, null), "WelverixGroups.ksg");
		}
		finally
		{
			ReflectionHelpers.setStaticField(Util.class, "s_SDKLevel", 35);
		}
		assertEquals(m.getString(R.string.IDS_MERGEOK), ShadowToast.getTextOfLatestToast());
		// The merge from the card restores both the kanji and the word.
		assertEquals(rows, Rows(m));
	}
}
