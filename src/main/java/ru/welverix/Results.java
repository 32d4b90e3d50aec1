/*
 * Hosts the results tab: a list of search hits plus an Entry view that shows one item. Each hit is
 * an int that is either a kanji number or, with the top bit set, a compound offset that native
 * code renders. On phones the entry view is stacked in the tab frame above the frame's own
 * content. On tablets it sits in a separate entry frame beside the list. SetResults only marks the
 * data dirty, and OnActivate later reloads the list, jumps straight to the entry for a single hit,
 * or strips overlays for several. Panels added through AddPanel own the menu until PanelOff drops
 * them.
 */
package ru.welverix;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import ru.welverix.util.BogusIDException;
import ru.welverix.util.Util;

/**
 * Collection of search results and standalone entries, mostly Kanji.
 */
public class Results extends TabBase
        implements TabHost.TabContentFactory, Main.TabController, AdapterView.OnItemClickListener,
        Main.TabContentContainer, Main.TabWithOrientation,
        AdapterView.OnItemLongClickListener {

    /**
     * Flag bit in a result value that marks a compound; the other 31 bits are its offset. For
     * example, 0x80000005 is compound 5, while plain 5 is kanji 5.
     */
    private static final int RESF_TANGO = 0x80000000;
    // Search results as an array of nomer's + current search context
    private int[] m_Results = null;
    /**
     * Search context; it is saved with the results and included in debug reports when a compound
     * fails to render.
     */
    private String m_Ctxt = null;
    /**
     * Set by SetResults and cleared by DisplayResults; OnActivate rebuilds the list only while it
     * is true.
     */
    private boolean m_ResultsDirty = false;
    /**
     * Starts true so the first OnActivate shows a random kanji; SetResults, ResetRandom and
     * RestoreState clear it, so real or restored content wins.
     */
    private boolean m_Random = true;
    // The adapter of our list
    private final ResultsAdapter m_TheAdapter = new ResultsAdapter();
    // contained Entry activity
    private Entry m_Entry = null;
    private ListView m_TheList;
    // container for both the list and the tab activities
    // also, parallel entry container
    private FrameLayout m_TabFrame = null, m_EntryFrame = null;
    /**
     * Panel that currently covers the tab frame; while it is non-null it builds and handles the
     * menu instead of the entry.
     */
    private Main.TabPanel m_Panel = null;
    /**
     * Makes the next RefreshMenu clear and repopulate the menu; set whenever the panel changes.
     */
    private boolean m_MenuDirty = true;
    private boolean m_Tablet;

    /**
     * Returns two strings for a compound: the first goes to the TheKanji view and the second to
     * TheNick. An IllegalArgumentException from it is caught in getView.
     */
    native
    private static String[] RenderCompound(int compoundIndex);

    /**
     * Native data that SaveState stores beside the results, so compound offsets can be rendered
     * again after a restore.
     */
    native
    private static int[] Offsets();

    native
    private static void RestoreOffsets(int[] data);

    public Results(Main m) {
        super(m);
        m_vw = getLayoutInflater().inflate(R.layout.results, null);
        m_TheList = (ListView) findViewById(R.id.TheList);
        m_TheList.setAdapter(m_TheAdapter);
        m_TheList.setOnItemClickListener(this);
        m_TheList.setOnItemLongClickListener(this);
        m_TabFrame = (FrameLayout) findViewById(R.id.TheFrame);
        // The layout has an EntryFrame only in tablet mode; on phones the entry shares m_TabFrame,
        // which then holds two base children instead of one.
        m_Tablet = (m_EntryFrame = (FrameLayout) findViewById(R.id.EntryFrame)) != null;
        if (!m_Tablet)
            m_EntryFrame = m_TabFrame;
    }

    /**
     * Callback from the Main activity, gives us the view
     */
    @Override
    public View createTabContent(String tag) {
        return m_vw;
    }

    /**
     * Called from the main thing
     */
    public void SetResults(int[] results, String context) {
        // Only stores the array; the list is refreshed on the next OnActivate through
        // m_ResultsDirty.
        m_Results = results;
        m_ResultsDirty = true;
        m_Ctxt = context;
        m_Random = false;
    }

    public void ResetRandom() {
        m_Random = false;
    }

    /**
     * Displays particular entry
     */
    public void EntryDisplay(int nomer) throws BogusIDException {
        ActivateEntry();

        m_Entry.EntryDisplay(nomer);

        Main().RefreshMenu();
    }

    /**
     * Creates the Entry lazily, removes every view stacked above the frame's base children (two on
     * phones, one on tablets), drops any panel, and re-adds the entry view if a dismissal removed
     * it.
     */
    private void ActivateEntry() {
        if (m_Entry == null) {
            m_Entry = new Entry(Main());
            m_EntryFrame.addView(m_Entry.GetView());
        }

        int baseFrameCount = m_Tablet ? 1 : 2;
        while (m_TabFrame.getChildCount() > baseFrameCount)
            m_TabFrame.removeViewAt(baseFrameCount);
        PanelOff();

        // The entry view is absent when the entry frame holds only its base children: one on
        // phones, where it shares the tab frame, and none on tablets.
        if (m_EntryFrame.getChildCount() == (m_Tablet ? 0 : 1)) {
            m_EntryFrame.addView(m_Entry.GetView());
            m_Entry.GetView().requestFocus();
        }
    }

    /**
     * Callback from the list
     */
    @Override
    public void onItemClick(AdapterView<?> aa, View v, int pos, long id) {
        // Id 0 belongs to the placeholder row shown when there are no results, so a click on it
        // does nothing. Compound ids keep their flag bit and reach EntryDisplay as negative ints.
        if (id != 0) EntryDisplay((int) id);
    }

    /**
     * Called by main activity to know what it's talking about
     */
    @Override
    public void BuildMenu(Menu menu) {
        // Only marks the menu dirty; the items are filled lazily in RefreshMenu.
        m_MenuDirty = true;
    }

    @Override
    public void RefreshMenu(Menu menu) {
        if (m_MenuDirty) {
            menu.clear();
            if (m_Panel != null) m_Panel.BuildMenu(menu);
            else
                getMenuInflater().inflate(R.menu.entry, menu);
            m_MenuDirty = false;
        }
        if (m_Panel != null)
            m_Panel.RefreshMenu(menu);
        else
            m_Entry.RefreshMenu(menu);
    }

    @Override
    public boolean NeedMenu() {
        // A menu is needed when the entry is the top view, meaning the frame holds only its base
        // children, or when the active panel asks for one.
        return (m_TabFrame.getChildCount() == (m_Tablet ? 1 : 2) && m_Entry != null)
                || (m_Panel != null && m_Panel.NeedMenu());
    }

    @Override
    public boolean OnMenu(MenuItem mi) {
        // Returns from a panel to the entry; ActivateEntry removes the overlays.
        if (mi.getItemId() == R.id.BackToEntry) {
            ActivateEntry();
            return true;
        }
        if (m_Panel != null) return m_Panel.OnMenu(mi);
        return m_Entry.OnMenu(mi, this);
    }

    /**
     * Requires m_Results to be non-null. On tablets the list is hidden with fewer than two
     * results, which leaves only the entry pane in view.
     */
    private void DisplayResults() {
        m_TheAdapter.Reload();
        if (m_Results.length > 0)
            m_TheList.setSelection(0);
        if (m_Tablet)
            m_TheList.setVisibility(m_Results.length < 2 ? View.GONE : View.VISIBLE);
        m_ResultsDirty = false;
    }

    /**
     * Called from main activity
     */
    @Override
    public void OnActivate() {
        if (m_Random) {
            m_Random = false;
            // Shown only once: the flag is cleared first, so later activations skip this.
            EntryDisplay(DB.GetRandomKanji());
            Toast.makeText(this, R.string.ISC_RANDOMENTRY, Toast.LENGTH_LONG).show();
        }
        if (m_ResultsDirty) {
            SIPOff();
            DisplayResults();

            // and if single result - go to it.
            if (m_Results.length == 1) {
                // A single hit skips the list and opens its entry directly.
                EntryDisplay(m_Results[0]);
            } else if (m_Results.length > 1) {
                // For several hits, every child above the first is removed, including the entry on
                // phones, so the list becomes visible.
                while (m_TabFrame.getChildCount() > 1)
                    m_TabFrame.removeViewAt(1); // dismiss all windows over mine
                PanelOff();
            }
        }
        // On a tablet with nothing stacked over the list, focus goes to the entry pane; otherwise
        // the topmost view in the tab frame gets it.
        if (m_Tablet && m_Entry != null && m_TabFrame.getChildCount() == 1) {
            m_Entry.GetView().requestFocus();
        } else {
            m_TabFrame.getChildAt(m_TabFrame.getChildCount() - 1).requestFocus();
        }
    }

    /**
     * Clears the panel and forces a menu rebuild; it does nothing when no panel is set.
     */
    private void PanelOff() {
        if (m_Panel != null) {
            m_Panel = null;
            m_MenuDirty = true;
            Main().RefreshMenu();
        }
    }

    @Override
    public void OnPrefsUpdate(SharedPreferences prefs) {
        if (m_Entry != null)
            m_Entry.OnPrefsUpdate(prefs);
        EntryRerender();
    }

    @Override
    public boolean OnTryDismiss() {
        // Back handling happens in layers: first an overlay above the base children is removed,
        // then the entry handles back itself, then the entry view is removed if results lie
        // underneath. Returning false lets the caller handle back.
        if (m_TabFrame.getChildCount() > 2) {
            m_TabFrame.removeViewAt(m_TabFrame.getChildCount() - 1); // dismiss top window
            PanelOff();
            return true;
        }
        if (m_Entry != null && m_Entry.OnTryDismiss()) {
            return true;
        }
        // The entry view is removed only when there are results to fall back on; with none it
        // stays, and false is returned.
        if (m_TabFrame.getChildCount() == 2 && m_Results != null && m_Results.length > 0) {
            m_TabFrame.removeViewAt(m_TabFrame.getChildCount() - 1); // dismiss topmost view if no entry
            PanelOff();
            return true;
        }
        return false;
    }

    public void EntryRerender() {
        if (m_Entry != null)
            m_Entry.Rerender();
    }

    /**
     * Called from main activity
     */
    @Override
    public void RestoreState(Bundle b) {
        // The offsets are restored before SetResults and DisplayResults, so compound rows render
        // against the restored native data. The context gets the prefix "Restored ".
        m_Random = false;
        int[] results = b.getIntArray("Results");
        int[] ofs = b.getIntArray("ResultsNative");
        if (results != null && ofs != null) {
            RestoreOffsets(ofs);
            SetResults(results, "Restored " + b.getString("ResultsCtxt", ""));
            DisplayResults();
        }
        Bundle esb = b.getBundle("EntryState");
        if (esb != null) {
            ActivateEntry();
            m_Entry.RestoreState(esb);
        }
    }

    /**
     * Called from main activity
     */
    @Override
    public void SaveState(Bundle b) {
        // These keys must match the ones RestoreState reads: Results, ResultsNative, ResultsCtxt
        // and EntryState.
        if (m_Results != null) {
            b.putIntArray("Results", m_Results);
            b.putIntArray("ResultsNative", Offsets());
            if (m_Ctxt != null) b.putString("ResultsCtxt", m_Ctxt);
        }
        if (m_Entry != null) {
            Bundle esb = new Bundle();
            m_Entry.SaveState(esb);
            b.putBundle("EntryState", esb);
        }
    }

    /**
     * Adapter for the list with results
     */
    private class ResultsAdapter implements ListAdapter {
        /**
         * Hand-written adapter. With no results it reports one placeholder row with id 0 and the
         * emptylist layout, so isEmpty is always false. Only one observer is kept.
         */
        DataSetObserver m_Obs = null;

        @Override
        public int getCount() {
            return m_Results != null ? m_Results.length : 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return m_Results != null ? m_Results[i] : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Recycled views are safe because getItemViewType separates the placeholder (type 0)
            // from result rows (types 1 and 2), and both result types use kanjiitem.
            if (view == null)
                view = getLayoutInflater().inflate(
                        m_Results != null ? R.layout.kanjiitem : R.layout.emptylist,
                        parent, false);
            if (m_Results != null) {
                // Strips the flag to get the number or offset; for example 0x80000003 gives
                // compound offset 3.
                int c = m_Results[i] & ~RESF_TANGO;
                if ((m_Results[i] & RESF_TANGO) == 0) {
                    ((TextView) view.findViewById(R.id.TheKanji)).setText(DB.StringByNomer(c));
                    ((TextView) view.findViewById(R.id.TheNick)).setText(DB.GetNick(c));
                } else {
                    try {
                        String[] subs = RenderCompound(c);
                        ((TextView) view.findViewById(R.id.TheKanji)).setText(subs[0]);
                        ((TextView) view.findViewById(R.id.TheNick)).setText(subs[1]);
                    } catch (IllegalArgumentException ae) {
                        Main().App().SendDebugReport("BadTOffInResults",
                                String.format("Search:%s\nResCode:%d\nTOffs:%s", m_Ctxt, c, ae.getMessage()));
                        ((TextView) view.findViewById(R.id.TheKanji)).setText("");
                        ((TextView) view.findViewById(R.id.TheNick)).setText("");
                    }
                }
                Util.SetJFont(view, R.id.TheKanji);
            }
            return view;
        }

        @Override
        public int getItemViewType(int i) {
            // Type 1 is a kanji and type 2 a compound; getViewTypeCount must stay 3 to cover these
            // and the placeholder type 0.
            if (m_Results != null)
                return (m_Results[i] & RESF_TANGO) == 0 ? 1 : 2;
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            // A newly registered observer replaces the previous one; Reload notifies only this
            // one.
            m_Obs = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            m_Obs = null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        void Reload() {
            if (m_Obs != null) m_Obs.onChanged();
        }
    }

    @Override
    public void AddPanel(Main.TabPanel panel) {
        // The panel takes over the menu at once; PanelOff releases it on dismissal or when the
        // entry is activated.
        m_Panel = panel;
        m_MenuDirty = true;
        Main().RefreshMenu();
    }

    @Override
    public FrameLayout GetFrame() {
        return m_TabFrame;
    }

    @Override
    public void SetupOrientation(boolean landscape) {
        if (m_Panel != null && m_Panel instanceof Main.TabWithOrientation)
            ((Main.TabWithOrientation) m_Panel).SetupOrientation(landscape);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> aa, View v, int pos, long id) {
        // A kanji id is cast to short for AddToGroup. A compound id loses its flag, is resolved
        // through Entry and is added by hash. The event is always consumed, even on the
        // placeholder row.
        if (m_Results != null)
            if (((int) id & RESF_TANGO) == 0)
                Main().AddToGroup((short) id, GroupFile.Fave.Origin.AddedFromResults);
            else
                Main().AddTangoToGroup(Entry.THash(Entry.ResolveTOffset((int) id & ~RESF_TANGO)), GroupFile.Fave.Origin.AddedFromResults);

        return true;
    }

    public void ProcessEntryCommand(String s) {
        if (m_Entry != null)
            m_Entry.ProcessCommand(s, this);
    }
}
