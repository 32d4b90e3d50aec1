/*
 * Lists the system fonts that can draw one kanji, each row showing the font file name and the
 * kanji in that font. The dialog is its own ListAdapter over m_Fonts, which is filled once in the
 * constructor and never changes. On the first run, font files lacking a fixed probe glyph are
 * collected and saved under "NoKanjiFonts" so later runs skip them without testing. SystemFonts
 * needs API 29, which InfoDlg checks before opening this dialog.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.SystemFonts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.welverix.util.Util;

public class InFontsDlg extends Dialog implements ListAdapter
{
	/**
	 * Filled only in the constructor, which is why the observer methods keep nothing.
	 */
	private ArrayList<FontItem> m_Fonts = new ArrayList<>();
	private String m_TheChar;

	private class FontItem
	{
		public String Name;
		public Typeface TheFont;
	};

	public InFontsDlg(Context context, int nomer)
	{
		super(context);
		ListView lv = new ListView(getContext());
		lv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(lv);
		setTitle(R.string.IDSC_INFONTSTITLE);
		m_TheChar = DB.StringByNomer(nomer);
		SharedPreferences prefs = Util.Prefs(this);
		// Cached set of font files without kanji glyphs
		Set<String> noKanjiFonts = prefs.getStringSet("NoKanjiFonts", null);
		// A missing preference marks the first run, the only one that builds and saves the set.
		boolean cached = noKanjiFonts != null;
		if (!cached)
			noKanjiFonts = new HashSet<>();
		Paint p = new Paint();
		for (Font f: SystemFonts.getAvailableFonts()) {
			String name = f.getFile().getName();
			Typeface tf = new Typeface.CustomFallbackBuilder(
				new FontFamily.Builder(f).build()).build();
			if (tf != Typeface.DEFAULT) {
				p.setTypeface(tf);
				// On the first run the set is still empty, so hasGlyph alone decides; on later
				// runs a cached font is skipped even if it has this glyph.
				if (!noKanjiFonts.contains(name) && p.hasGlyph(m_TheChar)) {
					FontItem fi = new FontItem();
					fi.Name = name;
					fi.TheFont = tf;
					m_Fonts.add(fi);
				}
				// Only the fixed probe character decides caching, whatever character this dialog
				// shows.
				if (!cached && !p.hasGlyph("\u4eba"))
					noKanjiFonts.add(name);
			}
		}
		if (!cached)
			prefs.edit().putStringSet("NoKanjiFonts", noKanjiFonts).apply();
		lv.setAdapter(this);
	}

	@Override
	public int getCount()
		{ return m_Fonts.size(); }

	@Override
	public Object getItem(int i)
		{ return m_Fonts.get(i); }

	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver)
		{ }

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
		{ }

	@Override
	public boolean hasStableIds()
		{ return true; }

	@Override
	public int getViewTypeCount()
		{ return 1; }

	@Override
	public boolean isEmpty()
		{ return false; }

	@Override
	public boolean areAllItemsEnabled()
		{ return true; }

	@Override
	public boolean isEnabled(int position)
		{ return true; }

	@Override
	public long getItemId(int i)
		{ return i; }

	@Override
	public int getItemViewType(int i)
		{ return 0; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FontItem fi = m_Fonts.get(position);
		// The kanji text is the same in every row, so it is set only on inflation; recycled rows
		// keep it and get just a new name and typeface.
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.kanjiitem, parent, false);
			((TextView)convertView.findViewById(R.id.TheKanji)).setText(m_TheChar);
		}
		((TextView)convertView.findViewById(R.id.TheNick)).setText(fi.Name);
		((TextView)convertView.findViewById(R.id.TheKanji)).setTypeface(fi.TheFont);
		return convertView;
	}
}
