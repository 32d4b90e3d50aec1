/*
 * Runs the kanji search tab. It inflates one of three size-specific layouts and gathers the search
 * inputs: a reading, a meaning, up to four selected radicals, a stroke count and option flags.
 * These go to native search routines, and the hits are passed to Main().ShowResults. Radicals come
 * either from the radical menu (JayPad pages or classic columns, which can be collapsed to a
 * subset) or from the handwriting pad, whose recognized kanji and radicals arrive through Call and
 * are listed as tappable previews. Text edits, radical picks and option changes all feed
 * UpdatePreview, which fills the preview bar with a quick search. Main drives the tab through the
 * overridden hooks, and SetupView must run again through ReloadView whenever the effective size
 * changes.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.CharBuffer;
import java.util.Random;

import ru.welverix.license.LicenseRequest;
import ru.welverix.license.OrderCookies;
import ru.welverix.license.TrialLicense;
import ru.welverix.util.Callback2;
import ru.welverix.util.CallbackN;
import ru.welverix.util.HScrollEx;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.RadInfoUtil;
import ru.welverix.util.ReadMeanWatcher;
import ru.welverix.util.Util;

/**
 * The tab's content is always m_Frame, whose inflated child is replaced by ReloadView. m_Menu is
 * created once in the constructor and moved into each new layout, while m_ThePad and every widget
 * field are looked up again each time SetupView runs.
 */
public class Search extends TabBase implements Main.TabController, MenuView.MenuSink,
        Main.TabWithKeys, Main.TabWithOrientation, TabHost.TabContentFactory,
        Callback2<int[],int[]>, RadInfoUtil.ContextMenuSink, ReadMeanWatcher.ReadMeanHost, PreviewBar.PreviewBarHost {

    /**
     * Indexed by effective size minus two in GetLayoutResourceID, so only sizes 2, 3 and 4 map to
     * a layout.
     */
    static final int[] Layouts = {
            R.layout.searchn, // normal size
            R.layout.searchl, // large size
            R.layout.searchxl, // x-large size
    };

    private static final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
    private static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * Number of selected-radical slots; m_K and m_Selection are sized by it, and OnRadicalClick
     * drops a pick once every slot is filled.
     */
    private static final int NUM_SEL = 4;
    /**
     * Ruler height in dp, multiplied by the display density in BuildClassicRuler.
     */
    private static final int RULER_HEIGHT = 25;
    /**
     * Number of menu pages or columns, indexed 0 to 9; the last one is labelled ">9" on the
     * classic ruler.
     */
    private static final int NUM_COLS = 10;

    // interface with native code
    private static native void NativeDebug();
    /**
     * Throws IllegalArgumentException for input it rejects, which OnSearch catches on its own so
     * the meaning fallback can still run; nStrokes -1 means no stroke filter.
     */
    private static native int[] KanjiSearch(String szReading, byte[] mean, int[] aRIDs, int nNumRIDs,
                                            boolean bInclFreq, boolean bDeepSearch, boolean bNonStd,
                                            int nStrokes, boolean bFilterE, boolean bFilterO) throws IllegalArgumentException;
    /**
     * Writes hit ids into aDest and returns how many it wrote; UpdatePreview passes the preview
     * bar's own buffer as aDest.
     */
    public static native int KanjiSearchPreview(String szReading, byte[] mean, int[] aRIDs, int nNumRIDs,
                                                                  boolean bInclFreq, boolean bDeepSearch, boolean bNonStd,
                                                                  int nStrokes, boolean bIncludeONReadings, boolean bIncludeKUNReadings, int[] aDest);
    public static native int[] KanjiSearchMeaningFallback(String in);
    private static native int[] TangoSearch(String reading, byte[] mean, int[] aKanjiIDs);
    /**
     * A non-null result makes OnSearch show these ids at once and skip every other search.
     */
    private static native int[] SearchWithKanji(String szReading);
    private static native short[] GetRadicalCollapseSet(short posID);
    private static native String DecodeKanaPartDesc(int rid);
    private static native String DecodeAlmostKana(char c);


    private final FrameLayout m_Frame;
    private PadView m_ThePad;

    private final Button m_K[] = new Button[NUM_SEL]; // buttons to show selected radicals
    private int m_Selection[] = new int[NUM_SEL]; // selected radical IDs, -1 for an empty slot
    private int m_Page;
    private int m_NagType; // 0 = app only (lj), 1 = fb, 2 = vk

    /**
     * Search options seeded from preferences in the constructor and refreshed by OnPrefsUpdate;
     * m_nStrokes 0 means no stroke filter and becomes -1 before any native call.
     */
    private boolean m_bDeep = false;
    private boolean m_bNS = false;
    private int m_nStrokes = 0;
    private boolean m_bCollapsed = false;
    /**
     * When true, the Reading field's text is searched as a meaning. It is set by tapping the title
     * in normal-size portrait pad mode, or by SetupOrientation, and cleared by opening the More
     * panel or by turning to landscape.
     */
    private boolean m_ReadingIsMeaning = false;
    /**
     * When false, opening a pad result resets the pad and empties both result lists.
     */
    private boolean m_PadLeave = false;
    /**
     * More-panel visibility read from a saved bundle; SetupOrientation consumes it once in the
     * normal size and then sets it back to null.
     */
    private Boolean m_SavedMore = null;
    private boolean m_UniSearch = true;
    /**
     * With the threshold on, words are also searched only when the kanji hits number no more than
     * m_UniSearchThreshold.
     */
    private boolean m_UniSearchWithThreshold = true;
    private int m_UniSearchThreshold = 5;

    /**
     * Classic-menu scroll offsets saved by the first Collapse and reapplied by Uncollapse.
     */
    private int m_MenuScrollPosX, m_MenuScrollPosY;

    private EditText m_Reading, m_Meaning;
    private ImageButton m_PageLeft, m_PageRight, m_More;
    private TextView m_WideRulerLabel;
    private LinearLayout m_ClassicRuler;
    private View m_WideRuler;
    private ScrollView m_MenuFrame; // bounds MenuHFrame vertically
    private HScrollEx m_MenuHFrame; // bounds m_Menu horizontally
    private PreviewBar m_PreviewBar;

    /**
     * Radical-id buffer reused by every UpdatePreview call; it has six entries, though at most
     * NUM_SEL are filled.
     */
    final int[] m_SelectedRadIDS = new int[6];

    /**
     * 0 for JayPad pages, 1 for classic columns; it may be forced to 1, and m_Menu.GetMode() can
     * differ from it while the menu is collapsed.
     */
    private int m_MenuMode;
    private boolean m_bForceClassicMenu;
    private boolean m_EnablePreview;
    /**
     * Effective size from Util.GetEffectiveSize, used to pick a layout; branches test >= 3 for the
     * large layouts with inline controls and >= 4 for the x-large one.
     */
    private int m_Size;
    private MenuView m_Menu;
    /**
     * Whether the handwriting pad is shown instead of the radical menu; SavePrefs stores it.
     */
    private boolean m_JiPad;

    /**
     * Reads preferences, settles the menu mode and builds m_Menu before SetupView runs, because
     * SetupView adds m_Menu to the layout and measures its columns for the ruler.
     */
    Search(Main main, SharedPreferences prefs) {
        super(main);
        m_MenuMode = Integer.parseInt(prefs.getString("MenuMode", "0")); // mode: 0=JayPad, 1=Classic
        m_bDeep = prefs.getBoolean("Deep", false);
        m_bNS = prefs.getBoolean("NonStd", false);
        m_PadLeave = prefs.getBoolean("JiPadLeave", false);
        m_EnablePreview = prefs.getBoolean("EnablePreview", true);
        m_UniSearch = prefs.getBoolean("UnifiedSearch", true);
        m_UniSearchWithThreshold = prefs.getBoolean("UnifiedSearchWithThreshold", true);
        m_UniSearchThreshold = Integer.parseInt(prefs.getString("UnifiedSearchThreshold", "5"));

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // In landscape the height is the short side, and in portrait the width, so screenSide is
        // the portrait width in both orientations.
        int screenSide = (config.orientation == Configuration.ORIENTATION_LANDSCAPE)? dm.heightPixels: dm.widthPixels;

        m_Size = Util.GetEffectiveSize(this, prefs);

        // Classic is forced when its full width fits that side. The flag stays false if classic
        // was already chosen, so only a forced classic mode overrides later preference changes in
        // OnPrefsUpdate.
        m_bForceClassicMenu = ((MenuView.ClassicWidth(this) <= screenSide) && (m_MenuMode != 1));
        if (m_bForceClassicMenu)
            m_MenuMode = 1;

        m_Menu = new MenuView(this, m_MenuMode, m_Size > 2, this);
        m_Menu.SetRadName(prefs.getBoolean("RadNameOn", false));

        m_Frame = new FrameLayout(this);
        // m_vw is the view TabBase works with; createTabContent hands out the same frame.
        m_vw = m_Frame;

        m_JiPad = prefs.getBoolean("JiPad", true);

        SetupView();
    }

    // inflates the layout for the current size and wires up its controls
    private void SetupView() {
        // Runs from the constructor and again from ReloadView after UnbindView has emptied
        // m_Frame. Every widget field is rebound here, so listeners set up earlier belong to views
        // that were thrown away.
        View vw = getLayoutInflater().inflate(GetLayoutResourceID(m_Size), null, false);
        m_Frame.addView(vw);

        // Each slot button carries its index as its tag for OnSelectedRadicalClick. This loop
        // empties every slot, so ReloadView must put m_Selection back afterwards.
        int[] ids = {R.id.K1, R.id.K2, R.id.K3, R.id.K4};
        View.OnClickListener onSel = v -> OnSelectedRadicalClick((Button) v);
        for (int i = 0; i < NUM_SEL; ++i) {
            m_K[i] = (Button) vw.findViewById(ids[i]);
            m_K[i].setOnClickListener(onSel);
            m_K[i].setTag(i);
            m_Selection[i] = -1;
        }

        m_Reading = ETById(R.id.Reading);
        m_Meaning = ETById(R.id.Meaning);
        // Each watcher passes its field's id to OnReadMeanChange, and that id becomes the preview
        // bar's anchor.
        m_Reading.addTextChangedListener(new ReadMeanWatcher(R.id.Reading, this));
        m_Meaning.addTextChangedListener(new ReadMeanWatcher(R.id.Meaning, this));
        // EnableEditClear is applied only from Lollipop on.
        if (Util.SDKLevel() >= Build.VERSION_CODES.LOLLIPOP) {
            EnableEditClear(m_Reading);
            EnableEditClear(m_Meaning);
        }
        Util.SetJFont(m_Reading);
        Util.SetJFont(m_Meaning);

        m_PreviewBar = new PreviewBar(LLById(R.id.KanjiPreviewBar), this, m_vw);

        m_MenuFrame = (ScrollView) vw.findViewById(R.id.MenuFrame);
        m_MenuHFrame = (HScrollEx) vw.findViewById(R.id.MenuHFrame);
        // m_Menu survives reloads; UnbindView detaches it from the old frame first, because a view
        // can have only one parent.
        m_MenuHFrame.addView(m_Menu);
        m_MenuHFrame.SetScrollListener(new OnMenuScroll());
        m_ClassicRuler = (LinearLayout) vw.findViewById(R.id.ClassicRuler);
        m_WideRuler = (LinearLayout) vw.findViewById(R.id.WideRuler);
        m_PageLeft = (ImageButton) vw.findViewById(R.id.PageLeft);
        m_PageLeft.setOnClickListener(new OnPage(-1));
        m_PageRight = (ImageButton) vw.findViewById(R.id.PageRight);
        m_PageRight.setOnClickListener(new OnPage(1));
        m_WideRulerLabel = (TextView) vw.findViewById(R.id.WideRulerLabel);
        ((ImageButton) vw.findViewById(R.id.Help)).setOnClickListener(new OnJiPadHelp());

        // The ruler is built from m_Menu's measured columns, so the menu must already be in place.
        // Then the ruler that matches the mode is shown, and the menu is scrolled to index 2.
        BuildClassicRuler();
        ShowProperRuler(m_MenuMode);
        SetDefaultScrollPos();

        // The large and x-large layouts hold the search options inline, while the normal layout
        // reaches them through the More panel and the SearchEx dialog.
        if (m_Size >= 3) {
            // The preview bar holds five results here, against four in the normal layout.
            m_PreviewBar.SetResultsCount(5);
            ((Button) vw.findViewById(R.id.Search)).setOnClickListener(new OnSearchClick(false));
            ((Button) vw.findViewById(R.id.SearchFull)).setOnClickListener(new OnSearchClick(true));

            CheckBox cbDeep = (CheckBox) findViewById(R.id.Deep);
            CheckBox cbNS = (CheckBox) findViewById(R.id.NonStd);
            cbDeep.setChecked(m_bDeep);
            cbNS.setChecked(m_bNS);
            // Checkbox changes take effect and refresh the preview at once; they reach the
            // preferences only through SavePrefs.
            cbNS.setOnCheckedChangeListener((button, checked) -> {
                m_bNS = checked;
                UpdatePreview(R.id.NonStd);
            });
            cbDeep.setOnCheckedChangeListener((button, checked) -> {
                m_bDeep = checked;
                UpdatePreview(R.id.Deep);
            });

            SeekBar sb = (SeekBar) findViewById(R.id.Strokes);
            sb.setProgress(m_nStrokes);
            // Extending OnStrokesChange keeps its label update and also records the stroke filter;
            // setProgress calls made by code pass fromUser false and leave m_nStrokes alone.
            sb.setOnSeekBarChangeListener(new OnStrokesChange(TVById(R.id.StrokeNo)) {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    super.onProgressChanged(bar, progress, fromUser);
                    if (fromUser) {
                        m_nStrokes = progress;
                        UpdatePreview(R.id.Strokes);
                    }
                }
            });

            Drawable frame = getResources().getDrawable(R.drawable.frame);
            findViewById(R.id.PadResultsFrame).setBackgroundDrawable(frame);
            findViewById(R.id.PadResultsFrameVert).setBackgroundDrawable(frame);
            findViewById(R.id.LikeUs).setOnClickListener(v -> OnLikeUs());

            // In x-large, the pad block gets a fixed 450 dp height and no weight, and the vertical
            // results frame takes the rest, so results are listed below the pad.
            if (m_Size >= 4) {
                OnOnKunChange onKun = new OnOnKunChange();
                ((CheckBox) findViewById(R.id.On)).setOnCheckedChangeListener(onKun);
                ((CheckBox) findViewById(R.id.Kun)).setOnCheckedChangeListener(onKun);

                View padBlock = findViewById(R.id.PadWithToolbarBlock);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) padBlock.getLayoutParams();
                // For example, a density of 2.0 gives 900 px.
                params.height = (int) (450 * Util.Density());
                params.weight = 0;
                padBlock.setLayoutParams(params);

                // results go into the vertical frame below the pad
                ScrollView vert = (ScrollView) findViewById(R.id.PadResultsFrameVert);
                params = (LinearLayout.LayoutParams) vert.getLayoutParams();
                params.height = 0;
                params.weight = 1;
                params.width = FILL_PARENT;
                vert.setLayoutParams(params);
                vert.setVisibility(View.VISIBLE);

                LinearLayout prlr = LLById(R.id.PadResults);
                HorizontalScrollView horz = (HorizontalScrollView) findViewById(R.id.PadResultsFrame);
                horz.setVisibility(View.GONE);
                // The horizontal frame is emptied so that PadResults can be moved into the
                // vertical frame and turned vertical.
                horz.removeAllViews();
                prlr.setOrientation(LinearLayout.VERTICAL);
                vert.addView(prlr);
            } else {
                // In the large layout only, the menu is centred in its frame and the vertical
                // results frame is stretched to full width.
                FrameLayout.LayoutParams fparams = (FrameLayout.LayoutParams) m_Menu.getLayoutParams();
                fparams.gravity = Gravity.CENTER;
                m_Menu.setLayoutParams(fparams);

                ScrollView vert = (ScrollView) findViewById(R.id.PadResultsFrameVert);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vert.getLayoutParams();
                params.width = FILL_PARENT;
                vert.setLayoutParams(params);
            }
        } else {
            m_PreviewBar.SetResultsCount(4);
            ((Button) vw.findViewById(R.id.SearchEx)).setOnClickListener(new OnSearchEx());
            m_More = (ImageButton) vw.findViewById(R.id.More);
            m_More.setOnClickListener(new OnMore());
            Button search = (Button) vw.findViewById(R.id.Search);
            search.setOnClickListener(new OnSearchClick(false));
            // A long press runs the extended search, the same one the full-search button triggers
            // in larger layouts, and shows a note about it.
            search.setOnLongClickListener(v -> {
                Main().ShowNote(R.string.IDS_NOTE_SEARCHLONGTAP);
                OnSearch(true);
                return true;
            });
            TVById(R.id.ReadingTitle).setOnClickListener(new OnReadingTitleClick());
        }

        // ShowPad also swaps the pad and menu blocks and refreshes the options menu; in x-large
        // the pad block is then widened to 500 dp.
        ShowPad(m_JiPad);
        if (m_Size >= 4)
            ChangeLLWidth(R.id.PadBlock, (int) (500 * Density()));

        m_ThePad = (PadView) findViewById(R.id.ThePad);
        // This tab, a Callback2<int[],int[]>, is registered with the pad together with the pad's
        // toolbar.
        m_ThePad.SetSink(this, (LinearLayout) findViewById(R.id.PadToolbar));
    }


    /**
     * Listeners shared by every preview: kanji previews carry an Integer tag, either an entry id
     * or a kana-flagged value, and radical previews carry an Integer radical id.
     */
    private final View.OnClickListener OnJiPadResult = v -> OnJiPadResult((Integer)v.getTag());
    private View.OnClickListener OnJiPadRadResult = v -> OnJiPadRadResult(v);


    // true if current orientation is portrait
    private boolean IsPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Empties the kanji and radical result lists; it is called after a result is opened, unless
     * m_PadLeave is set.
     */
    private void RemoveFoundKanjiAndRadicals() {
        LinearLayout lr = (LinearLayout) findViewById(R.id.PadResults);
        lr.removeAllViews();

        lr = (LinearLayout) findViewById(R.id.RadResults);
        lr.removeAllViews();
    }

    private void SetReadingTitle(TextView v) {
        v.setText(m_ReadingIsMeaning ? R.string.IDSC_MEANING : R.string.IDSC_WORD);
    }

    /**
     * Only the normal size has a tappable title. It is underlined in portrait while the More panel
     * is hidden; the flag is cleared first, so the underline can be both added and removed.
     */
    private void ShowReadingTitle() {
        if (m_Size < 3) {
            TextView tv = TVById(R.id.ReadingTitle);
            int u = tv.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG);
            tv.setPaintFlags(u | (IsPortrait() && !Visible(R.id.MorePanel)?Paint.UNDERLINE_TEXT_FLAG:0));
            SetReadingTitle(tv);
        }
    }

    // called upon click on ReadingTitle
    private class OnReadingTitleClick implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            // The tap is ignored unless the size is normal, the pad is shown, the screen is
            // portrait and the More panel is hidden.
            if ((m_Size >= 3) || !m_JiPad || !IsPortrait() || Visible(R.id.MorePanel))
                return;
            m_ReadingIsMeaning = !m_ReadingIsMeaning;
            ShowReadingTitle();
            // The preview reruns with the text reinterpreted, anchored at the Reading field.
            UpdatePreview(R.id.Reading);
        }
    }

    /**
     * The pad and the radical menu exclude each other; the options menu is rebuilt because
     * BuildMenu picks a different menu resource for each mode.
     */
    private void ShowPad(boolean show) {
        m_JiPad = show;
        ShowById(R.id.PadBlock, show);
        ShowById(R.id.MenuRulerBlock, !show);
        Main().RefreshMenu(true);
    }

    /**
     * Detaching m_Menu first keeps it free for the next SetupView; m_More is cleared because only
     * the normal layout has that button.
     */
    private void UnbindView() {
        // m_vw is set to m_Frame in the constructor
        m_More = null;
        m_MenuHFrame.removeView(m_Menu);
        m_Frame.removeAllViews();
    }



    /**
     * Tag bit that marks a pad result as a kana character instead of an entry id; the character is
     * in the low 16 bits.
     */
    private static final int JipadKanaMask = 0x10000000;
    private static boolean s_xhdpi;

    /**
     * For example, size 3 gives Layouts[1], the large layout.
     */
    private static int GetLayoutResourceID(int nSize) {
        return Layouts[nSize - 2];
    }


    @Override
    // necessary callback for TabHost
    public View createTabContent(String tag) {
        return m_Frame;
    }


    // sets default position taking into account mode (classic/jaypad)
    private void SetDefaultScrollPos() {
        // Both modes start at index 2, the page that ScrollToPage labels with 3.
        if (m_MenuMode == 0)
            ScrollToPage(2);
        else
            ScrollToColumn(2);
    }

    /**
     * Builds one digit label and one colour strip for each menu column, each as wide as the
     * measured column, and sets the ruler's width to their total so that it can scroll in step
     * with the menu.
     */
    private void BuildClassicRuler() {
        Rect r = new Rect();

        float density = Density();
        int nylen = (int)(RULER_HEIGHT * density);

        LinearLayout rulerdigits = (LinearLayout) findViewById(R.id.ClassicRulerDigits);
        LinearLayout rulerhl = (LinearLayout) findViewById(R.id.ClassicRulerHighlights);

        // fill both scrollviews with numbers and colors
        int rightmost = 0;
        final int hilen = (int)(2 * density);
        for (int i = 0; i < NUM_COLS; ++i) {
            int dig = i + 1;
            // The tenth column is labelled ">9".
            String s = dig==10? ">9" : Integer.toString(dig);

            TextView tv = new TextView(this);
            tv.setText(s);

            m_Menu.MeasureColumn(i, r);
            int nxlen = r.right - r.left;
            rightmost += nxlen;

            tv.setPadding(0,0,0,0);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(nxlen, nylen);

            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            rulerdigits.addView(tv);

            View highlight = new View(this);
            params = new LinearLayout.LayoutParams(nxlen, hilen);
            highlight.setLayoutParams(params);
            // Opaque blue with a green channel of 255 - 25*i: column 0 gives 0xff00ffff and column
            // 9 gives 0xff001eff, so the strips shade from cyan towards blue.
            highlight.setBackgroundColor(((255 - i * 25) << 8) | 0xff0000ff);

            rulerhl.addView(highlight);
        }
        m_ClassicRuler.setVerticalFadingEdgeEnabled(true);

        // set ruler width
        LinearLayout.LayoutParams rlplayout = (LinearLayout.LayoutParams)m_ClassicRuler.getLayoutParams();
        rlplayout.width = rightmost;
        m_ClassicRuler.setLayoutParams(rlplayout);
    }

    // scroll = 0-9
    private void ScrollToPage(int page) {
        // m_Page is the base that OnPage, OnSwipe and ScrollPageBy add their step to.
        m_Page = page;
        m_Menu.ScrollToPage(page);

        // Pages 0 and 9 have fixed strings. Pages 1-3 and 4-8 fill one of two templates with
        // page+1, so page 2 reads 3 and page 6 reads 7.
        String strWideRuler = (page == 0)? getString(R.string.IDS_STROKE1) :
                (page == NUM_COLS-1)? getString(R.string.IDS_STROKE10):
                        ((page >= 1) && (page <= 3))? String.format(getString(R.string.IDS_STROKE24), page+1):
                                String.format(getString(R.string.IDS_STROKE59), page+1);
        m_WideRulerLabel.setText(strWideRuler);

        // The arrows hide at the two ends, so OnPage only asks for pages 0 to 9.
        m_PageLeft.setVisibility(page > 0? View.VISIBLE: View.INVISIBLE);
        m_PageRight.setVisibility(page >= NUM_COLS-1? View.INVISIBLE: View.VISIBLE);

        // Uses the same colour formula as the classic ruler strip for that column.
        findViewById(R.id.WideRulerHighlight).setBackgroundColor(((255 - page * 25) << 8) | 0xff0000ff);
    }

    private void ScrollPageBy(int dx) {
        // Steps past either end, for example from the volume keys, are ignored rather than
        // clamped.
        int newPage = m_Page + dx;
        if ((newPage >= 0) && (newPage < NUM_COLS))
            ScrollToPage(newPage);
    }

    // scrolls menu view to specific column (classic view)
    private void ScrollToColumn(int column) {
        Rect r = new Rect();
        m_Menu.MeasureColumn(column, r);
        // The ruler copies the frame's actual scrollX, which can be smaller than r.left when the
        // frame cannot scroll that far.
        m_MenuHFrame.scrollTo(r.left, 0);
        m_ClassicRuler.scrollTo(m_MenuHFrame.getScrollX(), 0);
    }

    private class OnJiPadHelp implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            GestureHelp();
        }
    }

    @Override
    public boolean OnMenu(MenuItem item) {
        // Returns false for items it does not handle, so the caller can try them elsewhere.
        int id = item.getItemId();
        if (id == R.id.Info) {
            m_Menu.OnInfo();
            Main().ShowNote(R.string.IDS_NOTE_INFOMODE);
        } else if (id == R.id.Uncollapse) {
            Uncollapse();
        } else if (id == R.id.Categories) {
            Feature(Feat.COLLAPSEC);
            new CategoriesDlg(Main()).show();
        } else if (id == R.id.Drill) {
            new Drill(Main()).show();
        } else if (id == R.id.FlashCards) {
            new FlashCardsDlg(Main()).show();
        } else if (id == R.id.ToJiPad) {
            ShowPad(!m_JiPad);
        } else if (id == R.id.ReportPadFail) {
            m_ThePad.ReportFail(Main());
        } else if (id == R.id.AboutGestures) {
            GestureHelp();
        } else
            return false;
        return true;
    }

    private void Uncollapse() {
        // Returns the menu to the preference mode; the ruler is switched only if collapsing had
        // changed the menu's mode.
        int oldmode = m_Menu.GetMode();
        m_Menu.Uncollapse(m_MenuMode);
        int newMode = m_MenuMode;
        if (newMode != oldmode)
            ShowProperRuler(newMode);

        // In classic mode the saved offsets are reapplied, with the frame scrolls posted to run
        // later, as Collapse does after a visibility change; JayPad just returns to page 2.
        if (m_MenuMode == 1) {
            // restore the scroll position saved before collapsing
            // scroll ruler
            m_ClassicRuler.scrollTo(m_MenuScrollPosX, 0);
            // scroll visible window
            Main().Post(() -> {
                m_MenuHFrame.scrollTo(m_MenuScrollPosX, 0);
                m_MenuFrame.scrollTo(0, m_MenuScrollPosY);
            });
        } else
            ScrollToPage(2);
        m_bCollapsed = false;
        // The refresh hides the Uncollapse item now that m_bCollapsed is false.
        Main().RefreshMenu();
    }

    private static void EnableMenuItem(Menu menu, int id, boolean enable) {
        // Menus that lack the item are tolerated, since the pad and non-pad menu resources differ.
        MenuItem mi = menu.findItem(id);
        if (mi != null)
            mi.setEnabled(enable);
    }
    private static void ShowMenuItem(Menu menu, int id, boolean show) {
        MenuItem mi = menu.findItem(id);
        if (mi != null)
            mi.setVisible(show);
    }

    @Override
    public void RefreshMenu(Menu menu) {
        // The Uncollapse item is visible and enabled only while the menu is collapsed.
        EnableMenuItem(menu, R.id.Uncollapse, m_bCollapsed);
        ShowMenuItem(menu, R.id.Uncollapse, m_bCollapsed);
    }


    /**
     * Toggles the normal layout's More panel. When the panel opens while the Reading field holds a
     * meaning, the text moves into the Meaning field and Reading goes back to being a reading.
     */
    private class OnMore implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean visible = Visible(R.id.MorePanel);
            // in portrait, show extra controls if "More" button is pressed and they are currently not shown
            ShowMore(visible);

            if (m_ReadingIsMeaning && !visible) {
                m_Meaning.setText(m_Reading.getText());
                m_Reading.setText(null);
                m_ReadingIsMeaning = false;
                ShowReadingTitle();
            }

            if (m_PreviewBar.IsVisible())
                m_PreviewBar.Hide();
        }
    }

    /**
     * The argument is the panel's current visibility: true hides the panel and clears the meaning,
     * false shows it, and the arrow icon is swapped to match.
     */
    private void ShowMore(boolean visible) {
        findViewById(R.id.MorePanel).setVisibility(visible? View.GONE: View.VISIBLE);
        m_More.setImageResource(visible ? R.drawable.detailsdown : R.drawable.detailsup);
        if (visible)
            m_Meaning.setText("");
    }


    // handles debug commands typed into the reading field; true if the input was a command
    private boolean DebugCheatCodes(String s) {
        // Any text that starts with '#' is used up as a command, even one that matches nothing, so
        // it never reaches the search.
        if (s.charAt(0) != '#')
            return false;
        // '#' followed by a digit opens that entry number; for example "#120" displays entry 120.
        if ((s.charAt(1) >= '0') && (s.charAt(1) <= '9')) {
            int n = Util.SafeParseInt(s.substring(1), -1);
            if (n != -1) {
                Main().EntryDisplay(n);
                SIPOff();
            }
        }
        // "#nomer" must be followed by a digit, and the number from that position on goes to
        // DB.CheckNomer.
        if (s.startsWith("#nomer") && (s.charAt(6) >= '0') && (s.charAt(6) <= '9')) {
            int n = Util.SafeParseInt(s.substring(6), -1);
            if (n != -1)
                DB.CheckNomer(n);
        } else if (s.compareToIgnoreCase("#guid") == 0) {
            DebugShowSmallString(App.GetGUID().toString());
        } else if (s.compareToIgnoreCase("#trial") == 0) {
            TrialLicense.Request(Main(), false);
        } else if (s.compareToIgnoreCase("#sendlog") == 0) {
            SendLog.Send(this, false);
        } else if (s.compareToIgnoreCase("#getlog") == 0) {
            LogFile.CopyToCard(Main());
        } else if (s.compareToIgnoreCase("#clearlog") == 0) {
            LogFile.Clear();
        } else if (s.compareToIgnoreCase("#pad") == 0) {
            m_ThePad.OnDebug();
        } else if (s.compareToIgnoreCase("#ncrash") == 0) {
            App.NativeCrash();
        } else if (s.compareToIgnoreCase("#jcrash") == 0) {
            int[] a = new int[1];
            a[2]++; // deliberate crash
        } else if (s.compareToIgnoreCase("#ndebug") == 0) {
            NativeDebug();
        } else if (s.compareToIgnoreCase("#debug") == 0) {
            OnDebug();
        } else if (s.startsWith("#padtest")) {
            // Text after the 8-character "#padtest" prefix is passed to Autotest, or null when
            // there is none.
            m_ThePad.Autotest((s.length() > 8)? s.substring(8): null);
        } else if (s.compareToIgnoreCase("#wksm") == 0) {
            m_ThePad.RunWksm(Main());
        } else if (s.compareToIgnoreCase("#savereg") == 0) {
            LicenseRequest.SaveReg(Main());
        } else if (s.compareToIgnoreCase("#pickuplic") == 0) {
            Main().PickupLicenseFromCard();
        } else if (s.compareToIgnoreCase("#resod") == 0) {
            OfflineSODThread.ClearCache(this);
        } else if (s.compareToIgnoreCase("#wheresd") == 0) {
            DebugShowSmallString(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else if (s.compareToIgnoreCase("#savegroups") == 0) {
            // The copy runs only when external storage exists, inside the callback of the
            // write-permission request.
            if (Util.HaveExternalStorage()) Util.RequestStorageWrite(Main(), () -> {
                if (Util.Copy(new File(getDir("Data", MODE_PRIVATE), "Groups.ksg"), new File(Environment.getExternalStorageDirectory(), "Groups.ksg")))
                    Toast.makeText(this, Environment.getExternalStorageDirectory().getAbsolutePath(), Toast.LENGTH_LONG).show();
            });
        } else if (s.compareToIgnoreCase("#grabdlgroups") == 0) {
            // From KitKat on, Main is asked to open a file for reading under the request code;
            // earlier versions copy from a fixed path after a read-permission request.
            if (Util.SDKLevel() >= Build.VERSION_CODES.KITKAT)
                Main().OpenFileForReading(Main.REQCODE_GRABDLGROUPS);
            else
                Util.RequestStorageRead(Main(), () -> {
                    if (Util.Copy(new File("/sdcard/Download/Groups.ksg"), new File(getDir("Data", MODE_PRIVATE), "Groups.ksg")))
                        Toast.makeText(this, "Grabbed", Toast.LENGTH_LONG).show();
                });
        } else if (s.compareToIgnoreCase("#dtag") == 0) {
            DebugShowSmallString(Main().App().GetDeviceTagString());
        } else if (s.compareToIgnoreCase("#coo") == 0) {
            DebugShowSmallString(OrderCookies.GenerateCookie(App()));
        } else if (s.compareToIgnoreCase("#jexc") == 0) {
            Main().PostDelayed(() -> {
                int[] jdiv = {};
                jdiv[1]++;
            }, 1L);
        } else if (s.compareToIgnoreCase("#eatiap") == 0) {
            // recognized, no action
        } else if (s.compareToIgnoreCase("#aid") == 0) {
            Alert(Integer.toString(System.identityHashCode(Main())));
        } else if (s.compareToIgnoreCase("#iap") == 0) {
            startActivity(new Intent(this, InAppLicenseInitiate.class).setData(Uri.parse("welverix://inapplicense/needemail/")));
        }

        return true;
    }

    /**
     * Shows s in a cancelable dialog whose neutral button sends it as plain text through the
     * system chooser.
     */
    private void DebugShowSmallString(final String s) {
        new AlertDialog.Builder(this)
                .setMessage(s)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNeutralButton(R.string.IDSC_SEND, (dialogInterface, i) -> {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s), ""));
                }).create().show();
    }

    private void OnDebug() {
        HTTPMail.Mail("[android][debug]", "DebugReport: boo");
    }

    private void KanjiSearchStats(boolean bReadingSet, boolean bMean, boolean bRad) {
        // Bits: reading 1, meaning 2, radicals 4, and the sum minus one indexes FEAT_MAP. For
        // example, reading plus radicals gives 5, which records KSEARCHRK; with no inputs nothing
        // is recorded.
        int n = (bReadingSet? 1: 0) + (bMean? 2: 0) + (bRad? 4: 0);
        if (n > 0)
            Feature(FEAT_MAP[n - 1]);
    }

    /**
     * The order must follow that bit sum: index k holds the feature for the sum k+1.
     */
    private static final Feat[] FEAT_MAP = new Feat[] { Feat.KSEARCHR, Feat.KSEARCHM, Feat.KSEARCHRM, Feat.KSEARCHK, Feat.KSEARCHRK, Feat.KSEARCHMK, Feat.KSEARCHRMK };

    private void OnSearch(boolean bExtnd) {
        // The whole search, native calls included, is inside one try, so any exception is reported
        // through LogAlert instead of escaping the click handler. bExtnd is true for the
        // full-search button and for a long press.
        try {
        String szMeaning, szReading;
        byte szMeanCP1251[];
        // In reading-as-meaning mode the Reading field's text is sent as the meaning, and
        // szReading stays null, so the cheat-code check is skipped.
        if (m_ReadingIsMeaning) {
            szReading = null;
            szMeaning = GetText(m_Reading);
            // The meaning reaches native code as CP1251 bytes.
            szMeanCP1251 = GetText1251(m_Reading);
        } else {
            szReading = GetText(m_Reading);
            szMeaning = GetText(m_Meaning);
            szMeanCP1251 = GetText1251(m_Meaning);
        }

        int[] rads = new int[6];
        int nrads = CollectSelectedRadicals(rads);

        // A seek-bar value of 0 means any stroke count, passed on as -1.
        int nStrokes = m_nStrokes != 0? m_nStrokes: -1;

        boolean bONFilter = IsCheckedT(R.id.On);
        boolean bKUNFilter = IsCheckedT(R.id.Kun);
        KanjiSearchStats((szReading != null) && (szReading.length() > 0), (szMeanCP1251 != null) && (szMeanCP1251.length > 0), nrads > 0);
        // Snapshot of every search input, kept as the global crash state and passed to ShowResults
        // along with the hits.
        String state = String.format("KS |%s|%s| %d|%d|%d|%d S %d F %d D %d NS %d On %d Kun %d", szReading, szMeaning, rads[0], rads[1], rads[2], rads[3], nStrokes, bExtnd?1:0, m_bDeep?1:0, m_bNS?1:0, bONFilter?1:0, bKUNFilter?1:0);
        App.SetGlobalCrashState(state + "\n");

        int[] kanjiOnly = null;
        // The checks run in order: cheat codes, then the unknown-kanji rejection, then a direct
        // kanji lookup, then the empty-input alert, and only after that the native searches.
        if ((szReading != null) && DebugCheatCodes(szReading))
            ; // handled as cheat code
        else if (KanjiUtil.SearchCheckForUnknownKanji(szReading)) {
            SIPOff();
            Alert(R.string.IDS_UNKNOWNKANJI);
        } else if (Util.ValidReadMean(szReading) && ((kanjiOnly = SearchWithKanji(szReading)) != null)) {
            Main().ShowResults(kanjiOnly, null, String.format("KOnly %s", szReading));
        } else if ((nStrokes <= 0) && !Util.ValidReadMean(szReading) && !Util.ValidReadMean(szMeaning) && (nrads == 0)) {
            Alert(R.string.IDS_NEEDSEARCH);
        } else {
            int kr[] = null;

            // split because IllegalArgumentException would otherwise kill our routine
            boolean bKRValid = false;
            try {
                kr = KanjiSearch(szReading, szMeanCP1251, rads, nrads, bExtnd, m_bDeep, m_bNS, nStrokes, bONFilter, bKUNFilter);
                bKRValid = true;
            } catch (IllegalArgumentException ex) {
                kr = null;
            }

            // A valid reading that gave no kanji, or made KanjiSearch throw, is retried through
            // the meaning fallback, and its result also feeds the word search below.
            if (Util.ValidReadMean(szReading) && (!bKRValid || (Util.Count(kr) == 0)))
                kr = KanjiSearchMeaningFallback(szReading);

            int nkrlen = Util.Count(kr);
            int[] tr = null;

            // Words are searched when unified search is on, some text is given, and the kanji
            // count is 0, the threshold is off, or the count is within it. For example, with
            // threshold 5, three kanji hits also search words, but twelve do not.
            if (m_UniSearch && (Util.ValidReadMean(szReading) || Util.ValidReadMean(szMeaning)) && ((nkrlen == 0) || !m_UniSearchWithThreshold || (nkrlen <= m_UniSearchThreshold))) {
                // The word search runs only when KanjiSearch returned normally.
                if (bKRValid)
                    tr = TangoSearch(szReading, szMeanCP1251, kr);

                // If the reading found no words and every character is within
                // CheckInvalidMeaning's bound, the reading is converted to CP1251 and searched
                // again as a meaning.
                if (Util.IsEmpty(tr) && (szReading != null) && CheckInvalidMeaning(szReading)) {
                    // if there was no match by reading, retry as meaning
                    byte[] ms = Util.ToCP1251(szReading);
                    tr = TangoSearch(null, ms, kr);
                }
            }

            int ntlen = Util.Count(tr);

            // The alert names the most specific input given: reading first, then meaning, then
            // radicals, else a general message.
            if ((nkrlen <= 0) && (ntlen <= 0))
                Alert(Util.ValidReadMean(szReading)? R.string.IDS_KANJINOTFOUND: Util.ValidReadMean(szMeaning)? R.string.IDS_KANJINOTFOUNDMEAN: (nrads > 0)? R.string.IDS_KANJINOTFOUNDRAD: R.string.IDS_KANJINOTFOUNDGEN);
            else {
                // Kanji come first and words follow in one array; for example, 3 kanji and 2 words
                // give 5 ids, with the words at indices 3 and 4.
                int[] results = new int[nkrlen+ntlen];
                if (nkrlen > 0)
                    System.arraycopy(kr, 0, results, 0, nkrlen);
                if (ntlen > 0)
                    System.arraycopy(tr, 0, results, nkrlen, ntlen);

                Main().ShowResults(results, null, state);
            }
        }
        } catch (Exception ex) {
            Main().LogAlert(ex, "Search.OnSearch", this);
        }
    }

    // false if the string contains a character beyond the interface language's alphabet
    private boolean CheckInvalidMeaning(String s) {
        // Compares each character with the upper bound that App.LANG picks; an empty string
        // passes.
        for (int i = 0; i < s.length(); ++i) {
            char r = s.charAt(i);
            if (r > App.LANG('ё', 'z'))
                return false;
        }
        return true;
    }


    private int CollectSelectedRadicals(int[] rads) {
        // Packs the filled slots to the front of rads and returns how many there are; for example,
        // slots {-1, 12, -1, 7} give rads {12, 7} and 2.
        int nrads = 0;
        for (int i = 0; i < NUM_SEL; ++i)
            if (m_Selection[i] != -1)
                rads[nrads++] = m_Selection[i];
        return nrads;
    }

    private boolean IsCheckedT(int id) {
        // A missing checkbox counts as checked, so layouts without On/Kun search both kinds of
        // reading.
        CheckBox cb = (CheckBox) findViewById(id);
        return (cb == null) || cb.isChecked();
    }


    /**
     * Plain kanji search for callers outside this tab: no radicals, no extended, deep or
     * non-standard options, no stroke filter, and both kinds of reading.
     */
    public int[] SearchForKanji(String szReading, byte[] szMean) {
        return KanjiSearch(szReading, szMean, null, 0, false, false, false, -1, true, true);
    }

    private void OnSelectedRadicalClick(Button v) {
        // Tapping a filled slot empties it and refreshes the preview; an empty slot changes
        // nothing.
        int i = (Integer)v.getTag();
        SIPOff();

        if (m_Selection[i] != -1) {
            // deselect
            m_Selection[i] = -1;
            v.setText(null);
            UpdatePreview(R.id.K1);
        }
    }


    @Override
    public void BuildMenu(Menu menu) {
        // Pad mode and menu mode use separate option menus.
        getMenuInflater().inflate(m_JiPad? R.menu.search_jipad: R.menu.search, menu);
    }


    @Override
    public void OnRadicalClick(int rid, int rc) {
        SIPOff();
        // find free slot
        int i = 0;
        while ((i < NUM_SEL) && (m_Selection[i] != -1))
            ++i;
        if (i == NUM_SEL) // no free slots
            return;

        m_Selection[i] = rid;

        SetSelectedRadical(i, rc);
        UpdatePreview(R.id.K1);
    }

    private void SetSelectedRadical(int i, int rc) {
        // rc is a code point, turned into text with Character.toChars so that characters outside
        // the BMP also work.
        Util.SetupTextViewForRadical(m_K[i], rc);
        m_K[i].setText(new String(Character.toChars(rc)));
    }

    @Override
    public void OnRadicalInfo(int rid) {
        new RadicalInfoDlg(Main(), rid, this).show();
    }


    @Override
    public Dialog OnCreateDialog(int id) {
        // Builds the extended-search dialog used by the normal size; OnPrepareDialog copies the
        // current options into it, and OnSearchExClose copies them back.
        if (id == Main.IDD_SEARCHEX) {
            Dialog dlg = new Dialog(this);
            dlg.setContentView(R.layout.searchex);
            dlg.setTitle(R.string.IDS_SEARCHEXTITLE);
            final SeekBar sb = ((SeekBar) dlg.findViewById(R.id.Strokes));
            final TextView tv = (TextView) dlg.findViewById(R.id.StrokeNo);
            sb.setOnSeekBarChangeListener(new OnStrokesChange(tv));
            dlg.setOnDismissListener(new OnSearchExClose());
            return dlg;
        }

        return null;
    }

    @Override
    public void OnPrepareDialog(int id, Dialog dlg) {
        // Loads the current options each time the dialog is shown.
        if (id == Main.IDD_SEARCHEX) {
            ((CheckBox) dlg.findViewById(R.id.Deep)).setChecked(m_bDeep);
            ((CheckBox) dlg.findViewById(R.id.NonStd)).setChecked(m_bNS);
            ((SeekBar) dlg.findViewById(R.id.Strokes)).setProgress(m_nStrokes);
            if (m_nStrokes > 0)
                ((TextView)dlg.findViewById(R.id.StrokeNo)).setText(Integer.toString(m_nStrokes));
        }
    }

    /**
     * Dismissing the dialog commits its values: Deep and NonStd go to the preferences, while the
     * stroke count stays in memory only; the preview reruns if it is showing.
     */
    private class OnSearchExClose implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
                Dialog dlg = (Dialog) dialog;

                m_bDeep = ((CheckBox) dlg.findViewById(R.id.Deep)).isChecked();
                m_bNS = ((CheckBox) dlg.findViewById(R.id.NonStd)).isChecked();
                m_nStrokes = ((SeekBar) dlg.findViewById(R.id.Strokes)).getProgress();
                Util.Prefs(Search.this).edit().putBoolean("Deep", m_bDeep).putBoolean("NonStd", m_bNS).apply();

                if (m_PreviewBar.IsVisible())
                    UpdatePreview(m_PreviewBar.AnchorID());
        }
    }

    /**
     * Mirrors user-made seek-bar changes into a label, which is left blank for 0.
     */
    private class OnStrokesChange implements SeekBar.OnSeekBarChangeListener
    {
        private TextView tv;

        public OnStrokesChange(TextView tv) {
            this.tv = tv;
        }

        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            if (fromUser)
                tv.setText(progress > 0 ? Integer.toString(progress) : "");
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar sb) {
        }
    }

    @Override
    public void OnRadicalLongTap(short rid) {
        // long tap collapses the menu to the radical's group
        Feature(Feat.COLLAPSER);
        // The radical set that native code returns for rid is wrapped with rid and handed to
        // Collapse.
        short[] rads = GetRadicalCollapseSet(rid);
        Collapse(new CollapseSetImpl(rads, rid));
        Main().ShowNote(R.string.IDS_NOTE_COLLAPSE);
    }

    private class OnPage implements View.OnClickListener {
        int dx;
        OnPage(int dx_) { dx = dx_; }
        @Override
        public void onClick(View view) {
            ScrollToPage(m_Page + dx);
        }
    }

    private void ShowProperRuler(int mode) {
        // Mode 1 shows the column ruler; any other mode shows the single-page ruler.
        m_ClassicRuler.setVisibility(mode == 1? View.VISIBLE: View.GONE);
        m_WideRuler.setVisibility(mode == 1? View.GONE: View.VISIBLE);
    }

    public void Collapse(CollapseSet set) {
        // Offsets are saved only on the first classic collapse, so repeated collapses still return
        // to the view from before collapsing.
        if ((m_MenuMode == 1) && !m_bCollapsed) {
            // save last scroll position
            m_MenuScrollPosX = m_MenuHFrame.getScrollX();
            m_MenuScrollPosY = m_MenuFrame.getScrollY();
        }

        // JayPad adopts the set's own mode when it has one; every other case ends in classic mode
        // 1.
        int newMode = (m_MenuMode == 0) && set.HasMode()? set.GetMode(): 1;
        boolean bModeChanged = newMode != m_Menu.GetMode();
        if (bModeChanged)
            ShowProperRuler(newMode);

        m_Menu.Collapse(set, newMode);
        if (newMode != 0) {
            int column = m_Menu.FirstColumn();
            if (bModeChanged) // need a slight delay for VISIBLE/GONE to return default scroll position
                Main().Post(() -> ScrollToColumn(column));
            else
                ScrollToColumn(column);
        } else
            ScrollToPage(2);
        // The collapsed menu always starts from the top.
        m_MenuFrame.scrollTo(0, 0);
        m_bCollapsed = true;
        Main().RefreshMenu();
    }



    @Override
    public void OnPrefsUpdate(SharedPreferences prefs) {
        // Applies changed preferences to the live tab; the mode stays classic while it is forced.
        int mode = Integer.parseInt(prefs.getString("MenuMode", "0"));
        if (m_bForceClassicMenu)
            mode = 1;
        m_bDeep = prefs.getBoolean("Deep", false);
        m_bNS = prefs.getBoolean("NonStd", false);

        if (mode != m_MenuMode) {
            m_MenuMode = mode;
            // Classic is applied when the menu shows JayPad. JayPad is applied only when the menu
            // is not collapsed, because a collapsed menu keeps its mode until Uncollapse restores
            // m_MenuMode.
            if ((mode == 1) && (m_Menu.GetMode() == 0) || (mode == 0) && !m_bCollapsed && (m_Menu.GetMode() == 1)) {
                ShowProperRuler(mode);
                SetDefaultScrollPos();
                m_MenuFrame.scrollTo(0, 0);
                m_Menu.SetMode(mode);
            }
        }

        m_Menu.SetRadName(prefs.getBoolean("RadNameOn", false));

        int newsize = Util.GetEffectiveSize(this, prefs);
        // A size change rebuilds the layout while keeping the inputs.
        if (newsize != m_Size)
            ReloadView(newsize);

        m_PadLeave = prefs.getBoolean("JiPadLeave", false);

        boolean enablePreview = prefs.getBoolean("EnablePreview", true);
        // Turning the preview off hides a visible bar at once; from then on UpdatePreview returns
        // early.
        if (!enablePreview && m_EnablePreview && m_PreviewBar.IsVisible())
            m_PreviewBar.Hide();
        m_EnablePreview = enablePreview;
        m_ThePad.OnPrefsUpdate(prefs);

        m_UniSearch = prefs.getBoolean("UnifiedSearch", true);
        m_UniSearchWithThreshold = prefs.getBoolean("UnifiedSearchWithThreshold", true);
        m_UniSearchThreshold = Integer.parseInt(prefs.getString("UnifiedSearchThreshold", "5"));
    }

    private void ReloadView(int newsize) {
        // Texts, slot labels and selection ids are captured before UnbindView. m_Selection is
        // reassigned after SetupView because SetupView empties it, and SetupOrientation follows
        // because SetupView applies no orientation.
        Editable reading = m_Reading.getText(), meaning = m_Meaning.getText();
        CharSequence[] sel = new CharSequence[NUM_SEL];
        for (int i = 0; i < NUM_SEL; ++i)
            sel[i] = m_K[i].getText();
        int[] selection = m_Selection.clone();

        UnbindView();

        m_Size = newsize;
        SetupView();
        m_Selection = selection;
        SetupOrientation(Util.IsLandscape(this));

        m_Reading.setText(reading);
        m_Meaning.setText(meaning);
        for (int i = 0; i < NUM_SEL; ++i)
            m_K[i].setText(sel[i]);
        if (m_Size >= 3) {
            TextView sno = TVById(R.id.StrokeNo);
            sno.setText((m_nStrokes > 0)? Integer.toString(m_nStrokes): "");
        }
    }

    @Override
    public boolean OnTryDismiss() {
        // Back handling closes the preview first, then undoes a collapse, and otherwise returns
        // false.
        if (m_PreviewBar.IsVisible()) {
            m_PreviewBar.Hide();
            return true;
        } else if (m_bCollapsed) {
            Uncollapse();
            return true;
        } else
            return false;
    }

    @Override
    public boolean OnKeyDown(int keyCode, KeyEvent event) {
        // In menu mode the volume keys page through the menu; with the pad shown they are not
        // handled.
        if (!m_JiPad) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                ScrollPageBy(-1);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                ScrollPageBy(1);
                return true;
            }
        }
        return false;
    }

    private static float Density() {
        return Util.Density();
    }


    private float ScaledDensity() {
        return Util.ScaledDensity(this);
    }


    @Override
    public void SetupOrientation(boolean bLandscape) {
        // Reflows the layout for the new orientation, with separate branches for x-large, large
        // and normal; oriHV and oriVH are the two orientation values Util derives from bLandscape.
        int oriHV = Util.HV(bLandscape);
        int oriVH = Util.VH(bLandscape);

        float density = Density(), sdensity = ScaledDensity();

        if (m_Size >= 4) {
            // X-large only narrows the panel above the menu to 300 dp in landscape.
            ChangeLLWidth(R.id.AboveMenuPanel, bLandscape ? (int) (300 * density) : FILL_PARENT);
        } else if (m_Size == 3) { // Large
            LLById(R.id.SearchBox).setOrientation(oriHV);
            LLById(R.id.ReadingContainer).setOrientation(oriVH);
            LLById(R.id.KanjiButtonsPanel).setOrientation(oriVH);
            LLById(R.id.MorePanel).setOrientation(oriVH);
            LinearLayout alp = LLById(R.id.AboveMenuPanel);
            alp.setLayoutParams(new LinearLayout.LayoutParams(Util.WF(bLandscape), Util.FW(bLandscape)));

            Shim(R.id.ButtonShimPort, R.id.ButtonShimLand, bLandscape);
            Shim(R.id.DecompModeShimPort, R.id.DecompModeShimLand, bLandscape);

            // In portrait the fields copy the width of ReadingAnchorPort; in landscape they fill
            // their parent.
            int nb = bLandscape ? FILL_PARENT : ((LinearLayout.LayoutParams) findViewById(R.id.ReadingAnchorPort).getLayoutParams()).width;
            SetWidth(R.id.Reading, nb);
            SetWidth(R.id.Meaning, nb);

            nb = Util.FW(bLandscape);
            SetWidth(R.id.ReadingBox, nb);
            SetWidth(R.id.MeaningBox, nb);
            SetWidth(R.id.MorePanel, nb);

            ShowById(R.id.LikeUsBox, bLandscape);

            // move the result lists into the frames matching the orientation
            LinearLayout prlr = LLById(R.id.PadResults);
            prlr.setOrientation(oriHV);
            ((ViewGroup)prlr.getParent()).removeAllViews();
            ViewGroup vlr = (ViewGroup) findViewById(bLandscape ? R.id.PadResultsFrame : R.id.PadResultsFrameVert);
            vlr.addView(prlr);
            vlr.setVisibility(View.VISIBLE);
            findViewById(bLandscape ? R.id.PadResultsFrameVert : R.id.PadResultsFrame).setVisibility(View.GONE);

            prlr = LLById(R.id.RadResults);
            prlr.setOrientation(oriHV);
            ((ViewGroup)prlr.getParent()).removeAllViews();
            vlr = (ViewGroup) findViewById(bLandscape ? R.id.RadResultsFrame : R.id.RadResultsFrameVert);
            vlr.addView(prlr);
            vlr.setVisibility(View.VISIBLE);
            findViewById(bLandscape ? R.id.RadResultsFrameVert : R.id.RadResultsFrame).setVisibility(View.GONE);

            // controls resizing of PadWithToolbarBlock when portrait >> landscape or vice versa
            View padBlock = findViewById(R.id.PadWithToolbarBlock);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) padBlock.getLayoutParams();
            // Portrait gets a fixed 500 dp height; landscape gets zero height with weight 1, so
            // the block takes the space that is left.
            params.height = bLandscape ? 0 : (int) (500 * Density());
            params.weight = bLandscape ? 1 : 0;
            padBlock.setLayoutParams(params);
        } else { // Normal
            LLById(R.id.SearchBox).setOrientation(oriHV);
            LLById(R.id.KanjiButtonsPanel).setOrientation(oriVH);
            LLById(R.id.ReadingContainer).setOrientation(oriVH);
            LLById(R.id.PadBlock).setOrientation(oriHV);

            LinearLayout prlr = LLById(R.id.PadResults);
            prlr.setOrientation(oriVH);

            // The frame not used in this orientation is emptied and hidden, and PadResults is
            // added to the other frame unless that frame already holds exactly one child.
            ViewGroup vlr = (ViewGroup) findViewById(bLandscape ? R.id.PadResultsFrame : R.id.PadResultsFrameVert);
            if (vlr.getChildCount() > 0)
                vlr.removeAllViews();
            vlr.setVisibility(View.GONE);

            vlr = (ViewGroup) findViewById(bLandscape ? R.id.PadResultsFrameVert : R.id.PadResultsFrame);
            if (vlr.getChildCount() != 1) // if got 1 then the results are already there
                vlr.addView(prlr);
            vlr.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) LLById(R.id.PadWithToolbarBlock).getLayoutParams();
            // Landscape fills the height with zero width; portrait fills the width with zero
            // height.
            params.width = bLandscape ? 0 : FILL_PARENT;
            params.height = bLandscape ? FILL_PARENT : 0;
            LinearLayout.LayoutParams params2 = ParamsInLL(R.id.AboveMenuPanel);
            params2.width = Util.WF(bLandscape);
            params2.height = Util.FW(bLandscape);

            LLById(R.id.MorePanel).setOrientation(oriVH);

            params = ParamsInLL(R.id.Reading);
            params2 = ParamsInLL(R.id.Meaning);
            // In landscape both fields are 100 units of scaled density wide, for example 200 px at
            // scaled density 2; in portrait they are set to 0.
            params2.width = params.width = bLandscape ? (int) (100 * sdensity) : 0;

            ParamsInLL(R.id.Search).gravity = (bLandscape ? Gravity.RIGHT : Gravity.FILL) | Gravity.CLIP_VERTICAL | Gravity.CLIP_HORIZONTAL;

            // Portrait hides the More panel unless the restored state had it open; landscape shows
            // it, and the More button and SearchEx are hidden there.
            boolean bMore = !bLandscape;
            if (bMore && (m_SavedMore != null) && m_SavedMore)
                bMore = false;
            m_SavedMore = null;
            ShowMore(bMore);
            m_More.setVisibility(bLandscape ? View.GONE : View.VISIBLE);
            ShowById(R.id.SearchEx, !bLandscape);

            // Landscape shows both fields, so a meaning held in Reading moves back to Meaning;
            // portrait pad mode does the reverse when only Meaning has text.
            if (bLandscape && m_ReadingIsMeaning) {
                m_Meaning.setText(m_Reading.getText());
                m_Reading.setText(null);
                m_ReadingIsMeaning = false;
            } else if (!bLandscape && m_JiPad) {
                String szmean = m_Meaning.getText().toString();
                if ((szmean.length() > 0) && (m_Reading.getText().toString().length() == 0)) {
                    m_ReadingIsMeaning = true;
                    m_Reading.setText(szmean);
                }
            }
            ShowReadingTitle();
        }
        // A visible bar is hidden and its anchor dropped, since the views it was anchored to may
        // have moved or been replaced.
        if (m_PreviewBar.IsVisible()) {
            m_PreviewBar.Hide();
            m_PreviewBar.ForgetAnchor();
        }
    }

    @Override
    public void SaveState(Bundle out) {
        // RestoreState reads back the same keys; the More flag and the On/Kun boxes are written
        // only when the current layout has those views.
        m_ThePad.SaveState(out);
        SavePadResults(out);

        SavePadRadResults(out);

        out.putString("Reading", m_Reading.getText().toString());
        out.putString("Meaning", m_Meaning.getText().toString());
        out.putIntArray("Selection", m_Selection);
        out.putInt("Strokes", m_nStrokes);

        View morePanel = findViewById(R.id.MorePanel);
        if (morePanel != null)
            out.putBoolean("More", morePanel.getVisibility() == View.VISIBLE);
        out.putBoolean("ReadIsMean", m_ReadingIsMeaning);

        SaveOptionalCheckbox(R.id.On, out, "On");
        SaveOptionalCheckbox(R.id.Kun, out, "Kun");
    }

    private void SavePadResults(Bundle out) {
        // In large sizes PadResults holds row layouts, so ids are counted row by row; in the
        // normal size its children are the previews themselves. For example, rows of 5 and 3 save
        // 8 ids in display order. When there are no results, no key is written.
        LinearLayout prlr = (LinearLayout) findViewById(R.id.PadResults);
        int nChildren = prlr.getChildCount(), nr = nChildren;
        if (m_Size >= 3) {
            nr = 0;
            for (int i = 0; i < nChildren; ++i) {
                LinearLayout prl = (LinearLayout) prlr.getChildAt(i);
                nr += prl.getChildCount();
            }
        }

        if (nr > 0) {
            int[] aPadResults = new int[nr];
            int di = 0;
            for (int i = 0; i < nChildren; ++i) {
                View v = prlr.getChildAt(i);
                if (v instanceof LinearLayout) {
                    LinearLayout prl = (LinearLayout) v;
                    int l = prl.getChildCount();
                    for (int j = 0; j < l; ++j)
                        aPadResults[di++] = (Integer) prl.getChildAt(j).getTag();
                } else
                    aPadResults[di++] = (Integer) v.getTag();
            }

            out.putIntArray("PadResults", aPadResults);
        }
    }

    private void SavePadRadResults(Bundle out) {
        // Radical previews are direct children, and each tag is a radical id.
        LinearLayout prlr = (LinearLayout) findViewById(R.id.RadResults);
        int nr = prlr.getChildCount();

        if (nr > 0) {
            int[] aPadResults = new int[nr];
            for (int i = 0; i < nr; ++i) {
                View v = prlr.getChildAt(i);
                aPadResults[i] = (Integer) v.getTag();
            }

            out.putIntArray("PadRadResults", aPadResults);
        }
    }

    private void SaveOptionalCheckbox(int id, Bundle out, String key) {
        CheckBox cb = (CheckBox) findViewById(id);
        if (cb != null)
            out.putBoolean(key, cb.isChecked());
    }

    private void RestoreOptionalCheckbox(int id, Bundle in, String key) {
        CheckBox cb = (CheckBox) findViewById(id);
        if (cb != null)
            cb.setChecked(in.getBoolean(key));
    }


    @Override
    public void RestoreState(Bundle in) {
        m_ThePad.RestoreState(in);
        // Results are rebuilt through the same path as live recognition; a missing radical array
        // arrives as null, which OnRecognitionResults skips.
        if (in.containsKey("PadResults"))
            Call(in.getIntArray("PadResults"), in.getIntArray("PadRadResults"));
        m_Reading.setText(in.getString("Reading"));
        m_Meaning.setText(in.getString("Meaning"));
        // Slot labels are rebuilt from the saved ids through DB.GetRadicalCharacter.
        m_Selection = in.getIntArray("Selection");
        for (int i = 0; i < NUM_SEL; ++i) {
            int rid = m_Selection[i];
            if (rid != -1) {
                int rc = DB.GetRadicalCharacter(rid);
                SetSelectedRadical(i, rc);
            }
        }
        m_nStrokes = in.getInt("Strokes");
        SeekBar sb = (SeekBar) findViewById(R.id.Strokes);
        if (sb != null) {
            // A stroke count of 0 leaves the bar at its default and the label blank.
            if (m_nStrokes > 0) {
                sb.setProgress(m_nStrokes);
                TVById(R.id.StrokeNo).setText(Integer.toString(m_nStrokes));
            } // else progress = 0
        }

        // The saved More state is applied later by SetupOrientation, not here.
        if (in.containsKey("More"))
            m_SavedMore = in.getBoolean("More");
        m_ReadingIsMeaning = in.getBoolean("ReadIsMean");
        ShowReadingTitle();


        RestoreOptionalCheckbox(R.id.On, in, "On");
        RestoreOptionalCheckbox(R.id.Kun, in, "Kun");
    }

    public void OnDestroy() {
        SavePrefs();
    }

    public void SavePrefs() {
        // save some user preferences in case of abnormal termination
        SharedPreferences.Editor prefsEd = GetPrefsEdit();
        // Deep and NonStd are written here only in large sizes, where the inline checkboxes change
        // them; in the normal size the dialog's dismiss handler writes them.
        if (m_Size >= 3)
            prefsEd.putBoolean("Deep", m_bDeep).putBoolean("NonStd", m_bNS);
        prefsEd.putBoolean("JiPad", m_JiPad).apply();
    }


    public boolean ForceClassicMenu() {
        return m_bForceClassicMenu;
    }

    @Override
    public void OnSwipe(int dx) {
        // A swipe moves dx pages from the current one.
        ScrollToPage(m_Page + dx);
    }


    private void OnJiPadResult(int tag) {
        // Kana-flagged results show a toast describing the character: DecodeAlmostKana's text if
        // it has one, otherwise the script and reading for kana, otherwise the character itself.
        // Any other tag is an entry id and opens the entry, after clearing the pad unless
        // m_PadLeave is set.
        if ((tag & JipadKanaMask) != 0) {
            char kc = (char) (tag & 0xffff);
            String s = DecodeAlmostKana(kc); // null if not in table

            if (s == null) {
                // Kana at or above 'ァ', the first katakana letter, are labelled katakana, and
                // lower ones hiragana.
                if (Kana.IsKana(kc))
                    s = String.format("%s \"%s\"",
                            getString((kc >= 'ァ') ? R.string.IDSC_KATAKANA : R.string.IDSC_HIRAGANA),
                            Kana.KanaToReading(kc).toUpperCase());
                else
                    s = new String(new char[] { kc });
            }

            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        } else {
            if (!m_PadLeave) {
                m_ThePad.Reset(false);
                RemoveFoundKanjiAndRadicals();
            }
            Main().EntryDisplay(tag);
        }
    }

    private void OnJiPadRadResult(View v) {
        // Kana-part and kana radicals only show a toast with a description; other radicals open a
        // popup offering select, info and, when the radical has a menu position, collapse.
        int rid = ((Integer) v.getTag()).intValue();

        if (Util.IsKanaPartRadical(rid)) {
            String s = DecodeKanaPartDesc(rid);
            // A one-character description is a kana, so it is expanded with its script name and
            // reading.
            if (s.length() == 1) { // hiragana/katakana, add reading
                char kc = s.charAt(0);
                s = String.format(getString((kc >= 'ァ') ? R.string.IDS_KANAPARTDESC_KATAKANA : R.string.IDS_KANAPARTDESC_HIRAGANA),
                        s, Kana.KanaToReading(kc).toUpperCase());
            }

            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        } else if (Util.IsKanaRadical(rid)) {
            char kc = Util.DecodeKanaBMID(rid);
            Toast.makeText(this, String.format("%s \"%s\"", getString((kc >= 'ァ') ? R.string.IDSC_KATAKANA : R.string.IDSC_HIRAGANA), Kana.KanaToReading(kc).toUpperCase()), Toast.LENGTH_SHORT).show();
        } else {
            final short rposid = m_Menu.GetRadPosID(rid);
            CallbackN onClick = id -> OnRadContextMenu(id, rid, rposid);

            PopupMenu p = new PopupMenu(this, v);
            p.inflate(R.menu.rad);
            // rposid -1 means the radical has no place in the menu, so the collapse item is
            // hidden.
            if (rposid == -1)
                p.getMenu().findItem(R.id.RadCollapse).setVisible(false);
            p.setOnMenuItemClickListener(item -> {
                onClick.Call(item.getItemId());
                return true;
            });

            p.show();
        }
    }

    @Override
    public void OnRadicalInfoMenuSelect(int rid) {
        // Selecting from the info dialog takes the same path as a menu tap and fills the next
        // empty slot.
        int rc = DB.GetRadicalCharacter(rid);
        OnRadicalClick(rid, rc);
    }

    @Override
    public void OnRadicalInfoMenuCollapse(int rid) {
        // Collapsing from the info dialog always hides the pad, so the narrowed menu is visible.
        final short rposid = m_Menu.GetRadPosID(rid);
        ShowPad(false);
        short[] rads = GetRadicalCollapseSet(rposid);
        Collapse(new CollapseSetImpl(rads, rposid));
    }

    private void OnRadContextMenu(int id, int rid, short rposid) {
        // Select fills the next empty slot, info opens the radical dialog, and collapse toggles
        // the pad before collapsing the menu to the radical's set.
        if (id == R.id.RadSelect) {
            int rc = DB.GetRadicalCharacter(rid);
            OnRadicalClick(rid, rc);
        } else if (id == R.id.RadInfo) {
            new RadicalInfoDlg(Main(), rid, this).show();
        } else if (id == R.id.RadCollapse) {
            ShowPad(!m_JiPad);
            short[] rads = GetRadicalCollapseSet(rposid);
            Collapse(new CollapseSetImpl(rads, rposid));
        }
    }

    @Override
    public void Call(int[] rcg, int[] aRIDs) {
        // Also called by RestoreState with saved ids, and by OnShake with two nulls to empty both
        // lists.
        OnRecognitionResults(rcg, aRIDs);
    }

    private void OnRecognitionResults(int[] rcg, int[] aRIDs) {
        // Refills both lists, kanji or kana previews first and radical previews second, with each
        // list scrolled back to its start.
        Feature(Feat.PADCHOOSE);

        LinearLayout prlr = (LinearLayout) findViewById(R.id.PadResults);
        prlr.removeAllViews();

        ViewParent rp = prlr.getParent();
        // The list's current parent decides which scroll reset applies; any parent that is not a
        // HorizontalScrollView is cast to ScrollView.
        boolean bSmall = rp instanceof HorizontalScrollView;
        if (bSmall)
            ((HorizontalScrollView) rp).scrollTo(0, 0);
        else
            ((ScrollView) rp).scrollTo(0, 0);

        int nperrow = 1;
        LinearLayout lrow = prlr;
        if (m_Size >= 3) {
            float density = Density(), sdensity = ScaledDensity();

            // A preview is 50 units of scaled density wide plus 2 dp margins on each side. For
            // example, densities of 2 and a 600 px frame give dx 108 and 5 per row. A frame not
            // yet laid out has width 0, so at least one per row is kept.
            int dx = (int) (50 * sdensity + 4 * density);
            nperrow = ((View) rp).getWidth() / dx;
            if (nperrow == 0)
                nperrow = 1;
        }

        if (rcg != null) {
            int n = 0;
            for (int rc : rcg) {
                // Large sizes start a new horizontal row every nperrow items; in the normal size
                // every preview goes straight into PadResults.
                if ((m_Size >= 3) && ((n % nperrow) == 0)) {
                    // in large sizes add horizontal bars every nperrow items
                    lrow = new LinearLayout(this);
                    lrow.setLayoutParams(new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT));
                    lrow.setOrientation(LinearLayout.HORIZONTAL);

                    prlr.addView(lrow);
                }

                // Kana-flagged values show their low 16 bits as a character; any other value is
                // looked up as an entry id.
                CharSequence substr = (rc & JipadKanaMask) != 0 ? CharBuffer.wrap(new char[]{(char)(0xffff & rc)}) : DB.StringByNomer(rc);

                TextView tv = CreateKanjiPreview(substr, rc);
                tv.setOnClickListener(OnJiPadResult);
                lrow.addView(tv);
                ++n;
            }
        }

        prlr = (LinearLayout) findViewById(R.id.RadResults);
        prlr.removeAllViews();
        if (aRIDs != null)
            for (int rid : aRIDs) {
                // 32 is a space, shown when the radical id cannot be resolved; a debug report with
                // the pad worksheet is sent instead of the lookup failing.
                int rc = 32;
                try {
                    if (Util.IsKanaPartRadical(rid))
                        rc = Util.GetKanaPartRadicalUni(rid);
                    else if (Util.IsKanaRadical(rid))
                        rc = Util.DecodeKanaBMID(rid);
                    else
                        rc = DB.GetRadicalCharacter(rid);
                } catch (IllegalArgumentException ex) {
                    App().SendDebugReport("GetRecoRadCharBadRID", "RID=" + Integer.toString(rid) + "\n\nWKS:\n" + m_ThePad.Worksheet(), "[wks]");
                }
                TextView tv = CreateKanjiPreview(new String(Character.toChars(rc)), rid);
                tv.setClickable(true);
                tv.setOnClickListener(OnJiPadRadResult);

                // Radical previews are drawn in opaque grey, 0xff808080.
                tv.setTextColor(0xff808080);
                Util.SetupTextViewForRadical(tv, rc);

                prlr.addView(tv);
            }
    }

    private TextView CreateKanjiPreview(CharSequence s, Object tag) {
        return CreateCharacterPreview(s, tag, 50, 43);
    }

    private TextView CreateCharacterPreview(CharSequence s, Object tag, int dpsize, int textsize) {
        // Square cell whose side is dpsize times the scaled density, with 2 dp margins; for
        // example, 50 at scaled density 2 gives 100 px. setTextSize takes textsize as sp.
        float density = Density(), sdensity = ScaledDensity();

        TextView tv = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (dpsize * sdensity), (int) (dpsize * sdensity));
        int border = (int) (2 * density);
        params.setMargins(border, border, border, border);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // From VANILLA_ICE_CREAM on, the text is moved up by 8 dp of negative top padding.
        if (Util.SDKLevel() >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            tv.setPadding(0, (int)(-8 * density), 0, 0);
        tv.setIncludeFontPadding(false);
        tv.setText(s);
        tv.setTag(tag);
        Util.SetJFont(tv);
        tv.setTextSize(textsize);
        return tv;
    }

    private TextView CreateRadPreview(CharSequence s, Object tag) {
        // Smaller 38/35 variant of the same preview cell.
        return CreateCharacterPreview(s, tag, 38, 35);
    }

    private void GestureHelp() {
        // Opens the Help activity with "macros" as the file extra.
        startActivity(new Intent(this, Help.class).putExtra("file", "macros"));
    }


    @Override
    public boolean SupportsShake() {
        return true;
    }

    @Override
    public void OnShake() {
        m_Reading.setText("");
        m_Meaning.setText("");
        m_nStrokes = 0;
        if (m_Size >= 3) {
            ((SeekBar)findViewById(R.id.Strokes)).setProgress(0);
            TVById(R.id.StrokeNo).setText("");
        }
        if (m_JiPad) {
            m_ThePad.Reset(false);
            Call(null, null); // clear results
        } else
            for (int i = 0; i < NUM_SEL; ++i) {
                // Ids and labels are cleared together; in pad mode the slots are left as they are.
                m_Selection[i] = -1;
                m_K[i].setText(null);
            }
        m_PreviewBar.Hide();
    }


    private class OnSearchClick implements View.OnClickListener {
        private boolean full;

        public OnSearchClick(boolean full) {
            this.full = full;
        }

        @Override
        public void onClick(View v) {
            OnSearch(full);
        }
    }

    private class OnSearchEx implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Main().showDialog(Main.IDD_SEARCHEX);
        }
    }

    private class OnOnKunChange implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean checked) {
            // Only unchecking matters. Re-checking the other box calls this listener again with
            // checked true, and that call returns at once.
            if (!checked) {
                // at least one of On/Kun must stay checked
                int other = (v.getId() == R.id.On)? R.id.Kun: R.id.On;
                CheckBox cb = (CheckBox)findViewById(other);
                if (!cb.isChecked())
                    cb.setChecked(true);
                // The preview refreshes only after an uncheck.
                UpdatePreview(R.id.On);
            }
        }
    }

    private void UpdatePreview(int who) {
        // Quick preview search fed the same inputs as OnSearch, but without cheat codes, fallbacks
        // or word search. who is the id of the control that changed and anchors the bar. With no
        // criteria or no hits, the bar is hidden.
        String meaning, reading;
        byte szMeanCP1251[];
        if (!m_EnablePreview)
            return;

        if (m_ReadingIsMeaning) {
            reading = null;
            meaning = GetText(m_Reading);
            szMeanCP1251 = GetText1251(m_Reading);
        } else {
            reading = GetText(m_Reading);
            meaning = GetText(m_Meaning);
            szMeanCP1251 = GetText1251(m_Meaning);
        }

        // Fills the shared m_SelectedRadIDS buffer instead of a new array.
        int nrads = CollectSelectedRadicals(m_SelectedRadIDS);
        int nStrokes = m_nStrokes != 0? m_nStrokes: -1;

        if ((nStrokes > 0) || Util.ValidReadMean(reading) || Util.ValidReadMean(meaning) || (nrads > 0)) {
            // Hits are written into the bar's Results() buffer, and n is how many were written.
            int n = KanjiSearchPreview(reading, szMeanCP1251, m_SelectedRadIDS, nrads, false, m_bDeep, m_bNS, nStrokes, IsCheckedT(R.id.On), IsCheckedT(R.id.Kun), m_PreviewBar.Results());
            if (n > 0) {
                m_PreviewBar.UpdatePreviewBar(who, n);
                return;
            }
        }

        m_PreviewBar.Hide();
    }

    @Override
    public void OnReadMeanChange(int who) {
        UpdatePreview(who);
    }

    public void OnResume() {
        // For interface language 0 the LikeUs label is picked at random from three variants, and
        // m_NagType remembers the choice so OnLikeUs opens the matching target.
        if (App.GetLanguage() == 0) {
            TextView tv = TVById(R.id.LikeUs);
            if (tv != null) {
                Random random = new Random();
                m_NagType = random.nextInt(3);
                tv.setText(new int[] { R.string.IDSC_LIKEUS, R.string.IDSC_LIKEUS_FB, R.string.IDSC_LIKEUS_VK }[m_NagType]);
            }
        }
    }

    private void OnLikeUs() {
        String uri;
        // Language 0 opens the target chosen by m_NagType: 1 and 2 go through the app-or-web
        // checks, and 0 uses a fixed web address. Other languages always use the FacebookURL
        // target. A failed launch is ignored.
        if (App.GetLanguage() == 0) {
            uri =
                    (m_NagType == 1)? FacebookURL("https://www.facebook.com/kanjidict"):
                    (m_NagType == 2) ? AppURL("com.vkontakte.android", "vkontakte://feed/kanjidict", "https://vk.com/kanjidict"):
                            "https://blog.kanjidict.example/";
        } else
            uri = FacebookURL("https://www.facebook.com/kanjidict");
        try {
            Main().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception ex) {
            // no app can open the link
        }
    }

    private String FacebookURL(String url) {
        // Builds the app deep link by appending url to the app scheme, and falls back to url
        // itself when the package is missing.
        return AppURL("com.facebook.katana", "fb://facewebmodal/f?href=" + url, url);
    }

    // returns appuri if the package is installed, httpuri otherwise
    private String AppURL(String pkg, String appuri, String httpuri) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that selects the web address.
        try {
            PackageManager pm = getPackageManager();
            pm.getPackageInfo(pkg, 0);
            return appuri;
        } catch (PackageManager.NameNotFoundException ex) {
            return httpuri;
        }
    }

    /**
     * Keeps the classic ruler lined up with the menu's horizontal scroll and passes touch-up
     * events to the menu.
     */
    private class OnMenuScroll implements HScrollEx.OnScrollListener {
        @Override
        public void OnScroll(HorizontalScrollView v) {
            m_ClassicRuler.scrollTo(v.getScrollX(), v.getScrollY());
        }

        @Override
        public void OnTouchUp(MotionEvent e) {
            m_Menu.OnTouchUp(e);
        }
    }


    public short GetRadPosID(int rid) {
        // Returns the menu's position for a radical; OnJiPadRadResult treats -1 as not placed.
        return m_Menu.GetRadPosID(rid);
    }

    @Override
    public void OnPreviewBarItemClick(int id) {
        // A tap on a preview result opens that entry directly.
        Feature(Feat.PREVIEWCLICK);
        SIPOff();
        Main().EntryDisplay(id);
    }
}
