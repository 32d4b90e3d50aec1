/*
 * Drives a search tab for compound words: the user either sets up to four kanji cells or types a
 * reading and a meaning, native calls build the result HTML, and a WebView shows it. Results from
 * a new search or display are recorded through GetTangoSet into a 20-slot history steered by
 * m_HistPos, and Back and Forward re-render a stored set instead of searching again. The page
 * calls back into the tab through CompoundsJSHelper and through custom URL schemes handled by
 * WebClient; these drive word selection, adding a word to a group with a two-phase flying
 * animation, and text to speech. Typing and cell edits also refresh a preview bar while previews
 * are enabled, and SaveState and RestoreState carry the panel, history, inputs and cell states
 * across recreation.
 */
package ru.welverix;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ru.welverix.util.AniUtil;
import ru.welverix.util.BiparabolicAnimation;
import ru.welverix.util.HistoryBase;
import ru.welverix.util.ParabolicAnimation;
import ru.welverix.util.ReadMeanWatcher;
import ru.welverix.util.SearchResults;
import ru.welverix.util.SlideToTabAnimation;
import ru.welverix.util.TwoPhaseAnimationHost;
import ru.welverix.util.Util;

public class Compounds extends TabBase
    implements Main.TabController,
    TabHost.TabContentFactory,
    KanjiButton.DragListener,
    Main.TabWithOrientation,
    TextWatcher,
    EditText.OnEditorActionListener,
    Button.OnClickListener,
    TwoPhaseAnimationHost,
    ReadMeanWatcher.ReadMeanHost,
    PreviewBar.PreviewBarHost,
    CheckBox.OnCheckedChangeListener
{
    /**
     * Tells the host that this tab has a menu; its items come from BuildMenu and are adjusted in
     * RefreshMenu.
     */
    public boolean NeedMenu() { return true; }
    /**
     * Shake events are handled in OnShake, which clears the inputs of the visible panel.
     */
    public boolean SupportsShake() { return true; }

    /**
     * It is bumped on every LoadHTML; OnTTSDone takes a copy when speech starts and compares it
     * when speech ends.
     */
    private int m_RenderNo = 0; // Используется для проверки соотвествия выписок и текущего результата рендеринга.
    /**
     * Set to 0 when a load shows exactly one word and to -1 otherwise, then updated by the page
     * through OnSel; the AddToGroup menu item is enabled only while it is not -1.
     */
    private int m_Sel      = -1; // Индекс выбранного слова для добавления в группу.


    /**
     * Cursor over m_History: Add gives the slot to fill for a new entry, and Back, Forward and
     * Current give slots to re-open; it is saved and restored together with the array.
     */
    private HistoryBase m_HistPos = new HistoryBase();
    /**
     * Twenty slots of native tango sets from GetTangoSet; slot numbers come only from m_HistPos,
     * so its range has to stay within this length.
     */
    private int[][] m_History = new int[20][];

    /**
     * The search, preview, save and restore code all assume exactly four cells, for example the
     * length-4 codes array and the four cell arguments of KanjiPreview.
     */
    private static final int NUM_KANJI = 4;
    private SelKanji[] m_Kanji = new SelKanji[NUM_KANJI];

    /**
     * Created with the WebView in CreateWeb and registered as the page's script bridge; it stays
     * null if no WebView could be made.
     */
    private CompoundsJSHelper m_JSHelper = null;
    /**
     * Created lazily by CreateWeb; Util.TryCreateWebView may yield null, so page loads are guarded
     * by null checks.
     */
    private WebView           m_TheData = null;

    /**
     * m_DragFrom and m_DragTo hold cell indexes during a drag and are -1 otherwise. m_DragTo is
     * also -1 while the finger is over no other cell. The drag marker follows the finger and shows
     * the kanji, and the drop marker outlines the target cell.
     */
    private TextView           m_DragMarker = null;
    private int                m_DragFrom   = -1;
    private int                m_DragTo     = -1;
    private View               m_DropMarker = null;

    /**
     * Set from the UISize preference (2 forces false, 3 or 4 force true) or, for other values,
     * from a screen width of at least 550 dp. When true, the kanji panel is shown from the start
     * and the panel-switching menu items are hidden.
     */
    private boolean            m_bPad       = false;

    /**
     * True from AddToGroup(int, int[]) until OnSecondAnimationEnd, so a second animation request
     * in that time is ignored.
     */
    private boolean            m_Ani        = false;
    /**
     * Looked up lazily in the main activity. The first label flies from the word's place in the
     * page, and the second slides into the tab button.
     */
    private TextView           m_TangoAni1;
    private TextView           m_TangoAni2;

    /**
     * A reused output object passed to the native search and render calls. Its fields s, n, a and
     * Flags are read after each call.
     */
    private SearchResults      m_Res        = new SearchResults();

    /**
     * Inflates the layout, wires the listeners, and settles pad mode and the preview setting. The
     * WebView is made later in createTabContent, so nothing here touches m_TheData.
     */
    public Compounds(Main main)
    {
        super(main);
        m_vw = (AbsoluteLayout)getLayoutInflater().inflate(R.layout.compounds, null, false);
        m_ByKanjiPanel = (LinearLayout)m_vw.findViewById(R.id.ByKanjiPanel);
        m_ByTextPanel  = (LinearLayout)m_vw.findViewById(R.id.ByTextPanel);
        m_Reading = (EditText)m_vw.findViewById(R.id.Reading);
        m_Meaning = (EditText)m_vw.findViewById(R.id.Meaning);

        // Clear buttons in the edit fields are enabled only on Lollipop and later.
        if (Util.SDKLevel() >= Build.VERSION_CODES.LOLLIPOP)
        {
            EnableEditClear(m_Reading);
            EnableEditClear(m_Meaning);
        }

        // Each field gets two watchers. The ReadMeanWatcher, tagged with the field id, reports to
        // OnReadMeanChange for the preview bar. This object's onTextChanged toggles the text
        // search button.
        m_Reading.addTextChangedListener(new ReadMeanWatcher(R.id.Reading, this));
        m_Meaning.addTextChangedListener(new ReadMeanWatcher(R.id.Meaning, this));

        Util.SetJFont(m_Reading);
        Util.SetJFont(m_Meaning);

        m_Reading.addTextChangedListener(this);
        m_Meaning.addTextChangedListener(this);

        // The reading field takes input without suggestions, and any editor action on it runs the
        // text search through onEditorAction.
        m_Reading.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        m_Reading.setOnEditorActionListener(this);

        m_SearchByKanji = (Button)m_vw.findViewById(R.id.SearchByKanji);
        m_SearchByKanji.setOnClickListener(v -> OnSearchByKanji());

        m_SearchByText = (Button)m_vw.findViewById(R.id.SearchByText);
        m_SearchByText.setOnClickListener(v -> OnSearchByText());

        // Both search buttons start disabled. They are enabled once a cell holds a kanji or a
        // field holds valid input.
        m_SearchByKanji.setEnabled(false);
        m_SearchByText .setEnabled(false);

        m_PreviewBar = new PreviewBar(LLById(R.id.KanjiPreviewBar), this, m_vw);
        m_PreviewBar.SetResultsCount(5);

        // Cells are found by the layout tags "0" to "3". The loop below then replaces each tag
        // with an Integer, so onClick can index m_Kanji with it.
        for(int i = 0; i < NUM_KANJI; i++)
            m_Kanji[i] = new SelKanji(m_vw.findViewWithTag(Integer.toString(i)));

        m_Pos = (CheckBox)m_vw.findViewById(R.id.Pos);

        m_Pos.setOnCheckedChangeListener(this);

        m_DragMarker = (TextView)m_vw.findViewById(R.id.DragMarker);
        m_DropMarker = m_vw.findViewById(R.id.DropMarker);
        Util.SetJFont(m_DragMarker);

        for(int i = 0; i < NUM_KANJI; i++)
        {
            m_Kanji[i].button.setTag(Integer.valueOf(i));
            m_Kanji[i].button.setOnClickListener(this);
            m_Kanji[i].button.SetIndex(i);
            m_Kanji[i].button.SetListener(this);
        }

        SharedPreferences prefs  = GetPrefs();

        // UISize is stored as a string; a missing value gives -1 and so falls to the width-based
        // default.
        switch(Integer.parseInt(prefs.getString("UISize", "-1")))
        {
            case 2:
                m_bPad = false;
                break;

            case 3:
            case 4:
                m_bPad = true;
                break;

            default:
                m_bPad = (Util.ScreenWidthDP(this) >= 550);
                break;
        }

        if (m_bPad)
            m_ByKanjiPanel.setVisibility(LinearLayout.VISIBLE);

        // m_EnablePreview is seeded before OnPrefsUpdate, so that call compares the stored value
        // with itself and does not hide the bar.
        m_EnablePreview = prefs.getBoolean("EnablePreview", true);
        OnPrefsUpdate(prefs);
    }

    /**
     * Called by the tab host for the content view. It makes the WebView with a blank styled page
     * and inserts it at index 0 of the frame, so it is drawn beneath the frame's other children.
     */
    public View createTabContent(String tag)
    {
        CreateWeb(true);
        if (m_TheData != null)
            ((AbsoluteLayout)findViewById(R.id.CompoundsFrame)).addView(m_TheData, 0);

        return m_vw;
    }

    /**
     * Builds the WebView once; later calls do nothing. Passing true loads an empty styled page.
     * Callers that load a result right away pass false, so that placeholder load is skipped.
     */
    private void CreateWeb(boolean bDataPending)
    {
        if (m_TheData == null)
        {
            AbsoluteLayout frame = (AbsoluteLayout)findViewById(R.id.CompoundsFrame);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            m_TheData = Util.TryCreateWebView(Main(), params, frame);

            if (m_TheData != null)
            {
                m_TheData.setTag("Compounds");
                m_TheData.setWebViewClient(new WebClient());
                m_TheData.getSettings().setJavaScriptEnabled(true);
                m_JSHelper = new CompoundsJSHelper();
                // Page script reaches CompoundsJSHelper under the name welverix.
                m_TheData.addJavascriptInterface(m_JSHelper, "welverix");
                m_TheData.setLayoutParams(params);

                SharedPreferences prefs  = GetPrefs();
                // Zoom controls follow the ZoomControls preference, which defaults to on.
                m_TheData.getSettings().setBuiltInZoomControls(prefs.getBoolean("ZoomControls", true));

                // The base URL points into the app's web assets, so the relative welverix.css link
                // resolves; the viewport width is fixed at 320.
                if (bDataPending)
                    m_TheData.loadDataWithBaseURL(
                            "file:///android_asset/web/"
                            ,"<html><head><meta name=\"viewport\" content=\"width=320\"/><link rel=\"stylesheet\" type=\"text/css\" href=\"welverix.css\"/></head><body class=\"comp\">&nbsp;</body></html>"
                            ,"text/html"
                            ,"UTF-8"
                            , null);
            }
        }
    }

    // Обработчики текстовых поисковых полей.
    public void afterTextChanged(Editable s) { }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    /**
     * Enables text search when either field passes Util.ValidReadMean. RestoreState calls this
     * with null and zero arguments, which works because the arguments are not used.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        m_SearchByText.setEnabled(Util.ValidReadMean(GetText(m_Reading)) || Util.ValidReadMean(GetText(m_Meaning)));
    }

    // Обработчик строки поиска по словам.
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returning false leaves the editor action unconsumed, so the keyboard's default handling
        // still runs after the search.
        OnSearchByText();
        return false;
    }

    // Обработчик поиска по иероглифам.
    public void onClick(View v)
    {
        // The view tag is the cell index set in the constructor. The cell cycles its state first,
        // then the search button and the preview follow the new state.
        m_Kanji[(Integer)v.getTag()].OnClick();
        EnableSearchByKanji();
        UpdatePreviewKanji();
    }

    /**
     * Kanji search needs at least one cell holding a kanji; ANY and NONE cells alone do not enable
     * it.
     */
    private void EnableSearchByKanji()
    {
        m_SearchByKanji.setEnabled(
                m_Kanji[0].IsKanji() ||
                m_Kanji[1].IsKanji() ||
                m_Kanji[2].IsKanji() ||
                m_Kanji[3].IsKanji() );
    }

    /**
     * Puts a kanji number into the first cell that is not KANJI, switching to the kanji panel
     * first if needed. For cells KANJI, ANY, NONE, ANY it goes into cell 1. If all four cells
     * already hold kanji the number is dropped, but the preview is still refreshed.
     */
    public void AddKanji(int nomer)
    {
        if (m_ByKanjiPanel.getVisibility() != LinearLayout.VISIBLE)
            ToPanel(true);

        for(int i = 0; i < NUM_KANJI; i++)
        {
            if (!m_Kanji[i].IsKanji())
            {
                m_Kanji[i].Type = SelKanjiType.KANJI;
                m_Kanji[i].Nomer = nomer;
                m_Kanji[i].button.setText(DB.StringByNomer(nomer));
                m_SearchByKanji.setEnabled(true);
                break;
            }
        }
        UpdatePreviewKanji();
    }

    /**
     * Adds the word at a result index to the group through the main activity, then asks the page
     * for that word's screen bounds. The page's answer comes back through OnTBounds and starts the
     * animation in the other overload.
     */
    private void AddToGroup(int index)
    {
        Feature(Feat.GROUPADDT);
        Main().AddTangoToGroup(GetHash(index), GroupFile.Fave.Origin.AddedFromCompounds);

        if (m_TheData != null)
            m_TheData.loadUrl("javascript:GetTangoJTextBounds(" + Integer.toString(index) + ");");
    }

    // JScript VM позвал, спасибо! вот данные.
    private void AddToGroup(int index, int [] bounds)
    {
        if(m_Ani)
            return;

        m_Ani = true;

        if(m_TangoAni1 == null)
        {
            m_TangoAni1 = (TextView)Main().findViewById(R.id.tangoani1);
            Util.SetJFont(m_TangoAni1);
        }
        if(m_TangoAni2 == null)
        {
            m_TangoAni2 = (TextView)Main().findViewById(R.id.tangoani2);
            Util.SetJFont(m_TangoAni2);
        }

        // Both labels show the same mode 2 text; the TTS path renders the same word with mode 0 or
        // 1.
        String str = RenderCompoundForTTS(index, 2);
        m_TangoAni1.setText(str);
        m_TangoAni2.setText(str);

        AbsoluteLayout.LayoutParams params = AniUtil.RepositionToHTML(m_TangoAni1, bounds);
        boolean bLandscape = Util.IsLandscape(this);
        View tabHolder = Main().GetTabButton(3);
        // shift is the distance along the tab axis, y in landscape and x in portrait, from the
        // word's centre to the centre of tab button 3. In portrait, a button offset of 200 with
        // width 80 gives where = 240; a word at x 40 with width 60 has its centre at 70, so shift
        // is 170.
        int length = bLandscape ? tabHolder.getHeight() : tabHolder.getWidth();
        int where = Util.GetOffset(tabHolder) + length / 2;
        int frameOffset = Util.GetOffset(findViewById(R.id.CompoundsFrame));
        int shift = where - (bLandscape ? frameOffset + params.y + params.height / 2 : params.x + params.width / 2);

        // The second label starts at the tab edge (TabOffset), level with where the first label
        // ends up after moving by shift, and takes the same size. frameOffset moves the page-based
        // y into the same frame of reference as the tab offset.
        AbsoluteLayout.LayoutParams lParams2 = (AbsoluteLayout.LayoutParams)m_TangoAni2.getLayoutParams();
        int tabSize   = Main().TabOffset();
        lParams2.x = bLandscape ? tabSize : params.x + shift;
        lParams2.y = bLandscape ? params.y + shift : tabSize;
        lParams2.y += frameOffset;
        lParams2.width  = params.width;
        lParams2.height = params.height;
        m_TangoAni2.setLayoutParams(lParams2);

        // mid is a quarter of the WebView's extent across the flight, less half the label's size;
        // it is used only by the two-arc animation.
        int mid = bLandscape ? m_TheData.getWidth() / 4 - params.width / 2 : m_TheData.getHeight() / 4 - params.height / 2;

        // The two-arc path is used in landscape, or when the word sits in the top third of the
        // page. Lower words in portrait take a single arc; both last 500 ms.
        if(bLandscape || params.y < m_TheData.getHeight() / 3)
            BiparabolicAnimation.Animate(m_TangoAni1, 500, shift, mid, this);
        else
            ParabolicAnimation.Animate(m_TangoAni1, 500, shift, this);
    }

    /**
     * Slides the second label into tab button 3 over 250 ms; this host is notified again when that
     * ends.
     */
    public void OnFirstAnimationEnd()
    {
        SlideToTabAnimation.Animate(m_TangoAni2, Main().GetTabButton(3), 250, this);
    }

    /**
     * Closes the animation cycle, so the next AddToGroup can animate.
     */
    public void OnSecondAnimationEnd()
    {
        m_Ani = false;
    }

    /**
     * Builds the search codes in one of two ways. With Pos checked, all four cells go in order as
     * ForSearch values and k stays 4. Unchecked, only kanji numbers are packed to the front and n
     * counts the NONE cells: cells KANJI 12, NONE, ANY, KANJI 40 give codes {12, 40, 0, 0}, k = 2,
     * n = 1.
     */
    private void OnSearchByKanji()
    {
        short[] codes = new short[4];
        boolean bScriptColoring = m_Pos.isChecked();
        Feature(bScriptColoring ? Feat.TSEARCHKP : Feat.TSEARCHKNP);
        m_PreviewBar.Hide();

        int k = NUM_KANJI;
        int n = 0;

        if(bScriptColoring)
            for(int i = 0; i < NUM_KANJI; i++)
                codes[i] = m_Kanji[i].ForSearch();
        else
        {
            k = 0;
            for(int i = 0; i < NUM_KANJI; i++)
            {
                SelKanji sk = m_Kanji[i];
                if(sk.IsKanji())
                    codes[k++] = (short)sk.Nomer;
                else if(sk.Type == SelKanjiType.NONE)
                    n++;
            }
        }

        // A null return means no hits. Otherwise the results are read from m_Res, which the call
        // fills. The WebView is made without the placeholder page because a result is loaded at
        // once.
        SearchResults sr = SearchByKanji(codes, k, bScriptColoring, n, m_Res);
        if(sr != null)
        {
            CreateWeb(false);
            LoadHTMLWithHistory(m_Res.s, m_Res.n);
        }
        else
            Alert(R.string.IDS_TANGONOTFOUND);
    }

    /**
     * Stores GetTangoSet in the slot given by m_HistPos.Add before showing the page; Back and
     * Forward later re-render from that stored set.
     */
    private void LoadHTMLWithHistory(String str, int count)
    {
        m_History[m_HistPos.Add()] = GetTangoSet();
        LoadHTML(str, count);
    }

    /**
     * Each load bumps m_RenderNo and resets m_Sel, so a single result is selected at once (0) and
     * otherwise nothing is selected until the page calls OnSel. The menu is then refreshed to
     * match. Without a WebView, nothing changes at all.
     */
    private void LoadHTML(String str, int count)
    {
        if (m_TheData != null)
        {
            m_RenderNo++;
            m_Sel = (count == 1) ? 0 : -1;
            m_TheData.loadDataWithBaseURL(
                    "file:///android_asset/web/"
                    ,str
                    ,"text/html"
                    ,"UTF-8"
                    ,null);
            Main().RefreshMenu();
        }
    }

    /**
     * Maps the filled fields to a feature: reading only gives n = 1 (TSEARCHR), meaning only gives
     * 2 (TSEARCHM), both give 3 (TSEARCHRM). With neither filled, nothing is recorded.
     */
    private void TangoSearchStats(boolean bReading, boolean bMeaning)
    {
        int n = ((bReading ? 1 : 0) + (bMeaning ? 2 : 0));
        if(n > 0)
            Feature(FEAT_MAP[n - 1]);
    }

    private void OnSearchByText()
    {
        String pReading = GetText(m_Reading);
        // The meaning goes to native code as the byte array from GetText1251; the reading goes as
        // a String.
        byte[] pMeaning = GetText1251(m_Meaning);

        TangoSearchStats(pReading != null && pReading.length() > 0, pMeaning != null && pMeaning.length > 0);

        m_PreviewBar.Hide();

        SearchResults sr = SearchByText(pReading, pMeaning, m_Res);

        // Flags picks the outcome. 0 shows the HTML, or a not-found alert when there is none. 1
        // hands the array a to the main results screen with a label built from both fields. 2, 3
        // and 4 each raise their own input error. The soft keyboard is closed only for 0 and 1.
        switch(sr.Flags)
        {
        case 0:
            SIPOff();
            if(sr.s != null)
                LoadHTMLWithHistory(sr.s, sr.n);
            else
                Alert(R.string.IDS_TANGONOTFOUND);
            break;
        case 1:
            SIPOff();
            Main().ShowResults(sr.a, null, String.format("R|%s| M|%s|", pReading, GetText(m_Meaning)));
            break;
        case 2:
            Alert(R.string.IDS_UNKNOWNKANJI);
            break;
        case 3:
            Alert(R.string.IDS_INVALIDCHARSINREADING);
            break;
        case 4:
            Alert(R.string.IDS_BADTANGOREADING);
            break;
        }

        // Clears the results object once its fields have been used.
        sr.Reset();
    }

    /**
     * Text search entry point for other parts of the app. Only an HTML result with flag 0 is shown
     * here; other flags are left for the caller. Without a WebView the load is posted through
     * Main().Post, because LoadHTML does nothing while m_TheData is null.
     */
    public SearchResults SearchByText(String rb, byte[] meaning)
    {
        SearchResults sr = SearchByText(rb, meaning, m_Res);

        if(sr.Flags == 0 && sr.s != null)
        {
            if(m_TheData == null)
                Main().Post(() -> LoadHTMLWithHistory(sr.s, sr.n));
            else
                LoadHTMLWithHistory(sr.s, sr.n);
        }

        return sr;
    }

    public void BuildMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.compounds, menu);
    }

    /**
     * The panel-switch items appear only outside pad layouts, and only for the panel not showing.
     * AddToGroup appears on normal or smaller declared screens and is enabled once a word is
     * selected. Back and Forward follow the history cursor.
     */
    public void RefreshMenu(Menu menu)
    {
        boolean bByKanji = m_ByKanjiPanel.getVisibility() == LinearLayout.VISIBLE;

        menu.findItem(R.id.ByKanji)   .setVisible(!bByKanji && !m_bPad);
        menu.findItem(R.id.ByText)    .setVisible( bByKanji && !m_bPad);
        menu.findItem(R.id.AddToGroup).setVisible(Util.GetDeclaredSize() <= Configuration.SCREENLAYOUT_SIZE_NORMAL);
        menu.findItem(R.id.AddToGroup).setEnabled(m_Sel != -1);
        menu.findItem(R.id.Back)      .setEnabled(m_HistPos.CanGoBack());
        menu.findItem(R.id.Forward)   .setEnabled(m_HistPos.CanGoForward());
    }

    private void ToPanel(boolean bByKanji)
    {
        // Exactly one of the two panels is visible after this; the menu is then refreshed because
        // its items depend on which one shows.
        m_ByKanjiPanel.setVisibility(bByKanji ? LinearLayout.VISIBLE : LinearLayout.GONE);
        m_ByTextPanel .setVisibility(bByKanji ? LinearLayout.GONE : LinearLayout.VISIBLE);
        Main().RefreshMenu();
        m_PreviewBar.Hide();
    }

    /**
     * Обработчик меню
     *
     * @param item - пункт меню.
     * @return - true, если обработали.
     */
    public boolean OnMenu(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.ByKanji)
        {
            ToPanel(true);
            Main().ShowNote(R.string.IDS_NOTE_SEARCHBYKANJI);
            return true;
        }
        if (itemId == R.id.ByText)
        {
            ToPanel(false);
            return true;
        }
        if (itemId == R.id.AddToGroup)
        {
            // Uses the word chosen by the page or by a single-result load; the item is disabled
            // while m_Sel is -1.
            AddToGroup(m_Sel);
            return true;
        }
        if (itemId == R.id.Back)
        {
            // Back and Forward only move the cursor and re-render the stored set; no history entry
            // is added.
            OpenTangoSet(m_HistPos.Back());
            return true;
        }
        if (itemId == R.id.Forward)
        {
            OpenTangoSet(m_HistPos.Forward());
            return true;
        }

        return false;
    }

    /**
     * Re-renders a stored set into m_Res and shows it without recording history.
     */
    void OpenTangoSet(int slot)
    {
        RenderTangoSet(m_History[slot], m_Res);
        LoadHTML(m_Res.s, m_Res.n);
    }

    /**
     * Only cells holding a kanji can be dragged. For other cells m_DragFrom stays -1, so DragMove
     * and DragEnd ignore the gesture.
     */
    public void DragBegin(int forIndex)
    {
        if(m_Kanji[forIndex].Type == SelKanjiType.KANJI)
        {
            m_DragFrom = forIndex;
            m_DragMarker.setVisibility(LinearLayout.VISIBLE);
            m_DragMarker.setText(DB.StringByNomer(m_Kanji[forIndex].Nomer));
        }
    }

    /**
     * On a completed drop, the cells between source and target shift one step towards the source,
     * and the dragged kanji lands in the target. Dragging cell 0 to 2 copies 1 into 0, then 2 into
     * 1, then puts the kanji in 2. nomer is read before the shift because the source cell is
     * overwritten. The indexes are copied first because the fields are reset to -1 before the
     * posted work runs.
     */
    public void DragEnd(boolean bCancel)
    {
        if(m_DragFrom >= 0)
        {
            m_DragMarker.setVisibility(LinearLayout.GONE);
            m_DropMarker.setVisibility(LinearLayout.GONE);
            if(!bCancel && m_DragTo != -1)
            {
                int nomer = m_Kanji[m_DragFrom].Nomer;
                final int dragFrom     = m_DragFrom;
                final int dragTo       = m_DragTo;

                Main().Post(() -> {
                    if(dragTo > dragFrom)
                        for(int i = dragFrom; i < dragTo; i++)
                            m_Kanji[i].CopyFrom(m_Kanji[i + 1]);
                    else
                        for(int i = dragFrom; i > dragTo; i--)
                            m_Kanji[i].CopyFrom(m_Kanji[i - 1]);

                    m_Kanji[dragTo].Nomer = nomer;
                    m_Kanji[dragTo].Type = SelKanjiType.KANJI;
                    m_Kanji[dragTo].Show();
                    m_SearchByKanji.setEnabled(true);
                    UpdatePreviewKanji();
                });
            }

            m_DragTo = -1;
            m_DragFrom = -1;
        }
    }

    /**
     * Converts the finger offset, which is relative to the source button, into getLeft/getTop
     * coordinates and returns the cell whose rectangle contains it, or -1. Left and top edges
     * count as inside; right and bottom edges do not.
     */
    private int FindDragTarget(KanjiButton source, int dx, int dy)
    {
        int x = dx + source.getLeft();
        int y = dy + source.getTop();
        int i = 0;

        for (SelKanji sk : m_Kanji)
        {
            KanjiButton button = sk.button;

            int offx = button.getLeft();
            int offy = button.getTop();

            if (x >= offx && y >= offy && x < offx + button.getWidth() && y < offy + button.getHeight())
                return i;

            i++;
        }

        return -1;
    }

    /**
     * Centres the drag marker on the finger. The drop marker moves only when the target changes.
     * Hovering over the source cell counts as no target, so dropping in place does nothing.
     */
    public void DragMove(float x, float y)
    {
        if(m_DragFrom >= 0)
        {
            RelativeLayout.LayoutParams lParams1 = (RelativeLayout.LayoutParams)m_DragMarker.getLayoutParams();
            KanjiButton button1 = m_Kanji[m_DragFrom].button;
            lParams1.setMargins((int)x - m_DragMarker.getWidth() / 2 + button1.getLeft(), (int)y - m_DragMarker.getHeight() / 2 + button1.getTop(), 0, 0);
            m_DragMarker.setLayoutParams(lParams1);

            int newTarget = FindDragTarget(button1, (int)x, (int)y);
            if(newTarget == m_DragFrom)
                newTarget = -1;

            if(newTarget != m_DragTo)
            {
                if(newTarget != -1)
                {
                    RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams)m_DropMarker.getLayoutParams();
                    KanjiButton button2 = m_Kanji[newTarget].button;
                    // The drop marker sits 2 px up and left of the button so it frames it.
                    lParams2.setMargins(button2.getLeft() - 2, button2.getTop() - 2, 0, 0);
                    m_DropMarker.setLayoutParams(lParams2);

                    m_DropMarker.setVisibility(LinearLayout.VISIBLE);
                }
                else
                    m_DropMarker.setVisibility(LinearLayout.GONE);

                m_DragTo = newTarget;
            }
        }
    }

    /**
     * Re-renders the current results in place without a history entry, when the native call
     * returns something and a WebView exists.
     */
    public void RerenderCompounds()
    {
        SearchResults sr = Rerender(m_Res);
        if(sr != null && m_TheData != null)
            LoadHTML(sr.s, sr.n);
    }

    /**
     * Shows a single word by hash as a new history entry; with count 1 it is selected at once.
     * Returns false when nothing was rendered.
     */
    public boolean DisplayOne(long hash)
    {
        String str = RenderOne(hash, true);
        if (str != null)
        {
            CreateWeb(false);
            LoadHTMLWithHistory(str, 1);
            return true;
        }

        return false;
    }

    /**
     * Same as DisplayOne for several hashes; the count passed on is the array length, so a single
     * hash also selects its word.
     */
    public boolean DisplayHashes(long [] hashes)
    {
        String str = RenderHashes(hashes);
        if (str != null)
        {
            CreateWeb(false);
            LoadHTMLWithHistory(str, hashes.length);
            return true;
        }

        return false;
    }

    /**
     * History and the cursor are restored before the current set is re-rendered, and the panel is
     * switched before the inputs are filled. setText and setChecked fire the preview listeners, so
     * the preview bar is hidden last.
     */
    public void RestoreState(Bundle state)
    {
        m_HistPos.Restore(state);

        for(int i = 0; i < m_History.length; i++)
            m_History[i] = state.getIntArray("History_" + Integer.toString(i));

        if(state.getBoolean("Panel", false) && m_ByKanjiPanel.getVisibility() != LinearLayout.VISIBLE)
            ToPanel(true);

        if (m_HistPos.NotEmpty())
        {
            CreateWeb(false);
            OpenTangoSet(m_HistPos.Current());
        }

        m_Reading.setText(state.getString("Reading"));
        m_Meaning.setText(state.getString("Meaning"));
        // Called directly so the text search button matches the restored fields.
        onTextChanged(null,0,0,0);

        int[] kanji = state.getIntArray("Kanji");
        for(int i = 0; i < kanji.length; i++)
            m_Kanji[i].Restore(kanji[i]);

        EnableSearchByKanji();

        m_Pos.setChecked(state.getBoolean("Pos", false));

        m_PreviewBar.Hide();
    }

    /**
     * Writes everything RestoreState reads, including all 20 history slots, and packs each cell
     * with SelKanji.Save.
     */
    public void SaveState(Bundle outState)
    {
        outState.putString("Reading", m_Reading.getText().toString());
        outState.putString("Meaning", m_Meaning.getText().toString());

        boolean bByKanji = m_ByKanjiPanel.getVisibility() == LinearLayout.VISIBLE;

        outState.putBoolean("Panel", bByKanji);

        m_HistPos.Save(outState);

        for(int i = 0; i < m_History.length; i++)
            outState.putIntArray("History_" + Integer.toString(i), m_History[i]);

        int[] serKanji = new int[NUM_KANJI];
        int i = 0;
        for(SelKanji kj : m_Kanji)
            serKanji[i++] = kj.Save();
        outState.putIntArray("Kanji", serKanji);

        outState.putBoolean("Pos", m_Pos.isChecked());
    }

    /**
     * Views looked up once in the constructor and kept for the tab's life.
     */
    private LinearLayout m_ByKanjiPanel;
    private LinearLayout m_ByTextPanel;
    private EditText m_Reading;
    private EditText m_Meaning;
    private Button m_SearchByKanji;
    private Button m_SearchByText;

    private final PreviewBar m_PreviewBar;
    private CheckBox m_Pos;

    /**
     * Cached EnablePreview preference; while it is false, both preview updates return at once.
     */
    private boolean m_EnablePreview;

    /**
     * Indexed by TangoSearchStats' n minus one.
     */
    private static final Feat FEAT_MAP[] = new Feat[] {Feat.TSEARCHR, Feat.TSEARCHM, Feat.TSEARCHRM};

    // Ячейка выбора кандзи для поиска
    private static class SelKanji
    {
        /**
         * Type is the cell's state. Nomer keeps the last kanji number even while Type is ANY or
         * NONE, so the click cycle can bring it back.
         */
        SelKanjiType Type = SelKanjiType.ANY;
        int Nomer = 0;
        KanjiButton button;

        SelKanji(View btn)
        {
            button = (KanjiButton)btn;
            button.setText("?");
            Util.SetJFont(button);
        }

        boolean IsKanji()
        {
            return Type == SelKanjiType.KANJI;
        }

        int ValidKanjiCount()
        {
            return Type == SelKanjiType.KANJI ? 1 : 0;
        }

        /**
         * Encodes the cell for native calls: -1 for ANY, 0 for NONE, otherwise the kanji number
         * cast to short.
         */
        short ForSearch()
        {
            switch(Type)
            {
                case ANY:
                    return -1;
                case NONE:
                    return 0;
                default:
                    return (short)Nomer;
            }
        }

        void Show()
        {
            switch(Type)
            {
                case ANY:
                    button.setText("?");
                    break;
                case NONE:
                    button.setText("-");
                    break;
                case KANJI:
                    button.setText(DB.StringByNomer(Nomer));
                    break;
            }
        }

        void CopyFrom(SelKanji another)
        {
            this.Type  = another.Type;
            this.Nomer = another.Nomer;
            Show();
        }

        /**
         * Click cycle: KANJI, then ANY, then NONE, then KANJI again. When no kanji was ever stored
         * (Nomer 0), NONE goes back to ANY instead.
         */
        void OnClick()
        {
            switch(Type)
            {
                case ANY:
                    Type = SelKanjiType.NONE;
                    break;
                case NONE:
                    Type = Nomer != 0 ? SelKanjiType.KANJI : SelKanjiType.ANY;
                    break;
                case KANJI:
                    Type = SelKanjiType.ANY;
                    break;
            }
            Show();
        }

        /**
         * Resets to ANY but keeps Nomer, so clicking can still restore the last kanji.
         */
        void Clear()
        {
            Type = SelKanjiType.ANY;
            button.setText("?");
        }

        /**
         * Packs the type ordinal above bit 16 and the number into the low bits. KANJI (ordinal 2)
         * with number 100 gives 2 << 16 | 100 = 131172, and Restore splits it back into 100 and
         * KANJI.
         */
        int Save()
        {
            return Nomer | Type.ordinal() << 16;
        }

        void Restore(int n)
        {
            Nomer   = n & 0xFFFF;
            Type    = SelKanjiType.values()[n >> 16];
            Show();
        }
    }

    /**
     * Methods called from page script, which Android runs off the UI thread, so view work is
     * handed to runOnUiThread.
     */
    private class CompoundsJSHelper extends JSHelper
    {
        @JavascriptInterface
        public void OnSel(int i)
        {
            // m_Sel is written on the script thread; the menu refresh that reads it is posted to
            // the UI thread.
            m_Sel = i;
            Main().runOnUiThread(() -> { Main().RefreshMenu(); });
        }

        @JavascriptInterface
        public void OnTBounds(int i, int [] bounds)
        {
            Main().runOnUiThread(() -> { AddToGroup(i, bounds); });
        }
    }

    /**
     * Turns links from the page into app actions. Returning true stops the WebView from loading
     * them itself.
     */
    private class WebClient extends WebViewClient
    {
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Non-file URLs that start loading are also routed through the scheme handler.
            if(!url.startsWith("file://"))
                shouldOverrideUrlLoading(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);

            String scheme = uri.getScheme();
            String host   = uri.getHost();

            // Schemes: k opens the entry whose number is the host; l starts the license purchase;
            // javascript is left to the WebView; tts speaks the word whose index is the first path
            // segment, using mode 1 when a k query parameter is present and 0 otherwise; tadd adds
            // the word whose index is the host to the group.
            if(scheme.equals("k"))
            {
                Main().EntryDisplay(Integer.parseInt(host));
            }
            else if(scheme.equalsIgnoreCase("l"))
            {
                Main().BuyLicense();
            }
            else if(scheme.equalsIgnoreCase("javascript"))
            {
                // do nothing.
                return false;
            }
            else if(scheme.equalsIgnoreCase("tts"))
            {
                int tangoId = Integer.parseInt(uri.getPathSegments().get(0));
                boolean forKanji = uri.getQueryParameter("k") != null;
                OnTTSDone onDone = new OnTTSDone(tangoId);
                Speech.Speak(Main(), RenderCompoundForTTS(tangoId, forKanji ? 1 : 0), onDone, view);
            }
            else if(scheme.equalsIgnoreCase("tadd"))
                AddToGroup(Integer.parseInt(uri.getHost()));

            return true;
        }
    }

    /**
     * Called by a ReadMeanWatcher with the id of the edited field, which is passed on to the
     * preview bar.
     */
    public void OnReadMeanChange(int id)
    {
        UpdatePreviewText(id);
    }

    /**
     * Preview item ids use the top bit as a flag. When it is clear, the id is an entry number for
     * EntryDisplay. When it is set, the low 31 bits are a tango offset, rendered as one clickable
     * word in a new history entry; 0x80000005 renders offset 5.
     */
    public void OnPreviewBarItemClick(int id)
    {
        Feature(Feat.PREVIEWCLICK);
        SIPOff();
        if ((id & 0x80000000) == 0)
        {
            Main().EntryDisplay(id);
        }
        else
        {
            String str = RenderTOffset(id & 0x7FFFFFFF, true);
            if (str != null)
            {
                CreateWeb(false);
                LoadHTMLWithHistory(str, 1);
            }
        }
    }

    /**
     * Applies zoom controls if the WebView exists. The preview bar is hidden only when previews go
     * from on to off while it is showing.
     */
    public void OnPrefsUpdate(SharedPreferences prefs)
    {
        if (m_TheData != null)
            m_TheData.getSettings().setBuiltInZoomControls(GetPrefs().getBoolean("ZoomControls", true));

        boolean enableNew = prefs.getBoolean("EnablePreview", true);
        if (!enableNew && m_EnablePreview && m_PreviewBar.IsVisible())
            m_PreviewBar.Hide();

        m_EnablePreview = enableNew;
    }

    /**
     * Both input containers take the orientation from Util.HV. Both panels are set to 60 scaled
     * units high in landscape and 95 in portrait; with a scaled density of 2, portrait gives 190
     * px.
     */
    public void SetupOrientation(boolean bLandscape)
    {
        LinearLayout readMeanContainer = (LinearLayout)findViewById(R.id.ReadMeanContainer);
        readMeanContainer.setOrientation(Util.HV(bLandscape));

        LinearLayout inputContainer = (LinearLayout)findViewById(R.id.SearchAndPos);
        inputContainer.setOrientation(Util.HV(bLandscape));

        float sd = Util.ScaledDensity(this);

        LinearLayout.LayoutParams kanjiLayout = (LinearLayout.LayoutParams)m_ByKanjiPanel.getLayoutParams();
        kanjiLayout.height = (int)(sd * (bLandscape ? 60 : 95));

        LinearLayout.LayoutParams textLayout  = (LinearLayout.LayoutParams)m_ByTextPanel.getLayoutParams();
        textLayout.height  = (int)(sd * (bLandscape ? 60 : 95));
    }

    /**
     * Implemented in native code; the SearchResults calls are read through the object passed in.
     */
    public static native String LoadOne(int nomer);
    private static native SearchResults RenderTangoSet(int[] set, SearchResults ret);

    private static native String RenderOne(long hash, boolean bClickable);
    private static native String RenderTOffset(int tangoOffset, boolean bClickable);

    private static native SearchResults SearchByKanji(short[] nomer, int count, boolean bColoring, int numEmpty, SearchResults ret);
    private static native SearchResults SearchByText  (String rb, byte[] meaning, SearchResults ret);
    private static native SearchResults Rerender(SearchResults ret);

    private static native String RenderCompoundForTTS(int index, int mode);
    private static native int[] GetTangoSet();
    private static native long GetHash(int index);
    private static native String RenderHashes(long[] hashes);

    /**
     * Takes the Pos state and the four ForSearch codes, writes matches into the preview bar's
     * results array and returns their count.
     */
    private static native int KanjiPreview(boolean bColoring,
                                    short k1, short k2, short k3, short k4,
                                    int[] results);

    private static native int TextPreview(String rb, byte[] meaning, int[] results);

    /**
     * Cell states. SelKanji.Save stores their ordinals, so reordering them would change the
     * meaning of saved state.
     */
    private enum SelKanjiType
    {
        ANY, NONE, KANJI
    }

    /**
     * The preview needs at least two cells holding kanji, and then all four cell codes go to
     * KanjiPreview. With one KANJI cell and three ANY cells, no native call is made and the bar is
     * hidden; it is also hidden when there are no matches.
     */
    public void UpdatePreviewKanji()
    {
        if (!m_EnablePreview)
            return;

        int count = m_Kanji[0].ValidKanjiCount() + m_Kanji[1].ValidKanjiCount() +
                    m_Kanji[2].ValidKanjiCount() + m_Kanji[3].ValidKanjiCount();
        boolean showPreview = false;

        if (count >= 2)
        {
             count = KanjiPreview(m_Pos.isChecked(),
                     m_Kanji[0].ForSearch(), m_Kanji[1].ForSearch(), m_Kanji[2].ForSearch(), m_Kanji[3].ForSearch(),
                     m_PreviewBar.Results());

            if (count > 0)
            {
                m_PreviewBar.UpdatePreviewBar(R.id.K1, count);
                showPreview = true;
            }
        }

        if (!showPreview)
            m_PreviewBar.Hide();
    }

    /**
     * The preview is queried only when either field passes Util.ValidReadMean. The edited field's
     * id is passed to UpdatePreviewBar, and the bar is hidden when there are no matches.
     */
    public void UpdatePreviewText(int focusId)
    {
        if (!m_EnablePreview)
            return;

        String rb = GetText(m_Reading);
        String en = GetText(m_Meaning);
        byte[] en1251 = GetText1251(m_Meaning);

        boolean showPreview = false;

        if (Util.ValidReadMean(rb) || Util.ValidReadMean(en))
        {
            int count = TextPreview(rb, en1251, m_PreviewBar.Results());

            if (count > 0)
            {
                showPreview = true;
                m_PreviewBar.UpdatePreviewBar(focusId, count);
            }
        }

        if (!showPreview)
            m_PreviewBar.Hide();
    }

    /**
     * Clears the inputs of each visible panel. Cleared cells keep their Nomer, so their click
     * cycle can still bring the kanji back.
     */
    public void OnShake()
    {
        if (m_ByKanjiPanel.getVisibility() == LinearLayout.VISIBLE)
        {
            for(SelKanji kj : m_Kanji)
                kj.Clear();
            m_SearchByKanji.setEnabled(false);
        }
        if (m_ByTextPanel.getVisibility() == LinearLayout.VISIBLE)
        {
            m_Meaning.setText("");
            m_Reading.setText("");
            m_SearchByText.setEnabled(false);
        }
    }

    /**
     * Dismisses one layer at a time. It first closes the preview bar. Otherwise, if TPopupIsOn
     * reports true, it calls OnTPOff and runs tpaway in the page. It returns false when neither
     * applied, leaving the event to the caller.
     */
    public boolean OnTryDismiss()
    {
        if (m_PreviewBar.IsVisible())
        {
            m_PreviewBar.Hide();
            return true;
        }
        else
        {
            if (m_JSHelper != null && m_JSHelper.TPopupIsOn() && m_TheData != null)
            {
                m_JSHelper.OnTPOff();
                m_TheData.loadUrl("javascript:tpaway()");
                return true;
            }
        }

        return false;
    }

    /**
     * The box state is an argument to KanjiPreview, so the preview is recomputed.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        UpdatePreviewKanji();
    }

    // Снимает подсветку после озвучки, если страница с тех пор не перерисовывалась.
    private class OnTTSDone extends Speech.OnTTSDoneBase
    {
        /**
         * The value of m_RenderNo when speech started.
         */
        private int m_SavedRenderNo;

        public OnTTSDone(int compoundId)
        {
            super(Compounds.this.m_TheData, "tango", compoundId);
            m_SavedRenderNo = Compounds.this.m_RenderNo;
        }

        public void run()
        {
            if (m_SavedRenderNo == Compounds.this.m_RenderNo)
                Unhighlight();
        }
    }

}
