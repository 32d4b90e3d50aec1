/*
 * Shows one Nomer's radical decomposition as a tree of rows inside a tab panel. The constructor
 * builds the top-level rows from the first decomposition, writes the title from their counts, adds
 * variant buttons when there are several decompositions, and lays the view out for the
 * orientation. Each DecompItem row can build its own child rows through BuildRadicalArray, either
 * on an expand tap or at once when it is deep enough, and its own variant buttons rebuild those
 * children. The outer flag m_BushuFound is shared by every row, so only the first bushu met in
 * creation order is marked. Tapping a radical shows its info in one shared WebView, or in a dialog
 * when the layout has no info area.
 */
package ru.welverix;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import ru.welverix.util.CallbackN;
import ru.welverix.util.RadInfoUtil;
import ru.welverix.util.Util;

/**
 * Main is the base context, so resources, preferences and Decomp.this as a Context all resolve
 * through it; Main() casts it back.
 */
public class Decomp extends ContextWrapper implements Main.TabWithOrientation, Main.TabPanel, View.OnClickListener
{
    private WebView m_RadInfo;
    private int m_Nomer;
    private boolean m_BushuFound = false;
    private static boolean s_xhdpi;
    private int m_nKanjiDecomp = 0;
    private Button[] m_KanjiDecompVariantButtons = null;
    private ImageButton m_ContextMenuButton = null;
    private RadDecomp[] m_KanjiDecomps;

    /**
     * Decomps must hold at least one entry. m_vw must be set before findViewById is used, and
     * m_Decomp must be built before ShowTitle, which reads it.
     */
    public Decomp(Main main, int Nomer, FrameLayout tab, RadDecomp[] Decomps)
    {
        super(main);
        m_Nomer = Nomer;
        m_KanjiDecomps = Decomps;
        m_vw = Main().getLayoutInflater().inflate(R.layout.decomp, tab, true);
        m_Decomp = BuildRadicalArray(Decomps[0].Decomp, (LinearLayout)findViewById(R.id.ThePanel), 1, 1, Nomer, false);
        ShowTitle(Nomer);
        ShowVariants();
        SetupOrientation(Util.IsLandscape(this));
    }

    private View findViewById(int id) { return m_vw.findViewById(id); }

    /**
     * With one decomposition or none, no buttons are made and m_KanjiDecompVariantButtons stays
     * null. Otherwise each button's tag is its index, non-alternate variants are bold, and variant
     * 0 starts selected.
     */
    private void ShowVariants()
    {
        int nDecomps = m_KanjiDecomps.length;
        if (nDecomps <= 1)
            return;

        LinearLayout VariantsLayout = (LinearLayout)findViewById(R.id.VariantsPanel);
        VariantsLayout.setVisibility(View.VISIBLE);
        m_KanjiDecompVariantButtons = new Button[nDecomps];
        for(int i = 0; i < nDecomps; ++i)
        {
            Button b = NewRoundButton(this, i, 0, 0, 6);
            if (!m_KanjiDecomps[i].Altern) b.setTypeface(null, Typeface.BOLD);
            if (i == 0) b.setSelected(true);
            m_KanjiDecompVariantButtons[i] = b;
            b.setOnClickListener(this);
            VariantsLayout.addView(b);
        }
    }

    /**
     * Sizes are scaled by Util.Density. Example: i = 0 at density 2 gives label "1", a 40 px
     * square and text size 16; zero margins are left unset. The tag i is what the click handlers
     * read back.
     */
    private Button NewRoundButton(Context ctxt, int i, int mt, int mb, int mr)
    {
        Button b = new Button(ctxt);
        double Density = Util.Density();
        b.setText(Integer.toString(i + 1));
        b.setTag(i);
        b.setTextSize((int)(8 * Density));
        int size = (int)(20 * Density);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(size, size);
        if (mt != 0) llp.topMargin = (int)(mt * Density);
        if (mb != 0) llp.bottomMargin = (int)(mb * Density);
        if (mr != 0) llp.rightMargin = (int)(mr * Density);
        b.setLayoutParams(llp);
        b.setBackgroundDrawable(ctxt.getResources().getDrawable(R.drawable.roundbutton));
        b.setPadding(0, 0, 0, 0);
        return b;
    }

    /**
     * A tap on the selected variant does nothing. Otherwise the top-level rows are rebuilt from
     * scratch, and m_BushuFound is reset first so the new rows can mark a bushu again.
     */
    public void onClick(View v)
    {
        int index = (Integer)v.getTag();
        if (index != m_nKanjiDecomp)
        {
            m_KanjiDecompVariantButtons[m_nKanjiDecomp].setSelected(false);
            m_nKanjiDecomp = index;
            m_KanjiDecompVariantButtons[m_nKanjiDecomp].setSelected(true);
            LinearLayout panel = (LinearLayout)findViewById(R.id.ThePanel);
            panel.removeAllViews();
            m_BushuFound = false;
            m_Decomp = BuildRadicalArray(m_KanjiDecomps[index].Decomp, panel, 1, 1, m_Nomer, false);
        }
    }

    private DecompItem[] m_Decomp;


    // DecompItem ///////////////////////////////////////////////////////////////////////////////////////////////////////

    protected Main Main()
        { return (Main)getBaseContext(); }

    /**
     * Merges duplicate radical IDs, keeping first-occurrence order and counting repeats. Example:
     * rads {5, 7, 5} with Offset 1 gives rows for 5 (x2) and 7, with idx_rad 1 and 2 and rad_count
     * 3.
     */
    private DecompItem[] BuildRadicalArray(short[] rads, LinearLayout panel, int Offset, int Level, int Parent, boolean bExpand)
    {
        // Maps each radical ID to its slot in rads_unique.
        SparseIntArray repeats = new SparseIntArray();
        int[] rads_unique = new int[rads.length];
        // Every slot starts at 1 for its first occurrence; only the first count slots are read.
        int[] rads_repeats = new int[rads.length]; Arrays.fill(rads_repeats, 1);
        int count = 0;

        for(int i = 0; i < rads.length; ++i)
        {
            int RadID = rads[i];
            // indexOfKey is needed because get returns 0 for a missing key, which is also the
            // valid slot 0.
            if (repeats.indexOfKey(RadID) >= 0)
                rads_repeats[repeats.get(RadID)]++;
            else
            {
                repeats.put(RadID, count);
                rads_unique[count++] = RadID;
            }
        }

        DecompItem[] Result = new DecompItem[count];

        for(int i = 0; i < count; ++i)
            Result[i] = new DecompItem(rads_unique[i], panel, rads_repeats[i], i + Offset, count + Offset, Level, Parent, bExpand);

        return Result;
    }

    /**
     * An inner class, so every row shares m_Nomer, m_BushuFound and m_RadInfo with the enclosing
     * Decomp.
     */
    class DecompItem implements View.OnClickListener
    {
        private int m_RID = 0;
        private DecompItem[] m_Items = null;
        private final int m_Level;
        private LinearLayout m_ItemsPanel = null;
        private Button m_BuExpand;
        private int m_nDecomp = 0;
        private Button[] m_DecompVariantButtons = null;
        private final RadDecomp[] m_Decomps;
        /**
         * 0 means no expand control, 1 to 3 picks one of three expand buttons, and 4 or more
         * expands the row as soon as it is built.
         */
        private final int m_nDecompDepth;

        /**
         * Depth and decompositions are fetched before DisplayRadical, which reads both. The view
         * is inflated unattached and added last, so rows appear in creation order.
         */
        public DecompItem(int RadID, LinearLayout panel, int reps, int idx_rad, int rad_count, int Level, int Parent, boolean bExpand)
        {
            m_RID = RadID;
            m_Level = Level;
            m_nDecompDepth = DB.GetRadicalDecompDepth(RadID);
            m_Decomps = DB.GetRadicalDecomposition(RadID);
            View vw = Main().getLayoutInflater().inflate(R.layout.decompitem, panel, false);
            m_ItemsPanel = (LinearLayout)vw.findViewById(R.id.ItemsPanel);
            DisplayRadical(vw, reps, idx_rad, rad_count, Parent, bExpand);
            panel.addView(vw);
        }

        private void DisplayRadical(View vw, int reps, int idx_rad, int rad_count, int Parent, boolean bExpand)
        {
            int unicode = DB.GetRadicalCharacter(m_RID);
            Button bu = (Button)vw.findViewById(R.id.RadCharacter);
            bu.setText(new String(Character.toChars(unicode)));
            Util.SetupTextViewForRadical(bu, unicode);
            bu.setOnClickListener(new OnRad());
            Util.SetJFont(bu);

            String RadName = DB.GetRadicalName(m_RID, null);
            TextView tw = (TextView)vw.findViewById(R.id.TheRadName);
            if (RadName == null)
                tw.setVisibility(View.GONE);
            else
                tw.setText(RadName);

            if (m_nDecompDepth == 0)
                { vw.findViewById(R.id.RLineAnchor).setVisibility(View.GONE); ((DecompItemBody)vw.findViewById(R.id.TheBody)).NoRLine();}
            else
            {
                if (m_nDecompDepth >= 4)
                {
                    // The children are built here, before the bushu check below, so in an
                    // auto-expanded row they are checked before the row itself; m_BuExpand stays
                    // null.
                    Expand();
                }
                else
                {
                    int[] buttons = new int[] { R.id.Expand, R.id.ExpandSmall, R.id.ExpandPale} ;
                    // Depth 3 picks Expand, 2 picks ExpandSmall and 1 picks ExpandPale.
                    m_BuExpand = (Button) vw.findViewById(buttons[3 - m_nDecompDepth]);
                    m_BuExpand.setVisibility(View.VISIBLE);
                    m_BuExpand.setOnClickListener(new OnExpand());
                }
            }

            if (reps > 1)
            {
                TextView trep = (TextView)vw.findViewById(R.id.TopRight);
                // Concatenating with a String gives, for example, reps 3 → "x3".
                trep.setText('x' + Integer.toString(reps));
            }

            DecompItemLeft lp = (DecompItemLeft)vw.findViewById(R.id.LeftPart);
            lp.SetHLine(idx_rad == 0);
            // Trace: nested rows (Offset 0) with 3 items get modes 3, 2, 1. Top-level rows (Offset
            // 1) never have idx_rad 0, so two items get 2 and 1, and a single item gets 1.
            lp.SetVLineMode(rad_count > 1 ? (idx_rad == 0 ? 3 : idx_rad == rad_count - 1 ? 1 : 2) : 0);
            // only the first radical found to be the bushu gets marked
            boolean bBushu = false;
            // Checked in creation order across all levels; only the top-level variant switch
            // resets the flag.
            if (!m_BushuFound && IsBushu(m_Nomer, m_RID))
                bBushu = true;
            m_BushuFound |= bBushu;
            lp.SetPhon(IsPhonetic(m_Nomer, m_RID));
            lp.SetBushu(bBushu);
            // Buttons exist only for 2 or 3 variants: two are stacked, and for three the first
            // sits on top with the other two in a horizontal row. For any other count
            // m_DecompVariantButtons stays null.
            if (m_Decomps.length > 1)
            {
                LinearLayout RLinePanel = (LinearLayout)vw.findViewById(R.id.RLinePanel);
                Context ctxt = vw.getContext();
                if (m_Decomps.length == 2)
                {
                    m_DecompVariantButtons = new Button[2];
                    RLinePanel.addView(NewVariantButton(ctxt, 0, 10, 3, 0));
                    RLinePanel.addView(NewVariantButton(ctxt, 1));
                }
                else if (m_Decomps.length == 3)
                {
                    m_DecompVariantButtons = new Button[3];
                    RLinePanel.addView(NewVariantButton(ctxt, 0, 10, 3, 0));
                    
                    LinearLayout panel = new LinearLayout(ctxt);
                    panel.setOrientation(LinearLayout.HORIZONTAL);
                    panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    panel.addView(NewVariantButton(ctxt, 1, 0, 0, 3));
                    panel.addView(NewVariantButton(ctxt, 2));
                    RLinePanel.addView(panel);
                }
            }
        }


        private Button NewVariantButton(Context ctxt, int index) { return NewVariantButton(ctxt, index, 0, 0, 0); }

        /**
         * The array must be allocated before this call, since the button is stored at its index
         * and the row listens for its clicks.
         */
        private Button NewVariantButton(Context ctxt, int index, int mt, int mb, int mr)
        {
            Button b = NewRoundButton(ctxt, index, mt, mb, mr);
            if (!m_Decomps[index].Altern) b.setTypeface(null, Typeface.BOLD);
            if (index == m_nDecomp) b.setSelected(true);
            b.setOnClickListener(this);
            m_DecompVariantButtons[index] = b;
            return b;
        }


        /**
         * Builds children one level deeper with Offset 0 and this radical as parent; it does not
         * clear m_ItemsPanel, so it is only called while m_Items is still null.
         */
        private void Expand()
        {
            m_Items = BuildRadicalArray(m_Decomps[m_nDecomp].Decomp, m_ItemsPanel, 0, m_Level + 1, m_RID, true);
            m_ItemsPanel.setVisibility(View.VISIBLE);
        }

        /**
         * If the row was never expanded, only the selection changes; the chosen variant is used by
         * the next Expand.
         */
        public void onClick(View v)
        {
            int idx = (Integer)v.getTag();
            if (idx != m_nDecomp)
            {
                m_DecompVariantButtons[m_nDecomp].setSelected(false);
                m_nDecomp = idx;
                m_DecompVariantButtons[m_nDecomp].setSelected(true);
                if (m_Items != null)
                {
                    m_ItemsPanel.removeAllViews();
                    m_Items = BuildRadicalArray(m_Decomps[idx].Decomp, m_ItemsPanel, 0, m_Level + 1, m_RID, true);
                }
            }
        }

        /**
         * Counts the leaves of the tree as built so far; an unexpanded row counts as 1. Example:
         * children A and B, with B expanded into C and D, give 1 + 2 = 3.
         */
        public int CountRadicals()
        {
            if (m_Items == null)
                return 1;
            int n = 0;
            for(int i = 0; i < m_Items.length; ++i)
                n += m_Items[i].CountRadicals();
            return n;
        }

        public int DecompDepth() { return m_nDecompDepth; }

        /**
         * The first tap builds the children; later taps only toggle their visibility, so built
         * rows and their chosen variants are kept.
         */
        private class OnExpand implements View.OnClickListener
        {
            public void onClick(View v)
            {
                if (m_Items == null)
                {
                    Expand();
                    ((Button)v).setText("-");
                }
                else
                {
                    boolean vis = m_ItemsPanel.getVisibility() == View.VISIBLE;
                    m_ItemsPanel.setVisibility(vis ? View.GONE : View.VISIBLE);
                    ((Button)v).setText(vis ? "+" : "-");
                }
            }
        }

        /**
         * The WebView is created once and shared by every row, and the menu button's listener is
         * replaced on each tap, so its menu acts on the last radical tapped.
         */
        private class OnRad implements View.OnClickListener
        {
            public void onClick(View v)
            {
                View TheRadInfo = findViewById(R.id.RadInfo);
                if (TheRadInfo != null)
                {
                    if (m_RadInfo == null)
                    {
                        m_RadInfo = Util.TryCreateWebView(Main(), null, (RelativeLayout)TheRadInfo);
                        if (m_RadInfo != null)
                        {
                            m_RadInfo.setId(R.id.TheWeb);
                            m_RadInfo.setTag("RadInfoDecomp");
                            m_RadInfo.setWebViewClient(new RadicalClient());
                            m_RadInfo.getSettings().setBuiltInZoomControls(PreferenceManager.getDefaultSharedPreferences(Decomp.this).getBoolean("ZoomControls", true));
                            ((RelativeLayout)TheRadInfo).addView(m_RadInfo);
                            m_ContextMenuButton = RadInfoUtil.CreateRadicalContextMenuButton((RelativeLayout)TheRadInfo, null);
                        }
                    }
                    LoadRadicalInfo(m_RID);
                    if (m_ContextMenuButton != null)
                        m_ContextMenuButton.setOnClickListener(m_OnMenu);
                }
                else
                    new RadicalInfoDlg(Main(), m_RID, m_CtxtMenuSink).show();
            }

            private final View.OnClickListener m_OnMenu = new View.OnClickListener(){ public void onClick(View v) {
                // The popup is given this radical's position ID from the search tab.
                short RadPosID = Main().SearchTab().GetRadPosID(m_RID);
                RadInfoUtil.ShowPopup(Decomp.this, v, m_OnContextMenuCommand, RadPosID);
            }};
        }

        /**
         * Each menu action first switches to tab 0, then forwards the radical ID to the search
         * tab.
         */
        private final RadInfoUtil.ContextMenuSink m_CtxtMenuSink = new RadInfoUtil.ContextMenuSink() {
            private Main m = Main();
            public void OnRadicalInfoMenuSelect(int rid)
                { m.ActivateTab(0); m.SearchTab().OnRadicalInfoMenuSelect(rid); }
            public void OnRadicalInfoMenuCollapse(int rid)
                { m.ActivateTab(0); m.SearchTab().OnRadicalInfoMenuCollapse(rid); }
        };

        private final CallbackN m_OnContextMenuCommand = cmd -> RadInfoUtil.OnContextMenuCommand(cmd, m_CtxtMenuSink, m_RID);
    }
    

    private View m_vw;

    /**
     * n counts top-level distinct radicals and n_rad counts leaves. Example: n = 2 and n_rad = 5
     * give "2-5", while n = n_rad = 3 gives "3". The single-radical text is used only when there
     * is one top-level row with one leaf.
     */
    private void ShowTitle(int Nomer)
    {
        int n = m_Decomp.length;
        int n_rad = 0;
        boolean merelyOne = n == 1;

        for(int i = 0; i < m_Decomp.length; ++i)
        {
            int count = m_Decomp[i].CountRadicals();
            merelyOne = merelyOne && count == 1;
            n_rad += count;
        }

        String template;
        if (!merelyOne)
        {
            template = Main().getString(R.string.IDS_DECOMPCOUNT);
            String counts = n == n_rad ? Integer.toString(n) : String.format("%d-%d",  n, n_rad);
            // language 0 needs a plural ending after the count
            if (App.GetLanguage() == 0)
            {
                // Trace: 3 → IDS_A, 13 → IDS_OV, 21 → "", 11 → IDS_OV, 5 → IDS_OV.
                int n1 = n_rad % 10;
                int n10 = n_rad / 10;
                String end;
                if (n1 >= 2 && n1 <= 4 && n10 != 1)
                    end = getString(R.string.IDS_A);
                else if (n1 == 1 && n_rad != 11)
                    end = "";
                else
                    end = getString(R.string.IDS_OV);
                template = String.format(template, DB.StringByNomer(Nomer), counts, end);
            }
            else
                template = String.format(template, DB.StringByNomer(Nomer), counts);
        }
        else
        {
            // A single row of depth 0 or 1 picks IDS_DECOMPONE; a deeper one picks
            // IDS_DECOMPONEPLUS.
            template = Main().getString(m_Decomp[0].DecompDepth() <= 1
	            ? R.string.IDS_DECOMPONE
	            : R.string.IDS_DECOMPONEPLUS);
            template = String.format(template, DB.StringByNomer(Nomer));
        }


        ((TextView)findViewById(R.id.TheTitle)).setText(template);
    }

    /**
     * Does nothing when the layout has no TheTop. The Measure view's declared width sets the info
     * area's width in landscape and its height in portrait, and the info area fills the other
     * dimension.
     */
    @Override
    public void SetupOrientation(boolean bLandscape)
    {
        View vwTop = findViewById(R.id.TheTop);
        if (vwTop == null)
            return;
        LinearLayout Top = (LinearLayout)vwTop;

        Top.setOrientation(Util.HV(bLandscape));

        View msr = findViewById(R.id.Measure);
        int size = msr.getLayoutParams().width;
        findViewById(R.id.RadInfo).setLayoutParams(new LinearLayout.LayoutParams(bLandscape ? size : LinearLayout.LayoutParams.MATCH_PARENT, bLandscape ? LinearLayout.LayoutParams.MATCH_PARENT : size));
    }


    public void BuildMenu(Menu menu)
        { Main().getMenuInflater().inflate(R.menu.decomp, menu); }

    public void RefreshMenu(Menu menu) { }

    /**
     * Returns false for any other item so the caller can handle it.
     */
    public boolean OnMenu(MenuItem mi)
    {
        if (mi.getItemId() == R.id.Collapse)
        {
            Main m = Main();
            m.Feature(Feat.COLLAPSEK);
            m.Collapse(new Decomposition(m_Nomer));
            m.ShowNote(R.string.IDS_NOTE_DECOMPOSE);
            return true;
        }

        return false;
    }

    /**
     * Links to another radical reload the same WebView; external navigation is left to the base
     * class.
     */
    private class RadicalClient extends RadicalInfoClient
    {
        @Override
        void OnInternalNav(int RadID)
            { LoadRadicalInfo(RadID); }

        @Override
        void OnExternalNav() {}

        public RadicalClient()
            { super(Main()); }
    }

    /**
     * Does nothing until the WebView exists. The asset base URL lets relative links in the
     * rendered HTML resolve under web/.
     */
    private void LoadRadicalInfo(int RadID)
    {
        if (m_RadInfo != null)
            m_RadInfo.loadDataWithBaseURL("file:///android_asset/web/", DB.RenderRadical(RadID), "text/html", "utf-8", null);
    }

    private static native boolean IsBushu(int Nomer, int RadID);
    private static native boolean IsPhonetic(int Nomer, int RadID);

    @Override
    public boolean NeedMenu() { return true; }
}
