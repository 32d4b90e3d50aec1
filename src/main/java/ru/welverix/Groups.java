/*
 * Implements the groups tab: it keeps a GroupFile of named groups, each holding kanji and word
 * ("tango") faves, and shows them as a spinner of groups over a list of the selected group's
 * faves. The constructor loads the file from private app storage; if the file is unreadable it
 * copies it to external storage and starts a new file. createTabContent builds the two adapters
 * and the views, so the fields that hold them stay null until it runs. Each edit goes through
 * m_File, then SetDirty, which schedules an autosave one minute later, then an adapter Reload so
 * the views re-query. Imports merge into m_File and save at once. m_Sel, the shown group, and
 * m_KSel, the fave under the last context menu, are shared by the menu handlers.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.welverix.GroupFile.ContentFilter;
import ru.welverix.GroupFile.Fave;
import ru.welverix.GroupFile.Filter;
import ru.welverix.util.BogusIDException;
import ru.welverix.util.Callback;
import ru.welverix.util.Combi;
import ru.welverix.util.DownloadProgressDialog;
import ru.welverix.util.DummyStringLog;
import ru.welverix.util.OnCrash;
import ru.welverix.util.StringLog;
import ru.welverix.util.Util;

public class Groups extends TabBase implements TabHost.TabContentFactory, Main.TabController, Callback<String>
{
	/**
	 * m_Sel indexes the group shown. m_KSel is the unfiltered index, within that group, of the
	 * fave whose context menu was opened last; OnMenu and Call act on it. m_SavedSel is the group
	 * number last read from or written to the "GroupNo" preference, so SaveChanges writes the
	 * preference only when the selection has changed.
	 */
	private int m_Sel = -1, m_KSel = -1, m_SavedSel = -1;
	/**
	 * True while m_File holds edits not yet written to m_FileName; only SetDirty changes it.
	 */
	private boolean m_bDirty = false;
	private GroupFile m_File = null;
	private KanjiAdapter m_KanjiAda = null;
	private GroupsAdapter m_GroupsAda = null;
	private ListView m_TheList = null;
	private Spinner m_TheSpin = null;
	private File m_FileName = null;
	private ImportServer m_ImpSrv = null;
	/**
	 * A no-argument Handler posts to the looper of the thread that built this object. The single
	 * Runnable instance lets removeCallbacks cancel a pending autosave.
	 */
	private final Handler m_AutosaveHandler = new Handler();
	private final Runnable m_Autosaver = () -> SaveChanges();
	/**
	 * Difficulty filter applied to the fave list; switching groups resets it to All.
	 */
	private Filter m_Filter = Filter.All;

	/**
	 * Adapts the selected group to the ListView through m_FilteredFaves, which maps each list
	 * position to a fave index in the group. When that array is empty, the adapter reports one
	 * placeholder row instead of none.
	 */
	private class KanjiAdapter implements ListAdapter, OnCreateContextMenuListener, AdapterView.OnItemClickListener
	{
		/**
		 * Observers registered by the ListView; Reload notifies each of them. The register method
		 * ignores a repeated registration.
		 */
		final ArrayList<DataSetObserver> m_Obs = new ArrayList<DataSetObserver>();
		private int[] m_FilteredFaves = null;

		public KanjiAdapter()
		{
			FilterFaves();
		}

		/**
		 * Rebuilds the position-to-fave map for m_Sel and m_Filter. For a filter other than All it
		 * makes two passes, first counting the matches and then filling an array of exactly that
		 * size. Example: if only faves 0 and 2 of a four-fave group pass the filter, the map
		 * becomes {0, 2}, and list position 1 shows fave 2.
		 */
		private void FilterFaves()
		{
			int cKanji = KCount();
			if (m_Filter == Filter.All)
			{
				// Just take them all!
				m_FilteredFaves = Combi.Range(cKanji);
			}
			else
			{
				int cOkay = 0;
				for (int j = 0; j < cKanji; j++)
					if (m_File.GetFave(m_Sel, j).InDifficultyFilter(m_Filter))
						cOkay++;

				m_FilteredFaves = new int[cOkay];
				int i = 0;
				for (int j = 0; j < cKanji; j++)
					if (m_File.GetFave(m_Sel, j).InDifficultyFilter(m_Filter))
						m_FilteredFaves[i++] = j;
			}                
		}

		private boolean FilteredEmpty()
		{
			return m_FilteredFaves.length == 0;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int i)
		{
			return true;
		}

		@Override
		public int getCount()
		{
			// Never returns 0: an empty map still yields one row, the placeholder message. isEmpty
			// returns false for the same reason.
			int cKanji = m_FilteredFaves.length;
			if (cKanji == 0)
				cKanji = 1;
			return cKanji;
		}

		@Override
		public Object getItem(int i)
		{
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			// 1 marks a real fave row and 0 the placeholder; onItemClick relies on this to ignore
			// taps on the message.
			return FilteredEmpty() ? 0 : 1;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getView(int i, View convView, ViewGroup parent)
		{
			View v = convView;
			// The layout depends on bEmpty, and getItemViewType reports the same split, so a
			// recycled convView already has the matching layout and a view only needs inflating
			// when none is passed.
			boolean bEmpty = FilteredEmpty();
			// Note: the number of view types can't change, see getViewTypeCount.
			if (v == null)
				v = getLayoutInflater().inflate(bEmpty ? R.layout.emptylist : R.layout.kanjiitem, parent, false);

			// Empty() tells a group with no faves apart from a group whose faves the filter all
			// hides, and each case gets its own message.
			if (bEmpty)
				((TextView)v.findViewById(R.id.Message)).setText(Empty() ? R.string.IDS_EMPTYGROUP : R.string.IDS_NONEINFILTER);
			else
			{
				// Translates the list position through the filter map before reading the fave.
				final GroupFile.Fave fave = m_File.GetFave(m_Sel, m_FilteredFaves[i]);

				TextView nick = (TextView)v.findViewById(R.id.TheNick);
				// Word faves are rendered from their hash, with the user's nick taking the place
				// of the rendered reading. Kanji faves are looked up by number.
				if (fave.Tango())
				{
					String[] kanji = RenderTangoEx(fave.Hash);
					((TextView)v.findViewById(R.id.TheKanji)).setText(kanji[0]);
					nick.setText(kanji[1]);
				}
				else
				{
					try
					{
						// Only a positive kanji number is looked up in DB.
						if (fave.Nomer > 0)
						{
							((TextView)v.findViewById(R.id.TheKanji)).setText(DB.StringByNomer(fave.Nomer));
							nick.setText(DB.GetNick(fave.Nomer));
						}
					}
					catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e)
					{
						// A lookup that runs past the bounds of a DB array or string shows "?" in
						// place of the nick.
						nick.setText("?");
					}
				}
				Util.SetJFont(v, R.id.TheKanji);
				// The nick is colored by mark: gray for Easy, dark red for Hard, white otherwise.
				if (fave.Flag == GroupFile.Fave.Flags.Easy)
					nick.setTextColor(0xff808080);
				else if (fave.Flag == GroupFile.Fave.Flags.Hard)
					nick.setTextColor(0xffb00000);
				else
					nick.setTextColor(0xffffffff);
			}
			return v;
		}

		@Override
		public int getItemViewType(int i)
		{
			// Type 1 is the placeholder and type 0 a fave row; getViewTypeCount must keep
			// returning 2 for this split to hold.
			return FilteredEmpty() ? 1 : 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver obs)
		{
			if (!m_Obs.contains(obs))
				m_Obs.add(obs);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver obs)
		{
			int idx = m_Obs.indexOf(obs);
			if (idx != -1)
				m_Obs.remove(idx);
		}

		/**
		 * Call after any change to the shown group's contents, to m_Sel or to m_Filter. It
		 * refilters first so that the observers re-query a count and rows that match the new data.
		 */
		void Reload()
		{                
			FilterFaves();

			for (DataSetObserver obs : m_Obs)
				obs.onChanged();
		}

		// Creation is delayed until the menu is required
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
		{
			// The placeholder row gets no menu, because nothing is inflated for it. Move items are
			// judged on the unfiltered index: in a group of five faves, index 0 hides MoveUp and
			// index 4 hides MoveDown, even when the filter shows fewer rows. Rename applies to
			// word faves only.
			if (!FilteredEmpty())
			// list exists
			{
				m_KSel = m_FilteredFaves[((AdapterContextMenuInfo)menuInfo).position];
				getMenuInflater().inflate(R.menu.groupkanji, menu);
				menu.findItem(R.id.MoveUp).setVisible(m_KSel > 0);
				menu.findItem(R.id.MoveDown).setVisible(m_KSel < KCount() - 1);
				menu.findItem(R.id.Rename).setVisible(m_File.GetFave(m_Sel, m_KSel).Tango());
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Clicks on the placeholder row, id 0, do nothing.
			if (id == 1)
			{
				GroupFile.Fave fave = m_File.GetFave(m_Sel, m_FilteredFaves[position]);
				try
				{
					Main().FaveDisplay(fave);
				}
				catch (BogusIDException e)
				{
					// A fave that cannot be displayed produces a debug report with its stored
					// fields instead of a message to the user.
					App().SendDebugReport("ClickOnBogusKanjiFave",
						String.format("inner=%s\nwh=%s\nn=%d\nh=%x\nt=%s", 
							e.getCause().getMessage(), fave.Where, fave.Nomer, fave.Hash, fave.Tango()));
				}
			}
		}
	}

	public static File GroupFilePath(Context ctx)
	{
		// The groups file lives in the app's private "Data" directory, which Context.getDir
		// creates if it is missing.
		return new File(ctx.getDir("Data", Context.MODE_PRIVATE), "Groups.ksg");
	}

	public Groups(Main host)
	{
		super(host);

		m_File = new GroupFile();
		m_FileName = GroupFilePath(Main());
		try
		{
			// A new file is also created when the file is missing, when Load returns false, or
			// when the file loads with zero groups.
			if (!m_FileName.exists() || !m_File.Load(m_FileName, true, GroupFile.Fave.Origin.Loaded)
				|| m_File.NumGroups() == 0)
				m_File.CreateNew(this);
		}
		catch (Exception e)
		{
			if (m_FileName.exists())
			{
				// Copies the unreadable file to the first unused name from
				// WELVERIX_Groups_bad_1.ksg to WELVERIX_Groups_bad_199.ksg in external storage. If
				// all 199 names exist, no copy is made, but the exception is still logged.
				File sd = Environment.getExternalStorageDirectory();
				if (sd != null)
				{
					// Keep a copy of the unreadable file under the first free name
					for (int i = 1; i < 200; i++)
					{
						File bad = new File(sd, String.format("WELVERIX_Groups_bad_%d.ksg", i));
						if (!bad.exists())
						{
							Util.Copy(m_FileName, bad);
							break;
						}
					}

					OnCrash.LogException(e, new File(sd, "welverix_crash"));
				}
			}
			m_File.CreateNew(this);
		}
		// m_SavedSel keeps the raw preference value while m_Sel is clamped. Example: a saved 7
		// with only 3 groups gives m_Sel 0 and m_SavedSel 7, so the next SaveChanges writes 0
		// back.
		int savedGroup = GetPrefs().getInt("GroupNo", 0);
		m_Sel = m_SavedSel = savedGroup;
		if (m_Sel < 0 || m_Sel >= m_File.NumGroups())
			m_Sel = 0;
		// The import server created here is closed in OnDestroy.
		m_ImpSrv = new ImportServer(host, this);
	}

	/**
	 * Feeds the group spinner. A position is both the group index and the item id. The closed
	 * spinner shows the bare name, and the drop-down list adds the fave count.
	 */
	private class GroupsAdapter implements SpinnerAdapter, AdapterView.OnItemSelectedListener
	{
		// INPUT getView, getDropDownView - build a list
		// INPUT Reload - trigger a reload
		// OUTPUT getItemId - to get the selected ID from the spinner

		final ArrayList<DataSetObserver> m_Obs = new ArrayList<DataSetObserver>();

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.groupitemdrop, parent, false);
			((TextView)convertView.findViewById(R.id.TheName)).setText(GetGroupTitleText(position));
			return convertView;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver obs)
		{
			if (!m_Obs.contains(obs))
				m_Obs.add(obs);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver obs)
		{
			int idx = m_Obs.indexOf(obs);
			if (idx != -1)
				m_Obs.remove(idx);
		}

		void Reload()
		{
			// Notifies each observer so that the spinner re-reads the group count and names after
			// groups are added, renamed or deleted.
			for (int i = 0, s = m_Obs.size(); i < s; i++)
				m_Obs.get(i).onChanged();
		}

		@Override
		public int getCount()
		{
			return m_File.NumGroups();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.groupitem, parent, false);
			((TextView)v.findViewById(R.id.TheName)).setText(m_File.GroupName(position));
			return v;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean isEmpty()
		{
			return m_File.NumGroups() == 0;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			// If the item is already selected, it's still being passed.
			if (position != m_Sel)
			{
				// Keep the current list position in the current group
				GroupData groupData = (GroupData)m_File.GetGroupData(m_Sel);
				// Per-group scroll data lives in m_File's group slot and is created on first use.
				if (groupData == null)
					m_File.SetGroupData(m_Sel, groupData = new GroupData());
				// Index is the first visible row and Pos is that row's top offset in pixels;
				// together they let setSelectionFromTop restore the exact scroll.
				groupData.Index = m_TheList.getFirstVisiblePosition();
				View firstChild = m_TheList.getChildAt(0);
				groupData.Pos = (firstChild == null) ? 0 : firstChild.getTop();

				m_Sel = position;
				// A filter does not carry over to the next group. The menu is refreshed so that
				// its check marks follow m_Filter.
				if (m_Filter != Filter.All)
				{
					m_Filter = Filter.All;
					Main().RefreshMenu();
				}
				m_KanjiAda.Reload();

				// Don't forget to restore the current list position in the group
				final GroupData restored = (GroupData)m_File.GetGroupData(position);
				// The restore is posted so that it runs after the list has taken the new data from
				// Reload.
				if (restored != null)
					Main().Post(() -> m_TheList.setSelectionFromTop(restored.Index, restored.Pos));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Prompts for a group name. pos -1 means a new group; any other value renames that group and
	 * pre-fills its current name.
	 */
	private class RenameDlg extends PromptDlg
	{
		private int m_Pos;

		public RenameDlg(Context ctx, int pos)
		{
			super(ctx);
			m_Pos = pos;
			if (m_Pos == -1)
			{
				setTitle(R.string.IDS_GROUPNEW);
				((TextView)findViewById(R.id.TheMessage)).setText(R.string.IDSC_GROUPNEWNAME);
			}
			else
			{
				setTitle(R.string.IDS_GROUPRENAME);
				m_Edit.setText(m_File.GetGroup(m_Pos).Name);
			}
		}

		@Override
		protected void OnDone(String name)
		{
			int newGroup;
			if (m_Pos == -1)
				newGroup = m_File.AddGroup(name);
			else
			{
				m_File.RenameGroup(m_Pos, name);
				newGroup = -1;
			}
			m_GroupsAda.Reload();
			SetDirty();
			if (newGroup != -1)
			{
				final int sel = newGroup;
				// Selecting the new group is posted so that the spinner has taken the reloaded
				// count first; the selection then goes through onItemSelected like a user's
				// choice.
				Main().Post(() -> m_TheSpin.setSelection(sel));
			}
			Main().RefreshMenu();
		}
	}

	/**
	 * Scroll state saved per group: Index is the first visible list row, and Pos is that row's top
	 * offset.
	 */
	static class GroupData
	{
		public int Index, Pos;
	}

	@Override
	public void SaveState(android.os.Bundle outState)
	{
	}

	@Override
	public void RestoreState(android.os.Bundle inState)
	{
	}

	@Override
	public View createTabContent(String tag)
	{
		// The KanjiAdapter is built here, so it filters whichever group m_Sel holds at this point.
		LinearLayout v = (LinearLayout)getLayoutInflater().inflate(R.layout.groups, null, false);

		m_TheList = (ListView)v.findViewById(R.id.TheList);
		m_TheList.setAdapter(m_KanjiAda = new KanjiAdapter());

		m_TheSpin = (Spinner)v.findViewById(R.id.Group);
		m_TheSpin.setAdapter(m_GroupsAda = new GroupsAdapter());
		m_TheSpin.setOnItemSelectedListener(m_GroupsAda);

		Main().registerForContextMenu(m_TheList);
		m_TheList.setOnCreateContextMenuListener(m_KanjiAda);
		m_TheList.setOnItemClickListener(m_KanjiAda);

		// The spinner starts on group 0, so a restored group other than 0 is selected by a posted
		// call once the spinner is attached.
		final int sel = m_Sel;
		if (sel != 0)
			Main().Post(() -> m_TheSpin.setSelection(sel));

		return v;
	}

	@Override
	public void BuildMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.groups, menu);
	}

	// Whenever a group's data is changed, changes are considered unsaved until it is saved
	// or autosaved.
	private void SetDirty(boolean b)
	{
		m_bDirty = b;

		m_AutosaveHandler.removeCallbacks(m_Autosaver);
		if (b)
			m_AutosaveHandler.postDelayed(m_Autosaver, 60000); // In one minute from now
	}

	private void SetDirty()
	{
		SetDirty(true);
	}

	private void Mark(Fave.Flags flag)
	{
		// Marks the context-menu fave; Reload then refilters, because the new mark may take the
		// fave out of the active filter.
		m_File.Mark(m_Sel, m_KSel, flag);
		SetDirty();
		m_KanjiAda.Reload();
	}

	// Codes: 1001 - mobile groups file, 1002 - Windows groups file, 1003 - text of one group
	private void ExportToCard(int code, String param)
	{
		// param arrives as the default file name that ExportToFile passes in.
		if (code == Main.REQCODE_CREATEDOCFOREXPORT)
			ExportMobileToCard();
		else if (code == Main.REQCODE_CREATEDOCFOREXPORT_WINDOWS)
			ExportWin();
		else if (code == Main.REQCODE_CREATEDOCFOREXPORT_TEXT)
			ExportTxt(param);
	}

	/**
	 * On KitKat and later, the system's create-document picker is opened with defName as the
	 * suggested name, and the result returns through Main with code, ending in OnExportFile. On
	 * older systems a dialog offers either writing to external storage or sharing. param is the
	 * share path, for example "text/3" for group 3.
	 */
	private void ExportToFile(Feat feat, Feat cardFeat, String defName, String mime, int code, String param)
	{

		if (Util.SDKLevel() >= Build.VERSION_CODES.KITKAT)
		{
			Feature(feat);
			Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.putExtra(Intent.EXTRA_TITLE, defName)
				.setType(mime);

			Main().startActivityForResult(saveIntent, code);
		}
		else
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(this).setMessage(R.string.IDS_EXPORTWHERE);

			dlg.setCancelable(true)
				.setPositiveButton(R.string.IDS_EXPORTTOCARD,
					(DialogInterface dialog, int which) -> {
						Feature(cardFeat);
						ExportToCard(code, defName);
					})
				.setNeutralButton(R.string.IDS_EXPORTSHARE,
					(DialogInterface dialog, int which) -> {
						ShowSharesheet(feat, param, mime, defName);
					}).create().show();
		}
	}

	private void ShowSharesheet(Feat sharefeat, String sharePath, String mime, String title)
	{
		Feature(sharefeat);

		// The shared stream is a content URI on this package's ".groupexport" authority, followed
		// by the format path.
		Uri forShare = Uri.parse("content://" + getPackageName() + ".groupexport/" + sharePath);
		Intent shareIntent = new Intent()
			.setAction(Intent.ACTION_SEND)
			.putExtra(Intent.EXTRA_STREAM, forShare)
			.setType(mime)
			.putExtra(Intent.EXTRA_TITLE, getString(R.string.IDS_GROUPEXPORTTITLE))
			.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]
			{ new ComponentName(this, Lookup.class) })
			.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The export is registered with the provider before the chooser opens, so that a target
		// can read the URI as soon as it is picked.
		GroupExportProvider.StartExport(this, forShare, title);

		Intent chooser = Intent.createChooser(shareIntent, getString(R.string.IDS_GROUPEXPORTTITLE));
		// Read access to the URI is granted to each package that resolves the chooser intent.
		for (ResolveInfo ri : getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY))
			grantUriPermission(ri.activityInfo.packageName, forShare, Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(chooser);
	}

	@Override
	public boolean OnMenu(MenuItem item)
	{
		// Dispatches on the menu item id and always returns false. Items on a fave act on m_KSel,
		// which the last context menu set.
		final int id = item.getItemId();
		if (id == R.id.NewGroup)
			new RenameDlg(this, -1).show();
		else if (id == R.id.RenameGroup)
			new RenameDlg(this, m_Sel).show();
		else if (id == R.id.DeleteGroup)
		{
			// The last remaining group can't be deleted. Deleting the last index moves the
			// selection back one: with 3 groups, deleting group 2 leaves m_Sel at 1.
			if (m_Sel >= 0 && m_File.NumGroups() > 1)
			{
				m_File.DeleteGroup(m_Sel);
				if (m_Sel >= m_File.NumGroups())
					--m_Sel;
				m_TheSpin.setSelection(m_Sel);
				m_GroupsAda.Reload();
				m_KanjiAda.Reload();
				SetDirty();
				Main().RefreshMenu();
			}
		}
		else if (id == R.id.MarkEasy)
			Mark(Fave.Flags.Easy);
		else if (id == R.id.MarkHard)
			Mark(Fave.Flags.Hard);
		else if (id == R.id.MarkNormal)
			Mark(Fave.Flags.Normal);
		else if (id == R.id.KanjiDelete)
		{
			m_File.Delete(m_Sel, m_KSel);
			SetDirty();
			m_KanjiAda.Reload();
		}
		else if (id == R.id.Import)
		{
			Feature(Feat.IMPORTSTD);
			new ImportDlg(Main(), null).show();
		}
		else if (id == R.id.Rename)
		{
			Fave fv = m_File.GetFave(m_Sel, m_KSel);
			String[] kanji = RenderTangoEx(fv.Hash);
			new FaveRename(Main(), kanji[1], this).show();
		}
		else if (id == R.id.ExportFile)
		{
			ExportToFile(Feat.EXPORTD, Feat.EXPORTC, App.LANG("WelverixGroups.ksg", "JishopGroups.ksg"),
				"application/octet-stream", Main.REQCODE_CREATEDOCFOREXPORT, "mobile/");
		}
		else if (id == R.id.ExportWin)
		{
			ExportToFile(Feat.EXPORTCW, Feat.EXPORTCW, App.LANG("WelverixGroups.kdg", "JishopGroups.kdg"),
				"application/octet-stream", Main.REQCODE_CREATEDOCFOREXPORT_WINDOWS, "win/");
		}
		else if (id == R.id.ExportTxt)
		{
			String fileName = App.LANG("WelverixGroup_", "JishopGroup_") + m_File.GroupName(m_Sel).replace('/', '_') + ".txt";
			ExportToFile(Feat.EXPORTCT, Feat.EXPORTCT, fileName, "text/plain", Main.REQCODE_CREATEDOCFOREXPORT_TEXT, "text/" + Integer.toString(m_Sel));
		}
		else if (id == R.id.ImportFromFile)
		{
			Feature(Feat.IMPORTC);

			if (Util.SDKLevel() >= Build.VERSION_CODES.KITKAT)
				Main().OpenFileForReading(Main.REQCODE_OPENDOCFORIMPORT);
			else
				ImportFileFromCard();
		}
		else if (id == R.id.ExportTCP)
		{
			Feature(Feat.EXPORTN);
			// Network export is refused on API levels 21 and 22, the only levels above
			// KITKAT_WATCH and below M.
			if (Util.SDKLevel() > Build.VERSION_CODES.KITKAT_WATCH && Util.SDKLevel() < Build.VERSION_CODES.M)
				Toast.makeText(this, getString(R.string.IDS_NOTON5), Toast.LENGTH_SHORT).show();
			else
			{
				new NetSearchDlg(Main(), this, m_ImpSrv.Cookie()).show();
			}
		}
		else if (id == R.id.MoveUp)
			Move(m_KSel - 1, m_KSel);
		else if (id == R.id.MoveDown)
			Move(m_KSel, m_KSel + 1);
		else if (id == R.id.CopyAll)
			CopyAll();
		else if (id == R.id.Paste)
			Paste();
		else if (id == R.id.Clear)
		{
			m_File.Clear(m_Sel);
			SetDirty();
			m_KanjiAda.Reload();
		}
		else if (id == R.id.Copy)
		{
			Fave fv = m_File.GetFave(m_Sel, m_KSel);
			Copy(fv);
		}
		else if (id == R.id.Drill)
			new Drill(Main(), m_Sel).show();
		else if (id == R.id.FlashCards)
			new FlashCardsDlg(Main(), m_Sel).show();
		else if (id == R.id.ExpandWords)
		{
			long[] hs = m_File.GetGroupHashes(m_Sel);
			// A null result means the group holds no words, and a toast says so.
			if (hs != null)
				Main().FaveDisplayHashes(hs);
			else
				Toast.makeText(this, R.string.IDS_NOWORDSINGROUP, Toast.LENGTH_SHORT).show();
		}
		else if (id == R.id.GroupsSettings)
			startActivity(new Intent(this, Prefs.class).putExtra("Groups", true));
		else if (id == R.id.ViewAll)
			ApplyFilter(Filter.All);
		else if (id == R.id.ViewHardOnly)
			ApplyFilter(Filter.HardOnly);
		else if (id == R.id.ViewNotEasy)
			ApplyFilter(Filter.NotEasy);

		return false;
	}

	/**
	 * Native renderer for a word hash. Callers read index 0 as the word text and index 1 as its
	 * reading or nick, and pass either 1 or 3 as the second argument.
	 */
	static private native String[] RenderTango(long hash, int inclNick);

	/**
	 * Called with the document URI the user picked. The request code chooses the format, and the
	 * text format exports whichever group is selected when the result arrives. The stream is
	 * closed in every case.
	 */
	public void OnExportFile(Intent intent, int cmd)
	{
		Uri fileUri = intent.getData();
		OutputStream outFile = null;
		try
		{
			outFile = getContentResolver().openOutputStream(fileUri);

			if (cmd == Main.REQCODE_CREATEDOCFOREXPORT)
				m_File.SaveEx(outFile, UserDB());
			else if (cmd == Main.REQCODE_CREATEDOCFOREXPORT_WINDOWS)
				ExportWin(outFile);
			else if (cmd == Main.REQCODE_CREATEDOCFOREXPORT_TEXT)
				ExportGroup(outFile, m_Sel);
			Toast.makeText(this, R.string.IDS_EXPORTOK, Toast.LENGTH_SHORT).show();
		}
		catch (IOException e)
		{
			Alert(R.string.IDS_EXPORTERROR);
		}
		finally
		{
			Util.SafeClose(outFile);
		}
	}

	private String GetURIDisplayName(Uri uri)
	{
		// Returns the lower-cased display name, or null when the provider returns no row, so that
		// the extension checks that follow ignore case.
		Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
			null, null, null);
		if (cursor.getCount() < 1)
		{
			cursor.close();
			return null;
		}

		cursor.moveToFirst();
		String fileName = cursor.getString(0).toLowerCase();
		cursor.close();
		return fileName;
	}

	public void OnImportFile(Intent intent)
	{
		InputStream inFile = null;
		Uri fileUri = intent.getData();

		String fileLowerName = GetURIDisplayName(fileUri);
		if (fileLowerName == null) return;

		ContentResolver resolver = getContentResolver();
		try
		{
			GroupFile groupFile;
			GroupFile.HashNickSet nicks;
			// .ksg files parse with their nick table; .kdg files go through the Windows importer
			// and carry no nicks. Any other extension is rejected before any stream is opened.
			if (fileLowerName.endsWith(".ksg"))
			{
				inFile = resolver.openInputStream(fileUri);
				groupFile = new GroupFile();
				nicks = new GroupFile.HashNickSet();
				if (!groupFile.LoadEx(inFile, nicks, DummyStringLog.Dummy(), GroupFile.Fave.Origin.Imported))
				{
					Alert(R.string.IDS_BADGROUPFILE);
					return;
				}
			}
			else if (fileLowerName.endsWith(".kdg"))
			{
				inFile = resolver.openInputStream(fileUri);
				GroupFileFromWindows windows = new GroupFileFromWindows();
				if (windows.Import(this, inFile, App()))
				{
					groupFile = windows;
					nicks = null;
				}
				else
				{
					Alert(String.format(getString(R.string.IDS_BADKDG), fileLowerName));
					return;
				}
			}
			else
			{
				Alert(R.string.IDS_NOTAGROUPFILE);
				return;
			}

			// The stream is closed before the merge and nulled so that the finally block does not
			// close it again.
			Util.SafeClose(inFile);
			inFile = null;
			Merge(groupFile, nicks, DummyStringLog.Dummy());
			Toast.makeText(this, getString(R.string.IDS_MERGEOK), Toast.LENGTH_SHORT).show();
		}
		catch (FileNotFoundException e)
		{
			Alert(R.string.IDS_IMPORTERROR);
		}
		catch (IOException e)
		{
			Alert(R.string.IDS_IMPORTERROR);
		}
		finally
		{
			Util.SafeClose(inFile);
		}
	}

	private void ApplyFilter(Filter filter)
	{
		m_Filter = filter;
		m_KanjiAda.Reload();
		Main().RefreshMenu();
	}

	private UserDB UserDB()
	{
		return Main().UserDB();
	}

	/**
	 * Writes the whole file in the .ksg format used by the file and network exports.
	 */
	public void ExportMobile(OutputStream outFile) throws IOException
	{
		m_File.SaveEx(outFile, UserDB());
	}

	private void ExportMobileToCard()
	{
		ExportToCard(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				// Writes to the root of external storage, overwriting a file of the same name, and
				// closes the stream even when saving fails.
				File dest = new File(Environment.getExternalStorageDirectory(),
					App.LANG("WelverixGroups.ksg", "JishopGroups.ksg"));

				FileOutputStream of = new FileOutputStream(dest);
				try
				{
					m_File.SaveEx(of, UserDB());
				}
				finally
				{
					of.close();
				}
				return null;
			}
		}, R.string.IDS_EXPORTEDTOCARD);
	}

	private void ExportToCard(Callable<Void> action)
	{
		ExportToCard(action, R.string.IDS_EXPORTOK);
	}

	/**
	 * Runs once write permission has been requested. Any exception thrown by the action becomes an
	 * export-error alert; otherwise the given success message is shown.
	 */
	private void ExportToCardWithPermissions(Callable<Void> action, int IDS_OK)
	{
		try
		{
			action.call();
			Toast.makeText(this, getString(IDS_OK), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			Alert(R.string.IDS_EXPORTERROR);
		}
	}

	private void ExportToCard(Callable<Void> action, final int IDS_OK)
	{
		// External storage is checked first; the permission request then runs the action through
		// its callback.
		if (Util.HaveExternalStorage())
			Util.RequestStorageWrite(Main(), () -> 
			{
				ExportToCardWithPermissions(action, IDS_OK);
			});
		else
			Alert(R.string.IDS_NOSDCARD);
	}

	private void ExportTxt(final String fileName)
	{
		ExportToCard(() -> {
			File dest = new File(Environment.getExternalStorageDirectory(), fileName);

			ExportGroup(new FileOutputStream(dest), m_Sel);
			return null;
		});
	}

	public void ExportGroup(OutputStream outFile, int group) throws IOException
	{
		Util.SaveTextToStream(outFile, Util.s_UTF8, writer -> ExportGroup(writer, group));
	}

	/**
	 * Writes one line per fave of the group, in stored order: the text, a tab, then the reading or
	 * nick.
	 */
	private void ExportGroup(PrintWriter tw, int idx)
	{
		GroupFile.Fave[] faves = m_File.GetFaveArray(idx);
		for (GroupFile.Fave fv : faves)
		{
			if (fv.Tango())
			{
				String[] rendered = RenderTangoEx(fv.Hash);
				tw.printf("%s\t%s\n", rendered[0], rendered[1]);
			}
			else
			{
				tw.printf("%s\t%s\n", DB.StringByNomer(fv.Nomer), DB.GetNick(fv.Nomer));
			}
		}
	}

	private void ExportWin()
	{
		ExportToCard(new Callable<Void>()
		{
			@Override
			public Void call() throws IOException
			{
				File dest = new File(Environment.getExternalStorageDirectory(),
					App.LANG("WelverixGroups", "JishopGroups") + ".kdg");

				ExportWin(new FileOutputStream(dest));
				return null;
			}
		});
	}


	public void ExportWin(OutputStream outFile) throws IOException
	{
		Util.SaveTextToStream(outFile, Util.s_UTF8, writer -> m_File.SaveForWindows(writer));
	}

	// The extended group clipboard data is a .-delimited list of faves
	private void Paste()
	{
		ClipboardManager clip = GetClipboard();
		String pastedExt = Util.GetExtGroupData(clip);
		if (pastedExt != null)
		{
			final String[] faves = pastedExt.split("\\.");
			// process the inverse of ForClipboardExt
			for (String item : faves)
			{
				Fave.Flags fl = Fave.Flags.Normal;

				// Each item is an optional mark letter (H or E), then either T with a word hash or
				// a bare kanji number. Example: "H12.ET-345.7" adds kanji 12 as Hard, word hash
				// -345 as Easy and kanji 7 as Normal.
				if (item.charAt(0) == 'H')
				{
					fl = Fave.Flags.Hard;
					item = item.substring(1);
				}
				else if (item.charAt(0) == 'E')
				{
					fl = Fave.Flags.Easy;
					item = item.substring(1);
				}

				if (item.charAt(0) == 'T')
				{
					long th = Long.parseLong(item.substring(1));
					m_File.AddTango(m_Sel, th, fl, Fave.Origin.Pasted);
				}
				else
				{
					short nom = Short.parseShort(item);
					m_File.AddKanji(m_Sel, nom, fl, Fave.Origin.Pasted);
				}
			}

			AfterAdd();
		}
		else if (clip.hasText())
		{
			// Paste plain text
			int[] kanji = Util.ExtractKanji(clip.getText());
			// Plain text is used only when no group data is on the clipboard; a null result means
			// the text holds no kanji.
			if (kanji != null)
			{
				// Each kanji found in pasted plain text is added by its number, all with the normal flag.
				for (int nomer : kanji)
					m_File.AddKanji(m_Sel, (short)nomer, Fave.Flags.Normal, Fave.Origin.Pasted);

				AfterAdd();
			}
			else
				Alert(R.string.IDS_NOKANJI);
		}
		else
			Alert(R.string.IDS_NOKANJI);
	}

	/**
	 * Encodes one fave in the form that Paste decodes. Normal faves get no mark letter, and a word
	 * hash is written in decimal with its sign.
	 */
	private static void ForClipboardExt(Fave f, StringBuilder res)
	{
		if (f.Flag == Fave.Flags.Easy)
			res.append('E');
		else if (f.Flag == Fave.Flags.Hard)
			res.append('H');
		if (f.Tango())
		{
			res.append('T');
			res.append(f.Hash);
		}
		else
		{
			res.append(f.Nomer);
		}
	}

	private static String ForClipboardExt(Fave f)
	{
		StringBuilder tmp = new StringBuilder();
		ForClipboardExt(f, tmp);
		return tmp.toString();
	}

	private void Copy(String text, String clipExt)
	{
		ClipboardManager clip = GetClipboard();
		// With group data present, the clip carries the plain text for other apps together with
		// the URI that Paste reads back. Without it, the clip is plain text only.
		if (clipExt != null)
		{
			// The group data is carried in the clip item's URI, under the welverix or jishop scheme
			// picked by App.LANG.
			if (clip instanceof android.content.ClipboardManager)
			{
				android.content.ClipboardManager aclip = (android.content.ClipboardManager)clip;
				if (aclip != null)
				{
					ClipData data = new ClipData("", new String[]
					{ ClipDescription.MIMETYPE_TEXT_PLAIN }, new ClipData.Item(text, null,
						Uri.parse(App.LANG("welverix", "jishop") + "://group/" + clipExt)));
					aclip.setPrimaryClip(data);
				}
			}
		}
		else
			clip.setText(text);
	}

	private static String JText(Fave f)
	{
		return f.Tango() ? RenderTango(f.Hash, 1)[0] : DB.StringByNomer(f.Nomer);
	}

	private void Copy(Fave f)
	{
		Copy(JText(f), ForClipboardExt(f));
	}

	private void CopyAll()
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder sbgrp = new StringBuilder();
		// Covers the whole group in stored order, ignoring the filter. The text parts are joined
		// with no separator, while the group data puts a '.' before every item after the first.
		for (Fave fv : GetKanjiArray(m_Sel))
		{
			sb.append(JText(fv));

			if (sbgrp.length() > 0)
				sbgrp.append('.');
			ForClipboardExt(fv, sbgrp);
		}

		Copy(sb.toString(), sbgrp.toString());
	}

	private void Move(int from, int to)
	{
		// Swaps the faves at the two indices of the shown group.
		m_File.Exchange(m_Sel, from, to);
		SetDirty();
		m_KanjiAda.Reload();
	}

	private byte[] SaveToMemory() throws IOException
	{
		// Serializes in the same .ksg format as the file export; ExportTo sends these bytes over
		// the network.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		m_File.SaveEx(os, UserDB());
		byte[] res = os.toByteArray();
		os.close();
		return res;
	}

	private void Merge(GroupFile src, GroupFile.HashNickSet nicks, StringLog msg)
	{
		// Merges into m_File, then stores the imported nicks in the user DB, reloads whichever
		// adapters exist, and saves at once instead of waiting for the autosave.
		m_File.Merge(src, msg);
		SetDirty();
		if (nicks != null && nicks.nicks != null && nicks.nicks.length > 0)
			ApplyNicks(nicks);
		if (m_KanjiAda != null)
			m_KanjiAda.Reload();
		if (m_GroupsAda != null)
			m_GroupsAda.Reload();
		SaveChanges();
	}

	private void ApplyNicks(GroupFile.HashNickSet nicks)
	{
		UserDB udb = UserDB();
		for (GroupFile.HashNick hn : nicks.nicks)
			udb.SetNick(hn.Hash, hn.Nick);
	}

	private ProgressDialog GetProgress(int msgId)
	{
		return new DownloadProgressDialog(this, msgId);
	}

	@Override
	public void Call(String value)
	{
		// Called back by FaveRename with the new nick for the fave at m_KSel. The nick goes to the
		// user DB by hash, not into m_File, so the groups file is not marked dirty.
		Fave fav = m_File.GetFave(m_Sel, m_KSel);
		UserDB().SetNick(fav.Hash, value);
		m_KanjiAda.Reload();
	}

	@Override
	public void RefreshMenu(Menu menu)
	{
		// The delete item stays disabled while only one group exists, matching the check in
		// OnMenu.
		menu.findItem(R.id.DeleteGroup).setEnabled(m_File.NumGroups() > 1);
		// view filters
		menu.findItem(R.id.ViewAll).setChecked(m_Filter == Filter.All);
		menu.findItem(R.id.ViewHardOnly).setChecked(m_Filter == Filter.HardOnly);
		menu.findItem(R.id.ViewNotEasy).setChecked(m_Filter == Filter.NotEasy);
	}

	private String[] RenderTangoEx(long hash)
	{
		try
		{
			// A nick the user set for this hash replaces the rendered reading. If the native
			// renderer runs out of memory, the method returns two empty strings instead of
			// failing.
			String[] kanji = RenderTango(hash, 3);
			String nick = UserDB().GetNick(hash);
			if (nick != null)
				kanji[1] = nick;
			return kanji;
		}
		catch (java.lang.OutOfMemoryError e)
		{
			Log.e("Welverix", "===== OOM on tango " + Long.toString(hash));
			return new String[]
			{ "", "" };
		}
	}

	private String GetGroupTitleText(int pos)
	{
		// Produces, for example, "Verbs (12)" for a group named Verbs that holds 12 faves.
		return m_File.GroupName(pos) + " (" + Integer.toString(m_File.GetKanjiCount(pos)) + ")";
	}

	private int KCount()
	{
		return m_File.GetKanjiCount(m_Sel);
	}

	private boolean Empty()
	{
		return KCount() == 0;
	}

	/**
	 * Adds to the group shown, not to a group chosen by the caller.
	 */
	public void Add(short kanjiNo, Fave.Flags flag, Fave.Origin origin)
	{
		m_File.AddKanji(m_Sel, kanjiNo, flag, origin);
		AfterAdd();
	}

	public void Add(short kanjiNo, Fave.Origin origin)
	{
		Add(kanjiNo, Fave.Flags.Normal, origin);
	}

	private void AfterAdd()
	{
		SetDirty();
		if (m_KanjiAda != null)
			m_KanjiAda.Reload();

		// When the add makes the group's first fave, the list's context menu is registered again.
		if (KCount() == 1 && m_TheList != null) // first fave has been added!
		{
			// Register the context menu for the list
			Main().registerForContextMenu(m_TheList);
			m_TheList.setOnCreateContextMenuListener(m_KanjiAda);
		}
	}

	public void AddTango(long hash, Fave.Origin origin)
	{
		m_File.AddTango(m_Sel, hash, Fave.Flags.Normal, origin);
		AfterAdd();
	}

	public void SaveChanges()
	{
		// On a failed save the file stays dirty and no new autosave is scheduled; a toast is shown
		// only for an out-of-space error.
		if (m_bDirty)
		{
			try
			{
				m_File.Save(m_FileName);
				SetDirty(false);
			}
			catch (IOException e)
			{
				if (Util.IsOutOfSpaceError(e))
				{
					Toast.makeText(this, R.string.IDS_GROUPSAVEOUTOFSPACE, Toast.LENGTH_SHORT).show();
				}
			}
		}

		// Also, don't forget to save the selected group!
		if (m_Sel != m_SavedSel)
			GetPrefsEdit().putInt("GroupNo", m_Sel).apply();
		m_SavedSel = m_Sel;
	}

	public String[] GetGroupNames(boolean withCnt)
	{
		return m_File.GetGroupNames(withCnt);
	}

	public Fave[] GetKanjiArray(int group, Filter filter, ContentFilter kanjiFilter)
	{
		return m_File.GetFaveArray(group, filter, kanjiFilter);
	}

	public Fave[] GetKanjiArray(int group)
	{
		return m_File.GetFaveArray(group);
	}

	private static boolean IsDigitDash(char ch)
	{
		return Character.isDigit(ch) || ch == '-';
	}

	/**
	 * Creates a group from a string. 'T' followed by digits or '-' is a word hash, added only if
	 * DB.CheckTHash accepts it; any other code point is converted to a kanji number. Example:
	 * "T-42" followed by one kanji parses the hash -42 from the span after T, sets pos just before
	 * the next character, and the closing pos++ moves onto the kanji.
	 */
	public void AddGroup(String name, String contents, Fave.Origin origin)
	{
		int group = m_File.AddGroup(name);
		int pos = 0, uni;

		while (pos < contents.length())
		{
			uni = Util.UniAt(contents, pos);
			// A code point at or above 0x10000 takes two chars, so pos moves one extra step here
			// and one more at the end of the loop.
			if (uni >= 0x10000)
				pos++;

			if (uni == 'T') // tango!
			{
				int start = ++pos, fin = start;
				while (fin < contents.length() && IsDigitDash(contents.charAt(fin)))
					fin++;
				long hash = Long.parseLong(contents.substring(start, fin));
				if (DB.CheckTHash(hash))
					m_File.AddTango(group, hash, Fave.Flags.Normal, origin);
				pos = fin - 1;
			}
			else
			{
				short kanjiNo = (short)DB.NomerFromUniEx(uni);

				m_File.AddKanji(group, kanjiNo, Fave.Flags.Normal, origin);
			}

			pos++;
		}

		// Only the spinner is reloaded: the new group is not the one shown, so the fave list needs
		// no refresh.
		SetDirty();
		if (m_GroupsAda != null)
			m_GroupsAda.Reload();
	}

	public void ProcessImport(final byte[] data)
	{
		Log.d("welverix", "ProcImp");
		// Network-received data is merged only after the user confirms; it is parsed as a .ksg
		// file with its nick table.
		new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.IDS_RECEIVEDGROUPS)
			.setPositiveButton(R.string.IDS_YES, (DialogInterface dialog, int which) -> {
				GroupFile grp = new GroupFile();
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				GroupFile.HashNickSet nicks = new GroupFile.HashNickSet();
				try
				{
					if (!grp.LoadEx(is, nicks, DummyStringLog.Dummy(), GroupFile.Fave.Origin.ImportedOverAir))
						new AlertDialog.Builder(this)
							.setMessage(R.string.IDS_BADGROUPFILE)
							.setCancelable(true)
							.create().show();
					else
					// ok, merge them in!
					{
						Merge(grp, nicks, DummyStringLog.Dummy());
					}
				}
				catch (IOException e)
				{
					new AlertDialog.Builder(this)
						.setMessage(R.string.IDS_IMPORTERROR)
						.setCancelable(true)
						.create().show();
				}
                    })
			.setNegativeButton(R.string.IDS_NO, null).create().show();
	}

	public void ExportTo(InetAddress addr, int port, Dialog parent)
	{
		ProgressDialog prog = GetProgress(R.string.IDS_EXPORTING);
		try
		{
			// The progress dialog is handed to ExportClient. It is dismissed here only if the
			// groups cannot be serialized.
			byte[] data = SaveToMemory();
			ExportClient.ExportTo(prog, Main(), addr, port, parent, data);
		}
		catch (IOException e)
		{
			prog.dismiss();
		}
	}

	public void OnDestroy()
	{
		// Saves any pending edits and the selected group before the import server is closed.
		SaveChanges();
		if (m_ImpSrv != null)
			m_ImpSrv.Close();
	}

	private void ImportFileFromCard()
	{
		Feature(Feat.IMPORTC);

		if (Util.HaveExternalStorage())
		{
			// On KitKat and later the document picker is used. Otherwise, after read permission is
			// requested, external storage's root is scanned for .kdg and .ksg names: none shows an
			// alert, several open a chooser, and exactly one is imported directly.
			if (Util.SDKLevel() >= Build.VERSION_CODES.KITKAT)
			{
				Main().OpenFileForReading(Main.REQCODE_IMPORTFROMCARD);
			}
			else
			{
				Util.RequestStorageRead(Main(), () -> 
				{
					File sd = Environment.getExternalStorageDirectory();

					String[] dirList = sd.list(new FilenameFilter()
					{
						@Override
						public boolean accept(File dir, String filename)
						{
							String fileLowCase = filename.toLowerCase();
							return fileLowCase.endsWith(".kdg") || fileLowCase.endsWith(".ksg");
						}
					});

					if (dirList == null || dirList.length == 0)
						Alert(R.string.IDS_NOKDG);
					else if (dirList.length > 1)
						new ChooseDlg(Main(), sd, dirList, (File fileName) -> {
							ImportFileFromCard(fileName);
						}).show();
					else
						ImportFileFromCard(new File(sd, dirList[0]));
				});
			}
		}
		else
			Alert(R.string.IDS_NOSDCARD);
	}

	private void ImportFileFromCard(File fileName)
	{
		// The labelled block lets the IOException path skip the merge with break, while a parse
		// failure leaves with return.
		inCheck:
		{
			GroupFile grp;
			GroupFile.HashNickSet nicks = null;
			// The extension alone picks the Windows importer. Every other name is parsed as a .ksg
			// file, and LoadEx decides whether it is valid.
			if (fileName.getName().toLowerCase().endsWith(".kdg"))
			{
				grp = new GroupFileFromWindows();
				if (!((GroupFileFromWindows)grp).Import(this, fileName, App()))
				{
					Alert(String.format(getString(R.string.IDS_BADKDG), fileName.getName()));
					return;
				}
			}
			else
			// ? further checking will ensure whether it's a good Groups file, don't worry
			{
				FileInputStream is = null;
				try
				{
					grp = new GroupFile();
					nicks = new GroupFile.HashNickSet();
					is = new FileInputStream(fileName);

					boolean success = grp.LoadEx(is, nicks, DummyStringLog.Dummy(), GroupFile.Fave.Origin.ImportedSD);
					is.close();

					if (!success)
					{
						Alert(R.string.IDS_BADGROUPFILE);
						return;
					}
				}
				catch (IOException e)
				{
					Util.SafeClose(is);
					Main().App().SendExceptionReport(e);
					Alert(R.string.IDS_IMPORTERROR);
					break inCheck;
				}
			}

			Merge(grp, nicks, DummyStringLog.Dummy());
			Toast.makeText(this, getString(R.string.IDS_MERGEOK), Toast.LENGTH_SHORT).show();
				
		}
		
	}

	/**
	 * Any change to marks made elsewhere dirties the file; the list reloads only when the changed
	 * group is the one shown.
	 */
	public void OnMarksChanges(int group)
	{
		SetDirty();
		if (group == m_Sel && m_KanjiAda != null)
			m_KanjiAda.Reload();
	}

	/**
	 * Copies each fave's mark into the new group but records the given origin for all of them. The
	 * new group is then selected through a posted spinner call, as RenameDlg does.
	 */
	public void CreateGroup(String name, GroupFile.Fave[] faves, GroupFile.Fave.Origin origin)
	{
		final int sel = m_File.AddGroup(name);
		for (GroupFile.Fave f : faves)
			if (f.Tango())
				m_File.AddTango(sel, f.Hash, f.Flag, origin);
			else
				m_File.AddKanji(sel, f.Nomer, f.Flag, origin);

		if (m_GroupsAda != null)
			m_GroupsAda.Reload();
		SetDirty();

		if (m_TheSpin != null)
			Main().Post(() -> m_TheSpin.setSelection(sel));
		Main().RefreshMenu();
	}

	public void OnDebug()
	{
		FileInputStream is = null;
		try
		{
			// Loads Groups.ksg from the root of external storage into a separate GroupFile, only
			// to log the parser's messages; m_File is not touched, and errors are ignored.
			GroupFile grp = new GroupFile();
			is = new FileInputStream(new File(
				Environment.getExternalStorageDirectory(),
				"Groups.ksg"));

			GroupFile.HashNickSet nicks = new GroupFile.HashNickSet();
			StringLog log = DummyStringLog.Dummy();

			if (grp.LoadEx(is, nicks, log, GroupFile.Fave.Origin.ImportedWindows))
			{
				Log.d("Welverix", log.toString());
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			Util.SafeClose(is);
		}
	}
}
